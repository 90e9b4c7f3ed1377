/*
 * Drives the main screen with the OpenCV detector and a temporary database. The first test calls
 * the private person-import drop handler by reflection and answers the name dialog. It checks the
 * status text and the database tags, then repeats with the name in lower case to show nothing is
 * re-tagged or duplicated. The second test copies the face layout of one photo and pastes it onto
 * photos of other sizes. It checks the scaling, the reuse of an existing name, and the re-creation
 * of a name whose person was deleted. PeopleEditorTest reuses answerPersonDialog.
 */
package com.garsania.facelink.ui;

import static com.garsania.facelink.TestSupport.find;
import static com.garsania.facelink.TestSupport.onFx;
import static com.garsania.facelink.TestSupport.photo;
import static com.garsania.facelink.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsania.facelink.TestSupport;
import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.OpenCvFaceDetector;
import com.garsania.facelink.model.Models;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainScreenTest {

    @TempDir Path dir;
    Database db;

    @BeforeAll
    static void fx() {
        TestSupport.startFx();
    }

    @BeforeEach
    void open() {
        db = new Database(dir.resolve("w.db"));
    }

    @AfterEach
    void close() {
        db.close();
    }

    /**
     * Polls until a label starting with the prefix appears, then returns its full text so callers
     * can check the rest.
     */
    private static String statusStartingWith(MainScreen screen, String prefix) throws Exception {
        return waitFor(() -> {
            Label l = find(screen, Label.class, x -> x.getText() != null && x.getText().startsWith(prefix));
            return l == null ? null : l.getText();
        });
    }

    /** Types the name into the open person dialog and presses OK. */
    static void answerPersonDialog(String title, String name) throws Exception {
        // The dialog is found by its window title; the scene root is its DialogPane.
        DialogPane pane = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage s && title.equals(s.getTitle())) return (DialogPane) s.getScene().getRoot();
            }
            return null;
        });
        onFx(() -> {
            // Text goes into the first combo box's editor, so a new name works as well as one
            // already in the list.
            ComboBox<?> combo = find(pane, ComboBox.class, c -> true);
            combo.getEditor().setText(name);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    @Test
    void droppedPhotosAreAnalysedAndTaggedWithTheChosenPersonOnce() throws Exception {
        Path folder = dir.resolve("photos");
        // Both images are in one folder, and the drop gets only the folder, so the import has to
        // reach the files inside it.
        Path a = photo("astronaut.png", folder, "a.png");
        Path b = photo("exif_burst_1.jpg", folder, "b.jpg");
        MainScreen screen = TestSupport.shownScreen(db, new OpenCvFaceDetector());
        // What the person drop area's drop handler calls.
        Method startPersonImport = MainScreen.class.getDeclaredMethod("startPersonImport", List.class);
        // The handler is private, so access checks are turned off to call it.
        startPersonImport.setAccessible(true);
        Runnable drop = () -> {
            try {
                startPersonImport.invoke(screen, List.of(folder.toFile()));
            } catch (ReflectiveOperationException e) {
                // Rethrown unchecked so the call fits in a Runnable.
                throw new IllegalStateException(e);
            }
        };

        // Posted with runLater rather than awaited, so this thread moves on to answer the dialog
        // the handler opens.
        Platform.runLater(drop);
        answerPersonDialog("Import photos for a person", "Ann");
        assertEquals("Imported 1 photo(s): tagged 2 with this person.", statusStartingWith(screen, "Imported"));
        long ann = db.findGroupByName("Ann");
        for (Path p : List.of(a, b)) {
            // Each file becomes a candidate for Ann and is linked to her.
            long photo = db.findPhotoByPath(p.toString());
            assertTrue(db.hasPhotoCandidate(photo, ann));
            assertTrue(db.photoIdsForGroup(ann).contains(photo));
        }

        Platform.runLater(drop);
        // The lower-case name has to resolve to the existing Ann.
        answerPersonDialog("Import photos for a person", "ann");
        // On the second run nothing new is tagged and both files count as already analysed.
        assertTrue(statusStartingWith(screen, "Imported 1 photo(s): tagged 0").endsWith("2 already analysed."));
        // A single tile shows the differently cased name made no second person.
        assertEquals(1, db.personTiles("Ann").size());
    }

    @Test
    void aCopiedLayoutIsPastedScaledWithItsNamesReusedOrCreated() throws Exception {
        // Sizes are 400x300, 800x600 and 200x150, so pasting from a doubles boxes on b and halves
        // them on c.
        long a = db.insertPhoto(new File(dir.toFile(), "a.jpg").getPath(), 400, 300);
        long b = db.insertPhoto(new File(dir.toFile(), "b.jpg").getPath(), 800, 600);
        long c = db.insertPhoto(new File(dir.toFile(), "c.jpg").getPath(), 200, 150);
        long ann = db.createGroup("Ann", null, 0L);
        db.insertFace(a, ann, 40, 30, 80, 60, null, new double[]{1, 0});
        db.linkGroupPhoto(ann, a);
        // A placeholder face in its own unnamed group. After the paste, b holds one face, the
        // pasted one.
        db.insertFace(b, db.createGroup(null, null, 0L), 1, 1, 9, 9, null, null);
        MainScreen screen = TestSupport.shownScreen(db, new OpenCvFaceDetector());

        // Nothing has been copied yet, so the paste returns -1.
        assertEquals(-1, (int) onFx(() -> screen.pasteFacesLayoutForPhoto(b)));
        onFx(() -> { screen.copyFacesLayoutForPhoto(a); return null; });
        // One face pasted.
        assertEquals(1, (int) onFx(() -> screen.pasteFacesLayoutForPhoto(b)));

        Models.Face onB = db.facesForPhoto(b).get(0);
        // Ann's box (40,30,80,60) doubled.
        assertEquals(List.of(80, 60, 160, 120), List.of(onB.x(), onB.y(), onB.w(), onB.h()));
        assertEquals(ann, onB.groupId());
        assertEquals(1, db.facesForPhoto(b).size());
        assertTrue(db.photoIdsForGroup(ann).contains(b));

        // Ann is deleted, but the copied layout still holds her name.
        db.deletePersonAndFaces(ann);
        // Halved: (40,30,80,60) becomes (20,15,40,30).
        assertEquals(1, (int) onFx(() -> screen.pasteFacesLayoutForPhoto(c)));
        Models.Face onC = db.facesForPhoto(c).stream().min(Comparator.comparingLong(Models.Face::id)).get();
        assertEquals(List.of(20, 15, 40, 30), List.of(onC.x(), onC.y(), onC.w(), onC.h()));
        // The deleted group id is not reused. A new group named Ann is made for the pasted face.
        assertNotEquals(ann, onC.groupId());
        assertEquals(onC.groupId(), db.findGroupByName("Ann"));
    }
}
