package tools.kart.callernameannouncer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CallService extends Service {
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
