/*
 * Runs the ordering flow end to end against the stub server: the order form from orderForm, then
 * the reserve, search, trip, pay, rating and share screens. The trip screen polls on a background
 * thread and sleeps 8 s between polls. PacedPolls turns each such sleep into a wait on a
 * semaphore, so a test releases one permit per poll, and polled or poll wait for the count of
 * pauses and then idle the main looper to apply the replies. What the app sent is checked in the
 * stub's stored services through lastService and sent. Before each test the semaphore and counter
 * are reset, FareTest.at(12) is called and Picasso's provider is set up; afterwards the default
 * time zone is put back.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import static com.melrevio.Taxi1820Ferdous.FareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-15, 17, 23: reserve, request, the trip, its rating and payment, the pay page, the tracking link. */
@Config(shadows = TripTest.PacedPolls.class)
public class TripTest extends AppTest {

    /** The trip screen's pause between two polls of pos (8 s) waits until the test lets the next poll go. */
    @Implements(SystemClock.class)
    public static class PacedPolls extends ShadowPausedSystemClock {
        /**
         * polls starts with no permits, so every 8 s sleep blocks until the test releases one.
         * pauses counts the sleeps begun, including one still blocked.
         */
        static final Semaphore polls = new Semaphore(0);
        static final AtomicInteger pauses = new AtomicInteger();

        @Implementation
        protected static void sleep(long millis) {
            // Only a sleep of exactly 8000 ms is paced; any other sleep just advances the clock.
            if (millis == 8000) {
                pauses.incrementAndGet();
                // An interrupt does not end this wait; the thread stays blocked until a permit is
                // released.
                polls.acquireUninterruptibly();
            }
            // After the permit, the clock still moves on by the full sleep, so code that reads
            // SystemClock sees the time pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void tripSetup() {
        // The semaphore and counter are static and outlive a test; a permit left over from an
        // earlier release would otherwise let a poll through unasked.
        PacedPolls.polls.drainPermits();
        PacedPolls.pauses.set(0);
        FareTest.at(12);
        // Picasso is set up through its content provider under this authority before any screen
        // loads the driver picture.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.melrevio.Taxi1820Ferdous.com.squareup.picasso");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Waits, not running the main looper, until the trip screen has polled n times, then shows the replies. */
    static void polled(int n) {
        // A busy wait of up to 20 s of wall-clock time. The count rises on the polling thread, so
        // the main looper must not run here.
        long end = System.currentTimeMillis() + 20000;
        // The nth pause begins only after the nth poll, so once the count reaches n that poll's
        // reply is queued, and idle then delivers it.
        while (PacedPolls.pauses.get() < n)
            assertTrue("no poll", System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void poll() {
        // The count is read before the release so that exactly one more pause is awaited; for
        // example, after takeTrip the count is 1, the release lets the second poll run, and the
        // wait is for 2.
        int done = PacedPolls.pauses.get();
        PacedPolls.polls.release();
        polled(done + 1);
    }

    static boolean alertShows(String text) {
        AlertDialog alert = shownAlert();
        // The alert may have no message view. The prefix match accepts messages that carry more
        // text after the given one.
        TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
        return message != null && message.getText().toString().startsWith(text);
    }

    static void waitForAlert(String text) {
        waitFor(() -> alertShows(text));
    }

    static JSONArray stored(String what) throws Exception {
        return stubState().getJSONArray(what);
    }

    static JSONObject lastService() throws Exception {
        // The last element of the stored services array is the most recently stored service.
        return stored("services").getJSONObject(stored("services").length() - 1);
    }

    /** What the last service stored was sent, the named fields joined by spaces; "" names its status. */
    static String sent(String... fields) {
        try {
            JSONObject service = lastService();
            StringBuilder values = new StringBuilder();
            for (String field : fields)
                values.append(" ").append(field.isEmpty() ? service.getString("status") : service.getJSONObject("sent").getString(field));
            return values.substring(1);
        } catch (Exception e) {
            // Checked exceptions are wrapped so that sent can be called inside waitFor conditions.
            throw new RuntimeException(e);
        }
    }

    static SearchCar request(CabStart cab) {
        // okB raises a confirmation alert, and answering it starts the search screen, which is
        // built here from the form's queued intent.
        cab.findViewById(R.id.okB).performClick();
        answerAlert(1);
        return Robolectric.buildActivity(SearchCar.class, shadowOf(cab).getNextStartedActivity()).setup().get();
    }

    /** Requests a car on the order form; a driver takes it, the form opens the trip screen, which polls once. */
    static ServiceActivity takeTrip(ActivityController<CabStart> form) {
        SearchCar search = request(form.get());
        waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The pause and resume let the form act on the search's OK result, which it does by
        // starting the trip screen.
        form.pause().resume();
        Intent trip = shadowOf(form.get()).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), trip.getComponent().getClassName());
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class, trip).setup().get();
        // The trip screen has polled once when this returns.
        polled(1);
        return screen;
    }

