/*
 * Shows one service record as a detail screen with an osmdroid map. The record arrives as a JSON
 * string under the "svr" intent extra. onCreate parses the extra into js, sets up the map with a
 * fixed default centre and binds and styles the views through init. It then fills the text fields
 * from js and finally drops markers for the origin and up to two destinations. The text fields and
 * the markers sit in separate try blocks, so a JSONException while filling text does not stop the
 * markers from being placed.
 */
package com.melrevio.Taxi1820Ferdous;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceRActivity extends AppCompatActivity {
    TextView addressT,nameT,titleT,codeT,timeT,dateT,priceT;
    ImageView driverPic;
    IMapController mapController;
    MapView mapView;
    /**
     * ID of the shown service, taken from the "ID" field; it is 0 when that field is JSON null.
     */
    int svrID=0;
    JSONObject js;
    // set once the map has been centred on a service point
    boolean included=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_r);
        try {
            // The whole record is one JSON string; ServiceShowActivity.RClick forwards the same
            // string it received.
            js=new JSONObject(getIntent().getStringExtra("svr"));
        } catch (JSONException e) {}
        mapView = findViewById(R.id.map_view);
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15d);
        // Fallback centre, used until a service point with a positive latitude recentres the map.
        GeoPoint startPoint = new GeoPoint(34.018331, 58.171324);
        mapController.setCenter(startPoint);
        // init must run before the fields below are filled, because it assigns every TextView and
        // driverPic.
        init();
        try {
            if(!js.isNull("DriverCode")){

                // The photo URL is built from DataService.IP1 and the integer DriverCode, so code
                // 27 ends in /mc/pi/27.png; Picasso shows R.mipmap.profile if the load fails.
                Picasso.get().load("http://" + DataService.IP1 + "/mc/pi/" + js.getInt("DriverCode") + ".png").error(R.mipmap.profile).into(driverPic);
            }
            // The address text always has an origin part and a destination part. A null
            // FromAddress marks both as unknown without looking at ToAddress; a null ToAddress
            // marks only the destination unknown.
            if(js.isNull("FromAddress")){
                addressT.setText(" مبداء : نامشخص" + "\n\n" + "مقصد : نامشخص");
            }
            else{
                if(js.isNull("ToAddress")){
                    addressT.setText(" مبداء :" + js.getString("FromAddress") + "\n\n" + "مقصد : نامشخص");
                }
                else{
                    addressT.setText(" مبداء :" + js.getString("FromAddress") + "\n\n" + "مقصد : " + js.getString("ToAddress"));
                }
            }
            // Shows Name alone, or Name followed by Code when Code is present; a null Name gets
            // fixed fallback text whatever Code holds.
            if(js.isNull("Name")){
                nameT.setText("ارسال نشده");
            }
            else{
                if(js.isNull("Code")){
                    nameT.setText(js.getString("Name"));
                }
                else{
                    nameT.setText(js.getString("Name") + " کد " + js.getString("Code"));
                }
            }
            nameT.setTypeface(DataService.Yekan);
            // Date and Time are read with getString and no null check, so a missing key throws and
            // skips the ID, svrID and price steps that follow.
            dateT.setText(js.getString("Date"));
            dateT.setTypeface(DataService.Yekan);
            timeT.setText(js.getString("Time"));
            timeT.setTypeface(DataService.Yekan);
            if(!js.isNull("ID")){
                // The code is "MX-" followed by the integer ID, so ID 1042 shows "MX-1042".
                codeT.setText("MX-" + js.getInt("ID"));
            }
            else{
                codeT.setText("-");
            }
            codeT.setTypeface(DataService.Yekan);
            if(js.isNull("ID")){
                svrID=0;
            }
            else{
                svrID=js.getInt("ID");
            }
            if(js.isNull("FinalPrice")){
                priceT.setText("0");
            }
            else{
                // FinalPrice is rounded to a whole number before formatting, so 12345.6 becomes
                // 12346 and is then passed to DataService.format.
                priceT.setText(DataService.format.format(Math.round(js.getDouble("FinalPrice"))));
            }
            priceT.setTypeface(DataService.Yekan);
        } catch (JSONException e) {}
        try {
            // A point is drawn only when its latitude is above zero, so 0 or a negative value
            // means no point. A missing or non-numeric key throws and ends this block, skipping
            // any markers after it.
            if (js.getDouble("Fromlat") > 0) {
                Marker startMarker = new Marker(mapView);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                startMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                startMarker.setInfoWindow(null);
                startMarker.setPosition(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                mapView.getOverlays().add(startMarker);
                // The origin, when drawn, always takes the map centre; included records this so
                // that the destination does not override it.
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
                // For example, Fromlat 0 and Tolat 34.1 leave included false, so the map centres
                // on the destination.
                if (!included) {
                    mapController.setZoom(15d);
                    mapController.setCenter(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                }
                included=true;
            }
            // The second destination is drawn but never recentres the map, even when it is the
            // only point.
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

    /**
     * Click handler that closes this screen and returns to the one that started it.
     */
    public void backClick(View v){
        finish();
    }

    /**
     * Binds every view that onCreate writes and applies the two shared DataService typefaces, Titr
     * mostly for labels and Yekan for values. The label views are styled here but not stored.
     */
    private void init(){
        titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        nameT=findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.nameLT)).setTypeface(DataService.Titr);
        addressT=findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Titr);
        priceT=findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.priceLT)).setTypeface(DataService.Titr);
        dateT=findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Yekan);
        timeT=findViewById(R.id.timeT);
        timeT.setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dateLT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.timeLT)).setTypeface(DataService.Titr);
        codeT=findViewById(R.id.CodeT);
        driverPic=findViewById(R.id.driverPic);
        ((TextView)findViewById(R.id.codeLT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.CodeT)).setTypeface(DataService.Yekan);
    }
}
