/*
 * Stand-in for the outside framework library's RequestBuilder (the library can't be had): sends a
 * loader's request over HTTP with the JDK's client and parses the reply with its handler. Query
 * parameters go in the address, form parameters (type 2) in a POST body. A proxy is used with its
 * credentials; IP Direct sends the request to the given address with the original Host header. A
 * gzipped reply is unzipped and an encrypted one decrypted before the handler sees it.
 */
package net.ralrera.framework.communication;

import android.content.Context;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class RequestBuilder<T, H extends Parsable<T>> {
    static {
        // IP Direct keeps the original Host header, which the JDK's client withholds by default.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final HttpClient DIRECT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(TIMEOUT).build();

    private final String url;
    private final boolean isEncrypted;
    private final boolean isGzipped;
    private final Encryptor encryptor;
    private final List<ExtendedNameValuePair> params = new ArrayList<>();
    private H handler;
    private InetSocketAddress proxy;
    private String proxyAuthorization;
    private String ipDirect;
    private boolean ipDirectSsl;
    private int ipDirectPortLow;
    private int ipDirectPortHigh;

    public RequestBuilder(Context context, String url, boolean isEncrypted, boolean isGzipped,
            Encryptor encryptor) {
        this.url = url;
        this.isEncrypted = isEncrypted;
        this.isGzipped = isGzipped;
        this.encryptor = encryptor;
    }

    public void setHandler(H handler) {
        this.handler = handler;
    }

    public void addParam(ExtendedNameValuePair param) {
        params.add(param);
    }

    public void setProxy(String host, int port, String username, String password) {
        proxy = InetSocketAddress.createUnresolved(host, port);
        proxyAuthorization = username.isEmpty() ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void setIpDirect(String ip) {
        setIpDirect(ip, false, 0, 0);
    }

    /** With ssl the request goes over HTTPS to a port of the address picked in the range. */
    public void setIpDirect(String ip, boolean ssl, int portLow, int portHigh) {
        ipDirect = ip;
        ipDirectSsl = ssl;
        ipDirectPortLow = portLow;
        ipDirectPortHigh = portHigh;
    }

    /** Hex SHA-256 of the address and every parameter's name and value before encryption. */
    public String getRequestHash() {
        StringBuilder request = new StringBuilder(url);
        for (ExtendedNameValuePair p : params) {
            request.append('\n').append(p.getType()).append(p.getName()).append('=')
                    .append(p.getPlainValue());
        }
        return DigestUtils.sha256Hex(request.toString());
    }

    public T execute() throws Exception {
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        for (ExtendedNameValuePair p : params) {
            StringBuilder to = p.getType() == 2 ? form : query;
            to.append(to.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        URI uri = URI.create(query.length() == 0 ? url
                : url + (url.contains("?") ? "&" : "?") + query);
        HttpRequest.Builder request = HttpRequest.newBuilder().timeout(TIMEOUT);
        if (ipDirect != null) {
            int port = ipDirectSsl
                    ? ipDirectPortLow + new Random().nextInt(ipDirectPortHigh - ipDirectPortLow + 1)
                    : uri.getPort();
            request.header("Host", uri.getRawAuthority());
            uri = URI.create((ipDirectSsl ? "https" : uri.getScheme()) + "://" + ipDirect
                    + (port < 0 ? "" : ":" + port) + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
        HttpClient client = DIRECT;
        if (proxy != null) {
            client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(TIMEOUT).proxy(ProxySelector.of(proxy)).build();
            if (proxyAuthorization != null) {
                request.header("Proxy-Authorization", proxyAuthorization);
            }
        }
        if (isGzipped) {
            request.header("Accept-Encoding", "gzip");
        }
        if (form.length() > 0) {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        }
        HttpResponse<InputStream> response =
                client.send(request.uri(uri).build(), HttpResponse.BodyHandlers.ofInputStream());
        InputStream in = response.body();
        if (response.statusCode() != 200) {
            in.close();
            throw new IOException("HTTP " + response.statusCode() + " from " + url);
        }
        if ("gzip".equalsIgnoreCase(response.headers().firstValue("Content-Encoding").orElse(""))) {
            in = new GZIPInputStream(in);
        }
        String body;
        try {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        return handler.parse(isEncrypted ? encryptor.decrypt(body) : body);
    }
}
