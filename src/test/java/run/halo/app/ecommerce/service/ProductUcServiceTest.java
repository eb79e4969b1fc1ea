/*
 * Checks ProductUcService.query against products created through the shop's HTTP fixtures. A
 * keyword search matches regardless of case and leaves out drafts. A category filter also finds
 * products in a child of the given category.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import run.halo.app.IntegrationTest;
import run.halo.app.ShopFixtures;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductUcService.ProductUcQuery;

class ProductUcServiceTest extends IntegrationTest {

    @Autowired
    private ProductUcService productUcService;

    @Test
    void findsPublishedProductsByTitleAndCategoryWithItsDescendants() {
        // Eight characters of a random UUID make the word unique, so only products made in this
        // run can match it.
        var word = "puc" + UUID.randomUUID().toString().substring(0, 8);
        var parentId = ShopFixtures.id(fixtures.post("/product-categories",
            Map.of("name", word + " parent", "slug", word + "-parent")));
        var childId = ShopFixtures.id(fixtures.post("/product-categories",
            Map.of("name", word + " child", "slug", word + "-child", "parentId", parentId)));
        var inChild = product(word + "-a", "PUBLISHED", childId);
        var uncategorised = product(word + "-b", "PUBLISHED", null);
        product(word + "-c", "DRAFT", childId);

        // The upper-case word still finds both published products. The DRAFT one with the same
        // word is left out, and the uncategorised one counts because no category is given.
        assertThat(query(word.toUpperCase(), null)).containsExactlyInAnyOrder(inChild,
            uncategorised);
        // Only inChild matches: its category is a child of parentId, and the uncategorised product
        // fails the category filter.
        assertThat(query(word, parentId)).containsExactly(inChild);
    }

    private Long product(String handle, String status, Long categoryId) {
        // Map.of rejects null values, so the body is copied into a HashMap and categoryId is put
        // in only when one is given.
        var body = new HashMap<String, Object>(Map.of("handle", handle, "title", "Title " + handle,
            "productType", "PHYSICAL", "status", status,
            "productVariants", List.of(Map.of("price", "5.00", "status", "PUBLISHED"))));
        if (categoryId != null) {
            body.put("categoryId", categoryId);
        }
        return ShopFixtures.id(fixtures.post("/products", body));
    }

    private List<Long> query(String keyword, Long categoryId) {
        // Takes the first page of up to ten results, blocks on the Mono and keeps only the ids in
        // the order the service returned them.
        return productUcService.query(new ProductUcQuery(keyword, categoryId),
                PageRequest.of(0, 10)).block()
            .map(ProductResponse::id).getContent();
    }
}
