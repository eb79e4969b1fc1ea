package run.halo.app.ecommerce.payment;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "支付响应类型")
public enum PaymentResponseType {

    /**
     * HTML 表单，需要渲染并自动提交
     */
    @Schema(description = "HTML 表单，需要渲染并自动提交")
    FORM,

    /**
     * 二维码 URL，需要生成二维码图片供用户扫码
     */
    @Schema(description = "二维码 URL，需要生成二维码图片供用户扫码")
    QRCODE_URL,

    /**
     * 跳转链接，需要重定向到该 URL
     */
    @Schema(description = "跳转链接，需要重定向到该 URL")
    REDIRECT_URL,

    /**
     * JSAPI 支付参数（JSON 格式），需要调用支付 JS SDK
     */
    @Schema(description = "JSAPI 支付参数（JSON 格式），需要调用支付 JS SDK")
    JSAPI,

    /**
     * APP 支付参数（JSON 格式），需要传给原生 APP
     */
    @Schema(description = "APP 支付参数（JSON 格式），需要传给原生 APP")
    APP,

    /**
     * 小程序支付参数（JSON 格式），需要调用小程序支付 API
     */
    @Schema(description = "小程序支付参数（JSON 格式），需要调用小程序支付 API")
    MINI_PROGRAM,

    /**
     * 支付已完成，无需额外操作
     */
    @Schema(description = "支付已完成，无需额外操作")
    DIRECT,

    /**
     * 线下支付或人工确认，无需前端处理
     */
    @Schema(description = "线下支付或人工确认，无需前端处理")
    MANUAL
}
