package com.lorrazo.hkep.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.galmevia.view.CustomPluginWebView;
import com.galmevia.view.NormalDialog;
import com.galmevia.view.UrlLayout;
import com.galmevia.view.ZoomDialog;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.WebViewActivity;
import com.priledor.photoview.PhotoView;

import com.galmevia.view.PluginView;
import com.galmevia.view.UrlIconView;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Interactive page content of the stand-in book CHI1A02 (its link annotations, books.json), in
 * the reader opened from the shelf: page 1 hints and pop-ups, 2 resources, 3-4 read-along, 5
 * steps and answers, 6 actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveTest {

    static final String BOOK = "CHI1A02";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        freshStorage();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void hints() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PluginView page = plugin(reader);
        View answer = page.mViewMap.get("ansB");
        View pinyin = page.mViewMap.get("pyA");
        // the pinyin hints follow the reader's pinyin switch (on at first), the others start hidden
        assertTrue(pinyin.isShown());
        assertFalse(answer.isShown());
        reader.findViewById(R.id.group_pinyin).performClick();
        AppRunner.idle(300);
        assertFalse(pinyin.isShown());
        // one hint: its image shows over its place, and goes after its timeout (2 s)
        icon(page, "id", "hintB").performClick();
        assertTrue(answer.isShown());
        assertNotNull(((ImageView) ((ViewGroup) answer).getChildAt(0)).getDrawable());
        AppRunner.idle(1000);
        assertTrue(answer.isShown());
        AppRunner.idle(1500);
        assertFalse(answer.isShown());
        // all hints: on (the icon shows its "on" look), then off
        UrlIconView all = icon(page, "tagging_type", "showAllHints");
        Drawable off = all.getBackground();
        all.performClick();
        assertTrue(answer.isShown() && pinyin.isShown());
        assertTrue(all.getBackground() != off);
        all.performClick();
        assertFalse(answer.isShown() || pinyin.isShown());
        // the pinyin switch on again shows the pinyin group only
        reader.findViewById(R.id.group_pinyin).performClick();
        AppRunner.idle(300);
        assertTrue(pinyin.isShown());
        assertFalse(answer.isShown());
    }

    @Test
    public void imageFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        // a picture pop-up: the image in a zoomable view, a double tap zooms in
        icon(plugin(reader), "url", "pictures/rainbow.jpg").performClick();
        AppRunner.idle(300);
        ZoomDialog zoom = ReaderSupport.findFirst(plugin(reader), ZoomDialog.class);
        PhotoView photo = ReaderSupport.findFirst(zoom, PhotoView.class);
        assertNotNull(photo.getDrawable());
        float fitted = scaleOf(photo);
        doubleTap(reader, ReaderSupport.centre(photo));
        assertEquals(2 * fitted, scaleOf(photo), 0.01f);
        // a picture from an icon opens in the picture browser, titled by its name
        icon(toPage(reader, 1), "url", "pictures/flower.png").performClick();
        Intent sent = nextStarted();
        assertEquals(WebViewActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("flower.png", sent.getStringExtra("title"));
        assertTrue(sent.getStringExtra("url").endsWith(BOOK + ".hkepbk/pictures/flower.png"));
        Activity browser = AppRunner.launch(WebViewActivity.class, sent);
        assertEquals("flower", ((TextView) browser.findViewById(R.id.textview_title)).getText().toString());
        WebView web = ReaderSupport.findFirst(browser.getWindow().getDecorView(), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<img src=\"file:///" + sent.getStringExtra("url") + "\""));
    }

    @Test
    public void textFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        // a text pop-up with the glossary text of its id (resources/gloss.json)
        icon(plugin(reader), "textId", "rainbow").performClick();
        AppRunner.idle(300);
        NormalDialog dialog = ReaderSupport.findFirst(plugin(reader), NormalDialog.class);
        assertNotNull(ReaderSupport.findText(dialog, "A rainbow is an arc of colours in the sky after rain."));
        // a text shown in its place on the page
        PluginView page = toPage(reader, 1);
        View box = page.mViewMap.get("textBox");
        assertFalse(box.isShown());
        icon(page, "textId", "seed").performClick();
        AppRunner.idle(300);
        assertTrue(box.isShown());
        assertNotNull(ReaderSupport.findText(box, "A seed grows into a plant."));
    }

    @Test
    public void mapFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        // a map pop-up centred on the link's place, zoomed to 16
        icon(plugin(reader), "latitude", "22.2783").performClick();
        AppRunner.idle(300);
        NormalDialog dialog = ReaderSupport.findFirst(plugin(reader), NormalDialog.class);
        AMap map = ReaderSupport.findFirst(dialog, MapView.class).getMap();
        assertEquals(22.2783, map.getCameraTarget().latitude, 1e-6);
        assertEquals(114.1747, map.getCameraTarget().longitude, 1e-6);
        assertEquals(16f, map.getCameraZoom(), 0.01f);
        // a map in its place on the page, shown and hidden by its icon
        PluginView page = toPage(reader, 1);
        View box = page.mViewMap.get("mapBox");
        icon(page, "latitude", "22.3193").performClick();
        AppRunner.idle(300);
        assertTrue(box.isShown());
        map = ReaderSupport.findFirst(box, MapView.class).getMap();
        assertEquals(114.1694, map.getCameraTarget().longitude, 1e-6);
        assertEquals(1, map.getMapScreenMarkers().size());
        icon(page, "latitude", "22.3193").performClick();
        assertFalse(box.isShown());
    }

    @Test
    public void webPageFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        // pop-ups: a web address as it is, a page of the book as a file
        icon(plugin(reader), "url", "/spring").performClick();
        AppRunner.idle(300);
        WebView web = ReaderSupport.findFirst(ReaderSupport.findFirst(plugin(reader), NormalDialog.class), WebView.class);
        assertEquals("https://www.publisher.example/spring", shadowOf(web).getLastLoadedUrl());
        icon(plugin(reader), "url", "pages/poem.html").performClick();
        AppRunner.idle(300);
        web = ReaderSupport.findFirst(ReaderSupport.findFirst(plugin(reader), NormalDialog.class), WebView.class);
        assertEquals("file://" + dir + "pages/poem.html", shadowOf(web).getLastLoadedUrl());
        // in the page: a web address with the member's token, shown and hidden by its icon
        PluginView page = toPage(reader, 1);
        View box = page.mViewMap.get("webBox");
        icon(page, "url", "/seed").performClick();
        AppRunner.idle(300);
        assertTrue(box.isShown());
        CustomPluginWebView inPage = ReaderSupport.findFirst(box, CustomPluginWebView.class);
        assertEquals("https://www.publisher.example/seed?access_token=" + HKEPEbookApp.token, shadowOf(inPage).getLastLoadedUrl());
        // and a page of the book placed on the page, given the member's information
        String quiz = shadowOf(((UrlLayout) ReaderSupport.findFirst(page, CustomPluginWebView.class).getParent()).getWebView()).getLastLoadedUrl();
        assertTrue(quiz.startsWith("file:///" + dir + "pages/quiz.html?memberinfo="));
    }

    @Test
    public void localFileFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PluginView page = toPage(reader, 1);
        // a file of the book goes to another app, shared through the app's FileProvider
        icon(page, "url", "files/wordlist.docx").performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("application/msword", sent.getType());
        assertEquals("com.lorrazo.hkep.fileprovider", sent.getData().getAuthority());
        assertTrue(sent.getData().getPath().endsWith("/files/wordlist.docx"));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // a PDF resource goes through QuickOffice to a PDF viewer
        icon(page, "resType", "2").performClick();
        sent = nextStarted();
        assertEquals("application/pdf", sent.getType());
        assertTrue(sent.getData().getPath().endsWith("/files/notes.pdf"));
    }

    // ---- helpers

    /**
     * Forgets the book folder CacheHandler keeps in statics, as a new app process would: each
     * test has its own storage folders, and the FileProvider shares only files under them.
     */
    static void freshStorage() throws Exception {
        java.lang.reflect.Field dir = com.lorrarix.CacheHandler.class.getDeclaredField("sdDir");
        dir.setAccessible(true);
        dir.set(null, null);
        java.lang.reflect.Field state = com.lorrarix.CacheHandler.class.getDeclaredField("sdState");
        state.setAccessible(true);
        state.set(null, 0);
    }

    /** The horizontal scale of the image's matrix. */
    static float scaleOf(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v[android.graphics.Matrix.MSCALE_X];
    }

    /** Two quick taps at the point, as a finger would. */
    static void doubleTap(Activity activity, float[] at) {
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            long down = t + i * 120;
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 40, android.view.MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
        AppRunner.idle(400);
    }

    /** The overlay layer of the page shown. */
    static PluginView plugin(Activity reader) {
        PDFView book = ReaderSupport.pdfView(reader);
        return ReaderSupport.findFirst(book.getMUPDFReaderView().getCurrentView(), PluginView.class);
    }

    /** The icon whose link has key=value (value matched at its end). */
    static UrlIconView icon(PluginView page, String key, String valueEnd) {
        for (View v : ReaderSupport.all(page, UrlIconView.class)) {
            Object value = ((UrlIconView) v).getMap().get(key);
            if (value != null && value.toString().endsWith(valueEnd)) return (UrlIconView) v;
        }
        throw new AssertionError("no icon " + key + "=" + valueEnd);
    }

    /** Turns pages with the reader's right arrow until the page (from 0) shows. */
    static PluginView toPage(Activity reader, int index) {
        PDFView book = ReaderSupport.pdfView(reader);
        while (book.getCurrentPage() < index) {
            book.findViewById(R.id.group_thumbnail_right).performClick();
            AppRunner.idle(300);
        }
        AppRunner.idle(500);
        return plugin(reader);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
