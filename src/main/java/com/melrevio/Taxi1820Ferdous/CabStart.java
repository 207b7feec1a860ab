/*
 * Main trip-setup screen. On creation it loads settings, starts a location lookup, binds views and
 * opens the login screen. Each time it resumes, it reads shared static state in DataService to
 * decide the next step: pick an origin or destination, go to a running service, go to a car
 * search, or show the trip summary. Every option the user changes recomputes the fare through
 * calcShowPrice, which prices the trip from a fixed-point table, a straight-line distance or a
 * fetched road route. All of these feed showPriceInUI, which stores DataService.finalPrice for the
 * reserve and ok buttons. Request codes are 1 for login, 2 for car search and 24 for reserve.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CabStart extends AppCompatActivity {
    LinearLayout filtterL, filtterMotorL;
    ImageView mapI;
    /**
     * Set true in onResume and false in onPause, so it reflects whether the screen is in the
     * foreground.
     */
    boolean isInside = false;
    /**
     * Set true by goSelectPos for an origin or destination pick; showSvr uses it to reset the
     * filter panels once after such a pick and then clears it.
     */
    boolean itIsFirstTime = true;
    TextView fromT, toT, dollerT, titleT, moreMotorT;
    Button dest2B, hurryB, willBackB, minB;
    EditText adrE, weightE, valueE, offE;
    /**
     * Counts returns to this screen while no origin is set. The first return opens the origin
     * picker silently, the second also shows a toast, and the third closes the app. It is reset to
     * 1 whenever an origin exists.
     */
    int closeapp = 0;
    AlertDialog progDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_start);
        // Clears any earlier exit request so onResume does not close the app straight away.
        DataService.closeApp = false;
        DataService.CheckSettings(this);
        DataService.supportCall = getResources().getString(R.string.supportphone);
        // getBoolean returns false when "shAdded" was never stored, so the shortcut is attempted
        // on a first run.
        if (!DataService.settings.getBoolean("shAdded", false))
            DataService.addShortcut(getApplicationContext());

        MyLocation loc = new MyLocation();
        loc.getLocation(this);

        // Must run before onResume, which writes to offE and the other views bound here.
        init();

        // Request code 1 lets onActivityResult close the app if login comes back with result 1 and
        // the user is still not logged in.
        Intent login = new Intent(this, LoginActivity.class);
        startActivityForResult(login, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
        // The discount code is cleared on every resume, so it must be typed again before each
        // send.
        offE.setText("");
        // An exit requested elsewhere through DataService.closeApp takes priority over all
        // navigation.
        if (DataService.closeApp) {
            DataService.closeTheApp(this);
        } else {
            // Until login succeeds, resuming does nothing, so the screen stays idle behind the
            // login activity.
            if (DataService.loggedIn) {
                // A zero latitude is treated as "no origin chosen yet".
                if (DataService.fromLat == 0) {
                    // Trace from 0: the first return makes it 1 and reopens the picker. The second
                    // shows the toast, makes it 2 and reopens the picker. The third exits.
                    if (closeapp == 2)
                        DataService.closeTheApp(this);
                    else {
                        if (closeapp == 1) {
                            Toast.makeText(this, "برای خروج دوباره برگشت را بزنيد", Toast.LENGTH_SHORT).show();
                            closeapp++;
                        } else
                            closeapp++;

                        goSelectPos(1);
                    }
                } else {
                    // Once an origin exists, clearing it later gives the user one more picker
                    // visit with the toast before exiting.
                    closeapp = 1;
                    // The destination picker opens unless the destination text trims to exactly
                    // "-". An empty address has no "-" and so also opens the picker, while "-"
                    // with zero coordinates goes on to the summary.
                    if (DataService.toLat == 0 && (DataService.toAddress.trim().length() > 1 || !DataService.toAddress.trim().contains("-")))
                        goSelectPos(2);
                    else {
                        // A running service wins over a pending request: serviceStarted opens the
                        // service screen, a positive svrID resumes the car search, and otherwise
                        // the summary is shown.
                        if (DataService.serviceStarted) {
                            Intent iService = new Intent(this, ServiceActivity.class);
                            startActivity(iService);
                        } else if (DataService.svrID > 0) {
                            Intent iSearchCar = new Intent(this, SearchCar.class);
                            startActivityForResult(iSearchCar, 2);
                        } else
                            showSvr();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Covers login (1) and car search (2): a result of 1 while still not logged in ends the
        // app.
        if (requestCode < 24 && resultCode == 1 && !DataService.loggedIn)
            DataService.closeTheApp(this);

        // A confirmed reservation resets the whole trip, including the origin, and restarts at the
        // origin picker.
        if (requestCode == 24 && resultCode == RESULT_OK) {

            DataService.fromLat = 0;
            DataService.fromLng = 0;
            DataService.toLat = 0;
            DataService.toLng = 0;
            DataService.to2Lat = 0;
            DataService.to2Lng = 0;

            DataService.svrID = 0;
            DataService.toAddress = "";
            DataService.fromAddress = "";
            DataService.to2Address = "";

            DataService.serviceStarted = false;
            DataService.driverID = 0;
            // -1 in minInc means no stop, matching how showSvr and showPriceInUI read it.
            DataService.minInc = -1;
            DataService.willBack = false;
            DataService.hurry = false;

            goSelectPos(1);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes whichever filter panel is open and otherwise asks before clearing the
        // destination. Returning true means the default back action never finishes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (filtterL.getVisibility() == View.VISIBLE)
                filtterL.setVisibility(View.GONE);
            else if (filtterMotorL.getVisibility() == View.VISIBLE)
                filtterMotorL.setVisibility(View.GONE);
            else
                goBack();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Type 1 picks the origin, 2 the destination and 3 the second destination, as used by the
     * callers here. The value reaches Choose as the "type" extra.
     */
    protected void goSelectPos(int type) {
        // Only origin and destination picks reset the filter panels; adding a second destination
        // keeps their current state.
        if (type < 3)
            itIsFirstTime = true;

        final Intent iChoose = new Intent(this, Choose.class);

        final Bundle b = new Bundle();
        b.putInt("type", type);
        iChoose.putExtras(b);
        startActivity(iChoose);
    }

    public void backClick(View view) {
        goBack();
    }

    protected void goBack() {
        DataService.showAlert(this, "شروع مجدد", "با اينکار مقصد تعيين شده ، حذف شده و از ابتدا باید انتخاب شود. مطمئن به برگشت هستيد؟", "بله", "انصراف", which -> {
            // The callback receives 1 for the first (confirm) button as tested here; any other
            // value leaves the trip unchanged.
            if (which == 1) {
                // Clears the destination, second destination and all options but keeps the origin,
                // so the user restarts at the destination picker.
                DataService.toLat = 0;
                DataService.toLng = 0;
                DataService.to2Lat = 0;
                DataService.to2Lng = 0;

                DataService.svrID = 0;
                DataService.toAddress = "";
                DataService.to2Address = "";

                DataService.serviceStarted = false;
                DataService.driverID = 0;
                DataService.minInc = -1;
                DataService.willBack = false;
                DataService.hurry = false;
                goSelectPos(2);
            }
        });
    }

    protected void calcShowPrice() {
        // Reset first, so a path that ends without a price leaves 0 and not a stale fare.
        DataService.finalPrice = 0;

        // With no destination coordinates, or a second-destination text that trims to exactly "-",
        // a fixed text is shown and no price is computed.
        if (DataService.toLat == 0 || (DataService.to2Address.trim().length() == 1 && DataService.to2Address.trim().contains("-")))
            dollerT.setText("کرايه: برابر تعرفه");
        else {
            // Fixed-point pricing: each location maps to the id of the nearest known point within
            // 8 km, or 0 if none is that close. Any 0 id or 0 price falls through to the distance
            // pricing below.
            if (DataService.isStaticPoints) {
                int frmF = findNear(DataService.fromLat, DataService.fromLng);
                if (frmF > 0) {
                    Location frmTmp = new Location("gps");
                    frmTmp.setLatitude(DataService.fromLat);
                    frmTmp.setLongitude(DataService.fromLng);
                    Location toTmp = new Location("gps");
                    toTmp.setLatitude(DataService.toLat);
                    toTmp.setLongitude(DataService.toLng);
                    int toF;
                    // Origin and destination less than 1 m apart share the origin's point, so the
                    // table is looked up for a same-point pair.
                    if (frmTmp.distanceTo(toTmp) < 1)
                        toF = frmF;
                    else
                        toF = findNear(DataService.toLat, DataService.toLng);
                    if (toF > 0) {
                        int toF2;
                        // toF2 is -1 when there is no second destination and 0 when it has no
                        // nearby point. The 0 case skips the table so the whole trip is priced by
                        // distance.
                        if (DataService.to2Lat != 0)
                            toF2 = findNear(DataService.to2Lat, DataService.to2Lng);
                        else
                            toF2 = -1;
                        if (toF2 != 0) {
                            double price = getStaticPrice(frmF, toF);
                            if (price > 0) {
                                if (toF2 > 0)
                                    price += getStaticPrice(toF, toF2);
                                // Example: points 3 and 5 with no second stop price the [3-5]
                                // entry only; with a second stop at 7, the [5-7] entry is added.
                                showPriceInUI(price, -1);
                                return;
                            }

                        }
                    }
                }
            }

            // Straight-line mode avoids a network call. Time is estimated as km*4/5*60 seconds, so
            // 10 km gives 480 seconds.
            if (DataService.directCalc) {
                Location frmTmp2 = new Location("gps");
                frmTmp2.setLatitude(DataService.fromLat);
                frmTmp2.setLongitude(DataService.fromLng);
                Location toTmp2 = new Location("gps");
                toTmp2.setLatitude(DataService.toLat);
                toTmp2.setLongitude(DataService.toLng);

                double distance1 = frmTmp2.distanceTo(toTmp2);

                double distance2 = 0;
                if (DataService.to2Lat != 0) {
                    Location toTmp3 = new Location("gps");
                    toTmp3.setLatitude(DataService.to2Lat);
                    toTmp3.setLongitude(DataService.to2Lng);

                    distance2 = toTmp2.distanceTo(toTmp3);
                }

                showPrice((distance1 / 1000), (((distance1 / 1000) * 4) / 5) * 60,
                        (distance2 / 1000), (((distance2 / 1000) * 4) / 5) * 60);
            } else {
                // Road-route mode: the animation shows placeholder fares until posTask finishes
                // and stops the timer.
                startTimer();
                posTask();
            }
        }
    }

    public void priceClick(View view) {
        // While the timer is running a fetch is already in progress, so taps are ignored. After it
        // stops, a tap retries the calculation.
        if (timer == null)
            calcShowPrice();
    }

    protected void showSvr() {
        // Price is computed first, so the fare label starts updating before the rest of the
        // summary is filled.
        calcShowPrice();

        fromT.setText("مبداء: " + DataService.fromAddress);
        if (DataService.toAddress.isEmpty())
            toT.setText("مقصد: در اختيار");
        else
            toT.setText("مقصد: " + DataService.toAddress);

        // Setting these texts fires the watchers from init, which write the same values back into
        // DataService.
        adrE.setText(DataService.fromAddress);
        weightE.setText(DataService.weight);
        valueE.setText(DataService.value);

        if (DataService.to2Lat == 0)
            dest2B.setText("مقصد دوم : تعيين نشده");
        else
            dest2B.setText("مقصد دوم : انتخاب شده");

        if (DataService.willBack)
            willBackB.setText("رفت و برگشت");
        else
            willBackB.setText("بدون برگشت");

        if (DataService.hurry)
            hurryB.setText("عجله دارم");
        else
            hurryB.setText("عجله ندارم");

        // minInc indexes minNames, so a value other than -1 must be a valid index into it.
        if (DataService.minInc == -1)
            minB.setText("بدون توقف");
        else
            minB.setText(DataService.minNames[DataService.minInc] + " دقيقه توقف");

        // The map image may still be loading. The countdown checks every 500 ms for up to 30 s and
        // stops once the image is shown.
        if (DataService.svrBm != null)
            mapI.setImageBitmap(DataService.svrBm);
        else {
            CountDownTimer waitTimer = new CountDownTimer(30000, 500) {
                public void onTick(long millisUntilFinished) {
                    if (DataService.svrBm != null) {
                        mapI.setImageBitmap(DataService.svrBm);
                        cancel();
                    }
                }

                public void onFinish() {
                }
            };
            waitTimer.start();
        }

        // Runs once after each origin or destination pick. Car types 3 and 7 open the goods panel;
        // all other types start with both panels closed.
        if (itIsFirstTime) {
            itIsFirstTime = false;
            if (DataService.carType == 3 || DataService.carType == 7) {
                filtterMotorL.setVisibility(View.VISIBLE);
                filtterL.setVisibility(View.GONE);
            } else {
                filtterMotorL.setVisibility(View.GONE);
                filtterL.setVisibility(View.GONE);
            }
        }

        // Types 3, 4, 5 and 7 get the extra-details link with one of two labels. For other types,
        // both the link and the goods panel are hidden.
        if (DataService.carType == 3 || DataService.carType == 4 || DataService.carType == 5 || DataService.carType == 7) {
            moreMotorT.setVisibility(View.VISIBLE);
            if (DataService.carType == 3 || DataService.carType == 7)
                moreMotorT.setText("مشخصات کالا");
            else
                moreMotorT.setText("مشخصات بار");
        } else {
            filtterMotorL.setVisibility(View.GONE);
            moreMotorT.setVisibility(View.GONE);
        }
    }

    public void reserveClick(View view) {
        // A finalPrice of -1 blocks booking with an alert; any other value, including 0, goes on.
        if (DataService.finalPrice == -1)
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        else {
            DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
            Intent iReserve = new Intent(this, Reserve.class);
            // Request code 24: a RESULT_OK from Reserve clears the trip in onActivityResult.
            startActivityForResult(iReserve, 24);
        }
    }

    public void okClick(View view) {
        if (DataService.finalPrice == -1)
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        else {
            DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
            DataService.showAlert(this, "ارسال به راننده", "نزديکترين راننده برای سرويس دهي شما اعزام می شود. انجام شود؟", "بله", "خير", which -> {
                if (which == 1) {
                    // A blank or non-numeric discount code becomes 0 instead of stopping the send.
                    try {
                        if (offE.getText().toString().trim().isEmpty() || offE.getText().toString().isEmpty())
                            DataService.offCode = 0;
                        else
                            DataService.offCode = Integer.parseInt(offE.getText().toString());
                    } catch (Exception ex) {
                        DataService.offCode = 0;
                    }
                    Intent iSearchCar = new Intent(CabStart.this, SearchCar.class);
                    // Uses the same request code as the resume path, so a failed login check in
                    // onActivityResult also covers this search.
                    startActivityForResult(iSearchCar, 2);
                }
            });
        }
    }

    public void dest2Click(View view) {
        // Without a second destination the picker opens; with one, a confirmation asks to remove
        // it.
        if (DataService.to2Lat == 0)
            goSelectPos(3);
        else {
            DataService.showAlert(this, "حذف مقصد دوم", "مقصد دوم حذف شود؟", "بله", "خير", which -> {
                if (which == 1) {
                    DataService.to2Lat = 0;
                    DataService.to2Lng = 0;
                    DataService.to2Address = "";
                    dest2B.setText("مقصد دوم : تعيين نشده");
                    // Recomputes after the removal is confirmed, because the call below runs
                    // before the dialog is answered.
                    calcShowPrice();
                }
            });
        }

        // Runs straight away, so the fare is refreshed even when the dialog is still open or the
        // picker was launched.
        calcShowPrice();
    }

    public void willBackClick(View view) {
        // Toggles the shared flag; showPriceInUI applies the car type's round-trip percentage when
        // it is set.
        DataService.willBack = !DataService.willBack;
        if (DataService.willBack)
            willBackB.setText("رفت و برگشت");
        else
            willBackB.setText("بدون برگشت");

        calcShowPrice();
    }

    public void hurryClick(View view) {
        // Toggles the shared flag; showPriceInUI applies hurryInc as a percentage when it is set.
        DataService.hurry = !DataService.hurry;
        if (DataService.hurry)
            hurryB.setText("عجله دارم");
        else
            hurryB.setText("عجله ندارم");

        calcShowPrice();
    }

    public void minClick(View view) {
        final PopupMenu popup = new PopupMenu(this, minB);
        popup.getMenuInflater().inflate(R.menu.min_menu, popup.getMenu());

        // Item 0 is the no-stop entry, so item ee takes minNames[ee - 1]. With two names and five
        // items, items 1 and 2 are renamed and items 3 and 4 keep their menu titles.
        for (int ee = 1; ee < popup.getMenu().size(); ee++)
            if (DataService.minNames.length >= ee)
                popup.getMenu().getItem(ee).setTitle(DataService.minNames[ee - 1] + " دقيقه");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The four stop items map to minInc 0 to 3, which index both minNames and
                // minPrices. Any unknown item counts as no stop.
                if (item.getItemId() == R.id.noStop)
                    DataService.minInc = -1;
                else if (item.getItemId() == R.id.Stop10)
                    DataService.minInc = 0;
                else if (item.getItemId() == R.id.Stop20)
                    DataService.minInc = 1;
                else if (item.getItemId() == R.id.Stop40)
                    DataService.minInc = 2;
                else if (item.getItemId() == R.id.Stop60)
                    DataService.minInc = 3;
                else
                    DataService.minInc = -1;

                if (item.getItemId() == R.id.noStop)
                    minB.setText(item.getTitle());
                else
                    minB.setText(item.getTitle() + " توقف");

                calcShowPrice();
                return false;
            }
        });
        popup.show();

    }

    public void moreClick(View view) {
        // The general and goods panels are never open together: opening one closes the other.
        if (filtterL.getVisibility() == View.VISIBLE)
            filtterL.setVisibility(View.GONE);
        else {
            filtterMotorL.setVisibility(View.GONE);
            filtterL.setVisibility(View.VISIBLE);
            filtterL.bringToFront();
        }
    }

    public void moreMotorClick(View view) {
        if (filtterMotorL.getVisibility() == View.VISIBLE)
            filtterMotorL.setVisibility(View.GONE);
        else {
            filtterL.setVisibility(View.GONE);
            filtterMotorL.setVisibility(View.VISIBLE);
        }
    }


    private void init() {
        fromT = findViewById(R.id.fromT);
        toT = findViewById(R.id.toT);
        dollerT = findViewById(R.id.dollerT);
        titleT = findViewById(R.id.titleT);
        moreMotorT = findViewById(R.id.moreMotorT);

        dest2B = findViewById(R.id.dest2B);
        hurryB = findViewById(R.id.hurryB);
        willBackB = findViewById(R.id.willBackB);
        minB = findViewById(R.id.minB);

        filtterL = findViewById(R.id.filtterL);
        filtterMotorL = findViewById(R.id.filtterMotorL);

        mapI = findViewById(R.id.mapI);

        adrE = findViewById(R.id.adrE);
        weightE = findViewById(R.id.weightE);
        valueE = findViewById(R.id.valueE);
        offE = findViewById(R.id.offE);

        fromT.setTypeface(DataService.Yekan);
        toT.setTypeface(DataService.Yekan);
        dollerT.setTypeface(DataService.Yekan);
        titleT.setTypeface(DataService.Titr);
        minB.setTypeface(DataService.Yekan);
        dest2B.setTypeface(DataService.Yekan);
        hurryB.setTypeface(DataService.Yekan);
        willBackB.setTypeface(DataService.Yekan);
        offE.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.moreT)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);


        // Built once here so the same dialog object is kept for the life of the activity.
        progDialog = DataService.getProcessBox(this, true);


        adrE.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Each watcher copies typed text into DataService, so the values survive trips to
                // other screens and are read back by showSvr.
                DataService.fromAddress = edit.toString();

            }
        });

        weightE.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable edit) {
                DataService.weight = edit.toString();

            }
        });

        valueE.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable edit) {
                DataService.value = edit.toString();

            }
        });
    }

    Timer timer;

    public void startTimer() {
        //set a new Timer, stopping one still running
        stopTimer();
        // Calling stopTimer first ensures only one animation timer is ever referenced, so a
        // repeated start does not leave an orphaned timer.
        timer = new Timer();

        // The tick counter restarts with each timer, giving every fetch the full animation window.
        cnt = 0;

        //run the placeholder price animation immediately and then every 200ms
        timer.schedule(new TimerTask() {
            public void run() {
                // The TimerTask runs off the main thread, so UpdateGUI hands the view work to the
                // main-thread handler.
                UpdateGUI();
            }
        }, 0, 200);
    }

    public void stopTimer() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Counts animation ticks; after 51 ticks at 200 ms (about 10 s) the animation gives up on its
     * own.
     */
    int cnt = 0;

    final Handler myHandler = new Handler();

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }

    final Runnable myRunnable = new Runnable() {

        public void run() {
            int min = 1;
            int max = 10;
            Random r = new Random();
            // Produces 1 to 10, so the placeholder fare runs from 10000 to 100000 in steps of
            // 10000.
            int i1 = r.nextInt(max - min + 1) + min;

            dollerT.setText("کرايه: " + String.valueOf(i1 * 10000));
            cnt++;
            // At the cutoff, a computed finalPrice is shown formatted; otherwise a tap-to-retry
            // message is shown, which priceClick acts on.
            if (cnt > 50) {
                stopTimer();
                if (DataService.finalPrice > 0)
                    dollerT.setText("کرايه: " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
                else
                    dollerT.setText("کرايه: عدم اتصال - لمس کنيد");

            }
        }
    };

    protected void posTask() {
        // A fresh single-thread executor per call; the task shuts it down itself once the UI
        // update has been queued.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String urlString = "http://maps.googleapis.com/maps/api/directions/json?origin=" +
                        DataService.fromLat + "," + DataService.fromLng + "&destination=" +
                        DataService.toLat + "," + DataService.toLng + "&sensor=false";

                // First leg is origin to destination; the second request below covers destination
                // to second destination.
                String res = DataService.postOne(urlString, "", 0);

                final String res2;
                if (DataService.to2Lat != 0) {
                    String urlString2 = "http://maps.googleapis.com/maps/api/directions/json?origin=" +
                            DataService.toLat + "," + DataService.toLng + "&destination=" +
                            DataService.to2Lat + "," + DataService.to2Lng + "&sensor=false";
                    res2 = DataService.postOne(urlString2, "", 0);
                    // If the second leg returns nothing, the first result is cleared too, so the
                    // whole fare falls back to the tariff text and not a one-leg price.
                    if (res2.isEmpty())
                        res = "";
                } else
                    res2 = "";
                final String result = res;

                // Parsing and view updates run on the main thread; stopping the timer there ends
                // the placeholder animation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        // Only text containing both braces is parsed. The substring from the first
                        // '{' to the last '}' drops anything before or after the JSON body.
                        if (result.length() > 1 && result.contains("{") && result.contains("}")) {
                            try {
                                JSONObject rt = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
                                int rtN = 0;

                                // pick the shortest of the returned routes
                                if (rt.getJSONArray("routes").length() > 1) {
                                    // Starting the minimum this high lets the first route always
                                    // win the first comparison; ties keep the earlier route.
                                    double minMeters = 999999999;
                                    for (int i = 0; i < rt.getJSONArray("routes").length(); i++) {
                                        double rowMeter = 0;
                                        for (int ii = 0; ii < rt.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").length(); ii++) {
                                            JSONObject routeObj = rt.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").getJSONObject(ii);
                                            rowMeter += routeObj.getJSONObject("distance").getDouble("value");
                                        }
                                        if (rowMeter < minMeters) {
                                            minMeters = rowMeter;
                                            rtN = i;
                                        }
                                    }
                                }

                                // Only the first leg of the chosen route is priced, even though
                                // every leg was summed to choose it.
                                JSONObject leg = rt.getJSONArray("routes").getJSONObject(rtN).getJSONArray("legs").getJSONObject(0);
                                double meter = leg.getJSONObject("distance").getInt("value");
                                double seconds = leg.getJSONObject("duration").getInt("value");
                                double meter2 = 0, sec2 = 0;
                                if (!res2.isEmpty()) {
                                    // The second response is parsed whole, without brace trimming,
                                    // and its first route is used. A parse failure here also lands
                                    // in the tariff-text fallback.
                                    JSONObject rtt = new JSONObject(res2);
                                    JSONObject leg2 = rtt.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);

                                    meter2 = leg2.getJSONObject("distance").getInt("value");
                                    sec2 = leg2.getJSONObject("duration").getInt("value");
                                }

                                // Distances are passed in km and durations in seconds, matching
                                // what showPrice and calcPrice expect.
                                showPrice((meter / 1000), seconds, (meter2 / 1000), sec2);
                            }
                            catch (Exception ex) {
                                dollerT.setText("کرايه: طبق تعرفه");
                            }
                        } else
                            dollerT.setText("کرايه: طبق تعرفه");
                    }
                });


                executorService.shutdown();
            }
        });
    }

    public void showPrice(double km, double sec, double km2, double sec2) {
        double finalPrice;
        // With a second leg, dest2IsNew prices each leg on its own, so each pays its own start fee
        // and minimum km. Otherwise the distances and times are added and priced as one trip.
        if (km2 > 0) {
            if (DataService.dest2IsNew) {
                finalPrice = calcPrice(km, sec);
                finalPrice += calcPrice(km2, sec2);
            } else
                finalPrice = calcPrice((km + km2), (sec + sec2));
        } else
            finalPrice = calcPrice(km, sec);

        // calcPrice returns 0 for any failure or uncovered range, which shows the tariff text and
        // leaves finalPrice unchanged.
        if (finalPrice == 0)
            dollerT.setText("کرايه: طبق تعرفه");
        else
            showPriceInUI(finalPrice, -1);

    }


    public double calcPrice(double km, double sec) {
        try {
            int i;
            // Finds the car type's row in the parallel per-type arrays; an unknown type falls back
            // to row 0.
            for (i = 0; i < DataService.carTypIds.length; i++)
                if (DataService.carType == DataService.carTypIds[i])
                    break;
            if (i >= DataService.carTypIds.length)
                i = 0;

            // A row longer than 3 characters switches this car type to the range table in
            // calcTotalPrice and ignores the per-km fields.
            if ((DataService.totalPrice[i]).length() > 3)
                return (calcTotalPrice(km, DataService.totalPrice[i]));

            final double minKmPrice = DataService.carTypKmPrice[i];
            final double extraKm = DataService.carTypExtraKM[i];
            final double extraKmPrice = DataService.carTypExtraKMPrice[i];
            double kmPrice;
            // The rate is chosen for the whole distance: once km reaches extraKm, every charged km
            // uses the extra rate.
            if (km >= extraKm)
                kmPrice = extraKmPrice;
            else
                kmPrice = minKmPrice;

            double price;
            // Example: start 10000, min km 2, trip 7 km at 3000 per km, 500 per minute for 600 s
            // gives 10000 + 5*3000 + 500*10 = 30000. Trips within the minimum km pay only start
            // plus time.
            if (km - DataService.carTypMinKM[i] > 0)
                price = DataService.carTypStartPrice[i] + (km - DataService.carTypMinKM[i]) * kmPrice + ((DataService.carTypMinPrice[i] * sec / 60));
            else
                price = DataService.carTypStartPrice[i] + ((DataService.carTypMinPrice[i] * sec / 60));

            return price;
        } catch (Exception ex) {
            // Any failure, such as a too-short array, yields 0, which showPrice shows as the
            // tariff text.
            return 0;
        }
    }

    // totalPriceRow holds "-maxKm:price" pairs; returns the price of the first range covering km
    public double calcTotalPrice(double km, String totalPriceRow) {
        // Trace for "-5:20000-10:35000-" and 7 km: the first pair reads max 5, and 7 is greater,
        // so it moves on. The next pair reads max 10, and 7 fits, so the price between ':' and the
        // following '-' is returned: 35000. A pair with no '-' after its price breaks out and
        // returns 0.
        int start = totalPriceRow.indexOf(':');
        int end = totalPriceRow.indexOf('-');

        while (start != -1 && end != -1 && end < start) {
            double maxKM;
            try {
                // A non-numeric maximum gives 0 at once. A non-numeric price throws out of this
                // method and is caught in calcPrice, which also gives 0.
                maxKM = Double.parseDouble(totalPriceRow.substring(end + 1, start));
            } catch (Exception exx) {
                return 0;
            }
            if (km <= maxKM) { //found the range
                int end2 = totalPriceRow.indexOf('-', start + 1);
                if (end2 != -1)
                    return Double.parseDouble(totalPriceRow.substring(start + 1, end2));
                else
                    break;
            } else {
                // Moves past the current ':' so the next '-' and ':' of the following pair are
                // found. Running out of pairs, or a km beyond every maximum, ends the loop with 0.
                start = start + 1;
                end = totalPriceRow.indexOf('-', start);
                start = totalPriceRow.indexOf(':', start);
            }
        }
        return 0;
    }

    public void showPriceInUI(double finalPrice, int kk) {

        try {
            // -1 asks for the car type's row to be looked up, with the same fallback to row 0 as
            // calcPrice.
            if (kk == -1) {
                for (kk = 0; kk < DataService.carTypIds.length; kk++) {
                    if (DataService.carType == DataService.carTypIds[kk])
                        break;
                }
                if (kk >= DataService.carTypIds.length)
                    kk = 0;
            }

            if (DataService.willBack)
                finalPrice *= ((1 + (DataService.carTypBackInc[kk] / 100.0)));
            if (DataService.hurry)
                finalPrice *= (1 + (DataService.hurryInc / 100.0));

            if (DataService.minInc > -1)
                finalPrice += DataService.minPrices[DataService.minInc];

            // The rounding unit is multiplied by 10 when isrial is set and forced to 1 for other
            // currencies.
            int roundcnt = DataService.roundcnt;
            if (DataService.isrial)
                roundcnt = roundcnt * 10;
            if (DataService.isothercurency)
                roundcnt = 1;

            // Example: 23456 with unit 100 becomes round(234.56)*100 = 23500.
            DataService.finalPrice = Math.round(finalPrice / (double) roundcnt) * roundcnt;

            if (DataService.carTypNightInc[kk] > 0) {
                int hour;
                Calendar rightNow = Calendar.getInstance();
                hour = rightNow.get(Calendar.HOUR_OF_DAY);
                // The window wraps past midnight: start 22 and end 6 covers 22:00 to 05:59. The
                // night rate is applied to the unrounded price and rounded again, replacing the
                // value above.
                if (hour >= DataService.carTypNightStart[kk] || hour < DataService.carTypNightEnd[kk]) {
                    DataService.finalPrice = Math.round((finalPrice * ((1 + (DataService.carTypNightInc[kk] / 100.0)))) / (double) roundcnt) * roundcnt;
                }
            }

            if (DataService.roundto500) {
                String finalPriceStr = String.valueOf((int) DataService.finalPrice);
                // dotIndex is the digit at the rounding unit's place. The check below requires a
                // unit of at least 100 and a price with more digits than the unit.
                int dotIndex = finalPriceStr.length() - String.valueOf(roundcnt).length();
                if (dotIndex < finalPriceStr.length() - 2 && dotIndex > 0) {

                    // That digit becomes 0 when it is 0 to 2 and 5 when it is 3 to 6. When it is 7
                    // to 9, it becomes 0 and the higher part goes up by one. With unit 100, 23700
                    // becomes 24000, 23200 becomes 23000 and 23400 becomes 23500.
                    if (Character.getNumericValue(finalPriceStr.charAt(dotIndex)) >= 7)
                        finalPriceStr = String.valueOf(Integer.parseInt(finalPriceStr.substring(0, dotIndex)) + 1) + "0" + finalPriceStr.substring(dotIndex + 1);
                    else if (Character.getNumericValue(finalPriceStr.charAt(dotIndex)) <= 2)
                        finalPriceStr = finalPriceStr.substring(0, dotIndex) + "0" + finalPriceStr.substring(dotIndex + 1);
                    else
                        finalPriceStr = finalPriceStr.substring(0, dotIndex) + "5" + finalPriceStr.substring(dotIndex + 1);
                    DataService.finalPrice = Integer.parseInt(finalPriceStr);
                }
            }
            // With a positive lyoff, the label shows a raised price (20000 with 10 shows 22000)
            // and then the percentage and the real finalPrice, which itself is not changed.
            if (DataService.lyoff <= 0)
                dollerT.setText("کرايه: " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
            else
                dollerT.setText("کرايه: " + DataService.format.format(Math.round(Math.round(DataService.finalPrice * (1 + (DataService.lyoff / 100.0)) / (double) roundcnt) * roundcnt)) + " " + DataService.moneyStr + "\n" +
                        Math.round(DataService.lyoff) + " درصد تخفيف: " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);

        } catch (Exception e) {
            // An exception after finalPrice was assigned leaves that value stored even though the
            // label shows the tariff text.
            dollerT.setText("کرايه: طبق تعرفه");
        }
    }

    /**
     * Returns the id of the closest point within 8000 m, or 0 when none is that close. The id is
     * read from each stored Location's speed value, rounded to an int.
     */
    public int findNear(double frmAddressLat, double frmAddressLng) {
        Location frmTmp = new Location("gps");
        frmTmp.setLatitude(frmAddressLat);
        frmTmp.setLongitude(frmAddressLng);
        int frmF = 0;
        double disW = 8000;
        for (int i = 0; i < DataService.ourpointLocs.size(); i++) {
            // Strict less-than means that on equal distances the earlier point in the list is
            // kept.
            if (frmTmp.distanceTo(DataService.ourpointLocs.get(i)) < disW) {
                frmF = Math.round(DataService.ourpointLocs.get(i).getSpeed());
                disW = frmTmp.distanceTo(DataService.ourpointLocs.get(i));
            }
        }
        return frmF;
    }

    public double getStaticPrice(int start, int dest) {
        // Ids are put in ascending order, so a table entry [3-5] serves trips in both directions.
        if (start > dest) {
            int x = dest;
            dest = start;
            start = x;
        }
        // prices holds one string per car type, indexed from carType - 1; a type beyond the list
        // gives 0.
        if (DataService.carType > DataService.prices.size())
            return 0;
        String str = DataService.prices.get(DataService.carType - 1);
        int findInd = str.indexOf("[" + String.valueOf(start) + "-" + String.valueOf(dest) + "]");
        if (findInd == -1)
            return 0;
        else {
            // Example: in "[1-3]15000[3-5]20000", the key [3-5] starts at 10. The price runs from
            // after its ']' (index 15) to the next '[' or the string end, giving 20000.
            int startMoney = str.indexOf(']', findInd + 1) + 1;
            int endMoney = str.indexOf('[', startMoney);
            if (endMoney == -1)
                endMoney = str.length();
            try {
                return Double.parseDouble(str.substring(startMoney, endMoney));
            } catch (Exception ex) {
                return 0;
            }
        }
    }


}
