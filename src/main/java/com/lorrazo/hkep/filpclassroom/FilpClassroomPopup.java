/*
 * Builds one of three popup windows, picked by the type string given to the constructor: a grid of
 * page thumbnails from the current ebook, a grid of five background papers, or a menu with
 * save-as-draft and publish. Taps do not return values to the caller. Instead they post numbered
 * messages, 3 with an image path or 7 with a background index to VideoRecordManager, and 50 or 51
 * to MessageManager. The constructor builds the content view, and show() then places the popup
 * under an anchor view, shifted left by a dp offset.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.lorrazo.hkep.filpclassroom.photoalbum.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilpClassroomPopup extends PopupWindow {

    /**
     * Type keys matched by the string switch in the constructor.
     */
    public static final String POPUPWINDOW_TYPE1 = "directory";// 目录
    public static final String POPUPWINDOW_TYPE4 = "choose a background";// 选择背景
    public static final String POPUPWINDOW_TYPE5 = "leftPopup";// 翻转课堂左侧PopupWindow
    public static final int REQUSET_TAKING_PICTURE = 1; // 拍照

    private View mView;
    /**
     * Horizontal shift in dp, converted to pixels by dip2px in show().
     */
    private float mOffsetX;
    private Context mContext;

    private GridView mSelectBgGv;
    private int mPagePosition; // 翻页位置

    private String mRootPath;
    /**
     * Image files from the ebook's thumbnails folder in listFiles order; their indexes are the
     * grid positions used by DirectAdapter and by the click handler.
     */
    private ArrayList<File> mThumbFileList = new ArrayList<File>();
    private String DIR = "/";
    private List<String> mDropboxUrls = new ArrayList<String>();
    private List<String> mDropboxPdfUrls = new ArrayList<String>();

    class DirectAdapter extends ContentAdapter {

        @Override
        public int getCount() {
            return mThumbFileList == null ? 0 : mThumbFileList.size();
        }

        @Override
        public View getView(int position, View cv, ViewGroup p) {
            if (cv == null) {
                cv = View.inflate(mContext, R.layout.item_photo_gv, null);
            }
            // Reuses the recycled cell when given one and hands the thumbnail's absolute path to
            // ImageLoader to fill the ImageView.
            ImageLoader.getInstance().loadImage(mThumbFileList.get(position).getAbsolutePath(), (ImageView) cv.findViewById(R.id.iv_photo_gv));
            return cv;
        }
    }

    class SelectBgAdapter extends BaseAdapter {

        /**
         * Five backgrounds; the tapped index 0 to 4 is sent unchanged with message 7, so this
         * order defines what each index means.
         */
        private final int[] bgPistures = new int[] { R.drawable.createvideo_background_pic_e_whitepaper,
                R.drawable.createvideo_background_pic_e_blackpaper, R.drawable.createvideo_background_pic_e_linedpaper,
                R.drawable.createvideo_background_pic_e_graphpaper, R.drawable.createvideo_background_pic_e_coordinategrid };

        /**
         * Names are read by the same position as the pictures, so the string array needs at least
         * five entries.
         */
        private String[] bgNames;

        public SelectBgAdapter() {
            bgNames = mContext.getResources().getStringArray(R.array.flipclassroom_popupwindow_array);
        }

        /**
         * Ignores the position and only redraws the grid; no selection is stored.
         */
        public void setPosition(int position) {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bgPistures.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup p) {
            if (cv == null) {
                cv = View.inflate(mContext, R.layout.item_popup_select_bg, null);
            }
            ((ImageView) cv.findViewById(R.id.iv_bg)).setImageResource(bgPistures[position]);
            ((TextView) cv.findViewById(R.id.tv_bg)).setText(bgNames[position]);
            return cv;
        }
    }

    public FilpClassroomPopup(Context context, float offsetX, String type) {
        this(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, offsetX, type);
    }

    public FilpClassroomPopup(Context context, int width, int height, float offsetX, String type) {

        mContext = context;
        mOffsetX = offsetX;
        // Focusable and outside-touchable let a touch outside or the back key close the popup; the
        // non-null background drawable set below is what lets PopupWindow handle those on older
        // Android versions.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);
        // Both URL lists begin with the root path DIR.
        mDropboxUrls.add(DIR);
        mDropboxPdfUrls.add(DIR);
        setBackgroundDrawable(new BitmapDrawable());
        switch (type) {
        case POPUPWINDOW_TYPE1:// 目录
            mView = View.inflate(context, R.layout.popup_fireclassroom_direct, null);
            // Thumbnails come from the ebook's thumbnails folder, while the full images sent on
            // tap come from its print folder.
            mRootPath = DataLoader.getInstance().getCurrentEbookAbsPath() + "/thumbnails/";
            File rootFile = new File(mRootPath);
            // When the folder is missing or empty, the constructor shows flipcr_video_no_direct
            // and returns before setContentView, so no content view is set.
            if (rootFile.exists() && rootFile.listFiles().length != 0) {
                mThumbFileList.clear();
                for (File f : rootFile.listFiles()) {
                    // Only the exact suffixes .jpg, .png, .JPG and .PNG are kept; a mixed-case
                    // name such as a.Jpg is skipped.
                    if (f.getAbsolutePath().endsWith(".jpg") || f.getAbsolutePath().endsWith(".png")
                            || f.getAbsolutePath().endsWith(".JPG") || f.getAbsolutePath().endsWith(".PNG")) {
                        mThumbFileList.add(f);
                    }
                }
                GridView gvDirect = (GridView) mView.findViewById(R.id.gv_direct);
                gvDirect.setAdapter(new DirectAdapter());
                gvDirect.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // At 30 or more images counted by OperationHandler the popup closes with
                        // out_of_memory_img_30 and nothing is sent.
                        if( OperationHandler.getInstance().getMaxImgCount() >= 30){
                            FilpClassroomPopup.this.dismiss();
                            Defines.showMsgDialog(FilpClassroomPopup.this.mContext,R.string.out_of_memory_img_30);
                            return;
                        }
                        String basePath = DataLoader.getInstance().getCurrentEbookAbsPath() + "/print";
                        String name = mThumbFileList.get(position).getName();
                        try {

                            // Example: thumbnail page12.jpg gives page12, then print/page12.png is
                            // tried before print/page12.PNG; if neither exists
                            // flipclassroom_image_null is shown. A name without a dot is used
                            // whole.
                            if (name.contains(".")) {
                                name = name.substring(0, name.lastIndexOf("."));
                            }
                            File file = new File(basePath, name + ".png");
                            if (!file.exists()) {
                                File file2 = new File(basePath, name + ".PNG");
                                if (file2.exists()) {
                                    basePath = file2.getAbsolutePath();
                                    // Message 3 carries the absolute path of the print image that
                                    // was found.
                                    VideoRecordManager.getInstance().sendMessage(3, basePath);
                                } else {
                                    Defines.showMsgDialog(FilpClassroomPopup.this.mContext, R.string.flipclassroom_image_null);
                                }
                            } else {
                                basePath = file.getAbsolutePath();
                                VideoRecordManager.getInstance().sendMessage(3, basePath);
                            }
                        } catch (Exception e) {
                        }
                        // Reached after every outcome below the cap, including a swallowed
                        // exception, so a tap always closes the popup.
                        FilpClassroomPopup.this.dismiss();
                    }
                });
            } else {
                Defines.showMsgDialog(mContext, R.string.flipcr_video_no_direct);
                return;
            }
            break;
        case POPUPWINDOW_TYPE4: // 选择背景
            mView = View.inflate(context, R.layout.popup_select_bg, null);
            mSelectBgGv = (GridView) mView.findViewById(R.id.gv_select_bg);
            final SelectBgAdapter selectBgAdapter = new SelectBgAdapter();
            mSelectBgGv.setAdapter(selectBgAdapter);
            mSelectBgGv.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Redraws the grid and sends the tapped index with message 7; the popup stays
                    // open for further choices.
                    selectBgAdapter.setPosition(position);
                    VideoRecordManager.getInstance().sendMessage(7, position);
                }
            });
            break;
        case POPUPWINDOW_TYPE5:
            mView = View.inflate(context, R.layout.popup_filpclassroom_filp, null);
            mView.findViewById(R.id.tv_saveAsDraft).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save-as-draft posts message 50 with a placeholder object and then closes.
                    MessageManager.getInstance().sendMessage(50, new Object());
                    FilpClassroomPopup.this.dismiss();
                }
            });
            mView.findViewById(R.id.tv_publish).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Publish needs a connection: without one it shows internet_avaiable_false and
                    // stays open, otherwise it posts message 51 and closes.
                    if (!Utils.isInternetAvaiable(mContext)) {
                        Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
                        return;
                    }
                    MessageManager.getInstance().sendMessage(51, new Object());
                    FilpClassroomPopup.this.dismiss();
                }
            });
            break;
        }
        setContentView(mView);
    }

    public void show(View parent) {

        int[] spot = new int[2];

        parent.getLocationOnScreen(spot);

        // The popup's top-left is the anchor's screen x minus the converted offset, and 16 raw
        // pixels above the anchor's bottom edge; the anchor must already be measured. Example:
        // anchor at (400, 100), measured height 60, offset 50 dp at density 2 gives (300, 144).
        showAtLocation(parent, Gravity.NO_GRAVITY, spot[0] - dip2px(mContext, mOffsetX), spot[1]
                + parent.getMeasuredHeight() - 16);

    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds by adding 0.5 before the int cast truncates: 3 dp at density 1.5 gives 4.5 + 0.5
        // = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
