// Stand-in for the bug-report server that ReportBugActivity posts to (through
// com.net.http.async.HttpRequestClient): a loopback HTTP server that stores the "message" form
// field of each POST and answers {"result":true}, or {"result":false} when the message is missing.
// Point the client at it with the system property com.net.http.async.server = getUrl().
// Run alone: java bugreport.server.BugReportServer [port]
package bugreport.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BugReportServer {
    private final HttpServer server;
    private final List<String> reports = new ArrayList<String>();

    /**
     * Port 0 takes any free port.
     */
    public BugReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleReport(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The messages received so far, oldest first.
     */
    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    private void handleReport(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"result\":false}";
        } else {
            String message = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8")).get("message");
            if (message != null && !message.isEmpty()) {
                synchronized (reports) {
                    reports.add(message);
                }
                answer = "{\"result\":true}";
            } else {
                answer = "{\"result\":false}";
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        BugReportServer server = new BugReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Bug-report server at " + server.getUrl()
                + " (-Dcom.net.http.async.server=" + server.getUrl() + ")");
    }
}
