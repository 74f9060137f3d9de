/*
 * Spring Data repository for PriceChange rows, with a derived half-open CHANGED_AT window query in
 * a paged form and a sorted form.
 */
package com.dalroza.connectors.database.source.entity;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PriceChangeRepo extends JpaRepository<PriceChange, Long> {
    /**
     * from is inclusive and to is exclusive, so windows that meet at a bound never both return the
     * same row.
     */
    List<PriceChange> findByChangedAtGreaterThanEqualAndChangedAtLessThan(Date from, Date to, Pageable page);

    List<PriceChange> findByChangedAtGreaterThanEqualAndChangedAtLessThan(Date from, Date to, Sort sort);
}
