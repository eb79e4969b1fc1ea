/*
 * Holds the one Jackson mapper that this package's converters share for turning entity values into
 * JSON text and back. Reads first parse the text as the target type. If that fails, they treat the
 * text as a JSON string whose content is the real JSON. Failures on either path come out as
 * RuntimeException.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

enum ConverterHelper {
    /**
     * No constants, so the enum serves only as a holder for the static members that cannot be
     * instantiated.
     */
    ;

    static final JsonMapper JSON_MAPPER;

    static {
        // JavaTimeModule handles java.time values, which are written as ISO text rather than
        // numbers; JSON fields the target type lacks are skipped on read.
        JSON_MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();
    }

    static String convertToJson(Object source) {
        try {
            return JSON_MAPPER.writeValueAsString(source);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static <T> T convertFromJson(String source, TypeReference<T> targetType) {
        try {
            return JSON_MAPPER.readValue(source, targetType);
        } catch (JsonProcessingException e) {
            try {
                // Unwraps a double-encoded value: a JSON string literal whose content is ["vip"]
                // yields that text, which the next line parses. Only this second failure is
                // reported.
                var json = JSON_MAPPER.readValue(source, String.class);
                return JSON_MAPPER.readValue(json, targetType);
            } catch (JsonProcessingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    static <T> T convertFromJson(String source, Class<T> targetType) {
        try {
            return JSON_MAPPER.readValue(source, targetType);
        } catch (JsonProcessingException e) {
            try {
                var json = JSON_MAPPER.readValue(source, String.class);
                return JSON_MAPPER.readValue(json, targetType);
            } catch (JsonProcessingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
