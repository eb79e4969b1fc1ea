// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public interface ExtensionClient {

    <E extends Extension> Optional<E> fetch(Class<E> type, String name);

    /**
     * Lists the stored extensions of the type; predicate and comparator may be null.
     */
    <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator);

    <E extends Extension> E create(E extension);

    <E extends Extension> E update(E extension);

    <E extends Extension> void delete(E extension);
}
