/*
 * Captures one SOAP exchange seen by a JAX-RPC handler into a single record and forwards it as a
 * delimited string. A handler calls buildRequestMessageJaxRpc on the request and keeps the
 * returned object. Later it passes that object to buildResponsePartJaxRPC or buildFaultPartJaxRPC,
 * each of which stamps the response time, fills the reply fields and calls delegateMessage. String
 * fields that were never filled hold the EmptyString sentinel. authenticateClient takes a user
 * name and password from the captured request (by XPath, from WS-Security elements, or from the
 * Authorization header value) and checks them with LDAP binds configured on StubServlet.
 */
package com.jalbebex.clientservice;

import org.apache.xpath.domapi.XPathEvaluatorImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.SAXException;

public class HubbleMessageContextJaxRpc {
	public String MessageRequestTime;
	public String MessageResponseTime;
	public String RequestMessage;
	public String ResponseMessage;
	public String FaultMessage;
	public String RequestMimeHeaders;
	public String ResponseMimeHeaders;
	public String AxisUserName="";
	public String AxisPassword="";
	public String MethodInfo="";
	public String PortPath="";
	public boolean isHeartBeatMessage=false;

	/**
	 * Charset name that MakeInputReader passes to InputStreamReader; "8859_1" is Java's alias for
	 * ISO-8859-1.
	 */
	public static String fileIOEncoding="8859_1";
	/**
	 * Sentinel for fields that were never filled; the constructor sets every string field to it,
	 * and delegateMessage sends it unchanged.
	 */
	public static String EmptyString="__EMPTY__";
	/**
	 * MessageDelimiter separates record fields; EqualDelimiter goes between a MIME header's name
	 * and value, and CommaDelimiter follows each header.
	 */
	public static String MessageDelimiter = "HUBBLEDELIMITER";
	public static String CommaDelimiter = "HUBBLECOMMADELIMETER";
	public static String EqualDelimiter = "HUBBLEEQUALDELIMETER";
	public static boolean IS_JMS=false;
	public static boolean IS_HTTP=true;
	public String HostAddress="";

	public HubbleMessageContextJaxRpc() {
		MessageRequestTime=EmptyString;
		MessageResponseTime=EmptyString;
		RequestMessage=EmptyString;
		ResponseMessage=EmptyString;
		FaultMessage=EmptyString;
		RequestMimeHeaders=EmptyString;
		ResponseMimeHeaders=EmptyString;
		HostAddress=EmptyString;
		AxisUserName=EmptyString;
		AxisPassword=EmptyString;
		MethodInfo=EmptyString;
		PortPath=EmptyString;
	}

