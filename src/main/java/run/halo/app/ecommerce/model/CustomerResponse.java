/*
 * Immutable record holding customer details for responses, built from a Customer entity through
 * the Lombok-generated builder. The static toResponse method reads the entity's getters one by one
 * into that builder. The type and status components reuse the entity's nested enums, so the
 * response always shares the entity's set of values.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

@Builder
public record CustomerResponse(
    Long id,
    String userId,
    String firstName,
    String lastName,
    String email,
    String avatar,
    String phone,
    String note,
    List<String> tags,
    Boolean acceptsMarketing,
    Integer ordersCount,
    BigDecimal totalSpent,
    Customer.CustomerType type,
    Customer.CustomerStatus status,
    Instant createdAt,
    Instant lastOrderAt,
    Instant lastSeenAt
) {

    /**
     * Maps a Customer entity to this record; any builder field not set below stays null in the
     * result.
     */
    public static CustomerResponse toResponse(Customer customer) {
        // A null customer yields a null response instead of an exception, so callers must
        // null-check the result.
        if (customer == null) {
            return null;
        }
        return CustomerResponse.builder()
            .id(customer.getId())
            .userId(customer.getUserId())
            .firstName(customer.getFirstName())
            .lastName(customer.getLastName())
            .email(customer.getEmail())
            .avatar(customer.getAvatar())
            .phone(customer.getPhone())
            .note(customer.getNote())
            .acceptsMarketing(customer.getAcceptsMarketing())
            .ordersCount(customer.getOrdersCount())
            .totalSpent(customer.getTotalSpent())
            .type(customer.getType())
            .status(customer.getStatus())
            .createdAt(customer.getCreatedAt())
            .lastOrderAt(customer.getLastOrderAt())
            .lastSeenAt(customer.getLastSeenAt())
            .build();
    }
}
