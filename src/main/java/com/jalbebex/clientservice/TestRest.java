/*
 * Manually exercises MessageHandlerREST: sends a GET request header under correlation ID "1111",
 * waits about two seconds, then passes a canned XML response with the same ID.
 */
package com.jalbebex.clientservice;

public class TestRest {
  
  public static void main(String[] argv)
  {MessageHandlerREST mhs = new MessageHandlerREST();
   String response = "<hello>world</hello>";//include your response message here
   String requestHeader = "Get " + "/Hubble/servlet/TestServlet" + "\n" +
		  	         "content-type=text/xml; charset=utf-8\n" +
		  	         "content-length=881\n";
   
	String correlationID = "1111";
	mhs.handleRequest(requestHeader, "", "192.168.2.38.2020", correlationID); 
  	
  	
  	try{Thread.sleep(2005);}catch(Exception e){}
  	
	mhs.handleResponse(response, correlationID);
  }
  
  
}
