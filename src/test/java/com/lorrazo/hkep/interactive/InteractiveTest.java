package com.lorrazo.hkep.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.VideoView;

import com.galmevia.view.CustomVideoView;
import com.galmevia.view.FullScreenBrowser;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.galmevia.view.CustomPluginWebView;
import com.galmevia.view.NormalDialog;
import com.galmevia.view.UrlLayout;
import com.galmevia.view.ZoomDialog;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PanoramaActivity;
import com.panoramagl.PLCamera;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLCylindricalPanorama;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import android.widget.Spinner;
import android.widget.ZoomControls;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.ViewActivity;
import com.lorrazo.hkep.ZoomActivity;
import com.galmevia.WebViewGoogleLoginActivity;
import com.priledor.EpasDialog;
import com.priledor.qrcode.QRcodeActivity;
import com.priledor.photoview.PhotoView;
import com.lorrarix.VoiceManager;
import com.galmevia.view.GlossaryPopupWindow;
import com.model.DataLoader;
import com.model.MessageManager;

import com.galmevia.view.PluginView;
import com.galmevia.view.PageView;
import com.galmevia.view.TapeView;
import com.lorrarix.EphspAppHandler;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.galmevia.view.RatingView;
import com.galmevia.view.RotateImageView;
import android.widget.EditText;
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

    @Test
    public void videoFromIcon() throws Exception {
        deviceDecodesMedia();
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        // a film pop-up plays in its dialog
        icon(plugin(reader), "url", "video/rain.mp4").performClick();
        AppRunner.idle(300);
        CustomVideoView popup = ReaderSupport.findFirst(ReaderSupport.findFirst(plugin(reader), NormalDialog.class), CustomVideoView.class);
        // the device reads no size from the film: its surface fills the film's place
        assertEquals(popup.getWidth(), ReaderSupport.findFirst(popup, TextureView.class).getWidth());
        assertTrue(popup.getWidth() > 0);
        surfaceReady(popup);
        assertTrue(playerOf(popup).isPlaying());
        assertEquals(DataSource.toDataSource(dir + "video/rain.mp4"), dataSourceOf(playerOf(popup)));
        // losing its surface stops it; a new surface plays it again
        MediaPlayer shown = playerOf(popup);
        surfaceGone(popup);
        assertNull(playerOf(popup));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(shown).getState());
        surfaceReady(popup);
        assertTrue(playerOf(popup).isPlaying());
        // its close button stops it
        MediaPlayer popupPlayer = playerOf(popup);
        NormalDialog dialog = ReaderSupport.findFirst(plugin(reader), NormalDialog.class);
        dialog.getChildAt(0).performClick();
        assertNull(dialog.getParent());
        assertNull(playerOf(popup));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(popupPlayer).getState());
        // a film in its place on the page, then full screen
        PluginView page = toPage(reader, 1);
        CustomVideoView inPage = ReaderSupport.findFirst(page.mViewMap.get("videoBox"), CustomVideoView.class);
        surfaceReady(inPage);
        assertEquals(DataSource.toDataSource(dir + "video/seed.mp4"), dataSourceOf(playerOf(inPage)));
        AppRunner.idle(3000);
        inPage.findViewById(R.id.btn_mode).performClick();
        Intent full = nextStarted();
        assertEquals(FullScreenBrowser.class.getName(), full.getComponent().getClassName());
        int at = full.getIntExtra("seek", 0);
        assertTrue(at >= 3000);
        org.robolectric.android.controller.ActivityController<FullScreenBrowser> browser =
                org.robolectric.Robolectric.buildActivity(FullScreenBrowser.class, full).setup();
        VideoView big = ReaderSupport.findFirst(browser.get().getWindow().getDecorView(), VideoView.class);
        assertEquals(dir + "video/seed.mp4", shadowOf(big).getVideoPath());
        assertEquals(at, big.getCurrentPosition());
        // closing full screen hands the place back; the page's film goes on from there, paused
        browser.get().findViewById(R.id.back_textview).performClick();
        assertTrue(browser.get().isFinishing());
        shadowOf(reader).receiveResult(full, shadowOf(browser.get()).getResultCode(), shadowOf(browser.get()).getResultIntent());
        // in small steps: the film's task plays on its own thread while the clock moves
        for (int i = 0; i < 100 && (playerOf(inPage) == null || !playerOf(inPage).isPlaying()); i++) AppRunner.idle(5);
        surfaceFrame(inPage, at);
        int now = playerOf(inPage).getCurrentPosition();
        assertTrue(now >= at && now < at + 500);
        assertFalse(playerOf(inPage).isPlaying());
        assertEquals(com.util.Utils.generateTime(now), ((TextView) inPage.findViewById(R.id.textview_start_time)).getText().toString());
        // another film asked for within 3 s is dropped; full screen still opens the one shown
        inPage.setVideoPath(dir + "video/rain.mp4", 0, true);
        inPage.findViewById(R.id.btn_mode).performClick();
        assertEquals(dir + "video/seed.mp4", nextStarted().getStringExtra("url"));
    }

    @Test
    public void videoStoppedWhilePreparing() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        final DataSource seed = DataSource.toDataSource(ReaderSupport.pdfView(reader).getEbookDirs() + "video/seed.mp4");
        PluginView page = toPage(reader, 1);
        CustomVideoView inPage = ReaderSupport.findFirst(page.mViewMap.get("videoBox"), CustomVideoView.class);
        // the device takes its time preparing the page's film
        final java.util.concurrent.CountDownLatch preparing = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch prepared = new java.util.concurrent.CountDownLatch(1);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                if (source.equals(seed)) {
                    preparing.countDown();
                    com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly(prepared);
                }
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        final java.util.List<MediaPlayer> made = new java.util.concurrent.CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                made.add(player);
            }
        });
        TextureView texture = ReaderSupport.findFirst(inPage, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        assertTrue(preparing.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // meanwhile a sound icon stops the page's films; the film then prepared does not play
        icon(page, "url", "audio/p2_song.mp3").performClick();
        prepared.countDown();
        MediaPlayer film = null;
        for (int i = 0; i < 50 && (film == null || shadowOf(film).getState() != ShadowMediaPlayer.State.END); i++) {
            AppRunner.idle(100);
            for (MediaPlayer p : made) if (seed.equals(dataSourceOf(p))) film = p;
        }
        assertNotNull(film);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(film).getState());
        assertNull(playerOf(inPage));
    }

    @Test
    public void audioFromIcon() throws Exception {
        deviceDecodesMedia();
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = toPage(reader, 1);
        // the sound in the book's language shown
        String first = book.getCurrentLanguage();
        icon(page, "url", "audio/p2_song.mp3").performClick();
        AppRunner.idle(1000);
        assertTrue(VoiceManager.getInstant().isPlaying());
        assertEquals(book.getEbookDirs() + "audio/p2_song_" + first + ".mp3", VoiceManager.getInstant().getPlayingPath());
        // the reader's language switch: the same icon plays the other language's sound
        reader.findViewById(R.id.group_language).performClick();
        AppRunner.idle(300);
        String second = book.getCurrentLanguage();
        assertFalse(first.equals(second));
        icon(plugin(reader), "url", "audio/p2_song.mp3").performClick();
        AppRunner.idle(300);
        assertEquals(book.getEbookDirs() + "audio/p2_song_" + second + ".mp3", VoiceManager.getInstant().getPlayingPath());
    }

    @Test
    public void glossaryFromIcon() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        PluginView page = toPage(reader, 1);
        UrlIconView gloss = icon(page, "url", "glossary/rainbow.html|isDictionary=1");
        gloss.performClick();
        AppRunner.idle(300);
        // the glossary page loads (with the member's information) and waits for it to tell its height
        CustomPluginWebView web = (CustomPluginWebView) glossaryPopup().getWebView();
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded.startsWith("file:///" + dir + "glossary/rainbow.html?memberinfo="));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // the page's script: nativeaccess://...?height=180 opens the popup 180 dp high beside the icon
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nativeaccess://glossary?height=180&url=" + android.net.Uri.encode(loaded));
        AppRunner.idle(300);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        float density = reader.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(180 * density), glossaryPopup().getLayoutParams().height);
        assertEquals(Math.round(490 * density), glossaryPopup().getLayoutParams().width);
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageScriptBridge() throws Exception {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        PluginView page = toPage(reader, 1);
        // the book's page on the page (pages/quiz.html) calls the app through nativeaccess:// links
        CustomPluginWebView web = ReaderSupport.findFirst(page, CustomPluginWebView.class);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // openreport: a report address opens full screen with the member's token
        assertTrue(client.shouldOverrideUrlLoading(web, "nativeaccess://openreport?url=" + android.net.Uri.encode("https://www.publisher.example/report?id=7")));
        Intent sent = nextStarted();
        assertEquals(FullScreenBrowser.class.getName(), sent.getComponent().getClassName());
        assertEquals("https://www.publisher.example/report?id=7&access_token=" + HKEPEbookApp.token, sent.getStringExtra("url"));
        // openwebapp: a page beside the current one, full screen
        assertTrue(client.shouldOverrideUrlLoading(web, "nativeaccess://openwebapp?url=games/match.html"));
        sent = nextStarted();
        assertEquals("file:///" + dir + "pages/games/match.html?access_token=" + HKEPEbookApp.token, sent.getStringExtra("url"));
        assertTrue(sent.getBooleanExtra("isWeb", false));
        // getMemberInfoAndEbookCode: answered through the page's callback
        assertTrue(client.shouldOverrideUrlLoading(web, "nativeaccess://getMemberInfoAndEbookCode"));
        String call = shadowOf(web).getLastLoadedUrl();
        String info = DataLoader.getInstance().getMemberInfoEncode(reader);
        assertEquals("javascript:getMemberInfoAndEbookCodeCallBack('" + info + "', '" + BOOK + "')", call);
        assertTrue(java.net.URLDecoder.decode(info, "UTF-8").contains("\"membercode\":\"Student1\""));
    }

    @Test
    public void webViewActivity() throws Exception {
        // a web address with the display flags: its title without the extension, no top bar, landscape only
        Intent intent = new Intent();
        intent.putExtra("url", "https://www.publisher.example/lesson?autoHideBar=1&lock=1");
        intent.putExtra("title", "Lesson 3.pdf");
        Activity page = AppRunner.launch(WebViewActivity.class, intent);
        assertEquals("Lesson 3", ((TextView) page.findViewById(R.id.textview_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.group_topbar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        WebView web = ReaderSupport.findFirst(page.getWindow().getDecorView(), CustomPluginWebView.class);
        assertEquals("https://www.publisher.example/lesson?autoHideBar=1&lock=1", shadowOf(web).getLastLoadedUrl());
        // a sound: wrapped in an audio player page; the bar stays, the screen turns freely; back closes
        intent = new Intent();
        intent.putExtra("url", "/sdcard/HKEPEbook/sounds/a&b.mp3");
        page = AppRunner.launch(WebViewActivity.class, intent);
        assertTrue(page.findViewById(R.id.group_topbar).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.getRequestedOrientation());
        web = ReaderSupport.findFirst(page.getWindow().getDecorView(), CustomPluginWebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals("<HTML><Div align=\"center\" margin=\"0px\"><audio autoplay controls id='video1' width='100%' "
                + "poster='images/top_icon.png' webkitEnterFullscreen poster preload='true' >  <source "
                + "src=\"file:////sdcard/HKEPEbook/sounds/a&amp;b.mp3\"> Your browser does not support the audio element."
                + "</audio></Div>", html);
        page.findViewById(R.id.textview_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void fullScreenBrowser() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        CustomPluginWebView quiz = ReaderSupport.findFirst(toPage(reader, 1), CustomPluginWebView.class);
        android.webkit.WebViewClient client = shadowOf(quiz).getWebViewClient();
        // the teacher's page starts a class activity for the students (syncwebapp), then opens a report
        String activity = "https://cps.publisher.example/activity/42";
        client.shouldOverrideUrlLoading(quiz, "nativeaccess://syncwebapp?url=" + android.net.Uri.encode(activity + "|Rainbow quiz"));
        client.shouldOverrideUrlLoading(quiz, "nativeaccess://openreport?url=" + android.net.Uri.encode("https://www.publisher.example/report?id=7"));
        FullScreenBrowser browser = (FullScreenBrowser) AppRunner.follow(reader, 1000);
        WebView web = ReaderSupport.findFirst(browser.getWindow().getDecorView(), WebView.class);
        String first = shadowOf(web).getLastLoadedUrl();
        assertTrue(first.startsWith("https://www.publisher.example/report?id=7&access_token=" + HKEPEbookApp.token));
        // a link in the page, then back and forward; the buttons show what history allows
        ImageView back = (ImageView) browser.findViewById(R.id.iv_backup);
        ImageView forward = (ImageView) browser.findViewById(R.id.iv_go_forward);
        assertTrue(back.isShown() && forward.isShown());
        shadowOf(web).pushEntryToHistory(first);
        String second = "https://www.publisher.example/report?id=8";
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
        shadowOf(web).pushEntryToHistory(second);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(R.drawable.page_back_on, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.page_next, shadowOf(forward.getDrawable()).getCreatedFromResId());
        back.performClick();
        assertEquals(first, web.getUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(R.drawable.page_next_on, shadowOf(forward.getDrawable()).getCreatedFromResId());
        forward.performClick();
        assertEquals(second, web.getUrl());
        // closing asks the server whether the class activity has ended: it has, so a message first
        server.setActivityStatus(activity, "0");
        browser.findViewById(R.id.back_textview).performClick();
        View message = ReaderSupport.awaitWindowWithText(browser, browser.getString(R.string.message_exit_cps), 10000);
        assertFalse(browser.isFinishing());
        assertNotNull(message);
        message.findViewById(R.id.textview_confirm).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void signInBrowser() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        // a link marked webwindow opens the browser that lets a page open sign-in windows
        icon(toPage(reader, 1), "webwindow", "1").performClick();
        Activity browser = AppRunner.follow(reader, 1000);
        assertEquals(WebViewGoogleLoginActivity.class, browser.getClass());
        WebView main = (WebView) browser.findViewById(R.id.wv1);
        assertEquals("https://www.publisher.example/signin", shadowOf(main).getLastLoadedUrl());
        assertTrue(main.getSettings().supportMultipleWindows());
        // the page opens a window: a second web view over the first, handed to the page
        android.os.Message created = android.os.Message.obtain(new android.os.Handler(), 1, main.new WebViewTransport());
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, created));
        ViewGroup holder = (ViewGroup) browser.findViewById(R.id.rl_wv);
        assertEquals(2, holder.getChildCount());
        WebView window = (WebView) holder.getChildAt(1);
        assertEquals(window, ((WebView.WebViewTransport) created.obj).getWebView());
        // the page closes it again; reload, back and forward act on the main page
        shadowOf(main).getWebChromeClient().onCloseWindow(window);
        assertEquals(1, holder.getChildCount());
        browser.findViewById(R.id.v_reload).performClick();
        assertEquals(1, shadowOf(main).getReloadInvocations());
        shadowOf(main).pushEntryToHistory("https://www.publisher.example/signin");
        shadowOf(main).pushEntryToHistory("https://www.publisher.example/signin/done");
        browser.findViewById(R.id.v_back).performClick();
        assertEquals("https://www.publisher.example/signin", main.getUrl());
        browser.findViewById(R.id.v_front).performClick();
        assertEquals("https://www.publisher.example/signin/done", main.getUrl());
        browser.findViewById(R.id.textview_back).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void zoomAndViewActivities() throws Exception {
        // ZoomActivity: a picture file in the zoom view, a double tap zooms in
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "rainbow.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent();
        intent.putExtra("url", picture.getPath());
        Activity zoom = AppRunner.launch(ZoomActivity.class, intent);
        PhotoView photo = ReaderSupport.findFirst(zoom.getWindow().getDecorView(), PhotoView.class);
        assertEquals(200, photo.getDrawable().getIntrinsicWidth());
        float fitted = scaleOf(photo);
        doubleTap(zoom, ReaderSupport.centre(photo));
        assertEquals(2 * fitted, scaleOf(photo), 0.01f);
        // ViewActivity: the plain web page screen
        Activity view = AppRunner.launch(ViewActivity.class, null);
        assertNotNull(view.findViewById(R.id.textview_title));
        assertTrue(view.findViewById(R.id.group_topbar).isShown());
    }

    @Test
    public void qrCodeFromEpasDialog() throws Exception {
        Activity shelf = AppRunner.login("teacher1", "teacher1pw");
        EpasDialog epas = new EpasDialog(shelf);
        epas.show();
        View dialog = ReaderSupport.windows(shelf).get(ReaderSupport.windows(shelf).size() - 1);
        dialog.findViewById(R.id.epas_qrcode).performClick();
        Intent sent = nextStarted();
        assertEquals(QRcodeActivity.class.getName(), sent.getComponent().getClassName());
        // the QR screen asks the scanner app for a code
        Activity qr = org.robolectric.Robolectric.buildActivity(QRcodeActivity.class, sent).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        // a web address read opens in the browser, and the QR screen closes
        Intent read = new Intent();
        read.putExtra("SCAN_RESULT", "https://www.publisher.example/epas?code=A7");
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, read);
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.publisher.example/epas?code=A7", browse.getDataString());
        assertTrue(qr.isFinishing());
        // the dialog's cancel button closes it
        dialog.findViewById(R.id.epas_cancle).performClick();
        assertFalse(dialog.isShown());
    }

    @Test
    public void karaoke() throws Exception {
        deviceDecodesMedia(2000);
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = toPage(reader, 2);
        icon(page, "tagging_type", "playkaraoke").performClick();
        AppRunner.idle(1000);
        // the line's sound in the book's language, and its words lit from the page picture as it plays
        assertEquals(book.getEbookDirs() + "audio/k1_1_" + book.getCurrentLanguage() + ".mp3", VoiceManager.getInstant().getPlayingPath());
        assertTrue(((MainActivity) reader).mKaraokePageWordHandler.isPlaying);
        AppRunner.idle(500);
        View row0 = page.mViewMap.get("k1.0");
        View row1 = page.mViewMap.get("k1.1");
        int lit0 = lit(page, row0);
        assertTrue(lit0 > 0);
        assertEquals(0, lit(page, row1));
        // the timing goes on to the second line (from 1 s), the first stays lit
        AppRunner.idle(800);
        assertTrue(lit(page, row1) > 0);
        assertTrue(lit(page, row0) >= lit0);
        // at the end the light goes and the task stops
        AppRunner.idle(1500);
        assertEquals(0, lit(page, row0) + lit(page, row1));
        assertFalse(((MainActivity) reader).mKaraokePageWordHandler.isPlaying);
    }

    @Test
    public void sentences() throws Exception {
        deviceDecodesMedia(2000);
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        String lang = book.getCurrentLanguage();
        PluginView page = toPage(reader, 2);
        UrlIconView first = icon(page, "audio", "audio/s_1.mp3");
        UrlIconView second = icon(page, "audio", "audio/s_2.mp3");
        // the block plays its sentences one after another, each lit while it plays
        icon(page, "id", "blk3").performClick();
        AppRunner.idle(1000);
        assertEquals(book.getEbookDirs() + "audio/s_1_" + lang + ".mp3", VoiceManager.getInstant().getPlayingPath());
        assertTrue(lit(first) && !lit(second));
        AppRunner.idle(3000);
        assertEquals(book.getEbookDirs() + "audio/s_2_" + lang + ".mp3", VoiceManager.getInstant().getPlayingPath());
        assertTrue(!lit(first) && lit(second));
        AppRunner.idle(2500);
        assertFalse(VoiceManager.getInstant().isPlaying());
        assertFalse(lit(second));
        assertFalse(((MainActivity) reader).mKaraokePageWordHandler.isPlaying);
        // one sentence alone from its own place
        second.performClick();
        AppRunner.idle(1000);
        assertEquals(book.getEbookDirs() + "audio/s_2_" + lang + ".mp3", VoiceManager.getInstant().getPlayingPath());
        assertTrue(lit(second));
    }

    @Test
    public void readAlongOverPages() throws Exception {
        deviceDecodesMedia(2000);
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        String lang = book.getCurrentLanguage();
        // this page's block (s_1, s_2), then the reader turns to page 4 and plays its block (s_3)
        icon(toPage(reader, 2), "tagging_type", "playmultipageBlock").performClick();
        AppRunner.idle(1000);
        assertEquals(book.getEbookDirs() + "audio/s_1_" + lang + ".mp3", VoiceManager.getInstant().getPlayingPath());
        AppRunner.idle(5000);
        assertEquals(3, book.getCurrentPage());
        AppRunner.idle(1500);
        assertEquals(book.getEbookDirs() + "audio/s_3_" + lang + ".mp3", VoiceManager.getInstant().getPlayingPath());
        assertTrue(lit(icon(plugin(reader), "audio", "audio/s_3.mp3")));
        AppRunner.idle(2500);
        assertFalse(((MainActivity) reader).mKaraokePageWordHandler.isPlaying);
    }

    @Test
    public void mutedRole() throws Exception {
        deviceDecodesMedia(2000);
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PluginView page = toPage(reader, 2);
        MediaPlayer player = VoiceManager.getInstant().getMediaPlayer();
        // while the block plays, a tap on role r2 mutes it: its sentence (s_2) plays silent, the role is marked
        icon(page, "id", "blk3").performClick();
        AppRunner.idle(1000);
        UrlIconView role = icon(page, "tagging_type", "muteRole");
        role.performClick();
        assertTrue(lit(role));
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        AppRunner.idle(3000);
        assertTrue(VoiceManager.getInstant().getPlayingPath().contains("audio/s_2_"));
        assertTrue(VoiceManager.getInstant().isPlaying());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void stepImages() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        PluginView page = toPage(reader, 4);
        // next and previous step through the pictures in their place; each end hides its button
        View steps = page.mViewMap.get("step1");
        UrlIconView previous = icon(page, "tagging_type", "showPrevious");
        UrlIconView next = icon(page, "tagging_type", "showNext");
        assertTrue(steps.isShown() && next.isShown());
        assertFalse(previous.isShown());
        assertNull(steps.getBackground());
        next.performClick();
        assertTrue(sameImage(steps.getBackground(), dir + "steps/s1.png"));
        assertTrue(previous.isShown());
        next.performClick();
        next.performClick();
        assertTrue(sameImage(steps.getBackground(), dir + "steps/s3.png"));
        assertFalse(next.isShown());
        previous.performClick();
        assertTrue(sameImage(steps.getBackground(), dir + "steps/s2.png"));
        assertTrue(next.isShown());
        // a level picture: each tap shows its next picture and the views of that level
        View level = page.mViewMap.get("lv");
        View answer = page.mViewMap.get("lvA");
        assertTrue(sameImage(level.getBackground(), dir + "levels/l1.png"));
        assertEquals(0f, answer.getAlpha(), 0f);
        level.performClick();
        assertTrue(sameImage(level.getBackground(), dir + "levels/l2.png"));
        assertEquals(1f, answer.getAlpha(), 0f);
        level.performClick();
        assertTrue(sameImage(level.getBackground(), dir + "levels/l1.png"));
        assertEquals(0f, answer.getAlpha(), 0f);
    }

    @Test
    public void ratingAndAnswer() throws Exception {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs();
        PluginView page = toPage(reader, 4);
        // a rating row: a tap checks that star and the ones before it; a tap on it again clears all
        RatingView rating = ReaderSupport.findFirst(page, RatingView.class);
        ViewGroup stars = (ViewGroup) rating.getChildAt(0);
        assertEquals(3, stars.getChildCount());
        stars.getChildAt(1).performClick();
        assertTrue(sameImage(stars.getChildAt(0).getBackground(), dir + "icons/star_on.png"));
        assertTrue(sameImage(stars.getChildAt(1).getBackground(), dir + "icons/star_on.png"));
        assertTrue(sameImage(stars.getChildAt(2).getBackground(), dir + "icons/star_off.png"));
        stars.getChildAt(1).performClick();
        assertTrue(sameImage(stars.getChildAt(0).getBackground(), dir + "icons/star_off.png"));
        // an answer box takes up to its maxcount (10) characters
        EditText box = ReaderSupport.findFirst(page.mViewMap.get("ans1"), EditText.class);
        box.setText("");
        box.append("a rainbow after rain");
        assertEquals("a rainbow ", box.getText().toString());
    }

    @Test
    public void rotatingImage() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs() + "panorama/room/";
        PluginView page = toPage(reader, 4);
        View box = page.mViewMap.get("rot1");
        assertFalse(box.isShown());
        UrlIconView turn = icon(page, "icon", "icons/rotate.png");
        turn.performClick();
        AppRunner.idle(300);
        assertTrue(box.isShown());
        // the folder's pictures in name order, turned by a drag: to the left the next, to the right back
        ImageView shown = ReaderSupport.findFirst(ReaderSupport.findFirst(box, RotateImageView.class), ImageView.class);
        assertTrue(sameImage(shown.getDrawable(), dir + "back.jpg"));
        float[] c = ReaderSupport.centre(box);
        swipe(reader, c[0], c[1], c[0] - 60, c[1]);
        assertTrue(sameImage(shown.getDrawable(), dir + "down.jpg"));
        swipe(reader, c[0], c[1], c[0] - 60, c[1]);
        assertTrue(sameImage(shown.getDrawable(), dir + "front.jpg"));
        swipe(reader, c[0], c[1], c[0] + 60, c[1]);
        assertTrue(sameImage(shown.getDrawable(), dir + "down.jpg"));
        swipe(reader, c[0], c[1], c[0] + 60, c[1]);
        assertTrue(sameImage(shown.getDrawable(), dir + "back.jpg"));
        // back past the first picture: the last one
        swipe(reader, c[0], c[1], c[0] + 60, c[1]);
        assertTrue(sameImage(shown.getDrawable(), dir + "up.jpg"));
        // the icon again hides it
        turn.performClick();
        assertFalse(box.isShown());
    }

    @Test
    public void goToPage() throws Exception {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = toPage(reader, 5);
        // the student in the teacher's room, whose description says: this book, full control (cs 3)
        InteractionControler control = InteractionControler.getInstance();
        control.mUserType = "student";
        control.mRoomJID = "sch01_1a@conference.example";
        java.lang.reflect.Method readRoom = InteractionControler.class.getDeclaredMethod("refreshMucInfo",
                String.class, org.jivesoftware.smackx.muc.MultiUserChat.class, String.class);
        readRoom.setAccessible(true);
        readRoom.invoke(control, control.mRoomJID, null, "{\"bid\":\"" + BOOK + "\",\"cs\":\"3\",\"c\":\"101\"}");
        AppRunner.idle(300);
        assertTrue(control.checkOrderStatus(2));
        // then the link does nothing
        icon(page, "tagging_type", "gotoPage").performClick();
        AppRunner.idle(300);
        assertEquals(5, book.getCurrentPage());
        // released (cs 0), it opens page 2
        readRoom.invoke(control, control.mRoomJID, null, "{\"bid\":\"" + BOOK + "\",\"cs\":\"0\",\"c\":\"101\"}");
        AppRunner.idle(300);
        icon(page, "tagging_type", "gotoPage").performClick();
        AppRunner.idle(300);
        assertEquals(1, book.getCurrentPage());
    }

    @Test
    public void recordMemoAndExercise() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PluginView page = toPage(reader, 5);
        PageView pageView = (PageView) com.util.Utils.getParentView(PageView.class, page);
        // the record link puts a voice memo on the page beside it
        assertTrue(ReaderSupport.all(pageView.getAppendViewGoup().nv, TapeView.class).isEmpty());
        icon(page, "tagging_type", "addRecord").performClick();
        AppRunner.idle(300);
        assertEquals(1, ReaderSupport.all(pageView.getAppendViewGoup().nv, TapeView.class).size());
        // the exercise link opens the side panel on its exercise tab
        assertNull(ReaderSupport.findFirst(reader.getWindow().getDecorView(), com.priledor.sidebar.GroupResExercise.class));
        icon(page, "tagging_type", "openExPanel").performClick();
        AppRunner.idle(1000);
        assertNotNull(ReaderSupport.findFirst(reader.getWindow().getDecorView(), com.priledor.sidebar.GroupResExercise.class));
    }

    @Test
    public void otherApps() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PluginView page = toPage(reader, 5);
        // openApp, app missing: a message, then its store page
        icon(page, "tagging_type", "openApp").performClick();
        AppRunner.idle(300);
        View message = ReaderSupport.windowWithText(reader, reader.getString(R.string.not_support_app));
        message.findViewById(R.id.textview_confirm).performClick();
        assertEquals("market://details?id=com.example.dictionary", nextStarted().getDataString());
        // openApp, app installed: its address with the link's expand part and the member's token
        installApp(reader, "com.example.dictionary");
        icon(page, "tagging_type", "openApp").performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("exdict://open?word=rain&access_token=" + HKEPEbookApp.token, sent.getDataString());
        // showApp, app missing: its web address full screen; installed: the app itself
        icon(page, "tagging_type", "showApp").performClick();
        sent = nextStarted();
        assertEquals(FullScreenBrowser.class.getName(), sent.getComponent().getClassName());
        assertEquals("https://www.publisher.example/quizapp", sent.getStringExtra("url"));
        installApp(reader, "com.example.quiz");
        icon(page, "tagging_type", "showApp").performClick();
        sent = nextStarted();
        assertEquals(new android.content.ComponentName("com.example.quiz", "com.example.quiz.Main"), sent.getComponent());
        // the sharing platform app, with the activity's tag (Base64 twice)
        installApp(reader, EphspAppHandler.EphspPackage);
        icon(page, "tagging_type", "showSS").performClick();
        sent = nextStarted();
        assertEquals(EphspAppHandler.EphspPackage, sent.getComponent().getPackageName());
        String tag = new String(android.util.Base64.decode(android.util.Base64.decode(sent.getStringExtra("pd_ephsp"), 0), 0));
        assertTrue(tag.startsWith("pd_ephsp{"));
        org.json.JSONObject json = new org.json.JSONObject(tag.substring("pd_ephsp".length()));
        assertEquals("ACT01", json.getString("activity_code"));
        assertEquals(BOOK, json.getString("ebookfilename"));
        assertEquals("CHI", json.getString("subject_id"));
    }

    @Test
    public void panorama() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        String dir = ReaderSupport.pdfView(reader).getEbookDirs() + "panorama/room/";
        icon(toPage(reader, 4), "icon", "icons/pano.png").performClick();
        PanoramaActivity viewer = (PanoramaActivity) AppRunner.follow(reader, 1000);
        assertEquals(dir + "front.jpg", viewer.getIntent().getStringExtra("front"));
        AppRunner.idle(2500);
        // the cube of the six face pictures of the link's folder
        PLCubicPanorama cube = (PLCubicPanorama) viewer.getPanorama();
        for (PLCubeFaceOrientation face : PLCubeFaceOrientation.values()) {
            String name = face.name().substring("PLCubeFaceOrientation".length()).toLowerCase();
            android.graphics.Bitmap image = cube.getImage(face).getBitmap();
            assertEquals(android.graphics.BitmapFactory.decodeFile(dir + name + ".jpg").getPixel(48, 10), image.getPixel(48, 10));
        }
        // zoom in and out
        ZoomControls zoom = (ZoomControls) viewer.findViewById(R.id.zoom_controls);
        ((ViewGroup) zoom).getChildAt(1).performClick();
        assertEquals(0.25f, ((PLCamera) viewer.getCamera()).getZoomFactor(), 0.001f);
        ((ViewGroup) zoom).getChildAt(0).performClick();
        assertEquals(0f, ((PLCamera) viewer.getCamera()).getZoomFactor(), 0.001f);
        // the type list: four kinds; back on the cube, it is built again
        Spinner types = (Spinner) viewer.findViewById(R.id.spinner_panorama_type);
        assertEquals(4, types.getCount());
        types.setSelection(3);
        AppRunner.idle(2500);
        assertTrue(viewer.getPanorama() instanceof PLCylindricalPanorama);
        types.setSelection(0);
        AppRunner.idle(2500);
        assertTrue(viewer.getPanorama() instanceof PLCubicPanorama);
        assertTrue(viewer.getPanorama() != cube);
    }

    // ---- helpers

    /** Installs an app with a launcher activity <pkg>.Main. */
    static void installApp(Activity activity, String pkg) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Whether the drawable shows the picture file (same size and middle pixel). */
    static boolean sameImage(Drawable shown, String path) {
        if (!(shown instanceof android.graphics.drawable.BitmapDrawable)) return false;
        android.graphics.Bitmap a = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(path);
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight()
                && a.getPixel(a.getWidth() / 2, a.getHeight() / 3) == b.getPixel(b.getWidth() / 2, b.getHeight() / 3);
    }

    /** One finger down, one move, up: a single short drag. */
    static void swipe(Activity activity, float x1, float y1, float x2, float y2) {
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_MOVE, x2, y2, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
        AppRunner.idle(300);
    }

    /** Whether the read-along overlay is tinted (the sentence or role lit). */
    static boolean lit(View v) {
        return v.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor() != 0;
    }

    /** Lit pixels of the karaoke layer's picture inside the row's place on the page. */
    static int lit(PluginView page, View row) {
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) page.imageKaraokeWord.getDrawable()).getBitmap();
        float scale = page.mSourceScale;
        int n = 0;
        for (int y = (int) (row.getTop() / scale); y < (row.getTop() + row.getHeight()) / scale; y += 2) {
            for (int x = (int) (row.getLeft() / scale); x < (row.getLeft() + row.getWidth()) / scale; x += 2) {
                if ((shown.getPixel(x, y) >>> 24) != 0) n++;
            }
        }
        return n;
    }

    /** The content of the glossary popup last made (it listens to MessageManager for closing). */
    static UrlLayout glossaryPopup() throws Exception {
        java.lang.reflect.Field list = MessageManager.class.getDeclaredField("mHandlerList");
        list.setAccessible(true);
        Object found = null;
        for (Object h : (java.util.List<?>) list.get(MessageManager.getInstance())) {
            if (h.getClass().getEnclosingClass() == GlossaryPopupWindow.class) {
                java.lang.reflect.Field outer = h.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                found = outer.get(h);
            }
        }
        java.lang.reflect.Field layout = GlossaryPopupWindow.class.getDeclaredField("mUrlLayout");
        layout.setAccessible(true);
        return (UrlLayout) layout.get(found);
    }

    /** The device decodes the book's sound and film files: ten seconds each. */
    static void deviceDecodesMedia() {
        deviceDecodesMedia(10000);
    }

    static void deviceDecodesMedia(final int ms) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(ms, 0);
            }
        });
    }

    /** The display gives the film view its surface, as it does once the view is drawn. */
    static void surfaceReady(CustomVideoView video) throws Exception {
        TextureView texture = ReaderSupport.findFirst(video, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        for (int i = 0; i < 50 && playerOf(video) == null; i++) AppRunner.idle(100);
        AppRunner.idle(200);
    }

    /** The display takes the film view's surface away, as when the view leaves its window. */
    static void surfaceGone(CustomVideoView video) throws Exception {
        TextureView texture = ReaderSupport.findFirst(video, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture.getSurfaceTexture());
        AppRunner.idle(200);
    }

    /** A frame drawn on the film view's surface once its player plays from at least ms. */
    static void surfaceFrame(CustomVideoView video, int ms) throws Exception {
        for (int i = 0; i < 200 && (playerOf(video) == null || playerOf(video).getCurrentPosition() < ms); i++) AppRunner.idle(5);
        TextureView texture = ReaderSupport.findFirst(video, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture());
    }

    static MediaPlayer playerOf(CustomVideoView video) throws Exception {
        java.lang.reflect.Field f = CustomVideoView.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(video);
    }

    static DataSource dataSourceOf(MediaPlayer player) {
        return ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(player)).getDataSource();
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
