/*
 * Hosts a MuPDF document inside the ReaderView paging view and routes notifications to the page
 * views it holds. The constructor opens the file through openFile, which also stores the core in
 * mCore. If opening fails it shows a dialog that closes the host activity; otherwise it submits a
 * password when one is required and runs genConfig. Callers then move between pages by index or by
 * page label. They can also broadcast a function code with arguments, either to the views
 * currently shown or to all views the reader keeps, and a REFRESH_LOCATION_* type picks which
 * layer of each page receives it.
 */
package com.galmevia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.Defines;
import com.util.LogUtil;
import com.lorrazo.hkep.R;

public class MUPDFReaderView extends ReaderView {

    public String TAG = "MUPDFReaderView";
    private boolean ISLOG = true;

    /**
     * Used by openFile and the failure paths; those paths cast it to Activity and call finish, so
     * it must be an Activity.
     */
    private Context mContext;

    /**
     * PDF文件地址
     * **/
    protected String mFileName;

    /**
     * PDF操作核心
     * **/
    private MuPDFCore mCore;

    /**
     * 刷新页面的所有页面
     * **/
    public static final int REFRESH_LOCATION_ALL = 0;
    /**
     * 刷新PageView层
     * **/
    public static final int REFRESH_LOCATION_PAGEVIEW = 1;
    /**
     * 刷新AppendViewGoup层
     * **/
    public static final int REFRESH_LOCATION_APPENDVIEWGOUP = 2;
    /**
     * 刷新PluginView层
     * **/
    public static final int REFRESH_LOCATION_PLUGINVIEW = 3;
    /**
     * 刷新SearchView层
     * **/
    public static final int REFRESH_LOCATION_SEARCHVIEW = 4;


    /**
     * Notifies the nv, pv and sv children of each page's AppendViewGoup, in that order.
     */
    public static final int REFRESH_LOCATION_APPENDVIEWTOOLBOX = 5;
    /**
     * 刷新PageView-AppendViewGoup层的可见性
     * **/
    public static final int REFRESH_LOCATION_PAGEVIEW_GOUP_VISBALE = 11;
    /**
     * 无效的页数
     * **/
    public static final int INVALIB_PAGENUM = 999999;

    protected AlertDialog.Builder mAlertBuilder;

