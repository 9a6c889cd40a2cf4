// Example that stands in for the two hosts that no registry serves: the bus that loads
// JVHandlerPluginIONA, and the host that runs the JVMessageHandlerCapeClear interceptor. Each passes
// one SOAP request and its response (Axis's MessageContext, a real SOAPMessageContext) through the
// handler it set up, so the listener gets two messages.
// Run: mvn -q compile exec:java -Dexec.mainClass=hosts.HostExample -Dexec.classpathScope=compile -Djv.configHome=target
package hosts;

import com.iona.jbus.Bus;
import com.iona.jbus.GenericHandlerFactory;
import com.jalbebex.clientservice.JVHandlerPluginIONA;
import com.jalbebex.clientservice.JVMessageHandlerCapeClear;

import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;

public class HostExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("hubbleURL", "http://localhost:9090");

        // The bus loads the plug-in, which registers its factory; the bus asks the factory for the
        // server request handler, creates it and runs the exchange through it.
        Bus bus = new Bus();
        new JVHandlerPluginIONA(bus).busInit();
        GenericHandlerFactory factory = bus.getHandlerFactories().get(0);
        HandlerInfo info = factory.getServerRequestHandler(new HandlerInfo(null, config, null));
        Handler handler = (Handler) info.getHandlerClass().newInstance();
        handler.init(info);
        exchange(handler, "bus");

        // The interceptor host creates the interceptor and initialises it from its configuration.
        JVMessageHandlerCapeClear interceptor = new JVMessageHandlerCapeClear();
        interceptor.init(new HandlerInfo(JVMessageHandlerCapeClear.class, config, null));
        exchange(interceptor, "interceptor");
    }

    static void exchange(Handler handler, String host) throws Exception {
        MessageContext context = new MessageContext(new AxisServer());
        context.setProperty(MessageContext.TRANS_URL, "http://localhost/" + host + "/Echo");
        context.setRequestMessage(new Message(envelope("<ns1:echo xmlns:ns1=\"urn:example\">from the " + host + "</ns1:echo>")));
        handler.handleRequest(context);
        context.setPastPivot(true);
        context.setResponseMessage(new Message(envelope("<ns1:echoResponse xmlns:ns1=\"urn:example\">from the " + host + "</ns1:echoResponse>")));
        handler.handleResponse(context);
        System.out.println("Passed a request and its response through the " + host + "'s handler " + handler.getClass().getName());
    }

    static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }
}
