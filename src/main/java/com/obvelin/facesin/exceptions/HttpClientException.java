/*
 * Carries an HTTP response code and message as an IOException, keeping both public and joined in
 * the message.
 */
package com.obvelin.facesin.exceptions;

import java.io.IOException;

public class HttpClientException extends IOException
{
	private static final long serialVersionUID = 8035805846789717274L;

	public int code;
	public String message;

	public HttpClientException(int code, String message)
	{
		super("Http response: " + code + ", " + message);
		this.code = code;
		this.message = message;
	}
}
