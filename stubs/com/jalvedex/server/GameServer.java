/*
 * Stand-in for the game's server, which can't be had here; it listens on loopback only.
 * The connection ("potp"): frames of a 4-byte big-endian length and a PotpUtils body, each sent back
 * as it came. HTTP under /social/: the purchase verification requests of the billing code.
 */
package com.jalvedex.server;

import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameServer {
	private final ServerSocket potp;
	private final HttpServer http;
	private final List<Socket> clients = new ArrayList<Socket>();

	private GameServer(int potpPort, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		potp = new ServerSocket();
		potp.setReuseAddress(true);
		potp.bind(new InetSocketAddress(lo, potpPort));
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/social/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				verify(ex);
			}
		});
	}

	/**
	 * Listens on the given ports (0 for any free one).
	 */
	public static GameServer start(int potpPort, int httpPort) throws IOException {
		final GameServer s = new GameServer(potpPort, httpPort);
		s.http.start();
		new Thread("potp-accept") {
			public void run() {
				s.accept();
			}
		}.start();
		return s;
	}

	public int potpPort() {
		return potp.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Closes the listeners and every open connection.
	 */
	public void stop() {
		http.stop(0);
		try {
			potp.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket c : clients) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	private void accept() {
		while (!potp.isClosed()) {
			try {
				final Socket c = potp.accept();
				synchronized (clients) {
					clients.add(c);
				}
				new Thread("potp-echo") {
					public void run() {
						echo(c);
					}
				}.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void echo(Socket c) {
		try {
			DataInputStream in = new DataInputStream(c.getInputStream());
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			while (true) {
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ended
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * google_iab_verify accepts the order in the purchase data; amazon_iap_verify accepts a request
	 * that decrypts. Anything else is refused.
	 */
	private void verify(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String x = query != null && query.startsWith("x=") ? IOUtils.decrypt(URLDecoder.decode(query.substring(2), "UTF-8")) : null;
		boolean google = path.endsWith("/google_iab_verify");
		int code = google || path.endsWith("/amazon_iap_verify") ? (x == null ? 400 : 200) : 404;
		String answer = "";
		if (code == 200 && google) {
			try {
				String orderId = new JSONObject(new JSONObject(x).getString("data")).getString("orderId");
				answer = IOUtils.encrypt(new JSONObject().put("status", 0).put("orderId", orderId).toString());
			} catch (Exception e) {
				code = 400;
			}
		}
		byte[] b = answer.getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	/**
	 * Arguments: the potp port and the HTTP port, by default 8081 and 8080 (EngineConfig.Port).
	 */
	public static void main(String[] args) throws IOException {
		int potpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		GameServer s = start(potpPort, httpPort);
		System.out.println("game server: potp on 127.0.0.1:" + s.potpPort() + ", HTTP on http://127.0.0.1:" + s.httpPort() + "/social/");
	}
}
