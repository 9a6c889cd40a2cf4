/*
 * Collects static helpers that the stub servlet relies on: a size-capped error log, encoded file
 * output, string replacement and splitting, property lookup, copying StubServlet's static settings
 * into its stubProps map, and LDAP lookups through JNDI. authenticateClientUsingLdap builds its
 * environment from prefix tags on the URL and query. It then runs a subtree search or reads one
 * entry's attributes, turns the results into text through formatResults and formatAttributes, and
 * appends that text to the caller's buffer. Several methods read StubServlet static fields, so
 * propsPath and TimeZoneOffset must be set before writeLog or timeMillis run, and LDAP failures
 * are logged rather than thrown.
 */
package com.jalbebex.clientservice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class StubUtil
{


public static Properties props = null;

/**
 * Charset name that MakeOutputWriter passes to OutputStreamWriter, so it governs writeFile output
 * and the first line of a newly created log.
 */
public static String fileIOEncoding = "8859_1";


public static String XPATH_DELIM = "XPATH:";
public static String REGEX_DELIM = "REGEX:";

public static String URI_DELIMITER = "$$";

//token marking the user id
public static String LDAP_USER_ID = "[USER_ID]";

//token denotes where to extract the ws-security information
public static String WS_SECURITY = "[WS_SECURITY]";

//separates the entry name from its attributes in LDAP search results
public static String LDAP_DELIM = "[LDAP_DELIM]";

/**
 * Element-name constants for WS-Security headers in lowercase and capitalised forms, with and
 * without the wsse prefix, so callers can match either spelling; defaultWSSEProps is
 * newline-separated key=value text in properties-file form.
 */
public static class WS_SECURITY_SETTING
{
     static final public String SECURITY = "wsse:security";
     static final public String UPPER_SECURITY = "wsse:Security";
     static final public String UPPER_NOPREFIX_SECURITY = "Security";

     static final public String WSSE = "wsse";
     static final public String USER_NAME_TOKEN = "usernametoken";
     static final public String UPPER_NO_PREFIX_USER_NAME_TOKEN = "UsernameToken";
     static final public String WSSE_USER_NAME  = "wsse:username";
     static final public String USER_NAME  = "username";
     static final public String WSSE_PASSWORD = "wsse:password";
     static final public String PASSWORD = "password";

     static final public String UPPER_USER_NAME  = "wsse:Username";
     static final public String UPPER_NOPREFIX_USER_NAME  = "Username";
     static final public String UPPER_PASSWORD = "wsse:Password";
     static final public String UPPER_NOPREFIX_PASSWORD = "Password";


     static public String defaultWSSEProps =
"passwordCallbackClass=org.apache.ws.axis.oasis.PWCallback\n" +
"action=Signature Signature\n"  +
"signaturePropFile=crypto.properties";

}


/**
 * Shifts the system clock by whole hours from StubServlet.TimeZoneOffset: an offset of "2" adds 2
 * * 1000 * 3600 = 7,200,000 ms, while a missing or non-numeric offset becomes 0 through toInt and
 * leaves the clock unchanged.
 */
public static long timeMillis(){
return System.currentTimeMillis() + StubUtil.toInt(StubServlet.TimeZoneOffset) * 1000 * 3600;}

public static void writeLog(String nMsg){
  try{
       String errFile = StubServlet.propsPath + File.separator + "jv_error.log";
       File logFile = new File(errFile);
       // Caps the log by deleting it once it passes 5,000,000 bytes; the exists check below then
       // finds no file and starts a new one.
       if (logFile.length() > 5000000)
       logFile.delete();

       Date now = new Date(System.currentTimeMillis());
       nMsg = new StringBuffer(String.valueOf(now.toString())).append(" ").append(nMsg).toString();

       // A new file is written through MakeOutputWriter in fileIOEncoding, while appends use
       // FileWriter with the platform default charset; each line is stamped with the real system
       // time, not timeMillis.
       if(!logFile.exists()){
          PrintWriter file = MakeOutputWriter(new FileOutputStream(errFile));
          file.println(nMsg);
          file.close();
       }else{
          FileWriter file = new FileWriter(errFile, true);
          // Writes nMsg.length() + 1 characters so that the appended newline is included.
          file.write(new StringBuffer(String.valueOf(nMsg)).append("\n").toString(), 0, nMsg.length() + 1);

          file.flush();
          file.close();
       }
    }catch (Exception x){
        System.out.println(x.getMessage());
    }
}


/**
 * Replaces the file's contents with message in fileIOEncoding; an unopenable file throws
 * IOException before anything is written.
 */
public static void writeFile(String fileName, String message)
  throws IOException
  {
     PrintWriter file = MakeOutputWriter(new FileOutputStream(fileName));
    file.print(message);

      file.close();

  }


public static PrintWriter MakeOutputWriter(OutputStream bos) throws IOException {
       return new PrintWriter(new BufferedWriter(new OutputStreamWriter(bos, fileIOEncoding)));
}



 //    replaces a part of the string with another new string
   public static String replaceString(String s, String oldTk, String newTk) {
      // Equal tokens return s unchanged. Each match is rebuilt from the prefix, newTk and the
      // remainder, e.g. replaceString("a b c", " ", "%20") gives "a%20b%20c"; the index skips past
      // newTk only when it is longer than one character, otherwise the next search starts at the
      // replaced position.
      if(!oldTk.equals(newTk)){

           int index = 0;
            while((index = s.indexOf(oldTk, index)) != -1){
               s = new StringBuffer(String.valueOf(s.substring(0, index))).append(newTk).append(s.substring(index + oldTk.length())).toString();
            if(newTk.length() > 1)
               index += newTk.length();
            }
                return s;
         }else{

                return s;

     }

   }

/*
 *    splits src into the strings delimited by del
 *    @returns a String[] value
 */
public static String[] tokenize(String src, String del)
{
       // Empty input gives an empty array; this check runs before the trailing delimiter is
       // removed, so tokenize(",", ",") returns one empty string.
       if(src.length() <=0 ) return new String[]{};


        // Only one trailing delimiter is dropped, so "a,b," gives "a","b", while doubled or
        // leading delimiters still yield empty tokens, e.g. "a,,b" gives "a","","b".
        if(src.endsWith(del))src = src.substring(0, src.length() - del.length());

        Vector v = new Vector();

        if(src.indexOf(del) < 0){
          v.add(src);
          String[] values = new String[v.size()];
          v.copyInto(values);
          return values;
       };



          // Cuts off the text before each delimiter and keeps the rest until no delimiter remains;
          // that remainder becomes the last token.
          String token;
          do{
            token = src.substring(0, src.indexOf(del));
             v.add(token);
            src = src.substring(token.length() + del.length(), src.length());
           }while(src.indexOf(del) >= 0);
          v.add(src);

          String values[] = new String[v.size()];
          Enumeration en = v.elements();
          for(int i = 0; en.hasMoreElements(); i++)
           values[i] = (String)en.nextElement();

         return values;

 }


    /**
     * Keys under which setPropertiesProps stores each StubServlet setting in stubProps.
     */
    public static class StubProps
    {

        public final static String    SERVER_URL                = "hubbleURL";
        public final static String    FAILOVER_URL1        			 = "hubbleFailOverURL1";
        public final static String    FAILOVER_URL2        			 = "hubbleFailOverURL2";
        public final static String    PROXY_ADDRESS             = "ProxyAddress";
        public final static String    PROXY_USERNAME         		 = "ProxyUsername";
        public final static String    PROXY_PASSWORD       			 = "ProxyPassword";
        public final static String    MAX_MESSAGE_SIZE          = "maxMessageSize";
        public final static String    LDAP_PROVIDER        			 = "ldapProvider";
        public final static String    LDAP_SECURITY_PRINCIPAL   = "ldapSecurityPrincipal";
        public final static String    LDAP_SEARCH_FILTER        = "ldapSearchFilter";
        public final static String    LDAP_DEFAULT_PASSWORD     = "ldapDefaultPassword";
        public final static String    REQUEST_XPATH_USERNAME_EXPRESSION  =  "requestUserNameExpression";
        public final static String    REQUEST_XPATH_PASSWORD_EXPRESSION  =  "requestPasswordExpression";
        public final static String    AUTHENTICATE_REQUEST  			 = "authenticateRequest";
        public final static String    LDAP_ROOT_DN  						= 	 "rootDN";
        public final static String    PROPERTIES_FILE_DIRECTORY = "JVConfigFilePath";
        public final static String    DEBUG 										= "DEBUG";
        public final static String    TIME_ZONE_OFFSET = "TimeZoneOffset";


    }


//copy the in-memory settings into stubProps
public static void setPropertiesProps(){
        	StubServlet.stubProps.put(StubProps.SERVER_URL, StubServlet.URL);
        	StubServlet.stubProps.put(StubProps.FAILOVER_URL1, StubServlet.FailOverURL1);
        	StubServlet.stubProps.put(StubProps.FAILOVER_URL2, StubServlet.FailOverURL2);
        	StubServlet.stubProps.put(StubProps.PROXY_ADDRESS, StubServlet.ProxyAddress);
        	StubServlet.stubProps.put(StubProps.PROXY_USERNAME, StubServlet.ProxyUsername);
        	StubServlet.stubProps.put(StubProps.PROXY_PASSWORD, StubServlet.ProxyPassword);

        	StubServlet.stubProps.put(StubProps.MAX_MESSAGE_SIZE, StubServlet.MaxMsgSize);
        	StubServlet.stubProps.put(StubProps.LDAP_PROVIDER, StubServlet.LDAPProvider);
        	StubServlet.stubProps.put(StubProps.LDAP_SECURITY_PRINCIPAL, StubServlet.LDAPSecurityPrincipal);
        	StubServlet.stubProps.put(StubProps.LDAP_SEARCH_FILTER, StubServlet.LDAPSearchFilter);
        	StubServlet.stubProps.put(StubProps.LDAP_DEFAULT_PASSWORD, StubServlet.LDAPDefaultPassword);
        	StubServlet.stubProps.put(StubProps.REQUEST_XPATH_USERNAME_EXPRESSION, StubServlet.RequestUserNameExpression);
          StubServlet.stubProps.put(StubProps.DEBUG, StubServlet.DEBUG);
        	StubServlet.stubProps.put(StubProps.REQUEST_XPATH_PASSWORD_EXPRESSION, StubServlet.RequestPasswordExpression);
        	StubServlet.stubProps.put(StubProps.AUTHENTICATE_REQUEST, StubServlet.AuthenticateRequest);
        	StubServlet.stubProps.put(StubProps.LDAP_ROOT_DN, StubServlet.LDAPRootDN);
        	StubServlet.stubProps.put(StubProps.PROPERTIES_FILE_DIRECTORY, StubServlet.JVConfigFileDirectory);
        	StubServlet.stubProps.put(StubProps.TIME_ZONE_OFFSET, StubServlet.TimeZoneOffset);
   }

 /**
  * Returns 0 for null or non-numeric text instead of throwing, so callers cannot tell a failed
  * parse from a real zero.
  */
 static public int  toInt(String strInt)
 {int n = 0;
  try{n = Integer.parseInt(strInt);
     }catch (NumberFormatException nfe){};
  return n;
 }


/*
 * queries the LDAP server and appends the results to res
 *
 *
 ************************************************************/
 public static  boolean authenticateClientUsingLdap(String urlProv, String secPrin, String secCred, String ldapQuery, String ldapFilter, StringBuffer res)
 {

     // The literal "none" means no password; an empty credential selects anonymous "none"
     // authentication, and any other value selects a simple bind.
     if( secCred.equals("none") ) secCred  = "";

      Hashtable env = new Hashtable(11);
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

      if(secCred.length() > 0){
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
      }else{
       //anonymous access
        env.put(Context.SECURITY_AUTHENTICATION, "none");
      }

     // The principal is set only when given, but the credential is always put, possibly as an
     // empty string.
     if(secPrin.length() > 0)  env.put(Context.SECURITY_PRINCIPAL, secPrin);

     env.put(Context.SECURITY_CREDENTIALS, secCred);
     Attributes attr = null;
     String result = "";
     String ldapAnyTag = "[LDAP-ANY]";
     String ldap3Tag = "[LDAP-3]";
     String ldapSSLTag = "[LDAP-SSL]";

     // A "[LDAP-SSL]" prefix on the provider URL turns on SSL and is stripped; without it the
     // connection uses the named socket factory class.
     if(urlProv.startsWith(ldapSSLTag)){
       env.put(Context.SECURITY_PROTOCOL , "ssl"); //Sets how to use security
       urlProv = urlProv.substring(ldapSSLTag.length());
     }else{
       //non-SSL connections use the custom socket factory
       env.put("java.naming.ldap.factory.socket", "com.jalbebex.hubbleEngine.utils.SimpleLdapSocketFactory");
     }

     // The query prefix picks the protocol version: "[LDAP-3]" sets 3, "[LDAP-ANY]" leaves it
     // unset, and no prefix sets 2; the tag is removed before the query is used.
     if(ldapQuery.startsWith(ldap3Tag)){
       env.put("java.naming.ldap.version", "3");
       ldapQuery = ldapQuery.substring(ldap3Tag.length());
     }else if(ldapQuery.startsWith(ldapAnyTag)){
        //no version is set
       ldapQuery = ldapQuery.substring(ldapAnyTag.length());
     }else{
       env.put("java.naming.ldap.version", "2");
     }




      DirContext ctx = null;
      try {


       // With both a base name and a filter, a subtree search runs from ldapQuery, and each result
       // becomes one line of "name" or "name[LDAP_DELIM]attributes" text appended to res.
       if(ldapQuery.length() > 0 &&  ldapFilter.length() > 0){

        env.put(Context.PROVIDER_URL, urlProv);
       	ctx = new InitialDirContext(env);

       	SearchControls cs = new SearchControls();
       	cs.setReturningObjFlag(true);
       	cs.setSearchScope(SearchControls.SUBTREE_SCOPE);

       	NamingEnumeration ne = ctx.search(ldapQuery, ldapFilter, cs);

       	Vector entries = formatResults(ne);

       	for(int i = 0; i < entries.size(); i++)
       		{String val = (String)entries.elementAt(i);
    	   		result = new StringBuffer(String.valueOf(result)).append(val).append("\n").toString();}


       		    res.append(result);

           }else  if(ldapQuery.length() > 0) {

         	// With a base name only, the connection URL is urlProv/secPrin with spaces encoded as
         	// %20, and the attributes read are those of urlProv/ldapQuery.
         	String url = new StringBuffer(String.valueOf(urlProv)).append("/").append(secPrin).toString();
         	url = replaceString(url, " ", "%20");

         	env.put(Context.PROVIDER_URL, url);

         	ctx = new InitialDirContext(env);

         	attr = ctx.getAttributes(new StringBuffer(String.valueOf(urlProv)).append("/").append(ldapQuery).toString());

         	if(attr != null) result = formatAttributes(attr);

         		    res.append(result);

          } else {
          //dynamically construct the URL
         String url = new StringBuffer(String.valueOf(urlProv)).append("/").append(secPrin).toString();
         url = replaceString(url, " ", "%20");

         env.put(Context.PROVIDER_URL, url);

         	ctx = new InitialDirContext(env);

         	// With no query, the principal's own entry is read, and text is appended only when
         	// attributes came back.
         	attr = ctx.getAttributes(new StringBuffer(String.valueOf(urlProv)).append("/").append(secPrin).toString());

         	if(attr != null){
         	  result = formatAttributes(attr);


         	  res.append(result);
         	}
         }

       	ctx.close();

       	// true means the context opened and the lookup ran without an exception, not that any
       	// entry matched; on any exception the message is logged, an open context is closed, and
       	// false is returned.
       	return true;

      } catch (Exception e) {writeLog(e.getMessage()); if(ctx != null) try{ctx.close();}catch(NamingException ne){} return false;}


 }


/**
 * A missing key gives "" rather than null; values are cast, so they must be Strings.
 */
public static String getProperty(Map m, String key)
{

   Object obj = m.get(key);
   if(obj == null )return "";
   else return (String)obj;


}


/**
 * Same lookup as getProperty, but through Properties.get, so the defaults of the Properties object
 * are not consulted.
 */
public static String getPropertyFromProp(Properties m, String key)
{

   Object obj = m.get(key);
   if(obj == null )return "";
   else return (String)obj;


}



/**
 * Flattens every value of every attribute into one comma-separated list of id=value pairs,
 * repeating the id for multi-valued attributes: cn with "Ann" and uid with 7 and 8 gives
 * "cn=Ann,uid=7,uid=8". A null set is logged and its error text is returned.
 */
public static String formatAttributes( Attributes attrs )
throws Exception
{
String s = "";
   if ( attrs == null )
   {


     String err = "This result has no attributes";
     StubUtil.writeLog(err);
     return err;
   } else
   {
    for ( NamingEnumeration en = attrs.getAll(); en.hasMore(); )
     {

     	    Attribute attrib = (Attribute)en.next();
      for ( NamingEnumeration e = attrib.getAll(); e.hasMore(); ){
		s = new StringBuffer(String.valueOf(s)).append(attrib.getID()).append("=").append(e.next()).toString();
        if(e.hasMore()) s += ",";
      }
      if(en.hasMore()) s += ",";

      }
    return s;
  }
}


/**
 * Walks the search results in order; each entry name is joined to its formatted attributes by
 * LDAP_DELIM, or stands alone when that text is empty.
 */
public static Vector formatResults(NamingEnumeration ene)
throws Exception
{
    Vector entries = new Vector();
   try{
      while ( ene.hasMore() )
      {

         SearchResult sr = (SearchResult)ene.next();
         Attributes attrs = sr.getAttributes();
         //if attributes were included then get them now
         String attr = formatAttributes(attrs);
         if(attr.length() > 0){
            entries.add(new StringBuffer(String.valueOf(sr.getName())).append(LDAP_DELIM).append(formatAttributes(attrs)).toString());
     	    }else{
     	 	entries.add(sr.getName());
     	    }
        }
      return entries;
}catch(NamingException ne){
            StubUtil.writeLog(new StringBuffer("mm_stub: ").append(ne.getLocalizedMessage()).toString());
            entries.add(new StringBuffer("Error: ").append(ne.getMessage()).toString());
return entries;
}

   }

}
