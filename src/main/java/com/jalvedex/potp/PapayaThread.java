/*
 * Runs a background thread that keeps a server connection alive and turns each received frame into
 * a command for the manager. run() connects once, then loops until needquit is set. While the
 * connector is not in state 2, it retries after connectInterval milliseconds. On each pass it
 * takes at most one frame from the connector, decodes it with PotpUtils.loads and passes the
 * resulting Vector to PapayaThreadManager.dispatchCmd. send() builds outgoing Vectors on the
 * caller's thread. Connector state changes come back through onConnectionStateUpdated, which the
 * manager turns into delegate callbacks.
 */
package com.jalvedex.potp;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.LogUtils;

import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {
	public vConnector con;
	String host;
	private final int serverport;
	private final PapayaThreadManager manager;
	/**
	 * Set by PapayaThreadManager.close from another thread; volatile so the loop in run() sees it
	 * on its next check.
	 */
	public volatile boolean needquit = false;
	static int tick = 0;

	static int defaultInterval = 3000;
	static int maxInterval = 30000;

	public PapayaThread(PapayaThreadManager manager, String host, int port) {
		this.host = host;
		serverport = port;
		this.manager = manager;
	}

	// connector state 2 means connected
	boolean connect() {
		// With the limit at 1 the body runs once, so each call creates a fresh connector and makes
		// a single attempt; success also restores the 3000 ms wait so the next outage starts from
		// the default again.
		int retrycount = 0;
		while (retrycount < 1) {
			con = vConnector.getConnector(0, this);
			con.connect(host, serverport);
			retrycount++;
			if (con.state() == 2) {
				break;
			}
		}
		boolean connected = con.state() == 2;
		if (connected) {
			resetConnectInterval();
		}
		return connected;
	}

	private void process_commands() throws Exception {
		// Any exception from decoding or from the handler is logged and swallowed, so one bad
		// frame does not end the thread.
		try {
			if (!needquit) {
				byte[] buf = con.recv();
				if (buf != null) {
					Vector s = (Vector) PotpUtils.loads(buf);
					if (s != null) {
						handleCommand(s);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e("Error in process_commands:" + e);
		}
	}

	private void handleCommand(Vector s) {

		// The first element is the command id, and the handler still receives the whole Vector
		// with the id in it; an empty Vector or a non-Integer id throws here and is logged by
		// process_commands.
		int cmd = (Integer) s.elementAt(0);
		if (cmd != 9999 && BaseConfig.DEV_BUILD) {
			LogUtils.d(" recv :  %s", s);
		}
		if (!manager.dispatchCmd(cmd, s)) {
			LogUtils.d(" un handled cmd: " + cmd);
		}
		LogUtils.d("finish handle cmd: %d", cmd);
	}

	long lastt = 0;
	int connectInterval = defaultInterval;

	public void resetConnectInterval() {
		connectInterval = defaultInterval;
	}

	/**
	 * Each failed background attempt adds 1000 ms up to 30000: 3000, 4000, 5000 and so on,
	 * reaching the cap after 27 failures.
	 */
	private void increaseConnectInterval() {
		connectInterval += 1000;
		connectInterval = Math.min(connectInterval, maxInterval);
	}

	public void run() {

		try {
			connect();

			long reconnecttime = System.currentTimeMillis();
			while (!needquit) {
				if (con.state() != 2) {
					// The wait is measured from the last failed attempt, not from when the
					// connection dropped.
					long interval = System.currentTimeMillis() - reconnecttime;
					if (interval >= connectInterval) {
						boolean success = this.connect();
						if (!success) {
							reconnecttime = System.currentTimeMillis();
							// The wait grows only while the manager reports background mode;
							// otherwise every retry keeps the current interval.
							if (manager.isBackground()) {
								increaseConnectInterval();
							}
						}
					} else {
						LogUtils.d("save sleeep : " + connectInterval);
						PotpUtils.safeSleep(500);
					}
				}

				tick++;
				process_commands();
				Thread.yield();
				// Paces the loop at about one pass per 50 ms: if the last pass ended at t0 and
				// this point is reached at t0+20, it sleeps 30 ms; if already later, it sleeps 1
				// ms. On the first pass lastt is 0, so the sleep is 1 ms.
				long mm = lastt + 50;
				long t = System.currentTimeMillis();
				PotpUtils.safeSleep(Math.max(1, mm - t));
				lastt = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			LogUtils.e("exception in PapayaThread:" + ex);
		}

		LogUtils.i("PapayaThread exits");
	}

	/**
	 * The command id goes first: send(5, "a", 7) queues [5, "a", 7]. Before the first connect
	 * attempt, or after close(), there is no connector and the command is dropped.
	 */
	public void send(int cmd, Object... args) {
		if (con != null) {

			Vector<Object> s = new Vector<Object>();
			s.add(cmd);
			for (int i = 0; i < args.length; i++) {
				s.add(args[i]);
			}
			con.send(s);
			if (BaseConfig.DEV_BUILD) {
				LogUtils.d("potp send: " + s);
			}
		} else {
			if (BaseConfig.DEV_BUILD) {
				LogUtils.d("skip send cmd, con is null");
			}
		}
	}

	public void send(List o) {
		if (con != null) {
			con.send(o);
			LogUtils.d("potp send: " + o);
		} else {
			LogUtils.d("skip send cmd, con is null");
		}
	}

	@Override
	public void onConnectionStateUpdated(int oldState, int newState) {
		LogUtils.d("onConnectionStateUpdated " + oldState + "  " + newState);
		// Only a change into state 0 or 2 reaches the manager; repeats of the same state and
		// changes into 1 or 3 are ignored.
		if (oldState != newState) {
			if (newState == 0) {
				manager.fireConnectionLost();
			} else if (newState == 2) {
				manager.fireConnectionEstablished();
			}
		}
	}

	public boolean isConnected() {
		return con != null && con.state() == 2;
	}
}
