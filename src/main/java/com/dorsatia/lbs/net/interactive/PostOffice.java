/*
 * Owns the one shared socket connection. post queues a Request and writes the queue to the
 * socket's output stream. A ByteDataListener thread reads responses and hands each to the
 * registered Client, or to a bounded ResponseQueue when there is none. state gates both sides: 1
 * once init has the streams, 0 after stopWork, -1 after a failure, and post works only at 1. Call
 * getPostOffice, then setClient to start listening, then post; refresh runs stopWork, gets a new
 * socket from the SocketManager, and runs init.
 */
package com.dorsatia.lbs.net.interactive;

import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.socketsupply.SocketManager;
import com.dorsatia.lbs.net.socketsupply.SocketManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PostOffice {
	/**
	 * @attribute 连接套接字
	 */
	private Socket socket;
	/**
	 * @attribute 套接字所使用的输入流
	 */
	private InputStream inputStream;

	
	/**
	 * @attribute 套接字所使用的输出流
	 */
	private OutputStream outputStream;
	
	/**
	 * @attribute socket 管理器。
	 */
	private SocketManager socketManager;
	
	/**
	 * @attribute request 请求队列 
	 */
	private RequestQueue requestQueue;
	
	/**
	 * @attribute response 响应队列
	 */
	private ResponseQueue responseQueue;

	/**
	 * 状态：-1，创建失败，0，已停止，1，可以使用
	 */
	private int state;
	
	/**
	 * @attribute client 客户端，用于接收服务器传回的响应。
	 */
	private Client client;

	/**
	 * A Thread can be started only once, so stopWork drops it and startListen builds a fresh one
	 * when it is null.
	 */
	private ByteDataListener dataListener;

	private static PostOffice postOffice;

	public  static PostOffice getPostOffice()
	{
		// The first call builds and inits the instance; later calls return it as is, whatever its
		// state.
		if (postOffice==null) {
			postOffice = new PostOffice();
			postOffice.init();
		}
		
		return postOffice;
	}
	
	
	// 为了保证该类只有一个，将其提升为单例
	private PostOffice() {
		state=0;
		socketManager = SocketManagerImpl.getSocketManager();
		// Both queues hold five items, and when full their in drops the oldest.
		responseQueue = new ResponseQueue(5);
		requestQueue = new RequestQueue(5);
		
	}
	

	/**
	 * 
	 * 从socket管理器获取连接和输入输出流，并创建监听进程。
	 * 
	 */
	public  void init() {
		// When the manager has failed, nothing changes and state stays as it was, so post keeps
		// refusing.
		if (socketManager.getState()!=-1) {
			socket = socketManager.getSocket();
			try {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				state=1;
			} catch (IOException e) {
				// 设置状态-1
				state=-1;
				e.printStackTrace();
				return;
			}
			
			dataListener = new ByteDataListener(this);
		}
	}

	/**
	 * 
	 * 出现异常后将状态置为-1，并通知client。
	 */
	protected void onErrorCome(Exception e) {
		state = -1;
		if (client != null) {
			client.onError(e);
		}
	}

	/**
	 * 
	 * 收到响应后，如果有client就直接交给client，否则放入响应队列。
	 */
	protected void onResponseCome(Response response) {
		// A null response comes from a stream end after stopWork has set state to 0, and it is
		// dropped.
		if (response != null) {
			if (client != null) {
				client.onReceive(response);
			} else {
				setInQueue(response);
			}
		}
	}

	/**
	 * 
	 * PostOffice邮寄出去的东西不应该是Object，而是request。所以在发送request，需要进行对象转换到byte[] 然后直接将byte[]
	 * 发送出去 !!这里有一个问题：因为拼装报文header时候肯定会用一个字符串进行传递，所以最保险的传递办法就是传递返回byte[]
	 * 
	 * request 请求，建议将该数据对象放入一个请求队伍。
	 */
	public void post(Request request) throws IOException {
		if(this.state==-1||this.state==0)
		{
			throw new IOException("网络连接异常，暂时无法发送数据，请刷新连接");
		}else {
			// Requests go out at once on the caller's thread, in queue order, and a write failure
			// reaches the caller as an IOException.
			requestQueue.in(request);
			sendRequest();
		}
	}

	/**
	 * 
	 * 从输入流中获取数据。
	 * 
	 * @return 正常情况下返回Response对象
	 */
	protected Response receiveResponse() throws IOException {

		//读取256字节的头部
		byte[] _headerBuffer = new byte[256];
		
		// Takes the 256-byte header whole, the same fixed size requests write.
		int i = Response.readFully(inputStream, _headerBuffer);
		Response response = null;
		// -1 means the stream ended before any header byte arrived. A shorter header keeps its
		// zero fill and is still parsed.
		if(i==-1)
		{
			//这里是有可能是因为我开启了停止服务。如果没有开启了停止服务，才是正常的情况
			if(this.state==0)
			{
				return null;
			}
			//我抛出异常，并且由该类的dataListener对其进过处理。
			throw new IOException("连接服务器失败！");
		}else
		{
			// 如果读取到文件头部分，根据服务器传回的响应内容进行反序列化转换为response对象
			response = ResponseFactory.getResponse(_headerBuffer);
			
			// 错误类型响应不再读取数据部分
			if(response instanceof ErrorResponse||response instanceof ServerErrorResponse)
			{
				// 什么都不做，等待整个请求结束
			}else
			{
				// The subclass reads the body using ResponseDataLength. The bodies of both error
				// kinds are left unread on the stream.
				response.read(inputStream);
			}
		}
		
		return response;
	}

	/**
	 * 
	 *  刷新连接，重新连接服务器端执行，但客户端不用退出。
	 * 
	 */
	public void refresh()
	{
		// stopWork must run first, because its logout post needs state 1 and the old socket.
		stopWork();
		socketManager.refresh();
		init();
	}
	
	/**
	 * 
	 * 取消该客户端。
	 */
	public void revokeClient() {
		this.client = null;
	}

	/**
	 * 
	 * 直接发送出去
	 * 
	 * @throws IOException
	 */
	protected void sendRequest() throws IOException {
		while(!requestQueue.isEmpty())
		{
			Request request = requestQueue.out();
			request.write(this.outputStream);
		}

	}

	/**
	 * 
	 * 设定或者重新设定client，并开始监听。

	 * @param client
	 */
	public void setClient(Client client) {
		this.client = client;
		// If the listener is already running, only runnable is set and no second thread starts.
		startListen();
	}

	/**
	 * 
	 * 如果该client取消了或者是挂掉了，但是数据依然发送过来，给我放在该处等待处理。
	 * 
	 * @param response
	 */
	protected void setInQueue(Response response) {
		responseQueue.in(response);
	}

	/**
	 * 
	 * 开启一个监听进程，不断的监听响应的输入流
	 * 
	 */
	protected void startListen() {
		// 如果网络连接是成功的才能监听。
		if (state==1) {

			if (dataListener == null) {
				dataListener = new ByteDataListener(this);
			}
			
			dataListener.setRunnable(true);
			
			// Any exception from start, such as the one for a thread that was already started, is
			// reported through onErrorCome.
			if (dataListener.isStop()) {
				try {
					dataListener.start();
				} catch (Exception e) {
					e.printStackTrace();
					state =-1;
					onErrorCome(e);
				}
			}
			
		}

	}

	/**
	 * 
	 * 停止监听进程
	 *  
	 */
	protected void stopListen() {
		state = 0;
		dataListener.setRunnable(false);
	}
	
	/**
	 * 
	 * 基本功能就是为了停止当前进程的工作流程。
	 * 但是有没有可能这个进程里面已经进入该socket的通讯中，现在响应不过来。
	 *  
	 *	1)写入服务器端
	 */
	public void stopWork()
	{
		Request<String> request = new TextRequest();
		request.setKeepAlive(false);
		request.setAction("logout");
		request.setRequestData("0");
		try {
			this.post(request);
		} catch (IOException e) {
			e.printStackTrace();
		}

		//2）首先要让其停止，
		state=0;

		// 如果进程执行到这里，是已经发出关闭请求，并且已经断开监听的tcp连接了。
		if (this.dataListener != null) {
			// This ends the loop only after the listener's current blocking read returns. Because
			// state was set to 0 first, a stream end then yields null rather than an error. The
			// listener also skips onErrorCome once runnable is false.
			this.dataListener.setRunnable(false);
		}
		
		this.dataListener = null;
	}
	
}
