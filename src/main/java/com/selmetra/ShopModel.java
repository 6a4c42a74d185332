/*
 * Carries the result of one ShopParser.parse call: the input name plus type, suffix, self-operated
 * flag and platform taken from the matched rule. ShopParser replaces any null rule field before
 * building it, using "其他" for type and suffix, "否" for the flag, the requested platform code and
 * an empty platform name, so on a returned model only shopName can be null, and only when the
 * caller passed null.
 */
package com.selmetra;

/**
 * 店铺解析结果模型类
 * <p>
 * 正则匹配后返回的结构化店铺信息
 * <p>
 * 使用方式：
 * ShopModel model = new ShopParser().parse("京东自营官方旗舰店", "jd");
 * System.out.println(model.getShopName());    // 京东自营官方旗舰店
 * System.out.println(model.getShopType());    // 京东自营旗舰店
 * System.out.println(model.getIsSelf());      // 是
 */
public class ShopModel {

    /** 原始店铺名称 */
    private String shopName;

    /** 细化的店铺类型，如 "京东自营旗舰店"、"旗舰店"、"专卖店" */
    private String shopType;

    /** 店铺后缀分类，如 "京东自营旗舰店"、"其他" */
    private String shopSuffix;

    /** 是否京东自营，"是" 或 "否" */
    private String isSelf;

    /** 平台编码 */
    private String platCode;

    /** 平台名称 */
    private String platName;

    /**
     * Leaves every field null until the setters are called.
     */
    public ShopModel() {
    }

    /**
     * Stores all six values as given with no null checks; ShopParser passes them in this order,
     * type before suffix.
     */
    public ShopModel(String shopName, String shopType, String shopSuffix,
                     String isSelf, String platCode, String platName) {
        this.shopName = shopName;
        this.shopType = shopType;
        this.shopSuffix = shopSuffix;
        this.isSelf = isSelf;
        this.platCode = platCode;
        this.platName = platName;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShopType() {
        return shopType;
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

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopType(String shopType) {
        this.shopType = shopType;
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

    @Override
    public String toString() {
        // Null fields print as the word null inside quotes, e.g. shopName='null', the same as a
        // name that literally reads "null".
        return "ShopModel{" +
                "shopName='" + shopName + '\'' +
                ", shopType='" + shopType + '\'' +
                ", shopSuffix='" + shopSuffix + '\'' +
                ", isSelf='" + isSelf + '\'' +
                ", platCode='" + platCode + '\'' +
                ", platName='" + platName + '\'' +
                '}';
    }
}
