/*
 * Contract for account events: login with user data, logout, a completed payment and a payment
 * request by order id.
 */
package main;

import java.util.Map;

public interface AccountEventListener {
    public void onLogin(Map<String, Object> userInfo);

    public void onLogout();

    public void onPayment(String goodsId, String cpOrderId, String goodsPrice, String currency);

    public void onPaymentRequest(String orderId);
}
