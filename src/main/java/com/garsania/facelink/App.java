package com.garsania.facelink;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.FaceDetector;
import com.garsania.facelink.detection.HeuristicFaceDetector;
import com.garsania.facelink.detection.OpenCvFaceDetector;
import com.garsania.facelink.ui.MainScreen;
import com.garsania.facelink.ui.Workspaces;

import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Builds the detector and main screen, then opens the default database off the FX thread; the
 * database field is written by the opener threads, one at a time, and read on close.
 */
public class App extends Application {

    private volatile Database db;

    @Override
    public void start(Stage stage) {
        FaceDetector detector = createDetector();
        MainScreen main = new MainScreen(detector);

        Scene scene = new Scene(main, 1200, 800);
        // The stylesheet must be on the classpath: a missing resource makes getResource return
        // null and start fails.
        scene.getStylesheets().add(getClass().getResource("/facelink.css").toExternalForm());

        stage.setTitle("Face Link");
        stage.setScene(scene);
        loadIcons(stage);

        // Closing the window closes whichever database is open at that moment; before the first
        // open completes the field is still null.
        stage.setOnCloseRequest(e -> {
            if (db != null) db.close();
        });
        stage.show();

        // A workspace request closes the current database and opens the requested one
        // on a background thread.
        main.setOnWorkspaceRequested(dbFile -> openWorkspace(main, dbFile));

        // Open the default workspace asynchronously, with visible feedback.
        main.showProgressPublic("Opening database\u2026");
        openWorkspace(main, Workspaces.defaultDbFile());
    }

    /**
     * Closes the current database and opens {@code dbFile} on a background thread,
     * then attaches it to the UI on the FX thread. Also used for the first launch
     * (where there is no current database yet).
     */
    private void openWorkspace(MainScreen main, Path dbFile) {
        // Work runs off the FX thread so opening a large database does not freeze the window; the
        // UI is only touched again through runLater.
        // Openers run one at a time, so each closes the database that the one before it opened.
        Thread opener = new Thread(() -> { synchronized (this) {
            if (db != null) {
                try { db.close(); } catch (Exception ignored) {}
            }
            // Creates the workspace folder first so a first-run database file can be created
            // inside it.
            dbFile.getParent().toFile().mkdirs();
            Database opened = new Database(dbFile);
            // Assigned before the UI attach so a later workspace switch or window close sees and
            // closes this database; one a later opener has already replaced is not attached.
            db = opened;
            Platform.runLater(() -> { if (db == opened) main.attachDatabase(opened); });
        } }, "db-open");
        // Daemon so an open still in progress does not keep the JVM alive after the window is
        // closed.
        opener.setDaemon(true);
        opener.start();
    }

    private void loadIcons(Stage stage) {
        // Absent icon sizes are skipped, so any subset of these files is enough.
        for (int size : new int[]{16, 32, 64, 128, 256, 512}) {
            var url = getClass().getResource("/icons/facelink_" + size + ".png");
            if (url != null) {
                stage.getIcons().add(new Image(url.toExternalForm()));
            }
        }
    }

    private FaceDetector createDetector() {
        try {
            FaceDetector d = new OpenCvFaceDetector();
            System.out.println("Using OpenCV Haar cascade face detector (with eye verification).");
            return d;
        } catch (Throwable t) {
            System.err.println("OpenCV cascade unavailable (" + t.getMessage() + "). Falling back to heuristic detector.");
            return new HeuristicFaceDetector();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
