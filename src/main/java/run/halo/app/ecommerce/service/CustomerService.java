package run.halo.app.ecommerce.service;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.GuestCustomerRequest;

/**
 * Application service for customers.
 *
 */
public interface CustomerService {

    /**
     * Ensure a customer exists for the given user id.
     *
     * @param userId authenticated user id
     * @return mono of customer
     */
    Mono<Customer> ensureCustomerByUserId(String userId);

    /**
     * Create a guest customer when user is not logged in.
     *
     * @param request guest customer request (must not be null)
     * @return mono of customer
     */
    Mono<Customer> createGuestCustomer(GuestCustomerRequest request);

    /**
     * Find customer by id.
     *
     * @param customerId customer identifier (must not be null)
     * @return mono of customer or empty if not found
     */
    Mono<Customer> findById(Long customerId);

    /**
     * Find all customers by ids.
     *
     * @param customerIds customer identifiers (must not be null)
     * @return flux of customers
     */
    Flux<Customer> findAllByIds(Collection<Long> customerIds);

    /**
     * Page customers for console.
     *
     * @param query query (must not be null)
     * @param pageable page request (must not be null)
     * @return page of customers
     */
    Mono<Page<CustomerResponse>> pageCustomers(CustomerQuery query, Pageable pageable);

    /**
     * Get customer detail by id.
     *
     * @param customerId customer identifier (must not be null)
     * @return mono of customer or empty if not found
     */
    Mono<CustomerResponse> getCustomer(Long customerId);

    /**
     * Get customer detail by user id.
     *
     * @param userId authenticated user id (must not be null)
     * @return mono of customer or empty if not found
     */
    Mono<CustomerResponse> getCustomerByUserId(String userId);
}
