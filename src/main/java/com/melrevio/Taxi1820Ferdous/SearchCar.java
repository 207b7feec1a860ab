/*
 * Runs the wait-for-a-driver screen. On creation it posts the trip request, built from DataService
 * fields, to the svr3 endpoint on a background thread, then acts on the reply's res code on the UI
 * thread. A positive code starts a 120-second on-screen countdown and a background loop that polls
 * svr3check every five seconds until a driver accepts or the count drops to five. Trip, price,
 * request id and driver details live in static DataService fields that this screen both reads and
 * writes; an accepted trip ends the activity with RESULT_OK and serviceStarted set. Back and hurry
 * actions cancel the pending request through backTask before closing.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCar extends AppCompatActivity {

    /**
     * True only between onResume and onPause; the result paths use it to choose a dialog when the
     * screen is visible, and a Toast plus finish otherwise.
     */
    boolean isInside = false;

    public String params = "";
    /**
     * Request id returned as "id" by svr3, kept as text and sent as svrid in every svr3check poll;
     * the success branch of loadStatus parses it into DataService.svrID.
     */
    public String svrID = "";
    public String ip = "";
    /**
     * Sent as lastid with the svr3 request and overwritten from each reply that carries an id.
     */
    public int lastSvrID = 0;
    TextView timerT;

    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * where views may be touched.
     */
    final Handler myHandler = new Handler();
    /**
     * Seconds left in the countdown and the shared clock of the screen. It is volatile because the
     * main thread decrements it in myRunnable while the polling thread reads it as its loop
     * condition; setting it to 0 ends that loop at its next check.
     */
    volatile int cnt = 120;

    Timer timer;
    ExecutorService loadStatusAjanc_ex;
    /**
     * Set once polling begins; it stops startCheck from starting a second loop and tells onStop
     * that the executor field has been assigned.
     */
    boolean loadStatusStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcar);

        init();
        loadStatus();
    }

    public void onResume() {
        super.onResume();
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void onStop() {
        super.onStop();
        if (loadStatusStarted) {
            // shutdown refuses new tasks but does not stop the loop already running, which keeps
            // polling until cnt falls or a driver accepts.
            if (!loadStatusAjanc_ex.isTerminated()) loadStatusAjanc_ex.shutdown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown and, with it, the polling loop of loadStatusAjanc.
        stopTimer();
        cnt = 0;
        progDialog.dismiss();
    }

    public void backClick(View v) {
        goBack();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.hurryB)).setTypeface(DataService.Titr);
        // While DataService.hurry is set, the button is hidden so the option is not offered again.
        if (DataService.hurry) {
            findViewById(R.id.hurryB).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.desT)).setTypeface(DataService.Yekan);
        timerT = findViewById(R.id.timerT);
        timerT.setTypeface(DataService.Yekan);
        // The progress dialog must exist before loadStatus and backTask call show on it, which is
        // why init runs first in onCreate.
        progDialog = DataService.getProcessBox(this, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through the cancel confirmation instead of closing
        // the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void hurryClick(View v) {
        DataService.showAlert(this, "اطلاعات", "با این گزینه، مبلغ کرایه به میزان " + DataService.hurryInc + " درصد افزایش خواهد یافت. مطمئن به فعالسازی این گزینه هستید؟",
                getResources().getString(R.string.yes), getResources().getString(R.string.no), i -> {
                    // 1 is the branch paired with the first (yes) label, as in goBack.
                    if (i == 1) {
                        goHurry_back();
                    }
                });
    }

    public void goHurry_back() {
        // Cancels the request already registered on the server, sending did=0, before the fare
        // changes.
        if (DataService.svrID > 0)
            backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");

        findViewById(R.id.hurryB).setVisibility(View.GONE);
        // The polling loop ends through onDestroy, which zeroes cnt after the finish call below.
        stopTimer();

        DataService.hurry = true;
        // Scales the stored fare by hurryInc percent before rounding.
        DataService.finalPrice = DataService.finalPrice * (1 + DataService.hurryInc / 100);
        // roundcnt is the rounding step: multiplied by 10 when prices are in rial, and set to 1
        // for other currencies, which turns the rounding below into a plain round to a whole
        // number.
        int roundcnt = DataService.roundcnt;
        if (DataService.isrial)
            roundcnt = roundcnt * 10;
        if (DataService.isothercurency)
            roundcnt = 1;
        // Rounds to the nearest multiple of the step: 12340 with step 100 gives 123.4, rounded to
        // 123, then 12300.
        DataService.finalPrice = Math.round(DataService.finalPrice / roundcnt) * roundcnt;

        if (DataService.roundto500) {
            // round the digit at the rounding position to 0 or 5 (carrying upward from 7)
            String newNum = String.valueOf((int) DataService.finalPrice);
            // indx points at the digit of the step's highest place: price 12300 with step 100
            // gives 5 - 3 = 2, the hundreds digit 3.
            int indx = newNum.length() - String.valueOf(roundcnt).length();
            // Only steps of three or more digits pass the first test, since a step of 10 makes
            // indx equal to length - 2; indx > 0 skips prices no longer than the step.
            if (indx < newNum.length() - 2 && indx > 0) {
                if (Character.getNumericValue(newNum.charAt(indx)) >= 7) {
                    // A digit from 7 to 9 is cleared and one is carried into the higher part:
                    // 12700 becomes 13 + "0" + "00" = 13000.
                    newNum = String.valueOf(Integer.parseInt(newNum.substring(0, indx)) + 1) + "0" + newNum.substring(indx + 1);
                } else if (Character.getNumericValue(newNum.charAt(indx)) <= 2) {
                    // A digit from 0 to 2 becomes 0: 12200 becomes 12000.
                    newNum = newNum.substring(0, indx) + "0" + newNum.substring(indx + 1);
                } else {
                    // A digit from 3 to 6 becomes 5: 12300 becomes 12500.
                    newNum = newNum.substring(0, indx) + "5" + newNum.substring(indx + 1);
                }
                DataService.finalPrice = Integer.parseInt(newNum);
            }
        }

        DataService.myFinalPrice = String.valueOf(DataService.finalPrice);

        // Clearing the id before finishing means the request just cancelled is no longer treated
        // as active.
        DataService.svrID = 0;
        this.finish();
    }

    public void goBack() {
        DataService.showAlert(this, "انصراف از سرويس", "مطمئن به انصراف از سرويس هستيد؟", "بله", "خير", i -> {
            if (i == 1) {
                // Without a stored request id the confirmation does nothing and the screen stays
                // open, which holds until loadStatus stores the id from a positive svr3 reply.
                if (DataService.svrID > 0) {
                    backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");
                    DataService.svrID = 0;
                    this.finish();
                }
            }
        });
    }

    public void startCheck() {
        // Polling is started at most once per activity; an exception while starting it is treated
        // like no car found.
        try {
            if (!loadStatusStarted)
                loadStatusAjanc();
        } catch (Exception e) {
            goEnd();
            return;
        }
        try {
            // The countdown restarts at 120 on each call, and any failure starting it is ignored.
            startTimer();
        } catch (Exception exception) {
        }
    }


    public void startTimer() {
        // The timer thread never touches views; it hands each tick to the main-thread handler,
        // first after one second and then every second.
        timer = new Timer();
        cnt = 120;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 1000, 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }

    final Runnable myRunnable = new Runnable() {
        public void run() {
            // Decrements before formatting, so the first tick shows 119 as 01:59.
            cnt--;
            String s = "";
            // Splits the seconds into one-minute or zero-minute text with a zero pad below ten: 85
            // gives 01:25, 65 gives 01:05, 45 gives 00:45, 7 gives 00:07.
            if (cnt >= 70) {
                s = "01:" + (cnt - 60);
            } else if (cnt > 60) {
                s = "01:0" + (cnt - 60);
            } else if (cnt == 60) {
                s = "01:00";
            } else if (cnt >= 10) {
                s = "00:" + cnt;
            } else if (cnt > 0) {
                s = "00:0" + cnt;
            } else {
                s = "00:00";
            }
            // The text is updated only while visible, but the count keeps falling either way.
            if (isInside)
                timerT.setText(s);
            // Stopping at 1 leaves cnt below the polling loop's limit of 5, so that loop ends at
            // its next check.
            if (cnt <= 1) {
                stopTimer();
            }
        }
    };


    public void goEnd() {

        // Clearing ip sends the cancel through DataService.post rather than to a direct host.
        ip = "";
        backTask("cancel", "svr=" + DataService.svrID + "&id=" + DataService.idS + "&did=0");

        // After a hurried search fails, the request id is cleared and the screen finishes once the
        // dialog is answered, or right away with a Toast.
        if (DataService.hurry) {
            DataService.svrID = 0;
            if (isInside) {
                DataService.showAlert(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! ", "بله", "", i -> {
                    this.finish();
                });
            } else {
                Toast.makeText(this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
                this.finish();
            }
        } else {
            // Without hurry, a visible screen stays open with no callback, leaving the hurry
            // button for a retry; DataService.svrID stays set, so a later back confirmation still
            // cancels and closes.
            if (isInside) {
                DataService.showAlert(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! می توانید از گزینه \"عجله دارم\" استفاده کنید یا اینکه برگشته و سرویس را مجددا ثبت نمایید. ", "بله", "",null);
            } else {
                Toast.makeText(this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
    }

    /**
     * Shared busy indicator shown by loadStatus and backTask and dismissed when their UI callbacks
     * run.
     */
    AlertDialog progDialog;

    protected void loadStatus() {
        progDialog.show();
        // The task shuts this executor down at its end, so its thread exits after this one
        // request.
        ExecutorService ex = Executors.newSingleThreadExecutor();

        ex.execute(() -> {
            int res = 0;
            String result = "";
            try {
                // A request is posted only when no id is stored; otherwise res stays 0 and the
                // server-error path runs.
                if (DataService.svrID == 0) {
                    params = "fromlat=" + DataService.fromLat + "&fromlng=" + DataService.fromLng;
                    params = params + "&weight=" + DataService.weight;
                    // Free-text fields go through DataService's input helpers and URL encoding;
                    // coordinates, ids, price and flags are appended as they are.
                    params = params + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8");
                    params = params + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8");
                    params = params + "&tolat=" + DataService.toLat + "&tolng=" + DataService.toLng;
                    params = params + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8");
                    params = params + "&to2lat=" + DataService.to2Lat + "&to2lng=" + DataService.to2Lng;
                    params = params + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8");
                    params = params + "&t=" + DataService.carType;
                    params = params + "&price=" + DataService.myFinalPrice;
                    params = params + "&offcode=" + DataService.offCode;
                    params = params + "&id=" + DataService.idS;
                    params = params + "&lastid=" + lastSvrID;

                    if (DataService.willBack) {
                        params = params + "&willback=1";
                    } else {
                        params = params + "&willback=0";
                    }
                    if (DataService.hurry) {
                        params = params + "&hurry=1";
                    } else {
                        params = params + "&hurry=0";

                    }

                    try {
                        // A minInc of -1 sends the literal n; otherwise it indexes minNames, and
                        // an encoding failure falls back to n.
                        if (DataService.minInc == -1) {
                            params = params + "&min=n";
                        } else {
                            params = params + "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        params = params + "&min=n";
                    }

                    result = DataService.post("svr3", params, 0);

                    if (result.contains("{") && result.contains("}")) {
                        JSONObject jsonObject;
                        try {
                            // Cuts from the first { to the last } so text around the JSON body
                            // does not break parsing; any parse failure makes res 0.
                            String tmp = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                            jsonObject = new JSONObject(tmp);
                            res = jsonObject.getInt("res");
                            try {
                                if (jsonObject.has("id")) {
                                    // The id is kept three ways: as text for the svr3check polls,
                                    // as lastSvrID for the next lastid, and in
                                    // DataService.ServerSvrID.
                                    svrID = String.valueOf(jsonObject.getInt("id"));
                                    lastSvrID = Integer.parseInt(svrID);
                                    DataService.ServerSvrID = jsonObject.getInt("id");
                                }
                            } catch (Exception e1) {
                                res = 0;
                            }

                        } catch (Exception ex1) {
                            res = 0;
                        }

                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            // Copies into final locals so the UI lambda can capture them; dialogs and finish must
            // run on the main thread.
            String finalResult = result;
            int finalRes = res;
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                // Reset first, so only the -4 branch and the positive branch leave an id stored.
                DataService.svrID = 0;
                try {
                    if (finalRes == -4) {
                        // a driver has already been assigned
                        try {
                            JSONObject jsonObject = new JSONObject(finalResult.substring(finalResult.indexOf("{"), finalResult.lastIndexOf("}") + 1));
                            DataService.svrID = jsonObject.getInt("id");
                            DataService.ServerSvrID = DataService.svrID;
                            // When present, serverID overrides the id as ServerSvrID.
                            if (jsonObject.has("serverID")) {
                                DataService.ServerSvrID = jsonObject.getInt("serverID");
                            }

                            JSONObject json = jsonObject.getJSONObject("driver");

                            DataService.driverID = json.getInt("ID");
                            DataService.AjancID = json.getInt("AjancID");
                            DataService.driverCode = json.getInt("Code");
                            DataService.driverCar = json.getString("CarTyp");
                            DataService.driverColor = json.getString("CarColor");
                            DataService.driverPelak = json.getString("Pelak");
                            DataService.driverName = json.getString("Name");
                            DataService.driverPic = json.getString("Pic");
                            DataService.ajancName = json.getString("AjancName");
                            DataService.ajancPhone = json.getString("Phone");
                            DataService.driverMobile = json.getString("Mobile");
                            DataService.ClientIP = json.getString("IP");


                        } catch (JSONException e) {
                        }
                        // Even if the driver JSON fails to parse, the service is marked started
                        // and the activity returns RESULT_OK.
                        DataService.serviceStarted = true;
                        setResult(RESULT_OK);
                        finish();
                    } else if (finalRes == -3) {
                        // -3 closes the screen, through a dialog when visible or a Toast when not.
                        if (isInside) {
                            DataService.showAlert(this, "عدم سرويس دهی", "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", "بله", "", i -> {
                                this.finish();
                            });
                        } else {
                            Toast.makeText(this, "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", Toast.LENGTH_LONG).show();
                            this.finish();
                        }
                    } else if (finalRes == -2) {
                        if (isInside) {
                            DataService.showAlert(this, "عدم پاسخگویی", "متاسفانه در محدوده شما هيچ خودرويي پاسخگو نيست! می توانيد با انتخاب گزينه تماس تلفنی ، بصورت تلفنی از ما سرويس بگيريد", "بله", "تماس تلفنی", i -> {
                                // 2 is the second button, the phone option, which opens the dialer
                                // with the support number before finishing.
                                if (i == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    startActivity(intent);
                                }
                                this.finish();
                            });
                        } else {
                            // -2 and -1 finish without a message when the screen is not visible,
                            // unlike the Toast shown for -3.
                            this.finish();
                        }
                    } else if (finalRes == -1) {
                        if (isInside) {
                            DataService.showAlert(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد", "بله", "تماس تلفنی", i -> {
                                if (i == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    startActivity(intent);
                                }
                                this.finish();
                            });
                        } else {
                            this.finish();
                        }
                    } else if (finalRes == 0) {
                        // 0 covers server errors, unparseable replies and the case where no
                        // request was posted.
                        if (isInside) {
                            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.yes), "", i -> {
                                this.finish();
                            });
                        } else {
                            this.finish();
                        }
                    } else {
                        // Any other code stores the request id and starts polling and the
                        // countdown; an exception here ends the block with no further action.
                        DataService.svrID = Integer.parseInt(svrID);
                        startCheck();
                    }
                } catch (Exception e) {
                }
            });

            // Shutting down from inside the task lets the single worker thread exit once this task
            // returns.
            ex.shutdown();
        });

    }


    protected void loadStatusAjanc() {
        // The flag is set before the executor is created, and onStop relies on it to know the
        // field is assigned.
        loadStatusStarted=true;
        loadStatusAjanc_ex = Executors.newSingleThreadExecutor();
        loadStatusAjanc_ex.execute(() -> {
            int res = 0;
            // Waits five seconds before the first poll.
            SystemClock.sleep(5000);
            String result = "";
            // poll the server until a driver accepts or the countdown runs out
            while (cnt > 5) {
                try {
                    // ip is cleared each round, so cancels from goEnd and goBack go through
                    // DataService.post.
                    ip = "";
                    result = DataService.post("svr3check", "id=" + DataService.idS + "&svrid=" + svrID, 0);
                    // Replies of three characters or fewer, or without braces, count as still
                    // waiting.
                    if (result.length() > 3 && result.contains("{") && result.contains("}")) {
                        JSONObject jsonObject;
                        try {
                            String tmp = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                            jsonObject = new JSONObject(tmp);
                            res = jsonObject.getInt("res");
                            // Only res 1 ends the loop early; other codes and failures keep
                            // polling until cnt drops to 5 or below.
                            if (res == 1) {
                                break;
                            }
                        } catch (Exception ex1) {
                            res = 0;
                        }
                    }
                } catch (Exception e) {
                    res = 0;
                    result = "";
                }
                SystemClock.sleep(5000);
            }
            // res keeps the last parsed code, so finalRes is 1 only when the loop broke on an
            // accepted trip.
            int finalRes = res;
            String finalResult = result;



            runOnUiThread(() -> {
                // A search left (cancelled or hurried) ends here, without the no-car message.
                if (isDestroyed()) return;

                // Acceptance copies the driver details into DataService and closes with RESULT_OK,
                // as the -4 branch of loadStatus does, but leaves ServerSvrID untouched.
                if (finalRes == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(finalResult.substring(finalResult.indexOf("{"), finalResult.lastIndexOf("}") + 1));
                        DataService.svrID = jsonObject.getInt("id");
                        JSONObject json = jsonObject.getJSONObject("driver");

                        DataService.driverID = json.getInt("ID");
                        DataService.AjancID = json.getInt("AjancID");
                        DataService.driverCode = json.getInt("Code");
                        DataService.driverCar = json.getString("CarTyp");
                        DataService.driverColor = json.getString("CarColor");
                        DataService.driverPelak = json.getString("Pelak");
                        DataService.driverName = json.getString("Name");
                        DataService.driverPic = json.getString("Pic");
                        DataService.ajancName = json.getString("AjancName");
                        DataService.ajancPhone = json.getString("Phone");
                        DataService.driverMobile = json.getString("Mobile");
                        DataService.ClientIP = json.getString("IP");


                    } catch (Exception e) {
                    }
                    try {
                        DataService.serviceStarted = true;
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // Any other result means the countdown ran out: the request is cancelled
                        // and the no-car outcome is shown.
                        goEnd();
                    } catch (Exception e) {
                    }
                }
            });
            // onStop may already have shut this executor down; a second shutdown has no effect.
            loadStatusAjanc_ex.shutdown();
        });

    }

    protected void backTask(String page, String params) {
        // Each call uses its own single-thread executor and dismisses the shared dialog when the
        // post returns, whatever its result.
        progDialog.show();
        ExecutorService ex1 = Executors.newSingleThreadExecutor();
        ex1.execute(() -> {

            // With ip empty the call goes through DataService.post; otherwise it is sent straight
            // to that host's page, with uu and pp appended and 60000 as the last argument.
            if (ip.isEmpty()) {
                DataService.post(page, params, 0);
            } else {
                DataService.postOne("http://" + ip + "/mc/cu/" + page + ".php", params + "&uu=" + DataService.uu + "&pp=" + DataService.pp, 60000);
            }
            runOnUiThread(() -> progDialog.dismiss());
            ex1.shutdown();
        });

    }
}
