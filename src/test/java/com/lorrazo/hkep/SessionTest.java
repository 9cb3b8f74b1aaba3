/*
 * Covers single sign-on, the token check on resume, logging out, the info menus and the log
 * uploads, each test against a new StandInServer whose base URL is put into AppUtil.SERVER_BASE.
 * The setup registers lifecycle callbacks that record the simple name of every created activity in
 * route, so the SSO tests can assert the exact chain of screens. Tests clear route after a login
 * so they look only at what follows. Helpers poll Robolectric's shadows in 50 ms steps through
 * AppRunner.idle for dialogs, popup lists and started activities, and requests counts the server's
 * logged requests by path. Two tests swap in a local HttpServer, held in broken, that gives every
 * request the same answer.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorrazo.hkep.server.StandInServer;
import com.model.LogControler;
import com.model.OperationLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.util.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

/** SSO, the session check, log out, the info menus and the logs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SessionTest {

    private StandInServer server;
    /**
     * Set only by answerEveryRequestWith and null otherwise, which is why the teardown checks it
     * before stopping it.
     */
    private HttpServer broken;
    /** Simple names of the activities created, in order. */
    private final List<String> route = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        HKEPEbookApp.resetUserInfo();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        // Only onActivityCreated records anything; the other callbacks stay empty because only the
        // order in which screens are created matters to route.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { route.add(a.getClass().getSimpleName()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        if (broken != null) broken.stop(0);
    }

    /**
     * The token travels as the access_token query parameter of a VIEW intent given to the launch
     * screen, which is how every SSO test starts the app.
     */
    private static Activity ssoLaunch(String token) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/?access_token=" + token));
        return AppRunner.launch(LaunchPageActivity.class, intent);
    }

    /** Waits up to 5 s for a showing dialog that holds the view id (a loading dialog may come later). */
    private static Dialog dialogWith(int id) {
        // 100 rounds of 50 ms give the 5 s limit. The shown dialogs are walked from the newest
        // back, so a later showing dialog with the same view id wins over an older one.
        for (int t = 0; t < 100; t++) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
            }
            AppRunner.idle(50);
        }
        // Failing with an AssertionError rather than returning null puts the missing view id in
        // the test failure.
        throw new AssertionError("no dialog showing with " + id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialogWith(id).findViewById(id)).getText().toString();
    }

    /** Picks an item of the info popup the screen just opened. */
    private static void pickPopupItem(int position) {
        // Reads Robolectric's record of the latest popup window, so this must be called right
        // after the click that opened the popup.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        // A fresh row view built by the adapter is passed as the clicked view, so the click does
        // not depend on the popup's list having laid out its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Matches by endsWith on each logged request, so a request logged with a query string after
     * the path is not counted.
     */
    private int requests(String path) {
        int n = 0;
        for (String r : server.getRequests()) {
            if (r.endsWith(path)) n++;
        }
        return n;
    }

    @Test
    public void ssoWithoutASessionLogsInOnTheLoginScreen() {
        String sso = server.login("teacher1");
        // With no session stored, one SSO launch must pass through the login screen and end on
        // home.
        assertEquals(HomePageActivity.class, ssoLaunch(sso).getClass());
        assertEquals(Arrays.asList("LaunchPageActivity", "StartupActivity", "HomePageActivity"), route);
        assertEquals("Teacher1", HKEPEbookApp.getUserItem().memberCode);
        assertEquals("Teacher1", server.memberOfToken(HKEPEbookApp.token));
        // The app ends up with a token of its own for Teacher1: the server maps it to the same
        // member, yet it differs from the SSO token in the link.
        assertNotEquals(sso, HKEPEbookApp.token);
    }

    @Test
    public void ssoOfTheMemberLoggedInGoesStraightHome() {
        AppRunner.login("student1", "student1pw");
        String token = HKEPEbookApp.token;
        route.clear();
        // Student1 is already logged in and the link is for the same member, so StartupActivity is
        // skipped and the existing token is kept unchanged.
        assertEquals(HomePageActivity.class, ssoLaunch(server.login("student1")).getClass());
        assertEquals(Arrays.asList("LaunchPageActivity", "HomePageActivity"), route);
        assertEquals(token, HKEPEbookApp.token);
    }

    @Test
    public void ssoOfAnotherMemberGoesToTheLoginScreen() {
        AppRunner.login("student1", "student1pw");
        route.clear();
        // A link for a different member than the one logged in goes through the login screen, and
        // the user afterwards is Student2.
        assertEquals(HomePageActivity.class, ssoLaunch(server.login("student2")).getClass());
        assertEquals(Arrays.asList("LaunchPageActivity", "StartupActivity", "HomePageActivity"), route);
        assertEquals("Student2", HKEPEbookApp.getUserItem().memberCode);
    }

    @Test
    public void anExpiredTokenOnResumingHomeAsksToLogInAgain() {
        Activity home = AppRunner.login("student1", "student1pw");
        // Logging in first shows the system message dialog; closing it keeps it from being taken
        // for the token dialog found next.
        dialogWith(R.id.view_close).findViewById(R.id.view_close).performClick(); // the system message
        server.revokeToken(HKEPEbookApp.token);
        // The token is revoked on the server first; pausing and resuming home then runs the
        // session check, which must find the token no longer valid.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(home.getString(R.string.invalid_token), dialogText(R.id.textview_content));
        dialogWith(R.id.textview_confirm).findViewById(R.id.textview_confirm).performClick();
        // Confirming the invalid-token dialog leads to the login screen, started with the logout
        // extra set to true.
        Activity screen = AppRunner.follow(home, 2000);
        assertEquals(StartupActivity.class, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("logout", false));
    }

    @Test
    public void logOutFromHome() {
        Activity home = AppRunner.login("teacher1", "teacher1pw");
        String token = HKEPEbookApp.token;
        home.findViewById(R.id.group_logout).performClick();
        Activity screen = AppRunner.follow(home, 3000);
        assertEquals(StartupActivity.class, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("logout", false));
        // Logging out must revoke the token the app held on the server.
        assertTrue(server.getRevokedTokens().contains(token));
        assertEquals("teacher1", ((EditText) screen.findViewById(R.id.edittext_username)).getText().toString());
        // The only accesstoken request is the first login, so the login form came back without
        // logging in again on its own.
        assertEquals(1, requests("/auth/accesstoken")); // no automatic login

        // the form kept the user: the password alone logs in again
        ((EditText) screen.findViewById(R.id.edittext_password)).setText("teacher1pw");
        screen.findViewById(R.id.button_login).performClick();
        assertEquals(HomePageActivity.class, AppRunner.follow(screen, 5000).getClass());
        // the logout entry went up at once, or, when the logout was served first (n301), with the next upload
        List<String> codes = new ArrayList<String>();
        for (JsonObject op : server.getOperationLogs()) {
            assertEquals("Teacher1", op.get("membercode").getAsString());
            codes.add(op.get("operationcode").getAsString());
        }
        // Whether the logout entry went up at once or with the next upload, the server must end
        // with login, logout, login in that order, all for Teacher1.
        assertEquals(Arrays.asList("ebooklogin", "ebooklogout", "ebooklogin"), codes);
    }

    @Test
    public void theLoginScreensInfoMenuOpensAPdfAndChecksTheVersion() {
        // A plain launch with no session shows the login screen, whose info button opens a popup:
        // item 0 opens a PDF and item 1 shows the version.
        Activity screen = AppRunner.launch(LaunchPageActivity.class, null);
        screen.findViewById(R.id.button_notify).performClick();
        pickPopupItem(0);
        Intent viewer = null;
        // The viewer may be started only after background work, so the started-activity queue is
        // polled in 50 ms steps for up to 5 s; if nothing arrives, getType fails on null.
        for (int t = 0; t < 100 && viewer == null; t++) {
            AppRunner.idle(50);
            viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/about_iReader_c.pdf"));
        screen.findViewById(R.id.button_notify).performClick();
        pickPopupItem(1);
        assertTrue(dialogText(R.id.tv_msg).startsWith("Version: 1.0.0"));
    }

    @Test
    public void homeShowsTheSystemMessageAndChecksTheVersion() {
        Activity home = AppRunner.login("student2", "student2pw");
        // After a login, home shows the system message dialog before anything else, and it is
        // closed before the info menu is used.
        assertTrue(dialogText(R.id.textview_content).contains("歡迎使用電子書"));
        dialogWith(R.id.view_close).findViewById(R.id.view_close).performClick();
        home.findViewById(R.id.group_notify).performClick();
        pickPopupItem(1);
        assertTrue(dialogText(R.id.tv_msg).startsWith("Version: 1.0.0"));
    }

    @Test
    public void theOperationAndErrorLogsReachTheServer() throws Exception {
        Activity home = AppRunner.login("student1", "student1pw");
        // the entry the app logged while logging in (the classroom server is not running here)
        String made = LogControler.getInstance().getLogMsg();
        // The message LogControler made at login must carry the member code between bars; the same
        // text is looked for inside the uploaded zip further down.
        assertTrue(made, made.contains("|Student1|"));

        JsonObject op = server.getOperationLogs().get(server.getOperationLogs().size() - 1);
        assertEquals("ebooklogin", op.get("operationcode").getAsString());
        assertEquals("Student1", op.get("membercode").getAsString());
        // After login the device's pending operation list is empty, while the server's latest
        // operation entry is the Student1 login.
        assertEquals(0, new OperationLog(home).getLogList(home).length());
        StandInServer.ErrorLogUpload upload = server.getErrorLogs().get(server.getErrorLogs().size() - 1);
        assertEquals("Student1", upload.membercode);
        assertEquals("LogAndroid.zip", upload.fileName);
        // The error log goes up as a zip named LogAndroid.zip whose unzipped text must contain the
        // login message made on the device.
        assertTrue(unzip(upload.zip).contains(made));
    }

    @Test
    public void aServerThatAnswers500ShowsTheUnknownErrorAndStays() throws Exception {
        // Every request gets a 500 with an HTML body; the login must stay on StartupActivity and
        // show unknown_error rather than crash.
        answerEveryRequestWith(500, "<html><body>Internal Server Error</body></html>");
        Activity screen = AppRunner.login("student1", "student1pw");
        assertEquals(StartupActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.unknown_error), dialogText(R.id.textview_content));
    }

    @Test
    public void aServerThatAnswersGarbageShowsTheUnknownErrorAndStays() throws Exception {
        // A 200 whose body is HTML, not the reply the app parses, must also end in unknown_error
        // on the login screen.
        answerEveryRequestWith(200, "<html><body>It works!</body></html>");
        Activity screen = AppRunner.login("student1", "student1pw");
        assertEquals(StartupActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.unknown_error), dialogText(R.id.textview_content));
    }

    /** Points the app at a broken server that answers every request the same way. */
    private void answerEveryRequestWith(final int status, String body) throws Exception {
        // The body is encoded once, so the length declared in sendResponseHeaders equals the bytes
        // written.
        final byte[] bytes = body.getBytes("UTF-8");
        // Port 0 lets the system choose a free loopback port, read back through getAddress when
        // SERVER_BASE is built below; a backlog of 0 means the system default.
        broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every path, so login and every later call get the same reply.
        broken.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        broken.start();
        // Overwrites the URL set in the setup: the StandInServer keeps running but receives no
        // requests.
        AppUtil.SERVER_BASE = "http://127.0.0.1:" + broken.getAddress().getPort();
    }

    /**
     * Joins the bytes of every entry and decodes them as UTF-8. With one entry this is just its
     * text, and an empty archive gives an empty string.
     */
    private static String unzip(byte[] zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            // read returns -1 at the end of each entry, which ends the inner loop before
            // getNextEntry moves to the next one.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
