/*
 * Runs the app start once under Robolectric. The test server's address becomes the app's server
 * before the launch. Without the login property, the screen reached is printed along with a
 * screenshot. With it, the test also starts the XMPP server, registers members, logs in and prints
 * whether the classroom connection is up, and it stops the XMPP server in finally.
 */
package com.lorrazo.hkep;

import android.app.Activity;

import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android would and shows the screen it reaches.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stand-in member API server; with -Dlogin=user:password it also starts the
 * classroom's XMPP stand-in (members registered) and logs in on the login screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        String login = System.getProperty("login");
        if (login == null) {
            show(AppRunner.launch(LaunchPageActivity.class, null));
            return;
        }
        XmppStandIn xmpp = XmppStandIn.start();
        try {
            xmpp.registerMembers();
            // The property is split at the first colon only, so "t1:a:b" logs in t1 with password
            // "a:b", and a value with no colon throws.
            show(AppRunner.login(login.split(":", 2)[0], login.split(":", 2)[1]));
            System.out.println("Classroom connection: " + (XmppConnectionUtils.unOnlice()
                    ? "up, as " + XmppConnectionUtils.getConnection().getUser() : "down"));
        } finally {
            xmpp.stop();
        }
    }

    private static void show(Activity screen) throws Exception {
        System.out.println("Reached screen: " + screen.getClass().getSimpleName());
        System.out.println("Screenshot: " + AppRunner.screenshot(screen, "start").getAbsolutePath());
    }
}
