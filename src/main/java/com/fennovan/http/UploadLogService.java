/*
 * Uploads the app's log files to S3. Each start command lists the plain files in the log4j folder
 * of external storage and, if there are any, sends an S3InfoRequest. Its finished copies each log
 * to the storage root under a time-stamped name and hands the copy to a TransferUtility upload. If
 * the info request fails with an error, a connectivity receiver is registered that restarts the
 * service on a usable network. A bound client can set a listener or cancel the current upload
 * through the binder endpoint.
 */
package com.fennovan.http;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.fennovan.NVContext;
import com.fennovan.remote.UploadCallback;
import com.fennovan.remote.UploadListener;
import com.fennovan.storage.DataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UploadLogService extends Service {
	/** Defines the data source used to start the upload. */
	public static final String SOURCE = "source";
	/** The upload was started after detecting a WiFi broadcast. */
	public static final int SOURCE_WIFI_BROADCAST = 1; 
	/** The upload was started via a boot finished broadcast. */
	public static final int SOURCE_BOOT_BROADCAST = 2; 
	/** The upload was started after a note has been created or edited */
	public static final int SOURCE_NOTE_EDIT = 3; 

	/**
	 * Set only after a failed info request, so onDestroy unregisters only a receiver that was
	 * registered.
	 */
	private NetworkBroadcastReceiver mWifiReceiver;
	UploadListener mListener;
	MultipartRequest mCurrentUpload;

	/**
	 * Rebuilt for every log file in finished, so it ends up holding the one made for the last
	 * file.
	 */
	TransferUtility transferUtility;

	@Override
	public IBinder onBind(Intent intent) {
		return mEndpoint;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Start uploading
		List<File> logFiles = getLogFiles();
		if (logFiles.size() > 0) {
			s3InfoRequest(logFiles);
		}
		// START_STICKY asks the system to recreate the service if it is killed. Since the original
		// logs are kept, each start uploads all of them again.
		return START_STICKY;
	}
	private List<File> getLogFiles ()
	{
		List<File> logFiles = new ArrayList<>();
		String dirPathStr = Environment.getExternalStorageDirectory() + "/log4j";
		File dirPath = new File(dirPathStr);
		// listFiles returns null when the folder is missing or unreadable, and that case yields an
		// empty list. Subfolders are skipped, not searched.
		File files[] = dirPath.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					continue;
				}
				logFiles.add(file);
			}
		}
		return logFiles;
	}
	/**
	 * Binder endpoint through which clients set a listener or stop the current upload.
	 */
	private final UploadCallback.Stub mEndpoint = new UploadCallback.Stub(){

		@Override
		public void setListener(UploadListener listener) throws RemoteException {
			mListener = listener;
		}
		@Override
		public void removeListener(UploadListener listener) throws RemoteException {
			mListener = null;
		}

		@Override
		public void stopUpload(long uploadId) throws RemoteException {
			// uploadId is not used; whatever mCurrentUpload holds, if anything, is cancelled.
			if (mCurrentUpload != null)
				mCurrentUpload.cancel();
		}
	};
	void s3InfoRequest(final List<File> logs)
	{
		new S3InfoRequest(DataStore.getData(NVContext.USERID), DataStore.getData(NVContext.USERNAME), 
				DataStore.getData(NVContext.PASSWORD), null)
		{
			public void canceling(Throwable e)
			{
				// Only a failure carrying an exception arms the network receiver, so the upload is
				// retried when connectivity returns.
				if (e != null) {
					registerForNetworkBroadcast();
				}
			}
			public void finished(int status, String accessKey, String secretKey, 
					String bucketName, String notePath, String message)
			{
				// Neither status nor message is checked. Each file is tried with whatever keys
				// arrived, and an exception for one file is logged while the loop moves on to the
				// next.
				try {
					Log.d(TAG, "finished: ");
					for (File logFile : logs) {
						try {
							BasicAWSCredentials creds = new BasicAWSCredentials(accessKey, secretKey);
							// Each file gets its own client and TransferUtility, built from the
							// returned keys in the US East 1 region.
							AmazonS3Client s3 = new AmazonS3Client(creds, Region.getRegion(Regions.US_EAST_1));
							TransferNetworkLossHandler.getInstance(getApplicationContext());
							transferUtility = TransferUtility.builder()
									.context(getApplicationContext())
									.awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
									.s3Client(s3)
									.build();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH", Locale.getDefault());
							dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));


							Calendar cal = Calendar.getInstance();
							String timeStr = dateFormat.format(cal.getTime());
							String fileName = logFile.getName();
							String ext = "txt";
							// A trailing digit in the log name is kept as a suffix, with a stamp
							// of yyyyMMdd-HH in GMT. For example, app.log gives
							// <stamp>_notes_android.txt and app.log.3 gives
							// <stamp>_notes_android.txt.3.
							if (Character.isDigit(fileName.charAt(fileName.length()-1))) {
								ext += "." + fileName.charAt(fileName.length() - 1);
							}
							String newFileName = timeStr + "_notes_android." + ext;
							String storageRoot =  Environment.getExternalStorageDirectory() + "/";

							// The copy is written to the storage root under the new name. If the
							// copy fails, the per-file catch takes it and that file is skipped.
							final File renamedFile = copyFile(logFile, storageRoot + newFileName);
							// The copy is deleted once its transfer has ended; the originals in
							// log4j are kept.
							transferUtility.upload(NVContext.LOGS_BUCKET, "customers/" + DataStore.getData(NVContext.USERID) + "/" + newFileName, renamedFile)
									.setTransferListener(new TransferListener() {
										public void onStateChanged(int id, TransferState state) {
											// Only COMPLETED and FAILED remove the copy; any other
											// state leaves it in place.
											if (state.equals(TransferState.COMPLETED) || state.equals(TransferState.FAILED))
												renamedFile.delete();
										}
										public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
										}
										public void onError(int id, Exception ex) {
										}
									});
						} catch (Exception e) {
							Log.e(TAG, "finished: exception transferUtility.upload: " + e.getMessage());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	/**
	 * Copies src to dst in 1 KB blocks, replacing any file already at dst, and returns the new
	 * File. Both streams are closed even when a read or write throws.
	 */
	private File copyFile(File src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		File resultFile = new File(dst);
		try {
			OutputStream out = new FileOutputStream(resultFile);
			try {
				// Transfer bytes from src to dst
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return (resultFile);
	}


	@Override
	public void onDestroy() {
		// The null check matters because unregisterReceiver throws for a receiver that was never
		// registered.
		if (mWifiReceiver != null)
			unregisterReceiver(mWifiReceiver);
		super.onDestroy();
	}

	void registerForNetworkBroadcast()
	{
		// At most one receiver is registered, however many failures occur; it is unregistered in
		// onDestroy.
		if (mWifiReceiver != null)
			return;
		//Listen for broadcasts that let us know if there is an active network connection.
		mWifiReceiver = new UploadLogService.NetworkBroadcastReceiver();
		registerReceiver(mWifiReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Restarts this service once a suitable network connection is available.
	 */
	private class NetworkBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo net = cm.getActiveNetworkInfo();
				// Wi-Fi always triggers a restart, but mobile data does so only when the network
				// setting is "1"; both paths pass SOURCE_WIFI_BROADCAST. Any exception is printed
				// and not rethrown.
				if (net.getType() == ConnectivityManager.TYPE_WIFI &&
						net.isConnected()){
					//Start uploading
					Intent startUploadIntent = new Intent(UploadLogService.this, UploadLogService.class);
					startUploadIntent.putExtra(UploadLogService.SOURCE, UploadLogService.SOURCE_WIFI_BROADCAST);
					context.startService(startUploadIntent);
				} else if (net.getType() == ConnectivityManager.TYPE_MOBILE && net.isConnected() &&
						NVContext.networkSetting().equals("1")) {
					// On the data plan, upload only when the network setting allows it
					Intent startUploadIntent = new Intent(UploadLogService.this, UploadLogService.class);
					startUploadIntent.putExtra(UploadLogService.SOURCE, UploadLogService.SOURCE_WIFI_BROADCAST);
					context.startService(startUploadIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
