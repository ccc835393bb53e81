// Stand-in for the app's backend server, which can't be had here. A small HTTP server on a loopback
// port: its users, their transactions and the news come from data.json beside it, read at start,
// and live in memory for the run. Like the backend, it answers each form posted to NAME.php with
// one line: a JSON array, "success" or a message. It ignores the query string and the session.
// The tests start it, and route the app's https requests for .example hosts to it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final File DATA = new File("stubs/server/backend/data.json");

    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    public final JSONArray news;
    private final Set<String> references = new HashSet<>();
    private long nextId;

    public BackendServer(File data) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray userArray = seed.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            users.put(userArray.getJSONObject(i).getString("username"), userArray.getJSONObject(i));
        }
        JSONArray transactionArray = seed.getJSONArray("transactions");
        for (int i = 0; i < transactionArray.length(); i++) {
            transactions.add(transactionArray.getJSONObject(i));
            nextId = Math.max(nextId, transactionArray.getJSONObject(i).getLong("id"));
        }
        news = seed.getJSONArray("news");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject user(String username) {
        return users.get(username);
    }

    /** The transaction of that user with that id, or null. */
    public synchronized JSONObject transaction(String username, String id) {
        for (JSONObject t : transactions) {
            if (t.optString("user").equals(username) && t.optString("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        } catch (JSONException | RuntimeException e) {
            answer = "Error: " + e.getMessage();
        }
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String page, Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "");
        JSONObject user = users.get(username);
        if (user == null) {
            return "Unknown user";
        }
        switch (page) {
            case "history.php":
                return history(user).toString();
            case "news.php": {
                JSONArray page30 = new JSONArray();
                for (int i = Integer.parseInt(form.get("id")); i >= 0 && i < news.length() && page30.length() < 30; i++) {
                    page30.put(news.get(i));
                }
                return page30.toString();
            }
            case "fundwallet.php": {
                long amount = Long.parseLong(form.get("amount"));
                if (amount <= 0) {
                    return "Invalid amount";
                }
                addTransaction(username, "WALLET FUNDING", "Wallet funding", amount, username);
                return "success";
            }
            case "decoder.php": {
                Matcher price = Pattern.compile("#(\\d+)").matcher(form.getOrDefault("plan", ""));
                if (!price.find()) {
                    return "Invalid plan";
                }
                addTransaction(username, form.get("decoder") + " Subscription", form.get("plan"),
                        Long.parseLong(price.group(1)), form.get("number"));
                return "success";
            }
            case "changepassword.php":
                user.put("password", form.get("password"));
                return "success";
            case "adminconfirm.php":
                return close(transaction(form.get("user"), form.get("id")), "Delivered");
            case "admincancel.php":
                return close(transaction(username, form.get("id")), "Cancelled");
            default:
                break;
        }
        JSONObject t = transaction(username, form.get("id"));
        if (t == null) {
            return "Transaction not found";
        }
        String status = t.getString("status");
        switch (page) {
            case "pay.php": {
                long amount = t.getLong("amount");
                if (!status.equalsIgnoreCase("Pending")) {
                    return "Transaction is " + status;
                }
                if (user.getLong("wallet") < amount) {
                    return "Insufficient balance. Fund your wallet";
                }
                user.put("wallet", user.getLong("wallet") - amount);
                t.put("status", "Paid");
                return "success";
            }
            case "paystack.php":
                if (!references.add(form.getOrDefault("reference", ""))) {
                    return "Payment reference already used";
                }
                if (!status.equalsIgnoreCase("Pending")) {
                    return "Transaction is " + status;
                }
                t.put("status", "Paid");
                if (t.getString("name").equals("WALLET FUNDING")) {
                    user.put("wallet", user.getLong("wallet") + t.getLong("amount"));
                }
                return "success";
            case "delete.php":
                if (!status.equalsIgnoreCase("Delivered") && !status.equalsIgnoreCase("Cancelled")) {
                    return "Only delivered or cancelled transactions can be deleted";
                }
                transactions.remove(t);
                return "success";
            case "admindelete.php":
                transactions.remove(t);
                return "success";
            default:
                return "Unknown request";
        }
    }

    private String close(JSONObject t, String status) throws JSONException {
        if (t == null) {
            return "Transaction not found";
        }
        if (t.getString("status").equalsIgnoreCase("Delivered") || t.getString("status").equalsIgnoreCase("Cancelled")) {
            return "Transaction is already " + t.getString("status");
        }
        t.put("status", status);
        return "success";
    }

    private JSONArray history(JSONObject user) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject t : transactions) {
            if (t.getString("user").equals(user.getString("username"))) {
                own.add(t);
            }
        }
        // newest first
        own.sort((a, b) -> a.optLong("date") != b.optLong("date") ? Long.compare(b.optLong("date"), a.optLong("date"))
                : Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray rows = new JSONArray();
        for (JSONObject t : own) {
            JSONObject row = new JSONObject();
            for (String key : new String[]{"id", "name", "description", "amount", "recipient", "status", "date"}) {
                row.put(key, t.get(key));
            }
            row.put("ewallet", user.get("wallet"));
            row.put("number", user.get("number"));
            row.put("retailer", user.get("retailer"));
            rows.put(row);
        }
        return rows;
    }

    private void addTransaction(String username, String name, String description, long amount, String recipient) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("id", String.valueOf(++nextId));
        t.put("user", username);
        t.put("name", name);
        t.put("description", description);
        t.put("amount", amount);
        t.put("recipient", recipient);
        t.put("status", "Pending");
        t.put("date", System.currentTimeMillis() / 1000);
        transactions.add(t);
    }
}
