/*
 * SOAP interceptor that records each exchange through HubbleMessageContextJaxRpc. handleRequest
 * builds the request record and stores it in the message context under HUBBLE_ID; handleResponse
 * and handleFault read it back and complete it, skipping heartbeat records. init copies the hub
 * URL and optional proxy settings from the handler config into StubServlet's static fields.
 */
package com.jalbebex.clientservice;

import com.capeclear.capeconnect.interceptors.AbstractSoapInterceptor;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class JVMessageHandlerCapeClear extends AbstractSoapInterceptor{
	
	public static String URL = "";
	public static String ProxyAddress="";
	public static String ProxyUsername="";
	public static String ProxyPassword="";
	
	public JVMessageHandlerCapeClear(){
		super();
	}
	
	public void init(HandlerInfo config){
		Map map = config.getHandlerConfig();
		if ( map != null ){
			StubServlet.URL = (String)map.get("hubbleURL");
			if ( map.get("ProxyUsername") != null ){
				// Proxy settings are copied only when ProxyUsername is configured; a missing
				// ProxyAddress becomes an empty string.
				StubServlet.ProxyAddress = map.get("ProxyAddress") != null ? (String)map.get("ProxyAddress") :"" ;
				StubServlet.ProxyUsername = (String)map.get("ProxyUsername");
				StubServlet.ProxyPassword = (String)map.get("ProxyPassword");
			}
		}
	}
	
	private static String HUBBLE_ID = "HUBBLE_ID";
	
	public boolean handleRequest(MessageContext context){
	    HubbleMessageContextJaxRpc msg_ob=HubbleMessageContextJaxRpc.buildRequestMessageJaxRpc(context);
		context.setProperty(HUBBLE_ID, msg_ob);
		return true;	
	}
	
	public boolean handleResponse(MessageContext context){
	    
	    HubbleMessageContextJaxRpc msg_ob=(HubbleMessageContextJaxRpc)context.getProperty(HUBBLE_ID);
	    // Under JAX-RPC handler rules, returning false stops the rest of the response handler
	    // chain; handleFault returns true in the same case.
	    if(msg_ob==null){ return (false); }
	    if(msg_ob.isHeartBeatMessage) return true;

	    HubbleMessageContextJaxRpc.buildResponsePartJaxRPC(msg_ob,context);
		return true;
	}
	
	public QName[] getHeaders(){
		return null;
	}

	public boolean handleFault(MessageContext context) {
	    HubbleMessageContextJaxRpc msg_ob=(HubbleMessageContextJaxRpc)context.getProperty(HUBBLE_ID);
	    if(msg_ob == null || msg_ob.isHeartBeatMessage) return true;

	    HubbleMessageContextJaxRpc.buildFaultPartJaxRPC(msg_ob,context);
		return true;
	}
}
