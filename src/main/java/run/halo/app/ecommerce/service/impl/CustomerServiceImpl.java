/*
 * Keeps shop customer records tied either to a signed-in user or to a guest email, and serves
 * lookups and paged searches over them. Both ensure methods follow one path: look up an existing
 * row, create one if none exists, retry on a duplicate key, then stamp the last-seen time in a
 * separate transaction. Paged search filters in the database by exact field values. A keyword
 * search instead runs its substring match in memory before paging.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.GuestCustomerRequest;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;
    private final UserService userService;
    /**
     * Used only by updateLastSeenAt, so only the timestamp update runs in a transaction.
     */
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(createCustomerFromUser(userId))
            .retryWhen(Retry.max(3L).filter(DuplicateKeyException.class::isInstance))
            .flatMap(customer -> updateLastSeenAt(customer.getId())
                .thenReturn(customer));
    }

    private Mono<Customer> createCustomerFromUser(String userId) {
        // A missing user ends the chain with NotFoundException, so no customer row is written. The
        // user's metadata name becomes the customer's userId, and the display name fills
        // firstName.
        return userService.getUser(userId)
            .switchIfEmpty(Mono.error(new NotFoundException("User not found: " + userId)))
            .flatMap(user -> customerRepository.save(Customer.builder()
                .userId(user.getMetadata().getName())
                .firstName(user.getSpec().getDisplayName())
                .email(user.getSpec().getEmail())
                .phone(user.getSpec().getPhone())
                .avatar(user.getSpec().getAvatar())
                .status(Customer.CustomerStatus.ACTIVE)
                .type(Customer.CustomerType.USER)
                .build()));
    }

    @Override
    public Mono<Customer> createGuestCustomer(GuestCustomerRequest request) {
        // Guests are matched by email regardless of case, so a repeat checkout reuses the earlier
        // guest row, even one of another type with that email.
        return customerRepository.findByEmailIgnoreCase(request.email())
            .switchIfEmpty(customerRepository.save(Customer.builder()
                .firstName(request.firstName())
                .lastName(request.lastName())
                .email(request.email())
                .phone(request.phone())
                .acceptsMarketing(Boolean.TRUE.equals(request.acceptsMarketing()))
                .status(Customer.CustomerStatus.ACTIVE)
                .type(Customer.CustomerType.GUEST)
                .lastSeenAt(Instant.now())
                .build()))
            .retryWhen(Retry.max(3L).filter(DuplicateKeyException.class::isInstance))
            .flatMap(customer -> updateLastSeenAt(customer.getId())
                .thenReturn(customer));
    }

    @Override
    public Mono<Customer> findById(Long id) {
        return customerRepository.findById(id)
            .switchIfEmpty(Mono.error(new NotFoundException("Customer not found: " + id)));
    }

    @Override
    public Flux<Customer> findAllByIds(Collection<Long> ids) {
        // Null or empty input returns without a repository call.
        if (ids == null || ids.isEmpty()) {
            return Flux.empty();
        }
        return customerRepository.findAllById(ids);
    }

    @Override
    public Mono<Page<CustomerResponse>> pageCustomers(CustomerQuery query, Pageable pageable) {
        // Example matching ignores the probe's null fields, so only filled query fields constrain
        // the result, each by equality.
        Customer probe = new Customer();
        if (query != null) {
            if (StringUtils.hasText(query.userId())) {
                probe.setUserId(query.userId());
            }
            if (StringUtils.hasText(query.email())) {
                probe.setEmail(query.email());
            }
            if (query.status() != null) {
                probe.setStatus(query.status());
            }
            if (query.type() != null) {
                probe.setType(query.type());
            }
        }

        Mono<Page<Customer>> pageMono = customerRepository.findBy(
            Example.of(probe),
            q -> q.page(pageable));

        String keywordValue = query == null ? null : query.keyword();
        if (!StringUtils.hasText(keywordValue)) {
            return pageMono.map(page -> page.map(CustomerResponse::toResponse));
        }
        // a keyword is matched in memory: filter all the probe's customers, then cut the page
        String keyword = keywordValue == null ? ""
            : keywordValue.toLowerCase(Locale.ENGLISH);
        // Loads every probe match in the requested sort order with no paging. For offset 20, size
        // 10 and 35 keyword matches, the page holds matches 21 to 30 and reports a total of 35.
        return customerRepository.findAll(Example.of(probe), pageable.getSort())
            .filter(customer -> matchesKeyword(customer, keyword))
            .map(CustomerResponse::toResponse)
            .collectList()
            .map(content -> new PageImpl<>(pageable.isUnpaged() ? content
                : content.stream().skip(pageable.getOffset()).limit(pageable.getPageSize())
                    .toList(), pageable, content.size()));
    }

    private boolean matchesKeyword(Customer customer, String keyword) {
        // Only first name, email and phone are searched, as lowercase substrings. Blank fields are
        // skipped, so a customer with none of them never matches.
        return Stream.of(customer.getFirstName(), customer.getEmail(), customer.getPhone())
            .filter(StringUtils::hasText)
            .map(value -> value.toLowerCase(Locale.ENGLISH))
            .anyMatch(value -> value.contains(keyword));
    }

    @Override
    public Mono<CustomerResponse> getCustomer(Long id) {
        return findById(id)
            .map(CustomerResponse::toResponse);
    }

    @Override
    public Mono<CustomerResponse> getCustomerByUserId(String userId) {
        // A missing customer yields an empty Mono here, whereas getCustomer fails with
        // NotFoundException.
        return customerRepository.findByUserId(userId)
            .map(CustomerResponse::toResponse);
    }

    private Mono<Void> updateLastSeenAt(Long customerId) {
        // Re-reads the row by id before saving. If the row is gone, nothing is saved and the Mono
        // completes empty.
        return customerRepository.findById(customerId)
            .flatMap(customer -> {
                customer.setLastSeenAt(Instant.now());
                return customerRepository.save(customer);
            })
            .then()
            .as(transactionalOperator::transactional);
    }
}
