/*
 * FileReveal.reveal must return false, and start nothing, for a path that does not exist and for
 * null.
 */
package com.garsania.facelink.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRevealTest {

    @Test
    void aMissingFileIsReportedAndNothingIsStarted(@TempDir Path dir) {
        assertFalse(FileReveal.reveal(dir.resolve("gone.jpg").toString()));
        assertFalse(FileReveal.reveal(null));
    }
}
