package com.cyvetix.imagetoword;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;

import conversionservice.ConversionService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in the job tests: permissions, other apps' activities, the cropper's screen,
 * started services, alarms, the looper.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers an activity of another app (package pkg) for the intents of the filter. */
    static void registerActivity(String pkg, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Activity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The device's document picker and gallery (GET_CONTENT, openable, any type). */
    static void registerPicker() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        registerActivity("com.android.documentsui", filter);
    }

    /** The system chooser. */
    static void registerChooser() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerActivity("com.android.intentresolver", filter);
    }

    /** An app that views any file. */
    static void registerViewer() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        registerActivity("com.example.viewer", filter);
    }

    /** Runs the cropper screen that the caller started with this intent, taps its button, hands its result back. */
    static void crop(Activity caller, Intent cropIntent) {
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        shadowOf(caller).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** The conversion-service stand-in at the address of the app's setting. */
    static ConversionService startConversionService() {
        return ConversionService.start(Uri.parse(app().getString(R.string.conversion_service_url)).getPort());
    }

    /**
     * A server in the conversion service's place (the setting's address): on each request it runs
     * the next of the actions, as the user or the device acts while the app waits on the network,
     * then answers as to an accepted upload; a download takes that answer as the result's content.
     */
    static HttpServer serviceActingOn(Runnable... actions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app().getString(R.string.conversion_service_url)).getPort()), 0);
        Iterator<Runnable> next = Arrays.asList(actions).iterator();
        byte[] answer = "<UploadFileResponse><UploadFileResult>true</UploadFileResult></UploadFileResponse>".getBytes("UTF-8");
        server.createContext("/", exchange -> {
            InputStream request = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            while (request.read(buffer) != -1) {
                // the request is read whole before the answer
            }
            try {
                if (next.hasNext()) {
                    next.next().run();
                }
            } finally {
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service that the app started, and those that they start, as the host would. */
    static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
            count++;
        }
        return count;
    }

    /** Fires every alarm that the app set (each one runs its service once). */
    static int runAlarms() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            runService(shadowOf(alarm.operation).getSavedIntent());
            count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) throws Exception {
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        runService(Robolectric.buildIntentService(type, intent).create().get(), intent);
        idle();
    }

    /** Runs the intent on this created service; what it posts to the main looper waits there. */
    static void runService(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }
}
