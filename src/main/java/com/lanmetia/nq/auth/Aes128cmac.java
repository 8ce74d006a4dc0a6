/*
 * Computes the AES-CMAC tag of a message given in one or two buffers. calculateMessageSignature
 * copies the key and builds the zeroed message. cmac derives two subkeys by doubling the
 * encryption of a zero block, pads and masks the last block, then chains every block through AES.
 * The tag is the final 16-byte cipher block.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CMAC message signing (RFC 4493) over the platform's AES block cipher.
 */
public class Aes128cmac implements ISignature {
	private static final int BLOCK = 16;

	@Override
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeySize, byte[] buffer1, int buf1Offset, int buf1Size,
			byte[] buffer2, int buf2Offset, int buf2Size) throws NqException {
		byte[] key = new byte[sessionKeySize];
		System.arraycopy(sessionKey, 0, key, 0, sessionKeySize);
		return cmac(key, ISignature.zeroedMessage(buffer1, buf1Offset, buf1Size, buffer2, buf2Offset, buf2Size));
	}

	/** AES-CMAC of the whole message (RFC 4493 section 2.4). */
	public static byte[] cmac(byte[] key, byte[] message) throws NqException {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] k1 = doubled(aes.doFinal(new byte[BLOCK]));
			byte[] k2 = doubled(k1);
			int blocks = Math.max(1, (message.length + BLOCK - 1) / BLOCK);
			// Example: 20 bytes give blocks 2, complete false and lastStart 16; four bytes are
			// copied, last[4] becomes 0x80 and k2 masks the block. 32 bytes give complete true and
			// k1. An empty message becomes one block of 0x80 masked with k2.
			boolean complete = message.length > 0 && message.length % BLOCK == 0;
			byte[] last = new byte[BLOCK];
			int lastStart = (blocks - 1) * BLOCK;
			System.arraycopy(message, lastStart, last, 0, message.length - lastStart);
			if (!complete)
				last[message.length - lastStart] = (byte) 0x80;
			byte[] subkey = complete ? k1 : k2;
			byte[] x = new byte[BLOCK];
			for (int b = 0; b < blocks; b++) {
				for (int i = 0; i < BLOCK; i++)
					x[i] ^= b == blocks - 1 ? (byte) (last[i] ^ subkey[i]) : message[b * BLOCK + i];
				x = aes.doFinal(x);
			}
			return x;
		} catch (Exception e) {
			// Any failure, such as a key length AES rejects, becomes error code -23.
			throw new NqException("AES-CMAC failed: " + e, -23);
		}
	}

	private static byte[] doubled(byte[] in) {
		byte[] out = new byte[BLOCK];
		for (int i = 0; i < BLOCK; i++)
			out[i] = (byte) ((in[i] << 1) | (i + 1 < BLOCK ? (in[i + 1] & 0xff) >>> 7 : 0));
		if ((in[0] & 0x80) != 0)
			out[BLOCK - 1] ^= (byte) 0x87;
		return out;
	}
}
