// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

public interface Extension {

    Metadata getMetadata();

    void setMetadata(Metadata metadata);
}
