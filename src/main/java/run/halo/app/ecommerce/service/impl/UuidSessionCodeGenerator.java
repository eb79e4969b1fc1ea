/*
 * Generates session codes as UUID strings with the hyphens stripped, so a standard 36-character
 * UUID becomes 32 hex characters.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.UUID;

import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

class UuidSessionCodeGenerator implements SessionCodeGenerator {

    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    private Scheduler scheduler = Schedulers.boundedElastic();

    @Override
    public Mono<String> generateCode() {
        // Generation is subscribed on the bounded elastic scheduler, which keeps it off the
        // caller's thread.
        return Mono.fromCallable(idGenerator::generateId)
            .subscribeOn(scheduler)
            .map(UUID::toString)
            .map(uuid -> uuid.replace("-", ""));
    }
}
