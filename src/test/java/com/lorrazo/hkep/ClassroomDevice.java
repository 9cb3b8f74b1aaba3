package com.lorrazo.hkep;

import com.google.gson.Gson;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.lorrazo.hkep.xmpp.XmppService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.json.JSONObject;

/**
 * The other device of a classroom test: a plain Smack 3.2.1 client logged in as a member (as the
 * app logs in: lowercased member code, resource HKEP), speaking the app's protocol (notes: orders
 * are the Gson form of a string map, sent to the room or privately).
 */
public class ClassroomDevice implements StandInServer.RoomOwnerGrant {

    /**
     * The member code in lower case, used both as the login user name and as the nickname in
     * rooms.
     */
    public final String account;
    public final XMPPConnection connection;
    /**
     * Filled by the packet listener on Smack's thread and drained by nextMessage on the test
     * thread; the blocking queue is what passes messages between the two.
     */
    private final LinkedBlockingQueue<Message> mInbox = new LinkedBlockingQueue<Message>();
    /**
     * Rooms this device created or joined, keyed by the JID exactly as the caller passed it;
     * describe, say and occupants look a room up here, so they only work after createRoom or join
     * with the same string.
     */
    private final Map<String, MultiUserChat> mRooms = new HashMap<String, MultiUserChat>();

