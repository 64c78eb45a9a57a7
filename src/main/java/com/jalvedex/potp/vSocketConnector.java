/*
 * Socket-based connector: connect() opens the TCP socket on the calling thread and, on success,
 * starts run() on a new thread that does the reading and writing. run() splits the input stream
 * into frames, each a four-byte big-endian length followed by that many payload bytes, and appends
 * the payloads to recvbuffer, which recv() drains. send() encodes with PotpUtils.dumps and queues
 * the header and payload in sendbuffer; run() writes them out through checksend on each pass.
 * close() or a read failure moves the state off 2, which ends run().
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
	private Socket conn;
	private InputStream is;
	private OutputStream os;
	protected Vector<byte[]> recvbuffer = new Vector<byte[]>();
	protected Vector<byte[]> sendbuffer = new Vector<byte[]>();
	protected String host;
	protected int port;
	protected boolean running = false;

	public vSocketConnector(vConnector.Delegate d) {
		super(d);
	}

	// states: 0 offline, 1 connecting, 2 connected, 3 closing
	public void connect(String host, int port) {
		// close() moves the state to 3 and shuts the socket, so a previous run() leaves its loop
		// and clears running; waiting for that keeps the old reader from touching buffers the new
		// connection uses.
		close();
		while (running) {
			// wait until run() has exited before the buffers are reused
		}
		this.host = host;
		this.port = port;
		setState(1);
		if (_connect()) {
			setState(2);
			new Thread(this).start();
		} else {
			setState(0);
		}
	}

	public int state() {
		return this.state;
	}

	public byte[] recv() {
		byte[] b = null;
		if (state == 2) {
			try {
				// Returns the oldest payload first; null when the queue is empty or the state is
				// not 2.
				b = (recvbuffer.size() == 0) ? null : recvbuffer.remove(0);
			} catch (Exception ex) {

			}
		}
		return b;
	}

	public void close() {
		if (state != 0) {
			try {
				setState(3);
				_close();
				// Frames not yet read and data not yet written are discarded.
				recvbuffer.removeAllElements();
				sendbuffer.removeAllElements();
				host = null;
			} catch (Exception e) {

			}
		}
	}

	protected boolean _connect() {
		boolean connected = false;
		try {
			conn = new Socket(host, port);
			// The 100 ms read timeout wakes run() regularly to check the state and flush the send
			// queue even when nothing arrives.
			conn.setSoTimeout(100);
			is = conn.getInputStream();
			os = conn.getOutputStream();
			connected = true;
		} catch (SecurityException ex) {

		} catch (Exception ex) {

		}
		return connected;
	}

	public void run() {
		int idlecnt = 0;
		connected_time = System.currentTimeMillis();
		running = true;
		byte[] head = new byte[4];
		try {
			byte[] content = null;
			int pos = 0;
			while (state == 2) {
				try {
					if (!conn.isConnected()) {
						setState(3);
						break;
					}
					++idlecnt;
					int len, ret = 0;
					try {
						// pos counts bytes received of the header or of the current payload; a
						// read can return only part of either, so progress carries over across
						// passes.
						if (content == null) {
							ret = this.is.read(head, pos, 4 - pos);
						} else {
							ret = this.is.read(content, pos, content.length - pos);
						}
					} catch (SocketTimeoutException ex) {
					}
					if (ret < 0) {
						LogUtils.i("read failed ret=%d, closing the channel" + ret);
						setState(3);
						break;
					} else if (ret > 0) {
						idlecnt = 0;
						pos += ret;
						if (content == null) {
							if (pos >= 4) {
								// Big-endian: header bytes 00 00 01 2C announce a 300-byte
								// payload. A length above 1048576 or a negative one closes the
								// channel.
								len = (head[3] & 0xFF) | ((head[2] & 0xFF) << 8) | ((head[1] & 0xFF) << 16) | ((head[0] & 0xFF) << 24);
								if (len > 1048576 || len < 0) {
									LogUtils.i("read package length=%d, closing the channel" + len);
									setState(3);
									break;
								}
								if (len == 0) {
									// A zero-length frame is queued as an empty array; loads turns
									// it into null, which PapayaThread skips.
									recvbuffer.add(new byte[0]);
								} else {
									content = new byte[len];
								}
								pos = 0;
							}
						} else {
							if (pos >= content.length) {
								recvbuffer.add(content);
								content = null;
								pos = 0;
							}
						}
					}
					// idlecnt counts passes with no data; since each idle read waits up to 100 ms,
					// 600 passes add up to about a minute before a Vector holding 9999 is queued.
					if (idlecnt >= 600) {
						idlecnt = 0;
						Vector<Object> v = new Vector<Object>();
						v.add(9999);
						this.send(v);
					}
					this.checksend();
				} catch (Exception ex) {
					LogUtils.e("other error in run of vSocketConnector:" + ex);
					setState(3);
					break;

				}
			}
		} catch (Exception ex) {
			LogUtils.e("error in run of vSocketConnector:" + ex);
		}
		if (conn != null) {
			_close();
		}
		setState(0);
		running = false;
	}

	/**
	 * A failed write puts the chunk back at the front and stops, so the next pass retries in the
	 * same order.
	 */
	private synchronized void checksend() {
		if (this.os != null) {
			while (sendbuffer.size() > 0) {
				byte[] b = sendbuffer.remove(0);
				try {
					this.os.write(b);
				} catch (Exception ex) {
					sendbuffer.add(0, b);
					LogUtils.e("error in send:" + ex);
					break;
				}
			}
		}
	}

	/**
	 * Callable from any thread; the bytes are written later by the reader thread. With null
	 * nothing is queued, and the result says whether anything was already waiting.
	 */
	public boolean send(Object data) {
		boolean sent = true;
		if (data == null) {
			if (sendbuffer.size() <= 0)
				sent = false;
		} else {
			byte[] buf = PotpUtils.dumps(data);
			byte head[] = new byte[] {
					(byte) (buf.length >> 24),
					(byte) (buf.length >> 16),
					(byte) (buf.length >> 8),
					(byte) (buf.length) };
			// Queued under the buffer's lock, so another thread's frame never lands between them.
			synchronized (sendbuffer) {
				sendbuffer.addElement(head);
				sendbuffer.addElement(buf);
			}
		}
		return sent;
	}

	/**
	 * Each close has its own try, so a failure on one still closes the others; a field is nulled
	 * only when its close succeeds.
	 */
	protected void _close() {
		try {
			this.is.close();
			this.is = null;
		} catch (Exception ex) {

		}
		try {
			this.os.close();
			this.os = null;
		} catch (Exception ex) {

		}
		try {
			this.conn.close();
			this.conn = null;
		} catch (Exception ex) {

		}
	}
}
