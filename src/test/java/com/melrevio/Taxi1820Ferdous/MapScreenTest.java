package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the map screens share: Choose opened as the app opens it, and reading its map. */
public abstract class MapScreenTest extends AppTest {
    ActivityController<CabStart> start;
    final List<Choose> opened = new ArrayList<>();

    @Before
    public void firebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melrevio.Taxi1820Ferdous.firebaseinitprovider");
    }

    @After
    public void stopMapTimers() { // Choose stops its timers when destroyed, which these screens are not; they would tick into the next test
        for (Choose choose : opened) {
            choose.timer.cancel();
            choose.stopPosTimerTask();
        }
    }

    Choose open(Intent intent) {
        Choose choose = Robolectric.buildActivity(Choose.class, intent).setup().get();
        opened.add(choose);
        return choose;
    }

    /** Logs in; CabStart then opens Choose for the next place it lacks. */
    Choose openFromCabStart() {
        start = startLoggedIn();
        return nextChoose();
    }

    Choose nextChoose() {
        start.pause().resume();
        return open(shadowOf(start.get()).getNextStartedActivity());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Marker> markers(Choose choose) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : choose.mapView.getOverlays())
            if (overlay instanceof Marker)
                markers.add((Marker) overlay);
        return markers;
    }

    static int icon(Marker marker) {
        return shadowOf(marker.getIcon()).getCreatedFromResId();
    }

    static void assertAt(double lat, double lng, IGeoPoint point) {
        assertEquals(lat, point.getLatitude(), 2e-4);
        assertEquals(lng, point.getLongitude(), 2e-4);
    }

    /** Waits until the map shows, the first with the icon given, the drivers of the chosen car type that the server reports near the pin. */
    static void assertNearDriversDrawn(Choose choose, int icon) throws Exception {
        IGeoPoint pin = choose.mapView.getMapCenter();
        JSONArray drivers = new JSONObject(DataService.post("near", "t=" + DataService.carType + "&x=" + pin.getLatitude()
                + "&y=" + pin.getLongitude() + "&id=" + DataService.idS, 0)).getJSONArray("drivers");
        assertTrue("a driver of this type is near", drivers.length() > 0);
        waitFor(() -> markers(choose).size() == drivers.length() && icon(markers(choose).get(0)) == icon);
        for (int i = 0; i < drivers.length(); i++)
            assertAt(drivers.getJSONObject(i).getDouble("lat"), drivers.getJSONObject(i).getDouble("lng"), markers(choose).get(i).getPosition());
    }

    /** Drags the map so that the pin is over the point, and waits for the address the map service gives there. */
    static void moveTo(Choose choose, double lat, double lng, String address) {
        choose.mapView.getController().setCenter(new GeoPoint(lat, lng));
        waitFor(() -> text(choose, R.id.addressT).equals(address));
    }
}
