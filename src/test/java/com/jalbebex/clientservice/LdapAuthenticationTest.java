/*
 * Tests caller authentication by LDAP bind against an UnboundID in-memory server loaded from an
 * LDIF file. authenticate() runs HubbleMessageContextJaxRpc.authenticateClient on a raw SOAP
 * string. One test binds directly with a DN built from the WS-Security username; another searches
 * with a service account, then binds, with the name and password read by XPath. The last test puts
 * MessageHandlerJaxRpc in front: a failed bind refuses the request and logs LDAP error code 49,
 * while an accepted call is reported with its user.
 */
package com.jalbebex.clientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Caller authentication against an in-memory LDAP server on a free localhost port. */
public class LdapAuthenticationTest {

    /**
     * Started once for the class and shared by all tests; each test's settings only point
     * StubServlet at its port.
     */
    static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void startLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which getListenPort reads back later; null
        // gives no StartTLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // true clears the directory before the import. The path is relative to the working
        // directory, so the tests must run where stubs/ lies.
        ldap.importFromLDIF(true, "stubs/ldap/users.ldif");
        ldap.startListening();
    }

    @AfterClass
    public static void stopLdap() {
        ldap.shutDown(true);
    }

    @Before
    public void settings() throws Exception {
        StubServlet.propsPath = Files.createTempDirectory("jv").toString();
        // Settings are strings, as in the settings file; "true" turns the LDAP check on.
        StubServlet.AuthenticateRequest = "true";
        StubServlet.LDAPProvider = "ldap://localhost:" + ldap.getListenPort();
    }

    static String request(String header, String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>" + header
                + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    /**
     * The user and password are pasted in without XML escaping, so values passed here must not
     * hold markup characters.
     */
    static String usernameToken(String user, String password) {
        return request("<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password>" + password
                + "</wsse:Password></wsse:UsernameToken></wsse:Security>", "<getVersion/>");
    }

    static boolean authenticate(String requestMessage) {
        HubbleMessageContextJaxRpc caller = new HubbleMessageContextJaxRpc();
        caller.RequestMessage = requestMessage;
        // authenticateClient reads the name and password out of RequestMessage by the configured
        // expressions and answers whether the bind succeeded.
        return caller.authenticateClient();
    }

    void directBindWithWsSecurity() {
        // [USER_ID] takes the caller's name, so alice binds as
        // uid=alice,ou=people,dc=example,dc=com.
        StubServlet.LDAPSecurityPrincipal = "uid=[USER_ID],ou=people,dc=example,dc=com";
        StubServlet.RequestUserNameExpression = StubUtil.WS_SECURITY;
        StubServlet.RequestPasswordExpression = StubUtil.WS_SECURITY;
    }

    @Test
    public void directBindWithAUsernameToken() {
        directBindWithWsSecurity();
        assertTrue(authenticate(usernameToken("alice", "secret")));
        assertFalse(authenticate(usernameToken("alice", "wrong")));
        // An empty password is tested on its own because LDAP treats a simple bind with a name and
        // no password as an unauthenticated bind, not as a password check.
        assertFalse(authenticate(usernameToken("alice", "")));
    }

    @Test
    public void searchThenBindWithXpathExpressions() {
        // The principal and default password here belong to the search account. The caller's entry
        // is found under LDAPRootDN by LDAPSearchFilter, with [USER_ID] filled in, and is then
        // bound with the caller's password.
        StubServlet.LDAPSecurityPrincipal = "cn=search,dc=example,dc=com";
        StubServlet.LDAPDefaultPassword = "searchpw";
        StubServlet.LDAPRootDN = "dc=example,dc=com";
        StubServlet.LDAPSearchFilter = "(uid=[USER_ID])";
        StubServlet.RequestUserNameExpression = "XPATH://user/text()";
        StubServlet.RequestPasswordExpression = "XPATH://password/text()";
        assertTrue(authenticate(request("", "<getVersion><user>alice</user><password>secret</password></getVersion>")));
        assertFalse(authenticate(request("", "<getVersion><user>alice</user><password>wrong</password></getVersion>")));
        assertFalse(authenticate(request("", "<getVersion><user>alice</user><password></password></getVersion>")));
        // A name the search does not find must fail even with a password that is valid for another
        // user.
        assertFalse(authenticate(request("", "<getVersion><user>nobody</user><password>secret</password></getVersion>")));
    }

    @Test
    public void theHandlerRefusesACallerThatFailsToBind() throws Exception {
        directBindWithWsSecurity();
        MessageHandlerJaxRpc handler = new MessageHandlerJaxRpc();
        MessageContext refused = new MessageContext(new AxisServer());
        refused.setRequestMessage(new Message(usernameToken("alice", "wrong")));
        // false stops the JAX-RPC handler chain, so the service is not called.
        assertFalse(handler.handleRequest(refused));
        String log = new String(Files.readAllBytes(new File(StubServlet.propsPath, "jv_error.log").toPath()));
        // LDAP result code 49 is invalidCredentials; the handler writes it to jv_error.log in
        // propsPath.
        assertTrue(log, log.contains("error code 49"));
        MessageContext accepted = new MessageContext(new AxisServer());
        accepted.setRequestMessage(new Message(usernameToken("alice", "secret")));
        assertTrue(handler.handleRequest(accepted));
        // The accepted call is reported with its user, not its password.
        Listener listener = new Listener();
        // The URL is pointed at the listener only after the request, because the report is sent
        // when the response is handled.
        StubServlet.URL = listener.url();
        accepted.setPastPivot(true);
        accepted.setResponseMessage(new Message(request("", "<getVersionResponse/>")));
        assertTrue(handler.handleResponse(accepted));
        String[] fields = listener.next(10).fields();
        // Field 8 carries the caller's name, and field 9, where a password would go, holds the
        // __EMPTY__ marker.
        assertEquals("alice", fields[8]);
        assertEquals("__EMPTY__", fields[9]);
        listener.stop();
    }
}
