package com.transsion.fantasyfont.fonts.download;

/**
 * The state of one download, stored in the database as value() (DownloadStateConverter).
 * WAITING and STARTED are the states below FINISHED that a restart resets to WAITING.
 */
public enum DownloadState {
    WAITING(0), STARTED(1), FINISHED(2), STOPPED(3), ERROR(4);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static DownloadState fromValue(int value) {
        for (DownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return WAITING;
    }
}
