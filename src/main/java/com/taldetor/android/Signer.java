/*
 * Turns a URL into the lowercase hex MD5 of its UTF-8 bytes, so the same URL always yields the
 * same 32-character name.
 */
package com.taldetor.android;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names downloaded files: the MD5 of the URL as 32 hex digits, stable and safe in a file name. */
public class Signer {
	public String getSignature(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as a positive number, and %032x pads with
			// leading zeros, so a digest starting with a zero byte still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so both checked failures are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
