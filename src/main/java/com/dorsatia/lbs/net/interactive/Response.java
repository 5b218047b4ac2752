package com.dorsatia.lbs.net.interactive;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * 
 * @解释 Response对象用户存放需要返回得响应对象。
 * 
 */
public abstract class Response implements Serializable {
	private static final long serialVersionUID = 1L;


	private String sessionID;

	private String contentType;

	private String charsetEncode;
	
	/**
	 * The body byte count from the header's ResponseDataLength; read() uses it to decide how much
	 * to consume.
	 */
	private int responseDataLength;

	/**
	 * After read(), this holds a String for text and server-error responses, or the written File
	 * for file responses.
	 */
	private Serializable responseData;

	/**
	 * @attribute action
	 */
	private String action;
	
	public String getContentType() {
		return contentType;
	}

	public String getCharsetEncode() {
		return charsetEncode;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	
	public String getSessionID() {
		return sessionID;
	}


	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}


	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setCharsetEncode(String charsetEncode) {
		this.charsetEncode = charsetEncode;
	}
	
	public int getResponseDataLength() {
		return responseDataLength;
	}

	public void setResponseDataLength(int responseDataLength) {
		this.responseDataLength = responseDataLength;
	}

	public Serializable getResponseData() {
		return responseData;
	}

	public void setResponseData(Serializable responseData) {
		this.responseData = responseData;
	}

	/**
	 * Called after the 256-byte header has been taken. It must consume exactly the body so the
	 * next header starts in the right place.
	 */
	protected abstract void read(InputStream is)  throws IOException;

	/**
	 * Reads until b is full or the stream ends, since a socket may hand one buffer over in several
	 * reads. Returns the bytes read, or -1 when the stream had ended before the first.
	 */
	protected static int readFully(InputStream is, byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			int i = is.read(b, n, b.length - n);
			if (i == -1) {
				return n == 0 ? -1 : n;
			}
			n += i;
		}
		return n;
	}

}
