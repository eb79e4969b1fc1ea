// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Controller;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Keeps extensions in memory as JSON, so callers only ever hold copies. Each write bumps
 * metadata.version; an update whose version differs from the stored one is refused.
 * Creating, changing (spec or metadata, not status alone) and deleting an extension queues a
 * reconcile on the controllers watching its type.
 */
@Component
public class InMemoryExtensionClient implements ExtensionClient {

    private final Map<Class<?>, TreeMap<String, String>> store = new HashMap<>();

    private final List<Controller> controllers = new CopyOnWriteArrayList<>();

    public void watch(Controller controller) {
        controllers.add(controller);
    }

    @Override
    public synchronized <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(storeOf(type).get(name))
            .map(json -> JsonUtils.jsonToObject(json, type));
    }

    @Override
    public synchronized <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        var stream = storeOf(type).values().stream()
            .map(json -> JsonUtils.jsonToObject(json, type))
            .filter(predicate == null ? e -> true : predicate);
        if (comparator != null) {
            stream = stream.sorted(comparator);
        }
        return stream.toList();
    }

    @Override
    public <E extends Extension> E create(E extension) {
        E created;
        synchronized (this) {
            var metadata = extension.getMetadata();
            if (metadata == null || metadata.getName() == null) {
                throw new IllegalArgumentException("metadata.name is required");
            }
            var extensions = storeOf(extension.getClass());
            if (extensions.containsKey(metadata.getName())) {
                throw new DuplicateKeyException(
                    "Extension " + metadata.getName() + " already exists");
            }
            var copy = copyOf(extension);
            copy.getMetadata().setCreationTimestamp(Instant.now());
            copy.getMetadata().setVersion(1L);
            var json = JsonUtils.objectToJson(copy);
            extensions.put(metadata.getName(), json);
            created = readAs(json, extension);
        }
        notifyControllers(created);
        return created;
    }

    @Override
    public <E extends Extension> E update(E extension) {
        E updated;
        boolean changed;
        synchronized (this) {
            var name = extension.getMetadata().getName();
            var extensions = storeOf(extension.getClass());
            var stored = extensions.get(name);
            if (stored == null) {
                throw new NotFoundException("Extension " + name + " was not found");
            }
            var storedVersion = readAs(stored, extension).getMetadata().getVersion();
            if (!Objects.equals(storedVersion, extension.getMetadata().getVersion())) {
                throw new OptimisticLockingFailureException("Extension " + name
                    + " was changed by someone else (version " + storedVersion + ")");
            }
            var copy = copyOf(extension);
            copy.getMetadata().setVersion(storedVersion + 1);
            var json = JsonUtils.objectToJson(copy);
            changed = !specAndMetadataOf(stored).equals(specAndMetadataOf(json))
                || ExtensionUtil.isDeleted(copy);
            if (ExtensionUtil.isDeleted(copy) && (copy.getMetadata().getFinalizers() == null
                || copy.getMetadata().getFinalizers().isEmpty())) {
                extensions.remove(name);
            } else {
                extensions.put(name, json);
            }
            updated = readAs(json, extension);
        }
        if (changed) {
            notifyControllers(updated);
        }
        return updated;
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        E deleted;
        synchronized (this) {
            var name = extension.getMetadata().getName();
            var extensions = storeOf(extension.getClass());
            var stored = extensions.get(name);
            if (stored == null) {
                return;
            }
            deleted = readAs(stored, extension);
            var metadata = deleted.getMetadata();
            // Without finalizers the entry is removed at once here. Halo's client instead sets the
            // deletion timestamp and leaves removal to its garbage collector.
            if (metadata.getFinalizers() == null || metadata.getFinalizers().isEmpty()) {
                extensions.remove(name);
            } else if (metadata.getDeletionTimestamp() == null) {
                metadata.setDeletionTimestamp(Instant.now());
                metadata.setVersion(metadata.getVersion() + 1);
                extensions.put(name, JsonUtils.objectToJson(deleted));
            }
        }
        notifyControllers(deleted);
    }

    private TreeMap<String, String> storeOf(Class<?> type) {
        return store.computeIfAbsent(type, t -> new TreeMap<>());
    }

    private void notifyControllers(Extension extension) {
        controllers.stream()
            .filter(controller -> controller.getExtensionType().equals(extension.getClass()))
            .forEach(controller -> controller.enqueue(extension.getMetadata().getName(),
                Duration.ZERO));
    }

    private static <E extends Extension> E copyOf(E extension) {
        return readAs(JsonUtils.objectToJson(extension), extension);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Extension> E readAs(String json, E sample) {
        return (E) JsonUtils.jsonToObject(json, sample.getClass());
    }

    private static JsonNode specAndMetadataOf(String json) {
        try {
            var node = (ObjectNode) JsonUtils.mapper().readTree(json);
            node.remove("status");
            if (node.get("metadata") instanceof ObjectNode metadata) {
                metadata.remove("version");
            }
            return node;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
