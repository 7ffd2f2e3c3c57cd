package com.pridevio.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;
import com.pridevio.connector.util.AppState;
import stubs.BackendStandIn;
import stubs.TallyStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

/** Both stand-ins, started once per test JVM on free ports, and the seeded user's login. */
public final class StandInFixture {
    /** The tests run in target/test-run (so the program's state files stay out of the project root); stubs/ is found from basedir. */
    public static final Path STUBS = Path.of(System.getProperty("basedir", "."), "stubs");
    /**
     * Read again by user() on every call, so the seeded values come back even after the backend's
     * in-memory user has changed, for example through set-password.
     */
    private static final Path SEED = STUBS.resolve("backend-seed.json");
    private static BackendStandIn backend;
    private static TallyStandIn tally;

    private StandInFixture() {
    }

    public static synchronized void start() {
        if (backend != null) return;
        try {
            // Port 0 lets the OS pick a free port. port() reports the port actually bound.
            backend = BackendStandIn.start(0, SEED);
            tally = TallyStandIn.start(0, STUBS.resolve("tally-sample"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("api.base.url", "http://localhost:" + backend.port());
        // This fails when BASE_URL differs from the property just set. Any test that reaches
        // ApiEndpoints before start() fails here instead of calling the wrong host.
        if (!ApiEndpoints.BASE_URL.equals(System.getProperty("api.base.url")))
            throw new IllegalStateException("ApiEndpoints was loaded before StandInFixture.start()");
        AppState.tallyIp = "localhost";
        AppState.tallyPort = tally.port();
    }

    public static BackendStandIn backend() { start(); return backend; }

    public static TallyStandIn tally() { start(); return tally; }

    /** The seeded user: id, email, password, name, phone, tenantId, roleId. */
    public static JsonNode user() {
        try {
            return new ObjectMapper().readTree(SEED.toFile()).get("user");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Logs the seeded user in and keeps the session in AppSession, as the login view does. */
    public static void login() {
        start();
        JsonNode r = ApiExecutor.postWithoutAuth(ApiEndpoints.LOGIN,
                Map.of("email", user().get("email").asText(), "password", user().get("password").asText()));
        // If a reply lacks one of these fields, get() returns null and the call throws
        // NullPointerException.
        AppSession.set(AuthKeys.ACCESS_TOKEN, r.get("accessToken").asText());
        AppSession.set(AuthKeys.ROLE_ID, r.get("roleId").asText());
        AppSession.set(AuthKeys.USER_ID, r.get("userId").asText());
        AppSession.set(AuthKeys.TENANT_ID, r.get("tenantId").asText());
        AppSession.set(AuthKeys.USER_EMAIL, r.get("email").asText());
    }
}
