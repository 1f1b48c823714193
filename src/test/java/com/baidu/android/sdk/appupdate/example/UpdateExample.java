/*
 * Runs the whole update the way an app would. The test writes an APK and a properties file named
 * after the app key, starts UpdateServer on them, and puts its URL and the key into the manifest
 * meta-data. HostActivity configures the module in onCreate and calls update. The test then idles
 * the main looper until the dialog appears, presses the Update button, waits for onUpdateComplete,
 * and prints the downloaded file, its MD5 and the install intent.
 */
package com.baidu.android.sdk.appupdate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.android.sdk.appupdate.core.AppUpdateModule;
import com.baidu.android.sdk.appupdate.core.DialogStyleProviderAdapter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateCenter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;
import com.baidu.wolf.sdk.pubinter.appupdate.IDialogController;
import com.baidu.wolf.sdk.pubinter.appupdate.OnUpdateCompleteListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import updateserver.UpdateServer;

/**
 * The library's example, on Robolectric: an app's Activity asks the stand-in update server for a
 * newer build and a person presses "Update". mvn -q test -Dtest=UpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    private static final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static because Robolectric creates the activity, which sets the flag while the test method
     * reads it. Both run on the main thread.
     */
    private static boolean done;

    public static class HostActivity extends Activity implements IDialogController, OnUpdateCompleteListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppUpdateModule module = new AppUpdateModule();
            CIBuilder builder = module.getBuilder(this);
            // Channel and city match the match.channel and match.city entries in the release
            // properties.
            builder.setChannelKey("store");
            builder.addFilter("city", "paris");
            builder.setDialogStyleProvider(new DialogStyleProviderAdapter() {
                @Override
                public int getTitleStyle() {
                    return android.R.style.TextAppearance_Large;
                }
            });
            // The activity itself hosts the dialog.
            builder.setDialogController(this);
            builder.setOnUpdateCompleteListener(this);
            CIAppUpdateCenter center = module.getAppUpdateCenter();
            center.init(builder.build());
            // auto false and showToast true, so failures and the no-update notice appear as
            // toasts.
            center.update(false, true);
        }

        @Override
        public Activity getDialogActivity() {
            return this;
        }

        @Override
        public void onUpdateStart() {
            System.out.println("listener: onUpdateStart()");
        }

        @Override
        public void onUpdateComplete(int result) {
            System.out.println("listener: onUpdateComplete(" + result + ")");
            done = true;
        }
    }

    @Test
    public void updateTheApp() throws Exception {
        File releases = Files.createTempDirectory("releases").toFile();
        Files.write(new File(releases, "app-2.0.apk").toPath(), "the APK of version 2.0".getBytes("UTF-8"));
        // The file name example-key matches the wolf_key meta-data, and the apk entry names the
        // file the server sends.
        Files.write(new File(releases, "example-key.properties").toPath(), ("versionCode=2\nversionName=2.0\n"
                + "description=Faster start\napk=app-2.0.apk\nmatch.channel=store\nmatch.city=paris\n").getBytes("UTF-8"));
        UpdateServer server = new UpdateServer(0, releases);
        Bundle meta = new Bundle(); // the <meta-data> of the app's manifest
        meta.putString("wolf_key", "example-key");
        meta.putString("sdk_appupdate_url", server.getUpdateUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        Robolectric.buildActivity(HostActivity.class).setup();
        // The check runs on a worker thread and posts its result to the main looper, so the looper
        // is idled every 10 ms, for up to about 10 seconds, until the dialog shows.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == null; i++) {
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog title: " + view(dialog, "dialog_title").getText());
        System.out.println("dialog message: " + view(dialog, "dialog_content").getText());
        // The left button is the Update button and starts the download.
        view(dialog, "dialog_left_btn").performClick();
        for (int i = 0; i < 1000 && !done; i++) {
            idle();
        }
        // Robolectric records the install intent instead of starting it, and the intent's data
        // points at the downloaded file.
        Intent install = shadowOf(app).getNextStartedActivity();
        File apk = new File(install.getData().getPath());
        // The MD5 is computed again from the file to show that what was kept matches what the
        // server sent.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()));
        System.out.printf("downloaded: %s, %d bytes, md5 %032x%n", apk, apk.length(), new BigInteger(1, md5));
        System.out.println("install intent: " + install.getAction() + " " + install.getData() + " " + install.getType());
        server.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives the worker threads time to make progress between idles.
        Thread.sleep(10);
    }

    private static TextView view(Dialog dialog, String name) {
        return dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }
}
