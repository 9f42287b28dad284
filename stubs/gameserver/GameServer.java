/*
 * Stand-in for the game's server (not part of this project), on this machine: it answers the
 * full-version (licence) check always with 0 (not the full version), the version check with its
 * download root when the request's version differs from the one it serves (empty otherwise),
 * the apk itself, and takes the exit notice. Each request is printed and kept in requests.
 * Run: GameServer <port> <version served> <apk file>
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer mServer;

	public GameServer(final int port, final String version, final File apk) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/fullversion", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, "0".getBytes("UTF-8"));
			}
		});
		mServer.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
				String answer = "";
				if (!query.contains("&action=exit&") && !query.contains("&version=" + version + "&"))
					answer = "http://127.0.0.1:" + port + "/download/";
				reply(exchange, 200, answer.getBytes("UTF-8"));
			}
		});
		mServer.createContext("/download/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/download/" + apk.getName()))
					reply(exchange, 200, Files.readAllBytes(apk.toPath()));
				else
					reply(exchange, 404, new byte[0]);
			}
		});
	}

	private void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code;
		requests.add(request);
		System.out.println("GameServer: " + request);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), args[1], new File(args[2])).start();
	}
}
