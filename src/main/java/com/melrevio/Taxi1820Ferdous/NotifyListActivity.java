/*
 * Fetches the user's notification messages from the server every time the screen resumes and lists
 * them newest first. loadReport posts the request on a one-off background thread, then parses the
 * reply on the UI thread and hands the array to showList. showList keeps the raw array in svrList
 * and builds the titles in nList in reverse order. message() undoes that reversal, so both the row
 * adapter and the tap handler read the right entry. A placeholder text stays visible until a
 * non-empty list arrives.
 */
package com.melrevio.Taxi1820Ferdous;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyListActivity extends AppCompatActivity {

    /**
     * Row titles in display order; the adapter is backed by this list, so it must keep one entry
     * per element of svrList.
     */
    ArrayList<String> nList = new ArrayList<String>();
    public ListView list;
    /**
     * Raw message array as the server sent it, oldest first; it stays null until the first
     * successful load.
     */
    JSONArray svrList;
    TextView placesDes;

    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_list);

        init();

        // A tap shows the full title and body of that row's message; any error, including a
        // missing field or a null svrList, is silently ignored.
        list.setOnItemClickListener((ad, view, position, arg3) -> {
            try {
                JSONObject m = message(position);
                DataService.showAlert(NotifyListActivity.this,m.getString("Title"),m.getString("Body"),getString(R.string.ok),"",null);
            }catch (Exception ignored){}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The placeholder is shown again before each reload; if the server answers with a res
        // other than 1, it simply stays visible.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        loadReport();
    }

    public void backClick(View view) {
        NotifyListActivity.this.finish();
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        placesDes = findViewById(R.id.msgT);
        list = findViewById(R.id.list);

        // The same dialog is reused: loadReport shows it, and the UI callback dismisses it.
        progDialog = DataService.getProcessBox(NotifyListActivity.this, true);
    }

    public void showList(JSONArray mList){
        svrList=mList;
        nList.clear();
        // Titles are collected newest first
        for(int p=svrList.length()-1;p>=0;p--){
            try{
                // A null Title, or an element that cannot be read, still adds "-", so nList always
                // matches svrList in length, which message() relies on.
                if(svrList.getJSONObject(p).isNull("Title"))
                    nList.add("-");
                else
                    nList.add(svrList.getJSONObject(p).getString("Title"));
            }catch (JSONException e){
                nList.add("-");
            }
        }

        if(!nList.isEmpty()){
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new IconicAdapter());
        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    protected void loadReport() {
        progDialog.show();

        // Each load makes its own executor; shutdown after the task is queued lets its thread end
        // once the request finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final String resp = DataService.post("report_msg", "id=" + DataService.idS,  0);

            runOnUiThread(() -> {
                if (progDialog != null)
                    progDialog.dismiss();

                // The reply is trimmed to the text from the first "{" to the last "}", so
                // 'ok{"res":1,"r":[]}\n' parses as '{"res":1,"r":[]}'; a short reply, one without
                // braces, or a parse failure shows the server error alert.
                if (resp.length() >= 5 && resp.contains("{") && resp.contains("}")) {
                    try {
                        JSONObject json = new JSONObject(resp.substring(resp.indexOf("{"), resp
                                .lastIndexOf("}") + 1));
                        if (json.getInt("res") == 1) {
                            showList(json.getJSONArray("r"));
                        }
                    } catch (Exception e) {
                        DataService.showAlert(NotifyListActivity.this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", null);
                    }
                } else {
                    DataService.showAlert(NotifyListActivity.this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", null);
                }

            });
            executor.shutdown();
        });
    }

    /** The message of a list row: rows run newest first, as nList does. */
    JSONObject message(int position) throws JSONException {
        // Maps a display row back to svrList: with 5 messages, row 0 reads index 4 and row 4 reads
        // index 0.
        return svrList.getJSONObject(svrList.length() - 1 - position);
    }

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(NotifyListActivity.this, R.layout.notification, R.id.title, nList);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // A JSONException stops filling the row partway, so the views after the failing field
            // keep whatever the inflated or recycled row held.
            try {
                JSONObject m = message(position);

                TextView titleT = row.findViewById(R.id.title);
                titleT.setText(m.getString("Title"));
                titleT.setTypeface(DataService.Titr);

                TextView bodyT = row.findViewById(R.id.message);
                // Bodies longer than 150 characters are cut: a 200-character body shows its first
                // 150 characters plus " ...".
                if (m.getString("Body").length() > 150)
                    bodyT.setText(m.getString("Body").substring(0, 150) + " ...");
                else
                    bodyT.setText(m.getString("Body"));
                bodyT.setTypeface(DataService.Yekan);

                ImageView img = row.findViewById(R.id.icon);
                // The default icon is set explicitly because a recycled row may still hold the
                // previous message's image.
                if (m.has("img") && !m.getString("img").isEmpty()) {
                    Picasso.get().load(m.getString("img"))
                            .into(img);
                } else
                    img.setImageResource(R.mipmap.msg);

            } catch (JSONException e) {
            }

            return row;
        }
    }

}
