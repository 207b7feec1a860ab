/*
 * Collects a star rating and an optional comment for a finished service and posts them to the
 * server's "star" endpoint. onCreate shows a fixed message built around the service price from
 * DataService.starSvrPrice and DataService.moneyStr. The rating bar keeps star up to date.
 * sendClick asks for confirmation, and on approval upStar runs the request on a background thread.
 * The result is handled back on the UI thread: success shows a toast and closes the screen, and
 * failure shows a dialog or a toast depending on isInside.
 */
package com.melrevio.Taxi1820Ferdous;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class starActivity extends AppCompatActivity {

    AlertDialog progDialog;
    RatingBar ratingBar;
    EditText desE;
    TextView placesDes;
    /**
     * Last value reported by the rating bar; it stays 0 if the user never touches the bar.
     */
    float star = 0;
    String des;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        init();

        // Math.round drops the fraction before display, so a price of 12500.6 appears as 12501.
        placesDes.setText("\u0627\u0645\u064a\u062f\u0648\u0627\u0631\u064a\u0645 \u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u0631\u0627 \u0628\u0627 \u0645\u0627 \u062a\u062c\u0631\u0628\u0647 \u06a9\u0631\u062f\u0647 \u0628\u0627\u0634\u064a\u062f\n\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a : " + Math.round(DataService.starSvrPrice) + " " + DataService.moneyStr + "\n\u0628\u0627 \u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0631 \u0645\u0627 \u0631\u0627 \u062f\u0631 \u0628\u0647\u0628\u0648\u062f \u062e\u062f\u0645\u0627\u062a \u064a\u0627\u0631\u06cc \u0646\u0645\u0627\u064a\u064a\u062f");
    }

    @Override
    public void onResume() {
        super.onResume();
        // isInside is true only between onResume and onPause; upStar's UI callback uses it to
        // choose between a dialog and a toast.
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void sendClick(View v) {
        des = desE.getText().toString().trim();
        // The confirmation text embeds star as a float, e.g. "4.0". Only a callback value of 1
        // starts upStar; any other value does nothing.
        DataService.showAlert(this, "\u062b\u0628\u062a \u0646\u0638\u0631", "\u0627\u0645\u062a\u064a\u0627\u0632 " + star + " \u0627\u0632 5 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", i -> {
            if (i == 1) upStar();
        });
    }

    public void endClick(View v) {
        finish();
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endB)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(DataService.Titr);

        ratingBar = findViewById(R.id.ratingBar);
        // The lambda parameter shadows the field but refers to the same bar, so star always
        // follows its current rating.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> star = ratingBar.getRating());

        placesDes = findViewById(R.id.msgT);

        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);
        placesDes.setTypeface(DataService.Yekan);
        // Created once here; upStar shows it before the request and the UI callback dismisses it.
        progDialog = DataService.getProcessBox(this, true);
    }

    protected void upStar() {
        progDialog.show();
        // A fresh single-thread executor is made for each submission and shut down at the end of
        // its only task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            String res = "";
            try {
                // Sends id, star, the ServerSvrID service id, and the comment after
                // setInputPostParam and UTF-8 URL-encoding. Any exception leaves res as "", which
                // the check below treats as failure.
                res = DataService.post("star", "id=" + DataService.idS + "&star=" + star + "&svr=" + DataService.ServerSvrID + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
            } catch (Exception e) {

            }
            String finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                try {
                    // A response counts as failed if it is shorter than 3 characters or contains
                    // "false". For example, "" and "ok" fail, and "true" succeeds.
                    if (finalRes.length() < 3 || finalRes.contains("false"))
                        if (isInside)
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    else {
                        // On success the toast is shown first, then the screen closes.
                        Toast.makeText(this, "\u0627\u0645\u062a\u064a\u0627\u0632 \u0648 \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception ignored) {

                }
            });
            // Calling shutdown from inside the running task lets it finish, then stops the thread
            // because no more work can be queued.
            executor.shutdown();
        });
    }

}
