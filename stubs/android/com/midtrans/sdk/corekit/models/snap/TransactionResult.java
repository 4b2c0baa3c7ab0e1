// Stands in for Midtrans corekit's TransactionResult: how the payment flow ended.
package com.midtrans.sdk.corekit.models.snap;

import com.midtrans.sdk.corekit.models.TransactionResponse;

public class TransactionResult {
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_INVALID = "invalid";

    private final TransactionResponse response;
    private final String status;
    private final boolean canceled;

    public TransactionResult(TransactionResponse response, String status, boolean canceled) {
        this.response = response;
        this.status = status;
        this.canceled = canceled;
    }

    public TransactionResponse getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTransactionCanceled() {
        return canceled;
    }
}
