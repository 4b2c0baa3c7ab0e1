/*
 * Robolectric tests of sharing from the take-away payment screen, opened in GadgetActivity with
 * the arguments TakeAwayPaymentFragment.newInstance(101, "invoice", null) builds. One test clicks
 * the share button and reads back the chooser intent the activity started, along with the
 * ACTION_SEND intent and text inside it. The other waits for the screen's own progress bar to
 * hide. It then shares a picture from a path under the lannoren.api base that ServerRule set,
 * which the server cannot serve, and expects the bar to show at once and hide again.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.server.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void sharingAnOrderStartsTheChooserWithItsText() {
        GadgetActivity shop = Robolectric.buildActivity(GadgetActivity.class, GadgetActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                TakeAwayPaymentFragment.class.getName(), TakeAwayPaymentFragment.Companion.newInstance(101, "invoice", null).getArguments())).setup().get();
        shop.findViewById(R.id.btnShare).performClick();

        // The shadow returns and removes the next intent the activity started, so this is the
        // first start after the click.
        Intent chooser = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT, so its action and text are
        // checked there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I placed an order in   http://shop-backend.example/appm/APP_ID", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPictureThatFailsToLoadStopsTheProgress() {
        GadgetActivity shop = Robolectric.buildActivity(GadgetActivity.class, GadgetActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                TakeAwayPaymentFragment.class.getName(), TakeAwayPaymentFragment.Companion.newInstance(101, "invoice", null).getArguments())).setup().get();
        View progress = shop.findViewById(R.id.progressBar);
        // Waiting first lets the screen's initial loading finish, so the VISIBLE check below can
        // only come from the share call.
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.GONE, 5000));
        // The fragment in R.id.container is the one loadAndSharePicture works on; the picture URL
        // is built from the server base set by ServerRule.
        ShareUtils.loadAndSharePicture((BaseAppFragment) shop.getSupportFragmentManager().findFragmentById(R.id.container), System.getProperty("lannoren.api") + "/pictures/missing.png");
        // Read straight after the call, before anything else runs on the looper, so the progress
        // must be shown synchronously.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Host.runUntil(() -> progress.getVisibility() == View.GONE, 5000));
    }
}
