/*
 * Maps a download record to a one-character status string: "5" for any file whose name contains
 * the default font's name, otherwise one code per state, with "0" for errors and any unlisted
 * state.
 */
package com.transsion.fantasyfont.fonts.downloadstatus;

import com.transsion.fantasyfont.fonts.download.DownloadInfo;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;

public class DownloadStateCode {

    public static String toStatusCode(DownloadInfo downloadInfo){
        // This name check runs before the state switch, so a default-font file reports "5" even
        // while it is downloading or has failed.
        if(downloadInfo.getFileName().contains(DefaultFontHelper.getDefaultFontName())){
            return "5";
        }
        switch (downloadInfo.getState()){
            case STARTED:
                return "2";
            case STOPPED:
                return "3";
            case FINISHED:
                return "1";
            case ERROR:
                return "0";

        }

        return "0";
    }


}
