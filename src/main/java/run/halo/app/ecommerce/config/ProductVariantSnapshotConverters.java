/*
 * Keeps a ProductVariantSnapshot in a single column by serializing it to JSON on write and parsing
 * it back on read. There is a String form for non-PostgreSQL databases and a Json form for
 * PostgreSQL. All four directions go through the shared mapper, so date and unknown-field handling
 * match the other converters.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.OrderItem.ProductVariantSnapshot;

class ProductVariantSnapshotConverters {

    /**
     * Not instantiable; only the nested enums are used.
     */
    private ProductVariantSnapshotConverters() {
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<ProductVariantSnapshot, String> {
        INSTANCE;

        @Override
        public String convert(ProductVariantSnapshot source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<ProductVariantSnapshot, Json> {
        INSTANCE;

        @Override
        public Json convert(ProductVariantSnapshot source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public ProductVariantSnapshot convert(String source) {
            return ConverterHelper.convertFromJson(source, ProductVariantSnapshot.class);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public ProductVariantSnapshot convert(Json source) {
            // Stored JSON with properties the snapshot class lacks still parses, since the shared
            // mapper ignores unknown properties.
            return ConverterHelper.convertFromJson(source.asString(), ProductVariantSnapshot.class);
        }
    }
}
