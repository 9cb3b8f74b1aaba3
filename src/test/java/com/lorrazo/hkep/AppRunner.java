/*
 * Drives app screens under Robolectric for the tests. grant sets up permissions, and launch builds
 * an activity and hands it to follow. follow keeps running the main looper, answering permission
 * requests and building each activity the app starts, until no new one comes for the given time.
 * freshProcess must run in each test's @Before to reset the app's statics, so every test starts as
 * if in a new process. ANSWERED and sLastApp are the state kept from call to call.
 */
package com.lorrazo.hkep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.model.Configs;
import com.model.DataLoader;
import com.model.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the start and the job tests: grants what a user grants in the system
 * settings, launches activities and starts each activity the app asks for, as Android would.
 */
public class AppRunner {

    /**
     * checkSelfPermission reports everything in this list as granted, and any other permission the
     * app asks for is answered as denied.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.VIBRATE", "android.permission.CAMERA", "android.permission.BLUETOOTH",
            "android.permission.RECORD_AUDIO"};

    public static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(PERMISSIONS);
        // Overlay checks also pass, as if the user had allowed drawing over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Launches the activity with the intent, then follows every activity the app starts. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        // Permissions are granted before onCreate runs, so the activity's first checks already see
        // them.
        grant();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        } else {
            // A given intent keeps its extras, and only its target is set to cls.
            intent.setClass(RuntimeEnvironment.getApplication(), cls);
        }
        // setup takes the activity through creation to resumed and visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        return follow(activity, 3000);
    }

    /** From the app's start, logs in on the login screen and follows the app to the screen it opens. */
    public static Activity login(String user, String password) {
        // The launch must end on a screen that holds the login fields, or findViewById gives null.
        Activity screen = launch(LaunchPageActivity.class, null);
        ((EditText) screen.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) screen.findViewById(R.id.edittext_password)).setText(password);
        screen.findViewById(R.id.button_login).performClick();
        // Waits longer than launch because the login goes to the server first.
        return follow(screen, 5000);
    }

    /** The app of the test before in this JVM, whose process ends when the next test starts. */
    private static HKEPEbookApp sLastApp;

    /**
     * Ends the earlier test's app (its signal lamp thread would check the next test's server) and
     * clears what the app keeps in statics, as a new process starts without it: each test starts
     * the app again in the same JVM. Call it in @Before, before the stand-in server starts.
     */
    public static void freshProcess() {
        Thread lamp = sLastApp == null ? null : sLastApp.signalLampUtil.signalLampThread;
        if (lamp != null) {
            // woken from its sleep, the thread's last check finds no stand-in server
            sLastApp.signalLampUtil.stopSignalLampThread();
            // The interrupt wakes the thread from its sleep. join waits at most 5 s, and the test
            // goes on even if the thread has not ended.
            lamp.interrupt();
            try {
                lamp.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Kept for the next call; the clearing below makes the singletons build again for this
        // run's app.
        sLastApp = HKEPEbookApp.HKEPEbookAppInstance;
        ReflectionHelpers.setStaticField(MessageManager.class, "manager", null);
        DataLoader.mDataLoader = null;
        ReflectionHelpers.setStaticField(CacheHandler.class, "mCacheHandler", null);
        ReflectionHelpers.setStaticField(CacheHandler.class, "sdDir", null);
        ReflectionHelpers.setStaticField(CacheHandler.class, "sdState", 0);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Configs.signalLamp = 0;
        HKEPEbookApp.netStuts = null;
        ReflectionHelpers.setStaticField(InteractionControler.class, "controler", null);
        // The rebuilt controller gets the current app's handler, so its messages reach this run's
        // app.
        InteractionControler.getInstance().setHandlerListenner(HKEPEbookApp.HKEPEbookAppInstance.mHandler, true);
    }

    /** Runs the main looper and background work for up to ms, starting each activity the app asks for. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current, long ms) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The deadline restarts after every started activity, so follow ends ms after the app last
        // started one. With 3000 ms and no starts, it makes at most about 300 turns.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            answerPermissionRequest(current);
            Intent next = shadowApp.getNextStartedActivity();
            // getNextStartedActivity takes the intent off the queue, so an implicit intent with no
            // component is dropped. Earlier activities are left as they are, and only the newest
            // is returned.
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
                    current = controller.setup().get();
                    end = System.currentTimeMillis() + ms;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            idle(50);
        }
        return current;
    }

    /** Answers the runtime permission dialog as a user who granted what the settings allow. */
    private static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow keeps returning the last request until a new one comes, so each request
        // object is answered once. Identity, not equals, tells requests apart.
        if (request == null || ANSWERED.contains(request)) {
            return;
        }
        ANSWERED.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // checkSelfPermission gives PERMISSION_GRANTED for what grant gave and
            // PERMISSION_DENIED for anything else.
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * It is static and freshProcess does not clear it, so it holds every request answered in this
     * JVM.
     */
    private static final Set<ShadowActivity.PermissionsRequest> ANSWERED =
            Collections.newSetFromMap(new IdentityHashMap<ShadowActivity.PermissionsRequest, Boolean>());

    /** Advances the app's clock and real time a little, running what the main looper holds. */
    public static void idle(long ms) {
        // idleFor moves the looper clock by ms and runs whatever falls due. The sleep of ms / 5
        // (10 ms for 50) gives background threads real time, so the app's clock runs at most five
        // times faster than the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(ms / 5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The message of the app's latest dialog (its textview_content). */
    public static String dialogText() {
        // A dialog holding textview_content must have been shown, or this throws
        // NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_content)).getText().toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that is not yet laid out has zero size; 1280 × 800 matches the tests' screen
        // qualifiers.
        int w = root.getWidth() > 0 ? root.getWidth() : 1280;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The file goes under target in the working folder, which must already exist.
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
