/*
 * Bus plug-in that registers JVMsgHandlerFactoryIONA as a handler factory when the bus
 * initializes; any failure is rethrown wrapped in BusException, and shutdown does nothing.
 */
package com.jalbebex.clientservice;

import com.iona.jbus.Bus;
import com.iona.jbus.BusException;
import com.iona.jbus.BusPlugIn;

public class JVHandlerPluginIONA extends BusPlugIn {

    public JVHandlerPluginIONA(Bus theBus){
		super(theBus);
	}

    public void busInit() throws BusException{

		try{
	    	Bus bus = getBus();
	    	bus.registerHandlerFactory(new JVMsgHandlerFactoryIONA());
		}catch(Exception ex){
	    	throw new BusException(ex);
		}
    }
    public void busShutdown() throws BusException{
    }
}
