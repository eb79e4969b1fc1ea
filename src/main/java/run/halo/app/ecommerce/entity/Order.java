/*
 * Row of the orders table with Lombok accessors, builder and both constructors. It refers to its
 * customer and sales channel by id rather than holding those objects. Four separate enums track
 * the order's lifecycle, payment, fulfillment and refund, and each can change on its own. A nested
 * value class holds the shipping address inside the order row.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An order placed by a customer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("orders")
public class Order {
    @Id
    private Long id;

    private String orderCode;

    /**
     * Id of the Customer row that placed the order.
     */
    private Long customerId;

    private Long salesChannelId;

    /**
     * BigDecimal keeps the total as an exact decimal amount, with no binary floating-point
     * rounding.
     */
    private BigDecimal totalAmount;

    private OrderShippingAddress shippingAddress;

    private OrderStatus status;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private RefundStatus refundStatus;

    private String customerNotes;

    private Instant paidAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum OrderStatus {
        OPEN,
        ARCHIVED
    }

    public enum OrderPaymentStatus {
        PENDING,
        AUTHORIZING,
        PAID
    }

    public enum OrderFulfillmentStatus {
        PENDING,
        PROCESSING,
        FULFILLED
    }

    public enum RefundStatus {
        NONE
    }

    /**
     * Shipping address copied into the order when it is placed (stored as JSON).
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderShippingAddress {
        /**
         * These fields match the contact and location fields of UserAddress one for one, without
         * its id, owner, default flag or timestamps, so a saved address can be mapped field by
         * field.
         */
        private String firstName;

        private String lastName;

        private String contactPhone;

        private String province;

        private String provinceCode;

        private String city;

        private String cityCode;

        private String district;

        private String districtCode;

        private String streetAddress;

        private String postalCode;
    }
}
