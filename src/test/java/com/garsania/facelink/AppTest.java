/*
 * Starts the whole program against a temporary home folder that holds one stored person, then
 * checks that the main window's grid shows that person's tile.
 */
package com.garsania.facelink;

import static com.garsania.facelink.TestSupport.find;
import static com.garsania.facelink.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.ui.Workspaces;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    @Test
    void startOpensTheDefaultWorkspaceAndShowsItsPeople(@TempDir Path home) throws Exception {
        // Workspaces reads user.home on every call, so both the database made here and the
        // launched program resolve to the temp folder.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(Workspaces.defaultDbFile().getParent());
        long ann;
        try (Database db = new Database(Workspaces.defaultDbFile())) {
            ann = db.createGroup("Ann", null, 0L);
        }

        // A daemon thread keeps Launcher.main from holding the test JVM open once the test ends.
        Thread launcher = new Thread(() -> Launcher.main(new String[0]));
        launcher.setDaemon(true);
        launcher.start();

        Label tileName = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof Stage s) || !"Face Link".equals(s.getTitle())) continue;
                VBox tile = find(s.getScene().getRoot(), VBox.class,
                        v -> ("person-tile:" + ann).equals(v.getId()));
                // The second child of the tile is its name label.
                if (tile != null) return (Label) tile.getChildren().get(1);
            }
            return null;
        });
        // Ann has no faces or photos, so the label shows a count of zero after her name.
        assertEquals("Ann  (0)", tileName.getText());
    }
}
