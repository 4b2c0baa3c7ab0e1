// Stands in for Midtrans corekit's UIKitCustomSetting: options of the payment screens.
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {
    boolean skipCustomerDetailsPages;

    public void setSkipCustomerDetailsPages(boolean skip) {
        skipCustomerDetailsPages = skip;
    }
}
