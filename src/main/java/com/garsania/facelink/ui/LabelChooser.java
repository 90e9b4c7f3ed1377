package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Pops up a dialog for picking a label with autocomplete against the labels already known to the DB:
 * a labeled combo-box whose dropdown lists the existing labels filtered by what's typed, so the user
 * can reuse an existing one (avoiding near-duplicates like "Staff Event" vs "staff event") or enter a
 * new one. Mirrors {@link NameChooser} for person names but completes against the known labels
 * instead of the people directory.
 */
final class LabelChooser {

    private LabelChooser() {}

    /**
     * Shows the dialog and returns the chosen or typed label, or {@code null} if cancelled.
     *
     * @param scene  current scene, used to inherit the app stylesheet (may be {@code null})
     * @param owner  the owning window (may be {@code null})
     * @param title  dialog title
     * @param header dialog header line
     */
    static String show(Database db, Scene scene, Window owner, String title, String header) {
        // Known labels are read once, when the dialog opens; labels added elsewhere while it is
        // open are not offered.
        List<String> known = db.allLabels();

        Dialog<String> dlg = new Dialog<>();
        dlg.setTitle(title);
        dlg.setHeaderText(header);

        ComboBox<String> combo = new ComboBox<>();
        combo.setEditable(true);
        combo.getItems().addAll(known);                      // dropdown = the existing labels
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setPromptText("Type a label…");
        combo.setVisibleRowCount(8);
        installAutocomplete(combo, known);

        VBox content = new VBox(8, new Label("Label:"), combo,
                new Label("Start typing to reuse an existing label, or enter a new one."));
        content.getChildren().get(2).getStyleClass().add("muted-label");
        content.setPadding(new Insets(6));
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (scene != null) dlg.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        if (owner != null) dlg.initOwner(owner);           // tie the dialog to its owning window

        // Deferred so focus is requested after the dialog is shown; requesting it before has no
        // effect on an unshown window.
        Platform.runLater(combo.getEditor()::requestFocus);

        dlg.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String text = combo.getEditor().getText();
            // Falls back to the combo value when the editor is blank, e.g. after an entry was
            // picked but the editor was not yet committed.
            if (text == null || text.isBlank()) text = combo.getValue();
            // Blank input counts as cancel; otherwise the result is trimmed but its case is kept,
            // so near-duplicate labels are not merged here.
            return (text == null || text.isBlank()) ? null : text.trim();
        });

        return dlg.showAndWait().orElse(null);
    }

    /** Same keystroke-driven filter as {@link NameChooser}'s, but over plain label strings. */
    private static void installAutocomplete(ComboBox<String> combo, List<String> allLabels) {
        TextField editor = combo.getEditor();
        // One-element array so both lambdas can share and change the re-entrancy flag.
        boolean[] mutating = {false};
        editor.textProperty().addListener((obs, oldText, newText) -> {
            // setText below fires this listener again; the flag turns that nested call into a
            // no-op.
            if (mutating[0]) return;
            mutating[0] = true;
            try {
                String typed = newText == null ? "" : newText;
                String lower = typed.toLowerCase();
                List<String> matches = new ArrayList<>();
                for (String label : allLabels) {
                    // Matching is case-insensitive substring; empty input matches every label.
                    if (lower.isEmpty() || label.toLowerCase().contains(lower)) matches.add(label);
                }
                combo.getItems().setAll(matches);
                editor.setText(typed);                     // applying the filtered items can reset the field
                editor.positionCaret(typed.length());
                if (!matches.isEmpty() && !typed.isEmpty()) {
                    if (!combo.isShowing()) combo.show();
                } else if (typed.isEmpty()) {
                    // Cleared text restores the full list without opening the dropdown.
                    combo.getItems().setAll(allLabels);
                }
            } finally {
                mutating[0] = false;
            }
        });
        // Picking a dropdown entry sets the editor to its label so the result converter sees it.
        combo.setOnAction(e -> {
            String val = combo.getValue();
            // Skips values set while the text listener is filtering, so rebuilding the items does
            // not overwrite what is being typed.
            if (val != null && !mutating[0]) {
                mutating[0] = true;
                editor.setText(val);
                editor.positionCaret(val.length());
                mutating[0] = false;
            }
        });
    }
}
