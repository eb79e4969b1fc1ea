/*
 * Maps a DeliveryPayload to JSON text for one column and back, as a String for H2 and other
 * non-PostgreSQL databases or as a PostgreSQL Json value. Each direction is a single-constant
 * enum, so its instance can be listed directly in R2dbcConfiguration.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentItem.DeliveryPayload;

class FulfillmentPayloadConverters {

    /**
     * The private constructor keeps the class as a grouping for the nested converter enums only.
     */
    private FulfillmentPayloadConverters() {
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<DeliveryPayload, String> {
        INSTANCE;

        @Override
        public String convert(DeliveryPayload source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<DeliveryPayload, Json> {
        INSTANCE;

        @Override
        public Json convert(DeliveryPayload source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, DeliveryPayload> {
        INSTANCE;

        @Override
        public DeliveryPayload convert(String source) {
            return ConverterHelper.convertFromJson(source, DeliveryPayload.class);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, DeliveryPayload> {
        INSTANCE;

        @Override
        public DeliveryPayload convert(Json source) {
            // asString exposes the stored JSON text, which the shared helper then parses,
            // including the double-encoded string form. Properties that DeliveryPayload lacks are
            // ignored rather than failing the read.
            return ConverterHelper.convertFromJson(source.asString(), DeliveryPayload.class);
        }
    }
}
