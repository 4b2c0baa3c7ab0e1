// Stands in for Midtrans UIKit's SdkUIFlowBuilder: sets up the payment flow.
package com.midtrans.sdk.uikit;

import android.content.Context;
import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;

public class SdkUIFlowBuilder {
    private String clientKey;
    private String merchantBaseUrl;
    private TransactionFinishedCallback callback;
    private boolean log;

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    /** The flow reports on the context given to startPaymentUiFlow, so this one is not kept. */
    public SdkUIFlowBuilder setContext(Context context) {
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        this.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder enableLog(boolean log) {
        this.log = log;
        return this;
    }

    public MidtransSDK buildSDK() {
        if (callback == null) throw new IllegalStateException("A TransactionFinishedCallback is needed");
        return new MidtransSDK(clientKey, merchantBaseUrl, callback, log);
    }
}
