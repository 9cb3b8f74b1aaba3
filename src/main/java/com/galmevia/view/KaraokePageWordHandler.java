/*
 * Runs read-aloud tasks on the pages of a reader view, either as word-by-word segments shown
 * through a KaraokeView or as sentence blocks held by a PlayBlock whose audio goes through the
 * shared VoiceManager. An initTask overload first calls initParams, which resets per-task state
 * and reads the list of target pages and buttons. Word tasks then go through start, playCurrTask
 * and playPage, and sentence tasks through craetePlayBlockTask and playSpan, with the completion
 * listener chaining spans. When a page's task is done, isToPage moves the reader to the next
 * target page and sets isAuto, and the next autoPaly call on that page starts the matching
 * button's task. Per-role mute flags are copied into muteRoles and applied as volume on the shared
 * MediaPlayer.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorrarix.VoiceManager;
import com.model.DataLoader;
import com.galmevia.MuteRole;
import com.galmevia.PlayBlock;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.HashMap;
import java.util.Set;

/**
 * 单句和多页播放处理
 * 逐句播放：PlayBlock处理，支持自动跳页
 * 逐词播放：KaraokeView(单个逐词播放)+KaraokePageWordHandler(多个逐词播放)
 */
public class KaraokePageWordHandler {

    /**
     * Selects which params key getPathBystate reads: currpage reads "audioFileRange" and also sets
     * mLanguage from "langue", paragraph reads "url", and multipage hits the default branch and
     * yields null.
     */
    enum PlayState {
        multipage, currpage, paragraph
    }
    public Context mContext;
    public int currpart;// 当前播放片段索引-第0片段
    //----------------共用--------------
    public String mLanguage;//音频语言
    /**
     * Created on first use by the karaoke initTask and kept across tasks; playKaraokePage calls it
     * without a null check.
     */
    public KaraokeView karaokeView;//逐词播放
    private static final boolean ISLOG = true;
    private String TAG = "KaraokePageWordHandler";
    /**
     * Segment ids parsed from the part of the file name after the last '_', e.g. "p1_3-4.mp3"
     * gives {"3","4"}.
     */
    public String[] mKaraokeIdList;// 视频或者音频ID列表
    /**
     * start only adds entries here, keyed by the marker path whose resolved language path matches
     * a formatted segment path.
     */
    public HashMap<String, UrlIconView> mUrlIconViewMap = new HashMap<>();// 视频或者音频对应的集合
    /**
     * Role id to mute flag, copied from the view when a task starts and updated by changeMuteRole.
     */
    public HashMap<String, Boolean> muteRoles = new HashMap<>();
    /**
     * playCurrTask post-increments it, so once the last segment has started it equals
     * mKaraokeIdList.length, which isTaskFinish counts as done.
     */
    public int mPlayIndex = 0;// 播放视频音频的播放数量
    /**
     * A String.format template with %s in place of the segment id, built by start.
     */
    public String mNewPath; // 视频或者音频格式化后的路径
    public String mType; // 标注键值"tagging_type"
    /**
     * Index of the next entry in tagerIds and pageNums; a multi-page initTask uses entry 0 at
     * once, so jumps start from entry 1.
     */
    public int mPlayPageIndex = 0; // 标注跳页播放页数状态
    /**
     * Set by isToPage when a next page was chosen; autoPaly clears it before launching that page's
     * task so the task starts once.
     */
    public boolean isAuto = false;
    /**
     * PDF page index of the play page, taken from pluginView.mPage in initParams and from the
     * target page name in isToPage.
     */
    public int currPage = 0; //当前阅读页笔，如果是逐词逐句播放页，与（PluginView）不一定相等
    public boolean isWord = false; // 是否是逐词
    public Boolean isPlaying = false;//当前任务播放状态
    public int ROLE_STATE_DEFAULT = 0;
    public int ROLE_STATE_UPDATE = 1;
    /**
     * Book directory of the view that started the task; isCurrTask compares views against it.
     */
    public String TASKSIGN = null;
    /**
     * Each initTask sets this to false, so the first handStopPlay after a task starts skips
     * clearing role highlights and then sets it back to true.
     */
    private boolean isRefreshRole = true;//任务结束恢复角色状态
    //---------------多页和单句播放-----------------------
    public String[] tagerIds;
    /**
     * Split from "aimPageIndex" and used with tagerIds by the same index; entries are trimmed
     * before parsing.
     */
    public String[] pageNums; //目标页,格式是（3,6）—从0开始
    /**
     * Sentence block of the running task, replaced by each craetePlayBlockTask call.
     */
    private PlayBlock playBlock;
    private PluginView pluginView;
    private String roleId; //静音角色Id
    /**
     * Shared player taken from VoiceManager once; mute handling only changes its volume.
     */
    private MediaPlayer mediaPlayer;//多页和逐词播放
    /**
     * Book directory with a trailing slash, put in front of relative audio paths.
     */
    private String ebookDirs;//绝对路径
    private boolean isShowPlayPage = true;//是否显示播放页

