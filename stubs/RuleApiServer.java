/*
 * Stand-in for the remote rule API (FAST_SHOP_PARSER_API), for local runs only; not the real
 * service. JDK only, listening on 127.0.0.1:PORT:
 *
 *     java stubs/RuleApiServer.java PORT RULES_DIR
 *
 * GET /api/v1/meta/shop-parser-rule?platCode=X answers 200 with {"success":true,"data":<array>},
 * the array being RULES_DIR/X.json read afresh on each request, or 404 when there is no such file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RuleApiServer {

    public static void main(String[] args) throws IOException {
        final File rulesDir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/meta/shop-parser-rule", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String platCode = "";
                for (String pair : (query != null ? query : "").split("&")) {
                    if (pair.startsWith("platCode=")) {
                        platCode = pair.substring("platCode=".length());
                    }
                }
                File rules = new File(rulesDir, platCode + ".json");
                if (!rules.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                String data = new String(Files.readAllBytes(rules.toPath()), "UTF-8");
                byte[] body = ("{\"success\":true,\"data\":" + data + "}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("rule API stand-in on http://127.0.0.1:" + args[0] + "/api/v1/meta/shop-parser-rule, rules from " + rulesDir);
    }
}
