package com.dorsatia.lbs.net.interactive;

import java.io.IOException;

/**
 * 监听进程：不断从PostOffice接收响应并交给PostOffice处理，
 * 如果出现IO异常，就送出错信息并停止监听。
 */
public class ByteDataListener extends Thread {

	private PostOffice office;
	/**
	 * Must be set true before start(), or run() ends at once.
	 */
	private volatile boolean runnable = false;
	/**
	 * Starts true, so startListen knows the thread still has to be started.
	 */
	private volatile boolean isStop = true;

	public ByteDataListener(PostOffice o) {
		this.office = o;
	}

	public void run() {
		isStop = false;
		// 在服务准备好的情况下进行监听。
		while (runnable) {
			try {
				Response response = office.receiveResponse();
				office.onResponseCome(response);
			} catch (IOException e) {
				e.printStackTrace();
				// A listener that stopWork has stopped only sees its own old socket closing; the
				// office may already hold a new connection, which this error must not mark -1.
				if (runnable)
					office.onErrorCome(e);
				runnable = false;
			}
		}

		System.out.println("----------------->关闭 监听进程,Runnable is "+runnable);
		isStop = true;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}

	public boolean isRunnable() {
		return runnable;
	}

	public boolean isStop() {
		return isStop;
	}
}
