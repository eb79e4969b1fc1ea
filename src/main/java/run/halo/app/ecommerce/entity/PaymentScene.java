package run.halo.app.ecommerce.entity;

public enum PaymentScene {
    /**
     * The PC browser client.
     */
    PC_WEB,
    /**
     * The mobile browser client.
     */
    MOBILE_WEB,
    /**
     * The mini program client.
     */
    MINI_PROGRAM
}
