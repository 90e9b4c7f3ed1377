package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.AnalysisService;
import com.garsania.facelink.detection.FaceDetector;
import com.garsania.facelink.model.Models;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The library home screen. Empty at first; accepts a dropped folder,
 * walks it for photos, detects and stores faces, then tiles the people it finds.
 */
public class MainScreen extends StackPane {

    private Database db;
    private AnalysisService analysis;
    private final FaceDetector detector;

    private final TextField search = new TextField();
    private final FlowPane flow = new FlowPane(16, 16);
    private final ProgressBar progress = new ProgressBar();
    private final Label status = new Label();

    // Highlight scan baseline: groups whose modifiedAt exceeds this get a green
    // border. Set when a drop import begins; acknowledged groups are excluded.
    private long modifiedBaseline = Long.MAX_VALUE;
    private final java.util.Set<Long> acknowledgedGroups = new java.util.HashSet<>();

    // One background worker for analysis, loading and file-tree work.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "analysis");
        t.setDaemon(true);
        return t;
    });
    // Tiles prepared by the startup load, used for the first render.
    private List<Models.PersonTile> preloadedTiles = null;

    /** Group IDs that must all appear together in a photo for the flow filter. */
    private final java.util.Set<Long> coPresenceFilter = new java.util.LinkedHashSet<>();

    /** Drop area shown next to the search box; renders filter chips + a clear button. */
    private final HBox filterDropArea = new HBox(6);

    public MainScreen(Database db, FaceDetector detector) {
        this.detector = detector;
        buildUi();
        attachDatabase(db);
    }

    /** Variant without a database; {@link #attachDatabase} binds one later. */
    public MainScreen(FaceDetector detector) {
        this.detector = detector;
        buildUi();
    }

    /** Bind the screen to a real database and kick off the initial load.
     *  Safe to call again when the user switches workspace. */
    public void attachDatabase(Database db) {
        // Drop any editor that is currently open for the previous workspace.
        getChildren().removeIf(n -> n instanceof PeopleEditor);
        coPresenceFilter.clear();
        acknowledgedGroups.clear();
        preloadedTiles = null;
        mergeConfirmedThisSession = false;
        if (settingsStage != null) {
            settingsStage.close();
            settingsStage = null;
        }
        filesTree = null;
        search.clear();
        this.db = db;
        this.analysis = new AnalysisService(db, detector);
        // Kept so the combo can mark the active workspace and skip switching to it again.
        this.currentDbFile = db.dbPath();
        refreshWorkspaceCombo();
        loadInitialData();
    }

    /** Sets the handler invoked with the database file of the workspace the
     *  user picks. */
    public void setOnWorkspaceRequested(Consumer<Path> handler) {
        this.onWorkspaceRequested = handler;
    }

    private void refreshWorkspaceCombo() {
        if (workspaceCombo == null) return;
        settingWorkspaceCombo = true;
        try {
            java.util.List<String> items = new java.util.ArrayList<>();
            items.add(CREATE_NEW_ITEM);
            for (Workspaces.Workspace w : Workspaces.list()) {
                items.add(w.label());
            }
            workspaceCombo.getItems().setAll(items);
            String currentLabel = currentDbFile != null
                    ? Workspaces.labelFor(currentDbFile) : "Default Workspace";
            workspaceCombo.getSelectionModel().select(currentLabel);
            workspaceCombo.setValue(currentLabel);
        } finally {
            settingWorkspaceCombo = false;
        }
        // Deferred re-sync: re-select the current workspace once pending
        // FX work has run.
        final String label = currentDbFile != null
                ? Workspaces.labelFor(currentDbFile) : "Default Workspace";
        // Runs after pending FX work, so a selection change made during the same pulse is put back
        // to the current workspace.
        Platform.runLater(() -> {
            if (workspaceCombo == null) return;
            settingWorkspaceCombo = true;
            try {
                if (!label.equals(workspaceCombo.getValue())) {
                    workspaceCombo.getSelectionModel().select(label);
                    workspaceCombo.setValue(label);
                }
            } finally { settingWorkspaceCombo = false; }
        });
    }

    private boolean settingWorkspaceCombo = false;
    private static final String CREATE_NEW_ITEM = "＋  Create a new Workspace…";

    private void onWorkspaceComboAction() {
        // Ignores action events that come from programmatic updates while the combo is being
        // reset.
        if (settingWorkspaceCombo) return;
        Object sel = workspaceCombo.getValue();
        if (sel == null) return;
        String chosen = sel.toString();
        if (chosen.equals(CREATE_NEW_ITEM)) {
            // Ask for a workspace name instead of opening a file dialog.
            TextInputDialog dlg = new TextInputDialog();
            dlg.setTitle("New Workspace");
            dlg.setHeaderText("Create a new workspace");
            dlg.setContentText("Workspace name:");
            if (getScene() != null) dlg.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
            Optional<String> name = dlg.showAndWait();
            Path target = Workspaces.fileForNewName(name.orElse(null));
            // A null target, from cancel or from a name that fileForNewName rejects, resets the
            // combo to the current label.
            if (target == null) {
                refreshWorkspaceCombo();          // user cancelled, restore label
                return;
            }
            requestWorkspace(target);
            return;
        }
        for (Workspaces.Workspace w : Workspaces.list()) {
            if (w.label().equals(chosen)) {
                // Picking the workspace that is already open does nothing.
                if (currentDbFile == null || !w.dbFile().equals(currentDbFile)) {
                    requestWorkspace(w.dbFile());
                }
                return;
            }
        }
    }

    /** Flip into the "loading workspace" UI state and ask the host to swap. */
    private void requestWorkspace(Path dbFile) {
        if (onWorkspaceRequested != null) {
            showProgressPublic("Opening workspace…");
            onWorkspaceRequested.accept(dbFile);
        }
    }

    /** Public helper for the host to put this screen into "loading" state. */
    public void showProgressPublic(String message) {
        showProgress(message);
        progress.setProgress(-1);
    }

    private void buildUi() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #14141a;");

        search.setPromptText("Search a name…");
        search.getStyleClass().add("search-field");
        search.textProperty().addListener((obs, o, n) -> refreshFlow());

        // Drop area for co-presence filtering, placed next to the
        // existing content-search field.
        HBox dropArea = buildFilterDropArea();

        settingsButton = new Label("⚙");
        settingsButton.getStyleClass().add("settings-wheel");
        Tooltip.install(settingsButton, new Tooltip("Show all registered files"));
        settingsButton.setOnMouseClicked(e -> {
            if (!settingsButton.isDisabled()) showRegisteredFilesWindow();
        });
        // Disabled so the files window cannot open before the first load has finished.
        settingsButton.setDisable(true);   // enabled once the initial load settles
        settingsButton.setOpacity(0.4);

        HBox searchRow = new HBox(10, search, dropArea, settingsButton);
        searchRow.setAlignment(Pos.CENTER);
        searchRow.setMaxWidth(Double.NEGATIVE_INFINITY);
        // The search box is kept at half the screen width.
        search.prefWidthProperty().bind(widthProperty().multiply(0.5));
        search.maxWidthProperty().bind(widthProperty().multiply(0.5));

        // Person drop area matching the search row width.
        HBox personDrop = buildPersonImportDropArea(searchRow);
        HBox linkRow = new HBox(personDrop);
        linkRow.setAlignment(Pos.CENTER);
        linkRow.setPadding(new Insets(6, 0, 0, 0));
        progress.setVisible(false);
        progress.setManaged(false);
        // Match the person drop area's width.
        progress.prefWidthProperty().bind(personDrop.widthProperty());
        progress.minWidthProperty().bind(personDrop.widthProperty());
        progress.maxWidthProperty().bind(personDrop.widthProperty());

        // Clicking the progress bar cancels a running import.
        progress.setOnMouseClicked(e -> {
            // Only the first click during a running import has an effect; later clicks until it
            // ends do nothing.
            if (importRunning && !cancelRequested) {
                cancelRequested = true;
                status.setText("Stopping import…");
            }
        });
        HBox progressRow = new HBox(progress);
        progressRow.setAlignment(Pos.CENTER);
        progressRow.setPadding(new Insets(6, 0, 0, 0));

        status.getStyleClass().add("muted-label");
        HBox statusRow = new HBox(status);
        statusRow.setAlignment(Pos.CENTER);

        // Workspace dropdown — first slot lets the user start a fresh
        // workspace; below it, the known workspaces.
        workspaceCombo = new ComboBox<>();
        workspaceCombo.getStyleClass().add("workspace-combo");
        workspaceCombo.setMaxWidth(240);
        workspaceCombo.setPromptText("Workspace");
        javafx.scene.control.Tooltip.install(workspaceCombo,
                new javafx.scene.control.Tooltip("Switch workspace (database)"));
        workspaceCombo.setOnAction(e -> onWorkspaceComboAction());
        HBox workspaceRow = new HBox(workspaceCombo);
        workspaceRow.setAlignment(Pos.CENTER);
        workspaceRow.setPadding(new Insets(0, 0, 6, 0));

        VBox topBox = new VBox(2, workspaceRow, searchRow, linkRow, progressRow, statusRow);
        topBox.setAlignment(Pos.CENTER);
        topBox.setPadding(new Insets(20, 20, 10, 20));
        root.setTop(topBox);

        flow.setPadding(new Insets(20));
        flow.setAlignment(Pos.TOP_LEFT);
        ScrollPane scroll = new ScrollPane(flow);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        root.setCenter(scroll);

        getChildren().add(root);
        setupDragAndDrop(scroll);
    }

    public void loadInitialData() {
        showProgress("Loading people…");
        progress.setProgress(0);
        // All database work runs on the single daemon worker, so jobs never run at the same time.
        worker.submit(() -> {
            db.runStartupMaintenance();
            // Total count for the progress bar; then stream the rows.
            int total = db.countGroups(null);
            // With no groups, loading stops early but still enables the settings button.
            if (total == 0) {
                Platform.runLater(() -> {
                    hideProgress("No people yet — drag a photo folder here to begin.");
                    refreshFlow();
                    enableSettings();
                });
                return;
            }
            Platform.runLater(() -> status.setText("Loading people 0 / " + total + "…"));
            // One query for the count map.
            Map<Long, Integer> counts = db.photoCountsByGroup();

            // Stream tiles, reporting progress roughly every 1%.
            List<Models.PersonTile> loaded = new ArrayList<>(total);
            int[] seen = {0};
            // Reports about every 1% of rows; the max keeps step at least 1, so 57 rows give step
            // 1 and 12,345 rows give step 123.
            int step = Math.max(1, total / 100);
            db.streamGroupRows(tile -> {
                loaded.add(tile);
                int n = ++seen[0];
                // The n == total check makes the final count always shown, even when total is not
                // a multiple of step.
                if (n % step == 0 || n == total) {
                    int done = n;
                    Platform.runLater(() -> {
                        progress.setProgress((double) done / total);
                        status.setText("Loading people " + done + " / " + total + "…");
                    });
                }
            }, counts);
            // Sort: named first (alphabetical), then unnamed at the end.
            loaded.sort(Comparator
                    .comparing((Models.PersonTile t) -> (t.name() == null || t.name().isBlank()))
                    .thenComparing(t -> t.name() == null ? "" : t.name(), String.CASE_INSENSITIVE_ORDER));

            Platform.runLater(() -> {
                // The sorted list is exposed only for this one refreshFlow call and cleared right
                // after, so later refreshes query the database again.
                preloadedTiles = loaded;
                hideProgress("Loaded " + total + " " + (total == 1 ? "person" : "people") + ".");
                refreshFlow();
                preloadedTiles = null;
                enableSettings();
            });
        });
    }

    private void enableSettings() {
        if (settingsButton != null) {
            settingsButton.setDisable(false);
            settingsButton.setOpacity(1.0);
        }
    }

    /**
     * Drop zone as wide as the search row. Dropped photos are analysed and
     * then tagged with a specific person picked in a dialog.
     */
    private HBox buildPersonImportDropArea(Region widthSource) {
        Label label = new Label("⤓  Drop photos here to tag them with a specific person");
        label.getStyleClass().add("person-drop-label");
        HBox area = new HBox(label);
        area.setAlignment(Pos.CENTER);
        area.getStyleClass().add("person-drop-area");
        area.setPadding(new Insets(14, 16, 14, 16));
        // Track the search row width so the area lines up exactly under it.
        area.prefWidthProperty().bind(widthSource.widthProperty());
        area.minWidthProperty().bind(widthSource.widthProperty());
        area.maxWidthProperty().bind(widthSource.widthProperty());
        area.setMinHeight(48);

        area.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
                if (!area.getStyleClass().contains("person-drop-active")) {
                    area.getStyleClass().add("person-drop-active");
                }
            }
            e.consume();
        });
        area.setOnDragExited(e -> { area.getStyleClass().remove("person-drop-active"); e.consume(); });
        area.setOnDragDropped(e -> {
            Dragboard dbd = e.getDragboard();
            boolean ok = dbd.hasFiles();
            if (ok) {
                // Copies the file list before the drag event is finished.
                List<File> files = new ArrayList<>(dbd.getFiles());
                e.setDropCompleted(true);
                area.getStyleClass().remove("person-drop-active");
                e.consume();
                startPersonImport(files);
                return;
            }
            e.setDropCompleted(false);
            area.getStyleClass().remove("person-drop-active");
            e.consume();
        });
        return area;
    }

    private void setupDragAndDrop(Region target) {
        target.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
                target.setStyle("-fx-background-color: #1c2436; -fx-border-color: #33cc99; -fx-border-width: 2;");
            }
            e.consume();
        });
        target.setOnDragExited(e -> target.setStyle("-fx-background-color: #14141a;"));
        target.setOnDragDropped(e -> {
            Dragboard dbd = e.getDragboard();
            boolean ok = dbd.hasFiles();
            if (ok) startAnalysis(dbd.getFiles());
            e.setDropCompleted(ok);
            target.setStyle("-fx-background-color: #14141a;");
            e.consume();
        });
    }

    private void startAnalysis(List<File> files) {
        showProgress("Scanning folders…");
        importRunning = true;
        cancelRequested = false;
        progress.setCursor(javafx.scene.Cursor.HAND);
        javafx.scene.control.Tooltip.install(progress,
                new javafx.scene.control.Tooltip("Click to stop the import"));
        // Every tile modified after this moment gets a green border.
        modifiedBaseline = System.currentTimeMillis();
        acknowledgedGroups.clear();
        worker.submit(() -> {
            analysis.analyze(files, new AnalysisService.Progress() {
                @Override
                public void onScanned(int totalFiles) {
                    Platform.runLater(() -> {
                        progress.setProgress(0);
                        status.setText(totalFiles == 0 ? "No supported images found."
                                                        : "Analysing 0 / " + totalFiles + "… (click the bar to stop)");
                    });
                }
                @Override
                public void onFile(String path, int index, int totalFiles) {
                    Platform.runLater(() -> {
                        // Progress uses the zero-based index, so the bar shows the share finished
                        // before this file.
                        if (totalFiles > 0) progress.setProgress((double) index / totalFiles);
                        status.setText("Analysing " + (index + 1) + " / " + totalFiles + " — "
                                + new File(path).getName() + "  (click bar to stop)");
                    });
                }
                @Override
                public void onFile(String path) {}
                @Override
                public void onFaceStored(long groupId) {
                    // Track-as-they-go: upsert the person's tile so it appears
                    // immediately, not only after the whole folder is done.
                    scheduleTileUpsert(groupId);
                }
                @Override
                public void onDone(int photos, int faces) {
                    Platform.runLater(() -> {
                        importRunning = false;
                        cancelRequested = false;
                        progress.setCursor(javafx.scene.Cursor.DEFAULT);
                        javafx.scene.control.Tooltip.uninstall(progress, null);
                        hideProgress("Done: " + photos + " photos, " + faces + " faces.");
                    });
                }
                @Override
                public void onCancelled(int photos, int faces) {
                    Platform.runLater(() -> {
                        importRunning = false;
                        cancelRequested = false;
                        progress.setCursor(javafx.scene.Cursor.DEFAULT);
                        javafx.scene.control.Tooltip.uninstall(progress, null);
                        hideProgress("Import stopped: " + photos + " photos, " + faces + " faces analysed so far.");
                    });
                }
            }, () -> cancelRequested);
        });
    }

    /** Lets a controller push a contextual message into the status line. */
    public void setStatus(String message) {
        status.setText(message);
    }

    private void showProgress(String message) {
        progress.setProgress(-1);
        progress.setVisible(true);
        progress.setManaged(true);
        status.setText(message);
    }

    private void hideProgress(String message) {
        progress.setVisible(false);
        progress.setManaged(false);
        status.setText(message);
    }

    /** Bumped on each rebuild so batches of an older rebuild stop. */
    private int flowRenderToken = 0;

    /** Rebuilds the tile flow, adding the tiles in batches on the FX thread. */
    public void refreshFlow() {
        if (db == null) return;                       // no workspace attached yet
        final String q = search.getText();
        List<Models.PersonTile> tiles;
        // The preloaded list is used only with an empty search; any query goes back to the
        // database.
        if (preloadedTiles != null && (q == null || q.isBlank())) {
            tiles = preloadedTiles;
        } else if (q == null || q.isBlank()) {
            tiles = db.personTiles(null);
        } else {
            // Search by name OR by any photo/label candidate label.
            java.util.Set<Long> labelGroups = db.groupsWithLabel(q);
            java.util.LinkedHashMap<Long, Models.PersonTile> union = new java.util.LinkedHashMap<>();
            // Name matches come first in insertion order; groups that match by label only are
            // appended after them without duplicates.
            for (Models.PersonTile t : db.personTiles(q)) union.put(t.groupId(), t);
            if (!labelGroups.isEmpty()) {
                for (Models.PersonTile t : db.personTiles(null)) {
                    if (labelGroups.contains(t.groupId())) union.putIfAbsent(t.groupId(), t);
                }
            }
            tiles = new ArrayList<>(union.values());
        }
        // Co-presence filter: keep only tiles whose group appears in the
        // photos that contain every person in coPresenceFilter.
        java.util.Set<Long> coPresent = db.groupsCoPresentWith(coPresenceFilter);
        if (coPresent != null) {
            List<Models.PersonTile> filtered = new ArrayList<>();
            for (Models.PersonTile t : tiles) {
                if (coPresent.contains(t.groupId())) filtered.add(t);
            }
            tiles = filtered;
        }
        // Split tiles into named and unnamed sections, with a divider between them.
        List<Models.PersonTile> named = new ArrayList<>();
        List<Models.PersonTile> unnamed = new ArrayList<>();
        for (Models.PersonTile t : tiles) {
            if (t.name() == null || t.name().isBlank()) {
                unnamed.add(t);
            } else {
                named.add(t);
            }
        }
        // Build jobs: named tiles first, then divider, then unnamed tiles.
        List<java.util.function.Supplier<Node>> jobs = new ArrayList<>();
        for (Models.PersonTile t : named) jobs.add(() -> buildTile(t));
        if (!named.isEmpty() && !unnamed.isEmpty()) jobs.add(this::buildSectionDivider);
        for (Models.PersonTile t : unnamed) jobs.add(() -> buildTile(t));

        // Bumping the token first makes batches still queued from an earlier rebuild return at
        // their token check instead of adding stale tiles.
        int token = ++flowRenderToken;
        flow.getChildren().clear();
        // Render in small batches on the FX thread so large libraries don't
        // build every tile in one synchronous pass.
        renderFlowBatch(jobs, 0, token);
    }

    private void renderFlowBatch(List<java.util.function.Supplier<Node>> jobs,
                                 int from, int token) {
        // A newer refreshFlow has started, so this chain stops here.
        if (token != flowRenderToken) return;
        final int BATCH = 30;
        int to = Math.min(from + BATCH, jobs.size());
        for (int i = from; i < to; i++) flow.getChildren().add(jobs.get(i).get());
        // The next 30 tiles go through runLater, so the FX thread can handle input and paint
        // between batches.
        if (to < jobs.size()) Platform.runLater(() -> renderFlowBatch(jobs, to, token));
    }

    /** Divider shown between the named and unnamed sections of the people view. */
    private Node buildSectionDivider() {
        Separator sep = new Separator();
        sep.setPadding(new Insets(8, 0, 4, 0));
        sep.getStyleClass().add("invisible-separator");
        Label sectionLabel = new Label("Unidentified faces");
        sectionLabel.getStyleClass().add("muted-label");
        sectionLabel.setPadding(new Insets(0, 0, 4, 8));
        VBox divider = new VBox(sep, sectionLabel);
        divider.setFillWidth(true);
        // Span the full width minus the flow padding.
        divider.prefWidthProperty().bind(flow.widthProperty().subtract(
                flow.getPadding().getLeft() + flow.getPadding().getRight() + 2));
        divider.setMaxWidth(Double.MAX_VALUE);
        sep.setMaxWidth(Double.MAX_VALUE);
        return divider;
    }

    // ----- Drag-a-person-here filter next to the search field -----

    /** Builds the drop area placed next to the search box. */
    private HBox buildFilterDropArea() {
        filterDropArea.setAlignment(Pos.CENTER_LEFT);
        filterDropArea.setPadding(new Insets(4, 8, 4, 8));
        filterDropArea.setMinWidth(160);
        filterDropArea.getStyleClass().add("filter-drop-area");
        refreshFilterChips();

        filterDropArea.setOnDragOver(e -> {
            // Only accepts drags that carry the tile-drag prefix, so dropped files cannot add a
            // filter.
            if (groupDragId(e.getDragboard()) > 0) {
                e.acceptTransferModes(TransferMode.MOVE);
                if (!filterDropArea.getStyleClass().contains("filter-drop-active")) {
                    filterDropArea.getStyleClass().add("filter-drop-active");
                }
            }
            e.consume();
        });
        filterDropArea.setOnDragExited(e -> {
            filterDropArea.getStyleClass().remove("filter-drop-active");
            e.consume();
        });
        filterDropArea.setOnDragDropped(e -> {
            long g = groupDragId(e.getDragboard());
            boolean ok = false;
            if (g > 0) {
                coPresenceFilter.add(g);
                refreshFilterChips();
                refreshFlow();
                ok = true;
            }
            filterDropArea.getStyleClass().remove("filter-drop-active");
            e.setDropCompleted(ok);
            e.consume();
        });
        return filterDropArea;
    }

    /** Re-renders the chips inside the filter drop area. */
    private void refreshFilterChips() {
        filterDropArea.getChildren().clear();
        if (coPresenceFilter.isEmpty()) {
            Label hint = new Label("Drop people here to filter");
            hint.getStyleClass().add("filter-hint");
            filterDropArea.getChildren().add(hint);
            return;
        }
        for (long gid : coPresenceFilter) {
            Models.Group g = db.getGroup(gid);
            String label = (g != null && g.name() != null && !g.name().isBlank())
                    ? g.name() : "Unnamed";
            Label chip = new Label(label + "  ✕");
            chip.getStyleClass().add("filter-chip");
            chip.setOnMouseClicked(ev -> {
                coPresenceFilter.remove(gid);
                refreshFilterChips();
                refreshFlow();
            });
            filterDropArea.getChildren().add(chip);
        }
        Label show = new Label("Show");
        show.getStyleClass().add("filter-show");
        Tooltip.install(show, new Tooltip("Open a window of the photos where all selected people appear together"));
        show.setOnMouseClicked(ev -> showCoPresencePhotos());
        filterDropArea.getChildren().add(show);

        Label clear = new Label("Clear");
        clear.getStyleClass().add("filter-clear");
        clear.setOnMouseClicked(ev -> {
            coPresenceFilter.clear();
            refreshFilterChips();
            refreshFlow();
        });
        filterDropArea.getChildren().add(clear);
    }

    /** Opens a separate, always-on-top window showing thumbnails of the
     *  photos that contain every person in {@link #coPresenceFilter}. */
    private void showCoPresencePhotos() {
        if (coPresenceFilter.isEmpty()) return;
        List<Long> photoIds = db.photosCoPresentWith(coPresenceFilter);

        // Build descriptive title from the selected names.
        List<String> names = new ArrayList<>();
        for (long gid : coPresenceFilter) {
            Models.Group g = db.getGroup(gid);
            names.add(g != null && g.name() != null && !g.name().isBlank()
                    ? g.name() : "Unnamed");
        }
        String people = String.join(", ", names);

        // Build the photo grid container up front so thumbnails can be added later.
        FlowPane grid = new FlowPane(12, 12);
        grid.setPadding(new Insets(16));
        grid.setAlignment(Pos.TOP_LEFT);

        Label heading = new Label(photoIds.isEmpty()
                ? "No photos contain all of: " + people
                : photoIds.size() + " photo(s) with " + people);
        heading.getStyleClass().add("muted-label");
        heading.setPadding(new Insets(12, 16, 0, 16));

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox root = new VBox(6, heading, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        root.setStyle("-fx-background-color: #14141a;");

        Scene scene = new Scene(root, 720, 560);
        if (getScene() != null) {
            scene.getStylesheets().setAll(getScene().getStylesheets());
        }
        Stage stage = new Stage();
        stage.setTitle("Photos with " + people);
        stage.setScene(scene);
        applyAppIcons(stage);
        if (getScene() != null && getScene().getWindow() != null) {
            stage.initOwner(getScene().getWindow());
        }
        stage.setAlwaysOnTop(true);
        stage.show();

        // Populate thumbnails a few at a time so large result sets don't freeze the UI.
        populateResultThumbs(grid, photoIds, 0, heading, people);
    }

    /** Adds one batch of photo thumbnails to {@code grid} starting at index
     *  {@code from}, then schedules the next batch. */
    private void populateResultThumbs(FlowPane grid, List<Long> photoIds,
                                      int from, Label heading, String people) {
        final int BATCH = 16;
        int to = Math.min(from + BATCH, photoIds.size());
        for (int i = from; i < to; i++) {
            Models.Photo photo = db.getPhoto(photoIds.get(i));
            // Photos no longer in the database are skipped, so the grid can hold fewer than the
            // count shown.
            if (photo == null) continue;
            Node thumb = buildPhotoResultThumb(photo);
            if (thumb != null) grid.getChildren().add(thumb);
        }
        if (to < photoIds.size()) {
            int next = to;
            heading.setText("Loading " + to + " / " + photoIds.size()
                    + " photos with " + people + "…");
            // Each batch of 16 thumbnails is followed by a runLater for the next, so the window
            // stays responsive.
            Platform.runLater(() -> populateResultThumbs(grid, photoIds, next, heading, people));
        } else if (!photoIds.isEmpty()) {
            heading.setText(photoIds.size() + " photo(s) with " + people);
        }
    }

    /** Registers facelink icons on a secondary Stage. */
    private void applyAppIcons(Stage stage) {
        for (int size : new int[]{16, 32, 64, 128, 256, 512}) {
            // Missing icon sizes are skipped.
            var url = getClass().getResource("/icons/facelink_" + size + ".png");
            if (url != null) stage.getIcons().add(new Image(url.toExternalForm()));
        }
    }

    /** Builds a square thumbnail for one photo in the result grid. */
    private Node buildPhotoResultThumb(Models.Photo photo) {
        int SIZE = 150;
        javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView();
        iv.setPreserveRatio(true);
        iv.setFitWidth(SIZE);
        iv.setFitHeight(SIZE);
        try {
            File f = new File(photo.path());
            if (!f.exists()) return wrapPhotoThumb(missingThumb(SIZE), photo);
            // Loads in the background and downscaled to 150 px, preserving the ratio.
            Image img = new Image(f.toURI().toString(), SIZE, SIZE, true, true, true);
            iv.setImage(img);
        } catch (Exception e) {
            return wrapPhotoThumb(missingThumb(SIZE), photo);
        }
        StackPane frame = new StackPane(iv);
        frame.setPrefSize(SIZE, SIZE);
        frame.setStyle("-fx-background-color: #1e1e26; -fx-background-radius: 8;");
        return wrapPhotoThumb(frame, photo);
    }

    private StackPane missingThumb(int size) {
        Label missing = new Label("?");
        missing.setStyle("-fx-text-fill: #667; -fx-font-size: 28px;");
        StackPane ph = new StackPane(missing);
        ph.setPrefSize(size, size);
        ph.setStyle("-fx-background-color: #1e1e26; -fx-background-radius: 8;");
        return ph;
    }

    /** Wraps a square thumbnail in a VBox with a filename caption. */
    private Node wrapPhotoThumb(Node thumb, Models.Photo photo) {
        Label caption = new Label(new File(photo.path()).getName());
        caption.getStyleClass().add("muted-label");
        caption.setMaxWidth(150);
        caption.setWrapText(false);
        VBox box = new VBox(4, thumb, caption);
        box.setAlignment(Pos.TOP_CENTER);
        box.setCursor(javafx.scene.Cursor.HAND);
        Tooltip.install(box, new Tooltip("Click to open in editor:\n" + photo.path()));
        box.setOnMouseClicked(e -> openPersonForPhotoFile(photo.path()));
        return box;
    }

    /** The registered photo IDs for a tree node: the file itself for a leaf,
     *  or every registered photo under the folder. */
    private List<Long> targetPhotoIds(TreeItem<FileNode> item) {
        List<Long> ids = new ArrayList<>();
        // Returns an empty list for a null item or value; a folder with a null path also yields
        // none.
        if (item == null || item.getValue() == null) return ids;
        FileNode node = item.getValue();
        if (node.isFile()) {
            long pid = db.findPhotoByPath(node.path());
            // A negative id means the file is not registered, so nothing is added.
            if (pid >= 0) ids.add(pid);
        } else if (node.path() != null) {
            ids.addAll(db.photoIdsUnderFolder(node.path()));
        }
        return ids;
    }

    /** Export every target photo's face boxes (names, embeddings, thumbs) to a
     *  user-chosen {@code .flayout} file. */
    private void exportFacesFor(TreeItem<FileNode> item) {
        List<Long> ids = targetPhotoIds(item);
        if (ids.isEmpty()) {
            status.setText("Nothing to export: no registered images here.");
            return;
        }
        worker.submit(() -> {
            // Build the JSON off the FX thread, then ask where to save it.
            String json = new FaceLayoutIO(db).buildJson(ids);
            Platform.runLater(() -> {
                if (json == null) { status.setText("Nothing to export: files could not be read."); return; }
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Export faces to .flayout");
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("Face layout (*.flayout)", "*.flayout"));
                String suggested = item.getValue().isFile()
                        ? new File(item.getValue().path()).getName() + ".flayout"
                        : "faces.flayout";
                chooser.setInitialFileName(suggested);
                File out = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
                if (out == null) return;
                // Adds the extension when the chosen name lacks it, so "faces" is saved as
                // "faces.flayout".
                if (!out.getName().toLowerCase().endsWith(".flayout")) {
                    out = new File(out.getParentFile(), out.getName() + ".flayout");
                }
                try {
                    java.nio.file.Files.writeString(out.toPath(), json);
                    status.setText("Exported faces for " + ids.size() + " image(s) to " + out.getName() + ".");
                } catch (Exception e) {
                    status.setText("Export failed: " + e.getMessage());
                }
            });
        });
    }

    /** Import a user-chosen {@code .flayout} file into the target photos. */
    private void importFacesFor(TreeItem<FileNode> item) {
        List<Long> ids = targetPhotoIds(item);
        if (ids.isEmpty()) {
            status.setText("Nothing to import into: no registered images here.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import faces from .flayout");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Face layout (*.flayout)", "*.flayout"));
        File src = chooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (src == null) return;
        status.setText("Importing faces…");
        // Mark every touched person tile as "modified" with a green border
        // so the user can see what changed.
        modifiedBaseline = System.currentTimeMillis();
        acknowledgedGroups.clear();
        worker.submit(() -> {
            FaceLayoutIO.ImportResult result;
            try {
                result = new FaceLayoutIO(db).importLayout(src, ids);
            } catch (Exception e) {
                Platform.runLater(() -> status.setText("Import failed: " + e.getMessage()));
                return;
            }
            Platform.runLater(() -> {
                // Clears the cache so the rebuild reads tiles from the database again.
                preloadedTiles = null;
                refreshFlow();
                status.setText(result.updated() + " target file(s) updated from "
                        + src.getName() + ".");
            });
        });
    }

    /** Human-readable byte size: 9.8 KB, 12.3 MB, 4.1 GB … */
    static String formatFileSize(long bytes) {
        // Values under 1 KB are shown as whole bytes.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until under 1024 or at PB; 1,536,000 bytes gives 1.5 MB. Locale.US keeps
        // the dot as the decimal sign.
        while (size >= 1024 && unit < units.length - 1) { size /= 1024.0; unit++; }
        return String.format(java.util.Locale.US, "%.1f %s", size, units[unit]);
    }

    /** True while an import is running (drives the clickable-bar cancel). */
    private volatile boolean importRunning = false;
    private volatile boolean cancelRequested = false;

    // The "Registered files" window, while it is open.
    private Stage settingsStage;
    private Label settingsButton;

    private TreeView<FileNode> filesTree;
    private ComboBox<String> workspaceCombo;
    /** Path of the DB file currently attached — used to select the active
     *  entry in the workspace dropdown and to skip switching to it again. */
    private java.nio.file.Path currentDbFile;
    /** Invoked when the user picks a different workspace from the combo. */
    private java.util.function.Consumer<java.nio.file.Path> onWorkspaceRequested;

    private void revealPhotoOnDisk(String path) {
        if (!FileReveal.reveal(path)) {
            status.setText("File no longer exists: " + path);
        }
    }

    /** Selects and scrolls to the file leaf matching the typed full path or
     *  file name (case-insensitive). */
    private void selectInTree(TreeView<FileNode> tree, String text) {
        if (tree == null || tree.getRoot() == null) return;
        if (text == null || text.isBlank()) {
            tree.getSelectionModel().clearSelection();
            return;
        }
        String query = text.trim();
        // An exact full-path match, ignoring case, wins; otherwise the first leaf whose file name
        // matches in depth-first order is chosen.
        String queryName = baseName(query).toLowerCase();
        TreeItem<FileNode> pathHit = findLeaf(tree.getRoot(),
                n -> n.path() != null && n.path().equalsIgnoreCase(query));
        TreeItem<FileNode> match = pathHit != null ? pathHit
                : findLeaf(tree.getRoot(),
                n -> n.path() != null && baseName(n.path()).toLowerCase().equals(queryName));
        if (match == null) return;
        // Expand every ancestor so the leaf is visible, then select + scroll.
        for (TreeItem<FileNode> p = match.getParent(); p != null; p = p.getParent()) {
            p.setExpanded(true);
        }
        tree.getSelectionModel().select(match);
        int row = tree.getRow(match);
        if (row >= 0) tree.scrollTo(row);
    }

    private TreeItem<FileNode> findLeaf(TreeItem<FileNode> item,
                                        java.util.function.Predicate<FileNode> test) {
        FileNode n = item.getValue();
        // Only file leaves can match; folder rows are searched through but never returned.
        if (n != null && n.isFile() && test.test(n)) return item;
        for (TreeItem<FileNode> c : item.getChildren()) {
            TreeItem<FileNode> hit = findLeaf(c, test);
            if (hit != null) return hit;
        }
        return null;
    }

    private static String baseName(String path) {
        if (path == null) return "";
        // Takes the last separator of either kind, so Windows and Unix paths both give the file
        // name.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Singleton window listing every registered file as a tree: the folder
     * hierarchy on disk, with file-less single-child chains collapsed.
     * Double-clicking a file reveals it on disk.
     */
    private void showRegisteredFilesWindow() {
        if (settingsStage != null && settingsStage.isShowing()) {
            settingsStage.toFront();
            settingsStage.requestFocus();
            return;
        }
        TreeItem<FileNode> rootItem = new TreeItem<>(new FileNode("Registered files", null, false));
        rootItem.setExpanded(true);
        TreeView<FileNode> tree = new TreeView<>(rootItem);
        // Kept so tagging and pasting can refresh the file icons.
        filesTree = tree;
        tree.setShowRoot(true);
        Label heading = new Label("Loading files…");
        heading.getStyleClass().add("muted-label");
        heading.setPadding(new Insets(12, 16, 0, 16));

        // Photo preview pane, updated when a file is selected in the tree.
        ImageView preview = new ImageView();
        preview.setPreserveRatio(true);
        preview.setFitWidth(360);
        preview.setFitHeight(240);   // 3:2
        String[] previewPath = {null};
        preview.setOnMouseClicked(e -> {
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY
                    && e.getClickCount() == 2 && previewPath[0] != null) {
                openPersonForPhotoFile(previewPath[0]);
            }
        });
        preview.setCursor(javafx.scene.Cursor.HAND);
        Label previewCaption = new Label("Click a file to preview it");
        previewCaption.getStyleClass().add("muted-label");
        VBox previewBox = new VBox(6, preview, previewCaption);
        previewBox.setAlignment(Pos.CENTER);
        previewBox.setPadding(new Insets(10));
        previewBox.setMinHeight(270);   // 240 + captions
        previewBox.setStyle("-fx-background-color: #16161c;");

        tree.setCellFactory(tv -> new FileTreeCell(
                this::revealPhotoOnDisk,
                this::removeFileFromDatabase,
                this::removeFolderFromDatabase,
                node -> { /* the preview follows the selection listener below */ },
                this::exportFacesFor,
                this::importFacesFor,
                this::addSomeoneToFile,
                // "Open editor" menu item → open the editor on the most
                // relevant person in that photo.
                node -> { if (node.path() != null) openPersonForPhotoFile(node.path()); },
                this::copyFacesLayout,
                this::pasteFacesLayout,
                () -> faceLayoutClipboard != null && !faceLayoutClipboard.isEmpty(),
                node -> fileHasIdentifiedFace(node)));
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            FileNode n = sel == null ? null : sel.getValue();
            String newPath = (n != null && n.isFile()) ? n.path() : null;
            // Only redecode + repaint when the selection actually changes.
            if (Objects.equals(newPath, previewPath[0])) return;
            updateFilePreview(n, preview, previewCaption);
            previewPath[0] = newPath;
        });

        // Find bar: selects and scrolls to a file leaf matching what is
        // typed — by full path or by file name (case-insensitive).
        TextField finder = new TextField();
        finder.setPromptText("Type a file path or file name to locate it below…");
        finder.getStyleClass().add("date-field");
        finder.textProperty().addListener((obs, old, text) -> selectInTree(tree, text));
        HBox finderRow = new HBox(finder);
        HBox.setHgrow(finder, Priority.ALWAYS);
        finderRow.setPadding(new Insets(4, 16, 4, 16));

        VBox root = new VBox(6, heading, finderRow, tree, previewBox);
        VBox.setVgrow(tree, Priority.ALWAYS);
        root.setStyle("-fx-background-color: #14141a;");

        // Status bar at the bottom showing the total DB size.
        Label dbSize = new Label("Database size = " + formatFileSize(db.dbFileSizeBytes()));
        dbSize.getStyleClass().add("muted-label");
        HBox statusBar = new HBox(dbSize);
        statusBar.setPadding(new Insets(6, 12, 6, 12));
        statusBar.setStyle("-fx-background-color: #101015; -fx-border-color: #24242c; -fx-border-width: 1 0 0 0;");
        root.getChildren().add(statusBar);

        Scene scene = new Scene(root, 640, 720);
        if (getScene() != null) {
            scene.getStylesheets().setAll(getScene().getStylesheets());
        }
        Stage stage = new Stage();
        stage.setTitle("Registered files");
        stage.setScene(scene);
        applyAppIcons(stage);
        if (getScene() != null && getScene().getWindow() != null) {
            stage.initOwner(getScene().getWindow());
        }
        stage.setAlwaysOnTop(true);
        settingsStage = stage;
        stage.setOnHidden(e -> {
            // Only clears the field if it still points at this stage, so a later window is not
            // dropped by an older window's hidden event.
            if (settingsStage == stage) {
                settingsStage = null;
            }
        });
        stage.show();

        // Build the tree in the background, then add children in small FX
        // batches so opening the window stays responsive on huge libraries.
        worker.submit(() -> {
            int total = db.countPhotos();
            FolderNode treeRoot = new FolderNode();
            int[] fileCount = {0};
            db.streamAllPhotoPaths(path -> {
                insertPath(treeRoot, path);
                fileCount[0]++;
            });
            Platform.runLater(() -> {
                // Checks the count from countPhotos, not the number of streamed paths.
                if (total == 0) {
                    heading.setText("No files registered yet.");
                    return;
                }
                heading.setText(total + " file(s)");
                java.util.Deque<Runnable> work = new java.util.ArrayDeque<>();
                buildTreeItems(treeRoot, rootItem, work);
                drainTreeWork(work);
            });
        });
    }

    /** In-memory tree: folders plus the files that live directly inside them. */
    private static final class FolderNode {
        final TreeMap<String, FolderNode> subfolders = new TreeMap<>();
        final TreeMap<String, String> files = new TreeMap<>();   // name → full path
        // The real on-disk directory of this node; null for nodes that hold
        // no files directly.
        String realDir;
    }

    private static void insertPath(FolderNode root, String fullPath) {
        File f = new File(fullPath);
        String name = f.getName();
        String parent = f.getParent();
        List<String> segments = new ArrayList<>();
        if (parent != null) {
            // Splits on both '/' and '\\' and drops empty segments, so a leading slash or doubled
            // separators create no empty folder.
            for (String seg : parent.split("[/\\\\]")) {
                if (!seg.isEmpty()) segments.add(seg);
            }
        }
        FolderNode cur = root;
        for (String seg : segments) {
            cur = cur.subfolders.computeIfAbsent(seg, k -> new FolderNode());
        }
        // Each folder takes the real parent directory of a file inserted into it; folders with no
        // files keep null.
        cur.realDir = parent;
        cur.files.put(name, fullPath);
    }

    /** The real directory a (possibly compressed) node stands for. */
    private static String realDirOf(FolderNode node) {
        if (node.realDir != null) return node.realDir;
        // No files directly here: use the common path prefix of every real
        // directory beneath the node.
        List<String> dirs = new ArrayList<>();
        collectDescendantDirs(node, dirs);
        if (dirs.isEmpty()) return null;
        // A common prefix, by path segment, of ["/p/x/a", "/p/x/b"] is "/p/x"; the leading empty
        // segment of a Unix path is re-added below as "/".
        String[] first = dirs.get(0).split("[/\\\\]");
        int commonLen = first.length;
        char sep = dirs.get(0).indexOf('\\') >= 0 ? '\\' : '/';
        for (String d : dirs) {
            String[] segs = d.split("[/\\\\]");
            int i = 0;
            while (i < commonLen && i < segs.length && segs[i].equals(first[i])) i++;
            commonLen = i;
        }
        // Returns null when the directories share no leading segment.
        if (commonLen == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commonLen; i++) {
            if (i > 0) sb.append(sep);
            sb.append(first[i]);
        }
        String result = sb.toString();
        // Preserve a leading slash on Unix paths.
        if (sep == '/' && dirs.get(0).startsWith("/") && !result.startsWith("/")) {
            result = "/" + result;
        }
        return result;
    }

    private static void collectDescendantDirs(FolderNode node, List<String> out) {
        if (node.realDir != null) out.add(node.realDir);
        for (FolderNode child : node.subfolders.values()) collectDescendantDirs(child, out);
    }

    private void buildTreeItems(FolderNode node, TreeItem<FileNode> parentItem, Deque<Runnable> work) {
        buildTreeItems(node, parentItem, work, "");
    }

    private void buildTreeItems(FolderNode node, TreeItem<FileNode> parentItem, Deque<Runnable> work, String parentPath) {
        for (var e : node.subfolders.entrySet()) {
            String label = e.getKey();
            FolderNode child = e.getValue();
            String realPath = parentPath.isEmpty() ? "/" + e.getKey()
                    : parentPath + "/" + e.getKey();
            // Path compression: keep collapsing single-child, file-less chains.
            while (child.files.isEmpty() && child.subfolders.size() == 1) {
                var only = child.subfolders.firstEntry();
                label = label + "/" + only.getKey();
                realPath = realPath + "/" + only.getKey();
                child = only.getValue();
            }
            FolderNode fChild = child;
            String fLabel = label;
            String real = realDirOf(fChild);
            // Nodes with no files below them fall back to the path built from labels, which always
            // begins with "/".
            String fReal = real != null ? real : realPath;
            // Children are queued instead of built at once; each folder's own children are queued
            // only when that folder is added.
            work.add(() -> {
                TreeItem<FileNode> folderItem = new TreeItem<>(new FileNode(fLabel, fReal, false));
                parentItem.getChildren().add(folderItem);
                buildTreeItems(fChild, folderItem, work, fReal);
            });
        }
        for (var e : node.files.entrySet()) {
            String fileName = e.getKey();
            String fullPath = e.getValue();
            work.add(() -> parentItem.getChildren().add(
                    new TreeItem<>(new FileNode(fileName, fullPath, true))));
        }
    }

    private void drainTreeWork(Deque<Runnable> work) {
        final int BATCH = 40;
        // Runs at most 40 queued insertions per FX pulse, and schedules itself again until the
        // queue is empty.
        for (int i = 0; i < BATCH && !work.isEmpty(); i++) {
            work.poll().run();
        }
        if (!work.isEmpty()) {
            Platform.runLater(() -> drainTreeWork(work));
        }
    }

    private void updateFilePreview(FileNode node,
                                    javafx.scene.image.ImageView iv, Label caption) {
        if (node == null || !node.isFile() || node.path() == null) {
            iv.setImage(null);
            caption.setText("Click a file to preview it");
            return;
        }
        File f = new File(node.path());
        if (!f.exists()) {
            iv.setImage(null);
            caption.setText("File not found: " + node.label());
            return;
        }
        // Request a downscaled decode — saves both memory and CPU.
        Image img = new Image(f.toURI().toString(), 360, 240, true, true, true);
        iv.setImage(img);
        caption.setText(node.label());
    }

    private record FileNode(String label, String path, boolean isFile) {
        @Override public String toString() { return label; }
    }

    /**
     * Cell for file/folder rows: a face icon on files, click handling, and a
     * context menu to tag, edit, copy/paste face layouts, export/import faces,
     * and remove the file or folder from the catalog.
     */
    private static final class FileTreeCell extends TreeCell<FileNode> {
        private final Consumer<String> onFileReveal;
        private final Consumer<TreeItem<FileNode>> onRemove;
        private final Consumer<TreeItem<FileNode>> onRemoveFolder;
        private final Consumer<FileNode> onFilePreview;
        private final Consumer<TreeItem<FileNode>> onExport;
        private final Consumer<TreeItem<FileNode>> onImport;
        private final Consumer<FileNode> onAddSomeone;
        private final Consumer<FileNode> onOpenEditor;
        private final Consumer<FileNode> onCopyLayout;
        private final Consumer<FileNode> onPasteLayout;
        private final java.util.function.Supplier<Boolean> hasCopiedLayout;
        private final java.util.function.Predicate<FileNode> hasIdentifiedFace;

        FileTreeCell(Consumer<String> onFileReveal,
                     Consumer<TreeItem<FileNode>> onRemove,
                     Consumer<TreeItem<FileNode>> onRemoveFolder,
                     Consumer<FileNode> onFilePreview,
                     Consumer<TreeItem<FileNode>> onExport,
                     Consumer<TreeItem<FileNode>> onImport,
                     Consumer<FileNode> onAddSomeone,
                     Consumer<FileNode> onOpenEditor,
                     Consumer<FileNode> onCopyLayout,
                     Consumer<FileNode> onPasteLayout,
                     java.util.function.Supplier<Boolean> hasCopiedLayout,
                     java.util.function.Predicate<FileNode> hasIdentifiedFace) {
            this.onFileReveal = onFileReveal;
            this.onRemove = onRemove;
            this.onRemoveFolder = onRemoveFolder;
            this.onFilePreview = onFilePreview;
            this.onExport = onExport;
            this.onImport = onImport;
            this.onAddSomeone = onAddSomeone;
            this.onOpenEditor = onOpenEditor;
            this.onCopyLayout = onCopyLayout;
            this.onPasteLayout = onPasteLayout;
            this.hasCopiedLayout = hasCopiedLayout;
            this.hasIdentifiedFace = hasIdentifiedFace;
        }

        /** Tiny person glyph drawn at the left edge of every file row.
         *  Lights up green when the file already has a known person (or a
         *  saved candidate) so the user can spot at a glance which files
         *  need labeling and which are done. */
        private static Node buildFaceIcon(boolean hasPerson) {
            javafx.scene.shape.SVGPath person = new javafx.scene.shape.SVGPath();
            // Rounded head + shoulders silhouette inside a 16×16 viewport.
            person.setContent("M8 3.2c1.6 0 2.9 1.3 2.9 2.9S9.6 9 8 9 5.1 7.7 5.1 6.1 6.4 3.2 8 3.2z "
                    + "M2.6 14.2c0-2.6 2.4-4.2 5.4-4.2s5.4 1.6 5.4 4.2z");
            if (hasPerson) {
                person.setFill(javafx.scene.paint.Color.web("#33cc99"));
                person.setStroke(javafx.scene.paint.Color.web("#2aa17a"));
                Tooltip.install(person, new Tooltip("A person is identified in this file"));
            } else {
                person.setFill(javafx.scene.paint.Color.web("#6b6b73"));
                person.setStroke(javafx.scene.paint.Color.web("#4a4a52"));
                Tooltip.install(person, new Tooltip("No known face or candidate in this file"));
            }
            person.setStrokeWidth(0.6);
            javafx.scene.layout.StackPane holder = new javafx.scene.layout.StackPane(person);
            holder.setMinWidth(18);
            holder.setPrefWidth(18);
            return holder;
        }

        @Override
        protected void updateItem(FileNode node, boolean empty) {
            super.updateItem(node, empty);
            if (empty || node == null) {
                setText(null);
                setGraphic(null);
                setOnMouseClicked(null);
                setContextMenu(null);
                // Cells are reused, so an empty cell must clear its handlers, menu and style
                // class.
                getStyleClass().remove("file-leaf");
                return;
            }
            setText(node.label());
            // The face icon only sits on file leaves; folders get none.
            if (node.isFile()) {
                setGraphic(buildFaceIcon(hasIdentifiedFace.test(node)));
            } else {
                setGraphic(null);
            }

            ContextMenu menu = new ContextMenu();

            if (node.isFile()) {
                // File leaves: "Add someone…" sits at the top of the context menu.
                MenuItem addSomeone = new MenuItem("＋  Add someone…");
                addSomeone.setOnAction(e -> onAddSomeone.accept(node));
                menu.getItems().add(addSomeone);
                MenuItem openEditor = new MenuItem("✎  Open editor for this file");
                openEditor.setOnAction(e -> onOpenEditor.accept(node));
                // Opening and copying are disabled for files with no assigned face and no
                // candidate.
                if (!hasIdentifiedFace.test(node)) openEditor.setDisable(true);
                menu.getItems().add(openEditor);

                // Faces Clipboard: copy the file's face layout (named,
                // normalized boxes) and paste it onto any other file.
                MenuItem copyLayout = new MenuItem("⧉  Copy Faces Layout");
                copyLayout.setOnAction(e -> onCopyLayout.accept(node));
                if (!hasIdentifiedFace.test(node)) copyLayout.setDisable(true);
                MenuItem pasteLayout = new MenuItem("⇲  Paste Faces Layout");
                pasteLayout.setOnAction(e -> onPasteLayout.accept(node));
                // Paste stays disabled until a non-empty layout has been copied.
                if (hasCopiedLayout == null || !Boolean.TRUE.equals(hasCopiedLayout.get())) {
                    pasteLayout.setDisable(true);
                }
                menu.getItems().addAll(copyLayout, pasteLayout);
                menu.getItems().add(new SeparatorMenuItem());
            }

            MenuItem exportItem = new MenuItem("⬇  Export faces…");
            exportItem.setOnAction(e -> onExport.accept(getTreeItem()));
            MenuItem importItem = new MenuItem("⬆  Import faces…");
            importItem.setOnAction(e -> onImport.accept(getTreeItem()));
            menu.getItems().addAll(exportItem, importItem);

            if (node.isFile()) {
                if (!getStyleClass().contains("file-leaf")) {
                    getStyleClass().add("file-leaf");
                }
                Tooltip.install(this, new Tooltip(
                        "Single click: preview\nDouble click: open location\n" + node.path()));
                setOnMouseClicked(e -> {
                    if (e.getButton() != MouseButton.PRIMARY) return;
                    if (e.getClickCount() == 2) {
                        if (node.path() != null) onFileReveal.accept(node.path());
                    } else if (e.getClickCount() == 1) {
                        onFilePreview.accept(node);
                    }
                });
                MenuItem remove = new MenuItem("🗑  Remove the file from database");
                remove.setOnAction(e -> onRemove.accept(getTreeItem()));
                menu.getItems().add(new SeparatorMenuItem());
                menu.getItems().add(remove);
            } else {
                getStyleClass().remove("file-leaf");
                // Removes a tooltip that may be left over from when this reused cell showed a
                // file.
                Tooltip.uninstall(this, null);
                setOnMouseClicked(e -> {
                    if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
                        onFilePreview.accept(node);
                    }
                });
                if (node.path() != null) {
                    MenuItem removeFolder = new MenuItem("🗑  Remove folder from database");
                    removeFolder.setOnAction(e -> onRemoveFolder.accept(getTreeItem()));
                    menu.getItems().add(new SeparatorMenuItem());
                    menu.getItems().add(removeFolder);
                }
            }
            setContextMenu(menu);
        }
    }

    /** Owner for popups: the settings window when it is open (it is
     *  always-on-top, so plain dialogs would hide behind it), falling back
     *  to the main window. */
    private Window dialogOwner() {
        // The settings window is always on top, so dialogs are owned by it while it is open to
        // keep them from hiding behind it.
        if (settingsStage != null && settingsStage.isShowing()) return settingsStage;
        return getScene() != null ? getScene().getWindow() : null;
    }

    /**
     * Removes one file from the database: its faces, candidate labels, and
     * its tree node. The file on disk is untouched.
     */
    private void removeFileFromDatabase(TreeItem<FileNode> leaf) {
        if (leaf == null || leaf.getValue() == null || !leaf.getValue().isFile()) return;
        String path = leaf.getValue().path();
        if (path == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove file from database");
        confirm.setHeaderText(null);
        confirm.setContentText("Remove \"" + new File(path).getName()
                + "\" from the database?\n\n"
                + "This deletes its detected faces and name candidates from Face Link. "
                + "The file on disk is NOT deleted.");
        if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        confirm.initOwner(dialogOwner());
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The database call runs on the FX thread once OK is chosen.
        confirm.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            int removed = db.deletePhotoByPath(path);
            // A negative count means the path was not registered; the tree is left unchanged.
            if (removed < 0) {
                status.setText("File was not in the database: " + path);
                return;
            }
            // Drop the leaf from the tree and its folder if that is now empty.
            TreeItem<FileNode> folder = leaf.getParent();
            if (folder != null) {
                folder.getChildren().remove(leaf);
                // Removes the parent folder row only when it is now empty and is not the tree
                // root.
                if (folder.getChildren().isEmpty() && folder.getParent() != null) {
                    folder.getParent().getChildren().remove(folder);
                }
            }
            preloadedTiles = null;
            refreshFlow();
            status.setText("Removed " + new File(path).getName()
                    + " (" + removed + " face box(es)).");
        });
    }

    /**
     * Removes every registered photo under a folder node from the database,
     * via {@link Database#photoIdsUnderFolder(String)}, and prunes the tree.
     * File leaves are ignored.
     */
    private void removeFolderFromDatabase(TreeItem<FileNode> folderItem) {
        if (folderItem == null || folderItem.getValue() == null || folderItem.getValue().isFile()) return;
        String folderPath = folderItem.getValue().path();
        if (folderPath == null) {
            status.setText("This node isn't a real folder on disk.");
            return;
        }
        // A folder with no registered photos gets no confirmation dialog.
        int count = db.photoIdsUnderFolder(folderPath).size();
        if (count == 0) {
            status.setText("No registered photos under this folder.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove folder from database");
        confirm.setHeaderText(null);
        confirm.setContentText("Remove all " + count + " registered photo(s) under \""
                + new File(folderPath).getName() + "\" from the database?\n\n"
                + "This deletes their detected faces and name candidates from Face Link. "
                + "The files on disk are NOT deleted.");
        if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        confirm.initOwner(dialogOwner());
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            // removed[0] holds the photo count and removed[1] the face box count, as shown in the
            // status line.
            int[] removed = db.deletePhotosUnderFolder(folderPath);
            // Collapse the now-empty subtree in the tree.
            TreeItem<FileNode> node = folderItem;
            // Climbs while each ancestor becomes empty, but never removes the root, which has no
            // parent.
            while (node != null && node.getParent() != null) {
                TreeItem<FileNode> parent = node.getParent();
                parent.getChildren().remove(node);
                if (!parent.getChildren().isEmpty()) break;
                node = parent;   // keep climbing while ancestors empty
            }
            preloadedTiles = null;
            refreshFlow();
            status.setText("Removed " + removed[0] + " photo(s), " + removed[1]
                    + " face box(es) under " + new File(folderPath).getName() + ".");
        });
    }

    /**
     * A person tile is a fixed-width VBox so all tiles are the same width.
     * The visual is either a photo-derived portrait (when the group has one)
     * or a dashed placeholder (when nobody has been identified yet).
     * Clicking opens the editor; right-click merges or deletes; drag-to-tile merges.
     */
    private VBox buildTile(Models.PersonTile t) {
        Node visual;
        if (t.portrait() != null && t.portrait().length > 0) {
            visual = UiUtil.portrait(t.portrait(), 128);
        } else {
            visual = buildPlaceholderPortrait(t);
        }
        visual.setStyle("-fx-cursor: hand;");
        // Green border marks persons whose data changed since the last
        // photo load; acknowledged groups stop carrying the marker.
        boolean recentlyModified = t.modifiedAt() > modifiedBaseline
                && !acknowledgedGroups.contains(t.groupId());
        StackPane visualHolder = new StackPane(visual);
        visualHolder.setPadding(new Insets(3));
        visualHolder.setStyle(recentlyModified
                ? "-fx-border-color: #3ddc84; -fx-border-width: 3; -fx-border-radius: 8;"
                : "-fx-border-color: transparent; -fx-border-width: 3; -fx-border-radius: 8;");
        if (recentlyModified) {
            Tooltip.install(visualHolder,
                    new Tooltip("Modified since the last photo load"));
        }

        String display = (t.name() == null || t.name().isBlank()) ? "Unnamed" : t.name();
        Label name = new Label(display + "  (" + t.faceCount() + ")");
        name.getStyleClass().add("tile-label");
        if (recentlyModified) {
            name.setStyle("-fx-text-fill: #3ddc84; -fx-font-weight: bold;");
        }

        VBox box = new VBox(6, visualHolder, name);
        box.setAlignment(Pos.CENTER);
        box.setPrefWidth(140);
        box.setStyle("-fx-cursor: hand;");
        // findTileNode and indexOfDivider use this id prefix to tell tiles from the divider.
        box.setId("person-tile:" + t.groupId());
        box.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) openEditor(t.groupId());
        });

        ContextMenu cm = new ContextMenu();
        MenuItem merge = new MenuItem("⇢  Merge with…");
        merge.setOnAction(e -> mergeWithViaChooser(t));
        cm.getItems().add(merge);
        MenuItem del = new MenuItem("🗑  Delete " + display + " and all their boxes");
        del.setOnAction(e -> confirmAndDeletePerson(t));
        cm.getItems().add(del);
        box.setOnContextMenuRequested(e -> cm.show(box, e.getScreenX(), e.getScreenY()));

        // Drag this tile onto another tile to merge them (drop target only for
        // other tiles; sources can be dragged anywhere, but droppable onto tiles).
        box.setOnDragDetected(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            Dragboard dbd = box.startDragAndDrop(TransferMode.MOVE);
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(GROUP_DRAG_PREFIX + t.groupId());
            dbd.setContent(cc);
            // Snapshot the tile as the drag image so the user sees the source.
            try {
                javafx.scene.image.Image snap = box.snapshot(
                        TILE_SNAPSHOT_PARAMS, null);
                if (snap != null) dbd.setDragView(snap);
            } catch (Throwable ignored) {}
            e.consume();
        });
        box.setOnDragDone(e -> e.consume());
        box.setOnDragOver(e -> {
            long src = groupDragId(e.getDragboard());
            // A tile will not accept a drop of itself, so a group cannot be merged into itself.
            if (src > 0 && src != t.groupId()) {
                e.acceptTransferModes(TransferMode.MOVE);
                box.setStyle("-fx-cursor: hand; -fx-background-color: #23322c; -fx-background-radius: 10; -fx-border-color: #33cc99; -fx-border-width: 2; -fx-border-radius: 10;");
                e.consume();
            }
        });
        box.setOnDragExited(e -> { box.setStyle("-fx-cursor: hand;"); e.consume(); });
        box.setOnDragDropped(e -> {
            long src = groupDragId(e.getDragboard());
            if (src > 0 && src != t.groupId()) {
                box.setStyle("-fx-cursor: hand;");
                e.setDropCompleted(true);
                e.consume();
                // Runs after the drop completes, so the confirmation dialog does not block the
                // drag-and-drop event.
                Platform.runLater(() -> confirmAndMerge(src, t));
            }
        });

        return box;
    }

    private static final String GROUP_DRAG_PREFIX = "facelink-group-merge:";

    /** Returns the source group id from a group-drag dragboard, or -1 if this
     *  drag isn't a group drag (defends against external / photo-file drags
     *  hijacking tile drop handlers). */
    private static long groupDragId(Dragboard dbd) {
        // Returns -1 for anything that is not a tile drag; all callers treat only ids above 0 as
        // valid.
        if (dbd == null || !dbd.hasString() || dbd.getString() == null) return -1;
        String s = dbd.getString();
        if (!s.startsWith(GROUP_DRAG_PREFIX)) return -1;
        try {
            return Long.parseLong(s.substring(GROUP_DRAG_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Asks for confirmation, then deletes the person and all their face boxes. */
    private void confirmAndDeletePerson(Models.PersonTile t) {
        String display = (t.name() == null || t.name().isBlank()) ? "this person" : t.name();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete person");
        confirm.setHeaderText("Delete " + display + "?");
        confirm.setContentText("This removes the person and all " + db.faceCountForGroup(t.groupId())
                + " of their face box(es) from the photos.\n"
                + "The photo files themselves are not affected.");
        if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            int removed = db.deletePersonAndFaces(t.groupId());
            status.setText("Deleted " + display + " and " + removed + " face box(es).");
            removeTileFromFlow(t.groupId());
        });
    }

    /** Splice a single tile out of the flow without a full rebuild, and drop
     *  the section divider once one side of it is empty. The cache is
     *  updated in place so subsequent rebuilds reflect the deletion. */
    private void removeTileFromFlow(long groupId) {
        if (preloadedTiles != null) {
            preloadedTiles.removeIf(pt -> pt.groupId() == groupId);
        }
        Node tile = findTileNode(groupId);
        // A tile that is not on screen falls back to a full rebuild.
        if (tile == null) { refreshFlow(); return; }
        flow.getChildren().remove(tile);
        // Remove the divider when the named or the unnamed section is now empty.
        int dividerIdx = indexOfDivider();
        if (dividerIdx < 0) return;
        boolean tilesBefore = false, tilesAfter = false;
        for (int i = 0; i < flow.getChildren().size(); i++) {
            Node n = flow.getChildren().get(i);
            boolean isTile = n.getId() != null && n.getId().startsWith("person-tile:");
            if (isTile) {
                if (i < dividerIdx) tilesBefore = true;
                else tilesAfter = true;
            }
        }
        if (!tilesBefore || !tilesAfter) {
            flow.getChildren().remove(dividerIdx);
        }
    }

    /** Right-click → "Merge with…" — opens the chooser so the user can pick
     *  any existing person (or type a new name) to absorb the source group
     *  into. Equivalent to dragging onto that person's tile. */
    private void mergeWithViaChooser(Models.PersonTile source) {
        NameChooser.Choice choice = NameChooser.show(
                db, getScene(),
                "Merge with…",
                "Choose the person to merge \""
                        + (source.name() == null || source.name().isBlank() ? "Unnamed" : source.name())
                        + "\" into",
         source.groupId(), null, null);
        if (choice == null) return;
        long targetGroupId = choice.existingGroupId() > 0
                ? choice.existingGroupId()
                : db.createGroup(choice.newName().trim(), null, 0L);
        // Choosing the source itself in the chooser does nothing.
        if (targetGroupId == source.groupId()) return;
        // Build a PersonTile snapshot for the chosen target so we can reuse the
        // standard merge confirmation + flow updater.
        Models.PersonTile target = null;
        for (Models.PersonTile pt : db.personTiles(null)) {
            if (pt.groupId() == targetGroupId) { target = pt; break; }
        }
        // A target missing from personTiles, possibly a just-created empty group, ends the merge
        // silently.
        if (target == null) return;
        confirmAndMerge(source.groupId(), target);
    }

    /** Show a confirmation popup and, when accepted, merge the source group
     *  into the target tile and update the flow in place. Returns true if the
     *  merge actually happened, false if the user cancelled or the merge could
     *  not run. */
    private boolean confirmAndMerge(long sourceGroupId, Models.PersonTile target) {
        Models.Group src = db.getGroup(sourceGroupId);
        if (src == null) return false;
        String srcName = (src.name() == null || src.name().isBlank()) ? "Unnamed" : src.name();
        String tgtName = (target.name() == null || target.name().isBlank()) ? "Unnamed" : target.name();

        // Only confirm once per session; later drag-to-merges apply immediately.
        if (!mergeConfirmedThisSession) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Merge people");
            confirm.setHeaderText("Merge " + srcName + " into " + tgtName + "?");
            confirm.setContentText("All faces, photos and family links of " + srcName
                    + " move to " + tgtName + ".\n"
                    + "The surviving name will be \"" + tgtName + "\".\n\n"
                    + "This confirmation is shown only once per session; "
                    + "further drag-to-merge actions will apply immediately.");
            if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
            confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            Optional<ButtonType> answer = confirm.showAndWait();
            if (answer.isEmpty() || answer.get() != ButtonType.OK) return false;
            mergeConfirmedThisSession = true;
        }

        // Manual merge changes data too — paint it green like import changes.
        modifiedBaseline = System.currentTimeMillis() - 1;
        acknowledgedGroups.clear();
        int moved = db.mergeGroups(sourceGroupId, target.groupId());
        // A negative count means the merge did not run; the flow is left unchanged.
        if (moved < 0) return false;
        status.setText("Merged " + srcName + " into " + tgtName + " ("
                + moved + " face(s) moved).");
        applyMergeToFlow(sourceGroupId, target.groupId());
        return true;
    }

    /** One-time per-session confirmation guard for merges. */
    private boolean mergeConfirmedThisSession = false;

    /** Update the live tile flow + preloaded cache to reflect a completed
     *  merge, without rebuilding the entire grid. Removes the source tile
     *  and replaces the target tile with a freshly-built one. */
    private void applyMergeToFlow(long sourceGroupId, long targetGroupId) {
        Node srcTile = findTileNode(sourceGroupId);
        Node tgtTile = findTileNode(targetGroupId);
        // If either tile is not rendered, for example because a filter hides it, a full rebuild is
        // used.
        if (srcTile == null || tgtTile == null) { refreshFlow(); return; }
        Models.PersonTile updated = db.personTile(targetGroupId);
        if (updated == null) { refreshFlow(); return; }
        VBox newTile = buildTile(updated);
        int idx = flow.getChildren().indexOf(tgtTile);
        if (idx >= 0) flow.getChildren().set(idx, newTile);
        flow.getChildren().remove(srcTile);
        if (preloadedTiles != null) {
            preloadedTiles.removeIf(pt -> pt.groupId() == sourceGroupId);
            for (int i = 0; i < preloadedTiles.size(); i++) {
                if (preloadedTiles.get(i).groupId() == targetGroupId) {
                    preloadedTiles.set(i, updated);
                    // Returns once the target entry is replaced; if the target is missing from the
                    // cache it is not added.
                    return;
                }
            }
        }
    }

    /** Coalesces per-face tile updates from the background worker into one
     *  FX-thread flush. */
    private final java.util.Set<Long> pendingTileUpserts = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile boolean tileFlushScheduled = false;

    /** Reused SnapshotParameters for tile drag views. */
    private static final javafx.scene.SnapshotParameters TILE_SNAPSHOT_PARAMS;
    static {
        TILE_SNAPSHOT_PARAMS = new javafx.scene.SnapshotParameters();
        TILE_SNAPSHOT_PARAMS.setFill(javafx.scene.paint.Color.TRANSPARENT);
    }

    private void scheduleTileUpsert(long groupId) {
        pendingTileUpserts.add(groupId);
        // Only the first face since the last flush schedules a runLater; later faces only join the
        // pending set.
        if (tileFlushScheduled) return;
        tileFlushScheduled = true;
        Platform.runLater(() -> {
            // The flag is cleared before the snapshot, so a face stored during the flush schedules
            // a new one instead of being lost.
            tileFlushScheduled = false;
            // Snapshot and clear the pending set under the lock so concurrent
            // worker adds aren't lost mid-iteration.
            List<Long> batch;
            // The synchronized set has to be locked by hand while it is copied, because iterating
            // it is not atomic.
            synchronized (pendingTileUpserts) {
                batch = new ArrayList<>(pendingTileUpserts);
                pendingTileUpserts.clear();
            }
            for (long gid : batch) upsertTileDuringImport(gid);
        });
    }

    /** Add a newly-identified person's tile to the live flow without rebuilding
     *  the entire grid. If a tile for the group is already displayed, replace
     *  it in place; otherwise insert it before the section divider (for named
     *  tiles) or append at the end. */
    private void upsertTileDuringImport(long groupId) {
        if (db == null) return;
        Models.PersonTile tile = db.personTile(groupId);
        if (tile == null) return;
        // Update the pre-loaded cache so any subsequent rebuild includes this tile.
        if (preloadedTiles != null) {
            boolean found = false;
            for (int i = 0; i < preloadedTiles.size(); i++) {
                if (preloadedTiles.get(i).groupId() == groupId) {
                    preloadedTiles.set(i, tile);
                    found = true;
                    break;
                }
            }
            if (!found) preloadedTiles.add(tile);
        }
        String q = search.getText();
        boolean filtered = (q != null && !q.isBlank()) || !coPresenceFilter.isEmpty();
        Node existing = findTileNode(groupId);
        if (existing != null) {
            int idx = flow.getChildren().indexOf(existing);
            if (idx >= 0) flow.getChildren().set(idx, buildTile(tile));
            return;
        }
        // With a search or co-presence filter active, an unknown tile is not inserted because the
        // filter might exclude it; an existing tile is still replaced above.
        if (filtered) return; // a filter is active; don't add tiles it may exclude
        boolean isNamed = tile.name() != null && !tile.name().isBlank();
        VBox newTile = buildTile(tile);
        if (isNamed) {
            // Insert the new named tile before the section divider so it stays
            // in the named section. indexOfDivider returns -1 if no divider yet.
            int dividerIdx = indexOfDivider();
            if (dividerIdx >= 0) {
                flow.getChildren().add(dividerIdx, newTile);
                return;
            }
        }
        flow.getChildren().add(newTile);
    }

    /** Index of the section divider, or -1 if there isn't one yet. */
    private int indexOfDivider() {
        for (int i = 0; i < flow.getChildren().size(); i++) {
            Node n = flow.getChildren().get(i);
            // Every tile id starts with "person-tile:", so the first child without that prefix is
            // taken to be the section divider.
            if (n.getId() == null || !n.getId().startsWith("person-tile:")) {
                // The only non-tile children we ever add are the divider.
                return i;
            }
        }
        return -1;
    }

    /** Find the existing tile node for a group, or null. */
    private Node findTileNode(long groupId) {
        String id = "person-tile:" + groupId;
        for (Node n : flow.getChildren()) {
            if (id.equals(n.getId())) return n;
        }
        return null;
    }

    private StackPane buildPlaceholderPortrait(Models.PersonTile t) {
        String initial = "?";
        if (t.name() != null && !t.name().isBlank()) {
            initial = t.name().trim().substring(0, 1).toUpperCase();
        }
        // The placeholder shows the first letter of the trimmed name in upper case, or "?" when
        // there is no name.
        Label letter = new Label(initial);
        letter.setStyle("-fx-text-fill: #33cc99; -fx-font-size: 44px; -fx-font-weight: bold;");
        StackPane pane = new StackPane(letter);
        pane.getStyleClass().add("placeholder-portrait");
        pane.setPrefSize(128, 128);
        pane.setMinSize(128, 128);
        pane.setMaxSize(128, 128);
        pane.setStyle("-fx-background-color: #23232e; -fx-background-radius: 12; "
                + "-fx-border-color: #33cc99; -fx-border-width: 1.5; -fx-border-radius: 12; "
                + "-fx-border-style: dashed;");
        javafx.scene.control.Tooltip.install(pane, new javafx.scene.control.Tooltip(
                "No face identified yet — click to open and identify this person."));
        return pane;
    }

    // ----- Drop photos to tag them with a specific person -----

    /** Handles photos dropped onto the person drop area. */
    private void startPersonImport(List<File> files) {
        // A null or empty drop does nothing.
        if (files == null || files.isEmpty()) return;
        NameChooser.Choice choice = NameChooser.show(
                db, getScene(),
                "Import photos for a person",
                "Choose a known person or type a new name", 0L, null, null);
        if (choice == null) return;
        // A new name creates its group before analysis starts, so the tag pass has an id to use.
        final long personGroupId = choice.existingGroupId() > 0
                ? choice.existingGroupId()
                : db.createGroup(choice.newName().trim(), null, 0L);
        showProgress("Importing…");
        importRunning = true;
        cancelRequested = false;
        progress.setCursor(javafx.scene.Cursor.HAND);
        javafx.scene.control.Tooltip.install(progress,
                new javafx.scene.control.Tooltip("Click to stop the import"));

        final int totalSelected = files.size();
        // Track the new tiles in the live grid the moment each face is saved,
        // instead of waiting for the whole folder.
        modifiedBaseline = System.currentTimeMillis();
        acknowledgedGroups.clear();
        worker.submit(() -> {
            final int[] analysedNew = {0};
            final boolean[] cancelled = {false};
            analysis.analyze(files, new AnalysisService.Progress() {
                @Override public void onFile(String path, int index, int totalFiles) {
                    Platform.runLater(() -> {
                        // Analysis fills the first half of the bar; the tagging pass below fills
                        // the second half.
                        if (totalFiles > 0) progress.setProgress(0.5 * index / totalFiles);
                        status.setText("Analysing " + (index + 1) + " / " + totalFiles + " — "
                                + new File(path).getName() + "  (click bar to stop)");
                    });
                }
                @Override public void onFile(String path) {}
                @Override public void onFaceStored(long groupId) {
                    scheduleTileUpsert(groupId);
                }
                @Override public void onDone(int photos, int faces) { analysedNew[0] = photos; }
                @Override public void onCancelled(int photos, int faces) {
                    analysedNew[0] = photos;
                    cancelled[0] = true;
                }
            }, () -> cancelRequested);

            // If analysis was cancelled, skip the tagging pass.
            if (cancelled[0]) {
                Platform.runLater(() -> {
                    importRunning = false;
                    cancelRequested = false;
                    progress.setCursor(javafx.scene.Cursor.DEFAULT);
                    javafx.scene.control.Tooltip.uninstall(progress, null);
                    hideProgress("Import stopped during analysis.");
                    upsertTileDuringImport(personGroupId);
                });
                return;
            }

            // Tag pass: add the person as a candidate label on every registered
            // photo in the selection, skipping photos that already list them.
            final List<File> imageFiles = analysis.collectImageFiles(files);
            int tagged = 0, skipped = 0, seen = 0;
            final int totalImages = imageFiles.size();
            for (File f : imageFiles) {
                // cancelRequested is volatile, so a click on the FX thread is seen here on the
                // next file.
                if (cancelRequested) break;
                seen++;
                final int done = seen;
                Platform.runLater(() -> {
                    // Math.max keeps the division off zero when no image files were collected.
                    progress.setProgress(0.5 + 0.5 * done / Math.max(1, totalImages));
                    status.setText("Tagging " + done + " / " + totalImages + "…");
                });
                long photoId = db.findPhotoByPath(f.getAbsolutePath());
                // Files that analysis did not register have no photo id and are skipped.
                if (photoId < 0) continue;                            // not (or no longer) registered
                if (db.hasPhotoCandidate(photoId, personGroupId)) continue;  // already tagged
                db.addPhotoCandidate(photoId, personGroupId);
                db.linkGroupPhoto(personGroupId, photoId);
                tagged++;
            }
            // The analysis count covers only newly analysed photos, so the remainder is reported
            // as already analysed; it is clamped at 0 below.
            skipped = totalImages - analysedNew[0];
            final int taggedCount = tagged;
            final int skippedCount = Math.max(0, skipped);
            final boolean wasStopped = cancelRequested;
            Platform.runLater(() -> {
                importRunning = false;
                cancelRequested = false;
                progress.setCursor(javafx.scene.Cursor.DEFAULT);
                javafx.scene.control.Tooltip.uninstall(progress, null);
                hideProgress(wasStopped
                        ? "Import stopped: tagged " + taggedCount + " so far."
                        : "Imported " + totalSelected + " photo(s): tagged "
                            + taggedCount + " with this person"
                            + (skippedCount > 0 ? ", " + skippedCount + " already analysed." : "."));
                upsertTileDuringImport(personGroupId);
            });
        });
    }

    // -- Faces Clipboard ---------------------------------------------------

    /** A copied face: normalized box + name + already-extracted thumbnail and
     *  embedding, so pasting skips re-detection and re-crop. */
    private record CopiedFace(double rx, double ry, double rw, double rh,
                              String name, byte[] thumbnail, double[] embedding,
                              Models.NameStatus status) {}
    private List<CopiedFace> faceLayoutClipboard = null;
    private String faceLayoutClipboardSource = null;

    private void copyFacesLayout(FileNode node) {
        if (node == null || !node.isFile() || node.path() == null) return;
        long photoId = db.findPhotoByPath(node.path());
        if (photoId < 0) { status.setText("Not a registered photo: "
                + new File(node.path()).getName()); return; }
        copyFacesLayoutForPhoto(photoId);
    }

    /** True when a faces layout has been copied. */
    public boolean hasFaceLayoutClipboard() {
        return faceLayoutClipboard != null && !faceLayoutClipboard.isEmpty();
    }

    /** Copies the given photo's faces layout into the clipboard (normalized
     *  boxes plus the known person names). */
    public void copyFacesLayoutForPhoto(long photoId) {
        Models.Photo photo = db.getPhoto(photoId);
        if (photo == null) return;
        // Math.max(1, …) avoids dividing by zero when a stored width or height is 0; boxes are
        // saved as fractions of the photo size.
        double pw = Math.max(1, photo.width()), ph = Math.max(1, photo.height());
        List<CopiedFace> copied = new ArrayList<>();
        for (Models.Face f : db.facesForPhoto(photoId)) {
            String name = null;
            if (f.groupId() > 0) {
                Models.Group g = db.getGroup(f.groupId());
                if (g != null && g.name() != null && !g.name().isBlank()) name = g.name();
            }
            copied.add(new CopiedFace(f.x() / pw, f.y() / ph, f.w() / pw, f.h() / ph, name,
                    f.thumbnail(), f.embedding(), f.nameStatus()));
        }
        faceLayoutClipboard = copied;
        faceLayoutClipboardSource = new File(photo.path()).getName();
        status.setText("Copied " + copied.size() + " face box(es) from "
                + faceLayoutClipboardSource + ".");
    }

    private void pasteFacesLayout(FileNode node) {
        if (node == null || !node.isFile() || node.path() == null) return;
        long photoId = db.findPhotoByPath(node.path());
        if (photoId < 0) { status.setText("Not a registered photo: "
                + new File(node.path()).getName()); return; }
        pasteFacesLayoutForPhoto(photoId);
    }

    /** Replaces the given photo's faces with the clipboard layout (if any).
     *  Named persons are matched by name (reused when present, created when
     *  not). Returns the number of pasted faces, or -1 when there is nothing
     *  to paste. */
    public int pasteFacesLayoutForPhoto(long photoId) {
        if (faceLayoutClipboard == null || faceLayoutClipboard.isEmpty()) {
            status.setText("No faces layout copied yet.");
            return -1;
        }
        Models.Photo photo = db.getPhoto(photoId);
        if (photo == null) return -1;
        int pw = Math.max(1, photo.width()), ph = Math.max(1, photo.height());

        // Everything visible changes — mark new/updated tiles green right away.
        modifiedBaseline = System.currentTimeMillis();
        acknowledgedGroups.clear();

        // Existing faces are cleared before pasting, so pasting replaces the layout rather than
        // adding to it.
        db.clearFacesForPhoto(photoId);
        int applied = 0;
        for (CopiedFace cf : faceLayoutClipboard) {
            long groupId = 0;
            if (cf.name() != null && !cf.name().isBlank()) {
                // Names are matched against existing groups; a name that is not found creates a
                // new group.
                long existing = db.findGroupByName(cf.name());
                groupId = existing > 0 ? existing : db.createGroup(cf.name(), null, 0L);
            }
            // Fractions are scaled back to this photo's pixel size; for example rx 0.25 on a 4000
            // px wide photo gives x = 1000.
            int x = (int) Math.round(cf.rx() * pw);
            int y = (int) Math.round(cf.ry() * ph);
            int w = (int) Math.round(cf.rw() * pw);
            int h = (int) Math.round(cf.rh() * ph);
            // Missing thumbnails or embeddings are stored as empty arrays, and a missing status
            // becomes CONFIRMED.
            db.insertFace(photoId, groupId, x, y, w, h,
                    cf.thumbnail() == null ? new byte[0] : cf.thumbnail(),
                    cf.embedding() == null ? new double[0] : cf.embedding(),
                    cf.status() == null ? Models.NameStatus.CONFIRMED : cf.status());
            if (groupId > 0) {
                db.linkGroupPhoto(groupId, photoId);
                db.touchGroup(groupId);
            }
            applied++;
        }
        preloadedTiles = null;
        refreshFlow();
        if (filesTree != null) filesTree.refresh();
        status.setText("Pasted " + applied + " face box(es) onto "
                + new File(photo.path()).getName() + ".");
        return applied;
    }

    // -- "Add someone…" — manual person tagging ---------------------------

    /** Pick a known person (or create a new one) and attach them to {@code
     *  node}'s photo as a candidate label. Doesn't require an existing face
     *  on the photo. */
    private void addSomeoneToFile(FileNode node) {
        if (node == null || !node.isFile() || node.path() == null) return;
        long photoId = db.findPhotoByPath(node.path());
        if (photoId < 0) {
            status.setText("Not a registered photo: " + new File(node.path()).getName());
            return;
        }
        // Temporarily drop the always-on-top flag on the settings window so
        // the NameChooser popup isn't hidden behind it; restore on dismiss.
        javafx.stage.Window owner;
        boolean wasOnTop = false;
        // While the registered files window is open, it owns the chooser, and its always-on-top
        // flag is lowered during the chooser and restored in the finally block.
        if (settingsStage != null && settingsStage.isShowing()) {
            owner = settingsStage;
            wasOnTop = settingsStage.isAlwaysOnTop();
            if (wasOnTop) settingsStage.setAlwaysOnTop(false);
        } else {
            owner = getScene() != null ? getScene().getWindow() : null;
        }
        NameChooser.Choice choice;
        try {
            choice = NameChooser.show(db, getScene(),
                    owner,
                    "Add someone",
                    "Tag a person as appearing in \""
                            + new File(node.path()).getName() + "\"", -1L, null, null);
        } finally {
            if (wasOnTop && settingsStage != null) settingsStage.setAlwaysOnTop(true);
        }
        if (choice == null) return;
        long groupId = choice.existingGroupId() > 0
                ? choice.existingGroupId()
                : db.createGroup(choice.newName().trim(), null, 0L);
        // Already a face of this person on the photo? Leave it alone.
        for (Models.Face f : db.facesForPhoto(photoId)) {
            if (f.groupId() == groupId) {
                status.setText(new File(node.path()).getName()
                        + " already has that person.");
                return;
            }
        }
        if (db.hasPhotoCandidate(photoId, groupId)) {
            status.setText(new File(node.path()).getName()
                    + " already lists that person as a candidate.");
            return;
        }
        modifiedBaseline = System.currentTimeMillis();
        acknowledgedGroups.clear();
        db.addPhotoCandidate(photoId, groupId);
        // Refresh the catalog so the new tile appears.
        preloadedTiles = null;
        refreshFlow();
        if (filesTree != null) filesTree.refresh();
        String who = choice.existingGroupId() > 0
                ? (db.getGroup(groupId) != null ? db.getGroup(groupId).name() : "person")
                : choice.newName().trim();
        status.setText("Tagged " + who + " in " + new File(node.path()).getName() + ".");
    }

    /** True when {@code node} (a file leaf) already has at least one face
     *  assigned to a person OR a candidate label, so buildFaceIcon() can pick
     *  the right icon color. */
    private boolean fileHasIdentifiedFace(FileNode node) {
        if (node == null || !node.isFile() || node.path() == null) return false;
        long photoId = db.findPhotoByPath(node.path());
        if (photoId < 0) return false;
        for (Models.Face f : db.facesForPhoto(photoId)) {
            if (f.groupId() > 0) return true;
        }
        return !db.candidatesForPhoto(photoId).isEmpty();
    }

    /** Opens the editor on the most relevant person in the photo at
     *  {@code path}. Faces are considered left-to-right by face-center X.
     *
     *  The choice is, in priority order:
     *     1. First named person (groupId > 0 with a real name)
     *     2. First face assigned to any group (even if unnamed)
     *     3. First photo candidate label
     *  Otherwise it is just announced in the status bar. */
    private void openPersonForPhotoFile(String path) {
        long photoId = db.findPhotoByPath(path);
        if (photoId < 0) {
            status.setText("Not a registered photo: " + new File(path).getName());
            return;
        }
        List<Models.Face> faces = db.facesForPhoto(photoId);
        // Faces are sorted by centre x; for example x 100, w 40 gives key 120.
        faces.sort(java.util.Comparator.comparingInt(f -> f.x() + f.w() / 2));
        long targetGroup = -1;
        // 1. First named person in left-to-right order.
        for (Models.Face f : faces) {
            if (f.groupId() <= 0) continue;
            Models.Group g = db.getGroup(f.groupId());
            if (g == null || g.name() == null || g.name().isBlank()) continue;
            targetGroup = f.groupId();
            break;
        }
        // 2. Any identified face (may be unnamed).
        if (targetGroup < 0) {
            for (Models.Face f : faces) {
                if (f.groupId() > 0) { targetGroup = f.groupId(); break; }
            }
        }
        // 3. Fall back to the first photo candidate.
        if (targetGroup < 0) {
            List<Models.PersonTile> cands = db.candidatesForPhoto(photoId);
            // Candidate order follows candidatesForPhoto, because faces are the only thing sorted
            // here.
            if (!cands.isEmpty()) targetGroup = cands.get(0).groupId();
        }
        if (targetGroup < 0) {
            status.setText("No identified person in " + new File(path).getName() + ".");
            return;
        }
        openEditorAtPhoto(targetGroup, photoId);  // jump to the photo the user came from
    }

    public void openEditor(long groupId) {
        openEditorAtPhoto(groupId, -1);
    }

    /** Open the editor on {@code groupId} and pre-select {@code photoId} so
     *  the user lands on the file they came from. */
    public void openEditorAtPhoto(long groupId, long photoId) {
        acknowledgedGroups.add(groupId); // clicked tile stops being highlighted
        // At most one editor is shown; any open one is removed first.
        getChildren().removeIf(node -> node instanceof PeopleEditor);
        PeopleEditor editor = new PeopleEditor(db, groupId, photoId, this, () -> {
            getChildren().removeIf(node -> node instanceof PeopleEditor);
            refreshFlow();
        });
        getChildren().add(editor);
    }

    /** Lets the editor ask main to switch the open editor to another group. */
    public void switchEditor(long groupId) {
        getChildren().removeIf(n -> n instanceof PeopleEditor);
        openEditor(groupId);
    }
}
