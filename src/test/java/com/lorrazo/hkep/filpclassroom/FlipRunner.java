/*
 * Drives the app's screens the way a user would, for the flip-classroom tests: logging in and
 * opening a book, starting the flip home and the recorder, making touch gestures and searching the
 * view tree. Gestures send MotionEvents straight to a view and idle the main looper before and
 * after, so what they trigger has run before the caller checks. back and controller step
 * activities that are already running through their lifecycle. reset clears the app-wide
 * singletons between tests.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.model.DataLoader;
import com.model.MessageManager;
import com.priledor.BookChapterView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Steps the flip-classroom job tests share: the way into the screens and finding their views. */
public class FlipRunner {

    /**
     * On a device with its shared storage mounted, logs in from the app's start, downloads the
     * shelf's first book and opens it in the reader.
     */
    public static Activity openFirstBook(String user, String password) {
        // Storage is marked mounted before login, so the app sees it mounted from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity shelf = AppRunner.login(user, password);
        // Always the first book cell on the shelf.
        BookChapterView cell = find(shelf.getWindow().getDecorView(), BookChapterView.class).get(0);
        cell.findViewById(R.id.view_download).performClick();
        // Taps the cell and waits up to 200 ms for a new activity, again and again, until one
        // opens or 30 s pass. On timeout the shelf itself is returned.
        long end = System.currentTimeMillis() + 30000;
        Activity reader = shelf;
        while (reader == shelf && System.currentTimeMillis() < end) {
            cell.performClick();
            reader = AppRunner.follow(shelf, 200);
        }
        return reader;
    }

    /** Starts the flip-classroom home as Android would start the declared activity. */
    public static FlipClassroomHomepageActivity home() {
        return (FlipClassroomHomepageActivity) AppRunner.launch(FlipClassroomHomepageActivity.class, null);
    }

    /** Mine tab → add → create my video: returns the recorder the app opens. */
    public static FlipClassroomRecordVideoActivity newRecording(FlipClassroomHomepageActivity home) {
        home.findViewById(R.id.group_tab_mine).performClick();
        // 300 ms lets the tab switch run before the add button is clicked.
        AppRunner.idle(300);
        home.findViewById(R.id.view_top_addmovie).performClick();
        // The add button shows a dialog; the latest dialog is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_create_my_video).performClick();
        // Waits up to 1.5 s for the activity started from home.
        return (FlipClassroomRecordVideoActivity) AppRunner.follow(home, 1500);
    }

    /** The activity on top has finished: Android destroys it and brings back the one below. */
    public static <T extends Activity> T back(Activity top, T below) {
        // The top activity goes through a finished activity's last callbacks. The one below is
        // paused and stopped, then restarted, started and resumed as it would be on returning to
        // the front, so any work in those callbacks runs; settle then lets background results
        // arrive.
        controller(top).pause().stop().destroy();
        controller(below).pause().stop().restart().start().resume();
        settle();
        return below;
    }

    /** A controller over a running activity (ActivityController.of would attach it again). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(T activity) {
        // Reflection reaches ActivityController's constructor with the activity and its own
        // intent, wrapping the activity without attaching it again.
        return ReflectionHelpers.callConstructor(ActivityController.class,
                ReflectionHelpers.ClassParameter.from(Activity.class, activity),
                ReflectionHelpers.ClassParameter.from(Intent.class, activity.getIntent()));
    }

    /**
     * A new process has none of the last test's screens listening on the app's message buses, and
     * its DataLoader holds the new application (the next test's), not this one.
     */
    public static void reset() {
        // With the static mDataLoader set to null, the next getInstance builds a new loader.
        ReflectionHelpers.setStaticField(DataLoader.class, "mDataLoader", null);
        MessageManager.getInstance().release();
        VideoRecordManager.getInstance().release();
        // Zeroed so the time and shape id left by one test's recording do not carry into the next.
        OperationHandler.getInstance().setTime(0);
        OperationHandler.getInstance().setShapeId(0);
    }

    /** Lets the app's background tasks finish and their results reach the main looper. */
    public static void settle() {
        // Five 200 ms idles, one second in all.
        for (int i = 0; i < 5; i++) {
            AppRunner.idle(200);
        }
    }

    /** The content of the popup window the app opened last. */
    public static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    /** A finger pressed at (x0, y0), moved in steps to (x1, y1) and lifted. */
    public static void stroke(View view, float x0, float y0, float x1, float y1) {
        // Idling before lets pending work, such as a tool change, run first; idling after lets the
        // gesture's handlers run.
        AppRunner.idle(50);
        long t = SystemClock.uptimeMillis();
        // All events share downTime t. The moves come 20 ms apart at each fifth of the way: from
        // (100,100) to (300,200) they land at (140,120), (180,140), (220,160), (260,180) and
        // (300,200). The up follows at t+120.
        touch(view, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(view, t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(view, t, t + 120, MotionEvent.ACTION_UP, x1, y1);
        AppRunner.idle(50);
    }

    /** A quick tap at (x, y). */
    public static void tap(View view, float x, float y) {
        AppRunner.idle(50);
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Down and up 50 ms apart at the same point.
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        AppRunner.idle(50);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        // dispatchTouchEvent lets the view pass the event on to its children and touch listeners;
        // the event is recycled right after because dispatch has returned by then.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Depth-first with the parent before its children, the root included; the list is empty when
     * nothing matches.
     */
    public static <T> List<T> find(View v, Class<T> c) {
        List<T> out = new ArrayList<T>();
        collect(v, c, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) {
            out.add((T) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), c, out);
            }
        }
    }
}
