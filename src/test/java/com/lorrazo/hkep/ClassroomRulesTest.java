package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.InteractionUtils;
import com.model.DataLoader;
import com.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the classroom jobs rest on: orders by role and room, status bits, the room description, the filter on u. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ClassroomRulesTest {

    /**
     * The room ID used in orders; ordersByRoleAndRoom turns it into the room JID with toRoomJID.
     */
    private static final String ROOM_A = "sch01_1a";
    private InteractionControler controller;
    private InteractionUtils utils;
    /**
     * Written on the main looper by the handler, and read and cleared by drain on the same thread
     * after the looper has run.
     */
    private final List<Message> received = new ArrayList<Message>();

    @Before
    public void freshController() throws Exception {
        // The process is reset before getInstance, so each test gets a controller with no state
        // left by an earlier test.
        ClassroomDevice.freshProcess();
        controller = InteractionControler.getInstance();
        utils = InteractionControler.interactionUtils;
        controller.setHandlerListenner(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is stored because Android recycles the Message once handleMessage
                // returns.
                Message copy = new Message();
                copy.copyFrom(msg);
                received.add(copy);
            }
        }, false);
    }

    @After
    public void end() throws Exception {
        // Stops the controller's timers, watchdogs and connection so nothing runs into the next
        // test.
        ClassroomDevice.endProcess();
    }

    @Test
    public void statusBits() {
        // lock, semi-lock and unlock replace the control bits; 64 marks any code below it
        assertEquals(67, utils.getOrderStatusCodeByStatus(2, 64));
        // Worked through the results: lock turns 64 into 67, then semi-lock turns 67 into 65, and
        // unlock turns 65 into 64.
        assertEquals(65, utils.getOrderStatusCodeByStatus(1, 67));
        assertEquals(64, utils.getOrderStatusCodeByStatus(0, 65));
        assertEquals(64, utils.getOrderStatusCodeByStatus(0, 0));
        // 81 keeps its 16 while its low bits become those of a lock, so 81 becomes 83.
        assertEquals(83, utils.getOrderStatusCodeByStatus(2, 81));
        // black screen, screenshots and toolbar toggle their own bit
        assertEquals(75, utils.getOrderStatusCodeByStatus(8, 67));
        // Toggling 8 twice goes 67 to 75 and back to 67; toggling 32 turns 67 into 99.
        assertEquals(67, utils.getOrderStatusCodeByStatus(8, 75));
        assertEquals(99, utils.getOrderStatusCodeByStatus(32, 67));

        controller.mUserType = "teacher";
        controller.mOrderStatusCode = 67;
        assertTrue(controller.checkOrderStatus(InteractionControler.Status_FullControl));
        assertFalse(controller.checkOrderStatus(InteractionControler.Status_Control));
        controller.mOrderStatusCode = 65;
        assertTrue(controller.checkOrderStatus(InteractionControler.Status_Control));
        assertFalse(controller.checkOrderStatus(InteractionControler.Status_FullControl));
        // 72 is 64 plus the 8 bit toggled above, and it passes the BlackWindow check but not the
        // Screenshot one.
        controller.mOrderStatusCode = 72;
        assertTrue(controller.checkOrderStatus(InteractionControler.Status_BlackWindow));
        assertFalse(controller.checkOrderStatus(InteractionControler.Status_Screenshot));
        // a student is only fully controlled with the class's book on the device
        controller.mUserType = "student";
        controller.mOrderStatusCode = 67;
        assertFalse(controller.checkOrderStatus(InteractionControler.Status_FullControl));
    }

    @Test
    public void roomDescriptionRoundTrip() throws Exception {
        controller.classId = "1A";
        controller.classType = "class";
        // Gson reads the unquoted keys and single quotes, giving a student list of Student1 and
        // Student2 that getRoomDescription compares the selection against.
        DataLoader.getInstance().studentBeenList = new Gson().fromJson(
                "{students:[{membercode:'Student1'},{membercode:'Student2'}]}", MemberBean.class).getStudents();

        // the teacher's address goes in while its own status has the screenshot bit
        controller.mOrderStatusCode = 83;
        // Written and read back in one step, so every field asserted below has made the full trip
        // through the description format.
        JSONObject state = utils.parseDescription(utils.getRoomDescription("teacher1", 83, 101, "MAT1A01",
                new HashSet<String>(Arrays.asList("Student1")), true));
        assertEquals("teacher1", state.getString("tid"));
        assertEquals("MAT1A01", state.getString("bid"));
        // The status and order code come back as strings, "83" and "101".
        assertEquals("83", state.getString("cs"));
        assertEquals("101", state.getString("c"));
        assertEquals("1A", state.getString("cid"));
        assertEquals("class", state.getString("ct"));
        // The member codes come out lowercased: Student1 becomes student1.
        assertEquals("student1", state.getString("u"));
        assertTrue(state.getString("params").endsWith("|52223"));
        // clot is the time the description was written, so it is not yet out of time.
        assertFalse(utils.isOperationOutTime(state.getString("clot")));

        // everyone selected: u is empty; no screenshot bit: no teacher address
        controller.mOrderStatusCode = 67;
        state = utils.parseDescription(utils.getRoomDescription("teacher1", 67, 101, "MAT1A01",
                new HashSet<String>(Arrays.asList("Student1", "Student2")), false));
        assertEquals("", state.getString("u"));
        assertFalse(state.has("params"));
        // the description is URL-decoded; a stray % survives it
        assertEquals("a,b 50%", utils.parseDescription("{\"u\":\"a%2Cb 50%\"}").getString("u"));

        // A clot two hours old counts as out of time, and so does an empty one.
        assertTrue(utils.isOperationOutTime(String.valueOf(System.currentTimeMillis() - 2 * 60 * 60 * 1000)));
        assertTrue(utils.isOperationOutTime(""));
        // the description a closed class leaves
        assertEquals(0, utils.parseDescription("{cs:0}").getInt("cs"));
    }

    @Test
    public void ordersByRoleAndRoom() throws Exception {
        String roomA = controller.toRoomJID(ROOM_A);

        // a teacher records a student's book state and ignores the students' orders
        controller.mUserType = "teacher";
        // The sender may be a full JID with a resource or a bare name, and getOnlineType then
        // finds it by member code in any case.
        controller.processingMessage("student1@api.server.example/HKEP", order("1021", "exist", "1"));
        controller.processingMessage("student2@api.server.example/HKEP", order("1021", "exist", "2"));
        controller.processingMessage("student3", order("1021", "exist", "0"));
        // exist "1", "2" and "0" map to OnAndNewBook, OnAndExistBook and On.
        assertEquals(InteractionControler.OnlineType_OnAndNewBook, controller.getOnlineType("Student1"));
        assertEquals(InteractionControler.OnlineType_OnAndExistBook, controller.getOnlineType("Student2"));
        assertEquals(InteractionControler.OnlineType_On, controller.getOnlineType("Student3"));
        controller.processingMessage("teacher2", order("103", "bid", "MAT1A01", "p", "2", "roomid", ROOM_A));
        // The handler got exactly three messages, all with what 1; the 103 order added none for a
        // teacher.
        assertEquals(Arrays.asList(1, 1, 1), whats());

        // a student obeys page and status orders only for its current room
        controller.mUserType = "student";
        controller.mRoomJID = roomA;
        // Both orders name sch01_1b while mRoomJID is room A, so the status code stays 0.
        controller.processingMessage("{}", order("103", "bid", "MAT1A01", "p", "2", "roomid", "sch01_1b"));
        controller.processingMessage("{}", order("101", "cs", "67", "roomid", "sch01_1b"));
        assertEquals(0, controller.getOrderStatusCode());
        controller.processingMessage("{}", order("101", "cs", "100000000", "roomid", ROOM_A));
        controller.processingMessage("{}", order("1021", "exist", "1"));
        // Neither the 101 with cs 100000000 nor the 1021 posted anything to the handler, so whats
        // is empty.
        assertEquals(new ArrayList<Integer>(), whats());
        controller.processingMessage("{}", order("103", "bid", "MAT1A01", "p", "2", "roomid", ROOM_A));
        controller.processingMessage("{}", order("101", "cs", "67", "roomid", ROOM_A));
        // The 101 order for this room sets the status code directly to 67.
        assertEquals(67, controller.getOrderStatusCode());
        List<Message> obeyed = drain();
        assertEquals(4, obeyed.get(0).what);
        assertEquals(3, obeyed.get(1).what);
        // The page order posts what 4 with an object array of book ID and page, the page parsed
        // from "2" into the Integer 2.
        Object[] page = (Object[]) obeyed.get(0).obj;
        assertEquals("MAT1A01", page[0]);
        assertEquals(2, page[1]);

        // closing another room's class leaves this one
        controller.processingMessage("{}", order("106", "s", "0", "roomid", "sch01_1b"));
        assertEquals(roomA, controller.mRoomJID);
        controller.processingMessage("{}", order("106", "s", "0", "roomid", ROOM_A));
        // Closing the current room empties mRoomJID and sets the status code back to 0.
        assertEquals("", controller.mRoomJID);
        assertEquals(0, controller.getOrderStatusCode());
    }

    @Test
    public void studentFilterOnU() throws Exception {
        StandInServer server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        XmppStandIn xmpp = XmppStandIn.start();
        ClassroomDevice teacher = null;
        try {
            xmpp.registerMembers();
            teacher = ClassroomDevice.login("Teacher1");
            teacher.createRoom(ClassroomTest.ROOM, ClassroomTest.classState("teacher1", "64", ""));
            AppRunner.login("student1", "student1pw");
            // The 105 order is sent privately, and the student's 1021 answer is waited for up to 5
            // seconds; whether it came is not checked.
            teacher.tell("Student1", ClassroomDevice.order("105", "roomid", ROOM_A, "bid", "MAT1A01"));
            teacher.next("1021", 5000);
            teacher.say(ClassroomTest.ROOM, ClassroomDevice.order("106", "s", "1", "roomid", ROOM_A, "u", ""));
            // An order c that never comes makes next a plain one-second wait while the looper
            // runs, giving the student time to handle what the room sent.
            assertNull(teacher.next("nothing", 1000));
            assertEquals(64, controller.getOrderStatusCode());

            // u names the students an order is for, as whole lowercased accounts
            teacher.say(ClassroomTest.ROOM, ClassroomDevice.order("101", "cs", "72", "roomid", ROOM_A, "u", "student2"));
            // Neither "student2" nor "student10,student2" counts as naming student1, even though
            // "student10" starts with "student1", so the status stays 64 and the black view stays
            // hidden.
            teacher.say(ClassroomTest.ROOM, ClassroomDevice.order("101", "cs", "72", "roomid", ROOM_A, "u", "student10,student2"));
            assertNull(teacher.next("nothing", 1500));
            assertEquals(64, controller.getOrderStatusCode());
            View black = HKEPEbookApp.HKEPEbookAppInstance.mBlackView;
            assertEquals(View.GONE, black.getVisibility());
            teacher.say(ClassroomTest.ROOM, ClassroomDevice.order("101", "cs", "72", "roomid", ROOM_A, "u", "student2,student1"));
            assertNull(teacher.next("nothing", 1500));
            // With student1 in the list, cs 72 is applied and the black view appears.
            assertEquals(72, controller.getOrderStatusCode());
            assertEquals(View.VISIBLE, black.getVisibility());
            assertFalse(utils.stuExist(""));
        } finally {
            // Cleanup runs in reverse order of setup: the device leaves and disconnects, the app
            // is ended, then the base URL is cleared and both servers are stopped.
            if (teacher != null) {
                teacher.close();
            }
            ClassroomDevice.endProcess();
            AppUtil.SERVER_BASE = null;
            xmpp.stop();
            server.stop();
        }
    }

    private static JSONObject order(String c, String... keyValues) throws Exception {
        // Turns the order string into the JSONObject that processingMessage takes.
        return new JSONObject(ClassroomDevice.order(c, keyValues));
    }

    /** The messages the controller sent to the handlers since the last call. */
    private List<Message> drain() {
        // Runs the main looper for 50 ms first, so messages the controller posted are handled
        // before the list is copied and cleared.
        AppRunner.idle(50);
        List<Message> messages = new ArrayList<Message>(received);
        received.clear();
        return messages;
    }

    private List<Integer> whats() {
        List<Integer> whats = new ArrayList<Integer>();
        // Only the what codes, in the order the handler received the messages.
        for (Message m : drain()) {
            whats.add(m.what);
        }
        return whats;
    }
}
