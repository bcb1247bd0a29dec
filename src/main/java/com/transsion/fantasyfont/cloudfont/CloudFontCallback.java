package com.transsion.fantasyfont.cloudfont;

import java.util.List;

/**
 * Callback interface for fonts loaded or request exception.
 */
public interface CloudFontCallback {
    /**
     * Callback when fonts loaded.
     *
     * @param fontList loaded CloudFontFiles.
     */
    void onFontsLoaded(List<CloudFontFile> fontList);
    /**
     * Callback when purchased fonts loaded.
     *
     * @param fontList loaded CloudFontFiles.
     */
    void onPurchasedFontsLoaded(List<CloudFontFile> fontList);
    /**
     * Callback when an exception happen.
     *
     * @param e exception.
     */
    void onException(Exception e);

    void onErrorCode(int code);
}
