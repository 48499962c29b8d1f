package com.fennovan.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * On a boot broadcast, starts the upload service if a network is connected.
 * 
 */
public class UploadBootReceiver extends BroadcastReceiver {

    /**
     * Starts UploadService only if a network is already connected at boot. Errors are printed and
     * never rethrown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			if (net != null && net.isConnected())
			{
			    Intent i = new Intent(context, UploadService.class);
			    i.putExtra("source", UploadService.SOURCE_BOOT_BROADCAST);
	            context.startService(i);
			}	
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    }

}
