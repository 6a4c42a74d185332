/*
 * Stands an HTTP server in for the rule API and drives RuleManager only through ShopParser. The
 * server answers with whatever status and body serve() last set. Each test sets its own answer
 * first, then polls parse() or the request count until a fetch of that answer has taken effect.
 */
package com.selmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 and 4: rules from the rule API, through ShopParser as a caller uses it. The server here
 * listens on the loopback port that surefire's FAST_SHOP_PARSER_API names and answers only
 * platCode=jd; surefire sets FAST_SHOP_PARSER_DELAY to 1 and runs this class in its own JVM.
 */
public class RuleManagerTest {

    private static final long WAIT_MS = 10000;

    private static final String FIRST = answer(rule("t.first", "首发店", 100, "首发"));

    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * volatile because it is written on the server's handler thread and read on the test thread.
     */
    private static volatile long firstRequestAt;

    private static int status = 200;

    private static String body = FIRST;

    private static HttpServer server;

    private static long firstUseAt;

    private static ShopParser parser;

    @BeforeClass
    public static void startServerThenFirstUse() throws Exception {
        URI api = new URI(System.getenv("FAST_SHOP_PARSER_API"));
        // Port and path come from the same API address the parser is given, so only the host is
        // fixed here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext(api.getPath(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (requests.get() == 0) {
                    firstRequestAt = System.nanoTime();
                }
                int code;
                byte[] bytes;
                synchronized (RuleManagerTest.class) {
                    // Only a query of exactly platCode=jd gets the set status. Any other query
                    // gets 404, though the current body is still written.
                    boolean jd = "platCode=jd".equals(exchange.getRequestURI().getQuery());
                    code = jd ? status : 404;
                    bytes = body.getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
                // Counted only after the response is closed, so a rise in requests means a full
                // answer was sent.
                requests.incrementAndGet();
            }
        });
        // The server starts before the first ShopParser so that the preload finds it. firstUseAt
        // is taken just before that first use.
        server.start();
        firstUseAt = System.nanoTime();
        parser = new ShopParser();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void firstUseFetchesRulesThatReplaceTheBuiltInOnes() throws Exception {
        // Each test sets its answer first because JUnit does not fix the order of tests, and
        // earlier tests leave their answers in place.
        serve(200, FIRST);
        awaitType("首发店", "首发");
        // The preload asked before the timer's first run, one second after first use.
        assertTrue(firstRequestAt - firstUseAt < TimeUnit.SECONDS.toNanos(1));
    }

    @Test
    public void timerPicksUpAChangedAnswer() throws Exception {
        serve(200, FIRST);
        awaitType("首发店", "首发");
        serve(200, answer(rule("t.changed", "首发店", 100, "改版")));
        awaitType("首发店", "改版");
    }

    @Test
    public void failedFetchesKeepTheRulesHeld() throws Exception {
        serve(200, answer(rule("t.held", "常驻店", 100, "常驻")));
        awaitType("常驻店", "常驻");
        String lost = rule("t.lost", "常驻店", 100, "丢失");
        // The three failing answers are a status other than 200, success false, and an empty data
        // list. The first two carry t.lost, so taking either of them would show as 丢失.
        String[] failures = {answer(lost), "{\"success\": false, \"data\": [" + lost + "]}",
                "{\"success\": true, \"data\": [ ]}"};
        int[] statuses = {201, 200, 200};
        for (int i = 0; i < failures.length; i++) {
            serve(statuses[i], failures[i]);
            // Two more requests are awaited because one already in the handler may have read the
            // old answer.
            awaitRequests(2);
            assertEquals(failures[i], "常驻", parser.parse("常驻店").getShopType());
        }
    }

    @Test
    public void servedListDropsBadRegexCountsMissingSortAsZeroAndDecodesEscapes() throws Exception {
        serve(200, answer(rule("t.bad", "[", 200, "坏"),
                rule("t.digits", "\\\\d{2}号店", 50, "数字店"),
                rule("t.unicode", "京喜", 40, "\\u4eac\\t喜店"),
                "{\"sn\": \"t.nosort\", \"regex\": \"小店\", \"shop_type\": \"无序\"}",
                rule("t.negative", "小店", -1, "负序")));
        // Waiting on 12号店 puts this list in force before the other checks. The doubled backslash
        // in the JSON text decodes to the regex \d{2}号店.
        awaitType("12号店", "数字店");
        assertEquals("京\t喜店", parser.parse("京喜小店").getShopType());
        // 某某小店 matches only t.nosort and t.negative, and it is expected to get the type of
        // t.nosort.
        assertEquals("无序", parser.parse("某某小店").getShopType());
        // No served rule matches and none is __DEFAULT__: the built-in 旗舰店 rule is gone too.
        assertEquals("其他", parser.parse("XX旗舰店").getShopType());
    }

    @Test
    public void zeroDelayStillGivesAWorkingParser() throws Exception {
        // The README's example in a JVM of its own, since the delay is read once per JVM.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", "examples/ShopParserExample.java");
        // Nothing is expected to listen on port 1 of loopback, so the fetch fails and the built-in
        // rules must answer.
        builder.environment().put("FAST_SHOP_PARSER_API", "http://127.0.0.1:1/");
        builder.environment().put("FAST_SHOP_PARSER_DELAY", "0");
        Process process = builder.redirectErrorStream(true).start();
        process.getOutputStream().write("XX专营店\n".getBytes("UTF-8"));
        // Closing stdin ends the example's read loop, so the process exits and the \A delimiter
        // reads all of its output to the end of the stream.
        process.getOutputStream().close();
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(output, output.contains("shopType='专营店'"));
    }

    /**
     * static synchronized takes the class lock, the same one the handler's block uses, so status
     * and body change together.
     */
    private static synchronized void serve(int newStatus, String newBody) {
        status = newStatus;
        body = newBody;
    }

    private static void awaitType(String name, String type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!type.equals(parser.parse(name).getShopType()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The final check repeats the parse so that a timeout fails with the expected and actual
        // types.
        assertEquals(type, parser.parse(name).getShopType());
    }

    private static void awaitRequests(int more) throws InterruptedException {
        int target = requests.get() + more;
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (requests.get() < target && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(requests.get() >= target);
    }

    private static String answer(String... rules) {
        StringBuilder sb = new StringBuilder("{\"success\": true, \"data\": [");
        for (int i = 0; i < rules.length; i++) {
            sb.append(i > 0 ? ", " : "").append(rules[i]);
        }
        return sb.append("]}").toString();
    }

    /**
     * Values are pasted in raw, so regex and type must already be valid JSON string text, which is
     * why callers double their backslashes. shop_suffix is set equal to shop_type.
     */
    private static String rule(String sn, String regex, int sort, String type) {
        return "{\"sn\": \"" + sn + "\", \"regex\": \"" + regex + "\", \"sort\": " + sort
                + ", \"shop_suffix\": \"" + type + "\", \"is_self\": \"否\", \"plat_code\": \"jd\","
                + " \"plat_name\": \"京东\", \"shop_type\": \"" + type + "\"}";
    }
}
