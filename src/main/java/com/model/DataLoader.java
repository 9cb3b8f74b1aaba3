/*
 * Holds the app-wide session state for the signed-in member and the open e-book, and builds the
 * request parameters and URLs that the network and reading screens use. A single instance, created
 * lazily by getInstance and bound to the application context, keeps the book lists loaded from
 * shared preferences, the opened EBookBean, the member-rights array and a cached, URL-encoded
 * member-info string. enterEBook sets the opened book and clears that cache, so the book-dependent
 * helpers (paths, member info, video and flip-classroom parameters) read the book chosen last, and
 * several of them dereference openedEbookBean and need a book to be open first. Member data comes
 * from the login result, which is read from HKEPEbookApp or parsed from preferences on first use.
 * The startTaskForResult overloads hand requests to the shared network thread pool.
 */
package com.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.TimeUtils;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.ClassesBean;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.db.bean.toBean.GroupBean;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.db.bean.toBean.UserInfoRespsonseBean;
import com.lorrazo.hkep.home.EBookUtils;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader {

    public static String TAG = "DataLoader";
    public static boolean ISLOG = true;
    public static DataLoader mDataLoader;
    public ArrayList<EBookBean> ebookGridList;//主页面书本列表，对单册和合集对象进行封装
    public ArrayList<EBookBean> ebookList;//主页面书本列表,合集中的对象单独对其取出加入，方便存储
    public EBookBean openedEbookBean;//开启的书本对象
    public String bid = null;//用于输入本书对应的xmppgroup
    public ArrayList<GroupBean> groupList;//群组列表
    public GroupBean currGroup;//当前群组对象

    /**
     * Member rights from the server, read by position: entry 0 for Type_Engine, 1 for
     * Type_MetedataTools, 2 for Type_Tagging, and entry 3 for the fpmembertype that isVipTeacher
     * checks. A null or empty list means no url is blocked and print is not allowed.
     */
    private JSONArray mMemberRightsList;
    public String mFlipPath;
    public ArrayList<MemberBean.StudentBean> studentBeenList;//教师授课相关--班级成员列表
    public ArrayList<MemberBean.MemberSimpleBean> memberSimpleBeenList;//新的分组数据
    public ArrayList<ClassesBean.ClassdetailBean> classdetailList;//班级列表
    public ClassesBean.ClassdetailBean currClassdetailBean;//当前班级

    /**
     * Token for resetCurrBook: only a caller passing an object equal to this one can clear the
     * opened book.
     */
    public Object lock;



    /**
     * Display name of a book: the module name when it is non-empty, otherwise the book name.
     */
    public String getEbookShwoName(EBookBean en){
        if(!Utils.isTextEmpty(en.ebookmodulename)){
            return en.ebookmodulename;
        }else
            return en.ebookname;
    }


    /**
     * Clears the opened book, its bid and the XMPP bid held by InteractionControler, and returns
     * true, but only when o equals lock. Any other object leaves the state untouched and returns
     * false. o must not be null, since equals is called on it.
     */
    public boolean resetCurrBook(Object o){
        LogUtil.e(TAG,"resetCurrBook --"+o,ISLOG);
        if(o.equals(lock)){
            openedEbookBean = null;
            bid = null;
            InteractionControler.getInstance().mBookXmppBid = null;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Linear search of ebookList by exact, case-sensitive ebookcode, returning the first match or
     * null. ebookList must already be loaded, for example by getEBookList, because its size is
     * logged before the loop.
     */
    public EBookBean getEbookObj(String ebookcode){
        LogUtil.e(TAG,ebookcode+"__getEbookObj -- 目录长度--"+ebookList.size(),ISLOG);
        for (EBookBean en : ebookList) {
            if(en.ebookcode.equals(ebookcode)){
                LogUtil.e(TAG," 当前书籍存在列表--"+en.ebookcode,ISLOG);
                return en;
            }
        }
        return null;
    }


    /**
     * Stores the list as JSON in shared preferences, the same entry that getEBookList and
     * getEbookGridList parse back. The in-memory lists are not changed here.
     */
    public void saveBookList(Context mContext,ArrayList<EBookBean> ebookList){
        SharedPreferencesHandler.saveBookList(mContext, AppUtil.encodeToJson(ebookList));
    }

    /**
     * Keyed by TaskType, so it records at most one task per type. The overloads without isJSON
     * cancel and drop the recorded task of the same type before they start a new one.
     */
    public Map<TaskType, Task> taskList = new HashMap<TaskType, Task>();
    private Context mContext;
    public DataLoader() {
    }

    /**
     * Creates the singleton on the first call and gives it the application instance as its
     * context, so later preference and resource lookups do not depend on any Activity.
     */
    public static DataLoader getInstance() {
        if (mDataLoader == null) {
            mDataLoader = new DataLoader();
            mDataLoader.mContext = HKEPEbookApp.HKEPEbookAppInstance;
        }
        return mDataLoader;
    }

    /**
     * Starts a form-parameter request on the shared network pool. If taskList holds a task of the
     * same type, that task is cancelled (unless it is already cancelled) and removed first, so a
     * newer request of one type supersedes a recorded older one.
     */
    public void startTaskForResult(TaskType tasktype, String url, Class<? extends BaseResponse> cla, HashMap<String, Object> params, TaskRespoonseListener listener) {
        //是否重复任务判定
        if (taskList.containsKey(tasktype)) {
            Task task = taskList.get(tasktype);
            if (task != null && !task.isCancelled())
                task.cancel(true);
            taskList.remove(tasktype);
        }
        Task task = new Task(tasktype, url, cla, params, listener);
        task.executeOnExecutor(HKEPEbookApp.netThreadPool);
    }
    /**
     * Same replacement rule as the params overload, but the body is a JSON string that is passed
     * to Task unchanged.
     */
    public void startTaskForResultJson(TaskType tasktype, String url, Class<? extends BaseResponse> cla, String json, TaskRespoonseListener listener) {
        //是否重复任务判定
        if (taskList.containsKey(tasktype)) {
            Task task = taskList.get(tasktype);
            if (task != null && !task.isCancelled())
                task.cancel(true);
            taskList.remove(tasktype);
        }
        Task task = new Task(tasktype, url, cla, json, listener);
        task.executeOnExecutor(HKEPEbookApp.netThreadPool);
    }
    /**
     * Does not consult taskList, so earlier tasks of the same type keep running. isJSON is passed
     * to Task to choose how params are sent.
     */
    public void startTaskForResult(TaskType tasktype, String url, Class<? extends BaseResponse> cla, HashMap<String, Object> params, TaskRespoonseListener listener, boolean isJSON) {
        Task task = new Task(tasktype, url, cla, params, listener, isJSON);
        task.executeOnExecutor(HKEPEbookApp.netThreadPool);
    }

    /** The flip-classroom video calls: FLIP_VIDEO_URL + the call's name, e.g. "default_list". */
    public static String FLIP_VIDEO_URL = "https://reader.publisher.example/fc/mobile/filpclassroom/video/";

    /**
     * The result, a JSONObject or an Error with the server's message, goes to
     * listener.taskFinished(TaskType, Object).
     */
    public void startTaskForResult(TaskType tasktype, String url, HashMap<String, Object> params, TaskListener listener) {
        Task task = new Task(tasktype, url, params, listener);
        task.executeOnExecutor(HKEPEbookApp.netThreadPool);
    }

    public void setFlipPath(String path){
        mFlipPath = path;
    }

    /**
     * Lazily loads the flat list: the stored JSON is parsed into ebookGridList, and
     * EBookUtils.packEBookList derives ebookList from it. Once ebookList is non-null it is
     * returned as is. If parsing gives null, ebookList stays null and the next call tries again.
     */
    public ArrayList<EBookBean> getEBookList() {
        if (ebookList == null) {
            ebookGridList = AppUtil.toJsonArrayObj(SharedPreferencesHandler.getEBookList(mContext), EBookBean.class);
            if (ebookGridList != null) {
                ebookList = EBookUtils.packEBookList(ebookGridList);
            }
        }
        return ebookList;
    }
    /**
     * Loads only the grid list from the same preferences entry and does not derive ebookList.
     */
    public ArrayList<EBookBean> getEbookGridList() {
        if (ebookGridList == null) {
            ebookGridList = AppUtil.toJsonArrayObj(SharedPreferencesHandler.getEBookList(mContext), EBookBean.class);
        }
        return ebookGridList;
    }

    /**
     * 获取登录信息
     *
     * @return
     */
    public UserInfoRespsonseBean getAuthLoginResult() {
        // The parsed bean is cached in HKEPEbookApp.userInfoRespsonseBean, so preferences are read
        // only until a parse succeeds. An empty stored string returns null, and a parse exception
        // is printed and leaves the field as it was.
        if (HKEPEbookApp.userInfoRespsonseBean == null) {
            String result = SharedPreferencesHandler.getAuthLoginResult(mContext);
            if (Utils.isTextEmpty(result))
                return null;
            try {
                HKEPEbookApp.userInfoRespsonseBean = AppUtil.jsonObjtoBean(result, UserInfoRespsonseBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return HKEPEbookApp.userInfoRespsonseBean;
    }

    /**
     * 获取用户membercode
     */
    public String getMemberCode() {
        UserInfoRespsonseBean userInfo = getAuthLoginResult();
        if (userInfo == null)
            return null;
        return userInfo.membercode;
    }

    /**
     * School profile of the member, or null when there is no login result.
     */
    public UserInfoRespsonseBean.SchoolProfile getMemberSchool() {
        UserInfoRespsonseBean userInfo = getAuthLoginResult();
        if (userInfo == null)
            return null;
        return userInfo.getSchool_profile();
    }

    /**
     * 学校名称
     *
     * @return
     */
    public String getMemberSchoolName() {
        UserInfoRespsonseBean.SchoolProfile sp = getMemberSchool();
        if (sp == null)
            return "";
        // Picks the Chinese or English school name from the current app language. With no profile
        // the result is an empty string.
        return Defines.isLanguageZh(mContext) ? sp.schoolnamezh : sp.schoolnameen;
    }

    /**
     * 获取学年
     */
    public UserInfoRespsonseBean.AcademicYear getMemberAcadmeicyear() {
        // Reads academic_year straight from getMemberSchool(), so a login result that carries a
        // school profile must exist.
        return getMemberSchool().academic_year;
    }

    /**
     * 用户名称
     *
     * @return
     */
    public String getMemberName() {
        UserInfoRespsonseBean userInfo = getAuthLoginResult();
        if (userInfo == null)
            return "";
        // Name in the current app language, or an empty string with no login result.
        return Defines.isLanguageZh(mContext) ? userInfo.namezh : userInfo.nameen;
    }
    /**
     * membertype
     * 老师 ：T----老师
     * 学生 ：S----学生
     *
     * @return
     */
    public String getMemberType() {
        // Derived only from isMemberTeacher. With no login result that is false, so the tag is
        // "S".
        String memberTag = isMemberTeacher() ? "T" : "S";
        return memberTag;
    }

    /**
     * 老师 ：teacher
     * 学生 ：student
     *
     * @return
     */
    public String getMemberTypeName() {
        String memberTag = isMemberTeacher() ? "teacher" : "student";
        return memberTag;
    }
    public float getDensity(Context mContext){
        // Uses the given context's display density and falls back to the application context when
        // the argument is null.
        return mContext!=null?mContext.getResources().getDisplayMetrics().density:this.mContext.getResources().getDisplayMetrics().density;
    }
    public float getIOSScale(Context mContext){
        // Always 1.0, whatever context is passed.
        return 1.0f;
    }
    /**
     * 判断是否为教师身份
     *
     * @return
     */
    public boolean isMemberTeacher() {
        UserInfoRespsonseBean userInfo = getAuthLoginResult();
        if (userInfo == null) {
            return false;
        }
        String role = userInfo.role;
        // A role that Utils.isTextEmpty accepts counts as a teacher, and so does "TCHR". Any other
        // role is a student, and no login result at all is not a teacher.
        return Utils.isTextEmpty(role) || role.equals("TCHR");
    }

    /**
     * 获取当前打开的教科书对象
     *
     * @return
     */
    public EBookBean getEBookObj() {
        return openedEbookBean;
    }


    /**
     * 获取当前打开教科书的 logfilename
     *
     * @return
     */
    public String getLogFileName() {
        // Log file name is the open book's code, or "bookshelf" when no book is open.
        if (openedEbookBean != null) {
            return openedEbookBean.ebookcode;
        } else {
            return "bookshelf";
        }

    }

    /**
     * 获取当前打开的ebookcode，没有打开书籍时返回空串
     *
     * @return
     */
    public String getCurrentEbookcode() {
        String ebookcode = openedEbookBean != null ? openedEbookBean.ebookcode : "";
        return ebookcode;
    }
    /**
     * 获取  当前目录截取
     * 获取本地 ebook path
     */
    public String getCurrentEBookDirs() {
        // Relative directory of the open book from Defines.getEbookDirs, or an empty string when
        // no book is open.
        String dirs = openedEbookBean != null ? Defines.getEbookDirs(openedEbookBean.ebookcode) : "";
        return dirs;
    }


    /**
     * 获取当前本地ebookcode绝对路径
     *
     * @return
     */
    public String getCurrentEbookAbsPath() {
        // Joins the cache directory for the current code with the book's relative directory. With
        // no book open, both the code passed in and the suffix are empty strings.
        String path = CacheHandler.getInstance().getBookDirs(mContext, getCurrentEbookcode()) + "/" + getCurrentEBookDirs();
        return path;
    }
    /**
     * 获取当前打开书籍的pdf路径
     * @return 书籍目录+"/Book.pdf"
     */
    public String getCurrentEbookPdfAbsPath() {
        // Same path as getCurrentEbookAbsPath with "/Book.pdf" appended. enterEBook builds a path
        // of the same shape for the viewer Uri.
        String path = CacheHandler.getInstance().getBookDirs(mContext, getCurrentEbookcode()) + "/" + getCurrentEBookDirs() + "/Book.pdf";
        return path;
    }

    //for demo
    public boolean isDemoAccount(final Context mContext) {
        return false;
    }



    /**
     * demo 账号限制使用url
     * @param context
     * @return
     */
    public boolean urlRestrictByRepeatLogin(Context context, String url, boolean isCommDialogInteract) {
        Log.e(TAG,"urlRestrictByRepeatLogin---"+url);
        return false;
    }

    public boolean isRepeatLogin() {
        // Reports the repeat-login flag of HKEPEbookApp.getUserItem().
        if (HKEPEbookApp.getUserItem().isRepeatLogin()) {
            return true;
        }
        return false;
    }

    /**
     * demo 账号限制使用功能
     *
     * @param context
     * @param isCommDialogInteract
     * @return
     */
    public boolean functionRestrictByRepeatLogin(Context context, boolean isCommDialogInteract) {
        Log.e(TAG,"functionRestrictByRepeatLogin");
        // The dialog appears only when isCommDialogInteract is true. The flag is returned either
        // way, so callers can also check without a dialog.
        if (HKEPEbookApp.getUserItem().isRepeatLogin()) {
            if (isCommDialogInteract)
                Defines.showMsgDialog(context, context.getResources().getString(R.string.demo_account_prompt));
        }
        return HKEPEbookApp.getUserItem().isRepeatLogin();
    }


    public boolean isCps(String url, Context mContext) {
        // Both substrings must appear in the url. The context is not read.
        return url.contains("http://portal.example")&&url.contains("cps");
    }
    public boolean isIC(String url, Context mContext) {
        // True for a non-empty url that contains the off_hide=1 pair.
        return !Utils.isTextEmpty(url)&&url.contains("off_hide=1");
    }

    //==========================
    //for XMPP
    public boolean isXmppEBookExist(String ebookcode){
         // Two checks must both pass: the code must be in the book list, and then in
         // FileMsgHandler's map of local files. Both comparisons ignore case, so "ABC" matches an
         // entry "abc". An empty code, an empty book list or an empty file map gives false.
         if(Utils.isTextEmpty(ebookcode)){
               return false;
         }
        //没有书籍列表返回
        ArrayList<EBookBean> mEBookList = getEBookList();
        if(mEBookList == null || mEBookList.size()==0)
            return false;

        boolean isbookExist = false;
        for(int i = 0;i<mEBookList.size();i++){
            if(mEBookList.get(i)!=null&&mEBookList.get(i).ebookcode.toLowerCase().equalsIgnoreCase(ebookcode)){
                isbookExist = true;
                break;
            }
        }

        if(!isbookExist){
           return false;
        }
        // The second pass checks the locally recorded files. The flag is reset so that the result
        // depends only on this map.
        HashMap<String,String> mbookList = FileMsgHandler.getInstance().getFileMsgMap(mContext);
        if(mbookList == null||mbookList.size()==0)
            return false;
        isbookExist = false;

        for (String key : mbookList.keySet()) {
              if(key.toLowerCase().equalsIgnoreCase(ebookcode.toLowerCase())){
                  isbookExist = true;
                  break;
              }
        }
        return isbookExist;
    }


    /**
     * Returns 0 when the book is not both listed and present locally, 1 when the local record is
     * current, and 2 when it needs updating. For a book whose ebookauthcode is "0", a local stamp
     * of 200 against an update stamp of 150 gives 1, and 100 against 150 gives 2. Any other auth
     * code gives 2 without a comparison.
     */
    public int getXmppEBookStatu(String ebookcode){
        if(!isXmppEBookExist(ebookcode)){
            //不存在书籍--
            return 0;
        }
        ArrayList<EBookBean> mEBookList = getEBookList();
        if(mEBookList == null || mEBookList.size()==0)
            return 0;
        // The map lookup below uses the listed book's own ebookcode as the key, while the match
        // into the list ignores case.
        HashMap<String,String> mbookList = FileMsgHandler.getInstance().getFileMsgMap(mContext);
        for(int i = 0;i<mEBookList.size();i++){
            if(mEBookList.get(i)!=null&&mEBookList.get(i).ebookcode.equalsIgnoreCase(ebookcode)){
                EBookBean book = mEBookList.get(i);

                if("0".equals(book.ebookauthcode)){
                    //比较本地记录时间与书籍更新时间
                    LogUtil.e(TAG,"getXmppEBookStatu =="+mbookList.get(book.ebookcode)+"::"+book.ebookupdatetime,ISLOG);
                    LogUtil.e(TAG,"getXmppEBookStatu =="+TimeUtils.dateToStamp(mbookList.get(book.ebookcode))+"::"+TimeUtils.dateToStamp(book.ebookupdatetime),ISLOG);
                    // Equal stamps count as current, because the test is >= rather than >.
                    return    TimeUtils.dateToStamp(mbookList.get(book.ebookcode)) >= TimeUtils.dateToStamp(book.ebookupdatetime) ? 1 : 2;
                }else{
                    return 2;
                }
            }
        }
        return 0;
    }
    //==========================


    public static String addParamsToURL(String url, HashMap<String, Object> params) {
        // Appends params to url as key=value pairs joined by "&", using "?" or "&" depending on
        // whether url already has a query. Values are not encoded here, and their order follows
        // the HashMap's iteration. For example, "a/b" with {x=1} gives "a/b?x=1", and "a/b?c=2"
        // gives "a/b?c=2&x=1". Null or empty params give "a/b?". A null or empty url returns null.
        if (url == null || url.length() == 0)
            return null;
        String param = "";
        String paramUrl = null;
        try {
            if(params!=null&&params.size()!=0) {
                for (String key : params.keySet()) {
                    if (param.length() > 0) {
                        param += "&";
                    }
                    param += key + "=" + params.get(key);
                }
            }
            paramUrl = String.format(url.contains("?")?"%s&%s":"%s?%s", url,param,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "addParamsToURL ==" + paramUrl);
        return paramUrl;
    }

    /**
     * 返回本地网页使用的用户信息(URL编码)
     *
     * @param mContext
     * @return
     */
    private String mMemberInfoEncode = null;//缓存编码后的用户信息
    /**
     * The encoded JSON is built once per opened book (enterEBook clears it, so the member and the
     * book's subject are current) and then returned from mMemberInfoEncode. If building or
     * encoding throws, the field stays null and the next call tries again.
     */
    public String getMemberInfoEncode(Context mContext) {
        if (!TextUtils.isEmpty(mMemberInfoEncode)) {
            return mMemberInfoEncode;
        }
        Context mAppContext = mContext.getApplicationContext();
        JSONObject mMemberInfoJson = new JSONObject();
        UserInfoRespsonseBean uirb = getAuthLoginResult();
        try {
            // With no book open, or a book without a subject name, the field access throws and the
            // subject falls back to three empty strings, so member info can still be built outside
            // a book.
            JSONObject mSubjectJson = new JSONObject();
            try {
                mSubjectJson.put("subjectcode", openedEbookBean.subjectcode);
                mSubjectJson.put("subjectnamezh", openedEbookBean.subjectname.zh);
                mSubjectJson.put("subjectnameen", openedEbookBean.subjectname.en);
            } catch (Exception e) {
                mSubjectJson.put("subjectcode", "");
                mSubjectJson.put("subjectnamezh", "");
                mSubjectJson.put("subjectnameen", "");
            }

            mMemberInfoJson.put("membercode", getMemberCode());
            // Only the Chinese name is sent, whatever the app language. putOpt omits the key when
            // the name is null.
            mMemberInfoJson.putOpt("membername", uirb.namezh);
            mMemberInfoJson.put("membertype", isMemberTeacher() ? "teacher" : "student");
            // The school profile is serialized with AppUtil.encodeToJson and reparsed into an
            // org.json object. With no profile, putOpt drops the "school" key.
            mMemberInfoJson.putOpt("school", getMemberSchool() == null ? null : new JSONObject(AppUtil.encodeToJson(getMemberSchool())));
            // The grade, class and academicterm keys are always sent as empty objects.
            mMemberInfoJson.putOpt("grade", new JSONObject());
            mMemberInfoJson.putOpt("class", new JSONObject());
            mMemberInfoJson.putOpt("academicterm", new JSONObject());
            mMemberInfoJson.putOpt("subject", mSubjectJson);
            mMemberInfoJson.putOpt("currentLangure", Defines.isLanguageZh(mAppContext) ? "zh" : "en");
            mMemberInfoJson.put("fromproduct", "hkep-ebook");
            Log.e(TAG, mMemberInfoJson.toString());
            // The JSON is URL-encoded as UTF-8. The cache is filled only when this encoding
            // succeeds.
            mMemberInfoEncode = URLEncoder.encode(mMemberInfoJson.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mMemberInfoEncode;

    }



    /**
     * 当前打开的bookid
     * @return
     */
    public String getCurrentXMPPBId(){
        // Book id used for XMPP: the open book's code, or null with a log line when no book is
        // open. getCurrentEbookcode returns an empty string in that case instead.
        if(openedEbookBean!=null) {
            return openedEbookBean.ebookcode;
        }else{
            LogUtil.e(TAG,"openedEbookBean 为空",ISLOG);
            return null;
        }
    }


    /**
     * The key of the signed-in member's flip-classroom drafts: the member code.
     */
    public String getFlipDraftUserMsg(){
        return getMemberCode();
    }

    public String getMemberAvatar(){
        // Always an empty string.
        return "";
    }


    /**
     * for demo
     * @param url
     * @param context
     */
    public boolean checkDemoAccount(String url, Context context) {
        // Checks the Tagging rights entry first. When that entry blocks the url, isMemberRights
        // has already shown its own rights dialog, and the demo prompt is shown as well. Otherwise
        // a demo account opening a cps or off_hide=1 url is blocked. A true result means the
        // caller should not continue.
        if(isMemberRights(context,UserType.Type_Tagging,url)){
            Log.e(TAG,"isMemberRights");
            Defines.showMsgDialog(context, R.string.demo_account_prompt);
            return true;
        }else  if (isDemoAccount(context) && (isCps(url, context) || isIC(url, context))) {
            Log.e(TAG,"checkDemoAccount");
            Defines.showMsgDialog(context, R.string.demo_account_prompt);
            return true;
        }
        return false;
    }
   //==========权限检测
    public boolean checkDemoAccountOutRights(Context context,String url){
        // Same demo-account test as the second branch of checkDemoAccount, without the rights
        // check.
        if (isDemoAccount(context) && (isCps(url, context)|| isIC(url, context))) {
            Log.e(TAG,"checkDemoAccountOutRights");
            Defines.showMsgDialog(context, R.string.demo_account_prompt);
            return true;
        }
        return false;
    }

    /**
     * Picks the rights entry for the given type by position and blocks the url when it contains a
     * feature keyword whose value in that entry is "0". For example, with entry 2 = {"print":"0"},
     * a Type_Tagging check of a url containing "print" shows the rights dialog and returns true. A
     * missing key or any other value lets the url pass. Matching is by substring, so a keyword
     * anywhere in the url counts.
     */
    public boolean isMemberRights(Context context,UserType enume,String url){
        if( mMemberRightsList == null||mMemberRightsList.length()==0){
           return  false ;
        }
        JSONObject json = null;
        switch (enume){
            case Type_Engine:
                json = mMemberRightsList.optJSONObject(0);
                break;
            case Type_MetedataTools:
                json = mMemberRightsList.optJSONObject(1);
                break;
            case Type_Tagging:
                json = mMemberRightsList.optJSONObject(2);
                break;
            default:
                break;
        }

        // No entry at that position, or an empty url, means the url is not blocked.
        if(json!=null&&!Utils.isTextEmpty(url)){
            if((url.contains("cps")&&json.has("cps")&&json.optString("cps").equalsIgnoreCase("0")||
            (url.contains("tfws")&&json.has("tfws")&&json.optString("tfws").equalsIgnoreCase("0"))||
                    (url.contains("ctts")&&json.has("ctts")&&json.optString("ctts").equalsIgnoreCase("0"))||
                    (url.contains("polling")&&json.has("polling")&&json.optString("polling").equalsIgnoreCase("0"))||
                    (url.contains("sharing")&&json.has("sharing")&&json.optString("sharing").equalsIgnoreCase("0"))||
                    (url.contains("syncdata")&&json.has("syncdata")&&json.optString("syncdata").equalsIgnoreCase("0"))||
                    (url.contains("pingyin")&&json.has("pingyin")&&json.optString("pingyin").equalsIgnoreCase("0"))||
                    (url.contains("record")&&json.has("record")&&json.optString("record").equalsIgnoreCase("0")||
                    (url.contains("print")&&json.has("print")&&json.optString("print").equalsIgnoreCase("0")))
                    )){
                Defines.showMsgDialog(context, R.string.message_user_right_tag);
                return true;
            }
        }
       return  false;
    }

    /** Keeps auth/user_permission's data array, the list isMemberRights reads by position. */
    public void setMemberRightsList(JsonElement data) {
        try {
            // Null data clears the list. Data that does not parse is printed, and the previous
            // list is kept.
            mMemberRightsList = data == null ? null : new JSONArray(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //打印权限
    public boolean isMemberRightsAllowPrint(Context context,UserType enume){
        if( mMemberRightsList == null||mMemberRightsList.length()==0){
            return  false ;
        }
        JSONObject json = null;
        switch (enume){
            case Type_Engine:
                json = mMemberRightsList.optJSONObject(0);
                break;
            case Type_MetedataTools:
                json = mMemberRightsList.optJSONObject(1);
                break;
            case Type_Tagging:
                json = mMemberRightsList.optJSONObject(2);
                break;
            default:
                break;
        }
        if((json!=null&&(json.has("print")&&json.optString("print").equalsIgnoreCase("1")))){
            return true;
        }else{
            return  false;
        }
    }

    public boolean isVipTeacher(){
        // Needs at least four entries because the member type sits at index 3. Returns true only
        // for "vipteacher", in any letter case.
        if( mMemberRightsList == null||mMemberRightsList.length()<=3){
            return  false ;
        }
        JSONObject json = mMemberRightsList.optJSONObject(3);
        if(json!=null&&json.has("fpmembertype")){
            String vipStr = json.optString("fpmembertype");
            return !Utils.isTextEmpty(vipStr)&&vipStr.equalsIgnoreCase("vipteacher");
        }
        return  false;
    }

    //====================enter EBook

    public void enterEBook(final Context mContext, final EBookBean bookObj, final int page) {
        // A null book is logged and ignored, and the current book stays in place.
        if(bookObj == null){
            LogUtil.e(TAG,"enterEBook  __ 打开的书籍为空",ISLOG);
            return ;
        }
        LogUtil.e(TAG,"enterEBook  __"+bookObj.ebookcode,ISLOG);
        // The book is saved as last read and set as opened before the path is built, because
        // getCurrentEbookcode reads openedEbookBean. Clearing mMemberInfoEncode makes
        // getMemberInfoEncode rebuild the string with this book's subject.
        SharedPreferencesHandler.saveLastReadEBook(mContext, bookObj.ebookcode);
        getInstance().openedEbookBean = bookObj;//记录当前打开的书本
        getInstance().mMemberInfoEncode = null;
        //教师设置本书对应的XMPP群组bid
        if(getInstance().isMemberTeacher()){
           // Only teachers point InteractionControler at this book's XMPP group, using the book
           // code as the bid.
           InteractionControler.getInstance().mBookXmppBid = openedEbookBean.ebookcode;
        }
        // The viewer Uri is the book's Book.pdf under its cache directory, the same path as
        // getCurrentEbookPdfAbsPath.
        Uri pfdUri = Uri.parse(CacheHandler.getInstance().getBookDirs(mContext, getCurrentEbookcode()) + "/" + Defines.getEbookDirs(bookObj.ebookcode) + "/Book.pdf");
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The starting page is passed as the "page" extra. MainActivity is opened with ACTION_VIEW
        // and the pdf Uri as its data.
        intent.putExtra("page", page);
        intent.setData(pfdUri);
        AppUtil.startActivity(mContext, intent);
    }
    /**
     * 合并两个JSONArray
     */
    public JSONArray joinJSONArray(JSONArray joA,JSONArray also){
        // Concatenates two arrays of JSON objects by joining their string forms and parsing the
        // result. If one side is null, the other is returned itself rather than a copy, and both
        // null gives null. For example, [{"a":1}] and [{"b":2}] give [{"a":1},{"b":2}], and two
        // empty arrays give [].
        if(joA==null&&also==null){
            return null;
        }
        if(joA==null){
            return also;
        }
        if(also==null){
            return joA;
        }
        StringBuffer sb = new StringBuffer();
        try {
            int schoolSize = joA.length();
            for (int i = 0; i < schoolSize; i++) {
                JSONObject mSpecialBeenJson = (JSONObject) joA.get(i);
                if(i ==schoolSize-1) {
                    sb.append(mSpecialBeenJson.toString());
                }else{
                    sb.append(mSpecialBeenJson.toString()).append(",");
                }
            }
            int scSize = also.length();
            // The separating comma is added only when both sides have elements, so an empty first
            // array does not leave a leading comma.
            if(scSize > 0 && schoolSize > 0)
                sb.append(",");

            for (int i = 0; i < scSize; i++) {
                JSONObject mSpecialBeenJson = (JSONObject) also.get(i);
                if(i ==scSize-1) {
                    sb.append(mSpecialBeenJson.toString());
                }else{
                    sb.append(mSpecialBeenJson.toString()).append(",");
                }
            }
            sb.insert(0,"[").append("]");
            JSONArray json = new JSONArray(sb.toString());
            return json;
        }catch (Exception| OutOfMemoryError e){
            return null;
        }
    }

    public String getFcWebUrl(Context context) {
        // Needs an open book for the subject and grade. The token and both codes go through
        // addParamsToURL without encoding.
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("access_token", HKEPEbookApp.token);
        httpParams.put("subjectcode", this.openedEbookBean.subjectcode);
        httpParams.put("gradeid", this.openedEbookBean.ebookusedgradescode);

        String fcWeb_host = "https://books.example/fcweb/passbylogin.php";
        return addParamsToURL(fcWeb_host, httpParams);
    }

    /**
     * Builds a query suffix of three URL-encoded names from the open book, each preceded by "&".
     * The local named ebookcode holds the encoded ebookname and is sent as ebookname, and the
     * local named ebookname holds the module name. If an encode throws, that value and any after
     * it stay empty.
     */
    private String getEbookNameParams() {
        String seriesname = "";
        String ebookcode = "";
        String ebookname = "";
        try {
            seriesname = URLEncoder.encode(openedEbookBean.ebookseriesname, "utf-8");
            ebookcode = URLEncoder.encode(openedEbookBean.ebookname, "utf-8");
            ebookname = URLEncoder.encode(openedEbookBean.ebookmodulename, "utf-8");
        }catch (Exception e){

        }
        return "&ebookseriesname="+seriesname+"&ebookname="+ebookcode+"&ebookmodulename="+ebookname;
    }

    /**
     * Password-grant login parameters. The username and password are placed in the map as given.
     */
    public HashMap<String, Object> getLoginParams(Context context, String username, String password) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("grant_type", "password");
        httpParams.put("username", username);
        httpParams.put("password", password);
        return httpParams;
    }

    public HashMap<String, Object> getCheckTokenParams() {
    	HashMap<String, Object> httpParams = new HashMap<String, Object>();
        return httpParams;
    }
    
    /**
     * Static, and reads HKEPEbookApp.userInfoRespsonseBean directly rather than through
     * getAuthLoginResult, so the login result must already be loaded. The filter fields are sent
     * as empty strings on top of AppUtil.getHttpParams(), including both spellings of the term id
     * key.
     */
    public static HashMap<String, Object> getGetEbooksParams(){
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("membercode", HKEPEbookApp.userInfoRespsonseBean.getMembercode());
        httpParams.put("schoolcode", HKEPEbookApp.userInfoRespsonseBean.getSchoolcode());
        httpParams.put("subjectcode", "");
        httpParams.put("gradeid", "");
        httpParams.put("acdemictermid", "");
        httpParams.put("academictermid", "");
        httpParams.put("academicyearid", "");
        return httpParams;
    }
    
    /**
     * Reads the cached login bean directly, so the login result must already be loaded.
     */
    public HashMap<String, Object> getAuthGetclassesbymemberParams() {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("membercode", HKEPEbookApp.userInfoRespsonseBean.getMembercode());
        return httpParams;
    }
    
    public HashMap<String, Object> getAuthGetgroupsbymemberParams() {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("membercode", HKEPEbookApp.userInfoRespsonseBean.getMembercode());
        return httpParams;
    }
    
    public HashMap<String, Object> getAuthGetmembersbyclassgroupParams(String code, String type) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("unitcode", code);
        httpParams.put("unittype", type);
        return httpParams;
    }
    
    public HashMap<String, Object> getAuthGetteachersbymemberParams(String subjectcode) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("membercode", HKEPEbookApp.userInfoRespsonseBean.getMembercode());
        httpParams.put("subjectcode", subjectcode);
        return httpParams;
    }

    public HashMap<String, Object> getResourcesParams(String code, String page) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ebookcode", code);
        httpParams.put("ebookpage", page);
        return httpParams;
    }
    public HashMap<String, Object> getTeachResourcesParams(String code, String page) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ebookcode", code);
        return httpParams;
    }
    
    /**
     * Returns a one-element JSON array as a string. For example, ("r1", "t1") gives
     * [{"resource":"r1","logtime":"t1"}].
     */
    public String getEbookResourceReportusage(String resourcecode,String logtime){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        JSONArray httpParams_array = new JSONArray();
        JSONObject httpParams_object = new JSONObject();
        try {
            httpParams_object.put("resource", resourcecode);
            httpParams_object.put("logtime", logtime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpParams_array.put(httpParams_object);
        return httpParams_array.toString();
    }
    
    public HashMap<String, Object> getPaneltotalnumberParams(String code, String page) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ebookcode", code);
        httpParams.put("ebookpage", page);
        return httpParams;
    }
    
    public HashMap<String, Object> getResourceSharedParams(String resourcecode){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("membercode", getMemberCode());
        httpParams.put("resourcecode", resourcecode);
        httpParams.put("resourcesource", "ebook");
        return httpParams;
    }
    public HashMap<String, Object> getTeachResourceSharedParams(String resource) {
          HashMap<String, Object> httpParams = new HashMap<String, Object>();
          httpParams.put("resource", resource);
        return httpParams;
    }
    public HashMap<String, Object> getResourceRemoveParams(String id,String mode) {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("resource_id", id);
        httpParams.put("mode", mode);
        return httpParams;
    }

    /**
     * Starts from AppUtil.getHttpParams() and adds the sharer's member code, the target members
     * and the share window.
     */
    public HashMap<String, Object> getEbookShareresourceParams(String ebookCode, String ebookPage, String resourcecode, String membertype, String members,String starttime,String endtime){
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("membercode", getMemberCode());
        httpParams.put("ebookcode", ebookCode);
        httpParams.put("ebookpage", ebookPage);
        httpParams.put("resourcecode", resourcecode);
        httpParams.put("membertype", membertype);
        httpParams.put("members", members);
        httpParams.put("starttime", starttime);
        httpParams.put("endtime", endtime);
        return httpParams;
    }
    /**
     * An empty id means a new resource described by book, page, title and path. A non-empty id
     * refers to an existing resource by resource_id alone. The target range goes in "to" in both
     * cases.
     */
    public HashMap<String, Object> getEbookShareTeachResourceParams(String range,String ebookCode,String ebookpage ,String title ,String filepath,String id){
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        if(TextUtils.isEmpty(id)) {
            httpParams.put("ebookcode", ebookCode);
            httpParams.put("page", ebookpage);
            httpParams.put("title", title);
            httpParams.put("resource_path", filepath);
        }else {
            httpParams.put("resource_id", id);
        }
        httpParams.put("to", range);
        return httpParams;
    }
    
    
    public HashMap<String, Object> getProductGetsystemversionParams1() {
       HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("client_id1", "YOUR_CLIENT_ID");
        return httpParams;
   }
    
    public HashMap<String, Object> getProductGetsystemversionParams() {
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("client_id", "YOUR_CLIENT_ID");
        return httpParams;
    }
    
    
    public HashMap<String, Object> getProductGetsystemMessageParams() {
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("client_id", "YOUR_CLIENT_ID");
        return httpParams;
    }
    public HashMap<String, Object> getProductGetsystemMessageVersion() {
        // Same client id as the message request, with msgtype set to "version".
        HashMap<String, Object> httpParams = AppUtil.getHttpParams();
        httpParams.put("client_id", "YOUR_CLIENT_ID");
        httpParams.put("msgtype", "version");
        return httpParams;
    }

    public HashMap<String, Object> getVideoListParams(){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        // Subject and grade come from the open book, so a book must be open before this call.
        httpParams.put("subjectcode", openedEbookBean.subjectcode);
        httpParams.put("gradecode", openedEbookBean.ebookusedgradescode);
        httpParams.put("ebookcode", getCurrentEbookcode());
        return httpParams;
    }

    public HashMap<String, Object> getVideoCreateParams(JSONObject json){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        // Copies fields from the given JSON with optString, so a missing key is sent as an empty
        // string.
        httpParams.put("subjectcode",json.optString("subjectcode"));
        httpParams.put("gradecode",json.optString("gradecode"));
        httpParams.put("gradenamezh",json.optString("gradenamezh"));
        httpParams.put("gradenameen",json.optString("gradenameen"));
        httpParams.put("schoolcode",json.optString("schoolcode"));
        httpParams.put("schoolnameen",json.optString("schoolnameen"));
        httpParams.put("schoolnamezh",json.optString("schoolnamezh"));
        httpParams.put("ebookcode",json.optString("ebookcode"));
        httpParams.put("ebookname",json.optString("ebookname"));
        httpParams.put("academicyearid",json.optString("academicyearid"));
        httpParams.put("videoid",json.optString("videoid"));
        httpParams.put("title",json.optString("title"));
        httpParams.put("type",json.optString("type"));
        // status is fixed at 2 for every created video, whatever the input JSON holds.
        httpParams.put("status",2);//全部设置status为2
        httpParams.put("description",json.optString("description"));
        httpParams.put("img",json.optString("img"));
        httpParams.put("vurl",json.optString("vurl"));
        httpParams.put("pub_type",json.optString("pub_type"));
        return httpParams;
    }

    public HashMap<String, Object> getVideoShareParams(String videoId,String teachUserId,String studentUserId,String shouType,String excode){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoId);
        httpParams.put("teacher_user_ids",teachUserId);
        httpParams.put("student_users",studentUserId);
        // shouType is sent as "target" and excode as "ex_ids".
        httpParams.put("target",shouType);
        httpParams.put("ex_ids",excode);
        return httpParams;
    }

    public HashMap<String, Object> getVideoCopyParams(String videoid,String videoid2){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("org_videoid",videoid);
        httpParams.put("new_videoid",videoid2);
        return httpParams;
    }

    public HashMap<String, Object> getVideoDeleteParams(String videoid){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoids",videoid);
        return httpParams;
    }

    public HashMap<String, Object> getVideoShareReportParams(String videoid){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoid);
        return httpParams;
    }
    public HashMap<String, Object> getVideoLikeParams(String videoid){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoid);
        return httpParams;
    }

    public HashMap<String, Object> getVideoExListParams(String videoId){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoId);
        // Needs an open book for the subject and grade codes.
        httpParams.put("subjectcode", openedEbookBean.subjectcode);
        httpParams.put("gradecode", openedEbookBean.ebookusedgradescode);
        return httpParams;
    }

    public HashMap<String, Object> getVideoExAddParams(String videoId){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoId);
        return httpParams;
    }
    public HashMap<String, Object> getVideoDownloadStatParams(String videoId){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoId);
        return httpParams;
    }
    public HashMap<String, Object> getVideoReadStatParams(String videoId){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoid",videoId);
        return httpParams;
    }
    public HashMap<String, Object> getVideoGetvideobytitleParams(String title){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("title",title);
        // Like getVideoExListParams, this method and getVideoVideo_has_exParams take the subject
        // and grade from the open book.
        httpParams.put("subjectcode",openedEbookBean.subjectcode);
        httpParams.put("gradecode",openedEbookBean.ebookusedgradescode);
        return httpParams;
    }
    public HashMap<String, Object> getVideoVideo_has_exParams(String videoidlist){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("videoidlist",videoidlist);
        httpParams.put("subjectcode",openedEbookBean.subjectcode);
        httpParams.put("gradecode",openedEbookBean.ebookusedgradescode);
        return httpParams;
    }

    public HashMap<String, Object> getClassRoomUserSetRoomParams(String roomid,String userids,int tag){
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("roomid",roomid);
        httpParams.put("userids",userids);
        // Classroom room requests carry the access token in their own parameters, and tag is sent
        // as an int.
        httpParams.put("tag",tag);
        httpParams.put("access_token", HKEPEbookApp.token);
        return httpParams;
    }

    public HashMap<String, Object> getClassRoomUserGetRoomParams(String userid){
        HashMap<String, Object> mClassRoom = new HashMap<String, Object>();
        mClassRoom.put("userid",userid);
        mClassRoom.put("access_token", HKEPEbookApp.token);
        return mClassRoom;
    }

    public HashMap<String, Object> getClassRoomUserSetRoomOwnerParams(String roomjid,String owner){
        HashMap<String, Object> mClassRoom = new HashMap<String, Object>();
        mClassRoom.put("roomjid",roomjid);
        mClassRoom.put("owner",owner);
        mClassRoom.put("access_token", HKEPEbookApp.token);
        return mClassRoom;
    }


}
