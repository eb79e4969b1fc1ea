/*
 * Row of sales_channels identified by a SalesChannelCode, which SalesChannelServiceImpl refuses to
 * duplicate on create. That service always writes isEnabled as true or false, never null.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A sales channel (storefront) through which orders are placed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("sales_channels")
public class SalesChannel {
    @Id
    private Long id;

    private SalesChannelCode code;

    private String name;

    private String description;

    private Boolean isEnabled;

    private Instant createdAt;

    private Instant updatedAt;

    public enum SalesChannelCode {
        MALL_PC
    }
}
