/*
 * Verifies that signature, base64-encoded, was made with the private counterpart of the stored key
 * over the UTF-8 bytes of signedData. Every failure is answered with false rather than an
 * exception.
 */
package hu.welvirel.onlineradioapplication.service;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature (SHA1withRSA) against the given base64 X.509 RSA public key.
 */
public class Security {

    private final String base64PublicKey;

    public Security(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public boolean verifyPurchase(String signedData, String signature) {
        // An empty input returns false at once, without touching the crypto classes.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            // The key is decoded again on each call. Bad base64, a bad key spec or a missing
            // algorithm all end in the catch and give false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("K", "verifyPurchase: " + e);
            return false;
        }
    }
}
