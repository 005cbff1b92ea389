// A stand-in for the app's web back end, which can't be had here: a small server for this
// machine's own runs and tests, not the real one.
//   java stubs/BT_backend.java [port] [folder]     (defaults: 8808 and stubs/data)
// It listens on 127.0.0.1 and answers:
//   POST /vote            vote=..&device=..&parentId=..&appId=.. : counts the vote for the choice
//                         "vote" of the poll "parentId" and answers "success"; without vote or
//                         parentId it answers with an error.
//   GET  /poll?parentId=P the poll data in <folder>/P.json ({"childItems": [...]}) with each
//                         choice's voteCount set to the votes counted for its itemId.
//   GET  /any/path        the file <folder>/any/path (screen data, images), or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BT_backend {
    //poll id -> choice id -> votes
    private static final Map<String, Map<String, Integer>> votes = new ConcurrentHashMap<>();
    private static Path folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        folder = Path.of(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vote", BT_backend::vote);
        server.createContext("/poll", BT_backend::poll);
        server.createContext("/", BT_backend::file);
        server.start();
        System.out.println("BT_backend listening on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && !nameValue[1].isEmpty()) {
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void vote(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/vote")) {
            file(exchange);
            return;
        }
        String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = form(posted);
        String choice = fields.get("vote"), poll = fields.get("parentId");
        if (!exchange.getRequestMethod().equals("POST") || choice == null || poll == null) {
            send(exchange, 400, "error: a vote needs vote and parentId".getBytes(StandardCharsets.UTF_8));
            return;
        }
        votes.computeIfAbsent(poll, p -> new ConcurrentHashMap<>()).merge(choice, 1, Integer::sum);
        System.out.println("vote: " + posted);
        send(exchange, 200, "success".getBytes(StandardCharsets.UTF_8));
    }

    //Sets "voteCount" on each choice object of the poll's file that has an "itemId"
    private static void poll(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/poll")) {
            file(exchange);
            return;
        }
        String poll = form(String.valueOf(exchange.getRequestURI().getRawQuery())).getOrDefault("parentId", "");
        Path pollFile = folder.resolve(poll + ".json").normalize();
        if (poll.isEmpty() || !pollFile.startsWith(folder) || !Files.isRegularFile(pollFile)) {
            send(exchange, 404, "no such poll".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Integer> counted = votes.getOrDefault(poll, Map.of());
        Matcher choice = Pattern.compile("\\{[^{}]*\"itemId\"\\s*:\\s*\"([^\"]*)\"[^{}]*\\}").matcher(Files.readString(pollFile));
        StringBuilder answer = new StringBuilder();
        while (choice.find()) {
            String withoutCount = choice.group().replaceAll(",?\\s*\"voteCount\"\\s*:\\s*\"?\\d*\"?", "");
            String withCount = withoutCount.substring(0, withoutCount.length() - 1) + ", \"voteCount\": " + counted.getOrDefault(choice.group(1), 0) + "}";
            choice.appendReplacement(answer, Matcher.quoteReplacement(withCount));
        }
        choice.appendTail(answer);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
