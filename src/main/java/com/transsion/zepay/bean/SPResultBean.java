/*
 * Holds one order's result: both order ids, the payment result code, amount, currency, pay time
 * and message.
 */
package com.transsion.zepay.bean;

public class SPResultBean {

    public String cpOrderId;
    public long orderId;
    public int paymentResult;
    public double amount;
    public String currency;
    public long payTime;
    public String message;
}
