/*
 * Drives the app under Robolectric from its start through login to the home shelf, then checks the
 * shelf's features against a local HTTP server: grid and list views, pull to refresh, filters,
 * search, sorting, downloads, updates, opening books, deletion and cleanup, language, the info
 * menu and the signal lamps. Before each test the process state is reset, the server is started,
 * the app's base URL points at it, and the static chat host and port are redirected to loopback.
 * After each test they are restored. Tests act through clicks and synthetic touch events, then run
 * the main looper with AppRunner.idle or poll with waitFor until asynchronous work reaches the
 * expected state.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SubjectTypeHandler;
import com.lorrazo.hkep.home.SwipeListLayout;
import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.model.Configs;
import com.model.Defines;
import com.model.Loader;
import com.model.StatusType;
import com.priledor.BookChapterView;
import com.priledor.OpenfilreSignalLampView;
import com.priledor.VersionDialog;
import com.util.AppUtil;
import com.util.Utils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

/** The bookshelf's jobs, each from the app's start logged in on HomePageActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BookshelfTest {

    /**
     * Started anew before every test. Its methods also change what the app later fetches, such as
     * a book given to a user, an update time, or web reachability.
     */
    private StandInServer server;
    private String xmppHost;
    private int xmppPort;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        // From here on, the app's requests go to this test's server, whose URL changes each time
        // it is started.
        AppUtil.SERVER_BASE = server.baseUrl();
        xmppHost = XmppConnectionUtils.SERVER_HOST;
        xmppPort = XmppConnectionUtils.SERVER_PORT;
        // The chat connection is pointed at loopback and at a port that was free when picked and
        // is closed again, so connection checks fail unless a test opens a listening socket there.
        XmppConnectionUtils.SERVER_HOST = "127.0.0.1";
        XmppConnectionUtils.SERVER_PORT = closedPort();
    }

    @After
    public void stopServer() {
        // Cleared so no value from this test's stopped server remains in the static field.
        AppUtil.SERVER_BASE = null;
        XmppConnectionUtils.SERVER_HOST = xmppHost;
        XmppConnectionUtils.SERVER_PORT = xmppPort;
        // Stopped last, after the static fields no longer refer to it.
        server.stop();
    }

    @Test
    public void gridAndListSwitchAndPullToRefresh() {
        HomePageActivity home = home("student2", "student2pw");
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.gridview);
        // The grid's direct children are groups holding book cells (a cell's grandparent carries
        // its group's download-all button), so this counts groups, not books.
        assertEquals(2, grid.getChildCount());

        home.findViewById(R.id.textview_typechange).performClick();
        AppRunner.idle(100);
        ListView list = (ListView) home.findViewById(R.id.pulltolistview);
        assertTrue(list.isShown());
        assertFalse(grid.isShown());
        // The pull-to-refresh list counts its header rows in the adapter, so they are subtracted
        // to get the book rows.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // The new book exists only on the server until the shelf refreshes, which is why the count
        // is still 3 before the pull.
        server.giveBook("Student2", "MAT1AW1");
        pull(list);
        // The refresh is asynchronous: poll until the list's adapter reports 4 book rows.
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                ListView l = (ListView) a.findViewById(R.id.pulltolistview);
                return l.getAdapter().getCount() - l.getHeaderViewsCount() == 4;
            }
        });
        // List rows tag their button with "BTN_" plus the book's file URL, and grid cells use
        // "BCV_" plus the same URL.
        assertNotNull(list.findViewWithTag("BTN_" + fileUrl("MAT1AW1")));

        home.findViewById(R.id.textview_typechange).performClick();
        AppRunner.idle(100);
        assertTrue(grid.isShown());
        // One refresh updates both views: the grid gains a third group holding the new book.
        assertEquals(3, grid.getChildCount());
        assertNotNull(grid.findViewWithTag("BCV_" + fileUrl("MAT1AW1")));
    }

    @Test
    public void filterBySubjectAndTypeSearchByNameAndSortByColumn() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.gridview);
        assertEquals(3, grid.getChildCount());

        // pick finds the popup row by the code's index in SubjectTypeHandler's list and taps it,
        // leaving 2 groups. The label then shows the subject's display name, not its code.
        pick(home, R.id.group_subjectfilter, "MAT");
        assertEquals(2, grid.getChildCount());
        assertEquals("數學", text(home.findViewById(R.id.group_subjectfilter), R.id.textview_sort));
        // Type and subject filters combine: subject and type together leave one group, with the
        // single matching book.
        pick(home, R.id.group_typefilter, "WB");
        assertEquals(1, grid.getChildCount());
        assertNotNull(grid.findViewWithTag("BCV_" + fileUrl("MAT1AW1")));
        pick(home, R.id.group_typefilter, "All");
        // Both filters are set back to "All" before searching, so the search below works on all 3
        // groups.
        pick(home, R.id.group_subjectfilter, "All");
        assertEquals(3, grid.getChildCount());

        // Search matches the book's name as text is typed; no submit is needed, only a looper run.
        home.findViewById(R.id.group_search).performClick();
        assertTrue(home.findViewById(R.id.view_ebookfilter).isShown());
        ((EditText) home.findViewById(R.id.edittext_filter)).setText("作業");
        AppRunner.idle(100);
        assertEquals(1, grid.getChildCount());
        assertNotNull(grid.findViewWithTag("BCV_" + fileUrl("MAT1AW1")));
        // Cancelling clears the filter and brings back all 3 groups.
        home.findViewById(R.id.textview_cancel).performClick();
        AppRunner.idle(100);
        assertEquals(3, grid.getChildCount());

        home.findViewById(R.id.textview_typechange).performClick();
        AppRunner.idle(100);
        // The expected size order is computed from the zip bytes the server serves, so no size is
        // hard-coded. The comparator subtracts a's length from b's, giving descending order: for
        // lengths 200 (a) and 300 (b) it returns 100, so the 300-byte zip sorts first.
        String[] bySize = {"CHI1A01", "CHI1A02", "MAT1A01", "MAT1A02", "MAT1AW1"};
        Arrays.sort(bySize, new Comparator<String>() {
            public int compare(String a, String b) {
                return server.getBookZip(b).length - server.getBookZip(a).length;
            }
        });
        // The first tap on the size column gives the largest zip at the top.
        home.findViewById(R.id.rl_size).performClick();
        AppRunner.idle(100);
        assertEquals(Arrays.asList(bySize), rowCodes(home));
        home.findViewById(R.id.rl_size).performClick();
        AppRunner.idle(100);
        // Arrays.asList is backed by the array, so reversing it reverses bySize in place; the
        // second tap on the size column must give ascending size.
        Collections.reverse(Arrays.asList(bySize));
        assertEquals(Arrays.asList(bySize), rowCodes(home));
        // Sorting by the unit column is checked against a fixed order. rowCodes reads only the
        // list's attached child views, so all five rows must be laid out at once on the configured
        // screen.
        home.findViewById(R.id.rl_unit).performClick();
        AppRunner.idle(100);
        assertEquals(Arrays.asList("CHI1A02", "CHI1A01", "MAT1A02", "MAT1A01", "MAT1AW1"), rowCodes(home));
    }

    @Test
    public void downloadABookUnzipsItCachesItsPagesAndTheCellSaysRead() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        // Set before the tap so that it applies to this download.
        server.setBookRate(8000);
        final BookChapterView cell = cell(home, "CHI1A01");
        cell.findViewById(R.id.view_download).performClick();
        // Waits until the message group shows and the percentage has moved past 0%, so the checks
        // below run mid-download rather than after it.
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cell.findViewById(R.id.group_msg).isShown() && !"0%".equals(text(cell, R.id.textview_percent));
            }
        });
        assertTrue(cell.findViewById(R.id.group_progress).isShown());
        // The size text is compared with the app's own formatter applied to the served zip's
        // length, so rounding rules are not repeated here.
        assertEquals(Utils.getEbookSizeMb(server.getBookZip("CHI1A01").length), text(cell, R.id.textview_filesize));
        // Only the unit's suffix is checked, because the speed value depends on timing.
        assertTrue(text(cell, R.id.textview_speed).endsWith("B/s"));

        final BookChapterView cancelled = cell(home, "MAT1A01");
        cancelled.findViewById(R.id.view_download).performClick();
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cancelled.findViewById(R.id.group_progress).isShown();
            }
        });
        // Tapping the progress group cancels: the download button comes back, the loading message
        // hides, and Loader no longer reports the file URL as loading.
        cancelled.findViewById(R.id.group_progress).performClick();
        AppRunner.idle(200);
        assertTrue(cancelled.findViewById(R.id.view_download).isShown());
        assertFalse(cancelled.findViewById(R.id.group_loadmsg).isShown());
        assertFalse(Loader.getInstance().isLoading(home, fileUrl("MAT1A01")));

        // The first book was not cancelled and goes on to Read status in the background.
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cell.mStatusType == StatusType.StatusType_Read;
            }
        });
        assertEquals("3/4", text(cell, R.id.tv_unzip_progress));
        assertFalse(cell.findViewById(R.id.group_loadmsg).isShown());
        assertFalse(cell.findViewById(R.id.view_download).isShown());

        // The book folder is the cache folder for the code joined with Defines' folder name for
        // it, which ends in ".hkepbk".
        File book = bookDir(home, "CHI1A01");
        assertTrue(new File(book, "Book.pdf").isFile());
        // After unzipping, each page is cached as one image: 4 pages here.
        assertEquals(4, new File(book, "code_cache_img").list().length);
        // The handler's map records, per book code, the update time the server gave for the
        // downloaded edition; a later update is detected against it.
        assertEquals("2024-08-20 09:00:00", FileMsgHandler.getInstance().getFileMsgMap(home).get("CHI1A01"));
        // the zip is gone; the cancelled book left its part for a later resume
        assertEquals(1, zips(home).size());
        // The single leftover is the cancelled book's partial file, named with its code and
        // "__md5__". The finished book's zip was removed after unzipping.
        assertTrue(zips(home).get(0).startsWith("MAT1A01__md5__"));
        assertFalse(bookDir(home, "MAT1A01").exists());
    }

    @Test
    public void downloadAllLoadsEveryBookOfTheUnit() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        final BookChapterView first = cell(home, "MAT1A01");
        final BookChapterView second = cell(home, "MAT1A02");
        ((View) first.getParent().getParent()).findViewById(R.id.group_download).performClick();
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return first.mStatusType == StatusType.StatusType_Read && second.mStatusType == StatusType.StatusType_Read;
            }
        });
        assertTrue(new File(bookDir(home, "MAT1A01"), "Book.pdf").isFile());
        assertTrue(new File(bookDir(home, "MAT1A02"), "Book.pdf").isFile());
        // A book from another group is untouched: it keeps its download status and gets no folder.
        assertEquals(StatusType.StatusType_DownLoad, cell(home, "CHI1A01").mStatusType);
        assertFalse(bookDir(home, "CHI1A01").exists());
    }

    @Test
    public void anOutdatedBookShowsUpdateAndLoadsTheNewEdition() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        final BookChapterView cell = cell(home, "CHI1A01");
        cell.findViewById(R.id.view_download).performClick();
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cell.mStatusType == StatusType.StatusType_Read;
            }
        });

        // A newer update time on the server than the one recorded locally, seen after the pull
        // below, marks the book as outdated.
        server.setBookUpdateTime("CHI1A01", "2024-09-01 08:00:00");
        pull(home.findViewById(R.id.gridview));
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                // The cell is looked up again on each poll instead of reusing `cell`, so the check
                // still works if the refresh has rebuilt the view.
                return cell(a, "CHI1A01").mStatusType == StatusType.StatusType_Update;
            }
        });
        ImageView load = (ImageView) cell(home, "CHI1A01").findViewById(R.id.view_download);
        assertTrue(load.isShown());
        // The shadow tells which drawable resource the image was built from: the update icon, not
        // the download one.
        assertEquals(R.drawable.bs_update, shadowOf(load.getDrawable()).getCreatedFromResId());

        // On an outdated book the same button opens a dialog naming the module and the update's
        // details, before anything is loaded.
        load.performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("第一單元 春天", text(update.getWindow().getDecorView(), R.id.textview_modulename));
        assertEquals("First edition", text(update.getWindow().getDecorView(), R.id.textview_updatedetail));
        // Confirming closes the dialog first. The new edition then downloads, and the poll waits
        // both for the map to record the new time and for the cell to return to Read.
        update.findViewById(R.id.textview_download).performClick();
        assertFalse(update.isShowing());
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return "2024-09-01 08:00:00".equals(FileMsgHandler.getInstance().getFileMsgMap(a).get("CHI1A01"))
                        && cell(a, "CHI1A01").mStatusType == StatusType.StatusType_Read;
            }
        });
        assertFalse(load.isShown());
    }

    @Test
    public void aReadCellOrRowOpensTheBookAndTheLastReadBookReopens() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        final BookChapterView cell = cell(home, "CHI1A01");
        cell.findViewById(R.id.view_download).performClick();
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cell.mStatusType == StatusType.StatusType_Read;
            }
        });
        String pdf = new File(bookDir(home, "CHI1A01"), "Book.pdf").getPath();

        // Tapping a book that is not downloaded starts nothing: assertOpened below demands exactly
        // one started activity, which must be the downloaded book's.
        cell(home, "MAT1A01").performClick();
        cell.performClick();
        assertOpened(pdf);

        home.findViewById(R.id.textview_typechange).performClick();
        AppRunner.idle(100);
        // The list rows behave like the grid cells: only the downloaded row opens the reader.
        row(home, "MAT1A01").findViewById(R.id.rl_book_item).performClick();
        row(home, "CHI1A01").findViewById(R.id.rl_book_item).performClick();
        assertOpened(pdf);

        // the app is started again: closing the shelf's message reopens the book
        home("teacher1", "teacher1pw");
        AppRunner.idle(300);
        assertOpened(pdf);
    }

    @Test
    public void swipeARowToDeleteItsBookAndCleanUpTheFolders() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        // A single book and a whole group are loaded at the same time, so three books end up on
        // the device.
        cell(home, "CHI1A01").findViewById(R.id.view_download).performClick();
        ((View) cell(home, "MAT1A01").getParent().getParent()).findViewById(R.id.group_download).performClick();
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return cell(a, "CHI1A01").mStatusType == StatusType.StatusType_Read
                        && cell(a, "MAT1A01").mStatusType == StatusType.StatusType_Read
                        && cell(a, "MAT1A02").mStatusType == StatusType.StatusType_Read;
            }
        });
        File books = bookDir(home, "CHI1A01").getParentFile();
        // Book folders sit next to each other in one parent folder, named by code plus ".hkepbk".
        assertTrue(new File(books, "CHI1A01.hkepbk/Book.pdf").isFile());

        home.findViewById(R.id.textview_typechange).performClick();
        AppRunner.idle(100);
        ListView list = (ListView) home.findViewById(R.id.pulltolistview);
        // A drag to the left on the row opens it to show its delete view.
        swipeLeft(list, row(home, "CHI1A01"));
        SwipeListLayout swiped = (SwipeListLayout) row(home, "CHI1A01").findViewById(R.id.sll_main);
        assertEquals(SwipeListLayout.Status.Open, swiped.getStatus());
        swiped.findViewById(R.id.v_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete 第一單元 春天 from this device?", text(confirm.getWindow().getDecorView(), R.id.textview_content));
        // Confirming deletes the folder and the book's entry in the update-time map, and shows the
        // success toast.
        confirm.findViewById(R.id.textview_confirm).performClick();
        AppRunner.idle(200);
        assertEquals(home.getString(R.string.ebook_delete_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(books, "CHI1A01.hkepbk").exists());
        assertFalse(FileMsgHandler.getInstance().getFileMsgMap(home).containsKey("CHI1A01"));
        final SwipeListLayout closing = swiped;
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                // the row slides shut frame by frame as the list is drawn
                a.findViewById(R.id.pulltolistview).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                return closing.getStatus() == SwipeListLayout.Status.Close;
            }
        });
        // Once the row has closed, it shows the download button again.
        assertTrue(row(home, "CHI1A01").findViewById(R.id.view_download).isShown());
        assertTrue(new File(books, "MAT1A01.hkepbk").exists());

        // Row 0 of the clean-up menu deletes all books. Deleting shows progressBar1, so the wait
        // ends when it hides.
        cleanUp(home, 0, R.string.ebook_delete_all);
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return !a.findViewById(R.id.progressBar1).isShown();
            }
        });
        assertFalse(new File(books, "MAT1A01.hkepbk").exists());
        assertTrue(row(home, "MAT1A01").findViewById(R.id.view_download).isShown());

        // this device has no SD card: that question deletes nothing
        File internal = CacheHandler.getInstance().getCacheDir(home);
        // Row 2 asks about the SD card and row 1 about the phone. Only the phone question removes
        // the internal cache folder.
        cleanUp(home, 2, R.string.ebook_delete_sd);
        assertTrue(internal.isDirectory());
        cleanUp(home, 1, R.string.ebook_delete_phone);
        assertFalse(internal.exists());
    }

    @Test
    public void theLanguageButtonSwitchesWhatTheShelfShows() {
        HomePageActivity home = home("teacher1", "teacher1pw");
        // The subject filter is set first, so the checks below show it surviving both language
        // switches.
        pick(home, R.id.group_subjectfilter, "MAT");
        assertEquals("陳大文", text(home.getWindow().getDecorView(), R.id.textview_username));
        assertEquals("數學", text(home.findViewById(R.id.group_subjectfilter), R.id.textview_sort));

        language(home, 1);
        // Row 1 changes the resources' locale to English, and the user's name, school and subject
        // label are shown in English.
        assertEquals(Locale.ENGLISH, home.getResources().getConfiguration().locale);
        assertEquals("Chan Tai Man", text(home.getWindow().getDecorView(), R.id.textview_username));
        assertEquals("Ming Tak Primary School", text(home.getWindow().getDecorView(), R.id.textview_school));
        assertEquals("Mathematics", text(home.findViewById(R.id.group_subjectfilter), R.id.textview_sort));
        // The filter still applies after the switch: 2 groups, as before.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.gridview)).getChildCount());

        language(home, 0);
        // Row 0 sets the Traditional Chinese locale used for Taiwan, and the texts switch back.
        assertEquals(Locale.TAIWAN, home.getResources().getConfiguration().locale);
        assertEquals("明德小學", text(home.getWindow().getDecorView(), R.id.textview_school));
        assertEquals("數學", text(home.findViewById(R.id.group_subjectfilter), R.id.textview_sort));
    }

    @Test
    public void theInfoMenuOpensItsPdfsPagesVersionCheckAndEpas() throws Exception {
        final HomePageActivity home = home("teacher1", "teacher1pw");
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // About: the PDF is downloaded and handed to a PDF viewer
        info(home, 0);
        // The viewer intent is only started once the PDF has been downloaded, so nextStarted polls
        // for it.
        Intent viewer = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(CacheHandler.getInstance().getExtraBookDirs(home), "about_iReader_c.pdf");
        assertTrue(viewer.getData().toString().endsWith("/about_iReader_c.pdf"));
        // The file's first four bytes are read as ASCII and must be the PDF signature, so a real
        // PDF was saved, not an error page.
        assertEquals("%PDF", new String(Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 4), "US-ASCII"));
        // Counts dialogs that contain the progress text view: the first request showed one
        // download progress box.
        assertEquals(1, progressDialogs());
        // asked again, the server answers "not modified" and the copy on the device is opened
        info(home, 0);
        // The second request reuses the same file URI and opens no new progress box, so the count
        // stays at 1.
        assertEquals(viewer.getData(), nextStarted(home).getData());
        assertEquals(1, progressDialogs());

        // Row 1 checks the version. The dialog appears after a server reply, so the poll waits for
        // a VersionDialog to be the latest dialog.
        info(home, 1);
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                return ShadowDialog.getLatestDialog() instanceof VersionDialog;
            }
        });
        assertEquals("Version: 1.0.0\nDate: 2024-08-20\n首個版本。",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_msg));

        info(home, 6);
        // Rows 6 and 7 open WebViewActivity with a "url" extra. Row 6's URL carries the app's
        // current token as the access token.
        Intent pin = app.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("https://member.publisher.example/web/profile/add_pin?access_token=" + HKEPEbookApp.token, pin.getStringExtra("url"));
        info(home, 7);
        assertEquals("http://www.publisher.example/_v3/index.php?target=home&lang=tc", app.getNextStartedActivity().getStringExtra("url"));

        // The EPAS button starts registration for a result, and the request code is checked as it
        // stands.
        home.findViewById(R.id.group_epas).performClick();
        ShadowActivity.IntentForResult epas = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EpasRegisterActivity.class.getName(), epas.intent.getComponent().getClassName());
        assertEquals(10002, epas.requestCode);
    }

    @Test
    public void theSignalLampsFollowTheAppsConnectionChecks() throws Exception {
        HomePageActivity home = home("teacher1", "teacher1pw");
        int closed = XmppConnectionUtils.SERVER_PORT;
        // a chat port that takes connections, so the check measures one
        ServerSocket chat = new ServerSocket(0);
        XmppConnectionUtils.SERVER_PORT = chat.getLocalPort();
        View shelfLamp = ((ViewGroup) home.findViewById(R.id.openfiresignallamp)).getChildAt(0);
        // the classroom screen's lamp, on the same broadcasts
        View roomLamp = new OpenfilreSignalLampView(home).getChildAt(0);

        nextCheck(home);
        // the lamps show the latest check
        long interval = -1;
        // Every broadcast so far is scanned. Intents without the extra keep the previous value as
        // the default, so the last interval sent wins.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            interval = sent.getLongExtra("interval", interval);
        }
        assertTrue(interval >= 0 && interval <= 800);
        // the levels the shelf asked the server for (stubs/server/data/network.json): 5 up to 100 ms, 4 up to 300, 3 up to 800
        int lit = interval <= 100 ? R.drawable.tb_signal_05 : interval <= 300 ? R.drawable.tb_signal_04 : R.drawable.tb_signal_03;
        assertEquals(lit, shadowOf(shelfLamp.getBackground()).getCreatedFromResId());
        assertEquals(lit, shadowOf(roomLamp.getBackground()).getCreatedFromResId());
        // a slower connection, 801 to 1500 ms, is level 2
        home.sendBroadcast(new Intent("BROADCAST_CHECK_OPENFIRE").putExtra("interval", 1000L));
        AppRunner.idle(100);
        assertEquals(R.drawable.tb_signal_02, shadowOf(shelfLamp.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tb_signal_02, shadowOf(roomLamp.getBackground()).getCreatedFromResId());

        // the chat server can't be reached: the check says down with 100000
        XmppConnectionUtils.SERVER_PORT = closed;
        chat.close();
        nextCheck(home, 100000L);
        assertEquals(R.drawable.tb_signal_dim, shadowOf(shelfLamp.getBackground()).getCreatedFromResId());

        // the outside web is down: the check says so with 100000
        server.setWebReachable(false);
        // With the outside web unreachable too, the check again reports 100000, the shared setting
        // drops to 0, and both lamps dim.
        nextCheck(home, 100000L);
        assertEquals(0, Configs.signalLamp);
        assertEquals(R.drawable.tb_signal_dim, shadowOf(shelfLamp.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tb_signal_dim, shadowOf(roomLamp.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theSignalLampsStopInTheBackgroundAfterTheShelfWasCoveredInFront() {
        // the screens started and not yet stopped: the system stops them all when the app goes to the background
        final List<Activity> shown = new ArrayList<Activity>();
        // Registered before login, so every screen from the app's start onward is tracked.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { shown.add(a); }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { shown.remove(a); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        HomePageActivity home = home("teacher1", "teacher1pw");
        // Read after login, since the application's static instance and its lamp loop are checked
        // as the shelf leaves them.
        HKEPEbookApp app = HKEPEbookApp.HKEPEbookAppInstance;
        assertTrue(app.isAppFront);
        assertTrue(app.signalLampUtil.isLoopSignalLamp);

        // a system dialog over the shelf pauses it without stopping it
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pause followed by resume is the dialog case. The flags are checked only after the full
        // stop below.
        in.callActivityOnPause(home);
        in.callActivityOnResume(home);
        // the home button
        for (Activity a : new ArrayList<Activity>(shown)) {
            in.callActivityOnPause(a);
            in.callActivityOnStop(a);
        }
        assertFalse(app.isAppFront);
        assertFalse(app.signalLampUtil.isLoopSignalLamp);
    }

    //==================== helpers

    /** Waits for the next check the app's signal lamp thread broadcasts (every 10 s), of any interval. */
    static Intent nextCheck(HomePageActivity home) {
        // A negative interval means any interval matches.
        return nextCheck(home, -1);
    }

    /** Waits for a check with this interval. */
    static Intent nextCheck(HomePageActivity home, final long interval) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Only broadcasts sent after this call count, so an older check already in the list is
        // never returned.
        final int seen = app.getBroadcastIntents().size();
        // A one-element array lets the anonymous Check store the intent it finds.
        final Intent[] check = new Intent[1];
        // 25 s covers more than two of the 10-second check periods, so one check is always due
        // within the wait.
        waitFor(home, 25000, new Check() {
            public boolean ok(Activity a) {
                List<Intent> sent = app.getBroadcastIntents();
                // The loop stops at the first match, because check[0] is no longer null.
                for (int i = seen; i < sent.size() && check[0] == null; i++) {
                    if (sent.get(i).hasExtra("interval") && (interval < 0 || sent.get(i).getLongExtra("interval", -1) == interval)) {
                        check[0] = sent.get(i);
                    }
                }
                return check[0] != null;
            }
        });
        // Lets the receivers update the lamps before the caller asserts on them.
        AppRunner.idle(200);
        assertEquals("BROADCAST_CHECK_OPENFIRE", check[0].getAction());
        return check[0];
    }

    /** The info button's menu, by row. */
    static void info(HomePageActivity home, int position) {
        // The menu is a popup window. The row view is built through the adapter and passed in with
        // its position as the id, so no layout pass is needed.
        home.findViewById(R.id.group_notify).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        assertFalse(popup.isShowing());
    }

    /** Waits for the next activity the app asks for. */
    static Intent nextStarted(HomePageActivity home) {
        final Intent[] next = new Intent[1];
        waitFor(home, new Check() {
            public boolean ok(Activity a) {
                // getNextStartedActivity takes the intent off the shadow's queue, so a found
                // intent is not returned again.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Download progress boxes shown so far. */
    static int progressDialogs() {
        int n = 0;
        // ShadowDialog keeps every dialog shown so far in the test, including dismissed ones, so
        // the count is cumulative.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.textview_progress) != null) n++;
        }
        return n;
    }

    /** The language button's menu: 0 Traditional Chinese, 1 English. */
    static void language(HomePageActivity home, int position) {
        home.findViewById(R.id.group_language).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        AppRunner.idle(100);
        assertFalse(popup.isShowing());
    }

    /** A finger drags the row from its right part leftwards by half the list's width. */
    static void swipeLeft(ListView list, View row) {
        // The touch starts 100 px from the list's right edge at the row's vertical middle. Ten
        // moves of 40 px, 20 ms apart, end 400 px further left.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 100;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x - 400, y, 0));
        // Gives the opening animation time to settle.
        AppRunner.idle(500);
    }

    /** The "Clean up" button's menu: picks the row and confirms the question it asks. */
    static void cleanUp(HomePageActivity home, int position, int question) {
        // the bottom bar's button (each book's operation view has a group_delete of its own)
        ((View) home.findViewById(R.id.group_language).getParent()).findViewById(R.id.group_delete).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog's text must match the expected question, so the wrong menu row fails
        // here instead of deleting something.
        assertEquals(home.getString(question), text(confirm.getWindow().getDecorView(), R.id.textview_content));
        confirm.findViewById(R.id.textview_confirm).performClick();
        AppRunner.idle(200);
    }

    /** The one activity the app asked for since the last check is the reader on this PDF at page 0. */
    static void assertOpened(String pdf) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Takes the next started intent off the queue. The final null check then proves that no
        // second activity was started.
        Intent open = app.getNextStartedActivity();
        assertNotNull(open);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(pdf, open.getData().getPath());
        // A missing "page" extra would read as -1, so 0 means the reader was asked for the first
        // page.
        assertEquals(0, open.getIntExtra("page", -1));
        assertNull(app.getNextStartedActivity());
    }

    /**
     * Only rows currently attached to the list are searched; a row scrolled out of view raises the
     * AssertionError.
     */
    static View row(Activity home, String ebookcode) {
        ListView list = (ListView) home.findViewById(R.id.pulltolistview);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof HomePageListFragment.ItemHodler && ebookcode.equals(((HomePageListFragment.ItemHodler) tag).id)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + ebookcode);
    }

    static BookChapterView cell(Activity home, String ebookcode) {
        // Returns null when no cell carries the tag, so callers fail at their next use of the
        // cell.
        return (BookChapterView) home.findViewById(R.id.gridview).findViewWithTag("BCV_" + fileUrl(ebookcode));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static File bookDir(Activity home, String ebookcode) {
        // getBookDirs is given the code here and null in zips. In both cases the books sit
        // directly in the folder it returns, as the ".hkepbk" path checks show.
        return new File(CacheHandler.getInstance().getBookDirs(home, ebookcode), Defines.getEbookDirs(ebookcode));
    }

    /** Book zips and partial downloads left in the book folder. */
    static List<String> zips(Activity home) {
        List<String> names = new ArrayList<String>();
        for (String n : CacheHandler.getInstance().getBookDirs(home, null).list()) {
            // ".hkeptemp" files are counted too, so both finished zips and partial downloads show
            // up.
            if (n.endsWith(".zip") || n.endsWith(".hkeptemp")) names.add(n);
        }
        return names;
    }

    /** Opens a filter's drop-down and taps the row of the code. */
    static void pick(HomePageActivity home, int filterId, String code) {
        home.findViewById(filterId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview);
        // The popup row's index is taken from the handler's code list, assuming the popup rows are
        // in the same order. A code missing from the list gives -1 and fails in getView.
        ArrayList<String> codes = filterId == R.id.group_subjectfilter ? SubjectTypeHandler.getInstance().getSubjectCodeList()
                : SubjectTypeHandler.getInstance().getTypeCodeList();
        int i = codes.indexOf(code);
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        AppRunner.idle(100);
        assertFalse(popup.isShowing());
    }

    /** The book codes of the list rows, top to bottom. */
    static List<String> rowCodes(HomePageActivity home) {
        ListView list = (ListView) home.findViewById(R.id.pulltolistview);
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof HomePageListFragment.ItemHodler) codes.add(((HomePageListFragment.ItemHodler) tag).id);
        }
        return codes;
    }

    /**
     * A condition polled by waitFor, given the activity to inspect.
     */
    interface Check {
        boolean ok(Activity a);
    }

    /** Runs the app until the check holds, failing after 10 s. */
    static void waitFor(Activity a, Check check) {
        waitFor(a, 10000, check);
    }

    static void waitFor(Activity a, long ms, Check check) {
        // The deadline is wall-clock time. Each failed check runs the looper for 50 ms, then tries
        // again.
        long end = System.currentTimeMillis() + ms;
        // The check runs before any idling, so a condition that already holds returns at once
        // without running the app.
        while (!check.ok(a)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }
    }

    static String fileUrl(String ebookcode) {
        // The same URL serves as the tag suffix for cells and rows and as the key passed to
        // Loader.
        return StandInServer.FILES + "/books/" + ebookcode + ".zip";
    }

    /** Logs in from the app's start and closes the system message the shelf shows first. */
    static HomePageActivity home(String user, String password) {
        Activity screen = AppRunner.login(user, password);
        assertEquals(HomePageActivity.class, screen.getClass());
        // The latest dialog is closed only if it is still showing, so a login without the message
        // goes on unchanged.
        Dialog message = ShadowDialog.getLatestDialog();
        if (message != null && message.isShowing()) {
            message.findViewById(R.id.view_close).performClick();
            // The idle lets work started by closing the message run, such as reopening the last
            // read book.
            AppRunner.idle(300);
        }
        return (HomePageActivity) screen;
    }

    /** A finger drags the view down from its top edge and lets go. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The touch starts 5 px below the view's top edge and moves down in 60 px steps to 605, 11
        // moves in all, with each move's time offset equal to its y value.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 5; y <= 605; y += 60) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifting at 605 px after 700 ms releases the drag that triggers the refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 605, 0));
    }

    static int closedPort() throws Exception {
        // The port is free when returned, but nothing holds it after close, so another socket
        // could bind it later.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
