// Stands in for Midtrans corekit's TransactionRequest: the order to be paid.
package com.midtrans.sdk.corekit.core;

public class TransactionRequest {
    final String orderId;
    final double amount;

    public TransactionRequest(String orderId, double amount) {
        this.orderId = orderId;
        this.amount = amount;
    }
}