    public MUPDFReaderView(Context context, String fileName,String key) {
        super(context);

        mFileName = fileName;
        mContext = context;

        mAlertBuilder = new AlertDialog.Builder(context);

        // openFile builds the core with mContext, so the assignment above must come first; it
        // returns null when the MuPDFCore constructor throws.
        mCore = openFile(mFileName,key);

        // The dialog's button dismisses the dialog and finishes the activity. The early return
        // skips the password and config steps and leaves mCore null, which callers such as
        // MUPDFView.createUI test for.
        if (mCore == null) {
            Defines.showMsgDialogListener(mContext, mContext.getResources().getString(R.string.mupdf_open_failed), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Defines.dissmissCustomAlertDialog(mContext);
                    ((Activity)mContext).finish();
                }
            });
            return;
        }

        // For a protected document, a fixed password string is submitted before config generation.
        if (mCore != null && mCore.needsPassword()) {
            String psd = "PDF_PASSWORD_PLACEHOLDER";
            mCore.authenticatePassword(psd);
        }

        // A false result from genConfig, or any exception it throws, closes the host activity.
        try{
            if (!mCore.genConfig(mContext)) {
                ((Activity)context).finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            ((Activity)context).finish();
        }
    }

    /**
     * Besides returning the core, this records path in mFileName and the new core in mCore; on an
     * exception it prints the exception and returns null.
     */
    protected MuPDFCore openFile(String path,String key) {
        mFileName = path;
        try {
            mCore = new MuPDFCore(mContext, path,key);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
        return mCore;
    }

    public        MuPDFCore getMuPDFCore(){ return mCore;}

    public void   setCore(MuPDFCore core){ mCore = core; }

    public MuPDFCore getCore()        {
        return mCore;
    }

    public void   setDisplayedViewIndex(int index){
        super.selectPosition(index);
    }

    /**
     * Converts a page label to a view index with the core's getBookIndex and then selects that
     * position, so a non-null core is required.
     */
    public void   setDisplayedViewPageNum(String strPage){
        int nPage = mCore.getBookIndex(strPage);
        selectPosition(nPage);
    }

    /**
     * 通知所有页面
     * **/
    public void notifyAllViews(final int function,final Object ...params){
        // SparseArray keys are view positions. Every non-null entry is cast to PDFZoomView, so
        // only such views may be stored there. Each page's AppendViewGoup is notified before the
        // PageView itself.
        SparseArray<View> sparseArray = getShowViews();
        for(int i=0;i<sparseArray.size();i++){
            int curPos = sparseArray.keyAt(i);
            View v = sparseArray.get(curPos);
            if(v != null){
                PageView pv = ((PDFZoomView)v).getPageView();

                AppendViewGoup appendViewGoup = pv.getAppendViewGoup();
                if(null != appendViewGoup){
                    appendViewGoup.notifyAllViews(function,params);
                }

                pv.onNotify(function,params);
            }
        }
    }

    /**
     * 刷新当前所有显示的页面的内容
     * **/
    public void   notifyShowViews(final int type,final int function,final Object ...params){
        SparseArray<View> sparseArray = getShowViews();
        // Same dispatch as notifyCacheViews, but over the views ReaderView reports as shown.
        notityViews(type,function,sparseArray,params);
    }

    /**
     * 刷新所有的页面的内容
     * **/
    public void   notifyCacheViews(final int type,final int function,final Object ...params){
        // Uses getViews instead of getShowViews; otherwise identical to notifyShowViews.
        SparseArray<View> sparseArray = getViews();
        notityViews(type,function,sparseArray,params);
    }

    /**
     * Walks the given positions and, for each page, notifies the one layer chosen by type;
     * REFRESH_LOCATION_ALL and unknown types make no call. Example: type 3 with function f reaches
     * only appendViewGoup.pluginView.onNotify(f, params), and only on pages whose PageView has an
     * AppendViewGoup.
     */
    private void notityViews(int type,int function,SparseArray<View> sparseArray,final Object ...params){
        LogUtil.e(TAG,"notityViews==views::"+sparseArray.size(),ISLOG);
        for(int i=0;i<sparseArray.size();i++){
            int curPos = sparseArray.keyAt(i);
            View v = sparseArray.get(curPos);
            if(v != null){
                PageView pv = ((PDFZoomView)v).getPageView();

                // May be null; every case that uses it checks first, while the PageView and
                // visibility cases do not touch it.
                AppendViewGoup appendViewGoup = pv.getAppendViewGoup();
                switch(type){
                    case REFRESH_LOCATION_ALL:
                    {
                        break;
                    }
                    case REFRESH_LOCATION_PAGEVIEW:
                    {
                        pv.onNotify(function, params);
                        LogUtil.e(TAG,"pageView.onNotify==function::"+function,ISLOG);
                        break;
                    }
                    case REFRESH_LOCATION_APPENDVIEWGOUP:
                    {
                        if(null != appendViewGoup)
                            appendViewGoup.notifyAllViews(function,params);
                        break;
                    }
                    case REFRESH_LOCATION_PLUGINVIEW:
                    {
                        if(null != appendViewGoup)
                            appendViewGoup.pluginView.onNotify(function,params);
                        break;
                    }
                    case REFRESH_LOCATION_SEARCHVIEW:
                    {
                        if(null != appendViewGoup)
                            appendViewGoup.sv.onNotify(function,params);
                        break;
                    }
                    case REFRESH_LOCATION_APPENDVIEWTOOLBOX:
                    {
                        if(null != appendViewGoup) {
                            // appendViewGoup.pv is a child of the group, not the local PageView
                            // pv.
                            appendViewGoup.nv.onNotify(function, params);
                            appendViewGoup.pv.onNotify(function, params);
                            appendViewGoup.sv.onNotify(function, params);
                        }
                        break;
                    }
                    case REFRESH_LOCATION_PAGEVIEW_GOUP_VISBALE:
                    {
                        pv.refreshGoupVisibility();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
