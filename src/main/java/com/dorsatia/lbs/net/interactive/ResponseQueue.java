/*
 * Fixed array of responses, with three slots by default. in fills the first empty slot; when none
 * is free, it drops the oldest through out and tries again. out shifts the whole array left, not
 * just the filled part.
 */
package com.dorsatia.lbs.net.interactive;

public class ResponseQueue {

	private Response[] responses; 
	
	private int size = 0;
	
	public ResponseQueue()
	{
		 responses = new Response[3];
	}
	
	public ResponseQueue(int size)
	{
		responses = new Response[size];
	}
	
	/*
	 * 相当于入队
	 */
	public void in(Response response)
	{
		// 先从头部查找
		boolean isInside=false;
		for (int i = 0; i < responses.length; i++) {
			if (responses[i]==null) {
				responses[i] = response;
				isInside = true;
				size++;
				break;
			}
		}
		// 内部没有空间了，就把它全部压缩一下  然后在尝试吧。
		if (!isInside) {
			// Once out frees the last slot, the retry places the response there, so with five full
			// it lands at index 4.
			out();
			in(response);
		}
	}
	
	/*
	 * 相当于出队
	 */
	public Response out()
	{
		Response r = responses[0]; //get the first
		if (r!=null) {
		    for (int i = 1; i < responses.length; i++) {
		    	responses[i-1] = responses[i];
		    }
		    responses[responses.length-1]=null;
		    size--;
		}
		return r;
	}
	
    public boolean isEmpty() {
        return (size == 0);
    }
}
