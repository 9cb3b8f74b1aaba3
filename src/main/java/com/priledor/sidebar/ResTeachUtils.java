/*
 * Static helpers that locate and open an ebook's teaching resources. getData loads the book's
 * resources.json, and getResByPage picks the array for one subject and resource type. findResBy
 * copies ico and mobilefilename from the matching resource into a link entry. openResByLink then
 * opens the entry: http links go to an in-app web view, and local names open through
 * QuickOfficeHandler from the book's cache directory.
 */
package com.priledor.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lorrarix.CacheHandler;
import com.lorrarix.QuickOfficeHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.WebViewGoogleLoginActivity;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResTeachUtils {
    public static final String TAG = "ResTeachUtils";
    public static final boolean ISLOG = true;
    /**
     * Returns silently when url is null or filename is empty; context is cast to Activity, so it
     * must be one.
     */
    public static void openResByLink(Context context ,View view,JSONObject url,EBookBean mEbookBean, String filename) {
        if (url == null || TextUtils.isEmpty(filename)) {
            return;
        }

        // http names need connectivity, otherwise a dialog is shown and nothing opens.
        if (filename.startsWith("http")) {
            Log.e(TAG,"filename =="+filename);

            if (!Utils.isInternetAvaiable(context)) {
                Defines.showMsgDialog(context, R.string.internet_avaiable_false);
                return;
            }
            Intent intent = null;
                // Links containing "webwindow=1" open WebViewGoogleLoginActivity with the raw URL;
                // all others get the app's access_token appended via DataLoader.addParamsToURL and
                // open WebViewActivity.
                if(filename.contains("webwindow=1")){
                    Log.e(TAG,"WebViewGoogleLoginActivity  open");
                    intent = new Intent(context,
                            WebViewGoogleLoginActivity.class);
                    intent.putExtra("url", filename);
                }else{
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("access_token", HKEPEbookApp.token);
                    DataLoader.getInstance();
                    String url2 = DataLoader.addParamsToURL(filename, params);

                    intent = new Intent((Activity) context, WebViewActivity.class);
                    intent.putExtra("url", url2);
                }

            ((Activity) context).startActivity(intent);
        } else {
            // The local path is book dir + "/" + ebook dir + "/" + filename; mEbookBean must be
            // non-null on this branch.
            String dir = CacheHandler.getInstance().getBookDirs(context,
                    mEbookBean.ebookcode) + "/"+ Defines.getEbookDirs(mEbookBean.ebookcode)+"/";
            String fileURL = dir + filename;
            LogUtil.e(TAG,"doublefile=--resPath=="+fileURL,ISLOG);
            LogUtil.e(TAG,"doublefile=--url=="+AppUtil.encodeToJson(url),ISLOG);
            File file = new File(fileURL);
            if (!file.exists()) {
                Defines.showMsgDialog(context, R.string.tabhost_resouresnull_outline_exist);
            } else {
                // The type passed on is url's "ico" value when non-empty, otherwise its "ext"
                // value; the last argument is the filename's extension, so "a.pdf" gives "pdf",
                // and a name with no dot passes the whole name.
                String extName = "ext";
                if (!TextUtils.isEmpty(url.optString("ico"))) {
                    extName = "ico";
                }

                extName = url.optString(extName);

                QuickOfficeHandler.getInstnce().openQuickOffice(context, view, fileURL,
                        extName, filename.substring(filename.lastIndexOf(".") + 1));
            }
        }
    }
    /**
     * Returns the first entry whose title equals position's title and whose filename equals
     * position's link, after copying that entry's ico and mobilefilename into position in place.
     * If nothing matches, or an exception such as a non-object element stops the loop, the same
     * position object comes back with no changes.
     */
    public static JSONObject findResBy(JSONArray resList, JSONObject position){
        try {

            for(int i=0;i<resList.length();i++){
                JSONObject jsonObject = (JSONObject) resList.get(i);
                String  matchingResLink =  position.optString("link", "");
                String  mobilefilename = jsonObject.optString("mobilefilename", "");
                String  filename = jsonObject.optString("filename", "");
                if(jsonObject.optString("title").equals(position.optString("title"))){
                    if(filename.equals(matchingResLink)){
                        // 添加 ico  mobilefilename参数
                        position.put("ico", jsonObject.optString("ico", ""));
                        position.put("mobilefilename",jsonObject.optString("mobilefilename", ""));
                        Log.e(TAG,"matchingResLink---"+matchingResLink);
                        Log.e(TAG,"mobilefilename    ---"+mobilefilename);
                        Log.e(TAG,"filename                 ---"+filename);

                        Log.e(TAG,"ico---"+jsonObject.optString("ico")+"//////----------mobilefilename-------------"+jsonObject.optString("mobilefilename", ""));
                        return  position;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  position;
    }

    /**
     * Gives an empty array when data or the subject key is missing, and null when the subject has
     * no array under resType.
     */
    public static JSONArray getResByPage(JSONObject data, String subject, String resType) {
        return setOutlineData(data, subject, resType);
    }
    /**
     * Returns null for a null bean, or when the parsed resources.json is not a JSONObject.
     */
    public static JSONObject getData(Context context, EBookBean mEbookBean) {
        JSONObject data = null;
        if (mEbookBean == null)
            return data;
        Object object = Defines.getParserObject(context, mEbookBean, "resources.json");
        if (object != null && object instanceof JSONObject) {
            data = (JSONObject) object;
        }
        return data;
    }

    private static JSONArray setOutlineData(JSONObject data, String subject, String resType) {
        JSONArray arr = new JSONArray();
        if(data ==null ){
            return  arr;
        }
        JSONObject datas = data.optJSONObject(subject);
        if (datas == null){
            return arr;
        }
         arr = datas.optJSONArray(resType);
        return arr;
    }
    private static JSONArray repeatedList(JSONArray array) {
        LogUtil.e(TAG,"repeatedList",ISLOG);
        if (array == null || array.length() == 0)
            return null;
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject a = (JSONObject) array.get(i);
                if (!a.has("grouptype")) {
                    a = a.has("nameValuePairs") ? a.optJSONObject("nameValuePairs") : a;
                    String titlePlus = a.optString("title", "");
                    String mobilefilename = a.optString("mobilefilename", "");
                    String ico = a.optString("ico", "");

                    String ext = "";
                    if (mobilefilename.contains(".")) {
                        ext = mobilefilename.substring(mobilefilename.lastIndexOf("."), mobilefilename.length());
                    }
                    boolean canAdd = true;
                    for (int j = i + 0; j < array.length(); j++) {
                        if (j != i) {
                            JSONObject b = (JSONObject) array.get(j);
                            b = b.has("nameValuePairs") ? b.optJSONObject("nameValuePairs") : b;
                            String titleMinus = b.optString("title", "");
                            String icoMinus = b.optString("ico", "");
                            String enMinus = b.optString("mobilefilename", "");
                            if ((mobilefilename.endsWith(".doc") && titlePlus.equals(titleMinus))
                                    || (ico.equalsIgnoreCase(icoMinus) && titlePlus.equals(titleMinus))
                                    || ico.equalsIgnoreCase("ws") && titlePlus.equals(titleMinus)) {
                                canAdd = false;
                                break;
                            }
                        }
                    }
                    if (canAdd){
                        resultArray.put(a);
                    }
                } else {
                    resultArray.put(a);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultArray;
    }
}
