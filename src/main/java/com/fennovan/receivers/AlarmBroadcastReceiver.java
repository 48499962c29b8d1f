package com.fennovan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennovan.http.UploadService;

/**
 * Fired by the repeating alarm NVApplication sets before API 23 (where no upload job is
 * scheduled); lets UploadService take the next queued item.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // No extras: the service goes straight to its queue.
            context.startService(new Intent(context, UploadService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
