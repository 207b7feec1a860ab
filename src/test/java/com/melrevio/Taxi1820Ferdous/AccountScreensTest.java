/*
 * Drives the balance, trip history, receipt, support, messages and about screens end to end under
 * Robolectric, against the server the app posts to at localhost. Each test either logs in or sets
 * DataService fields directly, then creates data through the same server pages the app uses. It
 * then builds the screen and waits for its loading dialog to close before reading list rows and
 * texts. The helpers wrap DataService.post with the signed-in id, read rows straight from list
 * adapters, and count map markers. AppTest resets the shared state before every test, and stored
 * results are checked through the server's state page.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16, 18-21: balance and payments, trip history and receipt, support, messages, about. */
public class AccountScreensTest extends AppTest {

    /** A page of the app's server, posted for the signed-in user as the app's own screens post it. */
    static String post(String page, String params) {
        // Adds id=idS, so the user must be logged in or idS set beforehand. An empty reply from
        // both servers reaches page as "", where new JSONObject throws.
        return DataService.post(page, params + "&id=" + DataService.idS, 0);
    }

    static JSONObject page(String page, String params) throws Exception {
        return new JSONObject(post(page, params));
    }

    /**
     * Takes the next activity intent the app started and removes it from the queue, or returns
     * null when none is left. Calls therefore have to follow the order of the clicks.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static View row(ListView list, int position) {
        // Builds the row view straight from the adapter, without a recycled view, so a row's texts
        // can be read without depending on the list's own layout.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int markers(MapView map) {
        // Counts only Marker overlays and ignores every other overlay type on the map.
        return (int) map.getOverlays().stream().filter(o -> o instanceof Marker).count();
    }

    /** A trip of car type 2 from beside its driver: requested, taken (svr3check) and driven to the end (pos). */
    static int finishedTrip() throws Exception {
        JSONObject svr = page("svr3", "fromlat=34.026&fromlng=58.178&fromAddress=Imam+Square&tolat=34.04&tolng=58.19"
                + "&toAddress=Park+Street&to2lat=0&to2lng=0&t=2&price=90000");
        // res 1 means the request was accepted. The returned id is the one the history, the detail
        // screen and the receipt ("MX-" + id) show later.
        assertEquals(1, svr.getInt("res"));
        int id = svr.getInt("id");
        page("svr3check", "svrid=" + id);
        // Four pos posts bring the trip to its end, as the method's comment says, so it appears in
        // the history as finished.
        for (int i = 0; i < 4; i++) page("pos", "svr=" + id);
        return id;
    }

    // ---- job 16: balance and payments ----

    @Test
    public void balanceListsPaymentsTogglesAndTopsUpThroughThePayPage() throws Exception {
        startLoggedIn();
        // A reserved type-1 trip paid for with setpay at 30000. The first payment row checked
        // below comes from this payment.
        int svr = page("svr2", "fromlat=34.02&fromlng=58.17&fromAddress=Home&t=1&price=30000&reserve=true").getInt("id");
        assertEquals("true", post("setpay", "v=30000&svr=" + svr));
        // The balance is read after the payment, so the header is compared against the amount that
        // includes it.
        double balance = account(MOBILE).getDouble("balance");

        ActivityController<BalanceActivity> c = Robolectric.buildActivity(BalanceActivity.class).setup();
        BalanceActivity b = c.get();
        waitFor(() -> !b.progDialog.isShowing());
        // The header ends with the balance formatted by DataService.format and then moneyStr, for
        // example "1,234,000" followed by the currency name.
        assertTrue(b.balanceT.getText().toString().endsWith(DataService.format.format(balance) + " " + DataService.moneyStr));
        assertEquals(View.VISIBLE, b.list.getVisibility());
        // The report opens on successful payments only. This count is compared again after
        // returning from the pay page and after toggling back.
        int successful = b.list.getAdapter().getCount();
        View paid = row(b.list, 0);
        // A payment for a trip shows as negative and in red.
        assertEquals("-30,000 " + DataService.moneyStr, text(paid, R.id.priceT));
        assertEquals(Color.RED, ((TextView) paid.findViewById(R.id.priceT)).getCurrentTextColor());
        assertEquals("وضعيت : پرداخت شده", text(paid, R.id.statusT));
        assertEquals("svr " + svr, text(paid, R.id.refT));

        // top-up: the form opens with the default amount; below the minimum is refused
        b.findViewById(R.id.payb).performClick();
        assertEquals(View.VISIBLE, b.payStartL.getVisibility());
        assertEquals("200000", b.priceE.getText().toString());
        // 9000 is below the minimum that applies with this account's settings, so the alert names
        // 10000 and no pay page opens.
        b.priceE.setText("9000");
        b.findViewById(R.id.bottonB2).performClick();
        assertTrue(alertText(shownAlert()).contains("10000"));
        assertNull(next());
        answerAlert(1);
        b.priceE.setText("20000");
        b.findViewById(R.id.bottonB2).performClick();
        Intent pay = next();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        String url = pay.getStringExtra("url");
        // The amount is sent as a double ("20000.0") together with t=2. With payinternal on after
        // login, the URL goes to PayActivity instead of a browser view.
        assertEquals("http://localhost/mc/pay/start.php?p=20000.0&id=" + DataService.idS + "&t=2", url);
        // A GET with empty params loads the pay page the same way PayActivity would.
        assertTrue(DataService.postOne(url, "", 0).contains("endpayment")); // what PayActivity's page loads

        // back from the pay page: the form closes and the report asks again, still successful only
        c.pause().resume();
        waitFor(() -> !b.progDialog.isShowing());
        assertEquals(View.GONE, b.payStartL.getVisibility());
        assertEquals(successful, b.list.getAdapter().getCount());
        // all payments: the unpaid top-up try comes first
        b.findViewById(R.id.onlySucT).performClick();
        waitFor(() -> !b.progDialog.isShowing());
        assertTrue(b.list.getAdapter().getCount() > successful);
        View tried = row(b.list, 0);
        // The unpaid top-up attempt is positive, and both its status and its reference show it as
        // failed.
        assertEquals("20,000 " + DataService.moneyStr, text(tried, R.id.priceT));
        assertEquals("وضعيت : ناموفق", text(tried, R.id.statusT));
        assertEquals("ناموفق", text(tried, R.id.refT));
        b.findViewById(R.id.onlySucT).performClick();
        waitFor(() -> !b.progDialog.isShowing());
        assertEquals(successful, b.list.getAdapter().getCount());
    }

