/*
 * Computes HMAC-SHA256 by hand. The key is zero-padded to one 64-byte block, or hashed first when
 * it is over 64 bytes. The inner digest covers ipad and the zeroed message, the outer covers opad
 * and that digest, and only the first 16 bytes are returned.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import java.security.MessageDigest;

/**
 * HMAC-SHA256 message signing built here from the SHA-256 digest (RFC 2104), for platforms whose
 * Mac provider lacks HmacSHA256.
 */
public class Sha256 implements ISignature {
	private static final int BLOCK = 64;

	@Override
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeySize, byte[] buffer1, int buf1Offset, int buf1Size,
			byte[] buffer2, int buf2Offset, int buf2Size) throws NqException {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] key = new byte[BLOCK];
			if (sessionKeySize > BLOCK)
				System.arraycopy(sha.digest(java.util.Arrays.copyOf(sessionKey, sessionKeySize)), 0, key, 0, 32);
			else
				System.arraycopy(sessionKey, 0, key, 0, sessionKeySize);
			byte[] ipad = new byte[BLOCK];
			byte[] opad = new byte[BLOCK];
			for (int i = 0; i < BLOCK; i++) {
				ipad[i] = (byte) (key[i] ^ 0x36);
				opad[i] = (byte) (key[i] ^ 0x5c);
			}
			// digest resets the MessageDigest, so this update and the next digest give H(ipad ||
			// message), and the following pair gives H(opad || inner) on the same instance.
			sha.update(ipad);
			byte[] inner = sha.digest(ISignature.zeroedMessage(buffer1, buf1Offset, buf1Size, buffer2, buf2Offset, buf2Size));
			sha.update(opad);
			return java.util.Arrays.copyOf(sha.digest(inner), 16);
		} catch (Exception e) {
			throw new NqException("HMAC-SHA256 failed: " + e, -23);
		}
	}
}
