/*
 * Holds the shop's disabled flag, stored under the settings group named by GROUP.
 */
package run.halo.app.ecommerce.model;

public record ShopSystemSetting(Boolean disabled) {
    public static final String GROUP = "shop";
}
