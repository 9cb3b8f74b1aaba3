/*
 * Builds a collapsible table of contents for a book from its catalog.json and moves the reader to
 * the page of a tapped entry. readCatalogFile takes the first object of the root array and shows
 * its title either as text or as a png/jpg scaled to a 50dp height. Top-level entries go into
 * pdfOutlines, and recursive readArray puts every nested entry into the flat pdfOutlinesChild with
 * its parent id and depth. pdfOutlines is the visible list the adapter draws: expanding an entry
 * copies matching children into it from pdfOutlinesChild, and collapsing removes them again.
 * setEBookObj starts the whole load, and setReaderView must be called before any entry is tapped.
 */
package com.priledor.sidebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.ReaderView;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCatalog extends SidebarGroupFrame {

    EBookBean mEBookObj;
    ListView mListView;
    TreeViewAdapter mTreeViewAdapter;
    MUPDFReaderView mReaderView;
    /**
     * First element of the catalog root array; it holds the title and the top-level "catalog"
     * entries.
     */
    JSONObject treeTitleObj;

    public GroupCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView(R.layout.fragment_sidebar_catalog);
    }

    /**
     * Rows currently shown, in display order; the expand and collapse handler changes it in place,
     * so the adapter is notified after each change.
     */
    ArrayList<TreeViewItem> pdfOutlines = new ArrayList<TreeViewItem>();
    /**
     * Every nested entry from the file at any depth, flattened depth-first and then reversed by
     * getData; only the expand handler reads it.
     */
    ArrayList<TreeViewItem> pdfOutlinesChild = new ArrayList<TreeViewItem>();

    /**
     * Set by readArray; it stays 0 unless entries nest at least two levels below the top-level
     * entries.
     */
    int mDeepLevel = 0;

    public void getData() {
        // Both lists are emptied first so a reload does not append to the previous entries; a null
        // book returns before the list view is set up.
        pdfOutlinesChild.clear();
        pdfOutlines.clear();
        if (mEBookObj == null) {
            return;
        }

        readCatalogFile(mContext, "catalog.json");

        // The expand handler needs this reversal because it inserts each matching child at p + 1.
        // Children A, B, C stored as C, B, A are inserted as C, then B C, then A B C, so siblings
        // appear in file order.
        Collections.reverse(pdfOutlinesChild);
        initListView();
    }

    public void setEBookObj(EBookBean ebookObj) {
        this.mEBookObj = ebookObj;
        getData();
    }

    int mPageSum;

    public void setPageSum(int length) {
        this.mPageSum = length;
    }

    /**
     * Creates a new adapter on each load and wires two handlers: a row tap moves the reader, and
     * an icon tap expands or collapses that row.
     */
    private void initListView() {
        mListView = (ListView) mConvertView.findViewById(R.id.listview);
        mTreeViewAdapter = new TreeViewAdapter(mContext,
                R.layout.listcell_sidebar_catalog);
        mTreeViewAdapter.setEbookObj(mEBookObj);
        mTreeViewAdapter.setFileList(pdfOutlines);
        mTreeViewAdapter.setDeepLevel(mDeepLevel);
        mListView.setAdapter(mTreeViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!DataLoader.getInstance().isMemberTeacher()) {//非老师身份检查订单状态
                    if (InteractionControler.getInstance().checkOrderStatus(2)) {//检查当前order
                        return;
                    }
                }

                // Page labels may arrive as numbers such as "12.0". Every ".0" is stripped, so
                // "12.0" becomes "12", before the name is checked against the book's pages.
                String pageNumName = pdfOutlines.get(position).getPage();
                if (!Utils.isTextEmpty(pageNumName)
                        && pageNumName.contains(".0")) {
                    pageNumName = pageNumName.replaceAll("\\.0", "");
                }
                // A name the core does not know shows a message instead of navigating; a known
                // name is mapped to a view index and displayed.
                if (!mReaderView.getCore().isPageNumNameContain(pageNumName)) {
                    Defines.showMsgDialog(mContext, R.string.tabhost_tree_outpage);
                    return;
                }
                mReaderView.setDisplayedViewIndex(mReaderView.getCore()
                        .getBookIndex(pageNumName));
            }
        });

        mTreeViewAdapter.initIconListener(new TreeViewAdapter.IconClickListener() {
            @Override
            public void onClick(int p) {
                // Collapse gathers the contiguous rows after p that are deeper than the selected
                // row, which are its visible descendants, and removes them in one call.
                TreeViewItem selItem = pdfOutlines.get(p);
                if (selItem.isExpanded()) {
                    selItem.setExpanded(false);
                    ArrayList<TreeViewItem> temp = new ArrayList<TreeViewItem>();
                    int j = p + 1;
                    while (j < pdfOutlines.size()
                            && selItem.getLevel() < pdfOutlines.get(j).getLevel()) {
                        temp.add(pdfOutlines.get(j));
                        j++;
                    }
                    pdfOutlines.removeAll(temp);
                } else {
                    // Expand inserts only direct children, because deeper entries carry a child's
                    // id as their parent.
                    pdfOutlines.get(p).setExpanded(true);
                    int level = pdfOutlines.get(p).getLevel();
                    int childLevel = level + 1;
                    for (TreeViewItem treeItem : pdfOutlinesChild) {
                        if (treeItem.getParent().equalsIgnoreCase(selItem.getId())) {
                            treeItem.setLevel(childLevel);
                            // Collapsing an ancestor removes rows without clearing their expanded
                            // flag, so each reinserted child is reset to collapsed to match its
                            // hidden descendants.
                            treeItem.setExpanded(false);
                            pdfOutlines.add(p + 1, treeItem);
                        }
                    }
                }

                mTreeViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds nothing when the root is not a non-empty JSONArray or when its first object has no
     * "catalog" key.
     */
    public void readCatalogFile(Context mContext, final String str) {
        Object rootObj = Defines.getParserObject(mContext, mEBookObj, str);
        if (rootObj == null || !(rootObj instanceof JSONArray)) {
            return;
        }
        JSONArray rootArray = (JSONArray) rootObj;
        if (rootArray == null || rootArray.length() == 0) {
            return;
        }
        treeTitleObj = rootArray.optJSONObject(0);
        if (treeTitleObj != null && treeTitleObj.has("catalog")) {
            String title = treeTitleObj.optString("title"); //标题
            // A title ending in .png or .jpg names an image file in the book's directory, which is
            // loaded from disk in place of the text title.
            if (title.endsWith(".png") || title.endsWith(".jpg")) {
                mConvertView.findViewById(R.id.textview_title).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.imageview).setVisibility(View.VISIBLE);
                String imgPath = CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode)
                        + "/" + Defines.getEbookDirs(mEBookObj.ebookcode) + "/" + title;
                Bitmap sourceBM = BitmapFactory.decodeFile(imgPath);//图片
                // If decoding fails, the layout width is left unchanged and the image view is
                // cleared with null.
                if (sourceBM != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mConvertView.findViewById(R.id.imageview).getLayoutParams();
                    // The dp width from getRealImgWidth is converted to pixels before it is
                    // applied.
                    params.width = Utils.dipToPixels(mContext, getRealImgWidth(sourceBM.getWidth(), sourceBM.getHeight()));
                    mConvertView.findViewById(R.id.imageview).setLayoutParams(params);
                }
                ((ImageView) (mConvertView.findViewById(R.id.imageview))).setImageBitmap(sourceBM);
            } else {
                mConvertView.findViewById(R.id.textview_title).setVisibility(View.VISIBLE);
                mConvertView.findViewById(R.id.imageview).setVisibility(View.GONE);
                ((TextView) (mConvertView.findViewById(R.id.textview_title))).setText(title);
            }

            JSONArray childArray = treeTitleObj.optJSONArray("catalog");
            if (childArray == null || childArray.length() == 0) {
                return;
            }
            JSONObject object;
            TreeViewItem treeviewItem;
            for (int i = 0; i < childArray.length(); i++) {
                object = childArray.optJSONObject(i);
                // Top-level entries are built with "0" and 0 where nested ones get their parent's
                // id and depth, and they go straight into the visible list; their children are
                // read into pdfOutlinesChild only.
                treeviewItem = new TreeViewItem(object, false, object.has("catalog"), "0", 0, false);

                pdfOutlines.add(treeviewItem);
                if (object.has("catalog")) {
                    readArray(object.optString("id"), object, 0);
                }
            }
        }

    }

    /**
     * Depth-first recursion in which each child is added before its own children, so
     * pdfOutlinesChild ends up in pre-order. The level works out to deepIndex + 1: 1 for children
     * of a top-level entry, 2 for theirs.
     */
    public void readArray(String parent, JSONObject rootJsonObj, int deepIndex) {
        if (!rootJsonObj.has("catalog")) {
            return;
        }
        JSONArray rootArray = rootJsonObj.optJSONArray("catalog");
        if (rootArray == null || rootArray.length() == 0) {
            return;
        }

        JSONObject object;
        TreeViewItem treeviewItem;
        for (int i = 0; i < rootArray.length(); i++) {
            object = rootArray.optJSONObject(i);
            treeviewItem = new TreeViewItem(object, true, object.has("catalog"),
                    parent, deepIndex == 0 ? 1 : deepIndex + 1, false);
            pdfOutlinesChild.add(treeviewItem);
            if (deepIndex != 0 && deepIndex + 1 > mDeepLevel) {
                mDeepLevel = deepIndex + 1;
            }
            if (object.has("catalog")) {
                readArray(object.optString("id"), object, deepIndex + 1);
            }
        }

    }

    /**
     * The passed view must be a MUPDFReaderView, or the cast throws; its core resolves page names
     * when an entry is tapped.
     */
    public void setReaderView(ReaderView view) {
        this.mReaderView = (MUPDFReaderView) view;
    }

    /**
     * 获取图片的实际的宽高  高度已经固定为50dp
     *
     * @param width  实际图片宽度
     * @param height 实际图片高度
     * @return 判断的宽度
     */
    private int getRealImgWidth(int width, int height) {
        // Scales the width by 50/height. A 200 x 100 image gives rate 2.0 and width 100; the final
        // cast truncates.
        double rate = (double) (height / 50.0);
        return (int) (width / rate);
    }
}
