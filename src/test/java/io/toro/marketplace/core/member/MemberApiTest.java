package io.toro.marketplace.core.member;

import static org.junit.Assert.assertEquals;

import io.toro.marketplace.core.StubServer;

import org.junit.Rule;
import org.junit.Test;

public class MemberApiTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void meGivesTheSignedInMembersMarketplacePrefix() {
		assertEquals(StubServer.USER, server.builder().build().getMemberApi().me().marketplacePrefix());
	}
}
