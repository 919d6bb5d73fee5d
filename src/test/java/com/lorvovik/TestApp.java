/*
 * Makes the Robolectric application look like a configured Firebase app. onCreate puts the Play
 * services version meta-data, the measurement receiver and both measurement services into the
 * package manager, answers binds to the measurement service, grants the network permissions and
 * turns on verbose FA logging. getResources supplies the google_app_id string. The verbose FA log
 * is where the tests' event helper finds each logged event.
 */
package com.lorvovik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.gms.measurement.AppMeasurementReceiver;
import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The test app, set up as a configured Firebase app, whose SDK logs each event it takes. */
public class TestApp extends Application {
    private static final int GOOGLE_APP_ID = 0x7f010002;
    private Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowPackageManager pm = shadowOf(getPackageManager());
        ApplicationInfo appInfo = pm.getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        // The meta-data Bundle is new, so it holds only the version entry added next.
        appInfo.metaData = new Bundle();
        appInfo.metaData.putInt("com.google.android.gms.version", 12451000);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = getPackageName();
        receiver.name = AppMeasurementReceiver.class.getName();
        pm.addOrUpdateReceiver(receiver);
        for (Class<?> service : new Class<?>[] {AppMeasurementService.class, AppMeasurementJobService.class}) {
            ServiceInfo info = new ServiceInfo();
            info.packageName = getPackageName();
            info.name = service.getName();
            pm.addOrUpdateService(info);
        }
        // Any bindService call for AppMeasurementService gets the binder of a service that
        // Robolectric creates here, bound with the START action intent.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AppMeasurementService.class),
                Robolectric.setupService(AppMeasurementService.class).onBind(new Intent("com.google.android.gms.measurement.START")));
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowLog.setLoggable("FA", Log.VERBOSE);
    }

    // Answers the google_app_id string resource.
    @Override
    public Resources getResources() {
        // The wrapper is built once and then reused, so every caller gets the same Resources.
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String defPackage) {
                    // Only the name google_app_id maps to GOOGLE_APP_ID; every other name here,
                    // and every other id in getString, falls through to the base resources.
                    return name.equals("google_app_id") ? GOOGLE_APP_ID : super.getIdentifier(name, type, defPackage);
                }

                @Override
                public String getString(int id) {
                    return id == GOOGLE_APP_ID ? "1:123456789012:android:0123456789abcdef" : super.getString(id);
                }
            };
        }
        return resources;
    }
}
