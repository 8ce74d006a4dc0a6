package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;

/**
 * An SMB message signing algorithm: the 16-byte signature of a message given in one or two parts
 * (buffer2 may be null), computed with the message's signature field (bytes 48 to 63) zeroed.
 */
public interface ISignature {
	byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeySize, byte[] buffer1, int buf1Offset, int buf1Size,
			byte[] buffer2, int buf2Offset, int buf2Size) throws NqException;

	/** The two parts as one array with the signature field zeroed. */
	static byte[] zeroedMessage(byte[] buffer1, int buf1Offset, int buf1Size, byte[] buffer2, int buf2Offset, int buf2Size) {
		int size2 = null == buffer2 ? 0 : buf2Size;
		byte[] buf = new byte[buf1Size + size2];
		System.arraycopy(buffer1, buf1Offset, buf, 0, buf1Size);
		if (size2 > 0)
			System.arraycopy(buffer2, buf2Offset, buf, buf1Size, size2);
		java.util.Arrays.fill(buf, 48, 64, (byte) 0);
		return buf;
	}
}
