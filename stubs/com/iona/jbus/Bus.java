// Stand-in for the bus of the host that loads bus plug-ins; that host is served by no registry.
// It only keeps the handler factories registered with it.
package com.iona.jbus;

import java.util.ArrayList;
import java.util.List;

public class Bus {

    private final List<GenericHandlerFactory> handlerFactories = new ArrayList<GenericHandlerFactory>();

    public void registerHandlerFactory(GenericHandlerFactory factory) {
        handlerFactories.add(factory);
    }

    public List<GenericHandlerFactory> getHandlerFactories() {
        return handlerFactories;
    }
}