    /** Cancels on the trip screen; its next poll finds the trip over and ends the polling. */
    static void cancelTrip(ServiceActivity trip) throws Exception {
        // Cancelling first needs the confirmation answered. It then finishes the screen with a
        // toast and sets the stored status to 4.
        trip.findViewById(R.id.cancelB).performClick();
        answerAlert(1);
        waitFor(trip::isFinishing);
        assertEquals("سرويس کنسل شد", ShadowToast.getTextOfLatestToast());
        assertEquals("4", sent(""));
        // The polling thread is blocked in its 8 s pause. Releasing it lets the next poll find the
        // trip over and raise the alert that is answered next; without the release, the thread
        // would stay blocked.
        PacedPolls.polls.release();
        waitForAlert("سرويس کنسل شد");
        answerAlert(1);
    }

    /** The search screen's countdown, as its timer runs it second by second, to the end. */
    static void countdown(SearchCar search) {
        // Runs the timer's runnable directly 120 times, one per second, in place of two minutes of
        // waiting.
        for (int second = 0; second < 120; second++)
            search.myRunnable.run();
    }

    static void assertAt(double lat, double lng, GeoPoint point) {
        assertEquals(lat, point.getLatitude(), 1e-6);
        assertEquals(lng, point.getLongitude(), 1e-6);
    }

    static void assertRoute(ServiceActivity trip, GeoPoint from, GeoPoint to) {
        // Only the first and last points of the drawn route are compared, so the route may bend
        // freely in between.
        List<GeoPoint> route = trip.roadOverlay.getActualPoints();
        assertAt(from.getLatitude(), from.getLongitude(), route.get(0));
        assertAt(to.getLatitude(), to.getLongitude(), route.get(route.size() - 1));
    }

    static String dialled(Activity activity) {
        // Returns the data URI of the next started intent, such as tel: followed by the number
        // dialled.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void reserveSendsTimeAndOptionAndTheFormStartsOver() throws Exception {
        CabStart cab = orderForm(1).get();
        cab.findViewById(R.id.reserveB).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(cab).getNextStartedActivityForResult();
        // 24 is the request code under which the form starts Reserve and later receives its
        // result.
        assertEquals(24, opened.requestCode);
        Reserve reserve = Robolectric.buildActivity(Reserve.class, opened.intent).setup().get();
        assertEquals("12:30", text(reserve, R.id.hourE) + ":" + text(reserve, R.id.minE));
        ((Spinner) reserve.findViewById(R.id.hourSpinner)).setSelection(8);
        ((Spinner) reserve.findViewById(R.id.minSpinner)).setSelection(1);
        reserve.findViewById(R.id.sup2).performClick();
        // The click on the option posts work to the main looper, which is run before the request
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        reserve.findViewById(R.id.endB).performClick();
        answerAlert(1);
        // The first answer confirms the request. The reply alert is the one with a visible
        // positive button, and it must not be the server-error message.
        waitFor(() -> shownAlert() != null && shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertNotEquals(reserve.getString(R.string.serverErrFull), alertText(shownAlert()));
        answerAlert(1);
        assertTrue(reserve.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reserve).getResultCode());
        assertTrue(lastService().getBoolean("reserve"));
        // The hour and minute spinner positions 8 and 1 are expected to be sent as the time 9:5,
        // together with dt and the fare.
        assertEquals("9:5 1.0 250000.0", sent("time", "dt", "price"));

        // An OK result starts the form over: it opens Choose to pick the pickup again and clears
        // fromLat to 0.
        shadowOf(cab).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Intent choose = shadowOf(cab).getNextStartedActivity();
        assertEquals(Choose.class.getName(), choose.getComponent().getClassName());
        assertEquals("picks the pickup again", 1, choose.getIntExtra("type", 0));
        assertEquals(0, DataService.fromLat, 0);
    }

