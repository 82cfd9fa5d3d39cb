// Stand-in for an Opencast server, which can't be had here: the ingest, series and workflow
// endpoints that the client calls, behind digest authentication, on a loopback port.
package opencast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class OpencastServer {
    private static final String REALM = "Opencast";
    private static final Namespace MEDIA_PACKAGE = Namespace.getNamespace("http://mediapackage.opencastproject.org");
    private static final Namespace DC_TERMS = Namespace.getNamespace("dcterms", "http://purl.org/dc/terms/");
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final HttpServer _server;
    private final String _username;
    private final String _password;
    private final Path _data;
    private final Set<String> _nonces = ConcurrentHashMap.newKeySet();
    private final List<String> _ingests = new CopyOnWriteArrayList<>();

    private interface Endpoint {
        String answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    public OpencastServer(int port, String username, String password, Path data) throws IOException {
        _username = username;
        _password = password;
        _data = data;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/ingest/createMediaPackage", (exchange, body) -> xml(new Document(
                new Element("mediapackage", MEDIA_PACKAGE).setAttribute("id", UUID.randomUUID().toString()))));
        handle("/ingest/addDCCatalog", this::addCatalog);
        handle("/ingest/addTrack", this::addTrack);
        handle("/ingest/ingest", this::ingest);
        handle("/series/series.xml", (exchange, body) -> Files.readString(_data.resolve("series.xml")));
        handle("/workflow/definitions.xml", (exchange, body) -> Files.readString(_data.resolve("definitions.xml")));
        _server.start();
    }

    /** Arguments: port user password data-folder. */
    public static void main(String[] args) throws IOException {
        OpencastServer server = new OpencastServer(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("Opencast stand-in listening on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** One line per ingested media package, as printed. */
    public List<String> getIngests() {
        return _ingests;
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(String path, Endpoint endpoint) {
        _server.createContext(path, exchange -> {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (!authorized(exchange)) {
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    _nonces.add(nonce);
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
                    respond(exchange, 401, "Unauthorized");
                    return;
                }
                respond(exchange, 200, endpoint.answer(exchange, body));
            } catch (Exception exception) {
                respond(exchange, 400, String.valueOf(exception));
            } finally {
                exchange.close();
            }
        });
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** RFC 2617 with qop=auth, against this server's own user and the nonces it issued. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(header.substring(7));
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String hash1 = md5(_username + ":" + REALM + ":" + _password);
        String hash2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
        String expected = md5(hash1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + hash2);
        return _username.equals(fields.get("username")) && _nonces.contains(fields.get("nonce"))
                && "auth".equals(fields.get("qop")) && exchange.getRequestURI().getRawPath().equals(fields.get("uri"))
                && expected.equals(fields.get("response"));
    }

    private String addCatalog(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", UTF_8));
        }
        Document mediaPackage = parse(form.get("mediaPackage"));
        Path file = store(mediaPackage, form.get("flavor"), "dublincore.xml", form.get("dublinCore").getBytes(UTF_8));
        return add(mediaPackage, "metadata", "catalog", form.get("flavor"), file);
    }

    private String addTrack(HttpExchange exchange, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] content = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4, part.length() - 2);
            if (name.group(2) != null) {
                fileName = name.group(2);
                content = value.getBytes(ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        Document mediaPackage = parse(fields.get("mediaPackage"));
        Path file = store(mediaPackage, fields.get("flavor"), new File(fileName).getName(), content);
        return add(mediaPackage, "media", "track", fields.get("flavor"), file);
    }

    private String ingest(HttpExchange exchange, byte[] body) throws Exception {
        String mediaPackageXml = URLDecoder.decode(new String(body, UTF_8).replaceFirst("^mediaPackage=", ""), UTF_8);
        Element mediaPackage = parse(mediaPackageXml).detachRootElement();
        String path = exchange.getRequestURI().getPath();
        String workflow = path.startsWith("/ingest/ingest/") ? path.substring("/ingest/ingest/".length()) : "(default)";
        StringBuilder line = new StringBuilder("Ingested " + mediaPackage.getAttributeValue("id"));
        for (Element catalog : children(mediaPackage, "metadata")) {
            Element dublinCore = parse(Files.readString(Path.of(catalog.getChildText("url", MEDIA_PACKAGE)))).getRootElement();
            for (String term : new String[] { "title", "isPartOf", "creator" }) {
                line.append(' ').append(term).append("=\"").append(dublinCore.getChildText(term, DC_TERMS)).append('"');
            }
        }
        line.append(" workflow=").append(workflow);
        for (Element track : children(mediaPackage, "media")) {
            line.append(" track ").append(track.getAttributeValue("type")).append(' ')
                    .append(Files.size(Path.of(track.getChildText("url", MEDIA_PACKAGE)))).append(" bytes");
        }
        _ingests.add(line.toString());
        System.out.println(line);
        return xml(new Document(new Element("workflow", Namespace.getNamespace("http://workflow.opencastproject.org"))
                .setAttribute("id", UUID.randomUUID().toString()).setAttribute("state", "RUNNING")
                .addContent(new Element("template").setText(workflow)).addContent(mediaPackage)));
    }

    /** Writes the element's content under data/ingest/<media package id>/<flavor>/. */
    private Path store(Document mediaPackage, String flavor, String name, byte[] content) throws IOException {
        Path folder = _data.resolve("ingest").resolve(mediaPackage.getRootElement().getAttributeValue("id")).resolve(flavor);
        Files.createDirectories(folder);
        return Files.write(folder.resolve(name), content).toAbsolutePath();
    }

    private static String add(Document mediaPackage, String group, String kind, String flavor, Path file) {
        Element root = mediaPackage.getRootElement();
        if (root.getChild(group, MEDIA_PACKAGE) == null) {
            root.addContent(new Element(group, MEDIA_PACKAGE));
        }
        root.getChild(group, MEDIA_PACKAGE).addContent(new Element(kind, MEDIA_PACKAGE)
                .setAttribute("id", UUID.randomUUID().toString()).setAttribute("type", flavor)
                .addContent(new Element("url", MEDIA_PACKAGE).setText(file.toString())));
        return xml(mediaPackage);
    }

    private static List<Element> children(Element mediaPackage, String group) {
        Element parent = mediaPackage.getChild(group, MEDIA_PACKAGE);
        return parent == null ? new ArrayList<>() : parent.getChildren();
    }

    private static Document parse(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    private static String xml(Document document) {
        return new XMLOutputter().outputString(document);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
