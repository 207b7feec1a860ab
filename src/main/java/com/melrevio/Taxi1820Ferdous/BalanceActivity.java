/*
 * Shows the user's balance and payment history from the server and lets them start a top-up
 * payment. loadReport posts the user id and a success-only flag to the payreport endpoint on a
 * background thread. Back on the UI thread it writes the balance and, on success, hands the record
 * array to showList, which builds the row texts for IconicAdapter. payClick swaps the history
 * views for an amount panel, and payStartClick checks the amount and opens the payment URL in the
 * app or externally. onResume and the back key close that panel, restoring the message or the
 * list, and onResume reloads the report every time.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class BalanceActivity extends AppCompatActivity {
    TextView placesDes;
    TextView onlySucT;
    TextView balanceT;
    public ListView list;
    LinearLayout payl;
    LinearLayout payStartL;
    EditText priceE;
    TextView paylabel;
    AlertDialog progDialog;

    /**
     * Row texts for the adapter, kept index-aligned with svrList, which the adapter reads by the
     * same position.
     */
    ArrayList<String> nList = new ArrayList<>();
    JSONArray svrList;

    /**
     * Chooses the s parameter in loadReport: true sends s=1, false sends s=0.
     */
    boolean onlySuc=true;
    /**
     * Records whether the empty message, rather than the list, was showing when the pay panel
     * opened, so closing the panel restores the right view.
     */
    boolean visibleIM=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the payment screen closes the amount panel before the report is reloaded
        // to pick up any new payment.
        if(payStartL.getVisibility()==View.VISIBLE)
        {
            payStartL.setVisibility(View.GONE);
            if(visibleIM)
                placesDes.setVisibility(View.VISIBLE);
            else
                list.setVisibility(View.VISIBLE);
            payl.setVisibility(View.VISIBLE);
        }
        loadReport();
    }

    //=========================================================================
    public void payClick(View view){
        // Must be captured before the views are hidden, or the restore would always see GONE.
        visibleIM=placesDes.getVisibility()==View.VISIBLE;
        placesDes.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        payl.setVisibility(View.GONE);
        payStartL.setVisibility(View.VISIBLE);
        // The default amount is rounded to a whole number so the field never shows a fraction.
        priceE.setText(String.valueOf(Math.round(DataService.payDef)));
        priceE.setSelectAllOnFocus(true);
        priceE.selectAll();
    }


    public void statusClick(View view){
        // Each tap flips the filter and refetches, so the label and the data stay in step.
        onlySuc=!onlySuc;
        if(onlySuc)
            onlySucT.setText("پرداخت های موفق");
        else
            onlySucT.setText("همه پرداخت ها");
        loadReport();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // Back first closes an open amount panel and consumes the key; only with the panel
            // closed does it leave the activity.
            if(payStartL.getVisibility()==View.VISIBLE)
            {
                payStartL.setVisibility(View.GONE);
                if(visibleIM)
                    placesDes.setVisibility(View.VISIBLE);
                else
                    list.setVisibility(View.VISIBLE);
                payl.setVisibility(View.VISIBLE);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    public void payStartClick(View view){
        int minAmo=10000;
        // Minimum is 10000 when isrial is set, otherwise 1000, and 10 whenever isothercurency is
        // set, whatever isrial is.
        if(DataService.isrial) minAmo=10000;else minAmo=1000;

        if(DataService.isothercurency)
            minAmo=10;

        double payNo=0;
        try
        {
            payNo=Double.parseDouble(priceE.getText().toString());
        }
        catch (Exception ex)
        {payNo=0;}


        // Unparsable input becomes 0 and is rejected; for example "abc" gives 0, which fails
        // against any minimum.
        if(payNo==0 || payNo<minAmo) {
            DataService.showAlert(BalanceActivity.this, "مبلغ نادرست",
                    " حداقل مبلغ شارژ "+minAmo+" "+DataService.moneyStr+" است", getString(R.string.ok), "", null);
            return;
        }

        // Scales the amount by ten in the remaining currency case: entering 1500 sends 15000.0,
        // since a double concatenates with its decimal part.
        if(!DataService.isothercurency && !DataService.isrial) payNo=payNo*10;
        // payinternal sends the same URL to PayActivity as the "url" extra; otherwise the system
        // opens it with ACTION_VIEW.
        if(DataService.payinternal) {
            Bundle extras = new Bundle();
            extras.putString("url", DataService.payURL + "?p=" + payNo + "&id=" + DataService.idS+"&t=2");
            Intent intent = new Intent(BalanceActivity.this, PayActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
        else
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + payNo + "&id=" + DataService.idS+"&t=2")));
        }

    }

    //=========================================================================
    public void backClick(View view){
        finish();
    }
    /**
     * Shows nList entries in priceT and styles the other row fields from the svrList object at the
     * same position, so both lists must match in length and order.
     */
    class IconicAdapter extends ArrayAdapter<String> {


        IconicAdapter() {
            super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            try {
                JSONObject wD = svrList.getJSONObject(position);

                TextView title = row.findViewById(R.id.statusT);
                if (wD.getInt("Status") == 1)
                    title.setText("وضعيت : پرداخت شده");
                else
                    title.setText("وضعيت : ناموفق");
                title.setTypeface(DataService.Titr);



                title = row.findViewById(R.id.dateT);
                title.setText(wD.getString("Date") + " " + wD.getString("Time"));
                title.setTypeface(DataService.Yekan);

                title = row.findViewById(R.id.refT);
                // Without a ref, a paid record gets one fixed label and a failed one another.
                if (wD.isNull("ref")) {

                    if (wD.getInt("Status") == 1)
                        title.setText("پرداخت نقدی");
                    else
                        title.setText("ناموفق");


                } else
                    title.setText(wD.getString("ref"));
                title.setTypeface(DataService.Yekan);

                title = row.findViewById(R.id.priceT);
                title.setTypeface(DataService.Titr);
                // Negative values are shown in red; others use the dark theme color.
                if (wD.getDouble("Value")<0)
                    title.setTextColor(Color.RED);
                else
                    title.setTextColor(getResources().getColor(R.color.colorVeryDark));
            }
            catch (JSONException ex){}

            return row;
        }
    }

    //=========================================================================
        private void init() {


        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        onlySucT = findViewById(R.id.onlySucT);
        balanceT = findViewById(R.id.balanceT);
        list=findViewById(R.id.list);
        payl=findViewById(R.id.payl);
        payStartL=findViewById(R.id.payStartL);
        priceE=findViewById(R.id.priceE);
        paylabel=findViewById(R.id.paylabel);
        paylabel.setText("مبلغ مورد نظر را به "+DataService.moneyStr+" وارد کنيد");

        onlySucT.setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);
        payStartL.setVisibility(View.GONE);

        // The pay section is hidden when there is no payment URL or when directpay is set.
        if(DataService.payURL.trim().isEmpty() || DataService.directpay )
            payl.setVisibility(View.GONE);
        else
            payl.setVisibility(View.VISIBLE);
        balanceT.setTypeface(DataService.Yekan);
        paylabel.setTypeface(DataService.Yekan);

        placesDes.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.payb)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.bottonB2)).setTypeface(DataService.Titr);
        ((EditText) findViewById(R.id.priceE)).setTypeface(DataService.Yekan);


        // The list stays hidden until showList receives records.
        list.setVisibility(View.GONE);
    }

    //=========================================================================
    public void showList(JSONArray siList) {
        // Stored first because the adapter later reads it by row position.
        this.svrList=siList;

        nList.clear();
        for (int p = 0; p < svrList.length(); p++) {
            try {
                nList.add(DataService.format.format(Math.round(svrList.getJSONObject(p).getDouble("Value"))) + " " + DataService.moneyStr);
            } catch (JSONException e) {
                // A placeholder keeps nList aligned with svrList when a record lacks a numeric
                // Value.
                nList.add("-");
            }
        }

            // With no records, the message view replaces the list.
            if (!nList.isEmpty()) {
                placesDes.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new IconicAdapter());

            } else {
                placesDes.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }
    }



    //=========================================================================
    protected void loadReport() {

        // Shown on the UI thread before the background request starts; it is dismissed in the UI
        // callback on every path.
        progDialog.show();
        // A new single-thread executor is made for each call and shut down by its own task once
        // the result is posted.
        ExecutorService service =  Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String postParameters = "id="+DataService.idS;
            if(onlySuc)
                postParameters += "&s=1";
            else
                postParameters += "&s=0";

            String res = DataService.post("payreport" , postParameters, 0);
            runOnUiThread(() -> {
                if(progDialog!=null)
                    progDialog.dismiss();
                // Responses shorter than five characters or lacking braces are treated as a server
                // error without being parsed.
                if(res.length()<5 || !res.contains("{") || !res.contains("}")) {
                    DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    return;
                }
                try
                {
                    // Parses from the first opening brace to the last closing brace, so any text
                    // around the JSON is ignored.
                    JSONObject jObj = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                    // The balance is set before res is checked; a missing "b" throws and ends in
                    // the error alert instead.
                    balanceT.setText("موجودی شما : "+DataService.format.format(jObj.getDouble("b")) + " " + DataService.moneyStr);

                    // A res of -1 shows the empty message, 0 shows an error, and 1 fills the list;
                    // any other value changes only the balance.
                    if( jObj.getInt("res") == -1 ) {
                        placesDes.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                    else if( jObj.getInt("res") == 0 )
                        DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    if (jObj.getInt("res") == 1) showList(jObj.getJSONArray("r"));
                }
                catch (Exception E){
                    DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                }
            });
            // Shutting down inside the task lets the executor's thread end after this single job.
            service.shutdown();
        });
    }
}
