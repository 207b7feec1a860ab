/*
 * Tests SearchAddressActivity and Places as reached from Choose. Each screen opened for a result
 * is built on its own with Robolectric, and returnResult hands its result back by hand, after
 * which Choose recentres on the returned point. Saved places live in the settings as a count under
 * placesC plus the strings ad, lat and lng with the place's index appended, mirrored in
 * DataService.places. The tests seed and read those keys directly, and drive the popup menus of
 * Places by calling their item listener.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: searching an address, and the saved places. */
public class PlacesTest extends MapScreenTest {
    /**
     * Reads each row's address by asking the adapter for a fresh row view; a hidden list or one
     * with no adapter counts as empty.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.addressT)).getText().toString());
        return rows;
    }

    static void pickRow(ListView list, int position) {
        // The position is used as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Hands the result of the screen opened for a result back to the screen that opened it. */
    static void returnResult(Activity from, IntentForResult opened, Activity to) {
        // Only a finished screen has a result to pass on.
        assertTrue(to.isFinishing());
        // receiveResult delivers the result to the opener with the original request intent, and
        // idling lets what that handler posts run.
        shadowOf(from).receiveResult(opened.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    SearchAddressActivity search(IntentForResult opened) {
        // Choose opens the search with request code 2.
        assertEquals(2, opened.requestCode);
        return Robolectric.buildActivity(SearchAddressActivity.class, opened.intent).setup().get();
    }

    @Test
    public void searchByTextOrVoiceListsMatchesAndAPickMovesTheMap() {
        Choose choose = openFromCabStart();
        click(choose, R.id.search);
        IntentForResult opened = shadowOf(choose).getNextStartedActivityForResult();
        SearchAddressActivity search = search(opened);
        search.searchBox.setText("hospital");
        search.findViewById(R.id.search).performClick();
        search.findViewById(R.id.search).performClick(); // again before the answer: still one list
        waitFor(() -> !rows(search.list).isEmpty());
        // Running on after the first rows appear lets any reply to the second click land before
        // the list is compared.
        runFor(500);
        assertEquals(Arrays.asList("Hospital"), rows(search.list));
        pickRow(search.list, 0);
        returnResult(choose, opened, search);
        assertAt(34.0240, 58.1650, choose.mapView.getMapCenter());
        waitFor(() -> text(choose, R.id.addressT).equals("Hospital"));

        click(choose, R.id.voice);
        IntentForResult voice = shadowOf(choose).getNextStartedActivityForResult();
        // The voice button asks the system recogniser for speech in fa-IR.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        assertEquals("fa-IR", voice.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The first recognised phrase is toasted and becomes the text of a new search started for
        // a result.
        shadowOf(choose).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("پارک", "بارک"))));
        assertEquals("پارک", ShadowToast.getTextOfLatestToast());
        SearchAddressActivity spoken = search(shadowOf(choose).getNextStartedActivityForResult());
        assertEquals("پارک", spoken.searchBox.getText().toString());
        waitFor(() -> !rows(spoken.list).isEmpty());
        assertEquals(Arrays.asList("پارک ملت"), rows(spoken.list));
    }

    @Test
    public void searchIgnoresShortTextTellsNoMatchAndBackCancels() {
        Choose choose = openFromCabStart();
        click(choose, R.id.search);
        SearchAddressActivity search = search(shadowOf(choose).getNextStartedActivityForResult());
        String prompt = text(search, R.id.msgT);
        search.searchBox.setText("pa");
        // Text of two characters is ignored, so the prompt stays.
        click(search, R.id.search);
        assertEquals("two characters are ignored", prompt, text(search, R.id.msgT));
        search.searchBox.setText("nowhere");
        search.findViewById(R.id.search).performClick();
        String searching = text(search, R.id.msgT);
        // The message changes from the searching text to the no-match one, and the list stays
        // hidden.
        waitFor(() -> !text(search, R.id.msgT).equals(searching));
        assertEquals(View.VISIBLE, search.findViewById(R.id.msgT).getVisibility());
        assertEquals(View.GONE, search.list.getVisibility());
        click(search, R.id.backI);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());

        // With checkActivities on, intents resolve only to known activities, so the recogniser
        // intent has no target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a recogniser
        click(choose, R.id.voice);
        assertEquals(choose.getString(R.string.noSupportVoiceReg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPlaceAddedThroughTheMapIsKeptAndPickedFromChoose() {
        Choose choose = openFromCabStart();
        click(choose, R.id.menuI);
        click(choose, R.id.menu3Lay);
        Intent list = shadowOf(choose).getNextStartedActivity();
        Places places = Robolectric.buildActivity(Places.class, list).setup().get();
        assertEquals(View.VISIBLE, places.findViewById(R.id.msgT).getVisibility());

        // payb starts Choose for a result with type 4, to add a place from the map.
        click(places, R.id.payb);
        IntentForResult add = shadowOf(places).getNextStartedActivityForResult();
        assertEquals(4, add.intent.getIntExtra("type", 0));
        Choose map = open(add.intent);
        moveTo(map, 34.0165, 58.1735, "Bazaar");
        click(map, R.id.okB);
        returnResult(places, add, map);
        assertEquals(Arrays.asList("Bazaar"), rows(places.list));

        DataService.places.clear(); // a new run: only the settings are left
        // The Places opened from Choose rebuilds its list from the settings alone.
        click(choose, R.id.select);
        IntentForResult pick = shadowOf(choose).getNextStartedActivityForResult();
        Places saved = Robolectric.buildActivity(Places.class, pick.intent).setup().get();
        assertEquals(Arrays.asList("Bazaar"), rows(saved.list));
        pickRow(saved.list, 0);
        returnResult(choose, pick, saved);
        assertAt(34.0165, 58.1735, choose.mapView.getMapCenter());
        assertEquals("Bazaar", text(choose, R.id.addressT));
    }

    /**
     * Opens a row's popup by long press or plain click, then triggers the given item through the
     * listener of the latest shadowed PopupMenu.
     */
    void menu(Places places, int row, boolean longPress, int item) {
        if (longPress)
            places.list.getOnItemLongClickListener().onItemLongClick(places.list, null, row, row);
        else
            pickRow(places.list, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void savedPlaceChangedRenamedAndDeletedAndAPickedNameStaysUntilTheMapMoves() {
        start = startLoggedIn();
        // Seeds two saved places into the settings, under the keys Places reads.
        DataService.settings.edit().putInt("placesC", 2).putString("ad0", "Bazaar").putString("lat0", "34.0165")
                .putString("lng0", "58.1735").putString("ad1", "Airport").putString("lat1", "34.1")
                .putString("lng1", "58.24").apply();
        ActivityController<Places> controller = Robolectric.buildActivity(Places.class,
                new Intent(start.get(), Places.class).putExtra("type", 0)).setup();
        Places places = controller.get();

        // Change starts Choose for a result, centred on the saved point.
        menu(places, 0, false, R.id.change);
        IntentForResult change = shadowOf(places).getNextStartedActivityForResult();
        Choose map = open(change.intent);
        assertAt(34.0165, 58.1735, map.mapView.getMapCenter());
        moveTo(map, 34.0195, 58.1690, "Library");
        click(map, R.id.okB);
        returnResult(places, change, map);
        assertEquals(Arrays.asList("Library", "Airport"), rows(places.list));
        // The settings hold coordinates as strings, so the value is parsed here.
        assertEquals(34.0195, Double.parseDouble(DataService.settings.getString("lat0", "")), 2e-4);

        menu(places, 0, true, R.id.edit);
        placeEditActivity edit = Robolectric.buildActivity(placeEditActivity.class,
                shadowOf(places).getNextStartedActivity()).setup().get();
        assertEquals("Library", ((TextView) edit.findViewById(R.id.desE)).getText().toString());
        ((TextView) edit.findViewById(R.id.desE)).setText(" Home ");
        // The name typed with spaces around it is stored trimmed.
        click(edit, R.id.endB);
        assertTrue(edit.isFinishing());
        // Places rebuilds its rows on resume, which brings in the edit.
        controller.pause().resume();
        assertEquals(Arrays.asList("Home", "Airport"), rows(places.list));
        assertEquals("Home", DataService.settings.getString("ad0", ""));

        menu(places, 1, true, R.id.edit);
        edit = Robolectric.buildActivity(placeEditActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
        ((TextView) edit.findViewById(R.id.desE)).setText("Nowhere");
        click(edit, R.id.endCuB);
        controller.pause().resume();
        assertEquals("left without sending", Arrays.asList("Home", "Airport"), rows(places.list));

        // Delete by plain click drops the row and lowers placesC.
        menu(places, 1, false, R.id.delete);
        assertEquals(Arrays.asList("Home"), rows(places.list));
        assertEquals(1, DataService.settings.getInt("placesC", 0));

        Choose choose = nextChoose();
        click(choose, R.id.select);
        IntentForResult pick = shadowOf(choose).getNextStartedActivityForResult();
        Places saved = Robolectric.buildActivity(Places.class, pick.intent).setup().get();
        pickRow(saved.list, 0);
        returnResult(choose, pick, saved);
        // After a pick, the address tick shows the saved name from DataService.selectedAddress
        // instead of a looked-up one, and a later map move clears it.
        choose.myRunnable.run(); // the map's address tick, as its timer runs it
        assertEquals("Home", DataService.selectedAddress);
        assertEquals("Home", text(choose, R.id.addressT));
        moveTo(choose, 34.0165, 58.1735, "Bazaar");
        assertEquals("", DataService.selectedAddress);

        menu(places, 0, true, R.id.delete);
        // With no places left, the empty message shows again.
        assertEquals(View.VISIBLE, places.findViewById(R.id.msgT).getVisibility());
        assertEquals(0, DataService.settings.getInt("placesC", -1));
    }
}
