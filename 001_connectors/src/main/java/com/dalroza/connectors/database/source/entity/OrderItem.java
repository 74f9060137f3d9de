package com.dalroza.connectors.database.source.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Data;

/** A child row of an OrderEvent (table key "orderItems"), joined by EVENT_SEQ_ID. */
@Data
@Entity
@Table(name = "ORDER_ITEMS")
public class OrderItem {
    @Id
    @Column(name = "ITEM_ID")
    private Long itemId;
    @Column(name = "EVENT_SEQ_ID", precision = 19, scale = 0)
    private BigDecimal eventSeqId;
    @Column(name = "SKU")
    private String sku;
    @Column(name = "QTY")
    private Integer qty;
}
