/*
 * Spring Data repository for OrderItem rows, keyed by ITEM_ID.
 */
package com.dalroza.connectors.database.source.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderItemRepo extends JpaRepository<OrderItem, Long> {
}
