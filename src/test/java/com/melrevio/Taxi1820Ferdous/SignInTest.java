/*
 * Drives LoginActivity through sign-up, code verification, login, lockout and password reset
 * against the stub server, and checks which layouts show, which alert titles appear and what ends
 * up in DataService and its settings. Each test reaches the screen as the launcher does: CabStart
 * is set up, the settings are written, and the intent CabStart queued is used to build
 * LoginActivity. Accounts other than the one being typed are made with direct DataService.post
 * calls. Texted codes and passwords are read back from the stub's outbox file. Clicks that can
 * start a request wait for the progress dialog to close before anything is asserted.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-6: register, verify the mobile, log in, forgot password, through LoginActivity against stubs/. */
public class SignInTest extends AppTest {
    // dialog titles of LoginActivity, as its code writes them
    static final String NOT_VERIFIED = "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc",
            LOCKED = "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f",
            BAD_CODE = "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631",
            NO_SUCH_NUMBER = "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a",
            REFUSED = "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632";

    /** LoginActivity as CabStart opens it when the app starts; m and p are stored first unless null. */
    private static LoginActivity openLogin(String m, String p) {
        return Robolectric.buildActivity(LoginActivity.class, loginIntent(m, p)).setup().get();
    }

    /** The intent by which CabStart opens LoginActivity when the app starts, m and p stored first unless null. */
    private static Intent loginIntent(String m, String p) {
        // CabStart runs first so that DataService.settings exists to edit. The intent it started
        // is taken only after the settings are written, so the LoginActivity built from it reads
        // the new values.
        CabStart start = Robolectric.buildActivity(CabStart.class).setup().get();
        SharedPreferences.Editor edit = DataService.settings.edit().putBoolean("isfirsttime", false);
        if (m != null)
            edit.putString("m", m).putString("p", p);
        edit.apply();
        return shadowOf(start).getNextStartedActivity();
    }

    /** An account made by another phone: registered and verified with the texted code; returns its id. */
    private static int verifiedAccount(String m, String p) throws Exception {
        // Registration alone leaves the number unverified, as the unverified-login test relies on.
        // The verify post carries the code texted at registration, and its JSON reply gives the
        // new account's id.
        DataService.post("reg", "m=" + m + "&p=" + p + "&name=Other", 0);
        return new JSONObject(DataService.post("verify", "m=" + m + "&name=" + sms(m, "code"), 0)).getInt("id");
    }

    /** The last code or password the stand-in texted to m. */
    private static String sms(String m, String kind) throws Exception {
        // Outbox lines are tab separated and begin with the mobile and the kind. The text after
        // the last tab is kept, and each later match overwrites the earlier one, so two codes
        // texted to one number yield the second.
        String last = null;
        for (String line : Files.readAllLines(Paths.get("stubs/run/outbox.txt")))
            if (line.startsWith(m + "\t" + kind + "\t"))
                last = line.substring(line.lastIndexOf('\t') + 1);
        // When nothing matches, the test fails here instead of going on with null.
        assertNotNull("no " + kind + " texted to " + m, last);
        return last;
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits until the request it may have started is answered. */
    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        // A click that starts no request leaves the dialog hidden, so the condition holds on its
        // first check.
        waitFor(() -> !login.progDialog.isShowing());
    }

