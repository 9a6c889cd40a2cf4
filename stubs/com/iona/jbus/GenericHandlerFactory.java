// Stand-in for the bus host's handler factory; that host is served by no registry.
// The bus asks it which JAX-RPC handler goes on a client or server request chain.
package com.iona.jbus;

import javax.xml.rpc.handler.HandlerInfo;

public abstract class GenericHandlerFactory {

    public GenericHandlerFactory(String name) {
    }

    public abstract HandlerInfo getClientRequestHandler(HandlerInfo info);

    public abstract HandlerInfo getServerRequestHandler(HandlerInfo info);
}
