/*
 * Supplies Spring Data R2DBC with the application's ConnectionFactory and a set of custom
 * converters chosen from the database name that factory reports. PostgreSQL gets converters that
 * use the driver's Json type, and every other database gets String-based ones. MariaDB
 * additionally gets the Instant/LocalDateTime pair. Each JSON-backed entity property has one
 * reading and one writing converter in either list.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.r2dbc.config.AbstractR2dbcConfiguration;

@Configuration
class R2dbcConfiguration extends AbstractR2dbcConfiguration {

    /**
     * The injected factory is both handed to the framework and queried for its metadata, so the
     * converter choice always matches the connection actually used.
     */
    private final ConnectionFactory connectionFactory;

    R2dbcConfiguration(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public ConnectionFactory connectionFactory() {
        return connectionFactory;
    }

    @Override
    protected List<Object> getCustomConverters() {
        // The name comes from the driver's metadata and is compared case-insensitively. For
        // example, PostgreSQL or postgresql takes the first branch, while any other name falls
        // through to the String-based list.
        String databaseName = connectionFactory.getMetadata().getName();
        if (databaseName.equalsIgnoreCase("postgresql")) {
            // An immutable list of 16 converters; nothing is appended for PostgreSQL, so List.of
            // suffices.
            return List.of(
                SpecValuesConverters.PostgreSQLReadingConverter.INSTANCE,
                SpecValuesConverters.PostgreSQLWritingConverter.INSTANCE,
                SpecDefinitionConverters.PostgreSQLReadingConverter.INSTANCE,
                SpecDefinitionConverters.PostgreSQLWritingConverter.INSTANCE,
                CustomerTagsConverters.PostgreSQLWritingConverter.INSTANCE,
                CustomerTagsConverters.PostgreSQLReadingConverter.INSTANCE,
                OrderShippingAddressConverters.PostgreSQLWritingConverter.INSTANCE,
                OrderShippingAddressConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE
            );
        }
        // Copied into an ArrayList because the MariaDB branch appends to it. A database reporting
        // MariaDB ends with these 16 plus 2, so 18 in total.
        var converters = new ArrayList<Object>(List.of(
            SpecValuesConverters.H2ReadingConverter.INSTANCE,
            SpecValuesConverters.H2WritingConverter.INSTANCE,
            SpecDefinitionConverters.H2ReadingConverter.INSTANCE,
            SpecDefinitionConverters.H2WritingConverter.INSTANCE,
            CustomerTagsConverters.H2WritingConverter.INSTANCE,
            CustomerTagsConverters.H2ReadingConverter.INSTANCE,
            OrderShippingAddressConverters.H2WritingConverter.INSTANCE,
            OrderShippingAddressConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2WritingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2ReadingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2WritingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2WritingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2WritingConverter.INSTANCE
        ));
        // MariaDB stores timestamps as LocalDateTime, so Instant needs explicit conversion
        if (databaseName.equalsIgnoreCase("mariadb")) {
            converters.add(InstantConverters.MariaDBReadingConverter.INSTANCE);
            converters.add(InstantConverters.MariaDBWritingConverter.INSTANCE);
        }
        return converters;
    }
}
