/*
 * Callback for a token request; SDKWrapper.ticketToToken passes it the open id and token.
 */
package com.transsion.tudcui.listeners;

public interface RetrieveTokenListener {
    void onSuccess(long userId, String token);

    void onFail(int errCode, String errMsg);
}
