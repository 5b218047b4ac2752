/*
 * Base for outgoing messages: it carries header fields and a Serializable payload. Subclasses
 * supply the header bytes, the payload length and write, which PostOffice.sendRequest calls with
 * the socket's output stream. Defaults are content type "text/xml", charset "gbk", keep-alive on
 * and isSyn true.
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.service.LBSApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class Request<T extends Serializable> {

	private static final long serialVersionUID = 1L;

	private String host;

	private String action;

	private boolean isSyn = true;

	private String contentType = "text/xml";

	/**
	 * This value is sent as the CharsetEncode header line, but the text subclasses encode their
	 * strings with getBytes() in the platform default charset.
	 */
	private String charsetEncode = "gbk";

	private boolean keepAlive = true;

	private String sessionId;

	private int requestDataLength;

	/**
	 * Typed as Serializable rather than T, so setRequestData accepts any Serializable whatever T
	 * is.
	 */
	private Serializable requestData;
	
	public Request() {
		
	}

	/**
	 * Copies the app's session id once; the no-argument constructor leaves it null.
	 */
	public Request(LBSApplication app) {
		sessionId = app.getSessionID();
	}

	public String getHost() {
		return host;
	}

	protected void setHost(String host) {
		this.host = host;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isSyn() {
		return isSyn;
	}

	public void setSyn(boolean isSyn) {
		this.isSyn = isSyn;
	}

	public String getContentType() {
		return contentType;
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharsetEncode() {
		return charsetEncode;
	}

	public void setCharsetEncode(String charsetEncode) {
		this.charsetEncode = charsetEncode;
	}

	public Serializable getRequestData() {
		return requestData;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	protected void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setRequestDataLength(int requestDataLength) {
		this.requestDataLength = requestDataLength;
	}

	public void setRequestData(Serializable requestData) {
		this.requestData = requestData;
	}

	public abstract byte[] getHeader();

	public abstract long getRequestDataLength();

	protected abstract void write(OutputStream out) throws IOException;

}
