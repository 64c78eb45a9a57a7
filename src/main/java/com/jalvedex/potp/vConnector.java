package com.jalvedex.potp;

/**
 * A connection to the game's server; the delegate hears of each state change.
 */
public abstract class vConnector {

	public static interface Delegate {
		public void onConnectionStateUpdated(int oldState, int newState);
	}

	// 0 offline, 1 connecting, 2 connected, 3 closing
	protected volatile int state = 0;
	protected long connected_time;
	private final Delegate delegate;

	public vConnector(Delegate d) {
		delegate = d;
	}

	/**
	 * Type 0 is a socket connection.
	 */
	public static vConnector getConnector(int type, Delegate d) {
		// Any other type gives null.
		return type == 0 ? new vSocketConnector(d) : null;
	}

	public abstract void connect(String host, int port);

	public abstract int state();

	public abstract byte[] recv();

	public abstract boolean send(Object data);

	public abstract void close();

	protected void setState(int newState) {
		// The delegate is called on the thread that changed the state, after state already holds
		// the new value.
		int oldState = state;
		state = newState;
		if (delegate != null) {
			delegate.onConnectionStateUpdated(oldState, newState);
		}
	}
}
