/*
 * Shows a popup that lets the user pick a picture or a PDF and hands the choice on to other parts
 * of the app. The type string picks one of two modes that share one layout: the photo mode offers
 * device albums, a Dropbox browser for pictures and an rl_goolge_driver panel, and the Dropbox
 * mode offers a Dropbox browser for PDFs and an rl_goolge_driver_pdf panel. Device albums come
 * from a MediaStore query on a background thread that fills mImageFloders and then posts to
 * mHandler, which binds the album list; tapping an album fills mDirPhotoList and a grid. Dropbox
 * listings are requested through DropBoxManger.setLoggedIn with mHandler and the list to fill, and
 * each browser's current folder is the top of a path stack that starts at the root and drives the
 * back button. Login, unlink and picked-file events travel as numbered messages through
 * MessageManager to the handlers registered here, and a chosen file ends in dismiss().
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.lorrarix.CacheHandler;
import com.priledor.PullToRefreshListView;
import com.priledor.StaticGridView;
import com.priledor.TabBarView;
import com.model.Defines;
import com.model.MessageManager;
import com.util.ContentAdapter;
import com.util.MD5;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.lorrazo.hkep.filpclassroom.photoalbum.ImageFloder;
import com.lorrazo.hkep.filpclassroom.photoalbum.ImageLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Callers build it with one of the two type constants and then call show(anchor); removeHandler
 * takes mPopupHandler back off MessageManager.
 */
public class FilpClassroomPopup1 extends PopupWindow {
    /**
     * Mode keys for the type argument; parts of this class compare them with == and others with
     * equals or a string switch, so callers should pass these constants themselves.
     */
    public static final String POPUPWINDOW_PHOTO = "photo";
    public static final String POPUPWINDOW_DROPBOX = "dropBox";
    public static final int REQUSET_TAKING_PICTURE = 1;

    /**
     * Assigned only in mHandler's default branch after the album scan posts its message, so it is
     * null until the scan has finished.
     */
    private PhotoAlbumListAdapter mPhotoAlbumListAdapter;

    private Context mContext;
    /**
     * Kept so mPopupHandler can tell which mode's browser to reset or which kind of picked file to
     * accept.
     */
    private String mPopupType;
    /**
     * Root of the inflated layout; every view lookup in this class goes through it, so it must be
     * set before any handler or listener touches the views.
     */
    private View mView;

    /**
     * Grid of one album's pictures, shown inside mPhotoSl in place of the album list mPhotoList.
     */
    private StaticGridView mPhotoGv;
    private ScrollView mPhotoSl;
    private RelativeLayout mPhotosRl;
    private RelativeLayout mGdPhotoRl;

    /**
     * Picture browser and its panel, looked up only in photo mode; in Dropbox mode both stay null.
     */
    private PullToRefreshListView mDropListView;
    private RelativeLayout mDropRl;

    /**
     * Entries of the current Dropbox picture folder; created in the constructor, handed to
     * setLoggedIn to be filled, and given by reference to the adapter through setFiles.
     */
    private ArrayList<DropboxAPI.Entry> mDropFiles;
    /**
     * One adapter is created per popup, for whichever Dropbox list the mode uses.
     */
    DropBoxListViewAdapter mDropBoxListViewAdapter;
    /**
     * Passed as they stand to loginDropbox; the shown code only ever sets them to null, on unlink.
     */
    private DropboxAPI<AndroidAuthSession> mApi;
    private AndroidAuthSession mSession;
    private boolean mIsClickUnLinckDrioboxTv;

    private RelativeLayout mDropBoxpdfRl;
    private RelativeLayout mGdpdfRl;
    private int mDropBoxTabPosition;

    /**
     * PDF browser list and its entries, the Dropbox-mode counterparts of mDropListView and
     * mDropFiles.
     */
    private PullToRefreshListView mDropBoxPdfListView;
    private ArrayList<DropboxAPI.Entry> mDropPdfFiles;
    private int mDropBoxFileType;

    /**
     * List of device albums, bound to mPhotoAlbumListAdapter once the scan completes.
     */
    private ListView mPhotoList;
    /**
     * Folders already turned into an ImageFloder during the scan, used to skip repeats; set to
     * null when the scan ends.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();
    /**
     * One entry per folder that holds a scanned image, written by the scan thread and read by the
     * album adapter after the scan posts 0x110.
     */
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
    /**
     * Paths of the album currently shown in the grid; a non-empty list means the grid is open,
     * which the back button relies on.
     */
    private List<String> mDirPhotoList = new ArrayList<String>();

    /**
     * Row of the last tapped album, drawn highlighted once mIsFirstOpenPhotosListView is false.
     */
    private int mClickListviewPosition = 0;
    /**
     * Horizontal shift in dips, converted by dip2px and subtracted from the anchor's x in show.
     */
    private float mOffsetX;

    private boolean mIsFirstOpenPhotosListView = true;
    /**
     * Login hint of the picture browser; looked up only when the Dropbox tab is selected, so it is
     * null before that and callers check it.
     */
    private LinearLayout hintLl;

    /**
     * Root path that seeds both path stacks and the first listing after a login.
     */
    private String DIR = "/";
    /**
     * Folder each browser lists on refresh; onRefresh reads these, so they must be set before
     * startRefresh is called.
     */
    private String mCurrentDropboxPictureDirPath = DIR;
    private String mCurrentDropboxPdfDirPath = DIR;
    /**
     * Path stacks of visited folders; each starts as [DIR], so a size of 1 means the browser is at
     * the root and back dismisses.
     */
    private List<String> mDropboxUrls = new ArrayList<String>();
    private List<String> mDropboxPdfUrls = new ArrayList<String>();

    /**
     * Instance copy of the login kind; the login handlers read the static
     * DropBoxManger.mDropBoxLoginType, which is set alongside it.
     */
    private int mDropBoxLoginType = 1;

