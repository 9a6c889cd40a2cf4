package com.jalbebex.clientservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A monitoring listener on a free localhost port for the tests: it keeps each request it gets. */
class Listener {

    /** One request: its method, the message it carried and its Proxy-Authorization header. */
    static class Received {
        String method;
        String message;
        String proxyAuthorization;

        String[] fields() {
            return message.split(HubbleMessageContextJaxRpc.MessageDelimiter, -1);
        }
    }

    final HttpServer server;
    final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();

    Listener() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The next request, or null when none comes within the given seconds. */
    Received next(int seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(r.method)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            r.message = body.toString().substring("HubbleMessage=".length());
        } else {
            r.message = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        }
        received.add(r);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
