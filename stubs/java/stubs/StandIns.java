package stubs;

import java.nio.file.Path;

/**
 * Starts both stand-ins for a run: the FinlyticZ backend stand-in (port 8080) and the Tally stand-in (port 9000,
 * serving stubs/tally-sample). Arguments [backendPort] [tallyPort] [tallyFolder], or -Dbackend.port, -Dtally.port,
 * -Dtally.data; -Dbackend.seed names the backend's seed file.
 */
public class StandIns {
    public static void main(String[] args) throws Exception {
        int backendPort = Integer.parseInt(arg(args, 0, "backend.port", "8080"));
        int tallyPort = Integer.parseInt(arg(args, 1, "tally.port", "9000"));
        Path folder = Path.of(arg(args, 2, "tally.data", "stubs/tally-sample"));
        BackendStandIn backend = BackendStandIn.start(backendPort, Path.of(System.getProperty("backend.seed", "stubs/backend-seed.json")));
        TallyStandIn tally = TallyStandIn.start(tallyPort, folder);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { backend.stop(); tally.stop(); }));
        System.out.println("[STAND-INS] FinlyticZ backend stand-in on http://localhost:" + backend.port()
                + ", Tally stand-in on http://localhost:" + tally.port() + " serving " + folder + " (Ctrl+C stops)");
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int i, String property, String fallback) {
        return args.length > i ? args[i] : System.getProperty(property, fallback);
    }
}
