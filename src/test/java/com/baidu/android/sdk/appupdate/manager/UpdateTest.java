/*
 * Drives the update through CIAppUpdateCenter against UpdateServer, serving files from a temporary
 * folder. setUp points the manifest meta-data at the server under the app key demo and records
 * listener and exit calls in calls. Each test writes a release with release, starts an update,
 * presses dialog buttons found by id name, and waits through waitUntil for the expected result.
 * The tests cover install, no update, server errors, an MD5 mismatch, cancel and forced exit, a
 * second update while one runs, debug logs, and update before init.
 */
package com.baidu.android.sdk.appupdate.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.baidu.android.sdk.appupdate.core.AppUpdateCenter;
import com.baidu.android.sdk.appupdate.core.AppUpdateModule;
import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateCenter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;
import com.baidu.wolf.sdk.pubinter.appupdate.OnUpdateCompleteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/** The update as an app runs it, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    /**
     * The center is shared by every module, so init in setUp reconfigures it for each test.
     */
    private final CIAppUpdateCenter center = new AppUpdateModule().getAppUpdateCenter();

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(0, releases.getRoot());
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // The server answers for the app key demo from demo.properties in the releases folder.
        meta.putString("wolf_key", "demo");
        meta.putString("sdk_appupdate_url", server.getUpdateUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CIBuilder builder = new AppUpdateModule().getBuilder(app);
        builder.setChannelKey("store");
        builder.addFilter("city", "paris");
        builder.setDialogController(() -> activity);
        // Records the exit so the forced-update test can check that it happens after the cancel.
        builder.setAppController(() -> calls.add("exit"));
        builder.setOnUpdateCompleteListener(new OnUpdateCompleteListener() {
            @Override
            public void onUpdateStart() {
                calls.add("start");
            }

            @Override
            public void onUpdateComplete(int result) {
                calls.add("complete " + result);
            }
        });
        center.init(builder.build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The installed versionCode is 0 here, so versionCode 2 is a newer release and 0 gives no
     * update. The APK bytes are plain text, since only their length and MD5 are checked.
     */
    private File release(int versionCode, boolean force) throws Exception {
        File apk = new File(releases.getRoot(), "app.apk");
        Files.write(apk.toPath(), "not really an apk".getBytes("UTF-8"));
        try (FileWriter out = new FileWriter(new File(releases.getRoot(), "demo.properties"))) {
            out.write("versionCode=" + versionCode + "\nversionName=2.0\ndescription=Faster\napk=app.apk\n"
                    + "force=" + force + "\nmatch.channel=store\nmatch.city=paris\n");
        }
        return apk;
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper with a 10 ms sleep, about 10 seconds, then
        // fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog updateDialog(boolean showToast) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        center.update(false, showToast);
        // Waits for a dialog that differs from the latest one before the call, so a dialog left
        // over from an earlier test does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private TextView view(Dialog dialog, String name) {
        return dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private void finished(int result) throws InterruptedException {
        waitUntil(() -> calls.contains("complete " + result));
        // Also checks that the center no longer counts an update as running once the listener has
        // heard the result.
        assertFalse(AppUpdateCenter.getInstance().isUpdating());
    }

    @Test
    public void updateDownloadsChecksAndStartsInstall() throws Exception {
        byte[] apk = Files.readAllBytes(release(2, false).toPath());
        Dialog dialog = updateDialog(true);
        // The title is the name-looked-up string filled with versionName.
        assertEquals("New version 2.0", view(dialog, "dialog_title").getText().toString());
        assertEquals("Faster", view(dialog, "dialog_content").getText().toString());
        view(dialog, "dialog_left_btn").performClick();
        finished(OnUpdateCompleteListener.RESULT_INSTALL_STARTED);
        File downloaded = new File(app.getFilesDir(), "download/2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloaded.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Result 2 is RESULT_INSTALL_STARTED, and start and complete are each heard once.
        assertEquals("[start, complete 2]", calls.toString());
    }

    @Test
    public void noUpdateAndErrorsToastOnlyWhenAsked() throws Exception {
        // versionCode 0 equals the installed code, so there is no update.
        release(0, false);
        center.update(true, false);
        finished(OnUpdateCompleteListener.RESULT_NO_UPDATE);
        // With showToast false, even the no-update notice is silent.
        assertEquals(0, ShadowToast.shownToastCount());
        calls.clear();
        center.update(true, true);
        finished(OnUpdateCompleteListener.RESULT_NO_UPDATE);
        assertEquals("This is the newest version", ShadowToast.getTextOfLatestToast());

        // Without the properties file, the server answers code 1 with its message, and that text
        // is toasted as is.
        new File(releases.getRoot(), "demo.properties").delete();
        center.update(false, true);
        finished(OnUpdateCompleteListener.RESULT_ERROR);
        assertEquals("unknown app key: demo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void md5MismatchDeletesTheFile() throws Exception {
        File apk = release(2, false);
        Dialog dialog = updateDialog(true);
        // The served file is changed after the check, so its length and MD5 no longer match the
        // answer and the download is rejected.
        Files.write(apk.toPath(), "tampered with after the check".getBytes("UTF-8"));
        view(dialog, "dialog_left_btn").performClick();
        finished(OnUpdateCompleteListener.RESULT_ERROR);
        assertFalse(new File(app.getFilesDir(), "download/2.0.apk").exists());
        assertEquals("The download failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterAndExitCancel() throws Exception {
        release(2, false);
        Dialog dialog = updateDialog(false);
        assertTrue(shadowOf(dialog).isCancelable());
        // The right button is Later for a normal update and Exit for a forced one.
        view(dialog, "dialog_right_btn").performClick();
        finished(OnUpdateCompleteListener.RESULT_CANCELLED);
        assertFalse(calls.contains("exit"));

        release(2, true);
        calls.clear();
        dialog = updateDialog(false);
        assertFalse(shadowOf(dialog).isCancelable());
        view(dialog, "dialog_right_btn").performClick();
        // The forced dialog cannot be cancelled, and Exit reports the cancel before the app
        // controller's exit.
        assertEquals("[start, complete 1, exit]", calls.toString());
    }

    @Test
    public void secondUpdateWhileOneRunsToastsOnce() throws Exception {
        release(2, false);
        Dialog dialog = updateDialog(true);
        // While the dialog is still up, two more calls produce a single toast in total and do not
        // disturb the running update.
        center.update(false, true);
        center.update(false, true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("An update is already running", ShadowToast.getTextOfLatestToast());
        view(dialog, "dialog_right_btn").performClick();
        finished(OnUpdateCompleteListener.RESULT_CANCELLED);
    }

    @Test
    public void debugLogsRequestAndAnswer() throws Exception {
        center.setDebug(true);
        center.update(false, false);
        finished(OnUpdateCompleteListener.RESULT_ERROR);
        center.setDebug(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppUpdate");
        // The query keeps the LinkedHashMap order, with filters last. versionName is missing
        // because it is null here, and versionCode is 0.
        assertEquals("request: " + server.getUpdateUrl() + "?appkey=demo&packageName=" + app.getPackageName()
                + "&versionCode=0&channel=store&productId=0&updateType=1&auto=false&city=paris", logs.get(0).msg);
        assertEquals("answer: {\"code\":1,\"msg\":\"unknown app key: demo\"}", logs.get(1).msg);
        ShadowLog.clear();
        calls.clear();
        center.update(false, false);
        finished(OnUpdateCompleteListener.RESULT_ERROR);
        // With debug off, nothing is logged under the tag.
        assertTrue(ShadowLog.getLogsForTag("AppUpdate").isEmpty());
    }

    @Test
    public void updateBeforeInitDoesNothing() throws Exception {
        // Clears the center's config by reflection to act as if init was never called.
        Field config = AppUpdateCenter.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(center, null);
        center.update(false, true);
        // Gives any worker thread time to run and posts to be handled before checking that no
        // listener call and no toast happened.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
