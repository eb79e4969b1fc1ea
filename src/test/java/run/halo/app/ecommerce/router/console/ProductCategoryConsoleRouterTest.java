/*
 * Integration tests for the console product-category API. Categories are made through the
 * fixtures, with the slug doubling as the name and an optional parent. The first test updates,
 * reads, lists flat and as a tree, and deletes them. The second tries a duplicate slug, a parent
 * id that does not exist, a category as its own parent or as its child's child, and deleting a
 * parent that still has a child. It then checks that none of those requests changed anything.
 */
package run.halo.app.ecommerce.router.console;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static run.halo.app.ShopFixtures.id;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;

class ProductCategoryConsoleRouterTest extends IntegrationTest {

    private static final String CATEGORIES = CONSOLE + "/product-categories";

    @Test
    void createsUpdatesGetsListsAsTreeAndDeletesCategories() {
        var rootId = create("pcct-root", null);
        var childId = create("pcct-child", rootId);
        // keeping its own slug is no duplicate
        admin().put().uri(CATEGORIES + "/{id}", childId)
            .bodyValue(Map.of("name", "Leaf", "slug", "pcct-child", "parentId", rootId))
            .exchange().expectStatus().isOk();
        admin().get().uri(CATEGORIES + "/{id}", childId).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.name").isEqualTo("Leaf");
        admin().get().uri(CATEGORIES).exchange()
            .expectBody().jsonPath("$[*].id")
            .value(hasItems(rootId.intValue(), childId.intValue()));
        // With tree=true the child appears among its root's children and not as a top-level entry.
        // For root id 5 the filter reads $[?(@.id == 5)].children[*].name and must give ["Leaf"].
        admin().get().uri(CATEGORIES + "?tree=true").exchange()
            .expectBody()
            .jsonPath("$[?(@.id == %d)].children[*].name".formatted(rootId))
            .value(contains("Leaf"))
            .jsonPath("$[?(@.id == %d)]".formatted(childId)).isEmpty();

        admin().delete().uri(CATEGORIES + "/{id}", childId).exchange()
            .expectStatus().isNoContent();
        // Unlike a deleted payment method, a deleted category answers 404.
        admin().get().uri(CATEGORIES + "/{id}", childId).exchange().expectStatus().isNotFound();
    }

    @Test
    void refusesDuplicateSlugMissingParentCyclesAndDeletingAParentAndChangesNothing() {
        var rootId = create("pcct-r", null);
        var childId = create("pcct-c", rootId);
        admin().post().uri(CATEGORIES).bodyValue(Map.of("name", "Dup", "slug", "pcct-r"))
            .exchange().expectStatus().isBadRequest();
        admin().post().uri(CATEGORIES)
            .bodyValue(Map.of("name", "Orphan", "slug", "pcct-orphan", "parentId", 999_999))
            .exchange().expectStatus().isBadRequest();
        // Both a parent of rootId itself and a parent of its own child would close a cycle, and
        // each is refused with 400.
        for (var parentId : new Long[] {rootId, childId}) {
            admin().put().uri(CATEGORIES + "/{id}", rootId)
                .bodyValue(Map.of("name", "Cycle", "slug", "pcct-r", "parentId", parentId))
                .exchange().expectStatus().isBadRequest();
        }
        // rootId still has childId under it, so its deletion is refused.
        admin().delete().uri(CATEGORIES + "/{id}", rootId).exchange()
            .expectStatus().isBadRequest();

        // The name "pcct-r" and the absent parentId show that none of the refused updates was
        // stored.
        admin().get().uri(CATEGORIES + "/{id}", rootId).exchange()
            .expectBody()
            .jsonPath("$.name").isEqualTo("pcct-r")
            .jsonPath("$.parentId").doesNotExist();
        // Exactly one category with the slug pcct-r shows the "Dup" create was not stored, and no
        // orphan exists either.
        admin().get().uri(CATEGORIES).exchange()
            .expectBody()
            .jsonPath("$[?(@.slug == 'pcct-r')]").value(hasSize(1))
            .jsonPath("$[?(@.slug == 'pcct-orphan')]").isEmpty();
    }

    /**
     * Creates a category through the fixtures and returns its id. A HashMap is used because Map.of
     * refuses null values, and a root category passes null for parentId.
     */
    private Long create(String slug, Long parentId) {
        var body = new HashMap<String, Object>(Map.of("name", slug, "slug", slug));
        body.put("parentId", parentId);
        return id(fixtures.post("/product-categories", body));
    }
}
