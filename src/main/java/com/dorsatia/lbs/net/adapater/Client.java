/*
 * Receives each parsed Response, or an Exception reported when listening or starting the listener
 * fails.
 */
package com.dorsatia.lbs.net.adapater;

import com.dorsatia.lbs.net.interactive.Response;

public interface Client {

	// 接收数据
	public  void  onReceive(Response response);
	
	// 出现异常
	public void onError(Exception e);
}
