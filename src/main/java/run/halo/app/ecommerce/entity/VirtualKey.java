package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;

/**
 * Represents a virtual key for digital products.
 * 虚拟密钥（用于数字商品发货）
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VirtualKey {

    @Id
    private Long id;

    /**
     * Product variant ID
     */
    private Long productVariantId;

    /**
     * Virtual key content
     */
    private String keyContent;

    /**
     * Whether the key has been sold
     */
    private Boolean sold;

    /**
     * Associated order item ID
     */
    private Long orderItemId;

    /**
     * Creation time
     */
    private Instant createdAt;

}