    public KaraokePageWordHandler(Context context) {
        this.mContext = context;
        this.mediaPlayer = VoiceManager.getInstant().getMediaPlayer();
    }


    public boolean isShowPlayPage() {
        // Maps currPage to its page name and then to a book index, and compares that book's group
        // position with the reader's current one, so pluginView must already be set.
        int bookIndex = pluginView.mPDFView.mMuPDFCore.getBookIndex(pluginView.mPDFView.mMuPDFCore.pdfPageNameAll[currPage]);
        if (pluginView.mPDFView.getMUPDFReaderView().getGroupPosition(bookIndex)
                == pluginView.mPDFView.getMUPDFReaderView().getGroupPosition()) {
            return true;
        }
        return false;
    }

    public boolean isSelectedPlayPage(PluginView pluginView) {
        // True only when the view shows the play page and that page is in the shown group.
        return currPage == pluginView.mPage && isShowPlayPage();
    }

    /**
     * 自动播放
     */
    public synchronized void autoPaly(PluginView pluginView) {
        // Views of another book directory are ignored, and so is any call made before the view
        // finished loading its tagging.
        if (!isCurrTask(pluginView)) {
            return;
        }
        if (!isLoadTaggingFinish(pluginView)) {//加载标注未完成,跳过
            return;
        }

        //要判断翻页后状态,上一页未完成时,不能播放,逐词播放字段没置为flase,之后播放要重置为初始状态,当前阅读页发生变化才需要判断
        if (!isShowPlayPage()) {
            LogUtil.e(TAG, "autoPaly  ::fei :: 当前页 ::" + currPage, ISLOG);
            if (karaokeView != null) {
                // The play page is not in the shown group, so the karaoke flag is cleared; control
                // still reaches the isAuto check below.
                karaokeView.isPlayKaraoke = false;
            }
        } else {
            LogUtil.e(TAG, "autoPaly  :: 当前页 ::" + currPage, ISLOG);
            LogUtil.e(TAG, "pluginView.mPage ::" + pluginView.mPage, ISLOG);

            if (!isSelectedPlayPage(pluginView)) {//判断阅读页与播放页是否相同,不同采取跳页策略
                return;
            }
            // The view is kept only after it is confirmed to show the play page, since later
            // callbacks use this field.
            this.pluginView = pluginView;
            if (!isPlaying) {
                return;
            }
            //置为播放状态
            if (muteRoles != null) {
                // Puts the saved mute flags back onto the role views of the re-shown page.
                updateRole(pluginView);
            }

            // Without a pending jump this only resumes highlighting of the current word group or
            // sentence span; no audio call is made here.
            if (!isAuto) { //isAuto代表是否是跳页,这里不是跳页
                if (isWord) { //逐词模式
                    if (karaokeView != null) {
                        karaokeView.setmPluginView(pluginView);
                        pluginView.startPlayKaraoke((String) karaokeView.mMsgMap.get("grouptag"));
                    }
                } else { //逐句模块
                    if (playBlock != null && pluginView != null) {
                        playBlock.setPluginView(pluginView);
                        PlaySpan currPlaySpan = playBlock.getCurrPlaySpan();
                        if (currPlaySpan != null) {
                            currPlaySpan.hightLight(true);
                            pluginView.startPlayKaraoke(currPlaySpan.grouptag);
                        }
                    }
                }
            }
        }
        // Everything below runs only after isToPage flagged a jump to the next target page.
        if(!isAuto){
            return;
        }

        if (pageNums != null && tagerIds != null) {
            // All target pages are used up, so the page lists are dropped and no further jump can
            // happen.
            if (mPlayPageIndex >= pageNums.length) {
                this.pageNums = null;
                this.tagerIds = null;
                isAuto = false;
                return;
            }
            // Cleared before the task starts so a repeated autoPaly call for the same page does
            // not start it again.
            isAuto = false;
            HashMap<String, UrlIconView> map = pluginView.getKaraokePageUrlIconViewMap();
            LogUtil.e(TAG, "自动播放  id--" + tagerIds[mPlayPageIndex], ISLOG);
            // The post-increment uses up the target; e.g. with tagerIds {"b1","b2"} and
            // mPlayPageIndex 1, the params of marker "b2" start the task.
            UrlIconView pageUrlIconView = (UrlIconView) pluginView.mViewMap.get(tagerIds[mPlayPageIndex++]);
            if (pageUrlIconView == null) return;
            if (isWord) {
                start(pluginView, map, pageUrlIconView.getMap());
            } else {
                // A marker typed "playBlock" gives a block built from its map; any other marker is
                // played as one span.
                if ("playBlock".equalsIgnoreCase(pageUrlIconView.mType)) {
                    craetePlayBlockTask(pluginView, pageUrlIconView.getMap(), null);
                } else {
                    craetePlayBlockTask(null, null,
                            new PlaySpan(pageUrlIconView.getMap(), pageUrlIconView, pluginView));
                }
            }

        }
    }

