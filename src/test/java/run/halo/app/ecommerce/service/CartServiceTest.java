/*
 * Runs the cart service's update, delete and clear calls on fresh guest customers, each holding
 * items of new variants. The tests check that one customer's calls never change another customer's
 * cart. Failures are checked through the status code of the ResponseStatusException thrown when
 * the call blocks.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;
import run.halo.app.ecommerce.model.GuestCustomerRequest;

/**
 * The calls of {@link CartService} that no route reaches, on carts of guests made here.
 */
class CartServiceTest extends IntegrationTest {

    @Autowired
    private CartService cartService;

    @Autowired
    private CustomerService customerService;

    @Test
    void updatesTheQuantityOfOwnItemsOnly() {
        var owner = guestId();
        var item = addItem(owner);
        // The owner can set the quantity to 5. Another customer gets 404 and a quantity of 0 gets
        // 400, and neither attempt changes the stored 5.
        assertThat(cartService.updateCartItem(item.id(), owner, new CartItemUpdateRequest(5))
            .block().quantity()).isEqualTo(5);
        assertStatus(() -> cartService.updateCartItem(item.id(), guestId(),
            new CartItemUpdateRequest(7)).block(), HttpStatus.NOT_FOUND);
        assertStatus(() -> cartService.updateCartItem(item.id(), owner,
            new CartItemUpdateRequest(0)).block(), HttpStatus.BAD_REQUEST);
        assertThat(cartService.listCartItems(owner).blockFirst().quantity()).isEqualTo(5);
    }

    @Test
    void deletesOwnItemsOnly() {
        var owner = guestId();
        var item = addItem(owner);
        // A delete by another customer fails with 404 and leaves the item in place.
        assertStatus(() -> cartService.deleteCartItem(item.id(), guestId()).block(),
            HttpStatus.NOT_FOUND);
        assertThat(cartService.listCartItems(owner).collectList().block()).hasSize(1);
        cartService.deleteCartItem(item.id(), owner).block();
        assertThat(cartService.listCartItems(owner).collectList().block()).isEmpty();
    }

    @Test
    void clearsTheCartOfOneCustomer() {
        var owner = guestId();
        var other = guestId();
        // Two items go to the owner and one to another guest. Clearing the owner's cart leaves the
        // other guest's item.
        addItem(owner);
        addItem(owner);
        addItem(other);
        cartService.clearCartItems(owner).block();
        assertThat(cartService.listCartItems(owner).collectList().block()).isEmpty();
        assertThat(cartService.listCartItems(other).collectList().block()).hasSize(1);
    }

    /**
     * A random email gives a new guest on every call, since guests are created once per email.
     */
    private Long guestId() {
        return customerService.createGuestCustomer(new GuestCustomerRequest("Cart", "Guest",
            "cat-" + UUID.randomUUID() + "@example.com", null, false)).block().getId();
    }

    /**
     * Each item uses its own new variant priced 10.00 with stock 10, and adds one unit.
     */
    private CartItemResponse addItem(Long customerId) {
        var variantId = fixtures.physicalVariant("cat-" + UUID.randomUUID(), "10.00", 10);
        return cartService.createCartItem(customerId, new CartItemCreateRequest(variantId, 1))
            .block();
    }

    /**
     * Blocks on the call inside the assertion so that the reactive error is thrown, then requires
     * a ResponseStatusException with exactly the given status.
     */
    private static void assertStatus(Runnable call, HttpStatus status) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(ResponseStatusException.class,
            e -> assertThat(e.getStatusCode()).isEqualTo(status));
    }
}
