/*
 * Checks how DefaultPayloadFilter turns a GoldenGate JSON record into an OriginMessage. It covers
 * how placeholders in the topic, reply-to topic and headers are filled from qual_table and the
 * payload, and how topicMap replaces the topic pattern. It also checks which part of the record
 * dataNodePrefix puts into the message text.
 */
package com.dalroza.spring.cloud.stream.binders.websocket.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dalroza.spring.cloud.stream.binders.exception.InvalidTopicPatternException;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage;

import tools.jackson.databind.json.JsonMapper;

class DefaultPayloadFilterTest {
    private final DefaultPayloadFilter filter = new DefaultPayloadFilter();
    private final JsonMapper json = JsonMapper.builder().build();

    private OriginMessage filter(String record, OggConsumerProperties properties) throws Exception {
        return filter.filter(json.readTree(record), properties);
    }

    @Test
    void placeholdersRouteByLastTwoPartsOfTheTableAndByPayload() throws Exception {
        OggConsumerProperties properties = new OggConsumerProperties();
        properties.setTopic("ogg/{schema_name}/{table_name}/{payload.after.ID}");
        properties.setReplyToTopic("reply/{table_name:^(\\w{3})}");
        properties.setHeaders(Map.of("table", "{schema_name}.{table_name}"));
        // qual_table PDB1.HR.EMPLOYEES has three parts, and only the last two are used, giving
        // schema HR and table EMPLOYEES; payload.after.ID reads 7. The reply-to placeholder
        // applies the regex ^(\w{3}) to EMPLOYEES, keeping EMP.
        OriginMessage message = filter("{\"op_type\":\"INSERT\",\"qual_table\":\"PDB1.HR.EMPLOYEES\",\"pos\":\"1\",\"after\":{\"ID\":7}}", properties);
        assertEquals("ogg/HR/EMPLOYEES/7", message.getTopic());
        assertEquals("reply/EMP", message.getReplyToTopic());
        assertEquals("HR.EMPLOYEES", message.getHeaders().get("table"));
        assertEquals(OriginMessage.MessageType.DATA_CHANGE, message.getMessageType());

        // With a one-part qual_table the schema is empty, leaving an empty topic segment; a
        // missing op_type does not stop the filter.
        assertEquals("ogg//EMPLOYEES/7", filter("{\"qual_table\":\"EMPLOYEES\",\"pos\":\"2\",\"after\":{\"ID\":7}}", properties).getTopic());

        properties.setTopicMap(Map.of("EMPLOYEES", "hr/emp"));
        properties.setTopic(null);
        // With topic null, topicMap is looked up by table name alone; HR.JOBS has no entry, so the
        // filter throws InvalidTopicPatternException.
        assertEquals("hr/emp", filter("{\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"3\",\"after\":{\"ID\":7}}", properties).getTopic());
        assertThrows(InvalidTopicPatternException.class,
                () -> filter("{\"qual_table\":\"HR.JOBS\",\"pos\":\"4\",\"after\":{\"ID\":7}}", properties));
    }

    @Test
    void dataNodePrefixTakesNumbersAndMissingNodes() throws Exception {
        OggConsumerProperties properties = new OggConsumerProperties();
        properties.setTopic("ogg/{table_name}");
        properties.setDataNodePrefix("payload.after.SALARY");
        // A prefix that ends on a number gives its text, 25000.
        assertEquals("25000", filter("{\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"1\",\"after\":{\"SALARY\":25000}}", properties).getMessage());
        properties.setDataNodePrefix("payload.after");
        // A DELETE carries only before, so payload.after is missing and the message text is null
        // rather than an error.
        assertNull(filter("{\"op_type\":\"DELETE\",\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"2\",\"before\":{\"SALARY\":1}}", properties).getMessage());
        properties.setDataNodePrefix("payload");
        // payload alone yields the whole record as compact JSON, in the record's own field order.
        assertEquals("{\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"3\",\"after\":{\"SALARY\":2}}",
                filter("{\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"3\",\"after\":{\"SALARY\":2}}", properties).getMessage());
    }
}
