/*
 * Sends a support request made of one of six categories and a written description to the server's
 * "support" endpoint. The six radio buttons are managed by hand: each t1Click to t6Click handler
 * clears all six and then checks its own. sendClick turns the checked button into a number,
 * requires a description of at least two characters, and asks for confirmation before sendRequest
 * posts in the background. The service id is copied from DataService.starSvrID once, in onCreate.
 * A call button opens DataService.supportCall and is hidden when that value is too short.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class supportsvrActivity extends AppCompatActivity {

    AlertDialog progDialog;
    EditText desE;
    /**
     * Category number sent to the server, 1 to 6, and 0 until a category is chosen. Being a float,
     * it is sent as text such as "3.0".
     */
    float item = 0;
    /**
     * Read once in onCreate, so later changes to DataService.starSvrID are not seen by this
     * screen.
     */
    int svr = 0;
    String des;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportsvr);

        svr = DataService.starSvrID;
        init();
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
     * Unchecks all six buttons, so the tN handlers that call it leave exactly one checked.
     */
    public void clear() {
        ((RadioButton) findViewById(R.id.supr1)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr2)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr3)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr4)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr5)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr6)).setChecked(false);
    }

    public void sendClick(View v) {

        des = desE.getText().toString().trim();
        // The first checked button in order 1 to 6 wins. If none is checked, item keeps its
        // previous value, which is 0 on the first send.
        if (((RadioButton) findViewById(R.id.supr1)).isChecked()) item = 1;
        else if (((RadioButton) findViewById(R.id.supr2)).isChecked()) item = 2;
        else if (((RadioButton) findViewById(R.id.supr3)).isChecked()) item = 3;
        else if (((RadioButton) findViewById(R.id.supr4)).isChecked()) item = 4;
        else if (((RadioButton) findViewById(R.id.supr5)).isChecked()) item = 5;
        else if (((RadioButton) findViewById(R.id.supr6)).isChecked()) item = 6;

        // des is already trimmed, so the rule is at least 2 visible-edge characters. "a" gets a
        // warning dialog and "ab" goes on to confirmation.
        if (des.trim().length() < 2)
            DataService.showAlert(this, "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u062e\u0627\u0644\u06cc", "\u0644\u0637\u0641\u0627 \u062a\u0648\u0636\u06cc\u062d \u06a9\u0627\u0645\u0644 \u062f\u0631 \u0645\u0648\u0631\u062f \u0646\u064a\u0627\u0632 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062e\u0648\u062f \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", "\u0628\u0644\u0647", "", null);
        else
            DataService.showAlert(this, "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc", "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", i -> {
                // Only a callback value of 1 starts the request; any other value does nothing.
                if (i == 1) sendRequest();
            });
    }

    public void t1Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr1)).setChecked(true);
    }

    public void t2Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr2)).setChecked(true);
    }

    public void t3Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr3)).setChecked(true);
    }

    public void t4Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr4)).setChecked(true);
    }

    public void t5Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr5)).setChecked(true);
    }

    public void t6Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr6)).setChecked(true);
    }

    public void callClick(View v) {
        // Same length test as in init, which hides the button when it fails. An ACTION_VIEW intent
        // with a tel: URI opens a handler such as the dialer rather than placing the call.
        if (DataService.supportCall.length() > 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + DataService.supportCall));
            startActivity(intent);
        }
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);

        ((TextView) findViewById(R.id.supt1)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt2)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt3)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt4)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt4)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt5)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.supt6)).setTypeface(DataService.Yekan);

        ((Button) findViewById(R.id.endB)).setTypeface(DataService.Yekan);

        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);

        // A support number of 2 characters or fewer hides the call button entirely.
        if (DataService.supportCall.length() > 2) {
            ((Button) findViewById(R.id.callB)).setTypeface(DataService.Yekan);
        } else
            findViewById(R.id.callB).setVisibility(View.GONE);

        // Created once here; sendRequest shows it and its UI callback dismisses it.
        progDialog = DataService.getProcessBox(this, true);
    }

    protected void sendRequest() {
        progDialog.show();
        // A new single-thread executor is used per request and shut down after its single task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            String res = "";
            try {
                // Posts id, item, svr and the encoded description. An exception leaves res as "",
                // which is reported as a server error below.
                res = DataService.post("support", "id=" + DataService.idS + "&item=" + item + "&svr=" + svr + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
            } catch (Exception e) {

            }
            String finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Failure means fewer than 3 characters or any "false" in the reply. A dialog
                    // is used while this screen is in the foreground, and a toast otherwise.
                    if (finalRes.length() < 3 || finalRes.contains("false"))
                        if (isInside) DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                        // The screen closes only after a successful reply; on failure it stays
                        // open so the user can retry.
                        finish();
                    }
                } catch (Exception ignored) {

                }
            });
            // Shutting down from within the task still lets it complete, then ends the thread.
            executor.shutdown();
        });
    }

}
