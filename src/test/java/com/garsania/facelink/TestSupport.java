package com.garsania.facelink;

import static org.junit.jupiter.api.Assertions.fail;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.FaceDetector;
import com.garsania.facelink.ui.MainScreen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** Photo fixtures and JavaFX-thread helpers shared by the tests. */
public final class TestSupport {

    private TestSupport() {}

    /** Copies the fixture src/test/resources/photos/NAME into dir as the file {@code as}. */
    public static Path photo(String name, Path dir, String as) throws IOException {
        Files.createDirectories(dir);
        // A missing fixture gives a null stream, and Files.copy then throws NullPointerException.
        try (InputStream in = TestSupport.class.getResourceAsStream("/photos/" + name)) {
            Path out = dir.resolve(as);
            // Files.copy refuses to overwrite, so each target name may be used only once per
            // folder.
            Files.copy(in, out);
            return out;
        }
    }

    /** Starts the JavaFX toolkit once per test JVM. */
    public static void startFx() {
        try {
            // A second startup throws IllegalStateException. It is swallowed so every test class
            // can call this.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class in this JVM
        }
        // Without this, closing a test's last window would end the toolkit for the tests that
        // follow.
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and returns its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Times out after 30 seconds. An exception thrown by the call arrives wrapped in
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Polls the probe on the FX thread until it gives a non-null value. */
    public static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            T value = null;
            try {
                // runLater throws IllegalStateException until the toolkit is up, which happens
                // while the program under test is still launching.
                value = onFx(probe);
            } catch (IllegalStateException toolkitNotStartedYet) {
                // the program under test is still starting JavaFX
            }
            if (value != null) return value;
            // Each probe may itself wait up to 30 seconds in onFx, so the total wait can exceed
            // the deadline.
            if (System.currentTimeMillis() > end) fail("timed out waiting on the UI");
            Thread.sleep(100);
        }
    }

    /** The main screen on the database in a shown window, once its first load has finished. */
    public static MainScreen shownScreen(Database db, FaceDetector detector) throws Exception {
        MainScreen screen = onFx(() -> {
            MainScreen m = new MainScreen(db, detector);
            Stage stage = new Stage();
            stage.setScene(new Scene(m, 1200, 800));
            stage.show();
            return m;
        });
        // The settings wheel stays disabled until the first load has finished.
        waitFor(() -> screen.lookup(".settings-wheel").isDisabled() ? null : true);
        return screen;
    }

    /** The first node of the type under root, depth first, that passes the test; or null. */
    public static <N extends Node> N find(Node root, Class<N> type, Predicate<N> test) {
        // The root is tested before its children, so a matching ancestor wins over a matching
        // descendant.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                N hit = find(child, type, test);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
