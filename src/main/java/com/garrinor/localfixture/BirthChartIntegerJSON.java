/*
 * Enforces exact integers in JSON. normalize rewrites raw JSON text so each number outside strings
 * becomes a plain long literal or fails, and integer accepts only integral Java number objects and
 * returns them as a long. Both report failure as a JSONException with the message
 * INVALID_EXACT_INTEGER.
 */
package com.garrinor.localfixture;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

final class BirthChartIntegerJSON {
    private static final Pattern NUMBER =
        Pattern.compile("^(-?)(0|[1-9][0-9]*)(?:\\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?$");

    /**
     * Copies string contents verbatim, including the character after each backslash, so an escaped
     * quote does not end the string. A plus outside a number, an unterminated string or a trailing
     * backslash throws.
     */
    static String normalize(String text) throws JSONException {
        final StringBuilder out = new StringBuilder();
        int index = 0;
        boolean string = false;
        while (index < text.length()) {
            final char current = text.charAt(index);
            if (string) {
                out.append(current);
                index += 1;
                if (current == '\\') {
                    if (index >= text.length()) throw invalid();
                    out.append(text.charAt(index));
                    index += 1;
                } else if (current == '"') {
                    string = false;
                }
            } else if (current == '"') {
                out.append(current);
                index += 1;
                string = true;
            } else if (current == '+') {
                throw invalid();
            } else if (current == '-' || (current >= '0' && current <= '9')) {
                // The token runs over digits, signs, dots and e/E, so 1e+5 is taken whole.
                // Malformed runs such as 1-2 are then rejected by canonical.
                int end = index + 1;
                while (end < text.length() && numberChar(text.charAt(end))) end += 1;
                out.append(canonical(text.substring(index, end)));
                index = end;
            } else {
                out.append(current);
                index += 1;
            }
        }
        if (string) throw invalid();
        return out.toString();
    }

    private static boolean numberChar(char value) {
        return value >= '0' && value <= '9' || value == '-' || value == '+'
            || value == '.' || value == 'e' || value == 'E';
    }

    private static String canonical(String text) throws JSONException {
        if (text.length() > 128) throw invalid();
        final Matcher matcher = NUMBER.matcher(text);
        if (!matcher.matches()) throw invalid();
        final String fraction = matcher.group(3) == null ? "" : matcher.group(3);
        // Joins the integer and fraction digits and strips leading zeros. A zero value ends up as
        // an empty string and returns 0, dropping any minus sign, so -0.0 becomes 0.
        String digits = (matcher.group(2) + fraction).replaceFirst("^0+", "");
        final int exponent;
        try {
            exponent = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        } catch (NumberFormatException error) {
            throw invalid();
        }
        if (exponent < -128 || exponent > 128) throw invalid();
        if (digits.isEmpty()) return "0";
        // Example: 1.50e1 gives digits 150 and scale -1, and removing the trailing 0 leaves 15.
        // 1.5 also gives scale -1, but the removed digit 5 is not zero, so it throws. 2.5e3 gives
        // scale 2 and pads 25 to 2500.
        final int scale = exponent - fraction.length();
        if (scale < 0) {
            final int remove = -scale;
            if (remove >= digits.length() || !digits.substring(digits.length() - remove).matches("0+")) {
                throw invalid();
            }
            digits = digits.substring(0, digits.length() - remove);
        } else {
            // More than 19 digits cannot fit a long. A 19-digit value above Long.MAX_VALUE fails
            // in parseLong below.
            if (digits.length() + scale > 19) throw invalid();
            final StringBuilder expanded = new StringBuilder(digits);
            for (int i = 0; i < scale; i += 1) expanded.append('0');
            digits = expanded.toString();
        }
        try {
            return Long.toString(Long.parseLong(matcher.group(1) + digits));
        } catch (NumberFormatException error) {
            throw invalid();
        }
    }

    /**
     * Accepts Byte, Short, Integer, Long, or a BigInteger within long range. Double, BigDecimal,
     * String and JSONObject.NULL all throw.
     */
    static long integer(Object value) throws JSONException {
        if (value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException error) {
                throw invalid();
            }
        }
        throw invalid();
    }

    private static JSONException invalid() {
        return new JSONException("INVALID_EXACT_INTEGER");
    }
}
