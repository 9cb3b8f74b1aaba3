/*
 * Robolectric tests, on a landscape tablet screen, that pin down how interactive book content
 * behaves: the parser's output maps, which icons a teacher or a student sees on page 5 of BOOK,
 * the member information embedded pages receive, language-suffixed paths, closing a class
 * activity, and the QR screen without a scanner. Each test logs in or opens a book against a
 * StandInServer started in startServer and stopped in stopServer. Results are read back through
 * helpers of InteractiveTest and ReaderSupport, such as nextStarted for the intent the app
 * launched last.
 */
package com.lorrazo.hkep.interactive;

import static com.lorrazo.hkep.interactive.InteractiveTest.BOOK;
import static com.lorrazo.hkep.interactive.InteractiveTest.icon;
import static com.lorrazo.hkep.interactive.InteractiveTest.nextStarted;
import static com.lorrazo.hkep.interactive.InteractiveTest.toPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.artifex.mupdfdemo.LinkInfoRemote;
import com.galmevia.view.CustomPluginWebView;
import com.galmevia.view.FullScreenBrowser;
import com.galmevia.view.PluginView;
import com.galmevia.view.UrlIconView;
import com.galmevia.view.UrlParser;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.priledor.qrcode.QRcodeActivity;
import com.util.AppUtil;
import com.util.Utils;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules the interactive content rests on: UrlParser's link grammar, links for teachers or
 * students only and hidden links, language versions of paths, the class-activity check of the
 * full-screen browser, the member information pages get.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class InteractiveRulesTest {

    /**
     * A new server per test, so state set by one test, such as an activity status, does not carry
     * into the next.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void linkGrammar() {
        // Relative paths in a link get rooted at "/book": "s.html" becomes "/book/s.html" below.
        UrlParser parser = new UrlParser("/book");
        // An empty link yields no map at all, not an empty one.
        assertNull(parser.parser(""));
        assertEquals("/book/s.html", parser.parser("contentRect://tres=t.html|sres=s.html").get("sres"));
        HashMap<String, Object> map = parser.parser("showResource://url=pages/a.html?x=1&y=2|icon=/icons/a.png|u=1|needNaviBtn=1");
        // the tagging type before "://", path keys rooted at the book folder, a value keeps its own "="
        assertEquals("showResource", map.get("tagging_type"));
        assertEquals("/book/icons/a.png", map.get("icon"));
        // the flags found anywhere in the link ride on the path values
        assertEquals("/book/pages/a.html?x=1&y=2|u=1|needNaviBtn=1", map.get("url"));
        // "u" stays a key of its own as well as being appended to "url".
        assertEquals("1", map.get("u"));
        // web addresses stay as they are; "image" and "images" become a list under "images"
        map = parser.parser("contentRect://res=HTTPS://www.publisher.example/a|image=a.png,/book/b.png,/c.png");
        assertEquals("HTTPS://www.publisher.example/a", map.get("res"));
        // A leading "/" is replaced by the book folder ("/c.png" gives "/book/c.png"), and a path
        // already under it is kept ("/book/b.png" is not doubled).
        assertArrayEquals(new String[]{"/book/a.png", "/book/b.png", "/book/c.png"}, (String[]) map.get("images"));
        // icons joined again with commas; controlLevel, targetRectId and ids split into lists
        map = parser.parser("contentRect://icons=a.png,/b.png|controlLevel=L1,L2|targetRectId=t1|ids=a,b,c");
        assertEquals("/book/a.png,/book/b.png", map.get("icons"));
        assertArrayEquals(new String[]{"L1", "L2"}, (String[]) map.get("controlLevel"));
        assertArrayEquals(new String[]{"t1"}, (String[]) map.get("targetRectId"));
        // ids are split but not rooted, unlike icons.
        assertEquals(3, ((String[]) map.get("ids")).length);
        // the link is decoded first (an encoded "|" separates too); a later key wins; a bare word is dropped
        map = parser.parser("playSpan://audio=a_1.mp3%7CroleId=r1|grouptag=g1|grouptag=g2|loose");
        // "%7C" decodes to "|", which ends the audio value at "a_1.mp3"; audio is not one of the
        // rooted keys, so it stays without "/book".
        assertEquals("a_1.mp3", map.get("audio"));
        assertEquals("r1", map.get("roleId"));
        assertEquals("g2", map.get("grouptag"));
        assertFalse(map.containsKey("loose"));
        // slides rooted too
        assertArrayEquals(new String[]{"/book/s1.png", "/book/s2.png"}, (String[]) parser.parser("contentRect://slides=s1.png,/s2.png").get("slides"));
    }

    @Test
    public void linksForTeachers() throws Exception {
        // Signing in as a teacher decides which role-restricted links page 5 shows.
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = toPage(reader, 5);
        // the page also has a GoTo and a GoToR link; they are skipped and the rest is built
        int internal = 0, remote = 0;
        // Counting the link types proves the page really holds one GoTo and one GoToR link, so the
        // finished-loading flag below shows they were skipped without stopping the build.
        for (LinkInfo link : book.getMuPDFCore().getPageLinks(5)) {
            if (link instanceof LinkInfoInternal) internal++;
            if (link instanceof LinkInfoRemote) remote++;
        }
        assertEquals(1, internal);
        assertEquals(1, remote);
        assertTrue(page.isLoadTaggingFinish);
        // t=1 and turl links show for teachers, surl links not; hide=1 is never placed
        assertTrue(icon(page, "t", "1").isShown());
        assertTrue(icon(page, "turl", "pages/key.html").isShown());
        assertFalse(icon(page, "surl", "pages/task.html").isShown());
        // Checks that no icon on the page at all points at the hidden page, not just that one is
        // invisible.
        assertNoIcon(page, "pages/hidden.html");
        // the teachers' version of a page placed on the page
        CustomPluginWebView role = ReaderSupport.findFirst(page.mViewMap.get("roleBox"), CustomPluginWebView.class);
        // The roleBox web view loads the teacher-only page with the member information appended as
        // a "memberinfo" query.
        assertTrue(shadowOf(role).getLastLoadedUrl().startsWith("file:///" + book.getEbookDirs() + "pages/lesson_plan.html?memberinfo="));
        // a turl link opens full screen
        icon(page, "turl", "pages/key.html").performClick();
        // The full-screen launch carries the path under the book's folder, not the bare
        // "pages/key.html" of the link.
        assertEquals(book.getEbookDirs() + "pages/key.html", nextStarted().getStringExtra("url"));
    }

    @Test
    public void linksForStudents() throws Exception {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = toPage(reader, 5);
        // The answers page is for teachers only, so for a student it gets no icon at all, while
        // turl icons exist but are not shown.
        assertNoIcon(page, "pages/answers.html");
        assertNoIcon(page, "pages/hidden.html");
        assertFalse(icon(page, "turl", "pages/key.html").isShown());
        assertTrue(icon(page, "surl", "pages/task.html").isShown());
        CustomPluginWebView role = ReaderSupport.findFirst(page.mViewMap.get("roleBox"), CustomPluginWebView.class);
        String loaded = shadowOf(role).getLastLoadedUrl();
        assertTrue(loaded.startsWith("file:///" + book.getEbookDirs() + "pages/worksheet.html?memberinfo="));
        // the member information the page gets is the student's, with this book's subject
        String info = URLDecoder.decode(loaded.substring(loaded.indexOf("memberinfo=") + 11), "UTF-8");
        assertTrue(info.contains("\"membercode\":\"Student1\""));
        assertTrue(info.contains("\"membertype\":\"student\""));
        assertTrue(info.contains("\"subjectcode\":\"CHI\""));
        assertTrue(info.contains("\"schoolcode\":\"SCH01\""));
        icon(page, "surl", "pages/task.html").performClick();
        assertEquals(book.getEbookDirs() + "pages/task.html", nextStarted().getStringExtra("url"));
    }

    @Test
    public void memberInfoFollowsTheOpenedBook() throws Exception {
        Activity shelf = AppRunner.login("student1", "student1pw");
        // Both books are downloaded first so either can be opened straight from the shelf.
        ReaderSupport.download(shelf, "MAT1A01");
        ReaderSupport.download(shelf, BOOK);
        Activity maths = ReaderSupport.tapCell(shelf, "MAT1A01");
        // The subject code is read from the reader just opened: MAT for the maths book here, CHI
        // for BOOK below.
        assertTrue(URLDecoder.decode(DataLoader.getInstance().getMemberInfoEncode(maths), "UTF-8").contains("\"subjectcode\":\"MAT\""));
        ReaderSupport.pressBack(maths);
        // Waits up to 3000 ms for the maths reader to finish before opening the next book.
        assertTrue(ReaderSupport.awaitFinish(maths, 3000));
        Activity chinese = ReaderSupport.tapCell(ReaderSupport.shelf == null ? shelf : shelf, BOOK);
        assertTrue(URLDecoder.decode(DataLoader.getInstance().getMemberInfoEncode(chinese), "UTF-8").contains("\"subjectcode\":\"CHI\""));
    }

    @Test
    public void languageVersions() throws Exception {
        // a path gets "_<language>" before its extension; no language or no extension: as it is
        assertEquals("/b/a_EN.mp3", Utils.getPlayPathLanguage("/b/a.mp3", "EN"));
        // An empty language returns the path unchanged.
        assertEquals("/b/a.mp3", Utils.getPlayPathLanguage("/b/a.mp3", ""));
        // The only dot is in a folder name and the file has no extension, so nothing is inserted.
        assertEquals("/b.d/a", Utils.getPlayPathLanguage("/b.d/a", "EN"));
        // a timing file's language version only when the book has it
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Only the EN timing file exists, so EN resolves to it while CN, with no file, keeps the
        // original path.
        new File(dir, "k_1_EN.krc").createNewFile();
        assertEquals(dir + "/k_1_EN.krc", Utils.getPlayKrcPathLanguage(dir + "/k_1.krc", "EN"));
        assertEquals(dir + "/k_1.krc", Utils.getPlayKrcPathLanguage(dir + "/k_1.krc", "CN"));
        // the full-screen browser falls back to the language version of a missing local file
        Intent intent = new Intent();
        intent.putExtra("url", dir + "/clip.mp4");
        intent.putExtra("language", "EN");
        // Neither clip file is created; the test checks only the path the browser hands to its
        // video view, "clip.mp4" becoming "clip_EN.mp4".
        FullScreenBrowser browser = Robolectric.buildActivity(FullScreenBrowser.class, intent).setup().get();
        android.widget.VideoView video = ReaderSupport.findFirst(browser.getWindow().getDecorView(), android.widget.VideoView.class);
        assertEquals(dir + "/clip_EN.mp4", shadowOf(video).getVideoPath());
        // a film of the book for another app: its language version when the book has one
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        icon(toPage(reader, 1), "url", "video/sprout.mp4").performClick();
        Intent sent = nextStarted();
        // The intent sent to another app points at the suffixed file for the book's current
        // language and is typed as video/mp4.
        assertTrue(sent.getData().getPath().endsWith("/video/sprout_" + book.getCurrentLanguage() + ".mp4"));
        assertEquals("video/mp4", sent.getType());
    }

    @Test
    public void classActivityCheckOnClose() throws Exception {
        AppRunner.login("student1", "student1pw");
        // a class activity the teacher sent to the student (HKEPEbookApp's message 9): still on, so closing closes
        String activity = "https://cps.publisher.example/activity/7";
        Intent intent = new Intent();
        intent.putExtra("url", activity);
        intent.putExtra("needTitle", false);
        // isOpenCps marks the page as a class activity, which makes the back button first ask the
        // server whether it is still running.
        intent.putExtra("isOpenCps", true);
        FullScreenBrowser browser = Robolectric.buildActivity(FullScreenBrowser.class, intent).setup().get();
        browser.findViewById(R.id.back_textview).performClick();
        // Polls up to 100 times at 100 ms, about 10 seconds, because the close happens only after
        // the server's answer arrives.
        for (int i = 0; i < 100 && !browser.isFinishing(); i++) AppRunner.idle(100);
        assertTrue(browser.isFinishing());
        // ended on the server: the message, and closing only from its button
        server.setActivityStatus(activity, "0");
        browser = Robolectric.buildActivity(FullScreenBrowser.class, intent).setup().get();
        browser.findViewById(R.id.back_textview).performClick();
        // Waits up to 10000 ms for the exit message; the browser must still be open while it
        // shows.
        View message = ReaderSupport.awaitWindowWithText(browser, browser.getString(R.string.message_exit_cps), 10000);
        assertFalse(browser.isFinishing());
        // Only the message's confirm button finishes the browser.
        message.findViewById(R.id.textview_confirm).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void qrCodeWithoutScanner() {
        // no scanner app on the device: a message, and the QR screen closes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity qr = Robolectric.buildActivity(QRcodeActivity.class).setup().get();
        assertTrue(qr.isFinishing());
        assertEquals("No QR code scanner is installed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fails if any icon on the page has a url ending in urlEnd, visible or not; icons without a
     * url are passed over.
     */
    private static void assertNoIcon(PluginView page, String urlEnd) {
        for (View v : ReaderSupport.all(page, UrlIconView.class)) {
            Object url = ((UrlIconView) v).getMap().get("url");
            assertFalse(url != null && url.toString().endsWith(urlEnd));
        }
    }
}
