// Stand-in of the member API server for this project's tests and start (stubs/server): makes the
// files it hands out, when they are asked for, so no binary is committed. A book zip holds
// <ebookcode>.hkepbk/ with Book.pdf (made with PDFBox from the page text in books.json, encrypted
// with the book's dat text as its password, which is how the reader opens it), dat, the json files
// the reader parses (config, pagenames, catalog, resources, tools, double, exercise), coverImage.jpg,
// thumbnails/<page name>.jpg, print/<page name>.png (the page pictures the flip recorder adds), the
// local resource, exercise and tool pages those json files name, and the files named by the book's
// link annotations (books.json "links").
// Also info PDFs, teachers' resource files and PNG images (covers, logos, avatars).
package com.lorrazo.hkep.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class BookMaker {

    /** Kept so the level stays: PDFBox warns for every standard font it replaces by a system font. */
    private static final Logger FONT_LOG = Logger.getLogger("org.apache.pdfbox.pdmodel.font.PDType1Font");

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        FONT_LOG.setLevel(Level.SEVERE);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Zips already made in this JVM, by the ebook's JSON text (a new server reuses them). */
    private static final Map<String, byte[]> ZIPS = new HashMap<String, byte[]>();

    /** The zip of one ebook of books.json. */
    static synchronized byte[] bookZip(JsonObject ebook) throws IOException {
        String key = ebook.toString();
        byte[] zip = ZIPS.get(key);
        if (zip == null) {
            zip = makeBookZip(ebook);
            ZIPS.put(key, zip);
        }
        return zip;
    }

    private static byte[] makeBookZip(JsonObject ebook) throws IOException {
        String code = ebook.get("ebookcode").getAsString();
        String module = str(ebook, "ebookmodulename");
        String dat = ebook.get("dat").getAsString();
        JsonArray pages = ebook.getAsJsonArray("pages");
        String[] labels = labels(ebook, pages.size());
        String dir = code + ".hkepbk/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);

        PDDocument doc = textDocument(pages, code);
        try {
            PDFRenderer renderer = new PDFRenderer(doc);
            put(zip, dir + "coverImage.jpg", jpg(renderer.renderImageWithDPI(0, 36)));
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                put(zip, dir + "thumbnails/" + labels[i] + ".jpg", jpg(renderer.renderImageWithDPI(i, 18)));
                ByteArrayOutputStream print = new ByteArrayOutputStream();
                ImageIO.write(renderer.renderImageWithDPI(i, 36), "png", print);
                put(zip, dir + "print/" + labels[i] + ".png", print.toByteArray());
            }
            // the printed page names (books.json "labels") are the PDF's page labels
            PDPageLabels pageLabels = new PDPageLabels(doc);
            for (int i = 0; i < labels.length; i++) {
                PDPageLabelRange range = new PDPageLabelRange();
                range.setPrefix(labels[i]);
                pageLabels.setLabelItem(i, range);
            }
            doc.getDocumentCatalog().setPageLabels(pageLabels);
            addLinks(doc, ebook, zip, dir);
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + dat, dat, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            doc.save(pdf);
            put(zip, dir + "Book.pdf", pdf.toByteArray());
        } finally {
            doc.close();
        }
        put(zip, dir + "dat", dat.getBytes(UTF8));

        // config.json (EbookConfig): pages printable unless listed in "noprint"; tools and exercise
        // tabs on; orientation, pinyin and hanzi from books.json (default 0)
        JsonObject config = new JsonObject();
        JsonObject operation = new JsonObject();
        JsonObject pagenames = new JsonObject();
        JsonArray noprint = ebook.has("noprint") ? ebook.getAsJsonArray("noprint") : new JsonArray();
        for (String label : labels) {
            JsonObject page = new JsonObject();
            page.addProperty("allow_print", noprint.contains(new JsonPrimitive(label)) ? 0 : 1);
            operation.add(label, page);
            pagenames.addProperty(label, label);
        }
        config.addProperty("orientation", num(ebook, "orientation"));
        config.addProperty("language", ebook.has("language") ? ebook.get("language").getAsString() : "");
        config.addProperty("sound_stop", 0);
        config.addProperty("classroom_management", 1);
        config.addProperty("flip_classroom_video", 1);
        config.addProperty("exercise", 1);
        config.addProperty("pinyin", num(ebook, "pinyin"));
        config.addProperty("hanzi", num(ebook, "hanzi"));
        config.addProperty("speed", 0);
        config.addProperty("tools", 1);
        config.add("operation", operation);
        JsonObject configFile = new JsonObject();
        configFile.add("config", config);
        put(zip, dir + "config.json", configFile.toString().getBytes(UTF8));
        put(zip, dir + "pagenames.json", pagenames.toString().getBytes(UTF8));

        // catalog.json: odd pages at the top level, each with the next page as its child
        JsonArray top = new JsonArray();
        for (int i = 0; i < pages.size(); i += 2) {
            JsonObject item = catalogItem(pages, labels, i);
            if (i + 1 < pages.size()) {
                JsonArray children = new JsonArray();
                children.add(catalogItem(pages, labels, i + 1));
                item.add("catalog", children);
            }
            top.add(item);
        }
        JsonObject root = new JsonObject();
        root.addProperty("title", module);
        root.add("catalog", top);
        JsonArray catalog = new JsonArray();
        catalog.add(root);
        put(zip, dir + "catalog.json", catalog.toString().getBytes(UTF8));

        // resources.json: teacher and student resources on page 1, a web resource and page 1's notes again on page 2
        JsonObject resources = new JsonObject();
        JsonObject page1 = new JsonObject();
        page1.add("offline_resource_t", one(resource("Teaching notes", "res/notes_p1.pdf", "pdf")));
        page1.add("offline_resource_s", one(resource("Reading sheet", "res/sheet_p1.html", "web")));
        resources.add(labels[0], page1);
        JsonObject page2 = new JsonObject();
        page2.add("offline_resource_t", one(resource("Online lesson video",
                "https://media.publisher.example/lesson/" + code + "-2.html", "web")));
        page2.get("offline_resource_t").getAsJsonArray().add(resource("Teaching notes", "res/notes_p1.pdf", "pdf"));
        resources.add(labels[1], page2);
        put(zip, dir + "resources.json", resources.toString().getBytes(UTF8));
        put(zip, dir + "res/notes_p1.pdf", notePdf("Teaching notes", code + " - page 1",
                "Start with the pictures, then read the text aloud together."));
        put(zip, dir + "res/sheet_p1.html", html("Reading sheet", "Read page 1 again and answer: what did you see?"));

        // tools.json: a local page, a PDF and another app for everyone, a web page for teachers only,
        // one for students only, and a tool for iOS only
        JsonArray tools = new JsonArray();
        tools.add(tool("B", "all", "計算機", "Calculator", "tools/calculator.html"));
        tools.add(tool("T", "Android", "教師網站", "Teacher site", "https://www.publisher.example/teacher"));
        tools.add(tool("S", "all", "學生園地", "Student corner", "https://www.publisher.example/student"));
        tools.add(tool("B", "iOS", "iPad 工具", "iPad tool", "tools/ipad.html"));
        tools.add(tool("B", "Android", "字典", "Dictionary", "openApp://androidpackage=com.example.dictionary"
                + "|androidurl=exampledict://open|androidappurl=https://store.example/app/com.example.dictionary"
                + "|expand=book=" + code + "&"));
        tools.add(tool("B", "all", "乘數表", "Times table", "tools/times_table.pdf"));
        put(zip, dir + "tools.json", tools.toString().getBytes(UTF8));
        put(zip, dir + "tools/calculator.html", html("Calculator", "<input id='a'> + <input id='b'>"));
        put(zip, dir + "tools/times_table.pdf", notePdf("Times table", "2 x 3 = 6", "4 x 5 = 20"));

        // double.json: refer books of books.json "refer" [{page, ebookcode, referpage}]
        JsonObject dbl = new JsonObject();
        if (ebook.has("refer")) {
            JsonArray codes = new JsonArray();
            for (JsonElement r : ebook.getAsJsonArray("refer")) {
                JsonObject ref = r.getAsJsonObject();
                String referCode = ref.get("ebookcode").getAsString();
                if (!codes.contains(ref.get("ebookcode"))) codes.add(referCode);
                String page = ref.get("page").getAsString();
                if (!dbl.has(page)) dbl.add(page, new JsonArray());
                JsonObject target = new JsonObject();
                target.addProperty("ebookcode", referCode);
                target.addProperty("page", ref.get("referpage").getAsString());
                dbl.getAsJsonArray(page).add(target);
            }
            dbl.add("ebookcode", codes);
        }
        put(zip, dir + "double.json", dbl.toString().getBytes(UTF8));

        // exercise.json: an exercise page for page 1
        JsonObject exercise = new JsonObject();
        JsonObject ex1 = new JsonObject();
        ex1.addProperty("ch", "exercise/ex1_zh.html");
        ex1.addProperty("en", "exercise/ex1_en.html");
        exercise.add("1", ex1);
        put(zip, dir + "exercise.json", exercise.toString().getBytes(UTF8));
        put(zip, dir + "exercise/ex1_zh.html", html("練習", "第一頁練習：<input name='q1'>"));
        put(zip, dir + "exercise/ex1_en.html", html("Exercise", "Exercise for page 1: <input name='q1'>"));

        zip.close();
        return bytes.toByteArray();
    }

    private static JsonObject catalogItem(JsonArray pages, String[] labels, int index) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(index + 1));
        o.addProperty("title", pages.get(index).getAsJsonArray().get(0).getAsString());
        o.addProperty("page", labels[index]);
        return o;
    }

    /** Printed page names: books.json "labels", else 1, 2, 3... */
    private static String[] labels(JsonObject ebook, int count) {
        String[] labels = new String[count];
        JsonArray given = ebook.has("labels") ? ebook.getAsJsonArray("labels") : new JsonArray();
        for (int i = 0; i < count; i++) {
            labels[i] = i < given.size() ? given.get(i).getAsString() : String.valueOf(i + 1);
        }
        return labels;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /**
     * Link annotations of books.json "links" [{page (from 1), rect [x, y, w, h] in points from the
     * page's top left, and url (a URI action holding the reader's tagging URL), goto (a page of
     * this PDF, a GoTo action) or gotor (another file, a GoToR action)}], each with a border of
     * zero width. The local files the URL names are put in the zip beside Book.pdf, made by their
     * extension (see linkFile); a range "a_1-3.mp3" names a_1.mp3 to a_3.mp3, an imagePath names
     * a folder of the six cube faces. books.json "gloss" {id: text} becomes resources/gloss.json.
     */
    private static void addLinks(PDDocument doc, JsonObject ebook, ZipOutputStream zip, String dir) throws IOException {
        if (ebook.has("gloss")) put(zip, dir + "resources/gloss.json", ebook.get("gloss").toString().getBytes(UTF8));
        if (!ebook.has("links")) return;
        java.util.Set<String> made = new java.util.HashSet<String>();
        PDBorderStyleDictionary noBorder = new PDBorderStyleDictionary();
        noBorder.setWidth(0);
        for (JsonElement e : ebook.getAsJsonArray("links")) {
            JsonObject l = e.getAsJsonObject();
            PDPage page = doc.getPage(l.get("page").getAsInt() - 1);
            JsonArray r = l.getAsJsonArray("rect");
            float h = page.getMediaBox().getHeight();
            float x = r.get(0).getAsFloat(), y = r.get(1).getAsFloat();
            float w = r.get(2).getAsFloat(), ht = r.get(3).getAsFloat();
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(x, h - y - ht, w, ht));
            link.setBorderStyle(noBorder);
            page.getAnnotations().add(link);
            if (l.has("goto")) {
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(doc.getPage(l.get("goto").getAsInt() - 1));
                PDActionGoTo go = new PDActionGoTo();
                go.setDestination(dest);
                link.setAction(go);
                continue;
            }
            if (l.has("gotor")) {
                PDActionRemoteGoTo go = new PDActionRemoteGoTo();
                go.setFile(new PDSimpleFileSpecification(new org.apache.pdfbox.cos.COSString(l.get("gotor").getAsString())));
                link.setAction(go);
                continue;
            }
            PDActionURI action = new PDActionURI();
            String url = l.get("url").getAsString();
            action.setURI(url);
            link.setAction(action);
            for (String seg : url.substring(url.indexOf("://") + 3).split("\\|")) {
                int eq = seg.indexOf('=');
                if (eq < 0) continue;
                String key = seg.substring(0, eq);
                if (!key.matches("icons?|images?|url|res|[ts]res|[st]url|bgImage|setpointurl|audio|audioFileRange|imagePath")) continue;
                for (String file : seg.substring(eq + 1).split(",")) {
                    if (file.startsWith("http")) continue;
                    java.util.regex.Matcher range = java.util.regex.Pattern.compile("(.*_)(\\d+)-(\\d+)(\\..*)").matcher(file);
                    if (key.equals("imagePath")) {
                        for (String face : new String[]{"back", "down", "front", "left", "right", "up"}) {
                            linkFile(zip, dir, file + "/" + face + ".jpg", "", made);
                        }
                    } else if (range.matches()) {
                        for (int i = Integer.parseInt(range.group(2)); i <= Integer.parseInt(range.group(3)); i++) {
                            linkFile(zip, dir, range.group(1) + i + range.group(4), str(ebook, "language"), made);
                        }
                    } else {
                        linkFile(zip, dir, file, str(ebook, "language"), made);
                        // an icon's pressed-on look: a_on.png beside a.png
                        if (key.equals("icon")) linkFile(zip, dir, file.replaceFirst("(\\.\\w+)$", "_on$1"), "", made);
                    }
                }
            }
        }
    }

    /**
     * One file a link names, by its extension: PNG images (a karaoke page image of the page's
     * size), silent MP3 sound, HTML pages, timing text (rows "ms,position|..." joined by "||") and
     * PDFs; any other file holds its name. Sound, film and timing files also get a copy per language in
     * a book of two (a_CN.mp3, a_EN.mp3). Files already in made are left as they are.
     */
    private static void linkFile(ZipOutputStream zip, String dir, String file, String languages,
                                 java.util.Set<String> made) throws IOException {
        if (!made.add(file)) return;
        String lower = file.toLowerCase();
        String name = file.substring(file.lastIndexOf('/') + 1);
        String base = name.substring(0, name.lastIndexOf('.'));
        byte[] data;
        if (lower.matches(".*\\.(png|jpe?g|gif|bmp)")) {
            data = lower.contains("karaoke") ? png(base, 1200, 1600) : png(base, 96, 48);
        } else if (lower.endsWith(".mp3")) {
            data = silentMp3(2);
        } else if (lower.endsWith(".html")) {
            data = html(name, "Page content: " + name);
        } else if (lower.endsWith(".krc") || lower.endsWith(".txt")) {
            data = "0,0|1000,150||1000,0|2000,150".getBytes(UTF8);
        } else if (lower.endsWith(".pdf")) {
            data = notePdf(base, "A document of the book: " + name);
        } else {
            data = ("Stand-in file " + name).getBytes(UTF8);
        }
        put(zip, dir + file, data);
        if (languages.contains(",") && lower.matches(".*\\.(mp3|mp4|krc)")) {
            for (String lang : languages.split(",")) {
                String copy = file.replaceFirst("(\\.\\w+)$", "_" + lang + "$1");
                if (made.add(copy)) put(zip, dir + copy, data);
            }
        }
    }

    /**
     * An MP3 of about the given seconds of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz,
     * mono, no CRC, each 417 bytes (1152 samples) with zeroed side information (no coded audio).
     */
    static byte[] silentMp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] mp3 = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            mp3[f * 417] = (byte) 0xFF;
            mp3[f * 417 + 1] = (byte) 0xFB;
            mp3[f * 417 + 2] = (byte) 0x90;
            mp3[f * 417 + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject resource(String title, String file, String ico) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("ebookresourcename", title);
        o.addProperty("filename", file);
        o.addProperty("mobilefilename", file);
        o.addProperty("ico", ico);
        o.addProperty("ext", file.substring(file.lastIndexOf('.') + 1));
        o.addProperty("link", "");
        return o;
    }

    private static JsonObject tool(String useIn, String platform, String zh, String en, String link) {
        JsonObject o = new JsonObject();
        o.addProperty("use_in", useIn);
        o.addProperty("platform", platform);
        o.addProperty("chi_name", zh);
        o.addProperty("eng_name", en);
        o.addProperty("link", link);
        return o;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** One page per entry of pages: its first line as the heading, the rest as body text. */
    private static PDDocument textDocument(JsonArray pages, String footer) throws IOException {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < pages.size(); i++) {
            JsonArray lines = pages.get(i).getAsJsonArray();
            PDPage page = new PDPage(new PDRectangle(600, 800));
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.setNonStrokingColor(new Color(225, 236, 248));
            cs.addRect(0, 700, 600, 100);
            cs.fill();
            cs.setNonStrokingColor(Color.BLACK);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, 26);
            cs.newLineAtOffset(50, 740);
            cs.showText(lines.get(0).getAsString());
            cs.setFont(PDType1Font.HELVETICA, 16);
            cs.setLeading(30);
            cs.newLineAtOffset(0, -100);
            for (int j = 1; j < lines.size(); j++) {
                cs.showText(lines.get(j).getAsString());
                cs.newLine();
            }
            cs.endText();
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 10);
            cs.newLineAtOffset(50, 30);
            cs.showText(footer + "  -  " + (i + 1));
            cs.endText();
            cs.close();
        }
        return doc;
    }

    private static byte[] save(PDDocument doc) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } finally {
            doc.close();
        }
    }

    /** A one-page PDF with a heading and lines of text. */
    static byte[] notePdf(String title, String... lines) throws IOException {
        JsonArray page = new JsonArray();
        page.add(title);
        for (String line : lines) page.add(line);
        JsonArray pages = new JsonArray();
        pages.add(page);
        return save(textDocument(pages, title));
    }

    /** An info PDF of /rdoc or /doc, named like about_iReader_c.pdf (_c Chinese, _e English edition). */
    static byte[] infoPdf(String fileName) throws IOException {
        String base = fileName.replace(".pdf", "");
        String edition = base.endsWith("_c") ? "Chinese edition" : base.endsWith("_e") ? "English edition" : "";
        if (base.endsWith("_c") || base.endsWith("_e")) base = base.substring(0, base.length() - 2);
        String title = base.replace('_', ' ');
        title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
        return notePdf(title, edition, "This document comes from the reader's information service.",
                "File: " + fileName);
    }

    /** A teacher's uploaded resource file: a PDF, or an HTML page for any other extension. */
    static byte[] resourceFile(String title, String fileName) throws IOException {
        if (fileName.toLowerCase().endsWith(".pdf")) {
            return notePdf(title, "A resource shared by your teacher.", "File: " + fileName);
        }
        return html(title, "A resource shared by your teacher: " + fileName);
    }

    static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>").getBytes(UTF8);
    }

    /** A PNG of the given size with the label on a colour taken from the label. */
    static byte[] png(String label, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = label.hashCode();
        g.setColor(new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 10)));
        g.drawString(label, 6, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] jpg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
