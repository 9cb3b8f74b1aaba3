package com.lorrazo.hkep.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.HomePageActivity;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.galmevia.view.PageView;
import com.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    private StandInServer server;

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
    public void openBook() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        assertEquals(MainActivity.class, reader.getClass());
        PDFView book = ReaderSupport.pdfView(reader);
        assertEquals(4, book.getMuPDFCore().countBookPages());
        assertEquals(0, book.getCurrentPage());
        // the page is the PDF's page drawn (dark text on white), cached as code_cache_img/0.abt
        PageView page = ReaderSupport.findFirst(book, PageView.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(darkPixels(shown) > 500);
        assertTrue(new File(book.getEbookDirs() + "code_cache_img/0.abt").length() > 0);
        AppRunner.screenshot(reader, "reader-open");

        book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(300);
        assertEquals(1, book.getCurrentPage());
        ReaderSupport.pressBack(reader);
        assertTrue(ReaderSupport.awaitFinish(reader, 3000));
        assertEquals(HomePageActivity.class, ReaderSupport.shelf.getClass());
        AppRunner.idle(1000);
        assertEquals(Arrays.asList("ebookdownload", "ebookopen", "ebookclose"), opLogs("CHI1A01"));

        // opened again, the reader shows the page it was left at
        Activity again = ReaderSupport.tapCell(ReaderSupport.shelf, "CHI1A01");
        assertEquals(1, ReaderSupport.pdfView(again).getCurrentPage());
    }

    private List<String> opLogs(String ebookcode) {
        List<String> codes = new ArrayList<String>();
        for (JsonObject o : server.getOperationLogs()) {
            if (o.has("ebookcode") && ebookcode.equals(o.get("ebookcode").getAsString())) {
                codes.add(o.get("operationcode").getAsString());
            }
        }
        return codes;
    }

    private static int darkPixels(Bitmap bm) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y += 2) {
            for (int x = 0; x < bm.getWidth(); x += 2) {
                int c = bm.getPixel(x, y);
                if ((c & 0xff) < 80 && ((c >> 8) & 0xff) < 80 && ((c >> 16) & 0xff) < 80) n++;
            }
        }
        return n;
    }
}
