/*
 * Bridges Instant entity fields and the LocalDateTime values used for MariaDB by reading and
 * writing wall-clock times in the JVM's default zone. Rows therefore round-trip to the same
 * Instant only while that zone stays the same.
 */
package run.halo.app.ecommerce.config;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

enum InstantConverters {
    ;

    @ReadingConverter
    enum MariaDBReadingConverter implements Converter<LocalDateTime, Instant> {
        INSTANCE;

        @Override
        public Instant convert(LocalDateTime source) {
            var zoneId = ZoneId.systemDefault();
            // Within an autumn overlap, atZone picks the earlier offset, so the later of two
            // identical wall times reads back one hour earlier.
            return source.atZone(zoneId).toInstant();
        }
    }

    @WritingConverter
    enum MariaDBWritingConverter implements Converter<Instant, LocalDateTime> {
        INSTANCE;

        @Override
        public LocalDateTime convert(Instant source) {
            var zoneId = ZoneId.systemDefault().normalized();
            return LocalDateTime.ofInstant(source, zoneId);
        }
    }
}
