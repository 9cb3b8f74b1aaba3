/*
 * Runs the flip classroom from the shelf through StandInServer as a user would. openFlipHome logs
 * in, downloads and opens a book, then launches FlipClassroomHomepageActivity, and each test taps
 * the home screen's lists, dialogs and the activities they start. Steps that finish later are
 * waited out with waitFor, which idles the app until a Check holds. Results Robolectric does not
 * pass back on its own are handed over with receiveResult. Outcomes are read both from the screen
 * and from the server's records (getFlipVideo, getUploadedFile, getRequests), and api() plays
 * another member's app by posting to the same video API.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorrarix.CacheHandler;
import com.lorrarix.VoiceManager;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.filpclassroom.play.PlayPageView;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.BookChapterView;
import com.priledor.PullToRefreshListView;
import com.model.StatusType;
import com.util.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

    /**
     * A new server per test, started in startServer and stopped in stopServer.
     */
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        // Points the app's requests at this server; stopServer resets it to null so no later test
        // reaches a stopped server.
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        FlipRunner.reset();
    }

    @Test
    public void listsShowPublicMineAndSharedVideosAndRefreshOnPull() throws Exception {
        // teacher1 with the maths book, where the public list is shown first.
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "MAT1A01");
        // public videos of the open book's subject, with their count
        assertEquals(2, grid(home, R.id.group_flipclassroom_defaultvideo_gridview).getCount());
        // The count bar is read as text: "2" for the two public maths videos.
        assertEquals("2", count(home, R.id.view_flipclassroom_fragment_numbar));

        home.findViewById(R.id.group_tab_mine).performClick();
        // The tab's list loads after the click, so the check repeats until the finished grid holds
        // its one video.
        waitFor("finish list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1;
            }
        });
        assertEquals("Adding within 10", title(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0));
        assertEquals("1", count(home, R.id.view_flipclassroom_fragment_finish_numbar));

        home.findViewById(R.id.group_tab_share).performClick();
        waitFor("shared list", new Check() {
            public boolean ok() {
                // Both conditions are needed. grid() and count() read whichever fragment is
                // current, and until the share fragment replaces the public one they would still
                // see the public list's count.
                return home.mCurrentFragment instanceof FragmentHomeShare && "0".equals(count(home, R.id.view_flipclassroom_fragment_numbar));
            }
        });
        // The shared fragment uses the same grid id as the public list; for teacher1 it starts
        // empty.
        assertEquals(0, grid(home, R.id.group_flipclassroom_defaultvideo_gridview).getCount());

        // another teacher shares a web video with Teacher1; pulling the list down shows it
        api("teacher2", "create", "videoid", "t2link01", "title", "Number songs", "type", "2", "pub_type", "2",
                "vurl", "https://songs.example.org/numbers", "subjectcode", "MAT");
        // teacher2 shares the new video with Teacher1 and no exercises through the API, not the
        // screen, so the app learns of it only by reading the list again.
        api("teacher2", "share", "videoid", "t2link01", "teacher_user_ids", "[{\"user_id\":\"Teacher1\"}]", "ex_ids", "[]");
        // The pull goes to the current fragment's list, which is now the shared one.
        pull((PullToRefreshListView) current(home).findViewById(R.id.puulto_listview));
        waitFor("refreshed shared list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_defaultvideo_gridview).getCount() == 1;
            }
        });
        assertEquals("Number songs", title(grid(home, R.id.group_flipclassroom_defaultvideo_gridview), 0));
        // The count follows the refreshed list.
        assertEquals("1", count(home, R.id.view_flipclassroom_fragment_numbar));
    }

    @Test
    public void publishARecordingPrivatelyToAClassWithAnExercise() throws Exception {
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "MAT1A01");
        // Returns the new draft's id, which the server then stores the published video under.
        final String draft = recordAndPublish(home);
        // The publish dialog is found as the one holding the title field.
        Dialog dialog = dialogWith(R.id.tv_video_title);
        ((EditText) dialog.findViewById(R.id.tv_video_title)).setText("Counting with dots");
        ((EditText) dialog.findViewById(R.id.tv_video_description)).setText("Dots in tens");
        dialog.findViewById(R.id.tv_next).performClick();
        // the title is free: a teacher publishes privately, choosing who sees it
        final Activity share = AppRunner.follow(home, 1500);
        assertEquals(FlipShareActivity.class, share.getClass());
        ListView classes = (ListView) share.findViewById(R.id.listview_class);
        // Two classes to choose from.
        assertEquals(2, classes.getCount());
        // done with no one chosen: the screen asks for a student and stays
        share.findViewById(R.id.group_done).performClick();
        // Confirming the message closes it, but the screen stays open.
        dialogSaying(share.getString(R.string.selectmember_select_student)).findViewById(R.id.textview_confirm).performClick();
        assertFalse(share.isFinishing());
        classes.performItemClick(null, 0, 0);
        // Waits for the member picker to fill with student codes after the class is chosen.
        ViewFlipMemberSelect students = members(share, "Student");
        assertEquals(2, students.mMemberList.length());
        // Position getNumColumns() is the first cell of the grid's second row; the shares checked
        // below show it picks exactly one student, Student1.
        students.mGridView.performItemClick(null, students.mGridView.getNumColumns(), 0);
        ListView exercises = (ListView) share.findViewById(R.id.listview_ex);
        assertEquals(3, exercises.getCount());
        // Position 1 of the three is the exercise stored as EXM02 below.
        exercises.performItemClick(null, 1, 0);
        share.findViewById(R.id.group_done).performClick();
        // With a student chosen, done posts the share and closes the screen once it succeeds.
        waitFor("the share screen to close", new Check() {
            public boolean ok() {
                return share.isFinishing();
            }
        });
        // Robolectric does not return activity results by itself; this hands the share screen's
        // result code and intent to home's onActivityResult.
        shadowOf(home).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());

        // The draft leaves the drafts grid and joins the published grid, which now holds two
        // videos with the earlier one.
        waitFor("published list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 2
                        && grid(home, R.id.group_flipclassroom_mine_drafts_gridview).getCount() == 0;
            }
        });
        // The new video comes first in the grid.
        assertEquals("Counting with dots", title(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0));
        assertEquals("2", count(home, R.id.view_flipclassroom_fragment_finish_numbar));
        JsonObject video = server.getFlipVideo(draft);
        assertEquals("Teacher1", video.get("owner").getAsString());
        // pub_type 2 is the private publish; the VIP test below sees 1.
        assertEquals(2, video.get("pub_type").getAsInt());
        // Only Student1 is shared with.
        assertEquals(Collections.singleton("Student1"), video.getAsJsonObject("shares").keySet());
        assertEquals("EXM02", video.getAsJsonArray("exids").get(0).getAsString());
        // the uploaded zip is the draft folder; the draft now sits with the downloaded videos
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getUploadedFile(video.get("vurl").getAsString())));
        List<String> names = new ArrayList<String>();
        // Collects every entry name of the uploaded zip.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names.add(e.getName());
        // The entries include the draft's data.json and its cover image.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("data.json", "coverImage.jpg")));
        // The cover is also uploaded as a separate file.
        assertNotNull(server.getUploadedFile(video.get("img").getAsString()));
        // After publishing, the draft's folder is found among the downloaded videos.
        assertTrue(CacheHandler.getInstance().isVideoDirExist(home, draft));
    }

    @Test
    public void aVipTeacherPublishesARecordingPubliclyAfterItsExercises() throws Exception {
        // teacher2 with the Chinese book takes the VIP path.
        final FlipClassroomHomepageActivity home = openFlipHome("teacher2", "teacher2pw", "CHI1A01");
        final String draft = recordAndPublish(home);
        Dialog dialog = dialogWith(R.id.tv_video_title);
        // a VIP teacher may publish to everyone, with exercises unless the slide is turned off
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_public).getVisibility());
        ((EditText) dialog.findViewById(R.id.tv_video_title)).setText("Strokes in order");
        ((EditText) dialog.findViewById(R.id.tv_video_description)).setText("First strokes");
        dialog.findViewById(R.id.tv_next).performClick();
        // For a VIP teacher, the free title opens the exercise page in a WebViewActivity instead
        // of the share screen.
        Activity exAdd = AppRunner.follow(home, 1500);
        assertEquals(WebViewActivity.class, exAdd.getClass());
        String url = exAdd.getIntent().getStringExtra("url");
        // The page is opened for the draft's id, followed by the subject code.
        assertTrue(url, url.contains("/video/ex_add?videoid=" + draft + "&subjectcode="));
        // back from the exercise page, the draft is zipped, uploaded and created as a public video
        shadowOf(home).receiveResult(exAdd.getIntent(), Activity.RESULT_CANCELED, null);
        // Once the result is handed back, publishing runs with no further input: the drafts grid
        // empties and one published video appears.
        waitFor("published list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1
                        && grid(home, R.id.group_flipclassroom_mine_drafts_gridview).getCount() == 0;
            }
        });
        assertEquals("Strokes in order", title(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0));
        JsonObject video = server.getFlipVideo(draft);
        assertEquals("Teacher2", video.get("owner").getAsString());
        // pub_type 1 means published to everyone.
        assertEquals(1, video.get("pub_type").getAsInt());
        assertNotNull(server.getUploadedFile(video.get("vurl").getAsString()));
        assertNotNull(server.getUploadedFile(video.get("img").getAsString()));
    }

    @Test
    public void shareWithAGroupAndATeacherThenSeeWhoHasIt() throws Exception {
        // teacher1 with the Chinese book, whose one published video is tch1chi01.
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "CHI1A01");
        final Activity share = shareMine(home);
        // a group: its students come split by class
        ((ListView) share.findViewById(R.id.listview_group)).performItemClick(null, 0, 0);
        ViewFlipMemberSelect students = members(share, "Student");
        // The first student's code is kept because it is the one expected among the shares later.
        String student = students.mMemberList.optJSONObject(0).optString("membercode");
        // Chooses that member, as in the publish test.
        students.mGridView.performItemClick(null, students.mGridView.getNumColumns(), 0);
        // the exercise page adds exercises; back from it the list is read again
        students.findViewById(R.id.group_addnew).performClick();
        // group_addnew opens the exercise page; follow returns it.
        Activity exAdd = AppRunner.follow(share, 1000);
        // Here the URL ends with the video id and has no subject code, unlike the publish path.
        assertTrue(exAdd.getIntent().getStringExtra("url").endsWith("/video/ex_add?videoid=tch1chi01"));
        exAdd.finish();
        // Handing back the result makes the share screen read the exercises again.
        shadowOf(share).receiveResult(exAdd.getIntent(), Activity.RESULT_CANCELED, null);
        // Counted in the server's request log: one ex_list when the screen opened and one after
        // the return.
        waitFor("the exercises again", new Check() {
            public boolean ok() {
                return Collections.frequency(server.getRequests(), "POST /fc/mobile/filpclassroom/video/ex_list") == 2;
            }
        });
        // a teacher of the book's subject, and an exercise
        share.findViewById(R.id.textview_teacher).performClick();
        // Switching to teachers refills the picker with teacher codes; Teacher2 is listed first.
        ViewFlipMemberSelect teachers = members(share, "Teacher");
        assertEquals("Teacher2", teachers.mMemberList.optJSONObject(0).optString("membercode"));
        teachers.mGridView.performItemClick(null, teachers.mGridView.getNumColumns(), 0);
        ((ListView) share.findViewById(R.id.listview_ex)).performItemClick(null, 0, 0);
        // Shares with the chosen student, Teacher2 and the first exercise.
        share.findViewById(R.id.group_share).performClick();
        dialogSaying(share.getString(R.string.flipcr_share_success)).findViewById(R.id.textview_confirm).performClick();
        // Confirming the success message has closed the share screen.
        assertTrue(share.isFinishing());
        JsonObject video = server.getFlipVideo("tch1chi01");
        // The server holds exactly the student and Teacher2.
        assertEquals(new HashSet<String>(Arrays.asList(student, "Teacher2")), video.getAsJsonObject("shares").keySet());
        assertEquals("EXC01", video.getAsJsonArray("exids").get(0).getAsString());

        // the list refreshes; the shared video now opens its statistics
        waitFor("shared mark", new Check() {
            public boolean ok() {
                // The list read after sharing reports two members for the video.
                return video(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0).optInt("share_num") == 2;
            }
        });
        // On a shared video, the share box opens the statistics screen.
        cell(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0).findViewById(R.id.view_box_share).performClick();
        Activity stats = AppRunner.follow(home, 1500);
        assertEquals(FlipSharedActivity.class, stats.getClass());
        // One row for the student and one for the teacher.
        assertEquals(1, ((ViewGroup) stats.findViewById(R.id.linearlayout_student)).getChildCount());
        assertEquals(1, ((ViewGroup) stats.findViewById(R.id.linearlayout_teacher)).getChildCount());
        // Downloads over shares: neither of the two has downloaded it.
        assertEquals("0/2", ((TextView) stats.findViewById(R.id.tv_downloadRate)).getText().toString());
        // The student's row counts one unfinished exercise.
        assertEquals("1", ((TextView) ((ViewGroup) stats.findViewById(R.id.linearlayout_student)).getChildAt(0)
                .findViewById(R.id.flipshared_student_column_status_unfinished)).getText().toString());
        stats.findViewById(R.id.btn_report).performClick();
        Activity report = AppRunner.follow(stats, 1000);
        assertEquals(WebViewActivity.class, report.getClass());
        // The report opens in a WebViewActivity for the video.
        assertTrue(report.getIntent().getStringExtra("url").endsWith("/video/ex_report?videoid=tch1chi01"));
    }

    @Test
    public void aShareThatFailedIsSentAgainWithOnlyTheMembersChosenNow() throws Exception {
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "CHI1A01");
        // Same start as the test above.
        final Activity share = shareMine(home);
        ((ListView) share.findViewById(R.id.listview_group)).performItemClick(null, 0, 0);
        ViewFlipMemberSelect students = members(share, "Student");
        String student = students.mMemberList.optJSONObject(0).optString("membercode");
        // Chooses the first student and then Teacher2, as before.
        students.mGridView.performItemClick(null, students.mGridView.getNumColumns(), 0);
        share.findViewById(R.id.textview_teacher).performClick();
        ViewFlipMemberSelect teachers = members(share, "Teacher");
        teachers.mGridView.performItemClick(null, teachers.mGridView.getNumColumns(), 0);
        // deleted meanwhile on the teacher's other device, the video cannot be shared
        JsonObject video = server.getFlipVideo("tch1chi01");
        // Deletes the video through the API, as the teacher's other device would. Its record was
        // read first so it can be published again below.
        api("teacher1", "delete", "videoids", "tch1chi01");
        share.findViewById(R.id.group_share).performClick();
        // The share fails and the failure message is confirmed; the choices stay on screen.
        dialogSaying(share.getString(R.string.flipcr_share_fail)).findViewById(R.id.textview_confirm).performClick();
        // published again, it is shared with the student only: Teacher2 is no longer chosen
        api("teacher1", "create", "videoid", "tch1chi01", "title", video.get("title").getAsString(),
                "vurl", video.get("vurl").getAsString(), "subjectcode", "CHI");
        // Tapping Teacher2's cell again takes them off the choice; the teacher list is still
        // showing.
        teachers.mGridView.performItemClick(null, teachers.mGridView.getNumColumns(), 0);
        share.findViewById(R.id.group_share).performClick();
        dialogSaying(share.getString(R.string.flipcr_share_success)).findViewById(R.id.textview_confirm).performClick();
        // The retry sends only the current choice: the student, and not Teacher2 from the failed
        // attempt.
        assertEquals(Collections.singleton(student), server.getFlipVideo("tch1chi01").getAsJsonObject("shares").keySet());
    }

    @Test
    public void likeDuplicateAndDeleteFromTheLists() throws Exception {
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "MAT1A01");
        // The public maths videos; the first is "The number line", pub0mat02 on the server.
        final AdapterView<?> publicVideos = grid(home, R.id.group_flipclassroom_defaultvideo_gridview);
        assertEquals("The number line", title(publicVideos, 0));
        cell(publicVideos, 0).findViewById(R.id.view_box_like).performClick();
        // The cell's count changes only after the server answers, so it is polled.
        waitFor("the like", new Check() {
            public boolean ok() {
                return "1".equals(((TextView) cell(publicVideos, 0).findViewById(R.id.textview_box_like_count)).getText().toString());
            }
        });
        // The server's like list holds exactly Teacher1.
        assertEquals("[\"Teacher1\"]", server.getFlipVideo("pub0mat02").get("likes").toString());

        // a web video is duplicated into the drafts
        longPress(publicVideos, 0);
        // A long press shows the duplicate and delete buttons on the current fragment's view.
        current(home).findViewById(R.id.view_top_duplicate).performClick();
        // The confirm button is found through the dialog that holds it.
        dialogWith(R.id.textview_confirm_duplicate).findViewById(R.id.textview_confirm_duplicate).performClick();
        home.findViewById(R.id.group_tab_mine).performClick();
        // The copy appears among the drafts while the published video stays.
        waitFor("the copy in the drafts", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_drafts_gridview).getCount() == 1
                        && grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1;
            }
        });
        // The copy's title is the source's title followed by the app's copy suffix.
        assertEquals("The number line" + home.getString(R.string.flipcr_copy_title), title(grid(home, R.id.group_flipclassroom_mine_drafts_gridview), 0));

        // a published video is deleted on the server
        longPress(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0);
        // Deletes the video at position 0 of the finished grid, tch1mat01.
        current(home).findViewById(R.id.view_top_delete).performClick();
        // group_left is the dialog's confirming button here.
        dialogWith(R.id.group_left).findViewById(R.id.group_left).performClick();
        waitFor("the emptied list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 0;
            }
        });
        // The record is gone from the server, not only from the list.
        assertEquals(null, server.getFlipVideo("tch1mat01"));
        // The count drops to "0".
        assertEquals("0", count(home, R.id.view_flipclassroom_fragment_finish_numbar));
    }

    @Test
    public void downloadAPublicVideoThenPlaySeekZoomAndLikeIt() throws Exception {
        // the host's media framework: the lesson's voice (0.amr) lasts 6 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports 6000 ms, so both the voice and the seek bar's range
                // are 6 s.
                return new ShadowMediaPlayer.MediaInfo(6000, 0);
            }
        });
        final FlipClassroomHomepageActivity home = openFlipHome("teacher1", "teacher1pw", "MAT1A01");
        AdapterView<?> publicVideos = grid(home, R.id.group_flipclassroom_defaultvideo_gridview);
        // Position 1 is pub0mat01, the video whose files and counters are checked.
        assertEquals("Shapes around us", title(publicVideos, 1));
        cell(publicVideos, 1).findViewById(R.id.group_download_video).performClick();
        // The player dialog is found by its zoom control.
        Dialog player = dialogWith(R.id.group_zoomview);
        // By the time the player shows, the video's data.json is in the download folder.
        assertTrue(new File(CacheHandler.getInstance().getDownloadVideo(home, "pub0mat01"), "data.json").exists());
        // The server counts the download separately, so the test waits for it.
        waitFor("the download counted", new Check() {
            public boolean ok() {
                return server.getFlipVideo("pub0mat01").get("downloads").toString().contains("Teacher1");
            }
        });

        // the drawing is replayed by its times, with the voice
        View bar = player.findViewById(R.id.view_progressbar);
        bar.findViewById(R.id.group_playview).performClick();
        // After 1.5 s of play the first page shows one stroke.
        AppRunner.idle(1500);
        assertEquals(1, pages(player).size());
        assertEquals(1, pages(player).get(0).getPaintList().length());
        // The voice plays along with the drawing.
        assertTrue(VoiceManager.getInstant().getMediaPlayer().isPlaying());
        SeekBar seek = FlipRunner.find(bar, SeekBar.class).get(0);
        // The seek bar's max is the voice length from the provider.
        assertEquals(6000, seek.getMax());
        // At about 4.5 s the second page exists with its stroke.
        AppRunner.idle(3000);
        assertEquals(2, pages(player).size());
        assertEquals(1, pages(player).get(1).getPaintList().length());

        // back to 2.5 s: the first page as it was then, the voice there too
        drag(seek, 2500);
        // Seeking back to 2.5 s leaves one page with two strokes, the first page as it stood then.
        assertEquals(1, pages(player).size());
        assertEquals(2, pages(player).get(0).getPaintList().length());
        // The voice is moved to the same place, within 50 ms.
        assertEquals(2500, VoiceManager.getInstant().getMediaPlayer().getCurrentPosition(), 50);

        // zoom to the full size and back
        View video = player.findViewById(R.id.view_playview);
        player.findViewById(R.id.group_zoomview).performClick();
        // The first tap shows the video at full scale.
        assertEquals(1f, video.getScaleX(), 0.001);
        player.findViewById(R.id.group_zoomview).performClick();
        // The second tap returns it to 0.63.
        assertEquals(0.63f, video.getScaleX(), 0.001);
        player.findViewById(R.id.view_cancel).performClick();
        // Closing the player stops the voice.
        assertFalse(VoiceManager.getInstant().getMediaPlayer().isPlaying());

        // played from the list, it can be liked
        cell(publicVideos, 1).findViewById(R.id.imageview_videocover).performClick();
        // The cover opens the player from the list; this one has a like button.
        player = dialogWith(R.id.group_like);
        player.findViewById(R.id.group_like).performClick();
        waitFor("the like", new Check() {
            public boolean ok() {
                return server.getFlipVideo("pub0mat01").get("likes").toString().contains("Teacher1");
            }
        });
        // The player's count follows the like.
        assertEquals("1", ((TextView) player.findViewById(R.id.textview_like_num)).getText().toString());

        // the closed player's bar stays where it was while the new one plays
        TextView closedTime = (TextView) bar.findViewById(R.id.textview_time_progress);
        // The old bar's text and progress are kept to check that the new player leaves them alone.
        String closedAt = closedTime.getText().toString();
        int closedProgress = seek.getProgress();
        final View newBar = player.findViewById(R.id.view_progressbar);
        newBar.findViewById(R.id.group_playview).performClick();
        waitFor("the new player at 4 s", new Check() {
            public boolean ok() {
                // The new bar reaches "00:04" while the old one is compared below.
                return "00:04".equals(((TextView) newBar.findViewById(R.id.textview_time_progress)).getText().toString());
            }
        });
        // The closed player's time text has not moved.
        assertEquals(closedAt, closedTime.getText().toString());
        assertEquals(closedProgress, seek.getProgress());
        player.findViewById(R.id.view_cancel).performClick();
    }

    @Test
    public void aStudentDownloadsAndPlaysAVideoSharedWithThem() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source lasts 8 s here.
                return new ShadowMediaPlayer.MediaInfo(8000, 0);
            }
        });
        // student1 sees only shared videos.
        final FlipClassroomHomepageActivity home = openFlipHome("student1", "student1pw", "MAT1A01");
        // a student has only the videos shared with them
        assertTrue(home.mCurrentFragment instanceof FragmentHomeShare);
        // The left panel with the other tabs is hidden for a student.
        assertEquals(View.GONE, home.findViewById(R.id.group_left_panel).getVisibility());
        final AdapterView<?> shared = grid(home, R.id.group_flipclassroom_defaultvideo_gridview);
        // The one video shared with Student1.
        assertEquals(1, shared.getCount());
        assertEquals("Adding within 10", title(shared, 0));
        // Not yet downloaded, so it is marked new.
        assertEquals(View.VISIBLE, cell(shared, 0).findViewById(R.id.view_new_tag).getVisibility());

        cell(shared, 0).findViewById(R.id.group_download_video).performClick();
        Dialog player = dialogWith(R.id.group_zoomview);
        player.findViewById(R.id.view_progressbar).findViewById(R.id.group_playview).performClick();
        // After 3 s of play the first page has two strokes.
        AppRunner.idle(3000);
        assertEquals(2, pages(player).get(0).getPaintList().length());
        assertTrue(VoiceManager.getInstant().getMediaPlayer().isPlaying());
        waitFor("the download counted", new Check() {
            public boolean ok() {
                // Exactly one download is recorded, by Student1.
                return server.getFlipVideo("tch1mat01").get("downloads").toString().equals("[\"Student1\"]");
            }
        });
        // downloaded: no download button, and no longer new once the list is read again
        player.findViewById(R.id.view_cancel).performClick();
        // The list is read again after the player closes.
        pull((PullToRefreshListView) current(home).findViewById(R.id.puulto_listview));
        waitFor("the list read again", new Check() {
            public boolean ok() {
                // The server's answer now marks the video as not new.
                return video(shared, 0).optInt("is_new") == 0;
            }
        });
        // A downloaded video's cell hides its download button.
        assertEquals(View.GONE, cell(shared, 0).findViewById(R.id.group_download_video).getVisibility());
        assertEquals(View.GONE, cell(shared, 0).findViewById(R.id.view_new_tag).getVisibility());
    }

    //==================== helpers

    /** The share screen of Teacher1's one published video, from the Mine tab. */
    static Activity shareMine(final FlipClassroomHomepageActivity home) {
        // Opens Mine and waits for exactly one published video, whose share box is then tapped;
        // any other count times out.
        home.findViewById(R.id.group_tab_mine).performClick();
        waitFor("published list", new Check() {
            public boolean ok() {
                return grid(home, R.id.group_flipclassroom_mine_finish_gridview).getCount() == 1;
            }
        });
        cell(grid(home, R.id.group_flipclassroom_mine_finish_gridview), 0).findViewById(R.id.view_box_share).performClick();
        // The started activity must be the share screen.
        Activity share = AppRunner.follow(home, 1500);
        assertEquals(FlipShareActivity.class, share.getClass());
        return share;
    }

    /** The member picker of the share screen once it shows members whose codes start so. */
    static ViewFlipMemberSelect members(final Activity share, final String codePrefix) {
        // Holds the view found by the check so it can be returned.
        final ViewFlipMemberSelect[] found = new ViewFlipMemberSelect[1];
        waitFor("members", new Check() {
            public boolean ok() {
                found[0] = (ViewFlipMemberSelect) share.findViewById(R.id.view_flip_memberselect);
                // A view or list not there yet throws here, which waitFor treats as not ready. The
                // prefix tells students ("Student") from teachers ("Teacher") once the picker has
                // refilled.
                return found[0].mMemberList.optJSONObject(0).optString("membercode").startsWith(codePrefix);
            }
        });
        return found[0];
    }

    /** The showing message dialog with this text. */
    static Dialog dialogSaying(final String text) {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog saying " + text, new Check() {
            public boolean ok() {
                // Every shown dialog is checked; hidden ones are skipped and the last showing
                // match is kept.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    View content = d.findViewById(R.id.textview_content);
                    if (d.isShowing() && content != null && ((TextView) content).getText().toString().equals(text)) found[0] = d;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Records a lesson with the voice on and publishes it from the recorder; returns the draft's id. */
    static String recordAndPublish(FlipClassroomHomepageActivity home) {
        // A new recording from the home screen; its first page view takes the stroke.
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(home);
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        // Recording starts before the pen stroke, so the stroke is part of the recording.
        rec.findViewById(R.id.group_top_rec).performClick();
        rec.findViewById(R.id.group_left_pen).performClick();
        // One stroke from (100, 100) to (300, 200).
        FlipRunner.stroke(page, 100, 100, 300, 200);
        // Lets 1 s of recording pass before stopping.
        AppRunner.idle(1000);
        rec.findViewById(R.id.group_top_rec).performClick();
        // Back opens the popup that offers publishing.
        rec.findViewById(R.id.group_top_back).performClick();
        FlipRunner.popup().findViewById(R.id.tv_publish).performClick();
        // Gives the recorder time to finish itself.
        AppRunner.idle(600);
        assertTrue(rec.isFinishing());
        // Brings the home screen back to the front before the tests look for the publish dialog.
        FlipRunner.back(rec, home);
        // The id is read from the finished recorder.
        return rec.getVideoId();
    }

    /** The showing dialog that holds the view, once the app has shown it. */
    static Dialog dialogWith(final int id) {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog", new Check() {
            public boolean ok() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Same rule as dialogSaying: only showing dialogs count, and the last match is
                    // kept.
                    if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }


    /**
     * One condition for waitFor to test; a RuntimeException it throws counts as false.
     */
    interface Check {
        boolean ok();
    }

    /** Logs in, downloads the book on the shelf, opens it, then starts the flip classroom. */
    static FlipClassroomHomepageActivity openFlipHome(String user, String password, String ebookcode) {
        Activity shelf = AppRunner.login(user, password);
        List<View> cells = new ArrayList<View>();
        // Gathers every BookChapterView on the shelf.
        find(shelf.getWindow().getDecorView(), BookChapterView.class, cells);
        BookChapterView book = null;
        for (View c : cells) {
            // A cell's tag is its book's download path, and the one ending in the code's zip is
            // taken. If none matches, book stays null and the click below throws.
            if (String.valueOf(c.getTag()).endsWith("/" + ebookcode + ".zip")) book = (BookChapterView) c;
        }
        book.findViewById(R.id.view_download).performClick();
        // downloaded, unzipped and its pages cached: a tap opens it
        for (long end = System.currentTimeMillis() + 60000; book.mStatusType != StatusType.StatusType_Read && System.currentTimeMillis() < end; ) {
            // Download, unzip and page caching get up to 60 s, longer than waitFor allows.
            AppRunner.idle(100);
        }
        book.performClick();
        // Waits for the activity the book's tap starts.
        AppRunner.follow(shelf, 1500);
        // The flip classroom is launched as Android would start it, with no extras.
        final FlipClassroomHomepageActivity home = (FlipClassroomHomepageActivity) AppRunner.launch(FlipClassroomHomepageActivity.class, null);
        waitFor("the first list", new Check() {
            public boolean ok() {
                // An empty count means the first list has not loaded yet.
                return count(home, R.id.view_flipclassroom_fragment_numbar).length() > 0;
            }
        });
        return home;
    }

    /** Runs the app until the check holds (a view not there yet counts as not yet). */
    static void waitFor(String what, Check check) {
        // The last exception from the check becomes the time-out's cause, showing why the check
        // kept failing.
        RuntimeException last = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Idles before each check, so the app always runs before the condition is first
            // tested.
            AppRunner.idle(100);
            try {
                if (check.ok()) return;
            } catch (RuntimeException e) {
                last = e;
            }
        }
        // Thrown after 20 s of wall time.
        throw new AssertionError("timed out waiting for " + what, last);
    }

    static View current(FlipClassroomHomepageActivity home) {
        // The fragment of the chosen tab; its view changes when the tab does.
        Fragment f = home.mCurrentFragment;
        return f.getView();
    }

    static AdapterView<?> grid(FlipClassroomHomepageActivity home, int id) {
        // Searched in the current fragment's view only, so the same id in another tab is not
        // reached.
        return (AdapterView<?>) current(home).findViewById(id);
    }

    static String title(AdapterView<?> grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.textview_video_name)).getText().toString();
    }

    static JSONObject video(AdapterView<?> grid, int position) {
        // The adapter's own JSON for the row, with fields such as share_num and is_new that the
        // cell may not show.
        return ((VideoListAdapter) grid.getAdapter()).mVideoList.optJSONObject(position);
    }

    /** The grid's cell on screen. */
    static View cell(AdapterView<?> grid, int position) {
        // Child views exist only for visible rows, so the position is taken relative to the first
        // visible one; an off-screen position gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static List<PlayPageView> pages(Dialog player) {
        return FlipRunner.find(player.getWindow().getDecorView(), PlayPageView.class);
    }

    /** A finger on the seek bar moved to the place of ms and lifted. */
    static void drag(SeekBar seek, int ms) {
        // x is the spot along the track between the paddings. A 600 px track with no padding and a
        // max of 6000, for example, puts 2500 ms at 250 px; y is the bar's middle.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * (float) ms / seek.getMax();
        float y = seek.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same point, 50 ms apart, make one finished touch on the bar.
        seek.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        seek.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(100);
    }

    static void longPress(AdapterView<?> grid, int position) {
        // Calls the grid's long-click listener directly, passing the position as the id too.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position);
    }

    static String count(FlipClassroomHomepageActivity home, int numbarId) {
        // The total text inside the given count bar of the current fragment.
        return ((TextView) current(home).findViewById(numbarId).findViewById(R.id.textview_totals_sum)).getText().toString();
    }

    /** Pulls the list down past its header and lets go. */
    static void pull(PullToRefreshListView list) {
        long t = SystemClock.uptimeMillis();
        // 180 dp in pixels, e.g. 360 px at density 2. The finger moves halfway, then the full
        // distance, before it is lifted.
        float pullPx = 3 * 60 * list.getResources().getDisplayMetrics().density;
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + pullPx / 2, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + pullPx, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + pullPx, 0));
    }

    static void find(View v, Class<?> c, List<View> out) {
        // Depth first, with the view itself before its children, so out keeps layout order.
        if (c.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), c, out);
        }
    }

    /** A call of another member's app: a form POST to the server's video API. */
    String api(String user, String call, String... keyValues) throws Exception {
        // The app's video API path on this server, with call as its last part.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/fc/mobile/filpclassroom/video/" + call).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // A fresh token for the named user, so the request acts as that member.
        con.setRequestProperty("Authorization", "Bearer " + server.login(user));
        StringBuilder body = new StringBuilder();
        // keyValues alternates key and value, and each value is URL-encoded with every pair ending
        // in &. ("a", "1", "b", "x y") gives "a=1&b=x+y&", and an odd count throws at keyValues[i
        // + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
        }
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Answers other than 200 are read from the error stream, so the assertion can still show
        // the body.
        InputStream in = con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream();
        // \A as the delimiter reads the whole stream as one token.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // errorcode "0" marks success; any other answer fails with the body as the message.
        assertTrue(answer, answer.contains("\"errorcode\":\"0\""));
        return answer;
    }
}
