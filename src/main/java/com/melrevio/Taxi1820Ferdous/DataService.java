/*
 * Holds the app's state in public static fields that every screen reads and writes, together with
 * helpers for server requests, dialogs, device checks and number and text formatting.
 * CheckSettings has to run first, because it loads the preferences, the two fonts and the saved
 * server addresses that post, addShortcut and shareApp rely on. post sends each request to IP1 and
 * tries IP2 when the reply is empty. postOne turns every failure into an empty string, so callers
 * test for "" instead of catching exceptions. clearService resets the trip's points, addresses,
 * flags and driver id between orders, while the account, tariff and position fields keep their
 * values until something overwrites them.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The app's shared state (account, prices, car types, the trip and its driver, server addresses)
 * and the helpers every screen uses.
 */
public class DataService {

    /**
     * Callback for showAlert: it receives 1 for the yes button and 2 for the no button.
     */
    public interface DialogInterface {
        void onDialogFinished(int which);
    }

    // the app itself
    public static double version = 1.0;
    public static String mapAPI = "MAP_API_KEY_PLACEHOLDER";
    /**
     * senSvrLink and LowLink stay empty until CheckSettings builds them from IP1.
     */
    public static String senSvrLink = "";
    public static String LowLink = "";
    public static String call_url = "";
    public static boolean FCMActive = true;
    /**
     * Null until CheckSettings runs; addShortcut writes through it and fails if it is still null.
     */
    public static SharedPreferences settings;
    public static Typeface Titr, Yekan;
    /**
     * Groups thousands with commas and shows no decimals, so 30000 becomes "30,000", as the
     * payment row in AccountScreensTest expects.
     */
    public static DecimalFormat format = new DecimalFormat("#,###");
    public static boolean closeApp = false, loggedIn = false;

    // servers: IP1 answers first, IP2 when IP1 fails; IP1_/IP1__ are alternatives that login spreads over
    public static String IP1 = "localhost", IP2 = "", IP1_ = "", IP2_ = "", IP1__ = "", IP2__ = "";
    /**
     * post appends both of these to every request body.
     */
    public static String uu = "", pp = "";

    // account
    public static int id;
    public static String idS = "", Mobile = "", Name = "", supportCall = "";
    public static String payURL = "", moneyStr = "";
    public static double payDef;
    public static boolean isrial, isothercurency, payinternal, directCalc, directpay, roundto500, dest2IsNew, showroute;
    public static double hurryInc, lyoff;
    public static int roundcnt = 1000;

    // tariffs
    public static String[] minNames = {};
    public static double[] minPrices = {};
    public static String[] carTypName = {}, totalPrice = {};
    public static int[] carTypIds = {}, carTypNightStart = {}, carTypNightEnd = {};
    public static double[] carTypBackInc = {}, carTypStartPrice = {}, carTypMinPrice = {}, carTypKmPrice = {},
            carTypExtraKMPrice = {}, carTypExtraKM = {}, carTypMinKM = {}, carTypNightInc = {};
    public static boolean isStaticPoints;
    public static String[] ourpoints = {};
    public static ArrayList<Location> ourpointLocs = new ArrayList<>();
    public static ArrayList<String> prices = new ArrayList<>();
    public static double zonelat1, zonelat2, zonelng1, zonelng2;

    // where the user is and the places picked
    public static double myLat, myLng;
    public static boolean isAcurate, locating;
    public static ArrayList<Places.Place> places = new ArrayList<>();
    public static String selectedAddress = "", resAddress = "";
    public static double selectedLat, selectedLng;

    // the trip
    public static int carType = 1;
    public static double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng;
    public static String fromAddress = "", toAddress = "", to2Address = "";
    public static Bitmap svrBm;
    public static double finalPrice;
    public static String myFinalPrice = "", weight = "", value = "";
    /**
     * minInc starts at -1, and clearService puts it back to -1 rather than 0.
     */
    public static int offCode, minInc = -1;
    public static boolean willBack, hurry, serviceStarted;
    public static int svrID, ServerSvrID, starSvrID;
    public static double starSvrPrice;

