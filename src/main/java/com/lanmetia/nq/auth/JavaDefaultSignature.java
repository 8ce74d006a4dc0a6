/*
 * Computes a 16-byte message signature by running an HMAC over one byte range, or two joined byte
 * ranges. The HMAC comes from a pooled javax.crypto.Mac built for the algorithm named at
 * construction. Each call copies the key and joins the inputs into one fresh array. It then zeroes
 * bytes 48 to 63 of that array, borrows the Mac, and returns the first 16 bytes of its output.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.ObjectPool;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message signature calculated with javax.crypto.Mac for the given algorithm.
 * This is default implementation for Java platforms.
 */
@Iot
@Standalone
@Corporate
@Lite
public class JavaDefaultSignature implements ISignature {
    private static final int SIGNATURE_SIZE = 16; //signature size
    /**
     * Bytes 48 through 63 of the joined input hold the signature field, which is cleared before
     * hashing.
     */
    private static final int SIGNATURE_OFFSET = 48;
    private static final int MACS_AMOUNT = 1;

    private ObjectPool<Mac> signatureMacsPool;

    public JavaDefaultSignature(String algorithmName) throws NqException {
        final String finalAlgorithmName = algorithmName;

        // The anonymous subclass captures the constructor's algorithm name, so every Mac the pool
        // creates uses that same algorithm.
        signatureMacsPool = new ObjectPool<Mac>(MACS_AMOUNT) { //recycle & reuse
            @Override
            protected Mac createObject() {
                return createMacObject(finalAlgorithmName);
            }
        };
    }

    private Mac createMacObject(String algorithmName) {
        Mac tempMac = null;

        try {
            tempMac = Mac.getInstance(algorithmName);
        } catch (NoSuchAlgorithmException e) {
            // The failure is logged with code -23, and null is returned instead of a Mac.
            TraceLog.get().error("Mac.getInstance failed with" + algorithmName + ": " + e.getMessage(), -23);
        }

        return tempMac;
    }

    @Override
    public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeySize,
                                            byte[] buffer1, int buf1Offset, int buf1Size,
                                            byte[] buffer2, int buf2Offset, int buf2Size) throws NqException {

        byte[] signature = new byte[SIGNATURE_SIZE];
        byte[] key = new byte[sessionKeySize];
        // Only the first sessionKeySize bytes of sessionKey become the key.
        System.arraycopy(sessionKey, 0, key, 0, sessionKeySize);
        // The inputs are copied, so zeroing the signature field never changes the caller's
        // buffers.
        byte[] buf;

        //hmac needs 1 array for input
        if (null != buffer2) {
            // For example, sizes 64 and 10 give a 74-byte array, with buffer2's bytes starting at
            // index 64.
            buf = new byte[buf1Size + buf2Size];
            System.arraycopy(buffer1, buf1Offset, buf, 0, buf1Size);
            System.arraycopy(buffer2, buf2Offset, buf, buf1Size, buf2Size);
        } else {
            buf = new byte[buf1Size];
            System.arraycopy(buffer1, buf1Offset, buf, 0, buf1Size);
        }

        // the signature field itself is zeroed before signing
        for (int index = SIGNATURE_OFFSET; index < SIGNATURE_OFFSET + SIGNATURE_SIZE; index++) {
            buf[index] = 0x0;
        }

        byte[] finalResults;

        Mac mac = signatureMacsPool.borrowObject();
        // Clears any state a previous borrower left in the shared Mac.
        mac.reset();
        try {
            mac.init(new SecretKeySpec(key, "HMAC"));
        } catch (InvalidKeyException e) {
            throw new NqException("No HMAC found; " + e, -23);
        }

        mac.update(buf, 0, buf.length);
        finalResults = mac.doFinal();
        // Handing the Mac back lets later calls reuse it.
        signatureMacsPool.returnObject(mac);

        // With HmacSHA256, for example, the 32-byte result is cut to its first 16 bytes.
        System.arraycopy(finalResults, 0, signature, 0, SIGNATURE_SIZE);

        return signature;
    }

}
