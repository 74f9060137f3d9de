/*
 * Runs the transformation engine end to end and compares its output with exact expected text. Each
 * test initializes an engine from a YAML mapper and a TransformationMode, then calls transform or
 * transformToMap. The mapper comes either from a named file under the test resources or from a
 * temp file that a test writes. The tests cover JSON, XML, map, custom-entity and plain-text
 * sources, SOAP wrapping, schema failures, masking, repeated calls under a transformation ID,
 * engines kept apart, pretty-printed XML, lists and indexed paths. The two engine helpers differ
 * by argument order: mapper name then mode loads a resource, while mode then mapper lines writes a
 * temp file.
 */
package com.dalroza.connectors.transformation.engine.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalroza.connectors.transformation.engine.constants.TransformationMode;

class TransformationEngineTest {

    /**
     * A relative path, resolved against the working directory, so these tests only find the
     * mappers when run from the module directory.
     */
    private static final String MAPPERS = "src/test/resources/mappers/";
    /**
     * A shared order payload with id, name and a sixteen-digit card value; the expected outputs
     * show the card masked to twelve X characters plus its last four digits.
     */
    private static final String ORDER_JSON = "{\"order\":{\"id\":7,\"name\":\"pen\",\"card\":\"4111111111111111\"}}";

    /**
     * initialize must run before transform; this helper does both steps for a mapper file named
     * under MAPPERS.
     */
    private static TransformationEngine engine(String mapper, TransformationMode mode) {
        TransformationEngine engine = new TransformationEngine();
        engine.initialize(MAPPERS + mapper, mode);
        return engine;
    }

    @Test
    void jsonSourcesWithFunctionAndCardMask() throws Exception {
        // The same mapper renames the keys, upper-cases the name (pen becomes PEN) and masks the
        // card; the number 7 stays a JSON number.
        assertEquals("{\"Order\":{\"OrderId\":7,\"Name\":\"PEN\",\"Card\":\"XXXXXXXXXXXX1111\"}}",
                engine("order-json.yml", TransformationMode.JSON_TO_JSON).transform(ORDER_JSON));
        // The byte[] overload of transform gives the same mapping as XML, with no XML declaration
        // in front of the root.
        assertEquals("<Order><OrderId>7</OrderId><Name>PEN</Name><Card>XXXXXXXXXXXX1111</Card></Order>",
                engine("order-json.yml", TransformationMode.JSON_TO_XML).transform(ORDER_JSON.getBytes()));

        TransformationEngine toMap = new TransformationEngine();
        // This initialize overload takes the mapper's bytes instead of a path.
        toMap.initialize(Files.readAllBytes(Path.of(MAPPERS, "order-json.yml")), TransformationMode.JSON_TO_MAP);
        // String.valueOf prints the nested maps in insertion order, so this check also requires
        // ordered maps from transformToMap.
        assertEquals("{Order={OrderId=7, Name=PEN, Card=XXXXXXXXXXXX1111}}", String.valueOf(toMap.transformToMap(ORDER_JSON)));
        // In a map mode transform returns null, so the result can only be read through
        // transformToMap.
        assertNull(toMap.transform(ORDER_JSON));
    }

    @Test
    void xmlSourcesWithRootAttributeOrNamespace() {
        // The version attribute on the source root does not appear in either expected output.
        String xml = "<order version=\"1\"><id>7</id><name>pen</name></order>";
        assertEquals("<Order><OrderId>7</OrderId><Name>pen</Name></Order>",
                engine("order-xml.yml", TransformationMode.XML_TO_XML).transform(xml));
        // The XML text 7 becomes the JSON number 7, not the string "7".
        assertEquals("{\"Order\":{\"OrderId\":7,\"Name\":\"pen\"}}",
                engine("order-xml.yml", TransformationMode.XML_TO_JSON).transform(xml));
        assertEquals("{Order={OrderId=7, Name=pen}}",
                String.valueOf(engine("order-xml.yml", TransformationMode.XML_TO_MAP).transformToMap(xml)));
    }

    @Test
    void xmlNamespaceOfRootIsKept() throws Exception {
        // The mapper names only the prefixed id path, so the output holds only OrderId.
        Path mapper = Files.writeString(Files.createTempFile("ns", ".yml"),
                "solace-connector-mapper:\n  payload-mapper:\n    id: { source-xpath: p:order/p:id, target-xpath: p:Order/p:OrderId }\n");
        TransformationEngine engine = new TransformationEngine();
        engine.initialize(mapper.toString(), TransformationMode.XML_TO_XML);
        // The target root keeps the p prefix and carries the namespace declaration of the source
        // root.
        assertEquals("<p:Order xmlns:p=\"urn:x\"><p:OrderId>7</p:OrderId></p:Order>",
                engine.transform("<p:order xmlns:p=\"urn:x\"><p:id>7</p:id></p:order>"));
    }

