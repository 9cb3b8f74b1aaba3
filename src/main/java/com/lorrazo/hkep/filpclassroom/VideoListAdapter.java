/*
 * Binds a list of video JSON objects to four-column grid cells for one of four channel indices,
 * and turns taps on each cell into actions. getView reads per-item flags such as type, localType,
 * has_ex, like and share_num, and the channel index, to choose which badges and buttons appear and
 * how they look. Each tappable area gets a FunctionModelClick carrying the item and an action
 * code. In select mode every tap is passed to the select listener instead of acting. A like sends
 * a server task whose result comes back through taskFinished, which uses mCurrentOperationObj, set
 * on the tap, to tell the like listener which video succeeded.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.model.TaskListener;
import com.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevia.view.FullScreenBrowser;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.filpclassroom.data.FlipDownloadFileMsgHandler;
import com.lorrazo.hkep.filpclassroom.play.VideoPlayViewDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListAdapter extends ContentAdapter implements TaskListener {

    /**
     * Channel index chosen at construction; it decides the branch getView and the click handler
     * take for every cell, with 1 treated as the draft channel.
     */
    int mVideoChannelIndex = 0;
    /**
     * Cell width in pixels, computed once in the constructor from the screen width.
     */
    int mVideoItemWidth;
    int mVideoItemHeight;
    /**
     * Height of the cell's top group that holds the cover, smaller than the width by a fixed
     * margin.
     */
    int mVideoItemImageHeight;
    JSONArray mVideoList;
    /**
     * Optional per-video entries read by isHasDraftEx; each has videoid and hasex fields.
     */
    JSONArray mDraftExList;
    /**
     * Item of the last non-select tap, remembered so taskFinished can report which video a like
     * belonged to.
     */
    JSONObject mCurrentOperationObj;
    OnSelecteListener mOnSelecteListener;
    OnDraftLinkListener mOnDraftLinkListener;
    OnLikeSuccessListener mOnLikeSuccessListener;
    /**
     * When true, every cell tap is routed to mOnSelecteListener and no other action runs.
     */
    boolean mIsSelectMode = false;
    /**
     * Keys are videoids; a cell whose videoid is a key is drawn as selected.
     */
    HashMap<String, JSONObject> mSelectMap;
    Context mContext;

    /**
     * Cell width divides the usable screen width by this column count.
     */
    final static int NumColumns = 4;

    public static interface OnSelecteListener{
        public void onSelect(JSONObject videoObj);
    }

    public static interface OnLongPressListener{
        public void onLong(JSONObject videoObj);
    }

    public static interface OnDraftLinkListener{
        public void onDraftLink(JSONObject videoObj);
    }

    public static interface OnLikeSuccessListener{
        public void onLikeSuccess(String videoid);
    }

    /**
     * Receives the tapped item while select mode is on; it is called without a null check, so it
     * must be set before select mode is enabled.
     */
    public void setOnSelecteListener(OnSelecteListener onSele){
        this.mOnSelecteListener = onSele;
    }

    /**
     * Called when a link-type item in the draft channel has its cover tapped.
     */
    public void setOnDraftLinkListener(OnDraftLinkListener onDraftLinkListener){
        this.mOnDraftLinkListener = onDraftLinkListener;
    }

    /**
     * Called from taskFinished with the videoid after a like task returns a non-null result that
     * is not an Error.
     */
    public void setOnLikeSuccessListener(OnLikeSuccessListener onLikeSuccessListener){
        this.mOnLikeSuccessListener = onLikeSuccessListener;
    }

    public VideoListAdapter(Context c, int videoChannelIndex){
        super();
        mContext = c;
        mVideoChannelIndex = videoChannelIndex;

        // Subtracts a 130 dp margin from the screen width and splits the rest over four columns.
        // If the screen is 1280 px and Utils.dipToPixels returns 130, 20 and 60, then w = (1280 -
        // 130) / 4 = 287, item height 307 and image height 227.
        int w = ( mContext.getResources().getDisplayMetrics().widthPixels - Utils.dipToPixels(mContext, 130) ) / NumColumns;
        mVideoItemWidth = w;
        mVideoItemHeight = w + Utils.dipToPixels(mContext, 20);
        mVideoItemImageHeight = w - Utils.dipToPixels(mContext, 60);
    }

    /**
     * The array is kept by reference, and getView reads it directly, so the owner should call
     * notifyDataSetChanged after replacing it.
     */
    public void setVideoList(JSONArray list){
        mVideoList = list;
    }

    public void setDraftExList(JSONArray list){
        mDraftExList = list;
    }

    public void setIsSelectMode(boolean is){
        mIsSelectMode = is;
    }

    /**
     * The map is kept by reference, so keys the caller adds or removes take effect on the next
     * getView.
     */
    public void setSelectMap(HashMap<String, JSONObject> lst){
        mSelectMap = lst;
    }

    /**
     * A null or empty list both give zero cells, so getView is never asked for a position when
     * mVideoList is null.
     */
    public int getCount() {
        if (mVideoList != null && mVideoList.length() > 0)
            return mVideoList.length();
        else
            return 0;
    }

    public View getView(int position, View cellView, ViewGroup parent) {
        // A new cell gets its fixed width and cover-group height once. Recycled cells keep these
        // and only have their content rebound below.
        if(cellView == null) {
            cellView = ViewGroup.inflate(mContext, R.layout.gridcell_flipclassroom_video, null);
            cellView.setLayoutParams(new AbsListView.LayoutParams(mVideoItemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mVideoItemImageHeight);
            cellView.findViewById(R.id.group_videoitem_top).setLayoutParams(p);
        }

        // Non-teacher members never see the share box.
        if (!DataLoader.getInstance().isMemberTeacher()){
            cellView.findViewById(R.id.view_box_share).setVisibility(View.GONE);
        }

        final JSONObject obj = mVideoList.optJSONObject(position);
        if (obj != null) {
            // The new tag needs is_new equal to 1 and is never shown in channel 1.
            if (obj.has("is_new") && obj.optInt("is_new", 2) == 1 && mVideoChannelIndex != 1) {
                cellView.findViewById(R.id.view_new_tag).setVisibility(View.VISIBLE);
            } else {
                cellView.findViewById(R.id.view_new_tag).setVisibility(View.GONE);
            }

            // type 2 marks a link item; the same test hides the download button and chooses the
            // browser or draft-link path on tap.
            if (obj.has("type") && obj.optInt("type", 1) == 2){
                cellView.findViewById(R.id.view_link_tag).setVisibility(View.VISIBLE);
            } else {
                cellView.findViewById(R.id.view_link_tag).setVisibility(View.GONE);
            }

            // A localType of 1 shows the upload tag. A missing field also reads as 1 here, but the
            // has() check rules that out.
            if (obj.has("localType") && obj.optInt("localType", 1) == 1){
                cellView.findViewById(R.id.view_upload_tag).setVisibility(View.VISIBLE);
            } else {
                cellView.findViewById(R.id.view_upload_tag).setVisibility(View.GONE);
            }

            // The owner line is made visible first because channel 1 hides it and the cell may be
            // recycled from there.
            cellView.findViewById(R.id.textview_video_owner).setVisibility(View.VISIBLE);
            // pub_type 1 shows the default name with the vip badge. Other items show author_name
            // in Chinese or English, depending on the device language.
            if(obj.optInt("pub_type", 0) == 1) {
                ((TextView) cellView.findViewById(R.id.textview_video_owner)).setText(
                        String.format(mContext.getResources().getString(R.string.flipcr_video_owner), mContext.getResources().getString(R.string.flip_default_name)));
                cellView.findViewById(R.id.view_vip_h).setVisibility(View.VISIBLE);

            }else{
                cellView.findViewById(R.id.view_vip_h).setVisibility(View.GONE);

                JSONObject nameObj = obj.optJSONObject("author_name");
                if (nameObj != null) {
                    ((TextView) cellView.findViewById(R.id.textview_video_owner)).setText(
                            String.format(mContext.getResources().getString(R.string.flipcr_video_owner), nameObj.optString(Defines.isLanguageZh(mContext) ? "zh" : "en")));
                }
            }

            // Channels 0 and 3 make the like box clickable, and channel 3 uses the share-date
            // wording. Channel 1 hides the owner, like and share views. Channel 2 shows the like
            // box but disables it.
            switch (mVideoChannelIndex) {
                case 0:
                    ((TextView) cellView.findViewById(R.id.textview_video_date)).setText(
                            String.format(mContext.getResources().getString(R.string.flipcr_video_create_date), obj.optString("create_time")));
                    cellView.findViewById(R.id.view_box_like).setOnClickListener(new FunctionModelClick(obj, FunctionModeBoxLike));
                    break;
                case 1:
                    cellView.findViewById(R.id.textview_video_owner).setVisibility(View.GONE);
                    ((TextView) cellView.findViewById(R.id.textview_video_date)).setText(
                            String.format(mContext.getResources().getString(R.string.flipcr_video_create_date), obj.optString("create_time")));
                    cellView.findViewById(R.id.view_box_like).setVisibility(View.GONE);
                    cellView.findViewById(R.id.textview_box_like_count).setVisibility(View.GONE);
                    cellView.findViewById(R.id.view_box_share).setVisibility(View.GONE);
                    break;
                case 2:
                    ((TextView) cellView.findViewById(R.id.textview_video_date)).setText(
                            String.format(mContext.getResources().getString(R.string.flipcr_video_create_date), obj.optString("create_time")));
                    cellView.findViewById(R.id.view_box_like).setEnabled(false);
                    break;
                case 3:
                    ((TextView) cellView.findViewById(R.id.textview_video_date)).setText(
                            String.format(mContext.getResources().getString(R.string.flipcr_video_share_date), obj.optString("create_time")));
                    cellView.findViewById(R.id.view_box_like).setOnClickListener(new FunctionModelClick(obj, FunctionModeBoxLike));
                    break;
            }

            // Each cell's ex box opens a web page whose address depends on the channel and on
            // draft or has_ex state.
            cellView.findViewById(R.id.view_box_ex).setOnClickListener(new FunctionModelClick(obj, FunctionModeBoxEx));

            // Channel 1 shows drafts. The ex box state comes from mDraftExList instead of the
            // item's own has_ex field.
            if (mVideoChannelIndex == 1) {
                cellView.findViewById(R.id.view_box_ex).setEnabled(true);

                if (isHasDraftEx(obj.optString("videoid"))){
                    cellView.findViewById(R.id.view_box_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex);
                }else{
                    cellView.findViewById(R.id.view_box_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex_add);
                }
                ((TextView) cellView.findViewById(R.id.textview_box_ex_count)).setText(obj.optString(""));

                // Covers starting with http are loaded through ImageLoader. Anything else is
                // treated as a local file path and decoded directly.
                String img = obj.optString("img");
                if (!Utils.isTextEmpty(img) && img.startsWith("http")) {
                    ImageLoader.getInstance().displayImage(obj.optString("img"),
                            ((ImageView) cellView.findViewById(R.id.imageview_videocover)),
                            ImageLoaderConfigs.displayImageOptionsFlipVideoList);
                }else {
                    try {
                        ((ImageView) cellView.findViewById(R.id.imageview_videocover)).setImageBitmap(
                                BitmapFactory.decodeFile(obj.optString("img")));
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }

                // link-type drafts go to the draft-link listener, other drafts open the recorder
                if (obj.has("type") && obj.optInt("type", 1) == 2) {
                    cellView.findViewById(R.id.imageview_videocover).setOnClickListener(new FunctionModelClick(obj, FunctionModeDraftLink));
                }else {
                    cellView.findViewById(R.id.imageview_videocover).setOnClickListener(new FunctionModelClick(obj, FunctionModeDraft));
                }
            } else {
                // Outside channel 2 the ex count starts hidden and is shown only when has_ex is 1.
                if (mVideoChannelIndex != 2){
                    cellView.findViewById(R.id.textview_box_ex_count).setVisibility(View.GONE);
                }
                // With has_ex 1 the box and count are forced visible, undoing a hide left on a
                // recycled cell. Without it, channel 2 keeps the box with an add background, while
                // channels 0 and 3 hide it.
                if (obj.optInt("has_ex", 0) == 1) {
                    cellView.findViewById(R.id.view_box_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex);
                    cellView.findViewById(R.id.view_box_ex).setVisibility(View.VISIBLE);
                    cellView.findViewById(R.id.textview_box_ex_count).setVisibility(View.VISIBLE);

                } else {
                    if (mVideoChannelIndex == 2){
                        cellView.findViewById(R.id.view_box_ex).setBackgroundResource(R.drawable.bg_flipclassroom_box_ex_add);
                    }else {
                        cellView.findViewById(R.id.view_box_ex).setBackgroundResource(R.drawable.box_ex);
                        cellView.findViewById(R.id.view_box_ex).setVisibility(View.GONE);
                        cellView.findViewById(R.id.textview_box_ex_count).setVisibility(View.GONE);
                    }
                }
                // A liked item always shows the on background. Otherwise channel 3 has its own
                // unliked drawable.
                if (obj.optInt("like", 0) == 1){
                    cellView.findViewById(R.id.view_box_like).setBackgroundResource(R.drawable.box_like_on);
                }else if (mVideoChannelIndex == 3){
                    cellView.findViewById(R.id.view_box_like).setBackgroundResource(R.drawable.bg_flipclassroom_box_like);
                }else{
                    cellView.findViewById(R.id.view_box_like).setBackgroundResource(R.drawable.box_like);
                }

                // share_num 0 shows the plain share background; any other value shows the ticked
                // one.
                if (obj.optInt("share_num", 0) == 0) {
                    cellView.findViewById(R.id.view_box_share).setBackgroundResource(R.drawable.bg_flipclassroom_box_share);
                } else {
                    cellView.findViewById(R.id.view_box_share).setBackgroundResource(R.drawable.box_share_tick_on);
                }
                ((TextView) cellView.findViewById(R.id.textview_box_like_count)).setText(obj.optString("like_num"));
                // Any item carrying localType is decoded from a local path, whatever the value.
                // Items without it go through ImageLoader.
                if (obj.has("localType")) {
                    try {
                        ((ImageView) cellView.findViewById(R.id.imageview_videocover)).setImageBitmap(
                                BitmapFactory.decodeFile(obj.optString("img")));
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }else {
                    ImageLoader.getInstance().displayImage(obj.optString("img"),
                            ((ImageView) cellView.findViewById(R.id.imageview_videocover)),
                            ImageLoaderConfigs.displayImageOptionsFlipVideoList);
                }
                // In the non-draft channels a cover tap plays the item; link items open in a
                // browser instead.
                cellView.findViewById(R.id.imageview_videocover).setOnClickListener(new FunctionModelClick(obj, FunctionModePlay));
            }

            ((TextView) cellView.findViewById(R.id.textview_video_name)).setText(obj.optString("title"));

            // Selection is drawn by cell background and title colour, and both branches set them
            // so recycled cells do not keep a stale highlight.
            if (isSelectd(obj.optString("videoid"))){
                cellView.setBackgroundResource(R.drawable.bg_video_select_p);
                ((TextView) cellView.findViewById(R.id.textview_video_name)).setTextColor(Color.parseColor("#3883d8"));
            }else{
                cellView.setBackgroundResource(R.drawable.bg_video_select);
                ((TextView) cellView.findViewById(R.id.textview_video_name)).setTextColor(Color.parseColor("#737685"));
            }

            ((TextView) cellView.findViewById(R.id.textview_video_name)).setText(obj.optString("title"));

            cellView.findViewById(R.id.view_box_share).setOnClickListener(new FunctionModelClick(obj, FunctionModeBoxShare));
            cellView.findViewById(R.id.group_download_video).setOnClickListener(new FunctionModelClick(obj, FunctionModeDownload));
            // Must run after the download click is attached, since it only sets the button's
            // visibility.
            initDownloadStatu(cellView, mVideoChannelIndex, obj);

            // Returning false leaves the long press unconsumed, so normal long-press handling
            // continues.
            cellView.findViewById(R.id.group_download_video).setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            cellView.findViewById(R.id.imageview_videocover).setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        return cellView;
    }

    /**
     * Sets the download button's visibility from the video cache. The draft channel is skipped, so
     * its download button keeps whatever visibility the layout or recycled cell had.
     */
    private void initDownloadStatu(View cellView, int videoChannelIndex, JSONObject obj) {
        if (videoChannelIndex == 1) {
            return;
        }

        if (obj == null) {
            return;
        }
        HashMap<String, String> fileMsgMap = FlipDownloadFileMsgHandler.getInstance().getFileMsgMap(mContext);
        String video_id = obj.optString("videoid");
        String update_time = obj.optString("update_time");

        // A cached video needs no download button. The first time it is seen, its update_time is
        // stored under its videoid and the map is saved.
        if (CacheHandler.getInstance().isVideoDirExist(mContext, video_id)) {
            cellView.findViewById(R.id.group_download_video).setVisibility(View.GONE);

            if (!fileMsgMap.containsKey(video_id)) {
                fileMsgMap.put(video_id, update_time);
                FlipDownloadFileMsgHandler.getInstance().saveFileMsgMap(mContext, fileMsgMap);
            } else {
                String cache_update_time = fileMsgMap.get(video_id);
                cache_update_time.equalsIgnoreCase(update_time);
            }
        } else {
            // Uncached link items have nothing to download, so the button stays hidden. Other
            // uncached items show it.
            if (obj.has("type") && obj.optInt("type", 1) == 2){
                cellView.findViewById(R.id.group_download_video).setVisibility(View.GONE);
            }else {
                cellView.findViewById(R.id.group_download_video).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False when no map was set, so with no selection map every cell draws unselected.
     */
    private boolean isSelectd(String videoid) {
        if (mSelectMap == null){
            return false;
        }
        if (mSelectMap.containsKey(videoid)){
           return true;
        }
        return false;
    }

    public ArrayList<String> getSelectList(){
        ArrayList<String> lst = new ArrayList<String>();
        return lst;
    }

    /**
     * The first entry whose videoid matches, ignoring case, decides the answer. Its hasex of 0 or
     * missing gives false, and any other value gives true. For example, with entries {videoid "A",
     * hasex 0} and {videoid "a", hasex 1}, id "a" returns false, because the first entry matches.
     * An id with no entry also returns false.
     */
    public boolean isHasDraftEx(String id){
        if (mDraftExList == null || mDraftExList.length() == 0){
            return false;
        }
        for (int i=0;i<mDraftExList.length();i++){
            JSONObject o = mDraftExList.optJSONObject(i);
            if (o != null && o.has("videoid") && o.optString("videoid").equalsIgnoreCase(id)){
                if (o.optInt("hasex", 0) == 0){
                    return false;
                }else{
                    return true;
                }
            }
        }
        return false;
    }

    ProgressDialog mProgressDialog;
    /**
     * Cancels any showing dialog first, then reuses the single instance, created on first call.
     */
    public void showDialogCustom() {
        removeDialogCustom();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(true);
            // Cancelling, by back press or by removeDialogCustom, reaches onCancelMethod.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancelMethod();
                }
            });
        }

        try{
            mProgressDialog.show();
            // The custom layout is set after show() because the progress dialog builds its own
            // content when first shown, which would replace a layout set earlier.
            mProgressDialog.setContentView(R.layout.loading_custom);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses cancel rather than dismiss, so the cancel listener and onCancelMethod run each time.
     */
    public void removeDialogCustom() {
        try{
            if (mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.cancel();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hook run whenever the loading dialog is cancelled; empty here.
     */
    public void onCancelMethod() {
    }

    @Override
    public void taskStarted(TaskType type) {
    }

    @Override
    public void taskProgress(TaskType type, int position, int total) {
    }

    @Override
    public void taskIsCanceled(TaskType type) {
    }

    /**
     * Clears the loading dialog for every finished task, including the read stat sent when a link
     * item is played. A null result ends silently. An Error result shows its message. Only a like
     * result reaches the like listener.
     */
    @Override
    public void taskFinished(TaskType type, Object result) {
        removeDialogCustom();
        if (result == null){
            return;
        }
        if (result instanceof Error){
            Defines.showMsgDialog(mContext, ((Error) result).getMessage());
            return;
        }
        switch(type){
            case FlipClassroom_VideoLike:
                // mCurrentOperationObj is the last tapped item, so a tap on another cell before
                // the like returns changes which videoid is reported.
                if (mOnLikeSuccessListener != null && mCurrentOperationObj != null){
                    mOnLikeSuccessListener.onLikeSuccess(mCurrentOperationObj.optString("videoid"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action codes carried by FunctionModelClick to pick a branch in its onClick.
     */
    final static int FunctionModeBoxEx = 0;
    final static int FunctionModeBoxLike = 1;
    final static int FunctionModeBoxShare = 2;
    final static int FunctionModeDownload = 3;
    final static int FunctionModePlay = 4;
    final static int FunctionModeDraft = 5;
    final static int FunctionModeDraftLink = 6;

    /**
     * One instance per tappable view, holding the item it was bound with, so a tap acts on the
     * object current when getView last ran for that cell.
     */
    class FunctionModelClick implements View.OnClickListener{
        JSONObject mObj;
        int mFunctionModeType = 0;

        public FunctionModelClick(JSONObject obj, int functionModeType){
            mObj = obj;
            mFunctionModeType = functionModeType;
        }

        @Override
        public void onClick(View v) {
            // In select mode the tap only reports the item; mCurrentOperationObj is left
            // unchanged.
            if (mIsSelectMode){
                mOnSelecteListener.onSelect(mObj);
                return;
            }
            mCurrentOperationObj = mObj;
            Intent i;
            switch (mFunctionModeType){
                case FunctionModeBoxEx:
                    Intent it = new Intent(mContext, WebViewActivity.class);
                    // In drafts, the report page opens when isHasDraftEx is true. Otherwise the
                    // add page opens, carrying the opened ebook's subject and grade codes and the
                    // current ebook code.
                    if (mVideoChannelIndex == 1){
                        if (isHasDraftEx(mObj.optString("videoid"))){
                            it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_report?videoid=" + mObj.optString("videoid") + "&title=" + mObj.optString("title") +  "&pub_type=");
                        }else {
                            try {
                                it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_add?videoid=" + mObj.optString("videoid") +
                                        "&subjectcode=" + DataLoader.getInstance().openedEbookBean.subjectcode + "&gradecode=" + DataLoader.getInstance().openedEbookBean.ebookusedgradescode + "&ebookcode=" +
                                        DataLoader.getInstance().getCurrentEbookcode() + "&title=" + mObj.optString("title") +  "&pub_type=");
                            } catch (Exception e) {
                            }
                        }
                    } else if (mVideoChannelIndex == 2) {
                        // Channel 2 decides from the item's has_ex field instead of the draft
                        // list.
                        if (mObj.optInt("has_ex", 0) != 0){
                            it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_report?videoid=" + mObj.optString("videoid") + "&title=" + mObj.optString("title") +  "&pub_type=");
                        }else {
                            try {
                                it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_add?videoid=" + mObj.optString("videoid") +
                                        "&subjectcode=" + DataLoader.getInstance().openedEbookBean.subjectcode + "&gradecode=" + DataLoader.getInstance().openedEbookBean.ebookusedgradescode + "&ebookcode=" +
                                        DataLoader.getInstance().getCurrentEbookcode() + "&title=" + mObj.optString("title") +  "&pub_type=");
                            } catch (Exception e) {
                            }
                        }
                    }else {
                        // Channels 0 and 3 decide by role: teachers get the report page and others
                        // get the add page, both with only the videoid.
                        if (DataLoader.getInstance().isMemberTeacher()){
                            it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_report?videoid=" + mObj.optString("videoid"));
                        }else {
                            it.putExtra("url", "https://ireader.example/fc/mobile/filpclassroom/video/ex_add?videoid=" + mObj.optString("videoid"));
                        }
                    }
                    mContext.startActivity(it);
                    break;
                // The loading dialog stays up until taskFinished removes it.
                case FunctionModeBoxLike:
                    // The like is sent to the server; taskFinished then notifies the listener with
                    // the item's videoid.
                    showDialogCustom();
                    DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoLike, DataLoader.FLIP_VIDEO_URL + "like",
                            DataLoader.getInstance().getVideoLikeParams(mObj.optString("videoid")), VideoListAdapter.this);
                    break;
                case FunctionModeBoxShare:
                    // An item already shared (share_num above 0) opens the shared-details screen
                    // with its type, title and has_ex state. An unshared one opens the share
                    // screen with only the videoid.
                    if (mObj.optInt("share_num", 0) > 0){
                        Intent share_it = new Intent(mContext, FlipSharedActivity.class);
                        share_it.putExtra("videoid", mObj.optString("videoid"));
                        share_it.putExtra("type", mObj.optInt("type", 1));
                        share_it.putExtra("videoName", mObj.optString("title"));
                        share_it.putExtra("hasEx", mObj.optInt("has_ex", 0) == 1);
                        mContext.startActivity(share_it);
                    }else{
                        Intent share_it = new Intent(mContext, FlipShareActivity.class);
                        share_it.putExtra("videoid", mObj.optString("videoid"));
                        mContext.startActivity(share_it);
                    }
                    break;
                case FunctionModeDownload:
                    FlipVideoDownloadDialog d = new FlipVideoDownloadDialog(mContext);
                    d.setVideoData(mObj);
                    d.show();
                    break;
                case FunctionModePlay:
                    // Link items first send a read stat task, then open vurl full screen without a
                    // title. The return skips the player dialog.
                    if (mObj.has("type") && mObj.optInt("type", 1) == 2){
                        DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoVideo_read, DataLoader.FLIP_VIDEO_URL + "video_read",
                                DataLoader.getInstance().getVideoReadStatParams(mObj.optString("videoid")), VideoListAdapter.this);
                        i = new Intent(mContext, FullScreenBrowser.class);
                        i.putExtra("url", mObj.optString("vurl"));
                        i.putExtra("needTitle", false);
                        mContext.startActivity(i);
                        return;
                    }
                    VideoPlayViewDialog playDialog = new VideoPlayViewDialog(mContext);
                    // Every channel but 1 marks the player as opened from a share list and passes
                    // the channel index.
                    if (mVideoChannelIndex == 2 || mVideoChannelIndex == 3
                            || mVideoChannelIndex == 0){
                        playDialog.setIsFromShareList(true, mVideoChannelIndex);
                    }
                    playDialog.setData(mObj);
                    playDialog.show();
                    break;
                case FunctionModeDraft:
                    // Reopens the recorder in edit mode for this draft's videoid.
                    i = new Intent(mContext, FlipClassroomRecordVideoActivity.class);
                    i.putExtra("editDraft", true);
                    i.putExtra("videoid", mObj.optString("videoid"));
                    mContext.startActivity(i);
                    break;
                case FunctionModeDraftLink:
                    // With no draft-link listener set, tapping a link draft does nothing.
                    if (mOnDraftLinkListener != null){
                        mOnDraftLinkListener.onDraftLink(mObj);
                    }
                    break;
            }
        }
    }

}
