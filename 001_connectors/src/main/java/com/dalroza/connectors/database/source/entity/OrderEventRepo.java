/*
 * Spring Data repository for OrderEvent rows, keyed by the decimal SEQ_ID.
 */
package com.dalroza.connectors.database.source.entity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderEventRepo extends JpaRepository<OrderEvent, BigDecimal> {
    /**
     * Derived query: rows with SEQ_ID strictly greater than the bound, one page at a time.
     */
    List<OrderEvent> findBySeqIdGreaterThan(BigDecimal seqId, Pageable page);
}
