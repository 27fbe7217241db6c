// Stand-in for the drawing machine, the other system's server that takes each round's info post.
// It prints each request's method, path and URL-decoded form fields and answers 200; it draws nothing and keeps nothing.
// Start: java stubs/DrawingMachine.java [port]   (default 8090, as in config.properties)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class DrawingMachine {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
				for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					System.out.println(URLDecoder.decode(field, "UTF-8"));
				}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Drawing machine stand-in listening on localhost:" + port);
	}
}
