package run.halo.app.ecommerce.fulfillment;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.FulfillmentRequest;

/**
 * 发货提供方服务接口
 */
public interface FulfillmentProviderService {

    /**
     * 发货类型
     *
     * @return 发货类型
     */
    FulfillmentType getType();

    /**
     * 发货提供方
     *
     * @return 发货提供方
     */
    FulfillmentProvider getProvider();

    /**
     * 返回该发货提供方的显示名称
     * @return 显示名称
     */
    String getDisplayName();

    /**
     * 返回该发货提供方的简要描述
     * @return 描述
     */
    String getDescription();

    /**
     * 返回用于配置该发货提供方的表单模式
     * 该模式由字段定义列表组成
     *
     * @return 表单模式定义
     */
    List<Map<String, Object>> getConfigFormSchema();

    /**
     * 处理发货逻辑
     *
     * @param context 发货上下文
     * @return Void
     */
    Mono<Void> process(FulfillmentContext context);

    /**
     * 发货上下文
     *
     * @param fulfillment      发货实体，根据发货请求填充的基本信息
     * @param fulfillmentItems 发货明细，由提供方填充
     * @param fulfillmentLabels 发货标签，由提供方填充
     * @param request          发货请求参数
     * @param orderItemMap     订单项映射，键为订单项ID，值为订单项实体
     */
    @Builder
    record FulfillmentContext(
        Fulfillment fulfillment,

        List<FulfillmentItem> fulfillmentItems,

        List<FulfillmentLabel> fulfillmentLabels,

        FulfillmentRequest request,

        Map<Long, OrderItem> orderItemMap
    ) {
    }
}
