package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import unnamed.HashDigest;

/**
 * Stand-in for the *.example services the app calls: the sign-in/activation of
 * www.bookservice.example, the SOAP router and subscription feeds of
 * soap.service.example, the free-listen channel of download.service.example and
 * the title downloads of cdl.bookwave.example. It listens on the loopback
 * address, http on port 80 and https on port 443 (key from a PKCS12 keystore),
 * and computes every answer from the request and the data files in stubs/server/
 * (accounts, titles, library, feeds, subscriptions, channels, covers); the .aa
 * files are built by AaWriter. Start from the project folder:
 * java -cp target/classes server.StandInServer &lt;keystore.p12&gt; &lt;storepass&gt;
 */
public final class StandInServer {

    private static final String SOAP_HOST = "soap.service.example";
    private static final String DOWNLOAD_HOST = "download.service.example";
    private static final String CDL_HOST = "cdl.bookwave.example";
    private static final String BOOKSERVICE_HOST = "www.bookservice.example";
    /** user_id of the free-listen enclosures: the app's name for "no account" */
    private static final String FREE_USER = "aud_free";
    /** activation code of content any player may play */
    private static final String ANY_PLAYER = "0x000000";

    private static final class Account {
        String password;
        String groupId;
    }

    private static final class Title {
        String id;
        String title;
        String author;
        String date;
        String codec;
        int[] chapters;
        String cover;
        String description;
    }

    private static final class Feed {
        String id;
        String title;
        String link;
        String description;
        String format;
        int intervalDays;
        String[] issues;
    }

    private static final class Channel {
        String title;
        String[] feeds;
    }

    private final File dataDir;
    /** stubs/sample.mp3: the audio of every title, repeated */
    private final byte[] mp3;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Title> titles = new HashMap<String, Title>();
    /** user -> product id -> state (new, archive, -) */
    private final Map<String, Map<String, String>> libraries = new HashMap<String, Map<String, String>>();
    private final Map<String, Feed> feeds = new HashMap<String, Feed>();
    /** user -> feed id -> active attribute */
    private final Map<String, Map<String, String>> subscriptions = new HashMap<String, Map<String, String>>();
    private final Map<String, Channel> channels = new HashMap<String, Channel>();

