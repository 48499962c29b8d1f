/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that speaks
 * the protocol of the request classes in com.fennovan.http (login, note list, note, note edit,
 * S3 start/info/complete/fresh URL), the Volley calls (tos, s3task), forgot password and the
 * /demo and /note/<id> pages. It keeps users, projects and notes in memory, seeded from a small
 * JSON file beside it, and answers from that state; edits and uploads change it. Nothing is
 * written back to the file. JDK only, run as a single source file:
 *
 *     java stubs/server/StubServer.java [port] [dataFile]
 *
 * Defaults: port 8088 (env PORT), data file stubs/server/data.json (env DATA_FILE), S3 endpoint
 * https://127.0.0.1:4568 (env S3_ENDPOINT, the s3rver of stubs/s3), own URL http://127.0.0.1:<port>
 * (env SERVER_URL). One line per request is logged to stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StubServer {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // S3StartRequest sends a non-padded day ("2024-03-5 09:07:01"); single letters accept both.
    static final DateTimeFormatter LOOSE_DATE = DateTimeFormatter.ofPattern("y-M-d H:m:s");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    static class Company { int id; String name; String plan; boolean disabled; }

    static class User {
        int id; String username; String password; String firstname; String lastname;
        String email; String phone; int companyId; int admin; String termsCheck; boolean disabled;
        Map<Integer, String> roles = new LinkedHashMap<>(); // project id -> roleid
        String fullName() { return firstname + " " + lastname; }
    }

    static class Project {
        int id; String name; String shortname; int companyId; String ownerid; String enforce;
        List<String> sortOrder = new ArrayList<>();
        Map<String, String> categories = new LinkedHashMap<>();
        Map<String, String> issues = new LinkedHashMap<>();
    }

    static class Comment { int id; int actorId; long created; String text; }

    static class Element {
        int id; String kind; String guid; String ext; String key; boolean inS3;
        int width; int height; int duration; long created; int actorId;
    }

    static class Note {
        long id; int projectId; int actorId; long created; long updated; int state = 1;
        int transcribed; String text = ""; Double lat; Double lon; boolean deleted;
        List<Integer> categories = new ArrayList<>();
        List<Integer> issues = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Element> elements = new ArrayList<>();
        String path() { return "notes/" + projectId + "/" + id; }
        int nextElementId() {
            int max = 1;
            for (Element e : elements) max = Math.max(max, e.id);
            return max + 1;
        }
    }

    String notesBucket;
    String logsBucket;
    String s3Endpoint;
    String baseUrl;
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Project> projects = new LinkedHashMap<>();
    final Map<Long, Note> notes = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    long nextNoteId = 1000000000L;
    int nextCommentId = 5000;
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args.length > 0 ? args[0] : env("PORT", "8088"));
        String dataFile = args.length > 1 ? args[1] : env("DATA_FILE", "stubs/server/data.json");
        StubServer stub = new StubServer();
        stub.s3Endpoint = env("S3_ENDPOINT", "https://127.0.0.1:4568");
        stub.baseUrl = env("SERVER_URL", "http://127.0.0.1:" + port);
        stub.load(Files.readString(Path.of(dataFile)));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("StubServer on " + stub.baseUrl + " data=" + dataFile + " s3=" + stub.s3Endpoint
                + " users=" + stub.users.size() + " projects=" + stub.projects.size()
                + " notes=" + stub.notes.size());
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    // ---------------------------------------------------------------- seed data

    @SuppressWarnings("unchecked")
    void load(String text) {
        long now = System.currentTimeMillis();
        Map<String, Object> root = (Map<String, Object>) new Json(text).value();
        notesBucket = (String) root.get("notesBucket");
        logsBucket = (String) root.get("logsBucket");
        for (Object o : (List<Object>) root.get("companies")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Company c = new Company();
            c.id = num(m.get("id"));
            c.name = (String) m.get("name");
            c.plan = (String) m.get("plan");
            c.disabled = Boolean.TRUE.equals(m.get("disabled"));
            companies.put(c.id, c);
        }
        for (Object o : (List<Object>) root.get("users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = num(m.get("subscriberid"));
            u.username = (String) m.get("username");
            u.password = (String) m.get("password");
            u.firstname = (String) m.get("firstname");
            u.lastname = (String) m.get("lastname");
            u.email = (String) m.get("email");
            u.phone = (String) m.get("phone");
            u.companyId = num(m.get("companyId"));
            u.admin = num(m.get("admin"));
            u.termsCheck = (String) m.get("termsCheck");
            u.disabled = Boolean.TRUE.equals(m.get("disabled"));
            for (Object p : (List<Object>) m.get("projects")) {
                Map<String, Object> pm = (Map<String, Object>) p;
                u.roles.put(num(pm.get("id")), (String) pm.get("roleid"));
            }
            users.put(u.id, u);
        }
        for (Object o : (List<Object>) root.get("projects")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Project p = new Project();
            p.id = num(m.get("projectid"));
            p.name = (String) m.get("projectname");
            p.shortname = (String) m.get("shortname");
            p.companyId = num(m.get("companyId"));
            p.ownerid = (String) m.get("ownerid");
            p.enforce = (String) m.get("enforceCategorySelection");
            for (Object s : (List<Object>) m.get("categoriesSortOrder")) p.sortOrder.add((String) s);
            ((Map<String, Object>) m.get("categories")).forEach((k, v) -> p.categories.put(k, (String) v));
            ((Map<String, Object>) m.get("issues")).forEach((k, v) -> p.issues.put(k, (String) v));
            projects.put(p.id, p);
        }
        for (Object o : (List<Object>) root.get("notes")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Note n = new Note();
            n.id = ((Number) m.get("id")).longValue();
            n.projectId = num(m.get("projectId"));
            n.actorId = num(m.get("actorId"));
            n.created = seedTime((String) m.get("created"), now);
            n.updated = n.created;
            n.state = num(m.get("state"));
            n.transcribed = num(m.get("transcribed"));
            n.text = (String) m.get("text");
            if (m.get("lat") != null) {
                n.lat = ((Number) m.get("lat")).doubleValue();
                n.lon = ((Number) m.get("lon")).doubleValue();
            }
            for (Object c : (List<Object>) m.get("categories")) n.categories.add(num(c));
            for (Object c : (List<Object>) m.get("issues")) n.issues.add(num(c));
            for (Object c : (List<Object>) m.getOrDefault("comments", List.of())) {
                Map<String, Object> cm = (Map<String, Object>) c;
                Comment cmt = new Comment();
                cmt.id = nextCommentId++;
                cmt.actorId = num(cm.get("actorId"));
                cmt.created = seedTime((String) cm.get("created"), now);
                cmt.text = (String) cm.get("text");
                n.comments.add(cmt);
            }
            for (Object e : (List<Object>) m.get("elements")) {
                Map<String, Object> em = (Map<String, Object>) e;
                Element el = new Element();
                el.id = num(em.get("id"));
                el.kind = (String) em.get("kind");
                el.guid = (String) em.get("guid");
                el.ext = (String) em.get("ext");
                el.key = n.path() + "/" + el.guid + "." + el.ext;
                el.width = num(em.getOrDefault("width", 0));
                el.height = num(em.getOrDefault("height", 0));
                el.duration = num(em.getOrDefault("duration", 0));
                el.created = n.created;
                el.actorId = n.actorId;
                n.elements.add(el);
            }
            notes.put(n.id, n);
            nextNoteId = Math.max(nextNoteId, n.id + 1);
        }
    }

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC), or "-90m" / "-5h" / "-3d" before now. */
    static long seedTime(String s, long now) {
        if (s.startsWith("-")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1));
            char unit = s.charAt(s.length() - 1);
            long ms = unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L : 86_400_000L;
            return (now - n * ms) / 1000 * 1000;
        }
        return parseDate(s, DATE);
    }

    static long parseDate(String s, DateTimeFormatter f) {
        return LocalDateTime.parse(s.trim(), f).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static String fmt(long ms) {
        return DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
    }

    static String day(long ms) {
        return DAY.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
    }

    // ---------------------------------------------------------------- dispatch

    static class Reply {
        int code = 200; String type = "application/json; charset=utf-8"; byte[] body; String note = "";
        static Reply json(Object o) {
            Reply r = new Reply();
            r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }
        static Reply html(int code, String html) {
            Reply r = new Reply();
            r.code = code;
            r.type = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            Map<String, String> form = form(ex);
            User user = tokens.containsKey(bearer(ex)) ? users.get(tokens.get(bearer(ex))) : null;
            reply = route(path, form, user);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(obj("statusid", 500, "message", "Server error: " + e));
            reply.note = "error";
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, "HEAD".equals(ex.getRequestMethod()) ? -1 : reply.body.length);
        if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(reply.body);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + path + " " + reply.code
                + (reply.note.isEmpty() ? "" : " " + reply.note));
        System.out.flush();
    }

    Reply route(String path, Map<String, String> f, User user) throws Exception {
        switch (path) {
            case "/api/login": return login(f);
            case "/api/forgotpassword": return forgotPassword(f);
            case "/demo": case "/demo/": return demoPage();
        }
        if (path.startsWith("/note/")) return notePage(path.substring(6));
        if (path.startsWith("/img/") && path.endsWith(".png")) return png(path.substring(5));
        if (!path.startsWith("/api/")) return Reply.html(404, page("Not found", "<p>Nothing here.</p>"));
        if (user == null) return unauthorized(path);
        switch (path) {
            case "/api/notelist": return noteList(f, user);
            case "/api/note": return noteDetail(f, user);
            case "/api/noteedit": return noteEdit(f, user);
            case "/api/s3start": return s3Start(f, user);
            case "/api/s3info": return s3Info(f, user);
            case "/api/s3complete": return s3Complete(f, user);
            case "/api/s3fresh": return s3Fresh(f);
            case "/api/s3task": return s3Task(f, user);
            case "/api/tos": return tos(f, user);
            default: return Reply.json(obj("statusid", 404, "message", "Unknown call " + path));
        }
    }

    /** Without a valid token: JSON errors in each call's own shape; the Volley calls get HTTP 401. */
    Reply unauthorized(String path) {
        String msg = "Session expired, please log in again";
        Reply r;
        switch (path) {
            case "/api/s3start":
                r = Reply.json(obj("upstartresponse", obj("statusid", 162, "message", msg)));
                break;
            case "/api/s3complete":
                r = Reply.json(obj("upcompleteresponse", obj("statusid", 162, "message", msg)));
                break;
            case "/api/notelist":
                r = Reply.json(obj("statusid", 401, "message", msg, "notes", List.of()));
                break;
            case "/api/s3fresh":
                r = Reply.json(obj("statusid", 401, "message", msg, "s3path", ""));
                break;
            case "/api/tos":
            case "/api/s3task":
                r = Reply.json(obj("statusid", 401, "message", msg));
                r.code = 401;
                break;
            default:
                r = Reply.json(obj("statusid", 401, "message", msg));
        }
        r.note = "no valid token";
        return r;
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
        return map;
    }

    static void parseForm(String s, Map<String, String> map) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- login, terms, password

    Reply login(Map<String, String> f) {
        String name = f.getOrDefault("Username", "").trim();
        User u = findUser(name);
        Reply r;
        if (u == null || !u.password.equals(f.get("Password"))) {
            r = loginStatus("201", "Username or password is invalid");
        } else if (u.disabled) {
            r = loginStatus("165", "This user account has been disabled. Please contact your administrator.");
        } else if (companies.get(u.companyId).disabled) {
            r = loginStatus("164", "Your company account has been disabled. Please contact support.");
        } else {
            String token = newToken();
            tokens.put(token, u.id);
            Company c = companies.get(u.companyId);
            List<Object> projectList = new ArrayList<>();
            for (Map.Entry<Integer, String> role : u.roles.entrySet()) {
                Project p = projects.get(role.getKey());
                projectList.add(obj("projectid", p.id, "projectname", p.name, "shortname", p.shortname,
                        "company", companies.get(p.companyId).name, "roleid", role.getValue(),
                        "ownerid", p.ownerid, "categoriesSortOrder", p.sortOrder,
                        "categories", p.categories, "issues", p.issues));
            }
            r = Reply.json(obj("provision", obj(
                    "userDetail", obj("TermsCheck", u.termsCheck, "CompanyID", String.valueOf(c.id),
                            "Company", c.name, "PlanName", c.plan, "Admin", u.admin,
                            "UserPhone", List.of(obj("PhoneNumber", u.phone)),
                            "UserEmail", List.of(obj("Email", u.email)),
                            "AccessToken", token),
                    "subscriber", obj("subscriberid", u.id, "firstname", u.firstname, "lastname", u.lastname,
                            "username", u.username, "subscribersig", "s" + u.id,
                            "projectssig", "p" + u.roles.size()),
                    "status", obj("statusid", "0", "message", "ok"),
                    "projects", obj("project", projectList))));
            r.note = u.username + " statusid=0";
            return r;
        }
        r.note = name + " statusid=" + r.note;
        return r;
    }

    Reply loginStatus(String status, String message) {
        Reply r = Reply.json(obj("provision", obj("status", obj("statusid", status, "message", message))));
        r.note = status;
        return r;
    }

    User findUser(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    Reply tos(Map<String, String> f, User u) {
        boolean accepted = "1".equals(f.get("TermsCheck"));
        if (accepted) u.termsCheck = "1";
        Reply r = Reply.json(obj("success", accepted));
        r.note = u.username + " TermsCheck=" + u.termsCheck;
        return r;
    }

    Reply forgotPassword(Map<String, String> f) {
        User u = findUser(f.getOrDefault("Username", "").trim());
        Reply r = u == null
                ? Reply.json(obj("statusid", 1, "message", "No account was found for that username."))
                : Reply.json(obj("statusid", 0, "message", "A reset link has been sent to " + u.email));
        r.note = u == null ? "unknown user" : u.username;
        return r;
    }

    // ---------------------------------------------------------------- notes

    Reply noteList(Map<String, String> f, User u) {
        int pid = intParam(f, "ProjectId");
        Project p = projects.get(pid);
        if (p == null || !u.roles.containsKey(pid)) {
            return Reply.json(obj("statusid", 403, "message", "No access to this project", "notes", List.of()));
        }
        List<Note> list = new ArrayList<>();
        for (Note n : notes.values()) if (n.projectId == pid) list.add(n);
        list.sort((a, b) -> Long.compare(b.created, a.created));

        List<Object> out = new ArrayList<>();
        String mode;
        if (f.containsKey("LastSyncDate")) {
            long since = parseDate(f.get("LastSyncDate"), DATE);
            long later = f.containsKey("LaterThan") ? parseDate(f.get("LaterThan"), DATE) : 0;
            for (Note n : list) {
                if (n.updated >= since && n.updated >= later) {
                    out.add(n.deleted ? obj("changetype", 1, "confirmationid", n.id) : listEntry(n));
                }
            }
            mode = "since " + f.get("LastSyncDate");
        } else {
            long earlier = f.containsKey("EarlierThan") ? parseDate(f.get("EarlierThan"), DATE) : Long.MAX_VALUE;
            int count = f.containsKey("ResultCount") ? intParam(f, "ResultCount") : 5;
            for (Note n : list) {
                if (!n.deleted && n.created < earlier && out.size() < count) out.add(listEntry(n));
            }
            mode = f.containsKey("EarlierThan") ? "earlier than " + f.get("EarlierThan") : "newest";
        }
        Reply r = Reply.json(obj("statusid", 0, "notes", out, "enforceCategorySelection", p.enforce,
                "categories", categoryCounts(p, f.get("ProjectDay"))));
        r.note = "project=" + pid + " " + mode + " -> " + out.size();
        return r;
    }

    Map<String, Object> listEntry(Note n) {
        User a = users.get(n.actorId);
        return obj("changetype", 0, "confirmationid", n.id, "firstname", a.firstname, "lastname", a.lastname,
                "profileiconpath", baseUrl + "/img/avatar-" + a.id + ".png", "creationdate", fmt(n.created));
    }

    /** Per category, in the login's categoriesSortOrder: the notes of ProjectDay (UTC) that carry it. */
    Map<String, Object> categoryCounts(Project p, String projectDay) {
        Map<String, Object> cats = new LinkedHashMap<>();
        for (String id : p.sortOrder) {
            int noteCount = 0;
            int images = 0;
            for (Note n : notes.values()) {
                if (n.projectId != p.id || n.deleted || !n.categories.contains(Integer.parseInt(id))) continue;
                if (projectDay != null && !projectDay.equals(day(n.created))) continue;
                noteCount++;
                for (Element e : n.elements) if (e.kind.equals("image")) images++;
            }
            cats.put(id, obj("CategoryName", p.categories.get(id), "NoteCount", noteCount, "ImagesCount", images));
        }
        return cats;
    }

    Note liveNote(Map<String, String> f) {
        try {
            Note n = notes.get(Long.parseLong(f.getOrDefault("NoteId", "").trim()));
            return n == null || n.deleted ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Reply noteDetail(Map<String, String> f, User u) {
        Note n = liveNote(f);
        if (n == null) return Reply.json(obj("statusid", 1, "message", "Unknown note " + f.get("NoteId")));
        User a = users.get(n.actorId);
        Company c = companies.get(a.companyId);
        Project p = projects.get(n.projectId);

        List<Object> all = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        List<Object> videos = new ArrayList<>();
        List<Object> sizes = new ArrayList<>();
        Object audio = null;
        if (!n.text.isEmpty()) all.add(elementEntry(n, 1));
        for (Element e : n.elements) {
            all.add(elementEntry(n, e.id));
            if (e.kind.equals("image")) {
                String url = imageUrl(n, e);
                images.add(obj("ElementId", e.id, "ThumbnailImagePath", url));
                sizes.add(obj("thumb", url, "large", url, "thumbSize", obj("w", e.width, "h", e.height),
                        "largeSize", obj("w", e.width, "h", e.height), "elementId", e.id, "versionId", 1,
                        "type1", "image", "type2", e.ext, "date", fmt(e.created)));
            } else if (e.kind.equals("video")) {
                videos.add(obj("CreationTime", fmt(e.created), "ElementID", e.id, "VersionID", 1,
                        "ActorID", e.actorId, "GuID", e.guid));
            } else if (e.kind.equals("audio") && audio == null) {
                audio = obj("ElementID", e.id, "VersionID", 1, "ActorID", e.actorId,
                        "CreationTime", fmt(e.created), "GuID", e.guid);
            }
        }
        List<Object> comments = new ArrayList<>();
        for (Comment cm : n.comments) {
            comments.add(obj("CreationTime", fmt(cm.created), "ChainNoteID", cm.id, "Content", cm.text,
                    "CommentBy", users.get(cm.actorId).fullName(), "ActorID", cm.actorId));
        }
        Map<String, Object> elements = obj("TextElements", obj("Elements",
                        n.text.isEmpty() ? List.of() : List.of(obj("Content", n.text))),
                "CommentElements", comments, "ImageElements", images, "VideoElements", videos);
        if (!all.isEmpty()) elements.put("Elements", all);
        if (audio != null) elements.put("AudioElements", audio);

        Map<String, Object> cats = new LinkedHashMap<>();
        for (int id : n.categories) cats.put(String.valueOf(id), p.categories.getOrDefault("" + id, ""));
        Map<String, Object> issues = new LinkedHashMap<>();
        for (int id : n.issues) issues.put(String.valueOf(id), p.issues.getOrDefault("" + id, ""));

        Reply r = Reply.json(obj(
                "note", obj("NoteDetail", obj(
                                "UserInfo", obj("Company", c.name, "ActorID", a.id, "CompanyID", c.id),
                                "Transcribed", n.transcribed, "NoteID", n.id, "NoteStateID", n.state),
                        "NoteElements", elements),
                "bucketName", notesBucket, "notePath", n.path(), "s3Urls", sizes,
                "categories", cats, "issues", issues));
        r.note = "note=" + n.id + " elements=" + n.elements.size();
        return r;
    }

    Map<String, Object> elementEntry(Note n, int id) {
        Map<String, Object> m = obj("ElementID", id, "Deleted", 0);
        if (n.lat != null) {
            m.put("Latitude", n.lat);
            m.put("Longitude", n.lon);
        }
        return m;
    }

    String imageUrl(Note n, Element e) {
        return e.inS3 ? s3Url(notesBucket, e.key) : baseUrl + "/img/" + e.guid + ".png";
    }

    String s3Url(String bucket, String key) {
        return s3Endpoint + "/" + bucket + "/" + key;
    }

    Reply noteEdit(Map<String, String> f, User u) {
        Note n = liveNote(f);
        int type = f.containsKey("EditType") ? intParam(f, "EditType") : 0;
        Reply r;
        if (n == null) {
            r = Reply.json(obj("statusid", 1, "message", "Unknown note " + f.get("NoteId")));
        } else {
            Project p = projects.get(n.projectId);
            int status = 0;
            switch (type) {
                case 1: n.deleted = true; break;
                case 2: n.text = f.getOrDefault("Text", ""); break;
                case 3: n.state = "1".equals(f.get("Approved")) ? 2 : 1; break;
                case 4:
                    Comment c = new Comment();
                    c.id = nextCommentId++;
                    c.actorId = u.id;
                    c.created = System.currentTimeMillis();
                    c.text = f.getOrDefault("Comment", "");
                    n.comments.add(c);
                    break;
                case 5: case 6:
                    status = changeList(n.issues, p.issues, f.get("Issue"), type == 5);
                    break;
                case 7: case 8:
                    status = changeList(n.categories, p.categories, f.get("Category"), type == 7);
                    break;
                default: status = 2;
            }
            if (status == 0) n.updated = System.currentTimeMillis();
            r = Reply.json(obj("statusid", status, "message", status == 0 ? "ok" : "Bad edit"));
            r.note = "note=" + n.id + " type=" + type + " statusid=" + status;
            return r;
        }
        r.note = "unknown note " + f.get("NoteId");
        return r;
    }

    /** Adds or removes an id the project knows; 3 for an id it doesn't. */
    static int changeList(List<Integer> list, Map<String, String> known, String value, boolean add) {
        if (value == null || !known.containsKey(value.trim())) return 3;
        Integer id = Integer.valueOf(value.trim());
        list.remove(id);
        if (add) list.add(id);
        return 0;
    }

    // ---------------------------------------------------------------- uploads

    Reply s3Start(Map<String, String> f, User u) {
        int pid = intParam(f, "ProjectId");
        if (!projects.containsKey(pid) || !u.roles.containsKey(pid)) {
            Reply r = Reply.json(obj("upstartresponse",
                    obj("statusid", 403, "message", "No access to this project")));
            r.note = "project=" + pid + " statusid=403";
            return r;
        }
        User creator = users.getOrDefault(intParam(f, "UserId"), u);
        Note n = f.containsKey("NoteId") ? liveNote(f) : null;
        boolean fresh = n == null;
        if (fresh) {
            n = new Note();
            n.id = nextNoteId++;
            n.projectId = pid;
            n.actorId = creator.id;
            long now = System.currentTimeMillis();
            try {
                n.created = Math.min(now, parseDate(f.get("DateCreated"), LOOSE_DATE));
            } catch (Exception e) {
                n.created = now;
            }
            n.updated = now;
            notes.put(n.id, n);
        }
        Reply r = Reply.json(obj("upstartresponse", obj("statusid", 0, "message", "ok",
                "content", obj("bucketName", notesBucket, "notePath", n.path(), "noteId", n.id))));
        r.note = (fresh ? "new note=" : "same note=") + n.id;
        return r;
    }

    Reply s3Info(Map<String, String> f, User u) {
        Reply r;
        if (f.containsKey("NoteId")) {
            Note n = liveNote(f);
            r = n == null
                    ? Reply.json(obj("statusid", 1, "message", "Unknown note " + f.get("NoteId")))
                    : Reply.json(obj("statusid", 0, "message", "ok",
                            "content", obj("bucketName", notesBucket, "notePath", n.path())));
            r.note = "note=" + f.get("NoteId");
        } else if (f.containsKey("nv_secret_key")) {
            r = Reply.json(obj("statusid", 0, "message", "ok",
                    "content", obj("bucketName", logsBucket, "notePath", "customers/" + u.id)));
            r.note = "logs of " + u.id;
        } else {
            r = Reply.json(obj("statusid", 1, "message", "NoteId missing"));
        }
        return r;
    }

    Reply s3Complete(Map<String, String> f, User u) {
        Note n = liveNote(f);
        if (n == null) return complete(1, "Unknown note " + f.get("NoteId"), "unknown note " + f.get("NoteId"));
        String ext = f.getOrDefault("Extension", "").toLowerCase();
        String contentType = f.getOrDefault("ContentType", "");
        String kind;
        if (ext.equals("txt")) kind = "text";
        else if (ext.equals("zip") || contentType.startsWith("audio/")) kind = "audio";
        else if (contentType.startsWith("video/")) kind = "video";
        else if (ext.matches("jpe?g|png|gif|webp") || contentType.startsWith("image/")) kind = "image";
        else return complete(230, "Unsupported file type " + ext, "note=" + n.id + " unsupported " + ext);

        // The object is notePath/<Guid>.<ext>; if Guid doesn't name it, a not yet recorded
        // object of that extension under notePath is taken.
        String key = findKey(n, f.getOrDefault("Guid", ""), ext);
        if (key == null) return complete(230, "File not found in S3", "note=" + n.id + " no " + ext + " object");
        if (kind.equals("text")) {
            String text = null;
            try {
                text = s3Get(key, "GET");
            } catch (Exception ex) {
                System.out.println("  S3 read failed: " + ex);
            }
            if (text == null) return complete(230, "Text not readable from S3", "note=" + n.id + " no text");
            n.text = text;
            n.updated = System.currentTimeMillis();
            return complete(0, "ok", "note=" + n.id + " text from " + key);
        }
        for (Element e : n.elements) {
            if (key.equals(e.key)) return complete(0, "ok", "note=" + n.id + " element=" + e.id + " again");
        }
        Element e = new Element();
        e.id = n.nextElementId();
        e.kind = kind;
        e.key = key;
        e.guid = key.substring(key.lastIndexOf('/') + 1, key.length() - ext.length() - 1);
        e.ext = ext;
        e.inS3 = true;
        e.width = intParam(f, "Width");
        e.height = intParam(f, "Height");
        e.duration = intParam(f, "Duration");
        e.created = System.currentTimeMillis();
        e.actorId = n.actorId;
        n.elements.add(e);
        double lat = dbl(f.get("Latitude"));
        double lon = dbl(f.get("Longitude"));
        if (n.lat == null && (lat != 0 || lon != 0)) {
            n.lat = lat;
            n.lon = lon;
        }
        n.updated = System.currentTimeMillis();
        return complete(0, "ok", "note=" + n.id + " " + kind + " element=" + e.id + " key=" + key);
    }

    static Reply complete(int status, String message, String logNote) {
        Reply r = Reply.json(obj("upcompleteresponse", obj("statusid", status, "message", message)));
        r.note = logNote;
        return r;
    }

    static double dbl(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int intParam(Map<String, String> f, String name) {
        try {
            return Integer.parseInt(f.getOrDefault(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Reply s3Fresh(Map<String, String> f) {
        Note n = liveNote(f);
        Element el = null;
        if (n != null) {
            for (Element e : n.elements) if (e.id == intParam(f, "ElementId")) el = e;
        }
        if (el == null) {
            Reply r = Reply.json(obj("statusid", 1, "message", "Unknown element", "s3path", ""));
            r.note = "unknown element " + f.get("NoteId") + "/" + f.get("ElementId");
            return r;
        }
        String url = el.kind.equals("image") ? imageUrl(n, el) : s3Url(notesBucket, el.key);
        Reply r = Reply.json(obj("statusid", 0, "s3path", url));
        r.note = url;
        return r;
    }

    Reply s3Task(Map<String, String> f, User u) {
        Project p = projects.get(intParam(f, "ProjectId"));
        if (p == null || !u.roles.containsKey(p.id)) {
            Reply r = Reply.json(obj("message", "No access to this project"));
            r.note = "no access";
            return r;
        }
        String projectDay = f.getOrDefault("ProjectDay", day(System.currentTimeMillis()));
        int count = 0, images = 0, audios = 0, videos = 0, texts = 0;
        for (Note n : notes.values()) {
            if (n.projectId != p.id || n.deleted || !projectDay.equals(day(n.created))) continue;
            count++;
            if (!n.text.isEmpty()) texts++;
            for (Element e : n.elements) {
                if (e.kind.equals("image")) images++;
                if (e.kind.equals("audio")) audios++;
                if (e.kind.equals("video")) videos++;
            }
        }
        String summary = p.name + ", " + projectDay + ": " + count + " notes (" + images + " photos, "
                + audios + " audio, " + videos + " videos, " + texts + " with text)";
        if ("0".equals(f.get("CheckData"))) {
            Reply r = new Reply();
            r.body = "[]".getBytes(StandardCharsets.UTF_8);
            r.note = "report sent: " + summary;
            return r;
        }
        Reply r = Reply.json(obj("message", summary));
        r.note = summary;
        return r;
    }

    // ---------------------------------------------------------------- S3 (the s3rver of stubs/s3)

    /**
     * notePath/<guid>.<ext> if S3 has it; else an object of that extension under notePath that no
     * element records yet, else one that an element records (a repeated call); null if there is none.
     * Without S3 (the server run on its own) the Guid's key is taken on trust.
     */
    String findKey(Note n, String guid, String ext) {
        String wanted = n.path() + "/" + guid + "." + ext;
        try {
            if (s3Get(wanted, "HEAD") != null) return wanted;
            String listing = s3Get("?prefix=" + n.path() + "/", "GET");
            Matcher m = Pattern.compile("<Key>([^<]+)</Key>").matcher(listing == null ? "" : listing);
            String unused = null;
            String used = null;
            while (m.find()) {
                String key = m.group(1);
                if (!key.endsWith("." + ext)) continue;
                boolean recorded = false;
                for (Element e : n.elements) recorded |= key.equals(e.key);
                if (recorded) used = key;
                else unused = key;
            }
            return unused != null ? unused : used;
        } catch (IOException e) {
            System.out.println("  S3 not reachable (" + e + "), taking " + wanted);
            return wanted;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET or HEAD of notesBucket/<keyOrQuery>; null for 404. Trusts the stub's own certificate. */
    String s3Get(String keyOrQuery, String method) throws Exception {
        String sep = keyOrQuery.startsWith("?") ? "" : "/";
        URL url = URI.create(s3Endpoint + "/" + notesBucket + sep + keyOrQuery).toURL();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) { }
                public void checkServerTrusted(X509Certificate[] chain, String type) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier((h, s) -> true);
        }
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        if (c.getResponseCode() == 404) return null;
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- pages and images

    Reply demoPage() {
        StringBuilder sb = new StringBuilder("<p>This is the demo page of the local stand-in server. "
                + "Log in with one of the seeded accounts to try the app:</p><ul>");
        for (User u : users.values()) {
            if (!u.disabled && !companies.get(u.companyId).disabled) {
                sb.append("<li>").append(esc(u.username)).append("</li>");
            }
        }
        sb.append("</ul><p>").append(projects.size()).append(" projects, ").append(notes.size())
                .append(" notes.</p>");
        return Reply.html(200, page("Fennovan demo", sb.toString()));
    }

    Reply notePage(String id) {
        Note n = null;
        try {
            n = notes.get(Long.parseLong(id.replace("/", "")));
        } catch (NumberFormatException e) {
            // unknown
        }
        if (n == null || n.deleted) {
            return Reply.html(404, page("Note not found", "<p>There is no note " + esc(id) + ".</p>"));
        }
        User a = users.get(n.actorId);
        StringBuilder sb = new StringBuilder();
        sb.append("<p class=\"meta\">").append(esc(projects.get(n.projectId).name)).append(" &middot; by ")
                .append(esc(a.fullName())).append(" &middot; ").append(fmt(n.created)).append(" UTC</p>")
                .append("<div class=\"text\">").append(n.text).append("</div>");
        for (Element e : n.elements) {
            if (e.kind.equals("image")) sb.append("<img src=\"").append(imageUrl(n, e)).append("\" alt=\"photo\">");
        }
        return Reply.html(200, page("Note " + n.id, sb.toString()));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small PNG in a colour taken from its name, e.g. /img/avatar-7001.png or /img/<guid>.png. */
    static Reply png(String name) throws IOException {
        boolean avatar = name.startsWith("avatar-");
        int w = avatar ? 64 : 320, h = avatar ? 64 : 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Just enough JSON: objects (kept in order), arrays, strings, numbers, true/false/null. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object x : (List<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(x, sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                            else sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
