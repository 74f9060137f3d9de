/*
 * Wraps OrderEventRepo so that the range strategy can ask for rows using a string bound.
 */
package com.dalroza.connectors.database.source.entity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/** The range strategy's query: the rows past a SEQ_ID. */
@Component
public class OrderEventDAO {
    private final OrderEventRepo repo;

    public OrderEventDAO(OrderEventRepo repo) {
        this.repo = repo;
    }

    /**
     * Only after[0] is read, and it is parsed as a decimal: {"1500"} returns the page of rows with
     * SEQ_ID above 1500, and a non-numeric bound throws NumberFormatException.
     */
    public List<OrderEvent> findAllByRange(Pageable page, String[] after) {
        return repo.findBySeqIdGreaterThan(new BigDecimal(after[0]), page);
    }
}
