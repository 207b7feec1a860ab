/*
 * Runs the sign-in screen: it checks the Google Play services version, location permission and
 * network, and then chooses the login, registration, password-reset or verification-code page, or
 * tries an automatic login with stored credentials. The integer pageState selects the page: 0 is
 * the loading animation, 1 registration, 2 login, 3 password reset and 4 code entry.
 * ShowSignupDialog lays the page out, and the click handlers branch on pageState. Server calls run
 * on single-use executors and hand their replies back through runOnUiThread; a successful login
 * copies the reply into static DataService fields and finishes through startApp. An int "status"
 * in DataService.settings records which page to reopen on the next launch.
 */
package com.melrevio.Taxi1820Ferdous;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Built while the activity is being constructed on the main thread, so Runnables posted from
     * the Timer thread in startAnim run where views can be touched.
     */
    final Handler handler = new Handler();
    /**
     * Read by the click handlers to decide what a tap means. Only ShowSignupDialog with a positive
     * state, and checkUser before an automatic login, change it.
     */
    public int pageState = 0;
    public TimerTask timerAnimTask;
    public Timer timerAmin;
    /**
     * Frame counter for the loading animation. It cycles 0, 1, 2, 0 and picks load1, load2 or
     * load3.
     */
    public int AnimC;
    /**
     * Created in init. Each network task shows it before its request and dismisses it on the UI
     * thread when the reply arrives.
     */
    AlertDialog progDialog;
    LinearLayout progressL, nameL, passL, verifyL, bkL, signupL, mobileL;
    public ImageView msgI;
    TextView T1, T2, loginLink, forgotLink;
    Button signupB;
    /**
     * True between onResume and onPause. Result handlers use it to choose a dialog while the
     * screen is visible and a Toast otherwise.
     */
    public boolean isInside;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Called before init and before any stored credentials are read, so the screen starts with
        // no service data carried over from an earlier one.
        DataService.clearService();
        init();
        // On a launch where settings has no "isfirsttime" key, FirstTimeActivity is started on
        // top. This activity is still created and resumes its own checks when it becomes visible
        // again.
        if (!DataService.settings.contains("isfirsttime")) {
            startActivity(new Intent(this, FirstTimeActivity.class));
        }
    }

    /**
     * Final step of a successful login. Status goes back to 0, and loggedIn also ends the polling
     * loop in posTask. When the server reports a higher version than DataService.version (for
     * example 2.0 against 2.1), the user is asked first; the APK link is opened only when the
     * callback gets 1. The activity finishes whichever way the user answers.
     */
    protected void startApp(double newVersion) {
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("status", 0);
        editor.apply();
        DataService.loggedIn = true;
        DataService.closeApp = false;
        if (DataService.version < newVersion) {
            DataService.showAlert(this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), which -> {
                if (which == 1) {
                    // The download address is built from the current DataService.IP1, which
                    // loginTask may have just switched to an alternative server.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + DataService.IP1 + "/mc/download/Passenger.apk")));
                }
                finish();
            });
        } else {
            finish();
        }
    }

    /**
     * Decides the first page from settings. Status 1 (set after a password reset) opens the login
     * page, and status 2 (set when a registration still needs its code) opens the code page.
     * Otherwise the stored mobile and password are put in the fields; if either is blank the
     * registration page opens, or else an automatic login starts.
     */
    protected void checkUser() {
        int status = DataService.settings.getInt("status", 0);
        if (status == 1) {
            ShowSignupDialog(2);
        } else if (status == 2) {
            ShowSignupDialog(4);
        } else {
            String mobile = DataService.settings.getString("m", "");
            String password = DataService.settings.getString("p", "");
            String name = DataService.settings.getString("name", "");
            ((EditText) findViewById(R.id.phone)).setText(mobile);
            ((EditText) findViewById(R.id.pass)).setText(password);
            if (mobile.trim().isEmpty() || password.trim().isEmpty()) {
                ShowSignupDialog(1);
            } else {
                // State 0 shows the loading animation and leaves pageState unchanged.
                ShowSignupDialog(0);
                // Set to login so that an error path calling ShowSignupDialog(pageState) brings
                // back the login form and not the loading view.
                pageState = 2;
                loginTask(mobile, password, 2, name);
            }
        }
    }

    /**
     * Runs on every return to the screen, not only on first creation, so the Play services check
     * and the permission and network checks repeat each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
        String playServicesVersion = "";
        // If the package is not installed, the exception leaves the version empty and startup goes
        // straight on.
        try {
            playServicesVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (playServicesVersion.isEmpty()) {
            goStart();
            return;
        }
        // A versionName of one character makes charAt(1) throw. The catch below then continues to
        // goStart and shows no prompt. For example "9.8.79" shows the prompt, but "21.24.14" does
        // not.
        try {
            // a single-digit major version of Google Play services is treated as outdated
            if (playServicesVersion.charAt(1) == '.') {
                DataService.showAlert(this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0634\u0645\u0627 \u0642\u062f\u064a\u0645\u064a \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", which -> {
                    if (which == 1) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/download/com.google.android.gms.apk")));
                    }
                    // Startup continues whichever button is pressed.
                    goStart();
                });
            } else {
                goStart();
            }
        } catch (Exception e) {
            goStart();
        }
    }

    /**
     * checkPermission returns true on every path, so checkNetMsg runs even while a permission
     * request may still be on screen.
     */
    public void goStart() {
        if (checkPermission()) {
            checkNetMsg();
        }
    }

    /**
     * Opens FirstTimeActivity again on demand, the same screen onCreate shows on a first launch.
     */
    public void lowClick(View view) {
        startActivity(new Intent(this, FirstTimeActivity.class));
    }

    /**
     * The same link does different things per page. From registration or password reset it goes to
     * login, and from login it goes to registration. On the code page it asks for confirmation and
     * then resends the code to the stored mobile. On the loading page (0) it does nothing.
     */
    public void loginLinkClick(View view) {
        if (pageState == 1 || pageState == 3) {
            ShowSignupDialog(2);
        } else if (pageState == 2) {
            ShowSignupDialog(1);
        } else if (pageState == 4) {
            DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u060c \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f. \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", which -> {
                if (which == 1) {
                    sendVerifyTask(DataService.settings.getString("m", ""));
                }
            });
        }
    }

    /**
     * On the code page this link goes back to registration; on every other page it opens password
     * reset.
     */
    public void forgatClick(View view) {
        if (pageState == 4) {
            ShowSignupDialog(1);
        } else {
            ShowSignupDialog(3);
        }
    }

    /**
     * Validates the visible fields for the current page, showing at most one error row and
     * focusing its field, then starts the matching request.
     */
    public void signupClick(View view) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);
        EditText phoneE = findViewById(R.id.phone);
        EditText passE = findViewById(R.id.pass);
        EditText nameE = findViewById(R.id.name);
        EditText verifyE = findViewById(R.id.verify);
        // Phone input goes through DataService.roundMobile before both the password-reset check
        // and the login/registration check.
        String mobile = DataService.roundMobile(phoneE.getText().toString());
        if (pageState == 3) {
            // A mobile passes only if it has at least 10 characters and its first character is
            // '9'. For example "9121234567" passes.
            if (mobile.length() < 10 || mobile.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                phoneE.requestFocus();
                return;
            }
            forgotTask(mobile);
        } else if (pageState == 4) {
            String code = verifyE.getText().toString();
            // The trimmed code must be digits only and 6 to 9 characters long. For example "12345"
            // fails and "123456" passes.
            if (!code.trim().matches("^[0-9]*$") || code.trim().length() < 6 || code.trim().length() > 9) {
                findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
                return;
            }
            // Verification reuses the mobile and password saved when login returned -2. The code
            // travels in the name argument, so it is sent as the name parameter.
            loginTask(DataService.settings.getString("m", ""), DataService.settings.getString("p", ""), 4, code);
        } else {
            String password = passE.getText().toString();
            String name = nameE.getText().toString();
            // passwords may only contain ASCII characters
            for (int i = 0; i < password.length(); i++) {
                if (password.charAt(i) > 127) {
                    DataService.showAlert(this, "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a", "\u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0639\u062f\u0627\u062f \u0648 \u062d\u0631\u0648\u0641 \u0627\u0646\u06af\u0644\u064a\u0633\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
                    return;
                }
            }
            // The checks run in order: mobile first, then password length (at least 6), then, only
            // on the registration page, a name of at least 2 characters. The login page ignores
            // the name field.
            if (mobile.length() < 10 || mobile.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                phoneE.requestFocus();
            } else if (password.length() < 6) {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                passE.requestFocus();
            } else if (pageState != 1 || name.length() >= 2) {
                // Re-applies the current form, which clears the error rows. Because pageState is
                // positive here, the loading view is not shown; progDialog covers the wait
                // instead.
                ShowSignupDialog(pageState);
                loginTask(mobile, password, pageState, name);
            } else {
                findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                nameE.requestFocus();
            }
        }
    }

    /**
     * Asks for fine location first. Once fine location is granted, coarse location is checked.
     * With both granted, a MyLocation lookup starts unless DataService.locating is already set.
     * Each request uses request code 1, and each rationale branch makes the same request as its
     * else branch.
     */
    protected boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!DataService.locating) {
                new MyLocation().getLocation(this);
            }
            return true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        return true;
    }

    /**
     * When offline, posTask waits in the background for the network and then calls checkUser
     * itself, so checkUser is never called twice for one start.
     */
    protected void checkNetMsg() {
        if (!DataService.isNetworkOK(this)) {
            posTask();
            Toast.makeText(this, "\u0628\u0647 \u0627\u064a\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u064a\u0633\u062a\u064a\u062f", Toast.LENGTH_LONG).show();
        } else
            checkUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, any reply that arrives is reported with a Toast, because a dialog on a
        // screen that is not visible is not shown to the user.
        isInside = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the animation Timer so its thread stops posting frame changes to msgI once the
        // activity is gone.
        stopAnim();
    }

    /**
     * Sends one account request and applies its reply on the UI thread. state picks the server
     * page: 1 register, 3 forgot, 4 verify, and any other value login. The res field of the reply
     * picks the branch: 1 success, -1 rejected, -2 not verified or refused, -3 too many attempts
     * or wrong code, anything else a server error.
     */
    protected void loginTask(String mobile, String password, int state, String name) {
        progDialog.show();
        // A fresh single-thread executor is made for each call and shut down by its own task after
        // the result is posted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // spread requests over the alternative servers based on the current second
            int servers = DataService.IP1_.isEmpty() ? 1 : 2;
            if (!DataService.IP1__.isEmpty()) {
                servers = 3;
            }
            if (servers == 2) {
                if (Calendar.getInstance().get(Calendar.SECOND) % 2 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (servers == 3) {
                Calendar now = Calendar.getInstance();
                if (now.get(Calendar.SECOND) % 3 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (now.get(Calendar.SECOND) % 3 == 2) {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }
            // Clears the stored page status before sending. The reply branches write 1 or 2 back
            // only when a page has to reopen on the next launch.
            DataService.settings.edit().putInt("status", 0).apply();
            String reply = "";
            try {
                // The password and name are URL-encoded as UTF-8, and the mobile is added as it
                // is.
                String params = "m=" + mobile + "&k=API_KEY_PLACEHOLDER&p=" + URLEncoder.encode(password, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
                String page = "login";
                if (state == 1) {
                    page = "reg";
                } else if (state == 3) {
                    page = "forgot";
                } else if (state == 4) {
                    page = "verify";
                }
                // Any exception from the post leaves reply empty, which the UI step below treats
                // as a server error.
                reply = DataService.post(page, params, 0);
            } catch (Exception ignored) {
            }
            String response = reply;
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // A reply shorter than two trimmed characters, or one without both braces,
                    // goes to goerror.
                    if (response.trim().length() < 2 || !response.contains("{") || !response.contains("}")) {
                        goerror();
                        return;
                    }
                    // Keeps the text from the first '{' through the last '}'. For example
                    // "ok{\"res\":1}\n" becomes "{\"res\":1}".
                    String body = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                    // a short "{pp:...}" reply announces a new server address
                    if (body.length() < 25 && body.contains("{pp:")) {
                        SharedPreferences.Editor ipEditor = DataService.settings.edit();
                        // body starts with '{', so indexOf("{") + 4 skips the four characters
                        // "{pp:". For example "{pp:X}" stores "X" as ip1. ip2 is cleared, and the
                        // app closes once the alert is acknowledged.
                        ipEditor.putString("ip1", body.substring(body.indexOf("{") + 4, body.lastIndexOf("}")));
                        ipEditor.putString("ip2", "");
                        ipEditor.apply();
                        DataService.showAlert(this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631", "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", i -> DataService.closeTheApp(this));
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    if (json.getInt("res") == 1) {
                        // The mobile and password are kept in DataService for the session before
                        // the state-specific handling below.
                        DataService.uu = mobile;
                        DataService.pp = password;
                        // After a password reset, status 1 makes the next launch open the login
                        // page, and the login form is shown now. None of the session settings
                        // below are applied.
                        if (state == 3) {
                            DataService.settings.edit().putInt("status", 1).apply();
                            ShowSignupDialog(2);
                            if (isInside)
                                DataService.showAlert(this, "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f", "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u06a9\u0645\u06cc \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", "\u0628\u0644\u0647", "", null);
                            else
                                Toast.makeText(this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                            return;
                        }
                        SharedPreferences.Editor accountEditor = DataService.settings.edit();
                        // In verify state the mobile is already stored and the name argument holds
                        // the code, so only the password and status are written.
                        if (state != 4) {
                            accountEditor.putString("m", mobile);
                        }
                        accountEditor.putInt("status", 0);
                        // A "pp" field in the reply replaces the typed password in storage.
                        accountEditor.putString("p", json.has("pp") ? json.getString("pp") : password);
                        if (state != 4) {
                            accountEditor.putString("name", name);
                        }
                        accountEditor.apply();
                        // A registration the server accepts but marks as not yet registered stores
                        // status 2 and opens the code page, so a restart also returns to code
                        // entry.
                        if (state == 1 && json.has("reged") && !json.getBoolean("reged")) {
                            DataService.settings.edit().putInt("status", 2).apply();
                            ShowSignupDialog(4);
                            return;
                        }
                        DataService.settings.edit().putInt("status", 0).apply();
                        DataService.id = json.getInt("id");
                        DataService.idS = String.valueOf(DataService.id);
                        DataService.payURL = json.isNull("payurl") ? "" : json.getString("payurl");
                        // The pay URL is replaced with the pay page on the current IP1 when it
                        // contains "self" or is 2 to 9 characters long. An empty or one-character
                        // value is kept. For example "abc" is replaced and "" is not.
                        if (DataService.payURL.contains("self") || (DataService.payURL.length() < 10 && DataService.payURL.length() > 1)) {
                            DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";
                        }
                        // org.json isNull is true for a missing key as well as for JSON null, so
                        // each absent setting takes the default on its line: 200000 for payDef,
                        // true for isrial, payinternal and dest2IsNew, 30 for hurryInc, 1000 for
                        // roundcnt, and false for the other flags.
                        DataService.payDef = json.isNull("payDef") ? 200000.0d : json.getDouble("payDef");
                        DataService.isrial = json.isNull("isrial") || json.getBoolean("isrial");
                        DataService.moneyStr = DataService.isrial ? "\u0631\u064a\u0627\u0644" : "\u062a\u0648\u0645\u0627\u0646";
                        // A "curency" value longer than one character replaces the money label and
                        // sets both isrial and isothercurency.
                        if (!json.isNull("curency") && json.getString("curency").length() > 1) {
                            DataService.moneyStr = json.getString("curency");
                            DataService.isrial = true;
                            DataService.isothercurency = true;
                        } else {
                            DataService.isothercurency = false;
                        }
                        DataService.payinternal = json.isNull("payinternal") || json.getBoolean("payinternal");
                        DataService.supportCall = json.isNull("support") ? "" : json.getString("support");
                        DataService.directCalc = !json.isNull("directcalc") && json.getBoolean("directcalc");
                        DataService.directpay = !json.isNull("directpay") && json.getBoolean("directpay");
                        DataService.roundto500 = !json.isNull("roundto500") && json.getBoolean("roundto500");
                        DataService.hurryInc = json.isNull("hurryInc") ? 30.0d : json.getDouble("hurryInc");
                        DataService.dest2IsNew = json.isNull("dest2IsNew") || json.getBoolean("dest2IsNew");
                        DataService.roundcnt = json.isNull("roundcnt") ? 1000 : json.getInt("roundcnt");
                        DataService.showroute = !json.isNull("showroute") && json.getBoolean("showroute");
                        DataService.Mobile = json.isNull("Mobile") ? "" : json.getString("Mobile");
                        DataService.Name = json.isNull("Name") ? "" : json.getString("Name");
                        try {
                            // A non-numeric lyoff makes getDouble throw; that is caught here so
                            // the rest of the reply is still applied, with lyoff set to 0.
                            DataService.lyoff = json.isNull("lyoff") ? 0 : json.getDouble("lyoff");
                        } catch (Exception ex) {
                            DataService.lyoff = 0;
                        }
                        // Static points are used only when both "points" and "pointprices" are
                        // present.
                        if (json.isNull("points") || json.isNull("pointprices")) {
                            DataService.isStaticPoints = false;
                        } else {
                            DataService.isStaticPoints = true;
                            // points come as "speed-lat-lng" triples separated by '-'
                            DataService.ourpoints = json.getString("points").split("-");
                            // The bound length - 2 keeps i + 2 in range, so an incomplete last
                            // triple is skipped. For example "10-1.5-2.5" adds one Location with
                            // speed 10. Triples with an empty first item, or ones that fail to
                            // parse, are skipped and the rest are still appended to ourpointLocs.
                            for (int i = 0; i < DataService.ourpoints.length - 2; i += 3) {
                                if (!DataService.ourpoints[i].isEmpty()) {
                                    Location location = new Location("gps");
                                    try {
                                        location.setLatitude(Double.parseDouble(DataService.ourpoints[i + 1]));
                                        location.setLongitude(Double.parseDouble(DataService.ourpoints[i + 2]));
                                        location.setSpeed(Float.parseFloat(DataService.ourpoints[i]));
                                        DataService.ourpointLocs.add(location);
                                    } catch (Exception ignored) {

                                    }
                                }
                            }
                            // Builds exactly nine entries, one per type 1 to 9; a type with no
                            // ":t:" marker gets "-". Each search starts at the end of the previous
                            // match. For example ":1:500\n:2:700" gives "500", "700" and then
                            // seven "-".
                            DataService.prices.clear();
                            String pointPrices = json.getString("pointprices");
                            int end = 0;
                            for (int type = 1; type <= 9; type++) {
                                int start = pointPrices.indexOf(":" + type + ":", end);
                                if (start == -1) {
                                    DataService.prices.add("-");
                                } else {
                                    // The row ends at the next ':' searched from four characters
                                    // past the marker, or at the end of the text. In the example
                                    // above, type 1 gives start 0, end 7 and row "500\n".
                                    end = pointPrices.indexOf(':', start + 4);
                                    if (end == -1) {
                                        end = pointPrices.length();
                                    }
                                    String row = pointPrices.substring(start + 3, end);
                                    // Removing a trailing character twice strips a "\r\n" ending.
                                    // A marker with no text after it leaves an empty row, and
                                    // charAt then throws, so the whole reply is handled by
                                    // goerror.
                                    if (row.charAt(row.length() - 1) == '\n' || row.charAt(row.length() - 1) == '\r') {
                                        row = row.substring(0, row.length() - 1);
                                    }
                                    if (row.charAt(row.length() - 1) == '\n' || row.charAt(row.length() - 1) == '\r') {
                                        row = row.substring(0, row.length() - 1);
                                    }
                                    DataService.prices.add(row);
                                }
                            }
                        }
                        // Without a "version" field the current version is used, so startApp shows
                        // no update prompt.
                        double newVersion = json.isNull("version") ? DataService.version : json.getDouble("version");
                        if (json.has("ip1")) {
                            String ip1;
                            String ip2;
                            // When the server's ip2 is the server in use now, that server stays as
                            // ip1 and the server's ip1 becomes ip2. An "ip1" field needs an "ip2"
                            // field as well; otherwise getString throws and the reply goes to
                            // goerror.
                            if (DataService.IP1.equals(json.getString("ip2"))) {
                                ip1 = DataService.IP1;
                                ip2 = json.getString("ip1");
                            } else {
                                ip1 = json.getString("ip1");
                                ip2 = json.getString("ip2");
                            }
                            SharedPreferences.Editor ipEditor = DataService.settings.edit();
                            ipEditor.putString("ip2", ip2);
                            ipEditor.putString("ip1", ip1);
                            ipEditor.apply();
                        }
                        // Restores a ride already open on the server. A missing required key
                        // (BPrice, SPrice, ID, DriverID, Willback, or a driver field once
                        // "drivername" is present) throws, and DataService.clearService is called
                        // while the login continues.
                        try {
                            if (json.has("svr") && !json.isNull("svr")) {
                                JSONObject svr = json.getJSONObject("svr");
                                DataService.fromLat = svr.isNull("Fromlat") ? 0 : svr.getDouble("Fromlat");
                                DataService.fromLng = svr.isNull("Fromlng") ? 0 : svr.getDouble("Fromlng");
                                DataService.fromAddress = !svr.isNull("FromAddress") ? svr.getString("FromAddress") : "";
                                DataService.toLat = svr.isNull("Tolat") ? 0 : svr.getDouble("Tolat");
                                DataService.toLng = svr.isNull("Tolng") ? 0 : svr.getDouble("Tolng");
                                DataService.toAddress = !svr.isNull("ToAddress") ? svr.getString("ToAddress") : "";
                                DataService.to2Lat = svr.isNull("To2lat") ? 0 : svr.getDouble("To2lat");
                                DataService.to2Lng = svr.isNull("To2lng") ? 0 : svr.getDouble("To2lng");
                                DataService.to2Address = !svr.isNull("To2Address") ? svr.getString("To2Address") : "";
                                // For example a BPrice of 50000 and an SPrice of 5000 give a
                                // finalPrice of 55000.
                                DataService.finalPrice = svr.getDouble("BPrice") + svr.getDouble("SPrice");
                                DataService.svrID = svr.getInt("ID");
                                // Uses "serverID" when present and falls back to the ride's ID.
                                DataService.ServerSvrID = svr.getInt("ID");
                                if (svr.has("serverID")) {
                                    DataService.ServerSvrID = svr.getInt("serverID");
                                }
                                DataService.driverID = svr.getInt("DriverID");
                                DataService.willBack = svr.getInt("Willback") == 1;
                                // Driver details, and the serviceStarted flag, are set only when
                                // the reply names a driver.
                                if (svr.has("drivername")) {
                                    DataService.driverCode = svr.getInt("drivercode");
                                    DataService.AjancID = svr.getInt("driverajancid");
                                    DataService.ClientIP = svr.getString("driverajancip").trim();
                                    DataService.driverName = svr.getString("drivername");
                                    DataService.ajancName = svr.getString("AjancName");
                                    DataService.ajancPhone = svr.getString("Phone");
                                    DataService.driverMobile = svr.getString("drivermobile");
                                    DataService.driverPic = svr.getString("Pic");
                                    DataService.driverCar = svr.getString("drivercar");
                                    DataService.driverColor = svr.getString("drivercolor");
                                    DataService.driverPelak = svr.getString("driverpelak");
                                    DataService.serviceStarted = true;
                                }
                            }
                        } catch (Exception ex) {
                            DataService.clearService();
                        }
                        // "min", "carTyp" and "zone" are required. If one is missing, getJSONArray
                        // or getJSONObject throws and goerror runs, even though the fields above
                        // have already been stored.
                        JSONArray mins = json.getJSONArray("min");
                        DataService.minNames = new String[mins.length()];
                        DataService.minPrices = new double[mins.length()];
                        for (int i = 0; i < mins.length(); i++) {
                            DataService.minNames[i] = mins.getJSONObject(i).getString("name");
                            DataService.minPrices[i] = mins.getJSONObject(i).getDouble("price");
                        }
                        JSONArray carTypes = json.getJSONArray("carTyp");
                        // The car-type arrays are parallel: index i of each array describes the
                        // same entry in carTyp.
                        DataService.carTypName = new String[carTypes.length()];
                        DataService.carTypIds = new int[carTypes.length()];
                        DataService.carTypBackInc = new double[carTypes.length()];
                        DataService.carTypStartPrice = new double[carTypes.length()];
                        DataService.carTypMinPrice = new double[carTypes.length()];
                        DataService.carTypKmPrice = new double[carTypes.length()];
                        DataService.carTypExtraKMPrice = new double[carTypes.length()];
                        DataService.carTypExtraKM = new double[carTypes.length()];
                        DataService.carTypMinKM = new double[carTypes.length()];
                        DataService.carTypNightInc = new double[carTypes.length()];
                        DataService.carTypNightStart = new int[carTypes.length()];
                        DataService.carTypNightEnd = new int[carTypes.length()];
                        DataService.totalPrice = new String[carTypes.length()];

                        for (int i = 0; i < carTypes.length(); i++) {
                            DataService.carTypName[i] = carTypes.getJSONObject(i).getString("name");
                            DataService.carTypIds[i] = carTypes.getJSONObject(i).getInt("id");
                            DataService.carTypBackInc[i] = carTypes.getJSONObject(i).getDouble("backinc");
                            DataService.carTypStartPrice[i] = carTypes.getJSONObject(i).getDouble("startPrice");
                            DataService.carTypMinPrice[i] = carTypes.getJSONObject(i).getDouble("minPrice");
                            DataService.carTypKmPrice[i] = carTypes.getJSONObject(i).getDouble("kmPrice");
                            DataService.carTypExtraKMPrice[i] = carTypes.getJSONObject(i).getDouble("extraKMPrice");
                            DataService.carTypExtraKM[i] = carTypes.getJSONObject(i).getDouble("extraKM");
                            DataService.carTypMinKM[i] = carTypes.getJSONObject(i).getDouble("minKM");
                            if (carTypes.getJSONObject(i).has("totalPrice")) {
                                // Wrapped in dashes, so "12" is stored as "-12-". A car type
                                // without totalPrice gets "".
                                DataService.totalPrice[i] = "-" + carTypes.getJSONObject(i).getString("totalPrice") + "-";
                            } else {
                                DataService.totalPrice[i] = "";
                            }
                            // The night fields are read only when nightInc is present; otherwise
                            // those slots keep the 0 that Java gives new arrays.
                            if (carTypes.getJSONObject(i).has("nightInc")) {
                                DataService.carTypNightInc[i] = carTypes.getJSONObject(i).getDouble("nightInc");
                                DataService.carTypNightStart[i] = carTypes.getJSONObject(i).getInt("nightStart");
                                DataService.carTypNightEnd[i] = carTypes.getJSONObject(i).getInt("nightEnd");
                            }
                        }
                        JSONObject zone = json.getJSONObject("zone");
                        DataService.zonelat1 = zone.getDouble("lat1");
                        DataService.zonelat2 = zone.getDouble("lat2");
                        DataService.zonelng1 = zone.getDouble("lng1");
                        DataService.zonelng2 = zone.getDouble("lng2");
                        // msgfrombase wins over msgstart. With a message, startApp runs from the
                        // dialog callback, so the activity stays open until the user confirms.
                        if (json.has("msgfrombase")) {
                            DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", json.getString("msgfrombase"), getResources().getString(R.string.yes), "", which -> startApp(newVersion));
                            return;
                        } else if (json.has("msgstart")) {
                            DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", json.getString("msgstart"), getResources().getString(R.string.yes), "", which -> startApp(newVersion));
                            return;
                        } else {
                            startApp(newVersion);
                            return;
                        }
                    } else if (json.getInt("res") == -1) {
                        if (isInside) {
                            if (state == 2) {
                                // ErrorFinished() runs while the arguments are built, so the form
                                // is restored before the alert appears and the alert receives a
                                // null callback.
                                DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            } else if (state == 1) {
                                DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginregfail), getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            } else if (state != 4) {
                                // For state 3 nothing is shown; the progress dialog is already
                                // dismissed and the page stays as it was.
                                return;
                            } else {
                                DataService.showAlert(this, "\u0646\u0627\u0645\u0648\u0641\u0642", "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            }
                        } else if (state == 2) {
                            Toast.makeText(this, getResources().getString(R.string.loginfail), Toast.LENGTH_LONG).show();
                            return;
                        } else if (state == 1) {
                            Toast.makeText(this, getResources().getString(R.string.loginregfail), Toast.LENGTH_LONG).show();
                            return;
                        } else if (state != 4) {
                            return;
                        } else {
                            Toast.makeText(this, "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (json.getInt("res") == -2) {
                        // An automatic or manual login with a number the server has not verified
                        // saves the credentials and opens the code page, so the code entry and the
                        // resend link work with this mobile.
                        if (state == 2) {
                            // the code page verifies (and resends to) the stored number
                            DataService.settings.edit().putString("m", mobile).putString("p", password).apply();
                            if (isInside) {
                                DataService.showAlert(this, "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u067e\u064a\u0627\u0645\u06a9 \u0628\u0627 \u0645\u0642\u062f\u0627\u0631\u06cc \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", getString(R.string.ok), "", null);
                            } else {
                                Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            }
                            ShowSignupDialog(4);
                            return;
                        } else if (isInside) {
                            DataService.showAlert(this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", getString(R.string.ok), "", null);
                            return;
                        } else {
                            Toast.makeText(this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (json.getInt("res") == -3) {
                        // On login, -3 shows its login-specific message; in every other state it
                        // shows the code-related message below.
                        if (state == 2) {
                            if (isInside) {
                                DataService.showAlert(this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getString(R.string.ok), "", null);
                                return;
                            } else {
                                Toast.makeText(this, "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (isInside) {
                            DataService.showAlert(this, "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631", "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            return;
                        } else {
                            Toast.makeText(this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (isInside) {
                        // The second button dials DataService.supportCall. On this path that holds
                        // whatever an earlier successful login stored, or its initial value. The
                        // current form comes back after either button.
                        DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), which -> {
                            if (which == 2) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(intent);
                            }
                            ShowSignupDialog(pageState);
                        });
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    // Any JSON error or missing required key in the reply ends here.
                    goerror();
                }
            });
            // Called from inside the running task: the executor accepts no more work, and its
            // thread ends once this task returns.
            executor.shutdown();
        });
    }

    /**
     * Reports a failed or unreadable reply. Only the dialog path restores the form through
     * ShowSignupDialog(pageState); the Toast path leaves the current view as it is.
     */
    private void goerror() {
        if (isInside) {
            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), which -> {
                if (which == 2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                    startActivity(intent);
                }
                ShowSignupDialog(pageState);
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a null callback. Because it is called while showAlert's arguments are evaluated, the
     * form is restored before the alert is shown.
     */
    private DataService.DialogInterface ErrorFinished() {
        ShowSignupDialog(pageState);
        return null;
    }

    public void startAnim() {
        // Cancels any earlier Timer first, so only one animation thread posts frames at a time.
        stopAnim();
        timerAmin = new Timer();
        timerAnimTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    // The counter rises before the frame is chosen, so the first tick, 1 s after
                    // scheduling, shows load2, then load3, then load1.
                    AnimC++;
                    if (AnimC == 3) {
                        AnimC = 0;
                    }
                    if (AnimC == 0) {
                        msgI.setImageResource(R.mipmap.load1);
                    } else if (AnimC == 1) {
                        msgI.setImageResource(R.mipmap.load2);
                    } else {
                        msgI.setImageResource(R.mipmap.load3);
                    }
                });
            }
        };
        AnimC = 0;
        // The first frame change comes after 1000 ms, and one follows every 1000 ms after that
        // until stopAnim.
        timerAmin.schedule(timerAnimTask, 1000L, 1000L);
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing and startAnim can create a
     * fresh Timer.
     */
    private void stopAnim() {
        if (timerAmin != null) {
            timerAmin.cancel();
            timerAmin = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the whole app through DataService.closeTheApp instead of returning to an
        // earlier screen. Every other key keeps its default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        DataService.closeTheApp(this);
        return true;
    }

    /**
     * Clears all four error rows and then lays out the page for state. A positive state becomes
     * pageState and stops the animation. State 0 shows the loading view and starts the animation,
     * keeping pageState.
     */
    private void ShowSignupDialog(int state) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);
        if (state > 0) {
            pageState = state;
            stopAnim();
            progressL.setVisibility(View.GONE);
            // Hidden by default and shown again only on the login and code pages.
            forgotLink.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
            if (state == 2) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);
                signupB.setText("\u0648\u0631\u0648\u062f");
                T1.setText("\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631");
                T2.setText("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648 \u067e\u0633\u0648\u0631\u062f \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                loginLink.setText("\u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u06a9\u0631\u062f\u0647 \u0627\u064a\u062f. \u0627\u064a\u0646\u062c\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u06a9\u0646\u064a\u062f");
            } else if (state == 1) {
                nameL.setVisibility(View.VISIBLE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                T2.setText("\u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0645\u0648\u0627\u0631\u062f \u0632\u064a\u0631 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u064a\u062f");
                signupB.setText("\u062b\u0628\u062a \u0646\u0627\u0645");
                T1.setText(getString(R.string.signin));
                loginLink.setText(getString(R.string.loginLink));
            } else if (state == 4) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                mobileL.setVisibility(View.GONE);
                verifyL.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);
                T2.setText("\u06a9\u062f \u062f\u0631\u064a\u0627\u0641\u062a\u06cc \u0627\u0632 \u0637\u0631\u064a\u0642 \u067e\u064a\u0627\u0645\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                signupB.setText("\u0627\u0631\u0633\u0627\u0644");
                T1.setText("\u062a\u0627\u064a\u064a\u062f \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644");
                loginLink.setText(getString(R.string.resend));
                forgotLink.setText(getString(R.string.resignup));
            } else {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                loginLink.setText("\u0628\u0631\u06af\u0634\u062a");
                signupB.setText("\u0631\u064a\u0633\u062a \u067e\u0633\u0648\u0631\u062f");
                T1.setText("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f");
                T2.setText("\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0632\u06cc\u0631 \u0628\u0647 \u0647\u0645\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u067e\u064a\u0627\u0645\u06a9 \u062e\u0648\u0627\u0647\u062f \u0634\u062f");
            }
        } else {
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }

    /**
     * Must run before any task, because the tasks call progDialog.show() without a null check.
     * onCreate calls it before checkUser can ever run.
     */
    private void init() {
        progressL = findViewById(R.id.progL);
        nameL = findViewById(R.id.nameL);
        passL = findViewById(R.id.passL);
        verifyL = findViewById(R.id.verifyL);
        bkL = findViewById(R.id.bkL);
        signupL = findViewById(R.id.signupL);
        mobileL = findViewById(R.id.mobileL);
        msgI = findViewById(R.id.progressI);
        T1 = findViewById(R.id.T1);
        T2 = findViewById(R.id.T2);
        loginLink = findViewById(R.id.loginLink);
        forgotLink = findViewById(R.id.forgotLink);
        // Applies the shared typefaces held in DataService to the titles, links, inputs and
        // button.
        T1.setTypeface(DataService.Titr);
        T2.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.lowLink)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T3)).setTypeface(DataService.Titr);
        loginLink.setTypeface(DataService.Yekan);
        forgotLink.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T4)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T5)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T6)).setTypeface(DataService.Yekan);
        ((EditText) findViewById(R.id.name)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.phone)).setTypeface(DataService.Yekan);
        signupB = findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Yekan);
        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * Shows the progress dialog while a background thread checks every 500 ms until the network
     * returns, the user is logged in or the app is closing.
     */
    protected void posTask() {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // wait until the network comes back, the user logs in or the app closes
            while (!DataService.closeApp && !DataService.loggedIn && !DataService.isNetworkOK(this)) {
                SystemClock.sleep(500L);
            }
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                // If the app is closing, checkUser is skipped; in the other exit cases it runs and
                // chooses the page.
                if (!DataService.closeApp) {
                    checkUser();
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Asks the server to reset the password for the mobile. A reply shorter than 3 characters or
     * containing "false" is reported as a server error; an empty reply from a failed post falls
     * into that case.
     */
    protected void forgotTask(String mobile) {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String reply = "";
            try {
                reply = DataService.post("forgot", "m=" + mobile, 0);
            } catch (Exception ignored) {
            }
            String response = reply;
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (response.length() >= 3 && !response.contains("false")) {
                        // "nothing" is checked before "more", so a reply containing both takes the
                        // first branch.
                        if (response.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                        } else if (response.contains("more")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                            // On success, status 1 makes the next launch open the login page, and
                            // the login form is shown now.
                            DataService.settings.edit().putInt("status", 1).apply();
                            ShowSignupDialog(2);
                        }
                    } else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Requests a new verification code for the stored mobile. It uses the same reply checks as
     * forgotTask but has no "more" branch and does not change the page or the stored status.
     */
    protected void sendVerifyTask(String mobile) {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String reply = "";
            try {
                reply = DataService.post("sendverify", "m=" + mobile, 0);
            } catch (Exception ignored) {
            }
            String response = reply;
            runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // A reply shorter than 3 characters or containing "false", including the empty
                    // one left by a failed post, is reported as a server error.
                    if (response.length() >= 3 && !response.contains("false")) {
                        if (response.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            });
            executor.shutdown();
        });
    }
}
