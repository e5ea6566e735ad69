// Stand-in for the app's own HTTP back-end (HttpUtil.baseUrl): JDK HttpServer, answers computed from State; not the original server's code.
package stub.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import static java.nio.charset.StandardCharsets.*;

public class Backend {
    public final State state;
    private final State st; // short alias of state
    private final HttpServer server;
    private final Path files;
    private final Map<String, Route> routes = new HashMap<>();
    private final Random rnd = new Random();
    private static final String[] GRADES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三"};
    private static final String[] SECTIONS = {"xl", "zt", "cf", "ys", "jt", "qt"};
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] t = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "mp4", "video/mp4", "pdf", "application/pdf",
                "html", "text/html;charset=utf-8", "apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], t[i + 1]);
    }

    interface Route { Object run(Req r) throws Exception; }

    /** A non-200 answer: status and the message the app shows. */
    static class Fail extends RuntimeException { final int status; Fail(int s, String m) { super(m); status = s; } }

    /** A whole body for the postSimple callers. */
    static class Raw { final JsonObject body; Raw(JsonObject b) { body = b; } }

    public Backend(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
        files = dir.resolve("files");
        st = state = new State(JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("data.json")), UTF_8)).getAsJsonObject(), Files.createTempDirectory("backend-upload"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        routes();
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        b.start();
        System.out.println("Backend at http://127.0.0.1:" + b.port() + "/");
    }

    // ---- transport ----

    static class Req {
        final Map<String, String> p = new HashMap<>();
        final String host;
        byte[] file;
        String fileName;

        Req(HttpExchange ex) throws IOException {
            host = ex.getRequestHeaders().getFirst("Host");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int k; (k = ex.getRequestBody().read(b)) > 0; ) buf.write(b, 0, k);
            byte[] body = buf.toByteArray();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form(ex.getRequestURI().getRawQuery());
            if (ct.startsWith("multipart/")) multipart(new String(body, ISO_8859_1), ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
            else form(new String(body, UTF_8));
        }

        void form(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        void multipart(String body, String boundary) {
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), val = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fn.find()) { file = val.getBytes(ISO_8859_1); fileName = fn.group(1); }
                else if (name.find()) p.put(name.group(1), new String(val.getBytes(ISO_8859_1), UTF_8));
            }
        }

        String s(String k) { return p.getOrDefault(k, "").trim(); }
        int i(String k) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return 0; } }
        /** A server URL for a stored relative path (absolute ones are kept). */
        String abs(String path) { return path.isEmpty() || path.contains("://") ? path : "http://" + host + "/" + path; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/")) { serveFile(ex, path.substring(6)); return; }
            Route route = routes.get(path);
            if (route == null) { send(ex, 404, "text/plain", ("no route " + path).getBytes(UTF_8)); return; }
            Req r = new Req(ex);
            System.out.println("backend: " + path + " " + r.p);
            JsonObject out;
            synchronized (state) {
                try {
                    Object data = route.run(r);
                    out = data instanceof Raw ? ((Raw) data).body : obj("status", 200, "msg", "ok", "data", data);
                } catch (Fail f) {
                    out = obj("status", f.status, "msg", f.getMessage(), "data", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    out = obj("status", 500, "msg", "服务器错误：" + e, "data", "");
                }
            }
            send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path f = files.resolve(name).normalize();
        if (!Files.isRegularFile(f) || !f.startsWith(files)) f = st.uploadDir.resolve(name).normalize();
        if (!Files.isRegularFile(f) || !f.startsWith(files) && !f.startsWith(st.uploadDir)) { send(ex, 404, "text/plain", "not found".getBytes(UTF_8)); return; }
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- helpers ----

    private void on(String path, Route r) { routes.put(path, r); }

    static Fail fail(String msg) { return new Fail(201, msg); }

    static JsonElement json(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v ? 1 : 0);
        if (v instanceof Collection) { JsonArray a = new JsonArray(); ((Collection<?>) v).forEach(x -> a.add(json(x))); return a; }
        return new JsonPrimitive(v == null ? "" : v.toString());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static String s(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
    static int n(JsonObject o, String k) { return s(o, k).isEmpty() ? 0 : o.get(k).getAsInt(); }
    static double d(JsonObject o, String k) { return s(o, k).isEmpty() ? 0 : o.get(k).getAsDouble(); }
    static boolean eq(JsonObject o, String k, Object v) { return s(o, k).equals(String.valueOf(v)); }
    static long now() { return System.currentTimeMillis() / 1000; }

    private List<JsonObject> rows(String table, Predicate<JsonObject> p) { return st.table(table).stream().filter(p).collect(Collectors.toList()); }
    private static <T> List<T> newestFirst(List<T> l) { Collections.reverse(l); return l; }
    private JsonObject row(String table, String key, Object v, String what) { JsonObject o = st.find(table, key, v); if (o == null) throw fail(what + "不存在"); return o; }
    private int id() { return st.nextId++; }

    private JsonObject me(Req r) { JsonObject u = st.user(r.s("user_id")); if (u == null) throw fail("请先登录"); return u; }
    private static String realName(JsonObject u) { return s(u, "name").isEmpty() ? s(u, "nickname") : s(u, "name"); }
    private static String grade(JsonObject u) { int g = n(u, "grade"); return g >= 1 && g <= 12 ? GRADES[g - 1] : ""; }

    private void code(Req r) { if (!r.s("code").equals(st.smsCodes.get(r.s("mobile")))) throw fail("验证码错误"); }

    private void setPwd(JsonObject u, String key, String old, String pwd) {
        if (old != null && !s(u, key).equals(old)) throw fail("原密码错误");
        if (pwd.length() < 6) throw fail("密码至少为6位");
        u.addProperty(key, pwd);
    }

    /** 0 = no pay password, 2 = balance too small, 1 = can pay (jt/qrdd.jyst, jt/ljzf). */
    private static int payState(JsonObject u, double price) { return s(u, "paypwd").isEmpty() ? 0 : d(u, "balance") < price ? 2 : 1; }

    private void pay(JsonObject u, String password, double price, String content, int recordId) {
        if (s(u, "paypwd").isEmpty()) throw fail("请先设置支付密码");
        if (!s(u, "paypwd").equals(password)) throw fail("支付密码错误");
        if (d(u, "balance") < price) throw fail("余额不足");
        u.addProperty("balance", Math.round((d(u, "balance") - price) * 100) / 100.0);
        st.table("transactions").add(obj("id", recordId, "user_id", n(u, "user_id"), "type", "2", "price", price, "content", content, "addtime", now()));
    }

    private void message(Object user, int type, String content) { st.table("messages").add(obj("user_id", user, "type", type, "content", content, "addtime", now())); }

    /** Approved parent–child link, or null. */
    private JsonObject link(Object student, Object parent) {
        return rows("links", l -> eq(l, "student", student) && (parent == null || eq(l, "parent", parent)) && n(l, "status") == 1).stream().findFirst().orElse(null);
    }

    private static boolean inCity(JsonObject c, String shi) { return s(c, "shi").isEmpty() || shi.contains(s(c, "shi")); }

    private JsonObject course(Object id) { return row("courses", "id", id, "课程"); }

    private JsonObject courseItem(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.addProperty("bmnum", st.count("enrol", n(c, "id")));
        return o;
    }

    private String kemu(JsonObject c) { String k = s(st.find("kemus", "id", n(c, "kemuid")), "kemuname"); return k.isEmpty() ? "综合" : k; }

    private JsonObject lessonItem(Req r, JsonObject l) {
        JsonObject c = course(n(l, "course")), o = l.deepCopy();
        o.addProperty("kemu", l.has("kemu") ? s(l, "kemu") : kemu(c)); // a lesson's own "kemu" (a test's empty subject) wins
        o.addProperty("lsname", s(c, "lsname"));
        o.addProperty("hfsrc", r.abs(s(l, "hfsrc")));
        o.addProperty("ziliao", r.abs(s(l, "ziliao")));
        o.addProperty("pjst", rows("evaluations", e -> eq(e, "user_id", r.s("user_id")) && eq(e, "dgid", n(l, "id"))).isEmpty() ? 0 : 1);
        return o;
    }

    private JsonObject comment(JsonObject c, String time) {
        JsonObject u = st.user(n(c, "user_id"));
        return obj("content", s(c, "content"), "head_pic", s(u, "head_pic"), "nickname", s(u, "nickname"), "name", s(u, "nickname"), "headimg", s(u, "head_pic"), time, n(c, time));
    }

    private List<JsonObject> comments(Object courseId) {
        return newestFirst(rows("comments", c -> eq(c, "course_id", courseId)).stream().map(c -> comment(c, "add_time")).collect(Collectors.toList()));
    }

    private JsonObject newsItem(JsonObject p, int uid) {
        JsonObject a = st.user(n(p, "user_id"));
        int id = n(p, "publish_id");
        return obj("publish_id", id, "user_id", n(a, "user_id"), "role", n(a, "role"), "gzst", st.has("follow", uid, n(a, "user_id")),
                "dzst", st.has("newsLike", uid, id), "is_collect", st.has("newsCollect", uid, id), "head_pic", s(a, "head_pic"),
                "nickname", s(a, "nickname"), "image", s(p, "image"), "title", s(p, "title"), "played", n(p, "played"),
                "add_time", n(p, "add_time"), "province", s(p, "province"), "city", s(p, "city"), "zan", st.count("newsLike", id));
    }

    private JsonObject dataItem(JsonObject i, int uid) {
        return obj("course_id", n(i, "course_id"), "course_name", s(i, "course_name"), "played", n(i, "played"), "text", s(i, "text"),
                "is_collect", st.has("collect" + n(i, "type"), uid, n(i, "course_id")));
    }

    private JsonObject purchase(int uid, Object spid) { return rows("purchases", p -> eq(p, "user_id", uid) && eq(p, "spid", spid)).stream().findFirst().orElse(null); }

    private JsonObject order(Req r, String key) { return row("orders", "id", r.s(key), "订单"); }

    private JsonObject orderItem(JsonObject o) {
        JsonObject c = course(n(o, "kcid"));
        return obj("id", n(o, "id"), "addtime", s(o, "addtime"), "title", s(c, "title"), "xtitle", s(c, "xtitle"), "lsname", s(c, "lsname"),
                "price", d(o, "price"), "status", n(o, "status"));
    }

    // ---- routes (paths exactly as the app sends them) ----

    private void routes() {
        // account
        on("mobile/login/login", r -> {
            JsonObject u = st.user(r.s("mobile"), r.i("role"));
            if (u == null) throw fail("该账号不存在");
            if (!s(u, "pwd").equals(r.s("pwd"))) throw fail("密码错误");
            return obj("user_id", n(u, "user_id"));
        });
        on("mobile/Login/isReg", r -> new Raw(st.user(r.s("mobile"), r.i("role")) != null ? obj("status", 201, "msg", "该手机号已注册") : obj("status", 200, "msg", "未注册")));
        on("mobile/Login/unionNicename", r -> new Raw(st.find("users", "nickname", r.s("nickname")) == null ? obj("status", 200, "msg", "可用") : obj("status", 201, "msg", "已被使用")));
        on("mobile/send/send", r -> {
            if (r.s("mobile").length() != 11) throw fail("手机号格式不正确");
            String code = String.format("%06d", rnd.nextInt(1000000));
            st.smsCodes.put(r.s("mobile"), code);
            System.out.println("backend: SMS to " + r.s("mobile") + ": code " + code);
            return "";
        });
        on("mobile/MobileBase/checkCode", r -> { code(r); return ""; });
        on("mobile/login/reg", r -> {
            code(r);
            int role = r.i("role");
            if (role < 1 || role > 4) throw fail("请选择身份");
            if (st.user(r.s("mobile"), role) != null) throw fail("该手机号已注册");
            if (r.s("nickname").isEmpty() || st.find("users", "nickname", r.s("nickname")) != null) throw fail("该昵称已被使用");
            JsonObject inviter = r.s("sjyqcode").isEmpty() ? null : st.find("users", "yqcode", r.s("sjyqcode"));
            if (!r.s("sjyqcode").isEmpty() && inviter == null) throw fail("邀请码不存在");
            int id = id();
            JsonObject u = obj("user_id", id, "role", role, "mobile", r.s("mobile"), "nickname", r.s("nickname"), "pwd", "", "paypwd", "",
                    "head_pic", "files/head.png", "name", "", "sex", 1, "age", 0, "province", "北京市", "city", "北京市", "district", "东城区",
                    "school", "", "grade", 1, "bad_at_subject", "", "job", "", "balance", 0, "yqcode", "YZ" + id, "inviter", n(inviter, "user_id"), "alipay", "");
            setPwd(u, "pwd", null, r.s("pwd"));
            st.table("users").add(u);
            if (inviter != null) st.table("coins").add(obj("user_id", n(inviter, "user_id"), "con", "邀请用户" + r.s("nickname"), "num", 10, "time", now()));
            st.smsCodes.remove(r.s("mobile"));
            return obj("user_id", id);
        });
        on("mobile/login/resetPwd", r -> {
            code(r);
            JsonObject u = st.user(r.s("mobile"), r.i("role"));
            if (u == null) throw fail("该账号不存在");
            if (!r.s("pwd1").equals(r.s("pwd2"))) throw fail("两次密码输入不一致");
            setPwd(u, "pwd", null, r.s("pwd1"));
            return "";
        });
        on("mobile/user/userMsg", r -> {
            JsonObject u = me(r), o = obj("bad_at_subject", s(st.find("subjects", "id", s(u, "bad_at_subject")), "name"));
            for (String k : new String[]{"user_id", "role", "nickname", "mobile", "head_pic", "name", "sex", "age", "province", "city", "district", "school", "grade", "job"})
                o.add(k, u.get(k));
            return o;
        });
        on("mobile/user/changeMsg", r -> {
            JsonObject u = me(r);
            if (r.p.containsKey("nickname")) {
                JsonObject other = st.find("users", "nickname", r.s("nickname"));
                if (r.s("nickname").isEmpty() || other != null && other != u) throw fail("该昵称已被使用");
                u.addProperty("nickname", r.s("nickname"));
            }
            if (r.p.containsKey("head_pic")) u.addProperty("head_pic", r.s("head_pic"));
            return "";
        });
        on("mobile/user/resetPwd", r -> {
            JsonObject u = me(r);
            if (r.i("type") == 2 && !r.s("newpwd").matches("\\d{6}")) throw fail("支付密码为6位数字");
            setPwd(u, r.i("type") == 2 ? "paypwd" : "pwd", r.s("oldpwd"), r.s("newpwd"));
            return "";
        });
        on("mobile/jt/zfmm", r -> {
            if (!r.s("password").matches("\\d{6}")) throw fail("支付密码为6位数字");
            me(r).addProperty("paypwd", r.s("password"));
            return "";
        });
        on("mobile/studyIndex/improve", r -> {
            JsonObject u = me(r);
            for (String k : new String[]{"name", "province", "city", "district", "school", "job", "bad_at_subject"})
                if (r.p.containsKey(k)) u.addProperty(k, r.s(k));
            for (String k : new String[]{"age", "sex", "grade"})
                if (r.p.containsKey(k)) u.addProperty(k, r.i(k));
            if (n(u, "grade") < 1 || n(u, "grade") > 12) u.addProperty("grade", 1);
            return "";
        });
        on("mobile/MobileBase/upload", r -> {
            if (r.file == null) throw fail("请选择文件");
            String name = "up" + id() + r.fileName.replaceAll(".*?(\\.\\w+)?$", "$1");
            Files.write(st.uploadDir.resolve(name), r.file);
            return "files/" + name;
        });
        // parent–child links
        on("mobile/Fenlei/sf", r -> st.table("shenfen"));
        on("mobile/Stud/wcxgl", r -> {
            JsonObject l = st.find("links", "student", n(me(r), "user_id"));
            return obj("jzstatus", l == null ? 0 : n(l, "status") == 0 ? 1 : 2);
        });
        on("mobile/Stud/gl", r -> {
            JsonObject u = me(r), parent = st.user(r.s("account"), 2);
            if (parent == null) throw fail("该家长账号不存在");
            if (st.find("links", "student", n(u, "user_id")) != null) throw fail("已申请关联");
            row("shenfen", "id", r.s("shenfen"), "身份");
            st.table("links").add(obj("id", id(), "student", n(u, "user_id"), "parent", n(parent, "user_id"), "shenfen", r.i("shenfen"), "status", 0));
            return "";
        });
        on("mobile/Stud/cxgl", r -> {
            JsonObject l = row("links", "student", n(me(r), "user_id"), "关联"), p = st.user(n(l, "parent"));
            return obj("jz_name", realName(p), "zhanghao", s(p, "mobile"), "shenfen", s(st.find("shenfen", "id", n(l, "shenfen")), "shenfen"));
        });
        on("mobile/Stud/cxhz", r -> rows("links", l -> eq(l, "parent", n(me(r), "user_id"))).stream().map(l -> {
            JsonObject c = st.user(n(l, "student"));
            return obj("id", n(l, "id"), "xs_name", realName(c), "xs_zhanghao", s(c, "mobile"), "nianji", grade(c), "status", n(l, "status"));
        }).collect(Collectors.toList()));
        on("mobile/Stud/tygl", r -> {
            JsonObject l = row("links", "id", r.s("id"), "关联申请");
            if (!r.s("user_id").isEmpty() && !eq(l, "parent", r.s("user_id"))) throw fail("无权操作");
            l.addProperty("status", 1);
            return "";
        });
        // courses
        on("mobile/Fenlei/selefl", r -> st.table("gradeGroups"));
        on("mobile/Fenlei/selepd", r -> rows("kemus", k -> eq(k, "group", r.s("id"))));
        on("mobile/Jt/kc", r -> rows("courses", c -> eq(c, "kemuid", r.s("kemuid")) && inCity(c, r.s("shi"))).stream().map(this::courseItem).collect(Collectors.toList()));
        on("mobile/jt/jxxl", r -> {
            JsonObject o = new JsonObject();
            for (String sec : SECTIONS) o.add(sec, json(rows("courses", c -> eq(c, "section", sec) && inCity(c, r.s("shi"))).stream().map(this::courseItem).collect(Collectors.toList())));
            return o;
        });
        on("mobile/jt/ckgd", r -> {
            int x = r.i("xltype");
            String sec = x >= 1 && x <= 6 ? SECTIONS[x - 1] : "";
            return rows("courses", c -> eq(c, "section", sec) && inCity(c, r.s("shi"))).stream().map(this::courseItem).collect(Collectors.toList());
        });
        on("mobile/jt/search", r -> rows("courses", c -> (s(c, "title") + s(c, "lsname") + s(c, "jigouname")).contains(r.s("keyword")))
                .stream().map(this::courseItem).collect(Collectors.toList()));
        on("mobile/jt/dxkc", r -> {
            int uid = n(me(r), "user_id");
            return rows("lessons", l -> st.has("enrol", uid, n(l, "course")) && n(l, "status") == (r.i("type") == 1 ? 1 : 0))
                    .stream().map(l -> lessonItem(r, l)).collect(Collectors.toList());
        });
        on("mobile/Jt/dgxq", r -> lessonItem(r, row("lessons", "id", r.s("id"), "课程大纲")));
        on("mobile/Web/kcpj", r -> {
            int uid = n(me(r), "user_id");
            row("lessons", "id", r.s("dgid"), "课程大纲");
            if (!rows("evaluations", e -> eq(e, "user_id", uid) && eq(e, "dgid", r.s("dgid"))).isEmpty()) throw fail("您已评价");
            st.table("evaluations").add(obj("user_id", uid, "dgid", r.i("dgid"), "content", r.s("content"), "addtime", now()));
            return "";
        });
        // live
        on("mobile/jt/dgim", r -> obj("Imid", s(row("lessons", "id", r.s("id"), "课程大纲"), "Imid")));
        on("mobile/jt/zbst", r -> {
            JsonObject l = lessonItem(r, row("lessons", "id", r.s("dgid"), "课程大纲"));
            int teacher = n(course(n(l, "course")), "teacher");
            return obj("gzst", st.has("follow", r.s("user_id"), teacher), "js_user_id", teacher, "hd", s(l, "hd"), "title", s(l, "title"),
                    "kemu", s(l, "kemu"), "src", s(l, "ziliao"));
        });
        on("mobile/jt/zbdz", r -> st.toggle("liveLike", r.s("user_id"), row("lessons", "id", r.s("dgid"), "课程大纲").get("id")));
        on("mobile/jt/xzdg", r -> {
            int uid = n(me(r), "user_id");
            return rows("lessons", l -> eq(course(n(l, "course")), "teacher", uid)).stream().map(l -> obj("id", n(l, "id"), "title", s(l, "title"))).collect(Collectors.toList());
        });
        on("mobile/zhibo/cjpd", r -> {
            JsonObject l = row("lessons", "id", r.s("dgid"), "课程大纲");
            if (!eq(course(n(l, "course")), "teacher", n(me(r), "user_id"))) throw fail("只能直播自己的课程");
            String stream = "rtmp://" + r.host.replaceAll(":\\d+$", "") + "/live/" + n(l, "id");
            if (s(l, "Imid").isEmpty()) l.addProperty("Imid", "@TGS#live" + n(l, "id"));
            l.addProperty("zhibost", 1);
            l.addProperty("duan", r.i("duan"));
            l.addProperty("bourl", stream);
            return obj("tuiurl", stream + "?push=1", "id", s(l, "id"), "Imid", s(l, "Imid"));
        });
        // study center, tests, favourites, 资料
        on("mobile/studyIndex/subjectList", r -> rows("subjects", x -> x.getAsJsonArray("grades").contains(new JsonPrimitive(r.i("grade"))))
                .stream().map(x -> obj("id", n(x, "id"), "name", s(x, "name"))).collect(Collectors.toList()));
        on("mobile/studyIndex/adList", r -> st.table("ads").stream().map(a -> obj("ad_code", s(a, "ad_code"), "ad_link", r.abs(s(a, "ad_link")))).collect(Collectors.toList()));
        on("mobile/studyIndex/chaptersList", r -> rows("chapters", c -> eq(c, "subject", r.s("subject"))));
        on("mobile/studyIndex/testCatList", r -> st.table("testCats"));
        on("mobile/studyIndex/testList", r -> rows("tests", t -> eq(t, "cat_id", r.s("cat_id")) && eq(t, "test_type", r.s("test_type"))).stream()
                .map(t -> obj("test_id", n(t, "test_id"), "title", s(t, "title"), "played", n(t, "played"), "is_collect", st.has("collect0", r.s("user_id"), n(t, "test_id"))))
                .collect(Collectors.toList()));
        on("mobile/studyIndex/testDetail", r -> {
            JsonObject t = row("tests", "test_id", r.s("test_id"), "试题");
            return obj("title", s(t, "title"), "content", s(t, "content"), "link", s(t, "link"), "is_collect", st.has("collect0", r.s("user_id"), n(t, "test_id")),
                    "commentList", comments(n(t, "test_id")));
        });
        on("mobile/studyIndex/knowledge", r -> {
            JsonObject k = row("knowledge", "cat_id", r.s("cat_id"), "考点");
            return obj("course_id", n(k, "course_id"), "title", s(k, "title"), "text", s(k, "text"), "link", s(k, "link"),
                    "is_collect", st.has("collect1", r.s("user_id"), n(k, "course_id")), "commentList", comments(n(k, "course_id")));
        });
        on("mobile/studyIndex/collect", r -> {
            int type = r.i("type");
            if (type < 0 || type > 3) throw fail("收藏类型错误");
            if (type == 0) row("tests", "test_id", r.s("course_id"), "试题");
            else if (type == 1) row("knowledge", "course_id", r.s("course_id"), "考点");
            else row("dataItems", "course_id", r.s("course_id"), "资料");
            return st.toggle("collect" + type, n(me(r), "user_id"), r.i("course_id")) ? 1 : 0;
        });
        on("mobile/studyIndex/comment", r -> {
            if (r.s("content").isEmpty()) throw fail("请输入内容");
            st.table("comments").add(obj("course_id", r.i("course_id"), "user_id", n(me(r), "user_id"), "type", r.i("type"), "content", r.s("content"), "add_time", now()));
            return "";
        });
        on("mobile/user/mycollect", r -> {
            int uid = n(me(r), "user_id"), type = r.i("type");
            List<JsonObject> out = new ArrayList<>();
            for (String key : st.marks("collect" + type)) {
                if (!key.startsWith(uid + ":")) continue;
                String id = key.substring(key.indexOf(':') + 1);
                if (type == 0) { JsonObject t = st.find("tests", "test_id", id); out.add(obj("course_id", n(t, "test_id"), "title", s(t, "title"), "played", n(t, "played"), "is_collect", 1)); }
                else if (type == 1) { JsonObject k = st.find("knowledge", "course_id", id); out.add(obj("course_id", n(k, "course_id"), "cat_id", n(k, "cat_id"), "course_name", s(k, "title"), "text", s(k, "text"), "is_collect", 1)); }
                else out.add(dataItem(st.find("dataItems", "course_id", id), uid));
            }
            return out;
        });
        on("mobile/Information/catList", r -> st.table("dataCats"));
        on("mobile/Information/index", r -> rows("dataItems", i -> eq(i, "type", r.s("type")) && eq(i, "subject", r.s("subject")) && (r.i("type") != 3 || eq(i, "test_type", r.s("test_type"))))
                .stream().map(i -> dataItem(i, r.i("user_id"))).collect(Collectors.toList()));
        on("mobile/information/testSearch", r -> rows("dataItems", i -> n(i, "type") == 3 && eq(i, "subject", r.s("subject")) && eq(i, "grade", r.s("grade")) && s(i, "course_name").contains(r.s("keyword")))
                .stream().map(i -> obj("course_name", s(i, "course_name"), "course_id", n(i, "course_id"))).collect(Collectors.toList()));
        // news
        on("mobile/Information/newCatList", r -> st.table("newsCats"));
        on("mobile/Information/publishList", r -> newestFirst(rows("news", p -> eq(p, "cat", r.s("cat_name")) && n(p, "status") == 2)
                .stream().map(p -> newsItem(p, r.i("user_id"))).collect(Collectors.toList())));
        on("mobile/Information/publish", r -> {
            JsonObject u = me(r);
            if (r.s("title").isEmpty() || r.s("content").isEmpty()) throw fail("请填写标题和内容");
            row("newsCats", "cat_id", r.s("cat_name"), "分类");
            // published at once: no reviewer exists here
            st.table("news").add(obj("publish_id", id(), "user_id", n(u, "user_id"), "cat", r.i("cat_name"), "title", r.s("title"), "content", r.s("content"),
                    "image", r.s("image"), "province", r.s("province"), "city", r.s("city"), "add_time", now(), "status", 2, "played", 0));
            return "";
        });
        on("mobile/Information/collect", r -> st.toggle("newsCollect", n(me(r), "user_id"), n(row("news", "publish_id", r.s("publish_id"), "资讯"), "publish_id")) ? 1 : 0);
        on("mobile/Information/dz", r -> st.toggle("newsLike", n(me(r), "user_id"), n(row("news", "publish_id", r.s("publish_id"), "资讯"), "publish_id")) ? 1 : 0);
        on("mobile/user/mycollectnew", r -> {
            int uid = n(me(r), "user_id");
            return rows("news", p -> st.has("newsCollect", uid, n(p, "publish_id"))).stream().map(p -> newsItem(p, uid)).collect(Collectors.toList());
        });
        on("mobile/jt/cxsp", r -> {
            int uid = n(me(r), "user_id"), type = r.i("type");
            if (type == 3) return newestFirst(rows("news", p -> eq(p, "user_id", uid)).stream().map(p -> obj("type", 3, "title", s(p, "title"), "addtime", n(p, "add_time"),
                    "status", n(p, "status"), "publish_id", n(p, "publish_id"), "price", "0", "kemuname", s(st.find("newsCats", "cat_id", n(p, "cat")), "cat_name"),
                    "province", s(p, "province"), "city", s(p, "city"))).collect(Collectors.toList()));
            return rows(type == 1 ? "shortVideos" : "paidVideos", v -> eq(v, "user_id", uid)).stream().map(v -> obj("type", type, "title", s(v, "title"),
                    "addtime", n(v, "addtime"), "status", n(v, "status"), "publish_id", n(v, "id"), "price", s(v, "price"), "kemuname", "", "province", "", "city", ""))
                    .collect(Collectors.toList());
        });
        // orders and wallet
        on("mobile/jt/qrdd", r -> {
            JsonObject u = me(r), c = course(r.s("id"));
            int uid = n(u, "user_id");
            if (st.has("enrol", uid, n(c, "id"))) throw fail("您已购买该课程");
            JsonObject o = rows("orders", x -> eq(x, "user_id", uid) && eq(x, "kcid", n(c, "id")) && n(x, "status") == 1).stream().findFirst().orElse(null);
            if (o == null) st.table("orders").add(o = obj("id", id(), "user_id", uid, "kcid", n(c, "id"), "price", d(c, "xprice"), "status", 1, "addtime", now(),
                    "updtime", "0", "qxtime", "0", "content", "购买课程《" + s(c, "title") + "》", "payer", 0));
            return obj("title", s(c, "title"), "xtitle", s(c, "xtitle"), "lsname", s(c, "lsname"), "price", d(o, "price"), "order_id", n(o, "id"), "jyst", payState(u, d(o, "price")));
        });
        on("mobile/jt/zydzf", r -> {
            JsonObject u = me(r), o = order(r, "order_id");
            int uid = n(u, "user_id"), owner = n(o, "user_id");
            if (n(o, "status") != 1 && n(o, "status") != 2) throw fail("订单不可支付");
            if (uid != owner && (n(o, "status") != 2 || link(owner, uid) == null)) throw fail("无权支付该订单");
            pay(u, r.s("password"), d(o, "price"), s(o, "content"), n(o, "id"));
            o.addProperty("status", 3);
            o.addProperty("updtime", now());
            o.addProperty("payer", uid);
            st.marks("enrol").add(owner + ":" + n(o, "kcid"));
            message(owner, 1, "订单" + s(o, "content") + "已支付成功");
            return "";
        });
        on("mobile/jt/dzf", r -> {
            JsonObject u = me(r), o = order(r, "order_id");
            if (!eq(o, "user_id", n(u, "user_id")) || n(o, "status") != 1) throw fail("订单不可代付");
            JsonObject l = link(n(u, "user_id"), null);
            if (l == null) throw fail("请先关联家长");
            o.addProperty("status", 2);
            message(n(l, "parent"), 2, realName(u) + "请您代付订单" + s(o, "content"));
            return "";
        });
        on("mobile/jt/order", r -> {
            JsonObject u = me(r);
            int uid = n(u, "user_id"), type = r.i("type");
            return newestFirst(rows("orders", o -> n(o, "status") == type && (eq(o, "user_id", uid) || type == 2 && link(n(o, "user_id"), uid) != null))
                    .stream().map(this::orderItem).collect(Collectors.toList()));
        });
        on("mobile/jt/ddxq", r -> {
            JsonObject o = order(r, "id"), it = orderItem(o), owner = st.user(n(o, "user_id"));
            it.addProperty("kcid", n(o, "kcid"));
            it.addProperty("hzname", realName(owner));
            it.addProperty("hzhanghao", s(owner, "mobile"));
            for (String k : new String[]{"content", "updtime", "qxtime"}) it.addProperty(k, s(o, k));
            return it;
        });
        on("mobile/jt/ljzf", r -> payState(me(r), d(order(r, "order_id"), "price")));
        on("mobile/jt/qxorder", r -> {
            JsonObject o = order(r, "id");
            if (n(o, "status") != 1 && n(o, "status") != 2) throw fail("订单不可取消");
            o.addProperty("status", 4);
            o.addProperty("qxtime", now());
            return "";
        });
        on("mobile/jt/qb", r -> {
            JsonObject u = me(r);
            return obj("num", d(u, "balance"), "list", newestFirst(rows("transactions", t -> eq(t, "user_id", n(u, "user_id")))));
        });
        // WeChat Pay is a billing service, not rebuilt: the recharge is stored unpaid and no payment ever credits it
        on("mobile/jt/wxpay", r -> {
            JsonObject rc = obj("id", id(), "user_id", n(me(r), "user_id"), "price", Double.parseDouble(r.s("price")), "status", 0, "addtime", now());
            st.table("recharges").add(rc);
            JsonObject o = obj("appid", System.getProperty("yizhuangyuan.wxAppId", ""), "noncestr", Integer.toHexString(rnd.nextInt()), "package", "Sign=WXPay",
                    "partnerid", "stub", "prepayid", "wx" + n(rc, "id"), "timestamp", n(rc, "addtime"));
            String q = o.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().getAsString()).collect(Collectors.joining("&"));
            o.addProperty("sign", String.format("%032X", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(q.getBytes(UTF_8)))));
            return o;
        });
        on("mobile/Stud/cxgx", r -> {
            List<JsonObject> l = newestFirst(rows("coins", c -> eq(c, "user_id", n(me(r), "user_id"))));
            return obj("num", l.stream().mapToInt(c -> n(c, "num")).sum(), "list", l);
        });
        on("mobile/Fenlei/cxzfb", r -> new Raw(s(me(r), "alipay").isEmpty() ? obj("status", 201, "msg", "未绑定支付宝") : obj("status", 200, "msg", "已绑定")));
        // video
        on("mobile/Web/dspcx", r -> {
            int uid = r.i("user_id");
            if (r.i("type") == 2) return rows("paidVideos", v -> eq(v, "kemuid", r.s("kemuid")) && n(v, "status") == 2).stream().map(v -> obj("id", n(v, "id"),
                    "title", s(v, "title"), "price", d(v, "price"), "gmnum", rows("purchases", p -> eq(p, "spid", n(v, "id"))).size(), "dsptime", s(v, "dsptime"),
                    "bgimg", r.abs(s(v, "bgimg")))).collect(Collectors.toList());
            return rows("shortVideos", v -> n(v, "status") == 2).stream().map(v -> {
                JsonObject a = st.user(n(v, "user_id"));
                int id = n(v, "id");
                return obj("id", id, "title", s(v, "title"), "name", s(a, "nickname"), "user_id", n(a, "user_id"), "bfnum", n(v, "bfnum"), "zan", st.count("videoLike", id),
                        "iszan", st.has("videoLike", uid, id), "isgz", st.has("follow", uid, n(a, "user_id")), "headimg", s(a, "head_pic"),
                        "bgimg", r.abs(s(v, "bgimg")), "dsptime", s(v, "dsptime"), "src", r.abs(s(v, "src")));
            }).collect(Collectors.toList());
        });
        on("mobile/jt/dspzan", r -> st.toggle("videoLike", n(me(r), "user_id"), n(row("shortVideos", "id", r.s("id"), "视频"), "id")) ? 1 : 0);
        on("mobile/jt/bfcs", r -> {
            JsonObject v = st.find("shortVideos", "id", r.s("id"));
            if (v == null) v = row("paidVideos", "id", r.s("id"), "视频"); // a bought video plays in the same player
            v.addProperty("bfnum", n(v, "bfnum") + 1);
            return n(v, "bfnum");
        });
        on("mobile/jt/cxpl", r -> newestFirst(rows("videoComments", c -> eq(c, "video", r.s("id"))).stream().map(c -> comment(c, "addtime")).collect(Collectors.toList())));
        on("mobile/jt/pl", r -> {
            if (r.s("content").isEmpty()) throw fail("请输入评论内容");
            st.table("videoComments").add(obj("video", r.i("spid"), "user_id", n(me(r), "user_id"), "content", r.s("content"), "addtime", now()));
            return "";
        });
        on("mobile/stud/st", r -> {
            JsonObject u = me(r), v = row("paidVideos", "id", r.s("spid"), "视频");
            return purchase(n(u, "user_id"), n(v, "id")) != null ? 202 : s(u, "paypwd").isEmpty() ? 201 : d(u, "balance") < d(v, "price") ? 203 : 200;
        });
        on("mobile/stud/gmsp", r -> {
            JsonObject u = me(r), v = row("paidVideos", "id", r.s("spid"), "视频");
            if (purchase(n(u, "user_id"), n(v, "id")) != null) throw fail("您已购买");
            pay(u, r.s("password"), d(v, "price"), "购买视频《" + s(v, "title") + "》", id());
            st.table("purchases").add(obj("user_id", n(u, "user_id"), "spid", n(v, "id"), "addtime", now(), "sxtime", LocalDate.now().plusDays(n(v, "days")).toString()));
            return "";
        });
        on("mobile/jt/ygmsp", r -> newestFirst(rows("purchases", p -> eq(p, "user_id", n(me(r), "user_id")))).stream().map(p -> {
            JsonObject v = st.find("paidVideos", "id", n(p, "spid"));
            String k = s(st.find("kemus", "id", n(v, "kemuid")), "kemuname");
            return obj("id", n(v, "id"), "title", s(v, "title"), "bgimg", r.abs(s(v, "bgimg")), "sxtime", s(p, "sxtime"), "gmnum", rows("purchases", x -> eq(x, "spid", n(v, "id"))).size(),
                    "dsptime", s(v, "dsptime"), "src", r.abs(s(v, "src")), "kemuname", k.isEmpty() ? "视频" : k);
        }).collect(Collectors.toList()));
        // messages
        on("mobile/web/xttz", r -> newestFirst(st.table("notices").stream().map(x -> obj("content", s(x, "content"), "addtime", n(x, "addtime"))).collect(Collectors.toList())));
        on("mobile/web/orderxx", r -> newestFirst(rows("messages", m -> eq(m, "user_id", n(me(r), "user_id")) && eq(m, "type", r.s("type")))));
        on("mobile/user/notice", r -> obj("info", newestFirst(new ArrayList<>(st.table("articles")))));
        on("mobile/user/articleDetail", r -> row("articles", "article_id", r.s("article_id"), "文章"));
        // misc
        on("mobile/app/andVersion", r -> obj("android_version", s(st.texts, "android_version"), "android_link", r.abs(s(st.texts, "android_link"))));
        on("mobile/user/basic", r -> obj("help", s(st.texts, "help"), "about", s(st.texts, "about")));
        on("mobile/user/advisory", r -> {
            if (r.s("content").isEmpty()) throw fail("请输入反馈内容");
            st.table("feedback").add(obj("id", id(), "user_id", n(me(r), "user_id"), "content", r.s("content"), "addtime", now()));
            return "";
        });
        on("mobile/jt/regxy", r -> s(st.texts, "regxy"));
        on("mobile/jt/regxytwo", r -> s(st.texts, "regxytwo"));
        on("mobile/Stud/xsfollow", r -> {
            JsonObject u = me(r), t = st.user(r.s("js_user_id"));
            if (t == null || t == u) throw fail("不能关注该用户");
            return st.toggle("follow", n(u, "user_id"), n(t, "user_id")) ? 1 : 0;
        });
        on("mobile/Fenlei/dynamic", r -> {
            if (r.s("content").isEmpty() && r.s("img").isEmpty()) throw fail("请输入内容");
            st.table("dynamics").add(obj("id", id(), "user_id", n(me(r), "user_id"), "content", r.s("content"), "img", r.s("img"), "addtime", now()));
            return "";
        });
    }
}
