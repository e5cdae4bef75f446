/*
 * Builds the HTTP stack behind the Marketplace APIs. One OkHttp client carries the default
 * headers, an OAuth2 authenticator and optional body logging. One Retrofit instance over that
 * client creates the service for each doGet method, which wraps it in a Default API class and then
 * the decorator. Token requests use the same setup on their own dispatcher. The authenticator
 * keeps the access token in this factory's token field: it logs in when first asked, and it backs
 * off or logs in again when a token is rejected.
 */
package io.toro.marketplace.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Uninterruptibles;

import io.toro.marketplace.core.auth.DefaultOAuthApi;
import io.toro.marketplace.core.auth.HttpAuthApi;
import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.auth.OAuthClientDetails;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.invoice.DefaultInvoiceApi;
import io.toro.marketplace.core.invoice.HttpInvoiceApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.DefaultMarketApi;
import io.toro.marketplace.core.market.HttpMarketApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.MarketItemDownloadFunction;
import io.toro.marketplace.core.member.DefaultMemberApi;
import io.toro.marketplace.core.member.HttpMemberApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.DefaultNotificationApi;
import io.toro.marketplace.core.notification.HttpNotificationApi;
import io.toro.marketplace.core.notification.NotificationApi;
import io.toro.marketplace.core.product.Product;
import io.toro.shaded.util.BackOff;
import io.toro.shaded.util.BackOffExecution;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URI;
import java.util.EnumMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import okhttp3.Authenticator;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.java8.Java8CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Default implementation of the API factory interface.
 */
class DefaultMarketplaceApiFactory extends CloseableMarketplaceApiFactory {

	private static final Logger logger = LoggerFactory.getLogger(MarketplaceApiFactory.class);

	private final EventBus eventBus;

	private final Retrofit retrofit;

	private final OkHttpClient httpClient;

	private final Dispatcher authDispatcher;

	private final Supplier<Product> product;

	private final String sessionId;

	private final OAuth2Authenticator authenticator;

	private final ObjectMapper objectMapper;

	private final OAuthApi oAuthApi;

	private final ReentrantLock lock;

	private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

	private final EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors;

	private final BackOff retryBackOff;

	/**
	 * Null until the first login, and again after a refresh or a credential rejection. The
	 * authenticator's get and prepareForRefresh change it under the authenticator's lock.
	 */
	private OAuthToken token;

	private boolean closed = false;

	private MarketplaceApiDecorator decorator;

	DefaultMarketplaceApiFactory(URI serverUri, Supplier<Product> productResolver, String sessionId, String principal,
			String credentials, AuthenticationType authType, MarketplaceApiDecorator decorator,
			EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors, BackOff retryBackOff) {

		this.eventBus = new EventBus("eventbus-" + this.toString());
		// Registering makes onCredentialsRejected receive any CredentialsRejectedEvent posted on
		// this bus. The exception parser built below is given the same bus.
		this.eventBus.register(this);

		this.product = Preconditions.checkNotNull(productResolver, "null product key");
		this.sessionId = Preconditions.checkNotNull(sessionId, "null sessionId");
		this.objectMapper = createObjectMapper();
		// Must come before createHttpClient, which installs this.authenticator; reordering would
		// pass it null.
		this.authenticator = new OAuth2Authenticator();
		this.lock = new ReentrantLock();

		this.httpClient = createHttpClient();
		this.downloadProcessors = downloadProcessors;
		this.decorator = decorator;

		this.retryBackOff = Preconditions.checkNotNull(retryBackOff, "null retry backOff");

		this.exceptionParser = new ResponseToApiServiceException(this.objectMapper, this.eventBus);

		// validateEagerly makes each create() call check every method of the interface, so a bad
		// annotation fails in the doGet method rather than at the first request.
		this.retrofit = new Retrofit.Builder() //
				.baseUrl(serverUri.toString()) //
				.client(this.httpClient) //
				.addConverterFactory(JacksonConverterFactory.create(this.objectMapper)) //
				.addCallAdapterFactory(Java8CallAdapterFactory.create()).validateEagerly(true) //
				.build();

		// Token requests get a dispatcher of their own, so they never queue behind the calls whose
		// 401s wait for them in the authenticator.
		this.authDispatcher = new Dispatcher();
		// newBuilder keeps the authenticator and the header interceptor, so token calls also get
		// the default headers and the authenticator's rule for token paths.
		HttpAuthApi httpAuthApi = this.retrofit.newBuilder()
				.client(this.httpClient.newBuilder().dispatcher(this.authDispatcher).build()).build()
				.create(HttpAuthApi.class);

		OAuthClientDetails details = OAuthClientDetails.builder() //
				.id("sso") //
				.secret("CLIENT_SECRET_PLACEHOLDER") //
				.productKey(this.product.get().key()) //
				.sessionId(sessionId) //
				.build();

		// PASSWORD passes both principal and credentials to the login API. TOKEN passes only
		// credentials, and principal goes unused.
		if (authType == AuthenticationType.PASSWORD) {
			this.oAuthApi = new DefaultOAuthApi(
					httpAuthApi, details, product.get(), this.exceptionParser,
					principal, credentials);
		} else if (authType == AuthenticationType.TOKEN) {
			this.oAuthApi = new DefaultOAuthApi(
					httpAuthApi, details, product.get(), this.exceptionParser,
					credentials);
		} else {
			throw new UnsupportedOperationException("Unknown authentication type " + authType);
		}
	}

