/*
 * Parses a 256-byte response header into a Response. getHeader turns the header lines into a map,
 * and getResponse picks the subclass by ContentType and copies the header fields into it.
 */
package com.dorsatia.lbs.net.interactive;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ResponseFactory {

	public static Response getResponse(byte[] h) {
		Map<String, String> header = getHeader(h);
		Response response;
		// An empty map gives an ErrorResponse with 1, and a missing ContentType gives one with 0;
		// neither gets the other fields.
		if (header.isEmpty()) {
			response = new ErrorResponse("没有头文件",1);
		} else if ((header.get("ContentType") == null)) {
			response = new ErrorResponse("头文件没有设置ContentType", 0);
		} else {
			String contentType = header.get("ContentType");
			// "file" gives a FileResponse named by FileName, "error" gives a ServerErrorResponse,
			// and any other value gives a TextResponse.
			if ("file".equals(contentType)) {
				FileResponse fr = new FileResponse();
				fr.setFileName(header.get("FileName"));
				response = fr;
			} else if ("error".equals(contentType)) {
				response = new ServerErrorResponse();
			} else {
				response = new TextResponse();
			}
			response.setAction(header.get("Action"));
			response.setCharsetEncode(header.get("CharsetEncode"));
			response.setContentType(header.get("ContentType"));
			response.setSessionID(header.get("SessionId"));
			// A missing or non-numeric ResponseDataLength makes parseInt throw
			// NumberFormatException.
			response.setResponseDataLength(Integer.parseInt(header.get("ResponseDataLength")));
		}
		return response;
	}

	public static Map<String, String> getHeader(byte[] h) {
		Map<String, String> header = new HashMap<String, String>();
		if (h != null && h.length != 0) {
			try {
				String[] head;
				ByteArrayInputStream bi = new ByteArrayInputStream(h);
				BufferedReader br = new BufferedReader((new InputStreamReader(
						bi)));
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					System.out.println("------------->Head parts:"+line);
					head = line.split(":");
					// Lines that do not split into exactly two parts are skipped. Examples are
					// "Time:12:30", "Key:" with an empty value, and the trailing zero padding,
					// which has no colon.
					if (head.length == 2) {
						header.put(head[0], head[1]);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return header;
	}
}
