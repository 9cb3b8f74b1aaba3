// Stand-in of the member API server for this project's tests and start (stubs/server): the flip
// classroom's video calls (/fc/mobile/filpclassroom/video/<call>), the file upload
// (/fc/mobile/filpclassroom/uploadfile) and the uploaded files (/upload/...). Videos are kept with
// their owner: published public (pub_type 1) or private (2), shared with students and teachers,
// liked, read and downloaded, with exercises of the subject's bank. stubs/server/data/videos.json
// seeds them; the zips of its recorded videos (data.json, 0.amr, coverImage.jpg, as the recorder
// writes a draft) are made when the server starts. Errors as MemberApi's, with HTTP 200;
// getvideobytitle answers HTTP 404 when none of the member's videos has the title. Runs under the
// server's lock.
package com.lorrazo.hkep.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class FlipApi {

    static final String VIDEO_PATH = "/fc/mobile/filpclassroom/video/";
    static final String UPLOAD_PATH = "/fc/mobile/filpclassroom/uploadfile";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    static class Video {
        String videoid;
        /** Member code, "" for the publisher's videos. */
        String owner;
        String title;
        String description;
        String img;
        String vurl;
        String subjectcode;
        String gradecode;
        String ebookcode;
        String create_time;
        String update_time;
        int type;
        int pub_type;
        int status;
        List<String> exids = new ArrayList<String>();
        Set<String> likes = new LinkedHashSet<String>();
        Set<String> reads = new LinkedHashSet<String>();
        Set<String> downloads = new LinkedHashSet<String>();
        /** Member code to the time it was shared with them. */
        Map<String, String> shares = new LinkedHashMap<String, String>();
    }

    private final StandInServer s;
    private final ServerData d;
    private final JsonObject mPublisher;
    private final JsonObject mExercises;
    final List<Video> mVideos = new ArrayList<Video>();
    /** Path under FILES ("/upload/...") to the file's bytes. */
    final Map<String, byte[]> mFiles = new LinkedHashMap<String, byte[]>();
    private int mNextUpload = 1;

    FlipApi(StandInServer server, File dataDir) throws IOException {
        s = server;
        d = server.mData;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "videos.json").toPath()), UTF8)).getAsJsonObject();
        mPublisher = seed.getAsJsonObject("publisher");
        mExercises = seed.getAsJsonObject("exercises");
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            JsonObject o = e.getAsJsonObject();
            Video v = new Video();
            v.videoid = str(o, "videoid");
            v.owner = str(o, "owner");
            v.title = str(o, "title");
            v.description = str(o, "description");
            v.subjectcode = str(o, "subjectcode");
            v.gradecode = str(o, "gradecode");
            v.ebookcode = str(o, "ebookcode");
            v.create_time = v.update_time = str(o, "create_time");
            v.type = o.get("type").getAsInt();
            v.pub_type = o.get("pub_type").getAsInt();
            v.status = 2;
            if (o.has("exids")) {
                for (JsonElement x : o.getAsJsonArray("exids")) v.exids.add(x.getAsString());
            }
            if (o.has("shares")) {
                for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("shares").entrySet()) v.shares.put(x.getKey(), x.getValue().getAsString());
            }
            String cover = "/upload/seed/" + v.videoid + ".jpg";
            mFiles.put(cover, coverJpg(v.title));
            v.img = StandInServer.FILES + cover;
            if (v.type == 1) {
                String zip = "/upload/seed/" + v.videoid + ".zip";
                mFiles.put(zip, videoZip(o, mFiles.get(cover)));
                v.vurl = StandInServer.FILES + zip;
            } else {
                v.vurl = str(o, "vurl");
            }
            mVideos.add(v);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    //==================== the recorded video of a seed entry

    /** A cover as the recorder saves it (coverImage.jpg): a JPEG with the title. */
    static byte[] coverJpg(String title) throws IOException {
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(BookMaker.png(title, 320, 228)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The zip of a recorded video: data.json (operations 5 and 6 start each page, operation 2 is a
     * stroke with its points, times in ms on the record clock), 0.amr (AMR-NB, silent frames for
     * "seconds") and coverImage.jpg.
     */
    static byte[] videoZip(JsonObject seed, byte[] cover) throws IOException {
        int pages = seed.has("pages") ? seed.get("pages").getAsInt() : 1;
        int seconds = seed.has("seconds") ? seed.get("seconds").getAsInt() : 4;
        JsonArray ops = new JsonArray();
        int slot = seconds * 1000 / pages;
        for (int p = 0; p < pages; p++) {
            int t = p * slot;
            ops.add(op(5, p, t, null));
            ops.add(op(6, p, t, null));
            for (int k = 0; k < 2; k++) {
                JsonObject stroke = new JsonObject();
                stroke.addProperty("lineType", k);
                stroke.addProperty("lineWidth", 3);
                stroke.addProperty("strokeColor", k == 0 ? 0xFFFF0000 : 0xFF0000FF);
                stroke.addProperty("isEraser", false);
                JsonArray points = new JsonArray();
                for (int i = 0; i < 6; i++) {
                    JsonObject pt = new JsonObject();
                    pt.addProperty("x", 60 + i * 40);
                    pt.addProperty("y", 80 + k * 120 + (i % 2) * 30);
                    pt.addProperty("t", i * 40);
                    points.add(pt);
                }
                stroke.add("points", points);
                JsonObject o = op(2, p, t + (k + 1) * slot / 3, stroke);
                o.addProperty("shapeid", p * 2 + k + 1);
                ops.add(o);
            }
        }
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes(UTF8));
        for (int i = 0; i < seconds * 50; i++) {
            amr.write(0x3C);
            amr.write(new byte[31]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        put(zip, "data.json", ops.toString().getBytes(UTF8));
        put(zip, "0.amr", amr.toByteArray());
        put(zip, "coverImage.jpg", cover);
        zip.close();
        return out.toByteArray();
    }

    private static JsonObject op(int operation, int page, int time, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("pageid", page);
        o.addProperty("operation", operation);
        o.addProperty("time", time);
        if (data != null) o.add("data", data);
        return o;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    //==================== look-ups

    Video video(String videoid) {
        for (Video v : mVideos) {
            if (v.videoid.equals(videoid)) return v;
        }
        return null;
    }

    private boolean visible(Video v, ServerData.Member me) {
        return v.pub_type == 1 || v.owner.equals(me.membercode) || v.shares.containsKey(me.membercode);
    }

    /** Each of the video's subject, grade and book, where it has one, must be the request's. */
    private static boolean matches(Video v, Request req) {
        String[][] pairs = {{v.subjectcode, req.param("subjectcode")}, {v.gradecode, req.param("gradecode")}, {v.ebookcode, req.param("ebookcode")}};
        for (String[] p : pairs) {
            if (p[0].length() > 0 && p[1].length() > 0 && !p[0].equalsIgnoreCase(p[1])) return false;
        }
        return true;
    }

    /** A list item as the member sees it. */
    private JsonObject item(Video v, ServerData.Member me) {
        JsonObject o = new JsonObject();
        o.addProperty("videoid", v.videoid);
        o.addProperty("title", v.title);
        o.addProperty("description", v.description);
        o.addProperty("img", v.img);
        o.addProperty("vurl", v.vurl);
        o.addProperty("type", v.type);
        o.addProperty("pub_type", v.pub_type);
        o.addProperty("status", v.status);
        o.addProperty("create_time", v.create_time);
        o.addProperty("update_time", v.update_time);
        boolean seen = v.reads.contains(me.membercode) || v.downloads.contains(me.membercode);
        o.addProperty("is_new", v.shares.containsKey(me.membercode) && !seen ? 1 : 0);
        o.addProperty("like", v.likes.contains(me.membercode) ? 1 : 0);
        o.addProperty("like_num", v.likes.size());
        o.addProperty("share_num", v.shares.size());
        o.addProperty("has_ex", v.exids.isEmpty() ? 0 : 1);
        o.addProperty("ex_num", v.exids.size());
        o.addProperty("read_num", v.reads.size());
        o.addProperty("download_num", v.downloads.size());
        ServerData.Member owner = d.memberByCode(v.owner);
        o.add("author_name", owner == null ? mPublisher : ServerData.nameZY(owner.namezh, owner.nameen));
        return o;
    }

    private JsonObject list(List<Video> videos, ServerData.Member me, boolean shareTime) {
        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                return b.create_time.compareTo(a.create_time);
            }
        });
        JsonArray data = new JsonArray();
        for (Video v : videos) {
            JsonObject o = item(v, me);
            // the shared list tells when it was shared
            if (shareTime) o.addProperty("create_time", v.shares.get(me.membercode));
            data.add(o);
        }
        JsonObject o = MemberApi.ok();
        o.add("data", data);
        return o;
    }

    //==================== HTTP

    void serve(Request req) throws IOException {
        JsonElement body;
        int status = 200;
        synchronized (s) {
            ServerData.Member me = s.member(req);
            if (me == null) {
                body = MemberApi.sessionError();
            } else if (req.path.equals(UPLOAD_PATH)) {
                body = upload(req);
            } else {
                String call = req.path.substring(VIDEO_PATH.length());
                body = call(call, req, me);
                if (body == null) {
                    status = 404;
                    body = call.equals("getvideobytitle") ? MemberApi.error("n404", "沒有此標題的影片", "No video has this title")
                            : MemberApi.error("n404", "找不到此功能", "No such service: " + req.path);
                }
            }
        }
        StandInServer.sendJson(req.exchange, status, body);
    }

    /** An uploaded file (or a seed video's), for members only; ranges as the book zips. */
    void sendFile(Request req) throws IOException {
        ServerData.Member me = s.member(req);
        byte[] data;
        synchronized (s) {
            data = mFiles.get(req.path);
        }
        if (me == null) {
            StandInServer.sendJson(req.exchange, 401, MemberApi.sessionError());
        } else if (data == null) {
            StandInServer.sendJson(req.exchange, 404, MemberApi.error("n404", "找不到此檔案", "Not found: " + req.path));
        } else {
            s.sendRange(req, req.path.endsWith(".zip") ? "application/zip" : "image/jpeg", data);
        }
    }

    /** Multipart field "file": kept under /upload/<n>/<file name>; {data:{src}}. */
    private JsonObject upload(Request req) {
        if (!req.files.containsKey("file")) return MemberApi.missing("file");
        String name = req.fileNames.get("file").replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/upload/" + (mNextUpload++) + "/" + name;
        mFiles.put(path, req.files.get("file"));
        JsonObject data = new JsonObject();
        data.addProperty("src", StandInServer.FILES + path);
        JsonObject o = MemberApi.ok();
        o.add("data", data);
        return o;
    }

    /** null: answered with HTTP 404 (an unknown call, or getvideobytitle of a free title). */
    private JsonElement call(String call, Request req, ServerData.Member me) {
        if (call.equals("default_list") || call.equals("finish_list") || call.equals("share_list")) {
            List<Video> found = new ArrayList<Video>();
            for (Video v : mVideos) {
                boolean in = call.equals("default_list") ? v.pub_type == 1
                        : call.equals("finish_list") ? v.owner.equals(me.membercode) : v.shares.containsKey(me.membercode);
                if (in && matches(v, req)) found.add(v);
            }
            return list(found, me, call.equals("share_list"));
        }
        if (call.equals("getvideobytitle")) {
            if (req.param("title").length() == 0) return MemberApi.missing("title");
            for (Video v : mVideos) {
                if (v.owner.equals(me.membercode) && v.title.equals(req.param("title"))) {
                    JsonObject o = MemberApi.ok();
                    o.add("data", item(v, me));
                    return o;
                }
            }
            return null;
        }
        if (call.equals("create")) return create(req, me);
        if (call.equals("delete")) return delete(req, me);
        if (call.equals("share")) return share(req, me);
        if (call.equals("video_has_ex")) {
            JsonArray data = new JsonArray();
            for (String id : req.param("videoidlist").split(",")) {
                if (id.trim().length() == 0) continue;
                Video v = video(id.trim());
                JsonObject o = new JsonObject();
                o.addProperty("videoid", id.trim());
                o.addProperty("hasex", v != null && visible(v, me) && !v.exids.isEmpty() ? 1 : 0);
                data.add(o);
            }
            JsonObject o = MemberApi.ok();
            o.add("data", data);
            return o;
        }
        if (call.equals("ex_list")) {
            Video v = video(req.param("videoid"));
            String subject = req.param("subjectcode").length() > 0 ? req.param("subjectcode") : v == null ? "" : v.subjectcode;
            JsonObject o = MemberApi.ok();
            o.add("data", mExercises.has(subject) ? mExercises.getAsJsonArray(subject) : new JsonArray());
            return o;
        }
        // the calls on one video the member can see
        Video v = video(req.param("videoid"));
        if (req.param("videoid").length() == 0) return MemberApi.missing("videoid");
        if (v == null || !visible(v, me)) return MemberApi.error("n404", "找不到此影片", "No such video");
        if (call.equals("like")) {
            if (!v.likes.remove(me.membercode)) v.likes.add(me.membercode);
            JsonObject o = MemberApi.ok();
            o.addProperty("like", v.likes.contains(me.membercode) ? 1 : 0);
            o.addProperty("like_num", v.likes.size());
            return o;
        }
        if (call.equals("video_read")) {
            v.reads.add(me.membercode);
            return MemberApi.ok();
        }
        if (call.equals("video_download")) {
            v.downloads.add(me.membercode);
            return MemberApi.ok();
        }
        if (call.equals("share_report")) return report(v, me);
        return null;
    }

    private JsonObject create(Request req, ServerData.Member me) {
        if (!me.isTeacher()) return MemberApi.notAllowed();
        for (String key : new String[]{"videoid", "title", "vurl"}) {
            if (req.param(key).length() == 0) return MemberApi.missing(key);
        }
        Video v = video(req.param("videoid"));
        if (v != null && !v.owner.equals(me.membercode)) return MemberApi.notAllowed();
        for (Video x : mVideos) {
            if (x != v && x.owner.equals(me.membercode) && x.title.equals(req.param("title"))) {
                return MemberApi.error("n409", "已有此標題的影片", "You have a video with this title");
            }
        }
        if (v == null) {
            v = new Video();
            v.videoid = req.param("videoid");
            v.owner = me.membercode;
            v.create_time = StandInServer.now();
            mVideos.add(v);
        }
        v.title = req.param("title");
        v.description = req.param("description");
        v.img = req.param("img");
        v.vurl = req.param("vurl");
        v.type = "2".equals(req.param("type")) ? 2 : 1;
        v.pub_type = "1".equals(req.param("pub_type")) ? 1 : 2;
        v.status = req.param("status").length() > 0 ? Integer.parseInt(req.param("status")) : 2;
        v.subjectcode = req.param("subjectcode");
        v.gradecode = req.param("gradecode");
        v.ebookcode = req.param("ebookcode");
        v.update_time = StandInServer.now();
        JsonObject o = MemberApi.ok();
        o.add("data", item(v, me));
        return o;
    }

    /** videoids: a comma list of the member's videos; none is deleted unless all may be. */
    private JsonObject delete(Request req, ServerData.Member me) {
        List<Video> gone = new ArrayList<Video>();
        for (String id : req.param("videoids").split(",")) {
            if (id.trim().length() == 0) continue;
            Video v = video(id.trim());
            if (v == null) return MemberApi.error("n404", "找不到此影片", "No such video: " + id.trim());
            if (!v.owner.equals(me.membercode)) return MemberApi.error("n403", "不能刪除別人的影片", "You can only delete your own videos");
            gone.add(v);
        }
        mVideos.removeAll(gone);
        return MemberApi.ok();
    }

    /** JSON arrays of {user_id, ...} in student_users and teacher_user_ids; ex_ids a JSON array. */
    private JsonObject share(Request req, ServerData.Member me) {
        Video v = video(req.param("videoid"));
        if (v == null) return req.param("videoid").length() == 0 ? MemberApi.missing("videoid") : MemberApi.error("n404", "找不到此影片", "No such video");
        if (!v.owner.equals(me.membercode)) return MemberApi.notAllowed();
        List<String> to = new ArrayList<String>();
        List<String> exids = new ArrayList<String>();
        try {
            for (String key : new String[]{"student_users", "teacher_user_ids"}) {
                if (req.param(key).length() == 0) continue;
                for (JsonElement e : JsonParser.parseString(req.param(key)).getAsJsonArray()) {
                    String code = e.getAsJsonObject().get("user_id").getAsString();
                    if (d.memberByCode(code) == null) return MemberApi.error("n404", "找不到分享對象", "Unknown member: " + code);
                    to.add(d.memberByCode(code).membercode);
                }
            }
            if (req.param("ex_ids").length() > 0) {
                for (JsonElement e : JsonParser.parseString(req.param("ex_ids")).getAsJsonArray()) exids.add(e.getAsString());
            }
        } catch (Exception e) {
            return MemberApi.error("n102", "分享對象的格式不正確", "student_users, teacher_user_ids and ex_ids must be JSON arrays");
        }
        if (to.isEmpty()) return MemberApi.missing("student_users");
        for (String code : to) {
            if (!v.shares.containsKey(code)) v.shares.put(code, StandInServer.now());
        }
        for (String exid : exids) {
            if (!v.exids.contains(exid)) v.exids.add(exid);
        }
        return MemberApi.ok();
    }

    /** Who it is shared with, what each did, and the totals. */
    private JsonObject report(Video v, ServerData.Member me) {
        if (!v.owner.equals(me.membercode)) return MemberApi.notAllowed();
        JsonArray data = new JsonArray();
        for (Map.Entry<String, String> e : v.shares.entrySet()) {
            ServerData.Member m = d.memberByCode(e.getKey());
            if (m == null) continue;
            ServerData.Clazz c = d.clazz(m.isTeacher() ? "" : m.classid);
            JsonObject o = new JsonObject();
            o.addProperty("membertype", m.isTeacher() ? "teacher" : "student");
            o.add("membername", ServerData.nameZY(m.namezh, m.nameen));
            o.add("gradename", ServerData.nameZY(c == null ? "" : c.gradenamezh, c == null ? "" : c.gradenameen));
            o.add("classname", ServerData.nameZY(c == null ? "" : c.classnamezh, c == null ? "" : c.classnameen));
            o.add("subjectname", d.subjectName(v.subjectcode));
            o.addProperty("studentno", m.isTeacher() ? "" : m.studentno);
            o.addProperty("starttime", e.getValue());
            o.addProperty("endtime", "");
            o.addProperty("likes", v.likes.contains(m.membercode) ? "1" : "0");
            o.addProperty("ex_complete", "0");
            o.addProperty("ex_undone", String.valueOf(v.exids.size()));
            boolean used = v.type == 2 ? v.reads.contains(m.membercode) : v.downloads.contains(m.membercode);
            o.addProperty("resourcestatus", used ? "1" : "0");
            data.add(o);
        }
        JsonObject o = MemberApi.ok();
        o.add("data", data);
        o.addProperty("download_num", countShared(v.downloads, v) + "/" + v.shares.size());
        o.addProperty("read_num", countShared(v.reads, v) + "/" + v.shares.size());
        o.addProperty("like_num", v.likes.size());
        return o;
    }

    private static int countShared(Set<String> members, Video v) {
        int n = 0;
        for (String m : members) {
            if (v.shares.containsKey(m)) n++;
        }
        return n;
    }
}
