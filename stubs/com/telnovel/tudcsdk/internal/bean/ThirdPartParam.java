/*
 * Stand-in for com.telnovel.tudcsdk.internal.bean.ThirdPartParam (the sign-in SDK): what a
 * Google (2), Facebook (1) or Twitter (3) authorization handed back.
 */
package com.telnovel.tudcsdk.internal.bean;

import java.io.Serializable;

public class ThirdPartParam implements Serializable {
    public int type;
    public String gmail;
    public String open_id;
    public String token;
    public String token_secret;
    public String api_key;
    public String api_secret;
}
