/*
 * Groups three WeChat Pay responses, a JSAPI prepay id, an H5 URL and a native code URL, in one
 * record.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * With the Lombok builder, any response left unset stays null.
 */
@Builder
public record PaymentInitiateWechatPayPayload(WechatPayJsapiResponse jsapi,
                                              WechatPayH5Response h5,
                                              WechatPayNativeResponse nativePay) {

    @Builder
    public record WechatPayJsapiResponse(String prepayId) {
    }

    @Builder
    public record WechatPayH5Response(String h5Url) {
    }

    @Builder
    public record WechatPayNativeResponse(String codeUrl) {
    }
}
