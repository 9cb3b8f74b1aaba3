package com.lorrazo.hkep;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android would and shows the screen it reaches.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = AppRunner.launch(LaunchPageActivity.class, null);
        System.out.println("Reached screen: " + screen.getClass().getSimpleName());
        System.out.println("Screenshot: " + AppRunner.screenshot(screen, "start").getAbsolutePath());
    }
}
