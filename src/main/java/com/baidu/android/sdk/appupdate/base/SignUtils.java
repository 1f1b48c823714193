/*
 * Reads the first signing certificate of an APK as a character string. For a file that is not
 * installed, it uses reflection on the hidden android.content.pm.PackageParser. The two file
 * overloads target different constructor and parsePackage signatures of that class. For an
 * installed package, it asks PackageManager instead. On failure the methods do not throw; they
 * return one of the public constant strings, so callers must compare results against those
 * constants.
 */
package com.baidu.android.sdk.appupdate.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SignUtils {
    /**
     * Returned by getInstalledApkSignature both on an exception and when no installed package has
     * the requested name.
     */
    public static final String EXCEPTION_INSTALLED_APK_SIG = "Get Installed APK Sig Exception";
    public static final String EXCEPTION_UNINSTALLED_APK_SIG = "Get Uninstalled APK Sig Exception";
    private static String pathPackageParser = "android.content.pm.PackageParser";

    /**
     * Uses the PackageParser(String) constructor and parsePackage(File, String, DisplayMetrics,
     * int). It returns "" when parsing yields null and EXCEPTION_UNINSTALLED_APK_SIG on any
     * exception.
     */
    public static String getUnInstalledApkSignature(String filePath) {

        String s;
        try {
            Class<?> pkgParserCls = Class.forName(pathPackageParser);
            Class<?>[] typeArgs = new Class[1];
            typeArgs[0] = String.class;

            Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
            Object[] valueArgs = new Object[1];
            valueArgs[0] = filePath;
            Object pkgParser = pkgParserCt.newInstance(valueArgs);

            // Default display metrics are passed only because that parsePackage signature requires
            // them.
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            typeArgs = new Class[4];
            typeArgs[0] = File.class;
            typeArgs[1] = String.class;
            typeArgs[2] = DisplayMetrics.class;
            typeArgs[3] = Integer.TYPE;

            // getDeclaredMethod finds only methods declared on PackageParser itself, and the
            // lookup fails with an exception when that exact signature is absent.
            Method pkgParserParsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage",
                    typeArgs);

            valueArgs = new Object[4];
            valueArgs[0] = new File(filePath);
            valueArgs[1] = filePath;
            valueArgs[2] = metrics;
            valueArgs[3] = PackageManager.GET_SIGNATURES;
            Object pkgParserPkg = pkgParserParsePackageMtd.invoke(pkgParser, valueArgs);
            // A null parse result gives an empty string, which callers can tell apart from the
            // exception constant.
            if (pkgParserPkg == null) {
                Log.d("Signature Verification", "Parsed package is null. Could be caused by "
                        + "greedyporter: a duplicated PackageParser existed");
                s = "";
            } else {
                typeArgs = new Class[2];
                typeArgs[0] = pkgParserPkg.getClass();
                typeArgs[1] = Integer.TYPE;
                // collectCertificates fills mSignatures on the parsed package, so it must run
                // before the field is read.
                Method pkgParserCollectCertificatesMtd = pkgParserCls.getDeclaredMethod(
                        "collectCertificates", typeArgs);

                valueArgs = new Object[2];
                valueArgs[0] = pkgParserPkg;
                valueArgs[1] = PackageManager.GET_SIGNATURES;
                pkgParserCollectCertificatesMtd.invoke(pkgParser, valueArgs);

                Field packageInfoFld = pkgParserPkg.getClass().getDeclaredField("mSignatures");
                Signature[] info = (Signature[]) packageInfoFld.get(pkgParserPkg);

                // Only the first signature is used; an empty or null array throws and ends up as
                // the exception constant.
                s = info[0].toCharsString();
            }
        } catch (Exception e) {
            s = EXCEPTION_UNINSTALLED_APK_SIG;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Uses the no-argument constructor and parsePackage(File, int). A null parse result has no
     * check here, so it fails at getClass() and returns the exception constant instead of "".
     */
    public static String getUnInstalledApkSignature(File file) {

        String s;
        try {
            Class<?> pkgParserCls = Class.forName(pathPackageParser);
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor();
            Object pkgParser = pkgParserCt.newInstance();

            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = File.class;
            typeArgs[1] = Integer.TYPE;
            Method pkgParserParsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage",
                    typeArgs);
            Object[] valueArgs = new Object[2];
            valueArgs[0] = file;
            valueArgs[1] = PackageManager.GET_SIGNATURES;
            Object pkgParserPkg = pkgParserParsePackageMtd.invoke(pkgParser, valueArgs);

            typeArgs = new Class[2];
            typeArgs[0] = pkgParserPkg.getClass();
            typeArgs[1] = Integer.TYPE;
            Method pkgParserCollectCertificatesMtd = pkgParserCls.getDeclaredMethod(
                    "collectCertificates", typeArgs);

            valueArgs = new Object[2];
            valueArgs[0] = pkgParserPkg;
            valueArgs[1] = PackageManager.GET_SIGNATURES;
            pkgParserCollectCertificatesMtd.invoke(pkgParser, valueArgs);

            Field packageInfoFld = pkgParserPkg.getClass().getDeclaredField("mSignatures");
            Signature[] info = (Signature[]) packageInfoFld.get(pkgParserPkg);

            s = info[0].toCharsString();
        } catch (Exception e) {
            s = EXCEPTION_UNINSTALLED_APK_SIG;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Scans every installed package, with signatures requested, until the name matches, then
     * returns that package's first signature as a string.
     */
    public static String getInstalledApkSignature(Context context, String packageName) {

        try {
            List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(
                    PackageManager.GET_SIGNATURES);
            for (Iterator<PackageInfo> iter = apps.iterator(); iter.hasNext();) {
                PackageInfo packageinfo = iter.next();
                // A null packageName matches nothing, so the loop ends and the method returns
                // EXCEPTION_INSTALLED_APK_SIG.
                if (packageinfo.packageName.equals(packageName)) {
                    return packageinfo.signatures[0].toCharsString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EXCEPTION_INSTALLED_APK_SIG;
    }
}
