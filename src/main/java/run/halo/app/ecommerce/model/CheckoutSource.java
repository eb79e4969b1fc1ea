package run.halo.app.ecommerce.model;

/**
 * Checkout source.
 */
public enum CheckoutSource {
    BUY_NOW,
    // Checkout from cart
    CART
}
