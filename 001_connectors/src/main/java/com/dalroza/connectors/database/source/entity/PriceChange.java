package com.dalroza.connectors.database.source.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** A row the timestamp strategy reads (table key "priceChanges"), window by window of CHANGED_AT. */
@Data
@Entity
@Table(name = "PRICE_CHANGES")
public class PriceChange {
    @Id
    @Column(name = "ID")
    private Long id;
    @Column(name = "SKU")
    private String sku;
    @Column(name = "PRICE", precision = 12, scale = 2)
    private BigDecimal price;
    @Column(name = "CHANGED_AT")
    private Date changedAt;
    @Column(name = "TRACKING_ID")
    private String trackingId;
}
