/*
 * Checks ShopParser's built-in jd rules while no rule server answers. A name that also ends in
 * 官方旗舰店 still gets 京东自营旗舰店, unmatched and null names fall to the default rule, and any plat code
 * other than jd gives null.
 */
package com.selmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Jobs 1 and 2 through ShopParser as a caller uses it. Nothing listens on the API address that
 * surefire sets, so the built-in rules stay.
 */
public class ShopParserTest {

    private final ShopParser parser = new ShopParser();

    @Test
    public void parseClassifiesByJdRulesInSortOrder() {
        assertShop("京东自营官方旗舰店", "京东自营旗舰店", "是", parser.parse("京东自营官方旗舰店"));
        assertShop("XX官方旗舰店", "官方旗舰店", "否", parser.parse("XX官方旗舰店"));
        assertShop("XX专营店", "专营店", "否", parser.parse("XX专营店"));
        // No regular rule matches, so the jd.default rule answers.
        assertShop("XX杂货铺", "其他", "否", parser.parse("XX杂货铺"));
        // A null name is matched as "" and kept as null.
        assertShop(null, "其他", "否", parser.parse(null));
    }

    @Test
    public void parseWithPlatCodeUsesThatPlatformOnly() {
        // Giving jd explicitly yields the same result as giving no code, compared by toString.
        assertEquals(parser.parse("XX旗舰店").toString(), parser.parse("XX旗舰店", "jd").toString());
        assertNull(parser.parse("XX旗舰店", "tb"));
        assertNull(parser.parse("XX旗舰店", ""));
        assertNull(parser.parse("XX旗舰店", null));
    }

    /**
     * For every built-in rule checked here, type and suffix are expected to be equal, and the
     * platform fields are always jd and 京东.
     */
    private static void assertShop(String name, String type, String isSelf, ShopModel model) {
        assertEquals(name, model.getShopName());
        assertEquals(type, model.getShopType());
        assertEquals(type, model.getShopSuffix());
        assertEquals(isSelf, model.getIsSelf());
        assertEquals("jd", model.getPlatCode());
        assertEquals("京东", model.getPlatName());
    }
}
