// Stand-in of the member API server for this project's tests and start (stubs/server): the API
// calls, answered in the shapes the app parses. Errors come in the API's own form
// {"errorcode","errormessagezh","errormessageen"} with HTTP 200: n301 no, unknown or revoked token
// (the app then logs in again), n102 missing parameter, n103 unsupported grant type, n201 wrong
// user name or password, n403 not allowed, n404 unknown item. Calls that only report success
// answer {"errorcode":"0",...}. Runs under the server's lock.
package com.lorrazo.hkep.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MemberApi {

    private final StandInServer s;
    private final ServerData d;

    MemberApi(StandInServer server) {
        s = server;
        d = server.mData;
    }

    static JsonObject error(String code, String zh, String en) {
        JsonObject o = new JsonObject();
        o.addProperty("errorcode", code);
        o.addProperty("errormessagezh", zh);
        o.addProperty("errormessageen", en);
        return o;
    }

    static JsonObject ok() {
        return error("0", "", "");
    }

    static JsonObject sessionError() {
        return error("n301", "登入已逾時，請重新登入", "Your session has expired. Please log in again.");
    }

    static JsonObject missing(String name) {
        return error("n102", "缺少參數：" + name, "Missing parameter: " + name);
    }

    static JsonObject notAllowed() {
        return error("n403", "你沒有權限進行此操作", "You are not allowed to do this");
    }

    /** The answer of a /member/<lang>/... or /fc/mobile/filpclassroom/user/... path; null when unknown. */
    JsonElement handle(Request req) {
        String api = req.path.replaceFirst("^/member/[a-z]+/", "").replaceFirst("^/fc/mobile/filpclassroom/", "fc/");
        // calls that need no login
        if (api.equals("auth/accesstoken")) return accessToken(req);
        if (api.equals("product/getsystemmessage")) {
            return "version".equals(req.param("msgtype")) ? d.versions : d.messages;
        }
        if (api.equals("product/getsystemversion")) {
            JsonObject data = new JsonObject();
            data.addProperty("productversion", "1.0.0");
            data.addProperty("producturl", StandInServer.FILES + "/app/hkep-ebook.apk");
            JsonObject o = new JsonObject();
            o.add("data", data);
            return o;
        }
        if (api.equals("product/getnetworkstatus")) return d.network;
        if (!isKnown(api)) return null;
        ServerData.Member me = s.member(req);
        JsonElement answer = me == null ? sessionError() : call(api, req, me);
        if (api.contains("html") || api.startsWith("ebook/syncprofile")) {
            // PersonalFileTransfers reads its errors from error_eng_description
            JsonObject o = answer.getAsJsonObject();
            if (o.has("errormessageen") && !"0".equals(o.get("errorcode").getAsString())) {
                o.addProperty("error_eng_description", o.get("errormessageen").getAsString());
            }
        }
        return answer;
    }

    private static final String[] APIS = {"auth/checktoken", "auth/logout", "oa/userinfo", "ebook/getbooks",
            "auth/getclassesbymember", "auth/getgroupsbymember", "auth/getmembersbyclassgroup",
            "auth/getteachersbymember", "auth/user_permission", "ebook/getresources", "ebook/resource/list",
            "ebook/resource/share", "ebook/resource/status", "ebook/resource/remove", "ebook/resource/report_usage",
            "ebook/shareresource", "ebook/getresourceshared", "ebook/getactivitystatus", "product/saveoperationlog",
            "product/saveerrorlog", "ebook/savehtmldata", "ebook/gethtmldata", "ebook/syncprofiletoserver",
            "ebook/syncprofiletolocal", "fc/user/setroom", "fc/user/getroom", "fc/user/setRoomOwner"};

    private static boolean isKnown(String api) {
        for (String a : APIS) {
            if (a.equals(api)) return true;
        }
        return false;
    }

    private JsonElement call(String api, Request req, ServerData.Member me) {
        String code = req.param("membercode");
        if (code.length() > 0 && !code.equalsIgnoreCase(me.membercode)) {
            // membercode, where sent, must be the token's member
            return notAllowed();
        }
        if (api.equals("auth/checktoken")) return ok();
        if (api.equals("auth/logout")) {
            s.revokeToken(req.token());
            return ok();
        }
        if (api.equals("oa/userinfo")) return d.userInfo(me);
        if (api.equals("ebook/getbooks")) {
            JsonObject o = new JsonObject();
            o.add("ebooklist", d.bookList(me, s.mZipSizes));
            return o;
        }
        if (api.equals("auth/getclassesbymember")) return d.classesOf(me);
        if (api.equals("auth/getgroupsbymember")) return d.groupsOf(me);
        if (api.equals("auth/getmembersbyclassgroup")) {
            if (req.param("unitcode").length() == 0) return missing("unitcode");
            JsonObject o = d.membersOf(req.param("unitcode"), req.param("unittype"));
            return o != null ? o : error("n404", "找不到此班別或小組", "No such class or group");
        }
        if (api.equals("auth/getteachersbymember")) {
            JsonObject o = new JsonObject();
            o.add("teachers", d.membersJson(d.teachersFor(me, req.param("subjectcode"))));
            return o;
        }
        if (api.equals("auth/user_permission")) return permissions(me);
        if (api.equals("ebook/getresources")) return resourcesOfPage(req, me);
        if (api.equals("ebook/resource/list")) return resourceList(req, me);
        if (api.equals("ebook/resource/share")) return share(req, me);
        if (api.equals("ebook/resource/status")) return status(req, me);
        if (api.equals("ebook/resource/remove")) return remove(req, me);
        if (api.equals("ebook/resource/report_usage")) return reportUsage(req, me);
        if (api.equals("ebook/shareresource")) return shareResource(req, me);
        if (api.equals("ebook/getresourceshared")) return resourceShared(req, me);
        if (api.equals("ebook/getactivitystatus")) {
            String status = s.mActivityStatus.get(req.param("activityurl"));
            JsonObject o = new JsonObject();
            o.addProperty("status", status == null ? "1" : status);
            return o;
        }
        if (api.equals("product/saveoperationlog")) return operationLog(req, me);
        if (api.equals("product/saveerrorlog")) {
            if (!req.files.containsKey("logdetail")) return missing("logdetail");
            s.mErrorLogs.add(new StandInServer.ErrorLogUpload(me.membercode,
                    new LinkedHashMap<String, String>(req.params), req.fileNames.get("logdetail"), req.files.get("logdetail")));
            return ok();
        }
        if (api.equals("ebook/savehtmldata")) return saveHtml(req, me);
        if (api.equals("ebook/gethtmldata")) return getHtml(req, me);
        if (api.equals("ebook/syncprofiletoserver")) return saveProfile(req, me);
        if (api.equals("ebook/syncprofiletolocal")) return getProfile(req, me);
        if (api.equals("fc/user/setroom")) return setRoom(req);
        if (api.equals("fc/user/getroom")) return getRoom(req, me);
        if (api.equals("fc/user/setRoomOwner")) {
            if (req.param("roomjid").length() == 0) return missing("roomjid");
            s.mRoomOwners.put(req.param("roomjid"), req.param("owner"));
            if (s.mRoomOwnerGrant != null) s.mRoomOwnerGrant.grant(req.param("roomjid"), req.param("owner"));
            return ok();
        }
        return null;
    }

    //==================== login

    private JsonElement accessToken(Request req) {
        String grant = req.param("grant_type");
        String member;
        if (grant.equals("password")) {
            if (req.param("username").length() == 0) return missing("username");
            if (req.params.get("password") == null) return missing("password");
            ServerData.Member m = d.memberByUsername(req.param("username"));
            if (m == null || !m.password.equals(req.params.get("password"))) {
                return error("n201", "用戶名稱或密碼不正確", "The user name or password is incorrect");
            }
            member = m.membercode;
        } else if (grant.equals("mpms:sso")) {
            if (req.param("access_token").length() == 0) return missing("access_token");
            member = s.memberOfToken(req.param("access_token"));
            if (member == null) return sessionError();
        } else if (grant.equals("refresh_token")) {
            member = s.mRefreshTokens.get(req.param("refresh_token"));
            if (member == null) return sessionError();
        } else if (grant.length() == 0) {
            return missing("grant_type");
        } else {
            return error("n103", "不支援的登入方式：" + grant, "Unsupported grant type: " + grant);
        }
        String[] tokens = s.issueToken(member);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", tokens[0]);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 86400);
        o.addProperty("refresh_token", tokens[1]);
        o.addProperty("scope", "member");
        return o;
    }

    /** Rights by position: engine, metadata tools, tagging (allowed unless members.json "denied"), then the member type. */
    private JsonObject permissions(ServerData.Member me) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject rights = new JsonObject();
            for (String key : new String[]{"cps", "tfws", "ctts", "polling", "sharing", "syncdata", "pingyin", "record", "print"}) {
                rights.addProperty(key, me.denied != null && me.denied.contains(key) ? "0" : "1");
            }
            data.add(rights);
        }
        JsonObject type = new JsonObject();
        type.addProperty("fpmembertype", me.fpmembertype != null ? me.fpmembertype : me.isTeacher() ? "teacher" : "student");
        data.add(type);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    //==================== teaching resources

    private boolean visible(ServerData.Resource r, ServerData.Member me) {
        return r.owner.equals(me.membercode) || r.shares.containsKey(me.membercode);
    }

    /** A teacher's upload is served here; a book resource is the file name in the book folder. */
    private static String link(ServerData.Resource r) {
        if ("userres".equals(r.type) && r.file != null) {
            return StandInServer.FILES + "/res/" + r.id + "/" + r.file + "?n=" + r.id + "_" + r.file;
        }
        return r.link;
    }

    private JsonObject item(ServerData.Resource r, ServerData.Member me) {
        ServerData.Share mine = r.shares.get(me.membercode);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("title", r.title);
        o.addProperty("type", r.type);
        o.addProperty("read", mine == null || mine.read);
        o.addProperty("num_of_person_shared", r.shares.size());
        o.addProperty("status", r.shares.isEmpty() ? 0 : 1);
        o.addProperty("link", link(r));
        o.addProperty("ico", "");
        o.addProperty("ext", r.ext);
        o.addProperty("mobilefilename", "");
        o.addProperty("use_in", "B");
        o.addProperty("platform", "all");
        o.addProperty("owner", r.owner);
        o.addProperty("share_start", mine == null ? "" : mine.start);
        return o;
    }

    /** {ebookcode: {page: [item]}} of the resources the member owns or has been shared. */
    private JsonObject resourceList(Request req, ServerData.Member me) {
        String code = req.param("ebookcode");
        if (code.length() == 0) return missing("ebookcode");
        JsonObject pages = new JsonObject();
        for (ServerData.Resource r : d.resources) {
            if (!r.ebookcode.equalsIgnoreCase(code) || !visible(r, me)) continue;
            if (!pages.has(r.page)) pages.add(r.page, new JsonArray());
            pages.getAsJsonArray(r.page).add(item(r, me));
        }
        JsonObject o = new JsonObject();
        o.add(code, pages);
        return o;
    }

    private JsonObject resourcesOfPage(Request req, ServerData.Member me) {
        JsonArray list = new JsonArray();
        for (ServerData.Resource r : d.resources) {
            if (!r.ebookcode.equalsIgnoreCase(req.param("ebookcode")) || !visible(r, me)) continue;
            if (req.param("ebookpage").length() > 0 && !r.page.equals(req.param("ebookpage"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("resourcecode", r.id);
            o.addProperty("resourcename", r.title);
            o.addProperty("resourceext", r.ext);
            o.addProperty("resourceurl", link(r));
            o.addProperty("resourcestatus", !r.shares.isEmpty());
            o.addProperty("resourcetype", r.type);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("resourcelist", list);
        return o;
    }

    /** Members of a comma list; null when one is unknown. */
    private List<ServerData.Member> members(String list) {
        List<ServerData.Member> result = new ArrayList<ServerData.Member>();
        for (String code : list.split(",")) {
            if (code.trim().length() == 0) continue;
            ServerData.Member m = d.memberByCode(code.trim());
            if (m == null) return null;
            result.add(m);
        }
        return result;
    }

    private void addShares(ServerData.Resource r, List<ServerData.Member> to, String start, String end) {
        for (ServerData.Member m : to) {
            if (r.shares.containsKey(m.membercode)) continue;
            ServerData.Share share = new ServerData.Share();
            share.start = start.length() > 0 ? start : StandInServer.now();
            share.end = end;
            r.shares.put(m.membercode, share);
        }
    }

    /** resource/share: to, and resource_id, or ebookcode, page, title and resource_path. */
    private JsonObject share(Request req, ServerData.Member me) {
        if (!me.isTeacher()) return notAllowed();
        if (req.param("to").length() == 0) return missing("to");
        List<ServerData.Member> to = members(req.param("to"));
        if (to == null) return error("n404", "找不到分享對象", "Unknown member in: " + req.param("to"));
        ServerData.Resource r;
        if (req.param("resource_id").length() > 0) {
            r = d.resource(req.param("resource_id"));
            if (r == null) return error("n404", "找不到此資源", "No such resource");
            if (!visible(r, me)) return notAllowed();
        } else {
            for (String key : new String[]{"ebookcode", "page", "title", "resource_path"}) {
                if (req.param(key).length() == 0) return missing(key);
            }
            // ebookfile://<ebookcode>/page/<page>/file/<url-encoded file name>
            String path = req.param("resource_path");
            int at = path.indexOf("/file/");
            String link = at < 0 ? path : Request.decode(path.substring(at + 6));
            r = null;
            for (ServerData.Resource x : d.resources) {
                if (x.ebookcode.equals(req.param("ebookcode")) && x.page.equals(req.param("page"))
                        && x.title.equals(req.param("title")) && x.owner.equals(me.membercode)) r = x;
            }
            if (r == null) {
                r = new ServerData.Resource();
                r.id = "R" + (s.mNextResourceId++);
                r.ebookcode = req.param("ebookcode");
                r.page = req.param("page");
                r.title = req.param("title");
                r.type = "ebookres";
                r.link = link;
                r.ext = link.contains(".") ? link.substring(link.lastIndexOf('.') + 1) : "";
                r.owner = me.membercode;
                d.resources.add(r);
            }
        }
        addShares(r, to, "", "");
        JsonObject o = ok();
        o.addProperty("resource_id", r.id);
        return o;
    }

    private JsonObject status(Request req, ServerData.Member me) {
        ServerData.Resource r = d.resource(req.param("resource"));
        if (r == null) return req.param("resource").length() == 0 ? missing("resource") : error("n404", "找不到此資源", "No such resource");
        JsonArray students = new JsonArray();
        JsonArray teachers = new JsonArray();
        for (Map.Entry<String, ServerData.Share> e : r.shares.entrySet()) {
            ServerData.Member m = d.memberByCode(e.getKey());
            if (m != null) (m.isTeacher() ? teachers : students).add(shareUser(m, e.getValue()));
        }
        JsonObject shareTo = new JsonObject();
        shareTo.add("students", students);
        shareTo.add("teachers", teachers);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("type", r.type);
        o.add("share_to", shareTo);
        o.addProperty("is_first_owner", r.owner.equals(me.membercode) ? "1" : "0");
        o.addProperty("share_level", "1");
        return o;
    }

    /** EbookGetTeachResourcesShared.User. */
    private JsonObject shareUser(ServerData.Member m, ServerData.Share share) {
        ServerData.School school = d.school(m.schoolcode);
        JsonObject u = new JsonObject();
        u.addProperty("user", m.membercode);
        u.addProperty("user_name", m.namezh);
        u.addProperty("schoolcode", m.schoolcode);
        u.addProperty("schoolname", school == null ? "" : school.schoolnamezh);
        u.addProperty("userrole", m.role);
        if (m.isTeacher()) {
            JsonArray classes = new JsonArray();
            JsonArray grades = new JsonArray();
            JsonArray subjects = new JsonArray();
            for (ServerData.Clazz c : d.classes) {
                List<String> taught = c.teachers.get(m.membercode);
                if (taught == null) continue;
                classes.add(c.classnamezh);
                if (!grades.contains(new JsonPrimitive(c.gradenamezh))) grades.add(c.gradenamezh);
                for (String code : taught) {
                    String name = d.subjectName(code).get("zh").getAsString();
                    if (!subjects.contains(new JsonPrimitive(name))) subjects.add(name);
                }
            }
            JsonObject info = new JsonObject();
            info.add("classes", classes);
            info.add("grades", grades);
            info.add("subjects", subjects);
            u.add("teacher_info", info);
        } else {
            ServerData.Clazz c = d.clazz(m.classid);
            JsonObject info = new JsonObject();
            info.addProperty("classid", m.classid);
            info.addProperty("class_no", m.studentno);
            info.addProperty("classname", c == null ? "" : c.classnamezh);
            info.addProperty("grade", c == null ? "" : c.gradeid);
            info.addProperty("gradename", c == null ? "" : c.gradenamezh);
            u.add("student_info", info);
        }
        u.addProperty("read", share.read);
        u.addProperty("usage_count", String.valueOf(share.usage_count));
        u.addProperty("share_start", share.start);
        u.addProperty("share_end", share.end);
        u.addProperty("academic_year", school == null || school.academic_year == null
                || !school.academic_year.has("academicyearid") ? "" : school.academic_year.get("academicyearid").getAsString());
        return u;
    }

    /** mode "remove" deletes the owner's resource, "unshare" ends all its shares. */
    private JsonObject remove(Request req, ServerData.Member me) {
        if (req.param("resource_id").length() == 0) return missing("resource_id");
        ServerData.Resource r = d.resource(req.param("resource_id"));
        if (r == null) return error("n404", "找不到此資源", "No such resource");
        if (!r.owner.equals(me.membercode)) return notAllowed();
        String mode = req.param("mode");
        if (mode.equals("remove")) {
            d.resources.remove(r);
        } else if (mode.equals("unshare")) {
            r.shares.clear();
        } else {
            return mode.length() == 0 ? missing("mode") : error("n102", "不支援的模式：" + mode, "Unknown mode: " + mode);
        }
        return ok();
    }

    /** A JSON array of {resource, logtime}: marks the caller's share read and counts the use. */
    private JsonObject reportUsage(Request req, ServerData.Member me) {
        JsonElement body = req.json;
        if (body == null) {
            try {
                body = JsonParser.parseString(req.bodyText());
            } catch (Exception e) {
                body = null;
            }
        }
        if (body == null || !body.isJsonArray()) return missing("[{resource, logtime}]");
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            String id = entry.has("resource") ? entry.get("resource").getAsString() : "";
            ServerData.Resource r = d.resource(id);
            if (r == null) return error("n404", "找不到此資源", "No such resource: " + id);
            ServerData.Share share = r.shares.get(me.membercode);
            String logtime = entry.has("logtime") ? entry.get("logtime").getAsString() : StandInServer.now();
            if (share != null) {
                share.read = true;
                share.usage_count++;
                share.logtime = logtime;
            }
            JsonObject record = new JsonObject();
            record.addProperty("membercode", me.membercode);
            record.addProperty("resource", id);
            record.addProperty("logtime", logtime);
            s.mUsageReports.add(record);
        }
        return ok();
    }

    /** The older share call: recorded, and added to the resource's shares when the code is one. */
    private JsonObject shareResource(Request req, ServerData.Member me) {
        for (String key : new String[]{"resourcecode", "members"}) {
            if (req.param(key).length() == 0) return missing(key);
        }
        List<ServerData.Member> to = members(req.param("members"));
        if (to == null) return error("n404", "找不到分享對象", "Unknown member in: " + req.param("members"));
        JsonObject record = new JsonObject();
        for (String key : new String[]{"ebookcode", "ebookpage", "resourcecode", "membertype", "members", "starttime", "endtime"}) {
            record.addProperty(key, req.param(key));
        }
        record.addProperty("membercode", me.membercode);
        s.mShareRecords.add(record);
        ServerData.Resource r = d.resource(req.param("resourcecode"));
        if (r != null) addShares(r, to, req.param("starttime"), req.param("endtime"));
        return ok();
    }

    /** Array of SharedInfo, one for each member the caller shared the resource with. */
    private JsonArray resourceShared(Request req, ServerData.Member me) {
        JsonArray list = new JsonArray();
        ServerData.Resource r = d.resource(req.param("resourcecode"));
        for (JsonObject record : s.mShareRecords) {
            if (!record.get("resourcecode").getAsString().equals(req.param("resourcecode"))
                    || !record.get("membercode").getAsString().equals(me.membercode)) continue;
            JsonObject subject = subjectOf(record.get("ebookcode").getAsString());
            for (String code : record.get("members").getAsString().split(",")) {
                ServerData.Member m = d.memberByCode(code.trim());
                if (m == null) continue;
                ServerData.Clazz c = m.isTeacher() ? null : d.clazz(m.classid);
                ServerData.Share share = r == null ? null : r.shares.get(m.membercode);
                JsonObject o = new JsonObject();
                o.add("membername", ServerData.nameZY(m.namezh, m.nameen));
                o.addProperty("starttime", record.get("starttime").getAsString());
                o.addProperty("endtime", record.get("endtime").getAsString());
                o.addProperty("studentno", m.isTeacher() ? "" : m.studentno);
                o.addProperty("resourcestatus", share != null && share.read ? "1" : "0");
                o.add("classname", ServerData.nameZY(c == null ? "" : c.classnamezh, c == null ? "" : c.classnameen));
                o.add("gradename", ServerData.nameZY(c == null ? "" : c.gradenamezh, c == null ? "" : c.gradenameen));
                o.add("subjectname", subject);
                list.add(o);
            }
        }
        return list;
    }

    private JsonObject subjectOf(String ebookcode) {
        for (JsonElement u : d.units) {
            for (JsonElement e : u.getAsJsonObject().getAsJsonArray("ebooks")) {
                if (e.getAsJsonObject().get("ebookcode").getAsString().equalsIgnoreCase(ebookcode)) {
                    return u.getAsJsonObject().getAsJsonObject("subjectname");
                }
            }
        }
        return ServerData.nameZY("", "");
    }

    //==================== logs and backups

    private JsonObject operationLog(Request req, ServerData.Member me) {
        if (req.param("logdetail").length() == 0) return missing("logdetail");
        JsonArray entries;
        try {
            entries = JsonParser.parseString(req.param("logdetail")).getAsJsonArray();
        } catch (Exception e) {
            return error("n102", "logdetail 不是 JSON 陣列", "logdetail is not a JSON array");
        }
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("uploader", me.membercode);
            s.mOperationLogs.add(entry);
        }
        return ok();
    }

    /**
     * The body is "data=" and a JSON object whose values the app URL-encoded one by one (before
     * sending, every '+' was turned into %2B), so the body is read as it is, not form-decoded.
     */
    private JsonObject htmlRequest(Request req) {
        String raw = req.bodyText().trim();
        if (raw.startsWith("data=")) raw = raw.substring(5);
        if (raw.endsWith("&")) raw = raw.substring(0, raw.length() - 1);
        try {
            return JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception e) {
            try {
                return JsonParser.parseString(req.param("data")).getAsJsonObject();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static String plain(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) return "";
        return Request.decode(o.get(key).getAsString().replace("%2B", "+"));
    }

    private JsonObject saveHtml(Request req, ServerData.Member me) {
        JsonObject data = htmlRequest(req);
        if (data == null) return missing("data");
        String ebookcode = plain(data, "ebookcode");
        if (ebookcode.length() == 0) return missing("ebookcode");
        String key = me.membercode + "|" + ebookcode;
        JsonObject files = s.mHtmlData.get(key);
        if (files == null) {
            files = new JsonObject();
            s.mHtmlData.put(key, files);
        }
        if (data.has("file_list")) {
            for (JsonElement e : data.getAsJsonArray("file_list")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject stored = new JsonObject();
                stored.addProperty("data", plain(item, "data"));
                stored.addProperty("type", item.has("type") ? item.get("type").getAsInt() : 0);
                files.add(plain(item, "filename"), stored);
            }
        }
        return ok();
    }

    private JsonObject getHtml(Request req, ServerData.Member me) {
        JsonObject data = htmlRequest(req);
        if (data == null) return missing("data");
        JsonObject files = s.mHtmlData.get(me.membercode + "|" + plain(data, "ebookcode"));
        JsonArray list = new JsonArray();
        if (files != null) {
            for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                JsonObject item = e.getValue().getAsJsonObject().deepCopy();
                item.addProperty("filename", e.getKey());
                list.add(item);
            }
        }
        JsonObject o = new JsonObject();
        o.add("file_list", list);
        return o;
    }

    private JsonObject saveProfile(Request req, ServerData.Member me) {
        if (req.param("profilecode").length() == 0) return missing("profilecode");
        if (!req.files.containsKey("profilecontent")) return missing("profilecontent");
        String key = me.membercode + "|" + req.param("profilecode");
        String time = StandInServer.now();
        s.mProfiles.put(key, req.files.get("profilecontent"));
        s.mProfileTimes.put(key, time);
        timeHeaders(req, time);
        return ok();
    }

    private JsonObject getProfile(Request req, ServerData.Member me) {
        if (req.param("profilecode").length() == 0) return missing("profilecode");
        String key = me.membercode + "|" + req.param("profilecode");
        if (!s.mProfiles.containsKey(key)) return error("n404", "沒有備份資料", "No backup data");
        timeHeaders(req, s.mProfileTimes.get(key));
        JsonObject o = ok();
        o.addProperty("ebookprofileurl", StandInServer.FILES + "/profile/" + me.membercode + "/" + req.param("profilecode") + ".zip");
        return o;
    }

    /** The backup time, in the header the app reads. */
    private static void timeHeaders(Request req, String time) {
        req.exchange.getResponseHeaders().set("updatedtime", time);
    }

    //==================== class-room rooms

    /**
     * tag 105: the teacher opened the room's class screen, its members are ready in the room;
     * 106: class mode takes the users into the room (their current room).
     */
    private JsonObject setRoom(Request req) {
        String room = req.param("roomid");
        if (room.length() == 0) return missing("roomid");
        String tag = req.param("tag");
        if (!tag.equals("105") && !tag.equals("106")) return error("n102", "不支援的 tag：" + tag, "Unknown tag: " + tag);
        for (String user : req.param("userids").split(",")) {
            user = user.trim();
            if (user.length() == 0) continue;
            if (tag.equals("106")) {
                s.mUserRooms.put(user, room);
            } else if (!s.readyRooms(user).contains(room)) {
                s.readyRooms(user).add(room);
            }
        }
        return ok();
    }

    /** {data: {roomid: the user's current room or "", readyRoomIds: the user's other ready rooms}}. */
    private JsonObject getRoom(Request req, ServerData.Member me) {
        String user = req.param("userid").length() > 0 ? req.param("userid") : me.membercode;
        String room = s.mUserRooms.get(user);
        JsonArray ready = new JsonArray();
        for (String r : s.readyRooms(user)) {
            if (!r.equals(room)) ready.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("roomid", room == null ? "" : room);
        data.add("readyRoomIds", ready);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }
}
