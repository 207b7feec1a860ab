/*
 * Lets the user type or edit an address and hands the trimmed text back through the shared static
 * DataService.resAddress. onCreate prefills the field from the "address" intent extra when
 * present, and onResume clears resAddress. Only sendClick writes a value, so leaving through
 * endClick or backClick leaves resAddress empty.
 */
package com.melrevio.Taxi1820Ferdous;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class placeEditActivity extends AppCompatActivity {
    String adr;
    EditText desE;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeedit);

        // init must run before the prefill, because desE is only assigned inside init.
        init();
        if (getIntent().hasExtra("address"))
            desE.setText(getIntent().getStringExtra("address"));
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.resAddress = "";
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void sendClick(View v) {
        adr = desE.getText().toString().trim();
        // Stores the trimmed input, so "  12 Main St " is published as "12 Main St".
        DataService.resAddress = adr;
        finish();
    }

    public void endClick(View v) {
        finish();
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endB)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.msgT)).setTypeface(DataService.Yekan);

        desE = findViewById(R.id.desE);
    }

}
