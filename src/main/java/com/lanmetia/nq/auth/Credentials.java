package com.lanmetia.nq.auth;

/**
 * The credentials a user authenticates with; the Kerberos mechanism's lookups take them.
 */
public interface Credentials {
}
