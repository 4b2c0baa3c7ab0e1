// Stands in for Midtrans corekit's TransactionResponse: the gateway's answer on a finished payment.
package com.midtrans.sdk.corekit.models;

public class TransactionResponse {
    private final String transactionId;
    private final String statusMessage;

    public TransactionResponse(String transactionId, String statusMessage) {
        this.transactionId = transactionId;
        this.statusMessage = statusMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
