/*
 * Holds a response with an outer status and message, plus a nested data block with an order id and
 * web URL.
 */
package com.transsion.zepay.bean;

public class MiraBexResult {

    public DataBean data;
    public String message;
    public int status;

    public static class DataBean {

        public int status;
        public String message;
        public long orderId;
        public String webUrl;
    }
}
