package com.dorsatia.lbs.manage;

import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.service.LBSApplication;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Small helpers shared by the screens.
 */
public class CommonManage {

	/**
	 * True for null and for text that is empty or only blanks.
	 */
	public static boolean isNull(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean notNull(String text) {
		return !isNull(text);
	}

	/**
	 * Posts data as a text request. The answer comes to the PostOffice's client; when the request
	 * can't be posted, target's method methodName is called at once with a null Response.
	 */
	public static void sendRequest(String action, StringBuffer data, Object target,
			String methodName) {
		Request<String> request = new TextRequest(LBSApplication.instance);
		request.setAction(action);
		request.setRequestData(data.toString());
		try {
			PostOffice.getPostOffice().post(request);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Method method = target.getClass().getMethod(methodName, Response.class);
				method.invoke(target, (Response) null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