    private boolean isLoadTaggingFinish(PluginView pluginView) {
        LogUtil.e(TAG, "isLoadTaggingFinish  ::" + pluginView.isLoadTaggingFinish, ISLOG);

        return pluginView.isLoadTaggingFinish;
    }

    /**
     * 手动初始化多页播放任务
     *
     * @param pluginView   当前播放视图
     * @param map          当前视图标记控件
     * @param mParams      标注参数
     * @param pagePlayType 当前播放页播放类型
     */

    @SuppressLint("HandlerLeak")
    public void initTask(PluginView pluginView, HashMap<String, UrlIconView> map, HashMap<String, Object> mParams, String pagePlayType) {
        // 播放多页--角色状态更新
        isRefreshRole = false;
        // Any running audio is stopped before the shared state is reset.
        VoiceManager.getInstant().playStop();
        if (pluginView != null && map != null && mParams != null) {
            //karaokeView对应的PluginView
            if (karaokeView == null) {
                karaokeView = new KaraokeView();
            }
            karaokeView.setmPluginView(pluginView);

            isWord = true;
            initParams(pluginView, mParams, pagePlayType);
            // For "playmultipagekaraoke" the first target marker's params replace mParams;
            // initParams has to run first because it fills tagerIds.
            start(pluginView, map, "playmultipagekaraoke".equals(pagePlayType) ? ((UrlIconView) pluginView.mViewMap.get(tagerIds[mPlayPageIndex++])).getMap() : mParams);
        }
    }

    /**
     * 初始化多页逐句播放
     *
     * @param pluginView
     * @param mParams
     * @param pagePlayType
     */
    public void initTask(PluginView pluginView, HashMap<String, Object> mParams, String pagePlayType) {
        // 播放多页--角色状态更新
        isRefreshRole = false;
        VoiceManager.getInstant().playStop();
        isWord = false;
        // mType comes from the params' "tagging_type", while pagePlayType only decides whether the
        // first target marker's map replaces mParams.
        initParams(pluginView, mParams, (String) mParams.get("tagging_type"));
        craetePlayBlockTask(pluginView, ("playmultipageBlock".equals(pagePlayType) ? ((UrlIconView) pluginView.mViewMap.get(tagerIds[mPlayPageIndex++])).getMap() : mParams), null);

    }

    /**
     * 初始化单句播放
     */
    public void initTask(PlaySpan playSpan) {
        // 播放多页--角色状态更新

        isRefreshRole = false;
        VoiceManager.getInstant().playStop();
        isWord = false;
        // View and params are both taken from the span, which becomes a one-span block.
        initParams(playSpan.pluginView, playSpan.map, (String) playSpan.map.get("tagging_type"));
        craetePlayBlockTask(null, null, playSpan);

    }


    /**
     * With no span, the block is built from the view and the map; otherwise from the span alone.
     * Either way it replaces the previous block and starts playing.
     */
    private void craetePlayBlockTask(PluginView pluginView, HashMap<String, Object> map, PlaySpan playSpan) {
        if (playSpan == null) {
            playBlock = new PlayBlock(pluginView, map);
        } else {
            playBlock = new PlayBlock(playSpan);
        }
        play();
    }

