package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

/**
 * Stands in for TallyPrime's XML server (XML over HTTP, port 9000). Skeleton; fleshed out below.
 */
public class TallyStandIn {
    private final HttpServer server;
    private final Path dataFolder;

    private TallyStandIn(HttpServer server, Path dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public static TallyStandIn start(int port, Path dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        TallyStandIn t = new TallyStandIn(server, dataFolder);
        server.start();
        return t;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }
}
