/*
 * Checks the rules behind the reader's sidebar and the share screen: double-page mode merging two
 * pages' resources, what a student is shown, the catalog lock set by a class room, and how member
 * selection holds across taps, select-all, the grid/list switch and the student/teacher tabs. Each
 * test runs against a new StandInServer and opens screens through ReaderSupport.openBook or
 * AppRunner. It uses SidebarTest's static helpers for tabs, row text and item taps. Unlike the
 * login and session tests, the setup does not call resetUserInfo.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.MucBean;
import com.priledor.sidebar.ResShareActivity;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the sidebar and the share screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SidebarRulesTest {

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
    }

    @Test
    public void doublePageJoinsTheRightHandPageAndDropsRepeatedResources() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        // Double-page mode makes the teach tab list pages 1 and 2 together.
        reader.findViewById(R.id.group_double_page).performClick();
        AppRunner.idle(500);
        SidebarTest.openTab(reader, R.id.textview_teach);
        ListView list = (ListView) reader.findViewById(R.id.group_resteach).findViewById(R.id.pulltolistview);
        // pages 1 and 2: the notes (on both pages) once, and the lesson video
        assertEquals(5, list.getCount());
        // titles starts at row 3 to skip the fixed rows.
        assertEquals("[Online lesson video, Teaching notes]", titles(list, 3).toString());
    }

    @Test
    public void aStudentGetsTheStudentToolsAndResourcesForAndroid() {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", "CHI1A01");
        SidebarTest.openTab(reader, R.id.textview_tools);
        ListView tools = (ListView) reader.findViewById(R.id.group_tools).findViewById(R.id.listview);
        // no teacher site (use_in T) and no iPad tool (platform iOS)
        assertEquals("[計算機, 學生園地, 字典, 乘數表]", titles(tools, 0).toString()); // names in the app language
        reader.findViewById(R.id.textview_teach).performClick();
        AppRunner.idle(300);
        ListView teach = (ListView) reader.findViewById(R.id.group_resteach).findViewById(R.id.pulltolistview);
        // A student's teach tab, read past the three fixed rows, lists only the reading sheet.
        assertEquals("[Reading sheet]", titles(teach, 3).toString());
    }

    @Test
    public void catalogIsRefusedForAStudentInALockedClass() throws Exception {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", "CHI1A01");
        // the teacher's lock, as the class room's description sets it: full control on this book
        InteractionControler classroom = InteractionControler.getInstance();
        // The InteractionControler singleton's fields are set by hand, and its private room map is
        // reached by reflection, so the reader sees a student in a room whose book is this one,
        // with status code 3 on the controller.
        classroom.mUserType = "student";
        classroom.mRoomJID = "sch01_1a@conference.example";
        MucBean room = new MucBean();
        room.bid = "CHI1A01";
        Field rooms = InteractionControler.class.getDeclaredField("mMucMap");
        rooms.setAccessible(true);
        ((Map<String, MucBean>) rooms.get(classroom)).put(classroom.mRoomJID, room);
        classroom.mOrderStatusCode = 3;

        reader.findViewById(R.id.group_expand).performClick();
        AppRunner.idle(300);
        ListView tree = (ListView) reader.findViewById(R.id.group_catalog).findViewById(R.id.listview);
        // For a teacher this tap jumps to page position 2 (see SidebarTest); staying at position 0
        // shows that the lock refused it.
        tree.performItemClick(tree.getChildAt(1), 1, 1);
        AppRunner.idle(300);
        assertEquals(0, ReaderSupport.pdfView(reader).getMUPDFReaderView().getCurrentPosition());
    }

    @Test
    public void memberSelectionTogglesSelectsAllAndKeepsToTheOpenTab() {
        AppRunner.login("teacher1", "teacher1pw");
        Intent intent = new Intent();
        // The share screen is launched directly with the extras it reads; resObj is an empty
        // object, so sharing adds a new resource record rather than reusing R1001.
        intent.putExtra("ebook", AppUtil.encodeToJson(SidebarTest.book("CHI1A01")));
        intent.putExtra("resObj", "{}");
        intent.putExtra("pageNum", "1");
        intent.putExtra("title", "Reading sheet");
        intent.putExtra("resource_path", "ebookfile://CHI1A01/page/1/file/res%2Fsheet_p1.html");
        Activity share = AppRunner.launch(ResShareActivity.class, intent);
        ((ListView) share.findViewById(R.id.listview_class)).getChildAt(0).performClick(); // 1A
        AppRunner.follow(share, 1500);
        AbsListView grid = (AbsListView) share.findViewById(R.id.group_member_gridView);
        SidebarTest.tapItem(grid, 0);
        // Two taps on the same cell cancel out, so sharing with nobody selected must bring up the
        // selectmember_select_student message.
        SidebarTest.tapItem(grid, 0); // a second tap takes Student1 out again
        SidebarTest.byText(share, R.string.la_share).performClick();
        AppRunner.idle(300);
        assertEquals(share.getString(R.string.selectmember_select_student), AppRunner.dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        share.findViewById(R.id.group_check).performClick(); // all
        SidebarTest.tapItem(grid, 1); // all but Student2
        share.findViewById(R.id.view_changetype).performClick(); // the list holds the same selection
        // Tapping Student2 in the list puts them back, which only works if the list kept the
        // grid's selection, so the share goes to Student1 and Student2.
        SidebarTest.tapItem((AbsListView) share.findViewById(R.id.group_member_listview), 1);
        SidebarTest.byText(share, R.string.la_share).performClick();
        AppRunner.follow(share, 1500);
        // Page 1's ids come back in order, R1001 first, so index 1 is the record this share
        // created.
        String id = server.getResourceIds("CHI1A01", "1").get(1); // R1001, then the new one
        assertEquals("[Student1, Student2]", server.getSharedMembers(id).toString());

        // The screen is relaunched for a second share of the same resource. Student1 is picked on
        // the student tab and must stay picked after the switch to the teacher tab.
        share = AppRunner.launch(ResShareActivity.class, intent);
        ((ListView) share.findViewById(R.id.listview_class)).getChildAt(0).performClick();
        AppRunner.follow(share, 1500);
        SidebarTest.tapItem((AbsListView) share.findViewById(R.id.group_member_gridView), 0);
        share.findViewById(R.id.textview_teacher).performClick(); // Student1 stays on the other tab
        AppRunner.follow(share, 1500);
        AbsListView teachers = (AbsListView) share.findViewById(R.id.group_member_gridView);
        // The teacher grid's adapter is wrapped, so the wrapped adapter is counted: it holds one
        // teacher.
        assertEquals(1, ((WrapperListAdapter) teachers.getAdapter()).getWrappedAdapter().getCount());
        SidebarTest.tapItem(teachers, 0); // Teacher2, the other Chinese teacher
        SidebarTest.byText(share, R.string.la_share).performClick();
        AppRunner.follow(share, 1500);
        // The second share adds Teacher2 to the same record without dropping the two students.
        assertEquals("[Student1, Student2, Teacher2]", server.getSharedMembers(id).toString());
    }

    /**
     * Collects row text from position first to the end through SidebarTest.rowText, so every row
     * read must be laid out as a child.
     */
    private static List<String> titles(ListView list, int first) {
        List<String> titles = new ArrayList<String>();
        for (int i = first; i < list.getCount(); i++) {
            titles.add(SidebarTest.rowText(list, i));
        }
        return titles;
    }
}
