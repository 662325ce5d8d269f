// Replacement for the app's PHP task server (upline_id.php, taskdetails.php, task.php), which
// can't be had here. Users and their three upline ids come from a data file (userid,one,two,three
// a line); impressions and clicks per user and task are kept in memory.
package com.norvivel.cardealers.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TaskServer {
    private static final String PATH = "/12MyApps/car_dealer/";
    private static final String NONE = "{\"result\":[]}";

    private final Map<String, String[]> uplines = new HashMap<>();
    private final Map<String, int[]> counts = new HashMap<>();
    private final HttpServer http;

    // port 0 takes a free one
    public TaskServer(Path users, int port) throws IOException {
        for (String line : Files.readAllLines(users)) {
            String[] f = line.split(",");
            uplines.put(f[0], Arrays.copyOfRange(f, 1, 4));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH + "upline_id.php", ex -> reply(ex, upline(form(ex))));
        http.createContext(PATH + "taskdetails.php", ex -> reply(ex, details(form(ex))));
        http.createContext(PATH + "task.php", ex -> reply(ex, task(form(ex))));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private String upline(Map<String, String> p) {
        String[] u = uplines.get(p.get("userid"));
        return u == null ? NONE
                : "{\"result\":[{\"one\":\"" + u[0] + "\",\"two\":\"" + u[1] + "\",\"three\":\"" + u[2] + "\"}]}";
    }

    private synchronized String details(Map<String, String> p) {
        if (!uplines.containsKey(p.get("userid"))) {
            return NONE;
        }
        int[] c = count(p);
        return "{\"result\":[{\"imp\":\"" + c[0] + "\",\"click\":\"" + c[1] + "\"}]}";
    }

    private synchronized String task(Map<String, String> p) {
        String[] u = uplines.get(p.get("userid"));
        if (u == null || !Arrays.equals(u, new String[]{p.get("one"), p.get("two"), p.get("three")})) {
            return "no verify";
        }
        int kind = Arrays.asList("impression", "click").indexOf(p.get("type"));
        if (kind < 0) {
            return "unknown type";
        }
        count(p)[kind]++;
        return "Task Add Successfully";
    }

    // {impressions, clicks} of the user's task
    private int[] count(Map<String, String> p) {
        return counts.computeIfAbsent(p.get("userid") + "/" + p.get("task"), k -> new int[2]);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
