package com.jalbebex.clientservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hubble.HttpListenerStandIn;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A monitoring listener on a free localhost port for the tests: it keeps each request it gets, read as the stand-in reads it. */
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
        r.message = HttpListenerStandIn.message(exchange);
        received.add(r);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
