package com.dorsatia.lbs.manage.map;

import android.os.Handler;
import android.os.Message;

/**
 * Periodically sends message 1 to the handler so the map gets refreshed.
 */
public class MapThread implements Runnable {

	private long _intervalTime = 5 * 60 * 1000; //5 minutes as default.
	private Handler _handler;
	
	public MapThread(Handler handler, long intervalTime){
		_handler = handler;
		_intervalTime = intervalTime;
	}

	@Override 
	public void run  () {
		// The message is sent before sleeping, so the first refresh is immediate. An interrupt
		// (the map screen closing) ends the loop.
		while (true) {
			try {
				Message message = new Message();
				message.what = 1;
				_handler.sendMessage(message);
				Thread.sleep(_intervalTime);//sleep the time asked
			} catch (InterruptedException ex) {
				return;
			}
		}		
	}
}
