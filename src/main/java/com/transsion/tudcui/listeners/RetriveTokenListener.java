package com.transsion.tudcui.listeners;

public interface RetriveTokenListener {
    void onSuccess(long userId, String token);

    void onFail(int errCode, String errMsg);
}
