/*
 * Tracks REST exchanges from request to response and forwards each completed pair as one delimited
 * string. buildRequestMessage creates a context, extracts the target URL and any Basic
 * authorization line from the supplied header text, and parks the context in the shared
 * contextObjectMap under the caller's id. buildResponseMessage must later be called with the same
 * id. It completes the context, removes it from the map and passes it to delegateMessage, which
 * serializes the fields and hands them to an HttpClient.
 */
package com.jalbebex.clientservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MessageContextREST
{

    public MessageContextREST()
    {
        UserName = "";
        AxisPassword = "";
        HostAddress = "";
    }

    /**
     * userName must not be null, since its length is read at once. When it is empty, the request
     * text itself is scanned for the URL and the authorization line. A second call with an id that
     * is still pending replaces the earlier context.
     */
    public static void buildRequestMessage(String requestMessage, String userName, String addr, String iden)
    {
        MessageContextREST msgContext = new MessageContextREST();
        msgContext.MessageRequestTime = String.valueOf(StubUtil.timeMillis());
        msgContext.RequestMessage = requestMessage;
        msgContext.HostAddress = addr;
        if(userName.length() <= 0)
            userName = requestMessage;
        msgContext.UserName = getUserName(msgContext, userName);
        contextObjectMap.put(iden, msgContext);
    }

    public static void buildResponseMessage(String responseMessage, String iden)
    {
        // A response whose id has no pending context is logged and dropped; this happens when no
        // request was recorded or the id was already answered.
        MessageContextREST msgContext = (MessageContextREST)contextObjectMap.get(iden);
        if(msgContext == null)
        {
            StubUtil.writeLog((new StringBuffer("msgContext is null  ")).append(iden).append(" ").append(responseMessage).toString());
            return;
        }
        msgContext.MessageResponseTime = String.valueOf(StubUtil.timeMillis());
        msgContext.ResponseMessage = responseMessage;
        // The entry is removed before forwarding, so a repeated response for the same id finds
        // nothing and is dropped above.
        contextObjectMap.remove(iden);
        delegateMessage(msgContext);
    }

    public static void delegateMessage(MessageContextREST msg_ob)
    {
        // Fields appear in the order given by the index constants below, each followed by
        // MessageDelimiter, the last one included, and the string ends with the fixed marker
        // IS_REST_STUB. A null field, such as an unset ResponseMimeHeaders, is appended as the
        // text null.
        String message = (new StringBuffer(String.valueOf(msg_ob.RequestMessage))).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.MessageRequestTime).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.TargetURL).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.UserName).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.ResponseMimeHeaders).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.ResponseMessage).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.MessageResponseTime).append(HubbleMessageContextJaxRpc.MessageDelimiter).append(msg_ob.HostAddress).append(HubbleMessageContextJaxRpc.MessageDelimiter).append("IS_REST_STUB").append(HubbleMessageContextJaxRpc.MessageDelimiter).toString();
        new HttpClient(message, "/Hubble/servlet/HttpListenerServlet?HubbleMessageREST=");
    }

    /**
     * The text before the first line break becomes TargetURL, and the remaining lines are scanned
     * as headers. Example: "/svc\nHost: x\nAuthorization: Basic xyz\n" sets TargetURL to /svc,
     * skips Host because its value does not start with basic in any case, and returns the whole
     * line "Authorization: Basic xyz". The scan returns an empty string at the first line with no
     * ": " after at least one character.
     */
    public static String getUserName(MessageContextREST context, String userName)
    {
        String delimiter = getDelimiter(userName);
        int ndx = userName.indexOf(delimiter);
        if(ndx < 0)
            ndx = userName.length();
        context.TargetURL = userName.substring(0, ndx);
        // StringTokenizer treats each character of the delimiter as a separator, so with \r\n both
        // characters split lines and empty lines are skipped.
        StringTokenizer st = new StringTokenizer(userName.substring(ndx), delimiter);
        do
        {
            if(!st.hasMoreTokens())
                break;
            String val = st.nextToken();
            int separator = val.indexOf(": ");
            if(separator >= 1)
            {
                String value = val.substring(separator + 2);
                if(value.toLowerCase().startsWith("basic"))
                    return val;
            } else
            {
                return "";
            }
        } while(true);
        return "";
    }

    /**
     * Picks \r\n only when the whole text ends with it; otherwise plain \n is used.
     */
    private static String getDelimiter(String userName)
    {
        if(userName.endsWith("\r\n"))
            return "\r\n";
        else
            return "\n";
    }

    public String UserName;
    public String AxisPassword;
    public String HostAddress;
    public String RequestMessage;
    public String TargetURL;
    public String ResponseMessage;
    public String MessageRequestTime;
    public String MessageResponseTime;
    public String RequestMimeHeaders;
    public String ResponseMimeHeaders;
    /**
     * Pending contexts keyed by caller id, held between buildRequestMessage and
     * buildResponseMessage, in a synchronized wrapper so concurrent puts and removes keep the map
     * consistent.
     */
    public static Map contextObjectMap = Collections.synchronizedMap(new HashMap());
    /**
     * Positions of the fields in the string built by delegateMessage.
     */
    public static int REQUEST_MESSAGE = 0;
    public static int REQUEST_MESSAGE_TIME = 1;
    public static int TARGET_URL = 2;
    public static int USER_NAME = 3;
    public static int RESPONSE_MIME_HEADER = 4;
    public static int RESPONSE_MESSAGE = 5;
    public static int RESPONSE_MESSAGE_TIME = 6;
    public static int HOST_ADDRESS = 7;

}
