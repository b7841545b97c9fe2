/*
 * A stateless check: any empty argument, or any exception while decoding the key or signature or
 * verifying, yields false rather than an error.
 */
package com.prinenor.service.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature: SHA1withRSA over the signed data, with the Base64 X.509 public key.
 */
public class Security {

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, and the signature must cover exactly
			// these bytes.
			sig.update(signedData.getBytes());
			// The signature text is Base64 too; a malformed one throws and lands in the catch.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w("Security", "purchase not verified: " + e);
			return false;
		}
	}
}
