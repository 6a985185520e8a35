/*
 * Wraps an ApiError as an IOException, using its text as the message and keeping it public.
 */
package com.obvelin.facesin.exceptions;

import com.obvelin.facesin.api.jsonclasses.ApiError;

import java.io.IOException;

public class ApiErrorException extends IOException
{
	private static final long serialVersionUID = 6235739386883300278L;

	public ApiError apiError;

	public ApiErrorException(ApiError ae)
	{
		super(ae.toString());
		apiError = ae;
	}
}
