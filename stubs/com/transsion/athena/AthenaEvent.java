/*
 * Stand-in for com.transsion.athena.AthenaEvent (the maker's analytics SDK): an event with its
 * times and extras, which submit() writes to the Android log under the tag "Athena".
 */
package com.transsion.athena;

import android.os.Bundle;
import android.util.Log;

public class AthenaEvent {
    private final String name;
    private final int tid;
    private final Bundle data = new Bundle();

    public AthenaEvent(String name, int tid) {
        this.name = name;
        this.tid = tid;
    }

    public AthenaEvent withTimes(long start, long end, long duration, Bundle extras) {
        data.putLong("start_time", start);
        data.putLong("end_time", end);
        data.putLong("duration", duration);
        return withExtras(extras);
    }

    public AthenaEvent withExtras(Bundle extras) {
        if (extras != null) {
            data.putAll(extras);
        }
        return this;
    }

    public AthenaEvent withData(Bundle extras, Bundle page) {
        return withExtras(extras).withExtras(page);
    }

    public AthenaEvent withPageData(Bundle extras, Bundle page) {
        return withData(extras, page);
    }

    public void submit() {
        StringBuilder line = new StringBuilder(name).append(" tid=").append(tid);
        for (String key : data.keySet()) {
            line.append(' ').append(key).append('=').append(data.get(key));
        }
        Log.i("Athena", line.toString());
    }
}
