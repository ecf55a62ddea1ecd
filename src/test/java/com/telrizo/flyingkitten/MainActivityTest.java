/*
 * Starts MainActivity under Robolectric against a local ApiServer and checks that its group button
 * is enabled only when id 4 maps to a non-empty link. A further test checks that clicking the
 * button starts a VIEW intent for that link.
 */
package com.telrizo.flyingkitten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import api.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String LINK = "https://example.com/kittens";

    static MainActivity startAgainst(ApiServer server, long waitMillis) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls every 50 ms and stops early once the button is enabled. Each pass idles the main
        // looper so that work posted to it can run. The negative cases use 1000 ms because they
        // always wait the full time.
        for (long end = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < end && !activity.btnGoGroup.isEnabled(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        return activity;
    }

    @Test
    public void startEnablesButtonWithGroupLink() throws Exception {
        MainActivity activity = startAgainst(new ApiServer(Map.of("4", LINK)), 10000);
        assertEquals("Хочу лайки", activity.toolbar.getTitle().toString());
        assertTrue(activity.btnGoGroup.isEnabled());
    }

    @Test
    public void startKeepsButtonDisabledWithoutLink() throws Exception {
        // Id 4 is absent here, so the server returns an error instead of a link.
        assertFalse(startAgainst(new ApiServer(Map.of("5", LINK)), 1000).btnGoGroup.isEnabled());
        assertFalse(startAgainst(new ApiServer(Map.of("4", "")), 1000).btnGoGroup.isEnabled());
    }

    @Test
    public void goToGroupOpensLink() throws Exception {
        MainActivity activity = startAgainst(new ApiServer(Map.of("4", LINK)), 10000);
        activity.btnGoGroup.performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LINK, intent.getDataString());
    }
}
