/*
 * Runs MessageHandlerJaxRpc inside a real AxisServer built from the web app's server-config.wsdd
 * and calls the Version service directly through invoke. Each test checks the one message a call
 * sends to a shared Listener. StubServlet.URL is set before the server is built. Each test ends by
 * asserting that no further message comes within a second, so a later test never reads an earlier
 * test's report.
 */
package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The handler under the real Axis engine, on the web app's own server-config.wsdd. */
public class MessageHandlerJaxRpcTest {

    static Listener listener;
    static AxisServer server;

    @BeforeClass
    public static void start() throws Exception {
        listener = new Listener();
        // A fresh temporary folder keeps this run's settings and logs out of any real
        // configuration.
        System.setProperty("jv.configHome", Files.createTempDirectory("jv").toString());
        // The settings folder wins over the wsdd's hubbleURL, as in the web app.
        StubServlet.URL = listener.url();
        server = new AxisServer(new FileProvider(new FileInputStream("src/main/webapp/WEB-INF/server-config.wsdd")));
    }

    @AfterClass
    public static void stop() {
        listener.stop();
    }

    /** Posts one SOAP request to the Version service as AxisServlet does; answers the response or the fault. */
    static String call(String operation, String soapAction) throws Exception {
        MessageContext context = new MessageContext(server);
        Message request = new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<ns1:" + operation + " xmlns:ns1=\"http://axis.apache.org\"/></soapenv:Body></soapenv:Envelope>");
        // Axis reads SOAPAction from the MIME headers; the handler reports it in field 5 and
        // compares it with its heartbeat value.
        request.getMimeHeaders().addHeader("SOAPAction", soapAction);
        context.setRequestMessage(request);
        context.setTargetService("Version");
        // TRANS_URL is the endpoint address that the handler reports in field 11.
        context.setProperty(MessageContext.TRANS_URL, "http://localhost:8080/services/Version");
        // invoke throws AxisFault for a SOAP fault, so the fault string is returned in place of
        // the envelope.
        try {
            server.invoke(context);
        } catch (AxisFault fault) {
            return fault.getFaultString();
        }
        return context.getResponseMessage().getSOAPPartAsString();
    }

    @Test
    public void getVersionIsReportedAsOneMessage() throws Exception {
        // \"\" is the empty quoted SOAPAction that a client sends when it names no action.
        assertTrue(call("getVersion", "\"\"").contains("Apache Axis version"));
        String[] fields = listener.next(10).fields();
        assertTrue(fields[0], fields[0].contains("<ns1:getVersion"));
        assertTrue(fields[2], fields[2].contains("Apache Axis version"));
        // Field 4 holds the fault and is __EMPTY__ when there is none; field 10 is the operation
        // as a namespace-qualified name.
        assertEquals("__EMPTY__", fields[4]);
        assertEquals("{http://axis.apache.org}getVersion", fields[10]);
        assertEquals("http://localhost:8080/services/Version", fields[11]);
        // One call gives one report, not one for the request and another for the response.
        assertNull(listener.next(1));
    }

    @Test
    public void aFaultIsReportedAsOneMessageHoldingIt() throws Exception {
        assertTrue(call("noSuchOperation", "\"\"").contains("No such operation"));
        String[] fields = listener.next(10).fields();
        assertTrue(fields[0], fields[0].contains("<ns1:noSuchOperation"));
        // The handler drops the stack trace's lines but the last.
        assertTrue(fields[4], fields[4].contains("<faultcode xmlns:ns1=\"http://xml.apache.org/axis/\">ns1:Client</faultcode><faultstring>No such operation 'noSuchOperation'</faultstring>"));
        assertNull(listener.next(1));
    }

    @Test
    public void aHeartbeatIsNotReported() throws Exception {
        // The heartbeat's SOAPAction is the one the handler's source checks for.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/jalbebex/clientservice/HubbleMessageContextJaxRpc.java")));
        // Takes the first indexOf argument in the source that contains SOAPAction, so the test
        // keeps up if the handler's literal changes.
        Matcher heartbeat = Pattern.compile("indexOf\\(\"([^\"]*SOAPAction[^\"]*)\"\\)").matcher(source);
        assertTrue(heartbeat.find());
        // The heartbeat goes first and must send no report, so the first report the listener gets
        // is the plain call's.
        assertTrue(call("getVersion", "http://" + heartbeat.group(1)).contains("Apache Axis version"));
        assertTrue(call("getVersion", "\"\"").contains("Apache Axis version"));
        String[] fields = listener.next(10).fields();
        // Field 5 holds headers as name, HUBBLEEQUALDELIMETER, value, so this shows the report is
        // the plain call's and not the heartbeat's.
        assertTrue(fields[5], fields[5].contains("SOAPActionHUBBLEEQUALDELIMETER\"\""));
        assertNull(listener.next(1));
    }
}
