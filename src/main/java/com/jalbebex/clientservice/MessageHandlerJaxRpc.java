/*
 * JAX-RPC handler that records each exchange so it can be forwarded. init loads the shared
 * StubServlet configuration and falls back to the handler's own config parameters when no
 * hubbleURL was found. handleRequest builds a message object, rejects the call if authentication
 * fails and stores the object on the message context. handleResponse and handleFault read it back
 * under the same key to add the response or fault part.
 */
package com.jalbebex.clientservice;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class MessageHandlerJaxRpc extends GenericHandler {
	public MessageHandlerJaxRpc() {
	}

	public void init(HandlerInfo config)
    {
        Map map = config.getHandlerConfig();
        // Set before initialize so that the properties file is looked up in the directory named by
        // the handler config.
        StubServlet.JVConfigFileDirectory = StubUtil.getProperty(map, "JVConfigFilePath");
        if(StubServlet.URL.length() <= 0)
            StubServlet.initialize();
        // Handler parameters are used only when neither an earlier setup nor the properties file
        // supplied a URL.
        if(map != null && StubServlet.URL.length() <= 0)
        {
            StubServlet.URL = StubUtil.getProperty(map, "hubbleURL");
            StubServlet.FailOverURL1 = StubUtil.getProperty(map, "hubbleFailOverURL1");
            StubServlet.FailOverURL2 = StubUtil.getProperty(map, "hubbleFailOverURL2");
            StubServlet.ProxyAddress = StubUtil.getProperty(map, "ProxyAddress");
            StubServlet.ProxyUsername = StubUtil.getProperty(map, "ProxyUsername");
            StubServlet.ProxyPassword = StubUtil.getProperty(map, "ProxyPassword");
            StubServlet.LDAPProvider = StubUtil.getProperty(map, "ldapProvider");
            StubServlet.LDAPSecurityPrincipal = StubUtil.getProperty(map, "ldapSecurityPrincipal");
            StubServlet.LDAPSearchFilter = StubUtil.getProperty(map, "ldapSearchFilter");
            StubServlet.AuthenticateRequest = StubUtil.getProperty(map, "authenticateRequest");
            StubServlet.LDAPRootDN = StubUtil.getProperty(map, "rootDN");
            StubServlet.RequestPasswordExpression = StubUtil.getProperty(map, "requestPasswordExpression");
            StubServlet.RequestUserNameExpression = StubUtil.getProperty(map, "requestUserNameExpression");
            StubServlet.LDAPDefaultPassword = StubUtil.getProperty(map, "ldapDefaultPassword");
            StubServlet.AuthenticateRequest = StubUtil.getProperty(map, "authenticateRequest");
            StubServlet.DEBUG = StubUtil.getProperty(map, "DEBUG");
            // saveProps starts by reloading every static field from stubProps through setProps, so
            // the values assigned above persist only if stubProps holds them by then.
            StubUtil.setPropertiesProps();
            StubServlet.saveProps();
        }
    }

	@Override
	public boolean handleRequest(MessageContext context) {
    	if(StubServlet.DEBUG.length() > 0)
    		StubUtil.writeLog("In handleRequest");    	
		HubbleMessageContextJaxRpc msg_ob = HubbleMessageContextJaxRpc.buildRequestMessageJaxRpc(context);
	    // Under JAX-RPC rules, returning false stops further handler processing for this request.
	    if(!msg_ob.authenticateClient())
	    {
	        return false;
	    } else
	    {
	        // The object must be stored here so that the response and fault callbacks of the same
	        // exchange can find it.
	        context.setProperty(HUBBLE_ID, msg_ob);
	        return true;
	    }		
	}

	@Override
	public boolean handleResponse(MessageContext context) {
		HubbleMessageContextJaxRpc msg_ob = (HubbleMessageContextJaxRpc)context.getProperty(HUBBLE_ID);
        if(msg_ob == null)
        {
        	StubUtil.writeLog("In handleResponse msg_ob null");
        	return false;
        }
        // Heartbeat messages pass through without a response being recorded.
        if(msg_ob.isHeartBeatMessage)
            return true;
        if(StubServlet.DEBUG.length() > 0)
    		StubUtil.writeLog("In handleResponse");    	
        HubbleMessageContextJaxRpc.buildResponsePartJaxRPC(msg_ob, context);
        return true;
	}

    public QName[] getHeaders()
    {
        return null;
    }
    
    public boolean handleFault(MessageContext context)
    {
        HubbleMessageContextJaxRpc msg_ob = (HubbleMessageContextJaxRpc)context.getProperty(HUBBLE_ID);
        // Fault handling returns true in every case, so the fault keeps moving through the chain
        // even when no message object was recorded.
        if(msg_ob == null || msg_ob.isHeartBeatMessage)
            return true;
        HubbleMessageContextJaxRpc.buildFaultPartJaxRPC(msg_ob, context);
        return true;
    }

    /**
     * Property key under which the per-exchange message object is kept.
     */
    private static String HUBBLE_ID = "HUBBLE_ID";

}
