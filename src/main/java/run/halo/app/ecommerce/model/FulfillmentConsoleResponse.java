package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentType;

/**
 * <p>Response for admin side fulfillment details.</p>
 *
 */
@Schema(description = "管理员履约详情响应")
@Builder
public record FulfillmentConsoleResponse(
    @Schema(description = "履约 ID") Long id,
    @Schema(description = "订单 ID") Long orderId,
    @Schema(description = "履约类型") FulfillmentType type,
    @Schema(description = "履约状态") Fulfillment.FulfillmentStatus status,
    @Schema(description = "履约项列表") List<FulfillmentItemResponse> items,
    List<FulfillmentLabelResponse> labels,
    @Schema(description = "处理时间") @Nullable Instant processedAt,
    @Schema(description = "完成时间") @Nullable Instant completedAt,
    @Schema(description = "更新时间") Instant updatedAt
) {
}
