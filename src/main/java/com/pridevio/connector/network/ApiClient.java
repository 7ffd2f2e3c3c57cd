/*
 * Builds java.net.http requests and sends them synchronously through one shared HttpClient,
 * returning the raw string response without checking its status. Every method except
 * postWithoutAuth goes through authorized. That method reads the token, role id and tenant id from
 * AppSession on each call, so a request carries whatever the session holds at that moment.
 */
package com.pridevio.connector.network;

import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.constants.HeaderKeys;
import com.pridevio.connector.context.AppSession;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Plain java.net.http calls to the FinlyticZ backend, carrying the session's token and ids.
 */
public class ApiClient {

    /**
     * The 10-second limit applies only to opening the connection. Each request also gets its own
     * 60-second overall timeout.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public static HttpResponse<String> get(String url) throws Exception {
        return send(authorized(url).GET());
    }

    public static HttpResponse<String> post(String url, String jsonBody) throws Exception {
        return post(url, jsonBody, null);
    }

    public static HttpResponse<String> post(String url, String jsonBody, Map<String, String> headers) throws Exception {
        HttpRequest.Builder builder = authorized(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody));
        if (headers != null) {
            // header() appends, so passing a Content-Type here gives the request two such headers.
            headers.forEach(builder::header);
        }
        return send(builder);
    }

    public static HttpResponse<String> postWithoutAuth(String url, String jsonBody) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody)));
    }

    public static HttpResponse<String> delete(String url) throws Exception {
        return send(authorized(url).DELETE());
    }

    private static HttpRequest.Builder authorized(String url) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
        String token = AppSession.getString(AuthKeys.ACCESS_TOKEN);
        String roleId = AppSession.getString(AuthKeys.ROLE_ID);
        String tenantId = AppSession.getString(AuthKeys.TENANT_ID);
        // Each header is added only when its session value is present, so before login the request
        // carries none of them.
        if (token != null) builder.header(HeaderKeys.AUTHORIZATION, "Bearer " + token);
        if (roleId != null) builder.header(HeaderKeys.ROLE_ID, roleId);
        if (tenantId != null) builder.header(HeaderKeys.TENANT_ID, tenantId);
        return builder;
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        // Blocks the calling thread until the body is read. A non-2xx status is returned normally,
        // while I/O errors and timeouts propagate as exceptions.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
