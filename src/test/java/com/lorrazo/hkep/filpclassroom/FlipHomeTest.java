/*
 * Robolectric tests of the homepage tabs for each role. A teacher has the left panel and can move
 * between the sample, mine and shared tabs, each of which sets the tab name label. A student has
 * no left panel and no default tab, and only one fragment, a FragmentHomeShare, whose label reads
 * flipcr_tabname2. Setup and teardown reset the process, the server URL and FlipRunner, as in the
 * other tests.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipHomeTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        FlipRunner.reset();
    }

    private static String tabName(FlipClassroomHomepageActivity home) {
        return ((TextView) home.findViewById(R.id.textview_tabname)).getText().toString();
    }

    @Test
    public void teacherSwitchesBetweenSampleMineAndSharedTabs() {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.group_left_panel).getVisibility());
        assertEquals(home.getString(R.string.flipcr_tabname1), tabName(home));

        // Each tab click is followed by an idle so the fragment switch and the label update
        // finish. The add-movie button is shown on the mine tab.
        home.findViewById(R.id.group_tab_mine).performClick();
        AppRunner.idle(300);
        assertEquals(home.getString(R.string.flipcr_tabname2), tabName(home));
        assertTrue(home.findViewById(R.id.view_top_addmovie).getVisibility() == View.VISIBLE);

        home.findViewById(R.id.group_tab_share).performClick();
        AppRunner.idle(300);
        assertEquals(home.getString(R.string.flipcr_tabname3), tabName(home));

        home.findViewById(R.id.group_tab_default).performClick();
        AppRunner.idle(300);
        assertEquals(home.getString(R.string.flipcr_tabname1), tabName(home));
    }

    @Test
    public void studentSeesOnlyTheVideosSharedWithThem() {
        FlipRunner.openFirstBook("student1", "student1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        assertEquals(View.GONE, home.findViewById(R.id.group_left_panel).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.group_tab_default).getVisibility());
        // A student's fragment array has length 1. Its only entry is the share fragment, yet the
        // label shows the second tab's name.
        assertEquals(1, home.mFragment.length);
        assertTrue(home.mFragment[0] instanceof FragmentHomeShare);
        assertEquals(home.getString(R.string.flipcr_tabname2), tabName(home));
    }
}