    @Test
    void customEntityAndPlainTextAreWrappedInSoap() {
        Map<String, Object> entity = new LinkedHashMap<>();
        // Map.of is copied into a LinkedHashMap so that the entity is built only from ordered,
        // modifiable maps.
        entity.put("order", new LinkedHashMap<>(Map.of("id", 7)));
        // A SOAP 1.1 envelope with %s as the body, filled in for both expected outputs.
        String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";
        assertEquals(String.format(soap, "<Order><OrderId>7</OrderId></Order>"),
                engine("order-validated.yml", TransformationMode.CUSTOMENTITY_TO_XML).transform(entity));
        // Plain text is not mapped; it goes unchanged into the SOAP body.
        assertEquals(String.format(soap, "<Order><OrderId>7</OrderId></Order>"),
                engine("plain-text.yml", TransformationMode.PLAIN_TEXT_TO_XML).transform("<Order><OrderId>7</OrderId></Order>"));
    }

    @Test
    void schemaValidationFailureIsThrown() {
        TransformationEngine json = engine("order-validated.yml", TransformationMode.JSON_TO_XML);
        // The id "seven" fails the mapper's schema, and the failure surfaces as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> json.transform("{\"order\":{\"id\":\"seven\"}}"));
        TransformationEngine text = engine("plain-text.yml", TransformationMode.PLAIN_TEXT_TO_XML);
        // Id instead of OrderId fails the plain-text schema in the same way.
        assertThrows(RuntimeException.class, () -> text.transform("<Order><Id>7</Id></Order>"));
    }

    @Test
    void passwordMaskHidesEveryCharacterWithoutNesting() {
        // Each of the six characters of "secret" becomes one asterisk.
        assertEquals("{\"Order\":{\"card\":\"******\"}}",
                engine("password.yml", TransformationMode.JSON_TO_JSON).transform("{\"order\":{\"card\":\"secret\"}}"));
    }

    @Test
    void cachedTemplateIsRebuiltForPayloadLackingKey() {
        TransformationEngine engine = engine("order-json.yml", TransformationMode.JSON_TO_JSON);
        // With an ID set, the engine runs twice under the same ID; the second payload has no name,
        // so the expected output drops Name rather than repeating PEN from the first call.
        engine.setTransformationID("run1");
        engine.transform(ORDER_JSON);
        assertEquals("{\"Order\":{\"OrderId\":8,\"Card\":\"XXXXXXXXXXXX1111\"}}",
                engine.transform("{\"order\":{\"id\":8,\"card\":\"4111111111111111\"}}"));
    }

    @Test
    void enginesKeepTheirOwnXmlDocuments() {
        TransformationEngine orders = engine("order-xml.yml", TransformationMode.XML_TO_XML);
        // Two engines with different IDs; a shipment transformed between two order transforms must
        // not change the second order result.
        orders.setTransformationID("A");
        TransformationEngine shipments = engine("shipment-xml.yml", TransformationMode.XML_TO_XML);
        shipments.setTransformationID("B");
        String order = "<order><id>7</id><name>pen</name></order>";
        orders.transform(order);
        assertEquals("<Shipment><Ref>S1</Ref></Shipment>", shipments.transform("<shipment><ref>S1</ref></shipment>"));
        assertEquals("<Order><OrderId>7</OrderId><Name>pen</Name></Order>", orders.transform(order));
    }

    /**
     * The payloadMapper lines need four spaces of indent so that they sit under payload-mapper in
     * the written YAML.
     */
    private static TransformationEngine engine(TransformationMode mode, String payloadMapper) throws Exception {
        Path mapper = Files.writeString(Files.createTempFile("mapper", ".yml"), "solace-connector-mapper:\n  payload-mapper:\n" + payloadMapper);
        TransformationEngine engine = new TransformationEngine();
        engine.initialize(mapper.toString(), mode);
        return engine;
    }

