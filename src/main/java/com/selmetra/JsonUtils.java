/*
 * Scans JSON text by hand for RuleManager. valueStart finds the first quoted key followed by a
 * colon anywhere in the text, nested objects included, and the extract methods read the value
 * found there. closeOf and scanString let every step jump over whole strings, so brackets, braces
 * and escaped quotes inside a string never end a value early. All methods are static and keep no
 * state.
 */
package com.selmetra;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 文本工具
 * <p>
 * 供 RuleManager 解析规则接口的响应，按文本扫描，不依赖 JSON 库
 */
class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Value of the first "key" followed by ':'. A JSON string comes back with its escapes decoded,
     * any other literal as its text, so "success": false gives "false". null or a missing key gives
     * null.
     */
    static String extractString(String json, String key) {
        int start = valueStart(json, key);
        if (start < 0) {
            return null;
        }
        if (json.charAt(start) == '"') {
            StringBuilder sb = new StringBuilder();
            return scanString(json, start, sb) < 0 ? null : sb.toString();
        }
        int end = start;
        // An unquoted value ends at a comma, a closing bracket or whitespace, so "sort": 100,
        // gives "100" and "sort": -1} gives "-1".
        while (end < json.length() && ",}] \t\r\n".indexOf(json.charAt(end)) < 0) {
            end++;
        }
        String literal = json.substring(start, end);
        return "null".equals(literal) ? null : literal;
    }

    /** "key": [ ... ] 方括号内的文本（已 trim），[] 返回 ""，缺失返回 null */
    static String extractArray(String json, String key) {
        int start = valueStart(json, key);
        if (start < 0 || json.charAt(start) != '[') {
            return null;
        }
        int end = closeOf(json, start);
        // For example, "data": [ ] gives "" after the trim, which callers can tell apart from the
        // null of a missing key or an unclosed array.
        return end < 0 ? null : json.substring(start + 1, end).trim();
    }

    /** 按 extractString 读取后转为 int；缺失、null 或非数字返回 defaultVal */
    static int extractInt(String json, String key, int defaultVal) {
        String val = extractString(json, key);
        try {
            // The trim covers a quoted number with spaces, so " 7 " gives 7. A quoted "50" parses
            // like a bare 50, and a value past the int range throws and falls back to defaultVal.
            return val != null ? Integer.parseInt(val.trim()) : defaultVal;
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /** 数组文本中每个顶层 {...}，按原顺序；字符串内的括号和引号不计 */
    static List<String> splitJsonObjects(String arrayStr) {
        List<String> objects = new ArrayList<String>();
        for (int i = 0; i < arrayStr.length(); i++) {
            char c = arrayStr.charAt(i);
            // A quote jumps to its closing quote and a brace to its matching brace, so {"a":"}"},
            // {"b":1} gives two objects and the brace inside the string is skipped. Any other
            // character is stepped over one at a time.
            int end = c == '"' ? scanString(arrayStr, i, null) : c == '{' ? closeOf(arrayStr, i) : i;
            if (end < 0) {
                break;
            }
            if (c == '{') {
                objects.add(arrayStr.substring(i, end + 1));
            }
            i = end;
        }
        return objects;
    }

    /** 键 "key" 后冒号之后第一个非空白字符的位置，找不到返回 -1 */
    private static int valueStart(String json, String key) {
        // Every string is read whole, so text inside a value such as "a:b" is never taken for a
        // key. The key is compared with the raw, undecoded text between the quotes.
        for (int i = 0; i < json.length(); i++) {
            if (json.charAt(i) != '"') {
                continue;
            }
            int end = scanString(json, i, null);
            if (end < 0) {
                return -1;
            }
            int colon = skipSpaces(json, end + 1);
            if (colon < json.length() && json.charAt(colon) == ':'
                    && key.equals(json.substring(i + 1, end))) {
                int value = skipSpaces(json, colon + 1);
                return value < json.length() ? value : -1;
            }
            i = end;
        }
        return -1;
    }

    /** 与 open 处的 [ 或 { 配对的收尾括号位置，跳过字符串，找不到返回 -1 */
    private static int closeOf(String s, int open) {
        // Square brackets and braces share one depth counter. For example, [{},{}] scanned from 0
        // goes 1, 2, 1, 2, 1, 0 and returns 6.
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                i = scanString(s, i, null);
                if (i < 0) {
                    return -1;
                }
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * From the opening quote at start, returns the position of the closing quote, or -1 when the
     * string never closes. When sb is given, the decoded content is appended to it.
     */
    private static int scanString(String s, int start, StringBuilder sb) {
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                return i;
            }
            // After a backslash the next character is taken as escaped, so an escaped quote is
            // appended instead of ending the string. A backslash as the last character leaves the
            // string unclosed, which gives -1.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'u' && sb != null) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    // Any other escaped character, such as a slash or a backslash, is kept as
                    // itself.
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            if (sb != null) {
                sb.append(c);
            }
        }
        return -1;
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
