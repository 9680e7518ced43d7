/*
 * Static helper shared by all tests in this package. It keeps, for the current Robolectric
 * application, one instance of each service class, the ids of downloads already completed, and a
 * start-id counter. Every public method first calls app(), which notices a new application by
 * identity and drops the previous test's state. run drains the recorded service starts into real
 * onStartCommand calls, until repeats run while polling a condition, and bindable registers
 * binders and then patches Robolectric's binding lookup through reflection so each component gets
 * its own binder.
 */
package com.mivorio.dev483435.app956671;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the device that Robolectric leaves out: it runs the services the app starts,
 * hands bound services' binders to the screens, tells the media player shadow a source's duration
 * and finishes the download manager's downloads. App code never does this.
 */
public final class Host {

    /**
     * The application last seen, compared by identity in app() to detect that a new test has
     * started.
     */
    private static Application application;
    /**
     * One instance per service class, so repeated starts reach the same object, as a running
     * service does on a device.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Ids of downloads already completed, so finishDownloads never copies or broadcasts the same
     * download twice.
     */
    private static final Set<Long> finishedDownloads = new HashSet<>();
    /**
     * Never reset, so every onStartCommand call gets a new, increasing start id across all tests.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Each test has a new application; the services of the last one go with it.
     */
    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            services.clear();
            finishedDownloads.clear();
            // Runs AsyncTask work inline on the thread that executes it, so it finishes within the
            // idle or run that triggers it.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // A device's shared storage is mounted; Robolectric's starts out removed.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> type) {
        Application app = app();
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    @SafeVarargs
    public static void bindable(Class<? extends Service>... types) {
        Application app = app();
        for (Class<? extends Service> type : types) {
            Service service = service(type);
            // Registers the binder returned by the service's own onBind under its component name;
            // bindByComponent must follow, because Robolectric also records it as the single
            // default binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
            bindByComponent();
        }
    }

    /**
     * Robolectric hands the last registered binder to every bindService: each component gets the
     * binder last registered for it instead, whatever the binding intent's action.
     */
    @SuppressWarnings("unchecked")
    private static void bindByComponent() {
        try {
            // Reads two private fields of ShadowInstrumentation; if either name is absent, the
            // ReflectiveOperationException surfaces as an AssertionError.
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field byIntent = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            Field last = ShadowInstrumentation.class.getDeclaredField("defaultServiceConnectionData");
            byIntent.setAccessible(true);
            last.setAccessible(true);
            Object map = byIntent.get(shadow);
            // The map is replaced only once; later calls find the wrapper already in place, and
            // putAll keeps entries that were registered by intent before it.
            if (!(map instanceof ByComponent)) {
                ByComponent components = new ByComponent();
                components.putAll((Map<Intent.FilterComparison, Object>) map);
                byIntent.set(shadow, components);
                map = components;
            }
            ((ByComponent) map).note(last.get(shadow));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Map from binding intent to connection data that falls back to the data last noted for the
     * intent's component when no exact intent entry exists.
     */
    private static final class ByComponent extends HashMap<Intent.FilterComparison, Object> {
        private final Map<ComponentName, Object> components = new HashMap<>();

        /**
         * Reads componentNameForBindService from the connection data by reflection; null means
         * nothing has been registered yet, so it is ignored.
         */
        void note(Object data) {
            if (data == null) {
                return;
            }
            try {
                Field name = data.getClass().getDeclaredField("componentNameForBindService");
                name.setAccessible(true);
                components.put((ComponentName) name.get(data), data);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            // A registration made straight through the shadow counts for its component too
            note(fallback);
            if (super.containsKey(key)) {
                return super.get(key);
            }
            // Order of lookup: an exact intent entry, then the component's last noted data, then
            // the fallback; with AudioService and AudioCacheService both registered, an
            // AudioService intent that has no exact entry gets AudioService's binder, not the
            // default, which holds the one registered last.
            return components.getOrDefault(((Intent.FilterComparison) key).getIntent().getComponent(), fallback);
        }

        @Override
        public boolean containsKey(Object key) {
            // Kept consistent with getOrDefault, so a component that has noted data counts as
            // present even without an exact intent entry.
            return super.containsKey(key)
                    || components.containsKey(((Intent.FilterComparison) key).getIntent().getComponent());
        }
    }

    /**
     * Idles the main looper and runs each started service until nothing more is started.
     */
    public static void run() {
        Application app = app();
        // The cap of 1000 rounds ends the loop if services keep starting one another; run then
        // returns without an error.
        for (int round = 0; round < 1000; round++) {
            // Idling first lets messages posted by the last service reach their handlers before
            // the next recorded start is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // Flags are 0 and the start id is new for each call, as on a device.
                service.onStartCommand(intent, 0, ++startId);
                // An IntentService only queues the intent for its own looper; idling that looper
                // runs onHandleIntent before the next round.
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs rounds of run() until the condition holds, for work on real background threads.
     */
    public static void until(BooleanSupplier condition) {
        // Fails with a timeout after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Real time must pass for work on background threads, such as network loads, so
                // the loop sleeps 20 ms between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    public static void mediaDuration(String urlOrPath, int millis) {
        // The second MediaInfo argument, a preparation delay of 0, lets prepare complete without
        // advancing time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urlOrPath), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Fetches each enqueued download to its destination, marks it successful and reports it.
     */
    public static void finishDownloads() throws Exception {
        Application app = app();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(manager).getRequestCount();
        // The scan reaches beyond the request count by the number already finished plus one, so
        // ids are found even if they do not start at zero; with 2 requests and 1 finished it tries
        // ids 0 to 4.
        for (long id = 0; id <= count + finishedDownloads.size() + 1; id++) {
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            // A missing request and an id that is already in the set are both skipped; add records
            // the id before its file is written.
            if (request == null || !finishedDownloads.add(id)) {
                continue;
            }
            Uri destination = shadowOf(request).getDestination();
            File file = new File(destination.getPath());
            file.getParentFile().mkdirs();
            // The file is fetched over a real connection from the request's URI, so that address
            // must be served while the test runs.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Status and both sizes are set so a download manager query reports the download as
            // complete at its full length.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(request).setTotalSize(file.length());
            shadowOf(request).setBytesSoFar(file.length());
            // The completion broadcast carries the id, as the platform's download manager sends
            // it.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Runs any services that receivers of the broadcast have started.
        run();
    }
}
