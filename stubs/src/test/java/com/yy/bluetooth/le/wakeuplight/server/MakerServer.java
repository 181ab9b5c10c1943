package com.yy.bluetooth.le.wakeuplight.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's API server (the host behind APIConfig.BASE_URL), which can't be had here.
 * An HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers the app's eight requests,
 * form POSTs to /&lt;API name&gt;, with {"resultCode":1,"data":{..}}, from its data files in
 * stubs/src/test/resources/maker-server/data (story, sleep-music and Delight-music catalogues, the latest
 * version, the discount offer; "$HOST" there stands for its own address, "$TODAY" for today's date) and from what it is sent:
 * GetStorys returns only stories released after lastUpdateDate; GetCoupon issues a coupon to the phone and
 * name given and remembers it for the uid, whose later claims get it back; GetUserCoupon returns that
 * coupon with its days left and expiry worked out from today; UploadActionLog keeps the entries it got.
 * Other paths are served as files from maker-server/files (blank placeholder media and APK, and story
 * icons of one coloured disc each). It
 * gives no piracy verdict: it holds no genuine signature to check against.
 * Start (from the project directory): {@code MakerServer.start(0)} (0 = a free port), then point the app
 * at it with {@code System.setProperty("lightapp.api.url", server.getUrl())}; or run main([port]).
 */
public class MakerServer {

    static final File DIR = new File("stubs/src/test/resources/maker-server");
    private static final long DAY = 86400000L;
    private static final int COUPON_DAYS = 30;

    private final HttpServer http;
    private final Map<String, JSONObject> coupons = new HashMap<>();
    private final List<JSONObject> actionLogs = new ArrayList<>();
    private final Random random = new Random();
    private int couponIds;

    private MakerServer(HttpServer http) {
        this.http = http;
    }

    public static MakerServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MakerServer server = new MakerServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MakerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("maker's server stand-in at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized List<JSONObject> getActionLogs() {
        return new ArrayList<>(actionLogs);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            JSONObject data = answer(name, parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            File file = new File(DIR, "files/" + name);
            if (data != null) {
                body = new JSONObject().put("resultCode", ResponseResult.RESULT_SUCCESS).put("data", data).toString().getBytes(UTF_8);
            } else if (!name.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : name.endsWith(".png") ? "image/png" : "audio/mpeg";
            } else {
                status = 404;
                type = "text/plain";
                body = "not found".getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain";
            body = e.toString().getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized JSONObject answer(String api, Map<String, String> form) throws Exception {
        switch (api) {
            case "GetMusics":
            case "GetSleepMusic":
            case "CheckVersion":
            case "CheckDiscount":
                return load(api);
            case "GetStorys":
                String last = form.getOrDefault("lastUpdateDate", "");
                JSONArray all = load(api).getJSONArray("storys"), newer = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("releaseDate").compareTo(last) > 0) {
                        newer.put(all.getJSONObject(i));
                    }
                }
                return new JSONObject().put("storys", newer);
            case "GetCoupon":
                JSONObject coupon = coupons.get(form.get("uid"));
                if (coupon == null) {
                    StringBuilder code = new StringBuilder();
                    while (code.length() < 8) {
                        code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                    }
                    coupon = new JSONObject().put("couponId", ++couponIds).put("code", code.toString())
                            .put("discount", load("CheckDiscount").getInt("discount")).put("startTime", today())
                            .put("endTime", today() + COUPON_DAYS * DAY).put("phone", form.get("phone")).put("name", form.get("name"));
                    coupons.put(form.get("uid"), coupon);
                }
                return new JSONObject().put("coupon", withDaysLeft(coupon));
            case "GetUserCoupon":
                JSONObject userCoupon = coupons.get(form.get("uid"));
                return userCoupon == null ? new JSONObject() : new JSONObject().put("coupon", withDaysLeft(userCoupon));
            case "UploadActionLog":
                JSONArray log = new JSONArray(form.get("log"));
                for (int i = 0; i < log.length(); i++) {
                    actionLogs.add(log.getJSONObject(i));
                }
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject load(String api) throws Exception {
        String text = Files.readString(new File(DIR, "data/" + api + ".json").toPath(), UTF_8);
        return new JSONObject(text.replace("$HOST", getUrl()).replace("$TODAY", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }

    private static JSONObject withDaysLeft(JSONObject coupon) throws Exception {
        long days = Math.round((coupon.getLong("endTime") - today()) / (double) DAY);
        return new JSONObject(coupon.toString()).put("expiredDay", Math.max(days, 0)).put("isExpired", days <= 0);
    }

    private static long today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }
}
