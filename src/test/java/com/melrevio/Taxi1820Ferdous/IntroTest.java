/*
 * Tests the intro pages shown on the first run. CabStart opens LoginActivity, which opens
 * FirstTimeActivity until the isfirsttime setting marks the intro as seen. Paging is checked at
 * both ends, and either finishing from the last of five pages or closing marks the intro as seen.
 * After that, lowClick on the login screen opens the intro again on its fifth page.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends AppTest {

    /**
     * Follows the first-run path up to the point where LoginActivity starts the intro, then builds
     * the intro on its own, without that intent.
     */
    private FirstTimeActivity openIntroOnFirstRun() {
        CabStart start = Robolectric.buildActivity(CabStart.class).setup().get();
        Intent opened = shadowOf(start).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        assertEquals(FirstTimeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
    }

    private String title(FirstTimeActivity intro) {
        return ((TextView) intro.findViewById(R.id.titleT)).getText().toString();
    }

    @Test
    public void pagesGoForwardAndBackAndTheLastOneStoresTheIntroAsSeen() {
        FirstTimeActivity intro = openIntroOnFirstRun();
        String first = title(intro);
        // On the first page, back leaves the title unchanged.
        intro.findViewById(R.id.prvB).performClick();
        assertEquals("back on the first page stays there", first, title(intro));
        intro.nextClick(null);
        assertNotEquals(first, title(intro));
        intro.prvClick(null);
        assertEquals(first, title(intro));
        // Four more forward steps reach page 5, which stays open; the next step finishes it.
        for (int page = 1; page < 5; page++)
            intro.nextClick(null);
        assertFalse(intro.isFinishing());
        intro.nextClick(null);
        assertTrue(intro.isFinishing());
        assertTrue(DataService.settings.contains("isfirsttime"));
    }

    @Test
    public void closeStoresTheIntroAsSeenAndASecondStartOpensOnThePolicyPage() {
        FirstTimeActivity intro = openIntroOnFirstRun();
        String first = title(intro);
        intro.findViewById(R.id.closeB).performClick();
        assertTrue(intro.isFinishing());

        // With the flag now stored, a new login screen starts nothing by itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("no intro once seen", null, shadowOf(login).getNextStartedActivity());
        login.lowClick(null);
        assertEquals(FirstTimeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        FirstTimeActivity again = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        assertNotEquals(first, title(again));
        for (int page = 5; page > 1; page--)
            again.prvClick(null);
        assertEquals("four pages back from page 5 is page 1", first, title(again));
    }
}
