package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host gives the package manager a phone's APK signature check (Robolectric's reads no signer: its jar reader is
 * native): an archive's signers come from its v1 (JAR) signature, and an archive with an entry that no one signed, or
 * that its signature doesn't match, can't be read, as on a phone. The installed app is the vendor's, signed with the
 * release key that the upgrade stand-in (stubs/upgrade) signs its APKs with.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageArchive extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signers = null;
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    in.readAllBytes();  // checks the entry against its digest
                }
                if (e.getCertificates() == null) return null;
                signers = e.getCertificates();
            }
            info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
            return info;
        } catch (Exception notSigned) {
            return null;
        }
    }

    static void signInstalledApp() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/target/upgrade/release.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(keys.getCertificate("release").getEncoded())};
    }
}
