package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galmevia.view.FullScreenBrowser;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.util.AppUtil;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The classroom jobs: one app (teacher or student) and a Smack client in the test as the other device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ClassroomTest {

    static final String ROOM = ClassroomDevice.roomJid("SCH01_1A");

    private StandInServer server;
    private XmppStandIn xmpp;

    @Before
    public void start() throws Exception {
        ClassroomDevice.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        xmpp = XmppStandIn.start();
        xmpp.registerMembers();
    }

    @After
    public void stop() throws Exception {
        ClassroomDevice.endProcess();
        AppUtil.SERVER_BASE = null;
        xmpp.stop();
        server.stop();
        Thread.sleep(300);
        ClassroomDevice.endProcess();
    }

    @Test
    public void reconnectsAfterANetworkLoss() throws Exception {
        ClassroomDevice.Link link = new ClassroomDevice.Link(xmpp.getPort());
        XmppConnectionUtils.SERVER_PORT = link.port();
        try {
            AppRunner.login("teacher1", "teacher1pw");
            final XMPPConnection before = XmppConnectionUtils.getConnection();
            assertTrue(before.isAuthenticated());
            link.cut();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    XMPPConnection now = XmppConnectionUtils.getConnection();
                    return now != before && now.isAuthenticated();
                }
            }, 10000);
            assertEquals("teacher1@" + XmppStandIn.DOMAIN + "/HKEP", XmppConnectionUtils.getConnection().getUser());
        } finally {
            link.close();
        }
    }

    @Test
    public void loggingInElsewhereForcesTheAppOffline() throws Exception {
        Activity home = AppRunner.login("student1", "student1pw");
        ClassroomDevice other = ClassroomDevice.login("Student1");
        try {
            final HKEPEbookApp app = HKEPEbookApp.HKEPEbookAppInstance;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return app.mDialog.getVisibility() == View.VISIBLE;
                }
            }, 5000);
            assertEquals(app.getString(R.string.message_force_offline),
                    ((TextView) app.mDialog.findViewById(R.id.textview_msg)).getText().toString());
            app.mDialog.findViewById(R.id.btn_yes).performClick();
            assertEquals(StartupActivity.class, AppRunner.follow(home, 1000).getClass());
            assertTrue(other.connection.isAuthenticated());
        } finally {
            other.close();
        }
    }

    @Test
    public void studentObeysTheTeacher() throws Exception {
        ClassroomDevice teacher = teacherWithOpenRoom("");
        try {
            Activity home = AppRunner.login("student1", "student1pw");
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", "sch01_1a", "bid", "MAT1A01"));
            JSONObject state = teacher.next("1021", 5000);
            assertEquals("0", state.getString("exist"));
            assertTrue(teacher.occupants(ROOM).contains("Student1"));

            teacher.say(ROOM, ClassroomDevice.order("106", "s", "1", "roomid", "sch01_1a", "u", ""));
            teacher.say(ROOM, ClassroomDevice.order("101", "cs", "72", "roomid", "sch01_1a", "u", ""));
            final View black = HKEPEbookApp.HKEPEbookAppInstance.mBlackView;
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

            teacher.tell("Student1", ClassroomDevice.order("104", "url", "https://reader.publisher.example/lesson/1.html", "roomid", "sch01_1a", "u", ""));
            Activity web = AppRunner.follow(home, 3000);
            assertEquals(FullScreenBrowser.class, web.getClass());
            assertEquals("https://reader.publisher.example/lesson/1.html?access_token=" + HKEPEbookApp.token,
                    web.getIntent().getStringExtra("url"));
        } finally {
            teacher.close();
        }
    }

    @Test
    public void studentLogoutTellsTheTeacher() throws Exception {
        ClassroomDevice teacher = teacherWithOpenRoom("");
        try {
            Activity home = AppRunner.login("student1", "student1pw");
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", "sch01_1a", "bid", "MAT1A01"));
            assertNotNull(teacher.next("1021", 5000));
            home.findViewById(R.id.group_logout).performClick();
            JSONObject offline = teacher.next("1021", 5000);
            assertEquals("101", offline.getString("exist"));
            assertEquals(StartupActivity.class, AppRunner.follow(home, 1000).getClass());
            assertFalse(teacher.occupants(ROOM).contains("Student1"));
        } finally {
            teacher.close();
        }
    }

    /** The teacher's device with room 1A open for a class of the students u ("" = all). */
    private ClassroomDevice teacherWithOpenRoom(String u) throws Exception {
        ClassroomDevice teacher = ClassroomDevice.login("Teacher1");
        teacher.createRoom(ROOM, "{\"tid\":\"teacher1\",\"bid\":\"MAT1A01\",\"cs\":\"64\",\"c\":\"101\",\"cid\":\"1A\","
                + "\"ct\":\"class\",\"clot\":\"" + System.currentTimeMillis() + "\",\"u\":\"" + u + "\"}");
        return teacher;
    }

    /** Runs the app's main looper until the condition holds. */
    static void await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }
    }
}
