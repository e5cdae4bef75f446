package io.toro.marketplace.core.product;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LicensedProductResolverTest {

	@Test
	public void refusesWhileNoLicenceIsInstalled() {
		assertThrows(IllegalStateException.class, LicensedProductResolver::new);
	}
}
