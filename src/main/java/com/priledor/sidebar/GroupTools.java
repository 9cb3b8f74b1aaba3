/*
 * Shows the current e-book's tools, read from its tools.json, as a sidebar list and opens the one
 * the user taps. A caller hands over the book through setEBookObj, which runs getData. getData
 * keeps only the entries allowed for this platform and member type, then builds the list through
 * initListView. The click listener runs a chain of access checks and then chooses how to open the
 * tool's link: as an installed app, as the sharing app, as a web page, or as a file inside the
 * book's local folder. On a local file, HTML opens in the in-app browser and anything else goes to
 * QuickOfficeHandler.
 */
package com.priledor.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.EphspAppHandler;
import com.lorrarix.QuickOfficeHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.UserType;
import com.galmevia.WebViewGoogleLoginActivity;
import com.galmevia.view.FullScreenBrowser;
import com.galmevia.view.UrlParser;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTools extends SidebarGroupFrame {

    /**
     * Log tag, also passed to LogUtil together with ISLOG.
     */
    public String TAG = "GroupTools";
    private boolean ISLOG = true;

    /**
     * Book whose tools are listed; null makes getData show the empty view. The click handler also
     * reads its codes for local paths and sharing.
     */
    EBookBean mEBookObj;
    /**
     * Raw result of parsing tools.json; only a non-empty JSONArray is used.
     */
    Object mToolsObj;
    /**
     * Filtered entries that both the adapter and the click listener index by list position.
     */
    JSONArray mToolsList;
    ListView mListView;

    public GroupTools(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView(R.layout.fragment_sidebar_tool);
    }

    public void getData() {
        // Without a book there is nothing to parse, so the empty placeholder is shown and the list
        // is never set up.
        if (mEBookObj == null) {
            mConvertView.findViewById(R.id.group_toolnull).setVisibility(VISIBLE);
            return;
        }
        mToolsObj = Defines.getParserObject(mContext, mEBookObj, "tools.json");
        // A missing file, a non-array root or an empty array all end at the same empty
        // placeholder.
        if (mToolsObj == null || !(mToolsObj instanceof JSONArray) || ((JSONArray)mToolsObj).length() == 0) {
            mConvertView.findViewById(R.id.group_toolnull).setVisibility(VISIBLE);
            return;
        }

        // Rebuilt on every call, so calling setEBookObj again replaces the earlier filter result
        // instead of adding to it.
        mToolsList = new JSONArray();

        for (int i = 0; i < ((JSONArray)mToolsObj).length(); i++) {
            JSONObject obj = ((JSONArray)mToolsObj).optJSONObject(i);
            if (obj != null) {
                // optString gives an empty string when use_in is missing, so such an entry is kept
                // only if the member type is also empty.
                String use_in = obj.optString("use_in");
                // Entries marked "B" skip the member-type check. For example, {use_in:"B",
                // platform:"Android"} is kept, and {use_in:"B", platform:"iOS"} is dropped.
                if (use_in.equalsIgnoreCase("B")) {
                    if (obj.has("platform")) {
                        if ((obj.optString("platform").equalsIgnoreCase("all") || obj.optString("platform").equalsIgnoreCase("Android"))) {
                            mToolsList.put(obj);
                        }
                    }
                } else {
                    // Any other use_in value must equal the current member type, ignoring case,
                    // and an entry with no platform key is always dropped.
                    if (obj.has("platform")) {
                        if (use_in.equalsIgnoreCase(DataLoader.getInstance().getMemberType())) {
                            if ((obj.optString("platform").equalsIgnoreCase("all") || obj.optString("platform").equalsIgnoreCase("Android")) ) {
                                mToolsList.put(obj);
                            }
                        }
                    }
                }
            }
        }

        // Reached when every entry was filtered out; the same empty placeholder is shown as for a
        // missing file.
        if (mToolsList == null || mToolsList.length() == 0) {
            mConvertView.findViewById(R.id.group_toolnull).setVisibility(VISIBLE);
            return;
        }
        initListView();
    }

    /**
     * Stores the book and loads its tools at once, so the view must already be inflated.
     */
    public void setEBookObj(EBookBean ebookobj) {
        mEBookObj = ebookobj;
        getData();
    }

    /**
     * Holds the last entry that reached the sharing or local-resource branches; it is only
     * assigned in this file.
     */
    JSONObject mClickObj;

    private void initListView() {
        mListView = (ListView)mConvertView.findViewById(R.id.listview);
        // Rows are built straight from mToolsList, so the row position equals the JSON index that
        // the click listener reads.
        mListView.setAdapter(new ContentAdapter() {
            @Override
            public int getCount() {
                if (mToolsList == null || mToolsList.length() <= 0) {
                    return 0;
                }
                return mToolsList.length();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = ViewGroup.inflate(GroupTools.this.mContext, R.layout.listcell_sidebar_tool, null);
                    // Every row gets a fixed height of 60 dp, converted to pixels for this
                    // context.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(GroupTools.this.mContext, 60.0F));
                    view.setLayoutParams(lp);
                }

                JSONObject obj = mToolsList.optJSONObject(position);
                if (obj != null) {
                    TextView name = (TextView)view.findViewById(R.id.textview_name);
                    // The label follows the app language: chi_name when it is Chinese, eng_name
                    // otherwise.
                    name.setText(obj.optString(Defines.isLanguageZh(GroupTools.this.mContext) ? "chi_name" : "eng_name"));
                }

                return view;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mToolsList == null || mToolsList.length() == 0) {
                    return;
                }

                // optJSONObject is read by position and used without a null check, so every list
                // row must map to a JSON object.
                JSONObject obj = mToolsList.optJSONObject(position);
                Log.e(TAG, "obj---" + AppUtil.encodeToJson(obj));
                String link = obj.optString("link");
                //日志
                LogUtil.e(TAG, "link====" + link, ISLOG);

                // An entry with no link does nothing when tapped.
                if (link == null || link.length() == 0) {
                    return;
                }
                // Three gates run in turn before any link is opened: the repeat-login restriction,
                // then the engine and metadata-tool member rights, then the demo-account rule for
                // outside links. Any one of them returning true ends the tap.
                boolean ret = DataLoader.getInstance().urlRestrictByRepeatLogin(mContext, link, true);
                if (ret) {
                    return;
                }
                if (DataLoader.getInstance().isMemberRights(mContext, UserType.Type_Engine, link) || DataLoader.getInstance().isMemberRights(mContext, UserType.Type_MetedataTools, link)) {
                    return;
                }
                // 如果当前是demo模式，且要打开的资源属于外部链接
                if (DataLoader.getInstance().checkDemoAccountOutRights(mContext, link)) {
                    return;
                }
                // An openApp link is a parameter string whose keys name the Android package, a
                // store URL and the URL to launch.
                if (link.startsWith("openApp")) {
                    //日志
                    LogUtil.e(TAG, "openApp====" + link, ISLOG);
                    try {
                        final UrlParser up = new UrlParser("");
                        final HashMap urlParams = up.parser(link);
                        // No androidpackage means there is no app to check, so the tap is ignored.
                        final String andriodPackage = (String)urlParams.get("androidpackage");
                        if (Utils.isTextEmpty(andriodPackage)) {
                            return;
                        }

                        // getPackageInfo throws when the package is not installed; the catch
                        // leaves info null, and that picks the not-installed branch.
                        PackageInfo info = null;
                        try {
                            info = mContext.getPackageManager().getPackageInfo(andriodPackage, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (info == null) {
                            Defines.showMsgDialogListener(mContext, R.string.not_support_app, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Defines.dissmissCustomAlertDialog(mContext);
                                    // The store URL is read only when the dialog button is
                                    // pressed; when it is empty, the dialog just closes.
                                    final String androidappurl = (String)urlParams.get("androidappurl");
                                    if (TextUtils.isEmpty(androidappurl)) {
                                        return;
                                    }
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(androidappurl.trim());
                                        intent.setData(content_url);
                                        mContext.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            return;
                        }

                        String androidurl = (String)urlParams.get("androidurl");
                        if (TextUtils.isEmpty(androidurl)) {
                            return;
                        }

                        // A launch URL with webwindow=1 opens in the in-app login web view as it
                        // stands, without the access token that the next branch appends.
                        if(androidurl.contains("webwindow=1")){
                            Log.e(TAG, "WebViewGoogleLoginActivity  open");
                            Intent intent = new Intent(mContext, WebViewGoogleLoginActivity.class);
                            intent.putExtra("url", androidurl);
                            mContext.startActivity(intent);
                            return;
                        }

                        String expand = urlParams.get("expand") == null ? "" : (String)urlParams.get("expand");
                        if (androidurl.contains("?")) {
                            androidurl = androidurl + "&" + expand + "access_token=" + HKEPEbookApp.token;
                        } else {
                            androidurl = androidurl + "?" + expand + "access_token=" + HKEPEbookApp.token;
                        }

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(androidurl.trim());
                        intent.setData(content_url);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                    }
                    return;
                }

                mClickObj = obj;
                // Sharing-system links never open the URL itself; they send a JSON request to the
                // sharing app through EphspAppHandler, filled with the member code, the book codes
                // and fixed activity fields.
                if (link.contains("sharing_system")) {
                    try {
                        JSONObject j = new JSONObject();
                        j.put("user_id", HKEPEbookApp.getUserItem().memberCode);
                        j.put("source", "APP_ETEXTBOOK_ANDROID");
                        j.put("activity_id", 0);
                        j.put("activity_code", 0);
                        j.put("assign_id", 0);
                        j.put("subject_id", mEBookObj.subjectcode);
                        j.put("ebookfilename", mEBookObj.ebookcode);
                        j.put("activity_type", 1);
                        // The language code is "ch" when the app is in Chinese and "en" otherwise.
                        j.put("lang", Defines.isLanguageZh(mContext) ? "ch" : "en");
                        j.put("action", 6);
                        EphspAppHandler.openEphspApp(mContext, j.toString());
                    } catch (Exception e) {
                    }
                    return;
                }

                if (link.startsWith("https://") || link.startsWith("http://")) {
                    //日志
                    LogUtil.e(TAG, "https====" + link, ISLOG);
                    boolean ret2 = DataLoader.getInstance().urlRestrictByRepeatLogin(mContext, link, true);
                    if (ret2) {
                        return;
                    }

                    // With no connection, only a message is shown and nothing is opened.
                    if (!Utils.isInternetAvaiable(mContext)) {
                        Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
                    } else {
                        // The token is added through addParamsToURL, and the resulting URL decides
                        // which browser activity opens it.
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("access_token", HKEPEbookApp.token);
                        String url = DataLoader.getInstance().addParamsToURL(link, params);
                        Intent intent2 = null;
                        if(url.contains("webwindow") && url.contains("?")){
                            Log.e(TAG, "WebViewGoogleLoginActivity  open--params---");

                            String paramStr = url.substring(url.indexOf("?"), url.length());
                            String[] params1 = paramStr.split("&");
                            if(params1.length <= 1){
                                url = url.substring(0, url.indexOf("?"));
                            }
                            intent2 = new Intent(mContext, WebViewGoogleLoginActivity.class);
                        }else{
                            Log.e(TAG, "FullScreenBrowser  open--params---");
                            intent2 = new Intent(mContext, FullScreenBrowser.class);
                        }
                        intent2.putExtra("url", url);
                        mContext.startActivity(intent2);
                    }
                    return;
                }

                // Any other link is taken as a path relative to the book's extracted folder under
                // the cache directory.
                String path = CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode) + "/" + Defines.getEbookDirs(mEBookObj.ebookcode) + "/" + link;
                File file = new File(path);
                if (!file.exists()) {
                    Defines.showMsgDialog(mContext, R.string.tabhost_resouresnull_outline_exist);
                } else {
                    if (link.endsWith(".html") || link.endsWith(".htm")) {
                        // Local HTML gets a file URL with member information added, and opens full
                        // screen with the tool's localized name as its title.
                        String url = "file:///" + CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode) + "/" + Defines.getEbookDirs(mEBookObj.ebookcode) + "/" + link;
                        url = AppUtil.urlAddMemberInfo(mContext, url);

                        String title_name = obj.optString(Defines.isLanguageZh(mContext) ? "chi_name" : "eng_name");
                        // mContext is cast to Activity here, so this branch requires the view to
                        // sit in an Activity.
                        Intent intent = new Intent((Activity)mContext, FullScreenBrowser.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title_name);
                        ((Activity)mContext).startActivity(intent);
                    } else {
                        // Files that are not HTML are passed by absolute path to
                        // QuickOfficeHandler.
                        QuickOfficeHandler.getInstnce().openResource(mContext, path);
                    }
                }
            }
        });
    }
}