    @Test
    public void aReservationAnsweredWhileAwayStillEndsTheForm() throws Exception {
        CabStart cab = orderForm(1).get();
        cab.findViewById(R.id.reserveB).performClick();
        ActivityController<Reserve> reserve = Robolectric.buildActivity(Reserve.class, shadowOf(cab).getNextStartedActivity()).setup();
        reserve.get().findViewById(R.id.endB).performClick();
        // The screen is paused before the confirmation, so the reply arrives while it is away and
        // must still finish the screen with RESULT_OK.
        reserve.pause();
        answerAlert(1);
        waitFor(reserve.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reserve.get()).getResultCode());
        assertTrue(lastService().getBoolean("reserve"));
    }

    @Test
    public void aDriverTakesTheRequestAndTheTripCanBeCancelled() throws Exception {
        ActivityController<CabStart> form = orderForm(2);
        ((EditText) form.get().findViewById(R.id.offE)).setText("1400");
        // The offer code typed in offE is sent as offcode.
        ServiceActivity trip = takeTrip(form);
        assertEquals("the nearest Luxury driver", 13, lastService().getInt("driver"));
        // The values are the car type 2, the price, the typed offer code, hurry 0 and min n.
        assertEquals("2 350000.0 1400 0 n", sent("t", "price", "offcode", "hurry", "min"));
        assertTrue(text(trip, R.id.nameT).contains("Hassan Ahmadi"));
        cancelTrip(trip);
        // Cancelling clears both serviceStarted and svrID.
        assertTrue(!DataService.serviceStarted && DataService.svrID == 0);
    }

