/*
 * Lists the current user's past services and opens one on tap. onCreate binds the views with the
 * empty-state message showing, then loadReport posts a "report" request for DataService.idS off
 * the main thread and hands the reply back to the UI thread. A reply with res 1 goes to showList,
 * which keeps the JSON array in svrList, fills nList with one entry per item and installs
 * IconicAdapter. The adapter takes its row count from nList but reads every displayed value from
 * svrList at the same position, so the two must keep the same length and order.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity {
    AlertDialog progDialog;
    TextView placesDes;
    public ListView list;
    public ImageView im;
    /**
     * Latest array from the server; its indexes match nList and the list positions.
     */
    JSONArray svrList;
    /**
     * Backing list for the adapter; each entry shows in nameT only until getView replaces the
     * text.
     */
    ArrayList<String> nList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        init();
        loadReport();
    }

    public void backClick(View v){
        finish();
    }

    /**
     * The screen starts in the empty state, with message and image visible and the list hidden,
     * until showList gets a non-empty array. The progress dialog is created here so that
     * loadReport can show it.
     */
    private void init(){
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes=findViewById(R.id.msgT);
        im=findViewById(R.id.imI);
        list=findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
        progDialog=DataService.getProcessBox(this, true);
    }
    /**
     * Replaces the stored array and rebuilds nList in place, so the adapter created below points
     * at the same list object.
     */
    public void showList(JSONArray svrs) {
        svrList=svrs;
        nList.clear();
        for (int i = 0; i < svrList.length(); i++) {
            try {
                // An item without "dname" still gets a "-" placeholder, which keeps nList aligned
                // with svrList.
                nList.add(svrList.getJSONObject(i).getString("dname"));
            } catch (JSONException e) {nList.add("-");}
        }
        // An empty array brings back the message and image instead of the list.
        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            IconicAdapter adapter = new IconicAdapter();
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, clickedView, position, id) -> {
                try {
                    Bundle bundle = new Bundle();
                    // The tapped item is passed as its JSON text under "svr", the key that
                    // ServiceShowActivity parses in onCreate.
                    bundle.putString("svr", svrList.getJSONObject(position).toString());
                    Intent next = new Intent(this, ServiceShowActivity.class);
                    next.putExtras(bundle);
                    startActivity(next);
                } catch (JSONException e) {}
            });
        } else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after init, which creates progDialog. The network call runs on a new single-thread
     * executor, and all view work runs through runOnUiThread.
     */
    protected void loadReport() {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("report","id=" + DataService.idS,0);
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                JSONObject res;
                // A reply shorter than 5 characters, or one lacking either brace, is treated as a
                // server error without any parsing.
                if (result.length() < 5 || !result.contains("{") || !result.contains("}") ) {
                    DataService.showAlert(this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",null);
                }
                else {
                    try {
                        // Only the text from the first "{" to the last "}" is parsed, so anything
                        // around the object is dropped; for example, ok{"res":1} followed by a
                        // newline parses as {"res":1}.
                        res = new JSONObject(result.substring(result.indexOf("{"), (result.lastIndexOf("}") + 1)));
                        // A res of -1 means there are no services, 0 means a server error and 1
                        // means a list under "r"; any other value shows nothing. A missing res or
                        // r, or bad JSON, lands in the catch and shows the server error.
                        if (res.getInt("res") == -1) {
                            DataService.showAlert(this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", getString(R.string.ok), "", null);
                        }
                        else if (res.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        }
                        if (res.getInt("res") == 1) {
                            showList(res.getJSONArray("r"));
                        }
                    } catch (Exception e) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    }
                }
            });
            // Runs on the worker thread once the UI task has been queued; after this task the
            // executor lets its thread end.
            executor.shutdown();
        });
    }

    /**
     * Row adapter over nList using R.layout.row_svr. The superclass inflates or reuses the row,
     * and getView then fills it from svrList.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ServiceReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            row = super.getView(position, convertView, parent);
            // The driver line uses Name from the JSON, not the dname string held in nList.
            TextView nameT = row.findViewById(R.id.nameT);
            try {
                JSONObject svr=svrList.getJSONObject(position);
                if ((!svr.isNull("Name")))
                {
                    nameT.setText("راننده : " + svr.getString("Name"));
                }
                else
                {
                    nameT.setText("راننده : ارسال نشده");
                }
                nameT.setTypeface(DataService.Titr);
                TextView addressT = row.findViewById(R.id.addressT);
                addressT.setTypeface(DataService.Yekan);
                if (!svr.isNull("FromAddress")) {
                    addressT.setVisibility(View.VISIBLE);
                    // ToAddress is also compared with the literal text "null", so a string value
                    // of "null" shows only the origin.
                    if (!svr.isNull("ToAddress")  && !svr.getString("ToAddress").equals("null")) {
                        addressT.setText("        از : " + svr.getString("FromAddress") + "\n        به : " + svr.getString("ToAddress"));
                    }
                    else{
                        addressT.setText("        از : " + svr.getString("FromAddress"));
                    }
                } else {
                    addressT.setVisibility(View.GONE);
                }
                TextView kmT = row.findViewById(R.id.kmT);
                kmT.setTypeface(DataService.Yekan);
                kmT.setVisibility(View.VISIBLE);
                // Status picks the kmT text. Values below 3, and exactly 3, 4 and 6, each get a
                // fixed label; 5 shows distance and minutes; any other value hides kmT. For
                // example, Status 5 with KM "12" and MinReal null shows "12" followed by the
                // distance unit text.
                if (svr.getInt("Status") < 3) {
                    kmT.setText("تکميل نشده");
                }

                else if (svr.getInt("Status") == 3) {
                    kmT.setText("کنسل توسط راننده");
                }
                else if (svr.getInt("Status") == 4) {
                    kmT.setText("کنسل توسط مسافر");
                }
                else if (svr.getInt("Status") == 6) {
                    kmT.setText("کنسل توسط مرکز");
                }
                else if (svr.getInt("Status") == 5) {
                    String km = "0";
                    if (!svr.isNull("KM"))
                        km = svr.getString("KM");
                    if (!svr.isNull("MinReal"))
                        kmT.setText(km + " کيلومتر در "+svr.getString("MinReal")+" دقيقه");
                    else
                        kmT.setText(km + " کيلومتر ");
                } else {
                    kmT.setVisibility(View.GONE);
                }
                TextView priceT= row.findViewById(R.id.priceT);
                if(svr.isNull("FinalPrice")){
                    priceT.setText("0");
                }
                else {
                    // The price is rounded to a whole number before DataService.format, so 9999.5
                    // becomes 10000.
                    priceT.setText(DataService.format.format(Math.round(svr.getDouble("FinalPrice"))));
                }
                priceT.setTypeface(DataService.Yekan);
                TextView dateT = row.findViewById(R.id.dateT);
                dateT.setText(svr.getString("Date") + "  " + svr.getString("Time"));
                dateT.setTypeface(DataService.Yekan);
            }catch (JSONException e){}
            return (row);
        }
    }
}
