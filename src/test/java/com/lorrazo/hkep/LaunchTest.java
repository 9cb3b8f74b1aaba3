/*
 * Launches the entry screen with no intent and checks that the screen left in front is
 * StartupActivity with both the username and password fields showing, on a landscape 1280x800 dp
 * configuration.
 */
package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LaunchTest {

    @Test
    public void launcherEndsOnTheLoginForm() {
        // Passing null instead of an intent is a plain launcher start, unlike the SSO launches in
        // SessionTest, which pass a VIEW intent carrying a token.
        Activity screen = AppRunner.launch(LaunchPageActivity.class, null);
        assertEquals(StartupActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.edittext_username).isShown());
        assertTrue(screen.findViewById(R.id.edittext_password).isShown());
    }
}
