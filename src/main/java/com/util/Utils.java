/*
 * Shared static helpers for the app: byte-limited and time text, audio and lyric paths by
 * language, JSON reading, view and keyboard handling, network and storage queries, file copying
 * and moving, and a multipart upload. The methods keep no state apart from the upload address
 * field, and each can be called on its own. copyFile and saveDownLoadZipFile write their bytes
 * through writeStream, and moveDirectory copies through copyDirectiory. The three storage readers
 * all fill the same seven-slot array in readSpace. startUploadFile sends the app's token, so that
 * token must be set before it is called.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.hkep.HKEPEbookApp;
import com.model.ZipOperate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

    private static final String TAG = "Utils";

    /** Flip classroom upload (cover image and video zip); the reply is {data:{src:url}}. */
    public static String UPLOAD_FILE_URL = "https://reader.publisher.example/fc/mobile/filpclassroom/uploadfile";

    //==================== text, numbers

    public static boolean isTextEmpty(String str) {
        // Whitespace counts as text, so " " is not empty.
        return str == null || str.length() == 0;
    }

    /**
     * Cuts str to at most maxBytes GBK bytes without splitting a character: "中文abc" with 5
     * gives "中文a".
     */
    public static String substring(String str, int maxBytes) throws UnsupportedEncodingException {
        // Counts GBK bytes one code point at a time, so a surrogate pair is measured and kept or
        // dropped whole. With maxBytes 3, "中文" stops after 中 because 文 would bring the count to 4.
        // A maxBytes of zero or less gives "", and a null str throws.
        int bytes = 0;
        int end = 0;
        while (end < str.length()) {
            int next = str.offsetByCodePoints(end, 1);
            int len = str.substring(end, next).getBytes("GBK").length;
            if (bytes + len > maxBytes) {
                break;
            }
            bytes += len;
            end = next;
        }
        return str.substring(0, end);
    }

    /** A null context uses the system display metrics. */
    public static int dipToPixels(Context context, float dp) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and
        // adding 0.5 gives 5.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    /** 12345678 bytes give "11.77MB". */
    public static String getEbookSizeMb(long bytes) {
        // Uses 1024 × 1024 bytes per MB, and the English locale keeps the decimal point a dot.
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / 1024f / 1024f);
    }

    /** bytes received in the last interval, as a rate label: "512B/s", "56.0KB/s", "1.20MB/s". */
    public static String getDownLoadSpeed(long bytes) {
        // The thresholds are powers of 1024: 1023 stays in bytes, 1024 already shows as "1.0KB/s",
        // and 1048576 shows as "1.00MB/s".
        if (bytes < 1024) {
            return bytes + "B/s";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fKB/s", bytes / 1024f);
        }
        return String.format(Locale.ENGLISH, "%.2fMB/s", bytes / 1024f / 1024f);
    }

    /** 75000 ms gives "01:15", 3675000 ms "1:01:15"; negative times show as "00:00". */
    public static String generateTime(long ms) {
        // Negative input is clamped before dividing, and leftover milliseconds are dropped, so
        // 1999 ms shows as "00:01". The 3675 s of 3675000 ms split into 3675 / 3600 = 1 h, (3675 /
        // 60) % 60 = 1 min and 3675 % 60 = 15 s.
        long totalSeconds = Math.max(0, ms) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /** Degrees (the sticker's rotation) to radians (the recorded "rotation"). */
    public static float getFlipRealRadian(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** Radians (the recorded "rotation") to degrees (the sticker's rotation). */
    public static float getFlipRealRaotation(float radians) {
        return (float) Math.toDegrees(radians);
    }

    /** Null when str is null or is no "yyyy-MM-dd HH:mm:ss" (or ISO "T") time. */
    public static Date getDateFromStr(String str) {
        if (isTextEmpty(str)) {
            return null;
        }
        // A stamp of 0 is taken to mean the text did not parse, so a time exactly on the epoch
        // also gives null.
        long ts = TimeUtils.dateToStamp(str);
        return ts == 0 ? null : new Date(ts);
    }

    /** The server time in the device's date and time format, or as given when it does not parse. */
    public static String getFormatTime(Context context, String serverTime) {
        Date date = getDateFromStr(serverTime);
        if (date == null) {
            // A null time gives "" rather than null.
            return serverTime == null ? "" : serverTime;
        }
        // Both formats come from the device settings, so the time may come out as 12-hour or
        // 24-hour.
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * "audio/a.mp3" with "en" gives "audio/a_en.mp3"; an empty language, or a path without an
     * extension, is returned as it is.
     */
    public static String getPlayPathLanguage(String path, String language) {
        if (isTextEmpty(path) || isTextEmpty(language)) {
            return path;
        }
        int dot = path.lastIndexOf(".");
        // The dot must come after the last slash, so a dot in a folder name is not taken for an
        // extension: "v1.2/a" with "en" stays "v1.2/a".
        if (dot < 0 || dot < path.lastIndexOf("/")) {
            return path;
        }
        return path.substring(0, dot) + "_" + language + path.substring(dot);
    }

    /**
     * The lyric file for the language ("a_en.krc"), or the path as given when a book has no such
     * file (single-language books keep one lyric file).
     */
    public static String getPlayKrcPathLanguage(String path, String language) {
        String langPath = getPlayPathLanguage(path, language);
        // The equals check skips the file lookup when nothing was appended, and a language file is
        // used only when it exists on disk.
        if (langPath != null && !langPath.equals(path) && new File(langPath).exists()) {
            return langPath;
        }
        return path;
    }

    //==================== bytes, json

    /** a followed by all of b. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** a followed by the first n bytes of b. */
    public static byte[] concatBytes(byte[] a, byte[] b, int n) {
        // n must be between 0 and b.length, or arraycopy throws IndexOutOfBoundsException. This
        // lets a read buffer be appended with only the bytes read into it.
        byte[] c = new byte[a.length + n];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, n);
        return c;
    }

    public static void removeIndex(JSONArray array, int index) {
        // Removes the element in place, and later elements move down one index.
        array.remove(index);
    }

    /**
     * Reads the stream (UTF-8) and closes it; a JSONObject or JSONArray, or null when the text is
     * neither.
     */
    public static Object parseJSON(InputStream in) {
        try {
            StringBuilder sb = new StringBuilder();
            // Lines are joined without their line breaks, which JSON does not need between tokens.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // Trimming drops blanks at either end. Empty text makes nextValue throw, which lands
            // in the catch and gives null. A bare string or number parses but is refused by the
            // type check.
            Object obj = new JSONTokener(sb.toString().trim()).nextValue();
            if (obj instanceof JSONObject || obj instanceof JSONArray) {
                return obj;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parseJSON failed: " + e.getMessage());
        }
        return null;
    }

    //==================== views, system

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The nearest ancestor of view that is a clazz, or null. */
    public static View getParentView(Class<?> clazz, View view) {
        // The search starts at the parent, so view itself is never returned even when it is a
        // clazz, and a null view gives null.
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null) {
            if (clazz.isInstance(parent)) {
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static void removeSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the decor view when nothing has focus, so there is still a window token to
        // hide the keyboard from.
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Immersive full screen: status and navigation bars hidden until swiped in. */
    public static void hideBottomUI(View decorView) {
        // The LAYOUT flags lay content out as if the bars were gone, so it does not shift when
        // they appear. With IMMERSIVE_STICKY a swipe shows the bars only for a moment.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isInternetAvaiable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports only whether the active network is connected, not whether a server can be
        // reached. A missing ConnectivityManager counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            // Any lookup failure gives "" instead of an exception.
            return "";
        }
    }

    /** The first IPv4 address of an interface that is up and not loopback, or "". */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Interfaces are taken in the order the system lists them. The first one that is
                // up, is not loopback and has an IPv4 address wins, so an IPv6 address is never
                // returned.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //==================== storage

    /**
     * Space of the removable SD card, or all slots null without one. Slots: [0] total bytes,
     * [1] free bytes, [2] used percent (Integer), [3] total text, [4] free text, [5] used text,
     * [6] used bytes.
     */
    public static Object[] readSDCard(Context context) {
        // StorageUtils finds the removable card. Without one the caller gets seven nulls and must
        // check each slot before unboxing it.
        StorageBean bean = StorageUtils.getStorageSdBean(context);
        if (bean == null) {
            return new Object[7];
        }
        return readSpace(bean.getPath());
    }

    /** Space of the primary external storage; all slots null when it is not mounted. */
    public static Object[] readSDCard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new Object[7];
        }
        return readSpace(Environment.getExternalStorageDirectory().getPath());
    }

    /** Space of the internal data partition. */
    public static Object[] readSystem() {
        return readSpace(Environment.getDataDirectory().getPath());
    }

    private static Object[] readSpace(String path) {
        Object[] objs = new Object[7];
        try {
            // StatFs throws on a path it cannot read. Every slot then stays null, because nothing
            // is stored until all the figures are known.
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSizeLong();
            long total = sf.getBlockCountLong() * blockSize;
            // Free counts only the blocks available to apps, so used also includes the blocks kept
            // back for the system.
            long free = sf.getAvailableBlocksLong() * blockSize;
            long used = total - free;
            objs[0] = total;
            objs[1] = free;
            // The percent uses long arithmetic and truncates: 48 GB used of 64 GB gives 75, and
            // 99.9 % shows as 99. A zero total gives 0 instead of a division by zero.
            objs[2] = total > 0 ? (int) (used * 100 / total) : 0;
            objs[3] = getSpaceText(total);
            objs[4] = getSpaceText(free);
            objs[5] = getSpaceText(used);
            objs[6] = used;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objs;
    }

    private static String getSpaceText(long bytes) {
        // Uses 1024³ bytes per GB, so 1073741824 bytes give "1.00GB".
        return String.format(Locale.ENGLISH, "%.2fGB", bytes / 1024f / 1024f / 1024f);
    }

    //==================== files

    /** Copies the folder src with everything in it to dst; false if src is missing or a copy fails. */
    public static boolean copyDirectiory(String src, String dst) {
        File srcDir = new File(src);
        // A missing source or a plain file gives false before anything is created at dst.
        if (!srcDir.isDirectory()) {
            return false;
        }
        try {
            // A failure part way through leaves at dst whatever was already copied.
            copyFile(srcDir, new File(dst));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing dst folder is reused, so the copy merges into it, and writeStream
            // overwrites files of the same name.
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("cannot create " + dst);
            }
            // list returns null when the folder cannot be read, and the folder is then made empty
            // at dst instead of failing.
            String[] names = src.list();
            if (names != null) {
                for (String name : names) {
                    copyFile(new File(src, name), new File(dst, name));
                }
            }
            return;
        }
        // writeStream closes the output, and the input is closed here even when the write throws.
        InputStream in = new FileInputStream(src);
        try {
            writeStream(in, dst);
        } finally {
            in.close();
        }
    }

    /** Renames src to dst, or copies and then deletes src when a rename is not possible. */
    public static boolean moveDirectory(String src, String dst) {
        File srcDir = new File(src);
        File dstDir = new File(dst);
        // The parent is made first so the rename has a folder to land in.
        if (dstDir.getParentFile() != null) {
            dstDir.getParentFile().mkdirs();
        }
        // A rename is tried only when dst does not exist. File.renameTo fails between file
        // systems, such as internal storage and a removable card, and then the copy runs instead,
        // merging into any existing dst.
        if (!dstDir.exists() && srcDir.renameTo(dstDir)) {
            return true;
        }
        if (copyDirectiory(src, dst)) {
            // src is deleted only after the whole copy succeeded; a failed copy keeps src and
            // returns false.
            ZipUtil.delFolder(src);
            return true;
        }
        return false;
    }

    /** Zips the contents of folder into zipPath; entry names are relative to the folder. */
    public static void startZipFolder(String folder, String zipPath) throws Exception {
        ZipOperate.startZipFolder(folder, zipPath);
    }

    /** Writes the stream to dir/name and closes it. */
    public static void saveDownLoadZipFile(InputStream in, File dir, String name) throws IOException {
        if (!dir.exists()) {
            // The mkdirs result is not checked; a folder that cannot be made shows up as an
            // IOException from the write.
            dir.mkdirs();
        }
        try {
            writeStream(in, new File(dir, name));
        } finally {
            // The caller's stream is closed here even when the write fails.
            in.close();
        }
    }

    private static void writeStream(InputStream in, File file) throws IOException {
        // An existing file is cut to zero and overwritten. The data is copied in 8 KB chunks until
        // read returns -1, and the input is left open for the caller to close.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /** Writes the bitmap to file as a JPEG; the bitmap stays the caller's. */
    public static void saveCroppedImage(Context context, Bitmap bitmap, File file) {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 keeps the most detail JPEG allows, but transparency is lost because JPEG
            // has no alpha. Failures are only printed, so the caller cannot tell whether the file
            // was written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file (multipart field "file", with the token) and returns the reply as a
     * JSONObject, {data:{src:<url of the uploaded file>}}.
     */
    public static Object startUploadFile(Context context, String filePath) throws Exception {
        // AppUtil opens the connection, and both timeouts are 30 s, so a stalled upload ends in an
        // exception after that.
        HttpURLConnection con = AppUtil.openConnection(UPLOAD_FILE_URL);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        Map<String, String> fields = new HashMap<String, String>();
        // The token must be set, for example by logging in, before this call.
        fields.put("access_token", HKEPEbookApp.token);
        Map<String, File> files = new HashMap<String, File>();
        files.put("file", new File(filePath));
        // FileTransfers sends the fields and files maps as the multipart body and returns the
        // reply text.
        String response = FileTransfers.uploadFile(con, fields, files);
        LogUtil.e(TAG, "startUploadFile " + filePath + " --" + response);
        // A reply that is not a JSON object throws JSONException to the caller.
        return new JSONObject(response);
    }
}