    private final SSLContext ssl;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: server.StandInServer <keystore.p12> <storepass>");
            System.exit(2);
        }
        new StandInServer(new File("stubs/server"), new File(args[0]), args[1]).start();
        System.out.println("stand-in servers on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ", http port 80 and https port 443");
    }

    /**
     * @param dataDir folder with the data files
     * @param keystore PKCS12 keystore holding the https key
     * @param storePass its password (also the key password)
     */
    public StandInServer(File dataDir, File keystore, String storePass) throws Exception {
        this.dataDir = dataDir;
        mp3 = Files.readAllBytes(new File(dataDir.getParentFile(), "sample.mp3").toPath());
        load();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, storePass.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    /** Binds port 80 (http) and 443 (https) of the loopback address and starts serving. */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] { http, https }) {
            s.createContext("/player/activate", handler(this::activate));
            s.createContext("/soap/servlet/rpcrouter", handler(this::soap));
            s.createContext("/images/", handler(this::cover));
            s.createContext("/rss/subs/", handler(this::subscriptions));
            s.createContext("/player/j2me/", handler(this::freeListen));
            s.createContext("/cgi-bin/", handler(this::download));
            s.setExecutor(executor);
            s.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------
    // data files
    // ------------------------------------------------------------------

    private void load() throws IOException {
        for (String[] f : rows("accounts.txt", 3)) {
            Account a = new Account();
            a.password = f[1];
            a.groupId = f[2];
            accounts.put(f[0], a);
        }
        for (String[] f : rows("titles.txt", 8)) {
            Title t = new Title();
            t.id = f[0];
            t.title = f[1];
            t.author = f[2];
            t.date = f[3];
            t.codec = f[4];
            String[] c = f[5].split(",");
            t.chapters = new int[c.length];
            for (int i = 0; i < c.length; i++) {
                t.chapters[i] = Integer.parseInt(c[i].trim());
            }
            t.cover = f[6].equals("-") ? null : f[6];
            t.description = f[7];
            titles.put(t.id, t);
        }
        for (String[] f : rows("library.txt", 3)) {
            entry(libraries, f[0]).put(f[1], f[2]);
        }
        for (String[] f : rows("feeds.txt", 7)) {
            Feed feed = new Feed();
            feed.id = f[0];
            feed.title = f[1];
            feed.link = f[2];
            feed.description = f[3];
            feed.format = f[4];
            feed.intervalDays = Integer.parseInt(f[5]);
            feed.issues = f[6].split(",");
            feeds.put(feed.id, feed);
        }
        for (String[] f : rows("subscriptions.txt", 3)) {
            entry(subscriptions, f[0]).put(f[1], f[2]);
        }
        for (String[] f : rows("channels.txt", 3)) {
            Channel c = new Channel();
            c.title = f[1];
            c.feeds = f[2].split(",");
            channels.put(f[0], c);
        }
    }

    /** The '|'-separated lines of a data file, without blank lines and '#' comments. */
    private List<String[]> rows(String name, int columns) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length != columns) {
                throw new IOException(name + ": " + columns + " columns expected: " + line);
            }
            rows.add(f);
        }
        return rows;
    }

    private static Map<String, String> entry(Map<String, Map<String, String>> map, String key) {
        Map<String, String> m = map.get(key);
        if (m == null) {
            m = new LinkedHashMap<String, String>();
            map.put(key, m);
        }
        return m;
    }

    // ------------------------------------------------------------------
    // 1. sign-in and activation (format of unnamed.ActivationClient)
    // ------------------------------------------------------------------

    private void activate(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String user = q.get("user");
        Account account = user == null ? null : accounts.get(user);
        if (account == null || !account.password.equals(q.get("password"))) {
            send(ex, 200, "text/plain", "BAD_LOGIN\n");
            return;
        }
        String[] parts = new String[8];
        parts[0] = activation(user);
        parts[1] = "(group_id=" + account.groupId + ")";
        StringBuilder sb = new StringBuilder("OK\n");
        for (int i = 0; i < 8; i++) {
            String payload = parts[i] == null ? "" : parts[i];
            while (payload.length() < 62) {
                payload += " ";
            }
            sb.append(payload).append(hex8(hash(i + ":" + payload))).append('\n');
        }
        send(ex, 200, "text/plain", sb.toString());
    }

    // ------------------------------------------------------------------
    // 2. SOAP router (envelopes of unnamed.SoapRequestBuilder)
    // ------------------------------------------------------------------

    private void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element envelope;
        try {
            envelope = dbf.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        } catch (Exception e) {
            fault(ex, "SOAP-ENV:Client", "request is not XML: " + e.getMessage());
            return;
        }
        Element call = child(child(envelope, "Body"), null);
        if (call == null) {
            fault(ex, "SOAP-ENV:Client", "no call in the SOAP body");
            return;
        }
        String method = call.getLocalName();
        if (method.equals("getLibrary")) {
            library(ex, text(call, "username"), text(call, "password"), text(call, "filter"));
        } else if (method.equals("getBookInfo")) {
            bookInfo(ex, text(call, "productId"));
        } else {
            fault(ex, "SOAP-ENV:Client", "unknown method " + method);
        }
    }

    private void library(HttpExchange ex, String user, String password, String filter) throws IOException {
        Account account = user == null ? null : accounts.get(user);
        if (account == null || !account.password.equals(password)) {
            fault(ex, "SOAP-ENV:Client", "unknown user or wrong password");
            return;
        }
        if (!"All".equals(filter) && !"New".equals(filter) && !"Archive".equals(filter)) {
            fault(ex, "SOAP-ENV:Client", "filter must be All, New or Archive");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<ns1:getLibraryResponse xmlns:ns1=\"urn:BookService\"")
                .append(" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n<return>\r\n");
        Map<String, String> lib = libraries.get(user);
        if (lib != null) {
            for (Map.Entry<String, String> e : lib.entrySet()) {
                if ((filter.equals("New") && !e.getValue().equals("new"))
                        || (filter.equals("Archive") && !e.getValue().equals("archive"))) {
                    continue;
                }
                Title t = titles.get(e.getKey());
                sb.append("<item>\r\n");
                sb.append("<ProductID>").append(xml(t.id)).append("</ProductID>\r\n");
                sb.append("<Title>").append(xml(t.title)).append("</Title>\r\n");
                sb.append("<Author>").append(xml(t.author)).append("</Author>\r\n");
                sb.append("<Date>").append(xml(t.date)).append("</Date>\r\n");
                int s = seconds(t);
                sb.append("<RunningTime>").append(s / 3600).append(':').append(two(s / 60 % 60)).append(':')
                        .append(two(s % 60)).append("</RunningTime>\r\n");
                sb.append("<Codec>").append(xml(t.codec)).append("</Codec>\r\n");
                sb.append("</item>\r\n");
            }
        }
        sb.append("</return>\r\n</ns1:getLibraryResponse>\r\n");
        sendEnvelope(ex, 200, sb.toString());
    }

    private void bookInfo(HttpExchange ex, String productId) throws IOException {
        Title t = productId == null ? null : titles.get(productId);
        if (t == null) {
            fault(ex, "SOAP-ENV:Client", "unknown product " + productId);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<ns1:getBookInfoResponse xmlns:ns1=\"urn:BookService\"")
                .append(" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n<return>\r\n");
        sb.append("<LONGDESC>").append(xml(t.description)).append("</LONGDESC>\r\n");
        sb.append("<IMAGEURL>");
        if (t.cover != null) {
            sb.append("http://").append(BOOKSERVICE_HOST).append("/images/").append(xml(t.cover));
        }
        sb.append("</IMAGEURL>\r\n</return>\r\n</ns1:getBookInfoResponse>\r\n");
        sendEnvelope(ex, 200, sb.toString());
    }

    private void cover(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        for (Title t : titles.values()) {
            if (name.equals(t.cover)) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, t.cover).toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain", "no such image\n");
    }

    private void fault(HttpExchange ex, String code, String message) throws IOException {
        sendEnvelope(ex, 500, "<SOAP-ENV:Fault>\r\n<faultcode>" + code + "</faultcode>\r\n<faultstring>"
                + xml(message) + "</faultstring>\r\n</SOAP-ENV:Fault>\r\n");
    }

    private void sendEnvelope(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n<SOAP-ENV:Body>\r\n" + body
                + "</SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n");
    }

    // ------------------------------------------------------------------
    // 3. subscriptions: OPML list and RSS feeds
    // ------------------------------------------------------------------

    private void subscriptions(HttpExchange ex) throws IOException {
        // /rss/subs/opml/u/<user>/h/<token>  or  /rss/subs/feed/u/<user>/f/<feed>
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length != 8 || !p[4].equals("u")) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        String user = p[5];
        Account account = accounts.get(user);
        Map<String, String> subs = subscriptions.get(user);
        if (p[3].equals("opml") && p[6].equals("h")) {
            if (account == null || !p[7].equals(Long.toString(hash(user + "|" + account.groupId), 16))) {
                send(ex, 403, "text/plain", "unknown user or bad token\n");
                return;
            }
            StringBuilder sb = opmlStart(user + "'s subscriptions");
            if (subs != null) {
                for (Map.Entry<String, String> e : subs.entrySet()) {
                    outline(sb, feeds.get(e.getKey()), "http://" + SOAP_HOST + "/rss/subs/feed/u/" + user + "/f/"
                            + e.getKey(), e.getValue());
                }
            }
            send(ex, 200, "text/xml; charset=utf-8", sb.append("</body>\n</opml>\n").toString());
        } else if (p[3].equals("feed") && p[6].equals("f") && subs != null && subs.containsKey(p[7])) {
            rss(ex, feeds.get(p[7]), user, activation(user));
        } else {
            send(ex, 404, "text/plain", "no such subscription\n");
        }
    }

    private static StringBuilder opmlStart(String title) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.1\">\n<head>\n<title>")
                .append(xml(title)).append("</title>\n</head>\n<body>\n");
    }

    private static void outline(StringBuilder sb, Feed feed, String xmlUrl, String active) {
        sb.append("<outline text=\"").append(xml(feed.title)).append("\" title=\"").append(xml(feed.title))
                .append("\" type=\"rss\" xmlUrl=\"").append(xml(xmlUrl)).append("\" description=\"")
                .append(xml(feed.description)).append("\" format=\"").append(xml(feed.format))
                .append("\" active=\"").append(xml(active)).append("\"/>\n");
    }

    /** The RSS 2.0 feed, newest issue first, enclosures downloadable by user; Expires = next issue date. */
    private void rss(HttpExchange ex, Feed feed, String user, String activation) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n");
        sb.append("<channel>\n<title>").append(xml(feed.title)).append("</title>\n<link>").append(xml(feed.link))
                .append("</link>\n<description>").append(xml(feed.description)).append("</description>\n");
        long last = 0;
        for (int i = feed.issues.length - 1; i >= 0; i--) {
            Title t = titles.get(feed.issues[i]);
            long date = date(t.date);
            last = Math.max(last, date);
            // the feed offers the acelp16 format; the app asks for mp332 in its place (FeedParser)
            String url = "http://" + CDL_HOST + "/cgi-bin/aw_assemble_title_dynamic.aa?product_id=" + t.id
                    + "&user_id=" + user + "&codec=acelp16";
            sb.append("<item>\n<title>").append(xml(t.title)).append("</title>\n<description>")
                    .append(xml(t.description)).append("</description>\n<author>").append(xml(t.author))
                    .append("</author>\n<pubDate>").append(rfc822.format(new Date(date)))
                    .append("</pubDate>\n<guid isPermaLink=\"false\">").append(xml(t.id))
                    .append("</guid>\n<enclosure url=\"").append(xml(url)).append("\" type=\"audio/audible\" length=\"")
                    .append(aa(t, activation, 0, seconds(t)).length).append("\"/>\n</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        long interval = feed.intervalDays * 86400000L;
        long now = System.currentTimeMillis();
        long next = last + ((now - last) / interval + 1) * interval;
        ex.getResponseHeaders().set("Expires", rfc822.format(new Date(next)));
        send(ex, 200, "text/xml; charset=utf-8", sb.toString());
    }

    // ------------------------------------------------------------------
    // 4. free listen
    // ------------------------------------------------------------------

    private void freeListen(HttpExchange ex) throws IOException {
        // /player/j2me/<channel>/content.xml  or  /player/j2me/<channel>/<feed>.xml
        String[] p = ex.getRequestURI().getPath().split("/");
        Channel channel = p.length == 5 ? channels.get(p[3]) : null;
        if (channel != null && p[4].equals("content.xml")) {
            StringBuilder sb = opmlStart(channel.title);
            for (String id : channel.feeds) {
                outline(sb, feeds.get(id), "http://" + DOWNLOAD_HOST + "/player/j2me/" + p[3] + "/" + id + ".xml",
                        "true");
            }
            send(ex, 200, "text/xml; charset=utf-8", sb.append("</body>\n</opml>\n").toString());
            return;
        }
        if (channel != null) {
            for (String id : channel.feeds) {
                if (p[4].equals(id + ".xml")) {
                    rss(ex, feeds.get(id), FREE_USER, ANY_PLAYER);
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "no such channel or feed\n");
    }

    // ------------------------------------------------------------------
    // 5. title and issue downloads
    // ------------------------------------------------------------------

    private void download(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean partial = path.equals("/cgi-bin/aw_assemble_title_dynamic_partial.aa");
        if (!partial && !path.equals("/cgi-bin/aw_assemble_title_dynamic.aa")) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        Map<String, String> q = query(ex);
        String user = q.get("user_id");
        Title t = titles.get(q.get("product_id"));
        String activation = t == null || user == null ? null : entitlement(user, t.id);
        if (activation == null) {
            send(ex, 403, "text/plain", "unknown title or user, or title not owned\n");
            return;
        }
        if (!t.codec.equals(q.get("codec"))) {
            send(ex, 404, "text/plain", "title not available in codec " + q.get("codec") + "\n");
            return;
        }
        int start = 0;
        int end = seconds(t);
        if (partial) {
            try {
                start = Integer.parseInt(q.get("start_second"));
                end = Math.min(end, Integer.parseInt(q.get("end_second")));
            } catch (NumberFormatException e) {
                send(ex, 400, "text/plain", "start_second and end_second needed\n");
                return;
            }
            if (start < 0 || start >= end) {
                send(ex, 416, "text/plain", "no audio between start_second and end_second\n");
                return;
            }
        }
        byte[] aa = aa(t, activation, start, end);
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.startsWith("bytes=") && range.endsWith("-");
        if (ranged) {
            // "bytes=N-": from N to the end; a range of another form is ignored, as HTTP servers do
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= aa.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + aa.length);
                send(ex, 416, "text/plain", "range not satisfiable\n");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (aa.length - 1) + "/" + aa.length);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/audible");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(ranged ? 206 : 200, aa.length - from);
        OutputStream out = ex.getResponseBody();
        out.write(aa, from, aa.length - from);
        out.close();
    }

    /**
     * The activation code the user's copy is made for: the user's own for a book of the user's library or an
     * issue of one of the user's active subscriptions, "0x000000" (any player) for an issue of a free-listen
     * channel (user FREE_USER or an account); null if the user may not download the title.
     */
    private String entitlement(String user, String productId) {
        if (accounts.containsKey(user)) {
            Map<String, String> lib = libraries.get(user);
            if (lib != null && lib.containsKey(productId)) {
                return activation(user);
            }
            Map<String, String> subs = subscriptions.get(user);
            if (subs != null) {
                for (Map.Entry<String, String> e : subs.entrySet()) {
                    if (e.getValue().equals("true") && contains(feeds.get(e.getKey()).issues, productId)) {
                        return activation(user);
                    }
                }
            }
        }
        if (accounts.containsKey(user) || user.equals(FREE_USER)) {
            for (Channel c : channels.values()) {
                for (String id : c.feeds) {
                    if (contains(feeds.get(id).issues, productId)) {
                        return ANY_PLAYER;
                    }
                }
            }
        }
        return null;
    }

    /** The .aa file of seconds [start, end) of the title for the player with the activation code. */
    private byte[] aa(Title t, String activation, int start, int end) throws IOException {
        AaWriter w = new AaWriter(mp3, t.chapters);
        w.title = t.title;
        w.author = t.author;
        w.description = t.description;
        w.productId = t.id;
        w.codec = t.codec;
        SimpleDateFormat pubDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        pubDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        w.pubDate = pubDate.format(new Date(date(t.date))).toUpperCase(Locale.US);
        for (Feed f : feeds.values()) {
            if (contains(f.issues, t.id)) {
                w.parentId = f.id;
            }
        }
        if (t.cover != null) {
            w.cover = Files.readAllBytes(new File(dataDir, t.cover).toPath());
        }
        return w.write(activation, start, end);
    }

    /** The activation code of the user's player (part 0 of the activation answer). */
    private static String activation(String user) {
        return "0x" + hex8(hash("activation|" + user));
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    private interface Endpoint {
        void serve(HttpExchange ex) throws Exception;
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return ex -> {
            try {
                endpoint.serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
            } finally {
                ex.close();
            }
        };
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The first child element with the local name, or the first child element at all if name is null. */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static long hash(String s) {
        HashDigest d = new HashDigest();
        d.update(s.getBytes());
        return d.getValue();
    }

    private static String hex8(long value) {
        String hex = Long.toString(value & 0xffffffffL, 16);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex;
    }

    private static int seconds(Title t) {
        int s = 0;
        for (int c : t.chapters) {
            s += c;
        }
        return s;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    /** m/d/yy of the data files -> ms since 1970 (noon GMT) */
    private static long date(String mdyy) {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yy HH", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(mdyy + " 12").getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + mdyy);
        }
    }

    private static boolean contains(String[] a, String s) {
        for (String x : a) {
            if (x.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
