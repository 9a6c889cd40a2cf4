/*
 * Sends a message to a remote listener on a background thread, using a GET request for messages of
 * up to 1000 characters and a POST for longer ones. Creating an HttpClient starts the thread at
 * once, so callers only supply the message and a URL suffix. run first cuts the message to
 * StubServlet.MaxMsgSize, then tries StubServlet.URL, FailOverURL1 and FailOverURL2 in that order,
 * stopping at the first send that returns true. Both send methods read their settings from static
 * StubServlet fields and set JVM-wide proxy system properties when a proxy is given. They are
 * static synchronized on this class, so only one send of either kind runs at a time.
 */
package com.jalbebex.clientservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import java.util.Base64;

public class HttpClient extends Thread {

    String message = "";
    String urlPart = "";

    public static void main(String[] args) throws Exception {

    }

    /**
     * The fields are assigned before start(), so run sees them. Priority is NORM_PRIORITY + 3,
     * which is 8. Because the thread is not a daemon, the JVM waits for a pending send to finish
     * before exiting.
     */
    public HttpClient(String message, String urlPart) {
        this.message = message;
        this.urlPart = urlPart;
        setPriority(Thread.NORM_PRIORITY + 3);
        setName("JaxView Listener Thread");
        setDaemon(false);
        start();

    }

    @Override
    public void run() {
        int max = StubUtil.toInt(StubServlet.MaxMsgSize);
        // A limit of zero or less means no truncation. For example, with a limit of 500, an
        // 800-character message is sent as its first 500 characters.
        if (this.message.length() > max && max > 0) {
            this.message = this.message.substring(0, max);
        }
        if (StubServlet.DEBUG.length() > 0) {
            StubUtil.writeLog(new StringBuffer("In httpclient ").append(this.message.length()).toString());
        }

        // The size check runs after truncation, so any limit from 1 to 1000 forces every send to
        // use GET.
        if (this.message.length() <= 1000) {
            boolean result = sendHttpGetMessage(this.message, new StringBuffer(String.valueOf(StubServlet.URL)).append(this.urlPart).toString(), StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);
            // A failover URL is tried only if the previous attempt returned false and that
            // failover setting is non-null and non-empty. Each attempt gets the same urlPart
            // suffix.
            if (!result && StubServlet.FailOverURL1 != null && StubServlet.FailOverURL1.length() > 0) {
                String url = new StringBuffer(String.valueOf(StubServlet.FailOverURL1)).append(this.urlPart).toString();
                result = sendHttpGetMessage(this.message, url,
                        StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);
                if (!result && StubServlet.FailOverURL2 != null && StubServlet.FailOverURL2.length() > 0) {
                    url = new StringBuffer(String.valueOf(StubServlet.FailOverURL2)).append(this.urlPart).toString();
                    result = sendHttpGetMessage(this.message, url,
                            StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);

                }

            }

        } else {
            // This is the same three-step failover chain as the GET branch, but it sends the
            // message as a form POST.
            boolean result = sendHttpPostMessage(this.message, new StringBuffer(String.valueOf(StubServlet.URL)).append(this.urlPart).toString(),
                    StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);
            if (!result && StubServlet.FailOverURL1 != null && StubServlet.FailOverURL1.length() > 0) {
                String url = new StringBuffer(String.valueOf(StubServlet.FailOverURL1)).append(this.urlPart).toString();
                result = sendHttpPostMessage(this.message, url,
                        StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);
                if (!result && StubServlet.FailOverURL2 != null && StubServlet.FailOverURL2.length() > 0) {
                    url = new StringBuffer(String.valueOf(StubServlet.FailOverURL2)).append(this.urlPart).toString();
                    result = sendHttpPostMessage(this.message, url,
                            StubServlet.ProxyUsername, StubServlet.ProxyPassword, StubServlet.ProxyAddress);
                }

            }
        }

    }