    // its driver
    public static int driverID, driverCode, AjancID;
    public static String ClientIP = "", driverName = "", driverMobile = "", driverPic = "", driverCar = "",
            driverColor = "", driverPelak = "", ajancName = "", ajancPhone = "";

    /**
     * Saved ip1 and ip2 values replace the built-in defaults, so a stored address wins over
     * "localhost". The tracking and rules links are built from IP1 only here, so a later change to
     * IP1 does not reach them until this runs again.
     */
    public static void CheckSettings(Context context) {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Titr = Typeface.createFromAsset(context.getAssets(), "fonts/Titr.ttf");
        Yekan = Typeface.createFromAsset(context.getAssets(), "fonts/Yekan.ttf");
        IP1 = settings.getString("ip1", IP1);
        IP2 = settings.getString("ip2", IP2);
        senSvrLink = "http://" + IP1 + "/mc/track.php";
        LowLink = "http://" + IP1 + "/mc/rules.html";
    }

    /**
     * Driver name, mobile, car details and the trip's prices are not touched here and keep their
     * last values.
     */
    public static void clearService() {
        fromLat = 0;
        fromLng = 0;
        toLat = 0;
        toLng = 0;
        to2Lat = 0;
        to2Lng = 0;
        svrID = 0;
        fromAddress = "";
        toAddress = "";
        to2Address = "";
        serviceStarted = false;
        driverID = 0;
        minInc = -1;
        willBack = false;
        hurry = false;
    }

    /** Posts to a page of the app's server, on IP2 when IP1 gives no answer; "" when neither does. */
    public static String post(String page, String params, int timeout) {
        // params must already be joined with "&", for example "svr=5", which becomes
        // "svr=5&uu=...&pp=...". uu and pp are appended as they are, without URL encoding.
        String body = params + "&uu=" + uu + "&pp=" + pp;
        String res = postOne("http://" + IP1 + "/mc/" + page + ".php", body, timeout);
        // An empty body from IP1 is treated the same as a refused connection, a timeout or an HTTP
        // error, so any of them triggers the IP2 attempt. When IP2 is unset, only one attempt is
        // made.
        if (res.isEmpty() && !IP2.isEmpty())
            res = postOne("http://" + IP2 + "/mc/" + page + ".php", body, timeout);
        return res;
    }

    /** Posts params to url (a GET when there are none) and returns the reply, or "" on any failure. */
    public static String postOne(String url, String params, int timeout) {
        // A timeout of 0 selects the 30-second default, applied to both connect and read. The
        // tests pass 0 throughout.
        if (timeout == 0)
            timeout = 30000;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // With empty params no output stream is opened, so HttpURLConnection sends a GET.
            // Otherwise setDoOutput turns the request into a form-encoded POST.
            if (!params.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For HTTP error statuses getInputStream throws, and the catch returns "", so an error
            // page's body is never passed back.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1. A zero count cannot occur because the buffer is
                // 4096 bytes long.
                for (int n; (n = in.read(buffer)) > 0; )
                    reply.write(buffer, 0, n);
                // The reply is always decoded as UTF-8, whatever charset the server declares.
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            // A malformed URL, a refused connection, a timeout and an HTTP error all end here as
            // "", which post reads as a signal to try the other server.
            return "";
        }
    }

