package com.garsania.facelink.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The workspaces are the SQLite files themselves: the default one is ~/.facelink/facelink.db and
 * each named one is ~/.facelink/workspaces/NAME.db, so the file name carries the name as typed.
 * user.home is read on every call, so -Duser.home points the whole program elsewhere.
 */
public final class Workspaces {

    /** One entry of the workspace combo. */
    public record Workspace(String label, Path dbFile) {}

    private static final String DEFAULT_LABEL = "Default Workspace";
    private static final String SUFFIX = ".db";

    private Workspaces() {}

    private static Path home() {
        // user.home is read on each call, not cached, so a test that sets it before its first call
        // gets its own folder.
        return Path.of(System.getProperty("user.home"), ".facelink");
    }

    private static Path namedFolder() {
        return home().resolve("workspaces");
    }

    public static Path defaultDbFile() {
        return home().resolve("facelink" + SUFFIX);
    }

    /** The default workspace first, then every named workspace file on disk, sorted by label. */
    public static List<Workspace> list() {
        List<Workspace> named = new ArrayList<>();
        if (Files.isDirectory(namedFolder())) {
            try (Stream<Path> files = Files.list(namedFolder())) {
                // Only regular files ending in .db count; other entries in the folder are ignored.
                files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(SUFFIX))
                        .forEach(f -> named.add(new Workspace(labelFor(f), f)));
            } catch (IOException e) {
                // If listing fails, the method still returns the default workspace and any entries
                // gathered before the error.
                System.err.println("Could not list workspaces: " + e.getMessage());
            }
        }
        // Case-insensitive, so "ann" and "Bob" sort as a person would expect.
        named.sort(Comparator.comparing(Workspace::label, String.CASE_INSENSITIVE_ORDER));
        List<Workspace> out = new ArrayList<>();
        out.add(new Workspace(DEFAULT_LABEL, defaultDbFile()));
        out.addAll(named);
        return out;
    }

    public static String labelFor(Path dbFile) {
        // The default file is checked first, so it shows its label rather than "facelink".
        if (dbFile.equals(defaultDbFile())) return DEFAULT_LABEL;
        String file = dbFile.getFileName().toString();
        return file.endsWith(SUFFIX) ? file.substring(0, file.length() - SUFFIX.length()) : file;
    }

    /**
     * The file for a typed workspace name: null when cancelled, blank, or not usable as a plain
     * file name; an existing workspace's file when the name is already taken.
     */
    public static Path fileForNewName(String name) {
        if (name == null || name.isBlank()) return null;
        String n = name.trim();
        // A leading dot, path separators and characters Windows forbids in file names are refused.
        // This keeps the file a plain, visible one directly inside the workspaces folder.
        if (n.startsWith(".") || n.matches(".*[/\\\\:*?\"<>|].*")) return null;
        for (Workspace w : list()) {
            // Names match case-insensitively, so "ann" reopens "Ann.db", and typing "Default
            // Workspace" returns the default file.
            if (w.label().equalsIgnoreCase(n)) return w.dbFile();
        }
        return namedFolder().resolve(n + SUFFIX);
    }
}
