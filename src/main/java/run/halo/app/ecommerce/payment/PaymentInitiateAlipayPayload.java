/*
 * Alipay initiation result that groups page redirection data, a JSAPI response, a QR code response
 * and a redirect URL, all built through builders.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * Alipay payment initiation payload.
 */
@Builder
public record PaymentInitiateAlipayPayload(
    String pageRedirectionData,
    PaymentInitiateAlipayPayload.AlipayJsapiResponse jsapi,
    PaymentInitiateAlipayPayload.AlipayQrCodeResponse qrCode,
    String redirectUrl
) {

    /**
     * Carries the two trade identifiers returned for a JSAPI payment.
     */
    @Builder
    public record AlipayJsapiResponse(
        String outTradeNo,
        String tradeNo
    ) {
    }

    /**
     * Pairs the trade identifier with the URL the QR code shows.
     */
    @Builder
    public record AlipayQrCodeResponse(
        String outTradeNo,
        String url
    ) {
    }
}
