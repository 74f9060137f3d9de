/*
 * Checks that OPCUAOutboundMessageHandler.convert turns upper-case "TRUE" into Boolean true and
 * rejects "1" with IllegalArgumentException instead of reading it as true.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OPCUAOutboundMessageHandlerTest {

    @Test
    void onlyTrueOrFalseBecomesABoolean() {
        assertEquals(true, OPCUAOutboundMessageHandler.convert("TRUE", false));
        assertThrows(IllegalArgumentException.class, () -> OPCUAOutboundMessageHandler.convert("1", false));
    }
}
