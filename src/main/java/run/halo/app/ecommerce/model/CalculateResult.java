/*
 * Carries the outcome of a price calculation: order-wide money totals plus per-variant price lines
 * and shipping lines. Lombok generates getters, setters, no-arg and all-args constructors, and a
 * builder.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalculateResult {
    private BigDecimal originalTotalAmount;
    private BigDecimal saleTotalAmount;
    private BigDecimal totalDiscountAmount;
    private BigDecimal shippingFeeAmount;
    private BigDecimal payableAmount;
    private List<ItemPriceDetail> itemDetails;
    private List<ShippingFeeDetail> shippingDetails;

    /**
     * Immutable pricing line for one product variant and its quantity, which can also be built
     * through its Lombok builder.
     */
    @Builder
    public record ItemPriceDetail(
        Long productVariantId,
        Integer quantity,
        BigDecimal originalPrice,
        BigDecimal salePrice,
        BigDecimal originalSubtotal,
        BigDecimal saleSubtotal,
        BigDecimal discountAmount
    ) {
    }

    /**
     * Immutable shipping line naming both the variant and the shipping rate behind its fee.
     */
    @Builder
    public record ShippingFeeDetail(
        Long productVariantId,
        String productVariantName,
        Long shippingRateId,
        BigDecimal shippingFee,
        String shippingRateName,
        String description
    ) {
    }
}
