/*
 * Holds a signing algorithm's name and SMB value, plus an implementation and an enabled flag that
 * are set after construction.
 */
package com.lanmetia.nq.auth;

/**
 * A signing algorithm by name and SMB value, with its implementation once one is set.
 */
public class SignatureAlgorithm {
	private final String algorithmName;
	private final short smbValue;
	/**
	 * Null until setCipherInstance is called; getCipherInstance returns it as is.
	 */
	private ISignature cipherInstance;
	/**
	 * False until setSignatureAlgorithmEnabled sets it.
	 */
	private boolean enabled;

	public SignatureAlgorithm(String algorithmName, short smbValue) {
		this.algorithmName = algorithmName;
		this.smbValue = smbValue;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public short getSmbValue() {
		return smbValue;
	}

	public ISignature getCipherInstance() {
		return cipherInstance;
	}

	public void setCipherInstance(ISignature cipherInstance) {
		this.cipherInstance = cipherInstance;
	}

	public boolean isSignatureAlgorithmEnabled() {
		return enabled;
	}

	public void setSignatureAlgorithmEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
