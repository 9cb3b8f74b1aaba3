/*
 * Builds and manages the interactive overlay drawn above one PDF page. showPage resets all
 * per-page state, then extraLoadData fetches the page's links on a background task. createTaging
 * turns each URI link's parsed parameters into a view and places it in one of the stacked layer
 * frames. While doing so it records views in shared maps (by id, by level, by hint group, by step
 * target) that the playback, hint, step and level controllers use afterwards. The remaining
 * methods show popup dialogs centred for the current zoom, look up gloss text, start or stop
 * videos, and react to notifications from the page.
 */
package com.galmevia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.artifex.mupdfdemo.LinkInfoRemote;
import com.artifex.mupdfdemo.LinkInfoVisitor;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.MuteRole;
import com.galmevia.StepImageController;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Children of this view are the layer FrameLayouts built in createTaging plus any dialogs added
 * later by showDialog.
 */
public class PluginView extends AppendView {

    /**
     * Values of a showHints link's "type" parameter; only the first two add the link's button to a
     * PHGroup.
     */
    public static final String HintsType_Hans = "zh-hans"; // 汉字注音
    public static final String HintsType_Piny = "pinyin"; //拼音
    public static final String HintsType_All = "all";
    public static final String IdTypeTag = "__hp__";
    private String TAG = "PluginView";
    /**
     * Passed to LogUtil.e as its enable flag, so the showHints log in onNotify is suppressed while
     * this stays false.
     */
    private boolean ISLOG = false;

    /**
     * Links of the current page, set only by the background task's onPostExecute and cleared when
     * a newer load cancels the old one.
     */
    private LinkInfo[] mLinks;

    /**
     * Views keyed by their link "id", or by "grouptag.rowindex" for karaoke rows; step controllers
     * look their targets up here.
     */
    public HashMap<String, View> mViewMap = new HashMap<String, View>();
    /**
     * Views grouped by their "level" parameter; each starts fully transparent and is handed to
     * every LevelHandler on the page.
     */
    private HashMap<String, ArrayList<View>> mLevelMap = new HashMap<String, ArrayList<View>>();
    /**
     * Resolves link URLs relative to the directory that holds the PDF file.
     */
    private UrlParser mParser;
    private ArrayList<UrlIconView> mUrlIconViews = new ArrayList<UrlIconView>();

    /**
     * Every answer EditText created for the page, in link order.
     */
    private ArrayList<EditText> mEditTextList = new ArrayList<EditText>();
    /**
     * Saved answer text by link id, used to refill an EditText when it is rebuilt; init replaces
     * it with an empty map.
     */
    private HashMap<String, String> mEditStrMap = new HashMap<String, String>();

    public Context mContext;

    /**
     * The PDF path must contain a '/', otherwise the substring below throws
     * StringIndexOutOfBoundsException.
     */
    public PluginView(Context context, PageView pageView) {
        super(context, pageView);
        mContext = context;
        mPDFView = pageView.mPdfView;
        // Keeps everything before the last slash, e.g. "/books/a/book.pdf" gives "/books/a".
        String path = pageView.mPdfView.mPath.substring(0, pageView.mPdfView.mPath.lastIndexOf('/'));
        mParser = new UrlParser(path);
    }

    public PDFView mPDFView;

    /**
     * Rebuilds the overlay only when the base class accepts the page; the tagging itself arrives
     * later, asynchronously.
     */
    @Override
    public boolean showPage(Object page) {
        if (!super.showPage(page)) return false;
        init();
        extraLoadData(mPage);
        return true;
    }

    /**
     * Drops everything tied to the previous page before new links are loaded, so nothing from an
     * old page survives into the new overlay.
     */
    private void init() {
        isLoadTaggingFinish = false;
        // Recreated rather than cleared, since it starts as null until the first page is shown.
        stepImageControllerList = new HashMap<String, StepImageController>();
        phGroups.clear();
        mPHViews.clear();
        playspans.clear();
        muteRoles.clear();
        mEditTextList.clear();
        mLevelMap.clear();
        mEditStrMap = new HashMap<String, String>();
        mViewMap.clear();
        mUrlIconViews.clear();
        removeAllViews();
    }

    public String getParserPath() {
        return mParser.getPath();
    }

    public HashMap<String, UrlIconView> getKaraokePageUrlIconViewMap() {
        return this.mKaraokePageUrlIconViewMap;
    }

