/*
 * Unchecked, so marketplace failures need no throws clauses; the cause constructor keeps the
 * underlying error.
 */
package io.toro.marketplace.core;

/**
 * A call to the marketplace failed.
 */
public class ApiServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ApiServiceException(String message)
	{
		super(message);
	}

	public ApiServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
