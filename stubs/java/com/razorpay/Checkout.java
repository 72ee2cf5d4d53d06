// Stand-in for the payment checkout library's Checkout. No payment can be made here: open answers the
// activity with a payment error, unless a test called succeedNextPayment(), which makes the next open
// succeed once with a payment id signed as HMAC-SHA256(order_id + "|" + payment_id) under STANDIN_SECRET.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Checkout {

    // Shared with the stand-in backend, which checks payment signatures with it.
    public static final String STANDIN_SECRET = "standin-checkout-secret";

    private static final int PAYMENT_CANCELED = 0;
    private static boolean succeedNext;

    private String keyId;
    private int image;

    public static void preload(Context context) {
    }

    // A test's own call: the next open() completes the payment.
    public static synchronized void succeedNextPayment() {
        succeedNext = true;
    }

    private static synchronized boolean takeSucceedNext() {
        boolean succeed = succeedNext;
        succeedNext = false;
        return succeed;
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void open(Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultWithDataListener)) return;
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        String orderId = options == null ? "" : options.optString("order_id", "");
        boolean succeed = takeSucceedNext();
        Runnable answer;
        if (succeed && !orderId.isEmpty()) {
            String paymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
            PaymentData data = new PaymentData(sign(orderId + "|" + paymentId));
            answer = () -> listener.onPaymentSuccess(paymentId, data);
        } else {
            String description = orderId.isEmpty() ? "order_id is required" : "Payment not completed";
            String response = error(orderId.isEmpty() ? "BAD_REQUEST_ERROR" : "PAYMENT_CANCELLED", description);
            answer = () -> listener.onPaymentError(PAYMENT_CANCELED, response, new PaymentData(null));
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String error(String code, String description) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("description", description);
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(STANDIN_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
