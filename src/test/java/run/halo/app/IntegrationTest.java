package run.halo.app;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Base of the tests that run through the started application: the real routes, security and an
 * in-memory H2 database. The port is the one the build's licence server points at (8090 unless
 * {@code -Dtest.port} and {@code -Dlicense.server} say otherwise).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
    "server.port=${test.port:8090}",
    "spring.r2dbc.url=r2dbc:h2:mem:///shop-test;DB_CLOSE_DELAY=-1",
    "halo.plugins-root=target/test-plugins"
})
@Import(ShopFixtures.class)
public abstract class IntegrationTest {

    // The prefix of every console route. ShopFixtures reuses it, so both build the same URIs.
    protected static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    // Carries no credentials. The helpers below add them on copies, which leaves this client
    // anonymous.
    @Autowired
    protected WebTestClient webClient;

    @Autowired
    protected ShopFixtures fixtures;

    // Sends the username as its own password over Basic auth. Each call builds a new client.
    protected WebTestClient signedInAs(String username) {
        return webClient.mutate()
            .defaultHeaders(headers -> headers.setBasicAuth(username, username))
            .build();
    }

    protected WebTestClient admin() {
        return signedInAs("admin");
    }

    protected WebTestClient customer() {
        return signedInAs("customer");
    }
}
