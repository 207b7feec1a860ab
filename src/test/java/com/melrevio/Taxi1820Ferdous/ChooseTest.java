/*
 * Exercises Choose, the map screen CabStart opens to pick a place, by following the app's own
 * flow. Each test logs in, resumes CabStart and builds whichever Choose it starts next, then
 * clicks on that screen and waits for the replies of the server at localhost. Choose's type gives
 * its role: 1 picks the origin, 2 the destination and 3 the second destination. Results pass
 * between the screens through DataService's static fields, which some tests set by hand to skip a
 * step. Popup menus and location fixes go through Robolectric's shadows, and the main looper is
 * idled after each action so that posted work runs.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 22 and 24: picking the origin and destinations on Choose, its menu, the push token. */
public class ChooseTest extends MapScreenTest {
    /**
     * The origin picker shows the place name and the drivers near the pin, and its price line
     * starts with the number of markers drawn. OK finishes with RESULT_OK and leaves the pin's
     * point and address in DataService for CabStart.
     */
    @Test
    public void pickOriginShowsNearbyDriversAndTheAddressAndOkStoresIt() throws Exception {
        Choose choose = openFromCabStart();
        assertEquals(1, choose.type);
        waitFor(() -> text(choose, R.id.addressT).equals("Central Square"));
        assertEquals("Taxi", text(choose, R.id.carTypeT));
        assertNearDriversDrawn(choose, R.mipmap.pos_car2);
        assertTrue(text(choose, R.id.priceT).startsWith(markers(choose).size() + " "));

        choose.findViewById(R.id.okB).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertAt(34.018331, 58.171324, new GeoPoint(DataService.fromLat, DataService.fromLng));
        assertEquals("Central Square", DataService.fromAddress);
        // With the origin now set, resuming CabStart starts a Choose of type 2.
        assertEquals("CabStart then asks for the destination", 2, nextChoose().type);
    }

    /**
     * The strip shows only the car types that exist, here four. Each pick, by strip icon or by
     * popup item, sets DataService.carType and redraws the drivers with that type's icon.
     */
    @Test
    public void carTypeByStripOrPopupDrawsThatTypesDrivers() throws Exception {
        Choose choose = openFromCabStart();
        assertEquals(View.VISIBLE, choose.findViewById(R.id.Typ4I).getVisibility());
        assertEquals("no such car type", View.GONE, choose.findViewById(R.id.Typ5I).getVisibility());
        assertNearDriversDrawn(choose, R.mipmap.pos_car2);

        choose.findViewById(R.id.Typ2I).performClick();
        assertEquals("Luxury", text(choose, R.id.carTypeT));
        assertEquals(2, DataService.carType);
        assertNearDriversDrawn(choose, R.mipmap.pos_carlux2);

        choose.findViewById(R.id.carTypeL).performClick();
        pickFromPopup("Motorbike");
        assertEquals("Motorbike", text(choose, R.id.carTypeT));
        assertNearDriversDrawn(choose, R.mipmap.pos_motor2);

        choose.findViewById(R.id.carTypeL).performClick();
        pickFromPopup("Van");
        // Van has no drivers near here, so the wait ends only when no marker is left and the price
        // line holds the noMac30 string instead of a count.
        waitFor(() -> markers(choose).isEmpty() && text(choose, R.id.priceT).equals(choose.getString(R.string.noMac30)));
        assertEquals(4, DataService.carType);
    }

