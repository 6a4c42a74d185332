package com.selmetra;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 电商平台店铺名称解析器
 *
 * <p>根据店铺名称和平台编码，自动匹配对应的规则列表，
 * 逐条使用正则表达式匹配，返回第一条命中规则的解析结果。</p>
 *
 * <h3>使用方式:</h3>
 * <pre>{@code
 * ShopParser parser = new ShopParser();
 * ShopModel result = parser.parse("京东自营官方旗舰店");
 * System.out.println(result.getShopType());  // 京东自营旗舰店
 * System.out.println(result.getIsSelf());    // 是
 * }</pre>
 *
 * @see ShopModel
 * @see RuleManager
 */
public class ShopParser {

    private final RuleManager ruleManager;

    public ShopParser() {
        // Every ShopParser shares the RuleManager singleton. The first construction loads the
        // defaults and starts background fetching.
        this.ruleManager = RuleManager.getInstance();
    }

    /**
     * 解析店铺名称，默认使用京东(jd)平台规则
     *
     * @param shopName 店铺名称，如 "京东自营官方旗舰店"
     * @return 解析结果模型，无匹配时返回默认值，平台无规则时返回 null
     */
    public ShopModel parse(String shopName) {
        return parse(shopName, "jd");
    }

    /**
     * 解析店铺名称，指定平台编码
     *
     * <p>按 sort 降序逐条匹配规则，sort 最大的规则优先匹配。
     * __DEFAULT__ 兜底规则的 sort=0 会最后匹配。</p>
     *
     * @param shopName 店铺名称，如 "京东自营官方旗舰店"
     * @param platCode 平台编码，如 "jd"
     * @return 解析结果模型，无匹配时返回默认值，平台无规则时返回 null
     */
    public ShopModel parse(String shopName, String platCode) {
        List<Rule> rules = ruleManager.getRules(platCode);
        // The list is empty for a null, empty or unknown platCode. The caller then gets null, not
        // a default model.
        if (rules.isEmpty()) {
            return null;
        }

        for (Rule rule : rules) {
            String regex = rule.getRegex();
            // A rule without a regex is skipped, not treated as a fallback.
            if (regex == null || regex.isEmpty()) {
                continue;
            }

            // 兜底规则直接命中
            if ("__DEFAULT__".equals(regex)) {
                // The first __DEFAULT__ rule ends the loop, so rules sorted below it are never
                // tried.
                return buildResult(shopName, rule, platCode);
            }

            Pattern pattern = rule.getCompiledPattern();
            if (pattern != null) {
                // A null name is matched as "", but the result keeps null as shopName.
                String input = shopName != null ? shopName : "";
                // find() matches a substring, so the "旗舰店" rule hits any name containing it.
                // Because of this, more specific rules need a higher sort.
                if (pattern.matcher(input).find()) {
                    return buildResult(shopName, rule, platCode);
                }
            }
        }

        // 未匹配到任何规则，返回默认结果
        return buildDefaultResult(shopName, platCode, rules);
    }

    /**
     * 根据命中的规则构建 ShopModel
     */
    private static ShopModel buildResult(String shopName, Rule rule, String platCode) {
        // The rule's own platCode takes precedence over the requested one. Missing fields fall
        // back to 其他, 否 and "".
        return new ShopModel(
                shopName,
                orDefault(rule.getShopType(), "其他"),
                orDefault(rule.getShopSuffix(), "其他"),
                orDefault(rule.getIsSelf(), "否"),
                orDefault(rule.getPlatCode(), platCode),
                orDefault(rule.getPlatName(), "")
        );
    }

    /**
     * 无规则命中时的默认结果
     */
    private static ShopModel buildDefaultResult(String shopName, String platCode, List<Rule> rules) {
        String platName = "";
        // 尝试从已有规则中取平台名称
        if (!rules.isEmpty()) {
            // Rules are sorted, so this takes the platName of the highest-sort rule. This path
            // runs only when the list has no __DEFAULT__ rule.
            platName = orDefault(rules.get(0).getPlatName(), "");
        }
        return new ShopModel(shopName, "其他", "其他", "否", platCode, platName);
    }

    /**
     * Only null is replaced. An empty string is kept as is.
     */
    private static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
