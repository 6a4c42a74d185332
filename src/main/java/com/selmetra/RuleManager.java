/*
 * Keeps the per-platform rule lists that ShopParser reads, and refreshes them from a remote HTTP
 * endpoint. The single instance is created on the first getInstance call; init loads DefaultRules
 * synchronously so "jd" has rules at once, then starts a background preload and, when the delay is
 * positive, a fixed-delay timer calling updateAllRules. Every list, default or fetched, passes
 * through prepareRules, which compiles regexes, drops invalid ones and sorts by descending sort.
 * Updates replace a platform's whole list in the ConcurrentHashMap; a failed or empty fetch leaves
 * the current list in place.
 */
package com.selmetra;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 规则管理器
 * <p>
 * 内置静态内部类持有完整生命周期：
 * 加载 → 预热 → 定时更新 → 关闭 → 降级 → 预编译。
 */
class RuleManager {

    private static final Logger LOG = Logger.getLogger(RuleManager.class.getName());

    /** 远程规则API地址 */
    private static final String API_URL = getEnv("FAST_SHOP_PARSER_API",
            "https://meta-api.shop-rules.example/api/v1/meta/shop-parser-rule");

    /** 规则更新定时触发间隔（秒） */
    private static final int UPDATE_DELAY = getEnvInt("FAST_SHOP_PARSER_DELAY", 3600);

    /** 规则缓存：platCode → List<Rule>（已排序+预编译） */
    private final Map<String, List<Rule>> rules = new ConcurrentHashMap<String, List<Rule>>(8);

    /** 定时调度器 */
    private volatile ScheduledExecutorService scheduler;

    // ==================== 静态内部类单例 ====================

    private static class Holder {
        /**
         * The JVM initialises Holder only when getInstance first touches it, once, so construction
         * and init run exactly once even with concurrent callers.
         */
        static final RuleManager INSTANCE = new RuleManager();

        static {
            // JVM 类初始化时自动预热+启动定时器
            INSTANCE.init();
        }
    }

