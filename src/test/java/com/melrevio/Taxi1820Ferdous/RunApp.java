/*
 * Walks through the app's screens under Robolectric and prints what they show. It sets up the
 * activity named by the package's launch intent, then keeps taking the next activity the
 * application recorded as started and sets that up too, until none is queued. For each screen it
 * prints the simple class name, then goes depth first through the view tree and prints each
 * visible TextView that has text, with newlines turned into spaces; a view that is not visible
 * hides its whole subtree.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts CabStart as the launcher does, then each screen
 * that the app opens in turn, and prints what each one shows.
 */
public class RunApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (Intent next = launch; next != null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Class.forName resolves the started component's class, and asSubclass throws if that
            // class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("== " + screen.getSimpleName());
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
