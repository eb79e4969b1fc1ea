/*
 * Lists three fulfillment methods: shipping, pickup and local delivery.
 */
package run.halo.app.ecommerce.entity;

public enum FulfillmentType {
    SHIPPING,
    PICKUP,
    LOCAL_DELIVERY
}
