/*
 * Stand-in for the aircraft's media server, which can't be had here. On 127.0.0.1 (stubs/hosts maps
 * media-server.example there) it accepts the launcher's link test and answers the initial-state
 * POST on port 80 from a JSON file, and on port 1337 serves WebSocket clients at /ws and Socket.IO
 * clients (Engine.IO 4 / Socket.IO 5 framing, namespace /ns, WebSocket transport only). With the
 * argument "legacy" it plays an older server that refuses /ws.
 * Run: mvn -q compile exec:java -Dexec.mainClass=mediaserver.MediaServer [-Dexec.args=legacy]
 * Standard input: a line starting with { goes to every /ws client, a bare word is emitted as that
 * Socket.IO event, quit ends it.
 */
package mediaserver;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves two ports on the loopback address: port 80 answers a POST to the status path with the
 * status file's bytes, and port 1337 takes WebSocket clients. Each client is marked on open: a
 * path under /socket.io/ gets a random session id as its attachment, and any other path gets null.
 * That mark steers output: stdin lines reach only the null-marked clients, while events, pings and
 * the closing disconnect reach only the Socket.IO ones. start() must run before send() or stop().
 */
public class MediaServer {

	private static final String HOST = "127.0.0.1";
	private static final String NAMESPACE = "/ns";
	private static final int PING_INTERVAL = 25000;
	private static final int PING_TIMEOUT = 20000;

	private final boolean legacy;
	private final Path statusFile;
	private HttpServer http;
	private WebSocketServer push;
	private ScheduledExecutorService pinger;

	public MediaServer(boolean legacy, Path statusFile) {
		this.legacy = legacy;
		this.statusFile = statusFile;
	}

	public static void main(String[] args) throws Exception {
		MediaServer server = new MediaServer(args.length > 0 && "legacy".equals(args[0]),
				Paths.get(System.getProperty("status", "stubs/server-status.json")));
		server.start();
		System.out.println("media server on " + HOST + ":80 and :1337" + (server.legacy ? " (legacy)" : ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
			server.send(line.trim());
		}
		server.stop();
		System.exit(0);
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
		http.createContext("/common/xhr/getServerStatus.php", exchange -> {
			byte[] body = "POST".equals(exchange.getRequestMethod()) ? Files.readAllBytes(statusFile) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 405, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();

		CountDownLatch listening = new CountDownLatch(1);
		push = new WebSocketServer(new InetSocketAddress(HOST, 1337)) {
			@Override
			public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
					ClientHandshake request) throws InvalidDataException {
				if (legacy && request.getResourceDescriptor().startsWith("/ws")) {
					System.out.println("refused /ws client " + conn.getRemoteSocketAddress());
					throw new InvalidDataException(CloseFrame.REFUSE, "no /ws on this server");
				}
				return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				boolean io = handshake.getResourceDescriptor().startsWith("/socket.io/");
				conn.setAttachment(io ? UUID.randomUUID().toString() : null);
				System.out.println((io ? "socket.io" : "ws") + " client connected: " + conn.getRemoteSocketAddress());
				if (io) {
					send(conn, "0{\"sid\":\"" + conn.getAttachment() + "\",\"upgrades\":[],\"pingInterval\":"
							+ PING_INTERVAL + ",\"pingTimeout\":" + PING_TIMEOUT + "}");
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				// Only the connect packet for /ns gets an answer. Pongs, events and connects to
				// other namespaces are ignored. A client that stops answering pings is never
				// dropped, whereas an Engine.IO 4 server closes it once pingTimeout runs out.
				if (conn.getAttachment() != null && message.equals("40" + NAMESPACE + ",")) {
					send(conn, "40" + NAMESPACE + ",{\"sid\":\"" + conn.getAttachment() + "\"}");
				}
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				System.out.println("client left: " + conn.getRemoteSocketAddress());
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				System.out.println("error: " + ex);
				if (conn != null) {
					conn.close();
				}
			}

			@Override
			public void onStart() {
				listening.countDown();
			}
		};
		push.setReuseAddr(true);
		push.setTcpNoDelay(true);
		push.start();
		if (!listening.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("cannot listen on port 1337");
		}

		pinger = Executors.newSingleThreadScheduledExecutor();
		pinger.scheduleAtFixedRate(() -> toSocketIo("2"), PING_INTERVAL, PING_INTERVAL, TimeUnit.MILLISECONDS);
	}

	/** A line of input: JSON goes to the /ws clients, a bare word is a Socket.IO event. */
	public void send(String line) {
		if (line.startsWith("{")) {
			for (WebSocket conn : push.getConnections()) {
				if (conn.getAttachment() == null) {
					send(conn, line);
				}
			}
		} else if (!line.isEmpty()) {
			toSocketIo("42" + NAMESPACE + ",[\"" + line + "\"]");
		}
	}

	public void stop() throws Exception {
		toSocketIo("41" + NAMESPACE + ",");
		pinger.shutdownNow();
		push.stop(1000);
		http.stop(0);
	}

	private void toSocketIo(String packet) {
		for (WebSocket conn : push.getConnections()) {
			if (conn.getAttachment() != null) {
				send(conn, packet);
			}
		}
	}

	private static void send(WebSocket conn, String text) {
		try {
			conn.send(text);
		} catch (RuntimeException e) {
			System.out.println("send failed: " + e);
		}
	}
}
