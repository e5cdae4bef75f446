/*
 * Tests how the client signs in, against the StubServer rule and against MockWebServer queues
 * scripted per test. It covers password sign-in followed by refresh and revocation, and a first
 * unsigned call that triggers sign-in. It also covers the back-off on a rejected token, redirect
 * limits with connection reuse, concurrent first calls and the refresh of an expired token.
 * Finally, it checks that rejected passwords close the factory. Several tests sleep past the five
 * seconds that login() keeps a token, so they run that long.
 */
package io.toro.marketplace.core;

import static io.toro.marketplace.core.StubServer.USER;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.member.MemberApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

public class AuthenticationTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void signsInWithThePasswordThenWithTheRefreshTokenAndSignsOutByRevoking() throws Exception {
		OAuthApi oauth = server.builder().build().getOAuthApi();

		OAuthToken first = oauth.login();
		Thread.sleep(5100); // login() hands back the same token for five seconds
		OAuthToken refreshed = oauth.login(); // the password is wiped by now: this is the refresh grant
		assertNotEquals(first.accessToken(), refreshed.accessToken());

		List<String> revoked = new ArrayList<>();
		oauth.logout(refreshed.accessToken(), revoked::add);

		assertEquals(singletonList(refreshed.accessToken()), revoked);
		// A plain HttpURLConnection bypasses the client, so the 401 shows the server itself
		// refuses the revoked token, not just the client forgetting it.
		HttpURLConnection call = (HttpURLConnection) new URL(server.url() + "/member/me/key").openConnection();
		call.setRequestProperty("Authorization", "Bearer " + refreshed.accessToken());
		assertEquals(401, call.getResponseCode());
	}

	@Test
	public void on401SignsInResendsWithBearerAndBacksOffBeforeRefreshingWithTheUserAgentOnEveryRequest()
			throws Exception {
		MockWebServer mock = new MockWebServer();
		// The queue scripts the exchange in order. The unsigned call gets 401 and the sign-in gets
		// token A. The first call with A gets 401, and the resend gets the member.
		mock.enqueue(new MockResponse().setResponseCode(401));
		mock.enqueue(new MockResponse().setBody("{\"access_token\":\"A\",\"refresh_token\":\"R\",\"expires_in\":3600}"));
		mock.enqueue(new MockResponse().setResponseCode(401)); // token A rejected before it expires
		mock.enqueue(new MockResponse().setBody("{\"marketplacePrefix\":\"acme\"}"));
		mock.start();
		try {
			AtomicInteger backOffs = new AtomicInteger();
			MarketplaceApiFactory factory = server.builder().serverUri(mock.url("/").toString())
					.retryBackOff(() -> () -> {
						backOffs.incrementAndGet();
						return 1L;
					}).build();

			assertEquals("acme", factory.getMemberApi().me().marketplacePrefix());

			RecordedRequest unsigned = mock.takeRequest();
			RecordedRequest signIn = mock.takeRequest();
			RecordedRequest signed = mock.takeRequest();
			RecordedRequest resent = mock.takeRequest();
			assertNull(unsigned.getHeader("Authorization"));
			assertEquals("/oauth/token", signIn.getPath());
			assertEquals("Bearer A", signed.getHeader("Authorization"));
			assertEquals("Bearer A", resent.getHeader("Authorization"));
			assertEquals(1, backOffs.get()); // resent after one back-off, not refreshed
			// The pattern needs a version starting with a digit and a twelve-digit build, for
			// example "marketplace-client/2.0 (build 123456789012)".
			for (RecordedRequest request : new RecordedRequest[] { unsigned, signIn, signed, resent }) {
				assertTrue(request.getHeader("User-Agent"),
						request.getHeader("User-Agent").matches("marketplace-client/\\d[^ ]* \\(build \\d{12}\\)"));
			}
		} finally {
			mock.shutdown();
		}
	}

	@Test
	public void aResponseAfterSeventeenRedirectsFailsTheCallAndFreesItsConnection() throws Exception {
		MockWebServer mock = new MockWebServer();
		// Seventeen redirects to the same path come first, then two bodies. The first call follows
		// every redirect and receives the first body yet still fails, and the second call gets the
		// second body.
		for (int i = 0; i < 17; i++) {
			mock.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/member/me/key"));
		}
		mock.enqueue(new MockResponse().setBody("{\"marketplacePrefix\":\"acme\"}"));
		mock.enqueue(new MockResponse().setBody("{\"marketplacePrefix\":\"acme\"}"));
		mock.start();
		try {
			MemberApi member = server.builder().serverUri(mock.url("/").toString()).build().getMemberApi();

			assertThrows(ApiServiceException.class, member::me);
			assertEquals("acme", member.me().marketplacePrefix());

			// Drains the failed call's eighteen requests, so the next request taken belongs to the
			// second call.
			for (int i = 0; i < 18; i++) {
				mock.takeRequest();
			}
			// A sequence number counts requests on one connection from 0, so a non-zero number
			// means the failed call released its connection for reuse.
			assertNotEquals(0, mock.takeRequest().getSequenceNumber()); // sent on the same connection
		} finally {
			mock.shutdown();
		}
	}

	@Test
	public void eightCallsAtOnceThatEachNeedTheTokenAllReturn() throws Exception {
		MarketplaceApiFactory factory = server.builder().build();
		ExecutorService callers = Executors.newFixedThreadPool(8);
		try {
			List<Future<?>> calls = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				// Alternates two different APIs so that the first calls race each other for the
				// first token.
				calls.add(callers.submit(i % 2 == 0 ? () -> factory.getMemberApi().me()
						: () -> factory.getInvoiceApi().getBillingItems("x")));
			}
			for (Future<?> call : calls) {
				// The timeout turns a call that never returns into a test failure instead of a
				// hang.
				call.get(10, TimeUnit.SECONDS);
			}
		} finally {
			callers.shutdownNow();
		}
	}

	@Test
	public void anExpiredAccessTokenIsRefreshedWithTheRefreshToken() throws Throwable {
		// Used by hand rather than as a rule, so before and after must be called, with after in
		// finally so the server stops even when an assertion fails.
		StubServer shortLived = new StubServer(1);
		shortLived.before();
		try {
			MemberApi member = shortLived.builder().build().getMemberApi();
			assertEquals(USER, member.me().marketplacePrefix());

			Thread.sleep(5200); // past the token's second, and the five seconds login() keeps a token

			assertEquals(USER, member.me().marketplacePrefix());
		} finally {
			shortLived.after();
		}
	}

	@Test
	public void aRejectedPasswordFailsTheSignInAndClosesTheFactory() {
		MarketplaceApiFactory factory = server.builder().usernameAndPassword(USER, "wrong").build();

		ApiAuthenticationException rejected = assertThrows(ApiAuthenticationException.class,
				() -> factory.getOAuthApi().login());

		assertEquals("Bad credentials", rejected.getMessage());
		assertFalse(factory.available());
		// Once sign-in has failed, the factory refuses to hand out its APIs instead of trying
		// again.
		assertThrows(IllegalStateException.class, factory::getMemberApi);
	}

	@Test
	public void anAuthorisedCallWithARejectedPasswordFailsAndClosesTheFactory() {
		MarketplaceApiFactory factory = server.builder().usernameAndPassword(USER, "wrong").build();
		// Taken while the factory is still available; the first call through it is what signs in
		// with the wrong password.
		MemberApi member = factory.getMemberApi();

		assertThrows(ApiAuthenticationException.class, member::me); // the 401, not a retried sign-in
		assertFalse(factory.available());
		assertThrows(IllegalStateException.class, factory::getNotificationApi);
	}
}
