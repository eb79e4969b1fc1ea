/*
 * Serves a three-level province, city and area code tree that is loaded once from the classpath
 * JSON resource config/pca/pca-code.json when the bean is initialized. Initialization flattens the
 * tree into three code-keyed maps and links each city and area to its parent entry. The listing
 * methods read children from those maps, and resolveUserAddress uses the parent links to check
 * that an address's codes nest correctly before copying the matching names onto it. The maps are
 * filled only in afterPropertiesSet, so the other methods depend on that having run first.
 */
package run.halo.app.ecommerce.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.AddressEntryResponse;
import run.halo.app.ecommerce.service.AddressService;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Implementation of {@link AddressService} that loads address data from a JSON resource file.
 */
@Service
@Slf4j
class AddressServiceImpl implements AddressService, InitializingBean {

    /**
     * Top-level entries keyed by code, in file order; these entries get no parent set.
     */
    private Map<String, AddressEntry> provinceMap;

    private Map<String, AddressEntry> cityMap;

    private Map<String, AddressEntry> areaMap;

    @Override
    public Flux<AddressEntryResponse> listProvinces() {
        return Flux.fromIterable(provinceMap.values())
            .map(AddressEntryResponse::from);
    }

    @Override
    public Flux<AddressEntryResponse> listCities(String provinceCode) {
        // An unknown province code yields an empty Flux rather than an error; otherwise the
        // province's children, which are its cities, are emitted in stored order.
        return Mono.justOrEmpty(provinceMap.get(provinceCode))
            .map(AddressEntry::getChildren)
            .flatMapMany(Flux::fromIterable)
            .map(AddressEntryResponse::from);
    }

    @Override
    public Flux<AddressEntryResponse> listAreas(String cityCode) {
        return Mono.justOrEmpty(cityMap.get(cityCode))
            .map(AddressEntry::getChildren)
            .flatMapMany(Flux::fromIterable)
            .map(AddressEntryResponse::from);
    }

    @Override
    public Mono<Boolean> isValidAddress(String provinceCode, String cityCode, String areaCode) {
        return Mono.just(false);
    }

    @Override
    public Mono<Void> resolveUserAddress(UserAddress userAddress) {
        // The lookups and setters below run when this method is called, not when the returned Mono
        // is subscribed; the Mono only carries the outcome.
        var provinceCode = userAddress.getProvinceCode();
        var cityCode = userAddress.getCityCode();
        var areaCode = userAddress.getDistrictCode();
        // validate province code
        var province = provinceMap.get(provinceCode);
        if (province == null) {
            return Mono.error(new ServerWebInputException("Invalid province code"));
        }
        // The province name is written before the city is checked, so an address rejected by a
        // later step may already hold some resolved names.
        userAddress.setProvince(province.getName());

        // validate city code
        var city = cityMap.get(cityCode);
        if (city == null) {
            return Mono.error(new ServerWebInputException("Invalid city code"));
        }
        // A city that exists but sits under another province is rejected; for example, a valid
        // city code paired with a different province code fails here.
        if (city.getParent() == null || !city.getParent().getCode().equals(provinceCode)) {
            return Mono.error(new ServerWebInputException("City does not belong to province"));
        }
        userAddress.setCity(city.getName());

        // validate area code
        var area = areaMap.get(areaCode);
        if (area == null) {
            return Mono.error(new ServerWebInputException("Invalid area code"));
        }
        if (area.getParent() == null || !area.getParent().getCode().equals(cityCode)) {
            return Mono.error(new ServerWebInputException("Area does not belong to city"));
        }
        userAddress.setDistrict(area.getName());
        return Mono.empty();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        var resource = new ClassPathResource("config/pca/pca-code.json");
        try (var is = resource.getInputStream()) {
            // load entire address data
            List<AddressEntry> entries = JsonUtils.mapper().readValue(is,
                new TypeReference<>() {
                });
            log.info("Loaded {} address entries.", entries.size());

            // load provinces
            provinceMap = entries.stream()
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(),
                    (u, v) -> u, LinkedHashMap::new));
            log.info("Loaded {} provinces.", provinceMap.size());

            // load cities, and associate with parent
            cityMap = provinceMap.values()
                .stream()
                .flatMap(province ->
                    province.getChildren().stream()
                        .peek(e -> e.setParent(province))
                )
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(),
                    (u, v) -> u, LinkedHashMap::new));
            log.info("Loaded {} cities.", cityMap.size());

            // Same flattening one level down: peek sets each area's parent as the stream is
            // collected, and the parent checks in resolveUserAddress depend on those links.
            areaMap = cityMap.values()
                .stream()
                .flatMap(city ->
                    city.getChildren().stream()
                        .peek(e -> e.setParent(city))
                )
                .collect(Collectors.toMap(AddressEntry::getCode, Function.identity(),
                    (u, v) -> u, LinkedHashMap::new));
            log.info("Loaded {} areas.", areaMap.size());
        }
    }

}
