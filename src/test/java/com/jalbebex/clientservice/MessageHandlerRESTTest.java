/*
 * Tests the REST handler. A request is held under its id until handleResponse is called with the
 * same id, which then sends the request and the response as one message; a response with an
 * unknown id is logged and sends nothing. The second test runs TestRest in its own JVM to check
 * that its message is delivered before that JVM exits.
 */
package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MessageHandlerRESTTest {

    @Test
    public void aRequestAndItsResponseAreSentAsOneRestMessage() throws Exception {
        // A settings folder without hubbleURL: the handler takes the shipped classpath settings.
        System.setProperty("jv.configHome", Files.createTempDirectory("jv").toString());
        MessageHandlerREST handler = new MessageHandlerREST();
        // Creating the handler loads the settings, so the shipped default hubbleURL is already in
        // StubServlet.URL; the listener's URL is therefore set after this.
        assertEquals("http://localhost:9090", StubServlet.URL);

        Listener listener = new Listener();
        StubServlet.URL = listener.url();
        handler.handleRequest("GET /orders/7\ncontent-type=text/xml\n", "", "client.local", "id-1");
        // The request alone sends nothing; the report waits for the matching response.
        assertNull(listener.next(1));
        handler.handleResponse("<order>7</order>", "id-1");
        String[] fields = listener.next(10).fields();
        // Field 0 is the raw request, field 2 its first line, field 5 the response body, field 7
        // the client host and field 8 a fixed marker in place of a user.
        assertEquals("GET /orders/7\ncontent-type=text/xml\n", fields[0]);
        assertEquals("GET /orders/7", fields[2]);
        assertEquals("<order>7</order>", fields[5]);
        assertEquals("client.local", fields[7]);
        assertEquals("IS_REST_STUB", fields[8]);
        // A request with no lines after its first still gives that line as field 2.
        handler.handleRequest("GET /orders/8", "", "client.local", "id-2");
        handler.handleResponse("<order>8</order>", "id-2");
        assertEquals("GET /orders/8", listener.next(10).fields()[2]);

        handler.handleResponse("<order>9</order>", "unknown-id");
        assertNull(listener.next(1));
        String log = new String(Files.readAllBytes(new File(StubServlet.propsPath, "jv_error.log").toPath()));
        // The log line names the unknown id together with the response that came with it.
        assertTrue(log, log.contains("msgContext is null  unknown-id <order>9</order>"));
        assertFalse(log, log.contains("can't find jv.properties"));
        listener.stop();
    }

    @Test
    public void theTestRestExampleDeliversItsMessageBeforeItsJvmEnds() throws Exception {
        Listener listener = new Listener();
        File dir = Files.createTempDirectory("jv").toFile();
        Files.write(new File(dir, "jv.properties").toPath(), ("hubbleURL=" + listener.url()).getBytes());
        // The child uses the same JDK and class path as this test; its settings folder holds only
        // hubbleURL, pointing at the listener.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djv.configHome=" + dir,
                "-cp", System.getProperty("java.class.path"), TestRest.class.getName()).inheritIO().start();
        // Exit code 0, followed by a message that is already waiting when polled for only one
        // second, shows the send finished before the JVM ended.
        assertEquals(0, example.waitFor());
        Listener.Received received = listener.next(1);
        assertTrue(received.message, received.message.contains("<hello>world</hello>HUBBLEDELIMITER"));
        listener.stop();
    }
}
