/*
 * Maps one ORDERS row to a JPA entity that the sink writes; Lombok's @Data generates its
 * accessors, equals and hashCode.
 */
package com.dalroza.connectors.database.sink.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** A row the sink writes (table key "orders"). */
@Data
@Entity
@Table(name = "ORDERS")
public class Order {
    @Id
    @Column(name = "ID")
    private Long id;
    @Column(name = "CUSTOMER")
    private String customer;
    /**
     * Up to 12 digits with 2 after the point, so 9999999999.99 is the largest amount that fits.
     */
    @Column(name = "AMOUNT", precision = 12, scale = 2)
    private BigDecimal amount;
    @Column(name = "CREATED_AT")
    private Date createdAt;
}
