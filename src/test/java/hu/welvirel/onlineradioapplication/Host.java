package hu.welvirel.onlineradioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;

/** The phone's part for the start command and the tests: stub server, launcher start, service binding. */
public final class Host {
    public static StubServer server;
    public static BackgroundAudioService_ service;

    private Host() {
    }

    /** Starts the stub server once and points the app's server settings at it. */
    public static StubServer server() {
        if (server == null) {
            server = StubServer.start();
        }
        System.setProperty("radio.server", server.baseUrl());
        System.setProperty("radio.record.server", server.baseUrl());
        return server;
    }

    /** As Android does: BackgroundAudioService_ is created when first bound and its binder handed on. */
    public static void bindServicesOnDemand() {
        service = null;
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, BackgroundAudioService_.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, new Binder() {
            IBinder real;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (real == null) {
                    Intent intent = new Intent("android.media.browse.MediaBrowserService").setComponent(name);
                    service = Robolectric.buildService(BackgroundAudioService_.class, intent).create().get();
                    real = service.onBind(intent);
                }
                return real.queryLocalInterface(descriptor);
            }
        });
    }

    /** The app's process ends, as on the phone: its playback service stops. */
    public static void endProcess() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /** As a new app process on the phone: no singleton of the app or the stand-ins survives from a run before. */
    public static void freshProcess() throws Exception {
        endProcess();
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (String dir : new String[]{"hu/welvirel/onlineradioapplication", "com/google/firebase", "com/google/android/gms/cast"}) {
            Path root = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(root.resolve(dir))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType().isAssignableFrom(type)) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
            }
        }
        MainActivity.DESTROY_APP = false;
        // The billing's eager, final instance outlives the loop above; a new process knows no activity yet.
        ReflectionHelpers.setField(MyGoogleBilling.getInstance(), "myActivity", null);
    }

    /** Starts the app through the manifest's launcher intent and returns the main screen once it shows. */
    public static MainActivity_ launch(Intent extras) throws Exception {
        return launch(extras, false);
    }

    /**
     * As launch; a subscriber's paid status (the billing stand-in answers unpaid) is written by this
     * test code after the splash's billing check, the way MyGoogleBilling.storeSubscriptionInfo does.
     */
    public static MainActivity_ launch(Intent extras, boolean subscriber) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        return start(launcher, subscriber);
    }

    /** As a new app process started by the intent (the launcher's, or an alarm's) on the phone. */
    public static MainActivity_ start(Intent launcher, boolean subscriber) throws Exception {
        server();
        freshProcess();
        bindServicesOnDemand();
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> splashClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
        if (subscriber) {
            Files.write(new File(app.getFilesDir(), ".gblstatv2").toPath(), ("1|" + System.currentTimeMillis()).getBytes());
        }
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next[0]).setup().get();
        idle(1500);
        return main;
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run for about ms of app time. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
