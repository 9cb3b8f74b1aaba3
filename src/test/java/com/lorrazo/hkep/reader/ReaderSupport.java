package com.lorrazo.hkep.reader;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.model.StatusType;
import com.priledor.BookChapterView;

/**
 * Shared steps of the reader tests and of later areas that start from an open book: log in,
 * download the book with the Download icon of its shelf cell, wait for Read, tap the cell.
 */
public class ReaderSupport {

    /** The shelf the last openBook went through. */
    public static Activity shelf;

    /** From the app's start to the reader showing ebookcode; returns the reader activity. */
    public static Activity openBook(String user, String pw, String ebookcode) {
        shelf = AppRunner.login(user, pw);
        download(shelf, ebookcode);
        return tapCell(shelf, ebookcode);
    }

    /** Taps the book's cell on the shelf and follows the app into the reader. */
    public static Activity tapCell(Activity shelf, String ebookcode) {
        cell(shelf, ebookcode).performClick();
        return AppRunner.follow(shelf, 2000);
    }

    /** Taps the cell's Download icon and runs the app until the cell is in the Read state. */
    public static void download(Activity shelf, String ebookcode) {
        BookChapterView cell = cell(shelf, ebookcode);
        if (cell.mStatusType != StatusType.StatusType_Read) {
            cell.findViewById(R.id.view_download).performClick();
        }
        long end = System.currentTimeMillis() + 60000;
        while (cell(shelf, ebookcode).mStatusType != StatusType.StatusType_Read) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(ebookcode + " not downloaded: " + cell(shelf, ebookcode).mStatusType);
            }
            AppRunner.idle(100);
        }
    }

    /** The shelf's grid cell of the book (tagged with its file URL, which names the code). */
    public static BookChapterView cell(Activity shelf, String ebookcode) {
        BookChapterView found = find(shelf.getWindow().getDecorView(), ebookcode + ".zip");
        if (found == null) throw new AssertionError("no shelf cell for " + ebookcode);
        return found;
    }

    private static BookChapterView find(View v, String tagEnd) {
        if (v instanceof BookChapterView && v.getVisibility() == View.VISIBLE
                && v.getTag() != null && v.getTag().toString().endsWith(tagEnd)) {
            return (BookChapterView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                BookChapterView c = find(g.getChildAt(i), tagEnd);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The reader's main book view (the first child of its page layout). */
    public static PDFView pdfView(Activity reader) {
        return (PDFView) findFirst(reader.getWindow().getDecorView(), PDFView.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findFirst(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.isShown()) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T c = findFirst(g.getChildAt(i), cls);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Presses and releases Back on the activity, as the device key would. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRunner.idle(100);
    }

    /**
     * Runs the app until the activity finishes itself (up to ms), then takes it down as Android
     * does (pause, stop, destroy). False if it did not finish.
     */
    public static boolean awaitFinish(Activity activity, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            AppRunner.idle(100);
        }
        if (!activity.isFinishing()) return false;
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        in.callActivityOnDestroy(activity);
        AppRunner.idle(200);
        return true;
    }
}
