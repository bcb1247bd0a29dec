/*
 * Stand-in for the sign-in SDK's IUserSt, which the app's UserSt implements: a service ticket for
 * the account signed in on this device.
 */
package com.telnovel.tudcsdk.login.model;

import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;

public interface IUserSt {
    void getUserSt(Object userData, TudcInnerListener.TudcGetUserStListener listener);
}
