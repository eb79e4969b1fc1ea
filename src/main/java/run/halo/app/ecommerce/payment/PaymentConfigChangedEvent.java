/*
 * Spring application event that signals that a payment method's configuration has changed and
 * carries the changed method to its listeners.
 */
package run.halo.app.ecommerce.payment;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * 支付配置变更事件。
 */
@Getter
public class PaymentConfigChangedEvent extends ApplicationEvent {

    /**
     * The changed payment method; Lombok exposes it through a getter.
     */
    private final PaymentMethod paymentMethod;

    /**
     * 构造函数。
     *
     * @param source 事件源
     * @param paymentMethod 变更的支付方式
     */
    public PaymentConfigChangedEvent(Object source, PaymentMethod paymentMethod) {
        // ApplicationEvent records the publisher as the source and sets the event timestamp.
        super(source);
        this.paymentMethod = paymentMethod;
    }

}
