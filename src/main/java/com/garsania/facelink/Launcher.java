package com.garsania.facelink;

/**
 * Plain launcher class that delegates to {@link App}.
 */
public class Launcher {
    /**
     * Entry point that is not itself an Application subclass; it only forwards the arguments to
     * App.
     */
    public static void main(String[] args) {
        App.main(args);
    }
}