    // ---- jobs 18 and 19: trip history, details, receipt, a support request about a trip ----

    @Test
    public void tripHistoryShowsTripsDetailsReceiptAndSendsSupportAboutATrip() throws Exception {
        // Registers Picasso's content provider, which has to exist before the screens that use
        // Picasso are built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrevio.Taxi1820Ferdous.com.squareup.picasso");
        startLoggedIn();
        int done = finishedTrip();
        // A reservation with a date and time that is never sent to a driver, so it is listed as
        // incomplete.
        page("svr2", "fromlat=34.02&fromlng=58.17&fromAddress=Home&t=1&price=60000&dt=1403/05/10&time=14:30&reserve=true");
        int cancelled = page("svr3", "fromlat=34.02&fromlng=58.17&fromAddress=Home&t=1&price=50000").getInt("id");
        // did=0 cancels the trip before any driver has taken it.
        assertEquals("true", post("cancel", "svr=" + cancelled + "&did=0"));

        ServiceReportActivity r = Robolectric.buildActivity(ServiceReportActivity.class).setup().get();
        waitFor(() -> !r.progDialog.isShowing());
        assertEquals(View.VISIBLE, r.list.getVisibility());
        // Rows run newest first: the cancelled trip is row 0, the reservation row 1 and the
        // finished trip row 2.
        assertEquals("کنسل توسط مسافر", text(row(r.list, 0), R.id.kmT));
        View reserved = row(r.list, 1);
        assertEquals("راننده : ارسال نشده", text(reserved, R.id.nameT));
        assertEquals("تکميل نشده", text(reserved, R.id.kmT));
        View finished = row(r.list, 2);
        assertEquals("راننده : Hassan Ahmadi", text(finished, R.id.nameT));
        // Distance is shown as digits with an optional decimal point, and time as whole minutes.
        assertTrue(text(finished, R.id.kmT).matches("[0-9.]+ کيلومتر در [0-9]+ دقيقه"));
        assertTrue(text(finished, R.id.addressT).contains("Imam Square") && text(finished, R.id.addressT).contains("Park Street"));
        assertEquals("90,000", text(finished, R.id.priceT));

        shadowOf(r.list).performItemClick(2);
        Intent show = next();
        assertEquals(ServiceShowActivity.class.getName(), show.getComponent().getClassName());
        ServiceShowActivity s = Robolectric.buildActivity(ServiceShowActivity.class, show).setup().get();
        assertTrue(s.titleT.getText().toString().endsWith(" " + done));
        assertEquals("راننده : Hassan Ahmadi کد 103", s.nameT.getText().toString());
        assertEquals("as in the list", text(finished, R.id.kmT), s.kmT.getText().toString());
        assertEquals("90,000", s.priceT.getText().toString());
        // Two markers, at the trip's start and end. The map is centred on the start point, at
        // latitude 34.026.
        assertEquals(2, markers(s.mapView));
        assertEquals(34.026, s.mapView.getMapCenter().getLatitude(), 1e-4);

        s.findViewById(R.id.RB).performClick();
        ServiceRActivity receipt = Robolectric.buildActivity(ServiceRActivity.class, next()).setup().get();
        assertEquals("MX-" + done, receipt.codeT.getText().toString());
        assertEquals("Hassan Ahmadi کد 103", receipt.nameT.getText().toString());
        assertTrue(receipt.addressT.getText().toString().contains("Park Street"));
        assertEquals("90,000", receipt.priceT.getText().toString());
        assertEquals(2, markers(receipt.mapView));

        // support about this trip: call support dials, the request goes out with its option and trip
        s.findViewById(R.id.endB).performClick();
        Intent support = next();
        assertEquals(supportsvrActivity.class.getName(), support.getComponent().getClassName());
        supportsvrActivity sup = Robolectric.buildActivity(supportsvrActivity.class, support).setup().get();
        sup.findViewById(R.id.callB).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // Dials the support number that login filled into supportCall.
        assertEquals("tel:05632220000", dial.getDataString());
        // The chosen option sup3 reaches the server as item "3.0", and the trip id comes from the
        // detail screen's intent.
        sup.findViewById(R.id.sup3).performClick();
        sup.desE.setText("The driver took a long way");
        sup.findViewById(R.id.endB).performClick();
        // Sending first asks for confirmation, and pressing yes posts the request.
        answerAlert(1);
        waitFor(sup::isFinishing);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        JSONArray stored = stubState().getJSONArray("support");
        // The request just sent is the last entry in the stored support list.
        JSONObject req = stored.getJSONObject(stored.length() - 1);
        assertEquals("3.0", req.getString("item"));
        assertEquals(String.valueOf(done), req.getString("svr"));
        assertEquals("The driver took a long way", req.getString("des"));
    }

