/*
 * Stand-in for the push service (Google Play services and Firebase's servers), which this host has not:
 * a Robolectric shadow of FirebaseMessaging.getToken() alone. Not the real thing. The token is made at
 * random the first time it is asked for, as the push service issues one per installation, and is the
 * same after that. src/test/resources/robolectric.properties loads it; the rest of the package is real.
 */
package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.SecureRandom;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static String token;

    @Implementation
    protected Task<String> getToken() {
        if (token == null)
            token = new BigInteger(320, new SecureRandom()).toString(36);
        return Tasks.forResult(token);
    }
}
