/*
 * Shares a tracking message for the current service through Android's send intent after the user
 * confirms in a dialog. The message is built from DataService.senSvrLink, svrID and idS. sendClick
 * checks only the length of the text typed into desE and does not add that text to the message.
 * sendClick goes through a chooser and reports failures in a toast, while sendOClick skips the
 * length check and starts the send intent directly.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SendSvrActivity extends AppCompatActivity {
    TextView placesDes;
    EditText desE;
    String des;
    /**
     * Set to true in onResume and to false in onPause.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendsvr);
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

    public void sendClick(View view){
        des = desE.getText().toString().trim();
        // Fewer than seven characters after trimming, for example "12345", brings up an alert with
        // no second button and no callback, and nothing is shared.
        if (des.trim().length()<7)
        {
            DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0646\u0627\u062f\u0631\u0633\u062a", "\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644\u06cc \u06a9\u0647 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0633\u0631\u0648\u064a\u0633 \u0634\u0645\u0627 \u0631\u0627 \u0631\u062f\u064a\u0627\u0628\u06cc \u06a9\u0646\u062f \u0628\u0647 \u062f\u0631\u0633\u062a\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
        }
        else
        {
            DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int res) {
                    // Only a dialog result of 1 builds and sends the message.
                    if (res==1){
                        try {
                            // The id parameter joins svrID, idS and the length of idS; for
                            // example, svrID 5 and idS "abc" give "?id=5abc3".
                            String txt = "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + DataService.senSvrLink + "?id=" + String.valueOf(DataService.svrID) + DataService.idS +
                                    String.valueOf(DataService.idS.length());
                            // ACTION_SEND with type text/plain offers the message to any app that
                            // accepts plain text; the chooser asks the user to pick one each time.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                            startActivity(Intent.createChooser(sendIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
                        }
                        catch(Exception ex){
                            // Any exception, such as ActivityNotFoundException when no app handles
                            // the intent, is shown as a toast with its message.
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the same confirmation and message as sendClick, but without the length check, and
     * starts the intent directly instead of through a chooser.
     */
    public void sendOClick(View view){
        des = desE.getText().toString().trim();
        DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int res) {
                if (res==1){
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT,"\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + DataService.senSvrLink + "?id=" + String.valueOf(DataService.svrID) + DataService.idS +
                            String.valueOf(DataService.idS.length()));
                    share.setType("text/plain");
                    startActivity(share);
                }
            }
        });
    }

    public void backClick(View view){
        finish();
    }

    /**
     * Applies the typefaces and keeps references to the message and input views.
     */
    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.endB)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.endOtherB)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        desE = findViewById(R.id.desE);
        placesDes.setTypeface(DataService.Titr);
    }

}
