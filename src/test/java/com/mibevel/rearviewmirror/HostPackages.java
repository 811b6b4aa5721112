package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * The host's part: the phone's package manager reads an APK file (its manifest's package and version, and the
 * certificates that signed it), which Robolectric's doesn't (it answers null).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            PackageParser.Package p = ShadowPackageParser.callParsePackage(Paths.get(path));
            PackageInfo info = new PackageInfo();
            info.packageName = p.packageName;
            info.versionCode = p.mVersionCode;
            info.versionName = p.mVersionName;
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
            return info;
        } catch (Exception | Error e) {
            return null;
        }
    }

    /** The certificates that signed the APK's manifest (JAR signing), or null when it is unsigned. */
    static Signature[] signers(String path) throws Exception {
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();  // the certificates are known once the entry is read
            Certificate[] certs = manifest.getCertificates();
            if (certs == null) return null;
            Signature[] s = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) s[i] = new Signature(certs[i].getEncoded());
            return s;
        }
    }

    /** The app on the phone was signed with the key that signed the APK in FILE (its maker signs each version alike). */
    static void signAppLike(String apk) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signers(apk);
    }
}
