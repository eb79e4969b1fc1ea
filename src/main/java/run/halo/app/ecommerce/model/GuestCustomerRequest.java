package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * <p>Guest customer creation request.</p>
 *
 */
@Schema(description = "匿名客户创建请求")
public record GuestCustomerRequest(
    @Schema(description = "联系人名字", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank @Size(max = 100)
    String firstName,
    @Schema(description = "联系人姓氏", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank @Size(max = 100)
    String lastName,
    @Schema(description = "联系人邮箱", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank @Email
    String email,
    @Schema(description = "联系人电话")
    @Size(max = 50)
    String phone,
    @Schema(description = "是否接受营销信息")
    Boolean acceptsMarketing
) {
}
