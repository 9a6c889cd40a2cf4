/*
 * Handler factory that gives the bus MessageHandlerJaxRpc as the handler class for both client and
 * server requests. The class is loaded by name on first use and cached in the static handlerClass.
 * If it cannot be found, a NoClassDefFoundError is thrown.
 */
package com.jalbebex.clientservice;

import com.iona.jbus.GenericHandlerFactory;

import javax.xml.rpc.handler.HandlerInfo;

public class JVMsgHandlerFactoryIONA extends GenericHandlerFactory {

    public JVMsgHandlerFactoryIONA(){
		super("jv_artix_plugin");
    }

    /**
     * Filled lazily by whichever getter runs first; later calls in either getter reuse it.
     */
    static Class handlerClass = null;

    public HandlerInfo getClientRequestHandler(HandlerInfo info){
		Class cls = handlerClass;
	
		if(cls==null){
			try{
	    		cls = Class.forName("com.jalbebex.clientservice.MessageHandlerJaxRpc");
			}catch(ClassNotFoundException e){
	    		throw new NoClassDefFoundError(e.getMessage());
			}
			handlerClass=cls;
		}
		info.setHandlerClass(cls);
		return info;
    }

    public HandlerInfo getServerRequestHandler(HandlerInfo info){
		Class cls = handlerClass;
		if( cls==null ){
			try{
	    		cls = Class.forName("com.jalbebex.clientservice.MessageHandlerJaxRpc");
			}catch(ClassNotFoundException e){
	    		throw new NoClassDefFoundError(e.getMessage());
			}
			handlerClass=cls;
		}
		info.setHandlerClass(cls);
		return info;
    }
}
