package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.RefundStatus;

/**
 * Container for order query parameters in admin console.
 *
 * @param keyword A string for searching orders. Only support order code currently.
 * @param customerId A unique identifier for the customer.
 * @param orderCode Order code in string.
 * @param paymentStatuses A list of payment statuses.
 * @param fulfillmentStatuses A list of fulfillment statuses.
 * @param refundStatuses A list of refund statuses.
 */
@lombok.Builder
public record AdminOrderQuery(
        String keyword,
        Long customerId,
        @Schema(description = "Order code")
        String orderCode,
        @Schema(description = "Payment statuses")
        List<OrderPaymentStatus> paymentStatuses,
        @Schema(description = "Fulfillment statuses")
        List<OrderFulfillmentStatus> fulfillmentStatuses,
        @Schema(description = "Refund statuses")
        List<RefundStatus> refundStatuses
) {

    /**
     * Common builder parameters for query parameters.
     *
     * @param builder builder of operation
     */
    public static void buildParameters(Builder builder) {
        builder
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("keyword")
                        .description(
                                "Keyword for searching orders. Only support order code "
                                        + "currently.")
                        .required(false)
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("customerId")
                        .description("Customer ID")
                        .required(false)
                        .implementation(Long.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("orderCode")
                        .description("Order Code")
                        .required(false)
                        .implementation(String.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("paymentStatuses")
                        .description("Payment Status")
                        .required(false)
                        .implementationArray(OrderPaymentStatus.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("fulfillmentStatuses")
                        .description("Fulfillment Status")
                        .required(false)
                        .implementationArray(OrderFulfillmentStatus.class))
                .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY).name("refundStatuses")
                        .description("Refund Status")
                        .required(false)
                        .implementationArray(RefundStatus.class));
    }
}
