package run.halo.app.ecommerce.fulfillment;

/**
 * 发货提供方
 */
public enum FulfillmentProvider {
    /**
     * 手动处理
     */
    MANUAL,
}
