package com.mellania.motivewave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader (objects keep their key order, numbers are Doubles) and the lenient
 * accessors that the payload views use.
 */
public final class MiniJson {

    private final String src;
    private int pos;

    private MiniJson(String src) { this.src = src; }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON text");
        MiniJson p = new MiniJson(text);
        Object v = p.value();
        p.skipSpace();
        if (p.pos != text.length()) throw p.error("trailing text");
        return v;
    }

    private Object value() {
        skipSpace();
        if (pos >= src.length()) throw error("unexpected end");
        char c = src.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (src.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (src.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (src.startsWith("null", pos)) { pos += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        pos++;
        skipSpace();
        if (peek() == '}') { pos++; return m; }
        while (true) {
            skipSpace();
            if (peek() != '"') throw error("expected a key");
            String k = string();
            skipSpace();
            expect(':');
            m.put(k, value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return m;
        }
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<Object>();
        pos++;
        skipSpace();
        if (peek() == ']') { pos++; return a; }
        while (true) {
            a.add(value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return a;
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (pos >= src.length()) break;
            char e = src.charAt(pos++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (pos + 4 > src.length()) throw error("bad escape");
                    b.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: b.append(e);   // \" \\ \/
            }
        }
        throw error("unterminated string");
    }

    private Double number() {
        int start = pos;
        while (pos < src.length() && "+-0123456789.eE".indexOf(src.charAt(pos)) >= 0) pos++;
        try {
            return Double.valueOf(src.substring(start, pos));
        } catch (NumberFormatException ex) {
            throw error("bad value");
        }
    }

    private void skipSpace() { while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++; }
    private char peek() { return pos < src.length() ? src.charAt(pos) : '\0'; }
    private void expect(char c) {
        if (peek() != c) throw error("expected '" + c + "'");
        pos++;
    }
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }

    // ------------------------------------------------------------ accessors

    /** The value of the first key present with a non-null value, when obj is a map; else null. */
    public static Object pick(Object obj, String... keys) {
        if (!(obj instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) obj;
        for (String k : keys) {
            Object v = m.get(k);
            if (v != null) return v;
        }
        return null;
    }

    /** Walks nested maps key by key; null as soon as a step is missing. */
    public static Object path(Object obj, String... keys) {
        Object cur = obj;
        for (String k : keys) cur = pick(cur, k);
        return cur;
    }

    /** The map itself, or an empty map for anything that is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
    }

    /** The list itself, or an empty list for anything that is not one. */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object v) {
        return v instanceof List ? (List<Object>) v : Collections.<Object>emptyList();
    }

    /** A finite number from a number or a numeric string, else null. */
    public static Double num(Object v) {
        Double d = null;
        if (v instanceof Number) d = ((Number) v).doubleValue();
        else if (v instanceof String) {
            try { d = Double.valueOf(((String) v).trim()); } catch (NumberFormatException ignored) {}
        }
        return d != null && Double.isFinite(d) ? d : null;
    }

    /** "" for null, else the trimmed text. */
    public static String str(Object v) { return v == null ? "" : String.valueOf(v).trim(); }

    /** True for true, a non-zero number, or "true", "1", "yes". */
    public static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = str(v).toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("yes");
    }

    /** A level given as a number, or as an object carrying its "value", "price" or "level". */
    public static Double levelValue(Object v) {
        if (v instanceof Map) return num(pick(v, "value", "price", "level"));
        return num(v);
    }
}
