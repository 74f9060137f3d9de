/*
 * Turns the timestamp strategy's string window into two Dates and hands it to PriceChangeRepo,
 * either paged or sorted.
 */
package com.dalroza.connectors.database.source.entity;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/** The timestamp strategy's query: the rows changed from range[0] (inclusive) to range[1] (exclusive), in epoch milliseconds. */
@Component
public class PriceChangeDAO {
    private final PriceChangeRepo repo;

    public PriceChangeDAO(PriceChangeRepo repo) {
        this.repo = repo;
    }

    /**
     * Each bound is parsed as epoch milliseconds: {"1000", "61000"} returns rows with CHANGED_AT
     * from 1000 up to but excluding 61000, one page at a time.
     */
    public List<PriceChange> findAllByRange(Pageable page, String[] range) {
        return repo.findByChangedAtGreaterThanEqualAndChangedAtLessThan(new Date(Long.parseLong(range[0])), new Date(Long.parseLong(range[1])), page);
    }

    /**
     * Same window, but the whole result comes back in the given order, with no paging.
     */
    public List<PriceChange> findAllByRange(Sort sort, String[] range) {
        return repo.findByChangedAtGreaterThanEqualAndChangedAtLessThan(new Date(Long.parseLong(range[0])), new Date(Long.parseLong(range[1])), sort);
    }
}
