/*
 * Persists a product variant's list of SpecValue entries as JSON. String-based converters serve
 * non-PostgreSQL databases and Json-based ones serve PostgreSQL. All of them delegate to the
 * shared helper, so every database stores the same JSON text.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.type.TypeReference;

import io.r2dbc.postgresql.codec.Json;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.ProductVariant.SpecValue;

class SpecValuesConverters {

    @WritingConverter
    enum H2WritingConverter implements Converter<List<SpecValue>, String> {
        INSTANCE;

        @Override
        public String convert(List<SpecValue> source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<List<SpecValue>, Json> {
        INSTANCE;

        @Override
        public Json convert(List<SpecValue> source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, List<SpecValue>> {
        INSTANCE;

        @Override
        public List<SpecValue> convert(String source) {
            // Same typed parse as the PostgreSQL reader, minus the Json unwrapping.
            return ConverterHelper.convertFromJson(source, new TypeReference<>() {});
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, List<SpecValue>> {
        INSTANCE;

        @Override
        public List<SpecValue> convert(Json source) {
            // Parses the text held in the Json value. If that text is a JSON string wrapping an
            // array, the helper unwraps it and parses the inner array instead.
            return ConverterHelper.convertFromJson(source.asString(), new TypeReference<>() {});
        }
    }
}