	@Override
	public OAuthApi doGetOAuthApi() {
		return decorator.decorate(this.oAuthApi);
	}

	@Override
	public InvoiceApi doGetInvoiceApi() {
		HttpInvoiceApi api = this.retrofit.create(HttpInvoiceApi.class);
		DefaultInvoiceApi ia = new DefaultInvoiceApi(api, this.exceptionParser);

		return decorator.decorate(ia);
	}

	@Override
	public MarketApi doGetMarketApi() {
		// Each call first goes through getMemberApi's closed check and calls me() to obtain the
		// marketplace prefix that the market API needs.
		MemberApi memberApi = this.getMemberApi();
		String marketplacePrefix = memberApi.me().marketplacePrefix();

		HttpMarketApi api = this.retrofit.create(HttpMarketApi.class);
		DefaultMarketApi ma = new DefaultMarketApi(api, this.product.get(), marketplacePrefix, this.downloadProcessors,
				this.authenticator, this.objectMapper, this.exceptionParser);

		return decorator.decorate(ma);
	}

	@Override
	public MemberApi doGetMemberApi() {
		HttpMemberApi api = this.retrofit.create(HttpMemberApi.class);
		DefaultMemberApi ma = new DefaultMemberApi(api, this.product.get().key(), this.exceptionParser);

		return decorator.decorate(ma);
	}

	@Override
	public NotificationApi doGetNotificationApi() {
		HttpNotificationApi api = this.retrofit.create(HttpNotificationApi.class);
		DefaultNotificationApi na = new DefaultNotificationApi(api, this.product.get().key(), this.exceptionParser);

		return decorator.decorate(na);
	}

	@Override
	public boolean available() {
		this.lock.lock();

		try {
			return !this.closed;
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public void doClose() throws IOException {
		this.lock.lock();

		try {
			if (this.closed) {
				return;
			}

			// Stops OkHttp's dispatcher threads, the token requests' too. Requests already running may
			// still finish.
			this.httpClient.dispatcher().executorService().shutdown();
			this.authDispatcher.executorService().shutdown();

		} finally {
			this.closed = true;
			this.lock.unlock();
		}
	}

	private OkHttpClient createHttpClient() {
		// All three timeouts are two minutes. Clients derived with newBuilder inherit these
		// timeouts, the authenticator and the header interceptor.
		OkHttpClient.Builder builder = new OkHttpClient.Builder() //
				.readTimeout(2, TimeUnit.MINUTES) //
				.connectTimeout(2, TimeUnit.MINUTES) //
				.writeTimeout(2, TimeUnit.MINUTES) //
				.authenticator(this.authenticator) //
				.addInterceptor(new DefaultHeadersInjectingInterceptor());

		// Body logging is on only when the JVM runs with -Dtoro.marketplace.debug=true. It is
		// added after the header interceptor, so it logs the injected headers.
		if (debugEnabled()) {
			builder = builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
		}

		return builder.build();
	}

	private boolean debugEnabled() {
		return Boolean.getBoolean("toro.marketplace.debug");
	}

	private ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		return mapper;
	}

	@Subscribe
	public void onCredentialsRejected(CredentialsRejectedEvent event) throws Exception {
		logger.debug("Credentials was rejected during a request, so this factory is now stale and must be disposed. "
				+ "Re-authenticate using a new factory instance");
		// The token is cleared, then close runs through the base class, so every later getX call
		// throws IllegalStateException.
		this.token = null;
		this.close();
	}

	/**
	 * Counts this response plus each prior one in its chain of retries. A response with no prior
	 * response gives 1, and a retry after one 401 gives 2.
	 */
	private static int responseCount(okhttp3.Response response) {
		int result = 1;

		while ((response = response.priorResponse()) != null) {
			result++;
		}

		return result;
	}

	class DefaultHeadersInjectingInterceptor implements Interceptor {

		/**
		 * Adds a JSON Accept header when the caller set none, and always overwrites User-Agent.
		 */
		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			Request.Builder builder = request.newBuilder();

			if (request.header("Accept") == null) {
				builder = builder.header("Accept", "application/json");
			}

			builder = builder.header("User-Agent", Build.getUserAgent());

			okhttp3.Response response = chain.proceed(builder.build());

			int responseCount = responseCount(response);

			// This interceptor sees the response after the authenticator's follow-ups, so the
			// count covers the whole chain. At 18 or more, the response is closed before the
			// exception so its connection is released.
			if (responseCount >= 18) {
				response.close();
				throw new ProtocolException("Too many follow-up requests: " + responseCount);
			}

			return response;
		}

	}

