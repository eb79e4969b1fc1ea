package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

/**
 * 客户查询条件。
 */
@Schema(description = "客户查询条件")
@Builder
public record CustomerQuery(
    @Schema(description = "关联的 Halo 用户 ID")
    String userId,
    @Schema(description = "客户 email")
    String email,
    @Schema(description = "模糊搜索关键字，匹配展示名、邮箱、电话")
    String keyword,
    @Schema(description = "客户状态")
    Customer.CustomerStatus status,
    @Schema(description = "客户类型")
    Customer.CustomerType type
) {
}