    /**
     * Registered with MessageManager in photo mode; finishes Dropbox logins begun from the picture
     * tab and reloads the picture list when the PDF side reports a login.
     */
    Handler dropboxPictureLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 21 can reach both login handlers when both popups are registered; the
                // static login type decides which one finishes the session, 1 here and 2 in the
                // PDF handler.
                case 21: {
                    if (DropBoxManger.mDropBoxLoginType == 2) return;
                    // Nothing to finish without an API object and a session from DropBoxManger.
                    if (DropBoxManger.getInstance().api == null) {
                        return;
                    }
                    AndroidAuthSession session = DropBoxManger.getInstance().session;
                    if (session == null) {
                        return;
                    }

                    // finishAuthentication has to run before getAccessTokenPair; the key and
                    // secret are then stored by DropBoxManger and startRefresh leads to onRefresh,
                    // which lists mCurrentDropboxPictureDirPath.
                    if (session.authenticationSuccessful()) {
                        try {
                            // Mandatory call to complete the auth
                            session.finishAuthentication();

                            // Store it locally in our app for later use
                            TokenPair tokens = session.getAccessTokenPair();
                            DropBoxManger.getInstance().storeKeys(tokens.key, tokens.secret, mContext);
                            mDropListView.setVisibility(View.VISIBLE);
                            mDropListView.startRefresh();
                        } catch (IllegalStateException e) {
                            // A failed finish is reported as a long toast and the list is left as
                            // it was.
                            showToast("Couldn't authenticate with Dropbox:"
                                    + e.getLocalizedMessage());
                        }
                    }

                    if (mView != null)
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                    // Sends 58, which dropboxPdfLoginHnadler (if a Dropbox-mode popup has
                    // registered it) handles by showing and reloading its PDF list.
                    MessageManager.getInstance().sendMessage(58, new Object());
                }
                break;
                // Message 57 comes from the PDF login handler after a login there; the lookups sit
                // in a try so a missing view does not stop the reload below.
                case 57:
                    try {
                        mView.findViewById(R.id.lv_dropbox).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }

