/*
 * Checks two helpers directly. DataFormatters.formatData applies the SUM, MULTIPLY, PERCENTAGE and
 * SUBSTRING functions, given as a one-key JSON object, to a map of fields. JSONUtilToMap finds
 * nodes nested in arrays and builds target JSON from a YAML mapper.
 */
package com.dalroza.connectors.transformation.engine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.google.gson.JsonParser;

class EngineUtilsTest {

    private static Map<String, Object> apply(String function, Map<String, Object> fields) {
        // The function name is the text between the quote after the opening brace and the next
        // quote; for {"SUM":...} substring(2, 5) gives SUM.
        return (Map<String, Object>) DataFormatters.formatData(JsonParser.parseString(function).getAsJsonObject(),
                function.substring(2, function.indexOf('"', 2)), fields);
    }

    @Test
    void numericAndSubstringFunctions() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        // Field a is a DOM text node rather than a String, so formatData must read numbers from
        // text nodes too.
        fields.put("a", DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createTextNode("5"));
        fields.put("b", "7");
        fields.put("big", "100000");
        // 5 + 7 = 12, returned as a Long under the key formed by joining the two parameter names
        // with a comma.
        assertEquals(Map.of("a,b", 12L), apply("{\"SUM\":{\"input\":{\"param1\":\"a\",\"param2\":\"b\"}}}", fields));
        // 100000 × 100000 = 10000000000, beyond the int range, so the result has to be a Long.
        assertEquals(Map.of("big", 10000000000L), apply("{\"MULTIPLY\":{\"input\":{\"param1\":\"big\",\"multiplyBy\":100000}}}", fields));
        // 100000 × 50000 / 100 = 50000000, so partValue is applied as a percentage of param1.
        assertEquals(Map.of("", 50000000L), apply("{\"PERCENTAGE\":{\"input\":{\"param1\":\"big\",\"partValue\":50000}}}", fields));
        // "7" has length 1, so start index 3 yields an empty string rather than an exception.
        assertEquals(Map.of("b", ""), apply("{\"SUBSTRING\":{\"input\":{\"param1\":\"b\",\"startIndex\":3,\"endIndex\":5}}}", fields));
    }

    @Test
    void nodesAreFoundInsideArraysAndNullValuesAreRenamed() {
        // getNodes searches inside the lines array to reach the item object.
        assertEquals("pen", ((JSONObject) JSONUtilToMap.getNodes(new JSONObject("{\"lines\":[{\"item\":{\"sku\":\"pen\"}}]}"), "item", false)).get("sku"));
        // On a top-level array, getNodes returns the sku value from the element that holds it.
        assertEquals("pen", JSONUtilToMap.getNodes(new JSONArray("[{\"sku\":\"pen\"},{\"qty\":2}]"), "sku", false));
        LinkedHashMap<String, Object> mapper = new Yaml().load("solace-connector-mapper:\n  payload-mapper:\n    x: { source-xpath: a/b/x, target-xpath: a/b/y }\n");
        // Key x is renamed to y at the same depth, and its null value is written as JSON null.
        assertEquals("{\"a\":{\"b\":{\"y\":null}}}", JSONUtilToMap.buildJSON(mapper, "{\"a\":{\"b\":{\"x\":null}}}").toString());
    }
}
