// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

import java.util.HashSet;
import java.util.Set;

public enum ExtensionUtil {
    ;

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata() != null
            && extension.getMetadata().getDeletionTimestamp() != null;
    }

    public static boolean addFinalizers(Metadata metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() == null) {
            metadata.setFinalizers(new HashSet<>());
        }
        return metadata.getFinalizers().addAll(finalizers);
    }

    public static boolean removeFinalizers(Metadata metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() == null) {
            return false;
        }
        return metadata.getFinalizers().removeAll(finalizers);
    }
}
