/*
 * Shows and edits the user's saved places, held in memory in DataService.places and persisted in
 * DataService.settings as a "placesC" count plus indexed "ad", "lat" and "lng" keys. fillList
 * always reloads from the settings, then rebuilds the address list, the adapter and both click
 * handlers. Adding or re-picking a location goes through Choose, with request codes 1 and 2
 * handled in onActivityResult. Renaming goes through placeEditActivity, whose new address comes
 * back in DataService.resAddress and is applied in onResume. When started with type 1, tapping a
 * row returns that place as the result instead of opening the menu.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Places extends Activity {

    /**
     * One saved place; its fields are changed in place when the user edits it.
     */
    class Place {
        public String address;
        public double lat, lng;

        public Place(String a, double lt, double ln) {
            address = a;
            lat = lt;
            lng = ln;
        }

    }

    /**
     * Address strings backing AddressAdapter, rebuilt from DataService.places on each fillList.
     */
    ArrayList<String> Names = new ArrayList<String>();
    public ListView list;
    TextView placesDes;

    /**
     * selectedPos remembers the row a menu or a child activity acts on, because the result arrives
     * later; type comes from the "type" extra.
     */
    int selectedPos, type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        // With no extras, getExtras() returns null, the exception is swallowed and type stays 0,
        // which is the menu mode.
        type = 0;
        Bundle b = null;
        try {
            b = getIntent().getExtras();
            if (b.containsKey("type"))
                type = b.getInt("type");
        } catch (Exception e) {
        }

        init();
        fillList();
    }

    public void backClick(View view) {
        Places.this.setResult(RESULT_CANCELED);
        Places.this.finish();
    }

    public void addClick(View view) {

        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        Intent intent = new Intent(Places.this, Choose.class);
        intent.putExtras(bundle);
        Toast.makeText(Places.this, this.getResources().getString(R.string.selectforplace), Toast.LENGTH_LONG).show();
        // Request code 1 is treated as adding a new place in onActivityResult.
        Places.this.startActivityForResult(intent, 1);

    }

    /**
     * Writes the count and one key triple per place. Keys past the new count are left behind but
     * never read: after deleting one of 3 places, placesC becomes 2 and ad2 is ignored.
     */
    public static void saveDefPlace() {
        SharedPreferences.Editor edit = DataService.settings.edit();

        edit.putInt("placesC", DataService.places.size());
        for (int i = 0; i < DataService.places.size(); i++) {
            edit.putString("ad" + i, DataService.places.get(i).address);
            edit.putString("lat" + i, String.valueOf(DataService.places.get(i).lat));
            edit.putString("lng" + i, String.valueOf(DataService.places.get(i).lng));
        }
        // apply() updates the in-memory preferences at once, so the loadDefPlace that follows in
        // fillList already sees these values.
        edit.apply();

    }

    /**
     * Replaces the in-memory list with what is stored; missing keys fall back to "-" and 0.0.
     */
    public void loadDefPlace() {
        int count = DataService.settings.getInt("placesC", 0);

        DataService.places.clear();
        for (int i = 0; i < count; i++) {
            // Coordinates are stored as strings; String.valueOf and Double.parseDouble round-trip
            // a double exactly.
            Place p = new Place(DataService.settings.getString("ad" + i, "-"),
                    Double.parseDouble(DataService.settings.getString("lat" + i, "0")),
                    Double.parseDouble(DataService.settings.getString("lng" + i, "0")));
            DataService.places.add(p);
        }
    }

    /**
     * Because this reloads from the settings, any change to DataService.places must be saved with
     * saveDefPlace first, or it is lost here.
     */
    public void fillList() {
        Names.clear();
        this.loadDefPlace();

        if (DataService.places.isEmpty()) {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);

        } else {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            for (int i = 0; i < DataService.places.size(); i++)
                Names.add(DataService.places.get(i).address);

            list.setAdapter(new AddressAdapter());

            // A long press always opens the change/edit/delete menu, even in type 1 picking mode.
            list.setOnItemLongClickListener((ad, view, position, arg3) -> {
                Places.this.selectedPos = position;

                PopupMenu popup = new PopupMenu(Places.this, placesDes);
                popup.getMenuInflater().inflate(R.menu.place_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // "change" re-picks the location in Choose with the current values preset;
                        // the result returns as request code 2.
                        if (id == R.id.change) {

                            Bundle bundle = new Bundle();
                            bundle.putString("address", DataService.places.get(selectedPos).address);
                            bundle.putInt("type", 4);
                            bundle.putDouble("lat", DataService.places.get(selectedPos).lat);
                            bundle.putDouble("lng", DataService.places.get(selectedPos).lng);
                            Intent intent = new Intent(Places.this, Choose.class);
                            intent.putExtras(bundle);
                            Places.this.startActivityForResult(intent, 2);
                            Toast.makeText(Places.this, Places.this.getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                        } else if (id == R.id.edit) {
                            Bundle bundle = new Bundle();
                            bundle.putString("address", DataService.places.get(selectedPos).address);
                            // Started without a result code; the edited address comes back through
                            // DataService.resAddress and is applied in onResume.
                            Intent intent = new Intent(Places.this, placeEditActivity.class);
                            intent.putExtras(bundle);
                            Places.this.startActivity(intent);
                        } else {
                            // The remaining menu item deletes the place, then saves and rebuilds
                            // the list so the indexes stay aligned.
                            DataService.places.remove(selectedPos);
                            Places.saveDefPlace();
                            fillList();
                        }
                        return true;
                    }
                });

                popup.show();
                return true;
            });

            list.setOnItemClickListener((ad, view, position, arg3) -> {
                Places.this.selectedPos = position;

                // In type 1 mode, the tapped place is returned to the caller as address, lat and
                // lng extras, and the screen closes.
                if (type == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("address", DataService.places.get(selectedPos).address);
                    intent.putExtra("lat", DataService.places.get(selectedPos).lat);
                    intent.putExtra("lng", DataService.places.get(selectedPos).lng);
                    Places.this.setResult(RESULT_OK, intent);
                    Places.this.finish();

                } else {
                    PopupMenu popup = new PopupMenu(Places.this, placesDes);
                    popup.getMenuInflater().inflate(R.menu.place_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.change) {
                                Bundle bundle = new Bundle();
                                bundle.putString("address", DataService.places.get(selectedPos).address);
                                bundle.putInt("type", 4);
                                bundle.putDouble("lat", DataService.places.get(selectedPos).lat);
                                bundle.putDouble("lng", DataService.places.get(selectedPos).lng);
                                Intent intent = new Intent(Places.this, Choose.class);
                                intent.putExtras(bundle);
                                Places.this.startActivityForResult(intent, 2);
                                Toast.makeText(Places.this, Places.this.getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                            } else if (id == R.id.edit) {
                                Bundle bundle = new Bundle();
                                bundle.putString("address", DataService.places.get(selectedPos).address);
                                Intent intent = new Intent(Places.this, placeEditActivity.class);
                                intent.putExtras(bundle);
                                Places.this.startActivity(intent);
                            } else {
                                DataService.places.remove(selectedPos);
                                Places.saveDefPlace();
                                fillList();
                            }
                            return true;
                        }
                    });

                    popup.show();
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                // A missing lat or lng extra is stored as 0.0.
                DataService.places.add(new Place(data.getStringExtra("address"), data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
                Places.saveDefPlace();
                fillList();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // This overwrites the place remembered in selectedPos with the coordinates picked
                // in Choose.
                DataService.places.get(selectedPos).address = data.getStringExtra("address");
                DataService.places.get(selectedPos).lat = data.getDoubleExtra("lat", 0);
                DataService.places.get(selectedPos).lng = data.getDoubleExtra("lng", 0);
                Places.saveDefPlace();
                fillList();
            }
        } else if (requestCode == 3) {
            // Handled like onResume: a pending edited address is applied to the selected place
            // once, then cleared.
            if (!DataService.resAddress.isEmpty()) {
                DataService.places.get(selectedPos).address = DataService.resAddress;
                DataService.resAddress = "";
                Places.saveDefPlace();
                fillList();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Clearing resAddress makes sure the edited address is applied to selectedPos only once,
        // not on every later resume.
        if (!DataService.resAddress.isEmpty()) {
            DataService.places.get(selectedPos).address = DataService.resAddress;
            DataService.resAddress = "";
            Places.saveDefPlace();
            fillList();
        }
    }

    private void init() {

        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        placesDes = findViewById(R.id.msgT);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);

        TextView payB = findViewById(R.id.payb);
        payB.setTypeface(DataService.Yekan);

    }

    class AddressAdapter extends ArrayAdapter<String> {
        AddressAdapter() {
            super(Places.this, R.layout.row_place, R.id.addressT, Names);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            // The row text is reset from Names, so the address font applies to every row,
            // including recycled ones.
            TextView adressT = row.findViewById(R.id.addressT);
            adressT.setTypeface(DataService.Titr);
            adressT.setText(Names.get(position));

            return row;
        }
    }
}
