/*
 * Persists a product's list of SpecDefinition entries as a JSON array in one column. It writes
 * String text for H2 and other non-PostgreSQL databases or a PostgreSQL Json value, and parses
 * either back into the list through the shared helper.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.type.TypeReference;

import io.r2dbc.postgresql.codec.Json;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.Product.SpecDefinition;

class SpecDefinitionConverters {

    @WritingConverter
    enum H2WritingConverter implements Converter<List<SpecDefinition>, String> {
        INSTANCE;

        @Override
        public String convert(List<SpecDefinition> source) {
            // An empty list is written as [] and reads back as an empty list.
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<List<SpecDefinition>, Json> {
        INSTANCE;

        @Override
        public Json convert(List<SpecDefinition> source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, List<SpecDefinition>> {
        INSTANCE;

        @Override
        public List<SpecDefinition> convert(String source) {
            // The diamond on the anonymous TypeReference infers List<SpecDefinition> from the
            // return type, so elements are built as SpecDefinition objects rather than generic
            // maps.
            return ConverterHelper.convertFromJson(source, new TypeReference<>() {});
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, List<SpecDefinition>> {
        INSTANCE;

        @Override
        public List<SpecDefinition> convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), new TypeReference<>() {});
        }
    }
}
