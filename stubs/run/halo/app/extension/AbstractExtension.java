// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

import lombok.Data;

@Data
public abstract class AbstractExtension implements Extension {
    private String apiVersion;
    private String kind;
    private Metadata metadata;
}
