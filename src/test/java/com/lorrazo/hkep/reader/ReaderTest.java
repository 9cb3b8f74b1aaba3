/*
 * Robolectric tests drive the e-book reader through its real views: each test starts a local
 * server, opens books through ReaderSupport and AppRunner, then taps, drags and types on the
 * reader's widgets. They assert on page indexes, view visibility, saved preferences, media player
 * and audio volume state, and the operation logs the server received. Page indexes read from
 * PDFView and the preferences are zero-based, while the page names shown to the user start at "1",
 * so index 3 is the page named "4". The private helpers at the end count pixels in drawn bitmaps,
 * find widgets in window coordinates and filter the server's logs.
 */
package com.lorrazo.hkep.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.HomePageActivity;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.galmevia.view.BaffleView;
import com.galmevia.view.HorizontalListView;
import com.galmevia.view.PluginView;
import com.galmevia.view.UrlIconView;
import com.lorrarix.VoiceManager;
import com.priledor.VoiceView;
import com.lorrarix.SharedPreferencesHandler;
import com.galmevia.view.PDFThumbnailView;
import com.galmevia.view.PageView;
import com.priledor.CustomSeekBar;
import com.priledor.bookmark.PopupViewBookMark;
import android.view.View;
import android.view.ViewGroup;
import com.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The qualifiers fix a 1280x800dp landscape screen, which the double-page step and the absolute
 * swipe and tap coordinates rely on. Native graphics mode makes views draw real pixels, so
 * darkPixels and highlighted have something to count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /**
     * Created in startServer and stopped in stopServer for every test; opLogs reads the operation
     * logs it has collected.
     */
    private StandInServer server;

    /**
     * AppRunner.freshProcess() runs first, then the server starts, and only then is its base URL
     * written to the static AppUtil.SERVER_BASE. Because the field is static, each test's value
     * replaces the previous test's.
     */
    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        // The static base is cleared before the server stops, so no later code can pick up the URL
        // of a stopped server.
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void openBook() throws Exception {
        // Logs in, opens CHI1A01 and returns the reader activity, which must be MainActivity. The
        // book has 4 pages and starts at index 0.
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        assertEquals(MainActivity.class, reader.getClass());
        PDFView book = ReaderSupport.pdfView(reader);
        assertEquals(4, book.getMuPDFCore().countBookPages());
        assertEquals(0, book.getCurrentPage());
        // the page is the PDF's page drawn (dark text on white), cached as code_cache_img/0.abt
        PageView page = ReaderSupport.findFirst(book, PageView.class);
        // The PageView's first child is an ImageView holding a BitmapDrawable. darkPixels samples
        // every second row and column, so 500 is a count of sampled pixels, not of all pixels.
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(darkPixels(shown) > 500);
        // getEbookDirs() is concatenated directly with the relative path, so this check depends on
        // it ending with a separator.
        assertTrue(new File(book.getEbookDirs() + "code_cache_img/0.abt").length() > 0);
        AppRunner.screenshot(reader, "reader-open");

        // The right thumbnail button moves from index 0 to index 1; idle gives the turn time to
        // settle.
        book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(300);
        assertEquals(1, book.getCurrentPage());
        ReaderSupport.pressBack(reader);
        // The reader must finish within the wait before the shelf, kept in ReaderSupport.shelf, is
        // checked.
        assertTrue(ReaderSupport.awaitFinish(reader, 3000));
        assertEquals(HomePageActivity.class, ReaderSupport.shelf.getClass());
        // The idle lets the close be reported before opLogs reads the server. The logs for this
        // book must arrive in the order download, open, close.
        AppRunner.idle(1000);
        assertEquals(Arrays.asList("ebookdownload", "ebookopen", "ebookclose"), opLogs("CHI1A01"));

        // opened again, the reader shows the page it was left at
        Activity again = ReaderSupport.tapCell(ReaderSupport.shelf, "CHI1A01");
        // Reopening from the shelf lands on index 1, the page where the reader was closed.
        assertEquals(1, ReaderSupport.pdfView(again).getCurrentPage());
    }

    @Test
    public void turnPages() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        // a swipe to the left turns to the next page
        ReaderSupport.drag(reader, 1000, 400, 300, 400);
        assertEquals(1, book.getCurrentPage());
        // dragging the seek bar's thumb to the end shows the page name, the lift opens that page
        CustomSeekBar bar = (CustomSeekBar) book.findViewById(R.id.page_slider);
        // thumbCentre gives the thumb in window coordinates. The drag ends at the bar's right
        // edge, selecting the last index, 3, while a window shows "4", that index's page name.
        float[] thumb = thumbCentre(bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        ReaderSupport.drag(reader, thumb[0], thumb[1], at[0] + bar.getWidth(), thumb[1]);
        assertEquals(3, book.getCurrentPage());
        assertNotNull(ReaderSupport.windowWithText(reader, "4"));
        // a tap on the thumb opens the thumbnail strip; a picture there opens its page
        thumb = thumbCentre(bar);
        // A drag whose start and end are the same point acts as a tap on the thumb.
        ReaderSupport.drag(reader, thumb[0], thumb[1], thumb[0], thumb[1]);
        PDFThumbnailView strip = ReaderSupport.findFirst(book, PDFThumbnailView.class);
        HorizontalListView list = ReaderSupport.findFirst(strip, HorizontalListView.class);
        // Clicking position 1 in the strip opens index 1. The strip must then be hidden.
        list.performItemClick(list.getChildAt(1), 1, 0);
        AppRunner.idle(500);
        assertEquals(1, book.getCurrentPage());
        assertFalse(strip.isShown());
        // that page's content asks for the arrows; the right one goes on
        View right = book.findViewById(R.id.btn_right);
        assertTrue(right.isShown());
        right.performClick();
        AppRunner.idle(300);
        assertEquals(2, book.getCurrentPage());
        // a quick two-finger tap hides the bars, another shows them again
        View bottom = book.findViewById(R.id.page_slider);
        View top = book.findViewById(R.id.group_bookmark);
        assertTrue(bottom.isShown() && top.isShown());
        // Each quick two-finger tap at (500, 400) toggles both bars together: the seek bar at the
        // bottom and the bookmark group at the top.
        ReaderSupport.twoFingerTap(reader, 500, 400);
        assertFalse(bottom.isShown() || top.isShown());
        ReaderSupport.twoFingerTap(reader, 500, 400);
        assertTrue(bottom.isShown() && top.isShown());
        // in landscape this book can show two pages side by side
        reader.findViewById(R.id.group_double_page).performClick();
        AppRunner.idle(500);
        assertEquals(2, book.getMUPDFReaderView().getShowViews().size());
        assertEquals(2, book.getMUPDFReaderView().getShowViews().keyAt(0));
        assertTrue(SharedPreferencesHandler.getIsDoublePage(reader));
        // a jump to the other page of the pair moves the seek bar there and is kept as the last page read
        reader.findViewById(R.id.group_bookmark).performClick();
        AppRunner.idle(300);
        EditText box = (EditText) book.findViewById(R.id.bookmark_editview);
        box.setText("4");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle(300);
        assertEquals(3, book.getCurrentPage());
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(3, SharedPreferencesHandler.getLastReadPage(reader, "CHI1A01"));
    }

    @Test
    public void bookmarksAndHistory() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        // a note on page 3 puts that page in the history
        book.findViewById(R.id.group_thumbnail_right).performClick();
        book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(500);
        book.findViewById(R.id.group_box).performClick();
        book.findViewById(R.id.group_note).performClick();
        ReaderSupport.tap(reader, 640, 400);
        // bookmarks: page 3, then page 1
        reader.findViewById(R.id.group_bookmark).performClick();
        AppRunner.idle(300);
        PopupViewBookMark popup = ReaderSupport.findFirst(book, PopupViewBookMark.class);
        popup.findViewById(R.id.group_bookmark_add).performClick();
        book.findViewById(R.id.group_thumbnail_left).performClick();
        book.findViewById(R.id.group_thumbnail_left).performClick();
        AppRunner.idle(300);
        popup.findViewById(R.id.group_bookmark_add).performClick();
        AppRunner.idle(300);
        ListView list = (ListView) popup.findViewById(R.id.view_list);
        assertEquals(Arrays.asList("1", "3"), ReaderSupport.rowTexts(list, R.id.textview_page));
        // the grid shows each bookmarked page's thumbnail
        popup.findViewById(R.id.group_bookmark_type_grid).performClick();
        AppRunner.idle(300);
        // The grid shows the same page names, and its second cell must have a thumbnail drawable.
        GridView grid = (GridView) popup.findViewById(R.id.view_grid);
        assertEquals(Arrays.asList("1", "3"), ReaderSupport.rowTexts(grid, R.id.textview_bookmark_grid_page));
        assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.imageview_bookmark_grid)).getDrawable());
        // a tap on a bookmark opens its page
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppRunner.idle(300);
        assertEquals(2, book.getCurrentPage());
        // edit, delete the first, done
        popup.findViewById(R.id.group_bookmark_type_list).performClick();
        popup.findViewById(R.id.group_bookmark_edit).performClick();
        AppRunner.idle(300);
        list.getChildAt(0).findViewById(R.id.view_delete).performClick();
        popup.findViewById(R.id.group_bookmark_edit).performClick();
        AppRunner.idle(300);
        assertEquals(Arrays.asList("3"), ReaderSupport.rowTexts(list, R.id.textview_page));
        assertEquals("[2]", SharedPreferencesHandler.getBookMark(reader, "CHI1A01"));
        // the page-name box jumps to a page by its printed name, and refuses a name not in the book
        EditText box = (EditText) popup.findViewById(R.id.bookmark_editview);
        box.setText("4");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle(300);
        assertEquals(3, book.getCurrentPage());
        box.setText("9");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle(300);
        assertNotNull(ReaderSupport.windowWithText(reader, reader.getString(R.string.tabhost_tree_outpage)));
        // the history lists the page with the note; a tap there opens it
        popup.findViewById(R.id.group_tab_history).performClick();
        AppRunner.idle(300);
        ListView history = (ListView) ReaderSupport.findFirst(popup.findViewById(R.id.group_bookmark_content), ListView.class);
        assertEquals(Arrays.asList("3"), ReaderSupport.rowTexts(history, R.id.textview_history_page));
        assertTrue(history.getChildAt(0).findViewById(R.id.view_history_note).isShown());
        history.performItemClick(history.getChildAt(0), 0, 0);
        AppRunner.idle(300);
        assertEquals(2, book.getCurrentPage());
    }

    @Test
    public void search() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        // The search button toggles the search panel; here it opens it, and its key field must be
        // visible.
        reader.findViewById(R.id.group_search).performClick();
        AppRunner.idle(500);
        EditText key = (EditText) book.findViewById(R.id.editview);
        assertTrue(key.isShown());
        key.setText("rain");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // every hit, with its page name and the hit marked in its line
        ListView results = (ListView) ReaderSupport.near(key, R.id.listview);
        // Results arrive later, so the test idles up to 100 times in steps of 100 until the list
        // has rows.
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++) AppRunner.idle(100);
        // Six hits, each labelled with its page name: two on "1", three on "2" and one on "4".
        assertEquals(Arrays.asList("1", "1", "2", "2", "2", "4"), ReaderSupport.rowTexts(results, R.id.textview_name));
        // Each row's line carries a ForegroundColorSpan. The text under the first span must read
        // "rain" when lower-cased, so the match ignores case.
        for (int i = 0; i < results.getChildCount(); i++) {
            CharSequence line = ((android.widget.TextView) results.getChildAt(i).findViewById(R.id.textview_content)).getText();
            android.text.Spanned marked = (android.text.Spanned) line;
            Object span = marked.getSpans(0, line.length(), android.text.style.ForegroundColorSpan.class)[0];
            assertEquals("rain", line.subSequence(marked.getSpanStart(span), marked.getSpanEnd(span)).toString().toLowerCase());
        }
        // the hits are highlighted on the page shown (the page is searched in the background)
        for (int i = 0; i < 50 && highlighted(book) == 0; i++) AppRunner.idle(100);
        assertTrue(highlighted(book) > 0);
        // a tap on the last hit opens page 4, with its hit highlighted
        results.performItemClick(results.getChildAt(5), 5, 5);
        AppRunner.idle(1000);
        assertEquals(3, book.getCurrentPage());
        for (int i = 0; i < 50 && highlighted(book) == 0; i++) AppRunner.idle(100);
        assertTrue(highlighted(book) > 0);
        // closing the panel takes the highlights away
        reader.findViewById(R.id.group_search).performClick();
        AppRunner.idle(500);
        assertEquals(0, highlighted(book));
    }

    @Test
    public void doubleWindow() throws Exception {
        // All three books are downloaded, and MAT1A01 is opened and moved to index 2, the page
        // named "3".
        Activity shelf = AppRunner.login("teacher1", "teacher1pw");
        ReaderSupport.download(shelf, "MAT1AW1");
        ReaderSupport.download(shelf, "MAT1A02");
        ReaderSupport.download(shelf, "MAT1A01");
        MainActivity reader = (MainActivity) ReaderSupport.tapCell(shelf, "MAT1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        book.findViewById(R.id.group_thumbnail_right).performClick();
        book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(300);
        // on page 3, double.json names the workbook's page 2: it opens beside the book
        reader.findViewById(R.id.group_double_window).performClick();
        for (int i = 0; i < 50 && !reader.getIsDoubleWin(); i++) AppRunner.idle(100);
        assertTrue(reader.getIsDoubleWin());
        assertEquals("MAT1AW1", reader.getCurrentReferEbookcode());
        // The refer pane shows workbook MAT1AW1, which has 2 pages, at index 1, its page named
        // "2".
        PDFView refer = referView(reader);
        assertEquals(2, refer.getMuPDFCore().countBookPages());
        assertEquals(1, refer.getCurrentPage());
        // the refer list lists the refer books; a tap on another opens it in the second pane
        refer.findViewById(R.id.textview_doublewin_modulename).performClick();
        AppRunner.idle(300);
        View popup = ReaderSupport.windowWithText(reader, "1A 第二冊");
        assertNotNull(ReaderSupport.findText(popup, "1A 作業一"));
        ListView list = (ListView) popup.findViewById(R.id.referbook_poplistview);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRunner.idle(1000);
        assertEquals("MAT1A02", reader.getCurrentReferEbookcode());
        assertEquals(3, referView(reader).getMuPDFCore().countBookPages());
        // the tag on the second pane closes it
        referView(reader).findViewById(R.id.group_doublewin_tag).performClick();
        AppRunner.idle(300);
        assertFalse(reader.getIsDoubleWin());
        assertEquals(2, book.getCurrentPage());
    }

    @Test
    public void print() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        // A print app is installed under the given package before the print button is used, so the
        // chooser lists exactly that app.
        ReaderSupport.installPrintApp(reader, "com.example.printshop");
        // the page's shot goes to the print app, shared through the app's FileProvider
        reader.findViewById(R.id.group_printer).performClick();
        AppRunner.idle(1000);
        View chooser = ReaderSupport.windowWithText(reader, "Select app to print");
        GridView apps = (GridView) chooser.findViewById(R.id.print_app_list_gridView);
        assertEquals(1, apps.getChildCount());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // The activity started by choosing the app is read from the shadow application. It must be
        // a send intent aimed at that package.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.printshop", sent.getPackage());
        // The shot is passed as a content URI from the app's FileProvider authority, with read
        // permission granted so the receiving app can open it.
        Uri shot = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shot.getScheme());
        assertEquals("com.lorrazo.hkep.fileprovider", shot.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Decoding the shared stream and counting dark pixels shows that the shot holds the drawn
        // page.
        Bitmap printed = BitmapFactory.decodeStream(reader.getContentResolver().openInputStream(shot));
        assertTrue(darkPixels(printed) > 500);
    }

    @Test
    public void audioBarAndPageTray() throws Exception {
        // the device decodes the book's MP3 as a two-second sound
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        // the sound icon on page 1 plays its MP3 and the audio bar comes up
        soundIcon(ReaderSupport.findFirst(book.getMUPDFReaderView().getCurrentView(), PluginView.class)).performClick();
        AppRunner.idle(1000);
        VoiceView bar = ReaderSupport.findFirst(reader.getWindow().getDecorView(), VoiceView.class);
        assertNotNull(bar);
        MediaPlayer player = VoiceManager.getInstant().getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals("00:00/00:02", ((TextView) bar.findViewById(R.id.textview_time)).getText().toString());
        // pause and go on
        bar.findViewById(R.id.btn_pause).performClick();
        assertFalse(player.isPlaying());
        bar.findViewById(R.id.btn_pause).performClick();
        assertTrue(player.isPlaying());
        // dragging the bar's slider seeks
        SeekBar slider = (SeekBar) bar.findViewById(R.id.voice_slider);
        float[] from = ReaderSupport.centre(slider);
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        // The drag runs from just inside the slider's left padding to three quarters of its width.
        // On a 2000 ms sound that is about 1500 ms, and the assertion accepts anything from 1000
        // ms up.
        ReaderSupport.drag(reader, at[0] + slider.getPaddingLeft() + 2, from[1], at[0] + slider.getWidth() * 3 / 4f, from[1]);
        assertTrue(player.getCurrentPosition() >= 1000);
        // volume: mute, louder, quieter
        bar.findViewById(R.id.btn_volume).performClick();
        // Sound-off toggles: the first click sets music volume to 0, the second restores a volume
        // above 0, which is kept as on.
        bar.findViewById(R.id.btn_soundoff).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.findViewById(R.id.btn_soundoff).performClick();
        int on = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(on > 0);
        // Plus raises the volume by one step and minus lowers it by one step, so one plus and two
        // minuses end at on - 1.
        bar.findViewById(R.id.btn_plus).performClick();
        assertEquals(on + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.findViewById(R.id.btn_minus).performClick();
        bar.findViewById(R.id.btn_minus).performClick();
        assertEquals(on - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // at full volume quieter still works, and so does louder once silent
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        for (int i = 0; i < max && audio.getStreamVolume(AudioManager.STREAM_MUSIC) < max; i++) {
            bar.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.findViewById(R.id.btn_minus).performClick();
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume is lowered to 0 the same way, and plus must then work from silence, giving 1.
        for (int i = 0; i < max && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0; i++) {
            bar.findViewById(R.id.btn_minus).performClick();
        }
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.findViewById(R.id.btn_plus).performClick();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // stop: the bar goes away
        bar.findViewById(R.id.btn_stop).performClick();
        AppRunner.idle(300);
        assertFalse(bar.isShown());

        // the page tray: a tap on its handle slides it up, a drag resizes it, its side grips narrow it
        BaffleView tray = ReaderSupport.findFirst(book, BaffleView.class);
        View handle = tray.findViewById(R.id.btn_arrow);
        View panel = tray.findViewById(R.id.layout_baffle);
        float[] h = ReaderSupport.centre(handle);
        ReaderSupport.tap(reader, h[0], h[1]);
        AppRunner.idle(600);
        assertTrue(panel.isShown());
        int tall = panel.getHeight();
        h = ReaderSupport.centre(handle);
        // A drag of 100 down from the handle, with a duration argument of 800, must shrink the
        // panel by more than 50.
        ReaderSupport.drag(reader, h[0], h[1], h[0], h[1] + 100, 800);
        AppRunner.idle(300);
        assertTrue(panel.getHeight() < tall - 50);
        // Dragging the left grip 200 to the right must move the panel's left edge in the window by
        // at least 150.
        float[] grip = ReaderSupport.centre(tray.findViewById(R.id.btn_baffle_left));
        float left = locationX(panel);
        ReaderSupport.drag(reader, grip[0], grip[1], grip[0] + 200, grip[1], 800);
        AppRunner.idle(300);
        assertTrue(locationX(panel) >= left + 150);
        // Another tap on the handle hides the panel.
        h = ReaderSupport.centre(handle);
        ReaderSupport.tap(reader, h[0], h[1]);
        AppRunner.idle(600);
        assertFalse(panel.isShown());
    }

    @Test
    public void pinyinHanziAndLanguage() throws Exception {
        // As in the audio test, every sound reports 2000 ms so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        Activity shelf = AppRunner.login("teacher1", "teacher1pw");
        // MAT1A01 is also downloaded because it is opened at the end as the book whose config has
        // no toggles.
        ReaderSupport.download(shelf, "MAT1A01");
        ReaderSupport.download(shelf, "CHI1A01");
        Activity reader = ReaderSupport.tapCell(shelf, "CHI1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        PluginView page = ReaderSupport.findFirst(book.getMUPDFReaderView().getCurrentView(), PluginView.class);
        // The page's view map holds the pinyin and hanzi views under "py1" and "hz1"; both are
        // visible when the book opens.
        View pinyin = page.mViewMap.get("py1");
        View hanzi = page.mViewMap.get("hz1");
        assertTrue(pinyin.isShown() && hanzi.isShown());
        // this book has pinyin, hanzi and two languages: the top bar toggles each
        reader.findViewById(R.id.group_pinyin).performClick();
        assertFalse(pinyin.isShown());
        assertTrue(hanzi.isShown());
        reader.findViewById(R.id.group_hanzi).performClick();
        assertFalse(hanzi.isShown());
        reader.findViewById(R.id.group_pinyin).performClick();
        assertTrue(pinyin.isShown());
        // the language toggle switches the page's sounds to the other language
        UrlIconView sound = soundIcon(page);
        sound.performClick();
        AppRunner.idle(1000);
        assertTrue(VoiceManager.getInstant().getPlayingPath().endsWith("p1_spring_CN.mp3"));
        reader.findViewById(R.id.group_language).performClick();
        sound.performClick();
        AppRunner.idle(1000);
        assertTrue(VoiceManager.getInstant().getPlayingPath().endsWith("p1_spring_EN.mp3"));
        // a book whose config has none of them shows no toggles
        ReaderSupport.pressBack(reader);
        assertTrue(ReaderSupport.awaitFinish(reader, 3000));
        Activity maths = ReaderSupport.tapCell(shelf, "MAT1A01");
        assertFalse(maths.findViewById(R.id.group_pinyin).isShown());
        assertFalse(maths.findViewById(R.id.group_hanzi).isShown());
        assertFalse(maths.findViewById(R.id.group_language).isShown());
    }

    /** The page's sound icon (the link whose url is the page's MP3). */
    private static UrlIconView soundIcon(PluginView page) {
        // String.valueOf turns a missing "url" into "null", which never matches. The
        // AssertionError fails the test when no icon matches.
        for (View v : ReaderSupport.all(page, UrlIconView.class)) {
            if (String.valueOf(((UrlIconView) v).getMap().get("url")).endsWith("audio/p1_spring.mp3")) return (UrlIconView) v;
        }
        throw new AssertionError("no sound icon on the page");
    }

    /**
     * X of the view's top-left corner in window coordinates, used to measure how far the tray
     * panel moved.
     */
    private static float locationX(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[0];
    }

    /**
     * The refer pane is child 1 of the main PDFView's parent, so this only holds while the double
     * window is open.
     */
    private static PDFView referView(Activity reader) {
        ViewGroup pane = (ViewGroup) ReaderSupport.pdfView(reader).getParent();
        return (PDFView) pane.getChildAt(1);
    }

    /** Pixels the search overlay of the page shown draws. */
    private static int highlighted(PDFView book) {
        // Finds the search overlay view sv inside the current page's PageView.
        View shown = book.getMUPDFReaderView().getCurrentView();
        View sv = ReaderSupport.findFirst(shown, PageView.class).getAppendViewGoup().sv;
        // The overlay is drawn alone into a new transparent bitmap, so any non-zero pixel is
        // highlight. Sampling every second row and column means a 100x100 overlay checks 2500
        // pixels.
        Bitmap bm = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
        sv.draw(new android.graphics.Canvas(bm));
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y += 2) {
            for (int x = 0; x < bm.getWidth(); x += 2) {
                if (bm.getPixel(x, y) != 0) n++;
            }
        }
        return n;
    }

    /**
     * getThumbRect is offset by the bar's left padding and window location for x. For y only the
     * window location is added, not top padding.
     */
    private static float[] thumbCentre(CustomSeekBar bar) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        android.graphics.Rect r = bar.getThumbRect();
        return new float[]{at[0] + bar.getPaddingLeft() + r.centerX(), at[1] + r.centerY()};
    }

    /**
     * Keeps the operationcode of each logged entry for the given ebookcode, in the order the
     * server returns them. Entries with no ebookcode are skipped.
     */
    private List<String> opLogs(String ebookcode) {
        List<String> codes = new ArrayList<String>();
        for (JsonObject o : server.getOperationLogs()) {
            if (o.has("ebookcode") && ebookcode.equals(o.get("ebookcode").getAsString())) {
                codes.add(o.get("operationcode").getAsString());
            }
        }
        return codes;
    }

    /**
     * Each pixel is an ARGB int: the low byte is blue, then green, then red, and alpha is ignored.
     * A pixel is dark when all three channels are below 80. For example, 0xFF202020 has 32 in each
     * channel and counts, while white has 255 and does not. Only every second row and column is
     * checked.
     */
    private static int darkPixels(Bitmap bm) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y += 2) {
            for (int x = 0; x < bm.getWidth(); x += 2) {
                int c = bm.getPixel(x, y);
                if ((c & 0xff) < 80 && ((c >> 8) & 0xff) < 80 && ((c >> 16) & 0xff) < 80) n++;
            }
        }
        return n;
    }
}
