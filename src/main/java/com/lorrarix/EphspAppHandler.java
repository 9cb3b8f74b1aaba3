/*
 * Launches an external app identified by package name, passing it an encoded assignment id, and
 * builds a JSON tag that describes the currently opened ebook. openEphspApp first checks whether
 * the package is installed. If it is not, a dialog offers a stored fallback URL in a browser;
 * otherwise the package's launcher activity is started with the id as an extra. getEphspStrTag
 * reads the opened ebook from the DataLoader singleton, so an ebook must be open when it is
 * called.
 */
package com.lorrarix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.model.DataLoader;
import com.model.Defines;
import com.lorrazo.hkep.R;

import org.json.JSONObject;

import java.util.List;

public class EphspAppHandler {
    
    public static final String EphspPackage = "com.eph.ephsp";
    public static final String SSAppsource = "APP_ETEXTBOOK_ANDROID";
    public static final String SSsource = "APP_SHARINGPLATFORM_ANDROID";
    /**
     * Serves both as the intent extra key and as the prefix of the encoded value sent to the
     * launched app.
     */
    public static final String SSStartWith = "pd_ephsp";
    public static final String EpasDemo = "Demo-";
    

    /**
     * When the package is installed, context must be an Activity, because the launch goes through
     * a cast to Activity.
     */
    public static void openEphspApp(final Context context, String assign_id) {
        PackageInfo packageInfo = null;
        try {
            // Any lookup failure, such as NameNotFoundException for an absent package, leaves
            // packageInfo null and selects the dialog branch.
            packageInfo = context.getPackageManager().getPackageInfo(EphspPackage, 0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (packageInfo == null) {
            Defines.showMsgDialogListener(context, R.string.ephsp_unfound, true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Defines.dissmissCustomAlertDialog(context);
                    String strUrl = SharedPreferencesHandler.getSSUrl(context);

                    // With no stored URL, the dialog just closes and nothing is opened.
                    if (TextUtils.isEmpty(strUrl))
                        return;

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
                    context.startActivity(intent);
                }
            });
            return;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        // Only the first launcher activity reported for the package is used, even if there are
        // several.
        ResolveInfo ri = apps.iterator().next();
        if (ri != null) {
            String packageName = ri.activityInfo.packageName;
            String activityName = ri.activityInfo.name;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(packageName, activityName);

            // the extra is Base64-encoded twice
            String base = SSStartWith + assign_id;
            // Example: assign_id "12" gives "pd_ephsp12". Its Base64 text, including the trailing
            // newline that Base64.DEFAULT appends, is then Base64-encoded again to form the extra.
            base = Base64.encodeToString(base.getBytes(), Base64.DEFAULT);
            base = Base64.encodeToString(base.getBytes(), Base64.DEFAULT);
            intent.setComponent(cn);
            intent.putExtra(SSStartWith, base);
            ((Activity) context).startActivity(intent);

        }
    }
    
    

    /**
     * Builds the JSON tag for the opened ebook and the given activity code.
     * @param context
     * @param id
     * @return the JSON string, or an empty string on error
     */
    public static String getEphspStrTag(Context context, String id) {
        // activity_id, assign_id, activity_type and action are fixed at 0 or 1; only the ebook
        // fields, the id and the language vary. If no ebook is open, the field access throws and
        // the catch returns "".
        JSONObject jsonObject = new JSONObject();
        try {
        	jsonObject.put("user_id", DataLoader.getInstance().openedEbookBean.ebookcode);
            jsonObject.put("source", SSAppsource);
            jsonObject.put("activity_id", 0);
            jsonObject.put("activity_code", id);
            jsonObject.put("assign_id", 0);
            jsonObject.put("subject_id", DataLoader.getInstance().openedEbookBean.subjectcode);
            jsonObject.put("ebookfilename", DataLoader.getInstance().getCurrentEbookcode());
            jsonObject.put("activity_type", 1);
            jsonObject.put("lang", Defines.isLanguageZh(context) ? "ch" : "en");
            jsonObject.put("action", 1);

            return jsonObject.toString();

        } catch (Exception e) {
            return "";
        }
    }

}
