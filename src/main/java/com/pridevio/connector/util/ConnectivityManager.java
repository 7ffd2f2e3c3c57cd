package com.pridevio.connector.util;

import com.pridevio.connector.config.PropertyLoader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Whether Tally and the FinlyticZ backend answer at all (any HTTP reply counts).
 */
public final class ConnectivityManager {

    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    private ConnectivityManager() {
    }

    public static boolean isTallyConnected(String ip, int port) {
        return answers("http://" + ip + ":" + port + "/");
    }

    public static boolean isInternetConnected() {
        return answers(PropertyLoader.get("api.base.url"));
    }

    private static boolean answers(String url) {
        try {
            client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