    private ClassroomDevice(String membercode) throws Exception {
        account = membercode.toLowerCase();
        ConnectionConfiguration config = new ConnectionConfiguration(XmppConnectionUtils.SERVER_HOST,
                XmppConnectionUtils.SERVER_PORT, XmppStandIn.DOMAIN);
        config.setSASLAuthenticationEnabled(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setRosterLoadedAtLogin(false);
        connection = new XMPPConnection(config);
        connection.connect();
        // The listener is added before login, so messages that arrive straight after login are
        // already queued.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message m = (Message) packet;
                // Only non-error messages whose body starts with "{" go into the inbox, so plain
                // chat text and bounced orders never reach nextMessage.
                if (m.getBody() != null && m.getBody().startsWith("{") && m.getType() != Message.Type.error) {
                    mInbox.add(m);
                }
            }
        }, new PacketTypeFilter(Message.class));
        // The password is the original-case member code with every "@" replaced by "#", and the
        // resource is HKEP, the same one tell addresses.
        connection.login(account, membercode.replaceAll("@", "#"), "HKEP");
    }

    /** Logs the member in as a second device. */
    public static ClassroomDevice login(String membercode) throws Exception {
        return new ClassroomDevice(membercode);
    }

    public static String roomJid(String roomId) {
        return roomId.toLowerCase() + "@conference." + XmppStandIn.DOMAIN;
    }

    public static String jid(String membercode) {
        return membercode.toLowerCase() + "@" + XmppStandIn.DOMAIN;
    }

    /** An order as the app writes one: {"c": c, k1: v1, ...}, every value a string. */
    public static String order(String c, String... keyValues) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("c", c);
        // Reads pairs: the condition i + 1 < length drops a trailing key that has no value, so
        // order("101", "cs", "67", "x") gives {"c":"101","cs":"67"}. A later duplicate key,
        // including "c", overwrites the earlier one.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        // Built from a HashMap, so the key order in the JSON is not fixed; readers must parse it
        // and not compare strings.
        return new Gson().toJson(m);
    }

    /** Sends a body privately to member@domain/HKEP. */
    public void tell(String membercode, String body) throws Exception {
        Message m = new Message(jid(membercode) + "/HKEP", Message.Type.chat);
        m.setBody(body);
        connection.sendPacket(m);
    }

    /** Joins a room that exists (no history), as joinMultiChat does. */
    public MultiUserChat join(String roomJid) throws Exception {
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        DiscussionHistory history = new DiscussionHistory();
        // A history of zero stanzas means the room replays no old orders on join, which would
        // otherwise fill the inbox with stale messages.
        history.setMaxStanzas(0);
        // Joins with nickname account and an empty password, waiting up to 10 seconds for the
        // room's answer.
        muc.join(account, "", history, 10000);
        mRooms.put(roomJid, muc);
        return muc;
    }

    /**
     * Creates a persistent room with this description and these owners (member codes) besides
     * this device and the server's admin, and joins it, as the teacher's app does.
     */
    public MultiUserChat createRoom(String roomJid, String description, String... owners) throws Exception {
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        // The device becomes the creator under its own account as nickname; the room stays locked
        // until the configuration form below is sent.
        muc.create(account);
        Form answer = muc.getConfigurationForm().createAnswerForm();
        List<String> ownerJids = new ArrayList<String>();
        for (String owner : owners) {
            ownerJids.add(jid(owner));
        }
        // The admin is always added, so the owner list holds the admin even when no owners are
        // passed.
        ownerJids.add(jid(ADMIN));
        answer.setAnswer("muc#roomconfig_roomowners", ownerJids);
        answer.setAnswer("muc#roomconfig_persistentroom", true);
        answer.setAnswer("muc#roomconfig_roomdesc", description);
        muc.sendConfigurationForm(answer);
        mRooms.put(roomJid, muc);
        return muc;
    }

    /** The member server's XMPP admin (Configs.CHAT_ROOM_ADMIN), an owner of every class room. */
    public static final String ADMIN = "admin";

    /** As the member server's admin: makes ownerJid an owner of the room. */
    @Override
    public void grant(String roomJid, String ownerJid) {
        // an affiliation change in the muc#admin namespace (XEP-0045 10.3), which Prosody takes
        MUCAdmin iq = new MUCAdmin();
        // Asks the room for an owner affiliation for ownerJid, and fails unless the room answers
        // with a result.
        iq.setTo(roomJid);
        iq.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item("owner", null);
        item.setJid(ownerJid);
        iq.addItem(item);
        // The collector is made before the packet is sent, so a quick answer cannot arrive before
        // anything is listening for its packet ID.
        PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        // Waits at most 10 seconds; cancel then unregisters the collector whether or not an answer
        // came.
        IQ result = (IQ) answer.nextResult(10000);
        answer.cancel();
        if (result == null || result.getType() != IQ.Type.RESULT) {
            throw new IllegalStateException("owner not granted: " + (result == null ? "no answer" : result.toXML()));
        }
    }

    public void describe(String roomJid, String description) throws Exception {
        // The room must be one this device created or joined; the form sent back only changes the
        // description.
        MultiUserChat muc = mRooms.get(roomJid);
        Form answer = muc.getConfigurationForm().createAnswerForm();
        answer.setAnswer("muc#roomconfig_roomdesc", description);
        muc.sendConfigurationForm(answer);
    }

    /** The room's description as another device reads it. */
    public String description(String roomJid) throws Exception {
        // Reads the description through the room's service discovery info, so the device does not
        // need to be in the room.
        return MultiUserChat.getRoomInfo(connection, roomJid).getDescription();
    }

    public void say(String roomJid, String body) throws Exception {
        // Sends the body as a groupchat message from this device's nickname; the room must be in
        // mRooms.
        mRooms.get(roomJid).sendMessage(body);
    }

    /** Occupants' nicknames of a joined room. */
    public List<String> occupants(String roomJid) {
        List<String> list = new ArrayList<String>();
        Iterator<String> it = mRooms.get(roomJid).getOccupants();
        while (it.hasNext()) {
            String occupant = it.next();
            // Occupants come as room@service/nick, so the text after the first "/" is the
            // nickname; a string without "/" is kept whole, since indexOf returns -1.
            list.add(occupant.substring(occupant.indexOf('/') + 1));
        }
        return list;
    }

    /**
     * Waits for the next order c (skipping others) while the app's main looper runs; null when none
     * comes within ms.
     */
    public JSONObject next(String c, long ms) throws Exception {
        Message m = nextMessage(c, ms);
        return m == null ? null : new JSONObject(m.getBody());
    }

    public Message nextMessage(String c, long ms) throws Exception {
        // A wall-clock deadline: each pass waits 10 ms on the inbox and, when nothing came, runs
        // the app's looper for 50 ms, so app code posted to the main thread can still send what is
        // being waited for.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Message m = mInbox.poll(10, TimeUnit.MILLISECONDS);
            if (m == null) {
                AppRunner.idle(50);
                continue;
            }
            // Orders with another c are taken out and dropped, so a later call cannot see them. A
            // c that never comes turns the call into a timed wait that runs the looper.
            if (c.equals(new JSONObject(m.getBody()).optString("c"))) {
                return m;
            }
        }
        return null;
    }

    /** Sends a page shot to the teacher's socket as a student's reader does: "account|length|" then the JPEG. */
    public void sendShot(String host, int port, File jpeg) throws Exception {
        byte[] data = Files.readAllBytes(jpeg.toPath());
        Socket socket = null;
        // Retries the connection every 100 ms, with the looper running, until 5 seconds have
        // passed; then the last ConnectException is thrown.
        long end = System.currentTimeMillis() + 5000;
        while (socket == null) {
            try {
                socket = new Socket(host, port);
            } catch (java.net.ConnectException notYet) {
                // the teacher's app opens its port in the background after asking for shots
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
                AppRunner.idle(100);
            }
        }
        try {
            OutputStream out = socket.getOutputStream();
            // The header is the account, "|", the byte count and "|" in UTF-8, e.g.
            // "student1|2048|" for a 2048-byte JPEG, written just before the raw bytes.
            out.write((account + "|" + data.length + "|").getBytes("UTF-8"));
            out.write(data);
            out.flush();
        } finally {
            // The socket is closed in every case, so the receiver sees end of stream after the
            // last byte.
            socket.close();
        }
    }

    /** Sends a file over XMPP in-band bytestreams to member@domain/HKEP, as the app's fallback does. */
    public void sendInBand(String membercode, File file) throws Exception {
        // IBB_ONLY is a static flag, so this affects every later transfer in the JVM, not just
        // this one.
        FileTransferNegotiator.IBB_ONLY = true;
        OutgoingFileTransfer transfer = new FileTransferManager(connection).createOutgoingFileTransfer(jid(membercode) + "/HKEP");
        transfer.sendFile(file, "screenshot");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds, running the looper; on timeout the status is not
        // complete, so the check below throws.
        while (!transfer.isDone() && System.currentTimeMillis() < end) {
            AppRunner.idle(50);
        }
        if (transfer.getStatus() != FileTransfer.Status.complete) {
            throw new IllegalStateException("in-band transfer " + transfer.getStatus() + " " + transfer.getError(), transfer.getException());
        }
    }

    /**
     * Filled by the watcher threads of acceptFiles and read by nextFile.
     */
    private final LinkedBlockingQueue<File> mFiles = new LinkedBlockingQueue<File>();

    /** Takes the files other devices send (XMPP file transfer) into dir, named by their requestor. */
    public void acceptFiles(final File dir) {
        // Enables the file transfer feature on this connection before the listener is added, so
        // other devices can offer files to it.
        FileTransferNegotiator.setServiceEnabled(connection, true);
        new FileTransferManager(connection).addFileTransferListener(new FileTransferListener() {
            @Override
            public void fileTransferRequest(FileTransferRequest request) {
                try {
                    final IncomingFileTransfer transfer = request.accept();
                    // The file name comes from the requestor's full JID with "@" and "/" turned
                    // into "_", so a second transfer from the same sender and resource writes over
                    // the first.
                    final File file = new File(dir, request.getRequestor().replaceAll("[@/]", "_") + ".jpg");
                    transfer.recieveFile(file);
                    // the data comes on this listener's thread: wait for it elsewhere
                    new Thread() {
                        @Override
                        public void run() {
                            while (!transfer.isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            // The file is queued only once the transfer reports done; an interrupt
                            // ends the watcher without queueing it.
                            mFiles.add(file);
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The next file received, waiting while the app's main looper runs; null when none comes. */
    public File nextFile(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Same loop as nextMessage: a 10 ms poll, then 50 ms of looper time while nothing has
            // arrived.
            File f = mFiles.poll(10, TimeUnit.MILLISECONDS);
            if (f != null) {
                return f;
            }
            AppRunner.idle(50);
        }
        return null;
    }

    /** Ends the earlier test's app (its connection, timers and watchdogs), then clears its statics. */
    public static void freshProcess() throws Exception {
        // The old app's timers and connection are stopped before its statics are cleared, so the
        // next test's controller starts with none of them.
        endProcess();
        XmppService.currentAccount = null;
        AppRunner.freshProcess();
    }

    /**
     * The device's network path to the XMPP server: a loopback relay that the test can cut (every
     * open connection dies, as when a device loses its network) while new connections still pass.
     */
    public static class Link {
        private final ServerSocket mServer;
        private final List<Socket> mSockets = new ArrayList<Socket>();

        public Link(final int serverPort) throws Exception {
            // Port 0 lets the system pick a free port on loopback, which port() then reports; the
            // backlog is 10.
            mServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Each device connection gets its own new connection to the real
                            // server port, joined in both directions by two pipe threads.
                            Socket device = mServer.accept();
                            Socket server = new Socket("127.0.0.1", serverPort);
                            // Sockets are recorded under the lock because cut runs on the test
                            // thread while this thread adds to the list.
                            synchronized (mSockets) {
                                mSockets.add(device);
                                mSockets.add(server);
                            }
                            pipe(device, server);
                            pipe(server, device);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            // A daemon thread, so a Link that is never closed does not keep the JVM alive.
            accept.setDaemon(true);
            accept.start();
        }

        public int port() {
            return mServer.getLocalPort();
        }

        public void cut() throws Exception {
            synchronized (mSockets) {
                for (Socket socket : mSockets) {
                    // A linger of zero makes close reset the connection instead of ending it
                    // cleanly, so both the app and the server see it drop as if the network was
                    // lost.
                    socket.setSoLinger(true, 0);
                    socket.close();
                }
                // Only the open sockets are dropped; the accept thread keeps running, so the app's
                // next connection is relayed as usual.
                mSockets.clear();
            }
        }

        /** Stops taking connections; the open ones stay up (silent), so they end no session. */
        public void close() throws Exception {
            mServer.close();
        }

        private static void pipe(final Socket from, final Socket to) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    byte[] buffer = new byte[8192];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        // Loops until read returns -1 at end of stream; each chunk is flushed at
                        // once so stanzas are not held back.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Every controller instance seen across tests in this JVM, so timers of controllers that were
     * replaced later can still be cancelled.
     */
    private static final List<Object> CONTROLLERS = new ArrayList<Object>();

    /**
     * Ends the app's XMPP side as the process ending would: the reconnect timers of every
     * controller this JVM's apps made, any login watchdog still waiting, the user and the connection.
     */
    public static void endProcess() throws Exception {
        // Reads the private static controler field by reflection and remembers its current value
        // if it is not in the list yet.
        Field controler = InteractionControler.class.getDeclaredField("controler");
        controler.setAccessible(true);
        if (controler.get(null) != null && !CONTROLLERS.contains(controler.get(null))) {
            CONTROLLERS.add(controler.get(null));
        }
        // mReConnectTimer is read on each remembered instance and cancelled where it is set.
        Field timer = InteractionControler.class.getDeclaredField("mReConnectTimer");
        timer.setAccessible(true);
        for (Object instance : CONTROLLERS) {
            if (timer.get(instance) != null) {
                ((java.util.Timer) timer.get(instance)).cancel();
            }
        }
        // Scans every live thread in the JVM for login watchdogs and cancels each one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof XmppService.CheckTimeOutThread) {
                ((XmppService.CheckTimeOutThread) thread).cancel();
            }
        }
        HKEPEbookApp.resetUserInfo();
        // The user info is reset and the connection closed only after the timers and watchdogs are
        // stopped.
        XmppConnectionUtils.closeConnection();
    }

    public void close() {
        // Each room is left on its own, ignoring failures, so one failed leave does not stop the
        // others or the disconnect.
        for (MultiUserChat muc : mRooms.values()) {
            try {
                muc.leave();
            } catch (Exception ignored) {
            }
        }
        connection.disconnect();
    }
}
