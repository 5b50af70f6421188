/*
 * Every request goes through handle. First, params merges a JSON-object body with the decoded
 * query pairs, and a query pair replaces a body member of the same name. Then answer runs under
 * the instance lock, which guards the account maps. Its result is written as UTF-8 JSON with HTTP
 * status 200, even when its code is an error. A path that answer does not know gives null, which
 * becomes a plain-text 404 "not found". New accounts get uids counting up from 100001 and a user
 * name not yet taken, and stop may be called more than once.
 */
package com.lanvilia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game's account, anti-addiction and log server, which is not part of this
 * project. Runs on 127.0.0.1 and answers the paths the kit (HttpUtil, NetRequestManager) and the
 * app (HttpManager) call, from what they send: it makes accounts per device id, checks name and
 * password, keeps each account's real-name check and derives the age from the ID's birth date.
 * Reports and logs are kept in memory. Answers are {"code": 200 | error, "errorMsg", "data"}.
 */
public class AccountServer {
    private static final String USER = "apiuser/v1/independent/user/";
    private static final DateTimeFormatter BIRTH =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /** One account; birth is null until its real-name check passes. */
    private static class Account {
        String uid, userName, password, realName, idCard;
        LocalDate birth;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> byUid = new HashMap<>();
    private final Map<String, List<Account>> byDevice = new HashMap<>();
    /** Bodies received on IndependentReportInfo and reportIndependentLog, in order. */
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /**
     * A server on the port of the app's setting com.lanvilia.alone.server; with no setting, on a
     * free port of 127.0.0.1, which then becomes the setting.
     */
    public static AccountServer start() throws IOException {
        AccountServer s = new AccountServer();
        String setting = System.getProperty("com.lanvilia.alone.server");
        s.start(setting == null ? 0 : URI.create(setting).getPort());
        if (setting == null)
            System.setProperty("com.lanvilia.alone.server", "http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
        return s;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) s.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            JsonObject in = params(ex);
            JsonObject out;
            synchronized (this) {
                out = answer(path, in);
            }
            byte[] bytes = (out == null ? "not found" : gson.toJson(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** The query's pairs and, for a JSON object body, its members. */
    private JsonObject params(HttpExchange ex) throws IOException {
        JsonObject in = new JsonObject();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) in = e.getAsJsonObject();
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) in.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return in;
    }

    private JsonObject answer(String path, JsonObject in) {
        switch (path) {
            case USER + "getLaunchRandomUser": {
                String device = text(in, "equipId");
                if (device.isEmpty()) return fail(400, "缺少设备号");
                List<Account> list = byDevice.get(device);
                Account a = list == null || list.isEmpty() ? newAccount(device) : list.get(0);
                return ok(user(a, true));
            }
            case USER + "getRandomUser": {
                String device = text(in, "equipId");
                if (device.isEmpty()) return fail(400, "缺少设备号");
                return ok(user(newAccount(device), true));
            }
            case USER + "login": {
                Account a = byName.get(text(in, "userName"));
                if (a == null || !a.password.equals(text(in, "password"))) return fail(401, "账号或密码错误");
                return ok(user(a, false));
            }
            case USER + "certificationUser": {
                Account a = byUid.get(text(in, "uId"));
                if (a == null) return fail(404, "用户不存在");
                String name = text(in, "userName").trim();
                String idCard = text(in, "idCard");
                if (name.isEmpty()) return fail(400, "姓名不能为空");
                LocalDate birth = birthOf(idCard);
                if (birth == null) return fail(400, "身份证号无效");
                a.realName = name;
                a.idCard = idCard;
                a.birth = birth;
                return ok(user(a, false));
            }
            case "apitool/v1/mxcms/engine/reportedData/IndependentReportInfo":
                reports.add(in);
                return ok(null);
            case USER + "reportIndependentLog":
                logs.add(in);
                return ok(null);
            default:
                return null;
        }
    }

    /** The birth date in characters 7-14 of an 18-character ID; null when absent, invalid or in the future. */
    private static LocalDate birthOf(String idCard) {
        if (idCard.length() != 18) return null;
        try {
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), BIRTH);
            return birth.isAfter(LocalDate.now()) ? null : birth;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private Account newAccount(String device) {
        Account a = new Account();
        a.uid = String.valueOf(100001 + byUid.size());
        do {
            a.userName = "cg" + (10000000 + random.nextInt(90000000));
        } while (byName.containsKey(a.userName));
        a.password = randomText(8);
        byName.put(a.userName, a);
        byUid.put(a.uid, a);
        byDevice.computeIfAbsent(device, d -> new ArrayList<>()).add(a);
        return a;
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** uid, userName, the password for a new random user, and age and birthday once verified. */
    private static JsonObject user(Account a, boolean withPassword) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", a.uid);
        o.addProperty("userName", a.userName);
        if (withPassword) o.addProperty("password", a.password);
        if (a.birth != null) {
            o.addProperty("age", Period.between(a.birth, LocalDate.now()).getYears());
            o.addProperty("birthday", a.birth.toString());
        }
        return o;
    }

    private static String text(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.add("data", data);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("errorMsg", msg);
        return o;
    }
}
