/*
 * Applies the same scheme to PaymentMethodConfig: writers serialise through ConverterHelper into a
 * String for H2 or a Json value for PostgreSQL, and readers parse that text back into the entity.
 * Each converter is an enum with a single INSTANCE, which gives one shared converter object of
 * each kind.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;

/**
 * Has no constants, so it cannot be created and serves only to hold the nested converter types.
 */
enum PaymentMethodConfigConverters {
    ;

    @WritingConverter
    enum H2WritingConverter implements Converter<PaymentMethodConfig, String> {
        INSTANCE;

        @Override
        public String convert(PaymentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<PaymentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(PaymentMethodConfig source) {
            // The PostgreSQL writer produces the same text as the H2 writer above, but returns it
            // wrapped as a Json codec value.
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, PaymentMethodConfig.class);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(Json source) {
            // Takes the text out with asString before parsing, so both databases go through one
            // deserialisation path.
            return ConverterHelper.convertFromJson(source.asString(), PaymentMethodConfig.class);
        }
    }
}
