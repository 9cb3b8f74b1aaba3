package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.BookChapterView;
import com.priledor.PullToRefreshListView;
import com.model.StatusType;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The flip classroom through the stand-in server: each job from FlipClassroomHomepageActivity, as
 * Android starts it, after logging in from the app's start and opening a book on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipServerTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void listsShowPublicMineAndSharedVideosAndRefreshOnPull() throws Exception {
        FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw");
        // public videos of the open book's subject, with their count
        assertEquals(2, grid(home, R.id.group_flipclassroom_defaultvideo_gridview).getCount());
        assertEquals("2", count(home, R.id.view_flipclassroom_fragment_numbar));

        home.findViewById(R.id.group_tab_mine).performClick();
        waitFor(home, "finish list", new Check() {
            public boolean ok(FlipClassroomHomepageActivity h) {
                return grid(h, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1;
            }
        });
        assertEquals("Adding within 10", title(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0));
        assertEquals("1", count(home, R.id.view_flipclassroom_fragment_finish_numbar));

        home.findViewById(R.id.group_tab_share).performClick();
        AppRunner.idle(500);
        assertEquals(0, grid(home, R.id.group_flipclassroom_defaultvideo_gridview).getCount());

        // another teacher shares a web video with Teacher1; pulling the list down shows it
        api("teacher2", "create", "videoid", "t2link01", "title", "Number songs", "type", "2", "pub_type", "2",
                "vurl", "https://songs.example.org/numbers", "subjectcode", "MAT");
        api("teacher2", "share", "videoid", "t2link01", "teacher_user_ids", "[{\"user_id\":\"Teacher1\"}]", "ex_ids", "[]");
        pull((PullToRefreshListView) current(home).findViewById(R.id.puulto_listview));
        waitFor(home, "shared list", new Check() {
            public boolean ok(FlipClassroomHomepageActivity h) {
                return grid(h, R.id.group_flipclassroom_defaultvideo_gridview).getCount() == 1;
            }
        });
        assertEquals("Number songs", title(grid(home, R.id.group_flipclassroom_defaultvideo_gridview), 0));
        assertEquals("1", count(home, R.id.view_flipclassroom_fragment_numbar));
    }

    //==================== helpers

    interface Check {
        boolean ok(FlipClassroomHomepageActivity home);
    }

    /** Logs in, downloads the maths book on the shelf, opens it, then starts the flip classroom. */
    static FlipClassroomHomepageActivity openFlipHome(String user, String password) {
        Activity shelf = AppRunner.login(user, password);
        List<View> cells = new ArrayList<View>();
        find(shelf.getWindow().getDecorView(), BookChapterView.class, cells);
        BookChapterView book = null;
        for (View c : cells) {
            if (String.valueOf(c.getTag()).endsWith("/MAT1A01.zip")) book = (BookChapterView) c;
        }
        book.findViewById(R.id.view_download).performClick();
        // downloaded, unzipped and its pages cached: a tap opens it
        for (int i = 0; i < 300 && book.mStatusType != StatusType.StatusType_Read; i++) {
            AppRunner.idle(100);
        }
        book.performClick();
        AppRunner.follow(shelf, 1500);
        return (FlipClassroomHomepageActivity) AppRunner.launch(FlipClassroomHomepageActivity.class, null);
    }

    /** Runs the app until the check holds (a view not there yet counts as not yet). */
    static void waitFor(FlipClassroomHomepageActivity home, String what, Check check) {
        RuntimeException last = null;
        for (int i = 0; i < 100; i++) {
            AppRunner.idle(100);
            try {
                if (check.ok(home)) return;
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }

    static View current(FlipClassroomHomepageActivity home) {
        Fragment f = home.mCurrentFragment;
        return f.getView();
    }

    static AdapterView<?> grid(FlipClassroomHomepageActivity home, int id) {
        return (AdapterView<?>) current(home).findViewById(id);
    }

    static String title(AdapterView<?> grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.textview_video_name)).getText().toString();
    }

    static View cell(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, (ViewGroup) grid);
    }

    static String count(FlipClassroomHomepageActivity home, int numbarId) {
        return ((TextView) current(home).findViewById(numbarId).findViewById(R.id.textview_totals_sum)).getText().toString();
    }

    /** Pulls the list down past its header and lets go. */
    static void pull(PullToRefreshListView list) {
        long t = SystemClock.uptimeMillis();
        float pullPx = 3 * 60 * list.getResources().getDisplayMetrics().density;
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + pullPx / 2, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + pullPx, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + pullPx, 0));
    }

    static void find(View v, Class<?> c, List<View> out) {
        if (c.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), c, out);
        }
    }

    /** A call of another member's app: a form POST to the server's video API. */
    String api(String user, String call, String... keyValues) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/fc/mobile/filpclassroom/video/" + call).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", "Bearer " + server.login(user));
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
        }
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(answer, answer.contains("\"errorcode\":\"0\""));
        return answer;
    }
}
