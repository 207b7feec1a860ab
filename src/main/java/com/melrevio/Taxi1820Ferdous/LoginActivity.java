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
    final Handler handler = new Handler();
    public int pageState = 0;
    public TimerTask timerAnimTask;
    public Timer timerAmin;
    public int AnimC;
    AlertDialog progDialog;
    LinearLayout progressL, nameL, passL, verifyL, bkL, signupL, mobileL;
    public ImageView msgI;
    TextView T1, T2, loginLink, forgotLink;
    Button signupB;
    public boolean isInside;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        DataService.clearService();
        init();
        if (DataService.settings.contains("isfirsttime")) {
        } else {
            startActivity(new Intent(this, FirstTimeActivity.class));
        }
    }

    protected void startApp(double d) {
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("status", 0);
        editor.apply();
        DataService.loggedIn = true;
        DataService.closeApp = false;
        if (DataService.version < d) {
            DataService.showAlert(this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), i -> {
                if (i == 1) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://" + DataService.IP1 + "/mc/download/Passenger.apk")));
                }
                finish();
            });
        } else {
            finish();
        }
    }

    protected void checkUser() {
        int status = DataService.settings.getInt("status", 0);
        if (status == 1) {
            ShowSignupDialog(2);
        } else if (status == 2) {
            ShowSignupDialog(4);
        } else {
            String string = DataService.settings.getString("m", "");
            String string2 = DataService.settings.getString("p", "");
            String string3 = DataService.settings.getString("name", "");
            ((EditText) findViewById(R.id.phone)).setText(string);
            ((EditText) findViewById(R.id.pass)).setText(string2);
            if (string.trim().isEmpty() || string2.trim().isEmpty()) {
                ShowSignupDialog(1);
            } else {
                ShowSignupDialog(0);
                pageState = 2;
                loginTask(string, string2, 2, string3);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
        String str = "";
        try {
            str = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (str.isEmpty()) {
            goStart();
            return;
        }
        try {
            // a single-digit major version of Google Play services is treated as outdated
            if (str.charAt(1) == '.') {
                DataService.showAlert(this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0634\u0645\u0627 \u0642\u062f\u064a\u0645\u064a \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", i -> {
                    if (i == 1) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://downloads.example/download/com.google.android.gms.apk")));
                    }
                    goStart();
                });
            } else {
                goStart();
            }
        } catch (Exception e2) {
            goStart();
        }
    }

    public void goStart() {
        if (checkPermission()) {
            checkNetMsg();
        }
    }

    public void lowClick(View view) {
        startActivity(new Intent(this, FirstTimeActivity.class));
    }

    public void loginLinkClick(View view) {
        int i = pageState;
        if (i == 1 || i == 3) {
            ShowSignupDialog(2);
        } else if (i == 2) {
            ShowSignupDialog(1);
        } else if (i == 4) {
            DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u060c \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f. \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", i2 -> {
                if (i2 == 1) {
                    sendVerifyTask(DataService.settings.getString("m", ""));
                }
            });
        }
    }

    public void forgatClick(View view) {
        if (pageState == 4) {
            ShowSignupDialog(1);
        } else {
            ShowSignupDialog(3);
        }
    }

    public void signupClick(View view) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);
        EditText editText = (EditText) findViewById(R.id.phone);
        EditText editText2 = (EditText) findViewById(R.id.pass);
        EditText editText3 = (EditText) findViewById(R.id.name);
        EditText editText4 = (EditText) findViewById(R.id.verify);
        String roundMobile = DataService.roundMobile(editText.getText().toString());
        if (pageState == 3) {
            if (roundMobile.length() < 10 || roundMobile.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                editText.requestFocus();
                return;
            }
            forgotTask(roundMobile);
        } else if (pageState == 4) {
            String obj = editText4.getText().toString();
            if (!obj.trim().matches("^[0-9]*$") || obj.trim().length() < 6 || obj.trim().length() > 9) {
                findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
                return;
            }
            loginTask(DataService.settings.getString("m", ""), DataService.settings.getString("p", ""), 4, obj);
        } else {
            String obj2 = editText2.getText().toString();
            String obj3 = editText3.getText().toString();
            // passwords may only contain ASCII characters
            for (int i = 0; i < obj2.length(); i++) {
                if (obj2.charAt(i) > 127) {
                    DataService.showAlert(this, "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a", "\u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0639\u062f\u0627\u062f \u0648 \u062d\u0631\u0648\u0641 \u0627\u0646\u06af\u0644\u064a\u0633\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
                    return;
                }
            }
            if (roundMobile.length() < 10 || roundMobile.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                editText.requestFocus();
            } else if (obj2.length() < 6) {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                editText2.requestFocus();
            } else if (pageState != 1 || obj3.length() >= 2) {
                ShowSignupDialog(pageState);
                loginTask(roundMobile, obj2, pageState, obj3);
            } else {
                findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                editText3.requestFocus();
            }
        }
    }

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

    protected void checkNetMsg() {
        if (!DataService.isNetworkOK(this)) {
            posTask();
            Toast.makeText(this, "\u0628\u0647 \u0627\u064a\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u064a\u0633\u062a\u064a\u062f", 1).show();
        } else
            checkUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnim();
    }

    protected void loginTask(String str, String str2, int i, String str3) {
        progDialog.show();
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        newSingleThreadExecutor.execute(() -> {
            // spread requests over the alternative servers based on the current second
            int i2 = DataService.IP1_.isEmpty() ? 1 : 2;
            if (!DataService.IP1__.isEmpty()) {
                i2 = 3;
            }
            if (i2 == 2) {
                if (Calendar.getInstance().get(13) % 2 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (i2 == 3) {
                Calendar instance = Calendar.getInstance();
                if (instance.get(13) % 3 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (instance.get(13) % 3 == 2) {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }
            SharedPreferences.Editor edit = DataService.settings.edit();
            edit.putInt("status", 0);
            edit.apply();
            String str4 = "";
            try {
                String str5 = "m=" + str + "&k=API_KEY_PLACEHOLDER&p=" + URLEncoder.encode(str2, "UTF-8") + "&name=" + URLEncoder.encode(str3, "UTF-8");
                String str6 = "login";
                if (i == 1) {
                    str6 = "reg";
                } else if (i == 3) {
                    str6 = "forgot";
                } else if (i == 4) {
                    str6 = "verify";
                }
                str4 = DataService.post(str6, str5, 0);
            } catch (Exception ignored) {
            }
            String finalStr = str4;
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (finalStr.trim().length() < 2 || !finalStr.contains("{") || !finalStr.contains("}")) {
                        goerror();
                        return;
                    }
                    String substring = finalStr.substring(finalStr.indexOf("{"), finalStr.lastIndexOf("}") + 1);
                    // a short "{pp:...}" reply announces a new server address
                    if (substring.length() < 25 && substring.contains("{pp:")) {
                        SharedPreferences.Editor edit2 = DataService.settings.edit();
                        edit2.putString("ip1", substring.substring(substring.indexOf("{") + 4, substring.lastIndexOf("}")));
                        edit2.putString("ip2", "");
                        edit2.apply();
                        DataService.showAlert(this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631", "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", i4 -> DataService.closeTheApp(this));
                        return;
                    }
                    JSONObject jSONObject = new JSONObject(substring);
                    if (jSONObject.getInt("res") == 1) {
                        DataService.uu = str;
                        DataService.pp = str2;
                        if (i == 3) {
                            SharedPreferences.Editor edit1 = DataService.settings.edit();
                            edit1.putInt("status", 1);
                            edit1.apply();
                            ShowSignupDialog(2);
                            if (isInside)
                                DataService.showAlert(this, "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f", "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u06a9\u0645\u06cc \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", "\u0628\u0644\u0647", "", null);
                            else
                                Toast.makeText(this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", 1).show();
                            return;
                        }
                        SharedPreferences.Editor edit3 = DataService.settings.edit();
                        if (i != 4) {
                            edit3.putString("m", str);
                        }
                        edit3.putInt("status", 0);
                        edit3.putString("p", jSONObject.has("pp") ? jSONObject.getString("pp") : str2);
                        if (i != 4) {
                            edit3.putString("name", str3);
                        }
                        edit3.apply();
                        if (i == 1 && jSONObject.has("reged") && !jSONObject.getBoolean("reged")) {
                            SharedPreferences.Editor edit4 = DataService.settings.edit();
                            edit4.putInt("status", 2);
                            edit4.apply();
                            ShowSignupDialog(4);
                            return;
                        }
                        SharedPreferences.Editor edit5 = DataService.settings.edit();
                        edit5.putInt("status", 0);
                        edit5.apply();
                        DataService.id = jSONObject.getInt("id");
                        DataService.idS = String.valueOf(DataService.id);
                        DataService.payURL = jSONObject.isNull("payurl") ? "" : jSONObject.getString("payurl");
                        if (DataService.payURL.contains("self") || (DataService.payURL.length() < 10 && DataService.payURL.length() > 1)) {
                            DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";
                        }
                        DataService.payDef = jSONObject.isNull("payDef") ? 200000.0d : jSONObject.getDouble("payDef");
                        DataService.isrial = jSONObject.isNull("isrial") || jSONObject.getBoolean("isrial");
                        DataService.moneyStr = DataService.isrial ? "\u0631\u064a\u0627\u0644" : "\u062a\u0648\u0645\u0627\u0646";
                        if (!jSONObject.isNull("curency") && jSONObject.getString("curency").length() > 1) {
                            DataService.moneyStr = jSONObject.getString("curency");
                            DataService.isrial = true;
                            DataService.isothercurency = true;
                        } else {
                            DataService.isothercurency = false;
                        }
                        DataService.payinternal = jSONObject.isNull("payinternal") || jSONObject.getBoolean("payinternal");
                        DataService.supportCall = jSONObject.isNull("support") ? "" : jSONObject.getString("support");
                        DataService.directCalc = !jSONObject.isNull("directcalc") && jSONObject.getBoolean("directcalc");
                        DataService.directpay = !jSONObject.isNull("directpay") && jSONObject.getBoolean("directpay");
                        DataService.roundto500 = !jSONObject.isNull("roundto500") && jSONObject.getBoolean("roundto500");
                        DataService.hurryInc = jSONObject.isNull("hurryInc") ? 30.0d : jSONObject.getDouble("hurryInc");
                        DataService.dest2IsNew = jSONObject.isNull("dest2IsNew") || jSONObject.getBoolean("dest2IsNew");
                        DataService.roundcnt = jSONObject.isNull("roundcnt") ? 1000 : jSONObject.getInt("roundcnt");
                        DataService.showroute = !jSONObject.isNull("showroute") && jSONObject.getBoolean("showroute");
                        DataService.Mobile = jSONObject.isNull("Mobile") ? "" : jSONObject.getString("Mobile");
                        DataService.Name = jSONObject.isNull("Name") ? "" : jSONObject.getString("Name");
                        try {
                            DataService.lyoff = jSONObject.isNull("lyoff") ? 0 : jSONObject.getDouble("lyoff");
                        } catch (Exception ex) {
                            DataService.lyoff = 0;
                        }
                        if (jSONObject.isNull("points") || jSONObject.isNull("pointprices")) {
                            DataService.isStaticPoints = false;
                        } else {
                            DataService.isStaticPoints = true;
                            // points come as "speed-lat-lng" triples separated by '-'
                            DataService.ourpoints = jSONObject.getString("points").split("-");
                            for (int i5 = 0; i5 < DataService.ourpoints.length - 2; i5 += 3) {
                                if (!DataService.ourpoints[i5].isEmpty()) {
                                    Location location = new Location("gps");
                                    try {
                                        location.setLatitude(Double.parseDouble(DataService.ourpoints[i5 + 1]));
                                        location.setLongitude(Double.parseDouble(DataService.ourpoints[i5 + 2]));
                                        location.setSpeed(Float.parseFloat(DataService.ourpoints[i5]));
                                        DataService.ourpointLocs.add(location);
                                    } catch (Exception ignored2) {

                                    }
                                }
                            }
                            DataService.prices.clear();
                            String string = jSONObject.getString("pointprices");
                            int i6 = 0;
                            for (int i7 = 1; i7 <= 9; i7++) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(":");
                                sb.append(String.valueOf(i7));
                                sb.append(":");
                                int indexOf = string.indexOf(sb.toString(), i6);
                                if (indexOf == -1) {
                                    DataService.prices.add("-");
                                } else {
                                    i6 = string.indexOf(58, indexOf + 4);
                                    if (i6 == -1) {
                                        i6 = string.length();
                                    }
                                    String substring2 = string.substring(indexOf + 3, i6);
                                    if (substring2.charAt(substring2.length() - 1) == '\n' || substring2.charAt(substring2.length() - 1) == '\r') {
                                        substring2 = substring2.substring(0, substring2.length() - 1);
                                    }
                                    if (substring2.charAt(substring2.length() - 1) == '\n' || substring2.charAt(substring2.length() - 1) == '\r') {
                                        substring2 = substring2.substring(0, substring2.length() - 1);
                                    }
                                    DataService.prices.add(substring2);
                                }
                            }
                        }
                        double d2 = DataService.version;
                        if (!jSONObject.isNull("version")) {
                            d2 = jSONObject.getDouble("version");
                        }
                        if (jSONObject.has("ip1")) {
                            String string2;
                            String string3;
                            if (DataService.IP1.equals(jSONObject.getString("ip2"))) {
                                string2 = DataService.IP1;
                                string3 = jSONObject.getString("ip1");
                            } else {
                                string2 = jSONObject.getString("ip1");
                                string3 = jSONObject.getString("ip2");
                            }
                            SharedPreferences.Editor edit6 = DataService.settings.edit();
                            edit6.putString("ip2", string3);
                            edit6.putString("ip1", string2);
                            edit6.apply();
                        }
                        try {
                            if (jSONObject.has("svr") && !jSONObject.isNull("svr")) {
                                JSONObject jSONObject2 = jSONObject.getJSONObject("svr");
                                DataService.fromLat = jSONObject2.isNull("Fromlat") ? 0 : jSONObject2.getDouble("Fromlat");
                                DataService.fromLng = jSONObject2.isNull("Fromlng") ? 0 : jSONObject2.getDouble("Fromlng");
                                DataService.fromAddress = !jSONObject2.isNull("FromAddress") ? jSONObject2.getString("FromAddress") : "";
                                DataService.toLat = jSONObject2.isNull("Tolat") ? 0 : jSONObject2.getDouble("Tolat");
                                DataService.toLng = jSONObject2.isNull("Tolng") ? 0 : jSONObject2.getDouble("Tolng");
                                DataService.toAddress = !jSONObject2.isNull("ToAddress") ? jSONObject2.getString("ToAddress") : "";
                                DataService.to2Lat = jSONObject2.isNull("To2lat") ? 0 : jSONObject2.getDouble("To2lat");
                                DataService.to2Lng = jSONObject2.isNull("To2lng") ? 0 : jSONObject2.getDouble("To2lng");
                                DataService.to2Address = !jSONObject2.isNull("To2Address") ? jSONObject2.getString("To2Address") : "";
                                DataService.finalPrice = jSONObject2.getDouble("BPrice") + jSONObject2.getDouble("SPrice");
                                DataService.svrID = jSONObject2.getInt("ID");
                                DataService.ServerSvrID = jSONObject2.getInt("ID");
                                if (jSONObject2.has("serverID")) {
                                    DataService.ServerSvrID = jSONObject2.getInt("serverID");
                                }
                                DataService.driverID = jSONObject2.getInt("DriverID");
                                DataService.willBack = jSONObject2.getInt("Willback") == 1;
                                if (jSONObject2.has("drivername")) {
                                    DataService.driverCode = jSONObject2.getInt("drivercode");
                                    DataService.AjancID = jSONObject2.getInt("driverajancid");
                                    DataService.ClientIP = jSONObject2.getString("driverajancip").trim();
                                    DataService.driverName = jSONObject2.getString("drivername");
                                    DataService.ajancName = jSONObject2.getString("AjancName");
                                    DataService.ajancPhone = jSONObject2.getString("Phone");
                                    DataService.driverMobile = jSONObject2.getString("drivermobile");
                                    DataService.driverPic = jSONObject2.getString("Pic");
                                    DataService.driverCar = jSONObject2.getString("drivercar");
                                    DataService.driverColor = jSONObject2.getString("drivercolor");
                                    DataService.driverPelak = jSONObject2.getString("driverpelak");
                                    DataService.serviceStarted = true;
                                }
                            }
                        } catch (Exception ex) {
                            DataService.clearService();
                        }
                        JSONArray jSONArray = jSONObject.getJSONArray("min");
                        DataService.minNames = new String[jSONArray.length()];
                        DataService.minPrices = new double[jSONArray.length()];
                        for (int i8 = 0; i8 < jSONArray.length(); i8++) {
                            DataService.minNames[i8] = jSONArray.getJSONObject(i8).getString("name");
                            DataService.minPrices[i8] = jSONArray.getJSONObject(i8).getDouble("price");
                        }
                        JSONArray jSONArray2 = jSONObject.getJSONArray("carTyp");
                        DataService.carTypName = new String[jSONArray2.length()];
                        DataService.carTypIds = new int[jSONArray2.length()];
                        DataService.carTypBackInc = new double[jSONArray2.length()];
                        DataService.carTypStartPrice = new double[jSONArray2.length()];
                        DataService.carTypMinPrice = new double[jSONArray2.length()];
                        DataService.carTypKmPrice = new double[jSONArray2.length()];
                        DataService.carTypExtraKMPrice = new double[jSONArray2.length()];
                        DataService.carTypExtraKM = new double[jSONArray2.length()];
                        DataService.carTypMinKM = new double[jSONArray2.length()];
                        DataService.carTypNightInc = new double[jSONArray2.length()];
                        DataService.carTypNightStart = new int[jSONArray2.length()];
                        DataService.carTypNightEnd = new int[jSONArray2.length()];
                        DataService.totalPrice = new String[jSONArray2.length()];

                        for (int i4 = 0; i4 < jSONArray2.length(); i4++) {
                            DataService.carTypName[i4] = jSONArray2.getJSONObject(i4).getString("name");
                            DataService.carTypIds[i4] = jSONArray2.getJSONObject(i4).getInt("id");
                            DataService.carTypBackInc[i4] = jSONArray2.getJSONObject(i4).getDouble("backinc");
                            DataService.carTypStartPrice[i4] = jSONArray2.getJSONObject(i4).getDouble("startPrice");
                            DataService.carTypMinPrice[i4] = jSONArray2.getJSONObject(i4).getDouble("minPrice");
                            DataService.carTypKmPrice[i4] = jSONArray2.getJSONObject(i4).getDouble("kmPrice");
                            DataService.carTypExtraKMPrice[i4] = jSONArray2.getJSONObject(i4).getDouble("extraKMPrice");
                            DataService.carTypExtraKM[i4] = jSONArray2.getJSONObject(i4).getDouble("extraKM");
                            DataService.carTypMinKM[i4] = jSONArray2.getJSONObject(i4).getDouble("minKM");
                            if (jSONArray2.getJSONObject(i4).has("totalPrice")) {
                                DataService.totalPrice[i4] = "-" + jSONArray2.getJSONObject(i4).getString("totalPrice") + "-";
                            } else {
                                DataService.totalPrice[i4] = "";
                            }
                            if (jSONArray2.getJSONObject(i4).has("nightInc")) {
                                DataService.carTypNightInc[i4] = jSONArray2.getJSONObject(i4).getDouble("nightInc");
                                DataService.carTypNightStart[i4] = jSONArray2.getJSONObject(i4).getInt("nightStart");
                                DataService.carTypNightEnd[i4] = jSONArray2.getJSONObject(i4).getInt("nightEnd");
                            }
                        }
                        JSONObject jSONObject3 = jSONObject.getJSONObject("zone");
                        DataService.zonelat1 = jSONObject3.getDouble("lat1");
                        DataService.zonelat2 = jSONObject3.getDouble("lat2");
                        DataService.zonelng1 = jSONObject3.getDouble("lng1");
                        DataService.zonelng2 = jSONObject3.getDouble("lng2");
                        if (jSONObject.has("msgfrombase")) {
                            double d3 = d2;
                            DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jSONObject.getString("msgfrombase"), getResources().getString(R.string.yes), "", i3 -> startApp(d3));
                            return;
                        } else if (jSONObject.has("msgstart")) {
                            double d4 = d2;
                            DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jSONObject.getString("msgstart"), getResources().getString(R.string.yes), "", i3 -> startApp(d4));
                            return;
                        } else {
                            startApp(d2);
                            return;
                        }
                    } else if (jSONObject.getInt("res") == -1) {
                        if (isInside) {
                            if (i == 2) {
                                DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            } else if (i == 1) {
                                DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginregfail), getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            } else if (i != 4) {
                                return;
                            } else {
                                DataService.showAlert(this, "\u0646\u0627\u0645\u0648\u0641\u0642", "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", ErrorFinished());
                                return;
                            }
                        } else if (i == 2) {
                            Toast.makeText(this, getResources().getString(R.string.loginfail), 1).show();
                            return;
                        } else if (i == 1) {
                            Toast.makeText(this, getResources().getString(R.string.loginregfail), 1).show();
                            return;
                        } else if (i != 4) {
                            return;
                        } else {
                            Toast.makeText(this, "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", 1).show();
                            return;
                        }
                    } else if (jSONObject.getInt("res") == -2) {
                        if (i == 2) {
                            // the code page verifies (and resends to) the stored number
                            DataService.settings.edit().putString("m", str).putString("p", str2).apply();
                            if (isInside) {
                                DataService.showAlert(this, "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u067e\u064a\u0627\u0645\u06a9 \u0628\u0627 \u0645\u0642\u062f\u0627\u0631\u06cc \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", getString(R.string.ok), "", null);
                            } else {
                                Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", 1).show();
                            }
                            ShowSignupDialog(4);
                            return;
                        } else if (isInside) {
                            DataService.showAlert(this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", getString(R.string.ok), "", null);
                            return;
                        } else {
                            Toast.makeText(this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", 1).show();
                            return;
                        }
                    } else if (jSONObject.getInt("res") == -3) {
                        if (i == 2) {
                            if (isInside) {
                                DataService.showAlert(this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getString(R.string.ok), "", null);
                                return;
                            } else {
                                Toast.makeText(this, "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", 1).show();
                                return;
                            }
                        } else if (isInside) {
                            DataService.showAlert(this, "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631", "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            return;
                        } else {
                            Toast.makeText(this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", 1).show();
                            return;
                        }
                    } else if (isInside) {
                        DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), i9 -> {
                            if (i9 == 2) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(intent);
                            }
                            ShowSignupDialog(pageState);
                        });
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.serverErrFull), 1).show();
                    }
                } catch (Exception ex) {
                    goerror();
                }
            });
            newSingleThreadExecutor.shutdown();
        });
    }

    private void goerror() {
        if (isInside) {
            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), i9 -> {
                if (i9 == 2) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                    startActivity(intent);
                }
                ShowSignupDialog(pageState);
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.serverErrFull), 1).show();
        }
    }

    private DataService.DialogInterface ErrorFinished() {
        ShowSignupDialog(pageState);
        return null;
    }

    public void startAnim() {
        stopAnim();
        timerAmin = new Timer();
        timerAnimTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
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
        timerAmin.schedule(timerAnimTask, 1000L, 1000L);
    }

    private void stopAnim() {
        if (timerAmin != null) {
            timerAmin.cancel();
            timerAmin = null;
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(i, keyEvent);
        }
        DataService.closeTheApp(this);
        return true;
    }

    private void ShowSignupDialog(int i) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);
        if (i > 0) {
            pageState = i;
            stopAnim();
            progressL.setVisibility(View.GONE);
            forgotLink.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
            if (i == 2) {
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
            } else if (i == 1) {
                nameL.setVisibility(View.VISIBLE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                T2.setText("\u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0645\u0648\u0627\u0631\u062f \u0632\u064a\u0631 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u064a\u062f");
                signupB.setText("\u062b\u0628\u062a \u0646\u0627\u0645");
                T1.setText(getString(R.string.signin));
                loginLink.setText(getString(R.string.loginLink));
            } else if (i == 4) {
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

    private void init() {
        progressL = (LinearLayout) findViewById(R.id.progL);
        nameL = (LinearLayout) findViewById(R.id.nameL);
        passL = (LinearLayout) findViewById(R.id.passL);
        verifyL = (LinearLayout) findViewById(R.id.verifyL);
        bkL = (LinearLayout) findViewById(R.id.bkL);
        signupL = (LinearLayout) findViewById(R.id.signupL);
        mobileL = (LinearLayout) findViewById(R.id.mobileL);
        msgI = (ImageView) findViewById(R.id.progressI);
        T1 = (TextView) findViewById(R.id.T1);
        T2 = (TextView) findViewById(R.id.T2);
        loginLink = (TextView) findViewById(R.id.loginLink);
        forgotLink = (TextView) findViewById(R.id.forgotLink);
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
        signupB = (Button) findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Yekan);
        progDialog = DataService.getProcessBox(this, true);
    }

    protected void posTask() {
        progDialog.show();
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        newSingleThreadExecutor.execute(() -> {
            // wait until the network comes back, the user logs in or the app closes
            while (!DataService.closeApp && !DataService.loggedIn && !DataService.isNetworkOK(this)) {
                SystemClock.sleep(500L);
            }
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                if (!DataService.closeApp) {
                    checkUser();
                }
            });
            newSingleThreadExecutor.shutdown();
        });
    }

    protected void forgotTask(String str) {
        progDialog.show();
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        newSingleThreadExecutor.execute(() -> {
            String str1 = "";
            try {
                str1 = DataService.post("forgot", "m=" + str, 0);
            } catch (Exception ignored) {
            }
            String finalStr = str1;
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (finalStr.length() >= 3 && !finalStr.contains("false")) {
                        if (finalStr.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", 1).show();
                        } else if (finalStr.contains("more")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", 1).show();
                        } else {
                            Toast.makeText(this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", 1).show();
                            SharedPreferences.Editor edit = DataService.settings.edit();
                            edit.putInt("status", 1);
                            edit.apply();
                            ShowSignupDialog(2);
                        }
                    } else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(this, getString(R.string.serverErrFull), 1).show();
                } catch (Exception ignored) {
                }
            });
            newSingleThreadExecutor.shutdown();
        });
    }

    protected void sendVerifyTask(String str) {
        progDialog.show();
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        newSingleThreadExecutor.execute(() -> {
            String str1 = "";
            try {
                str1 = DataService.post("sendverify", "m=" + str, 0);
            } catch (Exception ignored) {
            }
            String finalStr = str1;
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (finalStr.length() >= 3 && !finalStr.contains("false")) {
                        if (finalStr.contains("nothing")) {
                            if (isInside)
                                DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", 1).show();
                        } else {
                            Toast.makeText(this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", 1).show();
                        }
                    } else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(this, getString(R.string.serverErrFull), 1).show();
                } catch (Exception ignored) {
                }
            });
            newSingleThreadExecutor.shutdown();
        });
    }
}
