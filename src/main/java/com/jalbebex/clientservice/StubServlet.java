/*
 * Holds the stub's configuration and exposes it over HTTP. The settings live in the shared
 * stubProps table, persisted as jv.properties in the directory chosen by setPropsPath. setProps
 * mirrors them into the public static fields that the handlers read. initialize loads the file, or
 * creates it from the current static values, and runs at servlet start and from the handlers. A
 * GET without a values parameter returns all settings; a GET with one merges the given pairs and
 * saves them through saveProps.
 */
package com.jalbebex.clientservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StubServlet extends HttpServlet
{

    public StubServlet()
    {
    }

    public void destroy()
    {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // Whether the values parameter is present decides between reading and updating the
        // settings.
        String vals = request.getParameter("values");
        if(vals == null)
        {
            String ret = "";
            // Reloads the file first, which merges its entries into stubProps and overwrites any
            // keys it contains.
            initialize();
            // Output is key, EqualDelimiter, value groups separated by MessageDelimiter, with none
            // after the last. The order follows the table's enumeration, which is unspecified.
            // Example: entries a=1 and b=2 print a, EqualDelimiter, 1, MessageDelimiter, b,
            // EqualDelimiter, 2.
            for(Enumeration en = stubProps.keys(); en.hasMoreElements();)
            {
                String key = (String)en.nextElement();
                String val = (String)stubProps.get(key);
                if(val == null)
                    val = "";
                if(key != null && val != null && key.length() > 0)
                    ret = (new StringBuffer(String.valueOf(ret))).append(key).append(HubbleMessageContextJaxRpc.EqualDelimiter).append(val).toString();
                if(en.hasMoreElements())
                    ret = (new StringBuffer(String.valueOf(ret))).append(HubbleMessageContextJaxRpc.MessageDelimiter).toString();
            }

            out.println(ret);
            return;
        }
        // On the update path each MessageDelimiter piece is split on EqualDelimiter. The first
        // part is the key and the second is the value, or empty when absent; further parts are
        // ignored. Example with D and E as the delimiters: hubbleURL E u D DEBUG sets hubbleURL to
        // u and DEBUG to empty.
        String pairs[] = tokenize(vals, HubbleMessageContextJaxRpc.MessageDelimiter);
        for(int i = 0; i < pairs.length; i++)
        {
            String pair[] = tokenize(pairs[i], HubbleMessageContextJaxRpc.EqualDelimiter);
            if(pair.length != 0)
            {
                String value = "";
                if(pair.length > 1)
                    value = pair[1];
                stubProps.put(pair[0], value);
            }
        }

        // Persists the merged table and refreshes the static fields; no response body is written
        // on this path.
        saveProps();
    }

    /**
     * Copies each key into its static field. Some names differ: hubbleURL goes to URL,
     * maxMessageSize to MaxMsgSize, rootDN to LDAPRootDN and JVConfigFilePath to
     * JVConfigFileDirectory.
     */
    public static void setProps()
    {
        URL = StubUtil.getPropertyFromProp(stubProps, "hubbleURL");
        FailOverURL1 = StubUtil.getPropertyFromProp(stubProps, "hubbleFailOverURL1");
        FailOverURL2 = StubUtil.getPropertyFromProp(stubProps, "hubbleFailOverURL2");
        ProxyAddress = StubUtil.getPropertyFromProp(stubProps, "ProxyAddress");
        ProxyUsername = StubUtil.getPropertyFromProp(stubProps, "ProxyUsername");
        ProxyPassword = StubUtil.getPropertyFromProp(stubProps, "ProxyPassword");
        MaxMsgSize = StubUtil.getPropertyFromProp(stubProps, "maxMessageSize");
        DEBUG = StubUtil.getPropertyFromProp(stubProps, "DEBUG");
        LDAPDefaultPassword = StubUtil.getPropertyFromProp(stubProps, "ldapDefaultPassword");
        LDAPProvider = StubUtil.getPropertyFromProp(stubProps, "ldapProvider");
        LDAPRootDN = StubUtil.getPropertyFromProp(stubProps, "rootDN");
        LDAPSearchFilter = StubUtil.getPropertyFromProp(stubProps, "ldapSearchFilter");
        LDAPSecurityPrincipal = StubUtil.getPropertyFromProp(stubProps, "ldapSecurityPrincipal");
        RequestPasswordExpression = StubUtil.getPropertyFromProp(stubProps, "requestPasswordExpression");
        RequestUserNameExpression = StubUtil.getPropertyFromProp(stubProps, "requestUserNameExpression");
        AuthenticateRequest = StubUtil.getPropertyFromProp(stubProps, "authenticateRequest");
        JVConfigFileDirectory = StubUtil.getPropertyFromProp(stubProps, "JVConfigFilePath");
        TimeZoneOffset = StubUtil.getPropertyFromProp(stubProps, "TimeZoneOffset");
    }

    public static void saveProps()
    {
        // Static fields are refreshed from stubProps first, so any value assigned directly to a
        // static field and not put into stubProps is overwritten.
        setProps();
        if(propsPath == null || propsPath.length() <= 0)
            setPropsPath();
        if(propsPath == null || propsPath.length() < 0)
        {
            StubUtil.writeLog("Property file path is null");
            return;
        }
        File f = new File(propsPath);
        // mkdir creates only the last directory of the path, not missing parents.
        if(!f.exists())
            f.mkdir();
        String filePath = (new StringBuffer(String.valueOf(propsPath))).append(File.separator).append("jv.properties").toString();
        File nf = new File(filePath);
        if(!nf.exists())
            try
            {
                nf.createNewFile();
            }
            catch(IOException e)
            {
                StubUtil.writeLog((new StringBuffer("Error creating new file: ")).append(filePath).toString());
                StubUtil.writeLog(e.getMessage());
            }
        FileOutputStream fos = null;
        try{
	        fos = new FileOutputStream(nf);
	        // Writes the whole table with no comment header, replacing the file's contents;
	        // failures are logged, not thrown.
	        stubProps.store(fos, null);
        } catch (IOException ioe) {
            StubUtil.writeLog(ioe.getMessage());
        }
        finally
        {
            if(fos != null)
                try
                {
                    fos.close();
                    fos = null;
                }
                catch(IOException e)
                {
                    StubUtil.writeLog(e.getLocalizedMessage());
                }
        }
    }

    /**
     * Splits on every exact occurrence of the delimiter string, unlike StringTokenizer, and keeps
     * empty pieces. An empty source gives an empty array, and one trailing delimiter is dropped
     * first. Example: tokenize("a;;b;", ";") strips to a;;b and returns a, an empty string and b.
     * src must not be null.
     */
    public static String[] tokenize(String src, String del)
    {
        if(src.length() <= 0)
            return new String[0];
        if(src.endsWith(del))
            src = src.substring(0, src.length() - del.length());
        Vector a = new Vector();
        if(src.indexOf(del) < 0)
        {
            a.add(src);
            String values[] = new String[a.size()];
            a.copyInto(values);
            return values;
        }
        String s;
        do
        {
            s = src.substring(0, src.indexOf(del));
            a.add(s);
            src = src.substring(s.length() + del.length(), src.length());
        } while(src.indexOf(del) >= 0);
        a.add(src);
        String values[] = new String[a.size()];
        int i = 0;
        for(Enumeration en = a.elements(); en.hasMoreElements(); i++)
            values[i] = (String)en.nextElement();

        return values;
    }

    /**
     * POST leaves the settings alone and only returns a fixed HTML page naming the class.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println("<HTML>");
        out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
        out.println("  <BODY>");
        out.print("    This is ");
        out.print(getClass());
        out.println(", using the POST method");
        out.println("  </BODY>");
        out.println("</HTML>");
        out.flush();
        out.close();
    }

    /**
     * Tries the JVConfigFileDirectory field, then the jv.configHome system property, then the
     * JVM's java.home, and takes the first non-empty one.
     */
    public static void setPropsPath()
    {
        propsPath = JVConfigFileDirectory;
        if(propsPath == null || propsPath.length() <= 0)
            propsPath = System.getProperty("jv.configHome");
        if(propsPath == null || propsPath.length() <= 0)
            propsPath = System.getProperty("java.home");
        StubUtil.writeLog((new StringBuffer("Property file path is: ")).append(propsPath).toString());
    }

    public static void initialize()
    {
        // Unlike saveProps, this always recomputes the path from JVConfigFileDirectory, so a
        // change to that field takes effect on the next call.
        propsPath = JVConfigFileDirectory;
        if(propsPath == null || propsPath.length() <= 0)
            setPropsPath();
        if(propsPath == null || propsPath.length() < 0)
        {
            StubUtil.writeLog("Property file path is null");
            return;
        }
        try
        {
            File f = new File(propsPath);
            if(!f.exists())
                f.mkdir();
            String filePath = (new StringBuffer(String.valueOf(propsPath))).append(File.separator).append("jv.properties").toString();
            File nf = new File(filePath);
            if(nf.exists())
            {
                java.io.FileInputStream is = new FileInputStream(nf);
                if(is != null)
                    try
                    {
                        StubUtil.writeLog((new StringBuffer("Loading file init ")).append(propsPath).toString());
                        // load adds to the existing table rather than replacing it, so keys
                        // missing from the file keep their earlier values; setProps then copies
                        // everything into the static fields.
                        stubProps.load(is);
                        setProps();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(is != null)
                            try
                            {
                                is.close();
                                is = null;
                            }
                            catch(IOException e) { }
                    }
                else
                {
                    StubUtil.writeLog("can't find jv.properties in servlet");
                    URL = "http://localhost:9090";
                }
            } else
            {
                StubUtil.writeLog((new StringBuffer("Creating file ")).append(propsPath).toString());
                // A missing file is created and seeded with the current static values. Hashtable
                // rejects null values, so each field must be non-null here; a null one throws into
                // the outer catch and is only logged.
                nf.createNewFile();
                stubProps.setProperty("hubbleURL", URL);
                stubProps.setProperty("hubbleFailOverURL1", FailOverURL1);
                stubProps.setProperty("hubbleFailOverURL2", FailOverURL2);
                stubProps.setProperty("ProxyAddress", ProxyAddress);
                stubProps.setProperty("ProxyUsername", ProxyUsername);
                stubProps.setProperty("ProxyPassword", ProxyPassword);
                stubProps.setProperty("maxMessageSize", MaxMsgSize);
                stubProps.setProperty("ldapDefaultPassword", LDAPDefaultPassword);
                stubProps.setProperty("ldapProvider", LDAPProvider);
                stubProps.setProperty("rootDN", LDAPRootDN);
                stubProps.setProperty("ldapSearchFilter", LDAPSearchFilter);
                stubProps.setProperty("ldapSecurityPrincipal", LDAPSecurityPrincipal);
                stubProps.setProperty("requestPasswordExpression", RequestPasswordExpression);
                stubProps.setProperty("requestUserNameExpression", RequestUserNameExpression);
                stubProps.setProperty("authenticateRequest", AuthenticateRequest);
                stubProps.setProperty("JVConfigFilePath", JVConfigFileDirectory);
                stubProps.setProperty("TimeZoneOffset", TimeZoneOffset);
                FileOutputStream fos = null;
                try
                {
	                fos = new FileOutputStream(nf);
	                stubProps.store(fos, null);
                } catch (Exception ioe) {
                    StubUtil.writeLog((new StringBuffer("JaxView Stub Error: ")).append(ioe.getLocalizedMessage()).toString());                	
                }
                finally
                {
                    if(fos != null)
                        try
                        {
                            fos.close();
                            fos = null;
                        }
                        catch(IOException ioe) {
                            StubUtil.writeLog((new StringBuffer("JaxView Stub Error: ")).append(ioe.getLocalizedMessage()).toString());
                        }
                }
            }
        }
        catch(Exception ioe) {
            // Any failure while loading or creating, including a file that cannot be opened, is
            // logged, and the current settings stay in place.
            StubUtil.writeLog((new StringBuffer("JaxView Stub Error: ")).append(ioe.getLocalizedMessage()).toString());
        }
    }

    public void init()
        throws ServletException
    {
        // Runs at servlet start so the settings are loaded before the first GET.
        initialize();
    }

    /**
     * Directory holding jv.properties; it stays empty until initialize or setPropsPath resolves
     * it.
     */
    public static String propsPath = "";
    public static String URL = "";
    public static String ProxyAddress = "";
    public static String ProxyUsername = "";
    public static String ProxyPassword = "";
    public static String FailOverURL1 = "";
    public static String FailOverURL2 = "";
    public static String MaxMsgSize = "";
    public static String LDAPProvider = "";
    public static String LDAPSecurityPrincipal = "";
    public static String LDAPSearchFilter = "";
    public static String LDAPDefaultPassword = "";
    public static String RequestUserNameExpression = "";
    public static String RequestPasswordExpression = "";
    public static String LDAPRootDN = "";
    public static String AuthenticateRequest = "";
    public static String JVConfigFileDirectory = "";
    /**
     * Any non-empty value turns on the JAX-RPC handler's debug logging.
     */
    public static String DEBUG = "";
    public static String TimeZoneOffset = "";
    /**
     * Master copy of the settings shared by all handlers; setProps derives the static fields above
     * from it.
     */
    public static Properties stubProps = new Properties();

}
