/*
 * Tests the bookshelf rules against the test server under Robolectric. Each test resets the app's
 * statics, starts the server and logs a teacher in during @Before, and @After stops every download
 * and the server. The status test walks one book through the checks getBookStatus makes. The
 * download tests drive Loader and ZipTaskManager and wait on a Recorder that keeps the last
 * callback. The list tests feed two units built from JSON to the sort and filter handlers.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.SortEBookListHandler;
import com.lorrarix.SubjectTypeHandler;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.home.HomeBaseFragment;
import com.lorrazo.hkep.server.StandInServer;
import com.model.Defines;
import com.model.Loader;
import com.model.StatusType;
import com.model.ZipTaskManager;
import com.util.AppUtil;
import com.util.MD5;
import com.util.PDFUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the bookshelf's jobs rest on: book status, downloads, unzipping, sorting, filtering. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BookshelfRulesTest {

    /**
     * The books' update time; part and zip file names hash it, so every download here depends on
     * it.
     */
    private static final String TIME = "2024-08-20 09:00:00";

    private StandInServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Runs before the server starts, as freshProcess requires.
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        // The token from the server lets the Loader's requests through.
        HKEPEbookApp.token = server.login("teacher1");
    }

    @After
    public void stopServer() {
        // Stops any download still running, such as the slowed one the status test leaves, before
        // the server goes away.
        Loader.getInstance().closeAllLoader();
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void statusGoesUnzippingThenCachingThenLoadingThenReadOrUpdateElseDownload() throws Exception {
        HomeBaseFragment shelf = new HomeBaseFragment();
        shelf.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        EBookBean book = book("CHI1A01", TIME);
        // With no folder and no task, the book is offered for download.
        assertEquals(StatusType.StatusType_DownLoad, shelf.getBookStatus(book));

        // a book folder seen the first time is Read, and its update time is recorded
        assertTrue(new File(CacheHandler.getInstance().getBookDirs(context, null), Defines.getEbookDirs("CHI1A01")).mkdirs());
        assertEquals(StatusType.StatusType_Read, shelf.getBookStatus(book));
        assertEquals(TIME, FileMsgHandler.getInstance().getFileMsgMap(context).get("CHI1A01"));
        book.ebookupdatetime = "2024-08-19 23:00:00";
        // A server time older than the recorded one keeps the status at Read.
        assertEquals(StatusType.StatusType_Read, shelf.getBookStatus(book));
        book.ebookupdatetime = "2024-09-01 08:00:00";
        // A newer time gives Update, and the recorded time stays as it was.
        assertEquals(StatusType.StatusType_Update, shelf.getBookStatus(book));
        assertEquals(TIME, FileMsgHandler.getInstance().getFileMsgMap(context).get("CHI1A01"));

        // Slows the server's delivery of this book so the download is still running at the next
        // check.
        server.setBookRate(2000);
        Recorder loading = new Recorder();
        Loader.getInstance().startDownLoad(loading, context, book.ebookfileurl, book.ebookcode, book.ebookupdatetime);
        // A running download outranks Update.
        assertEquals(StatusType.StatusType_Loading, shelf.getBookStatus(book));
        // A page-caching task outranks the download, and the unzip task below outranks both. The
        // order is therefore unzipping, caching, loading, then read or update.
        PDFUtil.tasks.add("CHI1A01");
        assertEquals(StatusType.StatusType_cachepage, shelf.getBookStatus(book));
        // The unzip key is the MD5 of the code plus the update time, so it matches only this book
        // at this update time; a null value is enough for the check.
        String unzipKey = MD5.getStringMD5String("CHI1A01" + book.ebookupdatetime);
        ZipTaskManager.getTaskContainer().put(unzipKey, null);
        assertEquals(StatusType.StatusType_UnZiping, shelf.getBookStatus(book));
        // These containers are static and outlive the test, so they are emptied here.
        ZipTaskManager.getTaskContainer().remove(unzipKey);
        PDFUtil.tasks.remove("CHI1A01");
    }

    @Test
    public void aDownloadResumesFromItsPartAndAFailedOneDropsIt() throws Exception {
        byte[] zip = server.getBookZip("CHI1A01");
        // The part file sits at the root of the books folder and is named by the code plus the MD5
        // of the update time.
        File part = new File(CacheHandler.getInstance().getBookDirs(context, null),
                "CHI1A01__md5__" + MD5.getStringMD5String(TIME) + ".hkeptemp");
        write(part, Arrays.copyOf(zip, 5000));
        Recorder loader = download("CHI1A01");
        assertEquals("finished", loader.last);
        // The first progress report already counts more than the 5000 bytes on disk, so the Loader
        // continued from the part instead of starting over.
        assertTrue(loader.firstDone > 5000);
        assertEquals(zip.length, loader.total);
        // The finished zip goes into the book's own folder, named by the MD5 of the code plus the
        // time, and the part file is gone.
        File done = new File(CacheHandler.getInstance().getBookDirs(context, "CHI1A01"), MD5.getStringMD5String("CHI1A01" + TIME) + ".zip");
        assertArrayEquals(zip, Files.readAllBytes(done.toPath()));
        assertFalse(part.exists());

        // a part the server cannot continue (it is already whole) is dropped, so a retry starts over
        write(part, zip);
        // A part holding the whole zip leaves nothing to ask the server for, and the Loader
        // reports that as an error.
        assertEquals("error", download("CHI1A01").last);
        assertFalse(part.exists());
    }

    @Test
    public void anUnzipLeavingTheBookFolderIsRefusedAndLeavesNoBook() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("EVIL01.hkepbk/Book.pdf"));
        zip.write("%PDF-1.4".getBytes("US-ASCII"));
        // Resolved from the books folder, books/EVIL01.hkepbk/../../../planted.txt lands two
        // levels above it, which is where the check below looks.
        zip.putNextEntry(new ZipEntry("EVIL01.hkepbk/../../../planted.txt"));
        zip.write("planted".getBytes("US-ASCII"));
        zip.close();
        File books = CacheHandler.getInstance().getBookDirs(context, "EVIL01");
        write(new File(books, MD5.getStringMD5String("EVIL01" + TIME) + ".zip"), bytes.toByteArray());

        Recorder unzip = new Recorder();
        ZipTaskManager.getInstance().startZipTask(unzip, context, "url", "EVIL01", TIME, false);
        waitFor(unzip);
        assertEquals("zip error", unzip.last);
        assertFalse(new File(books.getParentFile().getParentFile(), "planted.txt").exists());
        // The harmless first entry must not stay behind either, so the shelf offers the book for
        // download again.
        assertFalse(new File(books, "EVIL01.hkepbk").exists());
        HomeBaseFragment shelf = new HomeBaseFragment();
        shelf.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(StatusType.StatusType_DownLoad, shelf.getBookStatus(book("EVIL01", TIME)));
    }

    @Test
    public void theListSortsByEachColumnBothWays() {
        ArrayList<EBookBean> list = books();
        SortEBookListHandler sort = SortEBookListHandler.getInstance();
        // An id that matches no column returns the same list, unsorted.
        assertSame(list, sort.getSortEBookList(list, -1, false));
        // true sorts descending and false ascending, so "Physics Today" comes before "Maths Now".
        // Ties such as M1 and M2 keep their list order.
        assertEquals(Arrays.asList("P2", "M1", "M2"), codes(sort.getSortEBookList(list, R.id.rl_series, true)));
        assertEquals(Arrays.asList("P2", "M1", "M2"), codes(sort.getSortEBookList(list, R.id.rl_book, false)));
        assertEquals(Arrays.asList("P2", "M2", "M1"), codes(sort.getSortEBookList(list, R.id.rl_unit, true)));
        assertEquals(Arrays.asList("P2", "M1", "M2"), codes(sort.getSortEBookList(list, R.id.rl_publisher, false)));
        // sizes compare as numbers: 900 bytes before 10000
        assertEquals(Arrays.asList("M2", "M1", "P2"), codes(sort.getSortEBookList(list, R.id.rl_size, false)));
        assertEquals(Arrays.asList("P2", "M1", "M2"), codes(sort.getSortEBookList(list, R.id.rl_size, true)));
        // Descending by update time puts M1, with the latest time, first and M2, with the
        // earliest, last.
        assertEquals(Arrays.asList("M1", "P2", "M2"), codes(sort.getSortEBookList(list, R.id.rl_time, true)));
        // the shown list is sorted as a copy
        assertEquals(Arrays.asList("M1", "M2", "P2"), codes(list));
    }

    @Test
    public void subjectTypeAndSearchFilters() {
        ArrayList<EBookBean> units = AppUtil.toJsonArrayObj("[" + UNIT_MAT + "," + UNIT_PHY + "]", EBookBean.class);
        SubjectTypeHandler filters = SubjectTypeHandler.getInstance();
        filters.getSubjectTypeMode(context, units);
        // The codes follow "All" in unit order.
        assertEquals(Arrays.asList("All", "MAT", "PHY"), filters.getSubjectCodeList());
        assertEquals(Arrays.asList("All", "WB", "TB"), filters.getTypeCodeList());
        assertEquals("Physics", filters.getSubjectMap().get("PHY").en);

        assertSame(units, filters.subTypeEBookList(units, "All", "All"));
        // Subject codes match without regard to case, so "phy" finds the physics unit.
        assertEquals(1, filters.subTypeEBookList(units, "phy", "All").size());
        assertEquals(0, filters.subTypeEBookList(units, "MAT", "TB").size());
        // An empty input list gives null, not an empty list.
        assertNull(filters.subTypeEBookList(new ArrayList<EBookBean>(), "MAT", "All"));

        // An empty search returns the input list itself.
        assertSame(units, filters.filterEbookList(context, units, ""));
        assertEquals("Maths Now", filters.filterEbookList(context, units, "maths").get(0).ebookseriesname);
        // the publisher's name in the app's language (Chinese first), then in English
        assertEquals(2, filters.filterEbookList(context, units, "示例").size());
        SharedPreferencesHandler.saveHomeLanguage(context, Defines.LanguageEng);
        assertEquals(2, filters.filterEbookList(context, units, "press").size());
        // a unit matched by one of its books keeps only that book
        List<EBookBean> byUnit = filters.filterEbookList(context, units, "unit b");
        assertEquals(1, byUnit.size());
        assertEquals(Arrays.asList("M2"), codes(byUnit.get(0).ebooks));
        // Authors are searched too, so "curie" finds P2.
        assertEquals(Arrays.asList("P2"), codes(filters.filterEbookList(context, units, "curie").get(0).ebooks));
    }

    //==================== helpers

    private static final String UNIT_MAT = "{ebookseriesname:'Maths Now',ebookname:'Book 1',subjectcode:'MAT',"
            + "subjectname:{zh:'數學',en:'Mathematics'},ebooktypecode:'WB',ebooktypename:{zh:'作業',en:'Workbook'},"
            + "publisher:{publisherenname:'Example Press',publishercnname:'示例出版社'},ebooks:["
            + "{ebookcode:'M1',ebookmodulename:'Unit A',author:'Ng',editor:'Fung',ebookfilesize:10000,ebookupdatetime:'2024-09-02 10:00:00'},"
            + "{ebookcode:'M2',ebookmodulename:'Unit B',author:'Ng',editor:'Fung',ebookfilesize:900,ebookupdatetime:'2024-08-21 10:30:00'}]}";
    private static final String UNIT_PHY = "{ebookseriesname:'Physics Today',ebookname:'Atoms',subjectcode:'PHY',"
            + "subjectname:{zh:'物理',en:'Physics'},ebooktypecode:'TB',ebooktypename:{zh:'課本',en:'Textbook'},"
            + "publisher:{publisherenname:'Alpha Press',publishercnname:'示例甲出版社'},ebooks:["
            + "{ebookcode:'P2',ebookmodulename:'Unit C',author:'Curie',editor:'Bohr',ebookfilesize:20000,ebookupdatetime:'2024-09-01 08:00:00'}]}";

    /** The list view's rows: every book with its unit's fields, as EBookUtils packs them. */
    static ArrayList<EBookBean> books() {
        ArrayList<EBookBean> units = AppUtil.toJsonArrayObj("[" + UNIT_MAT + "," + UNIT_PHY + "]", EBookBean.class);
        // The rows come out as M1, M2, P2, the order the sort test expects the original list to
        // keep.
        return com.lorrazo.hkep.home.EBookUtils.packEBookList(units);
    }

    static List<String> codes(List<EBookBean> list) {
        List<String> codes = new ArrayList<String>();
        for (EBookBean b : list) codes.add(b.ebookcode);
        return codes;
    }

    static EBookBean book(String code, String time) {
        EBookBean b = new EBookBean();
        b.ebookcode = code;
        b.ebookupdatetime = time;
        // Uses BookshelfTest's URL for the code, the same one download uses.
        b.ebookfileurl = BookshelfTest.fileUrl(code);
        return b;
    }

    static void write(File f, byte[] data) throws Exception {
        // Creates the file, or overwrites it, with data.
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** Downloads a book with the Loader and waits for its end. */
    Recorder download(String code) {
        Recorder r = new Recorder();
        Loader.getInstance().startDownLoad(r, context, BookshelfTest.fileUrl(code), code, TIME);
        waitFor(r);
        return r;
    }

    static void waitFor(Recorder r) {
        // Waits up to 10 s of wall time. Any callback other than started, loading or zip started
        // ends the wait, including errors and cancels.
        long end = System.currentTimeMillis() + 10000;
        while (r.last == null || r.last.equals("started") || r.last.equals("loading") || r.last.equals("zip started")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }
    }

    /** Keeps what the Loader and the unzipper report. */
    static class Recorder implements Loader.LoaderTaskListener, ZipTaskManager.ZipTaskListener {
        /**
         * These fields are volatile so the test thread sees values set by the reporting threads;
         * -1 means no report yet.
         */
        volatile String last;
        volatile int firstDone = -1;
        volatile int total = -1;

        public void taskLoadStarted(String url, String ebookcode, String updatedate) {
            last = "started";
        }

        public void taskLoading(String url, String ebookcode, String updatedate, int downSize, int toalSize, long incSize, String speed) {
            // Only the first progress report is kept, which shows where the download began.
            if (firstDone < 0) firstDone = downSize;
            total = toalSize;
            last = "loading";
        }

        public void taskLoadFinished(String url, String ebookcode, String updatedate, Object object) {
            last = "finished";
        }

        public void taskLoadCanceled(String url, String ebookcode, String updatedate) {
            last = "canceled";
        }

        public void taskLoadError(String url, String ebookcode, String updatedate, String msgLog) {
            last = "error";
        }

        public void zipTaskStarted(String url, String ebookcode, String updatetime) {
            last = "zip started";
        }

        public void zipTaskProgress(String url, String ebookcode, String updatetime, int progress) {
        }

        public void zipTaskFinished(String url, String ebookcode, String updatetime, Object obj) {
            last = "zip finished";
        }

        public void zipTaskIsCanceled(String url, String ebookcode, String updatetime) {
            last = "zip canceled";
        }

        public void zipTaskError(String url, String ebookcode, String updatetime, String msg) {
            last = "zip error";
        }
    }
}
