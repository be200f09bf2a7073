/*
 * Checks UTF-8 JSON text against a strict grammar in a single pass over the text, then hands the
 * accepted text to org.json's JSONTokener to build the result. The scanner shares its text, its
 * string cap and a cursor (at) across value, string, number and space, which each move the cursor
 * forward. It rejects nesting deeper than 32, duplicate object keys, strings over the cap, lone
 * surrogates, malformed numbers and anything after the top-level value except whitespace. integer
 * and string then read typed fields from the parsed objects.
 */
package com.soltelix.metin2.progressive;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Security-focused delegate for JSON's tokenizer; this class owns strict acceptance. */
final class PublicJson {
    private final String text;
    private final int stringLimit; private int at;
    private PublicJson(String text, int stringLimit) { this.text = text; this.stringLimit = stringLimit; }

    static Object parse(byte[] data) throws Exception {
        return parse(data, 4096);
    }

    static Object parse(byte[] data, int maxStringBytes) throws Exception {
        // The string cap must lie between 4096 and 61440 bytes; the single-argument parse uses the
        // minimum.
        PublicContentIO.require(maxStringBytes >= 4096 && maxStringBytes <= 60 * 1024,
                "Invalid JSON string cap");
        String text = PublicContentIO.utf8(data);
        PublicJson scanner = new PublicJson(text, maxStringBytes);
        scanner.value(0); scanner.space();
        // Only whitespace may follow the value, so "{} x" fails here.
        scanner.require(scanner.at == text.length());
        // The scanner only validates; the returned objects come from JSONTokener reading the same
        // text.
        return new JSONTokener(text).nextValue();
    }

    private void require(boolean condition) throws java.io.IOException {
        if (!condition) throw new java.io.IOException("Invalid strict public JSON at " + at);
    }

    private void space() {
        while (at < text.length() && " \r\n\t".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean take(char expected) {
        space();
        if (at < text.length() && text.charAt(at) == expected) { at++; return true; }
        return false;
    }

    private void value(int depth) throws Exception {
        // The top-level value has depth 0 and each container adds one, so a value inside more than
        // 32 nested containers fails.
        require(depth <= 32); space(); require(at < text.length());
        char current = text.charAt(at);
        if (current == '{') {
            at++; java.util.Set<String> keys = new java.util.HashSet<String>();
            if (take('}')) return;
            do {
                space(); require(at < text.length() && text.charAt(at) == '"');
                require(keys.add(string())); require(take(':')); value(depth + 1);
            } while (take(','));
            require(take('}')); return;
        }
        if (current == '[') {
            at++; if (take(']')) return;
            do value(depth + 1); while (take(',')); require(take(']')); return;
        }
        if (current == '"') { string(); return; }
        // Literals match by prefix; in "[trueX]" the X then fails the comma or bracket check.
        if (text.startsWith("true", at)) { at += 4; return; }
        if (text.startsWith("false", at)) { at += 5; return; }
        if (text.startsWith("null", at)) { at += 4; return; }
        number();
    }

    private void number() throws java.io.IOException {
        if (at < text.length() && text.charAt(at) == '-') at++;
        require(at < text.length()); char digit = text.charAt(at++);
        require(digit == '0' || (digit >= '1' && digit <= '9'));
        // A leading 0 takes no more digits, so in "01" the 1 is left over and the caller rejects
        // it.
        if (digit != '0') while (digit()) at++;
        // A fraction and an exponent each need at least one digit, so "1." and "1e" fail.
        if (at < text.length() && text.charAt(at) == '.') { at++; require(digit()); while (digit()) at++; }
        if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
            at++; if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
            require(digit()); while (digit()) at++;
        }
    }

    private boolean digit() { return at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9'; }

    private String string() throws Exception {
        require(text.charAt(at++) == '"'); StringBuilder out = new StringBuilder();
        boolean closed = false;
        while (at < text.length()) {
            char current = text.charAt(at++);
            if (current == '"') { closed = true; break; }
            // Raw control characters below 0x20 are rejected before escape handling, so only
            // escaped forms such as \n pass.
            require(current >= 0x20);
            if (current == '\\') {
                require(at < text.length()); current = text.charAt(at++);
                if (current == '"' || current == '\\' || current == '/') {
                } else if (current == 'b') current = '\b';
                else if (current == 'f') current = '\f';
                else if (current == 'n') current = '\n';
                else if (current == 'r') current = '\r';
                else if (current == 't') current = '\t';
                else if (current == 'u') {
                    require(at + 4 <= text.length()); int value = 0;
                    for (int i = 0; i < 4; i++) {
                        char hex = text.charAt(at++); int part = Character.digit(hex, 16);
                        // hex < 128 keeps out non-ASCII digits that Character.digit also accepts.
                        require(hex < 128 && part >= 0); value = value * 16 + part;
                    }
                    current = (char) value;
                } else throw new java.io.IOException("Invalid public JSON escape");
            }
            // This is an early bound in UTF-16 units while decoding; the UTF-8 byte check below is
            // the final one.
            out.append(current); require(out.length() <= stringLimit);
        }
        require(closed);
        for (int i = 0; i < out.length(); i++) {
            char current = out.charAt(i);
            if (Character.isHighSurrogate(current)) {
                i++;
                require(i < out.length() && Character.isLowSurrogate(out.charAt(i)));
            } else require(!Character.isLowSurrogate(current));
        }
        String decoded = out.toString();
        // A character can take more than one UTF-8 byte: 2500 "é" pass the char bound at a cap of
        // 4096 but make 5000 bytes and fail.
        require(decoded.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= stringLimit);
        return decoded;
    }

    static long integer(JSONObject object, String name, long minimum, long maximum) throws Exception {
        Object value = object.get(name);
        // Only Integer or Long pass; any other Number type, such as one for a fractional value, is
        // rejected.
        PublicContentIO.require(value instanceof Integer || value instanceof Long,
                "Non-integer public field: " + name);
        long number = ((Number) value).longValue();
        PublicContentIO.require(number >= minimum && number <= maximum,
                "Public integer out of bounds: " + name);
        return number;
    }

    static String string(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        // Only a JSON string passes; numbers or booleans are not converted to text.
        PublicContentIO.require(value instanceof String, "Non-string public field: " + name);
        return (String) value;
    }
}