    @Test
    public void tripFollowsTheDriverToTheEndAndTheRatingIsSent() throws Exception {
        ServiceActivity trip = takeTrip(orderForm(1));
        assertTrue(text(trip, R.id.nameT).contains("Ali Rezaei") && text(trip, R.id.nameT).contains("101"));
        assertTrue(text(trip, R.id.carT).contains("Peugeot 405  White"));
        assertEquals("12 B 345 - 52", text(trip, R.id.pelakT));
        ImageView picture = trip.findViewById(R.id.driverPic);
        waitFor(() -> { // Picasso hands its results over in batches, 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return picture.getDrawable() instanceof BitmapDrawable;
        });
        // After the first poll, the driver marker sits at the position that poll reported.
        assertAt(34.0206655, 58.168662, trip.driverM.getPosition());

        trip.findViewById(R.id.callI).performClick();
        // The call icon dials the driver, and callAjancClick dials the support number.
        assertEquals("tel:09151110001", dialled(trip));
        trip.callAjancClick(null);
        assertEquals("tel:05632221111", dialled(trip));
        trip.findViewById(R.id.shareI).performClick();
        answerAlert(1);
        Intent shared = shadowOf(trip).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The tracking link is svrID followed by idS and then idS's length; for example, svrID
        // 5001 and idS 12 give id=5001122.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost/mc/track.php?id=" + DataService.svrID
                + DataService.idS + DataService.idS.length()));

        poll(); // at the pickup: the route ran from the last position to the pickup
        assertAt(LAT, LNG, trip.driverM.getPosition());
        // Once the driver is at the pickup, the cancel button is hidden.
        assertRoute(trip, new GeoPoint(34.0206655, 58.168662), new GeoPoint(LAT, LNG));
        assertTrue(text(trip, R.id.titleT).startsWith("خودرو در راه است: "));
        assertEquals(View.GONE, trip.findViewById(R.id.cancelB).getVisibility());
        assertEquals("سوار شدن مسافر توسط راننده اعلام شد", ShadowToast.getTextOfLatestToast());

        poll(); // on board: towards the destination
        assertAt(34.0591655, 58.205662, trip.driverM.getPosition());
        assertRoute(trip, new GeoPoint(LAT, LNG), new GeoPoint(AIRPORT_LAT, AIRPORT_LNG));
        // Only one Polyline remains on the map, so each route replaces the one before it.
        assertEquals(1, trip.mapView.getOverlays().stream().filter(o -> o instanceof Polyline).count());
        assertEquals("سفر خوبی داشته باشيد", text(trip, R.id.titleT));

        PacedPolls.polls.release(); // the end
        // Once the trip has ended no further pause comes, so the test waits for the rating screen
        // to be started instead of calling poll.
        waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
        starActivity star = Robolectric.buildActivity(starActivity.class, shadowOf(trip).getNextStartedActivity()).setup().get();
        assertTrue(text(star, R.id.msgT).contains("250000"));
        ((RatingBar) star.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) star.findViewById(R.id.desE)).setText("Good driver");
        star.findViewById(R.id.endB).performClick();
        answerAlert(1);
        waitFor(star::isFinishing);
        JSONObject service = lastService();
        // After rating, the stored status is 5, with the star value 4.0 and the text that was
        // typed.
        assertEquals("5 4.0 Good driver", sent("") + " " + service.getString("star") + " " + service.getString("starDes"));
    }

    @Test
    public void tripIsPaidFromTheBalanceUntilItIsShort() throws Exception {
        ServiceActivity trip = takeTrip(orderForm(3));
        View panel = trip.findViewById(R.id.payStartL);
        EditText amount = trip.findViewById(R.id.priceE);
        trip.findViewById(R.id.payB).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // With a balance of 150,000, the button pays from the balance and the amount field is
        // filled with 150000.
        assertTrue(text(trip, R.id.balancaL).contains("150,000"));
        assertEquals("پرداخت", text(trip, R.id.paydueB));
        assertEquals("150000", amount.getText().toString());
        amount.setText("100000");
        // Paying 100000 leaves 150,000 − 100,000 = 50,000. The panel then shows that balance and
        // the amount paid, and fills in 50000.
        trip.findViewById(R.id.paydueB).performClick();
        waitForAlert("پرداختی شما برای اين سرويس ثبت شد");
        answerAlert(1);

        trip.findViewById(R.id.payB).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(text(trip, R.id.balancaL).contains("50,000") && text(trip, R.id.balancaL).contains("100,000"));
        assertEquals("50000", amount.getText().toString());
        amount.setText("60000");
        // 60000 is more than the 50,000 balance, so the payment is refused. The stub keeps paid at
        // 100000 and the balance at 50000.
        trip.findViewById(R.id.paydueB).performClick();
        waitForAlert("موجودی حساب شما برای پرداخت اين مبلغ کافی نيست");
        answerAlert(1);
        assertEquals(100000, lastService().getDouble("paid"), 0);
        assertEquals(50000, stored("accounts").getJSONObject(0).getDouble("balance"), 0);
        cancelTrip(trip);
    }

    @Test
    public void topUpOpensThePayPageWhichEndsUnpaid() throws Exception {
        ServiceActivity trip = takeTrip(orderForm(1));
        View panel = trip.findViewById(R.id.payStartL);
        trip.findViewById(R.id.payB).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The balance is short of the 250000 due, so the button offers a top-up, and the amount
        // field starts at what is due.
        assertEquals("balance short of 250000: top up", "شارژ حساب", text(trip, R.id.paydueB));
        EditText amount = trip.findViewById(R.id.priceE);
        assertEquals("what is due", "250000", amount.getText().toString());
        amount.setText("5000");
        // 5000 is below the minimum top-up of 10000, so only an alert appears and nothing is
        // started.
        trip.findViewById(R.id.paydueB).performClick();
        assertTrue(alertShows(" حداقل مبلغ شارژ 10000"));
        answerAlert(1);
        amount.setText("100000");
        trip.findViewById(R.id.paydueB).performClick();
        Intent opened = shadowOf(trip).getNextStartedActivity();
        // The pay page URL carries the amount as a double, the user's idS, t=2 and the trip id.
        String url = "http://localhost/mc/pay/start.php?p=100000.0&id=" + DataService.idS + "&t=2&svr=" + DataService.svrID;
        assertEquals(url, opened.getStringExtra("url"));

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, opened).setup().get();
        WebView web = pay.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // what the WebView would do: load the page (the billing stand-in redirects to its end), then
        // the page-finished hook hands the HTML to the page's JavaScript interface
        String page;
        try (java.io.InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page-finished hook makes the activity load a javascript: call to showHTML. The test
        // then makes that call itself through the registered interface, passing the fetched page.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
        ((PayActivity.MyJavaScriptInterface) shadow.getJavascriptInterface("HtmlViewer")).showHTML(page);
        // The page reports a failed bank transaction; after the alert is answered the pay screen
        // finishes.
        assertTrue(alertShows("تراکنش بانکی ناموفق بود."));
        answerAlert(1);
        assertTrue(pay.isFinishing());
        // The trip is cancelled so that its polling ends.
        cancelTrip(trip);
    }

    @Test
    public void noDriverInReachThenHurryRaisesTheFareAndAsksAgainThenCancel() throws Exception {
        ActivityController<CabStart> form = orderForm(4);
        // Form 4 costs 400,000, and after hurry it costs 520,000, which is 400,000 raised by 30%.
        assertEquals(rials("400,000"), fare(form.get()));
        SearchCar search = request(form.get());
        // svrID is set once the request has been stored, so the countdown only starts against a
        // live request.
        waitFor(() -> DataService.svrID > 0);
        countdown(search);
        waitForAlert("متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! می توانید از گزینه");
        answerAlert(1);
        // Answering the no-driver alert cancels the request (status 4), but the search stays open
        // so the user can choose hurry or back.
        waitFor(() -> sent("").equals("4"));
        waitFor(() -> !search.progDialog.isShowing());
        assertTrue("waits for hurry or back", !search.isFinishing());

        search.findViewById(R.id.hurryB).performClick();
        answerAlert(1);
        // Hurry finishes the search, and the form's resume brings the raised fare.
        assertTrue(search.isFinishing());
        form.pause().resume();
        assertEquals(rials("520,000"), fare(form.get()));
        SearchCar again = request(form.get());
        waitFor(() -> DataService.svrID > 0);
        assertEquals("1 520000.0", sent("hurry", "price"));
        // The second request is sent with hurry 1 and the raised price, and the hurry button is
        // hidden, so hurry is offered only once.
        assertEquals(View.GONE, again.findViewById(R.id.hurryB).getVisibility());

        // Back, once confirmed, finishes the search, clears svrID and cancels the request.
        again.findViewById(R.id.backI).performClick();
        answerAlert(1);
        assertTrue(again.isFinishing());
        assertEquals(0, DataService.svrID);
        waitFor(() -> sent("").equals("4"));
        // Running the countdown after leaving still ends in a no-driver alert.
        countdown(again);
        waitForAlert("متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! ");
    }

    @Test
    public void theBackKeyAsksBeforeCancellingAndALeftSearchStopsPolling() throws Exception {
        CabStart cab = orderForm(4).get();
        cab.findViewById(R.id.okB).performClick();
        answerAlert(1);
        ActivityController<SearchCar> search = Robolectric.buildActivity(SearchCar.class, shadowOf(cab).getNextStartedActivity()).setup();
        waitFor(() -> DataService.svrID > 0);
        // Both halves of a key press are dispatched, like a real back key; the screen asks before
        // it finishes.
        search.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("asks first", search.get().isFinishing());
        answerAlert(1);
        assertTrue(search.get().isFinishing());
        waitFor(() -> sent("").equals("4"));
        int toasts = ShadowToast.shownToastCount();
        // Once the screen is destroyed, the status executor is expected to terminate, and no
        // further toast from the abandoned search appears.
        search.pause().stop().destroy();
        waitFor(search.get().loadStatusAjanc_ex::isTerminated);
        assertEquals("no message of a search left", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aBlockedUserIsRefused() {
        ActivityController<CabStart> start = Robolectric.buildActivity(CabStart.class).setup();
        // These settings are written after CabStart is set up but before the login is built, so
        // that login uses this account, which the stub refuses to serve.
        DataService.settings.edit().putBoolean("isfirsttime", false).putString("m", "9120000009").putString("p", "secret9").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(start.get()).getNextStartedActivity()).setup().get();
        waitFor(login::isFinishing);
        // orderForm is given the already logged-in start, so the order comes from the refused
        // account.
        SearchCar search = request(orderForm(start, 1).get());
        waitForAlert("متاسفانه امکان سرويس دهی به شما وجود ندارد");
        answerAlert(1);
        assertTrue(search.isFinishing());
    }

    @Test
    public void shareScreenRefusesShortNumbersAndSharesTheTrackingLink() {
        startLoggedIn();
        DataService.svrID = 5001; // a trip running
        SendSvrActivity send = Robolectric.buildActivity(SendSvrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendSvrActivity.class)).setup().get();
        EditText number = send.findViewById(R.id.desE);
        // A six-digit number gets an alert with no negative button, and nothing is started.
        number.setText("912345");
        send.findViewById(R.id.endB).performClick();
        assertEquals("refused: no choice", View.GONE, shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        answerAlert(1);
        assertNull(shadowOf(send).getNextStartedActivity());
        // A full number asks for confirmation, then opens a chooser whose shared text ends with
        // the tracking link for trip 5001.
        number.setText("09123456789");
        send.findViewById(R.id.endB).performClick();
        answerAlert(1);
        Intent chooser = shadowOf(send).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost/mc/track.php?id=5001" + DataService.idS + DataService.idS.length()));
    }
}
