/*
 * Fixed-capacity FIFO of requests, with three slots by default. When it is full, in drops the
 * oldest, so the newest still fits.
 */
package com.dorsatia.lbs.net.interactive;

public class RequestQueue {

	private Request[] requests;
	
	private int size = 0;
	
	public RequestQueue()
	{
		requests = new Request[3];
	}
	
	public RequestQueue(int size)
	{
		requests = new Request[size];
	}
	/*
	 * 相当于入队
	 */
	public void in(Request request)
	{
		// With five slots full, out removes index 0 and shifts the other four down, and the new
		// request lands at index 4.
		if (size>=requests.length) {
			out();
		}
		requests[size] = request;
		size++;
	}
	
	/*
	 * 相当于出队
	 */
	public Request out()
	{
		Request r = requests[0]; //get the first
		if (r!=null) {
		    for (int i = 1; i < size; i++) {
		          requests[i - 1] = requests[i];
		          requests[i] = null;
		    }
		    requests[size - 1] = null;
		    size--;
		}
		return r;
	}
	
    public boolean isEmpty() {
        return (size == 0);
    }
}
