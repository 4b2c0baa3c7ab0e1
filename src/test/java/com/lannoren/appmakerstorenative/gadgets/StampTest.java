/*
 * Checks the stamp card gadget (id 112). Before each test the card opens, the stamp button shows
 * once the server answers, and the card has 6 slots. sendCode opens the dialog tagged "stamp",
 * types a code and sends it; the tests then watch the NumberProgressBar rise by one per correct
 * code, or the code field show an error.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampMainFragment;
import com.lannoren.server.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StampTest {
    @Rule public ServerRule server = new ServerRule();
    /**
     * Built in openCard before each test and read by both tests and sendCode.
     */
    private GadgetActivity card;

    @Before
    public void openCard() {
        Bundle args = new Bundle();
        args.putLong("gadget_id", 112);
        synchronized (server.server) { // the server answers the card's fetch only after the first, empty load
            // The lock is released when the block ends, which is when the server may answer the
            // card's fetch.
            card = Robolectric.buildActivity(GadgetActivity.class,
                    GadgetActivity.getStartIntent(RuntimeEnvironment.getApplication(), StampMainFragment.class.getName(), args)).setup().get();
        }
        // The stamp button only becomes visible after the card's data has arrived.
        assertTrue(Host.runUntil(() -> card.findViewById(R.id.button).getVisibility() == View.VISIBLE, 5000));
        assertFalse(card.isFinishing());
        assertEquals(6, ((RecyclerView) card.findViewById(R.id.rvStamps)).getAdapter().getItemCount());
    }

    @Test
    public void addsThreeStampsWithTheRightCode() {
        NumberProgressBar progress = card.findViewById(R.id.progressBar);
        // Each pass waits until the progress equals the pass number and the "stamp" dialog is
        // gone, so the next pass opens a fresh dialog.
        for (int stamps = 1; stamps <= 3; stamps++) {
            View dialog = sendCode("2468");
            int expected = stamps;
            assertTrue(Host.runUntil(() -> progress.getProgress() == expected && card.getSupportFragmentManager().findFragmentByTag("stamp") == null, 5000));
        }
        // The maximum of the bar equals the card's 6 slots.
        assertEquals(6, progress.getMax());
    }

    @Test
    public void refusesAWrongCode() {
        View dialog = sendCode("1111");
        TextInputLayout code = dialog.findViewById(R.id.tilCode);
        assertTrue(Host.runUntil(() -> code.getError() != null, 5000));
        assertEquals("The code is not correct", code.getError().toString());
        assertEquals(0, ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress());
    }

    private View sendCode(String code) {
        card.findViewById(R.id.button).performClick();
        // Waits up to 1000 for the dialog fragment to be added under its tag before its view is
        // read.
        Host.runUntil(() -> card.getSupportFragmentManager().findFragmentByTag("stamp") != null, 1000);
        View dialog = card.getSupportFragmentManager().findFragmentByTag("stamp").getView();
        ((EditText) dialog.findViewById(R.id.etCode)).setText(code);
        dialog.findViewById(R.id.button_send).performClick();
        // The dialog view is returned so callers can read its fields, as refusesAWrongCode reads
        // tilCode.
        return dialog;
    }
}
