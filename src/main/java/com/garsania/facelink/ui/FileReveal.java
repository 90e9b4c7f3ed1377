package com.garsania.facelink.ui;

import java.io.File;
import java.io.IOException;

/**
 * Shows a file in the desktop's own file manager: Explorer with the file selected on Windows,
 * Finder on macOS, and elsewhere whatever xdg-open opens for the file's folder.
 */
final class FileReveal {

    private FileReveal() {}

    /** False when no file exists at the path or no file manager could be started. */
    static boolean reveal(String path) {
        if (path == null) return false;
        File file = new File(path).getAbsoluteFile();
        if (!file.exists()) return false;
        String os = System.getProperty("os.name", "").toLowerCase();
        ProcessBuilder pb;
        if (os.contains("win")) {
            // "/select," and the path must form one argument; that is the form Explorer takes to
            // select a file.
            pb = new ProcessBuilder("explorer", "/select," + file.getPath());
        } else if (os.contains("mac")) {
            pb = new ProcessBuilder("open", "-R", file.getPath());
        } else {
            // xdg-open opens the containing folder; the file itself is not selected.
            pb = new ProcessBuilder("xdg-open", file.getParent());
        }
        // Output is discarded so the child never blocks on a pipe nobody reads.
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            // Started without waiting: the file manager outlives this call.
            pb.start();
            return true;
        } catch (IOException e) {
            System.err.println("Could not reveal " + path + ": " + e.getMessage());
            return false;
        }
    }
}
