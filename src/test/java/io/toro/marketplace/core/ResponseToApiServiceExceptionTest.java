package io.toro.marketplace.core;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Response;

public class ResponseToApiServiceExceptionTest {

	private final List<ApiAuthenticationException> rejections = new ArrayList<>();

	private final ResponseToApiServiceException parser;

	public ResponseToApiServiceExceptionTest() {
		EventBus eventBus = new EventBus();
		eventBus.register(new Object() {
			@Subscribe
			public void onRejected(CredentialsRejectedEvent event) {
				rejections.add(event.getException());
			}
		});
		parser = new ResponseToApiServiceException(new ObjectMapper(), eventBus);
	}

	private static Response<?> error(int code, String body) {
		return Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body));
	}

	@Test
	public void a401ReadsErrorDescriptionThenMessageAndPostsTheRejection() {
		ApiServiceException rejected = parser.apply(error(401, "{\"error_description\":\"Bad credentials\"}"), null);
		ApiServiceException expired = parser.apply(error(401, "{\"error_description\":\"x\",\"message\":\"Expired\"}"), null);

		assertTrue(rejected instanceof ApiAuthenticationException);
		assertEquals("Bad credentials", rejected.getMessage());
		assertEquals("Expired", expired.getMessage());
		assertEquals(rejected, rejections.get(0));
		assertEquals(2, rejections.size());
	}

	@Test
	public void otherErrorsReadContentThenMessageThenTheWholeBodyElseTheStatus() {
		assertEquals("Quota", parser.apply(error(500, "{\"content\":\"Quota\",\"message\":\"m\"}"), null).getMessage());
		assertEquals("Gone", parser.apply(error(404, "{\"message\":\"Gone\"}"), null).getMessage());
		assertEquals("{code=7}", parser.apply(error(400, "{\"code\":7}"), null).getMessage());
		assertEquals("API call returned 503, with no body", parser.apply(error(503, ""), null).getMessage());
		assertTrue(rejections.isEmpty());
	}

	@Test
	public void aFailureWithoutResponseIsRethrownAndARejectionPosted() {
		ApiAuthenticationException rejected = new ApiAuthenticationException("no");
		IOException down = new IOException("down");

		assertSame(rejected, assertThrows(ApiAuthenticationException.class, () -> parser.apply(null, rejected)));
		assertSame(down, assertThrows(ApiServiceException.class, () -> parser.apply(null, down)).getCause());
		assertEquals(singletonList(rejected), rejections);
	}
}
