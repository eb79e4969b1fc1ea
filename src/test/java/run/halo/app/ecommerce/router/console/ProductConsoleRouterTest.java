/*
 * Integration tests for the console product API. The first test creates a product with a category,
 * content, images, a spec definition and two variants, one of them tied to a shipping profile. It
 * then updates the product with one kept and one new variant, and checks that omitted fields are
 * cleared, the omitted variant is archived, maxPrice skips archived variants, and the kept variant
 * keeps its profile. The second test makes two products that share a keyword, and checks the
 * keyword, category, status, type and paging filters through the ids helper.
 */
package run.halo.app.ecommerce.router.console;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static run.halo.app.ShopFixtures.id;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;
import run.halo.app.ShopFixtures;

class ProductConsoleRouterTest extends IntegrationTest {

    private static final String PRODUCTS = CONSOLE + "/products";

    @Test
    void createsGetsUpdatesAndDeletesAProductWithItsVariants() {
        var categoryId = id(fixtures.post("/product-categories",
            Map.of("name", "Shirts", "slug", "pcrt-shirts")));
        // with a rate, should it be the shop's first and so default profile
        var profileId = id(fixtures.post("/shipping-profiles", Map.of("name", "Shirts",
            "shippingZones", List.of(Map.of("name", "All", "provinceCodes", List.of("11"),
                "shippingRates", List.of(Map.of("price", 5, "criteriaType", "PRICE")))))));
        // variant returns a mutable HashMap, so the profile id can be added to this one variant
        // only.
        var withProfile = variant(null, "M", "10");
        withProfile.put("shippingProfileId", profileId);
        var created = fixtures.post("/products", Map.of("handle", "pcrt-tee", "title", "Tee",
            "productType", "PHYSICAL", "status", "PUBLISHED", "categoryId", categoryId,
            "content", "<p>Cotton</p>", "images", List.of("/a.png", "/b.png"),
            "specDefinition", List.of(Map.of("id", "size", "name", "Size", "usedForSku", true,
                "values", List.of(Map.of("id", "m", "value", "M")))),
            "productVariants", List.of(withProfile, variant(null, "L", "12"))));
        // The created body carries the variants in the order sent: index 0 is M at 10, index 1 is
        // L at 12.
        var id = id(created);
        assertThat(created.get("createdAt")).isNotNull();
        assertThat(created.get("updatedAt")).isNotNull();
        var kept = variantIds(created).get(0);
        var left = variantIds(created).get(1);
        // maxPrice is the higher of the two variant prices, 10 and 12, so 12.0.
        admin().get().uri(PRODUCTS + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.categoryId").isEqualTo(categoryId)
            .jsonPath("$.content").isEqualTo("<p>Cotton</p>")
            .jsonPath("$.images").value(contains("/a.png", "/b.png"))
            .jsonPath("$.specDefinition[0].values[0].value").isEqualTo("M")
            .jsonPath("$.productVariants[1].specValues[0].value").isEqualTo("L")
            .jsonPath("$.maxPrice").isEqualTo(12.0);

        // saved without naming the profile, as the console sends it: the variant keeps it
        admin().put().uri(PRODUCTS + "/{id}", id).bodyValue(Map.of("handle", "pcrt-tee",
                "title", "Tee 2", "productType", "PHYSICAL", "status", "PUBLISHED",
                "productVariants", List.of(variant(kept, "M", "9"), variant(null, "XL", "11"))))
            .exchange().expectStatus().isOk();
        // The update sent no content or images, so both are now empty. L was left out, so it is
        // ARCHIVED rather than removed. The new XL variant lands at index 2. maxPrice is max(9,
        // 11) = 11.
        admin().get().uri(PRODUCTS + "/{id}", id).exchange()
            .expectBody()
            .jsonPath("$.title").isEqualTo("Tee 2")
            .jsonPath("$.createdAt").isNotEmpty()
            .jsonPath("$.updatedAt").isNotEmpty()
            .jsonPath("$.content").doesNotExist()
            .jsonPath("$.images").isEmpty()
            .jsonPath("$.productVariants[?(@.id == %d)].price".formatted(kept)).isEqualTo(9.0)
            .jsonPath("$.productVariants[?(@.id == %d)].status".formatted(left))
            .isEqualTo("ARCHIVED")
            .jsonPath("$.productVariants[2].specValues[0].value").isEqualTo("XL")
            .jsonPath("$.maxPrice").isEqualTo(11.0); // not the archived variant's 12
        // The profile still lists the kept variant, although the update body gave no
        // shippingProfileId.
        admin().get().uri(CONSOLE + "/shipping-profiles/{id}", profileId).exchange()
            .expectBody().jsonPath("$.productVariantIds").value(contains(kept.intValue()));

        admin().delete().uri(PRODUCTS + "/{id}", id).exchange().expectStatus().isNoContent();
        // After deletion the GET is checked for an empty body, not for a status.
        admin().get().uri(PRODUCTS + "/{id}", id).exchange().expectBody().isEmpty();
    }

    @Test
    void listsByKeywordCategoryStatusAndTypeInPages() {
        var parentId = id(fixtures.post("/product-categories",
            Map.of("name", "Parent", "slug", "pcrt-parent")));
        var childId = id(fixtures.post("/product-categories",
            Map.of("name", "Child", "slug", "pcrt-child", "parentId", parentId)));
        // This product matches the keyword through its title, while the external one below matches
        // through its description, in other case.
        var physical = id(fixtures.post("/products", Map.of("handle", "pcrt-physical",
            "title", "ProductConsoleRouterTest", "productType", "PHYSICAL",
            "status", "PUBLISHED", "categoryId", childId)));
        var external = id(fixtures.post("/products", Map.of("handle", "pcrt-external",
            "title", "External", "description", "of the productconsoleroutertest",
            "productType", "EXTERNAL", "status", "DRAFT", "externalLinkUrl", "https://a.b")));

        // With no filter the external product comes before the physical one, and containsExactly
        // holds that order.
        assertThat(ids("")).containsExactly(external, physical);
        // The physical product sits in the child category, yet filtering by the parent finds it.
        assertThat(ids("&categoryId=" + parentId)).containsExactly(physical);
        assertThat(ids("&statuses=DRAFT")).containsExactly(external);
        assertThat(ids("&types=PHYSICAL")).containsExactly(physical);
        // Pages count from 1 here. With the order [external, physical], page 2 of size 1 holds
        // physical.
        assertThat(ids("&size=1&page=2")).containsExactly(physical);
    }

    /** Ids of the products with this test's keyword (in upper case: case is ignored). */
    private List<Long> ids(String filters) {
        // Reads the body into Page, takes each content entry's id, and always adds the shared
        // keyword before the given filters.
        return admin().get().uri(PRODUCTS + "?keyword=PRODUCTCONSOLEROUTERTEST" + filters)
            .exchange().expectStatus().isOk()
            .expectBody(Page.class).returnResult().getResponseBody()
            .content().stream().map(ShopFixtures::id).toList();
    }

    /**
     * The created body is an untyped map, so its variant list needs an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static List<Long> variantIds(Map<String, Object> product) {
        return ((List<Map<String, Object>>) product.get("productVariants")).stream()
            .map(ShopFixtures::id).toList();
    }

    /**
     * Builds a variant with one Size spec value and a price given as a string. The id is put in
     * only when non-null, so a null id makes a new variant.
     */
    private static Map<String, Object> variant(Long id, String size, String price) {
        var variant = new HashMap<String, Object>(Map.of("price", price, "status", "PUBLISHED",
            "specValues", List.of(Map.of("specId", "size", "name", "Size", "value", size))));
        if (id != null) {
            variant.put("id", id);
        }
        return variant;
    }

    /**
     * Holds only the content list of a page response.
     */
    record Page(List<Map<String, Object>> content) {
    }
}
