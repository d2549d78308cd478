/*
 * Stand-in for the Syrolio server's device API, which is not part of this project and can't be
 * had here. It serves HTTPS on localhost with a certificate made at start (keytool), loads its
 * records from a seed file, stores what the app sends and computes each plan from what it stores:
 * medicines (/api/v1/health/device/medicines/{plan,answers}), nudges, flare alerts and feelings
 * (/api/v1/health/device/nudges/..., /device/feelings/...), appointments
 * (/api/v1/issues/device/appointments/{plan,answers}) and the app-update feed with its APK
 * (/downloads/android.json, /downloads/<file>). Seed times are minutes from the start
 * ("in_minutes") or local clock times; a medicine's "until" and "critical_at" lists give, for each
 * of its times, minutes after that dose. Tokens are made at load and after each change.
 */
package com.syrolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceServer implements AutoCloseable {
  private final JSONObject seed;
  private final Path root;
  private final HttpsServer server;
  private final SSLContext ssl;
  private final Map<String, Object> answered = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int remedies;

  private DeviceServer(Path seedFile, int port) throws Exception {
    root = seedFile.toAbsolutePath().getParent();
    seed = new JSONObject(Files.readString(seedFile));
    long start = System.currentTimeMillis();
    for (String list : new String[] {"nudges", "alerts", "feelings_reminders", "reminders"}) {
      JSONArray items = seed.optJSONArray(list);
      for (int i = 0; items != null && i < items.length(); i++) timed(items.getJSONObject(i), start);
    }
    JSONArray medicines = seed.getJSONArray("medicines");
    for (int m = 0; m < medicines.length(); m++) {
      JSONArray times = medicines.getJSONObject(m).getJSONArray("times");
      for (int t = 0; t < times.length(); t++) {
        String time = times.getString(t);
        if (time.startsWith("+") || time.startsWith("-")) {
          times.put(t, LocalTime.now().plusMinutes(Long.parseLong(time)).withSecond(0).withNano(0).toString());
        }
      }
    }
    ssl = context();
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the stand-in on the port (0 picks a free one). */
  public static DeviceServer start(Path seedFile, int port) throws Exception {
    return new DeviceServer(seedFile, port);
  }

  public static void main(String[] args) throws Exception {
    DeviceServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/seed.json"),
        args.length > 1 ? Integer.parseInt(args[1]) : 8443);
    System.out.println("Device API stand-in at " + server.origin());
  }

  public String origin() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  /** The seed's device keys and ids, as the start and the tests configure the app with them. */
  public JSONObject seed() {
    return seed;
  }

  /** Makes this JVM's HTTPS clients trust the stand-in's certificate. */
  public void trust() {
    javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private SSLContext context() throws Exception {
    File store = File.createTempFile("stand-in", ".p12");
    store.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "stand-in").redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(store)) {
      keys.load(input, "stand-in".toCharArray());
    }
    store.delete();
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "stand-in".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  private void timed(JSONObject item, long start) throws Exception {
    if (item.has("in_minutes")) {
      item.put("at", Instant.ofEpochMilli(start + item.getLong("in_minutes") * 60_000).toString());
    }
    if (item.has("token")) item.put("token", token());
  }

  private String token() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    Object reply;
    try {
      synchronized (this) {
        reply = route(exchange);
      }
      if (reply instanceof Integer status) {
        code = status;
        reply = new JSONObject().put("error", code);
      }
    } catch (Exception error) {
      code = 400;
      reply = "{\"error\":400}";
    }
    byte[] body = reply instanceof byte[] bytes ? bytes : reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type",
        reply instanceof byte[] ? "application/octet-stream" : "application/json");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private Object route(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (path.startsWith("/downloads/")) return download(path.substring("/downloads/".length()));
    String key = path.startsWith("/api/v1/issues/") ? "issues_key" : "health_key";
    if (!("Device " + seed.getString(key)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return 401;
    JSONObject body = "POST".equals(exchange.getRequestMethod())
        ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
    ZoneId zone = ZoneId.of(query.getOrDefault("tz", "UTC"));
    Object data = switch (path) {
      case "/api/v1/health/device/medicines/plan" -> medicinePlan(zone, Integer.parseInt(query.getOrDefault("days", "3")));
      case "/api/v1/health/device/medicines/answers" -> medicineAnswers(body.getJSONArray("answers"));
      case "/api/v1/health/device/nudges/plan" -> nudgePlan();
      case "/api/v1/health/device/nudges/resolve" -> find(query.get("id"));
      case "/api/v1/health/device/nudges/answer" -> nudgeAnswer(body);
      case "/api/v1/health/device/feelings/moments" -> moment(body);
      case "/api/v1/health/device/feelings/resolve" -> feelingsReminder(query.get("id"));
      case "/api/v1/issues/device/appointments/plan" -> appointmentPlan(zone);
      case "/api/v1/issues/device/appointments/answers" -> appointmentAnswers(body.getJSONArray("answers"));
      default -> 404;
    };
    return data instanceof Integer ? data : new JSONObject().put("data", data == null ? JSONObject.NULL : data);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> result = new HashMap<>();
    if (raw == null) return result;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return result;
  }

  // Medicines: each medicine's daily times make the doses; answers set their status and move stock.

  private JSONObject medicine(JSONObject medicine) throws Exception {
    return new JSONObject().put("uuid", medicine.getString("uuid")).put("name", medicine.getString("name"))
        .put("strength", medicine.opt("strength")).put("form", medicine.optString("form", "other"))
        .put("color", medicine.optInt("color")).put("unit", medicine.getJSONObject("unit"))
        .put("stock", medicine.getDouble("stock"));
  }

  private JSONObject medicinePlan(ZoneId zone, int days) throws Exception {
    JSONArray medicines = seed.getJSONArray("medicines");
    JSONObject doses = seed.getJSONObject("doses");
    JSONArray plan = new JSONArray();
    JSONArray low = new JSONArray();
    LocalDate today = LocalDate.now(zone);
    for (int d = 0; d < days; d++) {
      JSONArray list = new JSONArray();
      for (int m = 0; m < medicines.length(); m++) {
        JSONObject medicine = medicines.getJSONObject(m);
        JSONArray times = medicine.getJSONArray("times");
        for (int t = 0; t < times.length(); t++) {
          String day = today.plusDays(d).toString();
          JSONObject dose = doses.optJSONObject(medicine.getString("uuid") + "|" + day + "|" + times.getString(t));
          list.put(new JSONObject().put("medicine", medicine(medicine)).put("day", day)
              .put("time", times.getString(t)).put("amount", medicine.optDouble("amount", 1))
              .put("status", dose == null ? "pending" : dose.getString("status"))
              .put("taken_at", dose == null ? null : dose.opt("at")).put("source", "phone")
              .put("until", after(medicine, "until", t)).put("critical_at", after(medicine, "critical_at", t)));
        }
      }
      plan.put(new JSONObject().put("doses", list));
    }
    for (int m = 0; m < medicines.length(); m++) {
      JSONObject medicine = medicines.getJSONObject(m);
      double stock = medicine.getDouble("stock");
      double daily = medicine.optDouble("amount", 1) * medicine.getJSONArray("times").length();
      if (stock >= medicine.optDouble("low_below", 0)) continue;
      int left = (int) Math.floor(stock / daily);
      JSONObject nudge = find("stock:" + medicine.getString("uuid"));
      // A bought pack is answered through the stock nudge, so only one with a pack size offers it.
      JSONArray answers = new JSONArray();
      if (nudge != null && !nudge.isNull("pack_size")) {
        answers.put(new JSONObject().put("action", "pack").put("label", "Bought a box of " + nudge.get("pack_size"))
            .put("amount", nudge.get("pack_size")));
      }
      answers.put(new JSONObject().put("action", "count").put("label", "Count what is left").put("path", "/medicine/count"));
      low.put(new JSONObject().put("medicine", medicine(medicine)).put("stock", stock).put("days_left", left)
          .put("runs_out_on", today.plusDays(left).toString()).put("nudge", nudge == null ? JSONObject.NULL : nudge)
          .put("answers", answers));
    }
    return new JSONObject().put("settings", seed.optJSONObject("medicine_settings"))
        .put("days", plan).put("low", low);
  }

  /** The clock time that the medicine's offset list gives for its t-th time: minutes after that dose. */
  private static Object after(JSONObject medicine, String key, int t) throws Exception {
    JSONArray offsets = medicine.optJSONArray(key);
    return offsets == null || offsets.isNull(t) ? JSONObject.NULL : LocalTime.parse(
        medicine.getJSONArray("times").getString(t)).plusMinutes(Long.parseLong(offsets.getString(t))).toString();
  }

  private JSONObject medicineAnswers(JSONArray answers) throws Exception {
    JSONObject doses = seed.getJSONObject("doses");
    JSONArray results = new JSONArray();
    for (int i = 0; i < answers.length(); i++) {
      JSONObject answer = answers.getJSONObject(i);
      JSONObject medicine = byKey(seed.getJSONArray("medicines"), "uuid", answer.getString("medicine_uuid"));
      String status = answer.getString("status");
      boolean ok = medicine != null && (status.equals("taken") || status.equals("skipped"));
      if (ok) {
        String key = medicine.getString("uuid") + "|" + answer.getString("day") + "|" + answer.getString("time");
        JSONObject before = doses.optJSONObject(key);
        boolean wasTaken = before != null && before.getString("status").equals("taken");
        double amount = medicine.optDouble("amount", 1);
        if (!wasTaken && status.equals("taken")) medicine.put("stock", medicine.getDouble("stock") - amount);
        if (wasTaken && !status.equals("taken")) medicine.put("stock", medicine.getDouble("stock") + amount);
        doses.put(key, new JSONObject().put("status", status).put("at", answer.getString("at")));
      }
      results.put(new JSONObject().put("ok", ok));
    }
    return new JSONObject().put("results", results);
  }

  // Nudges and flare alerts share one answer endpoint; each answer is kept by its request_id.

  private JSONObject nudgePlan() throws Exception {
    JSONObject plan = new JSONObject().put("nudges", new JSONArray()).put("daily_questions", new JSONArray())
        .put("treatments", new JSONArray()).put("flare_checks", new JSONArray())
        .put("flare_widgets", seed.optJSONArray("flare_widgets"))
        .put("feelings", seed.getJSONArray("feelings")).put("feelings_reminders", seed.getJSONArray("feelings_reminders"))
        .put("latest_feeling", seed.opt("latest_feeling"));
    JSONArray nudges = seed.getJSONArray("nudges");
    for (int i = 0; i < nudges.length(); i++) {
      JSONObject nudge = nudges.getJSONObject(i);
      switch (nudge.getString("kind")) {
        case "stock" -> { }
        case "stock_count" -> plan.put("stock_count", nudge);
        case "episode_daily" -> plan.getJSONArray("daily_questions").put(nudge);
        default -> plan.getJSONArray("nudges").put(nudge);
      }
    }
    JSONArray alerts = seed.getJSONArray("alerts");
    for (int i = 0; i < alerts.length(); i++) {
      JSONObject alert = alerts.getJSONObject(i);
      plan.getJSONArray(alert.getString("kind").equals("treatment") ? "treatments" : "flare_checks").put(alert);
    }
    // Each flare widget lists its symptom's treatment alerts, whose items become its ticks.
    JSONArray widgets = seed.optJSONArray("flare_widgets");
    for (int w = 0; widgets != null && w < widgets.length(); w++) {
      JSONObject widget = widgets.getJSONObject(w).put("treatments", new JSONArray());
      JSONArray treatments = plan.getJSONArray("treatments");
      for (int i = 0; i < treatments.length(); i++) {
        if (treatments.getJSONObject(i).getString("symptom_uuid").equals(widget.getString("symptom_uuid"))) {
          widget.getJSONArray("treatments").put(treatments.getJSONObject(i));
        }
      }
    }
    return plan;
  }

  private JSONObject find(String id) throws Exception {
    for (String list : new String[] {"nudges", "alerts"}) {
      JSONObject item = byKey(seed.getJSONArray(list), "id", id);
      if (item != null) return item;
    }
    return null;
  }

  private Object nudgeAnswer(JSONObject answer) throws Exception {
    String request = answer.getString("request_id");
    if (answered.containsKey(request)) return answered.get(request);
    JSONObject item = find(answer.getString("id"));
    if (item == null) return 404;
    if (!item.getString("token").equals(answer.getString("token"))) return 409;
    JSONObject data = new JSONObject();
    long at = Instant.parse(item.getString("at")).toEpochMilli();
    switch (answer.getString("action")) {
      case "container" -> item.put("amount", item.getInt("amount")
          + item.getJSONArray("containers").getJSONObject(answer.getInt("container_index")).getInt("size_ml"));
      case "later" -> item.put("at", Instant.ofEpochMilli(at + 3_600_000).toString());
      case "tomorrow" -> item.put("at", Instant.ofEpochMilli(at + 86_400_000).toString());
      case "still" -> item.put("at", Instant.ofEpochMilli(System.currentTimeMillis() + 86_400_000).toString());
      case "remedy_use" -> {
        JSONObject remedy = byKey(item.getJSONArray("remedies"), "uuid", answer.getString("remedy_uuid"));
        if (remedy == null) return 404;
        String now = Instant.now().toString();
        item.put("remedy_name", remedy.getString("name")).put("used_at", now);
        seed.getJSONArray("nudges").put(new JSONObject().put("id", "remedy:" + ++remedies).put("kind", "remedy")
            .put("at", Instant.now().plusSeconds(3600).toString()).put("path", item.getString("path"))
            .put("token", token()).put("name", item.getString("name")).put("amount", 0).put("goal", 0).put("bottle", 0)
            .put("used_at", now).put("remedy_name", remedy.getString("name"))
            .put("episode_uuid", item.getString("id").substring("episode:".length())));
        data.put("current", item);
      }
      case "pack" -> {
        JSONObject medicine = byKey(seed.getJSONArray("medicines"), "uuid", item.getString("id").substring("stock:".length()));
        medicine.put("stock", medicine.getDouble("stock") + item.getDouble("pack_size"));
        remove(item);
      }
      case "done" -> {
        JSONArray items = item.getJSONArray("items");
        boolean open = false;
        for (int i = 0; i < items.length(); i++) {
          JSONObject entry = items.getJSONObject(i);
          if (!answer.has("remedy_uuid") || answer.getString("remedy_uuid").equals(entry.getString("remedy_uuid"))) {
            entry.put("done", true);
          }
          open |= !entry.optBoolean("done");
        }
        if (!open) remove(item);
      }
      default -> remove(item);
    }
    item.put("token", token());
    answered.put(request, data);
    return data;
  }

  private void remove(JSONObject item) throws Exception {
    for (String list : new String[] {"nudges", "alerts"}) {
      JSONArray items = seed.getJSONArray(list);
      for (int i = 0; i < items.length(); i++) if (items.get(i) == item) items.remove(i);
    }
  }

  // Feelings: each press becomes a moment once, and the newest one is the latest feeling.

  private JSONObject moment(JSONObject press) throws Exception {
    String request = press.getString("request_id");
    if (!answered.containsKey(request)) {
      JSONObject feeling = byKey(seed.getJSONArray("feelings"), "uuid", press.getString("feeling_uuid"));
      if (feeling == null) throw new IllegalArgumentException("Unknown feeling");
      String uuid = java.util.UUID.randomUUID().toString();
      seed.put("latest_feeling", new JSONObject().put("moment_uuid", uuid).put("feeling_uuid", feeling.getString("uuid"))
          .put("name", feeling.getString("name")).put("icon", feeling.getString("icon"))
          .put("colour", feeling.opt("colour")).put("at", press.getString("at")));
      answered.put(request, new JSONObject().put("request_id", request).put("moment", new JSONObject().put("uuid", uuid)));
    }
    return (JSONObject) answered.get(request);
  }

  private JSONObject feelingsReminder(String id) throws Exception {
    return byKey(seed.getJSONArray("feelings_reminders"), "id", id);
  }

  // Appointments: a fourteen-day window from today; ticks flip tasks, answers close reminders.

  private JSONObject appointmentPlan(ZoneId zone) throws Exception {
    JSONObject plan = seed.getJSONObject("appointments");
    LocalDate today = LocalDate.now(zone);
    return new JSONObject(plan.toString()).put("start", today.toString()).put("end", today.plusDays(13).toString())
        .put("tz", zone.getId()).put("reminders", seed.getJSONArray("reminders"));
  }

  private JSONObject appointmentAnswers(JSONArray answers) throws Exception {
    JSONArray results = new JSONArray();
    for (int i = 0; i < answers.length(); i++) {
      JSONObject answer = answers.getJSONObject(i);
      boolean ok;
      if (answer.getString("action").equals("tick")) {
        JSONObject task = byKey(seed.getJSONObject("appointments").getJSONArray("tasks"), "id", answer.getLong("issue_id"));
        ok = task != null;
        if (ok) task.put("done", answer.getBoolean("done"));
      } else {
        JSONArray reminders = seed.getJSONArray("reminders");
        JSONObject reminder = byKey(reminders, "id", answer.getString("reminder_id"));
        ok = reminder != null;
        for (int r = reminders.length() - 1; ok && r >= 0; r--) {
          if (reminders.getJSONObject(r).getString("id").startsWith(answer.getString("reminder_id"))) reminders.remove(r);
        }
      }
      results.put(new JSONObject().put("ok", ok));
    }
    return new JSONObject().put("results", results);
  }

  // The update feed is computed from the APK file that the seed names.

  private Object download(String name) throws Exception {
    JSONObject update = seed.getJSONObject("update");
    byte[] apk = Files.readAllBytes(root.resolve(update.getString("apk")));
    String file = "syrolio-" + update.getString("version") + ".apk";
    if (name.equals(file)) return apk;
    if (!name.equals("android.json")) return 404;
    return new JSONObject().put("version", update.getString("version")).put("versionCode", update.getLong("versionCode"))
        .put("file", file).put("size", apk.length)
        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
  }

  private static JSONObject byKey(JSONArray items, String key, Object value) throws Exception {
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (String.valueOf(value).equals(String.valueOf(item.opt(key)))) return item;
    }
    return null;
  }
}
