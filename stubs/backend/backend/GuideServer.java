/*
 * Stand-in for the guide app's HTTP backend. Used by the tests and for running
 * the app locally; it is not part of the app. All state is kept in memory and
 * loaded from stubs/backend/seed.json (path relative to the project root).
 * Plain HTTP on port 80 and HTTPS on 443, with the certificate the build makes
 * in target/guide-tls.p12 (the tests trust it).
 * Run alone with: mvn -B test-compile exec:java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import org.codehaus.jackson.map.ObjectMapper;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GuideServer {
    static final String SEED = "stubs/backend/seed.json";
    static final String TLS = "target/guide-tls.p12", TLS_PASS = "guide-tls";
    static final String BASE = "http://www.guide-app.example";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter MSG_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final int PAGE = 10;
    private static GuideServer running;

    // State (all loaded from the seed by reset()):
    // guides:   {id, phone, pwd, name, serviceDays: List<String> "yyyy/MM/dd",
    //            lat, lng (Double, only after saveGuideLocation)}
    // orders:   {id, guideId, title, serviceBeginTime "yyyy/MM/dd", timeInterval, countDate,
    //            orderUserCount, orderStatus, mark, guideMark, contact, [service], readFlag}
    // messages: {id, guideId, title, time "yyyy-MM-dd HH:mm", content, readFlag}, newest first
    // applications: {phone, userName, guideCardNumber}; codes: phone -> last verify code (the SMS)
    // requests: "http ..." or "https ..." with the path and query of each request
    public List<Map<String, Object>> guides, orders, messages, applications;
    public Map<String, String> codes;
    public List<String> requests;
    /** while set, requests are closed unanswered, as by a network that fails */
    public volatile boolean silent;
    public int versionCode;
    public String logoDate;

    private final ObjectMapper json = new ObjectMapper();
    private final Random random = new Random();
    private final byte[] logo, apk;

    private GuideServer() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 120, 200));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        logo = out.toByteArray();
        apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        reset();
    }

    public static synchronized GuideServer start() {
        if (running != null) return running;
        try {
            GuideServer s = new GuideServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            running = s;
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TLS)) {
            keys.load(in, TLS_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, TLS_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("GuideServer listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Reloads all state fresh from the seed. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        Map<String, Object> seed;
        try {
            seed = json.readValue(new File(SEED), Map.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        versionCode = (Integer) seed.get("versionCode");
        logoDate = (String) seed.get("logoDate");
        guides = (List<Map<String, Object>>) seed.get("guides");
        for (Map<String, Object> g : guides) {
            List<String> days = new ArrayList<>();
            for (Object d : (List<Object>) g.get("serviceDays")) days.add(day(month, d));
            g.put("serviceDays", days);
        }
        orders = (List<Map<String, Object>>) seed.get("orders");
        for (Map<String, Object> o : orders) {
            o.put("serviceBeginTime", day(month, o.remove("day")));
            for (String k : new String[] {"timeInterval", "mark", "guideMark", "contact"})
                o.putIfAbsent(k, "");
        }
        messages = (List<Map<String, Object>>) seed.get("messages");
        for (Map<String, Object> m : messages) {
            LocalDate d = month.withDayOfMonth((Integer) m.remove("day"));
            m.put("time", d.format(MSG_DAY) + " " + m.remove("clock"));
        }
        messages.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("time")).reversed());
        applications = new ArrayList<>();
        codes = new HashMap<>();
        requests = new ArrayList<>();
        silent = false;
    }

    private static String day(LocalDate month, Object n) {
        return month.withDayOfMonth((Integer) n).format(DAY);
    }

    // --- small getters for tests ---
    public Map<String, Object> guide(int id) { return find(guides, "id", id); }
    public Map<String, Object> order(int id) { return find(orders, "id", id); }
    public Map<String, Object> message(int id) { return find(messages, "id", id); }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> m : list) if (String.valueOf(m.get(key)).equals(String.valueOf(value))) return m;
        return null;
    }

    // --- HTTP ---
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            requests.add((ex instanceof HttpsExchange ? "https " : "http ") + ex.getRequestURI());
        }
        try {
            if (silent) return;
            if (path.equals("/files/logo.jpg")) {
                send(ex, 200, "image/jpeg", logo);
            } else if (path.equals("/files/guide.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("/guideMobileData/")) {
                byte[] body = reply(path.substring("/guideMobileData/".length()), params(ex));
                if (body == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/json; charset=utf-8", body);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ret", 200);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ret", 500);
        r.put("msg", msg);
        return r;
    }

    private static int num(Map<String, String> p, String key, int dflt) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? dflt : Integer.parseInt(v.trim());
    }

    /** JSON reply body for one API call, or null for an unknown call (404). */
    private synchronized byte[] reply(String call, Map<String, String> p) throws IOException {
        Map<String, Object> r;
        try {
            r = api(call, p);
        } catch (RuntimeException e) {
            r = fail("参数错误");
        }
        return r == null ? null : json.writeValueAsBytes(r);
    }

    private Map<String, Object> api(String call, Map<String, String> p) {
        Map<String, Object> r = ok();
        Map<String, Object> byPhone = find(guides, "phone", p.get("phone"));
        switch (call) {
            case "login":
                if (byPhone == null) return fail("该手机号未注册");
                if (!byPhone.get("pwd").equals(p.get("pwd"))) return fail("密码错误");
                r.put("guideId", byPhone.get("id"));
                r.put("name", byPhone.get("name"));
                return r;
            case "phoneVerify": {
                String phone = p.get("phone");
                if (phone == null || phone.isEmpty()) return fail("请输入手机号");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                return r;
            }
            case "isRegister":
                if (!codeOk(p)) return fail("验证码错误");
                return byPhone == null ? fail("该手机号未注册") : r;
            case "guideApplication": {
                if (!codeOk(p)) return fail("验证码错误");
                if (byPhone != null) return fail("该手机号已注册");
                codes.remove(p.get("phone"));
                Map<String, Object> a = new LinkedHashMap<>();
                for (String k : new String[] {"phone", "userName", "guideCardNumber"}) a.put(k, p.get(k));
                applications.add(a);
                return r;
            }
            case "setNewPassword":
                if (!codeOk(p)) return fail("验证码错误");
                if (byPhone == null) return fail("该手机号未注册");
                codes.remove(p.get("phone"));
                byPhone.put("pwd", p.get("pwd"));
                return r;
            case "modifyPassword":
                if (byPhone == null) return fail("该手机号未注册");
                if (!byPhone.get("pwd").equals(p.get("orgPwd"))) return fail("原密码错误");
                byPhone.put("pwd", p.get("newPwd"));
                return r;
            case "messageCount": {
                int guideId = num(p, "guideId", -1);
                r.put("messageCount", unread(messages, guideId));
                r.put("orderCount", unread(orders, guideId));
                return r;
            }
            case "orderList": {
                int status = num(p, "orderStatus", 0);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> o : guideOrders(num(p, "guideId", -1))) {
                    int s = (Integer) o.get("orderStatus");
                    if (status == 1 ? s == 3 : s == 1 || s == 2) list.add(o);
                }
                r.put("orderList", page(list, num(p, "cur", 1)));
                return r;
            }
            case "dayOrder": {
                LocalDate d = LocalDate.parse(p.get("dateStr"), DAY);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> o : guideOrders(num(p, "guideId", -1)))
                    if (covered(o).contains(d)) list.add(o);
                r.put("orderList", list);
                return r;
            }
            case "order": {
                Map<String, Object> o = order(num(p, "orderId", -1));
                if (o == null) return fail("订单不存在");
                r.put("order", o);
                return r;
            }
            case "saveGuideMark": {
                Map<String, Object> o = order(num(p, "orderId", -1));
                if (o == null) return fail("订单不存在");
                o.put("guideMark", p.getOrDefault("guideMark", ""));
                return r;
            }
            case "guidePushList": {
                List<Map<String, Object>> list = new ArrayList<>();
                int guideId = num(p, "guideId", -1);
                for (Map<String, Object> m : messages) if (m.get("guideId").equals(guideId)) list.add(m);
                r.put("pushList", page(list, num(p, "cur", 1)));
                return r;
            }
            case "updateReadFlag": {
                Map<String, Object> m = num(p, "type", 0) == 1 ? order(num(p, "id", -1)) : message(num(p, "id", -1));
                if (m == null) return fail("记录不存在");
                m.put("readFlag", 1);
                return r;
            }
            case "version":
                if (num(p, "type", 0) == 3) {
                    r.put("logo", BASE + "/files/logo.jpg");
                    r.put("date", logoDate);
                } else if (num(p, "type", 0) == 1) {
                    r.put("version", versionCode);
                    r.put("url", BASE + "/files/guide.apk");
                } else {
                    return fail("未知类型");
                }
                return r;
            default:
                if (!Set.of("guideServiceDate", "updateGuideServiceDate", "saveGuideLocation").contains(call)) return null;
        }
        Map<String, Object> guide = guide(num(p, "guideId", -1));
        if (guide == null) return fail("导游不存在");
        switch (call) {
            case "guideServiceDate": {
                List<Map<String, Object>> dates = new ArrayList<>();
                for (Object d : (List<?>) guide.get("serviceDays")) dates.add(Map.of("dateStr", d));
                TreeMap<LocalDate, Integer> counts = new TreeMap<>();
                for (Map<String, Object> o : guideOrders((Integer) guide.get("id")))
                    for (LocalDate d : covered(o)) counts.merge(d, 1, Integer::sum);
                List<Map<String, Object>> perDay = new ArrayList<>();
                counts.forEach((d, n) -> perDay.add(Map.of("date", d.format(DAY), "count", n)));
                r.put("serviceDateList", dates);
                r.put("orderServiceList", perDay);
                return r;
            }
            case "updateGuideServiceDate": {
                List<String> days = new ArrayList<>();
                for (String d : p.getOrDefault("selectDates", "").split(","))
                    if (!d.trim().isEmpty()) days.add(d.trim());
                guide.put("serviceDays", days);
                return r;
            }
            case "saveGuideLocation":
                guide.put("lat", Double.valueOf(p.get("lat")));
                guide.put("lng", Double.valueOf(p.get("lng")));
                return r;
            default:
                return null;
        }
    }

    /** the code sent to this phone by SMS, as the user typed it */
    private boolean codeOk(Map<String, String> p) {
        return p.get("code") != null && p.get("code").equals(codes.get(p.get("phone")));
    }

    private List<Map<String, Object>> guideOrders(int guideId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> o : orders) if (o.get("guideId").equals(guideId)) list.add(o);
        return list;
    }

    private static List<LocalDate> covered(Map<String, Object> o) {
        LocalDate begin = LocalDate.parse((String) o.get("serviceBeginTime"), DAY);
        List<LocalDate> days = new ArrayList<>();
        for (int i = 0; i < (Integer) o.get("countDate"); i++) days.add(begin.plusDays(i));
        return days;
    }

    private static int unread(List<Map<String, Object>> list, int guideId) {
        int n = 0;
        for (Map<String, Object> m : list)
            if (m.get("guideId").equals(guideId) && m.get("readFlag").equals(0)) n++;
        return n;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> list, int cur) {
        int from = Math.max(0, (cur - 1) * PAGE);
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE));
    }
}
