package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.AppTest;
import com.dorsatia.lbs.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Another phone on the server stand-in, speaking the protocol through the app's own request and
 * response classes.
 */
public class Phone {

	private final Socket socket = new Socket("127.0.0.1", AppTest.PORT);
	private final DataInputStream in;

	public Phone() throws IOException {
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
	}

	public void send(String action, String body) throws IOException {
		TextRequest request = new TextRequest();
		request.setAction(action);
		request.setRequestData(body);
		request.write(socket.getOutputStream());
	}

	public Response receive() throws IOException {
		byte[] header = new byte[256];
		in.readFully(header);
		Response response = ResponseFactory.getResponse(header);
		response.read(in);
		return response;
	}

	public JSONObject ask(String action, String body) throws Exception {
		send(action, body);
		return new JSONObject(receive().getResponseData().toString());
	}

	/** Registers a member (which logs this phone in as it) and returns its id. */
	public String register(String name, String password, String nickName, String sex)
			throws Exception {
		return ask("regist", "{name:\"" + name + "\",password:\"" + password
				+ "\",email:\"m@example.com\",nickName:\"" + StringUtil.enUnicode(nickName)
				+ "\",sex:\"" + sex + "\"}").getJSONObject("memberinfo").getString("id");
	}

	public void close() throws IOException {
		socket.close();
	}
}
