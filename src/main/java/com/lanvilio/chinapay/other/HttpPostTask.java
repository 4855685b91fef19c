/*
 * Performs one blocking HTTP POST of a prepared request body and publishes the outcome through
 * shared CPGlobaInfo fields rather than its return value. compute clears responseXml, builds a
 * fresh Apache HttpClient with 60-second timeouts, and posts the body with the stored session id
 * and cookie headers. A non-empty reply goes into responseXml; an empty reply or any failure
 * clears both responseXml and currentRequest, the signal the polling request tasks watch for.
 * Afterwards the JSESSIONID cookie is saved for the next request.
 */
package com.lanvilio.chinapay.other;

import com.lanvilio.chinapay.util.CPGlobaInfo;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpPostTask extends ObserverTask {
    private String serverUrl;
    private String requestBody;

    public HttpPostTask(TaskListener executionContext, String serverUrl, String requestBody) {
        super(executionContext);
        this.serverUrl = serverUrl;
        this.requestBody = requestBody;
        cancelled = false;
    }

    @Override
    public Integer compute() {
        try {
            // Cleared first so a poller waiting on this request never sees an earlier reply.
            CPGlobaInfo.responseXml = null;
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();

            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            final SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
            final HttpClient httpClient = new DefaultHttpClient(cm, params);

            // timeouts and buffer size
            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
            // Both the connect and read limits are 60000 ms, matching the roughly 60-second
            // polling window of FeedbackTask and InitTask.
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 4096);

            HttpPost httpPost = new HttpPost(serverUrl.trim());
            httpPost.setHeader("sessionId", CPGlobaInfo.sessionId);
            // The cookie header carries the JSESSIONID value saved by the previous call, so
            // consecutive requests share one server session.
            httpPost.setHeader("cookie", CPGlobaInfo.cookie);

            BodyWriter writer = new BodyWriter(this);
            writer.content = requestBody;
            writer.charset = "utf-8";
            // EntityTemplate asks the BodyWriter to write the content when the client sends the
            // request, using the utf-8 charset set above.
            httpPost.setEntity(new EntityTemplate(writer));
            BasicResponseHandler handler = new BasicResponseHandler();
            try {
                // BasicResponseHandler returns the body only for status codes below 300 and throws
                // otherwise, which lands in the catch below.
                String responseBody = httpClient.execute(httpPost, handler);
                if (responseBody != null && !responseBody.equals("")) {
                    CPGlobaInfo.responseXml = responseBody;
                } else {
                    CPGlobaInfo.responseXml = null;
                    CPGlobaInfo.currentRequest = null;
                }
            } catch (Exception e) {
                CPGlobaInfo.responseXml = null;
                CPGlobaInfo.currentRequest = null;
                e.printStackTrace();
            }

            // The client is created anew in each call, so its store holds only cookies received
            // during this call; for a cookie value abc the saved header becomes JSESSIONID=abc.
            List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();

            for (int i = 0; i < cookies.size(); i++) {
                if ("JSESSIONID".equals(cookies.get(i).getName())) {
                    CPGlobaInfo.cookie = new StringBuilder()
                            .append("JSESSIONID=")
                            .append(cookies.get(i).getValue()).toString();
                    break;
                }
            }
            // Returns 0 on normal completion whatever the reply was; callers learn the outcome
            // only from CPGlobaInfo.
            return 0;
        } catch (Throwable thrown) {
            // sneakyThrow always throws and never returns; its RuntimeException return type only
            // lets this line use throw and compile.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
