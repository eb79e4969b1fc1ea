// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        var index = apiVersion.indexOf('/');
        if (index < 0) {
            return new GroupVersion("", apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, index), apiVersion.substring(index + 1));
    }
}