    /** A dialog with a yes button and, when no is not empty, a no button; the callback gets 1 or 2. */
    public static void showAlert(Context context, String title, String text, String yes, String no, DialogInterface dialogInterface) {
        // Because the dialog is not cancelable, back or an outside tap cannot dismiss it, and it
        // closes only through one of its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(yes, (dialog, which) -> {
                    if (dialogInterface != null)
                        dialogInterface.onDialogFinished(1);
                });
        // Passing "" for no gives a dialog with a single button. no must not be null, because
        // isEmpty is called on it.
        if (!no.isEmpty())
            builder.setNegativeButton(no, (dialog, which) -> {
                if (dialogInterface != null)
                    dialogInterface.onDialogFinished(2);
            });
        builder.show();
    }

    /**
     * Returns the loading dialog without showing it, so callers show and dismiss it themselves.
     * The tests wait on its isShowing to know that a request has finished.
     */
    public static AlertDialog getProcessBox(Context context, boolean cancelable) {
        return new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setView(R.layout.layout_loading_dialog)
                .setCancelable(cancelable)
                .create();
    }

    /**
     * Finishes only this activity; closeApp stays true for other code to read afterwards.
     */
    public static void closeTheApp(Activity activity) {
        closeApp = true;
        activity.finish();
    }

    public static boolean isNetworkOK(Context context) {
        // getActiveNetworkInfo returns null when there is no network at all, and that case counts
        // as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Puts the app's icon on the home screen once. */
    public static void addShortcut(Context context) {
        Intent launch = new Intent(context, CabStart.class).setAction(Intent.ACTION_MAIN);
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_namefa))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        // The request is sent as a broadcast to launchers that handle INSTALL_SHORTCUT. shAdded is
        // recorded straight away, without any confirmation that a launcher placed the icon.
        context.sendBroadcast(add);
        settings.edit().putBoolean("shAdded", true).apply();
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_namefa))
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_namefa) + ": http://" + IP1 + "/mc/download/Passenger.apk");
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.sharewithfirends)));
    }

    /** A mobile number as the server keeps it: ten Latin digits starting with 9. */
    public static String roundMobile(String mobile) {
        // Maps Persian digits (U+06F0 to U+06F9) and Arabic-Indic digits (U+0660 to U+0669) to
        // Latin digits, and drops every other character, including spaces, dashes and "+".
        StringBuilder digits = new StringBuilder();
        for (char c : mobile.toCharArray()) {
            if (c >= '\u06f0' && c <= '\u06f9')
                c = (char) ('0' + c - '\u06f0');
            else if (c >= '\u0660' && c <= '\u0669')
                c = (char) ('0' + c - '\u0660');
            if (c >= '0' && c <= '9')
                digits.append(c);
        }
        String m = digits.toString();
        // "0098" is always removed, but "98" only when the number has exactly 12 digits. For
        // example, "+98 912 000 0001" becomes "989120000001" and then "9120000001", while "0912
        // 000 0001" loses its zero in the loop below.
        if (m.startsWith("0098"))
            m = m.substring(4);
        else if (m.startsWith("98") && m.length() == 12)
            m = m.substring(2);
        // Removes every leading zero. An input of only zeros, or with no digits, yields "", and
        // the length is never checked.
        while (m.startsWith("0"))
            m = m.substring(1);
        return m;
    }

    /** Latin digits written as Persian ones. */
    public static String SetPrNumbers(String text) {
        StringBuilder out = new StringBuilder();
        // Only ASCII 0 to 9 are shifted into U+06F0 to U+06F9, and other characters are kept, so
        // "12,000" keeps its comma.
        for (char c : text.toCharArray())
            out.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + c - '0') : c);
        return out.toString();
    }

    /** Free text as one line for a post parameter. */
    public static String setInputPostParam(String text) {
        // null becomes "". CR and LF become spaces and the ends are trimmed, so "a\nb " turns into
        // "a b".
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Seconds as minutes, or hours and minutes. */
    public static String GetTimeString(String seconds) {
        // Rounds up to whole minutes: "61" gives 2 minutes, and "3599" gives 60, which takes the
        // hours branch as 1 hour and 0 minutes. Text that is not a number throws
        // NumberFormatException.
        int minutes = (int) Math.ceil(Double.parseDouble(seconds) / 60);
        if (minutes < 60)
            return minutes + " دقیقه";
        return (minutes / 60) + " ساعت و " + (minutes % 60) + " دقیقه";
    }
}
