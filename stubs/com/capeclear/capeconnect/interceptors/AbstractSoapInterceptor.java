// Stand-in for the base of a SOAP interceptor; its host is served by no registry.
// An interceptor is a JAX-RPC handler that the host calls on each request, response and fault.
package com.capeclear.capeconnect.interceptors;

import javax.xml.rpc.handler.GenericHandler;

public abstract class AbstractSoapInterceptor extends GenericHandler {
}
