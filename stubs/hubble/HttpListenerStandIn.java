// Stand-in for the monitoring server's listener, which is not part of this project.
// It answers /Hubble/servlet/HttpListenerServlet and prints each message it receives, one block a
// message, one field a line, split on HUBBLEDELIMITER.
// Run: java stubs/hubble/HttpListenerStandIn.java [port]   (port 9090 by default)
package hubble;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class HttpListenerStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/Hubble/servlet/HttpListenerServlet", HttpListenerStandIn::handle);
        server.start();
        System.out.println("Listener stand-in on http://localhost:" + port + "/Hubble/servlet/HttpListenerServlet");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String message = message(exchange);
        if (message != null) {
            print(exchange, message);
        }
        byte[] answer = (message == null ? "no message" : "OK").getBytes("UTF-8");
        exchange.sendResponseHeaders(message == null ? 400 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The message a request carries, or null when it carries none. */
    public static String message(HttpExchange exchange) throws java.io.IOException {
        String message = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("HubbleMessage=") || pair.startsWith("HubbleMessageREST=")) {
                    message = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
                }
            }
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = read(exchange.getRequestBody());
            if (body.startsWith("HubbleMessage=")) {
                message = URLDecoder.decode(body.substring("HubbleMessage=".length()), "UTF-8");
            }
        }
        return message;
    }

    static synchronized void print(HttpExchange exchange, String message) {
        StringBuilder block = new StringBuilder("=== message by ").append(exchange.getRequestMethod());
        String proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        if (proxyAuthorization != null) {
            block.append(", Proxy-Authorization: ").append(proxyAuthorization);
        }
        block.append('\n');
        String[] fields = message.split("HUBBLEDELIMITER", -1);
        for (int i = 0; i < fields.length; i++) {
            if (i < fields.length - 1 || fields[i].length() > 0) {
                block.append('[').append(i).append("] ").append(fields[i]).append('\n');
            }
        }
        System.out.print(block.append("=== end\n"));
        System.out.flush();
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
