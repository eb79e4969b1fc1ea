/*
 * Classifies a web request into a payment scene from its User-Agent header, using a uap-parser
 * built once from a classpath regex file when the class initialises. A "miniprogram" marker is
 * checked before any OS test. Otherwise a listed mobile OS family, or a browser family containing
 * "Mobile", gives mobile web, and anything else falls back to PC web.
 */
package run.halo.app.ecommerce.payment;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.ecommerce.entity.PaymentScene;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * 支付场景检测器
 * <p>
 * 通过请求的 User-Agent 检测支付场景（支付渠道场景）
 */
public enum PaymentSceneDetector {
    /**
     * No constants: the enum only holds the static state and the detection method.
     */
    ;

    /**
     * 移动端操作系统列表
     */
    private static final Set<String> MOBILE_OS_FAMILIES =
        Set.of("Android", "iOS", "Windows Phone", "BlackBerry", "Symbian");

    private static final Parser PARSER;

    static {
        var resource = new ClassPathResource("config/uap/regexes.yaml",
            PaymentSceneDetector.class.getClassLoader());
        try {
            PARSER = new Parser(resource.getInputStream());
        } catch (IOException e) {
            // Wrapping the failure makes class initialisation fail, so detection cannot run
            // without the regex file.
            throw new RuntimeException("Failed to initialize UserAgent Parser", e);
        }
    }

    /**
     * 从请求中检测支付场景
     *
     * @param exchange 服务器 Web 交换对象
     * @return 支付场景
     */
    static PaymentScene detect(ServerWebExchange exchange) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        String userAgentStr = headers.getFirst(HttpHeaders.USER_AGENT);

        // Parse UserAgent to extract OS and Device info
        Client client = PARSER.parse(userAgentStr);

        // Check if it's mobile based on OS
        boolean isMobile = false;
        // The mini-program marker is only looked for when the parser reports both an OS and a
        // device; without them the scene is PC web.
        if (client.os != null && client.device != null) {
            if (StringUtils.containsIgnoreCase(userAgentStr, "miniprogram")) {
                // check mini-program first
                return PaymentScene.MINI_PROGRAM;
            }
            String osFamily = client.os.family;
            // An OS family of "iOS" is in the set and gives mobile web, while a browser family
            // such as "Chrome Mobile" also counts as mobile on an OS outside the set.
            isMobile =
                MOBILE_OS_FAMILIES.contains(osFamily)
                    || client.userAgent.family.contains("Mobile");
        }

        // detect mobile web
        return isMobile ? PaymentScene.MOBILE_WEB : PaymentScene.PC_WEB;
    }


}
