package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Pops up a dialog for picking a person name with autocomplete against all already-named people in the
 * DB. This is a single labeled, editable combo-box: the dropdown lists the existing names filtered by
 * what's typed, so the user can reuse an existing person or enter a new name.
 */
final class NameChooser {

    /**
     * Result of the name dialog: either an existing person ({@code existingGroupId} &gt; 0) or a
     * brand-new name ({@code newName} set). Exactly one of those is meaningful.
     */
    record Choice(long existingGroupId, String newName) {
        /**
         * Group ids are taken to be positive; 0 marks a new name.
         */
        boolean isExisting() { return existingGroupId > 0; }
    }

    private NameChooser() {}

    static Choice show(Database db, Scene scene, String title, String header, long excludeGroupId,
                       List<Long> alreadyLinked, String prefillName) {
        // Owner defaults to the scene's window; a null scene gives an unowned dialog.
        return show(db, scene, scene != null ? scene.getWindow() : null, title, header, excludeGroupId, alreadyLinked, prefillName);
    }

    /**
     * Shows the dialog and returns the chosen or typed name, or {@code null} if cancelled.
     *
     * @param scene  current scene, used to inherit the app stylesheet (may be {@code null})
     * @param owner  the owning window (may be {@code null})
     * @param title  dialog title
     * @param header dialog header line
     * @param excludeGroupId person group to leave out of the suggestions (usually the one being named), or 0
     * @param alreadyLinked  person group ids already linked, left out of the suggestions; may be null
     * @param prefillName    text to prefill the editor with; may be null
     */
    static Choice show(Database db, Scene scene, Window owner, String title, String header, long excludeGroupId,
                       List<Long> alreadyLinked, String prefillName) {
        List<Models.PersonTile> named = new ArrayList<>();
        // Unnamed people can't be chosen by name, and the excluded and already-linked people are
        // left out of both the list and the typed-name lookup.
        for (Models.PersonTile t : db.personTiles(null)) {
            if (t.name() == null || t.name().isBlank()) continue;
            if (t.groupId() == excludeGroupId) continue;
            if (alreadyLinked != null && alreadyLinked.contains(t.groupId())) continue;
            named.add(t);
        }
        // Sorted case-insensitively so the dropdown reads alphabetically.
        named.sort(Comparator.comparing(p -> p.name().toLowerCase()));
        // Name → that person's group id, so typing an existing name (without picking it) still resolves
        // to the existing person instead of creating a new one with the same name.
        // When two people share a name differing only in case, or exactly, the later one in sorted
        // order wins the lookup.
        Map<String, Long> byLowerName = new LinkedHashMap<>();
        List<String> allNames = new ArrayList<>();
        for (Models.PersonTile p : named) {
            byLowerName.put(p.name().toLowerCase(), p.groupId());
            allNames.add(p.name());
        }

        Dialog<Choice> dlg = new Dialog<>();
        dlg.setTitle(title);
        dlg.setHeaderText(header);

        // Single labeled combo-box: the dropdown is the person list (filtered as you type),
        // and you can also just type a new name.
        ComboBox<String> combo = new ComboBox<>();
        combo.setEditable(true);
        combo.getItems().addAll(allNames);                      // dropdown = the people
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setPromptText("Type a name…");
        combo.setVisibleRowCount(8);
        // Prefill before the autocomplete listener is installed, so it doesn't open the dropdown.
        if (prefillName != null) combo.getEditor().setText(prefillName);
        installAutocomplete(combo, allNames);

        VBox content = new VBox(8, new Label("Person:"), combo,
                new Label("Start typing to search existing people, or enter a new name."));
        content.getChildren().get(2).getStyleClass().add("muted-label");
        content.setPadding(new Insets(6));
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (scene != null) dlg.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        if (owner != null) dlg.initOwner(owner);           // tie the dialog to its owning window

        // Deferred so focus lands after the dialog is shown.
        Platform.runLater(combo.getEditor()::requestFocus);

        dlg.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String text = combo.getEditor().getText();
            if (text == null || text.isBlank()) text = combo.getValue();
            if (text == null || text.isBlank()) return null;
            String trimmed = text.trim();
            // Lookup ignores case, so typing "ann" resolves to an existing "Ann" instead of
            // creating a new person; an unmatched name keeps the user's casing.
            Long existing = byLowerName.get(trimmed.toLowerCase());
            return existing != null ? new Choice(existing, null) : new Choice(0, trimmed);
        });

        return dlg.showAndWait().orElse(null);
    }

    /**
     * Installs keystroke-driven autocomplete: as the user types, the dropdown is rebuilt with the
     * names whose text contains what's typed so far (case-insensitive). Clearing the text restores
     * the full list. Mutating the editor text is guarded so it doesn't trigger recursion.
     */
    private static void installAutocomplete(ComboBox<String> combo, List<String> allNames) {
        TextField editor = combo.getEditor();
        boolean[] mutating = {false};
        editor.textProperty().addListener((obs, oldText, newText) -> {
            // setText below fires this listener again; the flag makes that nested call return at
            // once.
            if (mutating[0]) return;
            mutating[0] = true;
            try {
                String typed = newText == null ? "" : newText;
                String lower = typed.toLowerCase();
                List<String> matches = new ArrayList<>();
                for (String name : allNames) {
                    if (lower.isEmpty() || name.toLowerCase().contains(lower)) matches.add(name);
                }
                combo.getItems().setAll(matches);
                editor.setText(typed);                     // applying the filtered items can reset the field
                editor.positionCaret(typed.length());
                // The dropdown opens only for non-empty text with matches; with no matches the
                // list is left empty and the popup is not closed here.
                if (!matches.isEmpty() && !typed.isEmpty()) {
                    if (!combo.isShowing()) combo.show();
                } else if (typed.isEmpty()) {
                    combo.getItems().setAll(allNames);
                }
            } finally {
                mutating[0] = false;
            }
        });
        // Picking a dropdown entry sets the editor to that name so the result converter sees it.
        combo.setOnAction(e -> {
            String val = combo.getValue();
            // Values set while filtering are ignored so rebuilding the items does not overwrite
            // the typed text.
            if (val != null && !mutating[0]) {
                mutating[0] = true;
                editor.setText(val);
                editor.positionCaret(val.length());
                mutating[0] = false;
            }
        });
    }
}
