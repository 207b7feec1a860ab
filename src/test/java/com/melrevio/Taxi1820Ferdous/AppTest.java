package com.melrevio.Taxi1820Ferdous;

import android.Manifest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test on a fresh app: DataService's shared state back to how the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
