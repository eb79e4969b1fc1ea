/*
 * Maps one sales_channel_payment_methods row linking a sales channel to a payment method by id;
 * Lombok generates accessors, constructors and a builder.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 销售渠道支付方式关联实体
 * <p>对应表：sales_channel_payment_methods
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table("sales_channel_payment_methods")
public class SalesChannelPaymentMethod {

    /**
     * Primary key; Spring Data treats a null id as a new row on save.
     */
    @Id
    private Long id;

    /**
     * Plain id values, not mapped entities, so no related data is loaded with this row.
     */
    private Long salesChannelId;

    private Long paymentMethodId;
}
