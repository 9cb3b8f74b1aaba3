package com.lorrazo.hkep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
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
        assertEquals("Student3", HKEPEbookApp.getUserItem().memberCode);
        assertEquals(3, DataLoader.getInstance().getEBookList().size());
    }
}
