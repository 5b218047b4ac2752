/*
 * Sends a text request as a 256-byte header of "Key:value" lines followed by the payload's
 * toString bytes, with content type "text".
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.service.LBSApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class TextRequest extends Request<String> {

	private static final long serialVersionUID = 1L;

	public TextRequest(LBSApplication app) {
		super(app);
		super.setContentType("text");
	}

	public TextRequest() {
		super.setContentType("text");
	}

	public long getRequestDataLength() {
		Serializable data = super.getRequestData();
		// Counts bytes in the platform default charset, so a payload of "0" gives 1 and a null
		// payload gives 0.
		return data == null ? 0 : data.toString().getBytes().length;
	}

	public byte[] getHeader() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Action:").append(super.getAction()).append("\r\n");
		buffer.append("ContentType:").append(super.getContentType()).append(
				"\r\n");
		buffer.append("CharsetEncode:").append(super.getCharsetEncode())
				.append("\r\n");
		buffer.append("KeepAlive:").append(super.isKeepAlive()).append("\r\n")
				.append("RequestDataLength:").append(this.getRequestDataLength())
				.append("\r\n");
		
		byte[] b = buffer.toString().getBytes();
		byte[] header = new byte[256];
		// Zero-padded or cut to exactly 256 bytes, to match the receiver's fixed header read. No
		// SessionId line is written.
		System.arraycopy(b, 0, header, 0, b.length > 256 ? 256 : b.length);
		
		return header;
	}

	@Override
	protected void write(OutputStream out) throws IOException {
		out.write(this.getHeader());
		out.flush();
		// A null payload throws NullPointerException here.
		byte[] buffer = ((super.getRequestData()).toString()).getBytes();
		out.write(buffer);
		out.flush();

	}
}
