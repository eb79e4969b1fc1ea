package run.halo.app.ecommerce.config;

import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * {@link DatabaseTest} on MariaDB (profile mariadb), where the database at SHOP_TEST_MARIADB_URL
 * (set by .ci/run) is reachable.
 */
@ActiveProfiles("mariadb")
@EnabledIfEnvironmentVariable(named = "SHOP_TEST_MARIADB_URL", matches = ".+")
@TestPropertySource(properties = "spring.r2dbc.url=${SHOP_TEST_MARIADB_URL}")
class MariaDBTest extends DatabaseTest {
}
