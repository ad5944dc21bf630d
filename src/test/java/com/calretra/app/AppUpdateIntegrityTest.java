/*
 * Signs the bundled unsigned update APK with the tests' certificate and runs AppUpdateIntegrity on
 * the result. Verification returns that certificate, but the pin refuses it. A tampered copy and
 * the unsigned original are both rejected during verification.
 */
package com.calretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

public class AppUpdateIntegrityTest {
    /** The 1.0.2 update APK that the build makes, signed with the tests' own key. */
    static File signedUpdate() throws Exception {
        File unsigned = new File(AppUpdateIntegrityTest.class.getResource("/update-1.0.2.apk").toURI());
        File signed = File.createTempFile("signed-", ".apk");
        // The signed copy is a temporary file, removed when the JVM exits.
        signed.deleteOnExit();
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("test",
            (PrivateKey) TestNet.KEYS.getKey("site", "changeit".toCharArray()),
            Collections.singletonList((X509Certificate) TestNet.KEYS.getCertificate("site"))).build();
        new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(unsigned)
            .setOutputApk(signed).setMinSdkVersion(26).build().sign();
        return signed;
    }

    @Test
    public void aVerifiedSignerThatIsNotThePinnedOneIsRefused() throws Exception {
        byte[] certificate = TestNet.KEYS.getCertificate("site").getEncoded();
        // The installed list holds the same single certificate that verification returned, so
        // requireInstalledSigner can throw only because its SHA-256 is not the pinned
        // SIGNER_SHA256.
        byte[] signer = AppUpdateIntegrity.verifiedSigner(signedUpdate(), 35);
        assertArrayEquals(certificate, signer);
        assertThrows(GeneralSecurityException.class, () ->
            AppUpdateIntegrity.requireInstalledSigner(signer, new byte[][] {certificate}));
    }

    @Test
    public void aTamperedOrUnsignedApkIsRefused() throws Exception {
        File apk = signedUpdate();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // A byte of the manifest's data, past its 30-byte local header and 19-byte name.
        bytes[60] ^= 1;
        Files.write(apk.toPath(), bytes);
        // The changed contents no longer match what was signed, so verification must end in
        // GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> AppUpdateIntegrity.verifiedSigner(apk, 35));
        File unsigned = new File(getClass().getResource("/update-1.0.2.apk").toURI());
        // The original has no signature at all, so it yields no signer and is refused.
        assertThrows(GeneralSecurityException.class, () ->
            AppUpdateIntegrity.verifiedSigner(unsigned, 35));
    }
}
