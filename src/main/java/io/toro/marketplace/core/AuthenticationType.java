/*
 * Selects how the factory logs in: with a username and password, or with a single token.
 */
package io.toro.marketplace.core;

enum AuthenticationType {

	PASSWORD,
	
	TOKEN;

}
