package me.solvirel.zernmc.launcher.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import me.solvirel.zernmc.launcher.utils.Config;
import me.solvirel.zernmc.launcher.utils.LauncherLogger;

/** Finds, creates and deletes instance folders under Config.getInstancesDir(). */
public class InstanceManager {

    private static Path dir() {
        return Config.getInstancesDir();
    }

    public static List<Instance> getAllInstances() throws IOException {
        List<Instance> list = new ArrayList<>();
        if (!Files.isDirectory(dir())) return list;
        try (Stream<Path> s = Files.list(dir())) {
            for (Path p : s.filter(Files::isDirectory).sorted().toList()) list.add(new Instance(p));
        }
        return list;
    }

    /** Null when the name is empty, leaves the instances folder or names no folder. */
    public static Instance getInstance(String name) {
        if (name == null || name.isBlank()) return null;
        Path p = dir().resolve(name).normalize();
        if (!dir().equals(p.getParent()) || !Files.isDirectory(p)) return null;
        try {
            return new Instance(p);
        } catch (Exception e) {
            LauncherLogger.warn("Failed to read instance " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** False when an instance of that name already exists. */
    public static boolean createInstanceFolder(String name) throws IOException {
        if (name == null || name.isBlank()) throw new IOException("Empty pack name");
        Path p = dir().resolve(name).normalize();
        if (!dir().equals(p.getParent())) throw new IOException("Invalid pack name: " + name);
        if (Files.exists(p)) return false;
        Files.createDirectories(p);
        return true;
    }

    public static boolean deleteInstance(String name) {
        Instance instance = getInstance(name);
        if (instance == null) return false;
        try (Stream<Path> s = Files.walk(instance.getPath())) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            return true;
        } catch (IOException e) {
            LauncherLogger.error("Failed to delete instance " + name, e);
            return false;
        }
    }
}
