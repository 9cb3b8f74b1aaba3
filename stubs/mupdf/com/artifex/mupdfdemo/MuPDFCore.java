// Stand-in for the MuPDF core (com.artifex.mupdfdemo.MuPDFCore, a native library customised for
// this reader), for this project: only the members the tree calls, written on Apache PDFBox. It
// opens a PDF (key is the PDF password when the file is encrypted; nothing else is decoded), counts
// and sizes pages, names them, renders a page or a patch of it into a Bitmap (PDFBox renders into a
// java.awt BufferedImage, whose pixels are copied in; the app runs on the JVM under Robolectric),
// lists link annotations and searches page text.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.galmevia.view.data.PDFCacheHandler;
import com.galmevia.view.data.SearchItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
    /**
     * Base units per PDF point. getWidth/getHeight, link rects and search rects are all in these
     * units, with the origin at the top left of the page's crop box.
     */
    private static final float BASE_SCALE = 2f;
    /** Characters kept on each side of a search hit in SearchItem.content. */
    private static final int SNIPPET = 20;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** Names of one book page: the printed label and the name of its page image. */
    public static class PageInfoHandler {
        public String pageNumName;
        /** Thumbnail file name (thumbnails/<name>.jpg) and key into config.json "operation". */
        public String getReasoursName;
    }

    private final File mFile;
    private PDDocument mDoc;
    private PDFRenderer mRenderer;
    private int mWidth;
    private int mHeight;
    private boolean mIsFC = false;
    private PageInfoHandler[] mPageInfos = new PageInfoHandler[0];

    /** Name of each PDF page, by PDF index; filled by genConfig. */
    public String[] pdfPageNameAll = new String[0];
    public PDFCacheHandler mPDFCacheHandler;

    /**
     * A missing or unreadable file throws. A wrong or missing password does not: the document then
     * stays closed and needsPassword() is true.
     */
    public MuPDFCore(Context context, String path, String key) throws Exception {
        mFile = new File(path);
        mPDFCacheHandler = new PDFCacheHandler(context, this);
        openDocument(key);
    }

    private boolean openDocument(String password) throws IOException {
        PDDocument doc;
        try {
            doc = PDDocument.load(mFile, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return false;
        }
        mDoc = doc;
        mRenderer = new PDFRenderer(doc);
        if (doc.getNumberOfPages() > 0) {
            float[] size = pageSize(0);
            mWidth = Math.round(size[0] * BASE_SCALE);
            mHeight = Math.round(size[1] * BASE_SCALE);
        }
        return true;
    }

    public synchronized boolean needsPassword() {
        return mDoc == null;
    }

    public synchronized boolean authenticatePassword(String password) {
        if (mDoc != null) return true;
        try {
            return openDocument(password);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the page tables. Book pages are the PDF pages in order; each is named by the PDF's
     * page label, or by its number from 1 when the PDF has no labels. False when the document is
     * not open or has no pages.
     */
    public synchronized boolean genConfig(Context context) {
        if (mDoc == null) return false;
        int count = mDoc.getNumberOfPages();
        String[] labels = null;
        try {
            PDPageLabels pageLabels = mDoc.getDocumentCatalog().getPageLabels();
            if (pageLabels != null) labels = pageLabels.getLabelsByPageIndices();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] names = new String[count];
        PageInfoHandler[] infos = new PageInfoHandler[count];
        for (int i = 0; i < count; i++) {
            String name = (labels != null && i < labels.length) ? labels[i] : null;
            names[i] = (name == null || name.length() == 0) ? String.valueOf(i + 1) : name;
            infos[i] = new PageInfoHandler();
            infos[i].pageNumName = names[i];
            infos[i].getReasoursName = names[i];
        }
        pdfPageNameAll = names;
        mPageInfos = infos;
        return count > 0;
    }

    public void setIsFC(boolean isFC) {
        // A flip-classroom lesson shows the pages as plain backgrounds, without their links.
        mIsFC = isFC;
    }

    public int countBookPages() {
        return mPageInfos.length;
    }

    public synchronized int countPDFPages() {
        return mDoc == null ? 0 : mDoc.getNumberOfPages();
    }

    /** Base width of the first page, in base units. */
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** An index outside the book gives a handler whose names are null. */
    public PageInfoHandler getPageInfoHandler(int bookIndex) {
        PageInfoHandler[] infos = mPageInfos;
        if (bookIndex < 0 || bookIndex >= infos.length) return new PageInfoHandler();
        return infos[bookIndex];
    }

    /** Null for a name that is not in the book. */
    public PageInfoHandler getPageInfoHandler(String name) {
        int index = getBookIndex(name);
        return index < 0 ? null : mPageInfos[index];
    }

    /** PDF index of the page with this name, or -1. */
    public int getPDFIndex(String name) {
        String[] names = pdfPageNameAll;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    /** Reader index of the page with this name, or -1. */
    public int getBookIndex(String name) {
        PageInfoHandler[] infos = mPageInfos;
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].pageNumName.equals(name)) return i;
        }
        return -1;
    }

    /** PDF page drawn for a reader index (book pages are the PDF pages in order). */
    public int getPDFNum(int bookIndex) {
        return bookIndex;
    }

    public boolean isPageNumNameContain(String name) {
        return getBookIndex(name) >= 0;
    }

    public PDFCacheHandler getPDFCacheHandler() {
        return mPDFCacheHandler;
    }

    /** Visible size of a PDF page in points, after its rotation. */
    private float[] pageSize(int page) {
        PDPage p = mDoc.getPage(page);
        PDRectangle box = p.getCropBox();
        if (p.getRotation() % 180 != 0) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /**
     * Renders PDF page 'page' scaled to pageW x pageH and copies the patch at (patchX, patchY) of
     * size patchW x patchH into the top left of bm. A closed document or a page PDFBox cannot
     * render throws a RuntimeException.
     */
    public synchronized void drawPage(int page, Bitmap bm, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH) {
        if (mDoc == null) throw new IllegalStateException("document is closed");
        int w = Math.min(patchW, bm.getWidth());
        int h = Math.min(patchH, bm.getHeight());
        if (w <= 0 || h <= 0) return;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour, which is black by default.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(-patchX, -patchY);
            float[] size = pageSize(page);
            mRenderer.renderPageToGraphics(page, g, pageW / size[0], pageH / size[1]);
        } catch (IOException e) {
            throw new RuntimeException("cannot render page " + page, e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bm.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Link annotations of a PDF page: URI actions give LinkInfoExternal, GoTo actions and plain
     * destinations LinkInfoInternal, GoToR actions LinkInfoRemote; other links are left out.
     */
    public synchronized LinkInfo[] getPageLinks(int page) {
        ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
        if (mDoc == null || mIsFC) return new LinkInfo[0];
        try {
            PDPage p = mDoc.getPage(page);
            PDRectangle crop = p.getCropBox();
            for (PDAnnotation annot : p.getAnnotations()) {
                if (!(annot instanceof PDAnnotationLink)) continue;
                PDAnnotationLink link = (PDAnnotationLink) annot;
                PDRectangle r = link.getRectangle();
                if (r == null) continue;
                RectF rect = new RectF((r.getLowerLeftX() - crop.getLowerLeftX()) * BASE_SCALE,
                        (crop.getUpperRightY() - r.getUpperRightY()) * BASE_SCALE,
                        (r.getUpperRightX() - crop.getLowerLeftX()) * BASE_SCALE,
                        (crop.getUpperRightY() - r.getLowerLeftY()) * BASE_SCALE);
                PDAction action = link.getAction();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfoExternal(rect, ((PDActionURI) action).getURI()));
                } else if (action instanceof PDActionGoTo || (action == null && link.getDestination() != null)) {
                    // GoTo links and plain destinations are reported without the page they point
                    // to, whereas MuPDF's core records that target page in the link.
                    links.add(new LinkInfoInternal(rect));
                } else if (action instanceof PDActionRemoteGoTo) {
                    links.add(new LinkInfoRemote(rect));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    /**
     * Text of a PDF page, lines ended by '\n'. positions gets the TextPosition behind each char
     * of the result (null for the spaces and line breaks the stripper adds).
     */
    private String pageText(int page, final List<TextPosition> positions) throws IOException {
        final StringWriter out = new StringWriter();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
                for (TextPosition tp : textPositions) {
                    String u = tp.getUnicode();
                    if (u == null) continue;
                    while (positions.size() < out.getBuffer().length()) positions.add(null);
                    out.write(u);
                    for (int i = 0; i < u.length(); i++) positions.add(tp);
                }
            }
        };
        stripper.setLineSeparator("\n");
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.writeText(mDoc, out);
        return out.toString();
    }

    /** First case-insensitive match of key in text at or after from, or -1. */
    private static int find(String text, String key, int from) {
        for (int i = from; i + key.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, key, 0, key.length())) return i;
        }
        return -1;
    }

    /** Union of the glyph boxes of chars start..end-1, in base units; null if none has a box. */
    private static RectF hitRect(List<TextPosition> positions, int start, int end) {
        RectF rect = null;
        for (int i = start; i < end && i < positions.size(); i++) {
            TextPosition tp = positions.get(i);
            if (tp == null) continue;
            RectF r = new RectF(tp.getXDirAdj() * BASE_SCALE,
                    (tp.getYDirAdj() - tp.getHeightDir()) * BASE_SCALE,
                    (tp.getXDirAdj() + tp.getWidthDirAdj()) * BASE_SCALE,
                    tp.getYDirAdj() * BASE_SCALE);
            if (rect == null) rect = r;
            else rect.union(r);
        }
        return rect;
    }

    /** Rects of every match of text on a PDF page, in base units (for highlighting hits). */
    public synchronized RectF[] searchPage(int page, String text) {
        ArrayList<RectF> rects = new ArrayList<RectF>();
        if (mDoc == null || text == null || text.length() == 0) return new RectF[0];
        try {
            ArrayList<TextPosition> positions = new ArrayList<TextPosition>();
            String pageText = pageText(page, positions);
            for (int at = find(pageText, text, 0); at >= 0; at = find(pageText, text, at + text.length())) {
                RectF rect = hitRect(positions, at, at + text.length());
                if (rect != null) rects.add(rect);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rects.toArray(new RectF[rects.size()]);
    }

    /**
     * Every match of key in the book, page by page. content is the hit with up to SNIPPET chars
     * of its line on each side, and index is the 1-based offset of the hit in content.
     */
    public ArrayList<SearchItem> searchText(Context context, String key) {
        ArrayList<SearchItem> items = new ArrayList<SearchItem>();
        if (key == null || key.length() == 0) return items;
        for (int page = 0; page < countBookPages(); page++) {
            String text;
            // Locked per page, so that rendering can go on between pages of a long search.
            synchronized (this) {
                if (mDoc == null) break;
                try {
                    text = pageText(getPDFNum(page), new ArrayList<TextPosition>());
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            for (int at = find(text, key, 0); at >= 0; at = find(text, key, at + key.length())) {
                int lineEnd = text.indexOf('\n', at + key.length());
                if (lineEnd < 0) lineEnd = text.length();
                int start = Math.max(text.lastIndexOf('\n', at) + 1, at - SNIPPET);
                int end = Math.min(lineEnd, at + key.length() + SNIPPET);
                SearchItem item = new SearchItem();
                item.content = text.substring(start, end);
                item.index = at - start + 1;
                item.page = page;
                item.pageNum = String.valueOf(page);
                item.pageName = getPageInfoHandler(page).pageNumName;
                items.add(item);
            }
        }
        return items;
    }

    /** Closes the PDF; the core draws nothing after this. */
    public synchronized void onDestroy() {
        if (mDoc != null) {
            try {
                mDoc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mDoc = null;
        mRenderer = null;
    }

    /** Closes the PDF and drops the cache handler's Context. */
    public void release() {
        onDestroy();
        mPDFCacheHandler.release();
    }
}
