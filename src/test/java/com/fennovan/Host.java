package com.fennovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.fennovan.host.AndroidKeyStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, done as a device would do it: installs the keystore
 * stand-in, launches each activity and starts each service that the app asks for, hands results
 * back, and runs the main looper while the app's worker threads talk to the stubs.
 */
public final class Host {
    /** Intents that no screen of the app handles (browser, maps, players, capture, other apps): a device app would. */
    public static final List<Intent> outside = new ArrayList<>();
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private static final Map<ActivityController<?>, Intent> requests = new HashMap<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** A fresh process: the keystore is there, and the app's statics from an earlier run are gone. */
    public static void boot() {
        AndroidKeyStoreStandIn.install();
        stack.clear();
        requests.clear();
        services.clear();
        outside.clear();
        // the earlier run's HTTP and S3 transfer threads end, and what they posted is delivered, before its statics go
        com.fennovan.http.HttpManager http = ReflectionHelpers.getStaticField(com.fennovan.http.HttpManager.class, "_singleton");
        Thread[] workers = http == null ? null : ReflectionHelpers.getField(http, "_workers");
        if (workers != null)
            http.killAll();
        try {
            for (Thread w : workers == null ? new Thread[0] : workers)
                w.join(10000);
            ReflectionHelpers.callStaticMethod(Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferThreadPool"), "closeThreadPool");
        } catch (InterruptedException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 10; i++)
            try {
                shadowOf(Looper.getMainLooper()).idle();
                break;
            } catch (RuntimeException late) {
                // the earlier run's own fault, after its end
            }
        ReflectionHelpers.setStaticField(com.fennovan.http.HttpManager.class, "_singleton", null);
        for (String f : new String[]{"context", "data", "selected", "viewing", "userinfo", "projects", "noteList"})
            ReflectionHelpers.setStaticField(NVContext.class, f, null);
        ReflectionHelpers.setStaticField(com.fennovan.storage.NoteStore.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.fennovan.storage.NoteViewStore.class, "mInstance", null);
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(com.fennovan.network.DataService.class, "instance", null);
        // the AWS SDK's transfer records and listeners belong to the process too
        try {
            Class<?> updater = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater");
            ((Map<?, ?>) ReflectionHelpers.getStaticField(updater, "LISTENERS")).clear();
            ReflectionHelpers.setStaticField(updater, "transferStatusUpdater", null);
            ReflectionHelpers.setStaticField(updater, "dbUtil", null);
            ReflectionHelpers.setStaticField(Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher, or any screen from its intent, and runs until it settles. */
    public static Activity start(Class<? extends Activity> cls) {
        launch(new Intent(RuntimeEnvironment.getApplication(), cls));
        return follow();
    }

    public static Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    /** Runs the main looper and launches what the app started until nothing is left to do. */
    public static Activity follow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean again = true;
        while (again) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            Intent i;
            while ((i = app.getNextStartedService()) != null) {
                startService(i);
                again = true;
            }
            if ((i = app.getNextStartedActivity()) != null) {
                launch(i);
                again = true;
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                finishTop();
                again = true;
            }
            for (Class<?> cls : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(cls).get()).isStoppedBySelf())
                    services.remove(cls).destroy();
        }
        return current();
    }

    /** Runs the app until the condition holds; false when it does not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            follow();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A user logs in from the app's start (or the login screen shown); returns the home screen once shown. */
    public static WelcomeActivity logIn(String user, String password) {
        if (!(current() instanceof LoginActivity))
            start(SplashActivity.class);
        LoginActivity login = waitForScreen(LoginActivity.class, 10000);
        ((android.widget.EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return waitForScreen(WelcomeActivity.class, 15000);
    }

    /** From the home screen, clicks the card of the project with this name; returns the project screen. */
    public static ProjectDetailActivity openProject(String name) {
        androidx.recyclerview.widget.RecyclerView list = current().findViewById(R.id.projectsRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View card = list.getChildAt(i);
            android.widget.TextView tv = card.findViewById(R.id.tvProjectName);
            if (tv != null && name.contentEquals(tv.getText())) {
                card.findViewById(R.id.card_view).performClick();
                break;
            }
        }
        return waitForScreen(ProjectDetailActivity.class, 10000);
    }

    /** A device app that handled one of the intents in {@link #outside} answers the screen that asked. */
    public static void answer(Intent request, int resultCode, Intent data) {
        outside.remove(request);
        shadowOf(current()).receiveResult(request, resultCode, data);
        follow();
    }

    /** The user leaves the app: the screen on top is paused and stopped. */
    public static void toBackground() {
        stack.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back to the app: the screen on top is restarted and resumed. */
    public static void toForeground() {
        stack.peek().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen of the given class is shown. */
    public static <T extends Activity> T waitForScreen(Class<T> cls, long millis) {
        waitFor(() -> cls.isInstance(current()), millis);
        return cls.isInstance(current()) ? cls.cast(current()) : null;
    }

    private static void launch(Intent intent) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> parent = stack.peek();
        Intent request = null;
        if (parent != null) {
            ShadowActivity.IntentForResult r = shadowOf(parent.get()).peekNextStartedActivityForResult();
            if (r != null && r.intent.filterEquals(intent)) {
                shadowOf(parent.get()).getNextStartedActivityForResult();
                request = r.intent;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty())
                    stack.pop().pause().stop().destroy();
                parent = null;
            } else {
                parent.pause();
            }
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("[host] shows " + cls.getSimpleName());
        if (parent != null && !parent.get().isFinishing())
            parent.stop();
        else if (parent != null)
            stack.remove(parent.stop().destroy());
        stack.push(c);
        if (request != null)
            requests.put(c, request);
    }

    private static void finishTop() {
        ActivityController<? extends Activity> c = stack.pop();
        Activity child = c.get();
        c.pause().stop().destroy();
        ActivityController<? extends Activity> parent = stack.peek();
        if (parent == null)
            return;
        Intent request = requests.remove(c);
        if (request != null)
            shadowOf(parent.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.restart().resume();
        System.out.println("[host] back to " + parent.get().getClass().getSimpleName());
    }

    private static void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }
}
