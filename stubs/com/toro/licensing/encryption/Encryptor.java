package com.toro.licensing.encryption;

/**
 * Stand-in for the licence manager's encryptor, which can't be had here. No licence is
 * installed, so it refuses.
 */
public final class Encryptor {

	private Encryptor() {
	}

	public static String encrypt(String value) {
		throw new IllegalStateException("No licence is installed");
	}
}
