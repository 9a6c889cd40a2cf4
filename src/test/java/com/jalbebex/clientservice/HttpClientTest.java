/*
 * Drives HttpClient against a local Listener and checks how a message is sent. Short messages go
 * by GET and long ones by POST, a MaxMsgSize cuts the message, and URL, FailOverURL1 and
 * FailOverURL2 are tried in that order. A proxy is used with Basic proxy credentials. The @Before
 * method resets only some of StubServlet's static settings, so each test must set everything else
 * it relies on.
 */
package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sending as the agents do: new HttpClient(message, urlPart) with the settings in StubServlet. */
public class HttpClientTest {

    /**
     * The path and query prefix that HttpClient appends the message to; Listener answers on every
     * path.
     */
    static final String URL_PART = "/Hubble/servlet/HttpListenerServlet?HubbleMessage=";
    /**
     * Nothing normally listens on port 1 of localhost, so the connection is refused and HttpClient
     * moves on to the next URL.
     */
    static final String DOWN = "http://localhost:1";

    Listener listener;

    @Before
    public void start() throws Exception {
        listener = new Listener();
        StubServlet.propsPath = Files.createTempDirectory("jv").toString();
        StubServlet.URL = listener.url();
        // Cleared to empty so that one test's failover, proxy or size limit does not carry over
        // into the next.
        StubServlet.FailOverURL1 = "";
        StubServlet.FailOverURL2 = "";
        StubServlet.ProxyAddress = "";
        StubServlet.MaxMsgSize = "";
    }

    @After
    public void stop() {
        listener.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static String message(int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, 'm');
        return new String(chars);
    }

    Listener.Received send(String message) throws InterruptedException {
        // The constructor alone does the sending. The result is seen only at the listener, and
        // send gives null if nothing arrives within 10 seconds.
        new HttpClient(message, URL_PART);
        return listener.next(10);
    }

    @Test
    public void aShortMessageGoesAsAGetParameterALongOneAsAPostBody() throws Exception {
        // The & must arrive whole: the listener splits the raw query on &, so an unencoded & would
        // cut the GET value short.
        Listener.Received shortOne = send("short & sweet" + HubbleMessageContextJaxRpc.MessageDelimiter);
        assertEquals("GET", shortOne.method);
        assertEquals("short & sweet" + HubbleMessageContextJaxRpc.MessageDelimiter, shortOne.message);
        // The message is 24 + 1001 = 1,025 characters. The entity, + and % check that the POST
        // body is form-encoded and decoded back unchanged.
        Listener.Received longOne = send("fish &amp; chips + 100% " + message(1001));
        assertEquals("POST", longOne.method);
        assertEquals("fish &amp; chips + 100% " + message(1001), longOne.message);
    }

    @Test
    public void aPositiveMaxMessageSizeCutsTheMessage() throws Exception {
        // The limit is a string, as read from the settings. The 1,500 characters are cut to the
        // first 500, which is short enough to go by GET.
        StubServlet.MaxMsgSize = "500";
        Listener.Received cut = send(message(1500));
        assertEquals("GET", cut.method);
        assertEquals(message(500), cut.message);
    }

    @Test
    public void failoverUrlsAreTriedInTurn() throws Exception {
        StubServlet.URL = DOWN;
        StubServlet.FailOverURL1 = listener.url();
        assertEquals("first failover", send("first failover").message);
        // A 1,200-character message is longer than the 1,025 that went by POST, so this checks
        // failover on the POST path too.
        assertEquals(message(1200), send(message(1200)).message);
        StubServlet.FailOverURL1 = DOWN;
        StubServlet.FailOverURL2 = listener.url();
        assertEquals("second failover", send("second failover").message);
        // Each send must reach the listener once; a second delivery, such as another try after a
        // success, would show up here.
        assertNull(listener.next(1));
    }

    @Test
    public void getAndPostGoThroughTheProxyWithBasicProxyAuthorization() throws Exception {
        // The listener plays the proxy; Java skips proxies for localhost unless told otherwise.
        System.setProperty("http.nonProxyHosts", "");
        StubServlet.URL = DOWN;
        // The listener's own port is given as the proxy, so the message reaches it even though URL
        // points at DOWN.
        StubServlet.ProxyAddress = "http://localhost:" + listener.server.getAddress().getPort();
        StubServlet.ProxyUsername = "user";
        StubServlet.ProxyPassword = "pass";
        // The Proxy-Authorization value expected for the user and pass set above.
        String basic = "Basic dXNlcjpwYXNz";
        Listener.Received get = send("through the proxy");
        assertEquals("GET", get.method);
        assertEquals("through the proxy", get.message);
        assertEquals(basic, get.proxyAuthorization);
        Listener.Received post = send(message(1200));
        assertEquals("POST", post.method);
        assertEquals(message(1200), post.message);
        assertEquals(basic, post.proxyAuthorization);
    }
}
