/*
 * Serves the backend API over the JDK HttpServer on localhost, keeping all of its state in memory;
 * port 0 picks a free port. Every request passes through handle, which routes it while holding
 * this object's lock, the same lock that the synchronized methods called by tests use. The only
 * open routes are the version check and login; every other route needs a Bearer token issued by
 * login. The sync-settings interval, the plan dates and the refusal of every activation key are
 * fixed values in this stub.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the FinlyticZ cloud backend (HTTP + JSON at {@code api.base.url}): the endpoints the connector
 * calls, in memory, seeded from a JSON file (user, company config, pending write-back jobs, latest version).
 * The plan is never active and every activation key is refused; only {@link #setPlanActive(boolean)}, a Java
 * call for tests, makes it active. E-mailed OTP codes are printed on the console as {@code [OUTBOX]} lines.
 */
public class BackendStandIn {
    private static final ObjectMapper M = new ObjectMapper();
    private static final Set<String> MASTER_KINDS = Set.of("groups", "ledgers", "units", "stockitems", "godowns",
            "stockgroups", "stockcategories", "costcentres", "vouchertypes", "taxunits");
    private static final Pattern SERIAL = tag("SERIAL|SERIALNUMBER"), EXPIRY = tag("EXPIRYDATE|LICENSEEXPIRYDATE");

    private final HttpServer server;
    private final Path seedFile;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private ObjectNode user, version;
    private JsonNode companyConfig;
    private ObjectNode tallyConfig;
    private final Map<String, ObjectNode> companies = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, JsonNode>>> data = new HashMap<>(); // company -> kind -> key -> record
    private final Map<String, Object[]> otps = new HashMap<>(); // e-mail -> {code, sent at millis}
    private final List<ObjectNode> jobs = new ArrayList<>();
    private boolean planActive;

    private BackendStandIn(HttpServer server, Path seedFile) {
        this.server = server;
        this.seedFile = seedFile;
    }

    public static BackendStandIn start(int port, Path seedFile) throws IOException {
        BackendStandIn b = new BackendStandIn(HttpServer.create(new InetSocketAddress("localhost", port), 0), seedFile);
        b.reset();
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Back to the seed: user, config, jobs, version; no companies, data, OTPs, Tally config; plan not active. Logins stay valid. */
    public synchronized void reset() {
        try {
            JsonNode seed = M.readTree(seedFile.toFile());
            user = (ObjectNode) seed.get("user");
            companyConfig = seed.get("companyConfig");
            version = (ObjectNode) seed.get("latestVersion");
            jobs.clear();
            seed.get("writebackJobs").forEach(j -> jobs.add(((ObjectNode) j).put("status", "PENDING")));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed " + seedFile, e);
        }
        tallyConfig = null;
        companies.clear();
        data.clear();
        otps.clear();
        planActive = false;
    }

    /** Tests only: the one way to make the plan ACTIVE. */
    public synchronized void setPlanActive(boolean active) { planActive = active; }

    public synchronized void setLatestVersion(String v) { version.put("version", v); }

    /** The last OTP code e-mailed to this address (the console outbox), or null. */
    public synchronized String lastOtpSentTo(String email) {
        Object[] o = otps.get(email.toLowerCase());
        return o == null ? null : (String) o[0];
    }

    /** Records stored for a company: a master kind ("ledgers", "stock-items", ...), "vouchers" or "reports". */
    public synchronized List<JsonNode> stored(String companyGuid, String kind) {
        return new ArrayList<>(bucket(companyGuid, kind).values());
    }

    /** A company's write-back jobs with their status and error message. */
    public synchronized List<JsonNode> jobs(String companyGuid) {
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode j : jobs) if (companyGuid.equalsIgnoreCase(j.path("companyId").asText())) out.add(j.deepCopy());
        return out;
    }

