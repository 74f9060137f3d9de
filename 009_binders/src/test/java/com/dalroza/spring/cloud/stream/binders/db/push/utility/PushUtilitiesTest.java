/*
 * Checks four behaviours of the sink and source utilities. BeanUtil must turn nested maps into a
 * composite id and reject a property it cannot set. It must find an @Id placed on a getter.
 * ConnectorUtilities must load a table's column mapping as a side effect of resolving its class.
 * Ranges must choose between numeric and text ordering.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import jakarta.persistence.Id;

import org.junit.jupiter.api.Test;

import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.Ranges;

/** Entities built from message values, their ids, mapper files at the classpath root, and order values. */
class PushUtilitiesTest {

    /**
     * Its id is a separate bean, so loadEntity must build a ShipmentId from the nested map under
     * "id" instead of assigning the map itself.
     */
    public static class Shipment {
        private ShipmentId id;
        private String note;
        public ShipmentId getId() { return id; }
        public void setId(ShipmentId id) { this.id = id; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    public static class ShipmentId {
        private Long orderId;
        private Integer line;
        public Long getOrderId() { return orderId; }
        public void setOrderId(Long orderId) { this.orderId = orderId; }
        public Integer getLine() { return line; }
        public void setLine(Integer line) { this.line = line; }
    }

    public static class Ticket {
        private static final long serialVersionUID = 1L;
        private Long ticketId;
        private String status;
        @Id
        public Long getTicketId() { return ticketId; }
        public void setTicketId(Long ticketId) { this.ticketId = ticketId; }
        public String getStatus() { return status; }
    }

    @Test
    void compositeKeysAreFilledAndAFieldThatCannotBeSetFailsTheEntity() throws Exception {
        Shipment shipment = (Shipment) BeanUtil.loadEntity(Shipment.class.getName(), Map.of("id", Map.of("orderId", 7, "line", 2), "note", "x"), new ValueTransferConfig());
        // The map holds the Integer 7 but orderId is a Long, so this only passes if the value was
        // converted to the property's type.
        assertEquals(7L, shipment.getId().getOrderId());
        assertEquals(2, shipment.getId().getLine());
        // status has no setter, so loading a map that sets it must throw instead of leaving the
        // property unset.
        assertThrows(InvalidPropertyException.class, () -> BeanUtil.loadEntity(Ticket.class.getName(), Map.of("status", "open"), new ValueTransferConfig()));
    }

    @Test
    void idOnAGetterIsFoundBesideAFieldWithoutAccessors() {
        Ticket ticket = new Ticket();
        ticket.setTicketId(9L);
        assertEquals(9L, BeanUtil.getIdPropertyObj(Ticket.class, ticket));
    }

    @Test
    void mapperFileAtTheClasspathRootAndOrderValuesThatAreNotDecimals() throws Exception {
        ConnectorUtilities.getJpaClazz("shipments", Map.of("shipments", Shipment.class.getName()));
        // The expected mapping of note to NOTE is read from jpaMappingMap, which getJpaClazz
        // filled for the "shipments" key.
        assertEquals(Map.of("note", "NOTE"), ConnectorUtilities.jpaMappingMap.get("shipments"));
        // NumberUtils.isParsable rejects hexadecimal strings, so both sides are compared as text
        // and give 0; new BigDecimal("0x1F") would have thrown.
        assertEquals(0, Ranges.compare("0x1F", "0x1F"));
        // Both values parse as numbers, so BigDecimal gives 9 < 10 and -1; as text "9" would sort
        // after "10".
        assertEquals(-1, Ranges.compare(9, "10"));
    }
}
