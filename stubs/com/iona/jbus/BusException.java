// Stand-in for the bus host's exception; that host is served by no registry.
package com.iona.jbus;

public class BusException extends Exception {

    public BusException(Throwable cause) {
        super(cause);
    }
}
