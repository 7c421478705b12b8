/*
 * Stand-in for RBM's PHP admin panel, which can't be had here. It keeps members, the products with
 * the bags allotted for each (read at start from stubs/products.txt, or the file given as the first
 * argument) and the recorded transactions in memory, and answers at the addresses in
 * com.galrivan.rbm.utilities.Config. Start it from the project's folder: java stubs/AdminPanel.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdminPanel {
    static final List<Map<String, String>> members = new ArrayList<>();
    static final List<Map<String, String>> transcations = new ArrayList<>();
    /** Bags allotted for each product, in the data file's order. */
    static final Map<String, Integer> allotted = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/products.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                int comma = line.lastIndexOf(',');
                allotted.put(line.substring(0, comma).trim(), Integer.parseInt(line.substring(comma + 1).trim()));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", AdminPanel::handle);
        server.start();
        System.out.println("Admin-panel stand-in listening on http://localhost:8089/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(body);
        params.putAll(parse(exchange.getRequestURI().getRawQuery()));
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/add-member.php": reply = addMember(params); break;
            case "/fetch-members.php": reply = fetchMembers(params.getOrDefault("memberid", "")); break;
            case "/fetch-products.php": reply = fetchProducts(); break;
            case "/add-transcation.php": reply = addTranscation(params); break;
            case "/fetch-transcation-table.php": reply = transcationTable(params); break;
            default: reply = null;
        }
        byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** 1 when added, 2 when the mobile number is already held. */
    static String addMember(Map<String, String> params) {
        for (Map<String, String> member : members) {
            if (member.get("mb").equals(params.get("mb"))) {
                return "2";
            }
        }
        params.put("id", String.valueOf(members.size() + 1));
        members.add(params);
        return "1";
    }

    static String fetchMembers(String memberid) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> member : members) {
            if (memberid.equals(member.get("memberid"))) {
                rows.add("{\"id\":" + member.get("id") + ",\"name\":" + quote(member.get("name")) + ",\"mb\":" + member.get("mb") + "}");
            }
        }
        return "{\"data\":[" + String.join(",", rows) + "]}";
    }

    static String fetchProducts() {
        List<String> rows = new ArrayList<>();
        for (String name : allotted.keySet()) {
            rows.add("{\"Category\":{\"name\":" + quote(name) + "}}");
        }
        return "{\"data\":[" + String.join(",", rows) + "]}";
    }

    /** 4 when the product has no bags allotted, 3 when the count can't be recorded, "01" and the
     * bags left when more are asked for than are left, 2 when recorded. */
    static String addTranscation(Map<String, String> params) {
        String product = params.get("product");
        if (allotted.getOrDefault(product, 0) == 0) {
            return "4";
        }
        int left = allotted.get(product);
        for (Map<String, String> t : transcations) {
            left -= t.get("product").equals(product) ? Integer.parseInt(t.get("bags")) : 0;
        }
        int bags;
        try {
            bags = Integer.parseInt(params.get("bags"));
        } catch (NumberFormatException e) {
            return "3";
        }
        if (bags <= 0) {
            return "3";
        }
        if (bags > left) {
            return "01" + left;
        }
        transcations.add(params);
        return "2";
    }

    static String transcationTable(Map<String, String> params) {
        StringBuilder html = new StringBuilder("<table border=\"1\"><tr><th>Name</th><th>Product</th><th>Site</th><th>Bags</th></tr>");
        for (Map<String, String> t : transcations) {
            if (t.get("userid").equals(params.get("userid")) && t.get("memberid").equals(params.get("memberid"))) {
                html.append("<tr><td>").append(escape(t.get("name"))).append("</td><td>").append(escape(t.get("product")))
                        .append("</td><td>").append(escape(t.get("site"))).append("</td><td>").append(t.get("bags")).append("</td></tr>");
            }
        }
        return html.append("</table>").toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
