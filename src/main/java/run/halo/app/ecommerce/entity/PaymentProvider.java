package run.halo.app.ecommerce.entity;

public enum PaymentProvider {
    /**
     * Wechat Pay
     */
    WECHAT_PAY,
    /**
     * Alipay
     */
    ALIPAY,
    /**
     * PayPal
     */
    PAYPAL,
    /**
     * Stripe
     */
    STRIPE,
    /**
     * Manual payment
     *
     * @deprecated since 2.22.0, scheduled for removal
     */
    @Deprecated(since = "2.22.0", forRemoval = true)
    MANUAL,
    /**
     * Bank transfer
     */
    BANK_TRANSFER,
    /**
     * QR code
     */
    PAYMENT_QRCODE
}