    /** Tests only: queues a pending write-back job, answers its id. */
    public synchronized long addJob(String companyGuid, String entityType, String payloadJson) {
        long id = jobs.stream().mapToLong(j -> j.get("id").asLong()).max().orElse(0) + 1;
        jobs.add(M.createObjectNode().put("id", id).put("companyId", companyGuid).put("entityType", entityType)
                .put("payload", payloadJson).put("status", "PENDING"));
        return id;
    }

    private record Reply(int status, Object body) {}

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                r = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, msg("Internal Server Error: " + e.getMessage()));
        }
        System.out.println("[BACKEND] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        byte[] out = r.body == null ? new byte[0] : M.writeValueAsBytes(r.body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Reply route(HttpExchange ex, String m, String path, Map<String, String> q, String body) throws Exception {
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (get && path.equals("/api/public/connector/version")) return ok(version);
        if (post && path.equals("/api/auth/login")) return login(M.readTree(body));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
            return new Reply(401, msg("Unauthorized: please log in"));
        JsonNode b = post && body.trim().matches("(?s)[\\[{].*") ? M.readTree(body) : M.nullNode();
        String[] p = path.split("/");
        String last = p[p.length - 1];

        if (post && path.equals("/api/auth/logout")) {
            tokens.remove(auth.substring(7));
            return ok(msg("Logged out"));
        }
        if (post && path.equals("/api/auth/verify-password"))
            return ok(b.path("currentPassword").asText().equals(user.get("password").asText()) ? 1 : 0);
        if (post && path.equals("/api/auth/set-password")) {
            if (b.path("newPassword").asText().isBlank()) return new Reply(400, msg("New password is required"));
            user.put("password", b.get("newPassword").asText());
            return ok(msg("Password changed successfully"));
        }
        if (post && path.equals("/api/auth/handoff/create")) return ok(Map.of("code", UUID.randomUUID().toString()));
        if (get && path.startsWith("/api/users/")) {
            if (!last.equals(user.get("id").asText())) return new Reply(404, msg("User not found"));
            return ok(Map.of("id", user.get("id"), "name", user.get("name"), "email", user.get("email"), "phone", user.get("phone")));
        }
        if (get && path.equals("/api/company-config/details/list")) return ok(companyConfig);

        if (post && path.equals("/api/tenants/tally/save-license-info")) {
            LocalDate expiry = date(find(EXPIRY, body));
            tallyConfig = M.createObjectNode().put("host", ex.getRequestHeaders().getFirst("X-Tally-Host"))
                    .put("port", Integer.parseInt(ex.getRequestHeaders().getFirst("X-Tally-Port")))
                    .put("licenseSerialNumber", find(SERIAL, body))
                    .put("licenseExpiryDate", expiry == null ? null : expiry.toString());
            return ok(msg("License info saved"));
        }
        if (get && path.equals("/api/tenants/tally/config"))
            return tallyConfig == null ? new Reply(404, msg("First Time User ,Record Does Not Exist.")) : ok(tallyConfig);
        if (post && path.equals("/api/tenants/tally/add-company")) {
            String guid = b.path("guid").asText("");
            if (guid.isBlank()) return new Reply(400, msg("Company GUID is required"));
            companies.computeIfAbsent(guid.toLowerCase(), k -> M.createObjectNode()).setAll((ObjectNode) b);
            return ok(companies.get(guid.toLowerCase()));
        }
        if (get && path.equals("/api/tenants/tally/companies")) return ok(companies.values());
        if (m.equals("DELETE") && path.startsWith("/api/tenants/tally/companies/"))
            return companies.remove(last.toLowerCase()) == null ? new Reply(404, msg("Company not found"))
                    : ok(msg("Company deleted successfully"));

        if (post && path.equals("/api/email/otp/send")) return sendOtp(b.path("email").asText(""));
        if (post && path.equals("/api/email/otp/verify")) {
            Object[] o = otps.get(b.path("email").asText("").toLowerCase());
            if (o == null || !o[0].equals(b.path("otp").asText())) return new Reply(400, msg("Invalid OTP. Please try again."));
            otps.remove(b.path("email").asText("").toLowerCase());
            return ok(msg("OTP verified successfully"));
        }

        if (post && path.startsWith("/api/tenants/tally/masters/reconcile/") && p.length == 8)
            return ok(Map.of("deleted", reconcile(last, p[6], b, null, null)));
        if (post && path.startsWith("/api/tenants/tally/vouchers/reconcile/"))
            return ok(Map.of("deleted", reconcile(last, "vouchers", b, date(q.get("fromDate")), date(q.get("toDate")))));
        if (post && (path.startsWith("/api/tenants/tally/masters/") && MASTER_KINDS.contains(norm(last))
                || path.equals("/api/tenants/tally/vouchers/batch"))) {
            String kind = path.endsWith("/batch") ? "vouchers" : last;
            int n = 0;
            for (JsonNode rec : b) {
                String company = rec.path("companyGuid").asText(rec.path("companyId").asText(""));
                if (company.isEmpty() || rec.path("guid").asText("").isEmpty()) continue;
                bucket(company, kind).put(rec.get("guid").asText(), rec);
                n++;
            }
            return ok(Map.of("saved", n));
        }
        if (get && path.startsWith("/api/tenants/tally/sync-state/"))
            return ok(Map.of("lastAlterId", maxAlterId(last, "vouchers"), "lastLedgerAlterId", maxAlterId(last, "ledgers"),
                    "lastStockItemAlterId", maxAlterId(last, "stockitems")));
        if (post && path.equals("/api/tenants/tally/reports")) {
            if (b.path("companyGuid").asText("").isEmpty() || b.path("reportName").asText("").isEmpty())
                return new Reply(400, msg("companyGuid and reportName are required"));
            bucket(b.get("companyGuid").asText(), "reports").put(b.get("reportName").asText() + "|" + b.path("financialYear").asText(), b);
            return ok(msg("Report saved"));
        }
        if (get && path.equals("/api/mobile/reports/financial-years")) return ok(financialYears(q.getOrDefault("companyId", "")));

        if (get && path.equals("/api/v1/sync/writeback/jobs")) {
            ArrayNode out = M.createArrayNode();
            for (JsonNode j : jobs(q.getOrDefault("companyId", "")))
                if (j.get("status").asText().equals("PENDING"))
                    out.add(((ObjectNode) j).put("payload", j.get("payload").isTextual() ? j.get("payload").asText() : M.writeValueAsString(j.get("payload"))));
            return ok(out);
        }
        if (post && path.equals("/api/v1/sync/writeback/job/status")) {
            for (ObjectNode j : jobs)
                if (j.get("id").asLong() == b.path("id").asLong(-1)) {
                    j.put("status", b.path("status").asText());
                    j.set("errorMessage", b.path("errorMessage").isMissingNode() ? M.nullNode() : b.get("errorMessage"));
                    return ok(j);
                }
            return new Reply(404, msg("Job not found"));
        }

        if (get && path.equals("/api/tally/sync-settings"))
            return ok(Map.of("syncIntervalMinutes", 30, "profitLossSyncHours", 6, "licenseStatus", planActive
                    ? Map.of("status", "ACTIVE", "message", "Your FinlyticZ plan is active.")
                    : Map.of("status", "NONE", "message", "No active plan. Choose a subscription on the FinlyticZ portal.")));
        if (get && path.equals("/api/admin/plans/active/plan"))
            return !planActive ? new Reply(204, null) : ok(Map.of("plan", Map.of("planName", "FinlyticZ Business", "isTrial", false),
                    "startDate", LocalDate.now().minusMonths(1).toString(), "endDate", LocalDate.now().plusMonths(11).toString(),
                    "addons", List.of()));
        if (post && path.equals("/api/vendor/licenses/redeem"))
            return new Reply(400, msg("Invalid activation key. Please check the key and try again."));
        return new Reply(404, msg("No such endpoint: " + m + " " + path));
    }

    private Reply login(JsonNode b) {
        String email = b.path("email").asText(""), password = b.path("password").asText("");
        if (email.isBlank() || password.isBlank()) return new Reply(400, msg("Email and password are required"));
        if (!email.equalsIgnoreCase(user.get("email").asText()) || !password.equals(user.get("password").asText()))
            return new Reply(401, msg("Invalid credentials"));
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok(Map.of("accessToken", token, "roleId", user.get("roleId"), "userId", user.get("id"),
                "tenantId", user.get("tenantId"), "email", user.get("email")));
    }

    private Reply sendOtp(String email) {
        if (email.isBlank()) return new Reply(400, msg("Email is required"));
        Object[] prev = otps.get(email.toLowerCase());
        if (prev != null && System.currentTimeMillis() - (long) prev[1] < 60_000)
            return new Reply(400, msg("An OTP has already been sent to " + email + ". Please wait a minute before requesting a new one."));
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(email.toLowerCase(), new Object[]{code, System.currentTimeMillis()});
        System.out.println("[OUTBOX] To: " + email + " | Your FinlyticZ verification code is " + code);
        return ok(msg("OTP sent successfully"));
    }

    /** Drops the company's records of a kind whose guid is not listed (vouchers: only those dated within the bounds). */
    private int reconcile(String company, String kind, JsonNode guids, LocalDate from, LocalDate to) {
        Set<String> keep = new HashSet<>();
        guids.forEach(g -> keep.add(g.asText()));
        int before = bucket(company, kind).size();
        bucket(company, kind).entrySet().removeIf(e -> {
            LocalDate d = date(e.getValue().path("voucherDate").asText(null));
            boolean inside = d == null || (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
            return inside && !keep.contains(e.getKey());
        });
        return before - bucket(company, kind).size();
    }

    private long maxAlterId(String company, String kind) {
        return bucket(company, kind).values().stream().mapToLong(r -> r.path("alterId").asLong()).max().orElse(0);
    }

    /** Indian financial years (April to March) from the company's books-from date to today. */
    private List<Map<String, String>> financialYears(String companyGuid) {
        ObjectNode c = companies.get(companyGuid.toLowerCase());
        LocalDate from = c == null ? null : date(c.path("booksFrom").asText(c.path("financialYearFrom").asText(null)));
        List<Map<String, String>> out = new ArrayList<>();
        if (from == null) return out;
        for (int y = from.getMonthValue() >= 4 ? from.getYear() : from.getYear() - 1; !LocalDate.of(y, 4, 1).isAfter(LocalDate.now()); y++)
            out.add(Map.of("financialYear", y + "-" + (y + 1), "startDate", LocalDate.of(y, 4, 1).toString(),
                    "endDate", LocalDate.of(y + 1, 3, 31).toString()));
        return out;
    }

    private Map<String, JsonNode> bucket(String company, String kind) {
        return data.computeIfAbsent(company.toLowerCase(), k -> new HashMap<>()).computeIfAbsent(norm(kind), k -> new LinkedHashMap<>());
    }

    private static String norm(String kind) { return kind.toLowerCase().replace("-", ""); }

    private static Reply ok(Object body) { return new Reply(200, body); }

    private static Map<String, String> msg(String message) { return Map.of("message", message); }

    private static Pattern tag(String names) {
        return Pattern.compile("<(?:" + names + ")\\b[^>]*>([^<]*)</", Pattern.CASE_INSENSITIVE);
    }

    private static String find(Pattern p, String xml) {
        Matcher mt = p.matcher(xml);
        return mt.find() && !mt.group(1).isBlank() ? mt.group(1).trim() : null;
    }

    /** Reads yyyyMMdd, yyyy-MM-dd (optionally with a time), d-MMM-yyyy or d-MMM-yy; null otherwise. */
    static LocalDate date(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim().length() > 10 && s.trim().charAt(10) == 'T' ? s.trim().substring(0, 10) : s.trim();
        for (String f : new String[]{"yyyyMMdd", "yyyy-MM-dd", "d-MMM-yyyy", "d-MMM-yy"})
            try {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern(f, Locale.ENGLISH));
            } catch (Exception ignored) {
            }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] a = kv.split("=", 2);
                q.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }
}
