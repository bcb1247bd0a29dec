/*
 * Groups four public string fields: Tips, Reg, phoneCode and Hint.
 */
package com.transsion.zepay.bean;

public class RegBean {
    public String Tips;
    public String Reg;
    public String phoneCode;
    public String Hint;
}
