/*
 * Wraps an SPResultBean payload together with a response status and message.
 */
package com.transsion.zepay.bean;

public class SPConfirmResult {

    public SPResultBean data;
    public String message;
    public int status;
}
