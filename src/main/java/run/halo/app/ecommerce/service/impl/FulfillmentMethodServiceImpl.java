/*
 * Exposes create, update, delete and lookup of fulfillment methods as reactive operations over a
 * repository, turning stored entities into response objects. Create and update run the same
 * request check before any repository call, so a bad request throws from the method call itself
 * rather than as an error inside the returned Mono. Both trim the name and turn a
 * DuplicateKeyException from save into a ServerWebInputException that quotes the trimmed name.
 * Update and delete report a missing id as a 404 error, while getById just completes empty.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.FulfillmentMethod;
import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.model.FulfillmentMethodResponse;
import run.halo.app.ecommerce.repository.FulfillmentMethodRepository;
import run.halo.app.ecommerce.service.FulfillmentMethodService;

@Service
@RequiredArgsConstructor
class FulfillmentMethodServiceImpl implements FulfillmentMethodService {

    private final FulfillmentMethodRepository fulfillmentMethodRepository;

    @Override
    public Mono<FulfillmentMethodResponse> create(FulfillmentMethodRequest request) {
        // Runs before the entity is built, so getName() is known to hold text and the trim on the
        // next line cannot hit a null.
        validateRequest(request);
        String sanitizedName = request.getName().trim();
        FulfillmentMethod method = FulfillmentMethod.builder()
            .name(sanitizedName)
            .type(request.getType())
            .instructions(request.getInstructions())
            .config(request.getConfig())
            .isActive(request.getActive())
            .isAutomated(request.getAutomated())
            .build();

        // The duplicate-name mapping sits after save, so only a conflict raised while saving is
        // rewritten; any other failure passes through unchanged.
        return fulfillmentMethodRepository.save(method)
            .onErrorMap(DuplicateKeyException.class, e -> new ServerWebInputException(
                "Fulfillment method name already exists: " + sanitizedName))
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Mono<FulfillmentMethodResponse> update(Long id, FulfillmentMethodRequest request) {
        validateRequest(request);
        String sanitizedName = request.getName().trim();

        return fulfillmentMethodRepository.findById(id)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                "Fulfillment method not found: " + id)))
            .map(existing -> {
                // Every field is overwritten from the request, so a null instructions, config,
                // active or automated value replaces the stored value instead of keeping it.
                existing.setName(sanitizedName);
                existing.setType(request.getType());
                existing.setInstructions(request.getInstructions());
                existing.setConfig(request.getConfig());
                existing.setIsActive(request.getActive());
                existing.setIsAutomated(request.getAutomated());
                return existing;
            })
            .flatMap(fulfillmentMethodRepository::save)
            .onErrorMap(DuplicateKeyException.class, e -> new ServerWebInputException(
                "Fulfillment method name already exists: " + sanitizedName))
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Existence is checked first, so a missing id fails with 404 and never reaches deleteById.
        return fulfillmentMethodRepository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "Fulfillment method not found: " + id));
                }
                return fulfillmentMethodRepository.deleteById(id);
            });
    }

    @Override
    public Mono<FulfillmentMethodResponse> getById(Long id) {
        // Has no switchIfEmpty, so an unknown id gives an empty Mono and the caller decides how to
        // report it.
        return fulfillmentMethodRepository.findById(id)
            .map(FulfillmentMethodResponse::toResponse);
    }

    @Override
    public Flux<FulfillmentMethodResponse> listAll() {
        // Has no filter, so inactive methods are listed too.
        return fulfillmentMethodRepository.findAll()
            .map(FulfillmentMethodResponse::toResponse);
    }

    /**
     * Checks run in order, so a null request stops before getName is called; a name of only spaces
     * fails hasText and gives "Name is required" with status 400.
     */
    private void validateRequest(FulfillmentMethodRequest request) {
        if (request == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Request body is required");
        }
        if (!StringUtils.hasText(request.getName())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Name is required");
        }
        // Only name and type are required; the active and automated flags may be null and pass
        // through as they are.
        if (request.getType() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Type is required");
        }
    }
}
