package com.lanmetia.nq.auth;

/**
 * A client authentication mechanism (such as Kerberos, loaded by name when present).
 */
public interface SecurityMechanism {
}
