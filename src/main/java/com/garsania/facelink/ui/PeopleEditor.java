package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.detection.AnalysisService;
import com.garsania.facelink.detection.NamePropagationService;
import com.garsania.facelink.model.Models;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Per-person editor screen. Left: image + parents/children. Right: a top
 * thumbnail strip of this person's pictures with the currently-selected photo
 * rendered full-size below it, plus a panel of all known faces; each face box
 * is drawn individually on the selected photo. Has an X button to return to
 * the grid.
 */
public class PeopleEditor extends StackPane {

    private final Database db;
    private final long groupId;
    private final Runnable onClose;
    private final MainScreen main;
    private final VBox rightBottom = new VBox();
    /** The photo shown full-size, in drawn (rotated) orientation; -1 = none. */
    private long currentPhotoId = -1L;
    /** Divider positions, persisted across rebuilds of the right side. */
    private double verticalDividerPos = 0.34;
    private SplitPane verticalSplit;
    private double globalDividerPos = 0.80;
    private SplitPane globalSplit;
    private Region globalFacesPanel;            // cached so it survives refreshes
    private VBox globalFacesList;
    private ScrollPane globalFacesScroll;
    private TextField globalFacesFilter;
    /** Last known inner size of the photo viewer pane. */
    private double lastPhotoPaneW = 0.0;
    private double lastPhotoPaneH = 0.0;

    public PeopleEditor(Database db, long groupId, MainScreen main, Runnable onClose) {
        this(db, groupId, -1L, main, onClose);
    }

    /**
     * @param initialPhotoId if > 0 and the photo exists, open the editor with
     *                       this photo selected and rendered; otherwise it
     *                       falls back to this person's first photo. Pass -1
     *                       for the default.
     */
    public PeopleEditor(Database db, long groupId, long initialPhotoId, MainScreen main, Runnable onClose) {
        this.db = db;
        this.groupId = groupId;
        this.main = main;
        this.onClose = onClose;
        // The id is used only if it is positive and the photo row exists. Otherwise currentPhotoId
        // stays -1 and buildCenter chooses the first photo.
        if (initialPhotoId > 0 && db.getPhoto(initialPhotoId) != null) {
            this.currentPhotoId = initialPhotoId;
        }

        setStyle("-fx-background-color: rgba(0,0,0,0.55);");
        setPadding(new Insets(16));

        BorderPane panel = new BorderPane();
        panel.setStyle("-fx-background-color: #1e1e26; -fx-background-radius: 14;");
        panel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // buildLeft must run before buildRight; both read db, but the right side also reads
        // currentPhotoId, which was set just above.
        javafx.scene.layout.Region leftPanel = buildLeft();
        SplitPane split = new SplitPane(leftPanel, buildRight());
        split.setDividerPositions(0.26);
        // Only the right side (photo + strip + faces panel) grows when the dialog
        // expands; the left side (picture, parents/children, name) keeps its size.
        SplitPane.setResizableWithParent(leftPanel, false);
        panel.setCenter(split);

        Button close = new Button("✕");
        close.getStyleClass().add("icon-button");
        close.setOnAction(e -> onClose.run());
        HBox top = new HBox(close);
        top.setAlignment(Pos.CENTER_RIGHT);
        top.setPadding(new Insets(6, 10, 0, 0));
        panel.setTop(top);

        getChildren().add(panel);
        StackPane.setAlignment(panel, Pos.CENTER);
    }

    /** Left side: large image, family relations, editable name. */
    private javafx.scene.layout.Region buildLeft() {
        VBox left = new VBox(12);
        left.setPadding(new Insets(20));
        left.setAlignment(Pos.CENTER);

        Models.Group g = db.getGroup(groupId);

        // Parents row (portraits with names; click or right-click → go/remove)
        Label parentsLbl = sectionLabel("Parents");
        HBox parents = relationRow(db.parentsOf(groupId), true);

        // Big portrait (double-click to rotate 90°)
        ImageView big = UiUtil.portrait(g != null ? g.portrait() : null, 220);
        big.setCursor(javafx.scene.Cursor.HAND);
        javafx.scene.control.Tooltip.install(big, new javafx.scene.control.Tooltip("Double-click to rotate 90°"));
        big.setOnMouseClicked(e -> {
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY && e.getClickCount() == 2) {
                rotatePortrait();
            }
        });

        // Name (editable, centered)
        TextField name = new TextField(g != null && g.name() != null ? g.name() : "");
        name.setPromptText("Name");
        name.setMaxWidth(240);
        name.setAlignment(Pos.CENTER);
        name.getStyleClass().add("name-field");
        name.setOnAction(e -> commitName(name.getText()));
        // Focus loss commits the name as well as Enter. A name typed and then clicked away from is
        // still saved and may trigger a merge.
        name.focusedProperty().addListener((o, was, now) -> { if (was && !now) commitName(name.getText()); });

        // Birth / death dates (free text, so manual dates like "~1950" or "c.1820")
        // — each with a small calendar button to pick a full date instead.
        TextField birth = new TextField(db.birthDate(groupId) == null ? "" : db.birthDate(groupId));
        birth.setPromptText("Born (e.g. 1950)");
        birth.getStyleClass().add("date-field");
        TextField death = new TextField(db.deathDate(groupId) == null ? "" : db.deathDate(groupId));
        death.setPromptText("Died");
        death.getStyleClass().add("date-field");
        // Both dates are written together on each commit, so editing one field also rewrites the
        // other with its current text.
        Runnable commitDates = () -> db.setLifeDates(groupId, birth.getText(), death.getText());
        birth.focusedProperty().addListener((o, was, now) -> { if (was && !now) commitDates.run(); });
        death.focusedProperty().addListener((o, was, now) -> { if (was && !now) commitDates.run(); });
        birth.setOnAction(e -> commitDates.run());
        death.setOnAction(e -> commitDates.run());

        HBox birthBox = dateFieldWithPicker(birth, "birth", commitDates);
        HBox deathBox = dateFieldWithPicker(death, "death", commitDates);
        HBox datesRow = new HBox(8, labeledField("Birth", birthBox), labeledField("Death", deathBox));
        datesRow.setAlignment(Pos.CENTER);
        datesRow.setMaxWidth(260);

        // Children row (portraits with names; click or right-click → go/remove)
        Label childrenLbl = sectionLabel("Children");
        HBox children = relationRow(db.childrenOf(groupId), false);

        // Parents section sits above the portrait, children below the name.
        VBox parentsGroup = new VBox(3, parentsLbl, parents);
        parentsGroup.setAlignment(Pos.CENTER);
        VBox childrenGroup = new VBox(3, childrenLbl, children);
        childrenGroup.setAlignment(Pos.CENTER);
        VBox.setMargin(childrenGroup, new Insets(8, 0, 0, 0));
        left.getChildren().addAll(parentsGroup, big, name, datesRow, childrenGroup);

        // Open the genealogy-tree view from this person.
        Button tree = new Button("🌳  Genealogy tree");
        tree.getStyleClass().add("genealogy-button");
        tree.setMaxWidth(240);
        tree.setOnAction(e -> showGenealogyTree());
        HBox treeBar = new HBox(tree);
        treeBar.setAlignment(Pos.CENTER);
        treeBar.setPadding(new Insets(12, 20, 16, 20));

