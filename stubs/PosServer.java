// Stand-in for the shop's POS server, which can't be had here: the server side of Sender.send.
// POST /api/callerid with {tenant, key, phone, device}; the key is checked against the tenant's in
// stubs/pos-customers.txt, and the answer says whether the number is a known customer's (last 10
// digits compared, as Sender does). Each call it takes is printed, as the POS would show it.
// Run: java stubs/PosServer.java [port] [data file]   (port 0 picks a free one; it prints the port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/pos-customers.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/callerid", ex -> {
            try {
                answer(ex, data);
            } catch (Exception e) {
                reply(ex, 500, "{\"error\":" + quote("Sunucu hatası: " + e.getMessage()) + "}");
            }
        });
        server.start();
        System.out.println("POS stand-in on port " + server.getAddress().getPort());
    }

    static void answer(HttpExchange ex, Path data) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, "{\"error\":\"POST bekleniyor\"}"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String tenant = field(body, "tenant"), key = field(body, "key");
        String phone = field(body, "phone"), device = field(body, "device");
        // One line a tenant: tenant key number number ...
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] t = line.trim().split("\\s+");
            if (line.startsWith("#") || t.length < 2 || !t[0].equals(tenant)) continue;
            if (!t[1].equals(key)) { reply(ex, 403, "{\"error\":\"Anahtar geçersiz\"}"); return; }
            String number = last10(phone);
            boolean known = false;
            for (int i = 2; i < t.length; i++) known |= !number.isEmpty() && last10(t[i]).equals(number);
            System.out.println(tenant + " | " + device + " | " + phone + " | " + (known ? "kayıtlı müşteri" : "yeni numara"));
            reply(ex, 200, "{\"known\":" + known + "}");
            return;
        }
        reply(ex, 404, "{\"error\":" + quote("Firma bulunamadı: " + tenant) + "}");
    }

    static String last10(String n) {
        String d = n == null ? "" : n.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** A string field of the flat JSON object that Sender posts. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
