/*
 * Verifies a signature over purchase data with the key given to setKey: the key is base64-decoded
 * into an X.509 RSA key, and the signature is checked with SHA1withRSA. Any missing input,
 * decoding error or security error gives false, so callers see true only when sig.verify succeeds.
 */
package com.lorbemex.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a purchase's signature against the app's Google Play public key (base64 X.509, RSA). */
public class Security {
	private static final String TAG = "IABUtil/Security";
	/**
	 * Static, so one key serves every caller until setKey replaces it.
	 */
	private static String mPublicKey = "";

	public static void setKey(String base64PublicKey) {
		mPublicKey = base64PublicKey;
	}

	public static boolean verifyPurchase(String signedData, String signature) {
		// Each of data, signature and key must be non-empty before any decoding starts.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mPublicKey)) {
			Log.i(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			// Base64.decode throws this on bad input, whether in the key or the signature.
			Log.i(TAG, "Base64 decoding failed: " + e);
		} catch (GeneralSecurityException e) {
			Log.i(TAG, "Signature check failed: " + e);
		}
		return false;
	}
}
