/*
 * A Request with no wire form: getHeader returns null, write sends nothing and the data length is
 * 0, so posting one puts no bytes on the socket.
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.service.LBSApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class JSONRequest extends Request<Serializable> {


	public JSONRequest()
	{
		super();
	}
	
	public JSONRequest(LBSApplication app) {
		super(app);
		
	}

	public byte[] getHeader() {
		return null;
	}

	protected void write(OutputStream out) throws IOException {

	}

	public long getRequestDataLength() {
		return 0;
	}
}
