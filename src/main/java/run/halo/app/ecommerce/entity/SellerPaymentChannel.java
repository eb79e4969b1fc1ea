/*
 * Maps the seller_payment_channels table with only its generated id mapped; Lombok supplies the
 * builder, constructors and accessors.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("seller_payment_channels")
public class SellerPaymentChannel {
    @Id
    private Long id;
}
