/*
 * Exercises the reader's sidebar tabs (catalog, tools, teaching, uploaded, exercise and study
 * resources) and the share and share-status screens. Each test opens a book through
 * ReaderSupport.openBook against a new StandInServer. Most checks go through the static helpers at
 * the end, which SidebarRulesTest also uses: openTab expands the sidebar and picks a tab; tap and
 * click empty Robolectric's queue of started activities before acting, so the intent they return
 * is the one just caused; rowText, rowWithTitle, byText and tapItem find views by position, text
 * or enabled adapter item. setDisplayedViewIndex is zero-based, so index 1 is page 2.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmevia.view.FullScreenBrowser;
import com.google.gson.JsonObject;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.reader.ReaderSupport;
import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.priledor.sidebar.ResShareActivity;
import com.priledor.sidebar.ResSharedActivity;
import com.priledor.sidebar.share.ResTeachShareActivity;
import com.priledor.sidebar.share.ResTeachSharedActivity;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The reader's sidebar tabs and the screens that share a teaching resource. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SidebarTest {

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
    public void catalogTreeExpandsCollapsesAndJumpsToThePage() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        reader.findViewById(R.id.group_expand).performClick();
        AppRunner.idle(500);
        ListView tree = (ListView) reader.findViewById(R.id.group_catalog).findViewById(R.id.listview);
        // The tree starts with two top rows. The group_icon of the first opens it to three rows,
        // with a lesson second, and a second tap closes it back to two.
        assertEquals(2, tree.getCount());
        assertEquals("Unit 1 Spring", rowText(tree, 0));
        tree.getChildAt(0).findViewById(R.id.group_icon).performClick();
        AppRunner.idle(200);
        assertEquals(3, tree.getCount());
        assertEquals("Lesson 1 The Rainbow", rowText(tree, 1));
        tree.getChildAt(0).findViewById(R.id.group_icon).performClick();
        AppRunner.idle(200);
        assertEquals(2, tree.getCount());
        // A tap on the row itself, rather than its icon, moves the reader to position 2.
        tree.performItemClick(tree.getChildAt(1), 1, 1);
        AppRunner.idle(500);
        assertEquals(2, ReaderSupport.pdfView(reader).getMUPDFReaderView().getCurrentPosition());
    }

    @Test
    public void toolsOpenEachKindOfLink() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        openTab(reader, R.id.textview_tools);
        ListView tools = (ListView) reader.findViewById(R.id.group_tools).findViewById(R.id.listview);
        // Four tools, one per link kind: a local page, a web site carrying the token, another app,
        // and a PDF.
        assertEquals(4, tools.getCount());

        Intent local = tap(tools, 0); // Calculator: a page in the book folder
        assertEquals(FullScreenBrowser.class.getName(), local.getComponent().getClassName());
        assertTrue(local.getStringExtra("url").startsWith("file:///"));
        // The local tool opens in FullScreenBrowser from the book's own folder, with a memberinfo
        // parameter added to its URL.
        assertTrue(local.getStringExtra("url").contains("/CHI1A01.hkepbk/tools/calculator.html?memberinfo="));

        Intent web = tap(tools, 1); // Teacher site
        assertEquals(FullScreenBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.publisher.example/teacher?access_token=" + HKEPEbookApp.token, web.getStringExtra("url"));

        PackageInfo dictionary = new PackageInfo();
        dictionary.packageName = "com.example.dictionary";
        // The dictionary's package is installed in the shadow package manager first, so the app's
        // check finds the other app before it sends the custom-scheme VIEW intent.
        shadowOf(reader.getPackageManager()).installPackage(dictionary);
        Intent app = tap(tools, 2); // Dictionary: the other app
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("exampledict://open?book=CHI1A01&access_token=" + HKEPEbookApp.token, app.getDataString());

        Intent pdf = tap(tools, 3); // Times table: QuickOffice hands the PDF to a viewer
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("times_table.pdf"));
    }

    @Test
    public void teachingResourcesOfThePageOpenByKind() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        openTab(reader, R.id.textview_teach);
        ListView list = (ListView) reader.findViewById(R.id.group_resteach).findViewById(R.id.pulltolistview);
        assertEquals(4, list.getCount()); // refresh and empty headers, the group row, one resource
        assertEquals("Teaching notes", rowText(list, 3));
        Intent pdf = tap(list, 3);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("res/notes_p1.pdf"));

        // Index 1 is page 2, whose teach list has one more row: the video is now at row 3.
        ReaderSupport.pdfView(reader).getMUPDFReaderView().setDisplayedViewIndex(1);
        AppRunner.idle(500);
        assertEquals(5, list.getCount());
        assertEquals("Online lesson video", rowText(list, 3));
        Intent web = tap(list, 3);
        // A web resource opens in WebViewActivity with the current token added as access_token.
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://media.publisher.example/lesson/CHI1A01-2.html?access_token=" + HKEPEbookApp.token,
                web.getStringExtra("url"));
    }

    @Test
    public void uploadedResourceOpensAndIsDeleted() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        ReaderSupport.pdfView(reader).getMUPDFReaderView().setDisplayedViewIndex(1);
        openTab(reader, R.id.textview_upload);
        ListView list = (ListView) reader.findViewById(R.id.group_resupload).findViewById(R.id.pulltolistview);
        // Page 2's upload tab has the three fixed rows plus R1002, and opening it adds the n
        // parameter with the file name, then the token.
        assertEquals(4, list.getCount());
        assertEquals("Rainbow worksheet", rowText(list, 3));
        Intent open = click(list.getChildAt(3));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://files.publisher.example/res/R1002/rainbow_worksheet.pdf?n=R1002_rainbow_worksheet.pdf"
                + "&access_token=" + HKEPEbookApp.token, open.getDataString());

        list.getChildAt(3).findViewById(R.id.view_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        // After the delete is confirmed, the server has no resources left on page 2 and the list
        // drops to its two header rows.
        AppRunner.follow(reader, 2500);
        assertTrue(server.getResourceIds("CHI1A01", "2").isEmpty());
        assertEquals(2, list.getCount());
    }

    @Test
    public void exerciseOfThePageShowsInTheWebView() {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", "CHI1A01");
        openTab(reader, R.id.textview_exercise);
        ViewGroup frame = (ViewGroup) reader.findViewById(R.id.group_resexercise).findViewById(R.id.group_webview);
        assertEquals(1, frame.getChildCount());
        WebView page = (WebView) frame.getChildAt(0);
        // The pattern accepts zh or en because the exercise file chosen follows the app language;
        // the URL is also the failure message.
        assertTrue(shadowOf(page).getLastLoadedUrl(),
                shadowOf(page).getLastLoadedUrl().matches("file:///.*/CHI1A01\\.hkepbk/exercise/ex1_(zh|en)\\.html"));

        ReaderSupport.pdfView(reader).getMUPDFReaderView().setDisplayedViewIndex(1); // page 2 has no exercise
        AppRunner.idle(500);
        // Page 2 has no exercise, so the web view is removed from the frame rather than left
        // showing page 1's.
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void studyResourceDownloadsOpensAndReportsUse() {
        Activity reader = ReaderSupport.openBook("student1", "student1pw", "CHI1A01");
        // The message hint shows as soon as the student opens the book, before anything is read.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.v_message_hint).getVisibility());
        openTab(reader, R.id.textview_study);
        ListView list = (ListView) reader.findViewById(R.id.group_resstudy).findViewById(R.id.pulltolistview);
        assertEquals(5, list.getCount()); // two headers, the group row, R1001 and R1002
        View row = rowWithTitle(list, "Rainbow worksheet");
        // Until opened, the worksheet row is marked sider_learn_unread.
        assertEquals(reader.getString(R.string.sider_learn_unread), ((TextView) row.findViewById(R.id.tv_tips)).getText());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        row.performClick();
        Intent open = null;
        // Polls up to 10 s in 100 ms steps, since the file may be fetched before the viewer is
        // started.
        for (int i = 0; i < 100 && open == null; i++) {
            AppRunner.idle(100);
            open = app.getNextStartedActivity();
        }
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().endsWith("R1002_rainbow_worksheet.pdf"));
        AppRunner.follow(reader, 2500);
        // After the follow, the server has the read mark and exactly one usage count for Student1.
        assertTrue(server.isResourceRead("R1002", "Student1"));
        assertEquals(1, server.getUsageCount("R1002", "Student1"));
        // The row is looked up again because the list may have re-created its views; its tip is
        // now blank.
        row = rowWithTitle(list, "Rainbow worksheet");
        assertEquals("", ((TextView) row.findViewById(R.id.tv_tips)).getText().toString().trim());
    }

    @Test
    public void shareAResourceWithAGroupFromItsShareIcon() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        ReaderSupport.pdfView(reader).getMUPDFReaderView().setDisplayedViewIndex(1);
        openTab(reader, R.id.textview_teach);
        ListView list = (ListView) reader.findViewById(R.id.group_resteach).findViewById(R.id.pulltolistview);
        // The share icon of an unshared resource asks for ResShareActivity; the test launches it
        // with that intent itself.
        Intent start = click(rowWithTitle(list, "Online lesson video").findViewById(R.id.group_share));
        assertEquals(ResShareActivity.class.getName(), start.getComponent().getClassName());
        Activity share = AppRunner.launch(ResShareActivity.class, start);
        assertEquals("Online lesson video", ((TextView) share.findViewById(R.id.textview_resname)).getText().toString());

        ListView groups = (ListView) share.findViewById(R.id.listview_group);
        // Only the two top-level groups are listed at first; picking one fills the sub-group list,
        // and picking a sub-group loads its students.
        assertEquals(2, groups.getCount()); // the top-level groups
        groups.getChildAt(0).performClick(); // Reading Group: its sub-groups
        AppRunner.idle(300);
        ListView subGroups = (ListView) share.findViewById(R.id.listview_sgroup);
        assertEquals(1, subGroups.getCount());
        subGroups.getChildAt(0).performClick(); // Reading Group 1A: its students
        AppRunner.follow(share, 1500);
        share.findViewById(R.id.group_check).performClick(); // select all
        byText(share, R.string.la_share).performClick();
        AppRunner.follow(share, 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        AppRunner.idle(200);
        // Confirming the final dialog closes the share screen.
        assertTrue(share.isFinishing());

        List<String> ids = server.getResourceIds("CHI1A01", "2");
        // Page 2 now holds R1002 and the new shared record, which comes second and goes only to
        // Student1.
        assertEquals(2, ids.size()); // R1002 and the shared lesson video
        assertEquals("[Student1]", server.getSharedMembers(ids.get(1)).toString());
        AppRunner.follow(reader, 2500); // the sidebar reloads the server's map
        start = click(rowWithTitle(list, "Online lesson video").findViewById(R.id.group_share));
        // After the sidebar reloads, the same icon opens ResSharedActivity, the status screen for
        // a resource that is already shared.
        assertEquals(ResSharedActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void shareStatusCountsReadsSharesAgainAndCancels() {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        openTab(reader, R.id.textview_teach);
        ListView list = (ListView) reader.findViewById(R.id.group_resteach).findViewById(R.id.pulltolistview);
        Intent start = click(rowWithTitle(list, "Teaching notes").findViewById(R.id.group_share));
        Activity status = AppRunner.launch(ResSharedActivity.class, start);
        assertEquals("Teaching notes", ((TextView) status.findViewById(R.id.title)).getText().toString());
        ViewGroup students = (ViewGroup) status.findViewById(R.id.resource_shared_student_layout);
        // Teaching notes starts shared with two students and no teachers, so tv_teacher is hidden.
        assertEquals(2, students.getChildCount()); // Student1, and Student2 who has read it
        assertEquals(View.GONE, status.findViewById(R.id.tv_teacher).getVisibility());
        assertEquals("Read: 1/2", ((TextView) status.findViewById(R.id.readNum)).getText().toString());
        // One reader out of two recipients gives 1/2, and 1 / 2 = 50.0% usage.
        assertEquals("Usage: 50.0%", ((TextView) status.findViewById(R.id.useNum)).getText().toString());

        status.findViewById(R.id.btn_res_share).performClick(); // share again
        Activity share = AppRunner.follow(status, 1500);
        ((ListView) share.findViewById(R.id.listview_class)).getChildAt(1).performClick(); // 1B
        AppRunner.follow(share, 1500);
        tapItem((AbsListView) share.findViewById(R.id.group_member_gridView), 0); // Student3
        byText(share, R.string.la_share).performClick();
        AppRunner.follow(share, 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        // Robolectric does not pass results between activities, so the share screen's result is
        // handed to the status screen, which then reloads to three students.
        shadowOf(status).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), null);
        AppRunner.follow(status, 2500);
        assertEquals(3, students.getChildCount());

        status.findViewById(R.id.tv_cancel_shared).performClick(); // cancel the share
        AppRunner.follow(status, 1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        AppRunner.idle(200);
        assertTrue(status.isFinishing());
        // Cancelling removes every recipient of R1001 on the server and closes the status screen.
        assertTrue(server.getSharedMembers("R1001").isEmpty());
    }

    @Test
    public void olderShareScreensShareWithAStudentAndListTheShare() {
        AppRunner.login("teacher1", "teacher1pw");
        Intent intent = new Intent();
        intent.putExtra("ebook", AppUtil.encodeToJson(book("CHI1A01")));
        // The older screens take the resource code inside resObj and its name as
        // ebookresourcename.
        intent.putExtra("resObj", "{\"resourcecode\":\"R1001\"}");
        intent.putExtra("ebookresourcename", "Teaching notes");
        intent.putExtra("pageNum", "1");
        Activity shared = AppRunner.launch(ResTeachSharedActivity.class, intent);
        ViewGroup students = (ViewGroup) shared.findViewById(R.id.resource_shared_student_layout);
        assertEquals(0, students.getChildCount());

        shared.findViewById(R.id.btn_res_share).performClick();
        Activity share = AppRunner.follow(shared, 1500);
        assertEquals(ResTeachShareActivity.class, share.getClass());
        ListView classes = (ListView) share.findViewById(R.id.listview_class);
        classes.getChildAt(0).performClick(); // 1A
        AppRunner.follow(share, 1500);
        AbsListView grid = (AbsListView) share.findViewById(R.id.group_member_gridView);
        tapItem(grid, 1); // Student2
        byText(share, R.string.la_share).performClick();
        AppRunner.follow(share, 1500);

        List<JsonObject> records = server.getShareRecords();
        assertEquals(1, records.size());
        assertEquals("Student2", records.get(0).get("members").getAsString());
        // The older screen posts one record per share, with members as a single string and the
        // member type.
        assertEquals("student", records.get(0).get("membertype").getAsString());
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        AppRunner.idle(200);
        // Confirming closes the share screen and the status screen that opened it.
        assertTrue(share.isFinishing() && shared.isFinishing()); // both close together

        shared = AppRunner.launch(ResTeachSharedActivity.class, intent);
        students = (ViewGroup) shared.findViewById(R.id.resource_shared_student_layout);
        assertEquals(1, students.getChildCount());
        // Student2 had already read the notes, so the reopened status shows one student and 1/1
        // read.
        assertEquals("Read: 1/1", ((TextView) shared.findViewById(R.id.readNum)).getText().toString()); // Student2 has read it
    }

    /** Opens the sidebar and its tab. */
    static void openTab(Activity reader, int tabId) {
        // The sidebar must be expanded before its tab views can be clicked; the pauses let each
        // step settle.
        reader.findViewById(R.id.group_expand).performClick();
        AppRunner.idle(300);
        reader.findViewById(tabId).performClick();
        AppRunner.idle(500);
    }

    /** Taps a row and returns the activity the app asked Android to start. */
    static Intent tap(AbsListView list, int position) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of earlier starts, so the next entry after the tap is the one this tap
        // caused.
        while (app.getNextStartedActivity() != null) {
            // earlier starts
        }
        // The child index is the position minus the first visible position, so the row must be on
        // screen, or getChildAt returns null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppRunner.idle(300);
        Intent next = app.getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started");
        return next;
    }

    /** Clicks a view and returns the activity the app asked Android to start. */
    static Intent click(View view) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // earlier starts
        }
        view.performClick();
        AppRunner.idle(300);
        Intent next = app.getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started");
        return next;
    }

    static String rowText(ListView list, int position) {
        // Works only for laid-out rows, and every row read must have a textview_name.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.textview_name)).getText().toString();
    }

    /**
     * Searches only laid-out children; rows without a textview_name, such as headers, are skipped
     * by the null check.
     */
    static View rowWithTitle(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_name);
            if (name != null && title.contentEquals(name.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    static EBookBean book(String code) {
        // Reads the book list DataLoader holds, so a login or openBook must have loaded the books
        // first.
        for (EBookBean b : DataLoader.getInstance().getEBookList()) {
            if (b.ebookcode.equals(code)) return b;
        }
        throw new AssertionError("no book " + code);
    }

    /** The view showing the string (a button without an id). */
    static View byText(Activity activity, int stringId) {
        // Searches the whole window from the decor view, because the button has no id to look up.
        View v = byText(activity.getWindow().getDecorView(), activity.getString(stringId));
        if (v == null) throw new AssertionError("no view " + activity.getString(stringId));
        return v;
    }

    private static View byText(View v, String text) {
        // Depth-first in child order: the first shown TextView whose text matches wins, so hidden
        // copies of the same text are passed over.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the index-th item of a list or grid (header cells are not enabled). */
    static void tapItem(AdapterView<? extends ListAdapter> view, int index) {
        for (int p = 0; p < view.getAdapter().getCount(); p++) {
            if (!view.getAdapter().isEnabled(p)) continue;
            if (index-- == 0) {
                // As in tap, the item must be on screen for getChildAt to return its view.
                View child = view.getChildAt(p - view.getFirstVisiblePosition());
                view.performItemClick(child, p, view.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError("no item");
    }
}
