/*
 * Runs the passenger screen of an active ride: an osmdroid map centred on the pickup point, the
 * driver's details, and buttons to call, share tracking, cancel and pay. onCreate starts
 * loadStatus, a background loop that polls the server about every eight seconds, stores the raw
 * reply in spost and hands it to publishProgress on the main thread, which moves the driver
 * marker, tracks lastStatus and redraws an optional route fetched from map.ir. Cancelling, the
 * balance and payment requests, and secureCall each run one network request on their own
 * single-thread executor and report back through runOnUiThread. Ride data and settings are read
 * from and written to static fields of DataService, and isInside decides whether results appear as
 * dialogs.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class ServiceActivity extends AppCompatActivity {

    TextView nameT, carT, pelakT, ajancT, paylabel, titleT;
    ImageView driverPic;
    EditText priceE;
    Button cancelB, paydueB, callAjancB, payB;
    LinearLayout payStartL;

    MapView mapView;
    IMapController mapController;


    View ajancL;
    ImageView shareI;
    TextView balancaL;

    /**
     * isInside is true between onResume and onPause, and background results show alert dialogs
     * only while it holds. isCharge selects whether the pay panel tops up the account (true) or
     * pays the ride (false); setPayB sets it.
     */
    boolean isInside = false, Closed = false, isCharge = true;
    /**
     * finalValue is the ride price after any discount reported by getBalance, prvPayment is what
     * has already been paid and balance is the account balance; dLat and dLng hold the driver's
     * last position and stay 0 until a poll reports one.
     */
    double balance = 0, prvPayment = 0, dLat = 0, dLng = 0, finalValue = 0;
    AlertDialog progDialog;
    /**
     * Latest raw reply of the poll loop, written on its background thread and parsed again on the
     * main thread by publishProgress and by the ride-end handler.
     */
    String spost = "";
    /**
     * Ride status from the server, -1 until the first reply that carries one. Values below 2 route
     * the map to the pickup point; values above 1 hide the cancel button.
     */
    int lastStatus = -1;
    /**
     * Arrival estimate built by the poll loop and shown in the title by publishProgress(2).
     */
    String tm = "";

    /**
     * roadOverlay is the route currently on the map and myPath the route the poll loop just built;
     * publishProgress(3) swaps one for the other. driverM is created on the first reported
     * position and only moved afterwards.
     */
    Polyline roadOverlay;
    Polyline myPath;
    Marker driverM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        mapView = findViewById(R.id.map_view);
        // osmdroid sends this value as the HTTP User-Agent when it downloads MAPNIK tiles, so it
        // is set before the tile source and before any tile is requested.
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);

        mapController = mapView.getController();
        mapController.setZoom(15.0);
        // The map starts centred on the pickup point stored in DataService; the driver marker
        // appears only once a poll reports a position.
        GeoPoint pickup = new GeoPoint(DataService.fromLat, DataService.fromLng);
        mapController.setCenter(pickup);

        // loadStatus starts the poll thread before init runs. Its results reach the views only
        // through runOnUiThread, and those queued tasks run after onCreate has returned, by which
        // time init has looked the views up.
        loadStatus();

        init();
    }

    public void driverPosClick(View view) {
        // A coordinate of 0 means no position has been received yet, so the button does nothing
        // until a poll sets dLat and dLng.
        if (dLat > 0 && dLng > 0) {
            mapView.getController().setZoom(15.0);
            mapView.getController().animateTo(new GeoPoint(dLat, dLng));
        }
    }

    public void menu10Click(View view) {
        // svrID of 0 means there is no active ride to share.
        if (DataService.svrID == 0) {
            DataService.showAlert(this, "ارسال لينک رديابی", "سرويسی برای ارسال وجود ندارد", "بله", "", null);
        } else
            DataService.showAlert(this, "ارسال", "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟", "بله"
                    , "خير", choice -> {
                        if (choice == 1) {
                            try {
                                // The id query value is svrID, idS and the length of idS written
                                // back to back, with no separator between them.
                                String shareBody = "رديابی سرويس من: " + DataService.senSvrLink + "?id=" + DataService.svrID + DataService.idS + DataService.idS.length();
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                // The chooser lets the user pick the sending app; any exception
                                // raised while building or starting the share is shown as a toast.
                                startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری سرويس"));
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
    }

    public void callClick(View view) {
        // A driver number shorter than 10 characters after trimming is treated as unknown.
        if (DataService.driverMobile.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس راننده نامشخص است", Toast.LENGTH_LONG).show();
        } else if (DataService.call_url.length() < 5) {
            Intent call = new Intent(Intent.ACTION_VIEW);
            // A leading 0 is prepended when the stored number lacks one.
            if (DataService.driverMobile.trim().charAt(0) != '0')
                call.setData(Uri.parse("tel:0" + DataService.driverMobile.trim()));
            else
                call.setData(Uri.parse("tel:" + DataService.driverMobile.trim()));
            startActivity(call);
        } else {
            secureCall();
            Toast.makeText(this, "تماس امن با راننده. لطفا حدود 30 ثانیه صبر نمایید", Toast.LENGTH_LONG).show();
        }
    }

    public void callAjancClick(View view) {
        // Same checks as callClick, applied to the agency phone, with no call_url branch.
        if (DataService.ajancPhone.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس موسسه نامشخص است", Toast.LENGTH_LONG).show();
        } else {
            Intent call = new Intent(Intent.ACTION_VIEW);
            if (DataService.ajancPhone.trim().charAt(0) != '0')
                call.setData(Uri.parse("tel:0" + DataService.ajancPhone.trim()));
            else
                call.setData(Uri.parse("tel:" + DataService.ajancPhone.trim()));
            startActivity(call);
        }
    }

    public void payClick(View view) {
        // getBalance fetches balance, payments and discount, then opens the pay panel;
        // payStartClick acts on the amount typed there.
        getBalance();
    }

    public void cancelClick(View view) {
        // The ride is cancelled only when the dialog reports choice 1.
        DataService.showAlert(this, "انصراف از سرويس", "با اينکار سرويس کنسل خواهد شد. مطمئن به انجام اين کار هستيد؟", "بله"
                , "خير", choice -> {
                    if (choice == 1) {
                        cancelTask();
                    }
                });

    }

    public void payStartClick(View view) {
        // Smallest accepted amount: 10000 when DataService.isrial is set, otherwise 1000, and 10
        // when isothercurency is set, which overrides both.
        int minAmount = (DataService.isrial) ? 10000 : 1000;
        if (DataService.isothercurency)
            minAmount = 10;
        // In charge mode the entry tops up the account (t=2 in the URL); otherwise it pays this
        // ride, either through the payment URL (t=3 with the driver id) or, without directpay,
        // from the account balance through setPay.
        if (isCharge) {
            double amount = 0;
            try {
                // Input that does not parse leaves amount at 0, which the next check rejects.
                amount = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ignored) {
            }
            if (amount == 0 || amount < minAmount) {
                DataService.showAlert(this, "مبلغ نادرست", " حداقل مبلغ شارژ " + minAmount + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
            } else {
                // When neither currency flag is set the amount is multiplied by 10 before being
                // sent: an entry of 5000 goes into the URL as p=50000.0, since a double is
                // concatenated.
                if (!DataService.isrial && !DataService.isothercurency) amount *= 10;
                // payinternal opens the payment page inside PayActivity, passing it in the url
                // extra; otherwise the URL goes to whatever app handles ACTION_VIEW for it.
                if (DataService.payinternal) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", DataService.payURL + "?p=" + amount + "&id=" + DataService.idS + "&t=2&svr=" + DataService.svrID);
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + amount + "&id=" + DataService.idS + "&t=2&svr=" + DataService.svrID)));
            }
        } else {
            double amount = 0;
            try {
                amount = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ignored) {
            }
            // An amount below the minimum still passes when it is not below the remaining due:
            // with minimum 1000, finalValue 1500 and prvPayment 1000, an entry of 500 is accepted
            // because 500 is still owed.
            if (amount == 0 || (amount < minAmount && amount < (finalValue - prvPayment))) {
                DataService.showAlert(this, "مبلغ نادرست", "حداقل مبلغ پرداختي " + minAmount + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
            } else {
                if (DataService.directpay) {
                    if (!DataService.isrial && !DataService.isothercurency) amount *= 10;
                    if (DataService.payinternal) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", DataService.payURL + "?p=" + amount + "&id=" + DataService.idS + "&t=3&did=" + DataService.driverID + "&svr=" + DataService.svrID);
                        Intent intent = new Intent(this, PayActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + amount + "&id=" + DataService.idS + "&t=3&did=" + DataService.driverID + "&svr=" + DataService.svrID)));
                } else
                    setPay(amount);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // isInside is set before the serviceStarted check, so a ride that ended while the screen
        // was hidden closes it on return.
        isInside = true;
        if (!DataService.serviceStarted) {
            finish();
        }
        // The pay panel is hidden on every return, so after paying in PayActivity or another app
        // the figures appear again only through payClick.
        payStartL.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that background replies arriving while hidden produce toasts or nothing
        // instead of dialogs.
        isInside = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Closed = true;
    }


    private void init() {
        nameT = findViewById(R.id.nameT);
        carT = findViewById(R.id.carT);
        shareI = findViewById(R.id.shareI);
        pelakT = findViewById(R.id.pelakT);
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.payB)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.cancelB)).setTypeface(DataService.Titr);
        nameT.setTypeface(DataService.Yekan);
        carT.setTypeface(DataService.Yekan);
        pelakT.setTypeface(DataService.Yekan);
        ajancL = findViewById(R.id.ajancL);
        ajancT = findViewById(R.id.ajancT);
        driverPic = findViewById(R.id.driverPic);

        balancaL = findViewById(R.id.balancaL);
        paylabel = findViewById(R.id.paylabel);
        priceE = findViewById(R.id.priceE);

        paydueB = findViewById(R.id.paydueB);
        payB = findViewById(R.id.payB);
        balancaL.setTypeface(DataService.Yekan);
        paylabel.setTypeface(DataService.Yekan);
        priceE.setTypeface(DataService.Yekan);
        paydueB.setTypeface(DataService.Titr);
        payB.setTypeface(DataService.Titr);
        cancelB = findViewById(R.id.cancelB);
        callAjancB = findViewById(R.id.callAjancB);
        payStartL = findViewById(R.id.payStartL);

        ajancT.setTypeface(DataService.Yekan);

        paydueB.setTypeface(DataService.Titr);
        payB.setTypeface(DataService.Titr);
        cancelB.setTypeface(DataService.Titr);
        callAjancB.setTypeface(DataService.Titr);

        nameT.setText("راننده: " + DataService.driverName + "    کد: " + DataService.driverCode);
        carT.setText("خودرو: " + DataService.driverCar + "  " + DataService.driverColor);
        pelakT.setText(DataService.driverPelak);

        ajancL.setVisibility(View.GONE);
        ajancT.setVisibility(View.GONE);
        callAjancB.setVisibility(View.GONE);

        // This single progress dialog is shared by cancelTask, getBalance and setPay, which show
        // it before their request and dismiss it on the main thread afterwards.
        progDialog = DataService.getProcessBox(this, true);
        // Without a payment URL there is nowhere to pay, so the pay button is hidden.
        if (DataService.payURL.trim().isEmpty()) payB.setVisibility(View.GONE);
        else payB.setVisibility(View.VISIBLE);

        try {
            // The image is cleared first so no earlier picture shows while Picasso loads the new
            // one.
            driverPic.setImageResource(0);
            driverPic.setImageResource(android.R.color.transparent);
        } catch (Exception ignored) {
        }
        try {
            if (DataService.senSvrLink.isEmpty()) shareI.setVisibility(View.GONE);
            else shareI.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        // Default photo, replaced when DataService.driverPic is not empty.
        String url = "http://" + DataService.IP1 + "/mc/pi/profile.png";
        if (!DataService.driverPic.isEmpty()) {
            // Only the part after the first dot is kept and written back to DataService.driverPic:
            // a value of photo.jpg becomes jpg and the URL ends in the driver code followed by
            // .jpg.
            if (DataService.driverPic.contains("."))
                DataService.driverPic = DataService.driverPic.substring(DataService.driverPic.indexOf(".") + 1);
            url = "http://" + DataService.IP1 + "/mc/pi/" + DataService.driverCode + "." + DataService.driverPic;
        }
        // Picasso downloads the image off the main thread and sets it on driverPic when done.
        Picasso.get().load(url).into(driverPic);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves this screen: it closes the pay panel if open, otherwise warns that the
        // cancel option must be used, and returning true consumes the key in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payStartL.getVisibility() == View.VISIBLE) {
                payStartL.setVisibility(View.GONE);
            } else
                DataService.showAlert(this, "در حال سرويس", "شما در حال سرويس هستيد. برای انصراف از سرويس از گزينه انصراف استفاده نماييد", "بله", "", null);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }


    protected void cancelTask() {
        progDialog.show();
        // Each call creates its own single-thread executor; the task shuts it down itself after
        // queueing its UI work, letting the thread end once the task returns.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // This local spost shadows the field, so the poll loop's copy is left untouched.
            String spost = DataService.post("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=" + DataService.driverID, 0);
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Replies are matched by substring: true means cancelled and nosvr means the
                    // ride had already ended; both clear the ride in DataService and close the
                    // screen. Anything else is shown as a server error, and only while in front.
                    if (spost.contains("true")) {
                        DataService.clearService();
                        Toast.makeText(this, "سرويس کنسل شد", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (spost.contains("nosvr")) {
                        DataService.clearService();
                        Toast.makeText(this, "سرويس اتمام يافته است", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                } catch (Exception ignored) {
                }
            });
            executorService.shutdown();
        });
    }

    protected void downloadImageTask(ImageView img, int pic, String ext) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // The URL is the pic number and ext under /mc/pi/, with png used when ext is empty.
            String url = "http://" + DataService.IP1 + "/mc/pi/" + pic + ".";
            url = (ext.isEmpty()) ? url + "png" : url + ext;

            Bitmap icon = null;
            try {
                URL newurl = new URL(url);
                // Only an exception, such as a failed connection, falls back to profile.png;
                // BitmapFactory returns null without throwing for data it cannot decode, and img
                // then receives that null.
                icon = BitmapFactory.decodeStream(newurl.openStream());
            } catch (Exception e) {
                url = "http://" + DataService.IP1 + "/mc/pi/profile.png";
                try {
                    URL newurl = new URL(url);
                    icon = BitmapFactory.decodeStream(newurl.openStream());
                } catch (Exception ignored) {
                }
            }
            Bitmap finalIcon = icon;
            runOnUiThread(() -> {
                try {
                    // Views may only be changed on the main thread, hence runOnUiThread.
                    img.setImageBitmap(finalIcon);
                } catch (Exception ignored) {
                }
            });
            executorService.shutdown();
        });
    }

    protected void getBalance() {
        progDialog.show();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String spost = "";
            try {
                // mudebt reports balance, payments and discount for this ride; a thrown exception
                // leaves spost empty, which is shown as a server error below.
                spost = DataService.post("mudebt", "id=" + DataService.idS + "&svr=" + DataService.svrID, 0);
            } catch (Exception ignored) {
            }

            String finalSpost = spost;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                // The panel is hidden first and shown again only once a usable reply has filled
                // it.
                payStartL.setVisibility(View.GONE);
                if (!finalSpost.trim().isEmpty() && finalSpost.contains("{") && finalSpost.contains("}")) {
                    try {
                        // Only the text from the first { to the last } is parsed, so anything the
                        // server writes around the JSON is ignored.
                        JSONObject jObj = new JSONObject(finalSpost.substring(finalSpost.indexOf("{"), finalSpost.lastIndexOf("}") + 1));
                        // res 0 or a null balance b counts as failure.
                        if (jObj.getInt("res") == 0 || jObj.isNull("b")) {
                            if (isInside)
                                DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        } else {
                            prvPayment = 0;

                            String text = "";
                            // No offvalue means full price; with offisstatic the offvalue is
                            // subtracted as an amount; otherwise it is a percentage and the result
                            // is rounded to a step of 1000 with isrial, 100 otherwise and 1 with
                            // isothercurency. With isrial, price 123456 and 10 percent give
                            // 111110.4, which divided by 1000 rounds to 111, so finalValue is
                            // 111000.
                            if (jObj.isNull("offvalue")) {
                                finalValue = DataService.finalPrice;
                            } else if (jObj.getBoolean("offisstatic")) {
                                finalValue = DataService.finalPrice - jObj.getDouble("offvalue");
                                if (finalValue < 0) finalValue = 0;
                            } else {
                                finalValue = DataService.finalPrice * (1.0 - jObj.getDouble("offvalue") / 100.0);
                                if (finalValue < 0) finalValue = 0;
                                int tomanRate = (DataService.isrial) ? 1000 : 100;
                                if (DataService.isothercurency)
                                    tomanRate = 1;
                                finalValue = (Math.round(finalValue / tomanRate)) * tomanRate;
                            }
                            // With directpay the balance is not shown, and setPayB(false) runs
                            // only when a previous payment is reported; otherwise isCharge keeps
                            // its earlier value, which starts as true.
                            if (DataService.directpay) {
                                if (!jObj.isNull("pay")) {
                                    text += "  پرداختی : " + DataService.format.format(Math.round(jObj.getDouble("pay"))) + " " + DataService.moneyStr;
                                    prvPayment = jObj.getDouble("pay");
                                    setPayB(false);
                                }
                                text += "\nمبلغ پايه سرويس : " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr;
                            } else {
                                text = "موجودی : " + DataService.format.format(Math.round(jObj.getDouble("b"))) + " " + DataService.moneyStr;
                                if (!jObj.isNull("pay")) {
                                    text += "  پرداختی : " + DataService.format.format(Math.round(jObj.getDouble("pay"))) + " " + DataService.moneyStr;
                                    prvPayment = jObj.getDouble("pay");
                                }
                                text += "\nمبلغ پايه سرويس : " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr;
                                // Charge mode is chosen when the balance cannot cover what is
                                // still owed: balance 800 against finalValue 1500 and prvPayment
                                // 500 gives 800 < 1000, so the panel asks for a top-up.
                                balance = jObj.getDouble("b");
                                setPayB(balance < finalValue - prvPayment);
                            }

                            if (!jObj.isNull("offvalue"))
                                text += "\nبا اعمال تخفيف : " + DataService.format.format(Math.round(finalValue)) + " " + DataService.moneyStr;
                            balancaL.setText(text);

                            // prvPayment is 0 when nothing has been paid yet
                            if (DataService.finalPrice - prvPayment > 0) {
                                // This runs after setPayB and replaces the amount it filled in
                                // with the undiscounted base price minus what was paid; the 0.#
                                // pattern keeps at most one decimal, so 1234.56 shows as 1234.6.
                                DecimalFormat format = new DecimalFormat("0.#");
                                priceE.setText(format.format(DataService.finalPrice - prvPayment));
                            }
                            payStartL.setVisibility(View.VISIBLE);

                        }
                    } catch (Exception ignored) {
                    }
                } else if (isInside)
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            });
            executorService.shutdown();
        });
    }


    /**
     * Switches the pay panel between top-up and ride payment and fills priceE with a default: a
     * fixed top-up of 10, 100000 or 10000 depending on the currency flags, or the rounded
     * remaining due, never below 0.
     */
    public void setPayB(boolean charge) {
        isCharge = charge;
        if (isCharge) {
            paylabel.setText("موجودی کافی نيست. مبلغ مورد نظر برای شارژ حساب خود را وارد نماييد(" + DataService.moneyStr + ")");
            paydueB.setText("شارژ حساب");
            if (DataService.isothercurency)
                priceE.setText("10");
            else
                priceE.setText((DataService.isrial) ? "100000" : "10000");
        } else {
            paylabel.setText("مبلغ پرداختی برای سرويس (" + DataService.moneyStr + ")");
            paydueB.setText("پرداخت");
            // 1499.6 still owed shows as 1500, and an overpayment shows 0.
            if (Math.round(finalValue - prvPayment) <= 0)
                priceE.setText("0");
            else
                priceE.setText(String.valueOf(Math.round(finalValue - prvPayment)));
        }
    }

    protected void setPay(double amount) {
        progDialog.show();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String spost = "";
            try {
                // v carries the amount as entered; the multiply by 10 in payStartClick applies
                // only on the directpay paths, not here.
                spost = DataService.post("setpay", "id=" + DataService.idS + "&v=" + amount + "&svr=" + DataService.svrID, 0);
            } catch (Exception ignored) {
            }

            String finalSpost = spost;
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                // A reply longer than one character without false counts as accepted, unless it
                // contains nocreadit, which means the balance was insufficient.
                if (finalSpost.length() > 1 && !finalSpost.contains("false")) {
                    if (finalSpost.contains("nocreadit")) {
                        if (isInside)
                            DataService.showAlert(this, "موجود ناکافی", "موجودی حساب شما برای پرداخت اين مبلغ کافی نيست", getString(R.string.ok), "", null);
                    } else {
                        // On success the panel closes and the result appears as a dialog in front
                        // or as a toast otherwise.
                        payStartL.setVisibility(View.GONE);
                        if (isInside)
                            DataService.showAlert(this, "پرداخت موفق", "پرداختی شما برای اين سرويس ثبت شد", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(this, "پرداختی شما برای اين سرويس ثبت شد", Toast.LENGTH_LONG).show();
                    }
                } else if (isInside)
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            });
            executorService.shutdown();
        });
    }

    protected void loadStatus() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // wasPolled is false only until the first reply is handled, so the first request goes
            // out at once and later ones wait 8 seconds.
            boolean wasPolled = false;
            String pm = "";
            // param is rebuilt whenever the server reports a driverid, so later polls name that
            // driver.
            String param = "did=" + DataService.driverID + "&id=" + DataService.idS + "&svr=" + DataService.svrID;

            while (true) {
                // short pause once a response has been handled
                if (wasPolled) SystemClock.sleep(8000);
                try {
                    // A thrown post waits 10 seconds and retries, plus the 8-second pause once
                    // wasPolled has been set.
                    this.spost = DataService.post("pos", param, 0);
                } catch (Exception ignored) {
                    SystemClock.sleep(10000);
                    continue;
                }
                try {
                    // An empty reply is skipped and the next poll follows after the 8-second
                    // pause.
                    if (this.spost.isEmpty()) {
                        wasPolled = true;
                        continue;
                    }
                    // A reply without braces makes substring throw into the outer catch; that path
                    // waits 10 seconds at the bottom of the loop and 8 more at the top.
                    JSONObject jObj = new JSONObject(this.spost.substring(this.spost.indexOf("{"), this.spost.lastIndexOf("}") + 1));
                    if (jObj.has("driverid")) {
                        DataService.driverID = jObj.getInt("driverid");
                        param = "did=" + DataService.driverID + "&id=" + DataService.idS + "&svr=" + DataService.svrID;
                    }
                    // service ended (res 10) or closed with a price
                    if (jObj.getInt("res") == 10 || (jObj.getInt("res") == 1 && jObj.has("price"))) {
                        // The ride-end handling runs on the main thread; starSvrID keeps the ride
                        // id before clearService runs, and the loop then shuts its executor down
                        // and returns, which ends polling.
                        runOnUiThread(() -> {
                            DataService.starSvrID = DataService.svrID;
                            DataService.clearService();
                            try {
                                // this.spost still holds the ending reply here because the poll
                                // thread returns right after queueing this block and writes the
                                // field no more.
                                JSONObject jObj1 = new JSONObject(this.spost.substring(this.spost.indexOf("{"), this.spost.lastIndexOf("}") + 1));
                                // Status 5 opens starActivity with the reported price; otherwise
                                // res 10 is shown as finished and any other case as cancelled, and
                                // the screen closes after the dialog or at once when hidden.
                                if (jObj1.has("status") && jObj1.getInt("status") == 5) {
                                    DataService.starSvrPrice = jObj1.getDouble("price");
                                    startActivity(new Intent(this, starActivity.class));
                                } else if (jObj1.getInt("res") == 10) {
                                    if (isInside)
                                        DataService.showAlert(this, "سرويس اتمام يافته است", "اتمام سرويس ثبت شده است!", "بله", "", i -> finish());
                                    else finish();
                                } else if (isInside)
                                    DataService.showAlert(this, "سرويس کنسل شد", "سرويس کنسل شد", "بله", "", i -> finish());
                                else finish();
                            } catch (Exception ignored) {
                                // A reply that no longer parses just closes the screen.
                                finish();
                            }

                        });
                        executorService.shutdown();
                        return;
                    }
                    // res 1 hands the reply to publishProgress(1), which reads position and status
                    // from spost on the main thread.
                    if (jObj.getInt("res") == 1) publishProgress(1);
                    // The route is fetched only with showroute on, a driver position already set
                    // by an earlier reply, and a pickup latitude above 0.
                    if (DataService.showroute && dLat > 0 && DataService.fromLat > 0) {
                        String destination;
                        try {
                            // Below status 2 the route runs from the driver to the pickup,
                            // afterwards to the destination; map.ir takes each point as
                            // longitude,latitude.
                            if (lastStatus < 2) destination = DataService.fromLng + "," + DataService.fromLat;
                            else destination = DataService.toLng + "," + DataService.toLat;
                            String urlString = "https://map.ir/routes/route/v1/driving/" + dLng + "," + dLat + ";" + destination + "?alternatives=true&steps=true&x-api-key=" + DataService.mapAPI;
                            URL url = new URL(urlString);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            pm = convertStreamToString(in);
                        } catch (Exception e) {
                            // Any failure of the request leaves pm empty, so no new path is built
                            // this round.
                            pm = "";
                        }

                        try {
                            if (!pm.isEmpty()) {
                                pm = pm.substring(pm.indexOf("{"), pm.lastIndexOf("}") + 1);
                                JSONObject route = new JSONObject(pm);
                                // jObj is reused for the first leg of the first route; only the
                                // maneuver point of each step is added, so the line joins turn
                                // points rather than tracing every road bend.
                                jObj = route.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                                JSONArray steps = jObj.getJSONArray("steps");
                                myPath = new Polyline(mapView);
                                for (int ii = 0; ii < steps.length(); ii++) {
                                    // GeoPoint takes latitude first while the location array holds
                                    // longitude then latitude, hence index 1 before index 0.
                                    this.myPath.addPoint(new GeoPoint(steps.getJSONObject(ii).getJSONObject("maneuver").getJSONArray("location").getDouble(1)
                                            , steps.getJSONObject(ii).getJSONObject("maneuver").getJSONArray("location").getDouble(0)));
                                }
                                if (lastStatus < 2) {
                                    int distance = (int) Math.round(route.getJSONArray("routes").getJSONObject(0).getDouble("distance"));
                                    int duration = (int) Math.round(route.getJSONArray("routes").getJSONObject(0).getDouble("duration"));
                                    if (distance > 0 && duration > 0) {
                                        tm = "خودرو در راه است: " + DataService.GetTimeString(String.valueOf(duration));
                                        // distance / 10 is integer division and the result is
                                        // divided by 100 again, giving whole kilometres: 2500
                                        // gives 2 and shows as 2 km, 1500 gives 1 and shows as
                                        // 1500 m, and 800 gives 0 and adds nothing.
                                        if (Math.round(distance / 10) / 100 > 0) {
                                            if (Math.round(distance / 10) / 100 > 1) {
                                                tm += "-" + Math.round(distance / 10) / 100 + " کيلومتر";
                                            } else {
                                                tm += "-" + Math.round(distance) + "متر ";
                                            }
                                        }
                                        publishProgress(2);
                                    }
                                }
                            }
                            // Called even when no route was fetched this round; publishProgress
                            // then puts back whatever myPath last held.
                            publishProgress(3);
                        } catch (Exception ig) {
                        }
                    }
                    // continue skips the 10-second sleep below, which only the outer catch path
                    // reaches.
                    wasPolled = true;
                    continue;
                } catch (Exception ignored) {
                    wasPolled = true;
                }
                SystemClock.sleep(10000);
            }
        });
    }

    /**
     * Applies poll results on the main thread, and only while the screen is in front. k 3 swaps
     * the route overlay, k 2 shows the estimate tm in the title, and k 1 reads position and status.
     */
    protected void publishProgress(int k) {
        runOnUiThread(() -> {
            try {
                if (isInside) {
                    if (k == 3 && mapController != null) {
                        try {
                            // The previous route is removed before the new one is added, so one
                            // route overlay is on the map at a time.
                            if (roadOverlay != null)
                                mapView.getOverlays().remove(roadOverlay);
                        } catch (Exception ignored) {
                        }
                        roadOverlay = myPath;
                        mapView.getOverlays().add(roadOverlay);
                    } else if (k == 2) {
                        titleT.setText(tm);
                    } else {
                        // Title and cancel button follow the status from an earlier reply, before
                        // this reply is read.
                        if (lastStatus > 1) {
                            titleT.setText("سفر خوبی داشته باشيد");
                            cancelB.setVisibility(View.GONE);
                        }
                        try {
                            // Parses this.spost as it stands when this block runs, which may
                            // already be a newer reply than the one that queued it.
                            JSONObject jObj = new JSONObject(this.spost.substring(this.spost.indexOf("{"), this.spost.lastIndexOf("}") + 1));
                            if (jObj.has("lat")) {
                                dLat = jObj.getDouble("lat");
                                dLng = jObj.getDouble("lng");
                                if (mapController != null && jObj.getDouble("lat") > 0) {
                                    // The marker is made once, anchored at its bottom centre so
                                    // the car icon sits on the point and with no info window;
                                    // later replies only move it.
                                    if (driverM == null) {
                                        driverM = new Marker(mapView);
                                        driverM.setAnchor(0.5f, 1.0f);
                                        driverM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_car, null));
                                        driverM.setInfoWindow(null);
                                        driverM.setPosition(new GeoPoint(dLat, dLng));
                                        mapView.getOverlays().add(driverM);
                                    } else
                                        driverM.setPosition(new GeoPoint(dLat, dLng));
                                }
                            }
                            if (jObj.has("status")) {
                                lastStatus = jObj.getInt("status");
                                // Checking that the cancel button is still visible makes the toast
                                // fire once, on the first reply with status above 1.
                                if (lastStatus > 1 && cancelB.getVisibility() == View.VISIBLE) {
                                    cancelB.setVisibility(View.GONE);
                                    titleT.setText("سفر خوبی داشته باشيد");
                                    Toast.makeText(this, "سوار شدن مسافر توسط راننده اعلام شد", Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Reads the whole stream as text with the platform default charset, adding a newline after
     * each line, and closes it; a read error returns whatever was read so far.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ignored) {
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }


    protected void secureCall() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            BufferedReader reader = null;
            try {
                // A 0 is prefixed to both numbers and written back into DataService; an empty
                // Mobile makes charAt throw, which the catch swallows, so no request is sent.
                if (DataService.driverMobile.charAt(0) != '0') DataService.driverMobile = "0" + DataService.driverMobile;
                if (DataService.Mobile.charAt(0) != '0') DataService.Mobile = "0" + DataService.Mobile;
                // [DR] and [CU] in call_url are replaced by the driver and passenger numbers, and
                // the request is a GET with a 5-second connect timeout.
                URL url = new URL(DataService.call_url.replace("[DR]", DataService.driverMobile.trim()).replace("[CU]", DataService.Mobile.trim()));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setConnectTimeout(5000); //set timeout to 5 seconds
                conn.setRequestMethod("GET");
                conn.connect();
                // Other status codes are ignored without any message to the user.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    StringBuilder lstrServerMsg = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String str = "";
                    while ((str = reader.readLine()) != null) {
                        lstrServerMsg.append(str + "\n");
                    }
                }
                conn.disconnect();
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            executorService.shutdown();
        });
    }


}
