package com.lorbemex.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** The purchase signature check refuses what it cannot verify; no key pair is made for it. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	@Test
	public void refusesEmptyOrUndecodableInput() {
		String json = "{\"productId\":\"gem100\"}";
		Security.setKey("");
		assertFalse(Security.verifyPurchase(json, "c2lnbmF0dXJl"));
		Security.setKey("not base64 !!");
		assertFalse(Security.verifyPurchase(json, "c2lnbmF0dXJl"));
		Security.setKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		assertFalse(Security.verifyPurchase(json, "c2lnbmF0dXJl"));
		assertFalse(Security.verifyPurchase(json, ""));
		assertFalse(Security.verifyPurchase("", "c2lnbmF0dXJl"));
	}
}
