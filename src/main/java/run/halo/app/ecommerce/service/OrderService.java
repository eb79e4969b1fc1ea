package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.OrderStatus;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Order service for handling order operations.
 *
 */
public interface OrderService {

    /**
     * Create an order from checkout context in session.
     * <p>
     * <br/>
     * The context calculated result {@link run.halo.app.ecommerce.model.CalculateResult} will be
     * persisted to the order.
     *
     * @param customerId customer ID
     * @param context checkout context
     * @return order create response with redirect URL
     */
    Mono<OrderCreateResponse> createOrder(Long customerId,
        CheckoutContext context);

    /**
     * Get order by order code for a customer.
     *
     * @param customerId customer ID
     * @param orderCode order code
     * @return order response
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Check whether an order belongs to a customer.
     *
     * @param customerId customer ID
     * @param orderCode order code
     * @return true when the order belongs to the customer
     */
    Mono<Boolean> isOrderOwnedByCustomer(Long customerId, String orderCode);

    /**
     * Page orders for a customer using datatable query.
     *
     * @param customerId customer ID
     * @param dataTableQuery query with sort and filters
     * @param pageable page info
     * @return page of orders
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId,
        OrderUcQuery dataTableQuery,
        Pageable pageable);

    /**
     * Mark order as received by customer.
     *
     * @param customerId customer ID
     * @param orderCode order code
     * @return completion signal
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

    record OrderUcQuery(@Size(max = 100) String keyword,
                        List<OrderPaymentStatus> paymentStatuses,
                        List<OrderFulfillmentStatus> fulfillmentStatuses,
                        List<OrderStatus> statuses) {

        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder().name("keyword")
                .in(ParameterIn.QUERY)
                .description("The keyword to search orders. Can be order code or product name.")
                .implementation(String.class));
            builder.parameter(parameterBuilder().name("paymentStatuses")
                .in(ParameterIn.QUERY)
                .description("The payment statuses to filter orders.")
                .implementationArray(OrderPaymentStatus.class));
            builder.parameter(parameterBuilder().name("fulfillmentStatuses")
                .in(ParameterIn.QUERY)
                .description("The fulfillment statuses to filter orders.")
                .implementationArray(OrderFulfillmentStatus.class));
            builder.parameter(parameterBuilder().name("statuses")
                .in(ParameterIn.QUERY)
                .description("The order statuses to filter orders.")
                .implementationArray(OrderStatus.class));
        }

    }
}
