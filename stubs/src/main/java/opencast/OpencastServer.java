// Stand-in for an Opencast server, which can't be had here: the ingest, series and workflow
// endpoints that the client calls, behind digest authentication, on a loopback port.
package opencast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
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

/**
 * Serves the ingest, series and workflow paths that an Opencast client calls on a loopback port,
 * and answers a request only once it carries a digest response to a nonce this server issued. Each
 * added catalog or track is written under the data folder and listed in the media package XML that
 * the client sends back on its next call. The ingest call reads those files back and records one
 * summary line per call in getIngests.
 */
public class OpencastServer {
    private static final Namespace MP = Namespace.getNamespace("http://mediapackage.opencastproject.org");
    private static final Namespace DC_TERMS = Namespace.getNamespace("http://purl.org/dc/terms/");
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private final HttpServer _server;
    private final String _username;
    private final String _password;
    private final Path _data;
    private final Set<String> _nonces = ConcurrentHashMap.newKeySet();
    private final List<String> _ingests = new CopyOnWriteArrayList<>();

    private interface Endpoint {
        String answer(HttpExchange exchange, String body) throws Exception;
    }

    public OpencastServer(int port, String username, String password, Path data) throws IOException {
        _username = username;
        _password = password;
        _data = data;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/ingest/createMediaPackage", (exchange, body) -> xml(new Element("mediapackage", MP).setAttribute("id", UUID.randomUUID().toString())));
        handle("/ingest/addDCCatalog", (exchange, body) -> add(form(body), "metadata", "catalog", "dublinCore"));
        handle("/ingest/addTrack", (exchange, body) -> add(multipart(exchange, body), "media", "track", "BODY"));
        handle("/ingest/ingest", this::ingest);
        // Query parameters are ignored here: the series and workflow lists come as fixed files
        // from the data folder, whereas Opencast builds them from its stored series and workflow
        // definitions.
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

    public List<String> getIngests() {
        return _ingests;
    }

    public void stop() {
        _server.stop(0);
    }

    /** Bodies are handed on as ISO-8859-1 text, one character a byte. */
    private void handle(String path, Endpoint endpoint) {
        _server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            String answer;
            int status = 200;
            try {
                if (authorized(exchange)) {
                    answer = endpoint.answer(exchange, body);
                } else {
                    String nonce = UUID.randomUUID().toString();
                    _nonces.add(nonce);
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"Opencast\", qop=\"auth\", nonce=\"" + nonce + "\"");
                    status = 401;
                    answer = "Unauthorized";
                }
            } catch (Exception exception) {
                status = 400;
                answer = String.valueOf(exception);
            }
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** RFC 2617 with qop=auth, against this server's own user and the nonces it issued. */
    private boolean authorized(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(header == null ? "" : header);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String hash1 = md5(_username + ":Opencast:" + _password);
        String hash2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
        String expected = md5(hash1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + hash2);
        return header != null && header.startsWith("Digest ") && _username.equals(fields.get("username")) && _nonces.contains(fields.get("nonce"))
                && "auth".equals(fields.get("qop")) && exchange.getRequestURI().getRawPath().equals(fields.get("uri"))
                && expected.equals(fields.get("response"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue[1], ISO_8859_1));
        }
        return fields;
    }

    private static Map<String, String> multipart(HttpExchange exchange, String body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + contentType.substring(contentType.indexOf("boundary=") + 9)))) {
            Matcher headers = Pattern.compile("(?s)\\s*[^\\r]*?; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\\r\\n\\r\\n").matcher(part);
            if (headers.lookingAt()) {
                fields.put(headers.group(1), part.substring(headers.end(), part.length() - 2));
                if (headers.group(2) != null) {
                    fields.put("filename", Path.of(headers.group(2)).getFileName().toString());
                }
            }
        }
        return fields;
    }

    /** Stores the content under data/ingest/(media package id)/(flavor)/ and lists it in the package. */
    private String add(Map<String, String> fields, String group, String kind, String content) throws Exception {
        Element mediaPackage = parse(fields.get("mediaPackage"));
        Path folder = _data.resolve("ingest").resolve(mediaPackage.getAttributeValue("id")).resolve(fields.get("flavor"));
        Files.createDirectories(folder);
        Path file = folder.resolve(fields.getOrDefault("filename", "dublincore.xml"));
        Files.write(file, fields.get(content).getBytes(ISO_8859_1));
        if (mediaPackage.getChild(group, MP) == null) {
            mediaPackage.addContent(new Element(group, MP));
        }
        // Each element's url is a local file path in this stub, where Opencast gives an HTTP
        // address into its own storage.
        mediaPackage.getChild(group, MP).addContent(new Element(kind, MP).setAttribute("type", fields.get("flavor"))
                .addContent(new Element("url", MP).setText(file.toAbsolutePath().toString())));
        return xml(mediaPackage);
    }

    private String ingest(HttpExchange exchange, String body) throws Exception {
        Element mediaPackage = parse(form(body).get("mediaPackage"));
        if (exchange.getRequestURI().getPath().equals("/ingest/ingest/")) {
            throw new IllegalArgumentException("empty workflow definition ID");
        }
        String workflow = exchange.getRequestURI().getPath().replaceFirst("^/ingest/ingest/?", "");
        StringBuilder line = new StringBuilder("Ingested " + mediaPackage.getAttributeValue("id"));
        for (Element catalog : children(mediaPackage, "metadata")) {
            Element dublinCore = parse(Files.readString(Path.of(catalog.getChildText("url", MP)), ISO_8859_1));
            for (String term : new String[] { "title", "isPartOf", "creator" }) {
                line.append(' ').append(term).append("=\"").append(dublinCore.getChildText(term, DC_TERMS)).append('"');
            }
        }
        line.append(" workflow=").append(workflow.isEmpty() ? "(default)" : workflow);
        for (Element track : children(mediaPackage, "media")) {
            line.append(" track ").append(track.getAttributeValue("type")).append(' ')
                    .append(Files.size(Path.of(track.getChildText("url", MP)))).append(" bytes");
        }
        _ingests.add(line.toString());
        System.out.println(line);
        return xml(new Element("workflow", Namespace.getNamespace("http://workflow.opencastproject.org"))
                .setAttribute("template", workflow).addContent(mediaPackage));
    }

    private static List<Element> children(Element mediaPackage, String group) {
        Element parent = mediaPackage.getChild(group, MP);
        return parent == null ? List.of() : parent.getChildren();
    }

    private static Element parse(String xml) throws Exception {
        return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(ISO_8859_1))).detachRootElement();
    }

    private static String xml(Element root) {
        return new XMLOutputter().outputString(new Document(root));
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
    }
}