    /**
     * Method that is used to post a hubble message to the given url
     *
     * @param message
     * @param proxyusername
     * @param proxypassword
     * @param proxy
     */
    public static synchronized boolean sendHttpPostMessage(String message, String listenerUrl,
            String proxyusername, String proxypassword, String proxy) {

        // The query string is dropped because the message travels in the body. For example,
        // "host/path?a=b" becomes "host/path". A "?" at index 0 is not removed.
        if (listenerUrl.indexOf("?") > 0) {
            listenerUrl = listenerUrl.substring(0, listenerUrl.indexOf("?"));
        }
        // The body is one form field named HubbleMessage. The one-argument encode uses the
        // platform default charset, unlike the UTF-8 used for GET.
        message = "HubbleMessage=" + URLEncoder.encode(message);

        String port = "";

        //protocol specified, so protocol is prefix + 3
        if (proxy.indexOf("://") >= 0) {
            proxy = proxy.substring(proxy.indexOf("://") + 3);

        }
        if (proxy.indexOf(":") > 0) {
            port = proxy.substring(proxy.indexOf(":") + 1);
            proxy = proxy.substring(0, proxy.indexOf(":"));
        }

        try {
            if (listenerUrl.toLowerCase().indexOf("http") < 0) {
                listenerUrl = "http://" + listenerUrl;
            }
            URL url = new URL(listenerUrl);
            URLConnection conn = null;
            if (proxy.length() <= 0) {
                if (StubServlet.DEBUG.length() > 0) {
                    StubUtil.writeLog(new StringBuffer("In post no proxy ").append(listenerUrl).append(" ").append(message).toString());
                }

                conn = url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Setting doOutput and writing to the output stream makes the HTTP connection send
                // a POST instead of a GET.
                PrintWriter server = new PrintWriter(conn.getOutputStream());
                server.print(message);
                server.flush();
                server.close();
                String line;
                // The response is read to complete the exchange. Its lines are only written to the
                // log in debug mode.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = rd.readLine()) != null) {
                    if (StubServlet.DEBUG.length() > 0) {
                        StubUtil.writeLog(new StringBuffer("In proxy post response ").append(line).toString());
                    }

                }
                rd.close();
                return true;
            } else {
                // These properties are JVM-wide and stay set after the call, so they apply to
                // later connections in the same process as well.
                System.setProperty("http.proxyHost", proxy);
                System.setProperty("http.proxyPort", port);
                // The credentials are joined as "user:pass" and Base64-encoded for Basic proxy
                // authentication. A null username or password becomes the text "null".
                String authString = new StringBuffer(String.valueOf(proxyusername)).append(":").append(proxypassword).toString();
                String auth = new StringBuffer("Basic ").append(Base64.getEncoder().encodeToString(authString.getBytes())).toString();
                conn = url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Proxy-Authorization", auth);
                PrintWriter server = new PrintWriter(conn.getOutputStream());
                server.print(message);
                server.flush();
                server.close();
                // Opening and closing the input stream makes the request complete without reading
                // the response body.
                conn.getInputStream().close();

            }

            return true;
        } catch (Exception ex) {
            // Any exception, including connection errors or error statuses raised by
            // getInputStream, is logged and returns false. That false result triggers the next
            // failover URL in run.
            StubUtil.writeLog(ex.getMessage());
            return false;
        }

    }

    /**
     * Method that is used to send a hubble message to a remote url with a GET request
     *
     * @param message
     * @param proxyusername
     * @param proxypassword
     * @param proxy
     */
    public static synchronized boolean sendHttpGetMessage(String message, String listenerUrl,
            String proxyusername, String proxypassword, String proxy) {

        StringBuffer response = new StringBuffer();

        try {
            String port = "";

            //protocol specified, so protocol is prefix + 3
            if (proxy.indexOf("://") >= 0) {
                proxy = proxy.substring(proxy.indexOf("://") + 3);
            }
            // The proxy string is parsed the same way as for POST: a scheme prefix is stripped,
            // then the host and port are split at the first colon.
            if (proxy.indexOf(":") > 0) {
                port = proxy.substring(proxy.indexOf(":") + 1);
                proxy = proxy.substring(0, proxy.indexOf(":"));
            }
            if (StubServlet.DEBUG.length() > 0) {
                StubUtil.writeLog(new StringBuffer("In get ").append(listenerUrl).append(URLEncoder.encode(message, "UTF-8")).toString());
            }
            // The encoded message is appended directly, so listenerUrl must already end where the value
            // belongs.
            URL url = new URL(new StringBuffer(String.valueOf(listenerUrl)).append(URLEncoder.encode(message, "UTF-8")).toString());

            URLConnection conn = null;
            // A non-empty proxy host sets the same JVM-wide properties and Basic
            // Proxy-Authorization header as the POST path.
            if (proxy.length() > 0) {

                System.setProperty("http.proxyHost", proxy);
                System.setProperty("http.proxyPort", port);
                String authString = new StringBuffer(String.valueOf(proxyusername)).append(":").append(proxypassword).toString();
                String auth = new StringBuffer("Basic ").append(Base64.getEncoder().encodeToString(authString.getBytes())).toString();
                conn = url.openConnection();
                conn.setRequestProperty("Proxy-Authorization", auth);
                conn.setDoInput(true);

            } else {
                conn = url.openConnection();
                conn.setDoInput(true);

            }
            String line;
            // The whole response is read line by line. Success means only that the connection
            // opened and the body was read without an exception.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append("\n");
            }
            rd.close();

            return true;
        } catch (Exception e) {
            // Returning false here lets run move on to the next failover URL.
            StubUtil.writeLog(e.getMessage());
            return false;

        }

    }

}