    /**
     * Only sentence mode is driven from here; word tasks advance through start and playPage.
     */
    public void play() {
        if (!isWord) {
            playSpan();
        }
    }

    public void stopKaraok() {
        VoiceManager.getInstant().playStop();
    }

    /**
     * 初始化任务参数
     *
     * @param pluginView
     * @param mParams
     */
    private void initParams(PluginView pluginView, HashMap<String, Object> mParams, String pagePlayType) {
        // Resets every per-task field before a new task; the page lists stay null unless the
        // params carry them.
        Log.e(TAG, "initParams" + AppUtil.encodeToJson(mParams));
        if (pluginView != null) {
            pluginView.stopPlayKaraoke();
        }
        isAuto = false;
        setIsPlaying(true);//角色管理变化
        mType = pagePlayType;
        this.pluginView = pluginView;
        // Both fields get the parser path with a trailing slash from getBookDir.
        this.TASKSIGN = getBookDir(pluginView);
        this.ebookDirs = getBookDir(pluginView);
        currPage = pluginView.mPage;
        muteRoles.clear();
        // Runs after this.pluginView is set, because it reads the view's role map.
        updateRoleByCurrPage();
        mLanguage = "";
        mPlayPageIndex = 0;
        //clear
        mKaraokeIdList = null;
        if (playBlock != null) {
            playBlock.isFinish();
        }
        playBlock = null;
        tagerIds = null;
        pageNums = null;
        // E.g. aimPageBtnId "b1,b2" and aimPageIndex "3,6" give tagerIds {"b1","b2"} and pageNums
        // {"3","6"}; a missing key leaves that array null, and then isToPage never jumps.
        String aimPageBtnId = (String) mParams.get("aimPageBtnId");
        String pageArrStr = (String) mParams.get("aimPageIndex");
        if (aimPageBtnId != null) {
            tagerIds = aimPageBtnId.split(",");
        }
        if (pageArrStr != null) {
            pageNums = pageArrStr.split(",");
        }

    }

