/*
 * Public fields name the JSON keys: code, msg and purchase.
 */
package com.renbezo.billing.model;

// 购买结果，以JSON发给Unity
public class BillingCallBackMsg {
    public String msg;
    public int code;
    public String purchase;
}