    // ---- job 20: messages ----

    @Test
    public void messagesAreListedAndATapShowsTheWholeMessage() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrevio.Taxi1820Ferdous.com.squareup.picasso");
        startLoggedIn();
        ActivityController<NotifyListActivity> screen = Robolectric.buildActivity(NotifyListActivity.class).setup();
        // Leaving and returning triggers another load, and the list must still end up with exactly
        // three messages.
        screen.pause().stop().restart().resume(); // left and come back to: the list loads again
        NotifyListActivity n = screen.get();
        waitFor(() -> !n.progDialog.isShowing());
        assertEquals(View.VISIBLE, n.list.getVisibility());
        assertEquals(3, n.list.getAdapter().getCount());
        assertEquals("newest first", "Welcome", text(row(n.list, 2), R.id.title));
        assertEquals("Welcome to the taxi service. Order a car from the map screen.", text(row(n.list, 2), R.id.message));
        // The server's r array runs oldest first, so its entry 2 is the newest message, "Night
        // fares", shown in row 0.
        String body = page("report_msg", "").getJSONArray("r")
                .getJSONObject(2).getString("Body");
        assertEquals("Night fares", text(row(n.list, 0), R.id.title));
        // Rows cut a long body to its first 150 characters and append " ...", while tapping a row
        // shows the whole text in an alert.
        assertEquals(body.substring(0, 150) + " ...", text(row(n.list, 0), R.id.message));

