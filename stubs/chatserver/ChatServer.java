/*
 * Stand-in for the Jalverex chat backend (HTTP API + XMPP server + agent side), written for this project.
 * It speaks the protocol of the SDK's JalverexAPIManager and JalverexContactCore; everything is kept in memory and
 * served on 127.0.0.1 only. The agent is driven over HTTP (agent/...) or from the console of main().
 */
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ChatServer {

    public static final String DOMAIN = "jalverex.local";
    public static final String AGENT_JID = "agent@" + DOMAIN;
    private static final String AGENT_FULL_JID = AGENT_JID + "/agent";
    private static final String JALVEREX_NS = "http://jalverex.org/xmpp";

    private final Map<String, Contact> contacts = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** What the SDK posted on push (its tokens) and on events, by path, in order. */
    private final Map<String, JsonArray> posted = new ConcurrentHashMap<>();
    private final AtomicInteger contactSeq = new AtomicInteger();
    private final AtomicInteger fileSeq = new AtomicInteger();
    private final AtomicInteger stanzaSeq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final List<XmppSession> sessions = new ArrayList<>();
    private volatile boolean agentAvailable = true;
    private HttpServer http;
    private ServerSocket xmppSocket;
    private ExecutorService pool;
    private String baseUrl;

    /** A chat contact: its XMPP credentials, what the user sent, its survey and the agent's state. */
    static final class Contact {
        final String id;
        final String password;
        final List<JsonObject> received = new ArrayList<>();
        /** Agent stanzas (built for the user's full JID) kept until the user is available. */
        final List<Function<String, String>> pending = new ArrayList<>();
        String survey;
        JsonElement dataCollection;
        String agentName;
        boolean agentOnline;
        XmppSession session;

        Contact(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    static final class StoredFile {
        final byte[] bytes;
        final String contentType;
        final String filename;

        StoredFile(byte[] bytes, String contentType, String filename) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.filename = filename;
        }
    }

    public synchronized void start() throws IOException {
        start(0, 0);
    }

    public synchronized void start(int httpPort, int xmppPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chatserver");
            t.setDaemon(true);
            return t;
        });
        xmppSocket = new ServerSocket(xmppPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(pool);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        ServerSocket listening = xmppSocket;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    XmppSession session = new XmppSession(this, listening.accept());
                    synchronized (sessions) {
                        sessions.add(session);
                    }
                    pool.execute(session);
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        try {
            if (xmppSocket != null) xmppSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (XmppSession s : sessions) s.close();
            sessions.clear();
        }
        if (pool != null) pool.shutdownNow();
        http = null;
        xmppSocket = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getXmppPort() {
        return xmppSocket.getLocalPort();
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String[] p = path.split("/");
            boolean get = "GET".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (get && path.equals("config")) {
                sendJson(ex, 200, obj("media", obj("audio", false, "video", false), "autoStartMedia", "", "openChat", false));
            } else if (get && path.equals("availability")) {
                sendJson(ex, 200, obj("available", agentAvailable, "agents", agentAvailable ? 1 : 0, "data", new JsonObject()));
            } else if (!get && path.equals("agent/availability")) {
                JsonObject in = jsonBody(body);
                agentAvailable = in.has("available") && in.get("available").getAsBoolean();
                sendJson(ex, 200, obj("available", agentAvailable));
            } else if (!get && path.equals("contacts")) {
                sendJson(ex, 200, createContact(jsonBody(body)));
            } else if (path.equals("events") || path.equals("push")) {
                JsonArray kept = posted.computeIfAbsent(path, k -> new JsonArray());
                synchronized (kept) {
                    if (!get) kept.add(jsonBody(body));
                    sendJson(ex, 200, get ? kept : new JsonObject());
                }
            } else if (get && p.length == 2 && p[0].equals("files")) {
                StoredFile f = files.get(p[1]);
                if (f == null) {
                    sendError(ex, 404, "no such file");
                } else {
                    ex.getResponseHeaders().set("Content-Type", f.contentType);
                    if (f.filename != null) {
                        ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + f.filename + "\"");
                    }
                    sendBytes(ex, 200, f.bytes);
                }
            } else if (get && p.length == 2 && p[0].equals("surveys")) {
                Contact c = contacts.get(p[1]);
                String survey = c == null ? null : c.survey;
                if (survey == null) {
                    sendError(ex, 404, "no survey");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    sendBytes(ex, 200, survey.getBytes(StandardCharsets.UTF_8));
                }
            } else if (p.length == 3 && (p[0].equals("contacts") || p[0].equals("agent"))) {
                Contact c = contacts.get(p[1]);
                if (c == null) {
                    sendError(ex, 404, "no such contact " + p[1]);
                } else if (p[0].equals("contacts")) {
                    handleContactCall(ex, c, p[2], get, body);
                } else {
                    handleAgentCall(ex, c, p[2], get, body);
                }
            } else {
                sendError(ex, 404, "unknown endpoint " + ex.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private JsonObject createContact(JsonObject request) {
        String id = "c" + contactSeq.incrementAndGet();
        byte[] secret = new byte[12];
        random.nextBytes(secret);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        Contact contact = new Contact(id, password);
        contact.dataCollection = request.get("dataCollection");
        contacts.put(id, contact);
        return obj("contactId", id,
                "xmpp", obj("host", "127.0.0.1", "port", getXmppPort(), "domain", DOMAIN, "username", id, "password", password),
                "agent", AGENT_JID, "key", JsonNull.INSTANCE,
                "capabilities", obj("fileTransfer", true, "audio", false, "video", false));
    }

    private void handleContactCall(HttpExchange ex, Contact c, String action, boolean get, byte[] body) throws IOException {
        if (!get && action.equals("survey")) {
            String survey = jsonBody(body).toString();
            synchronized (c) {
                c.survey = survey;
            }
            sendJson(ex, 200, new JsonObject());
        } else if (get && action.equals("datacollection")) {
            sendJson(ex, 200, c.dataCollection == null ? JsonNull.INSTANCE : c.dataCollection);
        } else if (!get && action.equals("attachments")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            sendJson(ex, 200, obj("url", storeFile(body, type != null ? type : "application/octet-stream",
                    ex.getRequestHeaders().getFirst("X-Filename"))));
        } else {
            sendError(ex, 404, "unknown contact call " + action);
        }
    }

    /** Keeps a file and answers the URL it is served at. */
    private String storeFile(byte[] bytes, String contentType, String filename) {
        String id = "f" + fileSeq.incrementAndGet();
        files.put(id, new StoredFile(bytes, contentType, filename));
        return baseUrl + "files/" + id;
    }

    private void handleAgentCall(HttpExchange ex, Contact c, String action, boolean get, byte[] body) throws IOException {
        if (get && action.equals("received")) {
            JsonArray a = new JsonArray();
            synchronized (c) {
                for (JsonObject m : c.received) a.add(m);
            }
            sendJson(ex, 200, a);
            return;
        }
        JsonObject in = jsonBody(body);
        Boolean delivered = null;
        if (get) {
            action = "";
        }
        if (action.equals("online")) {
            delivered = agentJoins(c, str(in, "name"));
        } else if (action.equals("message")) {
            delivered = agentSays(c, str(in, "text"));
        } else if (action.equals("typing")) {
            delivered = agentTyping(c, in.has("typing") && in.get("typing").getAsBoolean());
        } else if (action.equals("quickreplies")) {
            delivered = agentQuickReplies(c, in);
        } else if (action.equals("card")) {
            delivered = agentCard(c, in);
        } else if (action.equals("attachment")) {
            delivered = agentAttachment(c, in);
        } else if (action.equals("close")) {
            delivered = agentCloses(c);
        }
        if (delivered == null) {
            sendError(ex, 404, "unknown agent call " + action);
        } else {
            sendJson(ex, 200, obj("delivered", delivered));
        }
    }

    /** A JSON object from key, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static JsonElement orNull(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static JsonObject jsonBody(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new IllegalArgumentException("a JSON object is expected");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, obj("error", message));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---------------------------------------------------------------- agent side

    private String nextId() {
        return "srv" + stanzaSeq.incrementAndGet();
    }

    private static String presence(String type, String to, String nick) {
        return "<presence from='" + AGENT_FULL_JID + "' to='" + esc(to) + "'" + (type != null ? " type='" + type + "'" : "")
                + (nick != null ? "><nick xmlns='http://jabber.org/protocol/nick'>" + esc(nick) + "</nick></presence>" : "/>");
    }

    /** Sends to the user's available session, or keeps the stanza until the user's next initial presence. */
    private boolean deliver(Contact c, Function<String, String> stanza) {
        synchronized (c) {
            if (c.session != null && c.session.available) {
                return c.session.write(stanza.apply(c.session.fullJid));
            }
            c.pending.add(stanza);
            return false;
        }
    }

    /** The user's resource became available: the agent's presence (if joined) first, then what was kept. */
    void userAvailable(Contact c, XmppSession s) {
        synchronized (c) {
            if (c.session != s) return;
            if (c.agentOnline) s.write(presence(null, s.fullJid, c.agentName));
            for (Function<String, String> st : c.pending) s.write(st.apply(s.fullJid));
            c.pending.clear();
        }
    }

    boolean agentJoins(Contact c, String name) {
        synchronized (c) {
            c.agentOnline = true;
            c.agentName = name;
            return c.session != null && c.session.available && c.session.write(presence(null, c.session.fullJid, name));
        }
    }

    /** An agent chat message: the raw JSON gets agent, _id, from_id and ts; body may be null. */
    private String agentMessage(String to, String body, JsonObject raw) {
        String id = nextId();
        long ts = System.currentTimeMillis();
        raw.addProperty("agent", true);
        raw.addProperty("_id", id);
        raw.addProperty("from_id", AGENT_JID);
        raw.addProperty("ts", ts);
        return "<message type='chat' id='" + id + "' from='" + AGENT_FULL_JID + "' to='" + esc(to) + "'>"
                + "<ts>" + ts + "</ts><raw>" + esc(raw.toString()) + "</raw>"
                + (body != null ? "<body>" + esc(body) + "</body>" : "") + "</message>";
    }

    boolean agentSays(Contact c, String text) {
        if (text == null) throw new IllegalArgumentException("text is missing");
        return deliver(c, to -> agentMessage(to, text,
                obj("is_bot", false, "code", "message", "type", "text", "body", text)));
    }

    boolean agentTyping(Contact c, boolean typing) {
        String state = typing ? "composing" : "paused";
        return deliver(c, to -> "<message type='chat' id='" + nextId() + "' from='" + AGENT_FULL_JID + "' to='" + esc(to)
                + "'><" + state + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
    }

    /** Bot buttons for the raw JSON: title, payload or url, and the action type (given, or the default). */
    private static JsonArray buttons(JsonObject in, String key, String typeKey, String defaultType) {
        JsonArray out = new JsonArray();
        if (!in.has(key)) return out;
        for (JsonElement e : in.getAsJsonArray(key)) {
            JsonObject b = e.getAsJsonObject();
            String type = str(b, "type") != null ? str(b, "type") : str(b, "content_type");
            if (type == null) type = str(b, "payload") == null && str(b, "url") != null ? "web_url" : defaultType;
            out.add(obj(typeKey, type, "title", str(b, "title"), "payload", str(b, "payload"), "url", str(b, "url")));
        }
        return out;
    }

    boolean agentQuickReplies(Contact c, JsonObject in) {
        String text = str(in, "text");
        JsonArray replies = buttons(in, "replies", "content_type", "text");
        String orientation = str(in, "orientation") != null ? str(in, "orientation") : "horizontal";
        return deliver(c, to -> agentMessage(to, text, obj("is_bot", true, "code", "message", "type", "text",
                "body", text, "quick_replies", replies, "quick_replies_orientation", orientation)));
    }

    boolean agentCard(Contact c, JsonObject in) {
        String title = str(in, "title");
        JsonArray elements = new JsonArray();
        elements.add(obj("title", title, "subtitle", str(in, "subtitle"), "image_url", str(in, "imageUrl"),
                "buttons", buttons(in, "buttons", "type", "postback")));
        return deliver(c, to -> agentMessage(to, title, obj("is_bot", true, "code", "message", "type", "text",
                "body", title, "template", obj("type", "generic", "elements", elements))));
    }

    private String eventIq(String to, String type, JsonObject json) {
        return "<iq type='set' id='" + nextId() + "' from='" + AGENT_FULL_JID + "' to='" + esc(to) + "'>"
                + "<event xmlns='" + JALVEREX_NS + "' type='" + type + "'><json xmlns='urn:xmpp:json:0'>"
                + esc(json.toString()) + "</json></event></iq>";
    }

    /** The agent's file: at its url, or its base64 data kept here and served like the user's uploads. */
    boolean agentAttachment(Contact c, JsonObject in) {
        String mimetype = str(in, "mimetype") != null ? str(in, "mimetype") : "application/octet-stream";
        String url = str(in, "data") != null ? storeFile(Base64.getDecoder().decode(str(in, "data")), mimetype, str(in, "name")) : str(in, "url");
        if (url == null) throw new IllegalArgumentException("url or data is missing");
        JsonObject json = obj("url", url, "type", "attachment", "agent", true,
                "meta", obj("mimetype", mimetype, "originalName", str(in, "name"), "ref", nextId()));
        return deliver(c, to -> eventIq(to, "attachment", json));
    }

    boolean agentCloses(Contact c) {
        synchronized (c) {
            c.agentOnline = false;
            deliver(c, to -> presence("unavailable", to, null));
            return deliver(c, to -> eventIq(to, "close", obj("reason", "agent")));
        }
    }

    // ---------------------------------------------------------------- what the user sends

    /** Records a message stanza the user sent; body-less ones (chat states) are not messages. */
    void recordMessage(Contact c, XmlNode m) {
        String body = m.childText("body");
        String payload = m.childText("payload");
        String raw = m.childText("raw");
        if (body == null && payload == null && raw == null) return;
        String ts = m.childText("ts");
        JsonObject o = obj("id", m.attrs.get("id"), "to", m.attrs.get("to"), "type", orNull(m.attrs.get("type")),
                "body", orNull(body), "payload", orNull(payload),
                "ts", ts != null && ts.trim().matches("\\d+") ? (Object) Long.parseLong(ts.trim()) : orNull(ts));
        if (raw != null) {
            try {
                o.add("raw", JsonParser.parseString(raw));
            } catch (RuntimeException e) {
                o.addProperty("raw", raw);
            }
        }
        synchronized (c) {
            c.received.add(o);
        }
    }

    /** Records the user's attachment event (sent after the upload) among the received messages. */
    void recordAttachment(Contact c, XmlNode event) {
        JsonObject data;
        try {
            data = JsonParser.parseString(event.childText("json")).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonObject meta = data.has("meta") && data.get("meta").isJsonObject() ? data.getAsJsonObject("meta") : null;
        JsonObject o = obj("type", "attachment", "url", orNull(str(data, "url")), "body", orNull(str(meta, "originalName")),
                "mimetype", orNull(str(meta, "mimetype")), "ts", System.currentTimeMillis());
        synchronized (c) {
            c.received.add(o);
        }
    }

    Contact authenticate(String user, String password) {
        Contact c = user == null ? null : contacts.get(user.replaceAll("@.*", ""));
        return c != null && c.password.equals(password) ? c : null;
    }

    void bind(Contact c, XmppSession s) {
        XmppSession old;
        synchronized (c) {
            old = c.session;
            c.session = s;
        }
        if (old != null && old != s) old.close();
    }

    void sessionClosed(XmppSession s) {
        synchronized (sessions) {
            sessions.remove(s);
        }
        Contact c = s.contact;
        if (c != null) {
            synchronized (c) {
                if (c.session == s) c.session = null;
            }
        }
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- console

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getBaseUrl());
        System.out.println("XMPP on 127.0.0.1:" + server.getXmppPort() + "; type \"<contactId> <text>\" to answer as the agent");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            int space = line.indexOf(' ');
            Contact c = space > 0 ? server.contacts.get(line.substring(0, space)) : null;
            if (c == null) {
                System.out.println("usage: <contactId> <text> (known contacts: " + server.contacts.keySet() + ")");
            } else {
                boolean delivered = server.agentSays(c, line.substring(space + 1).trim());
                System.out.println(delivered ? "sent" : "kept until " + c.id + " is online");
            }
        }
        server.stop();
    }

    // ---------------------------------------------------------------- XMPP

    /** One client connection: stream, SASL PLAIN, bind, then stanzas. */
    static final class XmppSession implements Runnable {
        final ChatServer server;
        final Socket socket;
        final XmlScanner in;
        final Writer out;
        Contact contact;
        String fullJid;
        volatile boolean available;

        XmppSession(ChatServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            this.in = new XmlScanner(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized boolean write(String xml) {
            try {
                out.write(xml);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                for (XmlNode n; (n = in.next()) != XmlScanner.STREAM_END; ) {
                    if (n.name.equals("stream:stream")) {
                        openStream();
                    } else if (n.name.equals("auth")) {
                        auth(n);
                    } else if (contact == null) {
                        write("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
                        break;
                    } else if (n.name.equals("iq")) {
                        iq(n);
                    } else if (n.name.equals("presence")) {
                        presence(n);
                    } else if (n.name.equals("message")) {
                        server.recordMessage(contact, n);
                    }
                }
                write("</stream:stream>");
            } catch (IOException | RuntimeException e) {
                // connection closed or unreadable
            } finally {
                available = false;
                close();
                server.sessionClosed(this);
            }
        }

        private void openStream() {
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='" + server.nextId() + "' from='" + DOMAIN + "' version='1.0' xml:lang='en'><stream:features>"
                    + (contact == null
                    ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>")
                    + "</stream:features>");
        }

        private void auth(XmlNode n) {
            String[] parts = {};
            if ("PLAIN".equals(n.attrs.get("mechanism"))) {
                try {
                    parts = new String(Base64.getDecoder().decode(n.text.toString().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
                } catch (IllegalArgumentException e) {
                    // not base64: refused below
                }
            }
            Contact c = parts.length == 3 ? server.authenticate(parts[1], parts[2]) : null;
            if (c == null) {
                write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            } else {
                contact = c;
                write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            }
        }

        private void iq(XmlNode n) {
            String type = n.attrs.get("type");
            if (!"get".equals(type) && !"set".equals(type)) return;
            String id = esc(n.attrs.get("id"));
            XmlNode bind = n.child("bind");
            if (bind != null && "set".equals(type)) {
                String resource = bind.childText("resource");
                if (resource == null || resource.trim().isEmpty()) resource = "r" + server.nextId();
                fullJid = contact.id + "@" + DOMAIN + "/" + resource.trim();
                server.bind(contact, this);
                write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                        + esc(fullJid) + "</jid></bind></iq>");
                return;
            }
            XmlNode event = n.child("event");
            if (event != null && "set".equals(type) && "attachment".equals(event.attrs.get("type"))
                    && JALVEREX_NS.equals(event.attrs.get("xmlns")) && event.childText("json") != null) {
                server.recordAttachment(contact, event);
            }
            // a get of a query (roster, disco) is answered with an empty query: Smack casts the result to it
            String to = n.attrs.get("to");
            XmlNode query = "get".equals(type) ? n.child("query") : null;
            write("<iq type='result' id='" + id + "'" + (to != null ? " from='" + esc(to) + "'" : "")
                    + (fullJid != null ? " to='" + esc(fullJid) + "'" : "")
                    + (query != null ? "><query xmlns='" + esc(query.attrs.get("xmlns")) + "'/></iq>" : "/>"));
        }

        private void presence(XmlNode n) {
            String type = n.attrs.get("type");
            if (n.attrs.get("to") != null || fullJid == null) return;
            if (type == null && !available) {
                available = true;
                server.userAvailable(contact, this);
            } else if ("unavailable".equals(type)) {
                available = false;
            }
        }
    }

    /** A parsed element: qualified name as written, attributes, children and text. */
    static final class XmlNode {
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<XmlNode> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        XmlNode(String name) {
            this.name = name;
        }

        XmlNode child(String localName) {
            for (XmlNode k : kids) {
                if (k.name.equals(localName) || k.name.endsWith(":" + localName)) return k;
            }
            return null;
        }

        String childText(String localName) {
            XmlNode k = child(localName);
            return k == null ? null : k.text.toString();
        }
    }

    /**
     * Minimal pull scanner for an XMPP stream: returns each stream header, each top-level element as soon
     * as its end tag is read (never reading past it), or STREAM_END. Skips declarations and comments.
     */
    static final class XmlScanner {
        static final XmlNode STREAM_END = new XmlNode("/stream:stream");
        private final Reader in;
        private int peeked = -1;

        XmlScanner(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            int c = peeked >= 0 ? peeked : in.read();
            peeked = -1;
            if (c < 0) throw new EOFException();
            return c;
        }

        XmlNode next() throws IOException {
            Deque<XmlNode> stack = new ArrayDeque<>();
            while (true) {
                int c = read();
                if (c != '<') {
                    StringBuilder sb = new StringBuilder();
                    for (; c != '<'; c = read()) sb.append((char) c);
                    peeked = c;
                    if (!stack.isEmpty()) stack.peek().text.append(unescape(sb.toString()));
                    continue;
                }
                c = read();
                if (c == '?' || c == '!') {
                    String end = c == '?' ? "?>" : ">";
                    StringBuilder skipped = new StringBuilder();
                    while (!(skipped.length() > 1 && skipped.toString().endsWith(end)
                            && (!skipped.toString().startsWith("--") || skipped.toString().endsWith("-->")))) {
                        skipped.append((char) read());
                    }
                    continue;
                }
                StringBuilder name = new StringBuilder();
                if (c == '/') {
                    while ((c = read()) != '>') name.append((char) c);
                    if (name.toString().trim().equals("stream:stream")) return STREAM_END;
                    XmlNode done = stack.pop();
                    if (stack.isEmpty()) return done;
                    continue;
                }
                for (; c != '>' && c != '/' && !Character.isWhitespace(c); c = read()) name.append((char) c);
                XmlNode node = new XmlNode(name.toString());
                boolean empty = false;
                while (true) {
                    while (Character.isWhitespace(c)) c = read();
                    if (c == '>') break;
                    if (c == '/') {
                        empty = true;
                        c = read();
                        continue;
                    }
                    StringBuilder key = new StringBuilder();
                    for (; c != '=' && !Character.isWhitespace(c); c = read()) key.append((char) c);
                    while (c != '\'' && c != '"') c = read();
                    int quote = c;
                    StringBuilder value = new StringBuilder();
                    while ((c = read()) != quote) value.append((char) c);
                    node.attrs.put(key.toString(), unescape(value.toString()));
                    c = read();
                }
                if (node.name.equals("stream:stream")) return node;
                if (!stack.isEmpty()) stack.peek().kids.add(node);
                if (!empty) {
                    stack.push(node);
                } else if (stack.isEmpty()) {
                    return node;
                }
            }
        }

        private static String unescape(String s) {
            if (s.indexOf('&') < 0) return s;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
                if (semi < 0) {
                    sb.append(s.charAt(i));
                    continue;
                }
                String ent = s.substring(i + 1, semi);
                switch (ent) {
                    case "lt": sb.append('<'); break;
                    case "gt": sb.append('>'); break;
                    case "amp": sb.append('&'); break;
                    case "quot": sb.append('"'); break;
                    case "apos": sb.append('\''); break;
                    default:
                        sb.appendCodePoint(ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1)));
                }
                i = semi;
            }
            return sb.toString();
        }
    }
}