	/**
	 * Serves as the OkHttp authenticator for 401 responses and, as a Supplier, as the source of
	 * the current token. Its lock serializes login and the clearing of the token.
	 */
	class OAuth2Authenticator implements Authenticator, Supplier<OAuthToken> {

		private static final String AUTH_PREFIX = "Bearer ";

		private static final int MAX_FOLLOW_UP = 15;

		private final ReentrantLock lock;

		/**
		 * Clock time of the last successful login, used as the base for the local expiry check in
		 * shouldRefresh.
		 */
		private long lastLoginRequest;

		OAuth2Authenticator() {
			this.lock = new ReentrantLock();
		}

		/**
		 * Returning a request makes OkHttp retry with it; returning null hands the failing
		 * response to the caller.
		 */
		@Override
		public Request authenticate(Route route, okhttp3.Response response) throws IOException {
			Request request = response.request();

			// Token endpoint requests are retried unchanged, without touching tokens. The first
			// and second responses are retried, and the third goes back to the caller.
			if (shouldSkip(request)) {

				int responseCount = responseCount(response);

				if (responseCount >= 3) {
					return null;
				}

				return request;
			}

			if (response.code() != 401) {
				return request;
			}

			OAuthToken token;

			try {
				token = get();
				String previousToken = extractToken(request);

				// The request already carried this token, so the server rejected it. While the
				// token has not expired locally, the request waits and is retried; otherwise a new
				// login follows.
				if (token.accessToken().equals(previousToken)) {
					boolean shouldRefreshYet = shouldRefresh(token);

					if (!shouldRefreshYet) {
						// For example, the first 401 on a request has no prior response, so c is
						// 0, the wait is 0 ms and the retry is immediate. The next 401 waits the
						// back-off's first interval.
						long waitInterval = nextBackOff(response);

						if (waitInterval != -1L) {
							Uninterruptibles.sleepUninterruptibly(waitInterval, TimeUnit.MILLISECONDS);
							return request;
						}
					}

					// Reached when the token has expired by the local clock, or when the back-off
					// gave -1. Clearing the token makes get() perform a new login.
					prepareForRefresh();
					token = get();
				}

			} catch (Exception ex) {
				token = null;
			}

			// No token could be had, so the 401 goes back to the caller.
			if (token == null) {
				return null;
			}

			// When the request carried no token or an older one, the current token is used
			// directly, with no new login.
			return request.newBuilder().header("Accept", "application/json")
					.header("Authorization", AUTH_PREFIX + token.accessToken()).build();
		}

		private String extractToken(Request request) {
			String header = request.header("Authorization");
			header = Strings.nullToEmpty(header);

			return header.startsWith(AUTH_PREFIX) ? header.substring(AUTH_PREFIX.length()) : header;
		}

		/**
		 * For example, a login at 1,000,000 ms with a 3,600-second token expires at 4,600,000 ms,
		 * after which this returns true.
		 */
		private boolean shouldRefresh(OAuthToken token) {
			long expiryDate = this.lastLoginRequest + token.expiresIn(TimeUnit.MILLISECONDS);
			return System.currentTimeMillis() >= expiryDate;
		}

		private long nextBackOff(okhttp3.Response response) {
			// Counts only prior responses; at 15 or more, -1 ends the waiting.
			int c = responseCount(response) - 1;

			if (c >= MAX_FOLLOW_UP) {
				return -1L;
			}

			// A fresh execution is stepped c times, so the wait is the c-th interval of the
			// configured back-off. A -1 from that step also stops the waiting in authenticate.
			BackOffExecution exec = retryBackOff.start();
			long backOff = 0;

			for (int i = 0; i < c; i++) {
				backOff = exec.nextBackOff();
			}

			return backOff;
		}

		private boolean shouldSkip(Request request) {
			HttpUrl url = request.url();

			if (url.pathSize() < 2) {
				return false;
			}

			// True when the first segment is a suffix of "/oauth", for example "oauth" from
			// "/oauth/token". Single-segment paths returned false above.
			return ApiUrls.OAUTH.endsWith(url.pathSegments().get(0));
		}

		@Override
		public OAuthToken get() {
			this.lock.lock();

			try {
				if (token != null) {
					return token;
				}

				// Login happens only while the token is null. The timestamp is taken after login
				// returns, so the expiry check counts from the response.
				token = getOAuthApi().login();
				this.lastLoginRequest = System.currentTimeMillis();

				return token;

			} catch (Exception ex) {
				// Any login failure becomes the parser's exception, built with no response;
				// authenticate turns it into a null token.
				throw exceptionParser.apply(null, ex);

			} finally {
				this.lock.unlock();
			}
		}

		private void prepareForRefresh() {
			this.lock.lock();

			try {
				token = null;

			} finally {
				this.lock.unlock();
			}
		}

		private void revoke() {
			getOAuthApi().logout(this.get().accessToken());
		}

	}

}