        shadowOf(n.list).performItemClick(0);
        assertEquals(body, alertText(shownAlert()));
    }

    // ---- job 21: about ----

    @Test
    public void aboutShowsTheLinkButtonOnlyWhenThereIsALinkAndOpensTheRules() {
        About hidden = Robolectric.buildActivity(About.class).setup().get();
        // Before CabStart has run, there is no link, so the button is hidden.
        assertEquals(View.GONE, hidden.findViewById(R.id.signupB).getVisibility());

        Robolectric.buildActivity(CabStart.class).setup(); // the app's start gives the link
        while (next() != null) ; // the screens it opens
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.signupB).getVisibility());
        about.findViewById(R.id.signupB).performClick();
        Intent open = next();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened link is the rules page, which is checked by fetching its text.
        assertTrue(DataService.postOne(open.getDataString(), "", 0).contains("wrong passwords"));
    }

    // ---- the rules and error paths these rest on ----

    @Test
    public void aNewUserHasNoPaymentsAndNoTrips() throws Exception {
        // The suffix falls between 100000 and 999998, so "9125" plus six digits always makes ten
        // digits, unlikely to be registered already.
        String mobile = "9125" + (100000 + new Random().nextInt(899999));
        post("reg", "m=" + mobile + "&p=pass12&name=New");
        // Sets idS straight from the new account instead of logging in, so no other state from
        // login is set.
        DataService.idS = String.valueOf(account(mobile).getInt("id"));

        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> !b.progDialog.isShowing());
        assertNull(shownAlert());
        // A new account shows a zero balance, formatted as ": 0 ".
        assertTrue(b.balanceT.getText().toString().contains(": 0 "));
        assertEquals(View.VISIBLE, b.placesDes.getVisibility());
        assertEquals(View.GONE, b.list.getVisibility());
        // Switching to all payments still finds nothing, so the empty-list text stays.
        b.statusClick(null);
        waitFor(() -> !b.progDialog.isShowing());
        assertEquals(View.VISIBLE, b.placesDes.getVisibility());

        ServiceReportActivity r = Robolectric.buildActivity(ServiceReportActivity.class).setup().get();
        waitFor(() -> !r.progDialog.isShowing());
        // A user without trips gets a "nothing to show" alert instead of the server error.
        assertEquals("سرويس برای نمايش وجود ندارد", alertText(shownAlert()));
        assertEquals(View.VISIBLE, r.placesDes.getVisibility());
        assertEquals(View.GONE, r.list.getVisibility());
    }

    @Test
    public void serverErrorsShowTheServerErrorDialog() {
        // The same message covers a res 0 reply and no reply at all.
        String err = RuntimeEnvironment.getApplication().getString(R.string.serverErrFull);
        // not signed in: the server answers res 0
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> !b.progDialog.isShowing());
        assertEquals(err, alertText(shownAlert()));
        ServiceReportActivity r = Robolectric.buildActivity(ServiceReportActivity.class).setup().get();
        waitFor(() -> !r.progDialog.isShowing());
        assertEquals(err, alertText(shownAlert()));
        assertEquals(View.GONE, r.list.getVisibility());

        // no server answers
        DataService.IP1 = "localhost:9";
        NotifyListActivity n = Robolectric.buildActivity(NotifyListActivity.class).setup().get();
        waitFor(() -> !n.progDialog.isShowing());
        assertEquals(err, alertText(shownAlert()));
        assertEquals(View.GONE, n.list.getVisibility());
    }

    @Test
    public void topUpMinimumAndAmountFollowTheCurrencyAndThePayWay() {
        DataService.payURL = "http://localhost/mc/pay/start.php";
        DataService.idS = "1";
        // In toman the minimum is 1000 and the amount is multiplied by 10 before it is sent, so
        // 1500 is sent as p=15000.0.
        DataService.isrial = false; // toman: at least 1000, sent in rial
        DataService.payinternal = false;
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> !b.progDialog.isShowing());
        assertEquals(View.VISIBLE, b.payl.getVisibility());
        b.payClick(null);
        b.priceE.setText("999");
        b.payStartClick(null);
        assertTrue(alertText(shownAlert()).contains("1000"));
        answerAlert(1);
        b.priceE.setText("1500");
        b.payStartClick(null);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With payinternal off, the pay URL opens as an ACTION_VIEW intent instead of in
        // PayActivity.
        assertEquals("http://localhost/mc/pay/start.php?p=15000.0&id=1&t=2", view.getDataString());
        // back closes the form first, then the screen
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, b.payStartL.getVisibility());
        assertEquals(View.VISIBLE, b.payl.getVisibility());
        assertFalse(b.isFinishing());

        // With directpay set, the top-up area is hidden on a new screen.
        DataService.directpay = true; // paid straight to the driver: no top-up
        BalanceActivity direct = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        assertEquals(View.GONE, direct.payl.getVisibility());
    }

    @Test
    public void supportRefusesAnEmptyDescriptionAndKeepsTheScreenWhenTheServerRefuses() throws Exception {
        supportsvrActivity sup = Robolectric.buildActivity(supportsvrActivity.class).setup().get();
        // supportCall is empty after the reset, so the call button is hidden.
        assertEquals(View.GONE, sup.findViewById(R.id.callB).getVisibility()); // no support number
        int stored = stubState().getJSONArray("support").length();
        // This description is refused. After its alert is closed no further dialog is shown, and
        // the stored count stays the same.
        sup.desE.setText("  x ");
        sup.findViewById(R.id.endB).performClick();
        answerAlert(1);
        assertNull(shownAlert());
        assertEquals(stored, stubState().getJSONArray("support").length());

        // Without a login the server answers false, which brings up the server error while the
        // screen stays open and nothing is stored.
        sup.desE.setText("Where is my receipt?"); // not signed in: the server answers false
        sup.findViewById(R.id.endB).performClick();
        answerAlert(1);
        waitFor(() -> !sup.progDialog.isShowing());
        assertEquals(sup.getString(R.string.serverErrFull), alertText(shownAlert()));
        assertFalse(sup.isFinishing());
        assertEquals(stored, stubState().getJSONArray("support").length());
    }
}