    /**
     * UrlIconViews of "playkaraoke" links keyed by their "url" parameter; cleared at the start of
     * each createTaging pass.
     */
    public HashMap<String, UrlIconView> mKaraokePageUrlIconViewMap = new HashMap<String, UrlIconView>();


    /**
     * Pinyin/hanzi hint button groups keyed by grouptag; links without a grouptag share the group
     * "1".
     */
    public HashMap<String, PHGroup> phGroups = new HashMap<String, PHGroup>();
    /**
     * Views whose "layer" resolves to the pinyin or hanzi layer, each tagged with its parameter
     * map.
     */
    private ArrayList<View> mPHViews = new ArrayList<View>();

    public HashMap<String, PlaySpan> playspans = new HashMap<String, PlaySpan>();
    public HashMap<String, MuteRole> muteRoles = new HashMap<String, MuteRole>();

    /**
     * 汉字/拼音组设置显示隐藏
     */
    public void setShowPHState(String type, boolean state, boolean b) {
        // Forwards the hint type and both flags unchanged to every group on the page.
        Iterator iter = phGroups.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            PHGroup localPHGroup = phGroups.get(key);
            localPHGroup.setShowHintsBtByState(type, state, b);
        }
    }

    /**
     * Stops karaoke in every group on the page.
     */
    public void stopPlayKaraoke() {
        Iterator iter = phGroups.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            PHGroup localPHGroup = phGroups.get(key);
            localPHGroup.notUse();
        }
    }

    /**
     * 根据传入的groupTag可以决定需要播放的组,单组播放,和整页卡拉OK区分
     *
     * @param groupTag
     */
    public void startPlayKaraoke(String groupTag) {
        Iterator iter = phGroups.keySet().iterator();
        Set<String> tags = this.phGroups.keySet();
        // When groupTag names an existing group key, that group plays and every other group is
        // stopped.
        if (!TextUtils.isEmpty(groupTag) && tags.contains(groupTag)){
            // 有指定的grouptag时只播放该组
            while (iter.hasNext()) {
                String key = (String) iter.next();
                PHGroup localPHGroup = phGroups.get(key);
                if (key.equals(groupTag))
                    localPHGroup.beingUse();
                else
                    localPHGroup.notUse();
            }
        }else{
            // Otherwise each group listing groupTag in its grouptags starts; groups that don't
            // list it are left as they are.
            while (iter.hasNext()) {
                String key = (String) iter.next();
                PHGroup localPHGroup = phGroups.get(key);
                // grouptags 中包含该 tag 的组开始播放
                if (localPHGroup.grouptags != null && localPHGroup.grouptags.contains(groupTag)) {
                    localPHGroup.beingUse();
                }
            }
        }
    }

    /**
     * Loads link data for the given page off the UI thread and then builds the overlay on the UI
     * thread.
     */
    public void extraLoadData(final int pdfPageNum) {
        // A load still running for an earlier page is cancelled; AsyncTask then skips its
        // onPostExecute, so stale links cannot overwrite the newer page.
        if (mGetLinkInfoTask != null) {
            mLinks = null;
            mGetLinkInfoTask.cancel(true);
            mGetLinkInfoTask = null;
        }

        mGetLinkInfoTask = new AsyncTask<Object, Void, LinkInfo[]>() {
            @Override
            protected LinkInfo[] doInBackground(Object... params) {
                return mCore.getPageLinks(pdfPageNum);
            }

            @Override
            protected void onPostExecute(LinkInfo[] result) {
                // Runs on the UI thread, so createTaging may add views directly.
                mLinks = result;
                createTaging();
            }
        };

        // From API 11, plain execute() runs tasks one at a time, so the thread pool executor is
        // used to keep this load from waiting behind other tasks.
        if (Utils.getAndroidSDKVersion() >= 11)
            mGetLinkInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mGetLinkInfoTask.execute();
    }

    /**
     * Inset, in page units, taken from each side of a link rectangle before it is scaled.
     */
    private final float GAP = 4;

    /**
     * Converts a link rectangle in page units into pixel layout params, e.g. a 100-unit-wide link
     * at scale 1.5 gives (100 - 8) * 1.5 = 138 px.
     */
    public FrameLayout.LayoutParams initLP(LinkInfo info) {
        float width = (info.rect.width() - GAP * 2);
        float height = (info.rect.height() - GAP * 2);
        float left = info.rect.left + GAP;
        float top = info.rect.top + GAP;
        float right = info.rect.right - GAP;
        float bottom = info.rect.bottom - GAP;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * mSourceScale), (int) (height * mSourceScale));
        lp.setMargins((int) (left * mSourceScale), (int) (top * mSourceScale), (int) (right * mSourceScale), (int) (bottom * mSourceScale));
        return lp;
    }

    /**
     * 创建标注string数据或web链接图标
     */
    private void createTaging() {
        // Scale from page units to pixels, read once and used by initLP and the text sizes below.
        mSourceScale = getScale();
        if (mLinks == null)
            return;
        // Everything is rebuilt from scratch, so the karaoke bubble map, layer list and child
        // views are emptied first.
        getKaraokePageUrlIconViewMap().clear();

        this.mViewGroupList.clear();
        this.removeAllViews();
        int layerMenCount = LayerSum;
        // Creates LayerSum (16) frames at indices 0 to 15; later frames draw above earlier ones,
        // so index 15 (LayerHtml) is the topmost.
        for (int j = 0; j < layerMenCount; ++j) {
            FrameLayout va = new FrameLayout(mContext);
            // The karaoke word frame also holds a full-size ImageView that fills the whole page
            // area.
            if (j == LayerKaraokeWord) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                this.imageKaraokeWord = new ImageView(this.mContext);
                this.imageKaraokeWord.setScaleType(ImageView.ScaleType.CENTER_CROP);
                va.addView(this.imageKaraokeWord, lp);
            }
            this.addView(va, j);
            mViewGroupList.add(j, va);
        }
        for (LinkInfo info : mLinks) {
            info.acceptVisitor(new LinkInfoVisitor() {
                @Override
                public void visitInternal(LinkInfoInternal internalLink) {
                }

                @Override
                public void visitExternal(LinkInfoExternal linkExternal) {
                }

                @Override
                public void visitRemote(LinkInfoRemote linkRemote) {
                }
            });
            // Each link's URL is parsed into a key/value map. The keys read below (tagging_type,
            // t, res, id, level, layer, hide and so on) decide which view is built and which layer
            // frame it joins. Only URI links carry one; GoTo and GoToR links are skipped.
            if (!(info instanceof LinkInfoExternal))
                continue;
            HashMap map = mParser.parser(((LinkInfoExternal) info).url);
            String taggingType = (String) map.get("tagging_type");
            if (taggingType == null)
                continue;
            // Links carrying a "t" parameter are shown only to teacher accounts.
            Object t = map.get("t");
            if (t != null && !DataLoader.getInstance().isMemberTeacher())
                continue;

            View view = null;
            FrameLayout.LayoutParams lp = initLP(info);

            // Default target frame; each branch below may override it, and a "layer" parameter
            // overrides all of them.
            int viewGroupPosition = LayerHtml;
            // contentRect links become content views; every other tagging type becomes a tappable
            // UrlIconView.
            if (taggingType.equalsIgnoreCase("contentRect")) {
                map.containsKey("type");
                String rating = (String) map.get("rating");
                // A non-numeric "rating" value makes parseInt throw NumberFormatException.
                if (rating != null && Integer.parseInt(rating) == 1) {
                    view = new RatingView(mContext);
                    ((RatingView) view).initViews(map);
                } else if (map.get("tres") != null && DataLoader.getInstance().isMemberTeacher()) {
                    view = new UrlLayout(mContext);
                    ((UrlLayout) view).setUrl((String) map.get("tres"));
                    viewGroupPosition = LayerHtml;
                } else if (map.get("sres") != null
                        && !DataLoader.getInstance().isMemberTeacher()) {
                    view = new UrlLayout(mContext);
                    ((UrlLayout) view).setUrl((String) map.get("sres"));
                    viewGroupPosition = LayerHtml;
                } else if (map.get("res") != null) {
                    // Priority among content keys is rating, then tres (teacher) or sres
                    // (non-teacher), then res, slides, forEditAnswer, controlLevel.
                    String res = (String) map.get("res");
                    // The marker asks the enclosing PDFView to show its navigation and is stripped
                    // from the URL, e.g. "a.html|needNaviBtn" becomes "a.html".
                    if (res.contains("|needNaviBtn")) {
                        ((PDFView) Utils.getParentView(PDFView.class, this)).setNaviVisibility(View.VISIBLE);
                        res = res.substring(0, res.indexOf("|needNaviBtn"));
                    }
                    view = new UrlLayout(mContext);
                    // If getScale returned 0, it is derived from the view width over the page
                    // width.
                    if (mSourceScale == 0) mSourceScale = (float) getWidth() / mCore.getWidth();
                    ((UrlLayout) view).setSourceScale(mSourceScale);
                    ((UrlLayout) view).setLinkInfo(info);
                    ((UrlLayout) view).setUrl(res);
                    // The layer follows the resource type: dictionary entries go to the video
                    // frame, gifs to pinyin, still images to show/hide, mp4 to glossary, html and
                    // all others to popup.
                    if (res.toLowerCase().contains("|isDictionary=1".toLowerCase()))
                        viewGroupPosition = LayerVideo;
                    else if (res.toLowerCase().endsWith(".gif")) {
                        viewGroupPosition = LayerPinyin;
                    } else if (res.toLowerCase().endsWith(".png")
                            || res.toLowerCase().endsWith(".jpg")
                            || res.toLowerCase().endsWith(".jpeg")
                            || res.toLowerCase().endsWith(".bmp")) {
                        viewGroupPosition = LayerShowHide;
                    } else if (res.toLowerCase().endsWith(".mp4")) {
                        viewGroupPosition = LayerGlossary;
                    } else if (res.toLowerCase().endsWith(".html")) {
                        viewGroupPosition = LayerPopup;
                    } else {
                        viewGroupPosition = LayerPopup;
                    }
                } else if (map.get("slides") != null) {
                    // 幻灯片标注不创建视图
                } else if (map.get("forEditAnswer") != null
                        && Integer.parseInt((String) map.get("forEditAnswer")) == 1) {
                    // Answer box: an EditText filling a FrameLayout wrapper, so level handling can
                    // fade the wrapper.
                    view = new FrameLayout(mContext);
                    final EditText edit = new EditText(mContext);
                    // While the wrapper is fully transparent (as level views start), touches are
                    // consumed without reaching the EditText.
                    edit.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            View pView = (View) v.getParent();
                            if (pView.getAlpha() == 0)
                                return true;
                            return v.onTouchEvent(event);
                        }
                    });
                    mEditTextList.add(edit);
                    edit.setTag(map.get("id"));
                    String ci = "4";
                    if (DataLoader.getInstance().getEBookObj() == null) {
                        // Text size is twice 15 page units in pixels, e.g. 45 px at scale 1.5.
                        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * 15 * mSourceScale);
                    } else {
                        ci = DataLoader.getInstance().openedEbookBean.subjectcode;
                        if (ci.equalsIgnoreCase("4")) {
                            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * 15 * mSourceScale);
                        } else {
                            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * 15 * mSourceScale);
                        }
                    }

                    edit.setTextColor(Color.BLACK);
                    edit.setGravity(Gravity.TOP);
                    // "maxcount" caps input length; it must be numeric or parseInt throws.
                    if (map.containsKey("maxcount")) {
                        edit.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(Integer.parseInt((String) map.get("maxcount")))
                        });
                    }
                    edit.setEllipsize(TextUtils.TruncateAt.END);
                    edit.setBackgroundColor(Color.TRANSPARENT);
                    edit.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (s != null) {
                                s.length();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    // Restores earlier answer text for the same link id when one is stored.
                    if (mEditStrMap != null
                            && mEditStrMap.containsKey(map.get("id"))) {
                        edit.setText(mEditStrMap.get(map.get("id")));
                    }
                    ((FrameLayout) view).addView(edit, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    // The small negative top padding pulls the first text line up inside the box.
                    edit.setPadding(0, -Utils.dipToPixels(this.mContext, 5), 0, 0);
                    viewGroupPosition = LayerHanzi;
                } else if (map.containsKey("controlLevel")) {
                    // An invisible placeholder whose tag carries the LevelHandler; handlers are
                    // initialised only after all links are placed.
                    view = new View(mContext);
                    LevelHandler handler = new LevelHandler(view, view);
                    handler.setMsgMap(map);
                    view.setTag(handler);
                } else {
                    // Fallback: a hidden UrlLayout in the top frame.
                    viewGroupPosition = LayerHtml;
                    view = new UrlLayout(mContext);
                    ((UrlLayout) view).setIsNeedDoubleLp(true);
                    view.setVisibility(View.GONE);
                }
            } else {
                // Non-contentRect links become icons; each is refreshed by updata once all links
                // are placed.
                view = new UrlIconView(this, mContext, map);
                mUrlIconViews.add((UrlIconView) view);
                // 将卡拉ok页相关气泡装入集合中
                if (taggingType.equalsIgnoreCase("playkaraoke")) {
                    getKaraokePageUrlIconViewMap()
                            .put((String) map.get("url"), (UrlIconView) view);
                }
                // Icons go to the bottom frame unless a "layer" parameter moves them.
                viewGroupPosition = 0;
            }
            // Previous/next buttons aimed at the same target (first element of targetRectId) share
            // one StepImageController.
            if (taggingType.equalsIgnoreCase("showPrevious")
                    || taggingType.equalsIgnoreCase("showNext")) {
                // "targetRectId" and "images" must be String arrays here, or the casts throw
                // ClassCastException.
                StepImageController stepImageController = stepImageControllerList
                        .get(((String[]) map.get("targetRectId"))[0]);
                if (stepImageController == null) {
                    stepImageController = new StepImageController(mContext);
                    stepImageControllerList.put(((String[]) map.get("targetRectId"))[0],
                            stepImageController);
                }
                stepImageController.setBtn(taggingType, view, (String[]) map.get("images"), ((String[]) map.get("targetRectId"))[0]);
            } else if (map.get("karaokegrouptag") != null) {
                // A karaoke row link replaces the view built above with an empty frame keyed
                // "grouptag.rowindex" (e.g. "g1.3"), tagged with its LinkInfo, in the karaoke word
                // frame.
                view = new FrameLayout(mContext);
                mViewMap.put(map.get("karaokegrouptag") + "." + map.get("rowindex"), view);
                view.setTag(info);
                viewGroupPosition = LayerKaraokeWord;
            } else {
                // Stored even when view is null or id is absent, so such entries hold null values
                // or a null key.
                mViewMap.put((String) map.get("id"), view);
            }


            // Only slides links reach here without a view.
            if (view == null)
                continue;
            // Levelled views are collected and start invisible; their LevelHandler decides when
            // each appears.
            if (map.containsKey("level")) {
                ArrayList<View> levelList = mLevelMap.get(map.get("level"));
                if (levelList == null) {
                    levelList = new ArrayList<View>();
                    mLevelMap.put((String) map.get("level"), levelList);
                }
                levelList.add(view);
                // Alpha rather than visibility, so the view keeps its layout space and the answer
                // box touch check can see it.
                view.setAlpha(0f);
            }
            // getTaggingLayer maps the layer name to a number, which is then counted down from the
            // top: a resolved value of 1 lands in frame 15.
            if (map.containsKey("layer")) {
                int layer = com.model.Defines.getTaggingLayer((String) map.get("layer"));
                // Pinyin and hanzi views keep their parameter map as tag for later hint switching.
                if (LayerPinyin == layer
                        || LayerHanzi == layer) {
                    view.setTag(map);
                    mPHViews.add(view);
                }
                //颠倒，layer值大的在页面下面层的前面
                viewGroupPosition = LayerSum - layer;
            }
            // The cast holds as long as the view is an icon, i.e. for non-contentRect links
            // without a karaokegrouptag.
            if (taggingType.equals("showHints")) {
                String type = (String) map.get("type");
                if (HintsType_Piny.equals(type) || HintsType_Hans.equals(type)) {
                    String className = (String) map.get("grouptag");
                    // Hint buttons without a grouptag all fall into group "1".
                    if (className == null)
                        className = "1";
                    if (!this.phGroups.containsKey(className)) {
                        PHGroup group = new PHGroup(mContext, className);
                        phGroups.put(className, group);
                    }
                    PHGroup phGroup = phGroups.get(className);
                    phGroup.addShowHintsBt((UrlIconView) view);
                }
            }
            // Links with hide=1 still get registered in the maps above but are never attached to a
            // frame.
            if (!("1".equals(map.get("hide")))) {
                mViewGroupList.get(viewGroupPosition).addView(view, lp);
            } else {
                Log.e(TAG, "隐藏 ：" + taggingType);
            }
        }


        // Done after the loop, once every icon exists and every id is in mViewMap.
        for (UrlIconView view : mUrlIconViews) {
            view.updata();
        }
        // Controllers resolve their target views from mViewMap, so this must follow the loop.
        Iterator iter = stepImageControllerList.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            StepImageController stepImageController = stepImageControllerList.get(key);
            if (stepImageController != null)
                stepImageController.init(mViewMap);
        }
        // The LevelHandler views sit in the layer frames, not directly in this view.
        ArrayList<View> LevelHandlerViewList = new ArrayList<View>();
        for (FrameLayout layer : mViewGroupList)
            for (int i = 0; i < layer.getChildCount(); ++i) {
                if (layer.getChildAt(i).getTag() instanceof LevelHandler)
                    LevelHandlerViewList.add(layer.getChildAt(i));
            }
        // Each handler receives the complete level map before init, since views of any level may
        // appear after the handler's own link.
        for (View view : LevelHandlerViewList) {
            ((LevelHandler) view.getTag()).setLevelView(mLevelMap);
            ((LevelHandler) view.getTag()).init();
        }
        // Only from here on does notification 16 start karaoke autoplay.
        isLoadTaggingFinish = true;
        // mContext must be a MainActivity or this cast throws.
        if (((MainActivity) mContext).mKaraokePageWordHandler != null)
            ((MainActivity) mContext).mKaraokePageWordHandler
                    .autoPaly(this);
    }


    /**
     * At most one zoom dialog and one normal dialog exist; each show call removes the previous one
     * first.
     */
    private ZoomDialog mZoomDialog;
    private NormalDialog mNormalDialog;

    /**
     * 按缩放状态计算弹窗位置并加入页面
     */
    private void showDialog(View dialog, int w, int h, boolean centered) {
        // Page size in pixels at the current source scale.
        int pluginwidth = (int) (mCore.getWidth() * mSourceScale);
        int pluginheight = (int) (mCore.getHeight() * mSourceScale);
        // Requested sizes are in page units: doubled after scaling, plus margins; e.g. w 100 at
        // scale 1.5 gives 300 px plus twice 10 dp.
        w = (int) (w * mSourceScale) * 2 + Utils.dipToPixels(mContext, 10) * 2;
        h = (int) (h * mSourceScale) * 2 + Utils.dipToPixels(mContext, 40) + Utils.dipToPixels(mContext, 10);
        // Unzoomed, the dialog is centred on the page: a 900 px page and a 300 px dialog give x =
        // 300.
        int x = (pluginwidth - w) / 2;
        int y = (pluginheight - h) / 2;
        Log.e(TAG,"pluginwidth::"+pluginwidth+"===w ::"+w);
        // Without a current zoom view the centred position is kept as is.
        if (mPageView.mPDFZoomView.mCurrentView != null) {
            int zoomWidth = mPageView.mPDFZoomView.mCurrentView.getWidth();
            int zoomHeight = mPageView.mPDFZoomView.mCurrentView.getHeight();
            int pdfViewWidth = mPageView.mPDFZoomView.getWidth();
            int pdfViewHeight = mPageView.mPDFZoomView.getHeight();
            float mContentLScalce = (float) zoomWidth / (float) zoomHeight / ((float) pdfViewWidth / (float) pdfViewHeight);
            // Ratio of the zoomed page width to its unzoomed width; used to map viewport positions
            // back into this view's coordinates.
            float mScaleCount = (float) zoomWidth / (float) pluginwidth;
            Log.e(TAG, "zoomWidth::" + zoomWidth + "--pdfViewWidth::" + pdfViewWidth + "-- mScaleCount::" + mScaleCount);
            Log.e(TAG, "--mScaleCount::" + mScaleCount + "-- mScaleCount::" + mScaleCount);

            // When zoomed wider than the viewport, x centres the dialog in the visible width,
            // subtracts mContentL and divides by the ratio; e.g. viewport 1000, w 300, ratio 2,
            // mContentL -400 gives ((1000-600)/2 + 400)/2 = 300.
            if (zoomWidth > pdfViewWidth) {
                x = (int) ((int) ((pdfViewWidth - w * mScaleCount) / 2.0F - mPageView.mPDFZoomView.mContentL) / mScaleCount);
            }
            if (zoomHeight > pdfViewHeight) {
                Log.e(TAG, "zoomHeight::" + zoomHeight + "--pdfViewHeight::" + pdfViewHeight + "-- mContentLScalce::" + mContentLScalce + "-mPageView.mPDFZoomView.mContentT ::" + mPageView.mPDFZoomView.mContentT);
                y = (int) ((int) ((pluginheight - h * mScaleCount) / 2.0F - mPageView.mPDFZoomView.mContentT) / mScaleCount);
            }
            // A dialog wider than the viewport at this zoom is instead pinned to the viewport's
            // left edge; the height check below does the same for the top.
            if (w * mScaleCount >= pdfViewWidth) {
                Log.e(TAG, "w::" + w + "::" + mScaleCount + "::" + pdfViewWidth);
                x = (int) (-mPageView.mPDFZoomView.mContentL / mScaleCount);
            }
            if (h * mScaleCount >= pdfViewHeight) {
                Log.e(TAG, "h::" + h + "::" + mScaleCount + "::" + pdfViewHeight);
                y = (int) (-mPageView.mPDFZoomView.mContentT / mScaleCount);
            }

        } else
            Log.e(TAG, "mCurrentView::" + mPageView.mPDFZoomView.mCurrentView);
        // Margins in a FrameLayout give the absolute top-left position of the dialog.
        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;


        Log.e(TAG, "marginx::" + x + "---------marginy::" + y);
        this.addView(dialog, lp);
    }

    /**
     * x and y are passed to showDialog as width and height of the dialog in page units, not as a
     * position.
     */
    public void showZoomDialog(String yvUrl, int x, int y) {
        if (mZoomDialog != null) {
            mZoomDialog.removeZoomDialog();
        }
        mZoomDialog = new ZoomDialog(mContext);
        showDialog(mZoomDialog, x, y, true);
        mZoomDialog.setUrl(yvUrl);
    }

    /**
     * 播放一段视频
     *
     * @param videoUrl
     * @param x
     * @param y
     */
    public void showUrlLayout(String videoUrl, int x, int y) {
        // Replaces any open normal dialog with one that plays videoUrl.
        if (mNormalDialog != null) {
            mNormalDialog.removeNormalDialog();
        }
        mNormalDialog = new NormalDialog(mContext);
        showDialog(mNormalDialog, x, y, true);
        mNormalDialog.setVideoView(videoUrl);
    }

    /**
     * Same as showUrlLayout but loads a web URL.
     */
    public void showWebDialog(String url, int x, int y) {
        if (mNormalDialog != null) {
            mNormalDialog.removeNormalDialog();
        }
        mNormalDialog = new NormalDialog(mContext);
        showDialog(mNormalDialog, x, y, true);
        mNormalDialog.setUrl(url);
    }

    /**
     * Shows a map centred on the given coordinates in a replacement normal dialog.
     */
    public void showMapDialog(int x, int y, double latitude, double longitude) {
        if (mNormalDialog != null) {
            mNormalDialog.removeNormalDialog();
        }
        mNormalDialog = new NormalDialog(mContext);
        showDialog(mNormalDialog, x, y, false);
        mNormalDialog.setMap(latitude, longitude);
    }

    /**
     * 解析配置文件,读出对应编号的释义文本信息
     *
     * @param textId
     * @return
     */
    public HashMap<String, Object> getInfoFromTextId(String textId) {
        // An empty map is returned when gloss.json cannot be opened.
        HashMap<String, Object> map = new HashMap<String, Object>();
        float textSize;
        // Text size is 25 page units doubled for no open ebook or subject code "4", otherwise 21
        // doubled, e.g. 75 or 63 px at scale 1.5.
        if (DataLoader.getInstance().getEBookObj() == null) {
            textSize = 25 * 2 * mSourceScale;
        } else {
            if (DataLoader.getInstance().openedEbookBean.subjectcode.equalsIgnoreCase("4")) {
                textSize = 25 * 2 * mSourceScale;
            } else {
                textSize = 21 * 2 * mSourceScale;
            }
        }
        FileInputStream fis = null;
        try {
            // Glossary texts live in resources/gloss.json beside the PDF, as a JSON object keyed
            // by text id.
            fis = new FileInputStream(mParser.getPath() + "/resources/gloss.json");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            JSONObject jsonObject = (JSONObject) Utils.parseJSON(fis);
            // optString returns an empty string for an unknown id, so the dialog then shows empty
            // text.
            String content = jsonObject.optString(textId);
            map.put("content", content);
            map.put("size", textSize);
        }
        return map;
    }

    /**
     * The dialog is placed before the text lookup, so a missing gloss file leaves an empty dialog
     * on screen.
     */
    public void showTextDialog(String id, int x, int y) {
        if (mNormalDialog != null) {
            mNormalDialog.removeNormalDialog();
        }
        mNormalDialog = new NormalDialog(mContext);
        showDialog(mNormalDialog, x, y, false);
        HashMap<String, Object> info = getInfoFromTextId(id);
        if (info.containsKey("content")) {
            mNormalDialog.setText((String) info.get("content"), (Float) info.get("size"));
        }
    }

    /**
     * Raises open dialogs above the layer frames, which may have been rebuilt after the dialog was
     * shown.
     */
    public void dialogBringToFront() {
        if (mZoomDialog != null)
            mZoomDialog.bringToFront();
        if (mNormalDialog != null)
            mNormalDialog.bringToFront();
    }

    /**
     * Step controllers keyed by the first targetRectId entry; recreated by init.
     */
    private HashMap<String, StepImageController> stepImageControllerList;

    public ImageView imageKaraokeWord;
    /**
     * Layer frames by index; position in this list equals the child index in this view.
     */
    public ArrayList<FrameLayout> mViewGroupList = new ArrayList<FrameLayout>();

    /**
     * Frame indices used as viewGroupPosition; LayerSum is the number of frames, so LayerIcon
     * shares its value and has no frame of its own.
     */
    public static final int LayerPopup = 1;
    public static final int LayerGlossary = 2;
    public static final int LayerShowHide = 3;
    public static final int LayerStep = 4;
    public static final int LayerKeyin = 5;
    public static final int LayerGif = 6;
    public static final int LayerGotoPage = 7;
    public static final int LayerKaraokeWord = 8;
    public static final int LayerKaraokeLine = 9;
    public static final int LayerPinyin = 10;
    public static final int LayerHanzi = 11;
    public static final int LayerSlide = 12;
    public static final int LayerPanorama = 13;
    public static final int LayerVideo = 14;
    public static final int LayerHtml = 15;
    public static final int LayerIcon = 16;
    public static final int LayerSum = 16;

    /**
     * The only link load in flight; replaced and cancelled by each extraLoadData call.
     */
    private AsyncTask mGetLinkInfoTask;

    /**
     * 停止所有播放中视频
     *
     * @param contextView
     */
    public void stopVideo(ViewGroup contextView) {
        // Walks the whole subtree depth-first, stopping and hiding every CustomVideoView found.
        for (int i = 0; i < contextView.getChildCount(); i++) {
            View view = contextView.getChildAt(i);
            if (view instanceof CustomVideoView) {
                ((CustomVideoView) view).stop();
                view.setVisibility(View.GONE);
            }
            if (view instanceof ViewGroup) {
                stopVideo((ViewGroup) view);
            }
        }
    }

    /**
     * @param rootView 视频view父级
     * @param url      要播放的视频路径
     * @param seek     要播放的进度
     */
    public void startVideo(ViewGroup rootView, String url, int seek) {
        // Depth-first over the subtree; only a video whose UrlLayout URL matches, ignoring case,
        // gets the path and seek position and becomes visible.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof UrlLayout) {
                UrlLayout mUrlLayout = (UrlLayout) childView;
                View child = mUrlLayout.getVideoView();
                if (child != null && child instanceof CustomVideoView) {
                    if (mUrlLayout.getUrl().equalsIgnoreCase(url)) {
                        ((CustomVideoView) child).setVideoPath(url, seek, true);
                        child.setVisibility(View.VISIBLE);
                    }
                    // Any UrlLayout that owns a video view is made visible, whether or not its URL
                    // matched.
                    childView.setVisibility(View.VISIBLE);
                }
            }
            if (childView instanceof ViewGroup) {
                startVideo((ViewGroup) childView, url, seek);
            }
        }
    }

    /**
     * The base class handles each code first; this view adds its own reaction and returns the base
     * result unchanged.
     */
    @Override
    public boolean onNotify(int w, Object... args) {
        boolean isHandle = super.onNotify(w, args);
        switch (w) {
            // Reloads the current page, which rebuilds all tagging.
            case 2:
                showPage(mPage);
                break;
            // args[0] is the hint type and args[1] the show state.
            case 6:
                LogUtil.e(TAG, "showHintsType ::", ISLOG);
                setShowPHState((String) args[0], (Boolean) args[1], true);
                break;
            // Both codes stop and hide all videos in the overlay.
            case 12:
                stopVideo(this);
                break;
            case 13:
                stopVideo(this);
                break;
            // args[0] must be an Intent carrying "url" and optionally "seek" (0 when absent).
            case 14:
                this.startVideo(this,
                        ((Intent) args[0]).getStringExtra("url"),
                        ((Intent) args[0]).getIntExtra("seek", 0));
                break;
            // Autoplay runs only once tagging is built, because it needs the karaoke views created
            // in createTaging.
            case 16:
                if (isLoadTaggingFinish && ((MainActivity) mContext).mKaraokePageWordHandler != null)
                    ((MainActivity) mContext).mKaraokePageWordHandler.autoPaly(this);
                break;
        }
        return isHandle;
    }


    /**
     * Leaving the window drops all layers and dialogs; they are rebuilt on the next showPage.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
    }


    /**
     * Set false by init and true at the end of createTaging.
     */
    public boolean isLoadTaggingFinish = false;

}
