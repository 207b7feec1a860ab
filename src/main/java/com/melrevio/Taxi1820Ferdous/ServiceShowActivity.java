/*
 * Shows the full record of one service chosen from the report list, with text fields above an
 * osmdroid map. The record arrives as a JSON string in the "svr" extra. onCreate sets up the map,
 * binds the views through init, parses the extra and fills the title, driver, address, status,
 * price, date and note. It then places markers in a second try block. sendClick hands the service
 * ID to supportsvrActivity through DataService.starSvrID, and RClick forwards the unchanged JSON
 * string to ServiceRActivity.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceShowActivity extends AppCompatActivity {
    TextView titleT,addressT,nameT,kmT,priceT,dateT,desT;
    IMapController mapController;
    MapView mapView;
    JSONObject js;
    /**
     * ID of the shown service from the "ID" field, 0 when that field is JSON null; sendClick
     * publishes it.
     */
    int svrID=0;
    // set once the map has been centred on a service point
    boolean included=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_show);
        mapView = findViewById(R.id.map_view);
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15d);
        // Default centre, used until a service point with a positive latitude recentres the map.
        GeoPoint startPoint = new GeoPoint(34.018331, 58.171324);
        mapController.setCenter(startPoint);
        // init must come before the try block, which writes to every view it binds.
        init();
        try {
            // Parsing sits inside the same try as the text fields, so a parse failure skips all of
            // them.
            js=new JSONObject(getIntent().getStringExtra("svr"));
            if(!js.isNull("ID")){
                // The title is the service string resource followed by the ID; with a null ID the
                // title keeps its layout text.
                titleT.setText(getString(R.string.service)+ "  کد " + String.valueOf(js.getInt("ID")));
            }
            // Shows Name, or Name with Code when Code is non-null; a null Name gets fixed fallback
            // text.
            if(js.isNull("Name")){
                nameT.setText("راننده : ارسال نشده");
            }
            else{
                if(js.isNull("Code")){
                    nameT.setText("راننده : " + js.getString("Name"));
                }
                else{
                    nameT.setText("راننده : " + js.getString("Name") + " کد " + js.getString("Code"));
                }
            }
            nameT.setTypeface(DataService.Titr);
            // With no origin the address view is hidden. The literal string "null" in ToAddress is
            // treated like a missing destination.
            if(js.isNull("FromAddress")){
                addressT.setVisibility(View.GONE);
            }
            else{
                if(js.isNull("ToAddress") || js.getString("ToAddress").equals("null")){
                    addressT.setText(" از :" + js.getString("FromAddress"));
                }
                else{
                    addressT.setText(" از :" + js.getString("FromAddress") + "\n به : " + js.getString("ToAddress"));
                }
            }
            if(js.isNull("ID")){
                svrID=0;
            }
            else{
                svrID=js.getInt("ID");
            }
            kmT.setTypeface(DataService.Titr);
            // Follows the same status rules as the report list rows. Values below 3, and exactly
            // 3, 4 and 6, each get a fixed label; 5 shows KM (default "0") and MinReal when
            // present; anything else hides kmT. For example, Status 5 with KM "8.5" and MinReal
            // "20" shows both numbers with their unit text.
            if (js.getInt("Status") < 3) {
                kmT.setText("تکميل نشده");
            }
            else if (js.getInt("Status") == 3) {
                kmT.setText("کنسل توسط راننده");
            }
            else if (js.getInt("Status") == 4) {
                kmT.setText("کنسل توسط مسافر");
            }
            else if (js.getInt("Status") == 6) {
                kmT.setText("کنسل توسط مرکز");
            }
            else if (js.getInt("Status") == 5) {
                String km = "0";
                if (!js.isNull("KM"))
                    km = js.getString("KM");
                if (!js.isNull("MinReal"))
                    kmT.setText(km + " کيلومتر در " + js.getString("MinReal") + " دقيقه");
                else
                    kmT.setText(km + " کيلومتر ");
            } else {
                kmT.setVisibility(View.GONE);
            }
            if(js.isNull("FinalPrice")){
                priceT.setText("0");
            }
            else{
                // FinalPrice is rounded before formatting, so 7499.4 becomes 7499.
                priceT.setText(DataService.format.format(Math.round(js.getDouble("FinalPrice"))));
            }
            priceT.setTypeface(DataService.Yekan);
            // getString throws when Date or Time is missing, which skips the note handling that
            // follows.
            dateT.setText(js.getString("Date")+ "  " + js.getString("Time"));
            dateT.setTypeface(DataService.Yekan);
            // A note that is null or only whitespace hides desT; otherwise it is shown trimmed.
            if(js.isNull("Des") || js.getString("Des").trim().isEmpty()){
                desT.setVisibility(View.GONE);
            }
            else{
                desT.setText(js.getString("Des").trim());
            }
        } catch (JSONException e) {}
        try {
            // A point is drawn only for a latitude above zero. The origin always takes the centre,
            // the first destination takes it only when no origin was drawn, and the second
            // destination never moves the map. A missing coordinate key throws and skips the
            // markers after it.
            if (js.getDouble("Fromlat") > 0) {
                Marker startMarker = new Marker(mapView);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                startMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                startMarker.setInfoWindow(null);
                startMarker.setPosition(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                mapView.getOverlays().add(startMarker);
                mapController.setZoom(15d);
                mapController.setCenter(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                included=true;
            }
            if (js.getDouble("Tolat") > 0) {
                Marker endMarker = new Marker(mapView);
                endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                endMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                endMarker.setInfoWindow(null);
                endMarker.setPosition(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                mapView.getOverlays().add(endMarker);
                if (!included) {
                    mapController.setZoom(15d);
                    mapController.setCenter(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                }
                included=true;
            }
            if (js.getDouble("To2lat") > 0) {
                Marker endMarker2 = new Marker(mapView);
                endMarker2.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                endMarker2.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
                endMarker2.setInfoWindow(null);
                endMarker2.setPosition(new GeoPoint(js.getDouble("To2lat"), js.getDouble("To2lng")));
                mapView.getOverlays().add(endMarker2);
                included=true;
            }
        } catch (JSONException e) {}
    }

    public void backClick(View v){
        finish();
    }

    /**
     * starSvrID must be set before startActivity, because the ID travels through that shared
     * static field and not through the intent.
     */
    public void sendClick(View v){
        DataService.starSvrID=svrID;
        startActivity(new Intent(ServiceShowActivity.this,supportsvrActivity.class));
    }

    /**
     * Passes the original extra string rather than js.toString(), so the next screen parses
     * exactly what this one received.
     */
    public void RClick(View v){
        Bundle bundle = new Bundle();
        bundle.putString("svr", getIntent().getStringExtra("svr"));
        Intent next = new Intent(this, ServiceRActivity.class);
        next.putExtras(bundle);
        startActivity(next);
    }

    /**
     * Binds the views that onCreate fills and applies the shared DataService typefaces. The two
     * buttons are styled here but not stored.
     */
    private void init(){
        titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        nameT=findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Titr);
        kmT=findViewById(R.id.kmT);
        kmT.setTypeface(DataService.Titr);
        addressT=findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Yekan);
        priceT=findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Yekan);
        dateT=findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Titr);
        desT=findViewById(R.id.desT);
        desT.setTypeface(DataService.Yekan);
        ((Button)findViewById(R.id.RB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.endB)).setTypeface(DataService.Titr);
    }
}
