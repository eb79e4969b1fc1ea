/*
 * Stores an OrderShippingAddress as JSON in one column. The writers serialize through the shared
 * mapper, as String text for H2 and other non-PostgreSQL databases or as a Json value for
 * PostgreSQL, and the readers parse it back.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.Order.OrderShippingAddress;

class OrderShippingAddressConverters {

    @WritingConverter
    enum H2WritingConverter implements Converter<OrderShippingAddress, String> {
        INSTANCE;

        @Override
        public String convert(OrderShippingAddress source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<OrderShippingAddress, Json> {
        INSTANCE;

        @Override
        public Json convert(OrderShippingAddress source) {
            // Same JSON text as the H2 writer, only wrapped for the PostgreSQL codec.
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, OrderShippingAddress> {
        INSTANCE;

        @Override
        public OrderShippingAddress convert(String source) {
            // A class literal is enough here since the target is not generic. An unparseable value
            // throws RuntimeException rather than yielding null.
            return ConverterHelper.convertFromJson(source, OrderShippingAddress.class);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, OrderShippingAddress> {
        INSTANCE;

        @Override
        public OrderShippingAddress convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), OrderShippingAddress.class);
        }
    }
}
