package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.ArrayList;

/**
 * This class implements signature manager.
 */
@Corporate
@Standalone
@Iot
@Lite
public class SignatureManager {

    public static final short SIGNING_HMAC_SHA256 = 0;

    public static final short SIGNING_AES_CMAC = 1;

    public static final short SIGNING_AES_GMAC = 2;

    /**
     * Built eagerly when the class loads, so every caller shares one registry with the defaults
     * below already in place.
     */
    private static SignatureManager instance = new SignatureManager();

    private SignatureManager() {
        // List order is the order getEnabledAlgorithms returns: GMAC, CMAC, HMAC-SHA256. GMAC gets
        // no cipher here; setAlgorithm is the only place in this class that enables an entry.
        ciphers.add(new SignatureAlgorithm("AES-GMAC", SIGNING_AES_GMAC));
        ciphers.add(new SignatureAlgorithm("AES-CMAC", SIGNING_AES_CMAC));
        ciphers.add(new SignatureAlgorithm("HMAC-SHA256", SIGNING_HMAC_SHA256));

        // Use the embedded AES-CMAC implementation by default
        setAlgorithm(SIGNING_AES_CMAC, new Aes128cmac());
        // If the Java HmacSHA256 provider throws NqException, the built-in Sha256 is registered
        // instead, so HMAC-SHA256 is enabled either way.
        try {
            // Try to use Java implementation of HMAC-SHA256
            setAlgorithm(SIGNING_HMAC_SHA256, new JavaDefaultSignature("HmacSHA256"));
        } catch (NqException e) {
            TraceLog.get().error("Default Java HMAC-SHA256 failed, using JNQ HMAC-SHA256 implementation", e,
                    -23);
            setAlgorithm(SIGNING_HMAC_SHA256, new Sha256());
        }
    }

    private ArrayList<SignatureAlgorithm> ciphers = new ArrayList<SignatureAlgorithm>();

    /**
     * Get signature manager instance
     *
     * @return
     */
    public static SignatureManager getInstance() {
        return instance;
    }

    /**
     * Get array of all the enabled signing ciphers
     *
     * @return
     */
    public SignatureAlgorithm[] getEnabledAlgorithms() {
        // Copies under the lock so callers can use the result without holding it.
        ArrayList<SignatureAlgorithm> newSAlist = new ArrayList<SignatureAlgorithm>();
        synchronized (ciphers) {
            for (SignatureAlgorithm sa : ciphers) {
                if (sa.isSignatureAlgorithmEnabled())
                    newSAlist.add(sa);
            }
        }
        return newSAlist.toArray(new SignatureAlgorithm[newSAlist.size()]);
    }

    /**
     * Get registered instance of the signature algorithm based on its value
     *
     * @param value
     *            one if the registered values available are SIGNING_HMAC_SHA256,
     *            SIGNING_AES_CMAC and SIGNING_AES_GMAC.
     * @return
     */
    protected ISignature getAlgorithm(short value) {
        synchronized (ciphers) {
            for (SignatureAlgorithm sa : ciphers) {
                if (sa.getSmbValue() == value) {
                    return sa.getCipherInstance();
                }
            }
            // Null when no entry has this value.
            return null;
        }
    }

    /**
     * Get registered instance of the signature algorithm based on its name
     *
     * @param sigName
     * @return
     */
    public SignatureAlgorithm getAlgorithmByName(String sigName) {
        synchronized (ciphers) {
            for (SignatureAlgorithm sa : ciphers) {
                // Matching ignores case; a null name matches nothing and returns null.
                if (sa.getAlgorithmName().equalsIgnoreCase(sigName))
                    return sa;
            }
            return null;
        }
    }

    /**
     * Register a cipher instance
     *
     * @param value
     * @param cipher
     */
    public void setAlgorithm(short value, ISignature cipher) {
        // An unknown value is ignored; no new entry is added. A matching entry is enabled whatever
        // cipher is passed, null included.
        synchronized (ciphers) {
            for (SignatureAlgorithm sa : ciphers) {
                if (sa.getSmbValue() == value) {
                    sa.setCipherInstance(cipher);
                    sa.setSignatureAlgorithmEnabled(true);
                    return;
                }
            }

        }
    }

}
