/*
 * Checks the fare CabStart shows on its order form once origin and destination are set. It covers
 * fixed prices between zones, prices worked out from a route or a straight line, the surcharges
 * for a return trip, hurry, a stop and the night, and the rounding. Each test writes the picked
 * places into DataService's static fields, as Choose leaves them, and resumes CabStart so that it
 * prices them. The local hour is faked by changing the JVM's default time zone before each test
 * and restored after it. settle spins the main looper until an asynchronous price lands in
 * DataService.finalPrice.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The order form's fare (job 11) and the rules it rests on. */
public class FareTest extends AppTest {
    /** The pickup: zone 1, the centre; zone 2 is the airport. */
    static final double LAT = 34.018331, LNG = 58.171324, AIRPORT_LAT = 34.1, AIRPORT_LNG = 58.24;
    /**
     * The zone at construction, put back after each test because at() changes it for the whole
     * JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void atNoon() {
        // Noon falls in the day tariff, so no night surcharge applies unless a test asks for one.
        at(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Makes the device's local hour the given one. */
    static void at(int hour) {
        // The offset from UTC that turns the current UTC hour into the wanted one. For example,
        // wanting 12 when it is 20 UTC gives floorMod(-8, 24) = 16.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Offsets over 12 are counted the other way, so 16 becomes -8. The id then stays within
        // GMT-11 to GMT+12, here "GMT-8".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    /** Logged in, the car type chosen, centre to airport picked as Choose leaves them, back on the order form. */
    static ActivityController<CabStart> orderForm(int carType) {
        return orderForm(startLoggedIn(), carType);
    }

    static ActivityController<CabStart> orderForm(ActivityController<CabStart> cab, int carType) {
        // carType selects which tariffs and zone prices apply; the fields below run from the
        // centre (zone 1) to the airport (zone 2).
        DataService.carType = carType;
        DataService.fromLat = LAT;
        DataService.fromLng = LNG;
        DataService.fromAddress = "Centre";
        DataService.toLat = AIRPORT_LAT;
        DataService.toLng = AIRPORT_LNG;
        DataService.toAddress = "Airport";
        while (shadowOf(cab.get()).getNextStartedActivity() != null) ;
        // The queue of started activities has just been emptied, so later reads see only what the
        // form starts from here on. The resume is where the form prices the fields set above.
        cab.pause().resume();
        return cab;
    }

    /** Runs the main looper without pause till the fare is known: no placeholder tick gets between reply and timer stop. */
    static void settle() {
        // A 20 s wall-clock limit ends the wait, so a missing fare fails the assertion instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (DataService.finalPrice == 0 && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no fare", DataService.finalPrice != 0);
    }

    static String fare(CabStart cab) {
        return ((TextView) cab.findViewById(R.id.dollerT)).getText().toString();
    }

    /**
     * The expected label text: the prefix, the grouped amount and the currency word from
     * DataService.moneyStr.
     */
    static String rials(String amount) {
        return "کرايه: " + amount + " " + DataService.moneyStr;
    }

    @Test
    public void orderFormShowsZoneRouteAndStraightLineFares() {
        ActivityController<CabStart> form = orderForm(1);
        CabStart cab = form.get();
        assertEquals("zone 1 to 2", rials("250,000"), fare(cab));
        assertEquals("مبداء: Centre", ((TextView) cab.findViewById(R.id.fromT)).getText().toString());

        // a new destination in the pickup's own zone: no zone price, so by the route
        cab.findViewById(R.id.backI).performClick();
        // Answer 1 confirms changing the destination, which starts Choose as a destination picker,
        // type 2.
        answerAlert(1);
        Intent choose = shadowOf(cab).getNextStartedActivity();
        assertEquals(2, choose.getIntExtra("type", 0));
        // Both ends are now in zone 1, which has no zone price for the pair, so the fare comes
        // from the route.
        DataService.toLat = 34.03;
        DataService.toLng = 58.19;
        DataService.toAddress = "East";
        // Resuming with the new destination prices it; settle below waits for the reply.
        form.pause().resume();
        cab.findViewById(R.id.dollerT).performClick(); // touched while worked out: no second request
        settle();
        // directions stand-in: 2802 m, 336 s: 50000 + 1.802 * 15000 + 336 / 60 * 1000 = 82630
        assertEquals(rials("80,000"), fare(cab));
        cab.findViewById(R.id.willBackB).performClick(); // twice while worked out: the placeholder stops with the fare
        cab.findViewById(R.id.willBackB).performClick();
        settle();
        runFor(400);
        // 400 ms later the label still holds the fare, so no placeholder tick has overwritten it.
        assertEquals(rials("80,000"), fare(cab));

        // With directCalc set, the next pricing uses the straight-line distance instead of the
        // route.
        DataService.directCalc = true; // the server's directcalc
        cab.findViewById(R.id.dollerT).performClick();
        // straight line 2155 m at 48 s a km: 50000 + 1.155 * 15000 + 103 / 60 * 1000 = 69050
        assertEquals(rials("70,000"), fare(cab));
    }

    /**
     * Opens the stop popup on minB and clicks the given row in the newest window. That window is
     * found through WindowManagerGlobal's private mViews list, and the search descends through
     * first children until it reaches a ListView.
     */
    private static void chooseStop(CabStart cab, int item) {
        cab.findViewById(R.id.minB).performClick();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View list = windows.get(windows.size() - 1);
        while (!(list instanceof ListView))
            list = ((ViewGroup) list).getChildAt(0);
        ((ListView) list).performItemClick(null, item, 0);
    }


    /**
     * The surcharges build on the zone price of 250000: return +80 % gives 450000, hurry +30 %
     * gives 585000, and a 10-minute stop adds 20000 after the percentages. Each amount is shown
     * rounded to 10000.
     */
    @Test
    public void returnTripHurryStopNightAndRoundTo500() {
        CabStart cab = orderForm(1).get();
        cab.findViewById(R.id.willBackB).performClick();
        assertEquals("+80 %", rials("450,000"), fare(cab));
        cab.findViewById(R.id.hurryB).performClick();
        assertEquals("+30 %: 585000 rounded to 10000", rials("590,000"), fare(cab));
        chooseStop(cab, 1);
        assertEquals("+20000 after the percentages", rials("610,000"), fare(cab));
        assertEquals("10 دقيقه توقف", ((TextView) cab.findViewById(R.id.minB)).getText().toString());

        // Hours 22, 23, 0 and 5 add 20 % as night, while 6 and 21 count as day.
        for (int hour : new int[]{22, 23, 0, 5}) {
            at(hour);
            cab.calcShowPrice();
            assertEquals("night +20 % at " + hour, rials("730,000"), fare(cab));
        }
        for (int hour : new int[]{6, 21}) {
            at(hour);
            cab.calcShowPrice();
            assertEquals("day at " + hour, rials("610,000"), fare(cab));
        }

        // roundto500 rounds to steps of 50000, as the three cases here show: 610000 goes down to
        // 600000, 470000 goes up to 500000 and 560000 goes down to 550000.
        DataService.roundto500 = true;
        cab.calcShowPrice();
        assertEquals("1 down to 0", rials("600,000"), fare(cab));
        cab.findViewById(R.id.hurryB).performClick();
        assertEquals("470000: 7 up to the next 0", rials("500,000"), fare(cab));
        at(23);
        cab.calcShowPrice();
        assertEquals("564000 is 560000: 6 to 5", rials("550,000"), fare(cab));
    }

    @Test
    public void perKmAndRangeTariffsAndTheSecondDestination() {
        CabStart cab = orderForm(1).get();
        // showPrice takes the first leg's km and seconds, then the second leg's. Only the km past
        // the first are charged, and each minute adds 1000.
        cab.showPrice(5, 600, 0, 0);
        assertEquals("50000 + 4 km * 15000 + 10 min * 1000", rials("120,000"), fare(cab));
        cab.showPrice(10, 1200, 0, 0);
        // 50000 + 9 * 12000 + 20 * 1000 = 178000.
        assertEquals("from 10 km every km at 12000: 178000", rials("180,000"), fare(cab));
        cab.showPrice(0.5, 60, 0, 0);
        assertEquals("within the first km only the start", rials("50,000"), fare(cab));
        cab.showPrice(5, 600, 6, 720);
        // The second leg is 50000 + 5 * 15000 + 12 * 1000 = 137000, and the sum of 257000 shows as
        // 260000.
        assertEquals("dest2IsNew: two fares 120000 + 137000", rials("260,000"), fare(cab));
        DataService.dest2IsNew = false;
        cab.showPrice(5, 600, 6, 720);
        // Joined, the legs make 11 km and 1320 s: 50000 + 10 * 12000 + 22 * 1000.
        assertEquals("one fare of 11 km: 192000", rials("190,000"), fare(cab));

        // Type 2's tariff string prices by distance range rather than per km. Past its last range
        // calcTotalPrice gives 0, and it also gives 0 for "-3:40000".
        String motorbike = DataService.totalPrice[2];
        assertEquals(40000, cab.calcTotalPrice(3, motorbike), 0);
        assertEquals(60000, cab.calcTotalPrice(3.1, motorbike), 0);
        assertEquals(90000, cab.calcTotalPrice(10, motorbike), 0);
        assertEquals(0, cab.calcTotalPrice(10.5, motorbike), 0);
        assertEquals(0, cab.calcTotalPrice(2, "-3:40000"), 0);
        // Type 3 prices by range with no time charge; beyond the ranges the label shows text
        // instead of an amount.
        DataService.carType = 3;
        cab.showPrice(4, 600, 0, 0);
        assertEquals("range price, no time", rials("60,000"), fare(cab));
        cab.showPrice(12, 600, 0, 0);
        assertEquals("beyond the ranges", "کرايه: طبق تعرفه", fare(cab));
    }

    @Test
    public void zoneLookups() {
        CabStart cab = orderForm(1).get();
        // findNear gives the zone nearest the point, or 0 when both zones are too far, as 8 km
        // from each is.
        assertEquals(1, cab.findNear(34.03, 58.19));
        assertEquals(2, cab.findNear(34.09, 58.23));
        assertEquals("nearer to the airport", 2, cab.findNear(34.07, 58.22));
        assertEquals("8 km from both", 0, cab.findNear(33.9, 58.0));
        // getStaticPrice gives 0 when no price is set for the pair of zones or for the car type.
        assertEquals(250000, cab.getStaticPrice(2, 1), 0);
        assertEquals("no [1-1]", 0, cab.getStaticPrice(1, 1), 0);
        DataService.carType = 5;
        assertEquals("a type with no zone prices", 0, cab.getStaticPrice(1, 2), 0);
        DataService.carType = 10;
        assertEquals(0, cab.getStaticPrice(1, 2), 0);

        // airport and back to the centre: two zone prices
        DataService.carType = 2;
        // A second destination right beside the pickup falls in zone 1, so both legs have a zone
        // price, 350000 each for type 2.
        DataService.to2Lat = LAT + 0.001;
        DataService.to2Lng = LNG;
        cab.calcShowPrice();
        assertEquals(rials("700,000"), fare(cab));
        cab.findViewById(R.id.dest2B).performClick();
        answerAlert(1);
        // dest2B, answered with 1, removes the second destination and leaves one leg.
        assertEquals("the second destination removed: its leg too", rials("350,000"), fare(cab));
        // a second destination outside every zone: by the route, both legs
        DataService.to2Lat = 33.9;
        DataService.to2Lng = 58.0;
        cab.calcShowPrice();
        // settle waits for both routes. Their sum, 350771 + 878627 = 1229398, shows as 1,230,000.
        settle();
        // 14388 m, 1727 s at 17000 a km: 350771; 40781 m, 4894 s: 878627
        assertEquals(rials("1,230,000"), fare(cab));
    }
}
