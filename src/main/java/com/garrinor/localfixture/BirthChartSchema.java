/*
 * Validates parsed JSON values against named JSON-Schema-like definitions loaded from one source
 * document. validate looks up a definition by name, and visit walks schema and value together,
 * recursing through $ref, anyOf/oneOf, object properties, array items and allOf conditions. Every
 * failure surfaces as a JSONException with message INVALID_RESPONSE. The combinators depend on
 * that: they catch JSONException to count which options passed.
 */
package com.garrinor.localfixture;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BirthChartSchema {
    final JSONObject schemas;
    BirthChartSchema(String source) throws JSONException { schemas = new JSONObject(BirthChartIntegerJSON.normalize(source)); }
    void validate(String name, Object value) throws JSONException { visit(schemas.getJSONObject(name), value); }
    private void reject() throws JSONException { throw new JSONException("INVALID_RESPONSE"); }
    /**
     * Numbers of different boxed types, such as an Integer 3 and a Long 3, are compared through
     * BirthChartIntegerJSON.integer. If that conversion throws for either side, the values count
     * as unequal.
     */
    private boolean equal(Object a, Object b) {
        if (Objects.equals(a, b)) return true;
        if (a instanceof Number && b instanceof Number) try {
            return BirthChartIntegerJSON.integer(a) == BirthChartIntegerJSON.integer(b);
        } catch (JSONException error) {
            return false;
        }
        return false;
    }
    private void visit(JSONObject schema, Object value) throws JSONException {
        if (schema.has("$ref")) {
            String reference = schema.getString("$ref");
            // Only the text after the last slash is used as the name, so
            // "#/components/schemas/Place" resolves to Place. Other keywords beside $ref are
            // ignored.
            validate(reference.substring(reference.lastIndexOf('/') + 1), value);
            return;
        }
        // Each option counts as a match if visiting it throws nothing. anyOf needs at least one
        // match and oneOf exactly one, so two passing options fail a oneOf.
        for (String keyword: new String[] {"anyOf", "oneOf"}) if (schema.has(keyword)) {
            JSONArray options = schema.getJSONArray(keyword);
            int matches = 0;
            for (int index = 0; index < options.length(); index++) try {
                visit(options.getJSONObject(index), value);
                matches++;
            } catch (JSONException ignored) {}
            if (matches == 0 || keyword.equals("oneOf") && matches != 1) reject();
        }
        if (schema.has("const") && !equal(value, schema.get("const"))) reject();
        if (schema.has("enum")) {
            JSONArray values = schema.getJSONArray("enum");
            boolean found = false;
            for (int index = 0; index < values.length(); index++) found |= equal(value, values.get(index));
            if (!found) reject();
        }
        JSONObject properties = schema.optJSONObject("properties");
        String type = schema.optString("type", "");
        if (type.equals("null")) { if (value != JSONObject.NULL) reject(); }
        else if (type.equals("object")) {
            // reject always throws, so each cast below is reached only for a value of the right
            // type.
            if (!(value instanceof JSONObject)) reject();
            JSONObject object = (JSONObject) value;
            JSONArray required = schema.optJSONArray("required");
            if (required != null) for (int index = 0; index < required.length(); index++) if (!object.has(required.getString(index))) reject();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key without a property schema is rejected only when additionalProperties is
                // explicitly false; otherwise it passes unchecked.
                if (properties != null && properties.has(key)) visit(properties.getJSONObject(key), object.get(key));
                else if (schema.has("additionalProperties") && !schema.getBoolean("additionalProperties")) reject();
            }
        } else if (type.equals("array")) {
            if (!(value instanceof JSONArray)) reject();
            JSONArray values = (JSONArray) value;
            // Missing bounds default to 0 and Integer.MAX_VALUE. An items schema must exist once
            // the array has an element, or getJSONObject throws.
            if (values.length() < schema.optInt("minItems", 0) || values.length() > schema.optInt("maxItems", Integer.MAX_VALUE)) reject();
            for (int index = 0; index < values.length(); index++) visit(schema.getJSONObject("items"), values.get(index));
        } else if (type.equals("string")) {
            if (!(value instanceof String)) reject();
            String text = (String) value;
            // Length counts code points, so a character outside the Basic Multilingual Plane
            // counts as 1, not 2.
            int characters = text.codePointCount(0, text.length());
            // find matches anywhere in the text unless the pattern is anchored.
            if (characters < schema.optInt("minLength", 0) || characters > schema.optInt("maxLength", Integer.MAX_VALUE)
                    || schema.has("pattern") && !Pattern.compile(schema.getString("pattern")).matcher(text).find()) reject();
            String format = schema.optString("format", "");
            // Date parse errors are RuntimeExceptions. An org.json JSONException from reject is
            // one too, so it lands here and is re-raised with the same message.
            try {
                if (format.equals("uuid") && !text.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) reject();
                if (format.equals("date")) LocalDate.parse(text);
                if (format.equals("date-time")) OffsetDateTime.parse(text);
            } catch (RuntimeException error) { reject(); }
        } else if (type.equals("integer")) {
            long number = BirthChartIntegerJSON.integer(value);
            if (schema.has("minimum") && number < BirthChartIntegerJSON.integer(schema.get("minimum"))
                    || schema.has("maximum") && number > BirthChartIntegerJSON.integer(schema.get("maximum"))) reject();
        } else if (type.equals("number")) reject();
        else if (type.equals("boolean")) { if (!(value instanceof Boolean)) reject(); }
        else if (properties != null && value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (object.has(key)) visit(properties.getJSONObject(key), object.get(key));
            }
        }
        // An entry with if applies its then schema only when the value passes the if schema, and
        // is skipped otherwise. Entries without if apply directly.
        JSONArray checks = schema.optJSONArray("allOf");
        if (checks != null) for (int index = 0; index < checks.length(); index++) {
            JSONObject check = checks.getJSONObject(index);
            if (check.has("if")) {
                try { visit(check.getJSONObject("if"), value); } catch (JSONException ignored) { continue; }
                check = check.getJSONObject("then");
            }
            visit(check, value);
        }
    }
}
