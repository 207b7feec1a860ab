/*
 * Lets the user pick a reservation hour, minute and one of three service options, confirms through
 * a dialog, then posts the route, price and options held in DataService's static fields to the
 * server on a background thread. onCreate wires two spinners whose selections are copied into two
 * TextViews. sendClick reads the radio buttons and, after confirmation, sets time and dt before
 * loadStatus runs. loadStatus sends only when DataService.svrID is 0 and sets it back to 0
 * afterwards. The isInside flag kept by onResume and onPause decides whether the outcome appears
 * as a dialog or a toast, and a successful reply sets result -1 and closes the activity.
 */
package com.melrevio.Taxi1820Ferdous;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Reserve extends AppCompatActivity {
    EditText desE;
    String des, time, dt;
    /**
     * True only between onResume and onPause; server results use it to show a dialog while the
     * screen is in front and a toast otherwise.
     */
    boolean isInside = false;
    /**
     * Index of the checked option (0, 1 or 2); since it is a float, copying it into dt gives
     * "0.0", "1.0" or "2.0".
     */
    float item = 0;
    /**
     * Hold the chosen hour and minute text; sendClick builds time from these views, not from the
     * spinners.
     */
    TextView hour, min;
    Spinner hourSp, minSp;
    String[] hourItems, minItems;

    /**
     * Created once in init and shown again for every loadStatus call.
     */
    AlertDialog progDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        // init has to run first because it looks up hourSp, minSp, hour and min, which the code
        // below uses.
        init();

        // Hours run from 1 to 24, so position i holds hour i+1.
        hourItems = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
        ArrayAdapter adapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, hourItems);
        hourSp.setAdapter(adapter);

        // Minutes go in steps of five; only position 0 has two digits, so position 1 ("5") with
        // hour "9" later gives the time "9:5".
        minItems = new String[]{"00", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        ArrayAdapter adapter1 =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, minItems);
        minSp.setAdapter(adapter1);


        // Copies the chosen entry into the hour TextView; when nothing is selected it falls back
        // to "12".
        hourSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hour.setText(hourItems[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                hour.setText("12");
            }
        });

        minSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                min.setText(minItems[i]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                min.setText("00");
            }
        });

        // Position 11 is "12" and position 6 is "30", so the default time becomes 12:30 once the
        // listeners report these selections.
        hourSp.setSelection(11);
        minSp.setSelection(6);

        // The three options are plain RadioButtons kept exclusive by hand; clearing them all and
        // then checking supr1 makes the first option the default.
        clear();
        RadioButton radioButton = findViewById(R.id.supr1);
        radioButton.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Unchecks all three options; each tN Click handler calls this first so that only its own
     * button stays checked.
     */
    public void clear(){
        RadioButton radioButton = findViewById(R.id.supr1);
        radioButton.setChecked(false);
        RadioButton radioButton1 = findViewById(R.id.supr2);
        radioButton1.setChecked(false);
        RadioButton radioButton2 = findViewById(R.id.supr3);
        radioButton2.setChecked(false);
    }

    /**
     * Maps the checked option to item, falling back to 0 when none is checked, then asks for
     * confirmation; only a dialog result of 1 sets time and dt and starts the upload.
     */
    public void sendClick(View view){
        des = desE.getText().toString().trim();

        RadioButton radioButton = findViewById(R.id.supr1);
        RadioButton radioButton1 = findViewById(R.id.supr2);
        RadioButton radioButton2 = findViewById(R.id.supr3);

        if (radioButton.isChecked()) item = 0;
        else if (radioButton1.isChecked()) item = 1;
        else if (radioButton2.isChecked()) item = 2;
        else item = 0;

        DataService.showAlert(this, "\u0631\u0632\u0631\u0648 \u0633\u0631\u0648\u064a\u0633", "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0631\u0632\u0631\u0648 \u0648 \u062f\u0631 \u0633\u0627\u0639\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 " +
                "\u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int res) {
                if (res==1){
                    // For example, hour "12" and minute "30" give "12:30", and item 2 gives dt
                    // "2.0".
                    time = hour.getText().toString() + ":" + min.getText().toString();
                    dt = String.valueOf(item);
                    loadStatus();
                }
            }
        });
    }

    public void t1Click(View view){
        clear();
        RadioButton radioButton = findViewById(R.id.supr1);
        radioButton.setChecked(true);
    }
    public void t2Click(View view){
        clear();
        RadioButton radioButton = findViewById(R.id.supr2);
        radioButton.setChecked(true);
    }
    public void t3Click(View view){
        clear();
        RadioButton radioButton = findViewById(R.id.supr3);
        radioButton.setChecked(true);
    }

    public void backClick(View view){
        finish();
    }


    /**
     * Lets a tap on the hour text open the spinner's dropdown; minClick does the same for minutes.
     */
    public void hourClick(View v){
        hourSp.performClick();
    }
    public void minClick(View v){
        minSp.performClick();
    }

    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.supt1)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.supt2)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.supt3)).setTypeface(DataService.Yekan);
        ((Button)findViewById(R.id.endB)).setTypeface(DataService.Titr);
        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);
        ((Button)findViewById(R.id.callB)).setTypeface(DataService.Titr);

        hour = findViewById(R.id.hourE);
        min = findViewById(R.id.minE);
        hour.setTypeface(DataService.Yekan);
        min.setTypeface(DataService.Yekan);

        hourSp = findViewById(R.id.hourSpinner);
        minSp = findViewById(R.id.minSpinner);

        progDialog = DataService.getProcessBox(this, true);
    }


    /**
     * Shows the progress dialog, builds and posts the form on a new single-thread executor, and
     * hands the reply back to the UI thread, which dismisses the dialog and reports success or
     * error. Any exception while building or posting leaves httpRes empty, and the UI step treats
     * that as a server error.
     */
    protected void loadStatus()
    {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String httpRes = "";
            try{
                // The request is made only when svrID is 0; otherwise httpRes stays empty and the
                // error message is shown. svrID is set back to 0 after every attempt.
                if (DataService.svrID==0){
                    // Text fields go through setInputPostParam and SetPrNumbers before URL
                    // encoding; coordinates, price, dt and time are appended as they are.
                    String param="fromlat=" + DataService.fromLat + "&fromlng=" + DataService.fromLng +
                            "&weight=" + DataService.weight + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8") +
                            "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8");
                    param = param + "&tolat=" + DataService.toLat + "&tolng=" + DataService.toLng +
                            "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8");

                    param = param + "&to2lat=" + DataService.to2Lat + "&to2lng=" + DataService.to2Lng +
                            "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8");

                    param = param + "&t=" + DataService.carType + "&price=" + DataService.myFinalPrice + "&offcode=" + DataService.offCode + "&dt=" + dt + "&time=" + time;
                    param = param + "&reserve=true&id=" + DataService.idS;

                    if (DataService.willBack) param = param + "&willback=1";
                    else param = param + "&willback=0";

                    // A minInc of -1 sends "n"; any other value indexes minNames, and "n" is also
                    // sent if encoding fails.
                    if (DataService.minInc==-1) param = param + "&min=n";
                    else
                    {
                        try {
                            param = param + "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {param = param + "&min=n";}
                    }

                    httpRes = DataService.post("svr2", param, 0);
                }
            }
            catch (Exception e){}

            // Copied into an effectively final local so that the UI lambda can read it.
            String response = httpRes;
            runOnUiThread(() -> {
                if (progDialog!=null) progDialog.dismiss();
                DataService.svrID = 0;
                try {
                    // Without both braces there is no JSON object to parse, so the reply is
                    // treated as a server error.
                    if (response.isEmpty() || !response.contains("{") || !response.contains("}"))
                    {
                        if (isInside) DataService.showAlert(this,  getString(R.string.serverErr),
                                getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Keeps the text from the first "{" through the last "}", dropping
                        // anything around the object; for example x{"res":1} followed by a newline
                        // yields {"res":1}.
                        String re = response.substring(response.indexOf("{"), response.lastIndexOf("}")+1);
                        JSONObject json = new JSONObject(re);
                        // A missing or non-integer res throws and ends in the catch below, which
                        // shows the same server error.
                        int r = json.getInt("res");
                        // Only res == 1 counts as success. The activity returns -1 (RESULT_OK) and
                        // finishes after the success dialog closes, or at once when it is not in
                        // front.
                        if (r==1)
                        {
                            if (isInside) DataService.showAlert(this, "\u062b\u0628\u062a \u0634\u062f", "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f", getString(R.string.ok), "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int res) {
                                    setResult(-1);
                                    finish();
                                }
                            });
                            else {
                                setResult(-1);
                                finish();
                            }
                        }
                        else if (isInside) DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e){
                    if (isInside) DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                }
            });

            // Each call creates its own executor; shutting it down here lets its thread end once
            // this task returns.
            executor.shutdown();
        });
    }
}
