/*
 * Checks under Robolectric that the shared CustomAppVerifier instance returns false from both
 * isWeGou and isSushiPanda.
 */
package com.lannoren.appmakerstorenative.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAppVerifierTest {
    @Test
    public void theStoreBuildIsNoCustomerBuild() {
        assertFalse(CustomAppVerifier.INSTANCE.isWeGou());
        assertFalse(CustomAppVerifier.INSTANCE.isSushiPanda());
    }
}
