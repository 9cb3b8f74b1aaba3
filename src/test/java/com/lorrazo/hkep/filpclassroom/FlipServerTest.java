package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataDraftMsg;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.BookChapterView;
import com.priledor.PullToRefreshListView;
import com.model.MessageManager;
import com.model.StatusType;
import com.util.AppUtil;
import com.util.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    @Test
    public void publishDraftPrivatelyToAClassWithAnExercise() throws Exception {
        FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw");
        home.findViewById(R.id.group_tab_mine).performClick();
        final String draft = makeDraft(home);
        waitFor(home, "drafts", new Check() {
            public boolean ok(FlipClassroomHomepageActivity h) {
                return grid(h, R.id.group_flipclassroom_mine_drafts_gridview).getCount() == 1
                        && grid(h, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1;
            }
        });
        // the recorder's publish of this draft
        MessageManager.getInstance().sendMessage(52, draft);
        Dialog dialog = dialogWith(home, R.id.tv_video_title);
        ((EditText) dialog.findViewById(R.id.tv_video_title)).setText("Counting with dots");
        ((EditText) dialog.findViewById(R.id.tv_video_description)).setText("Dots in tens");
        dialog.findViewById(R.id.tv_next).performClick();
        // the title is free: a teacher publishes privately, choosing who sees it
        final Activity share = AppRunner.follow(home, 1500);
        assertEquals(FlipShareActivity.class, share.getClass());
        ListView classes = (ListView) share.findViewById(R.id.listview_class);
        assertEquals(2, classes.getCount());
        classes.performItemClick(null, 0, 0);
        AppRunner.idle(1500);
        GridView students = (GridView) share.findViewById(R.id.group_member_gridView);
        assertEquals(2, ((ViewFlipMemberSelect) share.findViewById(R.id.view_flip_memberselect)).mMemberList.length());
        students.performItemClick(null, students.getNumColumns(), 0);
        ListView exercises = (ListView) share.findViewById(R.id.listview_ex);
        assertEquals(3, exercises.getCount());
        exercises.performItemClick(null, 1, 0);
        share.findViewById(R.id.group_done).performClick();
        AppRunner.idle(1500);
        assertTrue(share.isFinishing());
        shadowOf(home).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());

        waitFor(home, "published list", new Check() {
            public boolean ok(FlipClassroomHomepageActivity h) {
                return grid(h, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 2
                        && grid(h, R.id.group_flipclassroom_mine_drafts_gridview).getCount() == 0;
            }
        });
        assertEquals("Counting with dots", title(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0));
        assertEquals("2", count(home, R.id.view_flipclassroom_fragment_finish_numbar));
        JsonObject video = server.getFlipVideo(draft);
        assertEquals("Teacher1", video.get("owner").getAsString());
        assertEquals(2, video.get("pub_type").getAsInt());
        assertEquals(Collections.singleton("Student1"), video.getAsJsonObject("shares").keySet());
        assertEquals("EXM02", video.getAsJsonArray("exids").get(0).getAsString());
        // the uploaded zip is the draft folder; the draft now sits with the downloaded videos
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getUploadedFile(video.get("vurl").getAsString())));
        List<String> names = new ArrayList<String>();
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names.add(e.getName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("data.json", "0.amr", "coverImage.jpg")));
        assertNotNull(server.getUploadedFile(video.get("img").getAsString()));
        assertTrue(CacheHandler.getInstance().isVideoDirExist(home, draft));
    }

    //==================== helpers

    /**
     * A draft as the recorder saves one: its folder (data.json with a page and a stroke, the
     * merged 0.amr, coverImage.jpg) and its entry in the draft index. Returns its id.
     */
    static String makeDraft(Activity context) throws Exception {
        String id = MD5.getStringMD5String("" + System.currentTimeMillis());
        File dir = CacheHandler.getInstance().getVideoNewDraftDirs(context, id);
        String data = "[{\"pageid\":0,\"operation\":5,\"time\":0},{\"pageid\":0,\"operation\":6,\"time\":0},"
                + "{\"shapeid\":1,\"pageid\":0,\"operation\":2,\"time\":800,\"data\":{\"strokeColor\":-65536,\"lineWidth\":3,"
                + "\"isEraser\":false,\"lineType\":0,\"points\":[{\"x\":40,\"y\":40,\"t\":0},{\"x\":90,\"y\":60,\"t\":40},{\"x\":140,\"y\":40,\"t\":80}]}}]";
        write(new File(dir, "data.json"), data.getBytes("UTF-8"));
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes("UTF-8"));
        for (int i = 0; i < 100; i++) {
            amr.write(0x3C);
            amr.write(new byte[31]);
        }
        write(new File(dir, "0.amr"), amr.toByteArray());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 143, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpg);
        write(new File(dir, "coverImage.jpg"), jpg.toByteArray());
        DataDraftMsg msg = new DataDraftMsg();
        msg.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        msg.setTitle(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " Draft#");
        msg.setDescription("");
        msg.setImg(dir.getAbsolutePath() + "/coverImage.jpg");
        msg.setVideoid(id);
        msg.setType("1");
        msg.setStatus("2");
        msg.setLocalType(0);
        HashMap<String, HashMap<String, String>> all = VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(context);
        String user = VideoDraftMsgHandler.getInstance().getUserMsg();
        if (!all.containsKey(user)) all.put(user, new HashMap<String, String>());
        all.get(user).put(id, msg.getJSONs().toString());
        VideoDraftMsgHandler.getInstance().saveAllUserDraftMap(context, all);
        return id;
    }

    /** The showing dialog that holds the view, once the app has shown it. */
    static Dialog dialogWith(FlipClassroomHomepageActivity home, final int id) {
        final Dialog[] found = new Dialog[1];
        waitFor(home, "a dialog", new Check() {
            public boolean ok(FlipClassroomHomepageActivity h) {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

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
