/*
 * Adapts InstanceManager's pack operations into ApiResponse values for the API layer, so that
 * lookups, creation and deletion report errors as messages instead of exceptions. Each Instance is
 * flattened by toInstanceInfo into an InstanceInfo of plain strings, with a category that
 * separates server packs from local ones. The methods hold no state of their own; everything is
 * read from InstanceManager on each call.
 */
package me.solvirel.zernmc.launcher.api.instance;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import me.solvirel.zernmc.launcher.api.ApiResponse;
import me.solvirel.zernmc.launcher.minecraft.Instance;
import me.solvirel.zernmc.launcher.minecraft.InstanceManager;

public class InstanceService {

    /**
     * Only IOException is caught here, so any other exception from InstanceManager or from the
     * mapping reaches the caller.
     */
    public ApiResponse<List<InstanceInfo>> getAllInstances() {
        try {
            List<Instance> instances = InstanceManager.getAllInstances();
            List<InstanceInfo> infoList = instances.stream()
                    .map(this::toInstanceInfo)
                    .collect(Collectors.toList());
            return ApiResponse.success(infoList);
        } catch (IOException e) {
            return ApiResponse.error("Error getting instances list: " + e.getMessage());
        }
    }

    public ApiResponse<InstanceInfo> getInstance(String name) {
        try {
            Instance instance = InstanceManager.getInstance(name);
            if (instance == null) {
                return ApiResponse.error("Pack not found: " + name);
            }
            return ApiResponse.success(toInstanceInfo(instance));
        } catch (Exception e) {
            return ApiResponse.error("Error getting pack: " + e.getMessage());
        }
    }

    /**
     * A false result from createInstanceFolder is reported with the already-exists message. The
     * pack is then looked up again by name so the response describes what InstanceManager actually
     * created.
     */
    public ApiResponse<InstanceInfo> createInstance(String name) {
        try {
            boolean created = InstanceManager.createInstanceFolder(name);
            if (!created) {
                return ApiResponse.error("A pack with this name already exists: " + name);
            }

            Instance instance = InstanceManager.getInstance(name);
            return ApiResponse.success(toInstanceInfo(instance));
        } catch (IOException e) {
            return ApiResponse.error("Error creating pack: " + e.getMessage());
        }
    }

    /**
     * A false result and a thrown exception both produce errors, with different message prefixes.
     */
    public ApiResponse<Boolean> deleteInstance(String name) {
        try {
            boolean deleted = InstanceManager.deleteInstance(name);
            if (!deleted) {
                return ApiResponse.error("Failed to delete pack: " + name);
            }
            return ApiResponse.success(true);
        } catch (Exception e) {
            return ApiResponse.error("Error deleting pack: " + e.getMessage());
        }
    }

    /**
     * An unknown name is not an error here: a null lookup gives success(false), and only an
     * exception yields an error response.
     */
    public ApiResponse<Boolean> isInstanceExists(String name) {
        try {
            Instance instance = InstanceManager.getInstance(name);
            return ApiResponse.success(instance != null);
        } catch (Exception e) {
            return ApiResponse.error("Error checking pack: " + e.getMessage());
        }
    }

    /**
     * Server packs get category "zernmc" and all others get "local". The path becomes a string,
     * and the server-pack fields are copied whatever the pack kind.
     */
    private InstanceInfo toInstanceInfo(Instance instance) {
        String category = instance.isServerPack() ? "zernmc" : "local";

        return new InstanceInfo(
            instance.getName(),
            instance.getPath().toString(),
            instance.getMinecraftVersion(),
            instance.getLoaderType(),
            category,
            instance.isServerPack(),
            instance.getServerVersion(),
            instance.getLoaderVersion(),
            instance.getServerPackName()
        );
    }

    /**
     * A plain value object that lists one pack for the API. Its version field holds the Minecraft
     * version.
     */
    public static class InstanceInfo {
        private String name;
        private String path;
        private String version;
        private String loaderType;
        private String category;
        private boolean isServerPack;
        private int serverVersion;
        private String loaderVersion;
        private String serverPackName;

        public InstanceInfo(String name, String path, String version, String loaderType, String category,
                           boolean isServerPack, int serverVersion, String loaderVersion, String serverPackName) {
            this.name = name;
            this.path = path;
            this.version = version;
            this.loaderType = loaderType;
            this.category = category;
            this.isServerPack = isServerPack;
            this.serverVersion = serverVersion;
            this.loaderVersion = loaderVersion;
            this.serverPackName = serverPackName;
        }

        public String getName() { return name; }
        public String getPath() { return path; }
        public String getVersion() { return version; }
        public String getLoaderType() { return loaderType; }
        public String getCategory() { return category; }
        public boolean isServerPack() { return isServerPack; }
        public int getServerVersion() { return serverVersion; }
        public String getLoaderVersion() { return loaderVersion; }
        public String getServerPackName() { return serverPackName; }
    }
}
