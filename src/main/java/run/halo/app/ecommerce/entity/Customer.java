package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Customer of the shop, either linked to a Halo user or a guest.
 * <p>
 * Used as a Query by Example probe, so every field is a wrapper type without an initialiser.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customers")
public class Customer {
    @Id
    private Long id;

    private String userId;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    private String avatar;

    private String note;

    private Boolean acceptsMarketing;

    private Integer ordersCount;

    private BigDecimal totalSpent;

    private CustomerType type;

    private CustomerStatus status;

    private List<String> tags;

    private Instant createdAt;

    private Instant lastOrderAt;

    private Instant lastSeenAt;

    public enum CustomerStatus {
        ACTIVE
    }

    public enum CustomerType {
        USER,
        GUEST
    }
}
