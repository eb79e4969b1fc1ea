/*
 * Every 60 seconds, triggers cleanup of expired payment sessions through the payment session
 * service and logs how many were removed, or logs the failure.
 */
package run.halo.app.ecommerce.schedule;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import run.halo.app.ecommerce.service.PaymentSessionService;

/**
 * Scheduler for cleaning up expired payment sessions.
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PaymentSessionScheduler {

    private final PaymentSessionService paymentSessionService;

    /**
     * Clean up expired payment sessions every minute.
     * Runs every 60 seconds.
     */
    @Scheduled(fixedRate = 60000) // every 1 minute
    public void cleanExpiredSessions() {
        // Subscribing is what starts the cleanup, since the method returns void. The method
        // returns before cleanup finishes, so a slow run can overlap the next tick.
        paymentSessionService.cleanExpiredSessions()
            .subscribe(
                count -> {
                    // A zero count is not logged, which keeps idle minutes quiet.
                    if (count > 0) {
                        log.info("Cleaned {} expired payment sessions", count);
                    }
                },
                error -> log.error("Failed to clean expired payment sessions", error)
            );
    }

}
