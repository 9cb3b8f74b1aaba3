// Stand-in of the member API server for this project's tests and start (stubs/server): a small
// HTTP server on the JDK's com.sun.net.httpserver, started in-process on a free loopback port. The
// app reaches it through AppUtil.SERVER_BASE (set it to baseUrl()), which keeps each URL's path,
// so routing here is by the app's own paths: the member API (/member/zh/...), the class-room rooms
// (/fc/mobile/filpclassroom/user/...), the flip classroom's videos (FlipApi: .../video/<call>,
// .../uploadfile), the info PDFs (/rdoc/, /doc/), the root page "/" of other web sites and the
// files this server hands out on https://files.publisher.example (book zips /books/, resource
// files /res/, profile backups /profile/, images /img/, uploads and video zips /upload/). Its data
// comes from stubs/server/data; logins, shares, usage reports, videos and uploads are kept in
// memory, and the public getters let tests read them.
package com.lorrazo.hkep.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer {

    /** Host of the files this server hands out; the app's URL setting sends it here too. */
    public static final String FILES = "https://files.publisher.example";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One account of the server's data, e.g. for registering it on the XMPP stand-in. */
    public static class Account {
        public final String username;
        public final String password;
        public final String membercode;
        public final String role;

        Account(ServerData.Member m) {
            username = m.username;
            password = m.password;
            membercode = m.membercode;
            role = m.role;
        }
    }

    /** One upload of saveerrorlog: its text fields and the zip sent as the "logdetail" file. */
    public static class ErrorLogUpload {
        public final String membercode;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] zip;

        ErrorLogUpload(String membercode, Map<String, String> fields, String fileName, byte[] zip) {
            this.membercode = membercode;
            this.fields = fields;
            this.fileName = fileName;
            this.zip = zip;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    final ServerData mData;
    private final MemberApi mApi;
    private final FlipApi mFlip;
    private final SecureRandom mRandom = new SecureRandom();

    final Map<String, byte[]> mBookZips = new HashMap<String, byte[]>();
    final Map<String, Long> mZipSizes = new HashMap<String, Long>();
    private final Map<String, byte[]> mFileCache = new HashMap<String, byte[]>();

    // ==== state (guarded by this)
    final Map<String, String> mTokens = new LinkedHashMap<String, String>();
    final Map<String, String> mRefreshTokens = new HashMap<String, String>();
    final List<String> mRevokedTokens = new ArrayList<String>();
    final List<String> mRequests = new ArrayList<String>();
    final List<JsonObject> mOperationLogs = new ArrayList<JsonObject>();
    final List<ErrorLogUpload> mErrorLogs = new ArrayList<ErrorLogUpload>();
    final List<JsonObject> mUsageReports = new ArrayList<JsonObject>();
    final List<JsonObject> mShareRecords = new ArrayList<JsonObject>();
    /** member|profilecode to the uploaded profile zip and its time. */
    final Map<String, byte[]> mProfiles = new HashMap<String, byte[]>();
    final Map<String, String> mProfileTimes = new HashMap<String, String>();
    /** member|ebookcode to file name to {data, type}. */
    final Map<String, JsonObject> mHtmlData = new HashMap<String, JsonObject>();
    final Map<String, String> mUserRooms = new LinkedHashMap<String, String>();
    final Map<String, List<String>> mReadyRooms = new LinkedHashMap<String, List<String>>();
    final Map<String, String> mRoomOwners = new LinkedHashMap<String, String>();
    final Map<String, String> mActivityStatus = new HashMap<String, String>();
    int mNextResourceId = 2001;
    private volatile int mBookRate = 0;
    private volatile boolean mWebReachable = true;

    private StandInServer(File dataDir) throws IOException {
        mData = new ServerData(dataDir);
        for (JsonObject ebook : mData.ebooks()) {
            String code = ebook.get("ebookcode").getAsString();
            byte[] zip = BookMaker.bookZip(ebook);
            mBookZips.put(code, zip);
            mZipSizes.put(code, (long) zip.length);
        }
        mApi = new MemberApi(this);
        mFlip = new FlipApi(this, dataDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Starts on a free loopback port with the data of stubs/server/data. */
    public static StandInServer start() throws IOException {
        return start(findDataDir());
    }

    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir);
    }

    /**
     * The data folder: the system property standin.server.data, else stubs/server/data under the
     * working folder (the project folder under Maven), else under a parent of this class's folder.
     */
    static File findDataDir() {
        String prop = System.getProperty("standin.server.data");
        if (prop != null) return new File(prop);
        File dir = new File("stubs/server/data");
        if (dir.isDirectory()) return dir;
        try {
            File f = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 5 && f != null; i++, f = f.getParentFile()) {
                File d = new File(f, "stubs/server/data");
                if (d.isDirectory()) return d;
            }
        } catch (Exception e) {
            // fall through
        }
        return dir;
    }

    /** e.g. "http://127.0.0.1:41234", the value for AppUtil.SERVER_BASE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    //==================== test access

    public List<Account> getAccounts() {
        List<Account> list = new ArrayList<Account>();
        for (ServerData.Member m : mData.members) list.add(new Account(m));
        return list;
    }

    /** Logs the user in as the password grant would and returns the new access token. */
    public synchronized String login(String username) {
        ServerData.Member m = mData.memberByUsername(username);
        return m == null ? null : issueToken(m.membercode)[0];
    }

    /** Member code of a live token, or null. */
    public synchronized String memberOfToken(String token) {
        return token == null ? null : mTokens.get(token);
    }

    public synchronized void revokeToken(String token) {
        if (mTokens.remove(token) != null) mRevokedTokens.add(token);
    }

    public synchronized List<String> getLiveTokens() {
        return new ArrayList<String>(mTokens.keySet());
    }

    public synchronized List<String> getRevokedTokens() {
        return new ArrayList<String>(mRevokedTokens);
    }

    /** "METHOD path" of every request so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    /** Entries of saveoperationlog (membercode, ebookcode, operationcode, ...) plus "uploader". */
    public synchronized List<JsonObject> getOperationLogs() {
        return new ArrayList<JsonObject>(mOperationLogs);
    }

    public synchronized List<ErrorLogUpload> getErrorLogs() {
        return new ArrayList<ErrorLogUpload>(mErrorLogs);
    }

    /** report_usage entries: membercode, resource, logtime. */
    public synchronized List<JsonObject> getUsageReports() {
        return new ArrayList<JsonObject>(mUsageReports);
    }

    /** shareresource requests, one object of their parameters each. */
    public synchronized List<JsonObject> getShareRecords() {
        return new ArrayList<JsonObject>(mShareRecords);
    }

    /** Ids of the teaching resources of a book page (all when page is null). */
    public synchronized List<String> getResourceIds(String ebookcode, String page) {
        List<String> ids = new ArrayList<String>();
        for (ServerData.Resource r : mData.resources) {
            if (r.ebookcode.equalsIgnoreCase(ebookcode) && (page == null || page.equals(r.page))) ids.add(r.id);
        }
        return ids;
    }

    /** Member codes a resource is shared with, or null for an unknown resource. */
    public synchronized List<String> getSharedMembers(String resourceId) {
        ServerData.Resource r = mData.resource(resourceId);
        return r == null ? null : new ArrayList<String>(r.shares.keySet());
    }

    public synchronized boolean isResourceRead(String resourceId, String membercode) {
        ServerData.Resource r = mData.resource(resourceId);
        ServerData.Share s = r == null ? null : r.shares.get(membercode);
        return s != null && s.read;
    }

    public synchronized int getUsageCount(String resourceId, String membercode) {
        ServerData.Resource r = mData.resource(resourceId);
        ServerData.Share s = r == null ? null : r.shares.get(membercode);
        return s == null ? 0 : s.usage_count;
    }

    public synchronized byte[] getProfileZip(String membercode, String profilecode) {
        return mProfiles.get(membercode + "|" + profilecode);
    }

    public synchronized String getProfileTime(String membercode, String profilecode) {
        return mProfileTimes.get(membercode + "|" + profilecode);
    }

    /** savehtmldata of a member's book: file name to {data, type}; null when none. */
    public synchronized JsonObject getHtmlData(String membercode, String ebookcode) {
        JsonObject o = mHtmlData.get(membercode + "|" + ebookcode);
        return o == null ? null : o.deepCopy();
    }

    /** setroom 106: user id to the room class mode took it into. */
    public synchronized Map<String, String> getUserRooms() {
        return new LinkedHashMap<String, String>(mUserRooms);
    }

    /** setroom 105: the rooms a user was made ready in. */
    public synchronized List<String> getReadyRooms(String user) {
        return new ArrayList<String>(readyRooms(user));
    }

    List<String> readyRooms(String user) {
        if (!mReadyRooms.containsKey(user)) mReadyRooms.put(user, new ArrayList<String>());
        return mReadyRooms.get(user);
    }

    /** How the member server makes a room owner on the XMPP server (its admin account does it there). */
    public interface RoomOwnerGrant {
        void grant(String roomJid, String ownerJid);
    }

    RoomOwnerGrant mRoomOwnerGrant;

    /** setRoomOwner records the owner, and with a grant also makes it an owner of the room. */
    public synchronized void setRoomOwnerGrant(RoomOwnerGrant grant) {
        mRoomOwnerGrant = grant;
    }

    /** setRoomOwner: room JID to owner JID. */
    public synchronized Map<String, String> getRoomOwners() {
        return new LinkedHashMap<String, String>(mRoomOwners);
    }

    /** getactivitystatus answers "1" unless set here ("0": the activity has ended). */
    public synchronized void setActivityStatus(String activityurl, String status) {
        mActivityStatus.put(activityurl, status);
    }

    /** The live system messages (type message/maintence/license_renewal) and version entries. */
    public JsonArray getSystemMessages() {
        return mData.messages;
    }

    public JsonArray getVersionMessages() {
        return mData.versions;
    }

    /** Sends book zips at this many bytes a second (0, the default: at once), as a slow line would. */
    public void setBookRate(int bytesPerSecond) {
        mBookRate = bytesPerSecond;
    }

    /** False: the root page of other web sites ("/") answers 503, as when the outside web is down. */
    public void setWebReachable(boolean reachable) {
        mWebReachable = reachable;
    }

    /** Gives a book a new update time (the shelf then shows it as updated); the zip stays. */
    public synchronized void setBookUpdateTime(String ebookcode, String time) {
        for (JsonElement u : mData.units) {
            for (JsonElement e : u.getAsJsonObject().getAsJsonArray("ebooks")) {
                if (e.getAsJsonObject().get("ebookcode").getAsString().equalsIgnoreCase(ebookcode)) {
                    e.getAsJsonObject().addProperty("ebookupdatetime", time);
                }
            }
        }
    }

    /** Puts a book on a member's shelf (the next getbooks lists it). */
    public synchronized void giveBook(String membercode, String ebookcode) {
        ServerData.Member m = mData.memberByCode(membercode);
        if (m != null && !ServerData.containsIgnoreCase(m.books, ebookcode)) m.books.add(ebookcode);
    }

    /**
     * A flip classroom video as the server keeps it: videoid, owner, title, type, pub_type, vurl,
     * img, exids, likes, reads, downloads (member codes) and shares (member code to time); null
     * when there is no such video.
     */
    public synchronized JsonObject getFlipVideo(String videoid) {
        FlipApi.Video v = mFlip.video(videoid);
        if (v == null) return null;
        return new Gson().toJsonTree(v).getAsJsonObject();
    }

    /** Ids of the flip classroom videos, in the server's order. */
    public synchronized List<String> getFlipVideoIds() {
        List<String> ids = new ArrayList<String>();
        for (FlipApi.Video v : mFlip.mVideos) ids.add(v.videoid);
        return ids;
    }

    /** A file the server hands out under https://files.publisher.example/upload/, by its URL. */
    public synchronized byte[] getUploadedFile(String url) {
        return url.startsWith(FILES) ? mFlip.mFiles.get(url.substring(FILES.length())) : null;
    }

    public byte[] getBookZip(String ebookcode) {
        return mBookZips.get(ebookcode);
    }

    /** The book's dat text: the password of its Book.pdf. */
    public String getBookDat(String ebookcode) {
        JsonObject e = mData.ebook(ebookcode);
        return e == null ? null : e.get("dat").getAsString();
    }

    //==================== sessions

    /** A new access token and refresh token for the member. */
    String[] issueToken(String membercode) {
        String token = randomHex();
        String refresh = randomHex();
        mTokens.put(token, membercode);
        mRefreshTokens.put(refresh, membercode);
        return new String[]{token, refresh};
    }

    private String randomHex() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** The member of the request's token, or null when it has none or it is unknown or revoked. */
    synchronized ServerData.Member member(Request req) {
        String code = memberOfToken(req.token());
        return code == null ? null : mData.memberByCode(code);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    //==================== HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request(exchange);
            synchronized (this) {
                mRequests.add(req.method + " " + req.path);
            }
            String path = req.path;
            if (path.startsWith("/member/") || path.startsWith("/fc/mobile/filpclassroom/user/")) {
                JsonElement body;
                synchronized (this) {
                    body = mApi.handle(req);
                }
                if (body == null) {
                    sendJson(exchange, 404, MemberApi.error("n404", "找不到此功能", "No such service: " + path));
                } else {
                    sendJson(exchange, 200, body);
                }
            } else if (path.startsWith(FlipApi.VIDEO_PATH) || path.equals(FlipApi.UPLOAD_PATH)) {
                mFlip.serve(req);
            } else if (path.startsWith("/upload/")) {
                mFlip.sendFile(req);
            } else if (path.matches("/r?doc/[A-Za-z0-9_]+\\.pdf")) {
                sendCached(req, "application/pdf", made("doc:" + path.substring(path.lastIndexOf('/') + 1), null));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                sendCached(req, "image/png", made("img:" + path, null));
            } else if (path.startsWith("/books/") || path.startsWith("/res/") || path.startsWith("/profile/")) {
                sendMemberFile(req);
            } else if (path.equals("/")) {
                // the home page of any other web site (the signal lamp's reachability check)
                send(exchange, mWebReachable ? 200 : 503, "text/html; charset=utf-8",
                        (mWebReachable ? "<html><body>ok</body></html>" : "").getBytes(UTF8));
            } else {
                sendJson(exchange, 404, MemberApi.error("n404", "找不到此頁", "Not found: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, MemberApi.error("n500", "伺服器錯誤", "Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    /** Files made once per server, by key: "doc:<file name>", "img:<path>", "res:<resource id>". */
    private byte[] made(String key, ServerData.Resource r) throws IOException {
        synchronized (this) {
            byte[] b = mFileCache.get(key);
            if (b != null) return b;
        }
        byte[] b;
        if (key.startsWith("doc:")) {
            b = BookMaker.infoPdf(key.substring(4));
        } else if (key.startsWith("res:")) {
            b = BookMaker.resourceFile(r.title, r.file);
        } else {
            // /img/<kind>/<name>.png, sized by kind
            String[] parts = key.substring(4).split("/");
            String kind = parts.length > 2 ? parts[2] : "";
            String name = parts[parts.length - 1].replace(".png", "");
            if (kind.equals("cover")) {
                b = BookMaker.png(name, 240, 320);
            } else if (kind.equals("logo")) {
                b = BookMaker.png(name, 160, 48);
            } else if (kind.equals("avatar")) {
                b = BookMaker.png(name, 96, 96);
            } else {
                b = BookMaker.png(name, 120, 160);
            }
        }
        synchronized (this) {
            mFileCache.put(key, b);
        }
        return b;
    }

    /** Book zips, teachers' resource files and profile backups: these need the member's token. */
    private void sendMemberFile(Request req) throws IOException {
        HttpExchange ex = req.exchange;
        ServerData.Member m = member(req);
        if (m == null) {
            sendJson(ex, 401, MemberApi.sessionError());
            return;
        }
        String[] parts = req.path.split("/");
        if (req.path.startsWith("/books/") && parts.length == 3 && parts[2].endsWith(".zip")) {
            String code = parts[2].substring(0, parts[2].length() - 4);
            byte[] zip = mBookZips.get(code);
            if (zip == null) {
                sendJson(ex, 404, MemberApi.error("n404", "找不到此書", "No such book: " + code));
            } else if (!ServerData.containsIgnoreCase(m.books, code)) {
                sendJson(ex, 403, MemberApi.error("n403", "你沒有這本書", "This book is not on your shelf"));
            } else {
                sendRange(req, "application/zip", zip);
            }
            return;
        }
        if (req.path.startsWith("/res/") && parts.length == 4) {
            ServerData.Resource r;
            synchronized (this) {
                r = mData.resource(parts[2]);
            }
            if (r == null || r.file == null || !r.file.equals(Request.decode(parts[3]))) {
                sendJson(ex, 404, MemberApi.error("n404", "找不到此資源", "No such resource"));
            } else if (!r.owner.equals(m.membercode) && !r.shares.containsKey(m.membercode)) {
                sendJson(ex, 403, MemberApi.error("n403", "此資源沒有分享給你", "This resource is not shared with you"));
            } else {
                String type = r.file.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8";
                sendCached(req, type, made("res:" + r.id, r));
            }
            return;
        }
        if (req.path.startsWith("/profile/") && parts.length == 4 && parts[3].endsWith(".zip")) {
            byte[] zip;
            synchronized (this) {
                zip = mProfiles.get(parts[2] + "|" + parts[3].substring(0, parts[3].length() - 4));
            }
            if (!parts[2].equals(m.membercode)) {
                sendJson(ex, 403, MemberApi.error("n403", "不能下載別人的備份", "This backup is not yours"));
            } else if (zip == null) {
                sendJson(ex, 404, MemberApi.error("n404", "沒有備份資料", "No backup data"));
            } else {
                send(ex, 200, "application/zip", zip);
            }
            return;
        }
        sendJson(ex, 404, MemberApi.error("n404", "找不到此檔案", "Not found: " + req.path));
    }

    /** "Range: bytes=N-" (or N-M) answers 206 with Content-Range; a start past the end 416. */
    void sendRange(Request req, String type, byte[] data) throws IOException {
        HttpExchange ex = req.exchange;
        String range = req.header("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.trim().startsWith("bytes=")) {
            sendBook(ex, 200, type, data);
            return;
        }
        String spec = range.trim().substring(6);
        int dash = spec.indexOf('-');
        long start;
        long end = data.length - 1;
        try {
            start = Long.parseLong(spec.substring(0, dash).trim());
            String last = spec.substring(dash + 1).trim();
            if (last.length() > 0) end = Math.min(end, Long.parseLong(last));
        } catch (Exception e) {
            sendBook(ex, 200, type, data);
            return;
        }
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        sendBook(ex, 206, type, part);
    }

    /** As send, but at the book rate when one is set. */
    private void sendBook(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        int rate = mBookRate;
        if (rate <= 0 || "HEAD".equals(ex.getRequestMethod())) {
            send(ex, status, type, data);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        int chunk = Math.max(1, rate / 10);
        try {
            for (int off = 0; off < data.length; off += chunk) {
                out.write(data, off, Math.min(chunk, data.length - off));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client hung up (a cancelled download)
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    /** With an ETag; a matching If-None-Match answers 304. */
    private void sendCached(Request req, String type, byte[] data) throws IOException {
        String etag;
        try {
            etag = "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (Exception e) {
            etag = "\"" + data.length + "\"";
        }
        req.exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(req.header("If-None-Match"))) {
            req.exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(req.exchange, 200, type, data);
    }

    static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(UTF8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
