package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.classroom.ClassroomImageStorageActivity;
import com.priledor.photoview.PhotoView;
import com.util.Utils;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevia.view.FullScreenBrowser;
import com.galmevia.view.ReaderView;
import com.lorrazo.hkep.classroom.ClassroomActivity;
import com.lorrazo.hkep.classroom.ClassroomClassGroupActivity;
import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.model.DataLoader;
import com.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The classroom jobs: one app (teacher or student) and a Smack client in the test as the other device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ClassroomTest {

    /**
     * Bare JID of class 1A's room, which most tests open, join or read; order payloads name the
     * same room in lower case as sch01_1a.
     */
    static final String ROOM = ClassroomDevice.roomJid("SCH01_1A");

    private StandInServer server;
    private XmppStandIn xmpp;

    @Before
    public void start() throws Exception {
        // Resets the app's process state before the new servers start, so each test begins from a
        // fresh app.
        ClassroomDevice.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        xmpp = XmppStandIn.start();
        // Registers the class accounts so that both the app's logins and ClassroomDevice.login
        // succeed; teacherTakesOverTheClass registers the admin account on its own.
        xmpp.registerMembers();
    }

    @After
    public void stop() throws Exception {
        // endProcess runs while both servers are still up, and again after they are stopped and a
        // 300 ms pause has passed.
        ClassroomDevice.endProcess();
        // Cleared because the static field would otherwise outlive this test's server.
        AppUtil.SERVER_BASE = null;
        xmpp.stop();
        server.stop();
        Thread.sleep(300);
        ClassroomDevice.endProcess();
    }

    @Test
    public void studentLoginReturnsToTheClass() throws Exception {
        // Here the teacher is a Smack client and the app under test is the student's.
        ClassroomDevice teacher = ClassroomDevice.login("Teacher1");
        try {
            // a class of student1 under way (black screen on), and a group room it is ready in
            teacher.createRoom(ROOM, classState("teacher1", "75", "student1"));
            // A group room is prepared the same way, with an empty student list.
            String groupRoom = ClassroomDevice.roomJid("SCH01_G03");
            teacher.createRoom(groupRoom, classState("teacher1", "64", ""));
            String token = server.login("teacher1");
            setRoom(token, "sch01_1a", "Student1", "105");
            setRoom(token, "sch01_g03", "Student1", "105");
            setRoom(token, "sch01_1a", "Student1", "106");

            // The student logs in only once the rooms exist and are recorded; the app must then
            // find the class by itself and apply the black-screen state written for student1.
            AppRunner.login("student1", "student1pw");
            // Kept in a final local so the anonymous Callable can read it.
            final View black = HKEPEbookApp.HKEPEbookAppInstance.mBlackView;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return black.getVisibility() == View.VISIBLE;
                }
            }, 5000);
            // The student's app must have joined both rooms, not only the class room.
            assertTrue(teacher.occupants(ROOM).contains("Student1"));
            assertTrue(teacher.occupants(groupRoom).contains("Student1"));
        } finally {
            // Closing in finally ends the Smack connection even when an assertion fails.
            teacher.close();
        }
    }

    @Test
    public void teacherLoginResumesTheClass() throws Exception {
        // An earlier teacher session is played by a Smack client: it makes the room with cs 67 and
        // a student list of student1, saves roomid in its vCard, and disconnects before the app
        // logs in as the same teacher.
        ClassroomDevice before = ClassroomDevice.login("Teacher1");
        before.createRoom(ROOM, classState("teacher1", "67", "student1"));
        VCard card = new VCard();
        card.load(before.connection);
        card.setField("roomid", "SCH01_1A");
        card.save(before.connection);
        before.close();

        // The assertions that follow expect the app to be in open-class mode, show the class-on
        // icon and, from the classroom button, go straight to the class screen with the lock on.
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01");
        assertTrue(InteractionControler.getInstance().isOpenClassPattern());
        assertEquals(R.drawable.tb_classon, icon(reader, R.id.view_classroom));
        reader.findViewById(R.id.group_classroom).performClick();
        Activity room = AppRunner.follow(reader, 2000);
        assertEquals(ClassroomActivity.class, room.getClass());
        assertEquals(View.VISIBLE, room.findViewById(R.id.group_topleft).getVisibility());
        assertEquals(R.drawable.icon_lock_on, icon(room, R.id.textview_lock));
        // Cell 0 is checked because the saved student list names only student1; cell 1 is not.
        assertEquals(R.drawable.check_p, icon(cell(room, 0), R.id.view_check));
        assertEquals(R.drawable.check_n, icon(cell(room, 1), R.id.view_check));
    }

    @Test
    public void reconnectsAfterANetworkLoss() throws Exception {
        ClassroomDevice.Link link = new ClassroomDevice.Link(xmpp.getPort());
        XmppConnectionUtils.SERVER_PORT = link.port();
        try {
            AppRunner.login("teacher1", "teacher1pw");
            final XMPPConnection before = XmppConnectionUtils.getConnection();
            // The connection from before the cut is kept so the reconnected one can be told apart
            // from it by identity.
            assertTrue(before.isAuthenticated());
            // Cutting the link drops the socket under the app's connection, as a network loss
            // would.
            link.cut();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // getConnection() opens a connection when there is none; polling must not race the app's own reconnect
                    if (!XmppConnectionUtils.unOnlice()) {
                        return false;
                    }
                    XMPPConnection now = XmppConnectionUtils.getConnection();
                    return now != before && now.isAuthenticated();
                }
            }, 30000);
            // The new connection must be logged in as the same account with the HKEP resource.
            assertEquals("teacher1@" + XmppStandIn.DOMAIN + "/HKEP", XmppConnectionUtils.getConnection().getUser());
        } finally {
            link.close();
        }
    }

    @Test
    public void loggingInElsewhereForcesTheAppOffline() throws Exception {
        // The app logs in as student1 first, and a second login of the same account from another
        // client follows.
        Activity home = AppRunner.login("student1", "student1pw");
        ClassroomDevice other = ClassroomDevice.login("Student1");
        try {
            // The app singleton holds the message dialog where the force-offline notice appears.
            final HKEPEbookApp app = HKEPEbookApp.HKEPEbookAppInstance;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return app.mDialog.getVisibility() == View.VISIBLE;
                }
            }, 5000);
            // The dialog must show the force-offline message and not some other notice.
            assertEquals(app.getString(R.string.message_force_offline),
                    ((TextView) app.mDialog.findViewById(R.id.textview_msg)).getText().toString());
            // a classmate's presence comes in while the message shows: confirming still logs out
            InteractionControler.getInstance().handlerSendMessage(InteractionControler.MessageType_UserPresence, "student2");
            // Lets the presence message be handled while the dialog is up, before the confirm
            // click.
            AppRunner.idle(100);
            app.mDialog.findViewById(R.id.btn_yes).performClick();
            // Confirming ends at the startup screen, while the other login stays connected.
            assertEquals(StartupActivity.class, AppRunner.follow(home, 1000).getClass());
            assertTrue(other.connection.isAuthenticated());
        } finally {
            other.close();
        }
    }

    @Test
    public void studentObeysTheTeacher() throws Exception {
        // Room 1A is open with an empty student list, and the app is the student.
        ClassroomDevice teacher = teacherWithOpenRoom("");
        try {
            Activity shelf = AppRunner.login("student1", "student1pw");
            // MAT1A02 is downloaded too, because the teacher switches to it near the end of the
            // test.
            ReaderSupport.download(shelf, "MAT1A02");
            ReaderSupport.download(shelf, "MAT1A01");
            final Activity reader = ReaderSupport.tapCell(shelf, "MAT1A01");
            // book reports the current page; pages is the view that takes swipes and says whether
            // it scrolls.
            final PDFView book = ReaderSupport.pdfView(reader);
            final ReaderView pages = ReaderSupport.findFirst(book, ReaderView.class);
            assertEquals(0, book.getCurrentPage());

            // Order 105 tells the student to join sch01_1a for MAT1A01. The app answers with 1021,
            // where exist is 1, and joins the room.
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", "sch01_1a", "bid", "MAT1A01"));
            assertEquals("1", teacher.next("1021", 5000).getString("exist"));
            assertTrue(teacher.occupants(ROOM).contains("Student1"));
            // 106 with s set to 1 starts class mode; u is left empty, as in the room's own state.
            teacher.say(ROOM, ClassroomDevice.order("106", "s", "1", "roomid", "sch01_1a", "u", ""));

            // locked on the teacher's page
            teacher.say(ROOM, ClassroomDevice.order("101", "cs", "67", "roomid", "sch01_1a", "u", ""));
            // 103 sends the teacher's book and page. After the cs 67 state the reader must reach
            // page 2 and stop scrolling.
            teacher.say(ROOM, ClassroomDevice.order("103", "bid", "MAT1A01", "p", "2", "roomid", "sch01_1a", "u", ""));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return book.getCurrentPage() == 2 && !pages.scrollable();
                }
            }, 5000);
            // A swipe while locked must leave the page at 2, and back must not close the reader.
            swipeLeft(pages);
            assertEquals(2, book.getCurrentPage());
            ReaderSupport.pressBack(reader);
            assertFalse(reader.isFinishing());

            // unlocked
            teacher.say(ROOM, ClassroomDevice.order("101", "cs", "64", "roomid", "sch01_1a", "u", ""));
            // After cs 64 the view scrolls again, and the same swipe turns to page 3.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return pages.scrollable();
                }
            }, 5000);
            swipeLeft(pages);
            assertEquals(3, book.getCurrentPage());

            // black screen
            final View black = HKEPEbookApp.HKEPEbookAppInstance.mBlackView;
            // cs 72 shows the app's black view over the reader, and cs 64 hides it again.
            teacher.say(ROOM, ClassroomDevice.order("101", "cs", "72", "roomid", "sch01_1a", "u", ""));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return black.getVisibility() == View.VISIBLE;
                }
            }, 5000);
            teacher.say(ROOM, ClassroomDevice.order("101", "cs", "64", "roomid", "sch01_1a", "u", ""));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return black.getVisibility() == View.GONE;
                }
            }, 5000);

            // the teacher changes the book
            teacher.say(ROOM, ClassroomDevice.order("103", "bid", "MAT1A02", "p", "1", "roomid", "sch01_1a", "u", ""));
            // Changing the book replaces the reader with a new MainActivity showing MAT1A02 at the
            // page sent, which is 1.
            Activity other = AppRunner.follow(reader, 3000);
            assertEquals(MainActivity.class, other.getClass());
            assertNotSame(reader, other);
            assertEquals("MAT1A02", DataLoader.getInstance().getCurrentEbookcode());
            assertEquals(1, ReaderSupport.pdfView(other).getCurrentPage());

            // a page the teacher sends
            teacher.tell("Student1", ClassroomDevice.order("104", "url", "https://reader.publisher.example/lesson/1.html", "roomid", "sch01_1a", "u", ""));
            // A 104 order sent directly opens the full-screen browser, with the app's access token
            // added to the URL as a query parameter.
            Activity web = AppRunner.follow(other, 3000);
            assertEquals(FullScreenBrowser.class, web.getClass());
            assertEquals("https://reader.publisher.example/lesson/1.html?access_token=" + HKEPEbookApp.token,
                    web.getIntent().getStringExtra("url"));
        } finally {
            teacher.close();
        }
    }

    @Test
    public void studentLogoutTellsTheTeacher() throws Exception {
        // Same setup as studentObeysTheTeacher, with the app as student1.
        ClassroomDevice teacher = teacherWithOpenRoom("");
        try {
            Activity home = AppRunner.login("student1", "student1pw");
            // The first 1021 is the app's answer to the join order; it only confirms the app is in
            // the room before logout.
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", "sch01_1a", "bid", "MAT1A01"));
            assertNotNull(teacher.next("1021", 5000));
            home.findViewById(R.id.group_logout).performClick();
            // Logout must send a second 1021, this time with exist 101, and the student must leave
            // the room.
            JSONObject offline = teacher.next("1021", 5000);
            assertEquals("101", offline.getString("exist"));
            assertEquals(StartupActivity.class, AppRunner.follow(home, 1000).getClass());
            assertFalse(teacher.occupants(ROOM).contains("Student1"));
        } finally {
            teacher.close();
        }
    }

    @Test
    public void teacherPicksAClassOrGroup() throws Exception {
        // Student3 belongs to class 1B, which is picked first; its client stays connected through
        // the group steps so the test can check that no later orders reach it.
        ClassroomDevice student3 = ClassroomDevice.login("Student3");
        try {
            Activity list = classroomButton(ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01"));
            assertEquals(ClassroomClassGroupActivity.class, list.getClass());
            // The class list shows the teacher's two classes, 1A then 1B.
            assertEquals(Arrays.asList("一年甲班", "一年乙班"), texts(list.findViewById(R.id.listview_class), R.id.textview_name));
            // class 1B first: its student joins its room when told; then back to the list
            ((ListView) list.findViewById(R.id.listview_class)).getChildAt(1).performClick();
            ClassroomActivity room1b = (ClassroomActivity) AppRunner.follow(list, 2000);
            // Picking 1B makes the teacher's app send student3 the join order 105, and student3
            // then joins the 1B room.
            assertNotNull(student3.next("105", 5000));
            student3.join(ClassroomDevice.roomJid("SCH01_1B"));
            // onBackClick with a null view returns from the class screen to the list.
            room1b.onBackClick(null);
            AppRunner.idle(100);
            ListView groups = (ListView) list.findViewById(R.id.listview_group);
            assertEquals(Arrays.asList("閱讀小組", "數學精英"), texts(groups, R.id.textview_groupname));

            // The second group has no subgroups: its sub-list appears empty, and tv_back brings
            // the group list back.
            groups.getChildAt(1).performClick();
            AppRunner.idle(100);
            ListView subgroups = (ListView) list.findViewById(R.id.listview_sgroup);
            assertEquals(View.VISIBLE, list.findViewById(R.id.ll_sgroup).getVisibility());
            assertEquals(Arrays.asList(), texts(subgroups, R.id.textview_groupname));
            list.findViewById(R.id.tv_back).performClick();
            assertEquals(View.VISIBLE, groups.getVisibility());
            // The first group has one subgroup, which belongs to class 1A.
            groups.getChildAt(0).performClick();
            AppRunner.idle(100);
            assertEquals(Arrays.asList("閱讀小組（一年甲班）"), texts(subgroups, R.id.textview_groupname));

            // Opening the subgroup shows its name and its one member, and the server records the
            // group room as ready for Student1.
            subgroups.getChildAt(0).performClick();
            Activity room = AppRunner.follow(list, 2000);
            assertEquals(ClassroomActivity.class, room.getClass());
            assertEquals("閱讀小組（一年甲班）", ((TextView) room.findViewById(R.id.textview)).getText().toString());
            assertEquals(Arrays.asList("黃小明"), texts(room.findViewById(R.id.group_member_gridView), R.id.textview_member_name));
            assertTrue(server.getReadyRooms("Student1").contains("sch01_g03"));
            // the group's orders go into the group's room, not the class picked before
            assertEquals(ClassroomDevice.roomJid("SCH01_G03"), InteractionControler.getInstance().getmRoomJID());
            // No 102 order may reach student3 within 1.5 s, which shows the orders go to the group
            // room and not to 1B's.
            assertNull(student3.next("102", 1500));
        } finally {
            student3.close();
        }
    }

    @Test
    public void teacherManagesTheClass() throws Exception {
        // Student1 is a Smack client and the app is the teacher.
        ClassroomDevice student = ClassroomDevice.login("Student1");
        try {
            Activity list = classroomButton(ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01"));
            ((ListView) list.findViewById(R.id.listview_class)).getChildAt(0).performClick();
            final Activity room = AppRunner.follow(list, 2000);
            assertEquals(ClassroomActivity.class, room.getClass());
            // Opening class 1A makes the server record the room as ready even for Student2, who
            // never connects in this test.
            assertEquals(Arrays.asList("sch01_1a"), server.getReadyRooms("Student2"));

            // the room is made, and the student joins when told and says it has the latest book
            JSONObject join = student.next("105", 5000);
            // The join order carries the teacher's book.
            assertEquals("MAT1A01", join.getString("bid"));
            student.join(ROOM);
            // Before class mode starts, the room description is an empty JSON object.
            assertEquals("{}", student.description(ROOM));
            assertTrue(student.occupants(ROOM).contains("teacher1"));
            // The student's 1021 with exist 1 must turn cell 0 online with the latest-books icon;
            // cell 1 belongs to a student with no client and stays offline.
            student.say(ROOM, ClassroomDevice.order("1021", "bid", "MAT1A01", "exist", "1", "roomid", "sch01_1a"));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return icon(cell(room, 0), R.id.view_online) == R.drawable.online_student_classroommanagement;
                }
            }, 5000);
            assertEquals(R.drawable.latest_books_classroommanagement, icon(cell(room, 0), R.id.view_bookstatus));
            assertEquals(R.drawable.offline_student_classroommanagement, icon(cell(room, 1), R.id.view_online));

            // select all, none, then one
            room.findViewById(R.id.group_check).performClick();
            // The first check click selects every cell and the second clears them all; an item
            // click then selects only that cell.
            assertEquals(R.drawable.check_p, icon(cell(room, 1), R.id.view_check));
            room.findViewById(R.id.group_check).performClick();
            assertEquals(R.drawable.check_n, icon(cell(room, 0), R.id.view_check));
            GridView grid = (GridView) room.findViewById(R.id.group_member_gridView);
            grid.performItemClick(cell(room, 0), grid.getPositionForView(cell(room, 0)), 0);
            assertEquals(R.drawable.check_p, icon(cell(room, 0), R.id.view_check));
            assertEquals(R.drawable.check_n, icon(cell(room, 1), R.id.view_check));

            // class mode on
            room.findViewById(R.id.btn_mode).performClick();
            // Class mode goes only to the selected students, so u is student1, and the room
            // description now holds the teacher, book, class and student list.
            JSONObject open = student.next("106", 5000);
            assertEquals("1", open.getString("s"));
            assertEquals("student1", open.getString("u"));
            JSONObject state = new JSONObject(student.description(ROOM));
            assertEquals("teacher1", state.getString("tid"));
            assertEquals("MAT1A01", state.getString("bid"));
            assertEquals("1A", state.getString("cid"));
            assertEquals("student1", state.getString("u"));
            // The server's user-room map points Student1 at this room.
            assertEquals("sch01_1a", server.getUserRooms().get("Student1"));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return room.findViewById(R.id.group_topleft).getVisibility() == View.VISIBLE;
                }
            }, 5000);

            // lock (with the teacher's page), black screen, toolbar, semi-lock, unlock
            room.findViewById(R.id.textview_lock).performClick();
            // Each control sends a 101 with its own cs: lock 67 followed by a 103 with the
            // teacher's book, black screen 75, toolbar 107, semi-lock 105 with a 103, and unlock
            // 64.
            assertEquals("67", student.next("101", 5000).getString("cs"));
            assertEquals("MAT1A01", student.next("103", 5000).getString("bid"));
            assertEquals(R.drawable.icon_lock_on, icon(room, R.id.textview_lock));
            room.findViewById(R.id.btn_blackscreen).performClick();
            assertEquals("75", student.next("101", 5000).getString("cs"));
            assertEquals(R.drawable.switch_btn_on, icon(room, R.id.btn_blackscreen));
            room.findViewById(R.id.btn_toolbar).performClick();
            assertEquals("107", student.next("101", 5000).getString("cs"));
            room.findViewById(R.id.textview_semi).performClick();
            assertEquals("105", student.next("101", 5000).getString("cs"));
            assertNotNull(student.next("103", 5000));
            assertEquals(R.drawable.icon_smei_on, icon(room, R.id.textview_semi));
            room.findViewById(R.id.textview_unlock).performClick();
            assertEquals("64", student.next("101", 5000).getString("cs"));
            // After unlock, the description's cs, stored as a string here, reaches 104 and not the
            // 64 the order carried.
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "104".equals(new JSONObject(student.description(ROOM)).getString("cs"));
                }
            }, 5000);

            // class mode off
            room.findViewById(R.id.btn_mode).performClick();
            // Turning class mode off sends 106 with s set to 0 and writes cs 0; getInt reads the
            // value whether it is stored as a number or as a numeric string.
            assertEquals("0", student.next("106", 5000).getString("s"));
            assertEquals(0, new JSONObject(student.description(ROOM)).getInt("cs"));
        } finally {
            student.close();
        }
    }

    @Test
    public void teacherTakesOverTheClass() throws Exception {
        xmpp.register(ClassroomDevice.ADMIN);
        ClassroomDevice admin = ClassroomDevice.login(ClassroomDevice.ADMIN);
        server.setRoomOwnerGrant(admin);
        ClassroomDevice teacher2 = ClassroomDevice.login("Teacher2");
        try {
            // Teacher2 is already running class 1A in the cs 67 state.
            teacher2.createRoom(ROOM, classState("teacher2", "67", ""));
            Activity list = classroomButton(ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01"));
            ((ListView) list.findViewById(R.id.listview_class)).getChildAt(0).performClick();
            final Activity room = AppRunner.follow(list, 2000);
            // Opening the class makes teacher1 the room's owner in the server's record, even
            // though teacher2 made the room.
            assertEquals("teacher1@" + XmppStandIn.DOMAIN, server.getRoomOwners().get(ROOM));

            GridView grid = (GridView) room.findViewById(R.id.group_member_gridView);
            grid.performItemClick(cell(room, 0), grid.getPositionForView(cell(room, 0)), 0);
            room.findViewById(R.id.btn_mode).performClick();
            // Turning on class mode for a class another teacher runs asks for confirmation, and
            // the message names the class and the other teacher.
            Dialog dialog = alert();
            assertEquals(room.getString(R.string.message_class_no_over, "一年甲班", "李美玲"),
                    ((TextView) dialog.findViewById(R.id.textview_content)).getText().toString());
            dialog.findViewById(R.id.textview_confirm).performClick();
            // Confirming sends teacher2 a 101 with cs 100000000, and the description's tid then
            // becomes teacher1.
            assertEquals("100000000", teacher2.next("101", 5000).getString("cs"));
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "teacher1".equals(new JSONObject(teacher2.description(ROOM)).optString("tid"));
                }
            }, 5000);
        } finally {
            teacher2.close();
            admin.close();
        }
    }

    @Test
    public void teacherCollectsScreenshots() throws Exception {
        ClassroomDevice student1 = ClassroomDevice.login("Student1");
        ClassroomDevice student2 = ClassroomDevice.login("Student2");
        try {
            // Both students have joined, are selected and are in class mode.
            final Activity room = openClass(student1, student2);
            room.findViewById(R.id.textview_lock).performClick();
            assertEquals("67", student1.next("101", 5000).getString("cs"));
            room.findViewById(R.id.btn_screenimg_share).performClick();
            // Screenshot sharing sends cs 83 and enables the screenshot button.
            assertEquals("83", student1.next("101", 5000).getString("cs"));
            assertTrue(room.findViewById(R.id.group_screenimg).isEnabled());
            // the room description with the teacher's address follows the order
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return new JSONObject(student1.description(ROOM)).has("params");
                }
            }, 5000);
            // params holds host|port. split takes a regex, so the bar is escaped, and field 1 is
            // the port the teacher's app listens on.
            String[] teacherAt = new JSONObject(student1.description(ROOM)).getString("params").split("\\|");
            assertEquals("52223", teacherAt[1]);

            // A 320 x 200 shot, whose width is checked again in the photo view.
            File shot = jpeg(320, 200);
            // the other device runs on this machine: it reaches the teacher's port on loopback
            student1.sendShot("127.0.0.1", Integer.parseInt(teacherAt[1]), shot);
            // Student2 sends the same file in-band over XMPP, so both ways of receiving are
            // covered.
            student2.sendInBand("Teacher1", shot);
            final File folder = CacheHandler.getInstance().getScreenShotFolder(room);
            // Files are named after the sender's account, and equal lengths show that each one
            // arrived whole.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return new File(folder, "student1.jpg").length() == shot.length() && new File(folder, "student2.jpg").length() == shot.length();
                }
            }, 5000);

            room.findViewById(R.id.group_screenimg).performClick();
            final Activity storage = AppRunner.follow(room, 1000);
            assertEquals(ClassroomImageStorageActivity.class, storage.getClass());
            GridView grid = (GridView) storage.findViewById(R.id.group_member_gridView);
            // Each storage cell shows its student's shot as a bitmap.
            assertNotNull(screenshotIn(cell(storage, 0)));
            assertNotNull(screenshotIn(cell(storage, 1)));

            grid.performItemClick(cell(storage, 0), grid.getPositionForView(cell(storage, 0)), 0);
            // The item click shows the shot in a popup; the shadow of the application returns the
            // latest popup window.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            PhotoView photo = (PhotoView) popup.getContentView().findViewById(R.id.photoview);
            assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
            // A tap on the photo closes the popup.
            tap(photo);
            assertFalse(popup.isShowing());

            // Delete must empty the folder and clear the cell's image.
            storage.findViewById(R.id.group_delete).performClick();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return folder.list().length == 0 && screenshotIn(cell(storage, 0)) == null;
                }
            }, 5000);
        } finally {
            student1.close();
            student2.close();
        }
    }

    @Test
    public void studentSendsItsPage() throws Exception {
        // The teacher is a Smack client, and the test's own server socket stands in for the
        // teacher's screenshot port.
        ClassroomDevice teacher = ClassroomDevice.login("Teacher1");
        // Port 0 lets the system pick a free loopback port, and a backlog of 1 covers the single
        // connection expected.
        ServerSocket teacherPort = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            teacher.createRoom(ROOM, classState("teacher1", "83", "").replace("}", ",\"params\":\"127.0.0.1|" + teacherPort.getLocalPort() + "\"}"));
            // Files the app sends in-band land in a temporary folder, which nextFile reads later.
            teacher.acceptFiles(Files.createTempDirectory("teacher").toFile());
            final Activity reader = ReaderSupport.openBook("student1", "student1pw", "MAT1A01");
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", "sch01_1a", "bid", "MAT1A01"));
            assertNotNull(teacher.next("1021", 5000));
            // Class mode makes the reader show its screenshot button.
            teacher.say(ROOM, ClassroomDevice.order("106", "s", "1", "roomid", "sch01_1a", "u", ""));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return reader.findViewById(R.id.group_screenshot).getVisibility() == View.VISIBLE;
                }
            }, 5000);

            // to the teacher's socket: "account|length|" and the page as a JPEG
            reader.findViewById(R.id.group_screenshot).performClick();
            // Gives the app's send time to start; accept then waits up to 10 s.
            AppRunner.idle(1000);
            teacherPort.setSoTimeout(10000);
            Socket from = teacherPort.accept();
            // readAllBytes returns once the app closes its side of the connection.
            byte[] sent = from.getInputStream().readAllBytes();
            from.close();
            // The first 40 bytes, read as ISO-8859-1 so that each byte becomes one char, hold the
            // header; the data sent must be at least 40 bytes long.
            String head = new String(sent, 0, 40, "ISO-8859-1");
            String[] fields = head.split("\\|");
            assertEquals("student1", fields[0]);
            // The JPEG begins after the account, the length and two bars: for a header of
            // student1|48213| that is 8 + 5 + 2 = 15.
            int start = fields[0].length() + fields[1].length() + 2;
            assertEquals(Integer.parseInt(fields[1]), sent.length - start);
            // 0xFF 0xD8 is the start-of-image marker that opens a JPEG file.
            assertEquals((byte) 0xFF, sent[start]);
            assertEquals((byte) 0xD8, sent[start + 1]);

            // the teacher's socket is gone: in-band over XMPP instead
            teacherPort.close();
            reader.findViewById(R.id.group_screenshot).performClick();
            byte[] got = Files.readAllBytes(teacher.nextFile(15000).toPath());
            // More than 1000 bytes and the JPEG marker show that a page image arrived, not an
            // empty file.
            assertTrue(got.length > 1000);
            assertEquals((byte) 0xFF, got[0]);
            assertEquals((byte) 0xD8, got[1]);
        } finally {
            // Closing an already closed ServerSocket has no effect, so this close works on either
            // path.
            teacherPort.close();
            teacher.close();
        }
    }

    @Test
    public void classroomNotifyPopup() throws Exception {
        Activity list = classroomButton(ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01"));
        ((ListView) list.findViewById(R.id.listview_class)).getChildAt(0).performClick();
        Activity room = AppRunner.follow(list, 2000);
        // The info icon opens the legend popup; its 300 dp width is converted to pixels for the
        // comparison.
        room.findViewById(R.id.view_ifm).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Utils.dipToPixels(room, 300), popup.getWidth());
        // The legend must include the text of the online entry.
        assertTrue(texts(popup.getContentView()).contains(room.getString(R.string.lb_legend_online)));
    }

    @Test
    public void teacherLogoutClosesTheClass() throws Exception {
        ClassroomDevice student = ClassroomDevice.login("Student1");
        try {
            // openClass goes through classroomButton, which leaves the reader and class list
            // screens in the fields used below.
            Activity room = openClass(student);
            // back to the shelf: the class screen, the class list (closed by the class screen's
            // result) and the reader
            ReaderSupport.pressBack(room);
            assertTrue(ReaderSupport.awaitFinish(room, 3000));
            // The class list waits for the class screen's result; receiveResult hands it RESULT_OK
            // as that screen would, and this must close the list.
            shadowOf(list).receiveResult(new Intent(list, ClassroomActivity.class), Activity.RESULT_OK, null);
            assertTrue(ReaderSupport.awaitFinish(list, 3000));
            ReaderSupport.pressBack(reader);
            assertTrue(ReaderSupport.awaitFinish(reader, 3000));
            // Logging out from the shelf must end the class for the student, sending 106 with s
            // set to 0 and writing cs 0.
            ReaderSupport.shelf.findViewById(R.id.group_logout).performClick();
            assertEquals("0", student.next("106", 5000).getString("s"));
            assertEquals(0, new JSONObject(student.description(ROOM)).getInt("cs"));
            assertEquals(StartupActivity.class, AppRunner.follow(ReaderSupport.shelf, 1000).getClass());
        } finally {
            student.close();
        }
    }

    /**
     * The teacher from the reader's classroom button into class 1A, the students' devices joining
     * when told (with the latest book), all of them selected and class mode on.
     */
    private Activity openClass(ClassroomDevice... students) throws Exception {
        Activity list = classroomButton(ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A01"));
        ((ListView) list.findViewById(R.id.listview_class)).getChildAt(0).performClick();
        final Activity room = AppRunner.follow(list, 2000);
        // Each student waits for its join order, joins the room and reports the latest book before
        // the teacher selects anyone.
        for (ClassroomDevice student : students) {
            assertNotNull(student.next("105", 5000));
            student.join(ROOM);
            student.say(ROOM, ClassroomDevice.order("1021", "bid", "MAT1A01", "exist", "1", "roomid", "sch01_1a"));
        }
        // One check click selects every cell, so the mode click sends 106 to each joined student.
        room.findViewById(R.id.group_check).performClick();
        room.findViewById(R.id.btn_mode).performClick();
        for (ClassroomDevice student : students) {
            assertEquals("1", student.next("106", 5000).getString("s"));
        }
        // The method returns only once the top-left group of the class-mode view is showing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return room.findViewById(R.id.group_topleft).getVisibility() == View.VISIBLE;
            }
        }, 5000);
        return room;
    }

    /** The bitmap a storage cell shows, or null. */
    private static Bitmap screenshotIn(View cell) {
        // Returns null when the cell shows no image or shows a drawable that is not a bitmap.
        Drawable d = ((ImageView) cell.findViewById(R.id.imageview_screenshot)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** A JPEG file of w x h noise, as a page shot. */
    static File jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same pixels on every run, and the noise keeps the JPEG from compressing
        // to a small file.
        Random random = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // nextInt(0xffffff) gives a value from 0 to 0xfffffe, used as an RGB pixel.
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        // A temporary file, left for the caller to use.
        File file = File.createTempFile("shot", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A finger's single tap on the view. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (10, 10), 50 ms apart, so the gesture reads as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs the work the tap posted to the looper before the caller checks the result.
        AppRunner.idle(500);
    }

    /** Waits for the app's message dialog (CustomAlertDialog) to show and returns it. */
    static Dialog alert() throws Exception {
        // Only a showing dialog that contains textview_content counts, so other dialogs are
        // ignored.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.textview_content) != null;
            }
        }, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Set by classroomButton and read later in teacherLogoutClosesTheClass. JUnit makes a new
     * instance for each test, so these hold only the current test's screens.
     */
    private Activity reader;
    private Activity list;

    /** From the reader: the top bar's classroom button, followed to the screen it opens. */
    private Activity classroomButton(Activity reader) {
        this.reader = reader;
        reader.findViewById(R.id.group_classroom).performClick();
        list = AppRunner.follow(reader, 2000);
        return list;
    }

    /** Every text shown under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Collects depth first: the view's own text, then its children's in child order; Button
        // and other TextView subclasses are included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the views with this id in a list's rows, in order. */
    private static List<String> texts(View list, int id) {
        // Idles first so the rows from the last change are laid out; only rows currently attached
        // as children are read.
        AppRunner.idle(100);
        List<String> texts = new ArrayList<String>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Rows without a view of that id are skipped.
            TextView text = (TextView) group.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The class screen's grid cell of the roster's i-th student. */
    private static View cell(Activity room, int i) {
        AppRunner.idle(100);
        GridView grid = (GridView) room.findViewById(R.id.group_member_gridView);
        for (int c = 0; c < grid.getChildCount(); c++) {
            // The first numColumns positions are not roster cells, so student i sits at position
            // numColumns + i: with 4 columns, student 1 is at position 5. Only attached cells are
            // searched.
            if (grid.getPositionForView(grid.getChildAt(c)) == grid.getNumColumns() + i) {
                return grid.getChildAt(c);
            }
        }
        throw new AssertionError("no cell " + i);
    }

    /** The drawable resource a view's background was made from. */
    private static int icon(View parent, int id) {
        // The background's shadow gives the resource id the drawable was loaded from, which is
        // compared with R.drawable ids.
        return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int icon(Activity activity, int id) {
        // Searches the whole window, starting from its decor view.
        return icon(activity.getWindow().getDecorView(), id);
    }

    /** setroom as the teacher's app posts it. */
    private void setRoom(String token, String roomid, String userids, String tag) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/fc/mobile/filpclassroom/user/setroom").openConnection();
        conn.setDoOutput(true);
        // Values go into the form body without encoding, so they must contain nothing a URL form
        // would escape, such as & or =.
        conn.getOutputStream().write(("access_token=" + token + "&roomid=" + roomid + "&userids=" + userids + "&tag=" + tag).getBytes("UTF-8"));
        // Any answer other than 200 fails the test; the body is closed without being read.
        assertEquals(200, conn.getResponseCode());
        conn.getInputStream().close();
    }

    /** A room description as the teacher's app writes it for an open class. */
    static String classState(String tid, String cs, String u) {
        // Values are pasted in without escaping, so they must not contain quotes. clot is the
        // current time in ms, and cs and u are the state and student list the tests vary.
        return "{\"tid\":\"" + tid + "\",\"bid\":\"MAT1A01\",\"cs\":\"" + cs + "\",\"c\":\"101\",\"cid\":\"1A\","
                + "\"ct\":\"class\",\"clot\":\"" + System.currentTimeMillis() + "\",\"u\":\"" + u + "\"}";
    }

    /** The teacher's device with room 1A open for a class of the students u ("" = all). */
    private ClassroomDevice teacherWithOpenRoom(String u) throws Exception {
        ClassroomDevice teacher = ClassroomDevice.login("Teacher1");
        teacher.createRoom(ROOM, classState("teacher1", "64", u), "Teacher2");
        return teacher;
    }

    /** A finger dragged right to left across the page, as a reader turns to the next page. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // Starts at three quarters of the width on the middle line and moves 30 px every 10 ms for
        // 20 steps, 600 px in all: on a 1280 px view that goes from x 960 to 360.
        int y = view.getHeight() / 2;
        int x = view.getWidth() * 3 / 4;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 600, y, 0));
        // A second of idling lets the page turn settle before the caller reads the page.
        AppRunner.idle(1000);
    }

    /** Runs the app's main looper until the condition holds. */
    static void await(Callable<Boolean> condition, long ms) throws Exception {
        // The condition is checked first, so one that is already true returns at once without
        // idling; the deadline uses wall-clock time.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // Fails only once the condition has stayed false past the deadline; each retry runs
            // the main looper for 50 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }
    }
}
