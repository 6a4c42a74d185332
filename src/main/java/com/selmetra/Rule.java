/*
 * Mutable holder for one matching rule: regex and sort decide whether and in what order it is
 * tried, and the other string fields are copied into the ShopModel on a hit. Instances come from
 * the full constructor in DefaultRules or from RuleManager's JSON parser through the no-arg
 * constructor and setters, after which RuleManager fills the compiled pattern.
 */
package com.selmetra;

import java.util.regex.Pattern;

/**
 * 店铺规则实体类
 * <p>
 * 包裹规则的所有字段，用于接口传输和规则匹配
 */
class Rule {

    /** 规则编号，如 "jd.jdzyzmd" */
    private String sn;

    /** 正则表达式（__DEFAULT__ 表示兜底规则，始终匹配） */
    private String regex;

    /** 优先级，越大优先 */
    private int sort;

    /** 店铺后缀分类 */
    private String shopSuffix;

    /** 是否京东自营 */
    private String isSelf;

    /** 平台编码 */
    private String platCode;

    /** 平台名称 */
    private String platName;

    /** 店铺类型 */
    private String shopType;

    /** 预编译的 Pattern（加载时初始化） */
    private Pattern compiledPattern;

    /**
     * Used when parsing remote JSON; fields the JSON does not set stay null, and ShopParser
     * substitutes defaults for null result fields.
     */
    public Rule() {
    }

    /**
     * Leaves compiledPattern null; a rule built here has no pattern until RuleManager.prepareRules
     * compiles its regex.
     */
    public Rule(String sn, String regex, int sort, String shopSuffix,
                String isSelf, String platCode, String platName, String shopType) {
        this.sn = sn;
        this.regex = regex;
        this.sort = sort;
        this.shopSuffix = shopSuffix;
        this.isSelf = isSelf;
        this.platCode = platCode;
        this.platName = platName;
        this.shopType = shopType;
    }

    // ===== getter =====

    public String getSn() {
        return sn;
    }

    public String getRegex() {
        return regex;
    }

    public int getSort() {
        return sort;
    }

    public String getShopSuffix() {
        return shopSuffix;
    }

    public String getIsSelf() {
        return isSelf;
    }

    public String getPlatCode() {
        return platCode;
    }

    public String getPlatName() {
        return platName;
    }

    public String getShopType() {
        return shopType;
    }

    /**
     * Null for a "__DEFAULT__" or null regex and before preparation; ShopParser treats a null
     * pattern as no match unless the regex is the default marker.
     */
    public Pattern getCompiledPattern() {
        return compiledPattern;
    }

    // ===== setter =====

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * RuleManager sorts descending on this value, so a larger number is tried earlier and equal
     * values keep their input order.
     */
    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setShopSuffix(String shopSuffix) {
        this.shopSuffix = shopSuffix;
    }

    public void setIsSelf(String isSelf) {
        this.isSelf = isSelf;
    }

    public void setPlatCode(String platCode) {
        this.platCode = platCode;
    }

    public void setPlatName(String platName) {
        this.platName = platName;
    }

    public void setShopType(String shopType) {
        this.shopType = shopType;
    }

    /**
     * Set in place by prepareRules on the same object that then goes into the cache.
     */
    public void setCompiledPattern(Pattern compiledPattern) {
        this.compiledPattern = compiledPattern;
    }
}
