/*
 * Looks up addresses for a search text through a web autocomplete service and returns the one the
 * user taps, with its latitude and longitude, as the activity result. onCreate takes the starting
 * text from the intent extra "searchText" and searches at once when that text is not empty; later
 * searches come from searchClick. doSearch switches to the status message and calls posTask, which
 * fetches and parses on a background thread. posTask then passes the found places to fillList on
 * the UI thread, and fillList fills Names for AddressAdapter and sets up the item click that
 * finishes with RESULT_OK.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddressActivity extends Activity {
    TextView placesDes;
    public ListView list;
    int selectedPos;
    public ArrayList<MyPlace> places = new ArrayList<>();
    public String searchText = "";
    EditText searchBox;
    /**
     * Address strings shown by AddressAdapter; fillList rebuilds it from places, in the same
     * order, so row positions match indexes in places.
     */
    ArrayList<String> Names = new ArrayList<>();
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        Bundle extras = getIntent().getExtras();
        searchText = "";
        searchText = extras.getString("searchText");
        init();

        // An empty starting text shows a prompt instead of searching.
        if(!searchText.isEmpty()) {
            searchBox.setText(searchText);
            doSearch(searchText);
        }else{
            placesDes.setText("\u0645\u062a\u0646 \u062c\u0633\u062a\u062c\u0648 \u0631\u0627 \u062f\u0631 \u0628\u0627\u06a9\u0633 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f");
        }
    }

    public void doSearch(String s){
        searchText = s;
        // The list is hidden and the message shown while the request runs; fillList swaps them
        // back when results arrive.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        placesDes.setText("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648");
        posTask();
    }

    public void backClick(View view){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void searchClick(View view){
        // At least three characters are needed, so "ab" does nothing.
        if(searchBox.getText().toString().length()>2) {
          doSearch(searchBox.getText().toString());
        }
    }

    public void fillList(){
        Names.clear();
        if (places.isEmpty()){
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            placesDes.setText("\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648\u06cc \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
        }
        else
        {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            for (int i=0; i<places.size(); i++) Names.add(places.get(i).address);
            list.setAdapter(new AddressAdapter());
            // Returns the tapped row's address, lat and lng as extras and closes with RESULT_OK.
            list.setOnItemClickListener((adapterView, view, i, l) -> {
                selectedPos = i;
                Intent intent = new Intent();
                intent.putExtra("address", places.get(selectedPos).address);
                intent.putExtra("lat", places.get(selectedPos).lat);
                intent.putExtra("lng", places.get(selectedPos).lng);
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        searchBox = findViewById(R.id.searchBox);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);
        searchBox.setTypeface(DataService.Yekan);
        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * Holds one result: its address text and coordinates.
     */
    class MyPlace  {public String address; public double lat; public double lng;}

    /**
     * Fills a list of its own on the worker thread, which replaces places on the UI thread, so
     * overlapping searches do not mix. A failed request shows the server error text.
     */
    protected void posTask(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String response = "";
            ArrayList<MyPlace> found = new ArrayList<>();
            try {
                // The search text is URL-encoded; the query also carries fixed lat and lon values,
                // a 50 km distance filter and the API key from DataService.
                URL url = new URL("https://map.ir/search/v2/autocomplete?text=" + URLEncoder.encode(searchText, "UTF-8") +
                        "&lat=34.018331&lon=58.171324&$filter=distance eq 50km" +
                        "&x-api-key=" + DataService.mapAPI);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                response = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
            }
            catch (Exception e) {}

            // Replies of ten characters or fewer are not parsed and leave the list empty.
            if (response.length()>10)
            {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray jsonArray = jsonObj.getJSONArray("value");
                    for (int i = 0; i<jsonArray.length();i++){
                        MyPlace p = new MyPlace();
                        p.address = jsonArray.getJSONObject(i).getString("address");
                        // The coordinates array holds longitude at index 0 and latitude at index
                        // 1, so lat is read from index 1 and lng from index 0.
                        p.lat = jsonArray.getJSONObject(i).getJSONObject("geom").getJSONArray("coordinates").getDouble(1);
                        p.lng = jsonArray.getJSONObject(i).getJSONObject("geom").getJSONArray("coordinates").getDouble(0);
                        found.add(p);
                    }
                }catch (Exception e){}
            }

            // Only an empty response counts as failure. In that case the server error text
            // replaces the not-found message that fillList has just set, while a non-empty reply
            // with no places keeps that message.
            boolean failed = response.isEmpty();
            runOnUiThread(() -> {
                places = found;
                fillList();
                if (failed) placesDes.setText(R.string.serverErrFull);
            });
            executor.shutdown();
        });
    }

    /**
     * Reads the stream line by line and ends each line with '\n', so "a\r\nb" becomes "a\nb\n". A
     * read error returns what was read so far, and the stream is closed in finally.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {}
        finally {
            try {
                is.close();
            } catch (IOException e) {}
        }
        return sb.toString();
    }

    class AddressAdapter extends ArrayAdapter<String> {
        /**
         * Backed by the Names list itself, so the rows follow its current contents.
         */
        AddressAdapter() {super(SearchAddressActivity.this, R.layout.row_place, R.id.addressT, Names);}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base view binds the Names entry to addressT; this override also applies the Titr
            // typeface.
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            ((TextView) row.findViewById(R.id.addressT)).setText(Names.get(position));
            return row;
        }
    }
}
