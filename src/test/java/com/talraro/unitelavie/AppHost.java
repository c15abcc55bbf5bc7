/*
 * Plays the Android system around an app under Robolectric so that tests can drive it as a user
 * would. The constructor prepares the device (network, storage with a documents provider, a
 * file-sharing provider and an accelerometer) and records the host in OPEN for closeAll. After
 * launch, each interaction runs inside host(), which arms the exit trap, performs the action and
 * then calls step. step repeats until nothing changes: it runs started services, starts in-app
 * activities or records outside intents, destroys finishing activities and hands their results
 * back, and resumes the top activity. run advances the main looper in 100 ms slices paced against
 * wall-clock time.
 */
package com.talraro.unitelavie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: it starts the launcher activity, runs each service the app
 * starts, follows the activities it starts and hands their results back, advances the clock as
 * time passes and reads what the screen shows. Its device has room in its storage, the storage as
 * a documents provider (the system's folder picker), a share sheet, another app that shares its
 * files, a notification shade, a touchscreen, keys and an accelerometer with auto-rotate on.
 */
public class AppHost {

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApplication = shadowOf(mApplication);
    /**
     * The back stack, bottom first: the last element is the activity on screen.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * One controller per service component, so a repeated start reuses the created service.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Grows with every start across all services, so each startCommand gets a new id.
     */
    private int mStartId;
    /**
     * Intents for other packages, oldest first; pick removes the picker entry it answers.
     */
    private final List<Intent> mOutside = new ArrayList<>();
    /** Each activity started for a result, with the activity that started it. */
    private final Map<Activity, Activity> mResultTo = new HashMap<>();
    /**
     * Authority of the storage documents provider that storage registers and pick builds tree URIs
     * with.
     */
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    /**
     * Toasts already printed, so print lists only those shown since its previous call.
     */
    private int mToastsPrinted;

    /**
     * Action of the intent recorded when the app asks for runtime permissions; the answer reuses
     * it.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Set when the app exits during hosted work; runSteps then stops early, and launch clears it.
     */
    private boolean mExited;
    /**
     * Static because the security manager is process-wide, and volatile because app threads may
     * call exit. While it is false, an exit proceeds.
     */
    private static volatile boolean sHosting;

    /**
     * Every host constructed; closeAll ends them all and is the only thing that clears this list.
     */
    private static final List<AppHost> OPEN = new ArrayList<>();

    /**
     * Only prepares the device: nothing of the app runs until launch or start.
     */
    public AppHost() {
        network();
        storage();
        Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);
        // an accelerometer, with the system's auto-rotate on
        shadowOf(mApplication.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.System.putInt(mApplication.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The trap is installed once per JVM, because trapExit returns when an ExitTrap is already
        // set.
        trapExit();
        OPEN.add(this);
    }

    /** Closes every app a test started, so that the next test starts with none running. */
    public static void closeAll() {
        // Each close runs inside host(), so an exit during teardown is caught as well.
        for (AppHost host : OPEN) {
            host.close();
        }
        OPEN.clear();
    }

    /** The app ends its process with System.exit: the host sees it instead of dying with it. */
    @SuppressWarnings("removal")
    private static void trapExit() {
        if (System.getSecurityManager() instanceof ExitTrap) {
            return;
        }
        System.setSecurityManager(new ExitTrap());
    }

    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Every other permission check passes, so the manager restricts nothing but exit.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing aborts System.exit and unwinds to host(); outside hosted work the exit goes
            // ahead and ends the JVM.
            if (sHosting) {
                throw new ExitException(status);
            }
        }
    }

    /**
     * Extends SecurityException because checkExit may only throw that type; host() catches it by
     * this subclass.
     */
    private static final class ExitException extends SecurityException {
        ExitException(int status) {
            super("the app exited with " + status);
        }
    }

    /** True once the app has ended its process. */
    public boolean exited() {
        return mExited;
    }

    /**
     * The device's network as the app sees it: a validated Wi-Fi network. Its addresses are those
     * of the interface named by -Dlan.interface (the LAN that stubs/lan.sh makes); without it the
     * network has no address and the app searches for no PC.
     */
    private void network() {
        // The default network gets a fresh capability set with internet, validated and Wi-Fi
        // transport, and the Wi-Fi connection info as its transport info.
        ConnectivityManager connectivity = mApplication.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(mApplication.getSystemService(WifiManager.class).getConnectionInfo());
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        String name = System.getProperty("lan.interface");
        // Without the property only capabilities are set and no link properties, so the network
        // has no addresses.
        if (name == null) {
            return;
        }
        try {
            // For an unknown interface name getByName returns null and the address loop fails with
            // a NullPointerException; only a SocketException is wrapped below.
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName(name);
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                // Each address keeps its prefix length: a /24 interface address becomes a
                // LinkAddress with prefix 24.
                properties.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
            }
            shadowOf(connectivity).setLinkProperties(network, properties);
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's storage: it has room (the app checks before it takes files), and it is a
     * documents provider, as Android has it.
     */
    private void storage() {
        // The arguments are total, free and available blocks: one million blocks, half of them
        // free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = EXTERNAL_STORAGE;
        provider.packageName = "com.android.externalstorage";
        provider.name = "com.android.externalstorage.ExternalStorageProvider";
        provider.exported = true;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        // The provider and an intent filter for PROVIDER_INTERFACE together make a query for
        // documents providers find it.
        shadowOf(mApplication.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(mApplication.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /**
     * Starts the activity the manifest names as the launcher: the app opened from the launcher, a
     * second time on the same device once it was closed or has exited.
     */
    public Activity launch() {
        // Clearing the flag lets runSteps advance again after a previous exit.
        mExited = false;
        // Resolves the manifest's main launcher activity as an explicit component, which start
        // needs.
        Intent intent = mApplication.getPackageManager()
                .getLaunchIntentForPackage(mApplication.getPackageName());
        return start(intent);
    }

    /**
     * Starts the activity the intent names. A singleTask activity that already runs gets the intent
     * through onNewIntent instead, with the activities above it finished, as Android does.
     */
    public Activity start(Intent intent) {
        try {
            // The intent must name a component, and its class must be loadable here; an intent
            // without a component throws NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> running = runningSingleTask(intent, type);
            if (running != null) {
                // Walks down from the top, finishing and destroying every activity above the
                // running one, and stops on reaching it; runningSingleTask only returns
                // controllers in this list.
                for (int i = mActivities.size() - 1; mActivities.get(i) != running; i--) {
                    ActivityController<? extends Activity> above = mActivities.remove(i);
                    above.get().finish();
                    // An activity that is already destroyed is only removed from the stack.
                    if (!above.get().isDestroyed()) {
                        above.pause().stop().destroy();
                    }
                }
                running.newIntent(intent);
                return running.get();
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent);
            // The previous top is paused and stopped as the new activity covers it; a finishing
            // one is left for step to destroy.
            if (!mActivities.isEmpty()) {
                ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
                if (!top.get().isFinishing()) {
                    top.pause().stop();
                }
            }
            mActivities.add(controller);
            // setup runs create, start, postCreate, resume and visible, so the activity is on
            // screen when start returns.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> runningSingleTask(Intent intent, Class<? extends Activity> type) {
        try {
            // Only activities the manifest declares singleTask are reused; a component the package
            // manager does not know counts as a normal start.
            if (mApplication.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // The first instance of the exact class that is not finishing, searched from the bottom,
        // is the one reused.
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get().getClass() == type && !controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    /** The intents the app started for other apps (a viewer, a browser, a picker), oldest first. */
    public List<Intent> outside() {
        // Returns the live list, so callers see later additions, and whatever they remove is gone
        // for pick too.
        return mOutside;
    }

    /**
     * The system's share sheet: the user picks this app for what another app shares, and the
     * activity of the app that accepts it starts; null when none does.
     */
    public Activity share(Intent intent) {
        // The first matching activity is used, as if the user picked it.
        List<ResolveInfo> apps = mApplication.getPackageManager().queryIntentActivities(intent, 0);
        if (apps.isEmpty()) {
            return null;
        }
        // setClassName with the application context names a class in this app's package, and read
        // access to the shared URI is granted as a share sheet would.
        intent.setClassName(mApplication, apps.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(intent);
    }

    /**
     * The system's folder picker, opened by the app, as the user picks the folder with the
     * document id of the device's storage ("primary:Documents"); false when no picker is open.
     */
    public boolean pick(String documentId) {
        // The loop returns right after removing the picker, so iteration never continues over the
        // changed list.
        for (Intent picker : mOutside) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
                mOutside.remove(picker);
                // Builds the tree URI a real picker returns for that document id under the storage
                // authority.
                Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE, documentId));
                host(() -> {
                    // The result goes to whatever activity is on top, with the picker intent as
                    // the request.
                    shadowOf(current()).receiveResult(picker, Activity.RESULT_OK, picked);
                    step();
                });
                return true;
            }
        }
        return false;
    }

    /** Lets the given time pass in steps, doing the host's part after each step. */
    public void run(Duration duration) {
        host(() -> runSteps(duration));
    }

    /** Lets time pass until the condition holds; false when the timeout came first. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, Duration timeout) {
        // Checks every 100 ms; a 20 s timeout allows up to 200 checks plus a last one after the
        // loop.
        for (long waited = 0; waited < timeout.toMillis(); waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    private void runSteps(Duration duration) {
        // Whole 100 ms slices: 300 ms gives 3 steps, and anything under 200 ms gives 1.
        long steps = Math.max(1, duration.toMillis() / 100);
        long start = System.nanoTime();
        for (long i = 0; i < steps && !mExited; i++) {
            step();
            // Advances the main looper's clock by 100 ms and runs what falls due in it.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            draw();
            // The clock goes as fast as real time: the app's threads and its peers keep up.
            long ahead = start + (i + 1) * 100_000_000L - System.nanoTime();
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead / 1_000_000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops advancing.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // A final step handles whatever the last slice started.
        step();
    }

    /** Runs the host's work; an exit of the app ends its services and activities. */
    private void host(Runnable work) {
        // Arms the trap so that an exit throws only while host work runs.
        sHosting = true;
        try {
            work.run();
        } catch (ExitException e) {
            System.out.println("[host] " + e.getMessage());
            mExited = true;
            stopServices();
            mActivities.clear();
        } finally {
            sHosting = false;
        }
    }

    /**
     * Repeats until a whole pass changes nothing, since each action can queue more: a new activity
     * may start a service, and a finished one may hand back a result that starts another.
     */
    private void step() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Running posted work first lets it queue services and activities for this pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = mShadowApplication.getNextStartedService()) != null) {
                runService(service);
                changed = true;
            }
            stopServices();
            Intent activity;
            while ((activity = mShadowApplication.getNextStartedActivity()) != null) {
                // The for-result record is consumed only when it belongs to this very intent,
                // compared by identity.
                boolean forResult = requestCode(activity) >= 0;
                // Only explicit intents for this package start inside the host; the others are
                // answered as permissions or kept in mOutside.
                if (activity.getComponent() != null
                        && mApplication.getPackageName().equals(activity.getComponent().getPackageName())) {
                    Activity caller = current();
                    Activity started = start(activity);
                    // The caller is the activity on top before the start, so the result returns to
                    // it later.
                    if (forResult && caller != null) {
                        mResultTo.put(started, caller);
                    }
                    changed = true;
                } else if (PERMISSIONS.equals(activity.getAction())) {
                    // Permission answers are delivered at once and do not by themselves make the
                    // pass repeat.
                    answerPermissions(activity);
                } else {
                    System.out.println("[host] outside intent: " + activity);
                    mOutside.add(activity);
                }
            }
            // Walks from the top down, so removals do not shift the indices still to visit.
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = mActivities.get(i);
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    mActivities.remove(i);
                    // The result is handed back after destroy, using the result code and intent
                    // the shadow recorded.
                    handResult(controller.get());
                    changed = true;
                }
            }
            ActivityController<? extends Activity> top = top();
            // A top activity left in CREATED, as start leaves a covered one, is restarted and
            // resumed once it is uncovered; only LifecycleOwner activities can report their state.
            if (top != null && top.get() instanceof LifecycleOwner && ((LifecycleOwner) top.get())
                    .getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                top.restart().start().resume();
                changed = true;
            }
        }
    }

    /** The request code the intent was started with, as the system recorded the start; or -1. */
    private int requestCode(Intent intent) {
        // Robolectric keeps for-result starts in their own queue. Peeking leaves another start's
        // record in place when it is not for this intent.
        ShadowActivity.IntentForResult start = mShadowApplication.peekNextStartedActivityForResult();
        if (start == null || start.intent != intent) {
            return -1;
        }
        mShadowApplication.getNextStartedActivityForResult();
        return start.requestCode;
    }

    /** A finished activity's result goes to the activity that started it for one, as Android does. */
    private void handResult(Activity finished) {
        Activity caller = mResultTo.remove(finished);
        // The mapping is removed either way, and a caller destroyed meanwhile gets nothing.
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    /** The system's permission prompt, answered as a user who allows all. */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        mShadowApplication.grantPermissions(names);
        // A zeroed int array reports every permission as granted, since PERMISSION_GRANTED is 0.
        int[] results = new int[names.length];
        Intent answer = new Intent(PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(current()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private void stopServices() {
        Intent service;
        // Only services the app asked to stop are destroyed, and the running list is rebuilt after
        // each one.
        while ((service = mShadowApplication.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mServices.remove(service.getComponent());
            // A stop for a service the host never created is dropped.
            if (controller != null) {
                controller.destroy();
                running();
            }
        }
    }

    private void runService(Intent intent) {
        try {
            // Starting a running service again reuses its controller and only delivers another
            // onStartCommand.
            ServiceController<? extends Service> controller = mServices.get(intent.getComponent());
            if (controller == null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // onCreate runs once here, before the first startCommand.
                controller = Robolectric.buildService(type, intent).create();
                mServices.put(intent.getComponent(), controller);
                running();
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells ActivityManager which services run, as the system would. */
    private void running() {
        // Rebuilt in full from mServices, so ActivityManager reports exactly the services whose
        // controllers are kept.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : mServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf(mApplication.getSystemService(ActivityManager.class)).setServices(infos);
    }

    private ActivityController<? extends Activity> top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /**
     * The service is looked up by the component built from its class, so this returns null until
     * the app has started it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller =
                mServices.get(new ComponentName(mApplication, type));
        return controller == null ? null : (T) controller.get();
    }

    /**
     * The windows the user sees over the current activity, the topmost first: popups over
     * dialogs over the activity's own window.
     */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity activity = current();
        if (activity == null) {
            return roots;
        }
        // Keeps each shown window whose context unwraps to the current activity or that is the
        // activity's decor view.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context context = window.getContext();
            // Dialogs and popups carry wrapped contexts, so base contexts are peeled off until the
            // activity or a non-wrapper is reached.
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if ((context == activity || window == activity.getWindow().getDecorView()) && window.isShown()) {
                // Inserting at 0 reverses the window manager's order to newest first. The stable
                // sort below puts higher window types first and keeps newest first within a type:
                // a panel (1000) comes above a dialog (2), which comes above the activity (1).
                roots.add(0, window);
            }
        }
        roots.sort(Comparator.comparingInt(window -> -((WindowManager.LayoutParams) window.getLayoutParams()).type));
        return roots;
    }

    /** The visible texts of the screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    /** The visible texts of one window, in layout order. */
    public static List<String> texts(View window) {
        List<String> texts = new ArrayList<>();
        collect(window, texts);
        return texts;
    }

    /**
     * Hidden views and their whole subtrees are skipped, and empty texts are left out. Parents
     * come before children in depth-first order, and buttons count because they are TextViews.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Ends the app as a user does from the recent tasks: the service's onTaskRemoved (which
     * releases the app's sockets), then the services and activities go.
     */
    public void close() {
        // onTaskRemoved runs on every service before any is destroyed; then activities go from the
        // top down, skipping those already destroyed.
        host(() -> {
            for (ServiceController<? extends Service> controller : mServices.values()) {
                controller.get().onTaskRemoved(null);
            }
            for (ServiceController<? extends Service> controller : mServices.values()) {
                controller.destroy();
            }
            mServices.clear();
            running();
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                Activity activity = mActivities.get(i).get();
                if (!activity.isDestroyed()) {
                    activity.finish();
                    mActivities.get(i).pause().stop().destroy();
                }
            }
            mActivities.clear();
            // A last idle runs work posted during teardown.
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /** The first visible view showing the text, or with the id named as "#name"; or null. */
    public View find(String text) {
        // Windows are searched topmost first, so a dialog's view wins over one with the same text
        // beneath it.
        for (View root : roots()) {
            View view = find(root, text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The views of the notification posted under the id, as the notification shade shows them; null
     * when none is posted.
     */
    public View notification(int id) {
        Notification notification = shadowOf(mApplication.getSystemService(NotificationManager.class))
                .getNotification(id);
        return notification == null ? null : views(notification);
    }

    private View views(Notification notification) {
        // The expanded layout is used when the notification has one; with neither layout set,
        // apply throws a NullPointerException.
        RemoteViews views = notification.bigContentView != null ? notification.bigContentView
                : notification.contentView;
        // Inflates the remote views into real views, so that their click handlers can be
        // performed.
        return views.apply(mApplication, new FrameLayout(mApplication));
    }

    /** Taps the button with the id name in the notification posted under the id, as the shade does. */
    public boolean tapNotification(int id, String idName) {
        return tapIn(notification(id), idName);
    }

    /** Taps the button with the id name in the first posted notification that shows it. */
    public boolean tapNotification(String idName) {
        for (Notification notification : shadowOf(mApplication.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            if (tapIn(views(notification), idName)) {
                return true;
            }
        }
        return false;
    }

    private boolean tapIn(View views, String idName) {
        View button = views == null ? null
                : views.findViewById(mApplication.getResources().getIdentifier(idName, "id", mApplication.getPackageName()));
        // A missing or hidden button counts as absent, and then nothing is clicked.
        if (button == null || button.getVisibility() != View.VISIBLE) {
            return false;
        }
        host(() -> {
            button.performClick();
            step();
        });
        return true;
    }

    /**
     * A finger on the touchscreen at the point of the topmost window: down, a move of a pixel to
     * the right and down, and up there, dispatched through the window; false when none shows.
     */
    public boolean touch(float x, float y) {
        // Events go only to the root of the topmost window, as the screen delivers them.
        List<View> roots = roots();
        if (roots.isEmpty()) {
            return false;
        }
        host(() -> {
            long down = SystemClock.uptimeMillis();
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int i = 0; i < actions.length; i++) {
                // moved is 0 for down and 1 for move and up: a touch at (100, 200) gives down
                // there, then move and up at (101, 201), 10 ms apart.
                float moved = Math.min(i, 1);
                MotionEvent event = touchscreen(down, down + 10L * i, actions[i], MotionEvent.TOOL_TYPE_FINGER, 1,
                        x + moved, y + moved);
                roots.get(0).dispatchTouchEvent(event);
                // Each event is recycled after dispatch, returning it to MotionEvent's pool.
                event.recycle();
            }
            step();
        });
        return true;
    }

    /** A touchscreen event with one pointer of the tool per x,y pair, as the screen reports it. */
    public static MotionEvent touchscreen(long downTime, long eventTime, int action, int toolType, float pressure,
            float... xy) {
        // Values are read as x then y pairs, and an odd trailing value is ignored: five values
        // give two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = pressure;
        }
        // The remaining arguments are meta state 0, button state 0, precision 1 by 1, device id 0,
        // edge flags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Presses and releases the key (a KeyEvent code) in the topmost window; false when none shows. */
    public boolean key(int code) {
        List<View> roots = roots();
        if (roots.isEmpty()) {
            return false;
        }
        host(() -> {
            long time = SystemClock.uptimeMillis();
            // Down and up are 10 ms apart with no repeat; sending them to the root lets a dialog
            // or the activity handle the key, back included.
            roots.get(0).dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
            roots.get(0).dispatchKeyEvent(new KeyEvent(time, time + 10, KeyEvent.ACTION_UP, code, 0));
            step();
        });
        return true;
    }

    /**
     * Scrolls the screen's list by half its height at a time, as swipes do, until the view showing
     * the text (or with the id "#name") shows; false when the list ends first.
     */
    public boolean scroll(String text) {
        // The loop ends when the text shows or nothing can scroll further, and each pass moves the
        // first scrollable view found.
        while (find(text) == null) {
            View list = scrollable();
            if (list == null) {
                return false;
            }
            host(() -> {
                // A list scrolls its items with scrollListBy, and any other view moves its content
                // with scrollBy; a 600 px list moves 300 px per pass.
                if (list instanceof AbsListView) {
                    ((AbsListView) list).scrollListBy(list.getHeight() / 2);
                } else {
                    list.scrollBy(0, list.getHeight() / 2);
                }
                step();
            });
        }
        return true;
    }

    /** The first shown view of the screen, topmost window first, that can scroll further down; or null. */
    private View scrollable() {
        for (View root : roots()) {
            View view = scrollable(root);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View scrollable(View view) {
        if (!view.isShown()) {
            return null;
        }
        // canScrollVertically(1) means more content below; depth first, an outer view wins over
        // the ones nested in it.
        if (view.canScrollVertically(1)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The accelerometer reads the device turned that many degrees clockwise from upright. */
    public void turn(int degrees) {
        SensorManager sensors = mApplication.getSystemService(SensorManager.class);
        // Gravity is split between x and y by the angle: 0 degrees gives about (0, 9.81, 0) and 90
        // degrees about (-9.81, 0, 0).
        double angle = Math.toRadians(degrees);
        float[] gravity = {(float) (-SensorManager.GRAVITY_EARTH * Math.sin(angle)),
                (float) (SensorManager.GRAVITY_EARTH * Math.cos(angle)), 0};
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        host(() -> {
            // Registered listeners get the event, then step lets any rotation it causes take
            // effect.
            shadowOf(sensors).sendSensorEventToListeners(event);
            step();
        });
    }

    /** Types the text into the view with the given id name, as the keyboard would. */
    public void type(String idName, String text) {
        // The field is found before the host work, so a missing id throws outside host().
        TextView field = field(idName);
        host(() -> {
            field.setText(text);
            step();
        });
    }

    /** The text field with the id name (the app's, else Android's) in the topmost window with it. */
    public TextView field(String idName) {
        Activity activity = current();
        // Requires a current activity. An id name unknown to the app falls back to Android's own
        // ids.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        id = id != 0 ? id : activity.getResources().getIdentifier(idName, "id", "android");
        // Windows are searched topmost first, and a view with the id that is not a TextView is
        // passed over.
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                return (TextView) view;
            }
        }
        throw new IllegalArgumentException("no text field " + idName);
    }

    /**
     * Clicks the first visible view showing the given text, or with the id named as "#name", in a
     * dialog before the activity.
     */
    public boolean tap(String text) {
        return click(text, false, true);
    }

    /** Long-presses the view that tap would click. */
    public boolean longTap(String text) {
        return click(text, true, true);
    }

    /** Clicks as tap does, but leaves what the click starts for the caller to look at. */
    public boolean press(String text) {
        return click(text, false, false);
    }

    private boolean click(String text, boolean isLong, boolean hosted) {
        View view = find(text);
        if (view == null) {
            return false;
        }
        // Climbs from the matched view to the nearest ancestor that takes the click, such as a
        // clickable row around a label. It stops below an AdapterView so that list rows are
        // clicked as items.
        while (!(isLong ? view.isLongClickable() : view.isClickable())
                && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        View target = view;
        host(() -> {
            if (target.getParent() instanceof AdapterView && !isLong) {
                // a list takes a tap as an item click
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            } else if (isLong) {
                // Long presses, even on list rows, go to the view itself.
                target.performLongClick();
            } else {
                target.performClick();
            }
            // press skips step, so anything the click started waits in the queues for the caller.
            if (hosted) {
                step();
            }
        });
        return true;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // "#name" matches only views with ids of the app's package, whose top byte is 0x7f, by
        // their resource entry name.
        if (text.startsWith("#") && view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && text.substring(1).equals(view.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        // contentEquals compares the whole text, so a partial label does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen, as the system does each frame: scrolls and drawer slides go on. */
    private Bitmap draw() {
        Activity activity = current();
        if (activity == null || activity.isDestroyed()) {
            return null;
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, at least 1 by 1 before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        // Windows are drawn bottom first, so the topmost one covers the rest.
        for (int i = roots.size() - 1; i >= 0; i--) {
            roots.get(i).draw(canvas);
        }
        return bitmap;
    }

    /** Prints the screen: the activity, its title, its visible texts; saves it as a PNG. */
    public void print(File png) throws IOException {
        Activity activity = current();
        System.out.println("== screen: " + (activity == null ? "(none)" : activity.getClass().getSimpleName()));
        for (String text : texts()) {
            System.out.println("   " + text.replace("\n", " / "));
        }
        List<Toast> toasts = mShadowApplication.getShownToasts();
        for (; mToastsPrinted < toasts.size(); mToastsPrinted++) {
            // The toast's text is read from its shadow's field by reflection.
            System.out.println("   toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToastsPrinted)), "text"));
        }
        Bitmap bitmap = draw();
        if (bitmap == null) {
            return;
        }
        // The path needs a parent directory, which is created when missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (saved " + png + ")");
    }

    /** A file of another app, as the content:// URI with a name and a size that it shares. */
    public static Uri otherAppFile(File file) {
        // The URI's path is the file's absolute path, which the provider turns back into the file.
        return new Uri.Builder().scheme("content").authority(OtherAppFiles.AUTHORITY).path(file.getAbsolutePath()).build();
    }

    /** Another app that shares its files as content:// URIs with a name and a size, as file managers do. */
    public static class OtherAppFiles extends ContentProvider {
        static final String AUTHORITY = "com.example.otherapp.files";

        @Override
        public boolean onCreate() {
            return true;
        }

        private static File file(Uri uri) {
            return new File(uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets one row with the name and byte size, whatever projection is asked;
            // a missing file reports size 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only serves files, so every write throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
