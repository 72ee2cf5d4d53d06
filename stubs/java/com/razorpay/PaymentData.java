// Stand-in for the payment checkout library's PaymentData.
package com.razorpay;

public class PaymentData {

    private final String signature;

    PaymentData(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
