/*
 * Stand-in for the mail service's REST API ("mail-api"), written for this project. It serves every
 * endpoint the app calls from in-memory mailboxes, folders, mails, drafts and attachments loaded
 * from mailserver.json; every answer is computed from that state.
 */
package mailserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class MailServer {

    static final String DEFAULT_DATA = "stubs/mailserver/mailserver.json";
    static final String TOKEN_HEADER = "X-MWEB-XSRF-TOKEN";
    static final String SESSION_COOKIE = "MWEBSESSION";
    static final String JSON = "application/json; charset=utf-8";
    static final String INBOX = "INBOX", SENT = "INBOX%252FSpedite", OUTBOX = "INBOX%252FOutbox",
            DRAFT = "INBOX%252FDraft", SPAM = "INBOX%252FPosta%2BIndesiderata", TRASH = "INBOX%252FTrash";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of("Europe/Rome"));

    private final HttpServer http;
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private int nextId = 9000;
    /** While set (by a test), every call is answered 503 with the error body, as a server out of service. */
    public volatile boolean unavailable;

    /** One mailbox: its account data, folders (by id, in display order) and mails (by msgId). */
    static final class Box {
        String id, password;
        JsonObject user, info;
        boolean pec;
        JsonArray sms;
        final Map<String, JsonObject> folders = new LinkedHashMap<>();
        final Map<String, JsonObject> mails = new LinkedHashMap<>();
        final List<JsonObject> push = new ArrayList<>();
    }

    /** An error answer: HTTP status plus the {code, message} body the app reads. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A successful answer: JSON or raw bytes with their content type. */
    static final class Reply {
        final int status;
        final byte[] bytes;
        final String type;

        Reply(int status, byte[] bytes, String type) {
            this.status = status;
            this.bytes = bytes;
            this.type = type;
        }

        static Reply json(JsonElement e) {
            return new Reply(200, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), JSON);
        }
    }

    private MailServer(int port) throws IOException {
        load(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DEFAULT_DATA)), StandardCharsets.UTF_8)).getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mail-api/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static MailServer start() throws IOException {
        return new MailServer(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new MailServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mail-api/";
    }

    // ---- accessors for tests ----

    /** A copy of the stored mail (with its "folder" and flags), or null. */
    public synchronized JsonObject mail(String mailboxId, String msgId) {
        JsonObject m = boxes.get(mailboxId).mails.get(msgId);
        return m == null ? null : m.deepCopy();
    }

    /** Copies of the mails now in the Sent folder. */
    public synchronized List<JsonObject> sentMails(String mailboxId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : inFolder(boxes.get(mailboxId), SENT)) out.add(m.deepCopy());
        return out;
    }

    /** Copies of the push filters registered for the mailbox. */
    public synchronized List<JsonObject> pushRegistrations(String mailboxId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : boxes.get(mailboxId).push) out.add(p.deepCopy());
        return out;
    }

    /** The paths of the mailbox's folders, in display order. */
    public synchronized List<String> folderPaths(String mailboxId) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : boxes.get(mailboxId).folders.values()) out.add(str(f, "path"));
        return out;
    }

    // ---- data file ----

    private void load(JsonObject root) {
        for (JsonElement e : root.getAsJsonArray("mailboxes")) {
            JsonObject o = e.getAsJsonObject();
            Box b = new Box();
            b.id = str(o, "id");
            b.password = str(o, "password");
            b.user = o.getAsJsonObject("user");
            b.info = o.getAsJsonObject("mailboxInfo");
            b.pec = o.get("pec").getAsBoolean();
            b.sms = o.getAsJsonArray("sms");
            for (JsonElement f : o.getAsJsonArray("folders")) {
                JsonObject fo = f.getAsJsonObject();
                addFolder(b, str(fo, "path"), str(fo, "displayName"), str(fo, "role"));
            }
            for (JsonElement m : o.getAsJsonArray("mails")) {
                JsonObject mo = m.getAsJsonObject();
                mo.addProperty("folder", folderId(str(mo, "folder")));
                b.mails.put(str(mo, "id"), mo);
            }
            boxes.put(b.id, b);
        }
    }

    /** Folder ids are the path URL-encoded twice: "INBOX/Posta Indesiderata" gives "INBOX%252FPosta%2BIndesiderata". */
    static String folderId(String path) {
        try {
            return URLEncoder.encode(URLEncoder.encode(path, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject addFolder(Box b, String path, String displayName, String role) {
        JsonObject f = new JsonObject();
        f.addProperty("id", folderId(path));
        f.addProperty("path", path);
        f.addProperty("displayName", displayName != null ? displayName : path.substring(path.lastIndexOf('/') + 1));
        if (role != null) f.addProperty("role", role);
        b.folders.put(folderId(path), f);
        return f;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String token = null;
        try {
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            String raw = ex.getRequestURI().getRawPath().substring("/mail-api/".length());
            List<String> seg = new ArrayList<>(Arrays.asList(raw.split("/", -1)));
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (unavailable) throw new Fail(503, "E_SERVICE_UNAVAILABLE", "Service unavailable");
            synchronized (this) {
                if (seg.size() == 1 && seg.get(0).equals("auth") && ex.getRequestMethod().equals("POST")) {
                    reply = auth(ex, parse(body).getAsJsonObject());
                } else {
                    token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
                    Box box = authenticate(ex, token);
                    reply = route(box, ex.getRequestMethod(), seg, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
                }
            }
        } catch (Fail f) {
            JsonObject err = new JsonObject();
            err.addProperty("code", f.code);
            err.addProperty("message", f.getMessage());
            reply = new Reply(f.status, Reply.json(err).bytes, JSON);
            if (f.status == 403) token = null;
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", "E_BAD_REQUEST");
            err.addProperty("message", String.valueOf(e));
            reply = new Reply(400, Reply.json(err).bytes, JSON);
        }
        if (token != null) ex.getResponseHeaders().set(TOKEN_HEADER, token);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Box authenticate(HttpExchange ex, String token) {
        String session = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) session = kv[1];
            }
        }
        // Nothing in this class ever removes an entry from tokens or sessions, so an issued pair
        // never expires. E_SESSION_EXPIRED comes only from a missing cookie or one this instance
        // did not issue, for example after a restart. Any issued session is accepted together with
        // any issued token, because the two are not linked to each other.
        if (session == null || !sessions.contains(session)) {
            throw new Fail(403, "E_SESSION_EXPIRED", "Missing or expired session");
        }
        if (token == null || !tokens.containsKey(token)) {
            throw new Fail(403, "E_SESSION_INVALID_TOKEN", "Missing or invalid " + TOKEN_HEADER);
        }
        return boxes.get(tokens.get(token));
    }

    private Reply auth(HttpExchange ex, JsonObject req) {
        Box b = boxes.get(str(req, "userid"));
        if (b == null || !b.password.equals(str(req, "password"))) {
            throw new Fail(401, "E_SESSION_WRONG_CREDENTIALS", "Wrong user id or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String session = UUID.randomUUID().toString();
        tokens.put(token, b.id);
        sessions.add(session);
        ex.getResponseHeaders().set(TOKEN_HEADER, token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
        return Reply.json(sessionJson(b));
    }

    private static JsonObject sessionJson(Box b) {
        JsonObject o = new JsonObject();
        o.add("user", b.user.deepCopy());
        o.addProperty("X_USERID", "X-" + b.id);
        JsonArray modules = new JsonArray();
        // The module list is fixed: it always holds an enabled MAILBOX plus either PEC or MAIL,
        // chosen only by the box's pec flag. No other module is ever reported.
        for (String type : new String[]{"MAILBOX", b.pec ? "PEC" : "MAIL"}) {
            JsonObject m = new JsonObject();
            m.addProperty("type", type);
            m.addProperty("enabled", true);
            modules.add(m);
        }
        o.add("modules", modules);
        return o;
    }

    private Reply route(Box me, String method, List<String> seg, Map<String, String> q, byte[] body, String contentType) {
        String s0 = seg.get(0);
        int n = seg.size();
        if (s0.equals("session") && n == 1) return Reply.json(sessionJson(me));
        if ((s0.equals("einvoice") || s0.equals("eorder")) && n == 6 && seg.get(2).equals("f") && seg.get(4).equals("m")) {
            return businessDocument(me, s0.equals("einvoice"), decode(seg.get(1)), seg.get(3), decode(seg.get(5)), q.get("xslt"));
        }
        if (!s0.equals("mail")) throw notFound();
        if (n == 1 && method.equals("DELETE")) return deleteMails(me, parse(body).getAsJsonArray());
        if (n == 1 && method.equals("PUT")) return markMails(me, parse(body).getAsJsonObject());
        if (n == 3 && seg.get(1).equals("f") && seg.get(2).equals("status")) return folderStatus(me, parse(body).getAsJsonArray());
        if (n == 3 && seg.get(1).equals("m") && seg.get(2).equals("preview")) return preview(me, parse(body).getAsJsonArray());
        if (n == 3 && seg.get(1).equals("m") && seg.get(2).equals("spam")) return spam(me, parse(body).getAsJsonObject());
        if (n == 2 && seg.get(1).equals("search")) return search(me, parse(body).getAsJsonObject(), q);
        Box b = box(me, decode(seg.get(1)));
        if (n == 2 && method.equals("GET")) return Reply.json(mailboxInfo(b));
        if (n < 3) throw notFound();
        String s2 = seg.get(2);
        if (n == 3 && s2.equals("f") && method.equals("GET")) return Reply.json(folderList(b));
        if (n == 3 && s2.equals("draft") && method.equals("POST")) return createDraft(b, parse(body).getAsJsonObject());
        if (s2.equals("filters")) return filters(b, method, seg, body);
        if (n == 4 && s2.equals("settings") && seg.get(3).startsWith("sms")) {
            if (method.equals("GET")) return Reply.json(b.sms.deepCopy());
            if (method.equals("PUT") && decode(seg.get(3)).equals("sms;action=deactivate")) {
                b.sms = new JsonArray();
                return Reply.json(new JsonObject());
            }
        }
        if (!s2.equals("f") || n < 4) throw notFound();
        String folder = folder(b, seg.get(3));
        if (n == 4) {
            if (method.equals("POST")) return createFolder(b, folder, str(parse(body).getAsJsonObject(), "name"));
            if (method.equals("PUT")) return renameFolder(b, folder, str(parse(body).getAsJsonObject(), "name"));
            if (method.equals("DELETE")) return deleteFolder(b, folder);
        }
        if (n == 5 && seg.get(4).equals("move") && method.equals("POST")) return move(b, folder, parse(body).getAsJsonObject());
        if (n == 5 && seg.get(4).equals("m") && method.equals("GET")) return mailList(b, folder, q);
        if (n == 5 && seg.get(4).equals("m") && method.equals("DELETE")) {
            for (JsonObject m : inFolder(b, folder)) b.mails.remove(str(m, "id"));
            return Reply.json(new JsonObject());
        }
        if (n < 6 || !seg.get(4).equals("m")) throw notFound();
        List<String> t = new ArrayList<>();
        for (String s : seg.subList(5, n)) t.addAll(Arrays.asList(decode(s).split("/", -1)));
        return mailRoute(b, folder, method, t, q, body, contentType);
    }

    /** Everything under mail/{mb}/f/{folder}/m/: tokens are the decoded path pieces after "m". */
    private Reply mailRoute(Box b, String folder, String method, List<String> t, Map<String, String> q, byte[] body, String contentType) {
        String last = t.get(t.size() - 1);
        int n = t.size();
        if (method.equals("GET") && last.endsWith(".eml")) {
            t.set(n - 1, last.substring(0, last.length() - 4));
            JsonObject msg = walk(b, folder, t);
            if (msg == null || n > 1 && msg.has("mimetype") && !msg.has("message")) throw messageNotFound();
            if (msg.has("message")) msg = msg.getAsJsonObject("message");
            return Reply.json(messageJson(b, folder, String.join("/", t), msg, true));
        }
        if (method.equals("POST") && n == 2 && last.equals("print")) {
            return pdfReply(printText(mail(b, folder, t.get(0))));
        }
        if (method.equals("POST") && n == 2 && last.equals("draft")) return draftFromMail(b, mail(b, folder, t.get(0)), q.get("type"));
        if (method.equals("GET") && n == 2 && last.equals("edit")) {
            JsonObject d = b.mails.get(t.get(0));
            if (d == null || !DRAFT.equals(str(d, "folder"))) throw draftNotFound();
            return Reply.json(draftJson(b, d, true));
        }
        if (method.equals("POST") && n == 2 && last.equals("send")) return send(b, draft(b, t.get(0)));
        if (method.equals("POST") && n == 2 && last.equals("a")) return upload(b, draft(b, t.get(0)), body, contentType);
        if (method.equals("PUT") && n == 1) return updateDraft(b, draft(b, t.get(0)), parse(body).getAsJsonObject(), "true".equals(q.get("returnContent")));
        if (method.equals("DELETE") && n == 3 && t.get(1).equals("a")) return removeAttachment(b, draft(b, t.get(0)), t.get(2));
        if (method.equals("GET") && n >= 3) {
            JsonObject att = walk(b, folder, t);
            if (att == null || !att.has("mimetype")) throw new Fail(404, "E_ATTACHMENT_NOT_FOUND", "No such attachment");
            return new Reply(200, attachmentBytes(att), "application/octet-stream");
        }
        throw notFound();
    }

    /** Follows "{id}[/envelope][/a/{att}]..." down to a message or an attachment. */
    private static JsonObject walk(Box b, String folder, List<String> t) {
        JsonObject cur = b.mails.get(t.get(0));
        if (cur == null || !folder.equals(str(cur, "folder"))) return null;
        for (int i = 1; i < t.size() && cur != null; i++) {
            if (cur.has("message")) cur = cur.getAsJsonObject("message");
            if (t.get(i).equals("envelope")) {
                cur = cur.has("envelope") ? cur.getAsJsonObject("envelope") : null;
            } else if (t.get(i).equals("a") && i + 1 < t.size()) {
                cur = attachment(cur, t.get(++i));
            } else {
                return null;
            }
        }
        return cur;
    }

    private static JsonObject attachment(JsonObject msg, String id) {
        if (msg.has("attachments")) {
            for (JsonElement a : msg.getAsJsonArray("attachments")) {
                if (id.equals(str(a.getAsJsonObject(), "id"))) return a.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- JSON views ----

    /** The Message JSON the app reads; with full, the body and attachment list too. */
    private JsonObject messageJson(Box b, String folder, String msgId, JsonObject m, boolean full) {
        JsonObject out = new JsonObject();
        JsonObject ident = identifier(b, folder, msgId);
        boolean business = false;
        if (m.has("ident")) {
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("ident").entrySet()) {
                // the SdI / NSO ids mark the business document's answer (the app then files its body as the invoice / order)
                if (e.getKey().equals("sdiId") || e.getKey().equals("nsoId")) business = true;
                else ident.add(e.getKey(), e.getValue());
            }
        }
        out.add("messageIdentifier", ident);
        for (Map.Entry<String, JsonElement> e : m.entrySet()) {
            switch (e.getKey()) {
                case "id": case "folder": case "ident": case "attachments": case "envelope": case "message":
                    break;
                case "body":
                    if (full || business) out.add("body", e.getValue());
                    break;
                default:
                    out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonArray atts = m.has("attachments") ? m.getAsJsonArray("attachments") : new JsonArray();
        out.addProperty("hasAttachments", atts.size() > 0);
        out.addProperty("isTrash", TRASH.equals(folder));
        out.addProperty("isSpam", SPAM.equals(folder));
        if (full) {
            JsonArray list = new JsonArray();
            for (JsonElement a : atts) list.add(attachmentJson(a.getAsJsonObject()));
            out.add("attachments", list);
        }
        return out;
    }

    private static JsonObject identifier(Box b, String folder, String msgId) {
        JsonObject ident = new JsonObject();
        ident.addProperty("mailboxId", b.id);
        ident.addProperty("folderId", folder);
        ident.addProperty("msgId", msgId);
        return ident;
    }

    private static JsonObject attachmentJson(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(a, "id"));
        o.addProperty("filename", str(a, "filename"));
        o.addProperty("size", attachmentBytes(a).length);
        o.addProperty("mimetype", str(a, "mimetype"));
        o.addProperty("isMessage", a.has("message"));
        return o;
    }

    private JsonObject draftJson(Box b, JsonObject d, boolean full) {
        JsonObject out = full ? messageJson(b, DRAFT, str(d, "id"), d, true) : new JsonObject();
        if (!full) out.add("messageIdentifier", identifier(b, DRAFT, str(d, "id")));
        out.getAsJsonObject("messageIdentifier").addProperty("virtualId", "v" + str(d, "id"));
        return out;
    }

    private JsonObject mailboxInfo(Box b) {
        JsonObject o = b.info.deepCopy();
        o.getAsJsonObject("info").addProperty("mailboxId", b.id);
        JsonObject folders = new JsonObject();
        folders.addProperty("foldersCount", b.folders.size());
        JsonArray reserved = new JsonArray();
        for (JsonObject f : b.folders.values()) {
            if (f.has("role")) {
                JsonObject r = new JsonObject();
                r.addProperty("path", str(f, "path"));
                reserved.add(r);
            }
        }
        folders.add("reservedFolders", reserved);
        o.add("folders", folders);
        long usage = 0;
        // Quota usage here is the summed length of the stored JSON records, not a size of real
        // messages. It therefore changes with any edit to a record, for example when a flag is
        // set.
        for (JsonObject m : b.mails.values()) usage += GSON.toJson(m).length();
        o.getAsJsonObject("quota").addProperty("usage", usage);
        return o;
    }

    private static JsonArray folderList(Box b) {
        JsonArray out = new JsonArray();
        for (String id : b.folders.keySet()) out.add(folderJson(b, id));
        return out;
    }

    private static JsonObject folderJson(Box b, String id) {
        JsonObject f = b.folders.get(id), o = f.deepCopy();
        o.addProperty("realPath", str(f, "path"));
        o.addProperty("displayOrder", new ArrayList<>(b.folders.keySet()).indexOf(id));
        boolean children = false;
        for (JsonObject c : b.folders.values()) children |= str(c, "path").startsWith(str(f, "path") + "/");
        o.addProperty("hasChildren", children);
        return o;
    }

    // ---- lookups ----

    private Box box(Box me, String mailboxId) {
        if (!me.id.equals(mailboxId)) {
            throw new Fail(403, boxes.containsKey(mailboxId) ? "E_SESSION_INVALID_TOKEN" : "E_NO_PROFILE", "Token not valid for mailbox " + mailboxId);
        }
        return me;
    }

    /** Resolves a folder path segment, sent raw (encoded=true) or encoded once more. */
    private static String folder(Box b, String rawSegment) {
        String id = b.folders.containsKey(rawSegment) ? rawSegment : decode(rawSegment);
        if (!b.folders.containsKey(id)) throw new Fail(404, "E_FOLDER_NOT_FOUND", "No such folder: " + id);
        return id;
    }

    private static JsonObject mail(Box b, String folder, String msgId) {
        JsonObject m = b.mails.get(msgId);
        if (m == null || !folder.equals(str(m, "folder"))) throw messageNotFound();
        return m;
    }

    private static JsonObject draft(Box b, String virtualId) {
        JsonObject d = virtualId.startsWith("v") ? b.mails.get(virtualId.substring(1)) : null;
        if (d == null || !DRAFT.equals(str(d, "folder"))) throw draftNotFound();
        return d;
    }

    private static List<JsonObject> inFolder(Box b, String folder) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : b.mails.values()) if (folder.equals(str(m, "folder"))) out.add(m);
        return out;
    }

    /** The mails named in a messagesSet that belong to this session's mailbox; the others go to missing. */
    private List<JsonObject> messagesSet(Box me, JsonArray set, JsonArray missing) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : set) {
            JsonObject id = e.getAsJsonObject();
            JsonObject m = me.id.equals(str(id, "mailboxId")) ? me.mails.get(str(id, "msgId")) : null;
            if (m != null && folderMatches(str(m, "folder"), str(id, "folderId"))) out.add(m);
            else missing.add(id);
        }
        return out;
    }

    private static boolean folderMatches(String folder, String asked) {
        return asked != null && (folder.equals(asked) || folder.equals(decode(asked)));
    }

    // ---- folders ----

    private Reply folderStatus(Box me, JsonArray req) {
        JsonArray out = new JsonArray();
        long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
        for (JsonElement e : req) {
            JsonObject r = e.getAsJsonObject();
            String f = str(r, "folderId");
            if (!me.id.equals(str(r, "mailboxId")) || f == null) continue;
            if (!me.folders.containsKey(f)) f = decode(f);
            if (!me.folders.containsKey(f)) continue;
            int unseen = 0, recent = 0;
            List<JsonObject> mails = inFolder(me, f);
            for (JsonObject m : mails) {
                if (!bool(m, "seen")) unseen++;
                if (!bool(m, "seen") && date(m) > dayAgo) recent++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("mailboxId", me.id);
            o.addProperty("folderId", f);
            o.addProperty("unseenCount", unseen);
            o.addProperty("messagesCount", mails.size());
            o.addProperty("recentCount", recent);
            out.add(o);
        }
        return Reply.json(out);
    }

    private Reply createFolder(Box b, String parent, String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/")) throw new Fail(400, "E_FOLDER_PARAM_NAME_NOT_VALID", "Invalid folder name");
        String path = str(b.folders.get(parent), "path") + "/" + name.trim();
        if (b.folders.containsKey(folderId(path))) throw new Fail(409, "E_FOLDER_ALREADY_EXISTS", "Folder exists: " + path);
        return Reply.json(folderJson(b, str(addFolder(b, path, null, null), "id")));
    }

    private Reply renameFolder(Box b, String id, String name) {
        JsonObject f = b.folders.get(id);
        if (f.has("role")) throw new Fail(400, "E_FOLDER_RESERVED", "System folders cannot be renamed");
        if (name == null || name.trim().isEmpty() || name.contains("/")) throw new Fail(400, "E_FOLDER_PARAM_NAME_NOT_VALID", "Invalid folder name");
        String oldPath = str(f, "path");
        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + name.trim();
        if (b.folders.containsKey(folderId(newPath))) throw new Fail(409, "E_FOLDER_ALREADY_EXISTS", "Folder exists: " + newPath);
        Map<String, String> renamed = new HashMap<>();
        List<JsonObject> all = new ArrayList<>(b.folders.values());
        b.folders.clear();
        for (JsonObject o : all) {
            String p = str(o, "path");
            if (p.equals(oldPath) || p.startsWith(oldPath + "/")) {
                String np = newPath + p.substring(oldPath.length());
                renamed.put(str(o, "id"), folderId(np));
                o.addProperty("id", folderId(np));
                o.addProperty("path", np);
                o.addProperty("displayName", np.substring(np.lastIndexOf('/') + 1));
            }
            b.folders.put(str(o, "id"), o);
        }
        for (JsonObject m : b.mails.values()) {
            if (renamed.containsKey(str(m, "folder"))) m.addProperty("folder", renamed.get(str(m, "folder")));
        }
        return Reply.json(folderJson(b, folderId(newPath)));
    }

    private Reply deleteFolder(Box b, String id) {
        if (b.folders.get(id).has("role")) throw new Fail(400, "E_FOLDER_RESERVED", "System folders cannot be deleted");
        String path = str(b.folders.get(id), "path");
        b.folders.values().removeIf(f -> str(f, "path").equals(path) || str(f, "path").startsWith(path + "/"));
        b.mails.values().removeIf(m -> !b.folders.containsKey(str(m, "folder")));
        return Reply.json(new JsonObject());
    }

    // ---- lists and search ----

    private Reply mailList(Box b, String folder, Map<String, String> q) {
        List<JsonObject> all = inFolder(b, folder);
        int unseen = 0;
        for (JsonObject m : all) if (!bool(m, "seen")) unseen++;
        List<JsonObject> hits = filterAndSort(all, q);
        JsonObject out = page(b, hits, q);
        out.addProperty("unseenCount", unseen);
        return Reply.json(out);
    }

    private Reply search(Box me, JsonObject req, Map<String, String> q) {
        Set<String> scope = new HashSet<>();
        for (JsonElement e : req.getAsJsonArray("searchSet")) {
            JsonObject s = e.getAsJsonObject();
            if (me.id.equals(str(s, "mailboxId"))) {
                scope.add(str(s, "folderId"));
                scope.add(decode(str(s, "folderId")));
            }
        }
        boolean and = "AND".equalsIgnoreCase(str(req, "operator"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : me.mails.values()) {
            if (!scope.contains(str(m, "folder"))) continue;
            boolean any = false, every = true;
            for (String field : new String[]{"text", "subject", "from", "to"}) {
                String needle = str(req, field);
                if (needle == null || needle.isEmpty()) continue;
                boolean hit = searchable(m, field).toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
                any |= hit;
                every &= hit;
            }
            if (and ? every : any) found.add(m);
        }
        return Reply.json(page(me, filterAndSort(found, q), q));
    }

    private static String searchable(JsonObject m, String field) {
        switch (field) {
            case "subject": return String.valueOf(str(m, "subject"));
            case "from": return m.has("from") ? GSON.toJson(m.get("from")) : "";
            case "to": return (m.has("to") ? GSON.toJson(m.get("to")) : "") + (m.has("cc") ? GSON.toJson(m.get("cc")) : "");
            default: return str(m, "subject") + " " + plain(str(m, "body"));
        }
    }

    private static List<JsonObject> filterAndSort(List<JsonObject> mails, Map<String, String> q) {
        String filter = q.getOrDefault("filterBy", "all");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : mails) {
            String sub = String.valueOf(str(m, "pecSubType"));
            boolean receipt = "RICEVUTA".equals(str(m, "pecType"));
            boolean keep;
            switch (filter) {
                case "pec": keep = sub.equals("BUSTA_DI_TRASPORTO"); break;
                case "not_pec": keep = !sub.equals("BUSTA_DI_TRASPORTO"); break;
                case "all_rec": keep = receipt; break;
                case "not_rec": keep = !receipt; break;
                case "rec_acc": keep = sub.equals("RICEVUTA_DI_ACCETTAZIONE") || sub.equals("RICEVUTA_DI_PRESA_IN_CARICO"); break;
                case "rec_del": keep = sub.equals("RICEVUTA_DI_AVVENUTA_CONSEGNA"); break;
                default: keep = true;
            }
            if (keep) out.add(m);
        }
        String order = q.getOrDefault("orderBy", "date");
        Comparator<JsonObject> byDate = Comparator.comparingLong(MailServer::date).reversed();
        if (order.equals("subject") || order.equals("from") || order.equals("to")) {
            out.sort(Comparator.comparing((JsonObject m) -> searchable(m, order).toLowerCase(Locale.ROOT)).thenComparing(byDate));
        } else {
            out.sort(byDate);
        }
        return out;
    }

    /** first is the index of the first mail, last the index after the final one. */
    private JsonObject page(Box b, List<JsonObject> mails, Map<String, String> q) {
        int first = Math.max(0, Integer.parseInt(q.getOrDefault("first", "0")));
        int last = Math.min(mails.size(), Integer.parseInt(q.getOrDefault("last", String.valueOf(mails.size()))));
        JsonArray msgs = new JsonArray();
        for (int i = first; i < last; i++) msgs.add(messageJson(b, str(mails.get(i), "folder"), str(mails.get(i), "id"), mails.get(i), false));
        JsonObject out = new JsonObject();
        out.add("msgs", msgs);
        out.addProperty("messagesCount", mails.size());
        return out;
    }

    private Reply preview(Box me, JsonArray req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : req) {
            JsonObject id = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("messageIdentifier", id.deepCopy());
            JsonArray missing = new JsonArray();
            List<JsonObject> found = messagesSet(me, single(id), missing);
            if (found.isEmpty()) {
                JsonObject err = new JsonObject();
                err.addProperty("code", "E_MESSAGE_NOT_FOUND");
                err.addProperty("message", "No such message");
                item.add("error", err);
            } else {
                String text = plain(str(found.get(0), "body")).trim().replaceAll("\\s+", " ");
                item.addProperty("preview", text.length() > 200 ? text.substring(0, 200) : text);
                item.addProperty("isTruncated", text.length() > 200);
            }
            out.add(item);
        }
        return Reply.json(out);
    }

    // ---- mail actions ----

    private Reply deleteMails(Box me, JsonArray req) {
        JsonArray missing = new JsonArray();
        for (JsonObject m : messagesSet(me, req, missing)) {
            if (TRASH.equals(str(m, "folder"))) me.mails.remove(str(m, "id"));
            else m.addProperty("folder", TRASH);
        }
        return actionResult(missing);
    }

    private Reply markMails(Box me, JsonObject req) {
        JsonArray missing = new JsonArray();
        List<JsonObject> mails = messagesSet(me, req.getAsJsonArray("messagesSet"), missing);
        for (JsonElement f : req.getAsJsonArray("flags")) {
            JsonObject flag = f.getAsJsonObject();
            String key = String.valueOf(str(flag, "flag")).toLowerCase(Locale.ROOT);
            for (JsonObject m : mails) m.add(key, flag.get("value"));
        }
        return actionResult(missing);
    }

    private Reply move(Box b, String dest, JsonObject req) {
        JsonArray missing = new JsonArray();
        boolean deleteSource = !req.has("deleteSource") || req.get("deleteSource").getAsBoolean();
        for (JsonObject m : messagesSet(b, req.getAsJsonArray("messagesSet"), missing)) {
            if (!deleteSource) {
                m = m.deepCopy();
                m.addProperty("id", String.valueOf(nextId++));
                b.mails.put(str(m, "id"), m);
            }
            m.addProperty("folder", dest);
        }
        return actionResult(missing);
    }

    private Reply spam(Box me, JsonObject req) {
        JsonArray missing = new JsonArray();
        boolean toSpam = "MARK_AS_SPAM".equals(str(req, "action"));
        for (JsonObject m : messagesSet(me, req.getAsJsonArray("messagesSet"), missing)) {
            m.addProperty("folder", toSpam ? SPAM : INBOX);
        }
        return actionResult(missing);
    }

    private static Reply actionResult(JsonArray missing) {
        if (missing.size() > 0) throw new Fail(404, "E_MESSAGE_NOT_FOUND", missing.size() + " message(s) not found");
        return Reply.json(new JsonObject());
    }

    private Reply filters(Box b, String method, List<String> seg, byte[] body) {
        if (seg.size() == 3 && method.equals("POST")) {
            JsonObject f = parse(body).getAsJsonObject();
            String token = str(f.getAsJsonObject("action"), "token");
            b.push.removeIf(p -> token != null && token.equals(str(p.getAsJsonObject("action"), "token")));
            // A push filter is only stored, and at most one is kept per action token. No
            // notification is ever sent from here, so tests can check registrations only through
            // pushRegistrations.
            b.push.add(f);
            return Reply.json(f.deepCopy());
        }
        if (seg.size() == 5 && seg.get(3).equals("push") && method.equals("DELETE")) {
            String token = decode(seg.get(4));
            if (!b.push.removeIf(p -> token.equals(str(p.getAsJsonObject("action"), "token")))) {
                throw new Fail(404, "E_FILTER_NOT_FOUND", "No push filter for this token");
            }
            return Reply.json(new JsonObject());
        }
        throw notFound();
    }

    // ---- drafts ----

    private JsonObject newDraft(Box b) {
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(nextId++));
        d.addProperty("folder", DRAFT);
        d.add("from", address(str(b.user, "displayName"), b.id));
        d.add("to", new JsonArray());
        d.add("cc", new JsonArray());
        d.addProperty("subject", "");
        d.addProperty("body", "");
        d.addProperty("bodyType", "PLAIN");
        d.addProperty("date", String.valueOf(System.currentTimeMillis()));
        d.addProperty("seen", true);
        d.addProperty("isDraft", true);
        d.addProperty("isPec", b.pec);
        d.add("attachments", new JsonArray());
        b.mails.put(str(d, "id"), d);
        return d;
    }

    private Reply createDraft(Box b, JsonObject req) {
        JsonObject d = newDraft(b);
        if (req.has("bodyType")) d.add("bodyType", req.get("bodyType"));
        return Reply.json(draftJson(b, d, true));
    }

    private Reply updateDraft(Box b, JsonObject d, JsonObject req, boolean returnContent) {
        for (String key : new String[]{"subject", "body", "bodyType", "receiptType"}) {
            if (req.has(key)) d.add(key, req.get(key));
        }
        d.addProperty("isHtml", "HTML".equals(str(d, "bodyType")));
        for (String key : new String[]{"to", "cc"}) {
            if (!req.has(key)) continue;
            JsonArray list = new JsonArray();
            for (JsonElement e : req.getAsJsonArray(key)) {
                list.add(e.isJsonPrimitive() ? parseAddress(e.getAsString()) : e);
            }
            d.add(key, list);
        }
        d.addProperty("date", String.valueOf(System.currentTimeMillis()));
        return Reply.json(draftJson(b, d, returnContent));
    }

    private Reply draftFromMail(Box b, JsonObject m, String type) {
        if (!Arrays.asList("reply", "replyAll", "forward").contains(type)) throw new Fail(400, "E_DRAFT_PARAM_TYPE_NOT_VALID", "Invalid type " + type);
        JsonObject d = newDraft(b);
        String subject = str(m, "subject") == null ? "" : str(m, "subject");
        d.addProperty("subject", (type.equals("forward") ? "I: " : "R: ") + subject);
        boolean html = bool(m, "isHtml");
        d.addProperty("bodyType", html ? "HTML" : "PLAIN");
        d.addProperty("isHtml", html);
        String from = m.has("from") ? str(m.getAsJsonObject("from"), "mail") : "";
        String quote = "----- Messaggio originale -----" + (html ? "<br>" : "\n") + "Da: " + from + (html ? "<br>" : "\n")
                + "Oggetto: " + subject + (html ? "<br><br>" : "\n\n") + (str(m, "body") == null ? "" : str(m, "body"));
        d.addProperty("body", quote);
        if (!type.equals("forward")) {
            JsonArray to = new JsonArray();
            if (m.has("from")) to.add(m.get("from").deepCopy());
            if (type.equals("replyAll") && m.has("to")) {
                for (JsonElement e : m.getAsJsonArray("to")) if (!b.id.equals(str(e.getAsJsonObject(), "mail"))) to.add(e.deepCopy());
            }
            d.add("to", to);
            if (type.equals("replyAll") && m.has("cc")) d.add("cc", m.get("cc").deepCopy());
        } else if (m.has("attachments")) {
            d.add("attachments", m.get("attachments").deepCopy());
        }
        return Reply.json(draftJson(b, d, true));
    }

    private Reply upload(Box b, JsonObject d, byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        multipart(body, contentType, parts, types);
        if (!parts.containsKey("file") || !parts.containsKey("b64filename")) throw new Fail(400, "E_DRAFT_PARAM_FILE_NOT_VALID", "Expected file and b64filename parts");
        String name = new String(Base64.getMimeDecoder().decode(new String(parts.get("b64filename"), StandardCharsets.ISO_8859_1).trim()), StandardCharsets.UTF_8);
        int max = 1;
        JsonArray atts = d.getAsJsonArray("attachments");
        for (JsonElement a : atts) {
            String id = str(a.getAsJsonObject(), "id");
            if (id.matches("\\d+")) max = Math.max(max, Integer.parseInt(id) + 1);
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(max));
        a.addProperty("filename", name);
        a.addProperty("mimetype", types.getOrDefault("file", "application/octet-stream"));
        a.addProperty("b64", Base64.getEncoder().encodeToString(parts.get("file")));
        atts.add(a);
        JsonObject out = draftJson(b, d, false);
        JsonArray list = new JsonArray();
        list.add(attachmentJson(a));
        out.add("attachments", list);
        return Reply.json(out);
    }

    private Reply removeAttachment(Box b, JsonObject d, String attId) {
        if (!attId.matches("\\d+")) throw new Fail(400, "E_DRAFT_PARAM_ATTACHID_NOT_VALID", "Invalid attachment id " + attId);
        JsonObject a = attachment(d, attId);
        if (a == null) throw new Fail(404, "E_DRAFT_ATTACHMENT_NOT_FOUND", "No attachment " + attId);
        d.getAsJsonArray("attachments").remove(a);
        return Reply.json(draftJson(b, d, false));
    }

    private Reply send(Box b, JsonObject d) {
        if (d.getAsJsonArray("to").size() == 0) throw new Fail(400, "E_DRAFT_PARAM_TO_NOT_VALID", "The draft has no recipient");
        long now = System.currentTimeMillis();
        // Sending delivers nothing to the recipients. The draft is only moved to Sent and
        // restamped, and a non-PEC box gets no answer mail of any kind.
        d.addProperty("folder", SENT);
        d.addProperty("isDraft", false);
        d.addProperty("isSent", true);
        d.addProperty("date", String.valueOf(now));
        // For a PEC box this adds only an acceptance receipt, placed in INBOX at once and dated
        // one millisecond after the send. No delivery receipt (RICEVUTA_DI_AVVENUTA_CONSEGNA) is
        // ever produced, unlike PEC, so the rec_del filter matches only receipts loaded from the
        // data file.
        if (b.pec) {
            d.addProperty("pecType", "BUSTA");
            d.addProperty("pecSubType", "BUSTA_DI_TRASPORTO");
            JsonObject r = new JsonObject();
            r.addProperty("id", String.valueOf(nextId++));
            r.addProperty("folder", INBOX);
            r.add("from", address("Posta Certificata", "posta-certificata@pec.example.it"));
            r.add("to", single(address(str(b.user, "displayName"), b.id)));
            r.addProperty("subject", "ACCETTAZIONE: " + str(d, "subject"));
            r.addProperty("body", "Il messaggio \"" + str(d, "subject") + "\" e' stato accettato dal sistema.");
            r.addProperty("date", String.valueOf(now + 1));
            r.addProperty("seen", false);
            r.addProperty("isPec", true);
            r.addProperty("pecType", "RICEVUTA");
            r.addProperty("pecSubType", "RICEVUTA_DI_ACCETTAZIONE");
            b.mails.put(str(r, "id"), r);
        }
        return Reply.json(new JsonObject());
    }

    // ---- documents and bytes ----

    private Reply businessDocument(Box me, boolean invoice, String docId, String rawFolder, String file, String xslt) {
        String folder = folder(me, rawFolder);
        boolean pdf = file.endsWith(".pdf");
        if (!pdf && !file.endsWith(".eml")) throw notFound();
        JsonObject m = mail(me, folder, file.substring(0, file.length() - 4));
        JsonObject ident = m.has("ident") ? m.getAsJsonObject("ident") : new JsonObject();
        if (!docId.equals(str(ident, invoice ? "eInvoiceId" : "eOrderId"))) throw messageNotFound();
        String docNo = str(ident, invoice ? "sdiId" : "nsoId");
        String title = (invoice ? "Fattura elettronica SdI " : "Ordine NSO ") + docNo + " (" + (xslt == null ? "default" : xslt) + ")";
        if (pdf) return pdfReply(title + "\n" + plain(str(m, "body")));
        JsonObject out = messageJson(me, folder, str(m, "id"), m, true);
        out.getAsJsonObject("messageIdentifier").addProperty(invoice ? "sdiId" : "nsoId", docNo);
        out.addProperty("body", "<html><body><h1>" + title + "</h1>" + str(m, "body") + "</body></html>");
        out.addProperty("isHtml", true);
        return Reply.json(out);
    }

    private static String printText(JsonObject m) {
        return "Da: " + (m.has("from") ? str(m.getAsJsonObject("from"), "mail") : "") + "\nData: " + DATE.format(Instant.ofEpochMilli(date(m)))
                + "\nOggetto: " + str(m, "subject") + "\n\n" + plain(str(m, "body"));
    }

    private static byte[] attachmentBytes(JsonObject a) {
        if (a.has("b64")) return Base64.getDecoder().decode(str(a, "b64"));
        if (a.has("pdf")) return pdf(str(a, "pdf"), str(a, "password"));
        // An attachment that the data file gives only a size is served as that many zero bytes.
        // Its length is right, but its content is not a real file's.
        if (a.has("size")) return new byte[a.get("size").getAsInt()];
        if (a.has("message")) return printText(a.getAsJsonObject("message")).getBytes(StandardCharsets.UTF_8);
        return String.valueOf(str(a, "text")).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply pdfReply(String text) {
        return new Reply(200, pdf(text, null), "application/pdf");
    }

    /**
     * A one-page PDF showing the text (Latin-1; other characters as '?'), written with PDFBox; with
     * a password it is encrypted (AES-128) and opens only with that password.
     */
    static byte[] pdf(String text, String password) {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(14);
                content.newLineAtOffset(50, 800);
                // All lines go on one A4 page, starting at y=800 and dropping 14 points per line.
                // After roughly 57 lines the text runs below the page edge, because no second page
                // is ever started.
                for (String line : text.split("\r?\n")) {
                    content.showText(line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                    content.newLine();
                }
                content.endText();
            }
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- helpers ----

    private static void multipart(byte[] body, String contentType, Map<String, byte[]> parts, Map<String, String> types) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new Fail(400, "E_BAD_REQUEST", "Expected a multipart body");
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String name = null, type = null;
            for (String h : part.substring(0, split).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:") && h.contains("name=\"")) {
                    int s = h.indexOf("name=\"") + 6;
                    name = h.substring(s, h.indexOf('"', s));
                } else if (lower.startsWith("content-type:")) {
                    type = h.substring(13).trim();
                }
            }
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            if (name != null) {
                parts.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
                if (type != null) types.put(name, type);
            }
        }
    }

    /** An address as the app writes it: "mail", "Name <mail>" or "\"Name\"<mail>". */
    private static JsonObject parseAddress(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*\"?(.*?)\"?\\s*<([^>]*)>\\s*").matcher(text);
        return m.matches() ? address(m.group(1).isEmpty() ? m.group(2) : m.group(1), m.group(2).trim()) : address(text.trim(), text.trim());
    }

    private static JsonObject address(String displayName, String mail) {
        JsonObject a = new JsonObject();
        a.addProperty("displayName", displayName);
        a.addProperty("mail", mail);
        return a;
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static String plain(String body) {
        return body == null ? "" : body.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
    }

    private static long date(JsonObject m) {
        String d = str(m, "date");
        return d == null ? 0 : Long.parseLong(d.replaceAll("\\D", ""));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive && e.getAsBoolean();
    }

    private static JsonElement parse(byte[] body) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (e.isJsonNull()) throw new Fail(400, "E_BAD_REQUEST", "A JSON body is required");
        return e;
    }

    /** Percent-decoding once, leaving '+' as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1].replace('+', ' ')) : "");
            }
        }
        return q;
    }

    private static Fail notFound() {
        return new Fail(404, "E_NOT_FOUND", "No such resource");
    }

    private static Fail messageNotFound() {
        return new Fail(404, "E_MESSAGE_NOT_FOUND", "No such message");
    }

    private static Fail draftNotFound() {
        return new Fail(404, "E_DRAFT_NOT_FOUND", "No such draft");
    }
}
