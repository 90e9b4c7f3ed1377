package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurve;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Builds a family tree (genealogy diagram) for a person as a JavaFX node graph: person cards laid
 * out on generation rows (parents above, children below) joined by parent→child connector curves.
 * Each card shows the person's portrait, name and life dates and can be clicked to open that person.
 * A pannable scroll pane lets the user drag around to explore larger families. The tree opens in a
 * separate window.
 */
final class GenealogyView {

    /**
     * Card size and gaps in pixels; layout, connector endpoints, crossing layout and content size
     * all derive from these, so they must stay consistent with the card's preferred size.
     */
    private static final double NODE_W = 156, NODE_H = 168, H_GAP = 26, V_GAP = 90;

    private GenealogyView() {}

    /**
     * Builds and shows the window; a missing root group still yields a one-card tree labelled
     * "This person", and a null owner gives an unowned stage.
     */
    static void open(Database db, Window owner, LongConsumer onOpenPerson, long rootGroupId) {
        Models.Group root = db.getGroup(rootGroupId);
        String rootName = root != null && root.name() != null && !root.name().isBlank()
                ? root.name() : "This person";

        // Walk the family network outward from the root over parent/child links, recording each
        // person's generation level.
        Map<Long, Integer> level = new HashMap<>();   // groupId → generation (root = 0)
        // Levels are assigned on first visit, so a person reachable by two paths keeps the level
        // of the shorter breadth-first route; inconsistent links do not move them.
        level.put(rootGroupId, 0);
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(rootGroupId);
        // Arrays compare by identity, so this set alone cannot drop duplicate edges; edgeKeys does
        // the de-duplication and the linked set keeps discovery order.
        Set<long[]> edges = new LinkedHashSet<>();    // {parent, child} directed
        Set<String> edgeKeys = new HashSet<>();
        while (!queue.isEmpty()) {
            long cur = queue.poll();
            int curLevel = level.get(cur);
            for (long parent : db.parentsOf(cur)) {
                addEdge(edges, edgeKeys, parent, cur);
                // Checking before enqueueing makes each person processed once, so cycles in the
                // link data cannot loop forever.
                if (!level.containsKey(parent)) { level.put(parent, curLevel - 1); queue.add(parent); }
            }
            for (long child : db.childrenOf(cur)) {
                addEdge(edges, edgeKeys, cur, child);
                if (!level.containsKey(child)) { level.put(child, curLevel + 1); queue.add(child); }
            }
        }

        // Group members into generation rows, sorted by level.
        TreeMap<Integer, List<Long>> byLevel = new TreeMap<>();
        // TreeMap orders rows by level ascending, so ancestors (negative levels) come first and
        // are drawn at the top.
        for (var e : level.entrySet()) byLevel.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        for (List<Long> row : byLevel.values())
            row.sort(Comparator.comparing(memberId -> { Models.Group g = db.getGroup(memberId);
                    return g != null && g.name() != null ? g.name().toLowerCase() : ""; }));
        reduceCrossings(byLevel, edges, level);

        // Place nodes: each row centred against the widest row; then draw connector lines beneath.
        Pane graph = new Pane();
        graph.setPadding(new Insets(40));
        Map<Long, double[]> centre = new HashMap<>();       // groupId → {cx, topY}
        // orElse(1) is a guard only; the root is always in level, so at least one row exists.
        int widestCount = byLevel.values().stream().mapToInt(List::size).max().orElse(1);
        // Example: widest row of 3 gives 3*156 + 2*26 = 520 px.
        double totalW = widestCount * NODE_W + (widestCount - 1) * H_GAP;
        int rowIndex = 0;
        int levels = byLevel.size();
        for (var entry : byLevel.entrySet()) {
            List<Long> row = entry.getValue();
            double rowW = row.size() * NODE_W + (row.size() - 1) * H_GAP;
            // The 40 px offset matches the pane padding, since cards are placed by absolute layout
            // coordinates; a narrower row is centred inside totalW.
            double startX = 40 + (totalW - rowW) / 2.0;
            // Rows follow TreeMap order, so y depends on row index, not on the level value; an
            // empty level range between rows cannot occur because BFS levels are contiguous.
            double y = 40 + rowIndex * (NODE_H + V_GAP);
            for (int i = 0; i < row.size(); i++) {
                long id = row.get(i);
                double x = startX + i * (NODE_W + H_GAP);
                // Stores the card's horizontal centre and top edge; connectors leave from the
                // parent's bottom (top + NODE_H) and enter the child's top.
                centre.put(id, new double[]{x + NODE_W / 2.0, y});
                graph.getChildren().add(personCard(db, id, id == rootGroupId, x, y, onOpenPerson));
            }
            rowIndex++;
        }
        for (long[] edge : edges) {
            double[] pc = centre.get(edge[0]), cc = centre.get(edge[1]);
            // Both ends are always placed here, but the check keeps a stray edge from throwing.
            if (pc == null || cc == null) continue;
            double px = pc[0], py = pc[1] + NODE_H, cx = cc[0], cy = cc[1];
            // Control points at the vertical midpoint give an S-shaped curve that leaves and
            // arrives vertically.
            CubicCurve curve = new CubicCurve(px, py, px, (py + cy) / 2, cx, (py + cy) / 2, cx, cy);
            curve.setStroke(Color.web("#3a6ea5"));
            curve.setStrokeWidth(2);
            curve.setFill(Color.TRANSPARENT);
            graph.getChildren().add(curve);
            curve.toBack();                     // draw the links beneath the cards
        }

        graph.setStyle("-fx-background-color: #14141a;");
        // Adds 40 px padding on each side; 480 px is the minimum width so a lone card still gets a
        // usable window.
        double contentW = Math.max(totalW + 80, 480);
        // Example: 3 levels give 80 + 3*168 + 2*90 = 764 px.
        double contentH = 80 + levels * NODE_H + Math.max(0, levels - 1) * V_GAP;
        graph.setPrefSize(contentW, contentH);

        ScrollPane scroll = new ScrollPane(graph);
        scroll.setPannable(true);
        scroll.setStyle("-fx-background: #14141a; -fx-background-color: #14141a;");

        Label header = new Label("Genealogy of " + rootName);
        header.setStyle("-fx-text-fill: #e7e7ee; -fx-font-size: 15px; -fx-font-weight: bold;");
        header.setPadding(new Insets(12, 16, 8, 16));
        Label hint = new Label(level.size() == 1
                ? "No family links yet — add parents or children to build the tree."
                : level.size() + " people · click a card to open that person");
        hint.getStyleClass().add("muted-label");
        hint.setPadding(new Insets(0, 16, 8, 16));

        VBox rootBox = new VBox(header, hint, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        rootBox.setStyle("-fx-background-color: #14141a;");

        // Window grows with the tree up to 1100×820; beyond that the scroll pane pans. The extra
        // height covers the header and hint labels.
        Scene scene = new Scene(rootBox, Math.min(1100, contentW + 60), Math.min(820, contentH + 120));
        // Copies the owner's stylesheets so classes such as muted-label resolve in the new window.
        if (owner != null && owner.getScene() != null) scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        Stage stage = new Stage();
        stage.setTitle("Genealogy — " + rootName);
        stage.setScene(scene);
        if (owner != null) stage.initOwner(owner);
        stage.show();
    }

    /**
     * Reduces edge crossings by reordering nodes within each generation row using the barycenter
     * heuristic: a node's ideal position is the average column index of its neighbours (parents or
     * children) in the previously swept row, and rows are swept down then up for a few passes. The
     * ordering with the fewest total crossings seen (starting with the initial alphabetical one) is
     * restored at the end.
     */
    private static void reduceCrossings(TreeMap<Integer, List<Long>> byLevel, Set<long[]> edges,
                                        Map<Long, Integer> level) {
        // Undirected adjacency, so a node's barycenter can use parents on a downward sweep and
        // children on an upward one.
        Map<Long, List<Long>> adj = new HashMap<>();
        for (long[] edge : edges) {
            adj.computeIfAbsent(edge[0], k -> new ArrayList<>()).add(edge[1]);
            adj.computeIfAbsent(edge[1], k -> new ArrayList<>()).add(edge[0]);
        }
        List<Integer> levels = new ArrayList<>(byLevel.keySet());
        Map<Long, Integer> bestPos = positionsOf(byLevel);
        int bestCrossings = countCrossings(byLevel, edges, level);

        // Six passes alternate down and up sweeps; each sweep sorts every row but the first
        // against the row just before it in sweep order.
        for (int pass = 0; pass < 6; pass++) {
            boolean downward = pass % 2 == 0;
            List<Integer> order = new ArrayList<>(levels);
            if (!downward) Collections.reverse(order);
            for (int li = 1; li < order.size(); li++) {                 // the first row of a sweep stays as it is
                int curLevel = order.get(li);
                int refLevel = order.get(li - 1);
                Map<Long, Integer> refIndex = indexMap(byLevel.get(refLevel));
                List<Long> row = byLevel.get(curLevel);
                Map<Long, Double> bary = new HashMap<>();
                for (long id : row) {
                    List<Long> ns = adj.getOrDefault(id, List.of());
                    double sum = 0; int cnt = 0;
                    for (long neighbor : ns) {
                        Integer idx = refIndex.get(neighbor);
                        if (idx != null) { sum += idx; cnt++; }
                    }
                    // A node with no neighbour in the reference row keeps its current index as its
                    // key, so it stays roughly in place; List.sort is stable, so ties keep their
                    // order.
                    bary.put(id, cnt > 0 ? sum / cnt : row.indexOf(id));   // keep lone nodes put
                }
                row.sort(Comparator.comparingDouble(bary::get));
            }
            int crossings = countCrossings(byLevel, edges, level);
            // Only a strict improvement replaces the best, so equal-crossing reorderings never
            // displace the initial alphabetical layout.
            if (crossings < bestCrossings) { bestCrossings = crossings; bestPos = positionsOf(byLevel); }
        }
        for (var entry : byLevel.entrySet()) {
            Map<Long, Integer> pos = bestPos;
            // Reapplies the best snapshot; every id in byLevel is in bestPos because rows only get
            // reordered, never changed in membership.
            entry.getValue().sort(Comparator.comparingInt(pos::get));
        }
    }

    /** groupId → its column index within a row. */
    private static Map<Long, Integer> indexMap(List<Long> row) {
        Map<Long, Integer> index = new HashMap<>();
        if (row == null) return index;
        for (int i = 0; i < row.size(); i++) index.put(row.get(i), i);
        return index;
    }

    /** groupId → its column index within its row, across the whole tree. */
    private static Map<Long, Integer> positionsOf(TreeMap<Integer, List<Long>> byLevel) {
        Map<Long, Integer> pos = new HashMap<>();
        for (List<Long> row : byLevel.values())
            for (int i = 0; i < row.size(); i++) pos.put(row.get(i), i);
        return pos;
    }

    /** Number of edge pairs that cross, given the current row ordering. Two edges between the same pair of rows cross iff their endpoints swap order. */
    private static int countCrossings(TreeMap<Integer, List<Long>> byLevel, Set<long[]> edges,
                                      Map<Long, Integer> level) {
        Map<Long, Integer> pos = positionsOf(byLevel);
        int total = 0;
        // Each edge becomes its two row levels and two column indices; edges with a node missing a
        // level are skipped.
        List<int[]> spans = new ArrayList<>();   // {parentLevel, parentCol, childLevel, childCol}
        for (long[] edge : edges) {
            Integer la = level.get(edge[0]), lb = level.get(edge[1]);
            if (la == null || lb == null) continue;
            spans.add(new int[]{la, pos.get(edge[0]), lb, pos.get(edge[1])});
        }
        for (int i = 0; i < spans.size(); i++)
            for (int j = i + 1; j < spans.size(); j++) {
                int[] a = spans.get(i), b = spans.get(j);
                if (a[0] != b[0] || a[2] != b[2]) continue;          // only compare edges between the same pair of rows
                // Opposite signs mean the endpoints swap order between the two rows. Shared
                // endpoints give a zero product and do not count. Example: columns (0→1) and (1→0)
                // give (-1)*(1) < 0, so they cross.
                boolean cross = (a[1] - b[1]) * (a[3] - b[3]) < 0;
                if (cross) total++;
            }
        return total;
    }

    private static void addEdge(Set<long[]> edges, Set<String> keys, long parent, long child) {
        // The string key stands in for value equality that long[] lacks; it is unambiguous because
        // ">" cannot occur in a long's decimal form.
        String key = parent + ">" + child;
        if (keys.add(key)) edges.add(new long[]{parent, child});
    }

    /** "1848 – 1920", or the single date that is present, or null when neither is set. */
    private static String lifeSpan(String born, String died) {
        // Blank dates count as absent; present ones are trimmed before joining.
        boolean hasB = born != null && !born.isBlank(), hasD = died != null && !died.isBlank();
        if (hasB && hasD) return born.trim() + " – " + died.trim();
        if (hasB) return born.trim() + " –";
        if (hasD) return "– " + died.trim();
        return null;
    }

    /** A card node for one person — portrait + name + optional life dates, hand cursor, click to open. */
    private static Region personCard(Database db, long groupId, boolean isRoot, double x, double y,
                                     LongConsumer onOpenPerson) {
        Models.Group g = db.getGroup(groupId);
        String name = g != null && g.name() != null && !g.name().isBlank() ? g.name() : "Unnamed";
        ImageView portrait = UiUtil.portrait(g != null ? g.portrait() : null, 96);
        Text nameText = new Text(name);
        nameText.setStyle("-fx-fill: #e7e7ee; -fx-font-size: 12px;");
        TextFlowClamp nameBox = new TextFlowClamp(nameText);
        VBox card = new VBox(6, portrait, nameBox);
        card.setAlignment(Pos.CENTER);
        String born = db.birthDate(groupId);
        String died = db.deathDate(groupId);
        String span = lifeSpan(born, died);
        if (span != null) {
            Label dates = new Label(span);
            dates.setStyle("-fx-text-fill: #9aa0aa; -fx-font-size: 10px;");
            card.getChildren().add(dates);
        }
        card.setPrefSize(NODE_W, NODE_H);
        card.setPadding(new Insets(8));
        card.setStyle(isRoot
                ? "-fx-background-color: #1e2a24; -fx-background-radius: 12; -fx-border-color: #33cc99;"
                + " -fx-border-width: 2; -fx-border-radius: 12;"
                : "-fx-background-color: #1e1e26; -fx-background-radius: 12; -fx-border-color: #2b2b34;"
                + " -fx-border-width: 1; -fx-border-radius: 12;");
        card.setLayoutX(x);
        card.setLayoutY(y);
        card.setCursor(Cursor.HAND);
        Tooltip.install(card, new Tooltip("Open " + name));
        // With a null callback the card still shows the hand cursor and tooltip, but clicking does
        // nothing.
        if (onOpenPerson != null) card.setOnMouseClicked(e -> onOpenPerson.accept(groupId));
        return card;
    }

    /** Wraps a Text so long names wrap to the card width and centre. */
    private static final class TextFlowClamp extends StackPane {
        TextFlowClamp(Text text) {
            TextFlow flow = new TextFlow(text);
            // 16 px matches the card's 8 px padding on each side, so wrapped names fit inside the
            // card.
            flow.setMaxWidth(NODE_W - 16);
            flow.setTextAlignment(TextAlignment.CENTER);
            getChildren().add(flow);
            setAlignment(Pos.CENTER);
        }
    }
}
