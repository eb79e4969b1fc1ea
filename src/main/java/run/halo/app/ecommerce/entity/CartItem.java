/*
 * Row class mapped by Spring Data Relational to the cart_items table, with Lombok generating
 * accessors, builder and constructors; each row ties a product variant quantity to a customer.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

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
@Table("cart_items")
public class CartItem {
    /**
     * Spring Data treats an entity with a null id as new, so saving it inserts a row.
     */
    @Id
    private Long id;
    private Long customerId;
    private Long productVariantId;
    private Integer quantity;
    private Instant createdAt;
}
