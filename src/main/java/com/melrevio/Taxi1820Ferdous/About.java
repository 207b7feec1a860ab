/*
 * Shows an about screen whose title and message use the shared DataService fonts. The back button
 * closes the activity, and a second button opens DataService.LowLink in an external viewer. That
 * button is shown only when the link is non-blank, so lowClick can only fire with a link present.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    TextView placesDes;
    public ListView list;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init();
    }

    //=========================================================================
    public void backClick(View view){
        finish();
    }

    public void lowClick(View view){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.LowLink)));
    }

    //=========================================================================
    private void init() {


        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        placesDes.setTypeface(DataService.Yekan);

        ((Button) findViewById(R.id.signupB)).setTypeface(DataService.Yekan);
        // Because of the trim, a link made only of spaces also hides the button.
        if(DataService.LowLink.trim().isEmpty())
            findViewById(R.id.signupB).setVisibility(View.GONE);
        else
            findViewById(R.id.signupB).setVisibility(View.VISIBLE);



    }



}
