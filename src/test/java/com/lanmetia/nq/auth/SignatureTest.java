/*
 * Checks which signing algorithms the manager enables and in what order. It also checks that
 * HMAC-SHA256 and AES-CMAC signatures match values computed independently, whether the message
 * comes in one buffer or split across two.
 */
package com.lanmetia.nq.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmetia.nq.common.NqException;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SignatureTest {
	static final HexFormat HEX = HexFormat.of();
	byte[] key = new byte[32];
	byte[] message = new byte[100];

	/**
	 * Fixed seeds keep the 32-byte key and the 100-byte message the same on every run.
	 */
	SignatureTest() {
		new Random(7).nextBytes(key);
		new Random(8).nextBytes(message);
	}

	/**
	 * Expected signatures are computed over a copy with bytes 48 to 63 cleared. The signers get
	 * the message with those bytes intact, so they must treat that range as zero themselves.
	 */
	byte[] zeroed() {
		byte[] z = message.clone();
		Arrays.fill(z, 48, 64, (byte) 0);
		return z;
	}

	/** The message in one buffer and split over two, each at an offset. */
	void assertBothForms(ISignature signature, byte[] expected) throws NqException {
		// In the one-buffer form the 100 bytes sit at offset 5. In the split form bytes 0-29 come
		// from the message and bytes 30-99 from offset 3 of a 73-byte array, so the cleared range
		// lands at 21-36 of the second buffer. Only the first 16 key bytes are used.
		byte[] one = new byte[110];
		System.arraycopy(message, 0, one, 5, 100);
		assertArrayEquals(expected, signature.calculateMessageSignature(key, 16, one, 5, 100, null, 0, 0));
		byte[] second = new byte[73];
		System.arraycopy(message, 30, second, 3, 70);
		assertArrayEquals(expected, signature.calculateMessageSignature(key, 16, message, 0, 30, second, 3, 70));
	}

	@Test
	void managerEnablesCmacThenHmac() {
		SignatureManager manager = SignatureManager.getInstance();
		SignatureAlgorithm[] enabled = manager.getEnabledAlgorithms();
		// CMAC comes before HMAC. Name lookup ignores case, a known but disabled algorithm is
		// still returned, and an unknown name gives null.
		assertEquals(2, enabled.length);
		assertEquals("AES-CMAC", enabled[0].getAlgorithmName());
		assertEquals("HMAC-SHA256", enabled[1].getAlgorithmName());
		assertInstanceOf(Aes128cmac.class, manager.getAlgorithm(SignatureManager.SIGNING_AES_CMAC));
		assertFalse(manager.getAlgorithmByName("aes-gmac").isSignatureAlgorithmEnabled());
		assertSame(enabled[1], manager.getAlgorithmByName("hmac-sha256"));
		assertNull(manager.getAlgorithmByName("DES"));
	}

	@Test
	void hmacSignaturesMatchJavaCrypto() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, 16, "HmacSHA256"));
		// The HMAC tag is cut to 16 bytes to match the signature length.
		byte[] expected = Arrays.copyOf(mac.doFinal(zeroed()), 16);
		assertBothForms(new JavaDefaultSignature("HmacSHA256"), expected);
		assertBothForms(new Sha256(), expected);
		assertBothForms(SignatureManager.getInstance().getAlgorithm(SignatureManager.SIGNING_HMAC_SHA256), expected);
		// a Mac the platform lacks fails the constructor, which is when the manager falls back to Sha256
		assertThrows(NqException.class, () -> new JavaDefaultSignature("HmacNothing"));
	}

	@Test
	void cmacMatchesRfc4493() throws Exception {
		byte[] k = HEX.parseHex("2b7e151628aed2a6abf7158809cf4f3c");
		String m = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
		// Known answers for messages of 0, 16, 40 and 64 bytes (0, 32, 80 and 128 hex digits).
		assertEquals("bb1d6929e95937287fa37d129b756746", HEX.formatHex(Aes128cmac.cmac(k, new byte[0])));
		assertEquals("070a16b46b4d4144f79bdd9dd04a287c", HEX.formatHex(Aes128cmac.cmac(k, HEX.parseHex(m.substring(0, 32)))));
		assertEquals("dfa66747de9ae63030ca32611497c827", HEX.formatHex(Aes128cmac.cmac(k, HEX.parseHex(m.substring(0, 80)))));
		assertEquals("51f0bebf7e3b9d92fc49741779363cfe", HEX.formatHex(Aes128cmac.cmac(k, HEX.parseHex(m))));
		assertBothForms(new Aes128cmac(), Aes128cmac.cmac(Arrays.copyOf(key, 16), zeroed()));
	}

	@Test
	void kerberosIsAbsentByDesign() {
		assertFalse(SpnegoKerberosClassInfo.isClassSupported());
		assertNull(SpnegoKerberosClassInfo.clientMechanismKERBEROSNewInstance());
	}
}
