/*
 * Drives the person editor inside a shown main screen using the heuristic detector. Setup stores
 * two 512x512 photos of the same image, with Ann's face on the first and an unnamed group's face
 * in the same box on the second. The editorOn helper opens the editor for a group and waits until
 * it shows. The tests cover renaming into an existing name, a partial birth date kept when the
 * calendar opens, and moving faces between persons through private methods reached by reflection.
 * They also check that family links survive and that drawing a box with the mouse makes a new
 * unnamed person.
 */
package com.garsania.facelink.ui;

import static com.garsania.facelink.TestSupport.find;
import static com.garsania.facelink.TestSupport.onFx;
import static com.garsania.facelink.TestSupport.photo;
import static com.garsania.facelink.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsania.facelink.TestSupport;
import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.HeuristicFaceDetector;
import com.garsania.facelink.model.Models;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeopleEditorTest {

    @TempDir Path dir;
    Database db;
    MainScreen screen;
    long ann, unnamed, first, second, unnamedFace;

    @BeforeAll
    static void fx() {
        TestSupport.startFx();
    }

    @BeforeEach
    void open() throws Exception {
        db = new Database(dir.resolve("w.db"));
        first = db.insertPhoto(photo("astronaut.png", dir, "one.png").toString(), 512, 512);
        second = db.insertPhoto(photo("astronaut.png", dir, "two.png").toString(), 512, 512);
        ann = db.createGroup("Ann", null, 0L);
        // The same box on both photos, so one face record can stand in for the other.
        db.insertFace(first, ann, 177, 67, 93, 93, null, null);
        db.linkGroupPhoto(ann, first);
        unnamed = db.createGroup(null, null, 0L);
        // The unnamed face starts with an empty thumbnail.
        unnamedFace = db.insertFace(second, unnamed, 177, 67, 93, 93, new byte[0], null);
        db.linkGroupPhoto(unnamed, second);
        screen = TestSupport.shownScreen(db, new HeuristicFaceDetector());
    }

    @AfterEach
    void close() {
        db.close();
    }

    private PeopleEditor editorOn(long group) throws Exception {
        onFx(() -> { screen.openEditor(group); return null; });
        // Polls until an editor node appears anywhere under the screen.
        return waitFor(() -> find(screen, PeopleEditor.class, e -> true));
    }

    private static TextField nameField(PeopleEditor editor) {
        // The name field is found by its "name-field" style class.
        return find(editor, TextField.class, f -> f.getStyleClass().contains("name-field"));
    }

    @Test
    void renamingToAnExistingNameMergesIntoThatPersonAndOpensThem() throws Exception {
        PeopleEditor editor = editorOn(unnamed);
        onFx(() -> {
            TextField name = nameField(editor);
            // Padded and lower case; it must still match "Ann" and merge into her.
            name.setText(" ann ");
            // An ActionEvent commits the text, as pressing Enter would.
            name.fireEvent(new ActionEvent());
            return null;
        });

        assertNull(db.getGroup(unnamed));
        // Ann now owns both faces, her own and the merged one.
        assertEquals(2, db.faceCountForGroup(ann));
        assertEquals(List.of(first, second), db.photoIdsForGroup(ann).stream().sorted().toList());
        // After the merge the open editor is Ann's, read back on the FX thread.
        String shown = onFx(() -> {
            PeopleEditor open = find(screen, PeopleEditor.class, e -> true);
            return open == null ? null : nameField(open).getText();
        });
        assertEquals("Ann", shown);
    }

    @Test
    void openingTheCalendarKeepsATypedPartialDateAndAPickedDayIsStored() throws Exception {
        PeopleEditor editor = editorOn(ann);
        TextField birth = onFx(() -> {
            // The first field with the "date-field" style class; db.birthDate shows it holds the
            // birth date.
            TextField field = find(editor, TextField.class, f -> f.getStyleClass().contains("date-field"));
            // A year alone, committed first, is stored as "1950".
            field.setText("1950");
            field.fireEvent(new ActionEvent());
            // The first button beside the field opens the calendar, which must leave the typed
            // year in place.
            find(field.getParent(), Button.class, b -> true).fire();
            return field;
        });
        assertEquals("1950", onFx(birth::getText));
        assertEquals("1950", db.birthDate(ann));

        // The calendar opens on January 1950; a click on the 15th picks it.
        DateCell day = waitFor(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow)
                .map(w -> find(w.getScene().getRoot(), DateCell.class,
                        c -> LocalDate.of(1950, 1, 15).equals(c.getItem()) && c.isVisible()))
                .filter(c -> c != null).findFirst().orElse(null));
        onFx(() -> { mouse(day, 0, 0, MouseEvent.MOUSE_CLICKED); return null; });
        // The picked day replaces the partial date in both the field and the database.
        assertEquals("1950-01-15", onFx(birth::getText));
        assertEquals("1950-01-15", db.birthDate(ann));
    }

    @Test
    void assigningAPersonToAFaceMovesItAndDrawingABoxMakesANewPerson() throws Exception {
        PeopleEditor editor = editorOn(ann);
        Models.Face face = db.facesForPhoto(second).get(0);
        // What a person chip dropped on the face box calls.
        Method assign = PeopleEditor.class.getDeclaredMethod("assignPersonToFace", Models.Face.class, long.class);
        assign.setAccessible(true);
        // Moving the unnamed group's only face to Ann deletes that now empty group.
        onFx(() -> assign.invoke(editor, face, ann));

        assertEquals(ann, db.facesForPhoto(second).get(0).groupId());
        assertTrue(db.photoIdsForGroup(ann).contains(second));
        assertNull(db.getGroup(unnamed));

        // A named person with family links keeps them once their only face is named as someone
        // else, from the box menu or by a drop.
        long bob = db.createGroup("Bob", null, 0L);
        // Bob is a parent of Ann.
        db.addFamilyLink(bob, ann);
        onFx(() -> assign.invoke(editor, db.facesForPhoto(second).get(0), bob));
        // The dialog opened by this method is answered from this thread, so the call is posted
        // with runLater.
        Method name = PeopleEditor.class.getDeclaredMethod("chooseOrDefineName", Models.Face.class);
        name.setAccessible(true);
        Models.Face bobs = db.facesForPhoto(second).get(0);
        Platform.runLater(() -> {
            try {
                name.invoke(editor, bobs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        MainScreenTest.answerPersonDialog("Name this face in the picture", "Ann");
        // Waits until Bob has lost his only face; his link to Ann must still be there.
        waitFor(() -> db.faceCountForGroup(bob) == 0 ? true : null);
        assertEquals(List.of(ann), db.childrenOf(bob));
        onFx(() -> assign.invoke(editor, db.facesForPhoto(second).get(0), bob));
        // The drop path does the same: Bob gets the face, loses it, and keeps the link.
        onFx(() -> assign.invoke(editor, db.facesForPhoto(second).get(0), ann));
        assertEquals(List.of(ann), db.childrenOf(bob));

        // The drawing surface is the image view whose parent is exactly a Pane, not a subclass.
        ImageView photoView = waitFor(() -> find(editor, ImageView.class,
                v -> v.getParent() != null && v.getParent().getClass() == Pane.class));
        onFx(() -> {
            // Press, drag and release from (10,10) to (70,90) draw a new box.
            mouse(photoView, 10, 10, MouseEvent.MOUSE_PRESSED);
            mouse(photoView, 70, 90, MouseEvent.MOUSE_DRAGGED);
            mouse(photoView, 70, 90, MouseEvent.MOUSE_RELEASED);
            return null;
        });

        // The first photo now has Ann's face plus the drawn one.
        assertEquals(2, db.facesForPhoto(first).size());
        Models.Face drawn = db.facesForPhoto(first).stream().filter(f -> f.groupId() != ann).findFirst().get();
        Models.Group person = db.getGroup(drawn.groupId());
        assertNull(person.name());
        assertNotNull(person.portrait());
        // The new person is unnamed, has a portrait, and uses the drawn face as its representative
        // face.
        assertEquals(drawn.id(), person.repFaceId());
        assertTrue(db.photoIdsForGroup(person.groupId()).contains(first));

        // The person open in the editor stays, though unnamed, when a drop takes their only face.
        PeopleEditor drawnPersons = editorOn(person.groupId());
        onFx(() -> assign.invoke(drawnPersons, drawn, ann));
        assertNotNull(db.getGroup(person.groupId()));
    }

    /**
     * Converts local coordinates to scene coordinates, because the event is built from scene x and
     * y. Primary button down is the only modifier set.
     */
    private static void mouse(Node view, double x, double y, javafx.event.EventType<MouseEvent> type) {
        Point2D at = view.localToScene(x, y);
        Event.fireEvent(view, new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }
}