    /** Clicks the item of the popup menu shown last (an AppCompat PopupMenu, which Robolectric does not shadow). */
    static void pickFromPopup(String title) {
        // Idling first lets the popup's window be attached, so it is the last view root listed.
        shadowOf(Looper.getMainLooper()).idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        // The newest root is the popup, and its list has one row per menu item.
        ListView list = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        // Every row whose title matches is clicked, not just the first; a title with no row clicks
        // nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Idling again runs the menu's click handler before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search from the given view. It returns the view itself if it is a ListView,
     * otherwise the first ListView among its descendants in child order, or null when there is
     * none. A view that is not a ViewGroup ends the loop at once.
     */
    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /**
     * Feeds a location from the given provider, stamped with the current time, to the shadowed
     * LocationManager, then idles the main looper so that its listeners receive it.
     */
    static void fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no fix, the my-position button toasts gpsNotFindYet and leaves the default centre. A
     * network fix is offered in an alert at the next driver lookup, and accepting it recentres the
     * map. After that, the button toasts yourcustompos with the network fix and yourpos once a GPS
     * fix has come, moving to the latest fix each time.
     */
    @Test
    public void myPositionWithoutAFixThenOfferedWhenOneComesThenShown() {
        Choose choose = openFromCabStart();
        click(choose, R.id.mylocicon);
        assertEquals(choose.getString(R.string.gpsNotFindYet), ShadowToast.getTextOfLatestToast());
        assertAt(34.018331, 58.171324, choose.mapView.getMapCenter());

        fix(LocationManager.NETWORK_PROVIDER, 34.0240, 58.1650); // near the Hospital
        choose.findViewById(R.id.Typ1I).performClick(); // the next driver lookup notices the fix
        waitFor(() -> shownAlert() != null);
        // Answer 1 accepts the offered position; the next test answers 2, and the map stays where
        // it is.
        answerAlert(1);
        assertAt(34.0240, 58.1650, choose.mapView.getMapCenter());

        // Moving the map away first shows that the button brings it back to the fix.
        choose.mapView.getController().setCenter(new GeoPoint(34.1, 58.24));
        click(choose, R.id.mylocicon);
        assertEquals(choose.getString(R.string.yourcustompos), ShadowToast.getTextOfLatestToast());
        assertAt(34.0240, 58.1650, choose.mapView.getMapCenter());

        fix(LocationManager.GPS_PROVIDER, 34.0300, 58.1800);
        click(choose, R.id.mylocicon);
        assertEquals(choose.getString(R.string.yourpos), ShadowToast.getTextOfLatestToast());
        assertAt(34.0300, 58.1800, choose.mapView.getMapCenter());
    }

    @Test
    public void aFixDeclinedLeavesTheMapWhereItIs() {
        Choose choose = openFromCabStart();
        fix(LocationManager.NETWORK_PROVIDER, 34.0240, 58.1650);
        choose.findViewById(R.id.Typ1I).performClick();
        waitFor(() -> shownAlert() != null);
        // Declining keeps the starting centre 34.018331, 58.171324.
        answerAlert(2);
        assertAt(34.018331, 58.171324, choose.mapView.getMapCenter());
    }

    /**
     * Choose is built through its own controller here so that it can be destroyed. It is left out
     * of the opened list because destroying it stops its timers.
     */
    @Test
    public void aClosedMapScreenStopsLookingUpAddressesAndDrivers() {
        start = startLoggedIn();
        start.pause().resume();
        ActivityController<Choose> screen = Robolectric.buildActivity(Choose.class, shadowOf(start.get()).getNextStartedActivity()).setup();
        Choose choose = screen.get();
        waitFor(() -> text(choose, R.id.addressT).equals("Central Square"));
        choose.findViewById(R.id.okB).performClick();
        // After destroy, a map move must not reach the address label, and posTimer is cleared.
        screen.pause().stop().destroy();
        choose.mapView.getController().setCenter(new GeoPoint(34.0240, 58.1650));
        runFor(3000); // past a tick of the address poller and its lookup
        assertEquals("Central Square", text(choose, R.id.addressT));
        assertNull(choose.posTimer);
    }

    /**
     * Each destination picker shows the places already picked as markers. On OK it stores its
     * point and address and renders a map snapshot into DataService.svrBm, which CabStart then
     * shows in mapI.
     */
    @Test
    public void destinationsOkStoresThemAndAMapSnapshot() {
        start = startLoggedIn();
        DataService.fromLat = 34.018331; // the origin as the picker stored it
        DataService.fromLng = 58.171324;
        DataService.fromAddress = "Central Square";
        Choose to = nextChoose();
        assertEquals(2, to.type);
        assertEquals(R.mipmap.pos_from, icon(markers(to).get(0)));
        assertAt(34.018331, 58.171324, markers(to).get(0).getPosition());
        moveTo(to, 34.0240, 58.1650, "Hospital");
        to.findViewById(R.id.okB).performClick();
        assertTrue(to.isFinishing());
        assertAt(34.0240, 58.1650, new GeoPoint(DataService.toLat, DataService.toLng));
        assertEquals("Hospital", DataService.toAddress);
        // The snapshot arrives after the screen has finished, so the test waits for it.
        waitFor(() -> DataService.svrBm != null);

        start.pause().resume();
        // With origin and destination both set, resuming CabStart starts no further picker.
        assertEquals("nothing more to pick", null, shadowOf(start.get()).getNextStartedActivity());
        assertEquals(DataService.svrBm, ((BitmapDrawable) ((ImageView) start.get().findViewById(R.id.mapI)).getDrawable()).getBitmap());
        // Kept so the second destination's snapshot can be told apart from this one by identity.
        Bitmap first = DataService.svrBm;

        start.get().findViewById(R.id.dest2B).performClick();
        Choose to2 = open(shadowOf(start.get()).getNextStartedActivity());
        assertEquals(3, to2.type);
        // The second destination's map starts with the destination marker first and the origin
        // second; on OK its own pos_to2 marker is added as the third.
        assertEquals(2, markers(to2).size());
        assertEquals(R.mipmap.pos_to, icon(markers(to2).get(0)));
        assertAt(34.0240, 58.1650, markers(to2).get(0).getPosition());
        assertEquals(R.mipmap.pos_from, icon(markers(to2).get(1)));
        moveTo(to2, 34.1000, 58.2400, "Airport");
        to2.findViewById(R.id.okB).performClick();
        assertAt(34.1000, 58.2400, new GeoPoint(DataService.to2Lat, DataService.to2Lng));
        assertEquals("Airport", DataService.to2Address);
        assertEquals(R.mipmap.pos_to2, icon(markers(to2).get(2)));
        // Storing the second destination replaces the first snapshot with a new bitmap object.
        waitFor(() -> DataService.svrBm != first);
    }

    /**
     * On the destination picker, freeB is shown and the car type row is hidden. Back clears
     * fromLat to 0, so CabStart asks for the origin again. Free stores toLat 0 and the address
     * "-", and CabStart then asks for no destination.
     */
    @Test
    public void freeLeavesTheDestinationOpenAndBackGoesBackToTheOrigin() {
        start = startLoggedIn();
        DataService.fromLat = 34.018331;
        DataService.fromLng = 58.171324;
        Choose to = nextChoose();
        assertEquals(View.VISIBLE, to.findViewById(R.id.freeB).getVisibility());
        assertEquals(View.GONE, to.findViewById(R.id.carTypeL).getVisibility());
        to.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(to.isFinishing());
        assertEquals("back drops the origin", 0, DataService.fromLat, 0);
        assertEquals(1, nextChoose().type);

        // The origin is set again by hand so that the next resume opens the destination picker
        // rather than the origin one.
        DataService.fromLat = 34.018331;
        to = nextChoose();
        to.findViewById(R.id.freeB).performClick();
        assertTrue(to.isFinishing());
        assertEquals(0, DataService.toLat, 0);
        assertEquals("-", DataService.toAddress);
        start.pause().resume();
        assertNull("no destination asked again", shadowOf(start.get()).getNextStartedActivity());

        start.get().findViewById(R.id.dest2B).performClick();
        Choose to2 = open(shadowOf(start.get()).getNextStartedActivity());
        assertEquals("no destination, so only the origin is shown", 1, markers(to2).size());
        // The second destination can be left free the same way, with the same 0 and "-" values.
        to2.findViewById(R.id.freeB).performClick();
        assertEquals(0, DataService.to2Lat, 0);
        assertEquals("-", DataService.to2Address);
    }

    /**
     * Back closes the slider menu without finishing the screen. Each of six items closes the menu
     * and starts its own screen. Share starts a chooser around an ACTION_SEND text, and exit
     * finishes Choose and then CabStart on its next resume.
     */
    @Test
    public void menuOpensEachScreenSharesAndExits() {
        Choose choose = openFromCabStart();
        choose.findViewById(R.id.menuI).performClick();
        assertEquals(View.VISIBLE, choose.findViewById(R.id.sliderLy).getVisibility());
        choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back closes the menu first", View.GONE, choose.findViewById(R.id.sliderLy).getVisibility());
        assertFalse(choose.isFinishing());

        // The two arrays pair by index: the item at i must start the activity class at i.
        int[] items = {R.id.menu1Lay, R.id.menu2Lay, R.id.menu3Lay, R.id.menu6Lay, R.id.menu60Lay, R.id.menu7Lay};
        Class<?>[] screens = {BalanceActivity.class, ServiceReportActivity.class, Places.class,
                supportsvrActivity.class, NotifyListActivity.class, About.class};
        for (int i = 0; i < items.length; i++) {
            // Every item click closes the slider, so the menu is opened again before each item.
            choose.findViewById(R.id.menuI).performClick();
            assertEquals(View.VISIBLE, choose.findViewById(items[i]).getVisibility());
            choose.findViewById(items[i]).performClick();
            assertEquals(View.GONE, choose.findViewById(R.id.sliderLy).getVisibility());
            assertEquals(screens[i].getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        }

        choose.findViewById(R.id.menu9Lay).performClick();
        Intent chooser = shadowOf(choose).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The download link is built on the local server's address, so the text ends in a
        // localhost URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost/mc/download/Passenger.apk"));

        choose.findViewById(R.id.menu8Lay).performClick();
        assertTrue(choose.isFinishing());
        start.pause().resume();
        assertTrue("the app closes", start.get().isFinishing());
    }


    /**
     * Once Choose is open, the push token appears in the settings and on the server's MOBILE
     * account. After the server's records are reset, a fresh Choose neither fetches nor posts the
     * stored token again, so the server's field stays empty.
     */
    @Test
    public void choosePostsThePushTokenOnceAndKeepsIt() throws Exception {
        openFromCabStart();
        // The token is fetched and stored asynchronously, so the test polls for it in the
        // settings.
        waitFor(() -> !DataService.settings.getString("token", "").isEmpty());
        String token = DataService.settings.getString("token", "");
        assertEquals(token, account(MOBILE).getString("token"));

        new URL("http://localhost/stub/reset").openStream().close(); // the server forgets it
        start.pause().resume();
        nextChoose();
        // One second of run time gives any post of the token the chance to reach the server before
        // the check.
        runFor(1000);
        assertEquals("a stored token is not asked for or sent again", "", account(MOBILE).getString("token"));
    }
}
