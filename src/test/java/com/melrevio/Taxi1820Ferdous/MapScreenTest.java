package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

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
    public void stopMapTimers() { // Choose never stops its timers; they would tick into the next test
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /** Drags the map so that the pin is over the point, and waits for the address the map service gives there. */
    static void moveTo(Choose choose, double lat, double lng, String address) {
        choose.mapView.getController().setCenter(new GeoPoint(lat, lng));
        waitFor(() -> text(choose, R.id.addressT).equals(address));
    }
}
