/*
 * Checks that a push token Firebase already holds from an earlier run reaches the app's push
 * registration at start. Firebase is initialised and a token entry is written into its instance-id
 * preferences. The test then polls with Host.runUntil, up to five seconds each, for two things:
 * first that DemoServer's registration map holds the token, then that DeviceRegister reports it as
 * the local registration id.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.server.Host;
import com.lannoren.server.ServicesRoutes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theAppRegistersItsPushTokenAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        // A token at hand: Firebase set up, with the token it keeps from an earlier run.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234:android:demo").setGcmSenderId("1234").build());
        FirebaseInstanceId.getInstance();
        // commit() writes synchronously, so the token entry is in place before the polling starts;
        // the timestamp is the current time.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|1234|*", "{\"token\":\"push-token-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

        // containsValue matches the token under any key of the server's registration map.
        assertTrue(Host.runUntil(() -> ServicesRoutes.registrations(server.server).containsValue("push-token-1"), 5000));
        assertTrue(Host.runUntil(() -> "push-token-1".equals(DeviceRegister.INSTANCE.getRegistrationId(app)), 5000));
    }
}
