/*
 * Unlike Baidu's face service, the face endpoints here do no face recognition: any image ImageIO
 * can decode counts as one face, and match scores come from plain pixel likeness.
 */
package backend;

import backend.State.Rec;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's HTTP backend, which can't be had: answers
 * {@code LocationService/api.Servlet?method=...} and the upload paths (UploadImgs, UploadFiles,
 * UploadShipImgs) as the app calls them, serves uploads back under {@code LocationService/upload/},
 * the sysfiles pages, help pages, device icons and plain map tiles, and stands in for the Baidu face API that
 * {@code utils.baidu.FaceMatch} calls ({@code oauth/2.0/token}, {@code rest/2.0/face/v3/detect|match}).
 * JDK HttpServer + Gson; every call reads or changes the in-memory {@link State} seeded from
 * backend/seed.json. Replies are {@code {"code":0,"message":..,"data":..}}; code 1 = refused.
 */
public final class BackendServer {

    private static final Set<String> LIST_METHODS = Set.of("GetChildren", "GetUser", "GetDevices", "GetGroups1",
            "GetDevices1", "GetFinalLocations", "GetTrace", "GetFences", "GetAlarms", "GetSOSes", "GetNeighbors",
            "GetShips", "GetInOutPort", "CountPorts", "GetInOutPortCrew", "GetCrews", "GetFishCatchs", "GetItems",
            "GetFunctions");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Path prefix of url(); requests are served with or without it. */
    private static final String MOUNT = "/backend/";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;

