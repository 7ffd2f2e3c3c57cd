package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for TallyPrime's XML server (XML over HTTP, port 9000), which TallyService and WritebackService call.
 * Not a rebuild of Tally: it answers from a folder of XML export files, read afresh on every request.
 * <ul>
 * <li>The folder's {@code index.txt} maps a request's {@code <ID>} (with {@code | TYPE} where one ID serves several
 * master types, as MasterGuidColl does) to a file or a glob of files.</li>
 * <li>A Collection request gets the records of those files (the elements named as the collection's TYPE: Voucher →
 * VOUCHER) in Tally's collection envelope: only those whose ALTERID meets every {@code $AlterID} bound of the
 * collection's FILTER formula, at most {@code <MAX>} of them, cut to the one field when the collection FETCHes one
 * field, with {@code NAME : $$Max:$AlterID} / {@code $$Min} computes set to the highest / lowest ALTERID found.
 * Other TDL (dates, other filters) is not evaluated: the files hold the answer.</li>
 * <li>A Data (report) request gets its file as it is.</li>
 * <li>SVCURRENTCOMPANY: the first company in CompanyCollection's file owns the data; another listed company has
 * none; any other name is refused as Tally refuses it.</li>
 * <li>Import Data answers Tally's RESPONSE: CREATED, or ALTERED when the name is already in the data or was imported
 * before; a LINEERROR (counted in ERRORS) for an object without a name. It keeps what it imported.</li>
 * <li>A request without a body (a plain GET) answers that the server is running.</li>
 * </ul>
 */
public class TallyStandIn {
    private static final Pattern ALTER_BOUND = Pattern.compile("\\$AlterID\\s*(<=|>=|<|>|=)\\s*([^\\s)]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALTER_COMPUTE = Pattern.compile("\\s*(\\w+)\\s*:\\s*\\$\\$(Max|Min):\\$AlterID\\s*", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final Path folder;
    private final List<String> imported = new CopyOnWriteArrayList<>();
    private final Set<String> importedNames = ConcurrentHashMap.newKeySet();

    private TallyStandIn(HttpServer server, Path folder) {
        this.server = server;
        this.folder = folder;
    }

    public static TallyStandIn start(int port, Path dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TallyStandIn t = new TallyStandIn(server, dataFolder);
        server.createContext("/", t::handle);
        server.start();
        System.out.println("[TALLY] Stand-in serving " + dataFolder + " on port " + t.port());
        return t;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Every object imported so far, as the XML it came in. */
    public List<String> imported() { return Collections.unmodifiableList(imported); }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = body.isBlank() ? "<RESPONSE>TallyPrime Server is Running</RESPONSE>" : answer(body);
        } catch (Exception e) {
            System.err.println("[TALLY] Request failed: " + e);
            answer = error("Unknown Request, cannot be processed");
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String body) throws Exception {
        Document req = parse(body);
        String company = firstText(req.getDocumentElement(), "SVCURRENTCOMPANY");
        boolean owner = true;
        if (!company.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Element c : records(files("CompanyCollection", "Company"), "COMPANY")) names.add(nameOf(c));
            int i = indexOfIgnoreCase(names, company);
            if (i < 0) return error("Could not set 'SVCurrentCompany' to '" + company + "'");
            owner = i == 0;
        }
        Element header = child(req.getDocumentElement(), "HEADER");
        if (childText(header, "TALLYREQUEST").toLowerCase().startsWith("import")) return importData(req);

        String id = childText(header, "ID");
        Element coll = null;
        NodeList colls = req.getElementsByTagName("COLLECTION");
        for (int i = 0; i < colls.getLength(); i++) {
            if (id.equalsIgnoreCase(((Element) colls.item(i)).getAttribute("NAME"))) coll = (Element) colls.item(i);
        }
        String type = coll == null ? "" : childText(coll, "TYPE");
        List<Path> files = files(id, type);
        if (files == null || files.isEmpty()) return error("Unknown Request, cannot be processed");
        if (!"Collection".equalsIgnoreCase(childText(header, "TYPE")) || type.isEmpty()) {
            return owner ? Files.readString(files.get(0)) : "<ENVELOPE></ENVELOPE>";
        }

        List<Element> recs = owner ? records(files, type.toUpperCase()) : new ArrayList<>();
        StringBuilder formula = new StringBuilder();
        NodeList systems = req.getElementsByTagName("SYSTEM");
        for (Element f : children(coll, "FILTER")) {
            for (int i = 0; i < systems.getLength(); i++) {
                Element s = (Element) systems.item(i);
                if (s.getAttribute("NAME").equalsIgnoreCase(f.getTextContent().trim())) formula.append(s.getTextContent()).append(' ');
            }
        }
        Matcher m = ALTER_BOUND.matcher(formula);
        while (m.find()) {
            long bound;
            try {
                bound = Long.parseLong(m.group(2));
            } catch (NumberFormatException e) {
                return error("Error in TDL formula: " + formula.toString().trim());
            }
            String op = m.group(1);
            recs.removeIf(r -> {
                long a = alterId(r);
                return !switch (op) {
                    case "<=" -> a <= bound;
                    case ">=" -> a >= bound;
                    case "<" -> a < bound;
                    case ">" -> a > bound;
                    default -> a == bound;
                };
            });
        }
        String max = childText(coll, "MAX");
        if (!max.isEmpty() && recs.size() > Integer.parseInt(max)) recs = recs.subList(0, Integer.parseInt(max));

        List<String> fetch = new ArrayList<>();
        for (Element f : children(coll, "FETCH")) {
            for (String s : f.getTextContent().split(",")) if (!s.isBlank()) fetch.add(s.trim());
        }
        long hi = recs.stream().mapToLong(TallyStandIn::alterId).max().orElse(0);
        long lo = recs.stream().mapToLong(TallyStandIn::alterId).min().orElse(0);
        StringBuilder out = new StringBuilder("<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA><COLLECTION>");
        for (Element r : recs) {
            if (fetch.size() == 1 && fetch.get(0).matches("\\w+")) {
                for (Node c = r.getFirstChild(), next; c != null; c = next) {
                    next = c.getNextSibling();
                    if (!(c instanceof Element el && el.getTagName().equalsIgnoreCase(fetch.get(0)))) r.removeChild(c);
                }
            }
            for (Element c : children(coll, "COMPUTE")) {
                Matcher cm = ALTER_COMPUTE.matcher(c.getTextContent());
                if (!cm.matches()) continue;
                Element v = r.getOwnerDocument().createElement(cm.group(1).toUpperCase());
                v.setTextContent(String.valueOf(cm.group(2).equalsIgnoreCase("Max") ? hi : lo));
                r.appendChild(v);
            }
            out.append(xml(r));
        }
        return out.append("</COLLECTION></DATA></BODY></ENVELOPE>").toString();
    }