        // Scrollable details area above a pinned bottom bar, so the genealogy
        // button never runs off the bottom of a small window.
        BorderPane panel = new BorderPane();
        ScrollPane detailScroll = new ScrollPane(left);
        detailScroll.setFitToWidth(true);
        detailScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        detailScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        panel.setCenter(detailScroll);
        panel.setBottom(treeBar);
        return panel;
    }

    /** A date text field followed by a small calendar button that opens a date picker
     *  to fill it with a full date. Manual typing is preserved; the picked date
     *  overwrites the field and commits. */
    private HBox dateFieldWithPicker(TextField field, String which, Runnable commit) {
        // The picker is invisible, unmanaged and zero-width, so it takes no room in the row. It
        // exists only to pop up its calendar when the 📅 button calls show().
        DatePicker picker = new DatePicker();
        picker.setVisible(false);
        picker.setManaged(false);
        picker.setMaxWidth(0);
        picker.valueProperty().addListener((o, a, d) -> {
            // Clearing the picker sets a null value, and seeding it before show() is no pick;
            // ignoring both keeps the typed text from being overwritten.
            if (d != null && picker.isShowing()) {
                field.setText(d.toString());
                commit.run();
            }
        });

        Button calBtn = new Button("📅");
        calBtn.getStyleClass().add("date-icon-button");
        calBtn.setTooltip(new Tooltip("Pick a full " + which + " date"));
        calBtn.setOnAction(e -> {
            // Seed the picker from whatever's already typed, if it parses.
            LocalDate seed = parsePartialDate(field.getText());
            // An unparsable text leaves the picker's previous value in place, so the calendar
            // opens on the last date picked here or on today.
            if (seed != null) picker.setValue(seed);
            picker.show();
        });

        HBox box = new HBox(2, field, calBtn, picker);
        box.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(field, Priority.ALWAYS);
        return box;
    }

    /** Parse a full date typed as YYYY, YYYY-MM, or YYYY-MM-DD (partial = start).
     *  Returns null for anything else (e.g. "~1950", "c.1820"). */
    private static LocalDate parsePartialDate(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("^(\\d{4})(?:-(\\d{1,2}))?(?:-(\\d{1,2}))?$").matcher(t);
            if (!m.matches()) return null;
            int y = Integer.parseInt(m.group(1));
            int mo = m.group(2) != null ? Integer.parseInt(m.group(2)) : 1;
            int d = m.group(3) != null ? Integer.parseInt(m.group(3)) : 1;
            // The 1..31 check does not cover per-month lengths. "1950-02-30" passes here, and
            // LocalDate.of then throws; the catch below turns that into null.
            if (mo < 1 || mo > 12 || d < 1 || d > 31) return null;
            return LocalDate.of(y, mo, d);
        } catch (Exception e) { return null; }
    }

    /** A small caption stacked above a field node. */
    private VBox labeledField(String caption, Node field) {
        Label c = new Label(caption);
        c.getStyleClass().add("muted-label");
        c.setStyle("-fx-font-size: 10px;");
        VBox box = new VBox(2, c, field);
        box.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /** Open the genealogy browser rooted at this person. */
    private void showGenealogyTree() {
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        GenealogyView.open(db, owner, personId -> main.openEditor(personId), groupId);
    }

    /** Rotate the editor's generic portrait by 90° and persist it. */
    private void rotatePortrait() {
        Models.Group g = db.getGroup(groupId);
        if (g == null || g.portrait() == null || g.portrait().length == 0) return;
        try {
            java.awt.image.BufferedImage src =
                    javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(g.portrait()));
            if (src == null) return;
            // The output swaps width and height. Translating by h and then rotating 90° maps
            // source (x, y) to (h - y, x), a clockwise turn. A 400x300 source becomes 300x400.
            int w = src.getWidth(), h = src.getHeight();
            java.awt.image.BufferedImage dst =
                    new java.awt.image.BufferedImage(h, w, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D gr = dst.createGraphics();
            java.awt.geom.AffineTransform at = new java.awt.geom.AffineTransform();
            at.translate(h, 0);
            at.rotate(Math.toRadians(90));
            gr.drawImage(src, at, null);
            gr.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(dst, "png", out);
            db.setGroupPortrait(groupId, out.toByteArray());

            // Rebuild the left pane so it shows the rotated portrait.
            javafx.scene.control.SplitPane split =
                    (javafx.scene.control.SplitPane) ((BorderPane) getChildren().get(0)).getCenter();
            Region newLeft = buildLeft();
            split.getItems().set(0, newLeft);
            // The new left node must be marked non-resizable again, because that flag belongs to
            // the replaced node and not to the split position.
            SplitPane.setResizableWithParent(newLeft, false);
            main.refreshFlow();
        } catch (Exception ignored) { }
    }

    private Label sectionLabel(String s) {
        Label l = new Label(s);
        l.getStyleClass().add("muted-label");
        return l;
    }

    /**
     * A horizontal scrolling row of related people as portraits with full names.
     * Click or right-click a portrait for "Go to <person>" and "Remove link". The
     * trailing ＋ opens a name picker to add a new relation.
     */
    private HBox relationRow(List<Long> relatedGroupIds, boolean asParent) {
        HBox strip = new HBox(8);
        strip.setAlignment(Pos.CENTER_LEFT);
        strip.setPadding(new Insets(4));

        for (long relId : relatedGroupIds) {
            Models.Group rg = db.getGroup(relId);
            VBox tile = new VBox(2,
                    UiUtil.portrait(rg != null ? rg.portrait() : null, 56),
                    smallName(rg));
            tile.setAlignment(Pos.CENTER);
            // Left-click opens a small context menu right under the portrait,
            // mirroring the right-click menu.
            tile.setCursor(javafx.scene.Cursor.HAND);
            String relName = rg != null && rg.name() != null && !rg.name().isBlank()
                    ? rg.name() : "this person";
            ContextMenu cm = new ContextMenu();
            MenuItem go = new MenuItem("👤  Go to " + relName);
            // main.switchEditor is used here, while the genealogy tree calls main.openEditor.
            go.setOnAction(e -> main.switchEditor(relId));
            MenuItem remove = new MenuItem("✖  Remove link");
            remove.setOnAction(e -> {
                // The argument order follows addFamilyLink: the first id is the parent. For a
                // parent tile, relId is the parent of this person.
                if (asParent) db.removeFamilyLink(relId, groupId);
                else          db.removeFamilyLink(groupId, relId);
                main.refreshFlow();
                refreshLeft();
            });
            cm.getItems().addAll(go, remove);
            tile.setOnMouseClicked(e -> {
                if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                    cm.show(tile, javafx.geometry.Side.BOTTOM, 0, 0);
                    e.consume();
                }
            });
            tile.setOnContextMenuRequested(e -> {
                cm.show(tile, e.getScreenX(), e.getScreenY());
                e.consume();
            });
            strip.getChildren().add(tile);
        }

        Button plus = new Button("＋");
        plus.getStyleClass().add("accent-button");
        plus.setMinSize(44, 44);
        plus.setOnAction(e -> addRelation(asParent));
        VBox plusHolder = new VBox(plus);
        plusHolder.setAlignment(Pos.CENTER);
        strip.getChildren().add(plusHolder);

        // Keep the row within the narrow left panel: allow a compact viewport
        // height and horizontal scrolling, instead of forcing a tall strip.
        ScrollPane sp = new ScrollPane(strip);
        sp.setFitToHeight(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setPrefViewportHeight(80);
        HBox row = new HBox(sp);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(360);
        return row;
    }

    private Label smallName(Models.Group g) {
        String n = g != null && g.name() != null && !g.name().isBlank() ? g.name() : "?";
        Label l = new Label(n);
        l.setStyle("-fx-text-fill: #dddddd; -fx-font-size: 10px;");
        return l;
    }

    /** Pick an existing name or type a new one, then link it. */
    private void addRelation(boolean asParent) {
        List<Long> existing = asParent ? db.parentsOf(groupId) : db.childrenOf(groupId);
        NameChooser.Choice choice = NameChooser.show(db, getScene(),
                asParent ? "Add parent" : "Add child",
                asParent ? "Choose an existing person or type a new parent's name"
                         : "Choose an existing person or type a new child's name",
                groupId, existing, null);
        if (choice == null) return;

        long otherGroupId;
        // An existing pick wins over a typed name. A blank typed name with no pick links nothing.
        if (choice.existingGroupId() > 0) {
            otherGroupId = choice.existingGroupId();
        } else if (choice.newName() != null && !choice.newName().isBlank()) {
            // A new relation starts with no portrait and a rep-face id of 0.
            otherGroupId = db.createGroup(choice.newName().trim(), null, 0);
        } else return;

        // addFamilyLink(parent, child): for a parent row the chosen person is the parent,
        // otherwise this person is.
        if (asParent) db.addFamilyLink(otherGroupId, groupId);   // other is parent of us
        else          db.addFamilyLink(groupId, otherGroupId);   // we are parent of other
        main.refreshFlow();
        refreshLeft();
    }

    private void commitName(String text) {
        String trimmed = text == null ? null : text.trim();

        // If the typed name already belongs to a different group, the two are
        // the same person -> merge this group into the existing one.
        if (trimmed != null && !trimmed.isBlank()) {
            long existing = db.findGroupByName(trimmed);
            if (existing > 0 && existing != groupId) {
                db.mergeGroups(groupId, existing);
                main.refreshFlow();
                // This editor closes first: onClose removes every open editor, so the survivor's
                // editor is opened after it and stays.
                onClose.run();               // close this one
                main.openEditor(existing);   // and open the surviving group
                return;
            }
        }

        // A blank or null name is passed to renameGroup as is; only non-blank names are checked
        // for a merge.
        db.renameGroup(groupId, trimmed);
        main.refreshFlow();
        refreshRightPhotoOnly();
        refreshLeft();
    }

    private void refreshLeft() {
        javafx.scene.control.SplitPane split =
                (javafx.scene.control.SplitPane) ((BorderPane) getChildren().get(0)).getCenter();
        // The divider position is read before the swap and restored after it, because replacing a
        // SplitPane item can reset the divider.
        double pos = split.getDividerPositions()[0];
        Region newLeft = buildLeft();
        split.getItems().set(0, newLeft);
        // Keep the left side at its size: only the right (photo) side grows.
        SplitPane.setResizableWithParent(newLeft, false);
        split.setDividerPositions(pos);
    }

    /** Strip tile for one of this person's faces; clicking it shows that photo full size. */
    private StackPane buildThumbnail(Models.Face f, boolean hasLabels, boolean hasCandidates) {
        byte[] thumbBytes = f.thumbnail();
        // A missing thumbnail is re-cropped from the photo file in its stored orientation and
        // saved, so later builds reuse it. If the crop fails, the tile shows the empty-portrait
        // form.
        if (thumbBytes == null || thumbBytes.length == 0) {
            Models.Photo ph = db.getPhoto(f.photoId());
            if (ph != null) {
                thumbBytes = AnalysisService.cropThumbnailFromFile(new File(ph.path()),
                        ph.orientation(), f.x(), f.y(), f.w(), f.h());
                if (thumbBytes != null && thumbBytes.length > 0) db.setFaceThumbnail(f.id(), thumbBytes);
            }
        }
        ImageView iv = UiUtil.portrait(thumbBytes, 90);
        StackPane holder = new StackPane(iv);
        // The id encodes the photo id. highlightThumbnail, updateStripThumbnail and doSyncStrip
        // find tiles by parsing it, so the prefix and number format must stay in step with
        // photoIdOfThumb.
        holder.setId(THUMB_ID_PREFIX + f.photoId());
        holder.setPadding(new Insets(3));
        // The tile is highlighted only if its photo is the one currently rendered.
        holder.setStyle(thumbHolderStyle(f.photoId() == currentPhotoId));
        holder.setCursor(javafx.scene.Cursor.HAND);

        if (hasLabels) {
            holder.getChildren().add(cornerBadge("🏷", Pos.BOTTOM_LEFT, "#e0a838",
                    "This photo has labels"));
        }
        if (hasCandidates) {
            holder.getChildren().add(cornerBadge("＋", Pos.BOTTOM_RIGHT, "#33cc99",
                    "This photo has name candidates"));
        }

        // Click shows the photo at its full size.
        holder.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) showFullPhoto(f.photoId());
        });

        // Drop a person chip onto a thumbnail: assign that person to this tile's face.
        holder.setOnDragOver(e -> {
            if (isChipDrag(e.getDragboard())) {
                e.acceptTransferModes(TransferMode.MOVE);
                // The drop-target border is an inline style, which replaces the whole style.
                // DragExited must therefore restore thumbHolderStyle rather than just clear the
                // border.
                holder.setStyle("-fx-border-color: " + DROP_HEX + "; -fx-border-width: " + THUMB_BORDER_WIDTH + ";"
                        + " -fx-border-radius: 6; -fx-background-radius: 6; -fx-background-color: #2a3316;");
            }
            e.consume();
        });
        holder.setOnDragExited(e -> {
            holder.setStyle(thumbHolderStyle(f.photoId() == currentPhotoId));
            e.consume();
        });
        holder.setOnDragDropped(e -> {
            Dragboard dbd = e.getDragboard();
            boolean ok = false;
            long gid = isChipDrag(dbd) ? chipGroupId(dbd) : -1;
            if (gid > 0) ok = true;
            // setDropCompleted and consume must run before the database work. The assignment is
            // deferred to the next pulse so it runs after the drag gesture has unwound.
            e.setDropCompleted(ok);
            e.consume();
            if (gid > 0) {
                Platform.runLater(() -> assignPersonToFace(f, gid));
            }
        });

        final long facePhotoId = f.photoId();
        // faceThumb is the thumbnail as loaded with the face and not a re-crop done above. If the
        // face had none, "Set as default image" does nothing.
        final byte[] faceThumb = f.thumbnail();
        final long faceId = f.id();
        holder.setOnContextMenuRequested(e -> {
            ContextMenu cm = new ContextMenu();
            MenuItem setDefault = new MenuItem("★  Set as default image");
            setDefault.setOnAction(ev -> {
                if (faceThumb != null) {
                    db.setGroupPortraitAndRep(groupId, faceThumb, faceId);
                    main.refreshFlow();
                    refreshLeft();
                }
            });
            cm.getItems().add(setDefault);
            MenuItem addLabel = new MenuItem("🏷  Add label…");
            addLabel.setOnAction(ev -> addLabelToPhoto(facePhotoId));
            cm.getItems().add(addLabel);
            addLayoutCopyPasteItems(cm, facePhotoId);
            cm.show(holder, e.getScreenX(), e.getScreenY());
        });
        return holder;
    }

    /** Photo side of the editor: thumbnail strip (top) + selected photo (bottom). */
    private Region buildCenter() {
        // Inner vertical split: thumbnail strip (top), photo preview (bottom).
        SplitPane vertical = new SplitPane();
        vertical.setOrientation(javafx.geometry.Orientation.VERTICAL);

        FlowPane thumbs = new FlowPane(8, 8);
        thumbStrip = thumbs;
        thumbs.setPadding(new Insets(12));
        thumbs.setStyle("-fx-background-color: #1e1e26;");

        // Faces come in db order. That order decides the strip order and which photo is shown
        // first.
        List<Models.Face> faces = db.facesForGroup(groupId);

        // One thumbnail per face of this person, in face order.
        Set<Long> facePhotoIds = new HashSet<>();
        for (Models.Face f : faces) facePhotoIds.add(f.photoId());
        Set<Long> photosWithLabels = db.photosWithAnyLabel(facePhotoIds);
        Set<Long> photosWithCandidates = db.photosWithAnyCandidate(facePhotoIds);
        // This builds one tile per face, so a photo with two faces of this person gets two tiles
        // with the same id. doSyncStrip keeps only the first face per photo when it adds tiles.
        for (Models.Face f : faces) {
            thumbs.getChildren().add(buildThumbnail(f,
                    photosWithLabels.contains(f.photoId()),
                    photosWithCandidates.contains(f.photoId())));
        }

        // Pictures linked to this person that have no face of theirs on file
        // yet — shown with a "?" badge (not a box). Open one to identify it.
        java.util.Set<Long> photosWithFace = new java.util.HashSet<>();
        for (Models.Face f : faces) photosWithFace.add(f.photoId());
        List<Long> candidatePhotoIds = new ArrayList<>();
        // A photo linked to the person with none of their faces on it gets a "?" tile. Its id
        // still goes into candidatePhotoIds even when the photo row is gone, so it may be picked
        // to show first.
        for (long pid : db.photoIdsForGroup(groupId)) {
            if (!photosWithFace.contains(pid)) {
                candidatePhotoIds.add(pid);
                Models.Photo ph = db.getPhoto(pid);
                if (ph == null) continue;   // photo row removed -> skip
                Node tile = buildCandidatePhotoTile(ph);
                // buildCandidatePhotoTile returns null when the file is missing or fails to load,
                // and such a photo gets no tile.
                if (tile != null) thumbs.getChildren().add(tile);
            }
        }
        ScrollPane thumbScroll = new ScrollPane(thumbs);
        thumbScroll.setFitToWidth(true);

        // The photo area — kept in a field so refreshRightPhotoOnly replaces
        // only its content.
        rightBottom.setAlignment(Pos.CENTER);
        rightBottom.setPadding(new Insets(12));
        rightBottom.setStyle("-fx-background-color: #16161c;");

        // Which picture to show: keep the current one if still valid, else the
        // first of this person's faces, else the first candidate picture. The
        // initial render is deferred until the pane has real bounds so it is
        // sized to the pane.
        long photoToShow = -1L;
        if (currentPhotoId > 0 && db.getPhoto(currentPhotoId) != null) {
            photoToShow = currentPhotoId;   // rebuilding the editor keeps your picture
        } else if (!faces.isEmpty()) {
            photoToShow = faces.get(0).photoId();
        } else if (!candidatePhotoIds.isEmpty()) {
            photoToShow = candidatePhotoIds.get(0);
        }
        // When nothing was found, the old currentPhotoId is kept, even an id whose photo row is
        // gone.
        currentPhotoId = photoToShow > 0 ? photoToShow : currentPhotoId;
        final long deferredPhoto = photoToShow;

        ScrollPane bottomScroll = new ScrollPane(rightBottom);
        bottomScroll.setFitToWidth(true);
        bottomScroll.setFitToHeight(true);
        bottomScroll.viewportBoundsProperty().addListener((obs, oldB, newB) -> {
            // Always remember the pane's current size for the photo fit.
            lastPhotoPaneW = newB.getWidth();
            lastPhotoPaneH = newB.getHeight();

            // First real width: render the deferred photo.
            boolean firstRealBounds = (oldB == null || oldB.getWidth() < 60)
                    && newB.getWidth() > 60;
            // The guard on rightBottom being empty stops a second first render when the fallback
            // runLater below has already drawn the photo.
            if (firstRealBounds && deferredPhoto > 0 && rightBottom.getChildren().isEmpty()) {
                showFullPhoto(deferredPhoto);
                return;
            }
            // On the first event oldB can be null with width under 60. Later events always have
            // oldB, so the 4px comparison below does not see null unless currentPhotoId was
            // already positive at the first event.
            if (currentPhotoId <= 0) return;           // no photo shown yet
            // Ignore tiny size changes; re-render after real ones.
            if (Math.abs(oldB.getHeight() - newB.getHeight()) < 4
                    && Math.abs(oldB.getWidth() - newB.getWidth()) < 4) return;
            long pid = currentPhotoId;
            // The re-render is skipped if another photo was selected before this runs.
            Platform.runLater(() -> { if (currentPhotoId == pid) showFullPhoto(pid); });
        });
        // Fallback: render the deferred photo soon after layout if bounds were slow.
        if (deferredPhoto > 0) {
            Platform.runLater(() -> {
                // The check skips the render when the listener already drew this photo or the user
                // switched photos.
                if (rightBottom.getChildren().isEmpty() && currentPhotoId == deferredPhoto) {
                    javafx.geometry.Bounds vb = bottomScroll.getViewportBounds();
                    if (vb != null && vb.getWidth() > 60) {
                        lastPhotoPaneW = vb.getWidth();
                        lastPhotoPaneH = vb.getHeight();
                    }
                    showFullPhoto(deferredPhoto);
                }
            });
        }

        vertical.getItems().addAll(thumbScroll, bottomScroll);
        // verticalDividerPos is a field, so rebuilding the centre restores the last position the
        // user set. The listener below keeps it current.
        vertical.setDividerPositions(verticalDividerPos);
        verticalSplit = vertical;
        vertical.getDividers().get(0).positionProperty()
                .addListener((o, a, b) -> verticalDividerPos = b.doubleValue());
        return vertical;
    }

    /** Right area: the thumbnail+photo split plus, on the right, the
     *  Global Faces panel. */
    private Region buildRight() {
        Region center = buildCenter();
        // The global faces panel is built once and reused in every rebuild, so its filter text and
        // scroll position survive. A JavaFX node can sit in only one parent, and setting it into
        // the new SplitPane takes it out of the old one.
        if (globalFacesPanel == null) globalFacesPanel = buildGlobalFacesPanel();

        SplitPane horizontal = new SplitPane();
        horizontal.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
        horizontal.getItems().addAll(center, globalFacesPanel);
        // The divider position is restored from the field for the same reason as the vertical
        // split.
        horizontal.setDividerPositions(globalDividerPos);
        globalSplit = horizontal;
        horizontal.getDividers().get(0).positionProperty()
                .addListener((o, a, b) -> globalDividerPos = b.doubleValue());
        // Keep the Global Faces panel at its size: only the picture side grows.
        SplitPane.setResizableWithParent(globalFacesPanel, false);
        return horizontal;
    }

    /** Right panel: a filterable, scrollable list of every named person. Drag
     *  an entry onto a face box or thumbnail to identify that face. */
    private Region buildGlobalFacesPanel() {
        Label header = new Label("All known faces");
        header.setStyle("-fx-text-fill: #cfe9dd; -fx-font-size: 12px; -fx-font-weight: bold;");
        header.setPadding(new Insets(0, 0, 2, 2));

        TextField filter = new TextField();
        filter.setPromptText("Filter people…");
        filter.getStyleClass().add("date-field");          // compact rounded field
        // Every keystroke rebuilds the whole list from db.personTiles.
        filter.textProperty().addListener((o, a, b) -> populateGlobalFaces(b));
        globalFacesFilter = filter;

        globalFacesList = new VBox(6);
        globalFacesList.setPadding(new Insets(6, 0, 0, 0));
        populateGlobalFaces(null);

        ScrollPane scroll = new ScrollPane(globalFacesList);
        globalFacesScroll = scroll;
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background: #191921; -fx-background-color: #191921;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox panel = new VBox(6, header, filter, scroll);
        panel.setPadding(new Insets(10));
        panel.setMinWidth(160);
        panel.setStyle("-fx-background-color: #191921;");
        return panel;
    }

    /** Rebuild the Global Faces list from the live database, optionally filtered
     *  by a case-insensitive name substring. */
    private void populateGlobalFaces(String filter) {
        if (globalFacesList == null) return;
        // Remember how far the user had scrolled so repopulating doesn't jump
        // the list back to the top.
        double savedV = globalFacesScroll != null ? globalFacesScroll.getVvalue() : 0;
        String q = filter == null ? "" : filter.trim().toLowerCase();
        globalFacesList.getChildren().clear();
        int shown = 0;
        for (Models.PersonTile t : db.personTiles(null)) {
            String name = t.name();
            // Unnamed people are left out of the list, since dragging one would assign a face to a
            // nameless group.
            if (name == null || name.isBlank()) continue;    // unnamed can't be assigned
            if (!q.isEmpty() && !name.toLowerCase().contains(q)) continue;
            globalFacesList.getChildren().add(buildGlobalFaceTile(t));
            shown++;
        }
        // With no named people, or none matching the filter, a single muted label takes the place
        // of the list.
        if (shown == 0) {
            Label empty = new Label(q.isEmpty() ? "No named people yet." : "No match.");
            empty.getStyleClass().add("muted-label");
            globalFacesList.getChildren().add(empty);
        }
        if (globalFacesScroll != null) {
            double v = savedV;
            Platform.runLater(() -> globalFacesScroll.setVvalue(v));
        }
    }

    /** SnapshotParameters with a transparent fill, shared by every drag view. */
    private static final SnapshotParameters SNAPSHOT_PARAMS = new SnapshotParameters();
    static {
        SNAPSHOT_PARAMS.setFill(Color.TRANSPARENT);
    }

    /** One list entry, draggable onto a face box or thumbnail to assign that
     *  person by id. Drawn as a portrait with its name beside it. */
    private Region buildGlobalFaceTile(Models.PersonTile t) {
        boolean isCurrent = t.groupId() == groupId;
        javafx.scene.Node avatar;
        if (t.portrait() != null && t.portrait().length > 0) {
            avatar = UiUtil.portrait(t.portrait(), 56);
        } else {
            Label initial = new Label(initialOf(t.name()));
            initial.setStyle("-fx-text-fill: #33cc99; -fx-font-size: 20px; -fx-font-weight: bold;");
            StackPane ph = new StackPane(initial);
            ph.setPrefSize(56, 56); ph.setMinSize(56, 56); ph.setMaxSize(56, 56);
            ph.setStyle("-fx-background-color: #23232e; -fx-background-radius: 8;"
                    + " -fx-border-color: #33cc99; -fx-border-width: 1; -fx-border-radius: 8; -fx-border-style: dashed;");
            avatar = ph;
        }
        Label name = new Label(t.name());
        name.setStyle("-fx-text-fill: " + (isCurrent ? CURRENT_PERSON_HEX : "#e0e0e6") + "; -fx-font-size: 11px;"
                + (isCurrent ? " -fx-font-weight: bold;" : ""));
        name.setWrapText(true);

        HBox row = new HBox(8, avatar, name);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(4));
        row.setStyle(isCurrent
                ? "-fx-background-color: #23322c; -fx-background-radius: 8;"
                  + " -fx-border-color: " + CURRENT_PERSON_HEX + "; -fx-border-width: 1; -fx-border-radius: 8;"
                : "-fx-background-color: #20202a; -fx-background-radius: 8;");
        row.setCursor(javafx.scene.Cursor.OPEN_HAND);
        Tooltip.install(row, new Tooltip(isCurrent
                ? t.name() + " (currently open)"
                : "Drag onto a face box or thumbnail to assign " + t.name()));

        final long gid = t.groupId();
        row.setOnDragDetected(e -> {
            Dragboard dbd = row.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent cc = new ClipboardContent();
            // The drag payload is a plain string "facelink-person:" followed by the group id, for
            // example "facelink-person:42". isChipDrag and chipGroupId parse it back.
            cc.putString(CHIP_DRAG_PREFIX + gid);
            dbd.setContent(cc);
            try {
                Image snap = row.snapshot(SNAPSHOT_PARAMS, null);
                if (snap != null) dbd.setDragView(snap);
            } catch (Throwable ignored) { }
            e.consume();
        });
        row.setOnDragDone(e -> e.consume());
        return row;
    }

    /** Tile for a picture linked to this person that has no face of theirs on
     *  file yet. Click opens the picture. */
    private Node buildCandidatePhotoTile(Models.Photo photo) {
        try {
            File file = new File(photo.path());
            if (!file.isFile()) return null;
            // The last constructor flag is backgroundLoading=true, so the tile appears right away
            // and the image fills in when decoded. The size is capped at 90x90 with the ratio
            // kept.
            Image img = new Image(file.toURI().toString(), 90, 90, true, true, true);
            ImageView iv = new ImageView(img);
            iv.setFitWidth(90); iv.setFitHeight(90); iv.setPreserveRatio(true); iv.setSmooth(true);

            Label badge = new Label("?");
            badge.setStyle("-fx-background-color: #33cc99; -fx-text-fill: #10131a;"
                    + " -fx-font-size: 10px; -fx-font-weight: bold;"
                    + " -fx-padding: 0 5 0 5; -fx-background-radius: 8;");
            StackPane inner = new StackPane(iv, badge);
            StackPane.setAlignment(badge, Pos.TOP_RIGHT);
            inner.setPrefSize(90, 90); inner.setMaxSize(90, 90);
            inner.setStyle("-fx-border-color: #33cc99; -fx-border-width: 1.5; -fx-border-radius: 4;");

            StackPane holder = new StackPane(inner);
            // The candidate prefix differs from the face prefix, so doSyncStrip can tell "?" tiles
            // from face tiles for the same photo.
            holder.setId(CAND_ID_PREFIX + photo.id());
            holder.setPadding(new Insets(3));
            holder.setStyle(thumbHolderStyle(false));
            holder.setCursor(javafx.scene.Cursor.HAND);
            Tooltip.install(holder, new Tooltip(
                    "Known to appear in " + file.getName() + " — no face identified yet.\n"
                    + "Click to open and identify."));
            holder.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY) showFullPhoto(photo.id());
            });
            return holder;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rotate an image by its EXIF orientation so it appears the right way up.
     * Pixel-walks the image. 1 = normal → returned as-is.
     */
    private Image rotateForOrientation(Image src, int o) {
        // Orientation 1, 0 or a negative value returns the source unchanged.
        if (src == null || o <= 1) return src;
        // Correction angle (clockwise) to make it upright.
        int ang = switch (o) {
            case 3 -> 180;
            // The mirrored variants (5 and 7) get only their rotation, so the image comes out
            // rotated but not un-mirrored.
            case 6, 5 -> 90;
            case 8, 7 -> 270;
            default -> 0;        // flips (2,4) treated as no-op
        };
        if (ang == 0) return src;
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        PixelReader r = src.getPixelReader();
        if (r == null) return src;
        boolean swap = ang == 90 || ang == 270;
        // Quarter turns swap the output dimensions. A 4000x3000 source with orientation 6 becomes
        // 3000x4000.
        int dw = swap ? h : w, dh = swap ? w : h;
        WritableImage dst = new WritableImage(dw, dh);
        PixelWriter wr = dst.getPixelWriter();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = r.getArgb(x, y);
                int nx, ny;
                switch (ang) {
                    case 180 -> { nx = w - 1 - x; ny = h - 1 - y; }
                    // Clockwise 90°: pixel (x, y) goes to (h-1-y, x). In a 4x3 image, (0, 0) moves
                    // to (2, 0), the top-right of the 3x4 result.
                    case 90  -> { nx = h - 1 - y; ny = x; }
                    // Counter-clockwise 90° (clockwise 270°): (x, y) goes to (y, w-1-x).
                    case 270 -> { nx = y; ny = w - 1 - x; }
                    default  -> { nx = x; ny = y; }
                }
                wr.setArgb(nx, ny, argb);
            }
        }
        return dst;
    }

    /**
     * Load a photo from disk for display, returning null instead of throwing so
     * a single bad/missing file can't break the editor. Returns null when the
     * path is not a regular file, or when neither a stream-based nor a
     * URL-based load yields a usable image; failures are logged to stderr.
     */
    private Image loadPhotoImage(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            System.err.println("Photo not found on disk: " + path);
            return null;
        }
        // Try a stream-backed load first; decode errors surface via img.isError().
        try (InputStream in = new FileInputStream(file)) {
            // If the decoded width is 0 without an error flag, the URL-based load below gets a
            // try.
            Image img = new Image(in);
            if (!img.isError() && img.getWidth() > 0) return img;
            if (img.isError() && img.getException() != null)
                System.err.println("Image decode failed for " + path + ": " + img.getException());
        } catch (Exception e) {
            System.err.println("Could not read " + path + ": " + e);
        }
        // Fall back to the URL constructor (synchronous load).
        try {
            // backgroundLoading=false makes this load synchronous, so isError and getWidth are
            // final when they are checked.
            Image img = new Image(file.toURI().toString(), 0, 0, true, true, false);
            if (!img.isError() && img.getWidth() > 0) return img;
            if (img.isError() && img.getException() != null)
                System.err.println("URL image load failed for " + path + ": " + img.getException());
        } catch (Exception e) {
            System.err.println("URL image load threw for " + path + ": " + e);
        }
        return null;
    }

    /**
     * A placeholder for a photo whose file can't be loaded: explains what
     * happened and offers to remove the stale record.
     */
    private VBox buildPhotoErrorBox(String path, long photoId) {
        Label title = new Label("Could not load this photo");
        title.setStyle("-fx-text-fill: #ff8080; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label detail = new Label(path);
        detail.setStyle("-fx-text-fill: #bbb; -fx-font-size: 11px;");
        detail.setWrapText(true);
        detail.setMaxWidth(440);

        // Give a more specific reason when we can tell: missing, unreadable,
        // or present but not decodable.
        File f = new File(path);
        // The reason is worked out again here from the file state, separately from the load that
        // failed.
        String reason = !f.exists()
                ? "The file no longer exists at this location."
                : !f.canRead()
                        ? "The file exists but is not readable (check permissions)."
                        : "The file exists but could not be decoded as an image.";
        Label why = new Label(reason);
        why.setStyle("-fx-text-fill: #9aa; -fx-font-size: 11px;");

        Button remove = new Button("🗑  Remove from database");
        remove.getStyleClass().add("genealogy-button");
        remove.setOnAction(e -> removePhotoFromDatabase(photoId, false));

        VBox box = new VBox(8, title, detail, why, remove);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(16));
        return box;
    }

    /** Rotate a photo 90°: bump its orientation and re-crop all of its face
     *  thumbnails (and the strip tile) from the rotated source. */
    private void rotatePhoto90(long photoId) {
        // The db rotation comes first, so that getPhoto below returns the new orientation for the
        // re-crops.
        db.rotatePhoto90(photoId);
        // Invalidate the cached rendered image so it reloads with the new orientation.
        if (cachedImagePhotoId == photoId) { cachedImage = null; cachedImagePhotoId = -1L; }

        // Re-crop every face's thumbnail on this photo from the rotated image.
        Models.Photo p = db.getPhoto(photoId);
        if (p != null) {
            File file = new File(p.path());
            for (Models.Face f : db.facesForPhoto(photoId)) {
                byte[] thumb = AnalysisService.cropThumbnailFromFile(file, p.orientation(),
                        f.x(), f.y(), f.w(), f.h());
                if (thumb != null && thumb.length > 0) db.setFaceThumbnail(f.id(), thumb);
            }
        }
        // Only the first face of this person on the photo gets a new tile. updateStripThumbnail
        // replaces the first matching tile id.
        updateStripThumbnail(photoId);
        refreshRightPhotoOnly();
        main.refreshFlow();
        status("Rotated 90°.");
    }

    /** Swap the strip tile for a photo without rebuilding the strip, so it
     *  doesn't scroll or lose its selected tile. */
    private void updateStripThumbnail(long photoId) {
        // The strip FlowPane is replaced on rebuilds, so re-locate it first.
        FlowPane live = locateStripFlowPane();
        if (live != null) thumbStrip = live;
        if (thumbStrip == null) return;
        Models.Face face = null;
        for (Models.Face f : db.facesForGroup(groupId)) {
            if (f.photoId() == photoId) { face = f; break; }
        }
        if (face == null) return;   // no face tile to update

        String wantId = THUMB_ID_PREFIX + photoId;
        List<Node> kids = thumbStrip.getChildren();
        for (int i = 0; i < kids.size(); i++) {
            Node n = kids.get(i);
            if (wantId.equals(n.getId())) {
                boolean hasLabel = !db.photosWithAnyLabel(List.of(photoId)).isEmpty();
                boolean hasCand = !db.photosWithAnyCandidate(List.of(photoId)).isEmpty();
                StackPane fresh = buildThumbnail(face, hasLabel, hasCand);
                kids.set(i, fresh);
                // Highlighting uses currentPhotoId and not photoId, so rotating a photo that is
                // not on screen keeps the real selection marked.
                highlightThumbnail(currentPhotoId);
                return;
            }
        }
    }

    /** Delete every face box on one photo. */
    private void deleteAllBoxes(long photoId) {
        // An empty photo only shows a status message, so nothing is cleared or refreshed.
        if (db.facesForPhoto(photoId).isEmpty()) {
            status("No boxes to delete.");
            return;
        }
        db.clearFacesForPhoto(photoId);
        main.refreshFlow();
        // Redraw so the deleted boxes disappear immediately.
        if (photoId == currentPhotoId) showFullPhoto(photoId);
        syncStripThumbnails();
        status("Deleted all boxes on this photo.");
    }

    private void status(String msg) {
        // Status updates are best-effort. Any failure in the main screen is swallowed so it cannot
        // abort the edit that called this.
        try { main.setStatus(msg); } catch (Throwable ignored) { }
    }

    /**
     * Remove a photo from the database (its faces, links and name candidates —
     * NOT the file on disk), refresh, and move on to this person's next photo.
     * Normally prompts for confirmation; {@code silent=true} skips the prompt.
     */
    private void removePhotoFromDatabase(long photoId, boolean silent) {
        Models.Photo photo = db.getPhoto(photoId);
        if (photo == null) return;   // already gone
        if (!silent) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Remove file from database");
            confirm.setHeaderText(null);
            confirm.setContentText("Remove \"" + new File(photo.path()).getName()
                    + "\" from the database?\n\nThis deletes its detected faces and name candidates from "
                    + "Face Link. The file on disk is NOT deleted.");
            // The dialog takes the editor's stylesheets and window owner only when the editor is
            // attached to a scene.
            if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
            if (getScene() != null) confirm.initOwner(getScene().getWindow());
            confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        }

        // Deletion is by path, not by id.
        db.deletePhotoByPath(photo.path());
        main.refreshFlow();

        // The cache is dropped so that a later photo reusing this id cannot show the deleted
        // image.
        if (cachedImagePhotoId == photoId) { cachedImage = null; cachedImagePhotoId = -1L; }

        // Move to this person's next remaining photo, or close the editor if
        // nothing's left.
        long next = -1L;
        // The next photo is chosen in the same order as the strip: first a face photo of this
        // person, then any linked photo. If none is left, the editor closes.
        for (Models.Face f : db.facesForGroup(groupId)) {
            // The db has already deleted photoId, so this check only matters if its rows are still
            // returned.
            if (f.photoId() != photoId) { next = f.photoId(); break; }
        }
        if (next < 0) {
            for (long pid : db.photoIdsForGroup(groupId)) {
                if (pid != photoId) { next = pid; break; }
            }
        }
        if (next > 0) {
            currentPhotoId = next;
            syncStripThumbnails();
            showFullPhoto(next);
        } else {
            onClose.run();
        }
    }

    /**
     * True when the folder holding {@code file} is currently reachable —
     * checked on the file's parent directory, not the file itself, so it
     * distinguishes "this file was deleted" from "this file's drive or folder
     * isn't available". Only a readable, listable parent directory passes.
     */
    private static boolean driveAccessible(File file) {
        File dir = file.getParentFile();
        // A bare file name with no parent directory counts as unreachable, so such a record is
        // never auto-removed.
        if (dir == null) return false;      // no parent folder to check against
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) return false;
        // File.list returns null when the directory cannot be read, as with a disconnected drive
        // that still reports exists().
        return dir.list() != null;          // enumerating contents actually works
    }
    /** Cached rendered (oriented) photo so resizing doesn't reload from disk. */
    private Image cachedImage; private long cachedImagePhotoId = -1;
    /** The thumbnail strip FlowPane, kept so the selected tile can be highlighted. */
    private FlowPane thumbStrip;

    /** Display the chosen photo at its full size (no cropping) with its face boxes. */
    private void showFullPhoto(long photoId) {
        // Guard against re-entrant rebuilds: only one rebuild at a time.
        if (rebuildingPhoto) return;
        rebuildingPhoto = true;
        try {
            renderFullPhoto(photoId);
        } finally {
            rebuildingPhoto = false;
        }
    }
    private boolean rebuildingPhoto = false;

    private void renderFullPhoto(long photoId) {
        // Clearing comes first, so any early return leaves an empty pane. The deferred-render
        // checks in buildCenter treat an empty pane as "nothing drawn yet".
        rightBottom.getChildren().clear();
        currentPhotoId = photoId;
        highlightThumbnail(photoId);
        Models.Photo photo = db.getPhoto(photoId);
        if (photo == null) return;

        Image img;
        if (photoId == cachedImagePhotoId && cachedImage != null) {
            img = cachedImage;
        } else {
            Image loaded = loadPhotoImage(photo.path());
            img = rotateForOrientation(loaded, photo.orientation());
            // A failed load is cached as null. With cachedImage null, the hit test fails, so the
            // next render tries the disk again.
            cachedImage = img;
            cachedImagePhotoId = photoId;
        }
        if (img == null) {
            // If the file is missing but its folder is reachable, the photo was
            // deleted or renamed: quietly remove the record. Otherwise (drive or
            // folder unavailable, unreadable or undecodable file) show the error
            // box and let the user decide.
            File f = new File(photo.path());
            // Auto-removal runs only when the file itself is gone but its folder can be listed. An
            // offline drive shows the error box instead, so records are not wiped while a disk is
            // unplugged.
            if (!f.exists() && driveAccessible(f)) {
                // Deferred to the next pulse, because removal calls showFullPhoto, which the
                // rebuildingPhoto flag would block while this render is still running.
                Platform.runLater(() -> removePhotoFromDatabase(photoId, true)); // auto-clean, once
                return;
            }
            rightBottom.getChildren().add(buildPhotoErrorBox(photo.path(), photoId));
            return;
        }

        // Fit the photo to the pane's current size, never smaller than 120px.
        // Use the cached bounds over the node's own size (0 before layout).
        double paneW = lastPhotoPaneW > 60 ? lastPhotoPaneW
                : (rightBottom.getWidth() > 60 ? rightBottom.getWidth() : 520);
        double paneH = lastPhotoPaneH > 60 ? lastPhotoPaneH
                : (rightBottom.getHeight() > 60 ? rightBottom.getHeight() : 460);
        // Leave room for the caption above and the chips row below.
        double CAPTION_H = 34, CHIPS_H = 46, MARGIN = 24, VPAD = 16;
        double maxW = paneW - MARGIN;
        double maxH = paneH - CAPTION_H - CHIPS_H - VPAD;
        maxW = Math.max(120, maxW);
        maxH = Math.max(120, maxH);
        // The scale is computed from the stored photo width and height, not from the loaded image.
        // These must already be in the rotated orientation, or the boxes will be misplaced. For an
        // 800x600 pane: maxW=776 and maxH=800-... with a 3000x2000 photo gives min(776/3000,
        // 504/2000)=0.252.
        double scale = Math.min(maxW / photo.width(), maxH / photo.height());
        // Small photos are never scaled up past 100%.
        scale = Math.min(scale, 1.0);
        double dispW = photo.width() * scale, dispH = photo.height() * scale;

        ImageView iv = new ImageView(img);
        iv.setFitWidth(dispW); iv.setFitHeight(dispH);

        Pane overlay = new Pane(iv);
        overlay.setPrefSize(dispW, dispH); overlay.setMaxSize(dispW, dispH); overlay.setMinSize(dispW, dispH);

        // Draw every face box on this photo.
        for (Models.Face f : db.facesForPhoto(photoId)) addFaceNodes(overlay, f, scale);

        // Drag a new box anywhere on the photo.
        installBoxDrawing(overlay, iv, photoId, img, scale);

        // Context menu for the photo itself.
        ContextMenu photoMenu = new ContextMenu();
        MenuItem addLabelHere = new MenuItem("🏷  Add label to this photo…");
        addLabelHere.setOnAction(ev -> addLabelToPhoto(photoId));
        photoMenu.getItems().add(addLabelHere);
        // Copy/paste faces layout — paste is disabled until something's copied.
        MenuItem[] copyPaste = addLayoutCopyPasteItems(photoMenu, photoId);
        // The item states are refreshed each time the menu opens, because the clipboard and the
        // face count change after the menu is built.
        photoMenu.setOnShowing(ev -> refreshLayoutItemStates(copyPaste, photoId));
        photoMenu.getItems().add(new SeparatorMenuItem());   // keep destructive actions below
        MenuItem rotate = new MenuItem("↻  Rotate 90°");
        rotate.setOnAction(ev -> rotatePhoto90(photoId));
        MenuItem deleteBoxes = new MenuItem("✂  Delete all boxes");
        deleteBoxes.setOnAction(ev -> deleteAllBoxes(photoId));
        photoMenu.getItems().addAll(rotate, deleteBoxes);
        photoMenu.getItems().add(new SeparatorMenuItem());
        MenuItem removePhoto = new MenuItem("🗑  Remove the file from database");
        removePhoto.setOnAction(ev -> removePhotoFromDatabase(photoId, false));
        photoMenu.getItems().add(removePhoto);

        // A right-click on the photo background (or a face's name label) opens
        // the photo menu; a right-click on a face box's rectangle gets none.
        overlay.setOnContextMenuRequested(e -> {
            javafx.scene.Node tgt = e.getTarget() instanceof javafx.scene.Node
                    ? (javafx.scene.Node) e.getTarget() : null;
            // Only a face rectangle blocks the photo menu. Name labels have no userData, so a
            // right-click on them still shows it.
            boolean onFaceNode = tgt instanceof Rectangle && tgt.getUserData() instanceof Models.Face;
            if (onFaceNode) return;   // face boxes don't get the photo menu
            photoMenu.show(overlay, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        // Photo filename caption; clicking it reveals the file in the system
        // file manager.
        String fullPath = photo.path();
        Text caption = new Text(new File(fullPath).getName());
        caption.setFill(Color.web("#7fd4ff"));
        caption.setUnderline(true);
        caption.setStyle("-fx-cursor: hand;");
        Tooltip.install(caption, new Tooltip("Show in file explorer:\n" + fullPath));
        caption.setOnMouseClicked(e -> revealInExplorer(fullPath));

        BorderPane frame = new BorderPane();
        HBox captionBar = new HBox(caption);
        captionBar.setAlignment(Pos.CENTER_LEFT);
        captionBar.setPadding(new Insets(4, 8, 6, 8));
        frame.setTop(captionBar);
        StackPane photoCentre = new StackPane(overlay);
        photoCentre.setAlignment(Pos.CENTER);
        frame.setCenter(photoCentre);

        // Candidate chips and photo labels share one row below the photo; the
        // row is always added, even when empty.
        HBox chipsBar = new HBox(buildCandidateChips(photoId, overlay, scale));
        chipsBar.setAlignment(Pos.CENTER_LEFT);
        chipsBar.setPadding(new Insets(6, 8, 4, 8));
        frame.setBottom(chipsBar);

        // The frame is bound to rightBottom's size, so the caption and chips stay at the edges
        // while the photo stays centred.
        frame.prefWidthProperty().bind(rightBottom.widthProperty());
        frame.prefHeightProperty().bind(rightBottom.heightProperty());
        rightBottom.getChildren().add(frame);
    }

    /** First character of a name, uppercased, for a portrait placeholder. */
    private static String initialOf(String name) {
        if (name == null) return "?";
        String t = name.trim();
        // Only the first UTF-16 unit is taken, so a name starting with a character outside the BMP
        // gives half a surrogate pair.
        return t.isEmpty() ? "?" : t.substring(0, 1).toUpperCase();
    }

    /** Small badge pinned to a corner of a strip thumbnail. */
    private static Node cornerBadge(String glyph, Pos corner, String colorHex, String tip) {
        Label b = new Label(glyph);
        b.setStyle("-fx-background-color: " + colorHex + "; -fx-text-fill: #10131a; -fx-font-size: 9px;"
                + " -fx-padding: 0 3 0 3; -fx-background-radius: 6; -fx-border-radius: 6;");
        Tooltip.install(b, new Tooltip(tip));
        StackPane.setAlignment(b, corner);
        StackPane.setMargin(b, new Insets(2));
        // Badges are mouse-transparent, so clicks and drops reach the tile under them.
        b.setMouseTransparent(true);
        return b;
    }

    /**
     * Adds "Copy Faces Layout" and "Paste Faces Layout" items to {@code menu}.
     * Copy is disabled when the photo has no faces and paste until something
     * has been copied (see {@link #refreshLayoutItemStates}). Returns the two
     * MenuItems so the caller can refresh their state when the menu is about
     * to show.
     */
    private MenuItem[] addLayoutCopyPasteItems(ContextMenu menu, long photoId) {
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem copy = new MenuItem("⧉  Copy Faces Layout");
        copy.setOnAction(ev -> main.copyFacesLayoutForPhoto(photoId));
        MenuItem paste = new MenuItem("⇲  Paste Faces Layout");
        paste.setOnAction(ev -> {
            int applied = main.pasteFacesLayoutForPhoto(photoId);
            // After a paste, redraw the open photo and rebuild the photo side.
            if (applied >= 0) {
                if (photoId == currentPhotoId) showFullPhoto(photoId);
                // refreshRight rebuilds the photo side, so the redraw just before it is replaced
                // by the rebuild's deferred render.
                refreshRight();
            }
        });
        // The initial state is set here. Callers that keep the returned array also refresh it each
        // time the menu shows; thumbnail menus are rebuilt on every right-click anyway.
        refreshLayoutItemStates(new MenuItem[]{copy, paste}, photoId);
        menu.getItems().addAll(copy, paste);
        return new MenuItem[]{copy, paste};
    }

    private void refreshLayoutItemStates(MenuItem[] copyPaste, long photoId) {
        if (copyPaste == null || copyPaste.length < 2) return;
        copyPaste[0].setDisable(db.facesForPhoto(photoId).isEmpty());
        copyPaste[1].setDisable(!main.hasFaceLayoutClipboard());
    }

    /** Prompt for a label to attach to a whole photo (adds immediately). */
    private void addLabelToPhoto(long photoId) {
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        String label = LabelChooser.show(db, getScene(), owner,
                "Add label", "Tag this whole photo with a label");
        if (label == null || label.isBlank()) return;   // cancelled
        db.addPhotoLabel(photoId, label);
        main.refreshFlow();
        refreshRight();
    }

    /** Build the chip row for a photo: its name candidates (drag one onto a
     *  face box to identify that face, trash to remove the candidate),
     *  followed by its photo labels (trash to remove the label). */
    private FlowPane buildCandidateChips(long photoId, Pane overlay, double scale) {
        FlowPane chips = new FlowPane(6, 6);
        chips.setAlignment(Pos.CENTER);
        chips.setPadding(new Insets(2, 6, 2, 6));
        List<Models.PersonTile> candidates = db.candidatesForPhoto(photoId);
        java.util.List<String> labels = db.labelsForPhoto(photoId);
        // An empty row is returned when there is nothing to show, and the caller still adds it.
        if (candidates.isEmpty() && labels.isEmpty()) return chips;   // nothing to show yet

        if (!candidates.isEmpty()) {
            Label lead = new Label("Also in this photo (drag onto a face):");
            lead.getStyleClass().add("muted-label");
            chips.getChildren().add(lead);
        }

        for (Models.PersonTile c : candidates) {
            String display = (c.name() != null && !c.name().isBlank()) ? c.name() : "Unnamed";
            Label text = new Label(display);
            text.setStyle("-fx-text-fill: #10131a; -fx-font-size: 11px;");

            Button trash = new Button("🗑");
            trash.setStyle("-fx-background-color: transparent; -fx-text-fill: #10131a;"
                    + " -fx-font-size: 10px; -fx-padding: 0 0 0 4; -fx-cursor: hand;");
            // Removing a candidate does not refresh the main grid, but removing a label does.
            trash.setOnAction(e -> { db.removePhotoCandidate(photoId, c.groupId()); refreshRight(); });
            Tooltip.install(trash, new Tooltip("Remove " + display + " from this photo"));

            HBox chip = new HBox(2, text, trash);
            chip.setAlignment(Pos.CENTER);
            chip.getStyleClass().add("candidate-chip");
            chip.setStyle("-fx-background-color: #33cc99; -fx-background-radius: 10; -fx-padding: 2 6 2 10;");
            chip.setCursor(javafx.scene.Cursor.OPEN_HAND);
            Tooltip.install(chip, new Tooltip("Drag " + display + " onto a face box to identify them"));

            // Drag THIS chip (the person) onto a face box — identifies the face.
            chip.setOnDragDetected(e -> {
                Dragboard dbd = chip.startDragAndDrop(TransferMode.MOVE);
                ClipboardContent cc = new ClipboardContent();
                cc.putString(CHIP_DRAG_PREFIX + c.groupId());
                dbd.setContent(cc);
                try {
                    Image snap = chip.snapshot(SNAPSHOT_PARAMS, null);
                    if (snap != null) dbd.setDragView(snap);
                } catch (Throwable ignored) { }
                e.consume();
            });
            chip.setOnDragDone(e -> e.consume());

            chips.getChildren().add(chip);
        }

        // Labels for this photo, appended after the people candidates.
        for (String label : labels) {
            Label text = new Label("🏷 " + label);
            text.setStyle("-fx-text-fill: #201400; -fx-font-size: 11px;");

            Button trash = new Button("🗑");
            trash.setStyle("-fx-background-color: transparent; -fx-text-fill: #201400;"
                    + " -fx-font-size: 10px; -fx-padding: 0 0 0 4; -fx-cursor: hand;");
            trash.setOnAction(e -> {
                db.removePhotoLabel(photoId, label);
                main.refreshFlow();
                refreshRight();
            });
            Tooltip.install(trash, new Tooltip("Remove label \"" + label + "\""));

            HBox chip = new HBox(2, text, trash);
            chip.setAlignment(Pos.CENTER);
            chip.getStyleClass().add("label-chip");
            chip.setStyle("-fx-background-color: #e0a838; -fx-background-radius: 10; -fx-padding: 2 6 2 10;");
            Tooltip.install(chip, new Tooltip("Photo label"));
            chips.getChildren().add(chip);
        }
        return chips;
    }

    /** Ask the system file manager to reveal {@code path} via {@link FileReveal#reveal};
     *  warns instead if the file no longer exists. */
    private void revealInExplorer(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Alert a = new Alert(Alert.AlertType.WARNING);
            a.setTitle("File not found");
            a.setHeaderText(null);
            a.setContentText("The file no longer exists at:\n" + path);
            if (getScene() != null) a.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
            a.showAndWait();
            return;
        }
        FileReveal.reveal(path);
    }

    private static final String CHIP_DRAG_PREFIX = "facelink-person:";
    /** Green used to mark the currently open person. */
    private static final String CURRENT_PERSON_HEX   = "#3ddc84";
    /** Cyan used to mark every other person. */
    private static final String OTHER_PERSON_HEX     = "#00d5d5";
    private static final Color   CURRENT_PERSON_COLOR = Color.web(CURRENT_PERSON_HEX);
    private static final Color   OTHER_PERSON_COLOR   = Color.web(OTHER_PERSON_HEX);
    /** Bright lime held on a box while a person chip hovers over it (drop target). */
    private static final Color   DROP_TARGET_COLOR   = Color.web("#c6ff4d");
    private static final String  DROP_HEX            = "#c6ff4d";
    /** Orange for an inferred (not yet confirmed) name; stays until the user
     *  confirms it in the box menu. */
    private static final String  INFERRED_NAME_HEX   = "#ff9d3c";
    private static final Color   INFERRED_NAME_COLOR = Color.web(INFERRED_NAME_HEX);
    /** Prefixes for the strip tile node ids (must match buildThumbnail/Candidate). */
    private static final String THUMB_ID_PREFIX = "thumb-photo-";
    private static final String CAND_ID_PREFIX  = "cand-photo-";

    /** Border width of the strip thumbnail tiles. */
    private static final double THUMB_BORDER_WIDTH = 3;

    /** Style for a strip thumbnail tile; the selected one gets the accent border. */
    private static String thumbHolderStyle(boolean selected) {
        return "-fx-border-color: " + (selected ? CURRENT_PERSON_HEX : "transparent") + "; "
                + "-fx-border-width: " + THUMB_BORDER_WIDTH + "; "
                + "-fx-border-radius: 6; -fx-background-radius: 6;";
    }

    /** Mark which strip thumbnail corresponds to the currently rendered photo
     *  and clear the mark from every other tile. Only the style changes. */
    private void highlightThumbnail(long photoId) {
        if (thumbStrip == null) return;
        for (Node n : thumbStrip.getChildren()) {
            if (!(n instanceof StackPane holder) || holder.getId() == null) continue;
            String id = holder.getId();
            boolean isThumb = id.startsWith(THUMB_ID_PREFIX) || id.startsWith(CAND_ID_PREFIX);
            if (!isThumb) continue;
            long pid = photoIdOfThumb(id);
            holder.setStyle(thumbHolderStyle(pid == photoId));
        }
    }

    private static long photoIdOfThumb(String id) {
        try {
            if (id.startsWith(THUMB_ID_PREFIX)) {
                return Long.parseLong(id.substring(THUMB_ID_PREFIX.length()));
            }
            if (id.startsWith(CAND_ID_PREFIX)) {
                return Long.parseLong(id.substring(CAND_ID_PREFIX.length()));
            }
        } catch (NumberFormatException ignored) { }
        return -1;
    }

    /** True if this drag carries a person chip. */
    private static boolean isChipDrag(Dragboard dbd) {
        // Any string drag starting with the prefix counts as a chip, even one from outside the
        // application.
        return dbd.hasString() && dbd.getString() != null
                && dbd.getString().startsWith(CHIP_DRAG_PREFIX);
    }

    /** Parses the person (group) id out of a chip drag, or -1 if it can't. */
    private static long chipGroupId(Dragboard dbd) {
        try {
            return Long.parseLong(dbd.getString().substring(CHIP_DRAG_PREFIX.length()));
        } catch (Exception e) { return -1; }
    }

    /** Clear a face's name on a specific photo: split that face off into its OWN
     *  fresh unnamed person, so it shows as unassigned here and can be named
     *  again. The original person keeps all other faces. */
    private void removeNameFromFace(Models.Face f) {
        long oldGroup = f.groupId();
        // Only a face with a positive group id is handled; for others there is no name to remove.
        if (oldGroup <= 0) return;
        // Fresh unnamed person for this face only.
        long freshGroup = db.createGroup(null, f.thumbnail(), f.id());
        // The fresh group is marked CONFIRMED, so the split-off face is not drawn orange as
        // inferred.
        db.setFaceGroup(f.id(), freshGroup, Models.NameStatus.CONFIRMED);
        db.linkGroupPhoto(freshGroup, f.photoId());
        // Unlink the old person from this photo if it has no other face here.
        db.unlinkPhotoIfNoFaces(oldGroup, f.photoId());
        // If the old person now has no faces anywhere, remove the empty shell —
        // unless they still have a name.
        if (db.faceCountForGroup(oldGroup) == 0) {
            Models.Group g = db.getGroup(oldGroup);
            boolean named = g != null && g.name() != null && !g.name().isBlank();
            // Unlike confirmAndDeleteFace, family links are not checked here: an unnamed shell
            // with family links is still deleted.
            if (!named) db.deleteGroup(oldGroup);
        }
        main.refreshFlow();
        syncStripThumbnails();
        refreshRightPhotoOnly();
    }

    /** Bounding box on the full-size photo: left-click for the menu; drag
     *  a person chip onto it to identify that face. */
    private void addFaceNodes(Pane overlay, Models.Face f, double scale) {
        double bx = f.x() * scale, by = f.y() * scale, bw = f.w() * scale, bh = f.h() * scale;
        // Orange for an inferred (unconfirmed) name, otherwise green for the
        // currently open person and cyan for everyone else.
        boolean isCurrentPerson = f.groupId() == groupId;
        // INFERRED counts only for a face with a real group; an inferred status on an unassigned
        // face is drawn as a normal box.
        boolean isInferred = (f.nameStatus() == Models.NameStatus.INFERRED)
                && f.groupId() > 0;
        Color boxColor = isInferred ? INFERRED_NAME_COLOR
                : (isCurrentPerson ? CURRENT_PERSON_COLOR : OTHER_PERSON_COLOR);
        Rectangle rect = new Rectangle(bx, by, bw, bh);
        rect.setFill(Color.TRANSPARENT);
        rect.setStroke(boxColor); rect.setStrokeWidth(isCurrentPerson ? 2.5 : 2);
        rect.setCursor(javafx.scene.Cursor.HAND);
        // The face object in userData is how the overlay's context-menu handler recognises a box.
        rect.setUserData(f);   // lets the overlay's photo menu leave face boxes alone

        // Name label above the box. Clicking the name does the same as clicking
        // the box: opens the menu.
        Models.Group grp = db.getGroup(f.groupId());
        String name = (grp != null && grp.name() != null && !grp.name().isBlank()) ? grp.name() : null;
        Label label = new Label(name != null ? name : "＋ name");
        label.getStyleClass().add("face-name");
        String labelBg = name != null
                ? (isInferred ? INFERRED_NAME_HEX : (isCurrentPerson ? CURRENT_PERSON_HEX : OTHER_PERSON_HEX))
                : "#555566";
        label.setStyle("-fx-background-color: " + labelBg + "; -fx-text-fill: "
                + (name != null ? "black" : "#ddd") + ";"
                + " -fx-padding: 1 6 1 6; -fx-background-radius: 3; -fx-font-size: 11px;"
                + (isCurrentPerson ? " -fx-font-weight: bold;" : ""));
        label.setCursor(javafx.scene.Cursor.HAND);
        if (isInferred) {
            Tooltip.install(label, new Tooltip("Inferred from a photo taken at the same moment — not confirmed.\n"
                    + "Use the box menu to confirm it."));
        }
        label.layoutXProperty().set(bx);
        // The name sits 18px above the box. It is clamped to 0 so a box at the top edge keeps its
        // label on the photo.
        label.layoutYProperty().set(Math.max(0, by - 18));
        // A negative-infinity max width means the label's max equals its pref width, so it is not
        // stretched across the Pane.
        label.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Left-click on the box or its name opens a small in-photo menu at
        // that point (instead of a system ContextMenu popup).
        EventHandler<MouseEvent> openMenu = e -> {
            showBoxMenu(overlay, f, rect, label, e.getX(), e.getY());
            e.consume();
        };
        rect.setOnMouseClicked(openMenu);
        label.setOnMouseClicked(openMenu);
        // NOTE: the name label is deliberately left WITHOUT its own right-click
        // handler so that right-clicking it falls through to the photo's
        // context menu. (Left-click still opens the box menu.)

        // Drop a person chip here: set that face's identity to the dragged person.
        rect.setOnDragOver(e -> {
            if (isChipDrag(e.getDragboard())) {
                e.acceptTransferModes(TransferMode.MOVE);
                rect.setStroke(DROP_TARGET_COLOR); rect.setStrokeWidth(3.5);   // highlight as target
            }
            e.consume();
        });
        rect.setOnDragExited(e -> {
            // After the drag leaves, the box goes back to its computed colour and width, not to a
            // style read from the node.
            rect.setStroke(boxColor);
            rect.setStrokeWidth(isCurrentPerson ? 2.5 : 2);
            e.consume();
        });
        rect.setOnDragDropped(e -> {
            Dragboard dbd = e.getDragboard();
            long gid = isChipDrag(dbd) ? chipGroupId(dbd) : -1;
            boolean ok = gid > 0;
            e.setDropCompleted(ok);
            e.consume();
            if (gid > 0) {
                Platform.runLater(() -> assignPersonToFace(f, gid));   // after drag unwinds
            }
        });

        overlay.getChildren().addAll(rect, label);
    }

    /** Open a small custom menu at (atX, atY) inside the photo overlay. */
    private void showBoxMenu(Pane overlay, Models.Face f, Rectangle rect, Label label, double atX, double atY) {
        // Any menu already open is removed first, so only one menu exists at a time.
        overlay.getChildren().removeIf(n -> "box-menu".equals(n.getId()));   // only one at a time

        VBox menu = new VBox(2);
        menu.setId("box-menu");
        menu.getStyleClass().add("box-menu");
        menu.setStyle("-fx-background-color: #23232e; -fx-background-radius: 8;"
                + " -fx-border-color: #3a3a48; -fx-border-radius: 8; -fx-padding: 6;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 12, 0, 0, 4);");

        Models.Group grp = db.getGroup(f.groupId());
        String personName = (grp != null && grp.name() != null && !grp.name().isBlank())
                ? grp.name() : "this person";

        Button go = menuButton("👤  Go to " + personName);
        go.setOnAction(ev -> { closeBoxMenu(overlay); main.switchEditor(f.groupId()); });
        Button rename = menuButton("✏  Rename person in this box");
        rename.setOnAction(ev -> { closeBoxMenu(overlay); chooseOrDefineName(f); });

        // Delete the box here directly — no submenu needed.
        Button delete = menuButton("🗑  Delete box");
        delete.setOnAction(ev -> { closeBoxMenu(overlay); confirmAndDeleteFace(f, overlay, rect, label); });

        menu.getChildren().add(go);
        menu.getChildren().add(rename);

        // An inferred name can be confirmed directly, without a rename.
        if (f.nameStatus() == Models.NameStatus.INFERRED && f.groupId() > 0) {
            Button confirm = menuButton("✓  Confirm name");
            Tooltip.install(confirm, new Tooltip("This name was inferred from a photo taken at the same moment.\n"
                    + "Confirming keeps the name and clears the orange marker."));
            confirm.setOnAction(ev -> {
                closeBoxMenu(overlay);
                db.confirmFaceName(f.id());
                main.refreshFlow();
                refreshRight();
            });
            menu.getChildren().add(confirm);
        }

        // Removing a NAME only (the face no longer belongs to this person) leaves
        // the box drawn but unnamed and assignable to a different person — distinct
        // from "Delete box", which removes the face entirely.
        if (grp != null && grp.name() != null && !grp.name().isBlank()) {
            Button unname = menuButton("⌫  Remove name");
            Tooltip.install(unname, new Tooltip("Detach this face from the person. The box stays, but becomes unnamed and can be assigned to someone else."));
            unname.setOnAction(ev -> { closeBoxMenu(overlay); removeNameFromFace(f); });
            menu.getChildren().add(unname);
        }
        menu.getChildren().add(delete);

        // Place near the click, kept inside the overlay bounds.
        double px = Math.min(atX, Math.max(0, overlay.getWidth() - 220));
        double py = Math.min(atY, Math.max(0, overlay.getHeight() - 120));
        menu.setLayoutX(Math.max(0, px)); menu.setLayoutY(Math.max(0, py));
        menu.setPrefWidth(210);

        overlay.getChildren().add(menu);
        menu.toFront();

        // Close on a mouse press outside the menu; the filter then removes itself.
        overlay.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, new EventHandler<>() {
            @Override public void handle(javafx.scene.input.MouseEvent e) {
                // The event position is in overlay coordinates, which match the menu's layoutX and
                // layoutY because the menu is a direct child of the overlay.
                if (!inside(menu, e.getX(), e.getY())) {
                    closeBoxMenu(overlay);
                    overlay.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, this);
                }
            }
        });
    }

    private boolean inside(VBox menu, double x, double y) {
        return x >= menu.getLayoutX() && x <= menu.getLayoutX() + menu.getWidth()
                && y >= menu.getLayoutY() && y <= menu.getLayoutY() + menu.getHeight();
    }

    private void closeBoxMenu(Pane overlay) {
        overlay.getChildren().removeIf(n -> "box-menu".equals(n.getId()));
    }

    private Button menuButton(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("box-menu-item");
        b.setMaxWidth(Double.MAX_VALUE);
        b.setAlignment(Pos.CENTER_LEFT);
        b.setStyle("-fx-background-color: transparent; -fx-text-fill: #e6e6ee; -fx-font-size: 12px;"
                + " -fx-padding: 6 10 6 10; -fx-cursor: hand;");
        b.setOnMouseEntered(e -> { if (!b.isDisabled()) b.setStyle("-fx-background-color: #33cc99; -fx-text-fill: #10131a; -fx-font-size: 12px;"
                + " -fx-padding: 6 10 6 10; -fx-cursor: hand; -fx-background-radius: 5;"); });
        b.setOnMouseExited(e -> { if (!b.isDisabled()) b.setStyle("-fx-background-color: transparent; -fx-text-fill: #e6e6ee; -fx-font-size: 12px;"
                + " -fx-padding: 6 10 6 10; -fx-cursor: hand;"); });
        return b;
    }

    /** Confirmation dialog before deleting a bounding box. */
    private void confirmAndDeleteFace(Models.Face f, Pane overlay, Rectangle rect, Label label) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete face"); confirm.setHeaderText(null);
        confirm.setContentText("Remove this bounding box from the picture?");
        if (getScene() != null) confirm.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                // Delete the face AND unlink the photo if this was this person's
                // only face in it.
                long grp = f.groupId();
                db.deleteFaceAndUnlinkPhoto(f.id());
                // If that was this person's last face anywhere, remove the empty
                // group shell — but never a named person or one with family links.
                if (grp > 0 && db.faceCountForGroup(grp) == 0 && !db.isNamedOrLinked(grp)) db.deleteGroup(grp);
                // The deleted box and its label are removed directly instead of re-rendering the
                // photo, so the view does not reload.
                if (overlay != null) overlay.getChildren().removeAll(rect, label);   // remove node outright
                main.refreshFlow();
                syncStripThumbnails();
            }
        });
    }

    /** Choose an existing name or define a new one for this specific face. */
    private void chooseOrDefineName(Models.Face f) {
        NameChooser.Choice choice = NameChooser.show(db, getScene(),
                "Name this face in the picture",
                "Applies to this face only. To rename the whole person, use the name below the portrait.",
                f.groupId(), null, null);
        if (choice == null) return;

        long oldGroup = f.groupId();
        long newGroupId = -1;

        if (choice.existingGroupId() > 0) {
            // Reassign this face to the existing person. Don't rename
            // f.groupId() here — that would rename every face in the old group.
            newGroupId = choice.existingGroupId();
            db.setFaceGroup(f.id(), newGroupId, Models.NameStatus.CONFIRMED);
            db.linkGroupPhoto(newGroupId, f.photoId());
            Models.Group target = db.getGroup(newGroupId);
            if (target != null && (target.portrait() == null || target.portrait().length == 0)
                    && f.thumbnail() != null) {
                db.setGroupPortraitAndRep(newGroupId, f.thumbnail(), f.id());
            }
        } else if (choice.newName() != null && !choice.newName().isBlank()) {
            String newName = choice.newName().trim();
            // A face that is the only face of its group renames that group. A group with more
            // faces splits this face into a new named group, so the other faces keep their name.
            if (oldGroup > 0 && db.faceCountForGroup(oldGroup) == 1) {
                // Sole face of its group: renaming the whole group is correct
                // (it has no other faces to affect).
                db.renameGroup(oldGroup, newName);
                newGroupId = oldGroup;
            } else {
                // Multi-face group: give THIS face its own new person.
                newGroupId = db.createGroup(newName, f.thumbnail(), f.id());
                db.setFaceGroup(f.id(), newGroupId, Models.NameStatus.CONFIRMED);
                db.linkGroupPhoto(newGroupId, f.photoId());
            }
        } else return;

        // If the face's person changed, fix up links/orphans.
        if (oldGroup > 0 && oldGroup != newGroupId) {
            db.unlinkPhotoIfNoFaces(oldGroup, f.photoId());   // old group leaves this photo if this was its only face here
            // As on the box-delete path, a group left with no faces is dropped only when it is
            // unnamed, has no family links and is not the person open in this editor.
            if (db.faceCountForGroup(oldGroup) == 0 && oldGroup != groupId && !db.isNamedOrLinked(oldGroup)) {
                db.deleteGroup(oldGroup);
            }
        }
        // The old-group cleanup runs before candidacy and propagation, so propagation never sees a
        // group that is about to be deleted.
        resolveCandidacy(f.photoId(), newGroupId);
        propagateName(f.id(), newGroupId);
        main.refreshFlow();
        refreshRightPhotoOnly();   // redraw the open photo
        // The strip is synced only when this editor's person gained or lost a face; other people's
        // changes do not touch this strip.
        if (oldGroup == groupId || newGroupId == groupId) syncStripThumbnails();
        refreshGlobalFacesInPlace();   // keep the "All known faces" list in step
    }

    /** A face has been identified by hand: drop that person's name candidacy
     *  on the same photo, if there is one. */
    private void resolveCandidacy(long photoId, long groupId) {
        if (groupId <= 0) return;
        if (db.hasPhotoCandidate(photoId, groupId)) {
            db.removePhotoCandidate(photoId, groupId);
        }
    }

    /** Assign an existing person (by id) to a face — the drag-a-person-onto-
     *  a-face action. Points the face at the given group as a confirmed name
     *  and leaves every other person untouched. */
    private void assignPersonToFace(Models.Face f, long targetGroupId) {
        long oldGroup = f.groupId();
        // Dropping a person onto their own face does no reassignment. It still clears the person's
        // candidacy on that photo.
        if (oldGroup == targetGroupId) {              // already this person - just drop the candidate
            resolveCandidacy(f.photoId(), targetGroupId);
            main.refreshFlow();
            refreshRightPhotoOnly();
            if (targetGroupId == groupId) syncStripThumbnails();
            refreshGlobalFacesInPlace();
            return;
        }
        db.setFaceGroup(f.id(), targetGroupId, Models.NameStatus.CONFIRMED);
        db.linkGroupPhoto(targetGroupId, f.photoId());
        Models.Group target = db.getGroup(targetGroupId);
        if (target != null && (target.portrait() == null || target.portrait().length == 0)
                && f.thumbnail() != null) {
            db.setGroupPortraitAndRep(targetGroupId, f.thumbnail(), f.id());
        }
        // Unlink the old person from this photo if it has no other face there;
        // delete it once it has no faces at all, unless it is named, has family links or is open
        // in this editor.
        if (oldGroup > 0 && oldGroup != targetGroupId) {
            db.unlinkPhotoIfNoFaces(oldGroup, f.photoId());
            if (db.faceCountForGroup(oldGroup) == 0 && oldGroup != groupId && !db.isNamedOrLinked(oldGroup)) {
                db.deleteGroup(oldGroup);
            }
        }
        resolveCandidacy(f.photoId(), targetGroupId);
        propagateName(f.id(), targetGroupId);          // chain outward to related shots
        main.refreshFlow();
        refreshRightPhotoOnly();
        if (oldGroup == groupId || targetGroupId == groupId) syncStripThumbnails();
        refreshGlobalFacesInPlace();
    }

    /**
     * Repopulate the Global Faces list in place, keeping the current filter
     * text (and, via {@link #populateGlobalFaces}, the scroll position). Does
     * nothing if the panel hasn't been built.
     */
    private void refreshGlobalFacesInPlace() {
        if (globalFacesList == null) return;   // panel not built yet → nothing to update
        populateGlobalFaces(globalFacesFilter != null ? globalFacesFilter.getText() : null);
    }

    /**
     * The shared name-propagation step, used by both manual identification
     * (chooseOrDefineName) and drag-drop (assignPersonToFace). Never throws: a
     * failure here must not roll back the rename itself.
     */
    private void propagateName(long faceId, long groupId) {
        if (groupId <= 0) return;   // nothing to propagate before identification
        try {
            // Re-read the face so it carries its current state.
            Models.Face fresh = null;
            // The fresh face is looked up through the new group's faces. If the reassignment did
            // not take, nothing is propagated.
            for (Models.Face x : db.facesForGroup(groupId)) {
                if (x.id() == faceId) { fresh = x; break; }
            }
            if (fresh == null) return;
            NamePropagationService.Result result = new NamePropagationService(db).propagateFrom(fresh);
            if (!result.isEmpty()) {
                main.setStatus("Also named " + result.facesAssigned() + " face(s) in "
                        + result.photosMatched() + " photo(s) taken within 10s (orange = unconfirmed).");
            }
        } catch (Exception e) {
            System.err.println("Name propagation failed: " + e);
        }
    }

    // ----- manual box drawing on the full-size photo -----

    /** While a drag is held (almost) still this long, hide the drawing
     *  overlays so you can see the photo underneath, then restore on move. */
    private static final int PEEK_DELAY_MS = 400;
    /**
     * The peek timer cancels once the pointer moves more than 5px from the press point, measured
     * as straight-line distance. A 3px/4px wobble is exactly 5 and still counts as holding still.
     */
    private static final double DRAG_THRESHOLD_PX = 5;

    /** Drag a bounding box on the full-size photo to add a manual face. */
    private void installBoxDrawing(Pane overlay, ImageView iv, long photoId, Image img, double scale) {
        Rectangle rubber = new Rectangle();
        rubber.setFill(Color.color(0.0, 0.83, 0.83, 0.15));
        rubber.setStroke(Color.CYAN); rubber.setStrokeWidth(1.5);
        rubber.getStrokeDashArray().addAll(4d, 4d);
        rubber.setVisible(false);
        overlay.getChildren().add(rubber);

        final double[] start = new double[2];
        final double[] lastPos = new double[2];
        final boolean[] dragging = { false };
        final boolean[] peeking = { false };

        PauseTransition holdTimer = new PauseTransition(Duration.millis(PEEK_DELAY_MS));
        // The check runs when the timer fires, so a release or real move during the 400ms keeps
        // the overlays shown.
        holdTimer.setOnFinished(ev -> {
            // Only peek (hide overlays) if we're still in the same drag and
            // haven't moved beyond the threshold.
            if (dragging[0] && !hasMovedBeyondThreshold(start, lastPos)) {
                peeking[0] = true;
                setOverlaysVisible(overlay, false);
                rubber.setVisible(false);
            }
        });

        // Handlers sit on the ImageView and not the overlay. Presses on face boxes or labels reach
        // their own handlers and never start a rubber band.
        iv.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            start[0] = e.getX(); start[1] = e.getY();
            lastPos[0] = e.getX(); lastPos[1] = e.getY();
            rubber.setX(e.getX()); rubber.setY(e.getY()); rubber.setWidth(0); rubber.setHeight(0);
            rubber.setVisible(true); rubber.toFront();
            dragging[0] = true;
            peeking[0] = false;
            holdTimer.playFromStart();
            e.consume();
        });
        iv.setOnMouseDragged(e -> {
            if (!dragging[0]) return;
            lastPos[0] = e.getX(); lastPos[1] = e.getY();
            if (hasMovedBeyondThreshold(start, lastPos)) {
                // A real move means a box is being drawn: cancel any pending
                // peek and make sure the overlays are visible again.
                holdTimer.stop();
                if (peeking[0]) {
                    peeking[0] = false;
                    setOverlaysVisible(overlay, true);
                }
            }
            if (peeking[0]) {
                e.consume();
                return;   // don't draw a box while peeking
            }
            // The box is normalised so it can be dragged in any direction, then clipped to the
            // displayed image.
            double x = Math.min(start[0], e.getX()), y = Math.min(start[1], e.getY());
            double w = Math.abs(e.getX() - start[0]), h = Math.abs(e.getY() - start[1]);
            x = Math.max(0, x); y = Math.max(0, y);
            // The clip uses the fit size, which equals the displayed size set in renderFullPhoto.
            w = Math.min(w, iv.getFitWidth() - x); h = Math.min(h, iv.getFitHeight() - y);
            rubber.setX(x); rubber.setY(y); rubber.setWidth(w); rubber.setHeight(h); rubber.setVisible(true);
            e.consume();
        });
        iv.setOnMouseReleased(e -> {
            holdTimer.stop();
            if (!dragging[0]) return;
            dragging[0] = false;
            rubber.setVisible(false);
            if (peeking[0]) {
                peeking[0] = false;
                setOverlaysVisible(overlay, true);
                e.consume();
                return;   // a hold-peek isn't a box request
            }
            double w = rubber.getWidth(), h = rubber.getHeight();
            // A box under 8 display pixels on either side is treated as a click, not a box, and is
            // not saved.
            if (w < 8 || h < 8) return;   // too small to be a box
            saveManualFace(photoId, img, rubber.getX(), rubber.getY(), w, h, scale);
        });
        // Exiting the image mid-peek would otherwise leave the overlays hidden.
        iv.setOnMouseExited(e -> {
            if (peeking[0]) {
                holdTimer.stop();
                peeking[0] = false;
                setOverlaysVisible(overlay, true);
            }
        });
    }

    private static boolean hasMovedBeyondThreshold(double[] start, double[] current) {
        double dx = current[0] - start[0];
        double dy = current[1] - start[1];
        return Math.hypot(dx, dy) > DRAG_THRESHOLD_PX;
    }

    /** Show/hide every overlay child that isn't the photo itself or a box
     *  menu — used for the brief "peek at the photo underneath" while a drag
     *  is held still. Face boxes, labels and the rubber band are in the same
     *  pane, so they vanish as a group. */
    private void setOverlaysVisible(Pane overlay, boolean visible) {
        for (javafx.scene.Node n : overlay.getChildren()) {
            // The ImageView and any open box menu stay visible; the menu must not vanish in the
            // middle of a peek.
            if (n instanceof ImageView || "box-menu".equals(n.getId())) continue;
            n.setVisible(visible);
        }
    }

    /** Save a full-size manual box: a NEW unnamed person for the cut-out. */
    private void saveManualFace(long photoId, Image img, double dispX, double dispY, double dispW, double dispH, double scale) {
        // Display coordinates are divided by scale to get photo pixels. At scale 0.25, a box at
        // display (50, 40) of size 30x30 becomes (200, 160) sized 120x120.
        int ox = (int) Math.round(dispX / scale);
        int oy = (int) Math.round(dispY / scale);
        int ow = (int) Math.round(dispW / scale);
        int oh = (int) Math.round(dispH / scale);

        // The crop is cut from the oriented rendered image, so its coordinates are in the same
        // space as the stored face box.
        byte[] thumb = cropThumbnail(img, dispX / scale, dispY / scale, dispW / scale, dispH / scale);
        // The group is created with a rep-face id of 0 because the face id is not known yet. It is
        // filled in just below, once insertFace returns it.
        long newGroup = db.createGroup(null, thumb, 0);   // NEW unnamed person
        // A manual face has an empty embedding.
        long faceId = db.insertFace(photoId, newGroup, ox, oy, ow, oh, thumb, new double[0]);
        db.setGroupPortraitAndRep(newGroup, thumb, faceId);   // new person's own image
        db.linkGroupPhoto(newGroup, photoId);

        main.refreshFlow();
        refreshRightPhotoOnly();
    }

    /** Crop the dragged region from the oriented photo, square-resized to 128px. */
    private byte[] cropThumbnail(Image img, double x, double y, double w, double h) {
        try {
            int iw = (int) img.getWidth(), ih = (int) img.getHeight();
            int cx = Math.max(0, (int) x), cy = Math.max(0, (int) y);
            // The crop is clamped inside the image and is at least 1x1, so getSubimage never gets
            // a zero or out-of-range size.
            int cw = Math.max(1, Math.min((int) w, iw - cx));
            int ch = Math.max(1, Math.min((int) h, ih - cy));
            java.awt.image.BufferedImage full = javafx.embed.swing.SwingFXUtils.fromFXImage(img, null);
            java.awt.image.BufferedImage crop = full.getSubimage(cx, cy, cw, ch);
            final int size = 128;
            java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(size, size,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = dst.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The crop is stretched to 128x128 without keeping its ratio.
            g.drawImage(crop, 0, 0, size, size, null);
            g.dispose();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(dst, "png", bos);
            return bos.toByteArray();
        } catch (Exception ex) {
            System.err.println("thumbnail crop failed: " + ex.getMessage());
            return null;
        }
    }

    private void refreshRight() {
        if (globalSplit != null) {
            // Rebuild ONLY the photo side, keeping the Global Faces panel + divider.
            double pos = globalSplit.getDividerPositions().length > 0
                    ? globalSplit.getDividerPositions()[0] : globalDividerPos;
            // Only the centre item is swapped. The cached global faces panel and the divider stay
            // in place.
            globalSplit.getItems().set(0, buildCenter());
            globalSplit.setDividerPositions(pos);
            return;
        }
        // Fallback (global panel not yet built): rebuild the whole right side,
        // preserving the top horizontal divider.
        javafx.scene.control.SplitPane split =
                (javafx.scene.control.SplitPane) ((BorderPane) getChildren().get(0)).getCenter();
        double pos = split.getDividerPositions()[0];
        split.getItems().set(1, buildRight());
        split.setDividerPositions(pos);
    }

    /** Re-render the currently shown photo without rebuilding the layout. */
    private void refreshRightPhotoOnly() {
        if (currentPhotoId > 0) showFullPhoto(currentPhotoId);
    }

    /** On the next pulse, re-sync the strip thumbnails with the database in
     *  place (see {@link #doSyncStrip}); rebuilds the right side if no strip
     *  exists. */
    private void syncStripThumbnails() {
        // Deferred to the next pulse, so it runs after any current drag or menu event, and after
        // the db writes of the caller have finished.
        Platform.runLater(() -> {
            // Re-locate the live FlowPane in case the layout was rebuilt.
            FlowPane live = locateStripFlowPane();
            if (live != null) thumbStrip = live;
            // Without a strip to update, the right side is rebuilt in full.
            if (thumbStrip == null) { refreshRight(); return; }
            doSyncStrip();
        });
    }

    /** Find the filmstrip FlowPane inside the currently-built layout.
     *  Structure: {@code globalSplit} (H) → item 0 = {@code vert} (V SplitPane)
     *  → item 0 = {@code ScrollPane} → content = {@code FlowPane}. Falls back
     *  to the current {@code thumbStrip} if that structure isn't found. */
    private FlowPane locateStripFlowPane() {
        // If the layout does not match, the last known strip is kept and may be detached. Callers
        // still treat it as live.
        if (globalSplit == null || globalSplit.getItems().isEmpty()) return thumbStrip;
        Node center = globalSplit.getItems().get(0);   // the SplitPane from buildCenter()
        if (!(center instanceof javafx.scene.control.SplitPane vert)) return thumbStrip;
        if (vert.getItems().isEmpty()) return thumbStrip;
        Node top = vert.getItems().get(0);             // the ScrollPane wrapping the FlowPane
        if (top instanceof ScrollPane sp && sp.getContent() instanceof FlowPane fp) {
            return fp;
        }
        return thumbStrip;
    }

    /**
     * In-place strip sync: removes face and "?" tiles whose photo no longer
     * belongs, inserts tiles for new face photos after the existing face
     * tiles, and appends tiles for new candidate photos. Tiles that are still
     * valid are left untouched, so scroll position and the highlight survive.
     */
    private void doSyncStrip() {
        if (thumbStrip == null) { refreshRight(); return; }

        // 1) What the strip should show now: one face tile per photo (first
        //    face in face order), plus "?" tiles for linked photos without a face.
        List<Models.Face> faces = db.facesForGroup(groupId);
        LinkedHashMap<Long, Models.Face> faceByPhoto = new LinkedHashMap<>();
        // putIfAbsent keeps the first face per photo, in db order, matching the face order of
        // buildCenter.
        for (Models.Face f : faces) faceByPhoto.putIfAbsent(f.photoId(), f);

        LinkedHashSet<Long> candPhotos = new LinkedHashSet<>();   // unboxed "?" tiles
        for (long pid : db.photoIdsForGroup(groupId)) {
            if (!faceByPhoto.containsKey(pid)) candPhotos.add(pid);
        }

        // 2) Remove tiles that must vanish; note which are already present.
        java.util.Set<Long> haveFace = new java.util.HashSet<>();
        java.util.Set<Long> haveCand = new java.util.HashSet<>();
        List<Node> toRemove = new ArrayList<>();
        for (Node n : thumbStrip.getChildren()) {
            String id = n.getId();
            if (id == null) continue;
            if (id.startsWith(THUMB_ID_PREFIX)) {
                long pid = photoIdOfThumb(id);
                // A photo that now has a face of this person drops its old "?" tile below and
                // gains a face tile.
                if (faceByPhoto.containsKey(pid)) haveFace.add(pid);
                else toRemove.add(n);                      // photo left the person
            } else if (id.startsWith(CAND_ID_PREFIX)) {
                long pid = photoIdOfThumb(id);
                if (candPhotos.contains(pid)) haveCand.add(pid);
                else toRemove.add(n);
            }
        }
        thumbStrip.getChildren().removeAll(toRemove);

        // 3) Add missing tiles: face tiles after the last existing face tile,
        //    candidate tiles at the end.
        List<Long> newFacePhotos = new ArrayList<>();
        for (Long pid : faceByPhoto.keySet()) if (!haveFace.contains(pid)) newFacePhotos.add(pid);
        if (!newFacePhotos.isEmpty()) {
            java.util.Set<Long> withLabels = db.photosWithAnyLabel(newFacePhotos);
            java.util.Set<Long> withCands = db.photosWithAnyCandidate(newFacePhotos);
            // New face tiles go after the last face tile present. Any "?" tiles between face tiles
            // are skipped over.
            int insertAt = 0;
            for (int i = 0; i < thumbStrip.getChildren().size(); i++) {
                String id = thumbStrip.getChildren().get(i).getId();
                if (id != null && id.startsWith(THUMB_ID_PREFIX)) insertAt = i + 1;
            }
            for (Long pid : newFacePhotos) {
                Models.Face f = faceByPhoto.get(pid);
                StackPane thumb = buildThumbnail(f, withLabels.contains(pid),
                        withCands.contains(pid));
                // The index is clamped to the list size in case removals left fewer children than
                // insertAt expects.
                thumbStrip.getChildren().add(Math.min(insertAt++, thumbStrip.getChildren().size()), thumb);
            }
        }
        for (Long pid : candPhotos) {
            if (haveCand.contains(pid)) continue;
            Models.Photo ph = db.getPhoto(pid);
            // A linked photo whose row is gone gets no tile; unlike buildCenter, it is not counted
            // as a candidate.
            if (ph == null) continue;
            Node tile = buildCandidatePhotoTile(ph);
            if (tile != null) thumbStrip.getChildren().add(tile);
        }
    }

}
