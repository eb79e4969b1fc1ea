// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension.controller;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import run.halo.app.extension.InMemoryExtensionClient;
import run.halo.app.extension.controller.Reconciler.Request;

/**
 * Sets up a controller for each reconciler bean and lets it watch the extension client.
 */
@Component
@RequiredArgsConstructor
class ControllerRunner implements SmartLifecycle {

    private final ObjectProvider<Reconciler<Request>> reconcilers;

    private final InMemoryExtensionClient client;

    private final List<Controller> controllers = new ArrayList<>();

    private volatile boolean running;

    @Override
    public void start() {
        reconcilers.orderedStream().forEach(reconciler -> {
            var controller = reconciler.setupWith(new ControllerBuilder(reconciler));
            controllers.add(controller);
            client.watch(controller);
        });
        running = true;
    }

    @Override
    public void stop() {
        controllers.forEach(Controller::dispose);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
