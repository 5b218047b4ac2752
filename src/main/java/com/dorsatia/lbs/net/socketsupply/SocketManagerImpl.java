/*
 * Makes the shared connection lazily on the first request and records the outcome in state. close
 * and refresh then act on that one socket. If connecting fails, getSocket still returns the
 * unconnected Socket, so callers must check getState.
 */
package com.dorsatia.lbs.net.socketsupply;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.service.LBSApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to the server named by the string resource SERVER_ADDR ("host:port").
 */
public class SocketManagerImpl implements SocketManager {

	/**
	 * The connection is given this many milliseconds before connect gives up and sets state to -1.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	private static SocketManagerImpl socketManager;

	private Socket socket;

	private int state;

	/**
	 * The method is synchronized so two threads asking at once can't both create and connect a
	 * manager.
	 */
	public static synchronized SocketManager getSocketManager() {
		if (socketManager == null) {
			socketManager = new SocketManagerImpl();
			socketManager.connect();
		}
		return socketManager;
	}

	private SocketManagerImpl() {
	}

	private void connect() {
		// SERVER_ADDR must hold a host and a port joined by one colon. Without a port, address[1]
		// is out of range.
		String[] address = LBSApplication.instance.getString(R.string.SERVER_ADDR).split(":");
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])),
					CONNECT_TIMEOUT);
			state = 1;
		} catch (IOException e) {
			e.printStackTrace();
			state = -1;
		}
	}

	public int getState() {
		return state;
	}

	public Socket getSocket() {
		return socket;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// state becomes 0 even when close threw.
		state = 0;
	}

	public void refresh() {
		close();
		// A closed Socket can't be connected again, so connect builds a new one here.
		connect();
	}
}
