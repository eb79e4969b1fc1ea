package run.halo.app.ecommerce.config;

import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * {@link DatabaseTest} on PostgreSQL (profile postgresql), where the database at
 * SHOP_TEST_POSTGRESQL_URL (set by .ci/run) is reachable.
 */
@ActiveProfiles("postgresql")
@EnabledIfEnvironmentVariable(named = "SHOP_TEST_POSTGRESQL_URL", matches = ".+")
@TestPropertySource(properties = "spring.r2dbc.url=${SHOP_TEST_POSTGRESQL_URL}")
class PostgreSQLTest extends DatabaseTest {
}
