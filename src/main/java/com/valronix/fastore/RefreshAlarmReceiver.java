/*
 * Runs on each repeating refresh alarm: it initializes AppFacade with the broadcast context, then
 * asks Auth to refresh the token.
 */
package com.valronix.fastore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valronix.fastore.models.Auth;

public class RefreshAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppFacade.initialize(context);
        Auth.refreshToken(context);
    }
}
