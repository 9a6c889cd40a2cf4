/*
 * Tests StubServlet's settings page without a servlet container. Request and response are dynamic
 * proxies: the request answers only getParameter("values"), and the response answers only
 * getWriter, whose output lands in page. Each test starts from a cleared stubProps and a fresh
 * jv.properties in a temporary jv.configHome, which init then loads. doGet without values lists
 * the settings; with values it saves them to the file and updates the static fields. doPost
 * answers a fixed page.
 */
package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class StubServletTest {

    File dir;
    StubServlet servlet = new StubServlet();
    StringWriter page = new StringWriter();

    @Before
    public void settingsFolder() throws Exception {
        // No JVConfigFilePath: the servlet falls back to jv.configHome.
        StubServlet.stubProps.clear();
        dir = Files.createTempDirectory("jv").toFile();
        System.setProperty("jv.configHome", dir.getPath());
        Properties saved = new Properties();
        saved.setProperty("hubbleURL", "http://localhost:9999");
        saved.setProperty("ProxyAddress", "");
        saved.store(new FileOutputStream(new File(dir, "jv.properties")), null);
        servlet.init();
    }

    HttpServletRequest request(String values) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "values".equals(args[0]) ? values : null);
    }

    HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
                (proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(page) : null);
    }

    @Test
    public void getListsTheSettingsFromTheSettingsFolder() throws Exception {
        servlet.doGet(request(null), response());
        String listed = page.toString().trim();
        assertTrue(listed, listed.contains("hubbleURLHUBBLEEQUALDELIMETERhttp://localhost:9999"));
        assertTrue(listed, listed.contains("ProxyAddressHUBBLEEQUALDELIMETER"));
        // Two saved settings give two entries. split drops trailing empty strings, so a final
        // delimiter adds no entry.
        assertEquals(listed, 2, listed.split("HUBBLEDELIMITER").length);
        assertEquals("http://localhost:9999", StubServlet.URL);
    }

    @Test
    public void getWithValuesSavesThemAndTheLiveSettingsFollow() throws Exception {
        // values holds name, HUBBLEEQUALDELIMETER, value entries joined by HUBBLEDELIMITER; DEBUG,
        // with nothing after its delimiter, is saved as an empty value.
        servlet.doGet(request("maxMessageSizeHUBBLEEQUALDELIMETER500HUBBLEDELIMITERhubbleURLHUBBLEEQUALDELIMETERhttp://localhost:7777HUBBLEDELIMITERDEBUGHUBBLEEQUALDELIMETER"), response());
        // The maxMessageSize key sets the static MaxMsgSize, and hubbleURL sets URL, at once and
        // without a further init.
        assertEquals("500", StubServlet.MaxMsgSize);
        assertEquals("http://localhost:7777", StubServlet.URL);
        Properties saved = new Properties();
        saved.load(new FileInputStream(new File(dir, "jv.properties")));
        assertEquals("500", saved.getProperty("maxMessageSize"));
        assertEquals("http://localhost:7777", saved.getProperty("hubbleURL"));
        assertEquals("", saved.getProperty("DEBUG"));
    }

    @Test
    public void postAnswersThePage() throws Exception {
        servlet.doPost(request(null), response());
        assertTrue(page.toString(), page.toString().contains("This is class com.jalbebex.clientservice.StubServlet, using the POST method"));
    }
}
