/*
 * Lets the user choose a point by panning an osmdroid map under a fixed center pin, for the
 * purpose given by the "type" extra (from, to, second to, or default address). A 2 s Timer reads
 * the map center on the UI thread and, when it has moved, reverse-geocodes it on a worker thread
 * into the address shown and later returned. For type 1 a separate 400 ms Timer waits until the
 * center stops moving, then asks the server for nearby drivers of the current car type and redraws
 * them as markers. Voice, text search and saved places only recenter the map through
 * onActivityResult, and the geocoder then follows. okClick returns the center and address to the
 * caller and writes them into DataService; for destinations captureClose first fits the route into
 * view and snapshots it into DataService.svrBm.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.drawing.MapSnapshot;
import org.osmdroid.views.overlay.Marker;

public class Choose extends AppCompatActivity {
    /**
     * Shows the current address text; set by the geocoder, by a picked place or list row, or to
     * "-" when nothing was found.
     */
    private TextView addressT;
    private TextView carTypeT;
    private TextView nameT;
    private TextView priceT;
    private TextView titleT;
    private Button okB;
    private Button freeB;
    /**
     * blackLy and sliderLy are shown and hidden together as the side menu; searchPan holds the
     * list of search matches and is hidden by back or by picking a row.
     */
    LinearLayout blackLy,searchPan,carTypeL;
    ScrollView sliderLy;
    ImageView pos;
    ListView list;

    /**
     * The text okClick returns as "address"; it can come from a geocode reply, a Places result or
     * a search row, and a failed single lookup empties it.
     */
    String address="";
    MapView mapView;
    IMapController mapController;
    Marker fromMarker,toMarker;

    /**
     * Starting center: the caller's lat/lng when given, else the device fix from DataService, else
     * a fixed fallback point.
     */
    GeoPoint def;
    AlertDialog progDialog;

    /**
     * Names and foundAddresses are parallel lists: index i of the adapter's Names is the MyAddress
     * at index i of foundAddresses.
     */
    ArrayList<String> Names = new ArrayList<>();
    ArrayList<MyAddress> foundAddresses = new ArrayList<>();
    // خواندن موقعیت
    Timer posTimer;
    /**
     * posTimerTask runs on the Timer thread and only posts to posHandler, so the MapView is read
     * on the UI thread that created this Handler.
     */
    TimerTask posTimerTask;
    final Handler posHandler = new Handler();
    /**
     * Last center read by a pos tick; posTask reads it again on its worker thread when building
     * the driver query.
     */
    IGeoPoint centerPos;
    /**
     * True between onResume and onPause; driver markers are redrawn only while it is true.
     */
    boolean isInside=false;
    /**
     * Whether the map already started at, or has offered, the device position; posTask offers the
     * jump once while it is false.
     */
    boolean posFinded=false;

    protected int type=1; // 1=from, 2=to, 3=to2, 4=default address

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, since init looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        address="";
        // type is read before init because init picks the title, buttons and visible panels by
        // type.
        if(getIntent().hasExtra("type")) {
            type = getIntent().getIntExtra("type", 1);
        }

        init();

        // Shows the name of the current car type; if no id in carTypIds matches, the label keeps
        // its layout text.
        for(int i=0;i<DataService.carTypIds.length;i++){
            if(DataService.carType==DataService.carTypIds[i]){
                carTypeT.setText(DataService.carTypName[i]);
            }
        }

        mapView=findViewById(R.id.map_view);
        // osmdroid sends this value as the User-Agent on its tile requests, so it is set before
        // the map starts loading tiles.
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15.0);
        // Fixed fallback center used until the type branch below moves the map to def or to a
        // marker.
        GeoPoint point = new GeoPoint(34.018331, 58.171324);
        mapController.setCenter(point);
        // The pin image sits at the screen center, so the point returned is whatever map position
        // lies under it; the image only marks which point is being chosen.
        if(type==1){pos.setImageResource(R.mipmap.pos_from_ex);}
        else if(type==2){pos.setImageResource(R.mipmap.pos_to_ex);}
        else if(type==3){pos.setImageResource(R.mipmap.pos_to2_ex);}
        else pos.setImageResource(R.mipmap.pos);

        // Long toast when DataService reports GPS as disabled, before any position is used.
        if(!DataService.isGPSEnabled(this)) Toast.makeText(this,"\u062c\u06cc \u067e\u06cc \u0627\u0633 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a. \u062c\u06cc \u067e\u06cc \u0627\u0633 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u064a\u062f \u062a\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u0628\u064a\u0627\u0628\u062f.",Toast.LENGTH_LONG).show();

        Bundle bundle=getIntent().getExtras();
        // type is read again from the same extras, this time with Bundle.getInt, whose default is
        // 0.
        type=bundle.getInt("type");
        // A caller that sends "lat" is expected to send "lng" and "address" too; that address is
        // shown as the starting text, and posFinded stays false.
        if(bundle.containsKey("lat")) {
            def = new GeoPoint(bundle.getDouble("lat"), bundle.getDouble("lng"));
            address = bundle.getString("address");
        }else{
            // myLat equal to 0 is treated as "no fix yet" here and in myposClick and posTask.
            if(DataService.myLat!=0) {
                def = new GeoPoint(DataService.myLat, DataService.myLng);
                posFinded=true;
            }else{
                posFinded=false;
                def = new GeoPoint(34.018331, 58.171324);
            }
        }

        if(type==1){
            mapController.setCenter(def);
            mapController.setZoom(14);
            // Only types 1 and 4 start the pos timer here; startPosTimer cancels any earlier
            // timer, so repeated calls leave one running.
            startPosTimer();
        }else if(type==2){
            // For a destination the origin is drawn as a fixed marker so the user picks relative
            // to it.
            if(fromMarker==null){
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));
                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(fromMarker.getPosition());
            }
        }else if(type==4){
            mapController.setCenter(def);
            mapController.setZoom(14);
            startPosTimer();
        }else if(type==3) { // مقصد دوم
            if (toMarker == null) {
                // toLat greater than 0 means a first destination exists; freeClick stores 0 to
                // mean none, and captureClose uses the same test.
                if (DataService.toLat > 0) {
                    toMarker = new Marker(mapView);
                    toMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                    toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                    toMarker.setInfoWindow(null);
                    toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));
                    mapView.getOverlays().add(toMarker);
                    mapView.getController().setZoom(14);
                    mapView.getController().animateTo(toMarker.getPosition());
                }
            }
            // The origin is added as well, so both earlier points show while the second
            // destination is chosen.
            if (fromMarker == null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));
                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(fromMarker.getPosition());
            }
        }

        // The address timer runs for every type, unlike the driver timer.
        startTimer();
    }

    @Override
    public void onResume(){
        super.onResume();
        isInside=true;
        // A token is requested only while FCM is enabled and none is saved; save_token keeps it
        // only after the server accepts it, so a rejected or failed send is retried on a later
        // resume.
        if(DataService.FCMActive && DataService.settings.getString("token", "").isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed token task is dropped silently; the empty saved token makes
                            // the next onResume try again.
                            if (!task.isSuccessful()) return;

                            // Get new FCM registration token
                            String token = task.getResult();
                            save_token(token);
                        }
                    });
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        isInside=false;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The address and driver pollers end with the screen.
        timer.cancel();
        stopPosTimerTask();
    }
    /**
     * Each TypNClick sets carType to a fixed id, shows the matching name via findCarTyp, and sets
     * posChanged so the next still pos tick fetches drivers of the new type.
     */
    public void Typ1Click(View view){
        int i=findCarTyp(1);
        DataService.carType=1;
        carTypeT.setText(DataService.carTypName[i]);
        posChanged=true;
    }
    public void Typ2Click(View view){
        int i=findCarTyp(2);
        DataService.carType=2;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ3Click(View view){
        int i=findCarTyp(3);
        DataService.carType=3;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ4Click(View view){
        int i=findCarTyp(4);
        DataService.carType=4;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ5Click(View view){
        int i=findCarTyp(5);
        DataService.carType=5;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ6Click(View view){
        int i=findCarTyp(6);
        DataService.carType=6;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ7Click(View view){
        int i=findCarTyp(7);
        DataService.carType=7;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ8Click(View view){
        int i=findCarTyp(8);
        DataService.carType=8;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ9Click(View view){
        int i=findCarTyp(9);
        DataService.carType=9;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    public void Typ10Click(View view){
        int i=findCarTyp(10);
        DataService.carType=10;carTypeT.setText(DataService.carTypName[i]);posChanged=true;
    }
    /**
     * Returns the index of the id in carTypIds, or 0 when absent, so an unknown id shows the first
     * name. Example: carTypIds {1,3,7} and root 3 give index 1.
     */
    public int findCarTyp(int root){
        for(int i=0;i<DataService.carTypIds.length;i++){
            if(DataService.carTypIds[i]==root)
            {
                return i;
            }
        }
        return 0;
    }
    /**
     * With no fix it only toasts; otherwise it recenters, and isAcurate picks which message says
     * how the position was obtained.
     */
    public void myposClick(View view){
        if(DataService.myLat==0){
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet),Toast.LENGTH_LONG).show();
        }else{
            mapView.getController().setZoom(15);
            mapView.getController().animateTo(new GeoPoint(DataService.myLat,DataService.myLng));
            if(DataService.isAcurate) {
                Toast.makeText(this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Starts speech recognition with request code 1 and a Persian language tag; onActivityResult
     * passes the first match on to the address search.
     */
    public void voiceClick(View view){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, getResources().getString(R.string.noSupportVoiceReg), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The result is the map center under the fixed pin, not a tapped point. address is the last
     * reverse-geocoded or picked text, so it can lag the center by up to one 2 s geocode tick.
     * Types 2 and 3 go through captureClose so a snapshot is taken. Type 4 writes nothing to
     * DataService.
     */
    public void okClick(View view){
        Intent resultIntent = new Intent();
        // This local pos hides the pin ImageView field for the rest of the method.
        IGeoPoint pos=mapView.getMapCenter();
        resultIntent.putExtra("lat",pos.getLatitude());
        resultIntent.putExtra("lng",pos.getLongitude());
        resultIntent.putExtra("address",address);

        // The origin returns at once with no snapshot; only the destination types go through
        // captureClose.
        if(type==1){
            DataService.fromLat=pos.getLatitude();
            DataService.fromLng=pos.getLongitude();
            DataService.fromAddress=address;
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }else if(type==2){ // مقصد
            DataService.toLat=pos.getLatitude();
            DataService.toLng=pos.getLongitude();
            DataService.toAddress=address;

            // Added to the overlays so the destination appears in the snapshot taken by
            // captureClose.
            Marker toMarker = new Marker(mapView);
            toMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
            toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
            toMarker.setInfoWindow(null);
            toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));
            mapView.getOverlays().add(toMarker);

            captureClose(resultIntent);
        }else if(type==3){ //مقصد دوم
            DataService.to2Lat=pos.getLatitude();
            DataService.to2Lng=pos.getLongitude();
            DataService.to2Address=address;

            Marker toMarker = new Marker(mapView);
            toMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
            toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
            toMarker.setInfoWindow(null);
            toMarker.setPosition(new GeoPoint(DataService.to2Lat, DataService.to2Lng));
            mapView.getOverlays().add(toMarker);

            captureClose(resultIntent);
        }else if(type==4){
            // Type 4 returns the same three extras and, as the javadoc says, leaves DataService
            // untouched.
            resultIntent.putExtra("address",address);
            resultIntent.putExtra("lat",pos.getLatitude());
            resultIntent.putExtra("lng",pos.getLongitude());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
    /**
     * Clears the chosen destination: coordinates 0 and address "-", the same "none" values that
     * captureClose and onCreate test with toLat > 0.
     */
    public void freeClick(View view){
        if(type==2){
            DataService.toLat=0;
            DataService.toLng=0;
            DataService.toAddress="-";
        }else if(type==3){ //مقصد دوم
            DataService.to2Lat=0;
            DataService.to2Lng=0;
            DataService.to2Address="-";
        }
        Intent resultIntent = new Intent();
        // These are put as int extras holding 0, together with address "-".
        resultIntent.putExtra("lat",0);
        resultIntent.putExtra("lng",0);
        resultIntent.putExtra("address", "-");
        captureClose(resultIntent);
    }
    /**
     * Fits the from point and any destinations into view, snapshots the map on a background
     * thread, then returns resultIntent and finishes.
     */
    public void captureClose(Intent resultIntent){

        // Without a map there is nothing to capture, so svrBm is cleared rather than left holding
        // an earlier snapshot.
        if(mapView==null){
            DataService.svrBm =null;
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            return;
        }

        ArrayList<GeoPoint> geoPoints=new ArrayList<>();

        // Each point adds two corners 0.04 degrees away on both axes so the box has margin.
        // Example: from (34.00, 58.10) alone gives latitudes 33.96 to 34.04 and longitudes 58.06
        // to 58.14.
        geoPoints.add(new GeoPoint(DataService.fromLat,DataService.fromLng));
        geoPoints.add(new GeoPoint(DataService.fromLat-0.04,DataService.fromLng-0.04));
        geoPoints.add(new GeoPoint(DataService.fromLat+0.04,DataService.fromLng+0.04));

        if(DataService.toLat>0){
            geoPoints.add(new GeoPoint(DataService.toLat,DataService.toLng));
            geoPoints.add(new GeoPoint(DataService.toLat-0.04,DataService.toLng-0.04));
            geoPoints.add(new GeoPoint(DataService.toLat+0.04,DataService.toLng+0.04));
        }

        if(DataService.to2Lat>0){
            geoPoints.add(new GeoPoint(DataService.to2Lat,DataService.to2Lng));
            geoPoints.add(new GeoPoint(DataService.to2Lat-0.04,DataService.to2Lng-0.04));
            geoPoints.add(new GeoPoint(DataService.to2Lat+0.04,DataService.to2Lng+0.04));
        }

        // The minimums start at the top of the valid range and the maximums at the bottom, so the
        // first point sets all four and the loop only widens them.
        double LatC = 90.0;
        double LonC = 180.0;
        double LatD = -90.0;
        double LonD = -180.0;
        for(GeoPoint point:geoPoints) {
            LatD = Math.max(point.getLatitude(), LatD);
            LatC = Math.min(point.getLatitude(), LatC);
            LonC = Math.min(point.getLongitude(), LonC);
            LonD = Math.max(point.getLongitude(), LonD);
        }

        // The osmdroid order is north, east, south, west: LatD is the largest latitude and LonD
        // the largest longitude.
        BoundingBox boundingBox = new BoundingBox(LatD, LonD, LatC, LonC);

        // The zoom is applied without animation so the snapshot sees the final view.
        mapView.zoomToBoundingBox(boundingBox,false);
        MapSnapshot mapSnapshot = new MapSnapshot(new MapSnapshot.MapSnapshotable() {
            @Override
            public void callback(MapSnapshot pMapSnapshot) {
                // svrBm is set only when drawing succeeded, and to a copy of the snapshot bitmap.
                if (pMapSnapshot.getStatus() == MapSnapshot.Status.CANVAS_OK) {
                    DataService.svrBm =Bitmap.createBitmap(pMapSnapshot.getBitmap());
                }
            }
        }, 1, mapView);

        // setResult and finish do not wait for this thread, so svrBm is written some time after
        // the result is delivered.
        Thread thread = new Thread(mapSnapshot);
        thread.start();

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Opens Places with type 1 for a result under request code 3, which sets both the address and
     * the selected point.
     */
    public void selectposClick(View view){
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        Intent intent = new Intent(Choose.this, Places.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is voice, code 2 is address search, code 3 is a saved place from Places.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && (data != null)) {
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first recognition result is shown and sent to the search screen, whose reply
                // comes back as code 2.
                String matchFound = result.get(0);
                Toast.makeText(this,matchFound,Toast.LENGTH_LONG).show();

                Intent intent = new Intent(this,SearchAddressActivity.class);
                intent.putExtra("searchText",result.get(0));
                startActivityForResult(intent,2);
            }
        }
        else if (requestCode == 2) {
            // Search only recenters the map; the 2 s timer then geocodes the new center into the
            // address.
            if (resultCode == RESULT_OK) {

                mapView.getController().setZoom(14);
                mapView.getController().animateTo(
                        new GeoPoint(data.getDoubleExtra("lat",0),
                                data.getDoubleExtra("lng",0)
                        ));
            }
        }
        else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                GeoPoint pos = new GeoPoint(data.getDoubleExtra("lat", 0),
                        data.getDoubleExtra("lng", 0));
                // The picked place is also stored in selectedLat/Lng/Address so the address timer
                // skips geocoding while the center stays on it and keeps this name.
                address = data.getStringExtra("address");
                DataService.selectedAddress=address;
                DataService.selectedLat=data.getDoubleExtra("lat", 0);
                DataService.selectedLng=data.getDoubleExtra("lng", 0);
                addressT.setText(address);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(pos);
            }
        }
    }

    /**
     * Same search screen as voice search, opened with empty text and answered as code 2.
     */
    public void searchClick(View view){
        Intent intent = new Intent(this,SearchAddressActivity.class);
        intent.putExtra("searchText","");
        startActivityForResult(intent,2);
    }
    // خواندن مکانی که کاربر روی نقشه لمس کرده است
    Timer timer;
    /**
     * The 2 s timer runs on its own thread; UpdateGUI posts to myHandler so the map is read on the
     * UI thread.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        // runs immediately, then every 2000ms
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI(); //this is the main thing to do in the TimerTask
            }
        }, 0, 2000);
    }
    /**
     * Center last sent to the geocoder; a lookup happens only when the center differs, so a map at
     * rest is geocoded once.
     */
    double lookupLat=0,lookupLng=0;
    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }
    final Handler myHandler = new Handler();
    final Runnable myRunnable = new Runnable() {
        public void run() {
            // While a picked place is set and the center lies within 0.00008 degrees of it on both
            // axes, nothing is looked up. Example: selectedLat 34.01000 and center 34.01005 differ
            // by 0.00005, so the tick returns.
            final IGeoPoint pos=mapView.getMapCenter();
            if(DataService.selectedLat>0 && Math.abs(DataService.selectedLat -pos.getLatitude())<0.00008 && Math.abs(DataService.selectedLng -pos.getLongitude())<0.00008) return;
            if(pos.getLatitude()!=lookupLat || pos.getLongitude()!=lookupLng){

                // Once the map leaves the picked place, the selection is dropped so later ticks
                // geocode normally.
                DataService.selectedLat=0;
                DataService.selectedLng=0;
                DataService.selectedAddress="";

                // An empty search text makes showAddresses take its single-address path.
                chooseAddressSingle("",pos.getLatitude(),pos.getLongitude());
                lookupLat=pos.getLatitude();
                lookupLng=pos.getLongitude();
            }
        }
    };
    /**
     * find says the lookup returned results; alot says the results are a list for the search panel
     * rather than one address for the current center.
     */
    public void showAddresses(boolean find,boolean alot,List<MyAddress> addresses){
        if(find){
            if(!alot){
                if(!addresses.isEmpty()){
                    // Only the first entry is used as the address in the single-address path.
                    address=addresses.get(0).name;
                    addressT.setText(addresses.get(0).name);
                }
                else addressT.setText("-");
            }else{
                // Both lists are cleared before refilling so positions from an earlier search
                // never mix with new ones.
                Names.clear();
                foundAddresses.clear();
                for(int i=0;i<addresses.size();i++){
                    Names.add(addresses.get(i).name);
                    foundAddresses.add(addresses.get(i));
                }

                // The list positions index foundAddresses, so Names and foundAddresses must stay
                // filled in the same order.
                list.setAdapter(new AddressAdapter());
                // The row's name becomes the address; selectedLat is not set here, so once the
                // center moves the 2 s timer geocodes it again.
                list.setOnItemClickListener((parent, view, position, id) -> {
                    GeoPoint pos=new GeoPoint(foundAddresses.get(position).lat,foundAddresses.get(position).lng);
                    address=foundAddresses.get(position).name;
                    addressT.setText(address);
                    mapView.getController().setZoom(14);
                    mapView.getController().animateTo(pos);
                    searchPan.setVisibility(View.GONE);
                });
            }
        }else if(!alot){
            address="";
            addressT.setText("-");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the menu first, then the search panel; only after both are hidden does it
        // leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(blackLy.getVisibility()==View.VISIBLE) {
                showMenu(false);
                return true;
            }
            if(searchPan.getVisibility()==View.VISIBLE)
            {
                searchPan.setVisibility(View.GONE);
                return true;
            }
            // For type 2 and below the from point is cleared before finishing; types 3 and 4 fall
            // through to the default back handling.
            if(type<=2){
                DataService.fromLat=0;
                DataService.fromLng=0;
                DataService.fromAddress="";
                finish();
                return true;
            }
        }else if(keyCode==KeyEvent.KEYCODE_MENU) {
            showMenu(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * The dim layer and the slider always change together; onKeyDown tests only blackLy to know
     * whether the menu is open.
     */
    public void showMenu(boolean show){
        if(show){
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);
        }else{
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }
    public void menuClick(View view){
        showMenu(true);
    }
    public void backlyClick(View view){
        showMenu(false);
    }
    public void menu1Click(View view){
        showMenu(false);
        Intent intent=new Intent(this,BalanceActivity.class);
        startActivity(intent);
    }
    public void menu2Click(View view){
        showMenu(false);
        startActivity(new Intent(this, ServiceReportActivity.class));
    }
    /**
     * Type 0 opens Places for browsing, without a result, unlike selectposClick.
     */
    public void menu3Click(View view){
        showMenu(false);
        // مکان های من
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        Intent intent = new Intent(this, Places.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    public void menu6Click(View view){
        // starSvrID is reset to 0 before the support screen opens.
        showMenu(false);
        DataService.starSvrID=0;
        startActivity(new Intent(this, supportsvrActivity.class));
    }
    public void menu60Click(View view){
        showMenu(false);
        startActivity(new Intent(this, NotifyListActivity.class));
    }
    public void menu7Click(View view){
        showMenu(false);
        startActivity(new Intent(this, About.class));
    }
    public void menu8Click(View view){
        DataService.closeTheApp(this);
    }
    public void menu9Click(View view){
        DataService.shareApp(this);
    }
    /**
     * Each menu item's id is the car type id, its order is the array index and its title the name,
     * so the click handler reads the type straight from the item.
     */
    public void cartypeClick(View view){
        Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, carTypeL);
        for(int i=0;i<DataService.carTypIds.length;i++){
            popup.getMenu().add(0,DataService.carTypIds[i], i, DataService.carTypName[i]);
        }

        popup.setOnMenuItemClickListener(item -> {
            DataService.carType=item.getItemId();
            carTypeT.setText(item.getTitle());
            // posChanged makes the next still pos tick fetch drivers for the new type.
            posChanged=true;

            return false;
        });
        popup.show();
    }
    // بررسی جابجایی مرکز نقشه
    public void startPosTimer() {
        //set a new Timer
        if (posTimer != null) {
            stopPosTimerTask();
        }
        // A new Timer and TimerTask are made on each start, since a cancelled Timer cannot be
        // scheduled again.
        posTimer = new Timer();
        initializeTimerTask();
        // runs immediately, then every 400ms
        posTimer.schedule(posTimerTask, 0, 400);
    }
    /**
     * cancel also drops the scheduled task; setting null lets startPosTimer tell that no timer is
     * running.
     */
    public void stopPosTimerTask() {
        //stop the timer, if it's not already null
        if (posTimer != null) {
            posTimer.cancel();
            posTimer = null;
        }
    }
    /**
     * Center seen on the previous pos tick; compared exactly, so any movement counts.
     */
    double lastLat=0;
    double lastLng=0;
    /**
     * Set by a moved tick or a car type change, and cleared just before posTask runs.
     */
    boolean posChanged=false;
    /**
     * Counts consecutive still ticks with nothing pending, for the forced refresh described below.
     */
    int stillTicks=0;
    /**
     * Runs every 400 ms on the UI thread. A tick where the center moved records it and sets
     * posChanged. The first still tick after that runs posTask, so drivers are fetched about 400
     * ms after the map stops. If the map never moves, stillTicks forces a refresh: ticks at
     * counts 0 to 13 only increment, and the 15th still tick fires, so about every 6 s (15 × 400
     * ms). Only type 1 ever reaches posTask.
     */
    public void initializeTimerTask() {
        posTimerTask = new TimerTask() {
            public void run() {
                posHandler.post(() -> {
                    centerPos=mapView.getMapCenter();
                    if(centerPos.getLatitude()!=lastLat || centerPos.getLongitude()!=lastLng){
                        posChanged=true;
                        lastLat=centerPos.getLatitude();
                        lastLng=centerPos.getLongitude();
                    }else{
                        // Only type 1 shows drivers; other types just track the center.
                        if(type==1){
                            if(posChanged || stillTicks>13){
                                posChanged=false;
                                posTask();
                                stillTicks=0;
                            }else stillTicks++;
                        }
                    }
                });
            }
        };
    }
    /**
     * Each call gets its own single-thread executor, which the task shuts down when done.
     */
    protected void posTask() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The query sends car type t, latitude x, longitude y and the user id.
            String param="t="+DataService.carType+"&x="+centerPos.getLatitude()+"&y="+ centerPos.getLongitude() +"&id="+ DataService.idS;
            // posChanged is checked again on the worker; if the map moved since the tick, the
            // request is skipped and a later still tick retries.
            if (!posChanged) {
                // running the task to get reply from server
                String data = DataService.post("near", param, 0);

                // returning the result json to the UI thread
                runOnUiThread(() -> {
                    // The first reply that comes after a fix appears, while posFinded is false,
                    // offers once to recenter on the device; only callback value 1 recenters.
                    if(DataService.myLat>0 && DataService.myLng>0 && type==1 && !posFinded) {
                        posFinded=true;
                        DataService.showAlert(this,"\u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627","\u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0631 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0628\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u062c\u0648\u0639 \u0634\u0648\u062f\u061f","\u0628\u0644\u0647","\u062e\u064a\u0631",dialog -> {
                            if(dialog!=1) return;
                            mapView.getController().setZoom(14);
                            mapView.getController().animateTo(new GeoPoint(DataService.myLat, DataService.myLng));
                        });
                    }

                    // Rechecked on the UI thread so a move or a pause during the request leaves
                    // the current markers alone.
                    if (!posChanged && isInside) {
                        try {
                            // حذف کردن مارکر های قبلی
                            for (int i = nearMarker.size() - 1; i >= 0; i--) {
                                nearMarker.get(i).remove(mapView);
                            }
                            nearMarker.clear();
                            // The no-driver text is set first, so an unusable reply leaves it in
                            // place.
                            priceT.setText(this.getString(R.string.noMac30));

                            // The reply may hold text around the JSON, so only the span from the
                            // first { to the last } is parsed.
                            if (data.length() >= 3 && data.contains("{") && data.contains("}")) {
                                JSONObject json = new JSONObject(data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1));
                                int ok = json.getInt("res");
                                // A res of 0 or less returns with the markers already cleared.
                                if (ok <= 0) return;

                                JSONArray driversArray = json.getJSONArray("drivers");
                                for (int i = 0; i < driversArray.length(); i++) {
                                    int iconID;
                                    // The icon cycles by index mod 3 through three variants:
                                    // drivers 0, 1, 2, 3 get variants 2, 3, 4, 2. The type checks
                                    // below swap in another icon set, with types 3 and 7 sharing
                                    // one and unlisted types keeping this one.
                                    if(i%3==0) iconID=R.mipmap.pos_car2;
                                    else if(i%3==1) iconID=R.mipmap.pos_car3;
                                    else iconID=R.mipmap.pos_car4;
                                    if (DataService.carType == 3 || DataService.carType == 7) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_motor2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_motor3;
                                        else iconID = R.mipmap.pos_motor4;
                                    } else if (DataService.carType == 2) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_carlux2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_carlux3;
                                        else iconID = R.mipmap.pos_carlux4;
                                    } else if (DataService.carType == 4) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_carv2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_carv3;
                                        else iconID = R.mipmap.pos_carv4;
                                    } else if (DataService.carType == 8) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_carx2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_carx3;
                                        else iconID = R.mipmap.pos_carx4;
                                    } else if (DataService.carType == 9) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_van2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_van3;
                                        else iconID = R.mipmap.pos_van4;
                                    } else if (DataService.carType == 10) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_bus2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_bus3;
                                        else iconID = R.mipmap.pos_bus4;
                                    }else if (DataService.carType == 5) {
                                        if (i % 3 == 0) iconID = R.mipmap.pos_carbb2;
                                        else if (i % 3 == 1) iconID = R.mipmap.pos_carbb3;
                                        else iconID = R.mipmap.pos_carbb4;
                                    }
                                    // json is reused for the driver entry, which must hold lat and
                                    // lng.
                                    json = driversArray.getJSONObject(i);

                                    Marker nearPos = new Marker(mapView);
                                    nearPos.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                                    nearPos.setIcon(ResourcesCompat.getDrawable(getResources(), iconID, null));
                                    nearPos.setPosition(new GeoPoint(json.getDouble("lat"), json.getDouble("lng")));
                                    nearPos.setInfoWindow(null);
                                    mapView.getOverlays().add(nearPos); // add to map
                                    nearMarker.add(nearPos);
                                }
                                // Shows the driver count followed by a fixed string.
                                if (driversArray.length() == 0) priceT.setText(this.getString(R.string.noMac30));
                                else
                                    priceT.setText(driversArray.length() + " " + this.getString(R.string.mac30Persent));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            // Shutting down from inside its own task lets the executor's thread end once this task
            // returns.
            executor.shutdown();
        });
    }
    // کنترل منوها
    private void init() {
        // Binds views, fonts and texts and sets the visible panels by type, so type must already
        // be read.
        titleT = findViewById(R.id.titleT);

        carTypeT = findViewById(R.id.carTypeT);
        carTypeL = findViewById(R.id.carTypeL);
        priceT = findViewById(R.id.priceT);
        addressT = findViewById(R.id.addressT);
        nameT = findViewById(R.id.nameT);
        okB = findViewById(R.id.okB);
        freeB = findViewById(R.id.freeB);
        titleT.setTypeface(DataService.Titr);nameT.setTypeface(DataService.Titr); freeB.setTypeface(DataService.Titr);carTypeT.setTypeface(DataService.Titr);
        priceT.setTypeface(DataService.Yekan);addressT.setTypeface(DataService.Yekan);okB.setTypeface(DataService.Titr);

        blackLy =findViewById(R.id.blackLy);
        sliderLy=findViewById(R.id.sliderLy);

        pos=findViewById(R.id.pos);
        searchPan=findViewById(R.id.searchPan);
        list=findViewById(R.id.list);

        ((TextView)findViewById(R.id.mobileT)).setTypeface(DataService.Titr);

        progDialog = DataService.getProcessBox(this,true);

        nameT.setText(DataService.Name);
        ((TextView)findViewById(R.id.mobileT)).setText(DataService.Mobile);

        // For the origin with more than one car type, all ten buttons are hidden and then those
        // whose id appears in carTypIds are shown again; ids outside 1 to 10 get no button.
        if(type<=1 && DataService.carTypIds.length>1) {
            findViewById(R.id.Typ1I).setVisibility(View.GONE);
            findViewById(R.id.Typ2I).setVisibility(View.GONE);
            findViewById(R.id.Typ3I).setVisibility(View.GONE); // موتور
            findViewById(R.id.Typ4I).setVisibility(View.GONE);
            findViewById(R.id.Typ5I).setVisibility(View.GONE);
            findViewById(R.id.Typ6I).setVisibility(View.GONE);
            findViewById(R.id.Typ7I).setVisibility(View.GONE);
            findViewById(R.id.Typ8I).setVisibility(View.GONE);
            findViewById(R.id.Typ9I).setVisibility(View.GONE);
            findViewById(R.id.Typ10I).setVisibility(View.GONE);

            for(int i=0;i<DataService.carTypIds.length;i++){
                if(DataService.carTypIds[i]==1){
                    findViewById(R.id.Typ1I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==2){
                    findViewById(R.id.Typ2I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==3){
                    findViewById(R.id.Typ3I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==4){
                    findViewById(R.id.Typ4I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==5){
                    findViewById(R.id.Typ5I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==6){
                    findViewById(R.id.Typ6I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==7){
                    findViewById(R.id.Typ7I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==8){
                    findViewById(R.id.Typ8I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==9){
                    findViewById(R.id.Typ9I).setVisibility(View.VISIBLE);
                }else if(DataService.carTypIds[i]==10){
                    findViewById(R.id.Typ10I).setVisibility(View.VISIBLE);
                }
            }
        }else{
            // Otherwise the whole type strip is hidden and the car type stays as it is.
            findViewById(R.id.typesSlider).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.menu1T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu2T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu3T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu6T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu7T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu8T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.menu9T)).setTypeface(DataService.Yekan);

        // freeB and carTypeL start hidden and each type shows what it uses: the type picker for
        // the origin, the clear button for destinations.
        freeB.setVisibility(View.GONE);
        carTypeL.setVisibility(View.GONE);
        if(type==1) {
            titleT.setText(getResources().getString(R.string.whereare));
            carTypeL.setVisibility(View.VISIBLE);
            Toast.makeText(this, "\u0645\u0628\u062f\u0627 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0628\u062f\u0627\u0621 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            if(mapView!=null){
                startPosTimer();}
        }
        else if(type==2){
            titleT.setText(getResources().getString(R.string.wherego));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            if(mapView!=null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));
                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(fromMarker.getPosition());
            }
            freeB.setVisibility(View.VISIBLE);
        }
        else if(type==3){
            titleT.setText(getResources().getString(R.string.wherego2));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");

            if(mapView!=null && DataService.toLat>0){
                toMarker = new Marker(mapView);
                toMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                toMarker.setInfoWindow(null);
                toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));
                mapView.getOverlays().add(toMarker);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(toMarker.getPosition());
            }else if(mapView!=null){
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); // نقطه لنگر
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));
                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14);
                mapView.getController().animateTo(fromMarker.getPosition());
            }

            freeB.setVisibility(View.VISIBLE);
        }else if(type==4){
            titleT.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u062f\u0631\u0633 \u067e\u064a\u0634\u0641\u0631\u0636");
            Toast.makeText(this, "\u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
        }

        // حذف راه های پرداخت اینترنتی در صورت عدم وجود درگاه
        if(DataService.payURL.trim().isEmpty() || DataService.directpay) {
            findViewById(R.id.menu1Lay).setVisibility(View.GONE);
            findViewById(R.id.liout1).setVisibility(View.GONE);
        }
    }
    /**
     * Markers from the last driver reply; posTask removes them all before drawing new ones.
     */
    ArrayList<Marker> nearMarker=new ArrayList<>();

    // آدرس یاب
    class AddressAdapter extends ArrayAdapter<String> {
        AddressAdapter(){
            super(Choose.this, R.layout.row_place, R.id.addressT, Names);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the text; the font is set on every call since rows are
            // recycled.
            View row= super.getView(position, convertView, parent);
            ((TextView)row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            return row;
        }
    }
    /**
     * Reverse-geocodes (xp = latitude, yp = longitude) on a worker thread. A network failure, or a
     * reply without postal_address, gives find = false, which clears the address.
     */
    protected void chooseAddressSingle(final String search, final double xp, final double yp) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // A list of its own for each lookup, so overlapping lookups do not mix; showAddresses receives it.
            List<MyAddress> addresses=new ArrayList<>();
            String jsonData="";
            try {
                // Sends latitude as lat and longitude as lon, with the key from
                // DataService.mapAPI.
                URL url = new URL("https://map.ir/reverse?lat=" + xp + "&lon=" + yp + "&x-api-key="+DataService.mapAPI);
                HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
                httpClient.setRequestMethod("GET");

                // getInputStream throws on an error reply, which leaves jsonData empty and so find
                // false.
                jsonData = convertStreamToString(new BufferedInputStream(httpClient.getInputStream()));
            } catch (Exception ignored) {
            }
            if (!jsonData.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(jsonData);
                    MyAddress myAddress = new MyAddress();
                    myAddress.lat = xp;
                    myAddress.lng = yp;
                    // Only postal_address is read, into one entry carrying the queried
                    // coordinates.
                    myAddress.name = json.getString("postal_address");
                    addresses.add(myAddress);
                } catch (Exception ignored) {
                }
            }
            boolean find = !addresses.isEmpty();
            // Replies from overlapping lookups arrive in any order, and whichever reaches
            // showAddresses last sets the address.
            runOnUiThread(() -> showAddresses(find,!search.trim().isEmpty(),addresses));

            executor.shutdown();
        });
    }
    /**
     * Reads the whole stream line by line, appending a newline after each line, and always closes
     * it.
     */
    protected String convertStreamToString(InputStream is)
    {

        // InputStreamReader without a charset uses the platform default, UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // An IOException ends the loop early and the text read so far is returned.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append('\n');
            }
        } catch (IOException e)
        {
        }
        finally
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
            }
        }

        return sb.toString();
    }
    /**
     * Sends the user id and token to the server on a worker thread and saves the token locally
     * only if the reply contains "true".
     */
    protected void save_token(String token) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = "";
            try {
                // A thrown error leaves result empty, so nothing is saved and onResume asks for
                // the token again.
                result = DataService.post("token", "id=" + DataService.idS + "&t=" + token, 0);
            } catch (Exception ignored) {
            }

            if (result.contains("true")) {
                SharedPreferences.Editor editor = DataService.settings.edit();
                editor.putString("token", token);
                editor.apply();
            }
            executor.shutdown();
        });
    }
}
