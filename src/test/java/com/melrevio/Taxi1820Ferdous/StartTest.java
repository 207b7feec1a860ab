/*
 * Checks what CabStart does when it is launched and how it hands over to LoginActivity. It covers
 * setting up the settings and fonts, sending a single home-screen shortcut broadcast, starting
 * location, opening the login for a result, closing when the login is left with back, and falling
 * back to the second server. Activities are built with Robolectric, and queued intents and
 * broadcasts are read from the shadows.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private long shortcutBroadcasts() {
        // Counts the shortcut-install broadcasts the application has sent during the current test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void launcherSetsUpAndOpensLoginForAResult() {
        CabStart start = Robolectric.buildActivity(CabStart.class).setup().get();

        assertNotNull(DataService.settings);
        assertNotNull(DataService.Titr);
        assertNotNull(DataService.Yekan);
        // The shAdded flag is what makes a later start skip the shortcut, as shortcutIsAddedOnce
        // checks.
        assertTrue(DataService.settings.getBoolean("shAdded", false));
        assertEquals(1, shortcutBroadcasts());
        assertTrue(DataService.locating);
        ShadowActivity.IntentForResult login = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Request code 1 is the request that backOnTheLoginScreenClosesTheApp answers.
        assertEquals(1, login.requestCode);
    }

    @Test
    public void shortcutIsAddedOnce() {
        Robolectric.buildActivity(CabStart.class).setup();
        // The second start in the same test finds shAdded already set, so the count stays at 1.
        Robolectric.buildActivity(CabStart.class).setup();
        assertEquals(1, shortcutBroadcasts());
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() {
        ActivityController<CabStart> start = Robolectric.buildActivity(CabStart.class).setup();
        ShadowActivity.IntentForResult opened = shadowOf(start.get()).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();

        // Back finishes the login. Result code 0, a cancel, is then handed to CabStart, which is
        // only checked as finishing after it has been paused and resumed.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        shadowOf(start.get()).receiveResult(opened.intent, 0, new Intent());
        start.pause().resume();
        assertTrue(start.get().isFinishing());
    }

    private LoginActivity autoLoginWithServers(String ip1, String ip2) {
        // The server addresses and credentials are stored before CabStart is built, so both
        // CabStart and the login read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("ip1", ip1).putString("ip2", ip2).putBoolean("isfirsttime", false)
                .putString("m", MOBILE).putString("p", PASSWORD).apply();
        CabStart start = Robolectric.buildActivity(CabStart.class).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theSecondServerAnswersWhenTheFirstDoesNotAndNeitherIsAServerError() {
        // Port 1 on localhost is expected to refuse the connection, so a successful login has to
        // come from ip2.
        LoginActivity login = autoLoginWithServers("localhost:1", "localhost");
        waitFor(login::isFinishing);
        assertTrue(DataService.loggedIn);

        // loggedIn is reset so the second run cannot pass on the first run's login.
        DataService.loggedIn = false;
        // With ip2 empty no other server is tried. The alert is the full server-error message and
        // the login stays open.
        LoginActivity unreachable = autoLoginWithServers("localhost:1", "");
        waitFor(() -> shownAlert() != null);
        assertEquals(unreachable.getString(R.string.serverErrFullCall), alertText(shownAlert()));
        assertFalse(unreachable.isFinishing());
    }
}
