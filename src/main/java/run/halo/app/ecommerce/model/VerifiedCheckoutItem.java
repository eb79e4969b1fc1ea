package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VerifiedCheckoutItem {

    private Long productVariantId;

    private Integer quantity;

    @Nullable
    private BigDecimal originalPrice;

    private BigDecimal price;

    /**
     * If the checkout item was add to cart, this field will be filled up.
     */
    @Nullable
    private Long cartItemId;

    /**
     * Selected shipping rate id.
     */
    @Nullable
    private Long selectedShippingRateId;
}
