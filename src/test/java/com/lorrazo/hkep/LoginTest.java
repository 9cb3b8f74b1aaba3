/*
 * Drives the login form against a new StandInServer for each test. The setup resets the process
 * and the stored user, then points AppUtil.SERVER_BASE at the server. Each test logs in through
 * AppRunner.login and checks three things: which screen is in front, the member and book data left
 * in HKEPEbookApp and DataLoader, and what the server received. The teardown clears SERVER_BASE
 * and stops the server, so no test reuses another's server.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Both resets run before each test, so a member or shelf from an earlier test cannot leak
        // into the memberCode and book-count checks.
        AppRunner.freshProcess();
        HKEPEbookApp.resetUserInfo();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    @Test
    public void loginOpensTheShelfOfThatMember() {
        Activity screen = AppRunner.login("student3", "student3pw");
        assertEquals(HomePageActivity.class, screen.getClass());
        // The username is typed in lower case, but the member code checked is the server's
        // capitalised one, so this proves the user came from the server's reply.
        assertEquals("Student3", HKEPEbookApp.getUserItem().memberCode);
        assertEquals(3, DataLoader.getInstance().getEBookList().size());
    }

    @Test
    public void anEmptyPasswordIsRefusedOnTheScreenAndNothingIsSent() {
        Activity screen = AppRunner.login("student3", "");
        assertEquals(StartupActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.login_input_empty),
                ((TextView) screen.findViewById(R.id.textview_login_message)).getText().toString());
        // The request log printing as [] shows the empty password was caught on the device before
        // any HTTP call was made.
        assertEquals("[]", server.getRequests().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServerMessageAndStays() {
        Activity screen = AppRunner.login("student3", "wrong");
        assertEquals(StartupActivity.class, screen.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用戶名稱或密碼不正確",
                ((TextView) dialog.findViewById(R.id.textview_content)).getText().toString());
        // After a refused login the typed username is still in the form, so the user only has to
        // retype the password.
        assertEquals("student3", ((EditText) screen.findViewById(R.id.edittext_username)).getText().toString());
    }
}
