// Stand-in of the member API server for this project's tests and start (stubs/server): the data it
// serves, read from the JSON files in stubs/server/data (members.json, books.json,
// resources.json, messages.json, network.json), and the bodies built from it in the shapes the app parses
// (UserInfoRespsonseBean, EBookBean, ClassesBean, GroupBean, MemberBean).
package com.lorrazo.hkep.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ServerData {

    static class Member {
        String username;
        String password;
        String membercode;
        String role;
        String namezh;
        String nameen;
        String schoolcode;
        String classid;
        String studentno;
        List<String> books = new ArrayList<String>();
        /** Rights this member is refused (auth/user_permission gives them "0"). */
        List<String> denied = new ArrayList<String>();
        /** Flip-classroom member type; teachers without one are "teacher", students "student". */
        String fpmembertype;

        boolean isTeacher() {
            return !"SDNT".equals(role);
        }
    }

    static class School {
        String schoolcode;
        String schoolnamezh;
        String schoolnameen;
        JsonObject academic_year;
    }

    static class Clazz {
        String classid;
        String classnamezh;
        String classnameen;
        String gradeid;
        String gradenamezh;
        String gradenameen;
        String schoolcode;
        /** Teacher member code to the subject codes taught in this class. */
        Map<String, List<String>> teachers = new LinkedHashMap<String, List<String>>();
    }

    static class Group {
        String groupid;
        String groupnamezh;
        String groupnameen;
        String groupsid;
        String desc;
        List<String> members = new ArrayList<String>();
    }

    /** A teaching resource on the server: one of the book's own (ebookres) or a teacher's upload (userres). */
    static class Resource {
        String id;
        String ebookcode;
        String page;
        String title;
        String type;
        /** ebookres: the file name inside the book folder; userres: built from file. */
        String link;
        /** userres: the file the server serves under /res/<id>/. */
        String file;
        String ext;
        String owner;
        Map<String, Share> shares = new LinkedHashMap<String, Share>();
    }

    static class Share {
        String start;
        String end;
        boolean read;
        int usage_count;
        String logtime;
    }

    static class MembersFile {
        List<School> schools;
        List<Member> members;
        JsonObject subjects;
        List<Clazz> classes;
        List<Group> groups;
    }

    static class ResourcesFile {
        List<Resource> resources;
    }

    /** Keys of an ebook in books.json that feed the zip and are not sent in the book list. */
    static final String[] CONTENT_KEYS = {"dat", "language", "pages", "refer", "labels", "orientation",
            "pinyin", "hanzi", "noprint", "links"};

    final List<School> schools;
    final List<Member> members;
    final JsonObject subjects;
    final List<Clazz> classes;
    final List<Group> groups;
    final JsonObject publisher;
    final JsonArray units;
    final List<Resource> resources;
    final JsonArray messages;
    final JsonArray versions;
    final JsonObject network;

    ServerData(File dir) throws IOException {
        Gson gson = new Gson();
        MembersFile m = gson.fromJson(read(dir, "members.json"), MembersFile.class);
        schools = m.schools;
        members = m.members;
        subjects = m.subjects;
        classes = m.classes;
        groups = m.groups;
        JsonObject books = JsonParser.parseString(read(dir, "books.json")).getAsJsonObject();
        publisher = books.getAsJsonObject("publisher");
        units = books.getAsJsonArray("units");
        resources = gson.fromJson(read(dir, "resources.json"), ResourcesFile.class).resources;
        for (Resource r : resources) {
            for (Share s : r.shares.values()) {
                if (s.end == null) s.end = "";
            }
        }
        JsonObject msg = JsonParser.parseString(read(dir, "messages.json")).getAsJsonObject();
        messages = msg.getAsJsonArray("messages");
        versions = msg.getAsJsonArray("versions");
        network = JsonParser.parseString(read(dir, "network.json")).getAsJsonObject();
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), Charset.forName("UTF-8"));
    }

    //==================== look-ups

    Member memberByCode(String code) {
        for (Member m : members) {
            if (m.membercode.equalsIgnoreCase(code)) return m;
        }
        return null;
    }

    Member memberByUsername(String username) {
        for (Member m : members) {
            if (m.username.equalsIgnoreCase(username)) return m;
        }
        return null;
    }

    School school(String code) {
        for (School s : schools) {
            if (s.schoolcode.equals(code)) return s;
        }
        return null;
    }

    Clazz clazz(String classid) {
        for (Clazz c : classes) {
            if (c.classid.equalsIgnoreCase(classid)) return c;
        }
        return null;
    }

    Group group(String groupid) {
        for (Group g : groups) {
            if (g.groupid.equalsIgnoreCase(groupid)) return g;
        }
        return null;
    }

    List<Member> studentsOf(Clazz c) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members) {
            if (!m.isTeacher() && c.classid.equals(m.classid)) list.add(m);
        }
        return list;
    }

    /** Every ebook of books.json (the children of the units), as in the data file. */
    List<JsonObject> ebooks() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement u : units) {
            for (JsonElement e : u.getAsJsonObject().getAsJsonArray("ebooks")) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    JsonObject ebook(String code) {
        for (JsonObject e : ebooks()) {
            if (e.get("ebookcode").getAsString().equalsIgnoreCase(code)) return e;
        }
        return null;
    }

    Resource resource(String id) {
        for (Resource r : resources) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    //==================== bodies

    static JsonObject nameZY(String zh, String en) {
        JsonObject o = new JsonObject();
        o.addProperty("zh", zh);
        o.addProperty("en", en);
        return o;
    }

    JsonObject subjectName(String code) {
        JsonObject o = subjects.getAsJsonObject(code);
        return o != null ? o : nameZY(code, code);
    }

    /** UserInfoRespsonseBean. */
    JsonObject userInfo(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("membercode", m.membercode);
        o.addProperty("schoolcode", m.schoolcode);
        o.addProperty("role", m.role);
        o.addProperty("namezh", m.namezh);
        o.addProperty("nameen", m.nameen);
        o.addProperty("profile", StandInServer.FILES + "/img/avatar/" + m.membercode + ".png");
        School s = school(m.schoolcode);
        JsonObject sp = new JsonObject();
        sp.addProperty("schoolcode", m.schoolcode);
        sp.addProperty("schoolnamezh", s == null ? "" : s.schoolnamezh);
        sp.addProperty("schoolnameen", s == null ? "" : s.schoolnameen);
        sp.add("academic_year", s == null || s.academic_year == null ? new JsonObject() : s.academic_year);
        o.add("school_profile", sp);
        return o;
    }

    /** MemberBean.MemberSimpleBean; students also get MemberBean.StudentBean's fields and their grade (the flip share reads it). */
    JsonObject memberJson(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("membercode", m.membercode);
        o.add("membername", nameZY(m.namezh, m.nameen));
        o.addProperty("membertype", m.isTeacher() ? "teacher" : "student");
        o.addProperty("memberavatar", StandInServer.FILES + "/img/avatar/" + m.membercode + ".png");
        o.addProperty("schoolcode", m.schoolcode);
        if (!m.isTeacher()) {
            o.addProperty("memberloginname", m.username);
            o.addProperty("studentno", m.studentno);
            Clazz c = clazz(m.classid);
            JsonObject cl = new JsonObject();
            cl.addProperty("classid", m.classid);
            cl.addProperty("classnamezh", c == null ? "" : c.classnamezh);
            cl.addProperty("classnameen", c == null ? "" : c.classnameen);
            o.add("class", cl);
            JsonObject grade = new JsonObject();
            grade.addProperty("gradeid", c == null ? "" : c.gradeid);
            grade.addProperty("gradenamezh", c == null ? "" : c.gradenamezh);
            grade.addProperty("gradenameen", c == null ? "" : c.gradenameen);
            o.add("grade", grade);
        }
        return o;
    }

    /**
     * The member's shelf: the units of books.json holding only the member's ebooks (a unit with none
     * is left out), with the download and image URLs, the zip sizes and without the zip content keys.
     */
    JsonArray bookList(Member m, Map<String, Long> zipSizes) {
        JsonArray list = new JsonArray();
        for (JsonElement ue : units) {
            JsonObject unit = ue.getAsJsonObject().deepCopy();
            JsonArray mine = new JsonArray();
            for (JsonElement ee : unit.getAsJsonArray("ebooks")) {
                JsonObject e = ee.getAsJsonObject();
                String code = e.get("ebookcode").getAsString();
                if (!containsIgnoreCase(m.books, code)) continue;
                for (String key : CONTENT_KEYS) e.remove(key);
                for (Map.Entry<String, JsonElement> f : unit.entrySet()) {
                    if (!f.getKey().equals("ebooks") && !e.has(f.getKey())) e.add(f.getKey(), f.getValue());
                }
                e.addProperty("ebookfileurl", StandInServer.FILES + "/books/" + code + ".zip");
                Long size = zipSizes.get(code);
                e.addProperty("ebookfilesize", size == null ? 0L : size);
                if (!e.has("ebookauthcode")) e.addProperty("ebookauthcode", "0");
                e.addProperty("ebookcoverurl", StandInServer.FILES + "/img/cover/" + code + ".png");
                e.addProperty("ebookcover2url", StandInServer.FILES + "/img/cover2/" + code + ".png");
                if (!e.has("publisher")) e.add("publisher", publisher);
                mine.add(e);
            }
            if (mine.size() == 0) continue;
            String first = mine.get(0).getAsJsonObject().get("ebookcode").getAsString();
            unit.add("ebooks", mine);
            unit.addProperty("ebookcoverurl", StandInServer.FILES + "/img/cover/" + first + ".png");
            unit.addProperty("ebookcover2url", StandInServer.FILES + "/img/cover2/" + first + ".png");
            if (!unit.has("publisher")) unit.add("publisher", publisher);
            list.add(unit);
        }
        return list;
    }

    static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) {
            if (x.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /** ClassesBean: the classes a teacher teaches or a student is in, with the subjects. */
    JsonObject classesOf(Member m) {
        JsonArray list = new JsonArray();
        for (Clazz c : classes) {
            List<String> subjectCodes = new ArrayList<String>();
            if (m.isTeacher()) {
                if (!c.teachers.containsKey(m.membercode)) continue;
                subjectCodes.addAll(c.teachers.get(m.membercode));
            } else {
                if (!c.classid.equals(m.classid)) continue;
                for (List<String> s : c.teachers.values()) {
                    for (String code : s) {
                        if (!subjectCodes.contains(code)) subjectCodes.add(code);
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("gradeid", c.gradeid);
            o.addProperty("gradenamezh", c.gradenamezh);
            o.addProperty("gradenameen", c.gradenameen);
            o.addProperty("classid", c.classid);
            o.addProperty("classnamezh", c.classnamezh);
            o.addProperty("classnameen", c.classnameen);
            JsonArray subs = new JsonArray();
            for (String code : subjectCodes) {
                JsonObject s = new JsonObject();
                JsonObject name = subjectName(code);
                s.addProperty("subjectcode", code);
                s.addProperty("subjectnamezh", name.get("zh").getAsString());
                s.addProperty("subjectnameen", name.get("en").getAsString());
                JsonArray products = new JsonArray();
                JsonObject p = new JsonObject();
                p.addProperty("pruduct", "ebook");
                p.addProperty("subproduct", code);
                products.add(p);
                s.add("subjects", products);
                subs.add(s);
            }
            o.add("subjects", subs);
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("classes", list);
        return body;
    }

    /** {groups:[GroupBean]} of the groups the member belongs to. */
    JsonObject groupsOf(Member m) {
        JsonArray list = new JsonArray();
        for (Group g : groups) {
            if (!containsIgnoreCase(g.members, m.membercode)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("groupid", g.groupid);
            o.addProperty("groupnamezh", g.groupnamezh);
            o.addProperty("groupnameen", g.groupnameen);
            o.addProperty("groupsid", g.groupsid);
            o.addProperty("desc", g.desc);
            o.addProperty("totalno", String.valueOf(g.members.size()));
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("groups", list);
        return body;
    }

    /** MemberBean {teachers, students} of a class or a group; null when there is no such unit. */
    JsonObject membersOf(String unitcode, String unittype) {
        List<Member> teachers = new ArrayList<Member>();
        List<Member> students = new ArrayList<Member>();
        if ("group".equalsIgnoreCase(unittype)) {
            Group g = group(unitcode);
            if (g == null) return null;
            for (String code : g.members) {
                Member m = memberByCode(code);
                if (m != null) (m.isTeacher() ? teachers : students).add(m);
            }
        } else {
            Clazz c = clazz(unitcode);
            if (c == null) return null;
            for (String code : c.teachers.keySet()) {
                Member m = memberByCode(code);
                if (m != null) teachers.add(m);
            }
            students.addAll(studentsOf(c));
        }
        JsonObject body = new JsonObject();
        body.add("teachers", membersJson(teachers));
        body.add("students", membersJson(students));
        return body;
    }

    JsonArray membersJson(List<Member> list) {
        JsonArray a = new JsonArray();
        for (Member m : list) a.add(memberJson(m));
        return a;
    }

    /** The other teachers of the member's school who teach the subject (any subject when empty). */
    List<Member> teachersFor(Member me, String subjectcode) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members) {
            if (!m.isTeacher() || m == me || !m.schoolcode.equals(me.schoolcode)) continue;
            boolean teaches = subjectcode.length() == 0;
            for (Clazz c : classes) {
                List<String> s = c.teachers.get(m.membercode);
                if (s != null && containsIgnoreCase(s, subjectcode)) teaches = true;
            }
            if (teaches) list.add(m);
        }
        return list;
    }
}
