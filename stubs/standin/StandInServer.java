/*
 * Stand-in for the outside servers the app asks, which cannot be reached here: PTX's
 * EstimatedTimeOfArrival API (InterCity and City/{City}), the proxy's /TDX_BUS.php and the
 * Taipei bus site's page with its __RequestVerificationToken. Arrival rows come from
 * stubs/data/EstimatedTimeOfArrival{City}.json, one row per line; a city without a file has none.
 * Only the query options that the app sends are served: $filter (Field eq 'v' terms joined by
 * and/or), $orderby=Field asc, $top and $select. The credentials are not checked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    // A top-level "key":value of a row; a nested object such as StopName is one value.
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(\\{[^}]*\\}|\"[^\"]*\"|[^,}]+)");
    private static final Pattern TERM = Pattern.compile("\\s*([\\w/]+)\\s+eq\\s+'([^']*)'\\s*(and|or)?", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    public final String token = UUID.randomUUID().toString();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What the app's jie.http.host setting is to be, e.g. http://127.0.0.1:8089. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        int code = 200;
        if (path.startsWith("/MOTC/v2/Bus/EstimatedTimeOfArrival/")) {
            List<Map<String, String>> rows = rows(path.substring(path.lastIndexOf('/') + 1));
            if (query.containsKey("$filter")) {
                rows.removeIf(row -> !matches(row, query.get("$filter")));
            }
            if (query.containsKey("$orderby")) {
                // Only the field name is read and the order is always ascending, unlike OData,
                // which sorts descending for desc. Values are compared as numbers, not as text.
                String field = query.get("$orderby").trim().split("\\s+")[0];
                rows.sort(Comparator.comparingDouble(row -> row.containsKey(field) ? Double.parseDouble(row.get(field)) : Double.MAX_VALUE));
            }
            if (query.containsKey("$top")) {
                rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.get("$top"))));
            }
            body = toJson(rows, query.get("$select"));
        } else if (path.equals("/TDX_BUS.php")) {
            List<Map<String, String>> rows = rows(String.valueOf(query.get("city")));
            rows.removeIf(row -> !unquote(row.get("RouteID")).equals(query.get("query")));
            body = toJson(rows, null);
        } else if (path.equals("/")) {
            body = "<html><body><form><input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"" + token + "\" /></form></body></html>";
        } else {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static List<Map<String, String>> rows(String city) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        Path file = Paths.get("stubs", "data", "EstimatedTimeOfArrival" + city + ".json");
        if (!city.matches("\\w+") || !Files.exists(file)) {
            return rows;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("{")) {
                Map<String, String> row = new LinkedHashMap<>();
                Matcher matcher = FIELD.matcher(line);
                while (matcher.find()) {
                    row.put(matcher.group(1), matcher.group(2));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // "and" binds before "or", as in OData.
    private static boolean matches(Map<String, String> row, String filter) {
        boolean any = false;
        boolean all = true;
        // Brackets are not understood here. The matcher skips them, and a joining word right after
        // a closing bracket is lost, unlike OData, which groups bracketed terms.
        Matcher matcher = TERM.matcher(filter);
        while (matcher.find()) {
            all &= matcher.group(2).equals(value(row, matcher.group(1)));
            if (!"and".equalsIgnoreCase(matcher.group(3))) {
                any |= all;
                all = true;
            }
        }
        return any;
    }

    private static String value(Map<String, String> row, String field) {
        String[] names = field.split("/");
        String value = row.get(names[0]);
        if (value != null && names.length > 1) {
            Matcher matcher = Pattern.compile("\"" + names[1] + "\":(\"[^\"]*\"|[^,}]+)").matcher(value);
            value = matcher.find() ? matcher.group(1) : null;
        }
        return value == null ? null : unquote(value);
    }

    private static String unquote(String value) {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static String toJson(List<Map<String, String>> rows, String select) {
        List<String> fields = select == null ? null : List.of(select.split(","));
        List<String> objects = new ArrayList<>();
        for (Map<String, String> row : rows) {
            List<String> members = new ArrayList<>();
            row.forEach((key, value) -> {
                if (fields == null || fields.contains(key)) {
                    members.add("\"" + key + "\":" + value);
                }
            });
            objects.add("{" + String.join(",", members) + "}");
        }
        return "[" + String.join(",", objects) + "]";
    }
}
