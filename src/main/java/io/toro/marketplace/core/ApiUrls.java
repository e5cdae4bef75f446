/*
 * Collects the server path constants by API version; each versioned path is built on its version's
 * BASE, so V1.STORE is "/api/v1/store".
 */
package io.toro.marketplace.core;

/**
 * URL pattern constants for the Marketplace web services.
 */
public interface ApiUrls {

	interface V1 {
		String BASE = "/api/v1";

		String STORE = BASE + "/store";
		String INVOICE = BASE + "/invoices";
		
		String ACTIVITIES = BASE + "/activities";
	}

	interface V2 {
		String BASE = "/api/v2";

		String MARKET = BASE + "/marketplace";
	}

	String OAUTH = "/oauth";
	
	String MEMBER = "/member";

}