                    // The list is emptied and then handed to setLoggedIn for the root folder with
                    // list kind 1.
                    if (mDropFiles != null) {
                        mDropFiles.clear();
                        DropBoxManger.getInstance().setLoggedIn(true, DIR, mDropFiles, mHandler, mContext, 1);
                    }
                    break;
            }
        }
    };

    /**
     * Registered with MessageManager in Dropbox mode; the PDF counterpart of
     * dropboxPictureLoginHandler.
     */
    Handler dropboxPdfLoginHnadler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 21: {
                    // Logins begun from the picture tab (kind 1) are left to the picture handler.
                    if (DropBoxManger.mDropBoxLoginType == 1) return;
                    if (DropBoxManger.getInstance().api == null) {
                        return;
                    }
                    AndroidAuthSession session = DropBoxManger.getInstance().session;
                    if (session == null) {
                        return;
                    }
                    // After finishing and storing the tokens, the PDF list is shown and refreshed,
                    // the hint hidden and the unlink label shown.
                    if (session.authenticationSuccessful()) {
                        try {
                            // Mandatory call to complete the auth
                            session.finishAuthentication();

                            // Store it locally in our app for later use
                            TokenPair tokens = session.getAccessTokenPair();
                            DropBoxManger.getInstance().storeKeys(tokens.key, tokens.secret, mContext);

                            mDropBoxPdfListView.setVisibility(View.VISIBLE);
                            mDropBoxPdfListView.startRefresh();
                            mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.GONE);
                            mView.findViewById(R.id.tv_titleBar_unLink);
                            mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                        } catch (IllegalStateException e) {
                            showToast("Couldn't authenticate with Dropbox:"
                                    + e.getLocalizedMessage());
                        }
                    }

                    // Sends 57 so a registered picture handler reloads its own list from the root.
                    MessageManager.getInstance().sendMessage(57, new Object());
                }
                break;
                // Message 58 comes from the picture login handler; the PDF list is emptied and
                // reloaded from the root with list kind 2.
                case 58:
                    if(mView != null) {
                        mView.findViewById(R.id.lv_dropbox_pdf).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                    }

                    if (mDropPdfFiles != null) {
                        mDropPdfFiles.clear();
                        DropBoxManger.getInstance().setLoggedIn(true, DIR, mDropPdfFiles, mHandler, mContext, 2);
                    }
                    break;
            }
        }
    };

    /**
     * Receives results for both Dropbox browsers and the end of the album scan; case 0 rebinds the
     * picture list, case 3 the PDF list, 1 and 2 are ignored and any other value binds the album
     * adapter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // The try swallows every exception, so in Dropbox mode, where mDropListView is
                    // null, this case stops after rebinding the adapter.
                    try {
                        if (mDropBoxListViewAdapter != null) {
                            mDropBoxListViewAdapter.setFiles(mDropFiles);
                            mDropBoxListViewAdapter.notifyDataSetChanged();
                        }
                        // complete ends the pull-to-refresh state that startRefresh began.
                        mDropListView.setVisibility(View.VISIBLE);
                        mDropListView.complete();
                        hintLl.setVisibility(View.GONE);
                        // The back label follows the stack depth: [DIR] gives Cancel, since back
                        // would dismiss, while [DIR, "/a"] gives Back.
                        if (mDropboxUrls.size() > 1) {
                            ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                    mContext.getString(R.string.title_of_back) : "Back");
                        } else {
                            ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                    mContext.getString(R.string.title_of_cancle) : "Cancel");
                        }
                    } catch (Exception e) {
                    }
                    break;
                // These values arrive without any action here.
                case 1:
                case 2:
                    break;
                // Same steps as case 0 for the PDF browser, reading mDropPdfFiles and
                // mDropboxPdfUrls.
                case 3:
                    try {
                        if (mDropBoxListViewAdapter != null) {
                            mDropBoxListViewAdapter.setFiles(mDropPdfFiles);
                            mDropBoxListViewAdapter.notifyDataSetChanged();
                        }
                        mDropBoxPdfListView.setVisibility(View.VISIBLE);
                        mDropBoxPdfListView.complete();
                        mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.GONE);
                        if (mDropboxPdfUrls.size() > 1) {
                            ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                    mContext.getString(R.string.title_of_back) : "Back");
                        } else {
                            ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                    mContext.getString(R.string.title_of_cancle) : "Cancel");
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Reached by 0x110 from getImages; the adapter is made and set here on the
                // handler's thread rather than on the scan thread.
                default: {
                    mPhotoAlbumListAdapter = new PhotoAlbumListAdapter();
                    mPhotoList.setAdapter(mPhotoAlbumListAdapter);
                }
                break;
            }
        }
    };

    /**
     * Does what mHandler's case 3 does, without calling complete() and without catching
     * exceptions.
     */
    Handler mDropboxPdfHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (mDropBoxListViewAdapter != null) {
                        mDropBoxListViewAdapter.setFiles(mDropPdfFiles);
                        mDropBoxListViewAdapter.notifyDataSetChanged();
                    }
                    mDropBoxPdfListView.setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.GONE);
                    if (mDropboxPdfUrls.size() > 1) {
                        ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                mContext.getString(R.string.title_of_back) : "Back");
                    } else {
                        ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ?
                                mContext.getString(R.string.title_of_cancle) : "Cancel");
                    }
                    break;
            }
        }
    };

    /**
     * Wraps the popup around its content.
     */
    public FilpClassroomPopup1(Context context, float offsetX, String type) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, offsetX, type);
    }

    /**
     * Both modes share the popup_filpclassroom_photos1 layout; the mode decides which handlers are
     * registered, which panels show and which tab starts selected.
     */
    public FilpClassroomPopup1(Context context, int width, int height, float offsetX, String type) {
        mPopupType = type;
        mContext = context;
        mOffsetX = offsetX;
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);

        // Seeding each stack with the root makes size 1 mean "at the root" for the back buttons.
        mDropboxUrls.add(DIR);
        mDropboxPdfUrls.add(DIR);

        // PopupWindow needs a non-null background to react to outside touches on older platform
        // versions.
        setBackgroundDrawable(new BitmapDrawable());
        mDropFiles = new ArrayList<>();
        mDropPdfFiles = new ArrayList<>();
        // mPopupHandler, which handles unlink resets (55) and picked files (62), is registered for
        // both modes.
        if (type == POPUPWINDOW_PHOTO || type == POPUPWINDOW_DROPBOX)
            MessageManager.getInstance().setHandlerListenner(mPopupHandler);
        // A string switch compares with equals, unlike the == test above; a null type throws here,
        // and a type matching neither case leaves mView null for setContentView.
        switch (type) {
            case POPUPWINDOW_PHOTO: {
                // Photo mode listens for login messages through the picture handler.
                MessageManager.getInstance().setHandlerListenner(dropboxPictureLoginHandler);
                // 创建view,对控件的操作均操作view里的控件
                mView = View.inflate(context, R.layout.popup_filpclassroom_photos1, null);
                TabBarView tabBarView = (TabBarView) mView.findViewById(R.id.tabview_photos);

                mPhotoList = (ListView) mView.findViewById(R.id.lv_photos);
                mPhotoGv = (StaticGridView) mView.findViewById(R.id.gv_photos);
                mPhotoSl = (ScrollView) mView.findViewById(R.id.sl_photo);

                mPhotosRl = (RelativeLayout) mView.findViewById(R.id.rl_photos);

                mDropListView = (PullToRefreshListView) mView.findViewById(R.id.lv_dropbox_1);
                mDropBoxListViewAdapter = new DropBoxListViewAdapter();
                mDropListView.setAdapter(mDropBoxListViewAdapter);
                // A pull or startRefresh hides the login hint and lists
                // mCurrentDropboxPictureDirPath with kind 1 into mDropFiles, with the result
                // coming back to mHandler.
                mDropListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if(hintLl != null){
                            hintLl.setVisibility(View.GONE);
                        }
                        DropBoxManger.getInstance().setLoggedIn(true, mCurrentDropboxPictureDirPath, mDropFiles, mHandler, mContext, 1);
                    }

                });

                mDropRl = (RelativeLayout) mView.findViewById(R.id.rl_dropbox);

                mGdPhotoRl = (RelativeLayout) mView.findViewById(R.id.rl_goolge_driver);

                if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                    mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                }
                // Unlinking clears the shared DropBoxManger and Constants login state so the next
                // login starts over, then sends 55 so mPopupHandler resets this popup's browser.
                mView.findViewById(R.id.tv_titleBar_unLink).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.INVISIBLE);
                        DropBoxManger.getInstance().isLoginDropBoxSuccess = false;
                        // Relies on DropBoxManger.api being set; the unlink goes through its
                        // session.
                        DropBoxManger.getInstance().api.getSession().unlink();
                        DropBoxManger.getInstance().session = null;
                        Constants.mLoggedIn = false;
                        DropBoxManger.mIsHaveSetLogging = true;
                        mSession = null;
                        mApi = null;
                        DropBoxManger.mIsFirstLoad = true;
                        MessageManager.getInstance().sendMessage(55);
                    }
                });

                // The tab bar is set up after mPhotosRl, mDropRl and mGdPhotoRl are found, since
                // selecting a tab changes their visibility.
                initTabBarView(type, tabBarView);
                setPhotoBackEvent();
                // Starts the background album scan; the album list gets its adapter only when the
                // scan posts back.
                getImages();

                // Opens a tapped album as a grid of its pictures in place of the album list.
                mPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Turning off the first-open flag lets the adapter colour rows, and
                        // notifyDataSetChanged redraws them with the tapped row highlighted.
                        mIsFirstOpenPhotosListView = false;
                        mClickListviewPosition = position;
                        mPhotoAlbumListAdapter.notifyDataSetChanged();
                        // Cleared first so the grid shows only the tapped album's files.
                        mDirPhotoList.clear();
                        final ImageFloder iamgeFloder = mImageFloders.get(position);
                        File fileFloder = new File(iamgeFloder.getDir());
                        // list() is called for its filter's side effect, which adds each file
                        // ending in .jpg, .png or .jpeg to mDirPhotoList; the check is
                        // case-sensitive, so "a.JPG" is not added.
                        fileFloder.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")) {
                                    mDirPhotoList.add(iamgeFloder.getDir() + "/" + filename);
                                    return true;
                                }
                                return true;
                            }
                        });
                        // A fresh grid adapter reads the just-filled mDirPhotoList.
                        PhotoAlbumGvAdapter photoAlbumGvAdapter = new PhotoAlbumGvAdapter();
                        mPhotoGv.setAdapter(photoAlbumGvAdapter);
                        ((TextView) mView.findViewById(R.id.tv_photo_num)).setText(iamgeFloder.getCount() + " " + mContext.getString(R.string.title_of_photos_num));
                        ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_camera_roll) : "Camera Roll");
                        ((TextView) mView.findViewById(R.id.tv_titleBar_back)).setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_back) : "Back");
                        // Showing the grid while mDirPhotoList is non-empty is what lets the back
                        // button close the grid instead of the popup.
                        mPhotoSl.setVisibility(View.VISIBLE);
                        mPhotoList.setVisibility(View.GONE);
                    }
                });
            }
            break;
            // Dropbox mode lists PDFs and listens for login messages through the PDF handler.
            case POPUPWINDOW_DROPBOX:
                MessageManager.getInstance().setHandlerListenner(dropboxPdfLoginHnadler);
                // 创建view,对控件的操作均操作view里的控件
                mView = View.inflate(context, R.layout.popup_filpclassroom_photos1, null);
                TabBarView tabBarView1 = (TabBarView) mView.findViewById(R.id.tabview_photos);
                mDropBoxPdfListView = (PullToRefreshListView) mView.findViewById(R.id.lv_dropbox_pdf);
                mDropBoxListViewAdapter = new DropBoxListViewAdapter();
                mDropBoxPdfListView.setAdapter(mDropBoxListViewAdapter);
                // Listing happens only with an authenticated session; otherwise the refresh
                // indicator is just stopped.
                mDropBoxPdfListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                            DropBoxManger.getInstance().setLoggedIn(true, mCurrentDropboxPdfDirPath, mDropPdfFiles, mHandler, mContext, 2);
                        } else {
                            mDropBoxPdfListView.complete();
                        }
                    }

                });

                mDropBoxpdfRl = (RelativeLayout) mView.findViewById(R.id.rl_dropbox_pdf);

                mGdpdfRl = (RelativeLayout) mView.findViewById(R.id.rl_goolge_driver_pdf);

                initTabBarView(type, tabBarView1);
                mView.setBackgroundResource(R.drawable.dian92);
                ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(mContext.getString(R.string.title_of_dropBox));


                // The unlink label is shown only when the shared session has authenticated.
                if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                    mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                }

                mView.findViewById(R.id.tv_titleBar_unLink).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.INVISIBLE);
                        DropBoxManger.getInstance().isLoginDropBoxSuccess = false;
                        DropBoxManger.getInstance().api.getSession().unlink();
                        DropBoxManger.getInstance().session = null;
                        Constants.mLoggedIn = false;
                        DropBoxManger.mIsHaveSetLogging = true;
                        mSession = null;
                        mApi = null;
                        DropBoxManger.mIsFirstLoad = true;
                        MessageManager.getInstance().sendMessage(55, new Object());
                    }
                });

                // Hides the photos panel that the shared layout also holds and shows the PDF
                // panel.
                mView.findViewById(R.id.rl_photos).setVisibility(View.GONE);
                mView.findViewById(R.id.rl_dropbox_pdf).setVisibility(View.VISIBLE);
                // With a session already authenticated, the PDF list is shown and refreshed right
                // away; otherwise the hint stays up and starts a login when tapped.
                if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                    mView.findViewById(R.id.lv_dropbox_pdf).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.GONE);
                    mDropBoxPdfListView.startRefresh();
                } else {
                    mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.VISIBLE);
                    // The static login kind is set to 2 before loginDropbox so that message 21 is
                    // later finished by dropboxPdfLoginHnadler.
                    mView.findViewById(R.id.ll_hint_pdf).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDropBoxLoginType = 2;
                            DropBoxManger.mDropBoxLoginType = 2;
                            DropBoxManger.getInstance().loginDropbox(mSession, mApi, mContext);
                        }
                    });
                }
                break;
        }
        // Content is set once, after the mode's setup on mView is complete.
        setContentView(mView);
    }

    /**
     * Sets the back label and action for the picture browser; called each time the Dropbox tab is
     * selected.
     */
    private void setDropBoxBackEvent() {
        TextView backTv = (TextView) mView.findViewById(R.id.tv_titleBar_back);
        if (mDropboxUrls.size() > 1) {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_back) : "Back");
        } else {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_cancle) : "Cancel");
        }

        mView.findViewById(R.id.tv_titleBar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the stack and relists its new top: [DIR, "/a", "/a/b"] becomes [DIR,
                // "/a"] and the browser lists "/a"; with only [DIR] left the popup is dismissed.
                if (mDropboxUrls.size() > 1) {
                    mDropboxUrls.remove(mDropboxUrls.size() - 1);
                    mCurrentDropboxPictureDirPath = mDropboxUrls.get(mDropboxUrls.size() - 1);
                    mDropListView.startRefresh();
                    DropBoxManger.getInstance().setLoggedIn(true, mDropboxUrls.get(mDropboxUrls.size() - 1), mDropFiles, mHandler, mContext, 1);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * PDF counterpart of setDropBoxBackEvent; after a pop, startRefresh leads to onRefresh, which
     * lists the new mCurrentDropboxPdfDirPath.
     */
    private void setDropBoxPdfBackEvent() {
        TextView backTv = (TextView) mView.findViewById(R.id.tv_titleBar_back);
        if (mDropboxPdfUrls.size() > 1) {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_back) : "Back");
        } else {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_cancle) : "Cancel");
        }

        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size above 1 means a subfolder is open, so back moves up one level instead of
                // closing.
                if (mDropboxPdfUrls.size() > 1) {
                    mDropboxPdfUrls.remove(mDropboxPdfUrls.size() - 1);
                    mCurrentDropboxPdfDirPath = mDropboxPdfUrls.get(mDropboxPdfUrls.size() - 1);
                    mDropBoxPdfListView.startRefresh();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Back action for the photos tab: with a grid open it returns to the album list, otherwise it
     * dismisses.
     */
    private void setPhotoBackEvent() {
        TextView backTv = (TextView) mView.findViewById(R.id.tv_titleBar_back);
        // The label is set from the state at the time of the call; the click handler updates it
        // when it closes the grid.
        if (mDirPhotoList.size() > 0) {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_back) : "Back");
        } else {
            backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_cancle) : "Cancel");
        }

        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing mDirPhotoList marks the grid as closed, so the next back press
                // dismisses.
                if (mDirPhotoList.size() > 0) {
                    mPhotoSl.setVisibility(View.GONE);
                    mPhotoList.setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_photos) : "Photos");
                    backTv.setText(Defines.isLanguageZh(mContext) ? mContext.getString(R.string.title_of_cancle) : "Cancel");
                    mDirPhotoList.clear();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Album rows: cover image, folder name and picture count for each ImageFloder.
     */
    class PhotoAlbumListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until the scan has filled mImageFloders.
            return mImageFloders == null ? 0 : mImageFloders.size();
        }

        @Override
        public ImageFloder getItem(int position) {
            return mImageFloders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_filpclassroom_photo_list, null);
            }
            ImageFloder iamgeFloder = mImageFloders.get(position);
            // The cover is the first path the scan met in that folder.
            ImageLoader.getInstance().loadImage(iamgeFloder.getFirstImagePath(), (ImageView) convertView.findViewById(R.id.iv_photo_list));
            ((TextView) convertView.findViewById(R.id.tv_photo_direct_name)).setText(iamgeFloder.getName().replace("/", ""));
            ((TextView) convertView.findViewById(R.id.tv_photo_direct_num)).setText(iamgeFloder.getCount() + "");
            // Before any album has been tapped, rows keep the layout's default colours; afterwards
            // the tapped row gets the "on" arrow and the others the plain one.
            if (!mIsFirstOpenPhotosListView) {
                if (position == mClickListviewPosition) {
                    convertView.setBackgroundColor(Color.parseColor("#F8F9FB"));
                    ((ImageView) convertView.findViewById(R.id.iv_arrow)).setImageResource(R.drawable.pop_arrow_on);
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ((ImageView) convertView.findViewById(R.id.iv_arrow)).setImageResource(R.drawable.pop_arrow);
                }
            }
            return convertView;
        }
    }

    /**
     * Grid cells for the pictures of the open album, one per entry of mDirPhotoList.
     */
    class PhotoAlbumGvAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDirPhotoList == null ? 0 : mDirPhotoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDirPhotoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_photo_gv, null);
            }
            // position is final so the click listener below sends the path of its own cell.
            ImageLoader.getInstance().loadImage(mDirPhotoList.get(position), (ImageView) convertView.findViewById(R.id.iv_photo_gv));
            convertView.findViewById(R.id.iv_photo_gv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks are blocked once the count from OperationHandler reaches 30: with 29
                    // the pick goes through, with 30 a dialog is shown and the popup stays open.
                    if (OperationHandler.getInstance().getMaxImgCount() >= 30) {
                        Defines.showMsgDialog(mContext, R.string.out_of_memory_img_30);
                        return;
                    }
                    // Message 3 to VideoRecordManager carries the chosen file path; the popup then
                    // closes.
                    VideoRecordManager.getInstance().sendMessage(3, mDirPhotoList.get(position));
                    dismiss();
                }
            });
            return convertView;
        }
    }

    /**
     * Fills the tab bar for the mode and wires tab taps and selections to swap panels, titles and
     * back actions.
     */
    private void initTabBarView(final String type, final TabBarView tabBarView) {
        // Labels are indexed by tab position, so the photo array needs at least four entries and
        // the Dropbox array at least two.
        String[] texts_photos = mContext.getResources().getStringArray(R.array.flipclassroom_popupwindow_tarbarview);
        String[] texts_dropBoxs = mContext.getResources().getStringArray(R.array.flipclassroom_popupwindow_tarbarview1);
        // Each "on" icon array lines up by position with its "_nor" array for the unselected look.
        int[] pictureIds_photos = new int[]{
                R.drawable.pop_camera_on,
                R.drawable.pop_photo_on,
                R.drawable.pop_dropbox_on,
                R.drawable.pop_google_on,
        };
        int[] pictureIds_dropBoxs = new int[]{
                R.drawable.pop_dropbox_on,
                R.drawable.pop_google_on
        };

        final int[] pictureIds_photos_nor = new int[]{
                R.drawable.pop_camera,
                R.drawable.pop_photo,
                R.drawable.pop_dropbox,
                R.drawable.pop_google
        };
        final int[] pictureIds_dropBoxs_nor = new int[]{
                R.drawable.pop_dropbox,
                R.drawable.pop_google
        };
        tabBarView.setAdapter(new TabBarView.TabBarAdapter() {

            @Override
            public int getCount() {
                // Four tabs in photo mode, two in Dropbox mode, none for any other type.
                return type.equals(POPUPWINDOW_PHOTO) ? 4 : (type.equals(POPUPWINDOW_DROPBOX) ? 2 : 0);
            }

            @Override
            public View getOnView(int position, View tabview) {
                if (tabview == null) {
                    tabview = View.inflate(mContext, R.layout.item_filpclassroom_popup_tabbarview, null);
                }
                // In photo mode, tab 0 keeps the inflated layout as it is in the "on" state; tabs
                // 1 to 3 get the "on" icon, label and colour.
                if (type.equals(POPUPWINDOW_PHOTO)) {
                    switch (position) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3: {
                            ((ImageView) tabview.findViewById(R.id.iv_tb)).setImageResource(pictureIds_photos[position]);
                            ((TextView) tabview.findViewById(R.id.tv_tb)).setText(texts_photos[position]);

                            ((TextView) tabview.findViewById(R.id.tv_tb)).setTextColor(Color.parseColor("#3A7FD7"));
                        }
                        break;
                    }
                } else if (type.equals(POPUPWINDOW_DROPBOX)) {
                    ((ImageView) tabview.findViewById(R.id.iv_tb)).setImageResource(pictureIds_dropBoxs[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setText(texts_dropBoxs[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setTextColor(Color.parseColor("#3A7FD7"));
                }
                return tabview;
            }

            @Override
            public View getOffView(int position, View tabview) {
                if (tabview == null) {
                    tabview = View.inflate(mContext, R.layout.item_filpclassroom_popup_tabbarview, null);
                }

                // Unselected tabs get the "_nor" icon and the grey label colour.
                if (type.equals(POPUPWINDOW_PHOTO)) {
                    tabBarView.setMnoSelectSPosition(0);
                    ((ImageView) tabview.findViewById(R.id.iv_tb)).setImageResource(pictureIds_photos_nor[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setText(texts_photos[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setTextColor(Color.parseColor("#A6B8C6"));
                } else if (type.equals(POPUPWINDOW_DROPBOX)) {
                    ((ImageView) tabview.findViewById(R.id.iv_tb)).setImageResource(pictureIds_dropBoxs_nor[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setText(texts_dropBoxs[position]);
                    ((TextView) tabview.findViewById(R.id.tv_tb)).setTextColor(Color.parseColor("#A6B8C6"));
                }
                return tabview;
            }

            @Override
            public void onFocus(View tabview, boolean focus) {

            }
        });
        tabBarView.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // In photo mode, a tap on tab 0 only sends message 49; the selection listener has
                // no case for it.
                if (position == 0 && type == POPUPWINDOW_PHOTO) {
                    MessageManager.getInstance().sendMessage(49, new Object());
                }
            }
        });

        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Photo-mode selections: 1 shows device albums, 2 the Dropbox picture browser, 3
                // the rl_goolge_driver panel.
                if (type == POPUPWINDOW_PHOTO) {
                    switch (position) {
                        // Shows the album panel with its back action and hides the unlink label.
                        case 1: {
                            mDropBoxTabPosition = 1;
                            setPhotoBackEvent();
                            mPhotosRl.setVisibility(View.VISIBLE);
                            mGdPhotoRl.setVisibility(View.GONE);
                            mDropRl.setVisibility(View.GONE);
                            if (mDropRl != null) {
                                mDropRl.setVisibility(View.GONE);
                            }
                            mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                            ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(mContext.getResources().getString(R.string.title_of_photos));
                        }
                        break;
                        // Shows the Dropbox picture panel and wires its back, login and item
                        // actions; these are set again each time the tab is selected.
                        case 2: {
                            mDropBoxTabPosition = 2;
                            setDropBoxBackEvent();
                            // Looks the views up again if mDropRl has not been set.
                            if (mDropRl == null) {
                                mDropListView = (PullToRefreshListView) mView.findViewById(R.id.lv_dropbox_1);
                                mDropRl = (RelativeLayout) mView.findViewById(R.id.rl_dropbox);
                            }
                            if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                                mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                            } else {
                                mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                            }
                            mGdPhotoRl.setVisibility(View.GONE);
                            mPhotosRl.setVisibility(View.GONE);
                            mDropRl.setVisibility(View.VISIBLE);
                            // hintLl is assigned here, which is why the other code checks it for
                            // null.
                            hintLl = (LinearLayout) mView.findViewById(R.id.ll_hint);
                            ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(mContext.getResources().getString(R.string.title_of_dropBox));
                            // With an authenticated session, the list is shown and refreshed from
                            // mCurrentDropboxPictureDirPath.
                            if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful()) {
                                mDropListView.setVisibility(View.VISIBLE);
                                mDropListView.startRefresh();
                            }
                            // The static login kind is set to 1 before loginDropbox so the picture
                            // handler finishes the later message 21.
                            mView.findViewById(R.id.tv_access).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDropBoxLoginType = 1;
                                    DropBoxManger.mDropBoxLoginType = 1;
                                    DropBoxManger.getInstance().loginDropbox(mSession, mApi, mContext);
                                }
                            });
                            mDropListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Taps on an empty list are ignored.
                                    if (mDropFiles == null || mDropFiles.size() == 0) {
                                        return;
                                    }
                                    // Clicked positions are one above the index in mDropFiles, so
                                    // position 1 maps to the first entry.
                                    final DropboxAPI.Entry dropFile = mDropFiles.get(position - 1);
                                    if (dropFile == null) return;
                                    // The path is lowercased first, so "/A.JPG" counts as a
                                    // picture here.
                                    String name = dropFile.path.toLowerCase();
                                    if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg")) {
                                        // The same 30-image limit as the grid applies before
                                        // anything is opened or downloaded.
                                        if (OperationHandler.getInstance().getMaxImgCount() >= 30) {
                                            Defines.showMsgDialog(mContext, R.string.out_of_memory_img_30);
                                            return;
                                        }
                                        //下载 Dropbox
                                        try {
                                            // The extension is whatever follows the last dot of
                                            // the name: "trip.day1.JPG" gives "JPG".
                                            String extension = dropFile.fileName().substring(dropFile.fileName().lastIndexOf(".") + 1);
                                            // Downloaded pictures are cached under the MD5 of
                                            // their Dropbox path plus the extension, so a cached
                                            // file is sent on at once and the popup closes.
                                            File file = new File(CacheHandler.getInstance().getDropboxImgDirs(mContext), MD5.getStringMD5String(dropFile.path) + "." + extension);
                                            if (file.exists()) {
                                                VideoRecordManager.getInstance().sendMessage(3, file.getAbsolutePath());
                                                dismiss();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // A file not yet cached is downloaded only after the user
                                        // confirms, with the download reporting to mHandler.
                                        Defines.showMsgDialogTitleListener(mContext, R.string.office_unfound_titles,
                                                R.string.flipclassroom_dropbox_ensure_download, true, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Defines.dissmissCustomAlertDialog(mContext);
                                                        DropBoxManger.getInstance().downloadDropboxFile(dropFile, mContext, mHandler);
                                                    }
                                                });
                                    } else if (dropFile.isDir) {
                                        // Entering a folder sets the current path before
                                        // startRefresh, which lists that path, and pushes it onto
                                        // the stack for the back button.
                                        mCurrentDropboxPictureDirPath = dropFile.path;
                                        mDropListView.startRefresh();
                                        mDropboxUrls.add(dropFile.path);
                                    }
                                }
                            });
                        }
                        break;
                        // Shows the rl_goolge_driver panel and hides the unlink label.
                        case 3: {
                            mDropBoxTabPosition = 3;
                            mPhotosRl.setVisibility(View.GONE);
                            mDropRl.setVisibility(View.GONE);
                            mGdPhotoRl.setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                            ((TextView) mView.findViewById(R.id.tv_titleBar_title))
                                    .setText(mContext.getResources().getString(R.string.title_of_googledrive));
                        }
                        break;
                    }
                } else if (type == POPUPWINDOW_DROPBOX) {
                    switch (position) {
                        case 0: {
                            ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(mContext.getString(R.string.title_of_dropBox));
                            setDropBoxPdfBackEvent();
                            // Here the unlink label also needs
                            // DropBoxManger.isLoginDropBoxSuccess.
                            if (DropBoxManger.getInstance().session != null && DropBoxManger.getInstance().session.authenticationSuccessful() && DropBoxManger.getInstance().isLoginDropBoxSuccess) {
                                mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.VISIBLE);
                            }
                            mDropBoxPdfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Same one-off mapping as the picture list, without the
                                    // empty-list check.
                                    final DropboxAPI.Entry dropPdfFile = mDropPdfFiles.get(position - 1);
                                    // The suffix test is case-sensitive, so "/Notes.PDF" is not
                                    // treated as a PDF.
                                    if (dropPdfFile.path.endsWith(".pdf")) {
                                        if (OperationHandler.getInstance().getMaxImgCount() >= 30) {
                                            Defines.showMsgDialog(mContext, R.string.out_of_memory_img_30);
                                            return;
                                        }
                                        try {
                                            // PDFs are cached under the MD5 of their Dropbox path
                                            // plus ".pdf"; a cached file goes straight to
                                            // PdfCropHandler and the popup closes.
                                            File file = new File(CacheHandler.getInstance().getDropboxPdfDirs(mContext), MD5.getStringMD5String(dropPdfFile.path) + ".pdf");
                                            if (file.exists()) {
                                                PdfCropHandler.getInstance().cropPdf(mContext, file.getAbsolutePath());
                                                dismiss();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // An uncached PDF is downloaded only after the user
                                        // confirms, with mHandler receiving the result.
                                        Defines.showMsgDialogTitleListener(mContext, R.string.office_unfound_titles,
                                                R.string.flipclassroom_dropbox_ensure_download, true, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Defines.dissmissCustomAlertDialog(mContext);
                                                        DropBoxManger.getInstance().downloadDropboxFile(dropPdfFile, mContext, mHandler);
                                                    }
                                                });

                                    } else if (dropPdfFile.isDir) {
                                        // Same as the picture browser: set the path, refresh, then
                                        // push it for back.
                                        mCurrentDropboxPdfDirPath = dropPdfFile.path;
                                        mDropBoxPdfListView.startRefresh();
                                        mDropboxPdfUrls.add(dropPdfFile.path);
                                        return;
                                    }
                                }
                            });
                            mDropBoxpdfRl.setVisibility(View.VISIBLE);
                            mGdpdfRl.setVisibility(View.GONE);
                            break;
                        }
                        // Shows the rl_goolge_driver_pdf panel, sets its title and hides the
                        // unlink label.
                        case 1: {
                            mDropBoxpdfRl.setVisibility(View.GONE);
                            mGdpdfRl.setVisibility(View.VISIBLE);
                            ((TextView) mView.findViewById(R.id.tv_titleBar_title)).setText(mContext.getString(R.string.title_of_googledrive));
                            mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                            break;
                        }
                    }
                }

            }
        });

        // Photo mode opens on tab 1 (device albums), Dropbox mode on tab 0 (the PDF browser).
        if(type.equals(POPUPWINDOW_PHOTO)){
            tabBarView.selectItem(1);
        }else{
            tabBarView.selectItem(0);
        }
    }

    /**
     * Shows a long toast with the given text in mContext.
     */
    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中 完成图片的扫描
     */
    private void getImages() {
        // Without mounted external storage the scan is skipped, no 0x110 is posted and the album
        // list gets no adapter.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // The MediaStore query and the folder listings run off the main thread; results reach the
        // UI only through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String firstImage = null;
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = mContext.getContentResolver();
                // 只查询jpg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                // Rows come sorted by DATE_MODIFIED ascending, so each folder's cover is its
                // earliest-modified image in the query.
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (firstImage == null)
                        firstImage = path;
                    File parentFile = new File(path).getParentFile();
                    // A path with no parent folder is skipped.
                    if (parentFile == null)
                        continue;
                    String dirPath = parentFile.getAbsolutePath();
                    // A folder is processed once, at its first image; later rows from it are
                    // skipped.
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        mDirPaths.add(dirPath);
                    }
                    ImageFloder imageFloder = new ImageFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImagePath(path);
                    // The count covers files in the folder ending in .jpg, .png or .jpeg,
                    // case-sensitively, not just the rows the query returned.
                    String[] picFiles = parentFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.endsWith(".jpg") || filename.endsWith(".png")
                                    || filename.endsWith(".jpeg")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    // A folder that cannot be listed counts as zero pictures.
                    int picSize = picFiles == null ? 0 : picFiles.length;

                    imageFloder.setCount(picSize);
                    mImageFloders.add(imageFloder);

                }
                mCursor.close();
                mDirPaths = null;
                // 0x110 matches none of mHandler's cases 0 to 3, so it takes the default branch
                // that binds the album list.
                mHandler.sendEmptyMessage(0x110);
            }
        }).start();
    }

    /**
     * Registered for both modes; 55 resets the Dropbox browser after an unlink and 62 takes a
     * picked file from elsewhere and passes it on.
     */
    private Handler mPopupHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 55 is sent by the unlink labels; the browser's stack goes back to [DIR],
                // its entries are cleared and the login hint comes back.
                case 55: {
                    // mPopupType is compared to the literals by reference, which matches when the
                    // caller passed the type constants.
                    if (mPopupType == "photo") {
                        mDropboxUrls.clear();
                        mDropboxUrls.add(DIR);
                        mDropFiles.clear();
                        mDropListView.setVisibility(View.GONE);
                        if (hintLl != null) hintLl.setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                    } else if (mPopupType == "dropBox") {
                        mDropboxPdfUrls.clear();
                        mDropboxPdfUrls.add(DIR);
                        mDropPdfFiles.clear();
                        mView.findViewById(R.id.ll_hint_pdf).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.tv_titleBar_unLink).setVisibility(View.GONE);
                        mDropBoxPdfListView.setVisibility(View.GONE);
                        // The hint is given its login action again with kind 2, as in the
                        // constructor.
                        mView.findViewById(R.id.ll_hint_pdf).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDropBoxLoginType = 2;
                                DropBoxManger.mDropBoxLoginType = 2;
                                DropBoxManger.getInstance().loginDropbox(mSession, mApi, mContext);
                            }
                        });
                    }
                }
                break;
                // msg.obj is an Object[] of path and kind; with a matching kind the path goes to
                // VideoRecordManager for "img" or PdfCropHandler otherwise, and the popup closes.
                case 62: {
                    // Each popup takes the kind it lists: the photo popup pictures, the Dropbox
                    // popup PDFs.
                    if ((mPopupType == POPUPWINDOW_PHOTO) == "img".equalsIgnoreCase((String) ((Object[]) msg.obj)[1])) {
                        Object[] list = (Object[]) msg.obj;
                        if (list == null || list.length == 0) return;
                        // For "img" the path is sent as message 3, the same as a grid pick.
                        if (((String) list[1]).equalsIgnoreCase("img")) {
                            VideoRecordManager.getInstance().sendMessage(3, (String) list[0]);
                        } else {
                            PdfCropHandler.getInstance().cropPdf(mContext, (String) list[0]);
                        }
                        dismiss();
                    }
                }
                break;

            }
        }
    };

    /**
     * Only mPopupHandler is taken off MessageManager here.
     */
    public void removeHandler() {
        MessageManager.getInstance().removeHandlerListenner(mPopupHandler);
    }

    /**
     * Places the popup below the anchor: with the anchor at (300, 100), height 50, mOffsetX 10 and
     * density 2, it shows at x = 300 - 20 = 280 and y = 100 + 50 - 16 = 134.
     */
    public void show(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        showAtLocation(view, Gravity.NO_GRAVITY, location[0] - dip2px(mContext, mOffsetX), location[1] + view.getMeasuredHeight() - 16);
    }

    /**
     * Converts dips to pixels with rounding: 10 dip at density 1.5 gives 15.5, cast to 15; 10.4
     * dip gives 16.1, cast to 16.
     */
    public int dip2px(Context ctx, float dip) {
        int px;
        float density;
        Resources re;
        re = ctx.getResources();
        density = re.getDisplayMetrics().density;
        px = (int) (dip * density + 0.5f);
        return px;
    }

    /**
     * Rows of a Dropbox folder listing, an icon by kind and the file name, for whichever list
     * setFiles was given.
     */
    class DropBoxListViewAdapter extends ContentAdapter {

        private ArrayList<DropboxAPI.Entry> files;

        public DropBoxListViewAdapter() {
        }

        /**
         * Keeps the list by reference, so changes to mDropFiles or mDropPdfFiles show up on the
         * next notifyDataSetChanged.
         */
        public void setFiles(ArrayList<DropboxAPI.Entry> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            // An unset or empty list gives zero rows.
            return files != null && files.size() > 0 ? files.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_dropbox_listview, null);
            }
            // An empty list or a null entry leaves the recycled row as it is.
            if (files == null || files.size() == 0) {
                return convertView;
            }
            DropboxAPI.Entry file = files.get(position);
            if (file == null) {
                return convertView;
            }
            if (file.isDir) {
                ((ImageView) convertView.findViewById(R.id.iv_dropbox)).setImageResource(R.drawable.pop_folder_on);
            } else {
                // The icon comes from the part after the first dot: "notes.pdf" gives "pdf",
                // "a.b.pdf" gives "b" and takes the default, and a name without a dot takes the
                // default; matching is case-sensitive, so "IMG.JPG" also takes the default.
                String[] names = file.fileName().split("\\.");
                switch (names.length > 1 ? names[1] : "") {
                    case "pdf":
                        ((ImageView) convertView.findViewById(R.id.iv_dropbox)).setImageResource(R.drawable.top_pdf_on);
                        break;
                    case "jpg":
                    case "png":
                    case "jpeg":
                        ((ImageView) convertView.findViewById(R.id.iv_dropbox)).setImageResource(R.drawable.top_bg_on);
                        break;
                    default:
                        ((ImageView) convertView.findViewById(R.id.iv_dropbox)).setImageResource(R.drawable.pop_folder_on);

                }
            }

            ((TextView) convertView.findViewById(R.id.tv_dropbox)).setText(file.fileName());

            return convertView;
        }
    }

}
