package com.melrevio.Taxi1820Ferdous;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh app: DataService's shared state back to how the app starts, location
 * allowed, the server stand-in back to its data files. The stand-ins of stubs/ must be running (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** An account that stubs/server-data.txt holds, verified. */
    static final String MOBILE = "9120000001", PASSWORD = "secret1";
    private static Map<Field, Object> startState;

    @Before
    public void freshApp() throws Exception {
        if (startState == null) {
            startState = new HashMap<>();
            for (Field field : DataService.class.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                    startState.put(field, field.get(null));
        }
        for (Map.Entry<Field, Object> entry : startState.entrySet())
            entry.getKey().set(null, entry.getValue() instanceof ArrayList ? new ArrayList<>() : entry.getValue());
        new URL("http://localhost/stub/reset").openStream().close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the given time passes. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The app as its launcher starts it, logged in as MOBILE through LoginActivity's automatic login. */
    static ActivityController<CabStart> startLoggedIn() {
        ActivityController<CabStart> start = Robolectric.buildActivity(CabStart.class).setup();
        DataService.settings.edit().putBoolean("isfirsttime", false)
                .putString("m", MOBILE).putString("p", PASSWORD).apply();
        Intent login = shadowOf(start.get()).getNextStartedActivity();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        waitFor(loginActivity::isFinishing);
        return start;
    }

    /** The dialog shown last, if it is still showing. */
    static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String alertText(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the server stand-in has stored. */
    static JSONObject stubState() throws Exception {
        return new JSONObject(DataService.postOne("http://localhost/stub/state", "", 0));
    }

    static JSONObject account(String mobile) throws Exception {
        JSONArray accounts = stubState().getJSONArray("accounts");
        for (int i = 0; ; i++)
            if (accounts.getJSONObject(i).getString("mobile").equals(mobile)) return accounts.getJSONObject(i);
    }

    /** Presses yes (1) or no (2) on the dialog shown last. */
    static void answerAlert(int which) {
        shownAlert().getButton(which == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
