/*
 * Converts a list of string tags to a JSON array and back for one column. A String-typed pair
 * serves H2 and other non-PostgreSQL databases, and a Json-typed pair serves PostgreSQL;
 * R2dbcConfiguration registers one pair depending on the database.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.type.TypeReference;

import io.r2dbc.postgresql.codec.Json;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

class CustomerTagsConverters {

    @WritingConverter
    enum H2WritingConverter implements Converter<List<String>, String> {
        INSTANCE;

        @Override
        public String convert(List<String> source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<List<String>, Json> {
        INSTANCE;

        @Override
        public Json convert(List<String> source) {
            // Json.of wraps the same text the H2 writer produces, so the PostgreSQL driver binds
            // it as a JSON value.
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, List<String>> {
        INSTANCE;

        @Override
        public List<String> convert(String source) {
            // The anonymous TypeReference infers List<String> from this method's return type,
            // keeping the element type that a raw class literal would lose.
            return ConverterHelper.convertFromJson(source, new TypeReference<>() {});
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, List<String>> {
        INSTANCE;

        @Override
        public List<String> convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), new TypeReference<>() {});
        }
    }
}
