/*
 * Each case sets the shared static key through setKey and expects false, covering the empty-input
 * checks, key decoding and signature decoding.
 */
package com.lorbemex.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** The purchase signature check refuses what it cannot verify; no key pair is made for it. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private static final String JSON = "{\"productId\":\"gem100\"}";
	private static final String SIGNATURE = "c2lnbmF0dXJl";

	@Test
	public void refusesEmptyInputAndAnUndecodableKey() {
		// An empty key stops at the isEmpty check before any decoding.
		Security.setKey("");
		assertFalse(Security.verifyPurchase(JSON, SIGNATURE));
		// This key fails either in base64 decoding or in key parsing, and both are caught as
		// false.
		Security.setKey("not base64 !!");
		assertFalse(Security.verifyPurchase(JSON, SIGNATURE));
		// With this key set, the signature case and both empty-argument cases below must all give
		// false.
		Security.setKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		assertFalse(Security.verifyPurchase(JSON, SIGNATURE));
		assertFalse(Security.verifyPurchase(JSON, ""));
		assertFalse(Security.verifyPurchase("", SIGNATURE));
	}

	@Test
	public void refusesAnUndecodableOrForeignSignature() throws Exception {
		// A real RSA public key, taken from the JDK's trusted certificates: nobody here holds its private key.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loads the JDK's default trust store with no password, which reads its certificates
		// without an integrity check.
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			trusted.load(in, null);
		}
		// Takes the first RSA key found; if there is none, the key set earlier stays in place.
		for (String alias : Collections.list(trusted.aliases())) {
			PublicKey key = trusted.getCertificate(alias).getPublicKey();
			if (key.getAlgorithm().equals("RSA")) {
				// NO_WRAP keeps the encoded key on one line.
				Security.setKey(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
				break;
			}
		}
		assertFalse(Security.verifyPurchase(JSON, "not base64 !!"));
		// Whether the path ends in a decoding error or a failed sig.verify, the result must be
		// false.
		assertFalse(Security.verifyPurchase(JSON, SIGNATURE));
	}
}
