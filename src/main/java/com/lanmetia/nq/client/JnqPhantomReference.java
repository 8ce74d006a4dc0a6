package com.lanmetia.nq.client;

/**
 * A reference that releases on the server what its referent held, once the referent is gone.
 */
public interface JnqPhantomReference {
	void clean();

	int getReferentHashCode();
}
