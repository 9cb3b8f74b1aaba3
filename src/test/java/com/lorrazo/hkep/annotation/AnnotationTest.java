package com.lorrazo.hkep.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.galmevia.toolbox.IconView;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.NewPainterView;
import com.galmevia.view.NoteViewIcon;
import com.galmevia.view.PDFZoomView;
import com.galmevia.view.PainterView;
import com.galmevia.view.TapeView;
import com.galmevia.view.WhiteboardViewText;
import com.google.gson.Gson;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.DatabaseHelper;
import com.lorrazo.hkep.db.PointFDao;
import com.lorrazo.hkep.db.ToolboxDBUtil;
import com.lorrazo.hkep.db.bean.BaseBean;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.db.bean.TapeBean;
import com.lorrazo.hkep.db.bean.ToolboxBaseBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.bookmark.PopupViewBookMark;
import com.util.AppUtil;
import com.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationTest {

    private static final String BOOK = "CHI1A01";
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
        // the process ends: the next test starts without the database helper this one opened
        DatabaseHelper.closeUserDb();
    }

    @Test
    public void penHighlighterEraserAndClearPage() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_brush).performClick();
        View palette = latestPopup().getContentView();
        click(palette, R.id.gridview_color, 3);
        click(palette, R.id.gridview_stroke, 2);
        click(palette, R.id.gridview_shape, 1);
        tap(palette.findViewById(R.id.vertical_seekbar), 0.6f);
        AppendViewGoup page = page(reader);
        frame(reader);
        stroke(page, 100, 100, 400, 100);
        reader.findViewById(R.id.group_highlighter).performClick();
        click(latestPopup().getContentView(), R.id.gridview_color, 0);
        stroke(page, 100, 200, 400, 200);
        // too short for a line: it ends where it began
        stroke(page, 100, 300, 103, 300);
        reader.findViewById(R.id.group_rubber).performClick();
        click(latestPopup().getContentView(), R.id.gridview_stroke, 3);
        stroke(page, 250, 60, 250, 240);
        List<PaintBean> rows = paints(reader);
        assertEquals(4, rows.size());
        assertEquals(PainterView.Straight, rows.get(0).type);
        assertEquals(0x99fe0000, rows.get(0).color);
        assertEquals(8f, rows.get(0).size, 0);
        assertEquals(1, rows.get(1).type);
        assertEquals(0x7ffbff2e, rows.get(1).color);
        assertEquals(rows.get(2).points.get(0).x, rows.get(2).points.get(1).x, 0);
        assertEquals(rows.get(2).points.get(0).y, rows.get(2).points.get(1).y, 0);
        assertTrue(rows.get(3).isEraser);
        assertEquals(12, rows.get(3).points.size());

        PDFView book = ReaderSupport.pdfView(reader);
        nextPage(book);
        book.findViewById(R.id.group_thumbnail_left).performClick();
        AppRunner.idle(500);
        frame(reader);
        frame(reader);
        assertColor(0x99fe0000, draw(page(reader).pv).getPixel(150, 100));

        reader = reopen(reader);
        page = page(reader);
        frame(reader);
        frame(reader);
        Bitmap layer = draw(page.pv);
        assertColor(0x99fe0000, layer.getPixel(150, 100));
        assertEquals(0, layer.getPixel(250, 100));
        assertColor(0x7ffbff2e, layer.getPixel(150, 200));

        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_rubber).performClick();
        latestPopup().getContentView().findViewById(R.id.group_rubber_clear).performClick();
        frame(reader);
        assertEquals(0, paints(reader).size());
        assertEquals(0, draw(page.pv).getPixel(150, 100));
    }

    @Test
    public void anArrowTapIsSkippedOnLoadAndLoadedStrokesAskForAnotherFrame() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_brush).performClick();
        click(latestPopup().getContentView(), R.id.gridview_shape, 3);
        AppendViewGoup page = page(reader);
        frame(reader);
        // an arrow tap without moving stores one point
        tap(page, 300, 300, 50);
        stroke(page, 100, 100, 400, 100);
        List<PaintBean> rows = paints(reader);
        assertEquals(1, rows.get(0).points.size());
        assertEquals(PainterView.Arrow, rows.get(1).type);

        reader = reopen(reader);
        page = page(reader);
        // the first draw shows the layer before the loaded strokes go into it,
        assertEquals(0, draw(page.pv).getPixel(250, 100));
        // so the layer asks to be drawn again, and then shows the arrow
        assertTrue(page.pv.isDirty());
        assertColor(rows.get(1).color, draw(page.pv).getPixel(250, 100));
    }

    @Test
    public void stickyNotes() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_note).performClick();
        AppendViewGoup page = page(reader);
        frame(reader);
        tap(page, 200, 150, 100);
        NoteViewIcon.NoteViewContent content = find(page.nv, NoteViewIcon.NoteViewContent.class);
        ((EditText) content.findViewById(R.id.edittext_name)).setText("Spring words");
        ((EditText) content.findViewById(R.id.edittext)).setText("rain, hills, rainbow");
        drag(content.findViewById(R.id.view_manify), 60, 40, 100);
        assertEquals(285 + 65, content.getWidth());
        content.findViewById(R.id.view_gone).performClick();
        NoteViewIcon icon = find(page.nv, NoteViewIcon.class);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("Spring ...", ((TextView) icon.findViewById(R.id.textview_name)).getText().toString());
        drag(icon, 150, 80, 400);
        NoteBean note = notes(reader).get(0);
        assertEquals("Spring words", note.name);
        assertEquals("rain, hills, rainbow", note.content);
        assertTrue(note.iconX != 200);

        reader = reopen(reader);
        page = page(reader);
        frame(reader);
        icon = find(page.nv, NoteViewIcon.class);
        assertEquals((int) (note.iconX * page.nv.getScaleByToolbox()), icon.getLeft());
        assertEquals("Spring ...", ((TextView) icon.findViewById(R.id.textview_name)).getText().toString());
        tap(icon, 10, 10, 50);
        content = find(page.nv, NoteViewIcon.NoteViewContent.class);
        assertEquals("rain, hills, rainbow", ((EditText) content.findViewById(R.id.edittext)).getText().toString());
        content.findViewById(R.id.view_delete).performClick();
        assertEquals(0, notes(reader).size());
        assertEquals(0, page.nv.getChildCount());
    }

    @Test
    public void voiceMemos() throws Exception {
        recordingsLastEightSeconds();
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_mic).performClick();
        AppendViewGoup page = page(reader);
        frame(reader);
        TapeView.TapeViewContent a = newTape(page, 20, 20);
        a.findViewById(R.id.view_record).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_tape_doing).getVisibility());
        assertTrue(microphone(reader, 0).getName().endsWith(".amr"));
        TapeView.TapeViewContent b = newTape(page, 20, 400);
        b.findViewById(R.id.view_record).performClick();
        assertEquals(reader.getString(R.string.mic_doing), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.view_record).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.group_play).getVisibility());
        assertEquals("00:08", ((TextView) a.findViewById(R.id.textview_play_alltime)).getText().toString());
        b.findViewById(R.id.view_record).performClick();
        microphone(reader, 1);
        b.findViewById(R.id.view_record).performClick();

        a.findViewById(R.id.view_play).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        b.findViewById(R.id.view_play).performClick();
        assertEquals(reader.getString(R.string.mic_play_doing), ShadowToast.getTextOfLatestToast());
        View seek = a.findViewById(R.id.seekbar_play);
        slide(seek, 0.5f);
        player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 3750);
        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        View volume = a.findViewById(R.id.seekbar_volume);
        slide(volume, 0.8f);
        assertEquals(((SeekBar) volume).getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        ((EditText) a.findViewById(R.id.edittext_name)).setText("Birds sing");
        a.findViewById(R.id.view_gone).performClick();
        assertTrue(!player.isPlaying());
        b.findViewById(R.id.view_delete).performClick();
        assertEquals(1, tapes(reader).size());
        for (int i = 0; i < 4; i++) {
            newTape(page, 400, 60 + i * 180).findViewById(R.id.view_gone).performClick();
        }
        int children = page.nv.getChildCount();
        tap(page, 200, 600, 100);
        assertEquals(children, page.nv.getChildCount());
        assertEquals(reader.getString(R.string.mic_two_only), AppRunner.dialogText());
        assertEquals(5, tapes(reader).size());

        reader = reopen(reader);
        page = page(reader);
        frame(reader);
        TapeView icon = (TapeView) page.nv.getChildAt(0);
        assertEquals("Birds s...", ((TextView) icon.findViewById(R.id.textview_name)).getText().toString());
        tap(icon, 10, 10, 50);
        a = find(page.nv, TapeView.TapeViewContent.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.group_play).getVisibility());
        assertEquals("00:08", ((TextView) a.findViewById(R.id.textview_play_alltime)).getText().toString());
    }

    @Test
    public void whiteboards() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        reader.findViewById(R.id.group_box).performClick();
        reader.findViewById(R.id.group_whiteboard).performClick();
        AppendViewGoup page = page(reader);
        frame(reader);
        tap(page, 100, 100, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View board = dialog.getWindow().getDecorView();
        ((EditText) board.findViewById(R.id.edittext_wbname)).setText("Rainbow colours");
        board.findViewById(R.id.group_bgselect).performClick();
        click(latestPopup().getContentView(), R.id.gridview_color, 6);
        board.findViewById(R.id.group_brush).performClick();
        click(latestPopup().getContentView(), R.id.gridview_color, 3);
        AppendViewGoup sheet = find(board, AppendViewGoup.class);
        frame(board);
        stroke(sheet, 100, 100, 400, 100);
        board.findViewById(R.id.group_wbtext).performClick();
        tap(sheet, 150, 300, 100);
        WhiteboardViewText text = find(sheet, WhiteboardViewText.class);
        ((EditText) text.findViewById(R.id.edittext)).setText("seven colours");
        AppRunner.idle(50);
        drag(text.findViewById(R.id.view_manify), 140, 140, 100);
        drag(text.findViewById(R.id.edittext), 100, 60, 400);
        int left = text.getLeft();
        int top = text.getTop();
        int width = text.getWidth();
        assertTrue(left != 150 && width > 200);
        WhiteboardBean wb = whiteboards(reader).get(0);
        assertEquals("Rainbow colours", wb.name);
        assertEquals(6, wb.bgColorIndex);
        assertEquals(3, wb.brushColor);
        board.findViewById(R.id.group_back).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("Rainbow...", ((TextView) find(page.nv, IconView.class).findViewById(R.id.textview_name)).getText().toString());

        reader = reopen(reader);
        page = page(reader);
        frame(reader);
        tap(find(page.nv, IconView.class), 10, 10, 50);
        dialog = ShadowDialog.getLatestDialog();
        board = dialog.getWindow().getDecorView();
        sheet = find(board, AppendViewGoup.class);
        frame(board);
        frame(board);
        assertEquals("Rainbow colours", ((EditText) board.findViewById(R.id.edittext_wbname)).getText().toString());
        assertEquals(wb.bgColor, ((ColorDrawable) sheet.getBackground()).getColor());
        assertColor(0xfefe0000, draw(find(sheet, NewPainterView.class)).getPixel(150, 100));
        text = find(sheet, WhiteboardViewText.class);
        assertEquals("seven colours", ((EditText) text.findViewById(R.id.edittext)).getText().toString());
        assertEquals(left, text.getLeft());
        assertEquals(top, text.getTop());
        assertEquals(width, text.getWidth());

        board.findViewById(R.id.group_rubber).performClick();
        latestPopup().getContentView().findViewById(R.id.group_rubber_clear).performClick();
        assertEquals(0, reader.getToolboxDBUtil().getPaintDao().selectAllByBPL(BOOK, 0, 1, wb.whitebID).size());
        text.findViewById(R.id.view_x).performClick();
        assertEquals(0, reader.getToolboxDBUtil().getWhiteboardTextDao().selectAllByBPL(BOOK, 0, 1, wb.whitebID).size());
        board.findViewById(R.id.group_delete).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals(null, find(page.nv, IconView.class));
        assertEquals(0, whiteboards(reader).size());
    }

    @Test
    public void historyListsEachKind() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        PDFView book = ReaderSupport.pdfView(reader);
        book.findViewById(R.id.group_box).performClick();
        frame(reader);
        book.findViewById(R.id.group_brush).performClick();
        stroke(page(reader), 100, 100, 400, 100);
        nextPage(book);
        stroke(page(reader), 100, 100, 400, 100);
        book.findViewById(R.id.group_note).performClick();
        tap(page(reader), 100, 300, 100);
        nextPage(book);
        book.findViewById(R.id.group_mic).performClick();
        tap(page(reader), 100, 300, 100);
        nextPage(book);
        book.findViewById(R.id.group_whiteboard).performClick();
        tap(page(reader), 100, 300, 100);
        ShadowDialog.getLatestDialog().findViewById(R.id.group_back).performClick();
        book.findViewById(R.id.group_thumbnail_left).performClick();
        book.findViewById(R.id.group_thumbnail_left).performClick();
        book.findViewById(R.id.group_thumbnail_left).performClick();
        AppRunner.idle(500);
        book.findViewById(R.id.group_rubber).performClick();
        latestPopup().getContentView().findViewById(R.id.group_rubber_clear).performClick();

        reader.findViewById(R.id.group_bookmark).performClick();
        AppRunner.idle(300);
        PopupViewBookMark popup = ReaderSupport.findFirst(book, PopupViewBookMark.class);
        popup.findViewById(R.id.group_tab_history).performClick();
        AppRunner.idle(300);
        ListView history = (ListView) ReaderSupport.findFirst(popup.findViewById(R.id.group_bookmark_content), ListView.class);
        assertEquals(Arrays.asList("2", "3", "4"), ReaderSupport.rowTexts(history, R.id.textview_history_page));
        assertEquals("paint note", kinds(history.getChildAt(0)));
        assertEquals("tape", kinds(history.getChildAt(1)));
        assertEquals("whiteboard", kinds(history.getChildAt(2)));
    }

    @Test
    public void exerciseAnswersSavedAndReadThroughThePageWebView() throws Exception {
        MainActivity reader = (MainActivity) ReaderSupport.openBook("student1", "student1pw", BOOK);
        WebView exercise = exerciseWebView(reader);
        String answer = "%7B%22q1%22%3A%22It's%20mine%22%7D";
        assertTrue(shadowOf(exercise).getWebViewClient().shouldOverrideUrlLoading(exercise, "nativeaccess://savetextbookex?answer=" + answer));
        assertEquals("javascript:saveTextbookEx('1')", shadowOf(exercise).getLastLoadedUrl());
        MuPDFCore core = ReaderSupport.pdfView(reader).getMuPDFCore();
        assertEquals("{\"exercise\":{\"data\":\"%7B%22q1%22%3A%22It\\u0027s%20mine%22%7D\",\"type\":0}}", read(new File(core.getPDFCacheHandler().getCacheDir(), "answer")));
        assertTrue(core.getPDFCacheHandler().isChage());
        assertTrue(SharedPreferencesHandler.getUserInfoIsChange(reader, BOOK));

        reader = reopen(reader);
        exercise = exerciseWebView(reader);
        assertTrue(shadowOf(exercise).getWebViewClient().shouldOverrideUrlLoading(exercise, "nativeaccess://readtextbookex"));
        assertEquals("javascript:getTextbookExCallback('%7B%22q1%22%3A%22It\\'s%20mine%22%7D', 'student')", shadowOf(exercise).getLastLoadedUrl());
    }

    @Test
    public void cloudBackupRestoredOnAFreshInstall() throws Exception {
        recordingsLastEightSeconds();
        MainActivity reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        WebView exercise = exerciseWebView(reader);
        shadowOf(exercise).getWebViewClient().shouldOverrideUrlLoading(exercise, "nativeaccess://savetextbookex?answer=q1-rain");
        reader.findViewById(R.id.group_expand).performClick();
        PDFView book = ReaderSupport.pdfView(reader);
        book.findViewById(R.id.group_box).performClick();
        book.findViewById(R.id.group_brush).performClick();
        stroke(page(reader), 100, 100, 400, 100);
        book.findViewById(R.id.group_note).performClick();
        tap(page(reader), 100, 300, 100);
        ((EditText) find(page(reader).nv, NoteViewIcon.NoteViewContent.class).findViewById(R.id.edittext)).setText("rain");
        book.findViewById(R.id.group_mic).performClick();
        TapeView.TapeViewContent tape = newTape(page(reader), 300, 500);
        tape.findViewById(R.id.view_record).performClick();
        File amr = microphone(reader, 0);
        tape.findViewById(R.id.view_record).performClick();
        nextPage(book);
        book.findViewById(R.id.group_whiteboard).performClick();
        tap(page(reader), 100, 300, 100);
        View board = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        board.findViewById(R.id.group_brush).performClick();
        stroke(find(board, AppendViewGoup.class), 100, 100, 300, 200);
        board.findViewById(R.id.group_wbtext).performClick();
        tap(find(board, AppendViewGoup.class), 150, 300, 100);
        ((EditText) find(board, WhiteboardViewText.class).findViewById(R.id.edittext)).setText("seven colours");
        board.findViewById(R.id.group_back).performClick();
        reader.findViewById(R.id.group_cloud).performClick();
        latestPopup().getContentView().findViewById(R.id.group_up).performClick();
        assertEquals(reader.getString(R.string.dialog_backup_success), awaitDialog(reader.getString(R.string.dialog_backup_success), 20000));
        String firstTime = server.getProfileTime("Teacher1", BOOK);
        assertEquals(firstTime, SharedPreferencesHandler.getUploadModifiedTime(reader));

        // a second backup: the cloud copy is the one this device made, so it is offered as older
        book.findViewById(R.id.group_thumbnail_left).performClick();
        AppRunner.idle(500);
        book.findViewById(R.id.group_note).performClick();
        tap(page(reader), 400, 100, 100);
        Thread.sleep(1000);
        reader.findViewById(R.id.group_cloud).performClick();
        latestPopup().getContentView().findViewById(R.id.group_up).performClick();
        String older = String.format(reader.getString(R.string.dialog_backup_cloud_old), Utils.getFormatTime(reader, firstTime));
        assertEquals(older, awaitDialog(older, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        assertEquals(reader.getString(R.string.dialog_backup_success), awaitDialog(reader.getString(R.string.dialog_backup_success), 20000));
        String backedUp = rows(reader);
        MuPDFCore core = book.getMuPDFCore();
        String answer = read(new File(core.getPDFCacheHandler().getCacheDir(), "answer"));
        byte[] audio = Files.readAllBytes(amr.toPath());
        assertEquals("{\"exercise\":{\"data\":\"q1-rain\",\"type\":0}}", server.getHtmlData("Teacher1", BOOK).toString());

        // the same member on a fresh install of the app restores it
        reader.findViewById(R.id.group_home).performClick();
        assertTrue(ReaderSupport.awaitFinish(reader, 3000));
        freshInstall();
        reader = (MainActivity) ReaderSupport.openBook("teacher1", "teacher1pw", BOOK);
        assertEquals("", rows(reader));
        assertTrue(!amr.exists());
        reader.findViewById(R.id.group_cloud).performClick();
        latestPopup().getContentView().findViewById(R.id.group_down).performClick();
        String offer = String.format(reader.getString(R.string.dialog_restore_cloud_new), Utils.getFormatTime(reader, server.getProfileTime("Teacher1", BOOK)));
        assertEquals(offer, awaitDialog(offer, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        assertEquals(reader.getString(R.string.dialog_restore_success), awaitDialog(reader.getString(R.string.dialog_restore_success), 20000));
        assertEquals(backedUp, rows(reader));
        core = ReaderSupport.pdfView(reader).getMuPDFCore();
        assertEquals(answer, read(new File(core.getPDFCacheHandler().getCacheDir(), "answer")));
        assertTrue(Arrays.equals(audio, Files.readAllBytes(amr.toPath())));
        assertEquals(2, countOf(page(reader).nv, NoteViewIcon.class));
        assertEquals(1, countOf(page(reader).nv, TapeView.class));
    }

    /** What a new install of the app has: no database, no files, no settings. */
    static void freshInstall() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper.closeUserDb();
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (int i = 0; prefs != null && i < prefs.length; i++) {
            app.deleteSharedPreferences(prefs[i].getName().replace(".xml", ""));
        }
        delete(app.getFilesDir());
        delete(app.getExternalFilesDir(null));
        delete(app.getCacheDir());
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
            children[i].delete();
        }
    }

    static int countOf(ViewGroup g, Class<?> cls) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (cls.isInstance(g.getChildAt(i))) n++;
        }
        return n;
    }

    /** Runs the app until a dialog shows text (up to ms); returns the newest dialog's text. */
    static String awaitDialog(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            AppRunner.idle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            TextView content = d == null ? null : (TextView) d.findViewById(R.id.textview_content);
            shown = content == null ? null : content.getText().toString();
            if (d != null && d.isShowing() && text.equals(shown)) break;
        }
        return shown;
    }

    /** Every annotation row of the book, ids left out, one a line, sorted. */
    static String rows(MainActivity reader) throws Exception {
        ToolboxDBUtil db = reader.getToolboxDBUtil();
        List<String> lines = new ArrayList<String>();
        Gson gson = new Gson();
        List<Object> all = new ArrayList<Object>();
        all.addAll(db.getPaintDao().dao.queryForAll());
        all.addAll(db.getNoteDao().dao.queryForAll());
        all.addAll(db.getTapeDao().dao.queryForAll());
        all.addAll(db.getWhiteboardDao().dao.queryForAll());
        all.addAll(db.getWhiteboardTextDao().dao.queryForAll());
        all.addAll(db.getRecordsKeepingDao().dao.queryForAll());
        for (Object row : all) {
            if (row instanceof PaintBean) {
                ((PaintBean) row).points = new ArrayList<PointF>(new PointFDao(reader).selectPByPaintId(((PaintBean) row).id));
                for (PointF p : ((PaintBean) row).points) { p.id = 0; p.paint_id = 0; }
            }
            if (row instanceof NoteBean || row instanceof TapeBean) {
                // items on a page are found by their page; a restore leaves their whitebID blank
                ((ToolboxBaseBean) row).whitebID = "";
            }
            ((BaseBean) row).id = 0;
            lines.add(row.getClass().getSimpleName() + " " + gson.toJson(row));
        }
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    /** The exercise tab of the sidebar, with the web view of the page's exercise. */
    static WebView exerciseWebView(Activity reader) {
        reader.findViewById(R.id.group_expand).performClick();
        AppRunner.idle(300);
        reader.findViewById(R.id.textview_exercise).performClick();
        AppRunner.idle(500);
        ViewGroup frame = (ViewGroup) reader.findViewById(R.id.group_resexercise).findViewById(R.id.group_webview);
        return (WebView) frame.getChildAt(0);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static void nextPage(PDFView book) {
        book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(500);
    }

    /** The kinds a history row shows icons for. */
    static String kinds(View row) {
        String kinds = "";
        int[] ids = {R.id.view_history_paint, R.id.view_history_note, R.id.view_history_tape, R.id.view_history_wb};
        String[] names = {"paint", "note", "tape", "whiteboard"};
        for (int i = 0; i < ids.length; i++) {
            if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) kinds += (kinds.length() > 0 ? " " : "") + names[i];
        }
        return kinds;
    }

    static List<WhiteboardBean> whiteboards(MainActivity reader) {
        return reader.getToolboxDBUtil().getWhiteboardDao().selectAllByBPL(BOOK, 0, 0, "");
    }

    /** Taps the page with the mic tool and returns the memo's open panel. */
    static TapeView.TapeViewContent newTape(AppendViewGoup page, float x, float y) {
        tap(page, x, y, 100);
        return (TapeView.TapeViewContent) page.nv.getChildAt(page.nv.getChildCount() - 1);
    }

    static List<TapeBean> tapes(MainActivity reader) {
        return reader.getToolboxDBUtil().getTapeDao().selectAllByBPL(BOOK, 0, 0, "");
    }

    /** The shadow player's answer for every recording the app opens. */
    static void recordingsLastEightSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(8000, 0);
            }
        });
    }

    /**
     * Stands for the microphone: the shadow recorder writes no audio, so the AMR file the app
     * records to (the tape row's micPath in the book's mic folder) gets a header and silent frames.
     */
    static File microphone(MainActivity reader, int tape) throws Exception {
        TapeBean row = reader.getToolboxDBUtil().getTapeDao().selectAllByBPL(BOOK, 0, 0, "").get(tape);
        MuPDFCore core = find(reader.getWindow().getDecorView(), MUPDFReaderView.class).getMuPDFCore();
        File file = new File(CacheHandler.getInstance().getMicFolder(reader, core), row.micPath);
        FileOutputStream out = new FileOutputStream(file);
        out.write("#!AMR\n".getBytes("US-ASCII"));
        for (int i = 0; i < 400; i++) {
            out.write(new byte[] {0x7c, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        out.close();
        return file;
    }

    static List<NoteBean> notes(MainActivity reader) {
        return reader.getToolboxDBUtil().getNoteDao().selectAllByBPL(BOOK, 0, 0, "");
    }

    /** A quick tap: down and up within ms. */
    static void tap(View v, float x, float y, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(50);
    }

    /** Drags a view by (dx, dy) from a point near its corner, lifting after ms. */
    static void drag(View v, float dx, float dy, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        AppRunner.idle(50);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        AppRunner.idle(50);
    }

    static List<PaintBean> paints(MainActivity reader) {
        return reader.getToolboxDBUtil().getPaintDao().selectAllByBPL(BOOK, 0, 0, "");
    }

    static void assertColor(int expected, int actual) {
        int[] shifts = {24, 16, 8, 0};
        for (int s : shifts) {
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >>> s) & 0xff) - ((actual >>> s) & 0xff)) <= 2);
        }
    }

    /** Home on the top bar, back to the shelf, and the book opened again. */
    static MainActivity reopen(MainActivity reader) {
        reader.findViewById(R.id.group_home).performClick();
        assertTrue(ReaderSupport.awaitFinish(reader, 3000));
        return (MainActivity) ReaderSupport.tapCell(ReaderSupport.shelf, BOOK);
    }

    static Bitmap draw(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Touches a view at a fraction of its height. */
    static void tap(View v, float yFraction) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() * yFraction;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0));
        AppRunner.idle(50);
    }

    /** Draws the window once, as the display does each frame. */
    static void frame(Activity activity) {
        frame(activity.getWindow().getDecorView());
    }

    static void frame(View root) {
        draw(root);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void click(View root, int gridId, int position) {
        AdapterView<?> grid = (AdapterView<?>) root.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppRunner.idle(50);
    }

    static AppendViewGoup page(Activity reader) {
        MUPDFReaderView doc = find(reader.getWindow().getDecorView(), MUPDFReaderView.class);
        return ((PDFZoomView) doc.getCurrentView()).getPageView().getAppendViewGoup();
    }

    static void stroke(View v, float x0, float y0, float x1, float y1) {
        frame(v.getRootView());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        AppRunner.idle(50);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T c = find(g.getChildAt(i), cls);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Slides a horizontal bar from its middle to a fraction of its track. */
    static void slide(View bar, float to) {
        AppRunner.idle(50);
        float left = bar.getPaddingLeft();
        float track = bar.getWidth() - left - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + track / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + track * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + track * to, y, 0));
        AppRunner.idle(50);
    }
}
