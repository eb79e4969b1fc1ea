// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.plugin;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.infra.HaloProperties;

/**
 * The plugins root from the setting {@code halo.plugins-root}.
 */
@Component
@RequiredArgsConstructor
public class PluginsRootGetter {

    private final HaloProperties haloProperties;

    public Path get() {
        return Path.of(haloProperties.pluginsRoot());
    }
}
