/*
 * Hands each response or error to the wrapped Client on the thread that built this adapter, not on
 * the caller's thread. onReceive and onError wrap the value in a Message marked 1 or -1 and post
 * it to a Handler, and handleMessage turns any mark other than -1 back into a Response. The
 * no-argument Handler binds to the constructing thread's Looper, so that thread must have one, as
 * the main thread does.
 */
package com.dorsatia.lbs.net.adapater;

import android.os.Handler;
import android.os.Message;

import com.dorsatia.lbs.net.interactive.Response;

public class AdapaterClients implements Client{

	private Handler responseHandler;
	
	public AdapaterClients(final Client client)
	{
		responseHandler = new Handler()
		{


			public void handleMessage(Message msg) {
				// 将消息通过client发送给处理端。

				if(msg.what==-1)
				{
					Exception e = (Exception) msg.obj;
					client.onError(e);
					
				}else
				{
					Response response = (Response)msg.obj;
					client.onReceive(response);
				}
				
		
			}
			
		};
		
		
	}
	@Override
	public void onReceive(Response response) {
		// 将接收到的信息通过消息机制发送给client端来解决
		// client处理。
		 Message message = new Message();
		 message.obj = response;
		 message.what = 1;
		 
		 responseHandler.sendMessage(message);
		
	}

	@Override
	public void onError(Exception e) {
		// 收到出错消息后，直接通过handler传递出去给用户 。
		Message message = new Message();
		 message.obj = e;
		 message.what = -1;
		 
		 responseHandler.sendMessage(message);
		
	}

}
