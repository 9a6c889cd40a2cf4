package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Collections;

import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;
import org.junit.Test;

import com.iona.jbus.Bus;
import com.iona.jbus.GenericHandlerFactory;

public class HostPlugInsTest {

    @Test
    public void busInitRegistersAFactoryThatHandsTheJaxRpcHandler() throws Exception {
        Bus bus = new Bus();
        new JVHandlerPluginIONA(bus).busInit();
        assertEquals(1, bus.getHandlerFactories().size());
        GenericHandlerFactory factory = bus.getHandlerFactories().get(0);
        assertEquals(MessageHandlerJaxRpc.class, factory.getClientRequestHandler(new HandlerInfo()).getHandlerClass());
        assertEquals(MessageHandlerJaxRpc.class, factory.getServerRequestHandler(new HandlerInfo()).getHandlerClass());
    }

    @Test
    public void theInterceptorReportsToTheUrlOfItsOwnInit() throws Exception {
        // Sends the handler's files, such as jv_error.log, to a fresh temporary folder so that
        // runs don't share them.
        StubServlet.propsPath = Files.createTempDirectory("jv").toString();
        Listener listener = new Listener();
        JVMessageHandlerCapeClear interceptor = new JVMessageHandlerCapeClear();
        // The listener's URL goes in through the init parameters rather than StubServlet.URL, so
        // the report can only reach it by that route.
        interceptor.init(new HandlerInfo(JVMessageHandlerCapeClear.class, Collections.singletonMap("hubbleURL", listener.url()), null));

        MessageContext context = new MessageContext(new AxisServer());
        context.setRequestMessage(new Message("<Envelope><Body><echo>ping</echo></Body></Envelope>"));
        assertTrue(interceptor.handleRequest(context));
        // Axis treats the response as the current message only once the context is past its pivot,
        // as it is after the service has run.
        context.setPastPivot(true);
        context.setResponseMessage(new Message("<Envelope><Body><echoResponse>pong</echoResponse></Body></Envelope>"));
        assertTrue(interceptor.handleResponse(context));

        // The message is split on MessageDelimiter: field 0 holds the request envelope and field 2
        // the response envelope.
        String[] fields = listener.next(10).fields();
        assertTrue(fields[0], fields[0].contains("<echo>ping</echo>"));
        assertTrue(fields[2], fields[2].contains("<echoResponse>pong</echoResponse>"));
        // Even a context with no messages gives true, so a fault lets the chain go on.
        assertTrue(interceptor.handleFault(new MessageContext(new AxisServer())));
        listener.stop();
    }
}
