/*
 * Checks XmlUtil.parseJpaEntity with the entity key orders mapped to the Order class. It runs once
 * with the transform engine's parse switched off and once with a default ValueTransferConfig.
 */
package com.dalroza.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalroza.connectors.database.sink.entity.Order;
import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.db.push.utility.XmlUtil;
import com.dalroza.spring.cloud.stream.binders.properties.EntityConfig;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

/** XML payloads become entities: repeated elements one each, directly or through the engine's mapper. */
class XmlPayloadTest {

    @Test
    void xmlRowsBecomeEntitiesDirectlyAndThroughTheEngine() throws Exception {
        SolaceDBProducerProperties properties = new SolaceDBProducerProperties();
        EntityConfig orders = new EntityConfig();
        orders.setClazz(Order.class.getName());
        properties.getEntities().put("orders", orders);
        ValueTransferConfig direct = new ValueTransferConfig();
        direct.setEnableTransformEngineParse(false);

        // A root with two order elements gives two Order objects, ids 4 and 5; the second has no
        // amount.
        List<Object> rows = XmlUtil.parseJpaEntity("orders", properties,
                "<orders><order><id>4</id><customer>x</customer><amount>2.5</amount></order><order><id>5</id><customer>y</customer></order></orders>", null, direct);
        assertEquals(List.of(4L, 5L), rows.stream().map(o -> ((Order) o).getId()).toList());
        assertEquals(new BigDecimal("2.5"), ((Order) rows.get(0)).getAmount());

        ValueTransferConfig engine = new ValueTransferConfig();
        // Through the engine, customerName maps to customer and is upper-cased, as the sink test
        // also expects.
        Order mapped = (Order) XmlUtil.parseJpaEntity("orders", properties,
                "<order><id>6</id><customerName>delta</customerName><amount>3</amount></order>", null, engine).get(0);
        assertEquals("DELTA", mapped.getCustomer());
        assertEquals(6L, mapped.getId());
    }
}
