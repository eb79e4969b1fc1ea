/*
 * Turns FulfillmentMethodConfig into JSON text and back through ConverterHelper, with one pair of
 * Spring Data converters for each database. The H2 pair passes the text as a plain String, while
 * the PostgreSQL pair wraps the same text in the R2DBC Json codec type. Because every converter
 * calls the same helper methods, the reading converters parse the format that the writing
 * converters produce.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;

/**
 * An enum with no constants cannot be instantiated, so it only groups the nested converters.
 */
enum FulfillmentMethodConfigConverters {
    ;

    @WritingConverter
    enum H2WritingConverter implements Converter<FulfillmentMethodConfig, String> {
        /**
         * The single constant is the one shared instance of this converter, which holds no state.
         */
        INSTANCE;

        @Override
        public String convert(FulfillmentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<FulfillmentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(FulfillmentMethodConfig source) {
            // Json.of wraps the helper's string so that the PostgreSQL driver binds it as its Json
            // codec type and not as a String.
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, FulfillmentMethodConfig.class);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(Json source) {
            // asString takes the raw JSON text out of the codec value, so parsing then follows the
            // same path as the H2 reader.
            return ConverterHelper.convertFromJson(source.asString(), FulfillmentMethodConfig.class);
        }
    }
}
