package io.toro.marketplace.core;

/**
 * The marketplace answered in a form that this client does not support.
 */
public class UnsupportedApiException extends ApiServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of ApiServiceException, so a catch of that also catches this.
	 */
	public UnsupportedApiException(String message)
	{
		super(message);
	}
}
