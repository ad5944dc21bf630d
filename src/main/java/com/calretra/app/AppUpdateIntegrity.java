/*
 * Accepts an update only when apksig verifies the APK at one exact platform level with exactly one
 * signer, and when that signer's certificate both hashes to the pinned SHA-256 and equals the
 * installed app's sole signer. The caller passes the certificate from verifiedSigner into
 * requireInstalledSigner. Both methods report a rejection by throwing GeneralSecurityException.
 */
package com.calretra.app;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/** Checks a downloaded update's APK signature against the pinned update signer. */
final class AppUpdateIntegrity {
    /**
     * Verifies the APK's signatures as that platform version would, and returns the encoded
     * certificate of its one signer.
     */
    static byte[] verifiedSigner(File apk, int sdk) throws Exception {
        // Setting the min and max to the same sdk checks only the signature rules of that one
        // platform level.
        ApkVerifier.Result result = new ApkVerifier.Builder(apk)
            .setMinCheckedPlatformVersion(sdk)
            .setMaxCheckedPlatformVersion(sdk)
            .build()
            .verify();
        List<X509Certificate> signers = result.getSignerCertificates();
        // An unsigned APK yields no signer certificates, so it fails here just as one with two
        // signers does.
        if (!result.isVerified() || signers.size() != 1) {
            throw new GeneralSecurityException("APK signature rejected");
        }
        return signers.get(0).getEncoded();
    }

    /**
     * Requires that source is the pinned signer and the installed app's only signer.
     */
    static void requireInstalledSigner(byte[] source, byte[][] installed) throws Exception {
        String digest = AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(source));
        // A null, empty or multi-signer installed list is refused even when one of its entries
        // matches source.
        if (!AppUpdatePolicy.SIGNER_SHA256.equals(digest) || installed == null
                || installed.length != 1 || !Arrays.equals(source, installed[0])) {
            throw new GeneralSecurityException("Update signer rejected");
        }
    }

    private AppUpdateIntegrity() {}
}