    private static boolean shows(LoginActivity login, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String title() {
        // The title is read from the alert currently shown, through appcompat's title id, so it
        // can be compared with the constants above.
        return ((TextView) shownAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void registerThenVerifyWithTheTextedCodeLogsIn() throws Exception {
        String m = "9330000301";
        LoginActivity login = openLogin(null, null);
        assertTrue("a first start opens on sign-up", shows(login, R.id.nameL));
        // The number is typed with a leading 0, yet the outbox lookup and the later assertions use
        // it without that 0.
        type(login, R.id.phone, "0" + m);
        type(login, R.id.pass, "pass301");
        type(login, R.id.name, "Neda New");
        click(login, R.id.signupB);
        // After sign-up the code page shows and the password row is hidden.
        assertTrue("the code page", shows(login, R.id.verifyL));
        assertFalse(shows(login, R.id.passL));

        String first = sms(m, "code");
        // On the code page this link asks, through an alert, for a new code; answering the alert
        // sends that request, which the following wait lets finish.
        click(login, R.id.loginLink);
        answerAlert(1);
        waitFor(() -> !login.progDialog.isShowing());
        String code = sms(m, "code");
        assertNotEquals("resend texts a new code", first, code);
        // The first code is tried after the resend to show that the new code replaced it.
        type(login, R.id.verify, first);
        click(login, R.id.signupB);
        assertEquals("the replaced code is refused", BAD_CODE, title());
        answerAlert(1);

        type(login, R.id.verify, code);
        click(login, R.id.signupB);
        // Success finishes the screen and fills DataService and the stored settings, with status
        // 0.
        assertTrue(login.isFinishing());
        assertTrue(DataService.loggedIn);
        assertEquals(m, DataService.Mobile);
        assertEquals("Neda New", DataService.Name);
        assertTrue(DataService.id > 0);
        assertEquals(m, DataService.settings.getString("m", ""));
        assertEquals("pass301", DataService.settings.getString("p", ""));
        assertEquals(0, DataService.settings.getInt("status", -1));
    }

    @Test
    public void storedCredentialsLogInAndFillTheAccountAndTariffs() {
        CabStart start = startLoggedIn().get();
        assertTrue(DataService.loggedIn);
        assertEquals(MOBILE, DataService.Mobile);
        assertEquals("Sara Test", DataService.Name);
        assertEquals("payurl self is the server's own pay page", "http://localhost/mc/pay/start.php", DataService.payURL);
        assertEquals("05632220000", DataService.supportCall);
        assertArrayEquals(new String[]{"Taxi", "Luxury", "Motorbike", "Van"}, DataService.carTypName);
        // The expected values are those the login reply for MOBILE puts into DataService: tariffs
        // per car type, the per-distance tiers and the zone data.
        assertEquals(15000, DataService.carTypKmPrice[0], 0);
        assertEquals(22, DataService.carTypNightStart[0]);
        assertEquals("-3:40000-6:60000-10:90000-", DataService.totalPrice[2]);
        // With the tier string -3:40000-6:60000-10:90000-, a value of 5 is expected to cost 60000,
        // the price paired with 6, the first bound that is not below 5.
        assertEquals(60000, start.calcTotalPrice(5, DataService.totalPrice[2]), 0);
        assertEquals(4, DataService.minNames.length);
        assertEquals(20000, DataService.minPrices[0], 0);
        assertEquals(58.30, DataService.zonelng2, 0);
        // static zones as the order form reads them
        assertTrue(DataService.isStaticPoints);
        assertEquals(2, start.findNear(34.1001, 58.2401));
        // getStaticPrice is expected to depend on DataService.carType, so that type is set before
        // the price is checked.
        DataService.carType = 2;
        assertEquals(350000, start.getStaticPrice(2, 1), 0);
        assertFalse("no open trip", DataService.serviceStarted);
    }

    @Test
    public void theLoginAnimationStopsWithTheScreen() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent(MOBILE, PASSWORD)).setup();
        // The pause and resume make the login screen show a second time before its
        // stored-credential login finishes it.
        login.pause().resume(); // the login shown a second time
        waitFor(login.get()::isFinishing);
        login.pause().stop().destroy();
        // After destroy, the resource the image was created from is noted and the clock is run for
        // 2100 ms; if an animation were still switching the image, that resource would differ.
        int shown = shadowOf(login.get().msgI.getDrawable()).getCreatedFromResId();
        runFor(2100);
        assertEquals(shown, shadowOf(login.get().msgI.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wrongPasswordShowsItsDialogAndRepeatedFailuresLockTheLogin() throws Exception {
        String m = "9330000303";
        verifiedAccount(m, "pass303");
        LoginActivity login = openLogin(null, null);
        click(login, R.id.loginLink);
        assertTrue("the login page", shows(login, R.id.passL) && !shows(login, R.id.nameL));
        type(login, R.id.phone, m);
        type(login, R.id.pass, "wrong303");
        // Each of the five wrong tries gets the general login-failed message. The sixth gets the
        // LOCKED title, so the lock takes hold after five failures.
        for (int i = 0; i < 5; i++) {
            click(login, R.id.signupB);
            assertEquals(login.getString(R.string.loginfail), alertText(shownAlert()));
            answerAlert(1);
        }
        click(login, R.id.signupB);
        assertEquals(LOCKED, title());
        answerAlert(1);
        // The right password is still refused while the lock holds, and no login happens.
        type(login, R.id.pass, "pass303");
        click(login, R.id.signupB);
        assertEquals("locked even with the right password", LOCKED, title());
        assertFalse(login.isFinishing());
        assertFalse(DataService.loggedIn);
    }

    @Test
    public void forgotPasswordTextsANewOneThatLogsIn() throws Exception {
        String m = "9330000304";
        verifiedAccount(m, "pass304");
        LoginActivity login = openLogin(null, null);
        click(login, R.id.loginLink);
        click(login, R.id.forgotLink);
        // The forgot page hides the password row; a successful request returns to the login page,
        // where it shows again.
        assertFalse("the forgot page asks for the mobile only", shows(login, R.id.passL));
        type(login, R.id.phone, m);
        click(login, R.id.signupB);
        assertTrue("back on the login page", shows(login, R.id.passL));

        // The reset texts a new password, of kind password in the outbox, and logging in with it
        // stores it as p.
        String password = sms(m, "password");
        type(login, R.id.pass, password);
        click(login, R.id.signupB);
        assertTrue(login.isFinishing());
        assertEquals(m, DataService.Mobile);
        assertEquals(password, DataService.settings.getString("p", ""));
    }

    @Test
    public void forgotRefusesAnUnknownNumberAndRequestsPastTheDailyLimit() throws Exception {
        LoginActivity login = openLogin(null, null);
        click(login, R.id.loginLink);
        click(login, R.id.forgotLink);
        // This number was never registered, so the reset is refused with NO_SUCH_NUMBER before the
        // daily count matters.
        type(login, R.id.phone, "9330000399");
        click(login, R.id.signupB);
        assertEquals(NO_SUCH_NUMBER, title());
        answerAlert(1);

        String m = "9330000305";
        verifiedAccount(m, "pass305");
        type(login, R.id.phone, m);
        // Each round sends a reset, lands on the login page and reopens the forgot page. Three
        // rounds succeed and the fourth request is refused, leaving the forgot page open.
        for (int i = 0; i < 3; i++) {
            click(login, R.id.signupB);
            assertTrue(shows(login, R.id.passL));
            click(login, R.id.forgotLink);
        }
        click(login, R.id.signupB);
        assertEquals("forgotPerDay is 3", REFUSED, title());
        assertFalse(shows(login, R.id.passL));
    }

    @Test
    public void anUnverifiedLoginLeadsToTheCodePageWhichVerifiesThatNumber() throws Exception {
        String m = "9330000306";
        // The account is registered but never verified, so the login that follows meets the
        // NOT_VERIFIED dialog.
        DataService.post("reg", "m=" + m + "&p=pass306&name=Other", 0); // on another phone, never verified
        LoginActivity login = openLogin(null, null);
        click(login, R.id.loginLink);
        type(login, R.id.phone, m);
        type(login, R.id.pass, "pass306");
        click(login, R.id.signupB);
        assertEquals(NOT_VERIFIED, title());
        answerAlert(1);
        assertTrue("the code page", shows(login, R.id.verifyL));

        // The code texted at registration verifies the number, finishes the screen and stores the
        // password that was typed.
        type(login, R.id.verify, sms(m, "code"));
        click(login, R.id.signupB);
        assertTrue(login.isFinishing());
        assertEquals(m, DataService.Mobile);
        assertEquals("pass306", DataService.settings.getString("p", ""));
    }

    @Test
    public void mistakesTheScreenChecksAreShownAndNotSent() {
        LoginActivity login = openLogin(null, null);
        // A five-digit mobile, a five-character password and a one-letter name are each rejected
        // on the screen. After each fix, only the next error is checked.
        type(login, R.id.phone, "91234");
        type(login, R.id.pass, "pass308");
        type(login, R.id.name, "Ali");
        click(login, R.id.signupB);
        assertTrue(shows(login, R.id.mobErr));
        type(login, R.id.phone, "9330000308");
        type(login, R.id.pass, "12345");
        click(login, R.id.signupB);
        assertTrue(shows(login, R.id.passEr) && !shows(login, R.id.mobErr));
        type(login, R.id.pass, "pass308");
        type(login, R.id.name, "A");
        click(login, R.id.signupB);
        assertTrue(shows(login, R.id.nameEr));
        // The stub's state is fetched as text; the typed mobile is absent from it, so no sign-up
        // reached the server.
        assertFalse("nothing sent", DataService.postOne("http://localhost/stub/state", "", 0).contains("9330000308"));

        type(login, R.id.name, "Ali");
        click(login, R.id.signupB);
        assertTrue(shows(login, R.id.verifyL));
        // A five-digit code is rejected on the screen with verifyEr, and no alert from the server
        // appears.
        type(login, R.id.verify, "12345");
        click(login, R.id.signupB);
        assertTrue(shows(login, R.id.verifyEr));
        assertNull(shownAlert());
    }

    @Test
    public void anOpenTripComesBackWithTheLogin() throws Exception {
        String m = "9330000307";
        int id = verifiedAccount(m, "pass307");
        // The trip is ordered and checked by direct posts, so the stub has it open with a driver
        // assigned; the driver's name is taken from the check reply.
        int svr = new JSONObject(DataService.post("svr3", "id=" + id + "&t=1&price=120000&willback=1"
                + "&fromlat=34.0235&fromlng=58.1665&fromAddress=Home&tolat=34.03&tolng=58.18&toAddress=Work", 0)).getInt("id");
        String driver = new JSONObject(DataService.post("svr3check", "id=" + id + "&svrid=" + svr, 0))
                .getJSONObject("driver").getString("Name");
        // The finally block cancels the trip even when an assertion fails.
        try {
            LoginActivity login = openLogin(m, "pass307");
            // Logging in with stored credentials restores the open trip: its id, driver, pickup,
            // destination, price and return flag all match what was posted.
            waitFor(login::isFinishing);
            assertTrue(DataService.serviceStarted);
            assertEquals(svr, DataService.svrID);
            assertEquals(driver, DataService.driverName);
            assertEquals(34.0235, DataService.fromLat, 0);
            assertEquals("Work", DataService.toAddress);
            assertEquals(120000, DataService.finalPrice, 0);
            assertTrue(DataService.willBack);
        } finally {
            DataService.post("cancel", "id=" + id + "&svr=" + svr, 0); // frees the driver
        }
    }
}
