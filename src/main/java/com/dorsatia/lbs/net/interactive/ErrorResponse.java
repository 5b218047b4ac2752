package com.dorsatia.lbs.net.interactive;

import java.io.InputStream;

/**
 * Made by ResponseFactory for a header it can't use: code 1 when there is no header, 0 when it has
 * no ContentType. Its message is its response data; it has no body to read.
 */
public class ErrorResponse extends Response {

	private static final long serialVersionUID = 1L;

	private int code;

	public ErrorResponse(String message, int code) {
		this.code = code;
		super.setResponseData(message);
	}

	public int getCode() {
		return code;
	}

	protected void read(InputStream is) {
	}
}
