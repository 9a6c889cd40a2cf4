// Stand-in for the base of a bus plug-in; the bus host is served by no registry.
package com.iona.jbus;

public abstract class BusPlugIn {

    private final Bus bus;

    public BusPlugIn(Bus bus) {
        this.bus = bus;
    }

    public Bus getBus() {
        return bus;
    }

    public abstract void busInit() throws BusException;

    public abstract void busShutdown() throws BusException;
}
