/*
 * Keeps the auth token fresh. A sticky service sets a repeating RTC alarm whose broadcast reaches
 * RefreshAlarmReceiver, and it also refreshes on UnauthorizedEvent from the Otto bus. The same
 * request code and receiver intent are used in setAlarm and removeAlarm so that cancel matches the
 * scheduled PendingIntent. The static instance, set in onCreate and cleared in onDestroy, lets
 * startMe skip starting it again while it runs.
 */
package com.valronix.fastore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.valronix.fastore.events.UnauthorizedEvent;
import com.valronix.fastore.models.Auth;

import java.util.Date;

/** Service for refreshing token. */
public class RefreshService extends Service {

    private static final String TAG = "RefreshService";
    /**
     * 3000000 ms is 50 minutes between token refreshes.
     */
    private static final long REPEATING_INTERVAL = 3000000;
    /**
     * Request code shared by setAlarm and removeAlarm; a different code would leave the alarm
     * uncancelled.
     */
    private static final int ALARM_PI_NUMBER = 10001;

    private AlarmManager alarmManager;

    public static RefreshService instance;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppFacade.initialize(this);
        // Exceptions from bus registration are ignored, so the start command still goes on to set
        // the alarm.
        try{
            AppFacade.getInstance().getBus().register(this);
        }
        catch (Exception ex){
        }
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Only a logged-in user gets the alarm; setAlarm also refreshes the token immediately.
        if(AppFacade.getInstance().isLoggedIn()) setAlarm();
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        removeAlarm();
        AppFacade.getInstance().getBus().unregister(this);
    }

    private void removeAlarm() {
        Intent intent = new Intent(this, RefreshAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ALARM_PI_NUMBER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public void setAlarm() {
        Auth.refreshToken(this);
        Intent intent = new Intent(this, RefreshAlarmReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                ALARM_PI_NUMBER,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC does not wake the device. The first alarm fires one interval from now, then every
        // interval, and FLAG_UPDATE_CURRENT keeps one PendingIntent for repeated calls.
        alarmManager.setRepeating(AlarmManager.RTC,
                new Date().getTime() + REPEATING_INTERVAL, REPEATING_INTERVAL, pendingIntent);
    }

    public static void startMe(Context context) {
        // Starts the service only if no instance is running in this process.
        if(instance == null) {
            Intent intent = new Intent(context, RefreshService.class);
            context.startService(intent);
        }
    }

    @Subscribe
    public void on(UnauthorizedEvent event) {
        Log.d(TAG, "event " + event);
        Auth.refreshToken(this);
    }
}
