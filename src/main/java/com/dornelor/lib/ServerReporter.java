package com.dornelor.lib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Sends the APK report to the hash endpoint. Only when the answer contains DIFF_HASH does it also
 * post the device report. All network work runs on the caller's thread; ReportTask moves it off
 * the main thread.
 */
final class ServerReporter {
    // The system properties com.dornelor.lib.hashUrl and com.dornelor.lib.reportUrl, read at each
    // report, point these URLs elsewhere, e.g. at the HTTPS stand-in of the tests.
    private static String reportUrl = "https://secure.service.example/report";
    private static String hashUrl = "https://secure.service.example/hash/s1";

    ServerReporter() {
    }

    /**
     * reportProps[0] becomes the query string of the GET and reportProps[1] the form body of the
     * POST. With fewer than two elements an exception is thrown and then swallowed. Every failure
     * is dropped, and the result is always null.
     */
    static Long checkHashAndReport(Properties... reportProps) {
        HttpClient httpClient = null;
        try {
            httpClient = ServerReporter.createHttpClient();
            HttpGet httpget = new HttpGet(System.getProperty("com.dornelor.lib.hashUrl", hashUrl) + "?" + URLEncodedUtils.format(FileDigests.toNameValuePairs(reportProps[0]), "utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpget);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream instream = httpEntity.getContent();
                boolean diffHashFound = false;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null) break;
                        if (line.indexOf("DIFF_HASH") == -1) continue;
                        diffHashFound = true;
                        break;
                    }
                    // The device report is only sent when the server answered with DIFF_HASH
                    if (diffHashFound) {
                        Properties props = reportProps[1];
                        HttpClient client = null;
                        HttpPost post = null;
                        try {
                            // This second client has its own connection manager, because the first
                            // one is still reading the GET response at this point.
                            client = ServerReporter.createHttpClient();

                            post = new HttpPost(System.getProperty("com.dornelor.lib.reportUrl", reportUrl));

                            post.setEntity(new UrlEncodedFormEntity(FileDigests.toNameValuePairs(props)));
                            client.execute(post);
                        }
                        catch (Exception ignored) {
                            // Aborting releases the connection of a failed POST. The error itself
                            // is dropped.
                            if (post != null) {
                                post.abort();
                            }
                        }
                        finally {
                            if (client != null) {
                                client.getConnectionManager().shutdown();
                            }
                        }
                    }
                }
                catch (RuntimeException ex) {
                    // The GET is aborted before rethrowing, so its half-read connection is
                    // discarded rather than reused. The outer catch then swallows the exception.
                    httpget.abort();
                    throw ex;
                }
                finally {
                    instream.close();
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            // This runs on every path, including the exceptions swallowed above, so the first
            // client's connections are always shut down.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * The trust store starts empty and holds only what CertificateBundle loads. A server is
     * accepted only if its chain ends in one of those certificates.
     */
    private static HttpClient createHttpClient() throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        CertificateBundle.loadCertificates(trustStore);
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        SSLSocketFactory sf = new KeyStoreSocketFactory(trustStore);
        // Host names must match the certificate under the strict rules, where a wildcard covers a
        // single label only.
        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        SchemeRegistry registry = new SchemeRegistry();
        // Only https on port 443 is registered, so a plain http URL has no scheme and its request
        // fails.
        registry.register(new Scheme("https", sf, 443));
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }
}
