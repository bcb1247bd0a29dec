package com.transsion.fantasyfont.fonts.callback;

/**
 * Implementers receive one of two notices, onSuccess2 or onFailure2.
 */
public interface LoadListener {
    void onSuccess2();

    void onFailure2();
}
