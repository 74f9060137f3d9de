/*
 * Spring Data repository for Order rows, keyed by the Long ID.
 */
package com.dalroza.connectors.database.sink.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderRepo extends JpaRepository<Order, Long> {
}
