/*
 * Shared helpers for the reader tests. They drive the shelf (find a book's cell by its tag,
 * download it, tap into the reader), search view trees depth-first, send made-up touch and key
 * events to the window's decor view, and read the windows Robolectric's window manager holds.
 * Everything runs on the test thread. Waiting always goes through AppRunner.idle, so posted work
 * and network replies get handled, and a wall-clock deadline bounds each wait loop. openBook keeps
 * the shelf in the static field shelf, so a test can tap a book again after its reader has closed.
 * Each tree search returns the first match in child order.
 */
package com.lorrazo.hkep.reader;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

    /**
     * From the app's start to the reader showing ebookcode; returns the reader activity. Tests
     * that use it call AppRunner.freshProcess() first (in @Before, before the stand-in server starts).
     */
    public static Activity openBook(String user, String pw, String ebookcode) {
        // The shelf activity that login returns is kept, so callers can reach it after the reader
        // finishes.
        shelf = AppRunner.login(user, pw);
        download(shelf, ebookcode);
        return tapCell(shelf, ebookcode);
    }

    /** Taps the book's cell on the shelf and follows the app into the reader. */
    public static Activity tapCell(Activity shelf, String ebookcode) {
        // Clicking the cell starts the reader. AppRunner.follow then waits up to 2 s for the
        // activity it starts and returns it.
        cell(shelf, ebookcode).performClick();
        return AppRunner.follow(shelf, 2000);
    }

    /** Taps the cell's Download icon and runs the app until the cell is in the Read state. */
    public static void download(Activity shelf, String ebookcode) {
        BookChapterView cell = cell(shelf, ebookcode);
        // A cell already in the Read state is not clicked, so downloading twice does no harm and
        // the loop below ends at once.
        if (cell.mStatusType != StatusType.StatusType_Read) {
            cell.findViewById(R.id.view_download).performClick();
        }
        // The download may take at most sixty seconds of wall time.
        long end = System.currentTimeMillis() + 60000;
        // The cell is looked up again on every pass rather than reusing the reference above, so
        // the status comes from whichever view carries the tag now.
        while (cell(shelf, ebookcode).mStatusType != StatusType.StatusType_Read) {
            if (System.currentTimeMillis() > end) {
                // The failure names the last status seen.
                throw new AssertionError(ebookcode + " not downloaded: " + cell(shelf, ebookcode).mStatusType);
            }
            AppRunner.idle(100);
        }
    }

    /** The shelf's grid cell of the book (tagged with its file URL, which names the code). */
    public static BookChapterView cell(Activity shelf, String ebookcode) {
        // Matches the end of the tag against the code plus ".zip": for CHI1A01, a tag ending in
        // "CHI1A01.zip".
        BookChapterView found = find(shelf.getWindow().getDecorView(), ebookcode + ".zip");
        if (found == null) throw new AssertionError("no shelf cell for " + ebookcode);
        return found;
    }

    private static BookChapterView find(View v, String tagEnd) {
        // Only visible cells count. The tag is compared through toString, so any tag type works.
        if (v instanceof BookChapterView && v.getVisibility() == View.VISIBLE
                && v.getTag() != null && v.getTag().toString().endsWith(tagEnd)) {
            return (BookChapterView) v;
        }
        // Depth-first in child order: the first matching descendant is returned.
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
        // The first shown PDFView in the window. In the double window this is the main book, child
        // 0 of the shared parent, and it comes before the refer pane.
        return (PDFView) findFirst(reader.getWindow().getDecorView(), PDFView.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findFirst(View v, Class<T> cls) {
        // isShown is required, so views under a hidden ancestor are skipped. The root v itself can
        // also match.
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
        // Both the down and the up event are sent, since a key press is the pair.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets any finish or dialog the key causes get posted.
        AppRunner.idle(100);
    }

    /**
     * Runs the app until the activity finishes itself (up to ms), then takes it down as Android
     * does (pause, stop, destroy). False if it did not finish.
     */
    public static boolean awaitFinish(Activity activity, long ms) {
        // The loop idles in 100 ms steps until the activity is finishing or the deadline passes.
        long end = System.currentTimeMillis() + ms;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            AppRunner.idle(100);
        }
        // If the deadline passed first, the lifecycle is left alone and false is returned.
        if (!activity.isFinishing()) return false;
        // Pause, stop and destroy are driven through the instrumentation in Android's order. The
        // idle after lets any work they post complete.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        in.callActivityOnDestroy(activity);
        AppRunner.idle(200);
        return true;
    }

    /** A quick one-finger drag on the window from (x1, y1) to (x2, y2) in steps, then the lift. */
    public static void drag(Activity activity, float x1, float y1, float x2, float y2) {
        // The default is 160 ms in total, which gives 16 ms between each of the ten moves.
        drag(activity, x1, y1, x2, y2, 160);
    }

    /** The same drag, taking about ms from the press to the lift. */
    public static void drag(Activity activity, float x1, float y1, float x2, float y2, long ms) {
        View root = activity.getWindow().getDecorView();
        // Every event shares this down time, which makes them one gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten moves, each i/10 of the way. From x 1000 to 300 they land at 930, 860, …, 300, so
        // the last move reaches the end point.
        for (int i = 1; i <= 10; i++) {
            // Integer division: 160 ms gives 16 ms pauses and 800 ms gives 80 ms, so the gesture
            // takes real time.
            AppRunner.idle(ms / 10);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        // The lift comes at the end point. The 500 ms idle lets a page turn or fling settle.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        AppRunner.idle(500);
    }

    /** A quick one-finger tap on the window at (x, y). */
    public static void tap(Activity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well under the long-press timeout, so the pair reads
        // as a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(300);
    }

    /** A quick tap with two fingers at once, at (x, y) and (x + 100, y). */
    public static void twoFingerTap(Activity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The second pointer gets id 1, so the two fingers are told apart.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[1].x = x + 100;
        coords[1].y = y;
        // First finger down: a pointer count of 1 uses only the first entry of each array.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Second finger down 20 ms later. ACTION_POINTER_DOWN carries pointer index 1, shifted
        // into place, and the count is 2.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger lifts at 60 ms, again tagged with index 1.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The last finger lifts at 80 ms, which ends the gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        AppRunner.idle(600);
    }

    /** Window coordinates of the centre of a view. */
    public static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For example, a view at (100, 200) that is 300 × 50 gives (250, 225).
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Views of every window the app has open (activities, dialogs, popups), oldest first. */
    public static java.util.List<View> windows(Activity activity) {
        // Robolectric's shadow of the activity's window service keeps every view added as a
        // window, including dialogs and popups.
        org.robolectric.shadows.ShadowWindowManagerImpl wm = (org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(android.content.Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The newest window holding a TextView with exactly this text, or null. */
    /** Runs the app until a window of the activity shows the text (up to ms); null if none did. */
    public static View awaitWindowWithText(Activity activity, String text, long ms) {
        View window = null;
        // The helper idles before its first look, so there is always at least one pass. It then
        // polls every 100 ms until a window matches or the time is up.
        for (long end = System.currentTimeMillis() + ms; window == null && System.currentTimeMillis() < end; ) {
            AppRunner.idle(100);
            window = windowWithText(activity, text);
        }
        return window;
    }

    /**
     * Returns the newest window holding a shown TextView with exactly this text, or null. It
     * returns the window's root view, not the TextView.
     */
    public static View windowWithText(Activity activity, String text) {
        java.util.List<View> views = windows(activity);
        // Walks from the end of the list, so the newest window wins when several match.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (findText(views.get(i), text) != null) return views.get(i);
        }
        return null;
    }

    public static android.widget.TextView findText(View v, String text) {
        // The text must match exactly and be shown, so hidden copies of the same text are ignored.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())
                && v.isShown()) {
            return (android.widget.TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.TextView c = findText(g.getChildAt(i), text);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The texts of the TextViews with this id in the list's rows, top to bottom. */
    public static java.util.List<String> rowTexts(ViewGroup list, int textId) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the list's current child rows are read, so rows not laid out are left out. A
            // row without that id is skipped.
            android.widget.TextView t = (android.widget.TextView) list.getChildAt(i).findViewById(textId);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The nearest view with this id around from: in from, else in its parent, and so on up. */
    public static View near(View from, int id) {
        // Each step moves to the parent. The climb stops when the parent is no longer a View, as
        // at the window's root.
        for (View v = from; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // findViewById also searches v's descendants, so each step up widens the search to the
            // siblings' subtrees.
            View found = v.findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    /** Installs an app whose activity takes shared images (ACTION_SEND image/*), as a print app would. */
    public static void installPrintApp(Activity activity, String pkg) throws Exception {
        // The fake activity is named after the package plus ".PrintActivity".
        android.content.ComponentName cn = new android.content.ComponentName(pkg, pkg + ".PrintActivity");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** Every view of the class under v (v included), shown or not. */
    public static java.util.List<View> all(View v, Class<?> cls) {
        java.util.List<View> found = new java.util.ArrayList<View>();
        // Unlike findFirst, there is no isShown check, so hidden views are included. The result
        // follows depth-first order.
        if (cls.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) found.addAll(all(g.getChildAt(i), cls));
        }
        return found;
    }
}
