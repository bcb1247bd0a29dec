/*
 * Stand-in for com.os.account.client.OsAccountLoader (the phone maker's OS account client): no
 * OS account service exists here, so there is no OS session to end.
 */
package com.os.account.client;

import android.content.Context;
import android.util.Log;

public class OsAccountLoader {
    public OsAccountLoader(Context context) {
    }

    public void signOut() {
        Log.i("OsAccountLoader", "no OS account service: nothing to sign out");
    }
}
