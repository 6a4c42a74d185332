/*
 * Supplies the fallback rule table keyed by platform code; only "jd" is filled, with nine rules
 * whose sort falls from 100 to 0. RuleManager loads this table at startup and uses its key set to
 * choose which platforms to fetch remotely.
 */
package com.selmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 默认规则
 * <p>
 * 供库内部在规则加载失败或无规则时自动降级使用
 */
class DefaultRules {

    private DefaultRules() {
    }

    /** 按 platCode 获取默认规则列表 */
    static Map<String, List<Rule>> getDefaults() {
        // Each call builds a new map and new Rule objects, so compiling patterns into them never
        // touches an earlier copy.
        Map<String, List<Rule>> defaults = new HashMap<String, List<Rule>>();
        defaults.put("jd", buildJdRules());
        return defaults;
    }

    // ===== 京东规则 =====
    private static List<Rule> buildJdRules() {
        List<Rule> rules = new ArrayList<Rule>();

        // Narrower patterns carry higher sort, so a name matching both this pattern (100) and
        // "旗舰店" (60) takes this rule.
        rules.add(new Rule("jd.jdzyqjd",
                "京东自营.*?旗舰店", 100,
                "京东自营旗舰店", "是", "jd", "京东", "京东自营旗舰店"));

        rules.add(new Rule("jd.jdzyzmd",
                "京东自营.*?专卖店", 90,
                "京东自营专卖店", "是", "jd", "京东", "京东自营专卖店"));

        rules.add(new Rule("jd.jdzyzq",
                "京东自营.*?专区", 80,
                "京东自营专区", "是", "jd", "京东", "京东自营专区"));

        rules.add(new Rule("jd.gfqjd",
                "官方旗舰店", 70,
                "官方旗舰店", "否", "jd", "京东", "官方旗舰店"));

        rules.add(new Rule("jd.qjd",
                "旗舰店", 60,
                "旗舰店", "否", "jd", "京东", "旗舰店"));

        rules.add(new Rule("jd.zmd",
                "专卖店", 50,
                "专卖店", "否", "jd", "京东", "专卖店"));

        rules.add(new Rule("jd.zyd",
                "专营店", 40,
                "专营店", "否", "jd", "京东", "专营店"));

        rules.add(new Rule("jd.jdqyzyd",
                "京东企业自营店", 30,
                "京东企业自营店", "否", "jd", "京东", "京东企业自营店"));

        // The "__DEFAULT__" marker is never compiled and always hits in ShopParser; at sort 0 it
        // is tried after every rule above.
        rules.add(new Rule("jd.default",
                "__DEFAULT__", 0,  // 兜底规则可以设为0或负数
                "其他", "否", "jd", "京东", "其他"));

        return rules;
    }
}
