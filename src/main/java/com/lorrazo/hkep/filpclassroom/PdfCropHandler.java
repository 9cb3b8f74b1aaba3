/*
 * Singleton that turns a PDF into page images and sends each image path to VideoRecordManager
 * while a non-cancelable progress dialog is up. The file name minus its extension names a cache
 * folder: if it exists, its cached images are sent in page order; otherwise MuPDF renders each
 * page into a bitmap, saves it and sends it. Both branches send message 18 with a count before
 * starting, message 3 with each path tagged "pdf", and message 19 with the count at the end, with
 * sleeps spacing the messages. mPdfDirsName and the dialog are shared fields, so a second call
 * during a run overwrites them.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class PdfCropHandler
{
	
	private static PdfCropHandler mPdfCropHandler;
	
	private String mPdfDirsName = "";
	private MuPDFCore mMuPDFCore;
	ProgressDialog mProgressDialog;
	
	public static PdfCropHandler getInstance()
	{
		if (mPdfCropHandler == null)
		{
			mPdfCropHandler = new PdfCropHandler();
		}
		return mPdfCropHandler;
	}
	
	public void cropPdf(final Context context, String path)
	{
		if (Utils.isTextEmpty(path))
		{
			return;
		}
		
		try
		{
			//截取根目录下的文件名
			String filename = path.substring(path.lastIndexOf("/") + 1);
			// For "/sdcard/docs/lesson1.pdf" this gives "lesson1"; a name without a dot makes
			// lastIndexOf return -1, substring throws, and the catch keeps the previous call's
			// name (or "").
			mPdfDirsName = filename.substring(0, filename.lastIndexOf("."));
			
		}
		catch (Exception e)
		{
			
		}
		
		if(CacheHandler.getInstance().isDropboxPdfImgExits(context, mPdfDirsName)){
			showDialogCustom(context);
			File[] pdfImgs = CacheHandler.getInstance().getDropboxPdfImgDir(context, mPdfDirsName).listFiles();
			
			if(pdfImgs!=null&&pdfImgs.length!=0){
				// The count is every file in the folder, including any that later fail the
				// .jpg/.png test.
				VideoRecordManager.getInstance().sendMessage(18, pdfImgs.length);
				try
				{
					// Sleeps on the calling thread, before the background task starts.
					Thread.sleep(800);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				AsyncTask doPictureSaveTask = new AsyncTask()
				{
					
					@Override
					protected Object doInBackground(Object... params)
					{
						// The folder is listed again inside the task, so this sorted array is the
						// one that gets sent.
						File[] pdfImgs = CacheHandler.getInstance().getDropboxPdfImgDir(context, mPdfDirsName).listFiles();
						if(pdfImgs!=null&&pdfImgs.length!=0){
							// The images are named by page number, so the shorter name comes first
							// ("2.jpg" before "10.jpg") and the pages go out in order.
							Arrays.sort(pdfImgs, new Comparator<File>()
							{
								@Override
								public int compare(File a, File b)
								{
									if (a.getName().length() != b.getName().length())
									{
										return a.getName().length() - b.getName().length();
									}
									// Names of equal length fall back to string order, e.g.
									// "10.jpg" before "11.jpg".
									return a.getName().compareTo(b.getName());
								}
							});
							for(File item:pdfImgs){
								if(item.getAbsolutePath().endsWith(".jpg")||item.getAbsolutePath().endsWith(".png"))
								{
									try
									{
										// Adds 400 ms before each page message.
										Thread.sleep(400);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									VideoRecordManager.getInstance().sendMessage(3, item.getAbsolutePath(), "pdf");
								}
								
								
							}
							
							try
							{
								
								Thread.sleep(100);
								
								
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							VideoRecordManager.getInstance().sendMessage(19, pdfImgs.length);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Object result)
					{
						super.onPostExecute(result);
						removeDialogCustom();
					}
					
				};
				// executeOnExecutor exists from API 11 and lets the task run beside other
				// AsyncTasks instead of waiting on the serial executor.
				if (Utils.getAndroidSDKVersion() >= 11)
					doPictureSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					doPictureSaveTask.execute();
			
			}
			else{
				// An empty or unreadable cache folder only closes the dialog and sends no
				// messages.
				removeDialogCustom();
			}
		}
		else{
			try
			{
				
				mMuPDFCore = new MuPDFCore(context, path, null);
				mMuPDFCore.genConfig(context);
			}
			catch (Exception e)
			{
				mMuPDFCore = null;
				e.printStackTrace();
			}
			
			// An open failure or a zero-page PDF returns before any dialog or message.
			if (mMuPDFCore == null || mMuPDFCore.countBookPages() == 0)
			{
				return;
			}
			
			
			showDialogCustom(context);
			VideoRecordManager.getInstance().sendMessage(18, mMuPDFCore.countBookPages());
			
			try
			{
				Thread.sleep(800);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			
			
			AsyncTask doPictureSaveTask = new AsyncTask()
			{
				
				@Override
				protected Object doInBackground(Object... arg0)
				{
					Bitmap saveBitmap = null;
					for (int i = 0; i < mMuPDFCore.countBookPages(); i++)
					{
						
						try
						{
							Thread.sleep(400);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						try
						{
							// Every page gets a bitmap of the same size at 2 bytes per pixel in
							// ARGB_4444, e.g. 1000 by 1400 is 2.8 MB; on OutOfMemoryError the loop
							// stops, yet message 19 still reports the full page count.
							saveBitmap = Bitmap.createBitmap(mMuPDFCore.getWidth(), mMuPDFCore.getHeight(), Bitmap.Config.ARGB_4444);
						}
						catch (java.lang.Exception e)
						{
							saveBitmap = null;
						}
						catch (java.lang.OutOfMemoryError e)
						{
							System.gc();
							break;
						}
						
						if (saveBitmap != null)
						{
							mMuPDFCore.drawPage(i, saveBitmap, mMuPDFCore.getWidth(), mMuPDFCore.getHeight(), 0, 0, mMuPDFCore.getWidth(), mMuPDFCore.getHeight());
							// The file is chosen by mPdfDirsName and page index i.
							File file = CacheHandler.getInstance().getDropboxPdfImgFile(context, mPdfDirsName, i);
							Utils.saveCroppedImage(context, saveBitmap, file);
							// Recycled after saving, so only one page bitmap is held at a time.
							if (saveBitmap != null)
							{
								try
								{
									saveBitmap.recycle();
								}
								catch (Exception e)
								{
								}
								
							}
							
							VideoRecordManager.getInstance().sendMessage(3, file.getAbsolutePath(), "pdf");
							
							
						}
					}
					
					try
					{
						Thread.sleep(100);
						System.gc();
						
						
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					VideoRecordManager.getInstance().sendMessage(19, mMuPDFCore.countBookPages());
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result)
				{
					super.onPostExecute(result);
					removeDialogCustom();
				}
			};
			
			if (Utils.getAndroidSDKVersion() >= 11)
				doPictureSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				doPictureSaveTask.execute();
			
			
		}
		
	}
	
	public void showDialogCustom(Context context)
	{
		// Builds a new dialog on each call and overwrites the field, so removeDialogCustom closes
		// only the latest one.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		try
		{
			mProgressDialog.show();
			// The layout is set after show().
			mProgressDialog.setContentView(R.layout.loading_custom);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void removeDialogCustom()
	{
		
		try
		{
			// The field is cleared only when the dialog was showing, so a dialog that never showed
			// stays referenced.
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
