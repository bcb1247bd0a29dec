/*
 * Holds a versioned list of keys under a data field, each key given as both hex and base64 text.
 */
package com.transsion.zepay.bean;

import java.util.List;

public class PWDInfo {

    public DataBean data;

    public static class DataBean {

        public int version;
        public List<KeysBean> keys;

        public static class KeysBean {

            public String hex;
            public String base64;
        }
    }
}