	/**
	 * Joins twelve fields in a fixed order, each followed by MessageDelimiter (including a
	 * trailing one), so the receiver must split by position. The tenth slot always carries
	 * EmptyString rather than AxisPassword. The joined string and a servlet path are then passed
	 * to HttpClient.
	 */
	public static void delegateMessage(HubbleMessageContextJaxRpc msg_ob){
		String fullMessage=
			new StringBuffer(String.valueOf(msg_ob.RequestMessage)).append(MessageDelimiter).
			append(msg_ob.MessageRequestTime).append(MessageDelimiter).
			append(msg_ob.ResponseMessage).append(MessageDelimiter).
			append(msg_ob.MessageResponseTime).append(MessageDelimiter).
			append(msg_ob.FaultMessage).append(MessageDelimiter).
			append(msg_ob.RequestMimeHeaders).append(MessageDelimiter).
			append(msg_ob.ResponseMimeHeaders).append(MessageDelimiter).
			append(msg_ob.HostAddress).append(MessageDelimiter).
			append(msg_ob.AxisUserName).append(MessageDelimiter).
			append(EmptyString).append(MessageDelimiter).
			append(msg_ob.MethodInfo).append(MessageDelimiter).
			append(msg_ob.PortPath).append(MessageDelimiter).toString();
			
			new HttpClient(fullMessage,"/Hubble/servlet/HttpListenerServlet?HubbleMessage=");
	}
	/**
	 * Each property may be a String or an ArrayList, in which case its first element is used; a
	 * missing property leaves the EmptyString default. An empty list or a non-String value throws,
	 * the exception is printed, and any property not yet copied stays unset.
	 */
	static void setContextProps(javax.xml.rpc.handler.MessageContext context, HubbleMessageContextJaxRpc msgContext){
		try{
			Object portPath=context.getProperty("transport.url");
			Object methodInfo=context.getProperty("jaxrpc.method.info");

			if(portPath != null){
				if(portPath instanceof ArrayList){
					ArrayList list=(ArrayList)portPath;
					msgContext.PortPath=(String)list.get(0);
				}else{
					msgContext.PortPath=(String)portPath;
				}
			}
			if(methodInfo != null){
				if(methodInfo instanceof ArrayList){
					ArrayList list=(ArrayList)methodInfo;
					msgContext.MethodInfo=(String)list.get(0);
				}else{
					msgContext.MethodInfo=(String)methodInfo;
				}
			}
		}catch(Exception ex){
			System.out.print(ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Stamps the request time and records the local host name, which stays EmptyString if the
	 * lookup fails. It then copies context properties and MIME headers and serializes the SOAP
	 * message. The caller must keep the returned record for the response or fault step.
	 */
	public static HubbleMessageContextJaxRpc buildRequestMessageJaxRpc(javax.xml.rpc.handler.MessageContext context) {
		HubbleMessageContextJaxRpc msgContext = new HubbleMessageContextJaxRpc();
		msgContext.MessageRequestTime = String.valueOf( StubUtil.timeMillis());
		try {
		    InetAddress address = InetAddress.getLocalHost();
		    msgContext.HostAddress=address.getHostName();
		}catch(UnknownHostException uhe){
		    uhe.printStackTrace();
		}

		setContextProps(context,msgContext);

		try{
			SOAPMessageContext messageContext=(SOAPMessageContext)context;
			SOAPMessage soap_msg = messageContext.getMessage();

			msgContext.RequestMimeHeaders=buildMimeString(msgContext,soap_msg);
			// don't log healthcheckmessages
			if ( msgContext.RequestMimeHeaders.indexOf("managedmethodsSOAPAction.com")  >=0 ) {
					// Returning here leaves RequestMessage at EmptyString; the handlers check
					// isHeartBeatMessage and skip the reply step.
					msgContext.isHeartBeatMessage=true;
					return msgContext;
			}

    		ByteArrayOutputStream out =new ByteArrayOutputStream();
    		soap_msg.writeTo(out);
    		// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
    		msgContext.RequestMessage=out.toString();

		}catch(java.io.IOException io){
			// IO and SOAP failures are only logged; the record is still returned with whatever was
			// filled so far.
			StubUtil.writeLog("JaxViewError: "+io.getLocalizedMessage());
		}catch(javax.xml.soap.SOAPException se){
			StubUtil.writeLog("JaxViewError: "+se.getLocalizedMessage());
		}
		return msgContext;
	}

	/**
	 * The Axis path is taken when the context flags caughtFaultInResponse as true, or when Axis
	 * classes load and the context is an Axis MessageContext. That path reads the Axis response
	 * message; otherwise the context's current message is used. In both paths the serialized fault
	 * is also stored as ResponseMessage.
	 */
	public static void buildFaultPartJaxRPC(HubbleMessageContextJaxRpc msgContext, javax.xml.rpc.handler.MessageContext context){
		msgContext.MessageResponseTime = String.valueOf( StubUtil.timeMillis());
		try{
                         
			SOAPMessageContext messageContext=(SOAPMessageContext)context;
			
			javax.xml.soap.SOAPMessage  soap_msg=null;
			boolean isAxisInstalled=true;

			if(! String.valueOf(messageContext.getProperty("org.apache.axis.SimpleChain.caughtFaultInResponse")).equalsIgnoreCase("true")){
				isAxisInstalled=false;
				try{
					// If Axis is not on the classpath, this lookup throws into the catch, so the
					// generic path is used.
					Class.forName("org.apache.axis.MessageContext");
					isAxisInstalled=context instanceof org.apache.axis.MessageContext;
				}catch(Exception e){
					isAxisInstalled=false;
					StubUtil.writeLog("JaxView Error: "+ e.getLocalizedMessage());
				}
			}
			if(isAxisInstalled){
				soap_msg=((org.apache.axis.MessageContext)context).getResponseMessage();

				ByteArrayOutputStream out =new ByteArrayOutputStream();
				soap_msg.writeTo(out);
				msgContext.FaultMessage=out.toString();

				// Collapses an embedded stack trace by keeping the text before the first tab-"at "
				// frame and the text from the last one on, with CR and LF removed. Example:
				// "Err\n\tat a()\n\tat b()" becomes "Err\tat b()".
				if(msgContext.FaultMessage.toLowerCase().indexOf("\tat ") >=0) {
					String end=msgContext.FaultMessage.substring(msgContext.FaultMessage.toLowerCase().lastIndexOf("\tat "));
					end=end.replaceAll("\n","");
					end=end.replaceAll("\r","");

					String start=msgContext.FaultMessage.substring(0,msgContext.FaultMessage.toLowerCase().indexOf("\tat "));
					start=start.replaceAll("\n","");
					start=start.replaceAll("\r","");

 					msgContext.FaultMessage=new StringBuffer(start).append( end).toString();
				}

				msgContext.ResponseMessage=msgContext.FaultMessage;
			}else {
				soap_msg=messageContext.getMessage();
				ByteArrayOutputStream out =new ByteArrayOutputStream();
				soap_msg.writeTo(out);
				msgContext.FaultMessage=out.toString();
				msgContext.ResponseMessage=msgContext.FaultMessage;
			}

		}catch(java.io.IOException io){
			StubUtil.writeLog("JaxViewError: "+io.getLocalizedMessage());
		}catch(javax.xml.soap.SOAPException se){
			StubUtil.writeLog("JaxViewError: "+se.getLocalizedMessage());
		}
		// Forwarding still happens after a logged failure and sends whatever fields were set.
		HubbleMessageContextJaxRpc.delegateMessage(msgContext);
	}

	public static void buildResponsePartJaxRPC(HubbleMessageContextJaxRpc msgContext, javax.xml.rpc.handler.MessageContext context){
		msgContext.MessageResponseTime = String.valueOf( StubUtil.timeMillis());
		try{
			SOAPMessageContext messageContext=(SOAPMessageContext)context;
			SOAPMessage soap_msg = messageContext.getMessage();
			String responseHeader=buildMimeString(msgContext,soap_msg);
			// An empty header string leaves ResponseMimeHeaders at the EmptyString sentinel
			// instead of storing an empty value.
			if(responseHeader.length() > 0){ msgContext.ResponseMimeHeaders=responseHeader; }
    		ByteArrayOutputStream out =new ByteArrayOutputStream();
    		soap_msg.writeTo(out);
    		msgContext.ResponseMessage=out.toString();
		}catch(IOException io){
			StubUtil.writeLog("JaxViewError: "+io.getLocalizedMessage());
		}catch(SOAPException se){
			StubUtil.writeLog("JaxViewError: "+se.getLocalizedMessage());
		}
		delegateMessage(msgContext);
		return;
	}


	/**
	 * Reads lines with fileIOEncoding and concatenates them without line breaks. It stops at end
	 * of stream or at the first empty line, so "a\nb\n\nc" gives "ab". An IOException returns what
	 * was read so far.
	 */
	public static String getStringFromIS(InputStream in){
			BufferedReader br=null;
			String input="";
		try {
			br=MakeInputReader(in);
			while (true) {
				String l = br.readLine();
				if (l == null || l.length() == 0) break;
				input = input + l;
    		}
		}catch(IOException e){
		}
		return input;
	}
	public static BufferedReader MakeInputReader(InputStream in)	    throws IOException	{
	        return new BufferedReader(new InputStreamReader(in, fileIOEncoding));
	    }


    /**
     * Writes each header as name, EqualDelimiter, value, CommaDelimiter, in iterator order; no
     * headers gives "". As a side effect, the value of a header named Authorization or
     * "Authorization Basic" (any case) is stored in AxisUserName, and the last such header wins.
     */
    public static String buildMimeString(HubbleMessageContextJaxRpc msgContext, SOAPMessage soap_msg) {
		javax.xml.soap.MimeHeaders mime =soap_msg.getMimeHeaders();
		Iterator it=mime.getAllHeaders();
		String result="";
		while (it.hasNext()){
				MimeHeader mh = (MimeHeader) it.next() ;
				if(mh.getName().equalsIgnoreCase("Authorization Basic") || mh.getName().equalsIgnoreCase("Authorization")){
					msgContext.AxisUserName=mh.getValue();
				}
				result=new StringBuffer(result).append( mh.getName()).append(EqualDelimiter).append(mh.getValue()).append(CommaDelimiter).toString();
		}
		return result;
    }

	/**
	 * Changes the credentials only when both StubServlet expressions are non-empty. An expression
	 * containing XPATH_DELIM is evaluated as XPath against the request; otherwise one containing
	 * WS_SECURITY reads the UsernameToken. Any other expression leaves its field at its prior
	 * value, such as the Authorization header value or EmptyString.
	 */
	void setRequestUserNameAndPassword(String requestMessage,String header){

		String xpathUserName=StubServlet.RequestUserNameExpression;
		String xpathPassword=StubServlet.RequestPasswordExpression;

		if(xpathUserName.length() > 0 && xpathPassword.length() > 0) {
				if(xpathUserName.indexOf(StubUtil.XPATH_DELIM) >= 0){
						AxisUserName = getAuthXpath(xpathUserName,requestMessage);
				}else if(xpathUserName.indexOf(StubUtil.WS_SECURITY) >= 0 ){
						AxisUserName = getAuthWSSE(requestMessage,"username");
				}

				if(xpathPassword.indexOf(StubUtil.XPATH_DELIM) >= 0 ){
						AxisPassword  = getAuthXpath(xpathPassword,requestMessage);
				}else if(xpathPassword.indexOf(StubUtil.WS_SECURITY) >= 0 ){
						AxisPassword  = getAuthWSSE(requestMessage,"password");
				}
			}
	}

	/**
	 * Returns true with no check when no authentication is configured; otherwise both the user
	 * name and the password must be non-empty. If the security principal lacks the LDAP_USER_ID
	 * placeholder, the method binds with it and the default password to search for the user, then
	 * binds as the found DN with the request password. If the placeholder is present, the escaped
	 * user name is substituted into it and that DN is bound directly.
	 */
	public  boolean authenticateClient(){

		if ( StubServlet.AuthenticateRequest.length() <=0 ){
				return true;
		}

		if ( StubServlet.DEBUG.length() > 0) {
			StubUtil.writeLog("In Autenticate Client");
		}

		// Getting the user name and password.
		setRequestUserNameAndPassword(this.RequestMessage,this.RequestMimeHeaders);

		String provider = StubServlet.LDAPProvider;
		String sp = StubServlet.LDAPSecurityPrincipal;
		String userName = this.AxisUserName;
		String password = this.AxisPassword;

		String searchFilter = StubServlet.LDAPSearchFilter;

		if ( searchFilter.indexOf(StubUtil.LDAP_USER_ID) >= 0 ) {
				// The user name is filter-escaped before it goes into the search filter, so
				// characters such as * and ( match literally.
				searchFilter = StubUtil.replaceString(searchFilter,StubUtil.LDAP_USER_ID,escapeLdapFilter(userName));
		}
		String rootTree = StubServlet.LDAPRootDN;

		if ( userName.length() >0 && password.length() > 0 ) {
				if ( sp.indexOf(StubUtil.LDAP_USER_ID) < 0 ){
					String defaultPassword = StubServlet.LDAPDefaultPassword;
					StringBuffer sb = new StringBuffer();
					if ( !StubUtil.authenticateClientUsingLdap(provider,sp,defaultPassword,rootTree,searchFilter,sb)){
							return false;
					}
					String s = sb.toString();
					String userDN = "";
					if ( s.length() > 0 ) {
							// The search result is split into lines, and the first line containing
							// the user name is chosen; if none does, the last line is used. Text
							// from LDAP_DELIM on is then dropped and the root DN appended.
							// Example: the entry uid=bob followed by LDAP_DELIM and more text,
							// with root dc=x, gives uid=bob,dc=x.
							String entries[] = StubUtil.tokenize( s,"\n");
							for ( int i=0; i < entries.length ; i++ ) {
									userDN = entries[i];
									if ( userDN.indexOf(userName) >= 0 ) {
											break;
									}
							}
							if ( userDN.indexOf(StubUtil.LDAP_DELIM)  >= 0)  {
								userDN = userDN.substring(0,userDN.indexOf(StubUtil.LDAP_DELIM));
							}
							userDN= new StringBuffer(userDN).append( ",").append( rootTree).toString();

							if ( ! StubUtil.authenticateClientUsingLdap(provider,userDN,password,"","",new StringBuffer()) ){
									StubUtil.writeLog(new StringBuffer("mm_stub: Can't bind to ldap server ").append( provider).append( " with ").append( userDN).append( " ").toString());
									return false;
							}
					}else {
							StubUtil.writeLog(new StringBuffer("Search returned empty result ").append( userName).append( " in tree ").append( rootTree).append( " for attribute ").append( searchFilter).toString());
							return false;
					}
				}else {
					// Here the user name is DN-escaped rather than filter-escaped, because it
					// becomes part of the bind DN.
					sp =  StubUtil.replaceString(sp,StubUtil.LDAP_USER_ID,escapeLdapDn(userName));
					if ( !StubUtil.authenticateClientUsingLdap(provider,sp,password,"","",new StringBuffer()) ){
							return false;
					}
				}
		}else {
				return false;
		}
		return true;
	}

	// Escapes DN special characters in an attribute value taken from the request.
	private static String escapeLdapDn(String value){
		if ( value == null ) return null;
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < value.length(); i++ ) {
				char c = value.charAt(i);
				switch ( c ) {
					case '\\': case ',': case '+': case '"': case '<': case '>': case ';': case '=':
						sb.append('\\').append(c); break;
					case '\0': sb.append("\\00"); break;
					// A # is escaped only when it is first, and a space only when it is first or
					// last. Example: "#a b " becomes "\#a b\ ".
					case '#':
						if ( i == 0 ) sb.append('\\');
						sb.append(c); break;
					case ' ':
						if ( i == 0 || i == value.length() - 1 ) sb.append('\\');
						sb.append(c); break;
					default: sb.append(c);
				}
		}
		return sb.toString();
	}

	// Escapes LDAP filter special characters in a value taken from the request.
	private static String escapeLdapFilter(String value){
		if ( value == null ) return null;
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < value.length(); i++ ) {
				char c = value.charAt(i);
				switch ( c ) {
					// Each special character becomes a backslash followed by two hex digits.
					// Example: "a*(b)" becomes "a\2a\28b\29".
					case '\\': sb.append("\\5c"); break;
					case '*': sb.append("\\2a"); break;
					case '(': sb.append("\\28"); break;
					case ')': sb.append("\\29"); break;
					case '\0': sb.append("\\00"); break;
					default: sb.append(c);
				}
		}
		return sb.toString();
	}

	/**
	 * Tries each non-blank expression split on XPATH_DELIM in turn and returns the value of the
	 * first node found, re-parsing the request for each expression. Returns "" if the request does
	 * not parse or no expression matches.
	 */
	public static String getAuthXpath(String xpathExpression, String requestMessage){

		String exps[] = StubUtil.tokenize(xpathExpression,StubUtil.XPATH_DELIM);
		for (int i = 0 ; i < exps.length; i++){
				String exp = exps[i].trim();
				if ( exp.length() > 0 ) {
					StringBuffer result = new StringBuffer();
					Document doc = getDocumentFromString(requestMessage);
				 	if (doc == null ) return "";
					if ( getValueRtn(exp ,doc,result) ) {
						return result.toString();
					}
				}
		}
		return "";
	}
	/**
	 * getBytes uses the platform default charset, and the disallow-doctype-decl feature rejects
	 * any document with a DOCTYPE. Any configuration or parse failure prints the message together
	 * with the XML and returns null.
	 */
	public static Document getDocumentFromString(String xml) {
       	try{
    		byte[] buf = xml.getBytes();
    		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
    		Document doc = db.parse(bais);
     		return doc;
		} catch (ParserConfigurationException pce) {
			System.out.print( new StringBuffer("mm_stub ").append( pce.getMessage() ).append( " ").append( xml).toString());
		} catch (IOException io) {
			System.out.print( new StringBuffer("mm_stub ").append( io.getMessage() ).append( " ").append( xml).toString());
		} catch (SAXException sax) {
			System.out.print( new StringBuffer("mm_stub ").append( sax.getMessage() ).append( " ").append( xml).toString());
		}
		return null;
	}

	/**
	 * Appends the first matching node's value to result. Returns false, leaving result untouched,
	 * when evaluation fails or nothing matches.
	 */
	public static boolean getValueRtn(String xpath ,Document doc,StringBuffer result)   {

		java.util.Vector v = new java.util.Vector();
		boolean retValue = getResult(doc ,xpath,v  );
		if ( !retValue ) {
				return false;
		}
		XPathResult res = (XPathResult)v.elementAt(0);
		Node node = res.iterateNext();
		if ( node == null )  {
				return false;
		}
		result.append(node.getNodeValue());
		return true;
   }
   /**
    * The result is returned through v because the return value only signals success. Any
    * exception, including a malformed expression, gives false and leaves v empty.
    */
   public static boolean getResult( Document doc ,String xpath, java.util.Vector v ) {

  		try {
				Transformer serializer = TransformerFactory.newInstance().newTransformer();
				serializer.setOutputProperty("omit-xml-declaration", "yes");

				XPathEvaluator eval = new XPathEvaluatorImpl(doc);
				eval.createNSResolver(doc);
				XPathResult result =(XPathResult) eval.evaluate(xpath, doc, null,
				    XPathResult.UNORDERED_NODE_ITERATOR_TYPE, null);
				v.add(result);
				return true;
		}catch(TransformerConfigurationException tce){
				return false;
		}catch(Exception e){
				return false;
    	}
    }
	/**
	 * Looks for elements named wsse:security, then wsse:Security, then unprefixed Security, and
	 * reads the requested field from each. When there are several, the last one's result is
	 * returned, even if it is empty.
	 */
	public static String getAuthWSSE(String requestMessage,String value){

		String auth="";
		Document doc = getDocumentFromString(requestMessage);
		if (doc == null ) return "";

		NodeList elemList = doc.getElementsByTagName("wsse:security");

		if ( elemList == null || elemList.getLength() <= 0) {
				elemList = doc.getElementsByTagName("wsse:Security");
				if ( elemList == null || elemList.getLength() <= 0) {
						elemList = doc.getElementsByTagName("Security");
				}
		}
		for ( int i = 0 ; i < elemList.getLength() ; i++ ) {
				Node elem = elemList.item(i);
				auth = getAuthFromWSSETagNode(elem,value);
		}
		return auth;
	}
	/**
	 * Within each child whose name contains usernametoken (any case), finds the first child whose
	 * lowercased name contains val and takes its first child's text. Because the name is
	 * lowercased before comparing, val must be lowercase. A later matching token overwrites auth.
	 */
	public static String getAuthFromWSSETagNode( Node elem , String val) {
			String auth = "";
			NodeList children = elem.getChildNodes();
			for ( int i = 0; i < children.getLength() ; i++ ) {
					Node child = children.item(i);
					String tokName = child.getNodeName();

					if ( tokName.toLowerCase().indexOf("usernametoken") >= 0 ) {
							NodeList tokenChildren = child.getChildNodes();
							for ( int j = 0; j < tokenChildren.getLength() ; j++ ) {
									Node node = tokenChildren.item(j);
									String name = node.getNodeName();
									if ( name.toLowerCase().indexOf(val) >= 0 ) {
											auth = node.getFirstChild() == null ? "" : node.getFirstChild().getNodeValue();
										break;
									}
							}
					}
			}
		return auth;
	}
}
