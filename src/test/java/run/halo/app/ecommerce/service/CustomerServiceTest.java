/*
 * Checks the customer service against the database. It covers guest creation keyed by email, paged
 * search by email, type and keyword, and lookups by id and by sign-in user name. Each test makes
 * its own guests with random email addresses, so other tests' data cannot change the counts.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.GuestCustomerRequest;
import run.halo.app.infra.exception.NotFoundException;

class CustomerServiceTest extends IntegrationTest {

    @Autowired
    private CustomerService customerService;

    @Test
    void createsAGuestOncePerEmail() {
        var email = "cst-" + UUID.randomUUID() + "@example.com";
        var guest = guest(email);
        assertThat(guest.getType()).isEqualTo(Customer.CustomerType.GUEST);
        assertThat(guest.getStatus()).isEqualTo(Customer.CustomerStatus.ACTIVE);
        assertThat(guest.getAcceptsMarketing()).isTrue();
        // Asking again with the email in upper case returns the same guest, so the email match
        // ignores case and no second guest is made.
        assertThat(guest(email.toUpperCase(Locale.ROOT)).getId()).isEqualTo(guest.getId());
    }

    @Test
    void pagesCustomersByTheQuery() {
        var email = "cst-" + UUID.randomUUID() + "@example.com";
        var guest = guest(email);
        // The filters must all hold together: email, guest type, and the keyword MEI, which the
        // first name Mei matches only if case is ignored. Switching the type to USER, or using a
        // keyword that no field contains, leaves the page empty.
        var page = customerService.pageCustomers(CustomerQuery.builder().email(email)
            .type(Customer.CustomerType.GUEST).keyword("MEI").build(), PageRequest.of(0, 10))
            .block();
        assertThat(page.getContent()).singleElement()
            .satisfies(customer -> assertThat(customer.id()).isEqualTo(guest.getId()));
        assertThat(customerService.pageCustomers(CustomerQuery.builder().email(email)
                .type(Customer.CustomerType.USER).build(), PageRequest.of(0, 10))
            .block().getContent()).isEmpty();
        assertThat(customerService.pageCustomers(CustomerQuery.builder().email(email)
                .keyword("nobody").build(), PageRequest.of(0, 10))
            .block().getContent()).isEmpty();
    }

    @Test
    void pagesAllTheCustomersAKeywordMatches() {
        var keyword = "cst-" + UUID.randomUUID();
        var first = guest(keyword + "-1@example.com");
        var second = guest(keyword + "-2@example.com");
        var query = CustomerQuery.builder().keyword(keyword).build();
        // Both guests' emails contain the keyword. Sorted by id with pages of one, page 1 holds
        // the second guest and page 0 the first, while the total still counts both.
        var page = customerService.pageCustomers(query,
            PageRequest.of(1, 1, Sort.by("id"))).block();
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).singleElement()
            .satisfies(customer -> assertThat(customer.id()).isEqualTo(second.getId()));
        assertThat(customerService.pageCustomers(query, PageRequest.of(0, 1, Sort.by("id")))
            .block().getContent().getFirst().id()).isEqualTo(first.getId());
    }

    @Test
    void getsACustomerById() {
        var guest = guest("cst-" + UUID.randomUUID() + "@example.com");
        assertThat(customerService.getCustomer(guest.getId()).block().email())
            .isEqualTo(guest.getEmail());
        // An id with no customer fails with NotFoundException rather than completing empty.
        assertThatThrownBy(() -> customerService.getCustomer(Long.MAX_VALUE).block())
            .isInstanceOf(NotFoundException.class);
    }

    @Test
    void getsACustomerByUserId() {
        var customerId = fixtures.customerId("customer");
        assertThat(customerService.getCustomerByUserId("customer").block().id())
            .isEqualTo(customerId);
        // An unknown user name, by contrast, completes empty, so block returns null.
        assertThat(customerService.getCustomerByUserId("cst-nobody").block()).isNull();
    }

    /**
     * Every guest gets the same names and phone with acceptsMarketing true, which the first test
     * reads back.
     */
    private Customer guest(String email) {
        return customerService.createGuestCustomer(
            new GuestCustomerRequest("Mei", "Han", email, "13700000000", true)).block();
    }
}