    private String importData(Document req) throws Exception {
        int created = 0, altered = 0, errors = 0;
        StringBuilder lineErrors = new StringBuilder();
        NodeList messages = req.getElementsByTagName("TALLYMESSAGE");
        for (int i = 0; i < messages.getLength(); i++) {
            for (Element o : children((Element) messages.item(i), null)) {
                String tag = o.getTagName();
                String name = o.getAttribute(tag.equals("VOUCHER") ? "VCHTYPE" : "NAME").trim();
                if (name.isEmpty()) {
                    errors++;
                    lineErrors.append("<LINEERROR>Could not import ").append(tag).append(": name is blank</LINEERROR>");
                    continue;
                }
                // A voucher always counts as created here, and the object's ACTION attribute is
                // never read. The real server alters or deletes an existing voucher when the
                // import asks for it.
                if (!tag.equals("VOUCHER") && (importedNames.contains(tag + "|" + name.toLowerCase()) || inData(tag, name))) altered++;
                else created++;
                importedNames.add(tag + "|" + name.toLowerCase());
                imported.add(xml(o));
            }
        }
        System.out.println("[TALLY] Import: created " + created + ", altered " + altered + ", errors " + errors);
        // The DELETED, LASTVCHID, LASTMID, COMBINED, IGNORED and CANCELLED counts are always 0
        // here. The real server fills LASTVCHID and LASTMID with the IDs of the last voucher and
        // master it created.
        return "<RESPONSE>" + lineErrors + "<CREATED>" + created + "</CREATED><ALTERED>" + altered
                + "</ALTERED><DELETED>0</DELETED><LASTVCHID>0</LASTVCHID><LASTMID>0</LASTMID><COMBINED>0</COMBINED>"
                + "<IGNORED>0</IGNORED><ERRORS>" + errors + "</ERRORS><CANCELLED>0</CANCELLED></RESPONSE>";
    }

    private boolean inData(String tag, String name) throws Exception {
        try (DirectoryStream<Path> all = Files.newDirectoryStream(folder, "*.xml")) {
            for (Path f : all) {
                for (Element e : records(List.of(f), tag)) if (nameOf(e).equalsIgnoreCase(name)) return true;
            }
        }
        return false;
    }

    /** The files index.txt names for "ID | TYPE", else for "ID"; null when neither is there. */
    private List<Path> files(String id, String type) throws IOException {
        Map<String, String> index = new HashMap<>();
        for (String line : Files.readAllLines(folder.resolve("index.txt"))) {
            int eq = line.lastIndexOf('=');
            if (line.isBlank() || line.startsWith("#") || eq < 0) continue;
            index.put(line.substring(0, eq).replaceAll("\\s*\\|\\s*", "|").trim().toLowerCase(), line.substring(eq + 1).trim());
        }
        String glob = index.getOrDefault((id + "|" + type).toLowerCase(), index.get(id.toLowerCase()));
        if (glob == null) return null;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder, glob)) {
            ds.forEach(files::add);
        }
        Collections.sort(files);
        return files;
    }

    private static List<Element> records(List<Path> files, String tag) throws Exception {
        List<Element> recs = new ArrayList<>();
        if (files == null) return recs;
        for (Path f : files) {
            NodeList n = parse(Files.readString(f)).getElementsByTagName(tag);
            for (int i = 0; i < n.getLength(); i++) recs.add((Element) n.item(i));
        }
        return recs;
    }

    private static long alterId(Element r) {
        try {
            return Long.parseLong(childText(r, "ALTERID"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nameOf(Element e) {
        String name = e.getAttribute("NAME");
        return name.isEmpty() ? childText(e, "NAME") : name;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }

    private static String error(String message) {
        return "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>0</STATUS></HEADER><BODY><DATA><LINEERROR>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</LINEERROR></DATA></BODY></ENVELOPE>";
    }

    private static Document parse(String xml) throws Exception {
        var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private static String xml(Node n) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    /** Element children of e, only those named tag (any case) unless tag is null. */
    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        if (e == null) return list;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element el && (tag == null || el.getTagName().equalsIgnoreCase(tag))) list.add(el);
        }
        return list;
    }

    private static Element child(Element e, String tag) {
        List<Element> list = children(e, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String childText(Element e, String tag) {
        Element c = child(e, tag);
        return c == null ? "" : c.getTextContent().trim();
    }

    private static String firstText(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }
}
