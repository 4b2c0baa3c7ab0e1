// Stands in for Midtrans corekit's MidtransSDK: a payment flow that, unless a test says otherwise, ends unpaid (canceled).
package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.models.TransactionResponse;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import java.util.UUID;

public class MidtransSDK {
    /**
     * How the next payment flow ends, used once: null means the user cancels; a test may set
     * TransactionResult.STATUS_SUCCESS, STATUS_PENDING or STATUS_FAILED.
     */
    public static String nextStatus;

    private final String clientKey;
    private final String merchantBaseUrl;
    private final TransactionFinishedCallback callback;
    private final boolean log;
    private final UIKitCustomSetting uiKitCustomSetting = new UIKitCustomSetting();
    private TransactionRequest request;

    public MidtransSDK(String clientKey, String merchantBaseUrl, TransactionFinishedCallback callback, boolean log) {
        this.clientKey = clientKey;
        this.merchantBaseUrl = merchantBaseUrl;
        this.callback = callback;
        this.log = log;
    }

    public UIKitCustomSetting getUiKitCustomSetting() {
        return uiKitCustomSetting;
    }

    public void setTransactionRequest(TransactionRequest request) {
        this.request = request;
    }

    /** Reports the outcome to the callback on the main thread, as the payment screens would on closing. */
    public void startPaymentUiFlow(Context context, String token) {
        String status = nextStatus;
        nextStatus = null;
        TransactionResult result;
        // No payment screen opens in this stub, unlike the SDK; the result comes from these fields
        // and nextStatus alone.
        if (isEmpty(clientKey) || isEmpty(merchantBaseUrl) || isEmpty(token) || request == null || isEmpty(request.orderId)) {
            result = new TransactionResult(null, TransactionResult.STATUS_INVALID, false);
        } else if (status == null) {
            result = new TransactionResult(null, "canceled", true);
        } else {
            result = new TransactionResult(new TransactionResponse(UUID.randomUUID().toString(), "Payment " + status + " for order "
                    + request.orderId + ", amount " + request.amount), status, false);
        }
        if (log) Log.d("Midtrans", "Payment flow ended: " + result.getStatus());
        new Handler(context.getMainLooper()).post(() -> callback.onTransactionFinished(result));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
