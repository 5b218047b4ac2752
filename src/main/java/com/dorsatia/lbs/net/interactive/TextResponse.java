/*
 * Reads a text body of ResponseDataLength bytes, in 128-byte chunks plus a tail, and stores it as
 * a String in the response data.
 */
package com.dorsatia.lbs.net.interactive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextResponse extends Response {

	private static final long serialVersionUID = 1L;
	private ByteArrayOutputStream buffer;
	
	public TextResponse()
	{
		buffer = new ByteArrayOutputStream();
	}
	
	protected void read(InputStream is) throws IOException {
		
		byte[] buff = null;
		int dataLength = super.getResponseDataLength();
		int _count = 128;
		// A body of 128 bytes or less is read as a single chunk of that size. For 100 bytes,
		// _count becomes 256 and the loop ends with no tail.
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
			// For 200 bytes, one chunk of 128 leaves _count at 256, so the tail is 200+128-256 =
			// 72.
			int _otherLength = dataLength+128-_count;
			byte[] tail = new byte[_otherLength];
			int i = readFully(is, tail);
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
