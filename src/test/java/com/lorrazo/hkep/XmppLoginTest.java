/*
 * Starts the HTTP server and the XMPP server, points the app at both, logs in through the login
 * screen, and then checks the shared XMPP connection that XmppConnectionUtils holds; the finally
 * block undoes every static setting so later tests start from the app's own values.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorrazo.hkep.server.StandInServer;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.util.AppUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Logging in on the login screen also logs the member in to the classroom's XMPP server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class XmppLoginTest {

    @Test
    public void loginAlsoLogsInToTheClassroomServer() throws Exception {
        StandInServer server = StandInServer.start();
        XmppStandIn xmpp = XmppStandIn.start();
        try {
            AppUtil.SERVER_BASE = server.baseUrl();
            // Accounts are registered before the login so that the XMPP server already knows the
            // member the app signs in as.
            xmpp.registerMembers();
            Activity screen = AppRunner.login("teacher1", "teacher1pw");
            assertEquals(HomePageActivity.class, screen.getClass());
            XMPPConnection connection = XmppConnectionUtils.getConnection();
            assertTrue(connection.isAuthenticated());
            // The expected address is the lowercased member code at the server's domain, with HKEP
            // as the resource.
            assertEquals("teacher1@" + XmppStandIn.DOMAIN + "/HKEP", connection.getUser());
        } finally {
            // Cleanup runs even when an assertion fails, and xmpp.stop also closes the app's
            // connection and restores its host and port.
            AppUtil.SERVER_BASE = null;
            xmpp.stop();
            server.stop();
        }
    }
}
