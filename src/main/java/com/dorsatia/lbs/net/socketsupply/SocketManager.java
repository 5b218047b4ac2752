package com.dorsatia.lbs.net.socketsupply;

import java.net.Socket;

/**
 * Holds the one connection to the server that the whole app shares.
 */
public interface SocketManager {

	/**
	 * -1 when the server could not be reached, 1 when connected, 0 once closed.
	 */
	public int getState();

	/**
	 * Never null: an unconnected Socket when the server could not be reached.
	 */
	public Socket getSocket();

	public void close();

	/**
	 * Closes the connection and opens a new one.
	 */
	public void refresh();
}