    /**
     * 开始播放
     */
    @SuppressLint("HandlerLeak")
    public void start(PluginView pluginView, HashMap<String, UrlIconView> map, HashMap<String, Object> mParams) {
        if (pluginView == null || map == null || mParams == null) return;

        String path = null;
        String type = (String) mParams.get("tagging_type");

        // Only the two karaoke types are accepted; any other type shows a toast and starts
        // nothing.
        if ("playpagekaraoke".equals(type)) {
            path = getPathBystate(mParams, PlayState.currpage);
        } else if ("playkaraoke".equals(type)) {
            path = getPathBystate(mParams, PlayState.paragraph);
        } else {
            Toast.makeText(mContext, "播放类型不存在", Toast.LENGTH_LONG).show();
            return;
        }
        if (Utils.isTextEmpty(path)) return;
        mPlayIndex = 0;
        mKaraokeIdList = null;
        // Bilingual books get the language after the id, e.g. relative path "audio/p1_3-4.mp3"
        // with mLanguage "L1" becomes ebookDirs + "audio/p1_%s_L1.mp3".
        if (pluginView.mPDFView.isDoubleLanguge()) { //双语
            //初始化mLanguage
            if (Utils.isTextEmpty(mLanguage)) {
                mLanguage = pluginView.mPDFView.getCurrentLanguage();
            }
            // Paths that already contain the book directory are not prefixed again.
            if (path.contains(this.ebookDirs)) {
                mNewPath = path.substring(0,
                        path.lastIndexOf("_") + 1)
                        + "%s_" + mLanguage
                        + path.substring(path.lastIndexOf("."));
            } else {
                mNewPath = ebookDirs + path.substring(0,
                        path.lastIndexOf("_") + 1)
                        + "%s_" + mLanguage
                        + path.substring(path.lastIndexOf("."));
            }
        } else {
            // Single-language example: "audio/p1_3-4.mp3" becomes ebookDirs + "audio/p1_%s.mp3".
            mLanguage = "";
            if (path.contains(this.ebookDirs)) {
                mNewPath = path.substring(0, path.lastIndexOf("_") + 1)
                        + "%s" + path.substring(path.lastIndexOf("."));
            } else {
                mNewPath = ebookDirs + path.substring(0, path.lastIndexOf("_") + 1)
                        + "%s" + path.substring(path.lastIndexOf("."));
            }
        }

        // The path needs a '/' and a '.' after its last '_': "/p1_3-4.mp3" gives "3-4", split on
        // '-' into {"3","4"}.
        String id = path.substring(path.lastIndexOf("/"));

        id = id.substring(id.lastIndexOf("_") + 1, id.lastIndexOf("."));
        if (id.contains("-")) {
            mKaraokeIdList = id.split("-");
        } else {
            mKaraokeIdList = new String[]{id};
        }
        // Each id fills the template, e.g. id "3" gives ebookDirs + "audio/p1_3.mp3", and every
        // marker whose resolved path matches it case-insensitively is kept.
        for (int i = 0; i < mKaraokeIdList.length; i++) {
            String language = String.format(mNewPath, mKaraokeIdList[i]);
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (language.equalsIgnoreCase(Utils.getPlayPathLanguage(key, mLanguage))) {
                    mUrlIconViewMap.put(key, map.get(key));
                }
            }
        }
        // The first segment starts at once; playPage plays the rest.
        playCurrTask();

    }

    /**
     * isToPage runs before the bounds check because it is what notices that every segment was used
     * and then either starts a page jump or ends the task.
     */
    public void playPage() {
        if (mKaraokeIdList == null
                || mUrlIconViewMap == null || isToPage()) return;

        if (mPlayIndex >= mKaraokeIdList.length) return;
        playCurrTask();
    }

    /**
     * Callers keep mPlayIndex below the list length; each marker that matches the formatted path
     * is started.
     */
    private void playCurrTask() {
        String language = String.format(mNewPath,
                mKaraokeIdList[mPlayIndex++]);
        Set<String> keys = mUrlIconViewMap.keySet();
        for (String key : keys) {
            String keyPathLanguage = Utils.getPlayPathLanguage(key, mLanguage);
            if (language.equalsIgnoreCase(keyPathLanguage)) {
                playKaraokePage(mUrlIconViewMap.get(key),
                        keyPathLanguage);
            }

        }
    }

    /**
     * 创建一个逐词播放任务
     *
     * @param pageUrlIconView
     * @param path
     */
    public void playKaraokePage(UrlIconView pageUrlIconView, String path) {
        // The mute flag comes from the marker's "roleId", which also sets the player volume.
        boolean isSilence = playByMuteRole((String) pageUrlIconView.getMap().get("roleId"));//获取当前角色状态,播放状态
        karaokeView.startKaraoke(
                mContext, pageUrlIconView.getMap(), pluginView, currPage, isSilence);
    }

    public void playSpan() {//有声的播放，和角色状态判定
        //获取当前的spanPlay
        String url = playBlock.play();
        boolean isToPage = isToPage();
        if (isToPage || TextUtils.isEmpty(url) || playBlock.isFinish) {
            return;
        }
        PlaySpan playSpan = playBlock.getCurrPlaySpan();
        if (playSpan != null) {
            pluginView.startPlayKaraoke(playSpan.grouptag);//开始播放,高亮当前块音频
        }
        // Relative span urls are resolved against the book directory.
        url = ebookDirs + url;
        VoiceManager.getInstant().addOnPlayListener(playListener);
        //管理音频播放状态
        boolean isSilence = playByMuteRole(playBlock.currRoleId);
        VoiceManager.getInstant().playVoice(url, "", mContext, isSilence);

    }

    public VoiceManager.OnPlayListener playListener = new VoiceManager.OnPlayListener() {

        @Override
        public void onStart(MediaPlayer player, String path, int id) {
            // Marks the task as playing and highlights the span now being heard.
            setIsPlaying(true);//角色管理变化

            if (playBlock != null && playBlock.getCurrPlaySpan() != null) {
                playBlock.getCurrPlaySpan().hightLight(true);
                playBlock.showHP();
            }
        }

        @Override
        public void onPlaying(MediaPlayer player, int position, int id) {
        }

        @Override
        public void onCompletion(MediaPlayer player, String path, boolean isNext) {
            super.onCompletion(player, path, isNext);
            isListen = false;
            // Clears the view highlight and marks the span done; isNext chains the next span
            // through playSpan, otherwise the task stops.
            pluginView.stopPlayKaraoke();
            if (playBlock != null) playBlock.playFinish();
            if (isNext) {
                playSpan();
            } else {//处理回复状态
                handStopPlay();
            }
        }
    };

    //判断是否跳页
    private boolean isToPage() {
        // Called once the current page's task may be done; returns true when another target page
        // follows and the reader was moved to it.
        boolean isToPage = false;
        boolean isTaskFinish = isTaskFinish();
        // A jump needs unused entries left in both arrays and a finished task.
        if (pageNums != null && mPlayPageIndex < pageNums.length && (mPlayPageIndex < tagerIds.length) && isTaskFinish) {//跳页
            // For non-teacher members, when checkOrderStatus(2) reports true, the remaining pages
            // are dropped and false is returned without changing isPlaying.
            if (!DataLoader.getInstance().isMemberTeacher()) {
                if (InteractionControler.getInstance().checkOrderStatus(2)) {
                    Log.e(TAG, "学生被控制时  取消翻页任务");
                    pageNums = null;
                    tagerIds = null;
                    isAuto = false;
                    return false;
                }
            }
            // Role highlights are cleared before leaving the page.
            updateRoleDefault();
            isToPage = true;
            isAuto = true;//赋值标记在第一次autoPaly recall
        }
        if (isTaskFinish) {
            if (!isToPage) {
                setIsPlaying(false);
                Log.e(TAG, "完成任务 并且没有下一页");
            } else { //切换播放页面,恢复状态
                // The pageNums entry is a reader position: its page name is looked up and turned
                // into the PDF index for currPage, then the reader moves there, e.g. pageNums
                // {"3","6"} with mPlayPageIndex 1 selects position 6.
                if (isShowPlayPage()) {
                    Log.e(TAG, "下一页");
                    isAuto = true;
                    Log.e(TAG, "isToPage---" + currPage + "----pluginView.mPage::" + pluginView.mPage);
                    Log.e(TAG, "mPlayPageIndex---" + mPlayPageIndex + "----pageNums[mPlayPageIndex::" + Integer.parseInt(pageNums[mPlayPageIndex].trim()));
                    String page = pluginView.mPDFView.mMuPDFCore.pdfPageNameAll[Integer.parseInt(pageNums[mPlayPageIndex].trim())].trim();//0开始
                    Log.e(TAG, "pageName---" + page+"aaaaaaaaaa");
                    currPage = pluginView.mPDFView.mMuPDFCore.getPDFIndex(page);
                    LogUtil.e(TAG, "pdf资源currPage---" + (currPage), ISLOG);
                    pluginView.mPDFView.mDocView.selectPosition(Integer.parseInt(pageNums[mPlayPageIndex].trim()));
                } else {
                    // The play page is not in the shown group, so the task ends instead of
                    // jumping.
                    Log.e(TAG, "bu 任务当前页");
                    setIsPlaying(false);
                    isToPage = false;
                }
            }
        }
        return isToPage;
    }

    /**
     * 判断当前任务是否都执行完毕
     *
     * @return
     */
    private boolean isTaskFinish() {
        // Word mode is done when every segment id was used, sentence mode when the block reports
        // finished; isWord keeps leftovers of the other mode from counting.
        boolean isTaskFinish = false;//任务是否结束
        if (mKaraokeIdList != null && mPlayIndex >= mKaraokeIdList.length && isWord) { //逐词
            Log.e(TAG, "mKaraokeIdList:当前页任务是否执行完" + mPlayIndex + "===" + mKaraokeIdList.length);
            isTaskFinish = true;

        }

        if (playBlock != null && playBlock.isFinish() && !isWord) {
            Log.e(TAG, "playBlock:当前页任务是否执行完");
            isTaskFinish = true;
        }
        return isTaskFinish;
    }

    /**
     * roleId may hold several comma-separated ids: the first muted one silences the player and
     * ends the loop, and unknown ids count as unmuted, e.g. "a,b" with only b muted returns true
     * at volume 0.
     */
    private boolean playByMuteRole(String roleId) {//有角色返回状态
        LogUtil.e(TAG, "playByMuteRole::" + roleId, ISLOG);

        boolean isSilence = false;//true是静音
        this.roleId = roleId;
        //没有角色就返回
        if (TextUtils.isEmpty(roleId)) {
            LogUtil.e(TAG, "playByMuteRole::----------------------------------", ISLOG);
            mediaPlayer.setVolume(1.0f, 1.0f);
            return isSilence;
        }
        String[] roleArr = roleId.split(",");
        for (String id : roleArr) {
            boolean isMute = false;
            if (muteRoles.containsKey(id)) {
                isMute = muteRoles.get(id);
            } else {
                LogUtil.e(TAG, id + "==角色id不存在", ISLOG);
            }

            Log.e(TAG, "playByMuteRole---::" + id + "::" + isMute);
            if (isMute) {
                isSilence = true;
                mediaPlayer.setVolume(0, 0);
                break;
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
        return isSilence;
    }


    /**
     * Besides returning the path, currpage mode overwrites mLanguage.
     */
    private String getPathBystate(HashMap<String, Object> map,
                                  PlayState state) {
        String path = null;

        switch (state) {
            case currpage:
                mLanguage = (String) map.get("langue");
                path = (String) map.get("audioFileRange");
                break;
            case paragraph:
                path = (String) map.get("url");
                break;

            default:
                break;
        }
        return path;
    }

    /**
     * Entries are keyed by each role's own id rather than the view's map key.
     */
    private void updateRoleByCurrPage() {
        Set<String> keys = pluginView.muteRoles.keySet();
        for (String key : keys) {

            MuteRole mrole = pluginView.muteRoles.get(key);
            muteRoles.put(mrole.id, mrole.isMute);//角色状态
            LogUtil.e(TAG, "updateRoleByCurrPage::" + mrole.isMute, ISLOG);
        }
    }

    /**
     * 初始化角色状态
     */

    private void updateRole(PluginView pluginView) {
        // Roles missing from the given view are skipped.
        LogUtil.e(TAG, "回复当页角色状态::" + currPage, ISLOG);
        Set<String> keys = muteRoles.keySet();
        MuteRole mrole;
        for (String key : keys) {
            mrole = pluginView.muteRoles.get(key);
            if (mrole != null) {
                mrole.hightLight(muteRoles.get(key));
            }
        }
    }

    /**
     * 任务执行期间恢复状态
     */
    private void updateRoleDefault() {
        // Clears the highlight of every role on the stored view.
        Set<String> keys = pluginView.muteRoles.keySet();
        for (String key : keys) {
            pluginView.muteRoles.get(key).hightLight(false);
        }
    }

    /**
     * 角色点击事件
     */
    public void changeMuteRole(MuteRole mute) {
        // Applies only while a task plays on the shown group; roleId holds the whole string last
        // given to playByMuteRole, so the volume changes at once only when it equals this role's
        // id exactly.
        Log.e(TAG, "changeMuteRole");
        if (pluginView != null && isShowPlayPage() && isPlaying) {
            muteRoles.put(mute.id, mute.isMute);//状态被改变了,但现在的播放音频没发生改变,引入逻辑
            if (roleId != null && roleId.equals(mute.id)) {
                // 设置多页逐句和逐词声音
                if (!mute.isMute) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    mediaPlayer.setVolume(0f, 0f);
                }
            }
        }
    }

    /**
     * 停止播放
     */
    public void handStopPlay() {
        LogUtil.e(TAG, "手动停止任务", ISLOG);
        setIsPlaying(false);
        if (isRefreshRole) {
            updateRoleDefault();
        }
        isRefreshRole = true;
    }

    //释放资源
    public void release() {
        // Detaches the listener from the shared VoiceManager and releases the karaoke view.
        VoiceManager.getInstant().removeOnPlayListener(playListener);
        if (karaokeView != null) {
            karaokeView.release();
        }
        mContext = null;
    }

    /**
     * Compares the view's directory with TASKSIGN; before any task TASKSIGN is null and this
     * returns false.
     */
    public boolean isCurrTask(PluginView view) {
        if (TASKSIGN != null && TASKSIGN.equals(getBookDir(view))) {
            return true;
        }
        LogUtil.e(TAG, "isCurrTask当前任务--false", ISLOG);
        return false;
    }

    /**
     * The trailing slash lets relative urls be appended directly and keeps the TASKSIGN comparison
     * consistent.
     */
    private String getBookDir(PluginView view) {
        String path = view.getParserPath();
        if (!path.endsWith("/")) {
            path = new StringBuilder(path).append("/").toString();
        }
        return path;
    }


    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }
}