    /** 获取单例实例 */
    static RuleManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The hook runs stop at JVM exit, shutting down the timer.
     */
    private RuleManager() {
        // JVM 退出时关闭定时器，防止线程泄漏
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                stop();
            }
        }, "shop-parser-shutdown"));
    }

    /**
     * 初始化：先加载默认规则，再异步预热 + 启动定时器
     */
    private void init() {
        // Defaults go in before the preload thread starts, so a parse arriving during the fetch
        // still finds rules.
        loadDefaultRules();
        preloadRulesFromApi();
        startTimer();
    }

    // ==================== 默认规则加载（同步，保证首次调用有兜底） ====================

    private void loadDefaultRules() {
        Map<String, List<Rule>> defaults = DefaultRules.getDefaults();
        for (Map.Entry<String, List<Rule>> entry : defaults.entrySet()) {
            // Default lists pass through the same compile and sort step as remote ones, so
            // ShopParser can rely on descending order either way.
            rules.put(entry.getKey(), prepareRules(entry.getValue()));
        }
    }

    // ==================== 异步预热（后台拉取远程规则，不阻塞首次调用） ====================

    private void preloadRulesFromApi() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Only platform codes that DefaultRules defines are preloaded.
                Set<String> platCodes = DefaultRules.getDefaults().keySet();
                for (String platCode : platCodes) {
                    List<Rule> fetched = fetchRulesFromApi(platCode);
                    // A null or empty result keeps the default list; otherwise the whole list is
                    // swapped in one put.
                    if (fetched != null && !fetched.isEmpty()) {
                        rules.put(platCode, prepareRules(fetched));
                        LOG.info("[ShopParser] 规则预热完成: " + platCode);
                    } else {
                        LOG.info("[ShopParser] 预热失败，使用默认规则: " + platCode);
                    }
                }
            }
        }, "shop-parser-preload");
        // Daemon, so a slow fetch cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // ==================== 从远程 API 获取规则 ====================

    private List<Rule> fetchRulesFromApi(String platCode) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            // The endpoint comes from FAST_SHOP_PARSER_API when that variable is set and
            // non-empty.
            URL url = new URL(API_URL + "?platCode=" + platCode);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ShopParser/1.0");
            // Connecting, and each read, give up after 5000 ms; the resulting exception is caught
            // below and turns into null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any status other than 200 returns null, which callers treat the same as a failed
            // fetch.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so the body is joined into one string with no line
            // breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return parseApiResponse(sb.toString());
        } catch (Exception e) {
            LOG.warning("[ShopParser] HTTP请求失败: " + platCode + ", " + e.getMessage());
            // The catch also covers parseApiResponse, so a parsing exception yields null rather
            // than escaping the worker thread.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
            // The reader is closed before disconnecting; both run whether the request succeeded or
            // not.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ==================== 定时器（单线程，静默运行） ====================

    private void startTimer() {
        // Cancels any previous timer so repeated calls never leave two refresh loops running.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        // Zero or less turns the timed refresh off, since scheduleWithFixedDelay rejects it.
        if (UPDATE_DELAY <= 0) {
            return;
        }

        // The single daemon thread runs refreshes one at a time and does not block JVM exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "shop-parser-timer");
                t.setDaemon(true);
                return t;
            }
        });

        // The first run comes UPDATE_DELAY seconds after start (3600 by default), then
        // UPDATE_DELAY after each run ends.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                updateAllRules();
            }
        }, UPDATE_DELAY, UPDATE_DELAY, TimeUnit.SECONDS);
    }

    // ==================== 查询 ====================

    List<Rule> getRules(String platCode) {
        // Null or empty code gives an empty list, which ShopParser turns into a null result.
        if (platCode == null || platCode.isEmpty()) {
            return Collections.emptyList();
        }
        List<Rule> list = rules.get(platCode);
        // Read-only view over the cached list; updates replace the list rather than edit it, so a
        // view already handed out keeps showing the older rules.
        return list != null ? Collections.unmodifiableList(list) : Collections.<Rule>emptyList();
    }

    Set<String> getPlatCodes() {
        // Copy of the key set, so callers can change it without affecting the cache.
        return new HashSet<String>(rules.keySet());
    }

    // ==================== 手动更新 ====================

    void updateRules(final String platCode) {
        // Returns at once; the fetch runs on a new daemon thread, and a failed fetch only logs and
        // keeps the current list.
        Thread t = new Thread(new Runnable() {
            public void run() {
                List<Rule> list = fetchRulesFromApi(platCode);
                if (list != null && !list.isEmpty()) {
                    rules.put(platCode, prepareRules(list));
                    LOG.info("[ShopParser] 规则已更新: " + platCode);
                } else {
                    LOG.info("[ShopParser] 使用默认规则: " + platCode);
                }
            }
        }, "shop-parser-update");
        t.setDaemon(true);
        t.start();
    }

    void updateAllRules() {
        // Snapshot of current keys, so only platforms already cached are refreshed, each on its
        // own thread.
        Set<String> platCodes = new HashSet<String>(rules.keySet());
        for (String platCode : platCodes) {
            updateRules(platCode);
        }
    }

    // ==================== 关闭 ====================

    void stop() {
        // Clearing the volatile field after shutdown lets a later stop call do nothing.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    // ==================== 预编译与排序（非法正则跳过） ====================

    private static List<Rule> prepareRules(List<Rule> ruleList) {
        // Returns a new list, but the Rule objects are the caller's, with patterns set in place;
        // for example sorts [40, 100, 0] come out as [100, 40, 0], and a rule with regex "(" is
        // logged and dropped.
        List<Rule> prepared = new ArrayList<Rule>();
        for (Rule rule : ruleList) {
            String regex = rule.getRegex();
            // Null and "__DEFAULT__" regexes are kept without a compiled pattern.
            if (regex != null && !"__DEFAULT__".equals(regex)) {
                try {
                    rule.setCompiledPattern(Pattern.compile(regex));
                } catch (PatternSyntaxException e) {
                    LOG.warning("[ShopParser] 规则编译失败，已跳过 regex=" + regex + ": " + e.getMessage());
                    continue;
                }
            }
            prepared.add(rule);
        }
        Collections.sort(prepared, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                // b before a gives descending order; Collections.sort is stable, so rules with
                // equal sort keep their input order.
                return Integer.compare(b.getSort(), a.getSort());
            }
        });
        return prepared;
    }

    // ==================== API 响应解析 ====================

    private static List<Rule> parseApiResponse(String json) {
        // Each null return below makes the caller keep its current rules.
        if (json == null || json.isEmpty()) {
            return null;
        }

        String successVal = JsonUtils.extractString(json, "success");
        // Only the exact value "false" stops here; any other extracted value goes on to read the
        // data array.
        if ("false".equals(successVal)) {
            return null;
        }

        String dataStr = JsonUtils.extractArray(json, "data");
        if (dataStr == null || dataStr.isEmpty()) {
            return null;
        }

        return parseRuleArray(dataStr);
    }

    private static List<Rule> parseRuleArray(String arrayStr) {
        List<Rule> result = new ArrayList<Rule>();
        // Each element of the data array becomes one Rule, in array order before sorting.
        List<String> objects = JsonUtils.splitJsonObjects(arrayStr);

        for (String objStr : objects) {
            Rule rule = parseRuleObject(objStr);
            if (rule != null) {
                result.add(rule);
            }
        }
        return result;
    }

    private static Rule parseRuleObject(String objStr) {
        Rule rule = new Rule();
        rule.setSn(JsonUtils.extractString(objStr, "sn"));
        rule.setRegex(JsonUtils.extractString(objStr, "regex"));
        // A missing sort becomes 0, the same priority as the default rule.
        rule.setSort(JsonUtils.extractInt(objStr, "sort", 0));
        rule.setShopSuffix(JsonUtils.extractString(objStr, "shop_suffix"));
        rule.setIsSelf(JsonUtils.extractString(objStr, "is_self"));
        rule.setPlatCode(JsonUtils.extractString(objStr, "plat_code"));
        rule.setPlatName(JsonUtils.extractString(objStr, "plat_name"));
        rule.setShopType(JsonUtils.extractString(objStr, "shop_type"));
        return rule;
    }

    // ==================== 工具方法 ====================

    private static String getEnv(String key, String defaultVal) {
        try {
            String val = System.getenv(key);
            return (val != null && !val.isEmpty()) ? val : defaultVal;
        } catch (Exception e) {
            return defaultVal;
        }
    }

    private static int getEnvInt(String key, int defaultVal) {
        try {
            String val = System.getenv(key);
            // A non-numeric value such as "abc" throws NumberFormatException, caught here to
            // return the default, 3600 for the delay.
            return (val != null && !val.isEmpty()) ? Integer.parseInt(val) : defaultVal;
        } catch (Exception e) {
            return defaultVal;
        }
    }
}
