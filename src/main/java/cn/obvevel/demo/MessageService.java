package cn.obvevel.demo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/** Message service; its preferences hold the signed-in account and the badge count. */
public final class MessageService extends Service {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jst-message-service", Context.MODE_PRIVATE);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
