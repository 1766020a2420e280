// Stand-in for the cloud-messaging listener service of play-services-gcm, which is not served here
// (and whose push host no machine here has): a message is delivered by starting the service with
// an intent whose "from" extra names the sender and whose other extras are the message data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Handled off the main thread, so that a handler may do blocking work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null)
                    onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for every message, on a background thread. */
    public void onMessageReceived(String from, Bundle data) {
    }
}