    @Test
    void prettyPrintedXmlKeepsAttributesLinesAndRepeatedElements() throws Exception {
        // The root's attributes span several lines, the name text holds a line break with
        // indentation, and tag repeats.
        String xml = "<order\n    version=\"1\"\n    kind=\"x\">\n  <id>7</id>\n  <name>blue\n  pen</name>\n  <tag>a</tag>\n  <tag>b</tag>\n</order>";
        String mapper = "    id: { source-xpath: order/id, target-xpath: Order/OrderId }\n    name: { source-xpath: order/name, target-xpath: Order/Name }\n"
                + "    tag: { source-xpath: order/tag, target-xpath: Order/Tag }\n";
        // The second line of name loses its leading spaces (blue, newline, pen), and both tag
        // elements stay in source order.
        assertEquals("<Order><OrderId>7</OrderId><Name>blue\npen</Name><Tag>a</Tag><Tag>b</Tag></Order>",
                engine(TransformationMode.XML_TO_XML, mapper).transform(xml));
        // Comparing through toMap makes key order irrelevant; the repeated tag becomes a JSON
        // array.
        assertEquals(new JSONObject("{\"Order\":{\"OrderId\":7,\"Name\":\"blue\\npen\",\"Tag\":[\"a\",\"b\"]}}").toMap(),
                new JSONObject(engine(TransformationMode.XML_TO_JSON, mapper).transform(xml)).toMap());
        // In map mode the repeated tag becomes a List and the id becomes an Integer.
        assertEquals(Map.of("Order", Map.of("OrderId", 7, "Name", "blue\npen", "Tag", List.of("a", "b"))),
                engine(TransformationMode.XML_TO_MAP, mapper).transformToMap(xml));
    }

    @Test
    void scalarListsIndexedPathsAndMissingTopLevelKeys() throws Exception {
        String order = "{\"order\":{\"id\":7,\"tags\":[\"a\",\"b\"]}}";
        // Mapping the whole order object copies its subtree under Order with the inner keys
        // unchanged.
        String whole = "    order: { source-xpath: order, target-xpath: Order }\n";
        TransformationEngine json = engine(TransformationMode.JSON_TO_JSON, whole);
        json.setTransformationID("run");
        assertEquals("{\"Order\":{\"id\":7,\"tags\":[\"a\",\"b\"]}}", json.transform(order));
        // A second call under the same ID must give the new id and tags, not the values of the
        // first call.
        assertEquals("{\"Order\":{\"id\":8,\"tags\":[\"c\",\"d\"]}}", json.transform("{\"order\":{\"id\":8,\"tags\":[\"c\",\"d\"]}}"));
        // A list of scalars becomes one repeated tags element per value.
        assertEquals("<Order><id>7</id><tags>a</tags><tags>b</tags></Order>", engine(TransformationMode.JSON_TO_XML, whole).transform(order));
        String tags = "    tags: { source-xpath: order/tags, target-xpath: Order/Tag }\n";
        // Mapping the list to a new key keeps it an array: ["a","b"] under Tag.
        assertEquals("{\"Order\":{\"Tag\":[\"a\",\"b\"]}}", engine(TransformationMode.JSON_TO_JSON, tags).transform(order));

        String items = "{\"order\":{\"item\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}";
        // The index is zero-based, so item[1] selects the second item, whose sku is b.
        assertEquals("<Order><Item><sku>b</sku></Item></Order>",
                engine(TransformationMode.JSON_TO_XML, "    item: { source-xpath: 'order/item[1]', target-xpath: Order/Item }\n").transform(items));
        // UPPERCASE on a list of objects leaves Order empty; Item is left out entirely.
        assertEquals("{\"Order\":{}}", engine(TransformationMode.JSON_TO_JSON,
                "    item: { source-xpath: order/item, target-xpath: Order/Item, function: { UPPERCASE: { input: { param1: sku } } } }\n").transform(items));

        // X and Y go to Line elements under different parents, and note may be missing because of
        // ignore-if-key-not-present.
        String lines = "    x: { source-xpath: order/x, target-xpath: Doc/Other/Line/X }\n    y: { source-xpath: order/y, target-xpath: 'Doc/Body/Line[0]/Y' }\n"
                + "    note: { source-xpath: note, target-xpath: Doc/Note, ignore-if-key-not-present: true }\n";
        // Each parent gets its own Line, and there is no Note because the payload has no note key.
        assertEquals("<Doc><Other><Line><X>1</X></Line></Other><Body><Line><Y>2</Y></Line></Body></Doc>",
                engine(TransformationMode.JSON_TO_XML, lines).transform("{\"order\":{\"x\":1,\"y\":2}}"));
    }
}
