/*
 * Sets up app-wide services at process start and watches activity lifecycles to warn when the app
 * leaves the foreground with uploads still pending. onCreate configures the image loader, icon
 * fonts and Intercom, and on Android M and later schedules UploadService as a periodic job. It
 * also starts TransferService and creates the notification channel that notifyPendingUpload posts
 * to. A count of started activities detects when the last one stops; for a logged-in user, pending
 * notes are then counted through NoteStore, and a notification is posted if any remain. Below M,
 * each activity stop instead sets a repeating alarm to AlarmBroadcastReceiver.
 */
package com.fennovan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.fennovan.http.UploadService;
import com.fennovan.receivers.AlarmBroadcastReceiver;
import com.fennovan.storage.NoteStore;

import io.intercom.android.sdk.Intercom;

public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {


    public static final String TAG = "NVApplication";
    FragmentManager fragmentManager;
    private NotificationManagerCompat notificationManager;
    /**
     * Activities started but not yet stopped; 0 means none is visible.
     */
    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;

    /**
     * Used as both the channel id and the channel's visible name.
     */
    public static final String UPLOAD_PENDING_CHANNEL = "pendingUpload";


    @Override
    public void onCreate() {
        super.onCreate();

        initImageLoader(getApplicationContext());
        Iconify.with(new FontAwesomeModule());
        Intercom.initialize(this,
                "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");


        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName serviceName = new ComponentName(this, UploadService.class);
            JobInfo jobInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Job id 1 is fixed, so scheduling on each process start replaces the earlier job
                // instead of adding one. From O the job repeats every 900000 ms (15 minutes, the
                // platform minimum) and may run within the last 10 minutes of each period; the
                // older form uses the default flex.
                jobInfo = new JobInfo.Builder(1, serviceName)
                        .setPeriodic(15 * 60 * 1000, 10 * 60 * 1000)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
            } else {
                jobInfo = new JobInfo.Builder(1, serviceName)
                        .setPeriodic(15 * 60 * 1000)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
            }


            // A missing scheduler yields 0, which equals RESULT_FAILURE, so the failure line is
            // logged.
            int jobResult = jobScheduler != null ? jobScheduler.schedule(jobInfo) : 0;

            if (jobResult == JobScheduler.RESULT_SUCCESS)
                Log.i("JobSchedular", "onCreate: JobScheduled ok");
            else
                Log.i("JobSchedular", "onCreate: jobSchedule failed!");
        }

        try{

            // If the platform refuses the start, for example a background service start, the error
            // is logged instead of breaking onCreate.
            getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));
        }catch(Exception e){
            Log.e(TAG, "onCreate: "+ e.getMessage());
        }

        // Must be set before any notification is posted, since notifyPendingUpload uses it.
        notificationManager = NotificationManagerCompat.from(this);
        createPendingUploadNotification();
    }

    private void createPendingUploadNotification() {
        // Channels exist only from O, which is also the only level where onActivityStopped posts
        // the notification; recreating a channel with an existing id keeps the user's settings for
        // it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            CharSequence name = NVApplication.UPLOAD_PENDING_CHANNEL;
            String description = "We have pending notes";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NVApplication.UPLOAD_PENDING_CHANNEL,name,importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager!=null)
                notificationManager.createNotificationChannel(channel);
        }

    }

    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 is 3 on the 1 to 10 scale, which keeps image loading below normal
        // threads.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        // Cache file name ignores the query string; user data files are keyed by their last path segment
        config.diskCacheFileNameGenerator(new FileNameGenerator() {

            @Override
            public String generate(String imageUri) {

                if(imageUri == null)
                    return null;

                if(imageUri.indexOf('?')>0)
                    return String.valueOf(imageUri.substring(0, imageUri.indexOf('?')).hashCode());
                else if(imageUri.contains("data/users"))
                    return String.valueOf(imageUri.substring(imageUri.lastIndexOf('/') + 1).hashCode());
                else
                    return String.valueOf(imageUri.hashCode());
            }
        });
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.FIFO);

        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement on stop; starting activity B from A counts 1, 2, then 1 once A
        // stops, so the count reaches 0 only when nothing is visible.
        activityReferences++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed: ");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop caused by rotation or another configuration change is not treated as leaving the
        // app, since the activity is recreated at once.
        boolean isChangingConfigurations = activity.isChangingConfigurations();
        isActivityChangingConfigurations = isChangingConfigurations;
        activityReferences--;
        // Continues only when the last visible activity stops for real and a subscriber is logged
        // in.
        if(activityReferences ==0 && !isChangingConfigurations && NVContext.userinfo!=null && NVContext.userinfo.subscriberid != null){
            String subscriberId = NVContext.userinfo.subscriberid;
            // Project id 0 is passed when no project is selected or its id is not positive.
            int selected_project_id = 0;
            if (NVContext.selected != null && NVContext.selected.id > 0)
                selected_project_id = NVContext.selected.id;
            int pendingItems = NoteStore.instance().getPendingItems(subscriberId, selected_project_id).size();
            if(pendingItems>0){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    notifyPendingUpload("Your Notes and Photos have NOT uploaded completely","Open FennoVan Notes! app to complete the upload process. Tap here to open the app.");

            }
        }
        // This block runs on every activity stop below M, not only when the app is hidden. The
        // same broadcast PendingIntent is reused, so each call replaces the previous alarm: it
        // fires now and then every 300000 ms (5 minutes).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            if(alarmManager != null) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 5 , pendingIntent);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void notifyPendingUpload(String notificationMessageTitle, String notificationMessage){

        Bitmap large_icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);


        // Tapping the notification opens ProjectDetailActivity.
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

        // A null title or text falls back to placeholder words, but the expanded style still gets
        // the raw message; the notification is dismissed once tapped.
        Notification notification = new NotificationCompat.Builder(this,UPLOAD_PENDING_CHANNEL)
                .setSmallIcon(R.drawable.ic_pending_notification)
                .setContentTitle(notificationMessageTitle != null? notificationMessageTitle : "Title Message")
                .setContentText(notificationMessage != null? notificationMessage: "Message")
                .setLargeIcon(large_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 1 means a later warning replaces an earlier unread one instead of stacking.
        notificationManager.notify(1,notification);
    }


}
