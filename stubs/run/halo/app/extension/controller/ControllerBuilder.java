// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension.controller;

import run.halo.app.extension.Extension;
import run.halo.app.extension.controller.Reconciler.Request;

public class ControllerBuilder {

    private final Reconciler<Request> reconciler;

    private Class<? extends Extension> extensionType;

    public ControllerBuilder(Reconciler<Request> reconciler) {
        this.reconciler = reconciler;
    }

    public ControllerBuilder extension(Extension extension) {
        this.extensionType = extension.getClass();
        return this;
    }

    public Controller build() {
        return new Controller(reconciler, extensionType);
    }
}
