/*
 * Tests the module's builder and center. build fills in a default APK directory and creates it,
 * takes the app key from the manifest, stores update type 3 as 1 but keeps 2, and merges filters
 * with later values winning. The center is one shared object, and its APK path is built from the
 * version name.
 */
package com.baidu.android.sdk.appupdate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.baidu.android.sdk.appupdate.bean.AppUpdateInfo;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppUpdateModule module = new AppUpdateModule();

    @Test
    public void builderFillsDefaults() {
        Bundle meta = new Bundle();
        meta.putString("wolf_key", "from-manifest");
        // Puts meta-data into the shadow package so the builder can read wolf_key from the
        // manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        CIBuilder builder = module.getBuilder(app);
        builder.setUpdateType(3);
        builder.addFilter("city", "paris");
        builder.addFilter("lang", "fr");
        builder.addFilterSet(Collections.singletonMap("city", "rome"));
        AppUpdateConfiguration config = (AppUpdateConfiguration) builder.build();
        assertEquals(app.getFilesDir() + "/download/", config.apkFileDir);
        // build also creates the directory.
        assertTrue(new File(config.apkFileDir).isDirectory());
        assertEquals("from-manifest", config.appKey);
        assertEquals(1, config.updateCheckType);
        // Copying into a TreeMap gives a fixed key order for the comparison.
        assertEquals("{city=rome, lang=fr}", new TreeMap<>(config.filterMap).toString());

        // A fresh builder keeps explicitly set values.
        builder = module.getBuilder(app);
        builder.setAppKey("own");
        builder.setUpdateType(2);
        config = (AppUpdateConfiguration) builder.build();
        assertEquals("own", config.appKey);
        assertEquals(2, config.updateCheckType);
    }

    @Test
    public void centerIsOneAndItsApkPathTakesTheVersionName() {
        // Two modules return the same center.
        assertSame(module.getAppUpdateCenter(), new AppUpdateModule().getAppUpdateCenter());
        CIBuilder builder = module.getBuilder(app);
        builder.setApkFilePath(app.getCacheDir() + "/apks/");
        module.getAppUpdateCenter().init(builder.build());
        AppUpdateInfo info = new AppUpdateInfo();
        info.versionInfo.versionName = "beta/2.1";
        // versionName beta/2.1 becomes the file 2.1.apk under the configured directory; the part
        // before the slash is dropped.
        assertEquals(new File(app.getCacheDir(), "apks/2.1.apk"), AppUpdateCenter.getInstance().getUpdateApk(info));
    }
}
