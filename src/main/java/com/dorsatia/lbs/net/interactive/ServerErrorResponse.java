/*
 * Reads ResponseDataLength body bytes into memory, in 128-byte chunks plus a tail, and stores the
 * decoded text as the response data.
 */
package com.dorsatia.lbs.net.interactive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServerErrorResponse extends Response {

	private static final long serialVersionUID = 1L;
	private ByteArrayOutputStream buffer;
	
	public ServerErrorResponse()
	{
		buffer = new ByteArrayOutputStream();
	}
	
	protected void read(InputStream is) throws IOException {
		
		byte[] buff = null;
		int dataLength = super.getResponseDataLength();
		int _count = 128;
		// _count runs one chunk ahead of the bytes read. For 300 bytes the loop reads 128 and 128
		// and stops with _count at 384, so the tail is 300+128-384 = 44.
		int _bufferSize = (dataLength > 128 ? 128 : dataLength);
		while(true)
		{
			buff = new byte[_bufferSize];
			int i = readFully(is, buff);
			if(i==-1)
			{
				break;
			}
			buffer.write(buff, 0, i);
			_count +=128;
			
			if (_count>dataLength) {
				break;
			}
			
		}
		
		if(dataLength>128)
		{
			int _otherLength = dataLength+128-_count;
			byte[] tail = new byte[_otherLength];
			int i = readFully(is, tail);
			// A stream that ends early leaves a shorter body.
			if (i > 0)
				buffer.write(tail, 0, i);
		}
			
		// The body is decoded as GBK once it is whole, so a character split between two chunks
		// stays one character.
		String text = buffer.toString("gbk");
		System.out.println("------------------>"+text);

		super.setResponseData(text);
	}

}
