/*
 * Moves a file between devices over a plain TCP socket or through Smack's XMPP file transfer. The
 * sender streams the file in 1024-byte blocks, optionally prefixed with a text header. On the
 * receiving side, the accept loop hands each connection to receiveFile, which buffers the header,
 * splits it on '|' and writes the remaining bytes to a .jpg named after the sender. xmppSendFile
 * tries the socket first and falls back to XMPP. xmppReceiveFile sets mDir, the folder both XMPP
 * listeners write into, so it must run before requests arrive; close() releases the server socket
 * and the listener added by addFileListener.
 */
package com.selrorel;

import android.util.Log;

import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.lorrazo.hkep.xmpp.XmppService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class ClassFileTransfer {
	public static final String TAG = "ClassFileTransfer";
	/**
	 * Null unless the port constructor bound successfully; startReceiveFile accepts on it and
	 * close() closes it.
	 */
	private ServerSocket mServer = null;
	private InceptFileListener mInceptFileListener;
	/**
	 * Set together with mInceptFileListener by addFileListener, so close() can detach that
	 * listener again.
	 */
	private FileTransferManager mManagerListner;
	/**
	 * Target folder for XMPP transfers; only xmppReceiveFile assigns it, so both XMPP listeners
	 * write relative to null until it has run.
	 */
	private File mDir;
	private OnLoadListener mOnLoadListener;

	public ClassFileTransfer() {

	}
	
	/**监听端口 */
	public ClassFileTransfer(int port) {
		try {
			// A bind failure is only printed and mServer stays null, so a later startReceiveFile
			// loop fails at its first accept and ends.
			mServer = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 下载完成监听
	public void setOnLoadListener(OnLoadListener mOnLoadListener) {
		this.mOnLoadListener = mOnLoadListener;
	}

	/**
	 * Either resource may be absent, depending on which constructor and which receive methods were
	 * used, so each is checked separately.
	 */
	public void close() {
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mManagerListner != null) {
			mManagerListner.removeFileTransferListener(mInceptFileListener);
		}

	}

	// 同步发文件
	public static void sendFile(String host, int port, File file,
			String firstBuffer) throws Exception {
		Log.e(TAG, "sendFile-----------" + host + ":" + port);
		// The result is only logged; the send goes ahead even when the port is reported busy.
		if (!portIsRe(host, port)) {
			Log.e(TAG, "sendFile-----------端口不可用");
		}
		double sumL = 0;
		System.out.println("qweqwer====" + firstBuffer);
		byte[] fal = null;
		Socket newSocket = null;
		DataOutputStream os = null;
		InputStream fis = null;
		try {
			long total = file.length(); // 取得文件总长度
			newSocket = new Socket();
			// The connect gives up after 3 seconds, throwing into the catch below, which rethrows
			// so xmppSendFile can switch to XMPP.
			newSocket.connect(new InetSocketAddress(host, port), 3 * 1000);
			os = new DataOutputStream(newSocket.getOutputStream());
			fis = new FileInputStream(file);
			byte[] sendByte = new byte[1024];
			int j = 0;

			if (firstBuffer != null) {
				fal = firstBuffer.getBytes();
			}
			boolean first = true;
			while ((j = fis.read(sendByte, 0, sendByte.length)) > 0) {
				sumL += j;
				System.out.println("已传输：" + ((sumL / total) * 100) + "%");
				// Only the first block carries the header: with a 5-byte firstBuffer and a full
				// 1024-byte read, 1029 bytes go out, and later blocks are sent as read.
				if (first && fal != null) {
					byte[] dd = Utils.concat(fal, sendByte);
					String str = new String(dd);
					os.write(dd, 0, j + fal.length);
					first = false;
				} else {
					os.write(sendByte, 0, j);
				}
				if (j < 1024) {
					String str = new String(sendByte);
				}
				os.flush();
			}
			Log.e(TAG, "sendFile -- 完成");
		} catch (Exception e) {
			// Streams are closed here before rethrowing because the success-path close below is
			// skipped when an exception propagates.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (newSocket != null) {
				try {
					newSocket.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			e.printStackTrace();
			throw e;
		}
		// Reached only when the loop finished without error; a failure while closing is printed
		// and not rethrown.
		try {
			os.close();
			fis.close();
			newSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("客户端文件传输异常成功");
	}

	// 获取端口是否被占用
	public static boolean portIsRe(String host, int port) {

		try {
			// 如果 IP地址不对，可以在异常中捕获 抓到
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		System.out.println("Scanning ports");

		boolean ok = true;
		try {
			// The check binds a UDP socket to the port on this device; host is only resolved, and
			// a failed lookup is printed without changing the result.
			DatagramSocket s = new DatagramSocket(port);
			s.close();
			System.out.println("enabled port:" + port);
		} catch (SocketException e) {
			System.out.println("busy port:" + port);
			ok = false;
		}
		return ok;
	}

	// 发送文件
	public static void startSendFile(final String ip, final int port,
			final File file, final String firstStr) { 
		// Same streaming as sendFile but on a background thread, so the caller gets no result or
		// exception; the outcome is only printed.
		new Thread() {
			@Override
			public void run() {
				System.out.println("qweqwer====" + ip + "  " + port);
				System.out.println("qweqwer===" + file.getAbsolutePath());
				System.out.println("qweqwer====" + firstStr);
				boolean ok = false;
				Socket newSocket = null;
				DataOutputStream os = null;
				InputStream fis = null;
				try {

					double sumL = 0;
					long total = file.length(); // 取得文件总长度
					newSocket = new Socket();
					// Unlike sendFile, the connect has no timeout here.
					newSocket.connect(new InetSocketAddress(ip, port));
					os = new DataOutputStream(newSocket.getOutputStream());
					fis = new FileInputStream(file);
					byte[] sendByte = new byte[1024];
					int j = 0;
					byte[] fal = null;
					if (firstStr != null) {
						fal = firstStr.getBytes();
					}
					boolean first = true;
					while ((j = fis.read(sendByte, 0, sendByte.length)) > 0) {
						sumL += j;
						System.out.println("已传输：" + ((sumL / total) * 100) + "%");
						if (first && fal != null) {
							byte[] dd = Utils.concat(fal, sendByte);
							String str = new String(dd);
							os.write(dd, 0, j + fal.length);
							first = false;
						} else {
							os.write(sendByte, 0, j);
						}

						if (j < 1024) {
							String str = new String(sendByte);
						}
						os.flush();
					}

					// Success means every byte of the file was read and written; the header bytes
					// are not counted in sumL, so they do not affect this comparison.
					if (sumL == total) {
						ok = true;
					}
				} catch (Exception e) {
					System.out.println("客户端文件传输异常");
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (newSocket != null) {
						try {
							newSocket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					System.out.println(ok ? "成功" : "失败");
				}
			}
		}.start();
	}

	// 接收文件
	public void startReceiveFile(final File dir) {
		// Needs mServer from the port constructor. The outer thread loops on accept, and each
		// client gets its own thread, so one slow transfer does not block the next connection.
		new Thread() {
			public void run() {
				try {
					while (true) {
						System.out.println("开始监听...");
						// accept blocks until a client connects; after close() shuts mServer it
						// throws, and the catch ends the loop.
						final Socket client = mServer.accept();
						System.out.println("有链接");
						new Thread() {
							public void run() {
								try {
									receiveFile(client, dir);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				} catch (Exception e) {
					System.out.println("服务器异常");
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * xmpp发送文件，先用ip和端口发送，失败时改用xmpp
	 * @param userId
	 * @param host
	 * @param port
	 * @param file
	 * @param firstBuffer
	 * @throws Exception
	 */
	public static void xmppSendFile(String userId,String host,int port,File file,String firstBuffer) throws Exception {
		// Any failure of the direct socket send, including the 3-second connect timeout, falls
		// back to an XMPP transfer to the user's full ID.
		try {
			sendFile(host, port, file, firstBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			XmppService.sendFile(XmppService.getUserFullID(userId), file);
		}
	}
	
	// AsmackXMPP 接收文件
	public void xmppReceiveFile(File dir) {
		// mDir must be assigned before addFileListener registers the listener that writes into it.
		this.mDir = dir;
		startReceiveFile(dir);
		addFileListener();
	}

	public interface OnLoadListener {
		public void finishDownLoad();
	}

	/**
	 * Reads the sender's header and data from one connection and saves them as a .jpg in the given
	 * folder; the socket and streams are always closed on return.
	 */
	public void receiveFile(Socket newSocket, File file) throws IOException {
		DataInputStream dis = null;
		FileOutputStream fos = null;
		String userName = null;
		try {
			dis = new DataInputStream(newSocket.getInputStream());
			
			byte[] byteSS = new byte[1024];
			int i = 0;
			System.out.println("开始接收数据...");
			byte[] hhg = new byte[0];

			int len = 512;
			int it = 0;
			File ff = null;
			while ((i = dis.read(byteSS, 0, byteSS.length)) > 0) {
				// Blocks are only gathered into hhg until at least 512 bytes are held. The next
				// block is appended too, and then the header is parsed. With 1024-byte reads, the
				// first block raises it to 1024 and the second triggers the parse on 2048 bytes.
				if (it < len) {
					hhg = Utils.concatBytes(hhg, byteSS, i);
					it = it + i;
				} else {
					if (fos == null) {
						hhg = Utils.concatBytes(hhg, byteSS, i);
						// The first '|' field is the sender's account, converted to the name used
						// for the file.
						String[] result = new String(hhg).split("\\|");
						userName=InteractionControler.getInstance().accountXmppToNormal(result[0]);
						ff = new File(file, userName + ".jpg");
						// The derived name comes from the peer, so the resolved path is checked to
						// stay inside the target folder before anything is opened.
						if (!isInsideDir(file, ff)) {
							throw new IOException("Invalid file name: " + userName);
						}
						fos = new FileOutputStream(ff);
						// The payload starts after the first two fields and their two separators:
						// for a header "user1|abc|" the index is 5 + 2 + 3 = 10, so hhg from byte
						// 10 onward goes to the file.
						int index = result[0].getBytes().length+2+result[1].getBytes().length;
						System.out.println("dscscsdvsd1====" + result[0]+ "  "+ result[1]);
						fos.write(hhg, index, hhg.length - index);
						fos.flush();
					} else {
						// Once the file is open, every further block goes straight to it without
						// buffering.
						fos.write(byteSS, 0, i);
						fos.flush();
					}
				}
				System.out.println("dscscsdvsd1====" + i);
			}
			// Covers a stream that ended before the threshold branch ran, e.g. a single 1024-byte
			// block; the header is parsed here from what was buffered.
			if (fos == null && hhg.length > 0) {
				String[] result = new String(hhg).split("\\|");
				userName=InteractionControler.getInstance().accountXmppToNormal(result[0]);
				ff = new File(file, userName + ".jpg");
				if (!isInsideDir(file, ff)) {
					throw new IOException("Invalid file name: " + userName);
				}
				fos = new FileOutputStream(ff);
				int index = result[0].getBytes().length+2+result[1].getBytes().length;
				fos.write(hhg, index, hhg.length - index);
				fos.flush();
			}
			// Runs once the peer closes its side; an exception above skips it and lands in the
			// catch, which only prints it.
			if (mOnLoadListener != null) {
				mOnLoadListener.finishDownLoad();
			}
			System.out.println("完成接收：");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				fos.close();
			if (dis != null)
				dis.close();
			if (newSocket != null)
				newSocket.close();
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first; a null dir means
	 * the working directory.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = (dir == null ? new File("") : dir).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/photos2/x.jpg" from matching the
		// base "/data/photos".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	private void addFileListener() {
		Log.e(TAG, "addFileListener-----------------");

		// 如果需要处理文件传输请求，需要先启用文件传输服务
		ServiceDiscoveryManager sdManager = ServiceDiscoveryManager
				.getInstanceFor(XmppConnectionUtils.getConnection());
		// Creates the discovery manager for the connection if none exists yet, so the features
		// below can be advertised.
		if (sdManager == null)
			sdManager = new ServiceDiscoveryManager(
					XmppConnectionUtils.getConnection());
		sdManager.addFeature("http://jabber.org/protocol/disco#info");
		sdManager.addFeature("jabber:iq:privacy");

		// Kept in fields so close() can remove this exact listener later.
		mManagerListner = new FileTransferManager(
				XmppConnectionUtils.getConnection());
		FileTransferNegotiator.setServiceEnabled(
				XmppConnectionUtils.getConnection(), true);

		// 添加监听
		mInceptFileListener = new InceptFileListener();
		mManagerListner.addFileTransferListener(mInceptFileListener);
	}

	private class InceptFileListener implements FileTransferListener {

		/**
		 * Accepts every incoming request unconditionally and writes it to mDir under a name built
		 * from the requestor's account.
		 */
		@Override
		public void fileTransferRequest(final FileTransferRequest request) {

			// 创建接收的IncomingFileTransfer实例
			final IncomingFileTransfer transfer = request.accept();

			// 设置一个存放该文件的路径
			Log.e(TAG, "sdcsdc====" + request.getRequestor() + " "
					+ request.getDescription());
			// Takes the requestor's address up to its last '@', appends ".jpg" and then converts
			// the result; receiveFile instead converts first and appends ".jpg" afterwards.
			String userName=InteractionControler.getInstance().accountXmppToNormal(request.getRequestor().substring(0, request.getRequestor().lastIndexOf("@"))+ ".jpg");
			File filepath = new File(mDir, userName);
			try {
				if (!filepath.exists()) {
					Log.e(TAG, "filepath====" + filepath.getPath());
					filepath.createNewFile();

				}
				// 执行文件输入
				transfer.recieveFile(filepath);
				Exception e = transfer.getException();

				if (e != null) {
					Log.e(TAG, "getException====" + e.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Polls once per second, starting after one second. mOnLoadListener must be set by
			// then, because it is called without a null check.
			new Timer().scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Completion is judged by bytes written reaching the announced size; otherwise
					// the percentage is logged, e.g. 512 of 2048 bytes gives 512 * 100 / 2048 =
					// 25.
					if (transfer.getAmountWritten() >= transfer.getFileSize()) {
						mOnLoadListener.finishDownLoad();
						this.cancel();
					} else {
						long value = (transfer.getAmountWritten() * 100)
								/ transfer.getFileSize();
						Log.e(TAG, transfer.getAmountWritten() + "loading===="
								+ value + "-----" + transfer.getProgress()
								+ "--/---------" + transfer.getFileSize()); // 当前进度
					}
				}
			}, 1000, 1000);

		}
	}
	
	
	/** 文件传输监听 **/
	public void startRecvFileListen(XMPPConnection connection) {
		// Registers a second kind of XMPP receiver that logs progress instead of notifying
		// mOnLoadListener. Its manager and listener are not kept in fields, so close() does not
		// detach them.
		ServiceDiscoveryManager sdManager = ServiceDiscoveryManager
				.getInstanceFor(XmppConnectionUtils.getConnection());
		if (sdManager == null)
			sdManager = new ServiceDiscoveryManager(
					XmppConnectionUtils.getConnection());
		sdManager.addFeature("http://jabber.org/protocol/disco#info");
		sdManager.addFeature("jabber:iq:privacy");
		FileTransferManager fileTransferManager = new FileTransferManager(
				connection);
		fileTransferManager
				.addFileTransferListener(new FileTransferListener() {
					@Override
					public void fileTransferRequest(
							final FileTransferRequest request) {
						// 接收文件
						final IncomingFileTransfer inTransfer = request
								.accept();
						try {
							String accountFrom = request.getRequestor();
							// 等待接收数据
							LogUtil.e(TAG, "接收到文件发送请求，文件名称：" + request.getFileName());
							String userName=InteractionControler.getInstance().accountXmppToNormal(accountFrom.substring(0,accountFrom.lastIndexOf("@")) + ".jpg");
							// Relies on mDir having been set by xmppReceiveFile.
							File targetFile = new File(mDir, userName);

							if (!targetFile.exists()) {
								Log.e(TAG, "filepath====" + targetFile.getPath());
								targetFile.createNewFile();
							}
							inTransfer.recieveFile(targetFile);
							// 异步监听文件接收状态
							new Thread() {
								@Override
								public void run() {
									long startTime = System.currentTimeMillis();
									while (!inTransfer.isDone()) {
										if (inTransfer
												.getStatus()
												.equals(FileTransfer.Status.error)) {
											System.out.println(sdf
													.format(new Date())
													+ "error!!!"
													+ inTransfer.getError());
										} else {
											// getProgress is a fraction from 0 to 1, so 0.42 is
											// logged as 42.0%.
											double progress = inTransfer
													.getProgress();
											progress *= 100;
											LogUtil.e(TAG,
													sdf.format(new Date())
															+ "status="
															+ inTransfer
																	.getStatus());
											LogUtil.e(TAG,
													sdf.format(new Date())
															+ "progress="
															+ progress + "%");
										}
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									LogUtil.e(
											TAG,
											"used "
													+ (System
															.currentTimeMillis() - startTime)
													/ 1000 + " seconds  ");
								}
							}.start();

						} catch (Exception e) {
							LogUtil.e(TAG, "文件失败");
							e.printStackTrace();
						}
					}
				});
		LogUtil.e(TAG, XmppConnectionUtils.getConnection().getUser() + "--"
				+ XmppConnectionUtils.getConnection().getServiceName()
				+ "开始监听文件传输");
	}

	/**
	 * Shared by the monitor threads to timestamp their log lines.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
