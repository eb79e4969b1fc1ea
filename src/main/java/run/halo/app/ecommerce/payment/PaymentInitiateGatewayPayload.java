/*
 * Groups the gateway-specific payloads for a payment initiation, with one component per gateway
 * kind.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * Components not set through the builder stay null, and the manual payload is marked deprecated.
 */
@Builder
public record PaymentInitiateGatewayPayload(PaymentInitiateWechatPayPayload wechatPay,
                                            PaymentInitiateAlipayPayload alipay,
                                            @Deprecated PaymentInitiateManualPayload manual,
                                            PaymentInitiateBankTransferPayload bankTransfer,
                                            PaymentInitiatePaymentQrcodePayload paymentQrcode) {
}
