/*
 * Checks SignUtils on an installed package, a package that is not installed, and a file that is
 * not an APK. In every failing case it returns the class's marker constants instead of throwing or
 * returning null.
 */
package com.baidu.android.sdk.appupdate.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {

    @Test
    public void signaturesOrTheirMarkers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.example.signed";
        signed.signatures = new Signature[] {new Signature("cafe01")};
        shadowOf(app.getPackageManager()).installPackage(signed);
        assertEquals("cafe01", SignUtils.getInstalledApkSignature(app, "com.example.signed"));
        // Asking for a package that is not installed gives EXCEPTION_INSTALLED_APK_SIG.
        assertEquals(SignUtils.EXCEPTION_INSTALLED_APK_SIG, SignUtils.getInstalledApkSignature(app, "com.example.other"));

        File notAnApk = File.createTempFile("update", ".apk");
        Files.write(notAnApk.toPath(), "text".getBytes("UTF-8"));
        // An unparsable file gives EXCEPTION_UNINSTALLED_APK_SIG through both the File and the
        // path overload.
        assertEquals(SignUtils.EXCEPTION_UNINSTALLED_APK_SIG, SignUtils.getUnInstalledApkSignature(notAnApk));
        assertEquals(SignUtils.EXCEPTION_UNINSTALLED_APK_SIG, SignUtils.getUnInstalledApkSignature(notAnApk.getPath()));
        notAnApk.delete();
    }
}
