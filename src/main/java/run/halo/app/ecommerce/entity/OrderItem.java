/*
 * Maps one line of an order to the "order_items" table through Spring Data relational annotations,
 * with Lombok generating accessors, equals/hashCode, a builder and both constructors. Each row
 * ties an order id to a product and variant, with quantity, unit price, title and image URL.
 * Refunded and fulfilled counts sit beside the ordered quantity. A nested snapshot type groups the
 * variant's SKU, barcode, shipping profile, weight in grams, dimensions in millimetres, spec
 * values and shipping flag.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单项实体类
 * <p>
 * 代表订单中的商品项，每个订单项对应一个商品变体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_items")
public class OrderItem {
    // 订单项唯一标识符
    @Id
    private Long id;

    // 关联的订单ID
    private Long orderId;

    // 商品变体ID
    private Long productVariantId;

    // 商品ID
    private Long productId;

    // 购买数量
    private Integer quantity;

    // 商品单价
    private BigDecimal unitPrice;

    // 商品标题
    private String itemTitle;

    // 商品图片URL
    private String itemImageUrl;

    // 商品变体快照（记录创建订单时的商品信息）
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {
        // 商品变体ID
        private Long productVariantId;
        
        // 运费策略ID
        private Long shippingProfileId;
        
        // SKU编码
        private String skuCode;
        
        // 条形码
        private String barcode;

        // 重量（克）
        private Integer weightG;

        // 长度（毫米）
        private Integer lengthMm;

        // 宽度（毫米）
        private Integer widthMm;

        // 高度（毫米）
        private Integer heightMm;

        // 商品图片
        private String imageUrl;

        // 规格值列表
        private List<ProductVariant.SpecValue> specValues;

        // 是否需要配送
        private Boolean shippingRequired;
    }
    /**
     * Stays null unless set through the builder, the all-args constructor or the setter. Its
     * productVariantId is separate from the top-level one, and nothing here keeps the two equal.
     */
    private ProductVariantSnapshot productVariantSnapshot;

    // 已退款数量
    private Integer refundedQuantity;

    // 已发货数量
    private Integer fulfilledQuantity;

}
