/*
 * Tests the family-tree window. GenealogyView.open is called on the JavaFX thread with a callback
 * that records each group id it is asked to open. treeOf waits for the stage whose title names the
 * root person, takes the pane holding the link curves, and maps each card in it by the first text
 * the card shows. The tests check one card per relative, parents above children, and that a click
 * opens the clicked person. They also check that rows are reordered so parent links do not cross.
 */
package com.garsania.facelink.ui;

import static com.garsania.facelink.TestSupport.find;
import static com.garsania.facelink.TestSupport.onFx;
import static com.garsania.facelink.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsania.facelink.TestSupport;
import com.garsania.facelink.db.Database;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.CubicCurve;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenealogyViewTest {

    @TempDir Path dir;
    Database db;
    /**
     * Ids handed to the open callback, in call order.
     */
    final List<Long> opened = new ArrayList<>();

    @BeforeAll
    static void fx() {
        // Starts the JavaFX toolkit once for the whole class.
        TestSupport.startFx();
    }

    @BeforeEach
    void open() {
        db = new Database(dir.resolve("w.db"));
    }

    @AfterEach
    void close() throws Exception {
        onFx(() -> {
            // Iterates over a copy because hiding a window removes it from Window.getWindows().
            // Hiding them stops the next test from finding a stale stage with the same title.
            for (Window w : List.copyOf(Window.getWindows())) w.hide();
            return null;
        });
        db.close();
    }

    /** Opens the tree for the root and returns its cards by the name they show. */
    private Map<String, VBox> treeOf(long root, String title) throws Exception {
        onFx(() -> { GenealogyView.open(db, null, opened::add, root); return null; });
        // Retried until the stage exists and holds a pane with CubicCurve children, the lines
        // between cards.
        Pane graph = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage s && title.equals(s.getTitle())) {
                    return find(s.getScene().getRoot(), Pane.class,
                            p -> p.getChildren().stream().anyMatch(CubicCurve.class::isInstance));
                }
            }
            return null;
        });
        return onFx(() -> {
            Map<String, VBox> cards = new HashMap<>();
            graph.getChildren().stream().filter(VBox.class::isInstance).map(VBox.class::cast)
                    .forEach(card -> cards.put(find(card, Text.class, t -> true).getText(), card));
            // Two cards with the same name would collapse into one map entry; equal counts prove
            // none were lost.
            assertEquals(cards.size(), graph.getChildren().stream().filter(VBox.class::isInstance).count());
            return cards;
        });
    }

    @Test
    void theTreeShowsOneCardPerRelativeAndAClickOpensThatPerson() throws Exception {
        long ann = db.createGroup("Ann", null, 0L);
        long mum = db.createGroup("Mum", null, 0L);
        long dad = db.createGroup("Dad", null, 0L);
        long kid = db.createGroup("Kid", null, 0L);
        // The parent is the first argument, as the layout checks below confirm: Mum above Ann, Ann
        // above Kid.
        db.addFamilyLink(mum, ann);
        db.addFamilyLink(dad, ann);
        db.addFamilyLink(ann, kid);

        Map<String, VBox> cards = treeOf(ann, "Genealogy — Ann");

        // One card for each of the four people, with no duplicates.
        assertEquals(List.of("Ann", "Dad", "Kid", "Mum"), cards.keySet().stream().sorted().toList());
        // A smaller layoutY is higher up, so the parents' row sits above the root and the child
        // below.
        assertTrue(cards.get("Mum").getLayoutY() < cards.get("Ann").getLayoutY());
        assertTrue(cards.get("Ann").getLayoutY() < cards.get("Kid").getLayoutY());
        onFx(() -> {
            // A plain primary click with click count 1 and stillSincePress set, fired straight at
            // Kid's card.
            Event.fireEvent(cards.get("Kid"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, false, false, false,
                    false, false, true, null));
            return null;
        });
        // The callback received Kid's id exactly once.
        assertEquals(List.of(kid), opened);
    }

    @Test
    void rowsAreReorderedSoThatParentLinksDoNotCross() throws Exception {
        // Alphabetically Amy sits left of Zed and Ann left of Bea, so Zed->Ann crosses Amy->Bea.
        long ann = db.createGroup("Ann", null, 0L);
        long bea = db.createGroup("Bea", null, 0L);
        long amy = db.createGroup("Amy", null, 0L);
        long zed = db.createGroup("Zed", null, 0L);
        long kid = db.createGroup("Kid", null, 0L);
        db.addFamilyLink(zed, ann);
        db.addFamilyLink(amy, bea);
        db.addFamilyLink(ann, kid);
        db.addFamilyLink(bea, kid);

        Map<String, VBox> cards = treeOf(ann, "Genealogy — Ann");

        // With Amy over Bea and Zed over Ann, both parent links run straight down, so the middle
        // row must read Bea, Ann.
        assertTrue(cards.get("Amy").getLayoutX() < cards.get("Zed").getLayoutX());
        assertTrue(cards.get("Bea").getLayoutX() < cards.get("Ann").getLayoutX());
    }
}
