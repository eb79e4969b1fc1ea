package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

/**
 * <p>Response for creating an order.</p>
 *
 */
@Schema(description = "创建订单响应")
@Builder
public record OrderCreateResponse(
    @Schema(description = "订单详情") OrderResponse order
) {
}
