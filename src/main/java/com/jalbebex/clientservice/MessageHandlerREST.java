/*
 * Entry point for REST traffic. Construction makes sure the shared StubServlet settings are
 * loaded. The two handle methods pass requests and responses, linked by a caller-chosen id, to
 * MessageContextREST, and both always return true.
 */
package com.jalbebex.clientservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MessageHandlerREST
{

    public MessageHandlerREST()
    {
        // Every construction repeats this check, but the loading below runs only while no URL is
        // known.
        if(StubServlet.URL.length() <= 0)
            StubServlet.initialize();
        if(StubServlet.URL.length() <= 0)
        {
            InputStream fis = getClass().getClassLoader().getResourceAsStream("com/jalbebex/clientservice/jv.properties");
            Properties props = new Properties();
            // The classpath copy of jv.properties is the last source tried, and its values are not
            // written back to disk. Properties.getProperty yields null for a missing key, so
            // ProxyAddress is the only field mapped to empty instead.
            if(fis != null)
            {
                try
                {
                    props.load(fis);
                    StubServlet.URL = props.getProperty("hubbleURL");
                    StubServlet.FailOverURL1 = props.getProperty("hubbleFailOverURL1");
                    StubServlet.FailOverURL2 = props.getProperty("hubbleFailOverURL2");
                    StubServlet.ProxyAddress = props.getProperty("ProxyAddress") == null ? "" : props.getProperty("ProxyAddress");
                    StubServlet.ProxyUsername = props.getProperty("ProxyUsername");
                    StubServlet.ProxyPassword = props.getProperty("ProxyPassword");
                    StubServlet.MaxMsgSize = props.getProperty("maxMessageSize");
                    StubServlet.LDAPProvider = props.getProperty("ldapProvider");
                    StubServlet.LDAPSecurityPrincipal = props.getProperty("ldapSecurityPrincipal");
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(fis != null)
                        try
                        {
                            fis.close();
                            fis = null;
                        }
                        catch(IOException ioe) { }
                }
            } else
            {
                StubUtil.writeLog("can't find jv.properties");
                // With no configuration at all, a local default URL is set so that URL is no
                // longer empty.
                StubServlet.URL = "http://localhost:9090";
            }
        }
    }

    public boolean handleRequest(String requestMessage, String userName, String addr, String iden)
    {
        MessageContextREST.buildRequestMessage(requestMessage, userName, addr, iden);
        return true;
    }

    public boolean handleResponse(String responseMessage, String iden)
    {
        MessageContextREST.buildResponseMessage(responseMessage, iden);
        return true;
    }
}
