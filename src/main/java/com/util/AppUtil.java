/*
 * Static helpers for the whole app: building request URLs and connections that carry the member
 * token from HKEPEbookApp, converting JSON with one shared Gson instance, and starting activities
 * or viewers for files and links. The JSON helpers fail in different ways: jsonObjtoBean and
 * jsonToMap let Gson's exceptions through, while toBean, toJsonObj and toJsonArrayObj return null.
 * The only state is SERVER_BASE and the Gson instance.
 */
package com.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorrazo.hkep.HKEPEbookApp;
import com.model.DataLoader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class AppUtil {

    private static final String TAG = "AppUtil";

    /**
     * Base ("http://127.0.0.1:8080") that replaces the scheme, host and port of every URL opened
     * by openConnection; path and query are kept. Null (the default) leaves the URLs as written.
     * It is the one setting that points the app at the stand-in server.
     */
    public static String SERVER_BASE = null;

    /**
     * Gson is thread-safe, so this one instance can be shared by callers on any thread.
     */
    private static Gson mGson = new Gson();

    /**
     * Opens an HTTP connection for url. The member token, when there is one, rides in the
     * Authorization header, since some calls (checktoken) send no parameters at all.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        URL u = new URL(url);
        if (SERVER_BASE != null) {
            String base = SERVER_BASE.endsWith("/") ? SERVER_BASE.substring(0, SERVER_BASE.length() - 1) : SERVER_BASE;
            u = new URL(base + u.getFile());
        }
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        // No header is sent when the token is null or empty, so calls made before login go out
        // without Authorization.
        if (!TextUtils.isEmpty(HKEPEbookApp.token)) {
            con.setRequestProperty("Authorization", "Bearer " + HKEPEbookApp.token);
        }
        return con;
    }

    /**
     * A new map with the base request parameters; callers add their own keys to it.
     */
    public static HashMap<String, Object> getHttpParams() {
        HashMap<String, Object> httpParams = new HashMap<String, Object>();
        // The token is put in even when it is null; the map is new on each call, so callers may
        // change it freely.
        httpParams.put("access_token", HKEPEbookApp.token);
        return httpParams;
    }

    public static String urlAddToken(String url) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("access_token", HKEPEbookApp.token);
        // Uses the same parameter name as getHttpParams, but places it in the URL itself.
        return DataLoader.addParamsToURL(url, params);
    }

    /**
     * Hands the member information (URL-encoded JSON) to a local page as the "memberinfo" query
     * parameter.
     */
    public static String urlAddMemberInfo(Context context, String url) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("memberinfo", DataLoader.getInstance().getMemberInfoEncode(context));
        return DataLoader.addParamsToURL(url, params);
    }

    //==================== json

    public static String encodeToJson(Object obj) {
        return mGson.toJson(obj);
    }

    public static <T> T jsonObjtoBean(JsonElement json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    public static <T> T jsonObjtoBean(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }

    /**
     * Like jsonObjtoBean, but null for a null or unparseable string.
     */
    public static <T> T toBean(String json, Class<T> clazz) {
        // An empty string also returns null, and nothing is logged.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return mGson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtil.e(TAG, "toBean failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The parsed object or array, or null when the text is no JSON object or array.
     */
    public static JsonElement toJsonObj(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A bare value such as 5 or a quoted string parses, but it is neither an object nor an
            // array, so it falls through to null just like malformed text.
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject() || element.isJsonArray()) {
                return element;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "toJsonObj failed: " + e.getMessage());
        }
        return null;
    }

    public static <T> ArrayList<T> toJsonArrayObj(String json, Class<T> clazz) {
        // Text that is not an object or array gives null; a JSON object gives an empty list.
        return toJsonArrayObj(toJsonObj(json), clazz);
    }

    /**
     * Null for null input; an element that is no array gives an empty list.
     */
    public static <T> ArrayList<T> toJsonArrayObj(JsonElement json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<T>();
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Each element is converted on its own; one element that does not fit clazz
                // throws, and the whole list is lost.
                list.add(mGson.fromJson(array.get(i), clazz));
            }
        }
        return list;
    }

    public static HashMap<String, Object> jsonToMap(String json) {
        // The TypeToken keeps the generic type. Values come back as Gson's defaults, with numbers
        // as Double and nested objects as maps; malformed text throws.
        return mGson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    //==================== activities

    public static void startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The fade must be set right after startActivity to apply to it, and only an activity can
        // set it.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    /**
     * 使用第三方应用打开, with the type given (e.g. an apk to install).
     */
    public static void startResoursByType(Activity activity, String mimeType, File f) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read permission lets the receiving app open the content Uri. Only
            // ActivityNotFoundException is caught, so a FileProvider error, for a file outside its
            // configured paths, propagates to the caller.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用第三方应用打开, the type taken from the file name.
     */
    public static void startResoursByType(Activity activity, File f, boolean useOtherApp) {
        OpenOtherAppUtil.startResoursByType(new Intent(Intent.ACTION_VIEW), activity, f, useOtherApp);
    }

    /**
     * A web address goes to the browser; a local path (with or without "file://") is opened as a
     * file.
     */
    public static void startResoursByType(Activity activity, String path, boolean useOtherApp) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // A link returns here and never reaches the file opener.
            return;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        startResoursByType(activity, new File(path), useOtherApp);
    }
}
