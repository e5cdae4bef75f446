/*
 * A subtype of ApiServiceException, so code that catches every marketplace failure also catches
 * rejected credentials.
 */
package io.toro.marketplace.core;

/**
 * The marketplace rejected the credentials.
 */
public class ApiAuthenticationException extends ApiServiceException
{
	private static final long serialVersionUID = 1L;

	public ApiAuthenticationException(String message)
	{
		super(message);
	}

	public ApiAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
