package com.dalroza.connectors.database.source.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A row the source reads (table key "orderEvents"), by its indicator FLAG or, for the range strategy, past the last
 * SEQ_ID sent; its ORDER_ITEMS go along in {@code items}.
 */
@Data
@Entity
@Table(name = "ORDER_EVENTS")
public class OrderEvent {
    @Id
    @Column(name = "SEQ_ID", precision = 19, scale = 0)
    private BigDecimal seqId;
    @Column(name = "ORDER_ID")
    private Long orderId;
    @Column(name = "STATUS")
    private String status;
    @Column(name = "FLAG")
    private String flag;
    @Column(name = "READ_TIME")
    private Date readTime;
    @Column(name = "TRACKING_ID")
    private String trackingId;
    @Transient
    private List<Map<String, Object>> items;
}