    private BackendServer(HttpServer http, ExecutorService pool, State state) {
        this.http = http;
        this.pool = pool;
        this.state = state;
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the seed data loaded. */
    public static BackendServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            BackendServer s = new BackendServer(h, pool, State.load());
            h.createContext("/", s::handle);
            h.setExecutor(pool);
            h.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The base URL for api.url: "http://127.0.0.1:PORT/backend/". The JDK server answers 400 to any
     * request target starting with "//", which the app's "/LocationService/..." paths give on a bare
     * "host/" base; under this prefix they arrive as "/backend//LocationService/..." and are served.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + MOUNT;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The in-memory store (synchronize on it while reading it from another thread). */
    public State state() {
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transport

    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message, null, false, false);
        }
    }

    /** Request parameters: query, form, multipart text fields and JSON body merged. */
    private static final class P extends HashMap<String, String> {
        String g(String k) {
            String v = get(k);
            return v == null ? "" : v.trim();
        }

        String need(String k, String message) {
            String v = g(k);
            if (v.isEmpty()) throw new Fail(message);
            return v;
        }
    }

    private static final class Part {
        final String name, filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    private static final class Req {
        String path, base;
        P p = new P();
        List<Part> files = new ArrayList<>();
        byte[] body;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            q.body = ex.getRequestBody().readAllBytes();
            q.path = dec(ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replace("+", "%2B"));
            if ((q.path + "/").startsWith(MOUNT)) q.path = q.path.substring(MOUNT.length() - 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            q.base = "http://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host) + MOUNT;
            parseForm(ex.getRequestURI().getRawQuery(), q.p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (type.contains("multipart/form-data")) {
                for (Part part : multipart(q.body, type)) {
                    if (part.filename == null) q.p.put(part.name, new String(part.content, UTF_8));
                    else q.files.add(part);
                }
            } else if (type.contains("x-www-form-urlencoded")) {
                parseForm(new String(q.body, UTF_8), q.p);
            } else if (new String(q.body, UTF_8).trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(q.body, UTF_8)).getAsJsonObject().entrySet()) {
                    q.p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
            synchronized (state) {
                r = route(q);
            }
        } catch (Exception e) {
            r = Reply.text(500, "application/json;charset=utf-8", gson.toJson(envelope(-1, String.valueOf(e), null)));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(r.body);
        }
    }

    private Reply route(Req q) {
        String p = q.path;
        switch (p) {
            case "/LocationService/api.Servlet":
                return api(q, q.p.g("method"));
            case "/LocationService/UploadImgs":
                return api(q, "UploadImgs");
            case "/LocationService/UploadFiles":
                return api(q, "UploadFiles");
            case "/LocationService/UploadShipImgs":
                return api(q, "UploadShipImgs");
            case "/oauth/2.0/token":
                return faceToken(q);
            case "/rest/2.0/face/v3/detect":
            case "/rest/2.0/face/v3/match":
                return face(q, p.endsWith("match"));
            default:
        }
        if (p.startsWith("/LocationService/upload/")) {
            byte[] f = state.files.get(p.substring("/LocationService/".length()));
            return f == null ? Reply.text(404, "text/plain", "not found") : new Reply(200, mime(p), f);
        }
        if (p.startsWith("/LocationService/sysfiles/")) {
            String page = state.sysfiles.get(p.substring("/LocationService/sysfiles/".length()));
            return page == null ? Reply.text(404, "text/plain", "not found") : html(page);
        }
        Matcher help = Pattern.compile("/LocationService/help/([^/]+)/([^/]+)\\.html").matcher(p);
        if (help.matches()) {
            for (Rec f : functions(help.group(1))) {
                if (f.s("functionNo").equals(help.group(2))) return html("<h3>" + f.s("functionDesc") + "</h3>" + f.s("html"));
            }
            return Reply.text(404, "text/plain", "not found");
        }
        Matcher icon = Pattern.compile("/LocationService/icons/(\\w+)/ship\\.(png|gif)").matcher(p);
        if (icon.matches()) return new Reply(200, "image/" + icon.group(2), icon(icon.group(1), icon.group(2)));
        // map tiles: the sea chart (TianDiMapActivity, "/std/{z}/{x}/{y}.png") and the terrain layer ("/vt/lyrs=p&...")
        if (p.matches("/std/\\d+/\\d+/\\d+\\.png") || p.startsWith("/vt/")) return new Reply(200, "image/png", icon(p.startsWith("/vt/") ? "terrain" : "sea", "tile"));
        return Reply.text(404, "text/plain", "not found");
    }

    private Reply api(Req q, String method) {
        try {
            return json(envelope(0, "成功", call(method, q)));
        } catch (Fail f) {
            return json(envelope(1, f.getMessage(), LIST_METHODS.contains(method) ? List.of() : null));
        }
    }

    private Object call(String m, Req q) {
        P p = q.p;
        switch (m) {
            // account
            case "Login": return login(p);
            case "RegisterUser": return registerUser(p);
            case "SendPIN": return sendPin(p);
            case "CheckPIN": return checkPin(p);
            case "ResetPassword": return resetPassword(p);
            case "RenewPassword": return renewPassword(p);
            case "ModifyUser": return modifyUser(p);
            case "UnregisterUser": return unregisterUser(p);
            case "GetChildren": return getChildren(p);
            case "GetUser": return getUser(p);
            case "SendFeedback": return sendFeedback(p);
            // devices, locations, fences
            case "GetDevices": return getDevices(p, q);
            case "GetGroups1": return getGroups1(p);
            case "GetDevices1": return getDevices1(p, q);
            case "GetDeviceStatus": return getDeviceStatus(p);
            case "GetFinalLocations": return getFinalLocations(p, q);
            case "GetTrace": return getTrace(p, q);
            case "GetFences": return getFences(p);
            case "GetDetail": return detail(needDevice(p.g("deviceId")), q);
            case "ModifyDetail": return modifyDetail(p, q);
            case "BindDevice": return bindDevice(p);
            case "UnbindDevice": return unbindDevice(p);
            case "DismantleDevice": return dismantleDevice(p);
            // alarms, counts, SOS
            case "GetAlarms": return getAlarms(p);
            case "DeleteAlarms": return deleteAlarms(p);
            case "GetMsgType": return getMsgType(p);
            case "GetSOSes": return getSoses(p);
            case "AddSos": return addSos(p);
            case "AcceptSOSes": return acceptSoses(p);
            // fleet groups
            case "AddNeighbors": return addNeighbors(p);
            case "GetNeighbors": return getNeighbors(p, q);
            case "ModifyNeighbors": return modifyNeighbors(p);
            case "AddMember": return addMember(p);
            case "ModifyMember": return modifyMember(p);
            case "DeleteMember": return deleteMember(p);
            // ships, base data
            case "GetShips": return getShips(p, q);
            case "AddShip": return saveShip(p, true);
            case "ModifyShip": return saveShip(p, false);
            case "GetShipType": return new LinkedHashMap<>(state.shipTypes);
            case "UploadShipImgs": return uploadShipImgs(q);
            case "GetBasedatas": return new LinkedHashMap<>(table(p.need("tableId", "tableId不能为空")));
            // port logs, crews, catches, law enforcement
            case "GetInOutPort": return getInOutPort(p);
            case "ModifyInOutPort": return modifyInOutPort(p);
            case "CountPorts": return countPorts(p);
            case "GetInOutPortCrew": return getInOutPortCrew(p, q);
            case "AddInOutPortCrew": return addInOutPortCrew(p);
            case "DeleteInOutPortCrew": return deleteInOutPortCrew(p);
            case "ModifyInOutPortCrew": return modifyInOutPortCrew(p);
            case "GetCrews": return getCrews(p, q);
            case "UploadImgs": return uploadImgs(q);
            case "AddFishCatchs": return addFishCatchs(p);
            case "GetFishCatchs": return getFishCatchs(p);
            case "GetShipIllegal": return getShipIllegal(p);
            case "AddShipIllegal": return addShipIllegal(p);
            case "UploadFiles": return uploadFiles(q);
            // help
            case "GetItems": return state.helpItems.stream().map(i -> pick(i, "itemCode", "itemDesc")).collect(Collectors.toList());
            case "GetFunctions": return getFunctions(p);
            case "GetFunctionHtml": return getFunctionHtml(p, q);
            // notices, policies, instruments (NoticeListActivity)
            case "GetNotices": return getNotices(p, q);
            case "ReadNotice": return readNotice(p, q);
            case "ReplyNotice": return replyNotice(p);
            default: throw new Fail("未知的接口：" + m);
        }
    }

    // ---------------------------------------------------------------- account

    private Object login(P p) {
        String id = p.need("userId", "用户名不能为空");
        Rec u = find(state.users, "userId", id);
        if (u == null) u = find(state.users, "phoneNo", id);
        if (u == null || !u.s("userPwd").equals(p.g("userPwd"))) throw new Fail("用户名或密码错误");
        if (!p.g("registrationId").isEmpty()) u.put("registrationId", p.g("registrationId"));
        return userOut(u);
    }

    private Object registerUser(P p) {
        String phone = p.need("phoneNo", "手机号不能为空");
        String name = p.need("userName", "名字不能为空");
        String pwd = p.need("userPwd", "密码不能为空");
        if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        if (find(state.users, "phoneNo", phone) != null || find(state.users, "userId", phone) != null) throw new Fail("该手机号已注册");
        state.users.add(new Rec().with("userId", phone, "userPwd", pwd, "userName", name, "phoneNo", phone,
                "identityCardNo", p.g("identityCardNo"), "contacts", "", "contactsPhoneNo", "", "userType", "2",
                "lawExecutor", "0", "parentId", "", "clientFlag", "0", "registerFlag", "1",
                "registrationId", p.g("registrationId"), "registerTime", now()));
        return null;
    }

    private Object sendPin(P p) {
        String phone = p.need("phoneNo", "手机号不能为空");
        if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        long ttl = p.g("expireTm").matches("\\d+") ? Long.parseLong(p.g("expireTm")) : 180;
        String pin = String.format("%06d", RANDOM.nextInt(1_000_000));
        state.pins.put(phone, new Rec().with("pin", pin, "expires", System.currentTimeMillis() + ttl * 1000, "checked", false));
        state.sms.add(new Rec().with("phoneNo", phone, "text", "您的验证码是" + pin + "，" + ttl / 60 + "分钟内有效。", "time", now()));
        return null;
    }

    private Rec livePin(String phone) {
        Rec pin = state.pins.get(phone);
        if (pin == null) throw new Fail("请先获取验证码");
        if (System.currentTimeMillis() > ((Number) pin.get("expires")).longValue()) throw new Fail("验证码已过期");
        return pin;
    }

    private Object checkPin(P p) {
        String phone = p.need("phoneNo", "手机号不能为空");
        String code = p.need("pin", "验证码不能为空");
        Rec pin = livePin(phone);
        if (!pin.s("pin").equals(code)) throw new Fail("验证码错误");
        pin.put("checked", true);
        return null;
    }

    private Object resetPassword(P p) {
        String phone = p.need("phoneNo", "手机号不能为空");
        String pwd = p.need("userPwd", "密码不能为空");
        Rec u = find(state.users, "phoneNo", phone);
        if (u == null) throw new Fail("该手机号未注册");
        if (!Boolean.TRUE.equals(livePin(phone).get("checked"))) throw new Fail("请先验证手机验证码");
        u.put("userPwd", pwd);
        state.pins.remove(phone);
        return null;
    }

    private Object renewPassword(P p) {
        Rec u = needUser(p.g("userId"));
        if (!u.s("userPwd").equals(p.g("oldPwd"))) throw new Fail("原密码错误");
        u.put("userPwd", p.need("newPwd", "新密码不能为空"));
        return null;
    }

    private Object modifyUser(P p) {
        Rec u = needUser(p.g("userId"));
        if (p.containsKey("userName") && p.g("userName").isEmpty()) throw new Fail("名字不能为空");
        for (String k : new String[]{"userName", "phoneNo", "contacts", "identityCardNo", "contactsPhoneNo"}) {
            if (p.containsKey(k)) u.put(k, p.g(k));
        }
        return userOut(u);
    }

    private Object unregisterUser(P p) {
        Rec u = needUser(p.g("userId"));
        if (!u.s("userType").equals("2")) throw new Fail("您的账户不能被注销");
        if (state.users.stream().anyMatch(c -> c.s("parentId").equals(u.s("userId")))) throw new Fail("该账户下还有子账户，不能注销");
        String id = u.s("userId");
        state.users.remove(u);
        for (Rec d : state.devices) if (d.s("userId").equals(id)) d.put("userId", "");
        state.members.removeIf(m -> m.s("userId").equals(id));
        for (Rec g : state.groups) if (g.s("createGroupUser").equals(id)) g.put("groupState", "0");
        return null;
    }

    private Object getChildren(P p) {
        Rec u = needUser(p.g("userId"));
        String root = u.s("clientFlag").equals("1") && !u.s("parentId").isEmpty() ? u.s("parentId") : u.s("userId");
        String kw = p.g("keyword");
        List<Rec> out = new ArrayList<>();
        for (String id : scope(root)) {
            Rec c = find(state.users, "userId", id);
            if (id.equals(root) || c == null) continue;
            if (kw.isEmpty() || c.s("userName").contains(kw) || id.contains(kw)) out.add(pick(c, "userId", "userName", "parentId"));
        }
        return out;
    }

    private Object getUser(P p) {
        Rec u = find(state.users, "userId", p.g("userId"));
        return u == null ? List.of() : List.of(userOut(u));
    }

    private Object sendFeedback(P p) {
        state.feedback.add(new Rec().with("userName", p.g("userName"), "phoneNo", p.g("phoneNo"),
                "content", p.need("content", "反馈意见不能为空"), "time", now()));
        return null;
    }

    private Rec userOut(Rec u) {
        Rec o = new Rec();
        for (String k : new String[]{"userId", "userName", "phoneNo", "userType", "registerFlag", "parentId",
                "clientFlag", "lawExecutor", "contacts", "contactsPhoneNo", "identityCardNo"}) o.put(k, u.s(k));
        return o;
    }

    // ---------------------------------------------------------------- devices, locations, fences

    private Object getDevices(P p, Req q) {
        List<Rec> out = new ArrayList<>();
        for (Rec d : visibleDevices(needUser(p.g("userId")).s("userId"), p.g("showNeighbor").equals("T"))) {
            if (matches(d, p.g("keyword"), p.g("onlineFlag"))) out.add(deviceOut(d, q));
        }
        return out;
    }

    private Object getGroups1(P p) {
        List<Rec> visible = visibleDevices(needUser(p.g("userId")).s("userId"), false);
        List<Rec> out = new ArrayList<>();
        for (Rec g : state.deviceGroups) {
            boolean any = visible.stream().anyMatch(d -> groupOf(d).equals(g.s("groupId")) && matches(d, p.g("keyword"), p.g("onlineFlag")));
            if (any) out.add(new Rec().with("groupId", g.s("groupId"), "groupName", g.s("groupName"),
                    "groupState", "1", "createGroupUser", "", "devices", List.of()));
        }
        return out;
    }

    private Object getDevices1(P p, Req q) {
        List<Rec> out = new ArrayList<>();
        for (Rec d : visibleDevices(needUser(p.g("userId")).s("userId"), false)) {
            if (groupOf(d).equals(p.g("groupId")) && matches(d, p.g("keyword"), p.g("onlineFlag"))) out.add(deviceOut(d, q));
        }
        return out;
    }

    private Object getDeviceStatus(P p) {
        int moving = 0, still = 0, offline = 0, inactive = 0, dereg = 0;
        for (Rec d : visibleDevices(needUser(p.g("userId")).s("userId"), false)) {
            if (!matches(d, p.g("keyword"), "")) continue;
            if (!d.s("activeFlag").equals("1")) inactive++;
            else if (d.s("onlineFlag").equals("2")) moving++;
            else if (d.s("onlineFlag").equals("1")) still++;
            else if (d.s("onlineFlag").equals("3")) dereg++;
            else offline++;
        }
        return new Rec().with("movingNum", moving, "unmovingNum", still, "offlineNum", offline, "unActived", inactive, "unRegister", dereg);
    }

    private Object getFinalLocations(P p, Req q) {
        List<Rec> out = new ArrayList<>();
        for (String id : p.g("deviceIds").split(",")) {
            Rec d = find(state.devices, "deviceId", id.trim());
            Rec pos = d == null ? null : latest(d.s("deviceId"));
            if (pos != null) out.add(locationOut(d, pos, q));
        }
        return out;
    }

    private Object getTrace(P p, Req q) {
        Rec d = needDevice(p.g("deviceId"));
        List<Rec> pts = state.positions.stream()
                .filter(x -> x.s("deviceId").equals(d.s("deviceId")) && inRange(x.s("time"), p.g("startTime"), p.g("endTime")))
                .sorted(Comparator.comparing(x -> x.s("time"))).collect(Collectors.toList());
        List<Rec> out = new ArrayList<>();
        Rec prev = null;
        for (Rec x : pts) {
            Rec o = locationOut(d, x, q);
            if (prev != null) {
                o.put("distance", Geo.meters(prev.d("lat"), prev.d("lng"), x.d("lat"), x.d("lng")));
                o.put("duration", java.time.Duration.between(time(prev.s("time")), time(x.s("time"))).getSeconds() / 86400.0); // in days, as the app reads it
            }
            out.add(o);
            prev = x;
        }
        return out;
    }

    private Object getFences(P p) {
        Set<String> owners = new HashSet<>(ancestors(needUser(p.g("userId")).s("userId")));
        owners.add("");
        List<Rec> out = new ArrayList<>();
        for (Rec f : state.fences) {
            if (!owners.contains(f.s("userId"))) continue;
            List<Rec> pts = new ArrayList<>();
            for (Object o : (List<?>) f.get("points")) {
                List<?> ll = (List<?>) o;
                pts.add(Geo.point(((Number) ll.get(0)).doubleValue(), ((Number) ll.get(1)).doubleValue(), 0));
            }
            out.add(new Rec().with("fenceId", f.s("fenceId"), "fenceName", f.s("fenceName"), "circleFlag", f.s("circleFlag"), "points", pts));
        }
        return out;
    }

    private Object detail(Rec d, Req q) {
        Rec ship = shipOfDevice(d.s("deviceId"));
        Rec s = ship == null ? new Rec() : ship;
        Rec u = find(state.users, "userId", d.s("userId"));
        Rec user = u == null ? new Rec() : u;
        Rec pos = latest(d.s("deviceId"));
        return new Rec().with("deviceType", d.s("deviceType"),
                "userName", first(d.s("detailUserName"), s.s("shipOwner"), user.s("userName")),
                "identityCardNo", first(d.s("detailIdentityCardNo"), s.s("identityCardNo"), user.s("identityCardNo")),
                "phoneNo", first(d.s("detailPhoneNo"), s.s("phoneNo"), user.s("phoneNo")),
                "deviceId", d.s("deviceId"), "imeiNo", d.s("deviceId"), "bdCardNo", d.s("bdCardNo"),
                "shipName", s.s("shipName"), "mmsi", d.s("mmsi"), "callSign", first(d.s("detailCallSign"), s.s("callSign")),
                "shipNo", first(d.s("detailShipNo"), s.s("shipNo")), "shipTypeName", state.shipTypes.getOrDefault(s.s("typeId"), ""),
                "regionName", s.s("regionName"), "portName", s.s("portName"), "shipTexture", s.s("shipTexture"),
                "ownerUser", s.s("shipOwner"), "expiration", d.s("expiration"),
                "location", pos == null ? null : locationOut(d, pos, q), "location1", pos == null ? "" : address(pos));
    }

    private Object modifyDetail(P p, Req q) {
        Rec d = needDevice(p.g("deviceId"));
        String[][] keys = {{"shipNo", "detailShipNo"}, {"callSign", "detailCallSign"}, {"userName", "detailUserName"},
                {"phoneNo", "detailPhoneNo"}, {"identityCardNo", "detailIdentityCardNo"}};
        for (String[] k : keys) if (p.containsKey(k[0])) d.put(k[1], p.g(k[0]));
        return detail(d, q);
    }

    private Object bindDevice(P p) {
        Rec u = needUser(p.g("userId"));
        Rec d = needDevice(p.need("deviceId", "imei不能为空"));
        if (!d.s("extraCode").equalsIgnoreCase(p.need("extraCode", "SN不能为空"))) throw new Fail("IMEI与SN不匹配");
        if (d.s("userId").equals(u.s("userId"))) throw new Fail("该设备已绑定到当前账户");
        if (!d.s("userId").isEmpty()) throw new Fail("该设备已被其他用户绑定");
        d.put("userId", u.s("userId"));
        d.put("activeFlag", "1");
        d.put("bindTime", now());
        return null;
    }

    private Object unbindDevice(P p) {
        Set<String> scope = scope(needUser(p.g("userId")).s("userId"));
        Rec d = needDevice(p.g("deviceId"));
        if (d.s("userId").isEmpty() || !scope.contains(d.s("userId"))) throw new Fail("该设备未绑定到当前账户");
        d.put("userId", "");
        return null;
    }

    private Object dismantleDevice(P p) {
        Rec ship = needShip(p.need("shipNo", "船号不能为空"));
        needUser(p.g("userId"));
        Rec old = find(state.devices, "deviceId", ship.s("deviceId"));
        if (old == null) throw new Fail("该船舶没有安装设备");
        if (p.g("operateFlag").equals("1")) {
            Rec fresh = needDevice(p.need("deviceId", "新设备号不能为空"));
            Rec other = shipOfDevice(fresh.s("deviceId"));
            if (other != null) throw new Fail("该设备已安装在船舶" + other.s("shipNo") + "上");
            fresh.put("activeFlag", "1");
            fresh.put("DismantleFlag", "0");
            ship.put("deviceId", fresh.s("deviceId"));
        } else if (p.g("operateFlag").equals("0")) {
            ship.put("deviceId", "");
        } else {
            throw new Fail("operateFlag不正确");
        }
        old.put("DismantleFlag", "1");
        old.put("dismantledBy", p.g("userId"));
        old.put("dismantleTime", now());
        return null;
    }

    // ---------------------------------------------------------------- alarms, counts, SOS

    private Object getAlarms(P p) {
        Set<String> ids;
        if (p.containsKey("deviceIds")) {
            ids = new HashSet<>(Arrays.asList(p.g("deviceIds").split("\\s*,\\s*")));
        } else {
            ids = ids(visibleDevices(needUser(p.g("userId")).s("userId"), false));
        }
        return state.alarms.stream().filter(a -> ids.contains(a.s("deviceId")))
                .sorted(Comparator.comparing((Rec a) -> a.s("alarmTime")).reversed())
                .map(a -> {
                    Rec d = find(state.devices, "deviceId", a.s("deviceId"));
                    return new Rec().with("alarmId", a.s("alarmId"), "deviceId", a.s("deviceId"),
                            "deviceName", d == null ? "" : d.s("deviceName"), "alarmTime", a.s("alarmTime"),
                            "alarmName", a.s("alarmName"), "point", Geo.point(a.d("lat"), a.d("lng"), 0));
                }).collect(Collectors.toList());
    }

    private Object deleteAlarms(P p) {
        Set<String> mine = ids(visibleDevices(needUser(p.g("userId")).s("userId"), false));
        Set<String> wanted = new HashSet<>(Arrays.asList(p.need("alarmIds", "请选中至少一条记录").split("\\s*,\\s*")));
        boolean removed = state.alarms.removeIf(a -> wanted.contains(a.s("alarmId")) && mine.contains(a.s("deviceId")));
        if (!removed) throw new Fail("没有可删除的告警");
        return null;
    }

    private Object getMsgType(P p) {
        String userId = needUser(p.g("userId")).s("userId");
        Set<String> mine = ids(visibleDevices(userId, false));
        Rec o = new Rec().with("ALARM", (int) state.alarms.stream().filter(a -> mine.contains(a.s("deviceId"))).count(),
                "SOS", (int) state.soses.stream().filter(s -> s.s("state").equals("0") && mine.contains(s.s("deviceId"))).count());
        for (int t = 1; t <= 3; t++) {
            String type = String.valueOf(t);
            o.put("TZLX" + t, (int) state.notices.stream().filter(n -> n.s("type").equals(type)
                    && !(n.get("readBy") instanceof List && ((List<?>) n.get("readBy")).contains(userId))).count());
        }
        return o;
    }

    private Object getSoses(P p) {
        Set<String> mine = ids(visibleDevices(needUser(p.g("userId")).s("userId"), false));
        String kw = p.g("keyWord");
        return state.soses.stream().filter(s -> s.s("state").equals("0") && mine.contains(s.s("deviceId"))
                && (kw.isEmpty() || s.s("deviceId").equals(kw) || s.s("deviceName").contains(kw)))
                .map(s -> pick(s, "sosId", "deviceId", "deviceName", "sosTime", "state", "point")).collect(Collectors.toList());
    }

    private Object addSos(P p) {
        Rec d = needDevice(p.g("deviceId"));
        if (activeSos(d.s("deviceId")) != null) throw new Fail("该设备的SOS求救已发出");
        Rec pos = latest(d.s("deviceId"));
        state.soses.add(new Rec().with("sosId", state.nextId("S"), "deviceId", d.s("deviceId"), "deviceName", d.s("deviceName"),
                "sosTime", now(), "state", "0", "point", pos == null ? null : Geo.point(pos.d("lat"), pos.d("lng"), pos.d("alt"))));
        return null;
    }

    private Object acceptSoses(P p) {
        String userId = needUser(p.g("userId")).s("userId");
        Rec s = activeSos(p.g("deviceId"));
        if (s == null || !ids(visibleDevices(userId, false)).contains(s.s("deviceId"))) throw new Fail("没有待处理的SOS求救");
        s.put("state", "1");
        s.put("acceptUser", userId);
        s.put("acceptTime", now());
        return null;
    }

    private Rec activeSos(String deviceId) {
        return state.soses.stream().filter(s -> s.s("deviceId").equals(deviceId) && s.s("state").equals("0")).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- fleet groups

    private Object addNeighbors(P p) {
        Rec u = needUser(p.g("userId"));
        String name = p.need("groupName", "跟帮名称不能为空");
        Rec ship = needShip(p.need("shipNo", "请选择船舶"));
        if (!owner(ship).equals(u.s("userId"))) throw new Fail("只能用自己的船舶创建跟帮");
        String id = state.nextId("G");
        state.groups.add(new Rec().with("groupId", id, "groupName", name, "groupState", "1",
                "createGroupUser", u.s("userId"), "createTime", now()));
        state.members.add(new Rec().with("groupId", id, "userId", u.s("userId"), "shipNo", ship.s("shipNo"), "groupMemberState", "1"));
        return null;
    }

    private Object getNeighbors(P p, Req q) {
        String kw = p.g("keyword");
        switch (p.g("type")) {
            case "1": {
                List<Rec> out = new ArrayList<>();
                for (Rec s : state.ships) {
                    Rec u = find(state.users, "userId", owner(s));
                    if (u == null) continue;
                    if (kw.isEmpty() || s.s("shipNo").contains(kw) || s.s("shipName").contains(kw)
                            || u.s("userName").contains(kw) || u.s("phoneNo").contains(kw)) {
                        Rec d = find(state.devices, "deviceId", s.s("deviceId"));
                        out.add(new Rec().with("shipNo", s.s("shipNo"), "shipName", s.s("shipName"), "userId", u.s("userId"),
                                "userName", u.s("userName"), "deviceId", s.s("deviceId"),
                                "deviceState", d == null ? "0" : d.s("onlineFlag"), "groupMemberState", ""));
                    }
                }
                return out;
            }
            case "2":
            case "3": {
                boolean mine = p.g("type").equals("2");
                List<Rec> out = new ArrayList<>();
                for (Rec g : state.groups) {
                    boolean creator = g.s("createGroupUser").equals(kw);
                    boolean member = state.members.stream().anyMatch(m -> m.s("groupId").equals(g.s("groupId"))
                            && m.s("userId").equals(kw) && !m.s("groupMemberState").equals("2"));
                    if (mine ? creator : member && !creator) {
                        out.add(new Rec().with("groupId", g.s("groupId"), "groupName", g.s("groupName"), "groupState", g.s("groupState"),
                                "createGroupUser", g.s("createGroupUser"), "devices", List.of()));
                    }
                }
                return out;
            }
            case "4": {
                Rec g = needGroup(kw);
                List<Rec> out = new ArrayList<>();
                for (Rec m : state.members) {
                    if (!m.s("groupId").equals(g.s("groupId"))) continue;
                    Rec ship = find(state.ships, "shipNo", m.s("shipNo"));
                    Rec d = ship == null ? null : find(state.devices, "deviceId", ship.s("deviceId"));
                    Rec o = d == null ? new Rec() : deviceOut(d, q);
                    o.put("userId", m.s("userId"));
                    o.put("shipNo", m.s("shipNo"));
                    o.put("shipName", ship == null ? m.s("shipNo") : ship.s("shipName"));
                    o.put("groupId", g.s("groupId"));
                    o.put("groupName", g.s("groupName"));
                    o.put("groupMemberState", m.s("groupMemberState"));
                    o.put("createGroupUser", g.s("createGroupUser"));
                    o.putIfAbsent("deviceId", "");
                    o.putIfAbsent("deviceState", "0");
                    out.add(o);
                }
                return out;
            }
            default:
                throw new Fail("type不正确");
        }
    }

    private Object modifyNeighbors(P p) {
        Rec g = needGroup(p.g("groupId"));
        String state0 = p.g("groupState");
        if (!state0.isEmpty() && !state0.equals("0") && !state0.equals("1")) throw new Fail("groupState不正确");
        if (p.containsKey("groupName")) g.put("groupName", p.need("groupName", "名称不可为空！"));
        if (!state0.isEmpty()) g.put("groupState", state0);
        return null;
    }

    private Object addMember(P p) {
        Rec g = needGroup(p.g("groupId"));
        if (!g.s("groupState").equals("1")) throw new Fail("跟帮已解散");
        Rec u = needUser(p.g("userId"));
        Rec ship = needShip(p.g("shipNo"));
        if (!owner(ship).equals(u.s("userId"))) throw new Fail("船舶与用户不匹配");
        Rec m = member(g.s("groupId"), u.s("userId"), ship.s("shipNo"));
        if (m != null && m.s("groupMemberState").equals("1")) throw new Fail("该船舶已在跟帮中");
        if (m != null && m.s("groupMemberState").equals("0")) throw new Fail("已邀请，等待对方同意");
        if (m != null) m.put("groupMemberState", "0");
        else state.members.add(new Rec().with("groupId", g.s("groupId"), "userId", u.s("userId"), "shipNo", ship.s("shipNo"), "groupMemberState", "0"));
        return null;
    }

    private Object modifyMember(P p) {
        Rec m = needMember(p);
        String st = p.g("groupMemberState");
        if (!st.equals("1") && !st.equals("2")) throw new Fail("groupMemberState不正确");
        if (!m.s("groupMemberState").equals("0")) throw new Fail("该邀请已处理");
        m.put("groupMemberState", st);
        return null;
    }

    private Object deleteMember(P p) {
        state.members.remove(needMember(p));
        return null;
    }

    private Rec member(String groupId, String userId, String shipNo) {
        return state.members.stream().filter(m -> m.s("groupId").equals(groupId) && m.s("userId").equals(userId)
                && m.s("shipNo").equals(shipNo)).findFirst().orElse(null);
    }

    private Rec needMember(P p) {
        Rec m = member(needGroup(p.g("groupId")).s("groupId"), p.g("userId"), p.g("shipNo"));
        if (m == null) throw new Fail("该成员不在跟帮中");
        return m;
    }

    // ---------------------------------------------------------------- ships

    private Object getShips(P p, Req q) {
        String kw = p.g("keyword"), no = p.g("shipNo");
        Rec u = find(state.users, "userId", p.g("userId"));
        Set<String> own = u != null && u.s("userType").equals("2") ? new HashSet<>() : null;
        if (own != null) for (Rec s : shipsOf(u.s("userId"))) own.add(s.s("shipNo"));
        List<Rec> out = new ArrayList<>();
        for (Rec s : state.ships) {
            if (!no.isEmpty() && !s.s("shipNo").equals(no)) continue;
            if (!kw.isEmpty() && !(s.s("shipNo").contains(kw) || s.s("shipName").contains(kw) || s.s("shipOwner").contains(kw)
                    || s.s("phoneNo").contains(kw) || s.s("deviceId").contains(kw))) continue;
            if (own != null && !own.contains(s.s("shipNo"))) continue;
            Rec o = pick(s, "shipNo", "shipName", "shipOwner", "phoneNo", "deviceId", "identityCardNo", "contacts",
                    "contactsPhoneNo", "typeId", "buildDate", "callSign", "regionName", "portName", "logUserId", "state");
            o.put("ownerUserId", owner(s));
            o.put("typeName", state.shipTypes.getOrDefault(s.s("typeId"), ""));
            Map<String, String> appendix = new LinkedHashMap<>();
            if (s.get("appendix") instanceof Map) {
                ((Map<?, ?>) s.get("appendix")).forEach((k, v) -> appendix.put(String.valueOf(k), q.base + "LocationService/" + encPath(String.valueOf(v))));
            }
            o.put("appendix", appendix);
            out.add(o);
        }
        return out;
    }

    private Object saveShip(P p, boolean add) {
        String no = p.need("shipNo", "船号不能为空");
        Rec ship = find(state.ships, "shipNo", no);
        if (add && ship != null) throw new Fail("船舶" + no + "已存在");
        if (!add && ship == null) throw new Fail("船舶" + no + "不存在");
        if (!p.g("typeId").isEmpty() && !state.shipTypes.containsKey(p.g("typeId"))) throw new Fail("船舶类型不存在");
        if (!p.g("phoneNo").isEmpty() && !p.g("phoneNo").matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        String deviceId = p.g("deviceId");
        if (!deviceId.isEmpty()) {
            Rec d = needDevice(deviceId);
            Rec other = shipOfDevice(deviceId);
            if (other != null && other != ship) throw new Fail("该设备已安装在船舶" + other.s("shipNo") + "上");
            d.put("activeFlag", "1");
            d.put("DismantleFlag", "0");
        }
        if (add) {
            ship = new Rec().with("shipNo", no, "shipName", no, "ownerUserId", "", "state", "1", "appendix", new LinkedHashMap<String, String>(),
                    "createTime", now());
            state.ships.add(ship);
        }
        for (String k : new String[]{"shipName", "shipOwner", "phoneNo", "deviceId", "identityCardNo", "contacts",
                "contactsPhoneNo", "typeId", "buildDate", "logUserId"}) {
            if (p.containsKey(k)) ship.put(k, p.g(k));
        }
        if (ship.s("shipName").isEmpty()) ship.put("shipName", no);
        return null;
    }

    private Object uploadShipImgs(Req q) {
        Rec ship = needShip(q.p.need("shipNo", "船号不能为空"));
        if (q.files.isEmpty()) throw new Fail("没有上传文件");
        Map<String, Object> appendix = new LinkedHashMap<>();
        if (ship.get("appendix") instanceof Map) ((Map<?, ?>) ship.get("appendix")).forEach((k, v) -> appendix.put(String.valueOf(k), v));
        for (Part f : q.files) {
            String name = safeName(f.filename);
            String key = "upload/shipImgs/" + ship.s("shipNo") + name;
            state.files.put(key, f.content);
            if (name.matches("IMG\\d_.*")) appendix.keySet().removeIf(k -> k.startsWith(name.substring(0, 5)));
            appendix.put(name, key);
        }
        ship.put("appendix", appendix);
        return "";
    }

    // ---------------------------------------------------------------- port logs, crews

    private Object getInOutPort(P p) {
        Set<String> ships = ids(shipsOf(needUser(p.g("userId")).s("userId")), "shipNo");
        return state.portLogs.stream().filter(l -> ships.contains(l.s("shipNo")) && inRange(l.s("time"), p.g("startTime"), p.g("endTime")))
                .sorted(Comparator.comparing((Rec l) -> l.s("time")).reversed())
                .map(l -> pick(l, "id", "inOut", "shipNo", "time", "portName", "crewsFlag", "certValid", "fishCatchsCnt",
                        "fishCatchs", "outCrews", "guidingDevice", "lifeSavingDev", "fishingGear", "remarks"))
                .collect(Collectors.toList());
    }

    private Object modifyInOutPort(P p) {
        Rec log = needPortLog(p.g("id"));
        Set<String> ships = ids(shipsOf(needUser(p.g("userId")).s("userId")), "shipNo");
        if (!ships.contains(log.s("shipNo"))) throw new Fail("无权报备该船舶的进出港记录");
        String[][] lists = {{"fishCatchs", "1008"}, {"guidingDevice", "1009"}, {"lifeSavingDev", "1010"}, {"fishingGear", "1011"}, {"outCrews", "1012"}};
        for (String[] l : lists) checkIds(p.g(l[0]), l[1]);
        if (!p.g("fishCatchsCnt").isEmpty() && !p.g("fishCatchsCnt").matches("\\d+(\\.\\d+)?")) throw new Fail("渔获数量不正确");
        for (String k : new String[]{"fishCatchs", "fishCatchsCnt", "outCrews", "crewsFlag", "certValid", "guidingDevice",
                "lifeSavingDev", "fishingGear", "remarks"}) {
            if (p.containsKey(k)) log.put(k, p.g(k));
        }
        log.put("reportTime", now());
        return null;
    }

    private Object countPorts(P p) {
        String userId = needUser(p.g("userId")).s("userId");
        List<Rec> out = new ArrayList<>();
        for (Rec s : shipsOf(userId)) {
            Map<String, int[]> byPort = new LinkedHashMap<>();
            for (Rec l : state.portLogs) {
                if (!l.s("shipNo").equals(s.s("shipNo")) || !inRange(l.s("time"), p.g("startTime"), p.g("endTime"))) continue;
                int[] n = byPort.computeIfAbsent(l.s("portName"), k -> new int[2]);
                n[l.s("inOut").equals("IN") ? 0 : 1]++;
            }
            long alarms = state.alarms.stream().filter(a -> !s.s("deviceId").isEmpty() && a.s("deviceId").equals(s.s("deviceId"))
                    && inRange(a.s("alarmTime"), p.g("startTime"), p.g("endTime"))).count();
            byPort.forEach((port, n) -> out.add(new Rec().with("portName", port,
                    "shipTypeName", state.shipTypes.getOrDefault(s.s("typeId"), ""), "shipName", s.s("shipName"),
                    "inNum", String.valueOf(n[0]), "outNum", String.valueOf(n[1]), "alarmNum", String.valueOf(alarms))));
        }
        return out;
    }

    private Object getInOutPortCrew(P p, Req q) {
        Rec log = needPortLog(p.g("id"));
        return state.portCrews.stream().filter(c -> c.s("inOutPortId").equals(log.s("id"))).map(c -> crewOut(c, q)).collect(Collectors.toList());
    }

    private Object addInOutPortCrew(P p) {
        Rec log = needPortLog(p.g("id"));
        List<String[]> entries = new ArrayList<>();
        for (String e : p.need("crewInfo", "船员信息不能为空").split(";")) {
            if (e.trim().isEmpty()) continue;
            String[] f = e.split(",", -1);
            if (f.length < 2 || f[0].trim().isEmpty()) throw new Fail("船员信息格式不正确：" + e);
            if (f[1].trim().isEmpty()) throw new Fail("船员姓名不能为空");
            entries.add(new String[]{f[0].trim(), f[1].trim(), f.length > 2 ? f[2].trim() : ""});
        }
        for (String[] e : entries) {
            Rec c = state.portCrews.stream().filter(x -> x.s("inOutPortId").equals(log.s("id")) && x.s("certNo").equals(e[0])).findFirst().orElse(null);
            if (c == null) {
                c = new Rec().with("crewId", state.nextId("C"), "inOutPortId", log.s("id"));
                state.portCrews.add(c);
            }
            c.with("certNo", e[0], "crewName", e[1], "phoneNo", e[2]);
            registerCrew(e[0], e[1], e[2]);
        }
        return null;
    }

    private Object deleteInOutPortCrew(P p) {
        Rec log = needPortLog(p.g("id"));
        String cert = p.need("certNo", "身份证号不能为空");
        if (!state.portCrews.removeIf(c -> c.s("inOutPortId").equals(log.s("id")) && c.s("certNo").equals(cert))) throw new Fail("该船员不在记录中");
        return null;
    }

    private Object modifyInOutPortCrew(P p) {
        Rec c = find(state.portCrews, "crewId", p.need("id", "id不可为空！"));
        if (c == null) throw new Fail("船员不存在");
        String cert = p.need("certNo", "身份证号不能为空");
        String name = p.need("name", "船员姓名不能为空");
        boolean taken = state.portCrews.stream().anyMatch(x -> x != c && x.s("inOutPortId").equals(c.s("inOutPortId")) && x.s("certNo").equals(cert));
        if (taken) throw new Fail("该身份证号的船员已在记录中");
        c.with("certNo", cert, "crewName", name, "phoneNo", p.g("phoneNo"));
        registerCrew(cert, name, p.g("phoneNo"));
        return null;
    }

    private Object getCrews(P p, Req q) {
        String cert = p.g("certNo"), kw = p.g("keyword");
        if (cert.isEmpty() && kw.isEmpty()) return List.of();
        return state.crews.stream().filter(c -> cert.isEmpty() ? c.s("crewName").contains(kw) || c.s("phoneNo").contains(kw)
                : c.s("certNo").startsWith(cert)).map(c -> crewOut(c, q)).collect(Collectors.toList());
    }

    private Object uploadImgs(Req q) {
        if (q.files.isEmpty()) throw new Fail("没有上传文件");
        String name = safeName(q.files.get(0).filename);
        if (!name.contains(".")) name += ".jpg";
        state.files.put("upload/imgs/" + name, q.files.get(0).content);
        return q.base + "LocationService/upload/imgs/" + encPath(name);
    }

    private void registerCrew(String cert, String name, String phone) {
        Rec c = find(state.crews, "certNo", cert);
        if (c == null) state.crews.add(c = new Rec().with("certNo", cert));
        c.with("crewName", name, "phoneNo", phone);
    }

    private Rec crewOut(Rec c, Req q) {
        String photo = "upload/imgs/" + c.s("certNo") + ".jpg";
        return new Rec().with("crewId", c.s("crewId"), "certNo", c.s("certNo"), "crewName", c.s("crewName"), "phoneNo", c.s("phoneNo"),
                "imgUrl", state.files.containsKey(photo) ? q.base + "LocationService/" + encPath(photo) : "");
    }

    // ---------------------------------------------------------------- catches, law enforcement

    private Object addFishCatchs(P p) {
        Rec u = needUser(p.g("userId"));
        Rec ship = needShip(p.need("shipNo", "请选择需要申报的船舶"));
        if (!ids(shipsOf(u.s("userId")), "shipNo").contains(ship.s("shipNo"))) throw new Fail("无权申报该船舶的渔获");
        String date = p.need("catchsDate", "申报时间不能为空");
        time(date);
        if (!p.g("jobRegions").isEmpty()) checkIds(p.g("jobRegions"), "1016");
        List<Rec> items = new ArrayList<>();
        for (String e : p.need("catchsList", "请添加渔获").split(";")) {
            String[] f = e.split(",");
            if (f.length != 2 || !table("1008").containsKey(f[0].trim())) throw new Fail("渔获类型不正确：" + e);
            if (!f[1].trim().matches("\\d+(\\.\\d+)?") || Double.parseDouble(f[1].trim()) <= 0) throw new Fail("渔获重量不正确：" + e);
            items.add(new Rec().with("typeCode", f[0].trim(), "weight", Double.parseDouble(f[1].trim())));
        }
        state.catches.add(new Rec().with("id", state.nextId("FC"), "userId", u.s("userId"), "shipNo", ship.s("shipNo"),
                "catchsDate", date, "catchsPlace", p.g("catchsPlace"), "jobRegions", p.g("jobRegions"), "items", items, "reportTime", now()));
        return null;
    }

    private Object getFishCatchs(P p) {
        String userId = needUser(p.g("userId")).s("userId");
        List<Rec> out = new ArrayList<>();
        if (p.containsKey("pageNum")) {
            List<Rec> mine = state.catches.stream().filter(c -> c.s("userId").equals(userId))
                    .sorted(Comparator.comparing((Rec c) -> c.s("catchsDate")).reversed()).collect(Collectors.toList());
            for (Rec c : page(mine, p)) {
                List<Rec> items = (List<Rec>) c.get("items");
                out.add(new Rec().with("id", c.s("id"), "shipNo", c.s("shipNo"), "reportDate", c.s("catchsDate"), "times", "1",
                        "typeSum", String.valueOf(items.stream().map(i -> i.s("typeCode")).distinct().count()),
                        "cnt", num(items.stream().mapToDouble(i -> i.d("weight")).sum())));
            }
            return out;
        }
        Set<String> scope = scope(userId);
        Set<String> ships = ids(shipsOf(userId), "shipNo");
        Map<String, List<Rec>> byShip = new LinkedHashMap<>();
        for (Rec c : state.catches) {
            if (!inRange(c.s("catchsDate"), p.g("startTime"), p.g("endTime"))) continue;
            if (scope.contains(c.s("userId")) || ships.contains(c.s("shipNo"))) byShip.computeIfAbsent(c.s("shipNo"), k -> new ArrayList<>()).add(c);
        }
        byShip.forEach((ship, list) -> {
            List<Rec> items = list.stream().flatMap(c -> ((List<Rec>) c.get("items")).stream()).collect(Collectors.toList());
            out.add(new Rec().with("shipNo", ship, "times", String.valueOf(list.size()),
                    "typeSum", String.valueOf(items.stream().map(i -> i.s("typeCode")).distinct().count()),
                    "cnt", num(items.stream().mapToDouble(i -> i.d("weight")).sum()), "reportDate", list.get(list.size() - 1).s("catchsDate")));
        });
        return out;
    }

    private Object getShipIllegal(P p) {
        String no = needShip(p.need("shipNo", "船号不能为空")).s("shipNo");
        List<Rec> all = state.lawRecords.stream().filter(r -> r.s("shipNo").equals(no))
                .sorted(Comparator.comparing((Rec r) -> r.s("processingTime")).reversed()).collect(Collectors.toList());
        List<Rec> records = page(all, p).stream().map(r -> pick(r, "id", "shipNo", "illegallyDate", "processingTime", "illegallyPosition",
                "illegalDesc", "punishDesc", "lawType", "certificateInfo", "punishUserId", "processingFlag", "files")).collect(Collectors.toList());
        return new Rec().with("records", records, "total", all.size(), "pageNum", p.g("pageNum"), "pageRow", p.g("pageRow"));
    }

    private Object addShipIllegal(P p) {
        Rec ship = needShip(p.need("shipNo", "请输入船名号！"));
        Rec officer = needUser(p.g("punishUserId"));
        if (!officer.s("userType").equals("1") || !officer.s("lawExecutor").equals("1")) throw new Fail("您不是执法用户，无权限操作！");
        String when = p.need("processingTime", "检查时间不能为空");
        time(when);
        checkIds(p.g("illegalDesc"), "1015");
        if (!p.g("lawType").isEmpty() && !p.g("lawType").matches("[12]")) throw new Fail("处理方式不正确");
        String id = state.nextId("L");
        state.lawRecords.add(new Rec().with("id", id, "shipNo", ship.s("shipNo"), "illegallyDate", when, "processingTime", when,
                "illegallyPosition", p.g("illegallyPosition"), "illegalDesc", p.g("illegalDesc"), "punishDesc", p.g("punishDesc"),
                "lawType", p.g("lawType"), "certificateInfo", p.g("certificateInfo"), "punishUserId", officer.s("userId"),
                "processingFlag", p.g("lawType").isEmpty() && p.g("punishDesc").isEmpty() ? "0" : "1", "files", new ArrayList<String>()));
        return id;
    }

    private Object uploadFiles(Req q) {
        Rec r = find(state.lawRecords, "id", q.p.need("id", "记录id不能为空"));
        if (r == null) throw new Fail("执法记录不存在");
        if (q.files.isEmpty()) throw new Fail("没有上传文件");
        List<String> urls = (List<String>) r.get("files");
        for (Part f : q.files) {
            String key = "upload/files/" + r.s("id") + "_" + f.name + "_" + safeName(f.filename);
            state.files.put(key, f.content);
            urls.add(q.base + "LocationService/" + encPath(key));
        }
        return null;
    }

    // ---------------------------------------------------------------- notices

    /** One page of the notices of a type (1 notice, 2 policy, 3 instrument), newest first; readFlag is this user's. */
    private Object getNotices(P p, Req q) {
        String userId = needUser(p.g("userId")).s("userId");
        String type = p.need("type", "通知类型不能为空");
        List<Rec> all = state.notices.stream().filter(n -> n.s("type").equals(type))
                .sorted(Comparator.comparing((Rec n) -> n.s("sendDate")).reversed()).collect(Collectors.toList());
        return page(all, p).stream().map(n -> noticeOut(n, userId, q)).collect(Collectors.toList());
    }

    /** Opening a notice: the user is among its readers (GetMsgType's TZLX counts fall) and its read count grows. */
    private Object readNotice(P p, Req q) {
        String userId = needUser(p.g("userId")).s("userId");
        Rec n = needNotice(p.g("noticeId"));
        List<Object> readBy = (List<Object>) n.computeIfAbsent("readBy", k -> new ArrayList<>());
        if (!readBy.contains(userId)) readBy.add(userId);
        n.put("times", (long) n.d("times") + 1);
        return noticeOut(n, userId, q);
    }

    private Object replyNotice(P p) {
        String userId = needUser(p.g("userId")).s("userId");
        Rec n = needNotice(p.g("noticeId"));
        String content = p.need("content", "回复内容不能为空");
        ((List<Object>) n.computeIfAbsent("replies", k -> new ArrayList<>()))
                .add(new Rec().with("userId", userId, "content", content, "time", now()));
        return null;
    }

    private Rec needNotice(String id) {
        Rec n = find(state.notices, "noticeId", id);
        if (n == null) throw new Fail("通知不存在");
        return n;
    }

    private Rec noticeOut(Rec n, String userId, Req q) {
        List<Rec> appendix = new ArrayList<>();
        for (Object a : (List<?>) n.getOrDefault("appendix", List.of())) {
            Map<?, ?> m = (Map<?, ?>) a;
            appendix.add(new Rec().with("name", String.valueOf(m.get("name")),
                    "url", q.base + "LocationService/" + encPath(String.valueOf(m.get("path")))));
        }
        boolean read = n.get("readBy") instanceof List && ((List<?>) n.get("readBy")).contains(userId);
        return new Rec().with("noticeId", n.s("noticeId"), "type", n.s("type"), "title", n.s("title"), "content", n.s("content"),
                "sendDate", n.s("sendDate"), "times", n.s("times"), "readFlag", read ? "1" : "0", "appendix", appendix);
    }

    // ---------------------------------------------------------------- help pages

    private List<Rec> functions(String itemCode) {
        Rec item = find(state.helpItems, "itemCode", itemCode);
        if (item == null) return List.of();
        List<Rec> out = new ArrayList<>();
        for (Object f : (List<?>) item.get("functions")) {
            Rec r = new Rec();
            ((Map<?, ?>) f).forEach((k, v) -> r.put(String.valueOf(k), v));
            out.add(r);
        }
        return out;
    }

    private Object getFunctions(P p) {
        if (find(state.helpItems, "itemCode", p.g("itemCode")) == null) throw new Fail("帮助条目不存在");
        return functions(p.g("itemCode")).stream().map(f -> pick(f, "functionNo", "functionDesc")).collect(Collectors.toList());
    }

    private Object getFunctionHtml(P p, Req q) {
        for (Rec f : functions(p.g("itemCode"))) {
            if (f.s("functionNo").equals(p.g("functionNo"))) {
                return q.base + "LocationService/help/" + encPath(p.g("itemCode")) + "/" + encPath(p.g("functionNo")) + ".html";
            }
        }
        throw new Fail("帮助页面不存在");
    }

    // ---------------------------------------------------------------- face API (Baidu) stand-in

    private Reply faceToken(Req q) {
        // Any non-empty client_id and client_secret get a token here, unlike Baidu's OAuth
        // endpoint, which issues tokens only for keys it has registered.
        if (!q.p.g("grant_type").equals("client_credentials") || q.p.g("client_id").isEmpty() || q.p.g("client_secret").isEmpty()) {
            return json(new Rec().with("error", "invalid_client", "error_description", "unknown client id"));
        }
        String token = "24." + Long.toHexString(RANDOM.nextLong()) + "." + (System.currentTimeMillis() / 1000);
        state.faceTokens.add(token);
        return json(new Rec().with("access_token", token, "expires_in", 2592000, "scope", "brain_all_scope vis-faceverify_faceverify"));
    }

    private Reply face(Req q, boolean match) {
        // A token is accepted for as long as this State lives, whatever expires_in says, whereas
        // Baidu's tokens lapse when that time runs out.
        if (!state.faceTokens.contains(q.p.g("access_token"))) return faceError(110, "Access token invalid or no longer valid");
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(q.body, UTF_8));
        } catch (RuntimeException e) {
            return faceError(222200, "request body should be json format");
        }
        JsonArray images = new JsonArray();
        if (match && body.isJsonArray()) images = body.getAsJsonArray();
        else if (!match && body.isJsonObject()) images.add(body);
        if (images.size() != (match ? 2 : 1)) return faceError(222001, "param[image] is null");
        List<BufferedImage> faces = new ArrayList<>();
        for (JsonElement e : images) {
            JsonObject o = e.getAsJsonObject();
            String image = o.has("image") ? o.get("image").getAsString() : "";
            String type = o.has("image_type") ? o.get("image_type").getAsString() : "";
            byte[] bytes;
            if (type.equals("BASE64")) {
                try {
                    bytes = Base64.getMimeDecoder().decode(image);
                } catch (IllegalArgumentException ex) {
                    return faceError(222203, "image check fail");
                }
            } else if (type.equals("URL")) {
                String path;
                try {
                    path = URI.create(image.replace(" ", "%20")).getPath();
                } catch (IllegalArgumentException ex) {
                    return faceError(222204, "image_url_download_fail");
                }
                // A URL image is looked up only among this server's own uploads, with or without
                // the /backend/ prefix and the LocationService/ segment. Any other URL fails with
                // 222204, whereas Baidu's service downloads the image from the web.
                bytes = path == null ? null : state.files.get(path.replaceAll("/{2,}", "/").replaceFirst("^" + MOUNT, "/").replaceFirst("^/LocationService/", ""));
                if (bytes == null) return faceError(222204, "image_url_download_fail");
            } else {
                return faceError(222005, "param[image_type] format error");
            }
            BufferedImage img;
            try {
                img = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException ex) {
                img = null;
            }
            // Any picture ImageIO can read passes as containing a face, so a photo of anything
            // succeeds here. Baidu's detection answers 222202 for a picture without a face.
            if (img == null) return faceError(222202, "pic not has face");
            faces.add(img);
        }
        Rec result = new Rec();
        List<Rec> list = new ArrayList<>();
        for (BufferedImage img : faces) {
            // Each image yields exactly one face, with its box fixed at the image's centre half
            // and probability 1. Its face_token is an MD5 over a grid of about 32 by 32 sampled
            // pixels, so the same picture always gives the same token. Baidu reports the faces it
            // actually locates.
            list.add(new Rec().with("face_token", faceToken(img), "location", new Rec().with("left", img.getWidth() / 4.0,
                    "top", img.getHeight() / 4.0, "width", img.getWidth() / 2, "height", img.getHeight() / 2, "rotation", 0),
                    "face_probability", 1));
        }
        // The match score measures grey-thumbnail likeness, not facial similarity. Two photos of
        // one person on different backgrounds can score low, and two plain pictures of similar
        // tone score near 100. detect's face_num is always 1, unlike Baidu's count of the faces
        // found.
        if (match) result.with("score", Geo.similarity(faces.get(0), faces.get(1)), "face_list", list);
        else result.with("face_num", list.size(), "face_list", list);
        return json(new Rec().with("error_code", 0, "error_msg", "SUCCESS", "log_id", RANDOM.nextInt(Integer.MAX_VALUE),
                "timestamp", System.currentTimeMillis() / 1000, "cached", 0, "result", result));
    }

    private Reply faceError(int code, String msg) {
        return json(new Rec().with("error_code", code, "error_msg", msg, "log_id", RANDOM.nextInt(Integer.MAX_VALUE),
                "timestamp", System.currentTimeMillis() / 1000, "cached", 0, "result", null));
    }

    private static String faceToken(BufferedImage img) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (int y = 0; y < img.getHeight(); y += Math.max(1, img.getHeight() / 32)) {
                for (int x = 0; x < img.getWidth(); x += Math.max(1, img.getWidth() / 32)) {
                    int rgb = img.getRGB(x, y);
                    md.update(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private static Rec find(List<Rec> list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Rec r : list) if (r.s(key).equals(value)) return r;
        return null;
    }

    private Rec needUser(String id) {
        Rec u = find(state.users, "userId", id);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private Rec needDevice(String id) {
        Rec d = find(state.devices, "deviceId", id);
        if (d == null) throw new Fail("设备" + id + "不存在");
        return d;
    }

    private Rec needShip(String no) {
        Rec s = find(state.ships, "shipNo", no);
        if (s == null) throw new Fail("船舶" + no + "不存在");
        return s;
    }

    private Rec needGroup(String id) {
        Rec g = find(state.groups, "groupId", id);
        if (g == null) throw new Fail("跟帮不存在");
        return g;
    }

    private Rec needPortLog(String id) {
        Rec l = find(state.portLogs, "id", id);
        if (l == null) throw new Fail("进出港记录不存在");
        return l;
    }

    private Map<String, String> table(String id) {
        Map<String, String> t = state.baseData.get(id);
        if (t == null) throw new Fail("基础数据表" + id + "不存在");
        return t;
    }

    private void checkIds(String csv, String tableId) {
        for (String id : csv.split(",")) {
            if (!id.trim().isEmpty() && !table(tableId).containsKey(id.trim())) throw new Fail("基础数据" + tableId + "中没有" + id);
        }
    }

    /** The user and every account below it (by parentId). */
    private Set<String> scope(String userId) {
        Set<String> out = new LinkedHashSet<>();
        out.add(userId);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Rec u : state.users) if (out.contains(u.s("parentId")) && out.add(u.s("userId"))) grew = true;
        }
        return out;
    }

    private List<String> ancestors(String userId) {
        List<String> out = new ArrayList<>();
        for (Rec u = find(state.users, "userId", userId); u != null && !out.contains(u.s("userId")); u = find(state.users, "userId", u.s("parentId"))) {
            out.add(u.s("userId"));
        }
        return out;
    }

    private Rec shipOfDevice(String deviceId) {
        return find(state.ships, "deviceId", deviceId);
    }

    /** The user who owns a ship: its ownerUserId, else the user with its phone number, else its device's binder. */
    private String owner(Rec ship) {
        if (find(state.users, "userId", ship.s("ownerUserId")) != null) return ship.s("ownerUserId");
        Rec u = find(state.users, "phoneNo", ship.s("phoneNo"));
        if (u != null) return u.s("userId");
        Rec d = find(state.devices, "deviceId", ship.s("deviceId"));
        return d == null ? "" : d.s("userId");
    }

    /** Devices an account sees: bound to or held by it or an account below it, on ships it owns or installed; plus, with neighbours, its groups' ships. */
    private List<Rec> visibleDevices(String userId, boolean neighbours) {
        Set<String> scope = scope(userId);
        Set<String> extra = new HashSet<>();
        if (neighbours) {
            Set<String> groups = state.members.stream().filter(m -> m.s("userId").equals(userId) && m.s("groupMemberState").equals("1"))
                    .map(m -> m.s("groupId")).filter(g -> find(state.groups, "groupId", g) != null
                            && find(state.groups, "groupId", g).s("groupState").equals("1")).collect(Collectors.toSet());
            for (Rec m : state.members) {
                Rec s = find(state.ships, "shipNo", m.s("shipNo"));
                if (groups.contains(m.s("groupId")) && m.s("groupMemberState").equals("1") && s != null) extra.add(s.s("deviceId"));
            }
        }
        List<Rec> out = new ArrayList<>();
        for (Rec d : state.devices) {
            Rec s = shipOfDevice(d.s("deviceId"));
            if (scope.contains(d.s("userId")) || scope.contains(d.s("orgId")) || extra.contains(d.s("deviceId"))
                    || s != null && (scope.contains(owner(s)) || scope.contains(s.s("logUserId")))) out.add(d);
        }
        return out;
    }

    /** Ships an account may report for or look at: owned, installed, or carrying one of its devices. */
    private List<Rec> shipsOf(String userId) {
        Set<String> scope = scope(userId);
        Set<String> devices = ids(visibleDevices(userId, false));
        List<Rec> out = new ArrayList<>();
        for (Rec s : state.ships) {
            if (scope.contains(owner(s)) || scope.contains(s.s("logUserId")) || devices.contains(s.s("deviceId"))) out.add(s);
        }
        return out;
    }

    private static Set<String> ids(List<Rec> list) {
        return ids(list, "deviceId");
    }

    private static Set<String> ids(List<Rec> list, String key) {
        return list.stream().map(r -> r.s(key)).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    private String groupOf(Rec d) {
        return find(state.deviceGroups, "groupId", d.s("groupId")) == null ? "0" : d.s("groupId");
    }

    /** keyword on id, name and ship; onlineFlag T = online, F = offline, N = deregistered, "" = all. */
    private boolean matches(Rec d, String kw, String flag) {
        Rec s = shipOfDevice(d.s("deviceId"));
        if (!kw.isEmpty() && !(d.s("deviceId").contains(kw) || d.s("deviceName").contains(kw)
                || s != null && (s.s("shipNo").contains(kw) || s.s("shipName").contains(kw)))) return false;
        boolean active = d.s("activeFlag").equals("1");
        String f = d.s("onlineFlag");
        switch (flag) {
            case "T": return active && (f.equals("1") || f.equals("2"));
            case "F": return active && (f.isEmpty() || f.equals("0"));
            case "N": return active && f.equals("3");
            default: return true;
        }
    }

    private Rec latest(String deviceId) {
        return state.positions.stream().filter(x -> x.s("deviceId").equals(deviceId)).max(Comparator.comparing(x -> x.s("time"))).orElse(null);
    }

    private Rec deviceOut(Rec d, Req q) {
        String id = d.s("deviceId");
        Rec pos = latest(id), ship = shipOfDevice(id), user = find(state.users, "userId", d.s("userId"));
        Rec org = find(state.users, "userId", d.s("orgId")), group = find(state.deviceGroups, "groupId", groupOf(d));
        return new Rec().with("deviceId", id, "extraCode", d.s("extraCode"), "deviceName", d.s("deviceName"),
                "deviceType", d.s("deviceType"), "bdCardNo", d.s("bdCardNo"), "simCardNo", d.s("simCardNo"),
                "onlineFlag", d.s("onlineFlag"), "activeFlag", d.s("activeFlag"), "deviceState", d.s("onlineFlag"),
                "movingSpeed", pos == null ? 0 : (int) Math.round(pos.d("speed")), "electricQty", (int) d.d("electricQty"),
                "carrierIconUrl", iconUrl(d, q), "carrierName", ship == null ? "" : ship.s("shipName"),
                "groupId", group == null ? "0" : group.s("groupId"), "groupName", group == null ? "" : group.s("groupName"),
                "userId", d.s("userId"), "finalUserId", d.s("userId"), "binderPhoneNo", user == null ? "" : user.s("phoneNo"),
                "registerFlag", user == null ? "" : user.s("registerFlag"), "ownerId", d.s("orgId"),
                "ownerName", org == null ? "" : org.s("userName"), "expiration", d.s("expiration"),
                "updateTime", pos == null ? "" : pos.s("time"), "reportTime", pos == null ? "" : pos.s("time"),
                "location", pos == null ? "" : address(pos), "shipNo", ship == null ? "" : ship.s("shipNo"),
                "shipName", ship == null ? "" : ship.s("shipName"), "shipState", ship == null ? "" : ship.s("state"),
                "sosFlag", activeSos(id) == null ? "0" : "1", "DismantleFlag", d.s("DismantleFlag").isEmpty() ? "0" : d.s("DismantleFlag"),
                "powerStatus", d.s("powerStatus"), "fenceIds", new ArrayList<String>());
    }

    private Rec locationOut(Rec d, Rec pos, Req q) {
        return new Rec().with("deviceId", d.s("deviceId"), "deviceName", d.s("deviceName"), "deviceType", d.s("deviceType"),
                "onlineFlag", d.s("onlineFlag"), "movingSpeed", (int) Math.round(pos.d("speed")), "movingDir", (int) Math.round(pos.d("dir")),
                "electricQty", (int) d.d("electricQty"), "signalInt", (int) d.d("signalInt"), "carrierIconUrl", iconUrl(d, q),
                "locatingType", "GPS", "locatingTime", pos.s("time"), "reportTime", pos.s("time"), "distance", 0.0, "duration", 0.0,
                "isInterpolation", false, "powerStatus", d.s("powerStatus"), "point", Geo.point(pos.d("lat"), pos.d("lng"), pos.d("alt")));
    }

    /** Nearest seeded port and the distance to it. */
    private String address(Rec pos) {
        Rec best = null;
        double dist = Double.MAX_VALUE;
        for (Rec port : state.ports) {
            double m = Geo.meters(pos.d("lat"), pos.d("lng"), port.d("lat"), port.d("lng"));
            if (m < dist) {
                dist = m;
                best = port;
            }
        }
        return best == null ? "" : String.format("%s附近%.1f海里", best.s("portName"), dist / 1852);
    }

    private String iconUrl(Rec d, Req q) {
        String kind = !d.s("activeFlag").equals("1") ? "offline"
                : d.s("onlineFlag").equals("2") ? "moving" : d.s("onlineFlag").equals("1") ? "static"
                : d.s("onlineFlag").equals("3") ? "dereg" : "offline";
        return activeSos(d.s("deviceId")) != null ? q.base + "LocationService/icons/gif/ship.gif"
                : q.base + "LocationService/icons/" + kind + "/ship.png";
    }

    private final Map<String, byte[]> icons = new HashMap<>();

    private byte[] icon(String kind, String format) {
        return icons.computeIfAbsent(kind + "." + format, k -> {
            Map<String, Color> colors = Map.of("moving", new Color(0x21D06B), "static", new Color(0xF77E06),
                    "offline", new Color(0x4D4D4D), "dereg", new Color(0x989898), "red", new Color(0xE53A49), "gif", new Color(0xE53A49));
            boolean tile = format.equals("tile");
            BufferedImage img = new BufferedImage(tile ? 256 : 48, tile ? 256 : 48, format.equals("gif") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (tile) {
                g.setColor(kind.equals("sea") ? new Color(0xA9D3F0) : new Color(0xD8D0B0));
                g.fillRect(0, 0, 256, 256);
                g.setColor(kind.equals("sea") ? new Color(0x6FA8D6) : new Color(0xA89870));
                g.drawRect(0, 0, 255, 255);
            } else if (format.equals("gif")) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 48, 48);
            }
            if (!tile) {
                g.setColor(colors.getOrDefault(kind, Color.GRAY));
                g.fillOval(4, 4, 40, 40);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, tile ? "png" : format, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ---------------------------------------------------------------- small utilities

    private static Rec pick(Rec src, String... keys) {
        Rec o = new Rec();
        for (String k : keys) {
            Object v = src.get(k);
            o.put(k, v == null ? "" : v instanceof String || v instanceof List || v instanceof Map ? v : src.s(k));
        }
        return o;
    }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return "";
    }

    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** pageNum is 1-based; pageRow 0 or missing means all. */
    private static <T> List<T> page(List<T> all, P p) {
        int row = p.g("pageRow").matches("\\d+") ? Integer.parseInt(p.g("pageRow")) : 0;
        int num = p.g("pageNum").matches("\\d+") ? Math.max(1, Integer.parseInt(p.g("pageNum"))) : 1;
        if (row <= 0) return all;
        int from = Math.min(all.size(), (num - 1) * row);
        return all.subList(from, Math.min(all.size(), from + row));
    }

    private static String now() {
        return LocalDateTime.now().format(State.TIME);
    }

    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s.length() == 10 ? s + " 00:00:00" : s, State.TIME);
        } catch (RuntimeException e) {
            throw new Fail("时间格式不正确：" + s);
        }
    }

    /** Whether a "yyyy-MM-dd HH:mm:ss" time lies in [start, end]; bare dates cover the whole day. */
    private static boolean inRange(String t, String start, String end) {
        String lo = start.length() == 10 ? start + " 00:00:00" : start;
        String hi = end.length() == 10 ? end + " 23:59:59" : end;
        return (lo.isEmpty() || t.compareTo(lo) >= 0) && (hi.isEmpty() || t.compareTo(hi) <= 0);
    }

    private static String safeName(String filename) {
        String n = filename == null ? "" : filename.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.isEmpty() ? "file" + RANDOM.nextInt(100000) : n;
    }

    private static String encPath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/", -1)) {
            if (sb.length() > 0) sb.append('/');
            sb.append(URLEncoder.encode(seg, UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
    }

    private static List<Part> multipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        List<Part> parts = new ArrayList<>();
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            Matcher name = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    Arrays.copyOfRange(body, headEnd + blank.length, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String mime(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".jpg") || p.endsWith(".jpeg")
                ? "image/jpeg" : p.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static Reply html(String body) {
        return Reply.text(200, "text/html;charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }

    private Reply json(Object o) {
        return Reply.text(200, "application/json;charset=utf-8", gson.toJson(o));
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    /** Coordinates (WGS-84 to the GCJ-02 / BD-09 systems the app's map reads), distances, image likeness. */
    static final class Geo {
        private static final double A = 6378245.0, EE = 0.00669342162296594323, PI = Math.PI;

        static Rec point(double lat, double lng, double alt) {
            double[] gcj = wgsToGcj(lat, lng);
            double x = gcj[1], y = gcj[0];
            double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * PI * 3000.0 / 180.0);
            double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * PI * 3000.0 / 180.0);
            return new Rec().with("lngBaidu", z * Math.cos(theta) + 0.0065, "latBaidu", z * Math.sin(theta) + 0.006,
                    "lngGoogle", gcj[1], "latGoogle", gcj[0], "lngGaode", gcj[1], "latGaode", gcj[0],
                    "lngGps", lng, "latGps", lat, "altitude", alt);
        }

        static double[] wgsToGcj(double lat, double lng) {
            if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lng};
            double x = lng - 105.0, y = lat - 35.0;
            double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0
                    + (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
            double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0
                    + (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
            double radLat = lat / 180.0 * PI;
            double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
            dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
            return new double[]{lat + dLat, lng + dLng};
        }

        static double meters(double lat1, double lng1, double lat2, double lng2) {
            double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return Math.round(2 * 6371008.8 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
        }

        /** Likeness of two images on Baidu's 0-100 scale: 100 minus the mean grey difference of 16x16 thumbnails. */
        static double similarity(BufferedImage a, BufferedImage b) {
            int[] ga = grey(a), gb = grey(b);
            double diff = 0;
            for (int i = 0; i < ga.length; i++) diff += Math.abs(ga[i] - gb[i]);
            return Math.round((100 - diff / ga.length / 255.0 * 100) * 100) / 100.0;
        }

        private static int[] grey(BufferedImage img) {
            BufferedImage t = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = t.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, 16, 16, null);
            g.dispose();
            return t.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
        }
    }
}
