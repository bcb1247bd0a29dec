/*
 * Single callback that delivers a font list and an Exception together.
 */
package com.transsion.fantasyfont.cloudfont;

import java.util.List;

public interface FontListCallback {

    void onResult(List<CloudFontFile> fonts, Exception exception);
}
