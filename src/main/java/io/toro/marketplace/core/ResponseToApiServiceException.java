/*
 * Turns a failed HTTP call into an ApiServiceException, reading the JSON error body when there is
 * one and posting a CredentialsRejectedEvent on the event bus for authentication failures. With no
 * response it rethrows instead of returning; with a response it returns the exception for the
 * caller to throw.
 */
package io.toro.marketplace.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.BiFunction;

import okhttp3.ResponseBody;

import retrofit2.Response;

final class ResponseToApiServiceException implements BiFunction<Response, Throwable, ApiServiceException>
{
	private final ObjectMapper objectMapper;
	private final EventBus eventBus;
	
	ResponseToApiServiceException(ObjectMapper objectMapper, EventBus eventBus)
	{
		this.objectMapper = Preconditions.checkNotNull(objectMapper, "null objectMapper");
		this.eventBus = Preconditions.checkNotNull(eventBus, "null eventBus");
	}
	
	@Override public ApiServiceException apply(Response response, Throwable originalEx)
	{
		if (response == null)
		{
			// Without a response only the throwable is available: an authentication failure is
			// announced and rethrown as is, other service exceptions are rethrown unwrapped, and
			// anything else is wrapped.
			if (originalEx instanceof ApiAuthenticationException)
			{
				final ApiAuthenticationException aae = ApiAuthenticationException.class.cast(originalEx);
				
				eventBus.post(new CredentialsRejectedEvent(aae));
				
				throw aae;
			}
			
			Throwables.throwIfInstanceOf(originalEx, ApiServiceException.class);
			throw new ApiServiceException("", originalEx);
		}

		// A successful response has no error to convert, so passing one throws
		// IllegalArgumentException.
		Preconditions.checkArgument(response.isSuccessful() == false, "No exception can be constructed from a successful response");
		
		final ResponseBody body = response.errorBody();

		// A content length of -1, meaning unknown, still passes and the body is parsed; only an
		// empty or absent body goes to the default message.
		if (body != null && body.contentLength() != 0)
		{
			try(InputStream stream = body.byteStream();)
			{
				@SuppressWarnings("unchecked")
				final Map<String, Object> payload = objectMapper.readValue(stream, Map.class);

				// A 401 with an empty body takes the default path below and posts no event.
				if (response.code() == 401)
				{
					String errorMessage = "Credentials was rejected by server";

					if (payload.containsKey("error_description"))
						errorMessage = (String)payload.get("error_description");

					// Checked after error_description, so message wins when both keys are present.
					if (payload.containsKey("message"))
						errorMessage = (String)payload.get("message");

					final ApiAuthenticationException aae = new ApiAuthenticationException(errorMessage, originalEx);
					
					eventBus.post(new CredentialsRejectedEvent(aae));

					return aae;
				}
				
				// Outside 401 the key content takes priority over message, and without either the
				// whole map is used as text.
				if (payload.containsKey("content"))
				{
					final String errorMessage = (String)payload.get("content");
					return new ApiServiceException(errorMessage, originalEx);
				}
				if (payload.containsKey("message"))
				{
					final String errorMessage = (String)payload.get("message");

					return new ApiServiceException(errorMessage, originalEx);
				}
				
				return new ApiServiceException(payload.toString(), originalEx);
			}
			catch (IOException iox)
			{
				// Unreadable or non-JSON bodies fall back to the status-code message, with the
				// parse error as cause.
				return defaultApiException(response, iox);
			}
		}
		
		return defaultApiException(response);
	}
	
	private ApiServiceException defaultApiException(Response response)
	{
		return defaultApiException(response, null);
	}

	private ApiServiceException defaultApiException(Response response, Throwable cause)
	{
		return new ApiServiceException("API call returned "+response.code()+", with no body", cause);
	}
}
