// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class Metadata {
    private String name;
    private Map<String, String> annotations;
    private Set<String> finalizers;
    private Instant deletionTimestamp;
    private Instant creationTimestamp;
    private Long version;
}
