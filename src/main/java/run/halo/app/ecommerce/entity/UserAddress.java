/*
 * Row of user_addresses owned by a customer through customerId. Each region level appears as a
 * code plus a name, and AddressService.resolveUserAddress derives the names from the codes. Its
 * contact and location fields match Order.OrderShippingAddress one for one, so an address can be
 * copied into an order field by field.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A shipping address saved by a customer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("user_addresses")
public class UserAddress {
    @Id
    private Long id;

    private Long customerId;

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

    private Boolean isDefault;

    private Instant createdAt;

    private Instant updatedAt;
}
