package me.solvirel.zernmc.stubs.game;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for the forge and neoforge installers: packed, with the profile and the loader jar
 * GameServers embeds under install/, into the installer jar served on the loader's maven.
 * {@code java -jar installer.jar --installClient <dir>} copies every install/ entry into dir
 * (versions/<id>/<id>.json and libraries/<maven path>), then exits 0.
 */
public class Installer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !"--installClient".equals(args[0])) {
            System.err.println("Usage: java -jar installer.jar --installClient <dir>");
            System.exit(2);
        }
        Path dir = Path.of(args[1]);
        File self = new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jar = new JarFile(self)) {
            // This only unpacks embedded files, whereas the real installer downloads libraries and
            // runs its install processors.
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith("install/")) continue;
                Path target = dir.resolve(entry.getName().substring("install/".length()));
                Files.createDirectories(target.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("Installed " + target);
            }
        }
        System.out.println("Client installed into " + dir.toAbsolutePath());
    }
}
