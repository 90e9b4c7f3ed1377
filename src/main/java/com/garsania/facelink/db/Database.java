package com.garsania.facelink.db;

import com.garsania.facelink.model.Models;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * SQLite persistence. Faces and groups carry BLOBs (embeddings, thumbnails, portraits).
 */
public class Database implements AutoCloseable {

    /**
     * Every method shares this single connection. The transaction methods change its autocommit
     * mode while they run.
     */
    private final Connection conn;
    private final Path dbFile;

    /** Every (group, photo) pair where the group is present: via a face or a candidate row. */
    private static final String PRESENCE_VIEW = """
            SELECT group_id, photo_id FROM faces WHERE group_id > 0
            UNION
            SELECT group_id, photo_id FROM photo_candidates
            """;

    public Database(Path dbFile) {
        this.dbFile = dbFile;
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
            try (Statement st = conn.createStatement()) { st.execute("PRAGMA foreign_keys = ON"); }
            initSchema();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to open database", e);
        }
    }

    /** Path of the open database file. */
    public Path dbPath() { return dbFile; }

    /** Size of the database file on disk in bytes (0 if it can't be read). */
    public long dbFileSizeBytes() {
        // A missing or unreadable file reports 0 rather than throwing.
        try { return Files.size(dbFile); } catch (Exception e) { return 0; }
    }

    private void initSchema() throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS photos (
                    id          INTEGER PRIMARY KEY AUTOINCREMENT,
                    path        TEXT UNIQUE NOT NULL,
                    width       INTEGER NOT NULL,
                    height      INTEGER NOT NULL,
                    taken_at    INTEGER,
                    orientation INTEGER NOT NULL DEFAULT 1
                )""");
            // group_id has no foreign key. Deleting a group leaves its faces in place, still
            // pointing at the removed id. A value of 0 or below means the face belongs to no
            // group.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS faces (
                    id        INTEGER PRIMARY KEY AUTOINCREMENT,
                    photo_id  INTEGER NOT NULL REFERENCES photos(id) ON DELETE CASCADE,
                    group_id  INTEGER NOT NULL DEFAULT 0,
                    x INTEGER, y INTEGER, w INTEGER, h INTEGER,
                    thumb     BLOB,
                    embedding BLOB,
                    name_status TEXT NOT NULL DEFAULT 'CONFIRMED'
                )""");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS groups (
                    group_id     INTEGER PRIMARY KEY AUTOINCREMENT,
                    name         TEXT,
                    portrait     BLOB,
                    rep_face_id  INTEGER,
                    modified_at  INTEGER NOT NULL DEFAULT 0
                )""");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS group_photos (
                    group_id INTEGER NOT NULL REFERENCES groups(group_id) ON DELETE CASCADE,
                    photo_id INTEGER NOT NULL REFERENCES photos(id) ON DELETE CASCADE,
                    PRIMARY KEY (group_id, photo_id)
                )""");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS family_links (
                    parent_group_id INTEGER NOT NULL REFERENCES groups(group_id) ON DELETE CASCADE,
                    child_group_id  INTEGER NOT NULL REFERENCES groups(group_id) ON DELETE CASCADE,
                    PRIMARY KEY (parent_group_id, child_group_id)
                )""");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS photo_candidates (
                    photo_id INTEGER NOT NULL REFERENCES photos(id) ON DELETE CASCADE,
                    group_id INTEGER NOT NULL REFERENCES groups(group_id) ON DELETE CASCADE,
                    PRIMARY KEY (photo_id, group_id)
                )""");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS photo_labels (
                    photo_id INTEGER NOT NULL REFERENCES photos(id) ON DELETE CASCADE,
                    label    TEXT NOT NULL,
                    PRIMARY KEY (photo_id, label)
                )""");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_faces_group ON faces(group_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_cand_photo ON photo_candidates(photo_id)");
            // Presence-view + cleanup hot paths: composite indexes turn the
            // per-(group,photo) EXISTS / per-group co-presence lookups into
            // index seeks instead of table scans.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_faces_group_photo ON faces(group_id, photo_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_cand_group_photo ON photo_candidates(group_id, photo_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_gp_group_photo ON group_photos(group_id, photo_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_labels_photo ON photo_labels(photo_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_labels_label ON photo_labels(label)");
        }
        // Must run after the CREATE TABLE statements. On new databases the columns already exist
        // and each migration is skipped. On old databases the columns are added here before any
        // index uses them.
        migrate();
        // taken_at index depends on the migrated column existing on old DBs.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_photos_taken ON photos(taken_at)");
        }
    }

    /**
     * One-shot startup consistency pass: detaches stale group/photo link
     * rows and re-homes orphan faces (detections without a group).
     */
    public void runStartupMaintenance() {
        cleanupStaleGroupPhotoLinks();
        rehomeOrphanFaces();
    }

    /**
     * Adds new columns to databases created before the column existed. Each
     * migration is a no-op once the column is present. photos.orientation
     * holds the EXIF orientation (1 = normal); faces.name_status is
     * CONFIRMED or UNKNOWN.
     */
    private void migrate() throws SQLException {
        addColumnIfMissing("photos", "taken_at", "INTEGER");
        addColumnIfMissing("photos", "orientation", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing("faces", "name_status", "TEXT NOT NULL DEFAULT 'CONFIRMED'");
        addColumnIfMissing("groups", "modified_at", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("groups", "birth_date", "TEXT");
        addColumnIfMissing("groups", "death_date", "TEXT");
    }

    private void addColumnIfMissing(String table, String column, String type) {
        boolean exists = false;
        // If the metadata lookup throws, exists stays false and the ALTER below is attempted. A
        // duplicate-column error from that ALTER is then silenced.
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
            exists = rs.next();
        } catch (SQLException ignored) {}
        if (exists) return;
        try (Statement st = conn.createStatement()) {
            // The table, column and type come only from the constant arguments in migrate.
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (SQLException e) {
            // A duplicate column means it is already there; anything else is reported.
            if (!String.valueOf(e.getMessage()).toLowerCase().contains("duplicate column"))
                System.err.println("Migration warning (" + table + "." + column + "): " + e.getMessage());
        }
    }

    // ---- Photos -------------------------------------------------------

    /**
     * Deletes the photo at path and every face detection found in it.
     * Groups left with no faces anywhere, no name and no family links are
     * then deleted too. Returns the number of detections removed, or -1 if
     * path was unknown.
     */
    public int deletePhotoByPath(String path) {
        long photoId = findPhotoByPath(path);
        if (photoId < 0) return -1;
        Set<Long> affectedGroups = new HashSet<>();
        int faceCount = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT group_id FROM faces WHERE photo_id=?")) {
            ps.setLong(1, photoId);
            try (ResultSet rs = ps.executeQuery()) {
                // Counted before the delete. The cascade removes these rows, so the number cannot
                // be read afterwards.
                while (rs.next()) { affectedGroups.add(rs.getLong(1)); faceCount++; }
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        // faces, group_photos, and candidates cascade via the photos ON DELETE.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM photos WHERE id=?")) {
            ps.setLong(1, photoId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        for (long grp : affectedGroups) {
            // Orphan ids (0 or below) are skipped. A group is deleted only when it has no faces
            // left in any photo and also has neither a name nor a family link.
            if (grp <= 0 || faceCountForGroup(grp) > 0) continue;
            // deleteGroup relies on the cascades for links and candidate rows. The faces are
            // already gone, which the faceCountForGroup check above guarantees.
            if (!isNamedOrLinked(grp)) deleteGroup(grp);  // clears links + presence
        }
        return faceCount;
    }

    /** Ids of database photos whose path lies under folderPath (recursive). */
    public List<Long> photoIdsUnderFolder(String folderPath) {
        List<Long> out = new ArrayList<>();
        if (folderPath == null) return out;
        // Windows and slash-separated stored paths are both matched. Example: "/a/b" yields the
        // prefixes "/a/b/" and "/a/b\", compared exactly (instr, unlike LIKE, has no wildcards
        // and keeps case). The separator suffix keeps a sibling folder such as "/a/bc" from
        // matching.
        String prefixSlash = folderPath.endsWith("/") ? folderPath : folderPath + "/";
        String prefixBack = folderPath.endsWith("\\") ? folderPath : folderPath + "\\";
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM photos WHERE instr(path, ?) = 1 OR instr(path, ?) = 1 ORDER BY path")) {
            ps.setString(1, prefixSlash);
            ps.setString(2, prefixBack);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getLong(1)); }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /**
     * Deletes every database photo whose path lies under folderPath
     * (recursive), mirroring the single-photo deletePhotoByPath cleanup:
     * their faces/detections go with them (cascades), and groups left with
     * no faces, no name and no family links are removed too.
     * Returns {photos, detections}.
     */
    public int[] deletePhotosUnderFolder(String folderPath) {
        List<Long> ids = photoIdsUnderFolder(folderPath);
        // The early return also keeps inClause from producing "()", which SQLite rejects.
        if (ids.isEmpty()) return new int[]{0, 0};
        Set<Long> affectedGroups = new HashSet<>();
        int faceCount = 0;
        String in = inClause(ids);
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT group_id, COUNT(*) FROM faces WHERE photo_id IN " + in + " GROUP BY group_id")) {
            // The faces are grouped per group_id, so faceCount adds up the per-group counts to get
            // the total number of detections being removed.
            while (rs.next()) { affectedGroups.add(rs.getLong(1)); faceCount += rs.getInt(2); }
        } catch (SQLException e) { throw new RuntimeException(e); }
        // faces, group_photos, and candidates cascade via the photos ON DELETE.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM photos WHERE id IN " + in);
        } catch (SQLException e) { throw new RuntimeException(e); }
        for (long grp : affectedGroups) {
            if (grp <= 0 || faceCountForGroup(grp) > 0) continue;
            if (!isNamedOrLinked(grp)) deleteGroup(grp);  // clears links + presence
        }
        // The photo count is the number of ids matched before the delete.
        return new int[]{ids.size(), faceCount};
    }

    /** Drops every face (detection) recorded for a photo, before a re-scan. */
    public void clearFacesForPhoto(long photoId) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM faces WHERE photo_id=?")) {
            ps.setLong(1, photoId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Drops every person-candidate suggestion for a photo, before a re-scan. */
    public void clearCandidatesForPhoto(long photoId) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM photo_candidates WHERE photo_id=?")) {
            ps.setLong(1, photoId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Stores the EXIF orientation for a photo row (1..8; anything else →
     * upright).
     */
    public void setPhotoOrientation(long photoId, int orientation) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE photos SET orientation=? WHERE id=?")) {
            // Values outside the EXIF orientation range 1..8 are stored as 1 (upright).
            ps.setInt(1, (orientation >= 1 && orientation <= 8) ? orientation : 1);
            ps.setLong(2, photoId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * The "permanent rotate" action: bumps the stored orientation one
     * quarter-turn clockwise, swaps the stored dimensions, and remaps
     * every face rectangle so the marks stay on the same faces.
     *
     * Returns the new orientation value.
     */
    public int rotatePhoto90(long photoId) {
        Models.Photo p = getPhoto(photoId);
        if (p == null) return 1;
        int w = p.width(), h = p.height();
        int newO;
        // Each call steps the orientation one quarter-turn through the cycle 1 → 6 → 3 → 8 → 1.
        // Any value outside that cycle, such as 1 or a mirrored orientation (2, 4, 5, 7), lands on
        // 6.
        switch (p.orientation()) {
            case 6 -> newO = 3;
            case 3 -> newO = 8;
            case 8 -> newO = 1;
            default -> newO = 6;
        }
        try {
            // The photo's dimensions and its face boxes change together in one transaction. If
            // either step fails, both are rolled back, so the boxes never refer to the wrong
            // raster size.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE photos SET orientation=?, width=?, height=? WHERE id=?")) {
                ps.setInt(1, newO);
                ps.setInt(2, h);     // swapped: the raster after CW90 is h×w
                ps.setInt(3, w);
                // The stored width and height are swapped so they keep describing the raster as it
                // is displayed.
                ps.setLong(4, photoId);
                ps.executeUpdate();
            }
            try (PreparedStatement q = conn.prepareStatement(
                    "SELECT id,x,y,w,h FROM faces WHERE photo_id=?")) {
                q.setLong(1, photoId);
                try (ResultSet rs = q.executeQuery();
                     PreparedStatement up = conn.prepareStatement(
                         "UPDATE faces SET x=?, y=?, w=?, h=? WHERE id=?")) {
                    while (rs.next()) {
                        long id = rs.getLong(1);
                        int fx = rs.getInt(2), fy = rs.getInt(3), fw = rs.getInt(4), fh = rs.getInt(5);
                        // CW90 box: (x, y, fw, fh) -> (h − y − fh, x, fh, fw) with h = original height
                        int nx = h - fy - fh, ny = fx;
                        // Clamps a box that started partly outside the old raster so it cannot get
                        // a negative origin after the remap.
                        up.setInt(1, Math.max(0, nx)); up.setInt(2, Math.max(0, ny));
                        up.setInt(3, fh); up.setInt(4, fw);     // box swaps too
                        up.setLong(5, id); up.executeUpdate();
                    }
                }
            }
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException ignored) {}
            throw new RuntimeException(e);
        } finally {
            // Autocommit is set back to true whatever it was before this call.
            // deletePersonAndFaces and mergeGroups instead restore the previous value.
            try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
        }
        return newO;
    }

    public long findPhotoByPath(String path) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM photos WHERE path=?")) {
            ps.setString(1, path);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public long insertPhoto(String path, int width, int height) {
        return insertPhoto(path, width, height, null, 1);
    }

    public long insertPhoto(String path, int width, int height, Long takenAt) {
        return insertPhoto(path, width, height, takenAt, 1);
    }

    public long insertPhoto(String path, int width, int height, Long takenAt, int orientation) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO photos(path,width,height,taken_at,orientation) VALUES(?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, path); ps.setInt(2, width); ps.setInt(3, height);
            if (takenAt == null) ps.setNull(4, Types.INTEGER); else ps.setLong(4, takenAt);
            // Same orientation clamp as in setPhotoOrientation.
            ps.setInt(5, (orientation >= 1 && orientation <= 8) ? orientation : 1);
            ps.executeUpdate();
            // SQLite returns the new AUTOINCREMENT id through the generated-keys result set.
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); return rs.getLong(1); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public Models.Photo getPhoto(long id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,path,width,height,taken_at,orientation FROM photos WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // wasNull must be checked right after getLong, because getLong reads a NULL
                    // taken_at as 0.
                    long t = rs.getLong(5);
                    Long takenAt = rs.wasNull() ? null : t;
                    return new Models.Photo(rs.getLong(1), rs.getString(2),
                            rs.getInt(3), rs.getInt(4), takenAt, rs.getInt(6));
                }
                return null;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    // ---- Faces --------------------------------------------------------

    public long insertFace(long photoId, long groupId, int x, int y, int w, int h,
                           byte[] thumb, double[] embedding) {
        return insertFace(photoId, groupId, x, y, w, h, thumb, embedding,
                Models.NameStatus.CONFIRMED);
    }

    public long insertFace(long photoId, long groupId, int x, int y, int w, int h,
                           byte[] thumb, double[] embedding, Models.NameStatus status) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO faces(photo_id,group_id,x,y,w,h,thumb,embedding,name_status) VALUES(?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, photoId); ps.setLong(2, groupId);
            ps.setInt(3, x); ps.setInt(4, y); ps.setInt(5, w); ps.setInt(6, h);
            ps.setBytes(7, thumb); ps.setBytes(8, encodeEmbedding(embedding));
            ps.setString(9, (status == null ? Models.NameStatus.CONFIRMED : status).name());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); return rs.getLong(1); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void setFaceGroup(long faceId, long groupId) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE faces SET group_id=? WHERE id=?")) {
            ps.setLong(1, groupId); ps.setLong(2, faceId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Reassigns a face and stamps its naming status (null means
     * CONFIRMED). Touches both groups whose membership changed, losing
     * side included.
     */
    public void setFaceGroup(long faceId, long groupId, Models.NameStatus status) {
        // Stays −1 when the face id is unknown. The UPDATE then changes nothing, but the target
        // group is still touched.
        long previousGroup = -1;
        try (PreparedStatement q = conn.prepareStatement(
                "SELECT group_id FROM faces WHERE id=?")) {
            q.setLong(1, faceId);
            try (ResultSet rs = q.executeQuery()) {
                if (rs.next()) previousGroup = rs.getLong(1);
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE faces SET group_id=?, name_status=? WHERE id=?")) {
            ps.setLong(1, groupId);
            ps.setString(2, (status == null ? Models.NameStatus.CONFIRMED : status).name());
            ps.setLong(3, faceId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        if (groupId > 0) touchGroup(groupId);
        // A face moving between groups changes both memberships, so the group it left gets a fresh
        // modified_at as well.
        if (previousGroup > 0 && previousGroup != groupId) touchGroup(previousGroup);
    }

    /** Marks a face's name as CONFIRMED. */
    public void confirmFaceName(long faceId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE faces SET name_status='CONFIRMED' WHERE id=?")) {
            ps.setLong(1, faceId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Other photos whose capture time lies within windowMillis of this
     * photo's (either direction). Photos without a capture time are
     * excluded. Empty if the photo is unknown or has no capture time.
     */
    public List<Models.Photo> siblingPhotosWithin(long photoId, long windowMillis) {
        List<Models.Photo> out = new ArrayList<>();
        Models.Photo origin = getPhoto(photoId);
        // Without a capture time there is no reference point for the window, so the result is
        // empty.
        if (origin == null || origin.takenAt() == null) return out;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,path,width,height,taken_at,orientation FROM photos"
                        + " WHERE id <> ? AND taken_at IS NOT NULL"
                        + " AND ABS(taken_at - ?) <= ?")) {
            ps.setLong(1, photoId);
            ps.setLong(2, origin.takenAt());
            ps.setLong(3, windowMillis);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long t = rs.getLong(5);
                    Long takenAt = rs.wasNull() ? null : t;
                    out.add(new Models.Photo(rs.getLong(1), rs.getString(2),
                            rs.getInt(3), rs.getInt(4), takenAt, rs.getInt(6)));
                }
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /**
     * Removes a face detection and — when the group has no other face in
     * the photo and is not a candidate there — the photo↔group link too,
     * so the photo stops showing up for the person. Returns true when a
     * link was removed.
     */
    public boolean deleteFaceAndUnlinkPhoto(long faceId) {
        Models.Face target = null;
        // Face ids are primary keys, so the loop finds at most one row.
        for (Models.Face f : queryFaces(
                "SELECT id,photo_id,group_id,x,y,w,h,thumb,embedding,name_status FROM faces WHERE id=" + faceId)) {
            target = f;
        }
        if (target == null) return false;
        long groupId = target.groupId(), photoId = target.photoId();
        deleteFace(faceId);
        // The face is already deleted at this point. An orphan face has no link to clean up.
        if (groupId <= 0) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM faces WHERE group_id=? AND photo_id=?")) {
            ps.setLong(1, groupId); ps.setLong(2, photoId);
            try (ResultSet rs = ps.executeQuery()) {
                // Another face of the same person in this photo still supports the link.
                if (rs.next() && rs.getInt(1) > 0) return false;  // still present via another face
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        // A candidate row still backs the link.
        if (hasPhotoCandidate(photoId, groupId)) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM group_photos WHERE group_id=? AND photo_id=?")) {
            ps.setLong(1, groupId); ps.setLong(2, photoId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        return true;
    }

    /**
     * Drops the group↔photo link when neither a face of the group in that
     * photo nor a candidate row backs it any more. Returns true when a
     * link was removed; never touches modified_at.
     */
    public boolean unlinkPhotoIfNoFaces(long groupId, long photoId) {
        if (groupId <= 0) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM faces WHERE group_id=? AND photo_id=?")) {
            ps.setLong(1, groupId); ps.setLong(2, photoId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) return false;  // face backing remains
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        if (hasPhotoCandidate(photoId, groupId)) return false;  // candidate backing remains
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM group_photos WHERE group_id=? AND photo_id=?")) {
            ps.setLong(1, groupId); ps.setLong(2, photoId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        return true;
    }

    /**
     * Detaches, in one statement, every group↔photo link backed by neither
     * a face nor a candidate row. Returns the number of links removed
     * (0 when the cleanup fails).
     */
    public int cleanupStaleGroupPhotoLinks() {
        try (Statement st = conn.createStatement()) {
            // The row count from executeUpdate is the number of links removed.
            return st.executeUpdate(
                    "DELETE FROM group_photos"
                            + " WHERE NOT EXISTS (SELECT 1 FROM faces f"
                            + "   WHERE f.group_id = group_photos.group_id"
                            + "   AND f.photo_id = group_photos.photo_id)"
                            + " AND NOT EXISTS (SELECT 1 FROM photo_candidates c"
                            + "   WHERE c.group_id = group_photos.group_id"
                            + "   AND c.photo_id = group_photos.photo_id)");
        } catch (SQLException e) {
            System.err.println("Stale link cleanup failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Photos without a recorded capture time; a backfill can store one via
     * setPhotoCaptureTime.
     */
    public List<Models.Photo> photosMissingCaptureTime() {
        List<Models.Photo> out = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id,path,width,height,orientation FROM photos WHERE taken_at IS NULL")) {
            while (rs.next()) {
                out.add(new Models.Photo(rs.getLong(1), rs.getString(2),
                        rs.getInt(3), rs.getInt(4), null, rs.getInt(5)));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    public void setPhotoCaptureTime(long photoId, Long takenAt) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE photos SET taken_at=? WHERE id=?")) {
            if (takenAt == null) ps.setNull(1, Types.INTEGER); else ps.setLong(1, takenAt);
            ps.setLong(2, photoId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Detections with no person (group_id ≤ 0). Each is re-homed to a fresh
     * unnamed 1-face person (portrait = the face thumbnail) and linked to
     * its photo. Returns how many detections were re-homed.
     */
    public int rehomeOrphanFaces() {
        List<Models.Face> orphans = queryFaces(
                "SELECT id,photo_id,group_id,x,y,w,h,thumb,embedding,name_status FROM faces WHERE group_id <= 0");
        int fixed = 0;
        for (Models.Face f : orphans) {
            // The group must exist before the face can point at it. The orphan's own thumbnail and
            // id become the portrait and representative face.
            long g = createGroup(null, f.thumbnail(), f.id());
            // Setting the status through this overload also stamps modified_at on the new group.
            setFaceGroup(f.id(), g, Models.NameStatus.CONFIRMED);
            linkGroupPhoto(g, f.photoId());
            fixed++;
        }
        return fixed;
    }

    /**
     * Photos where ALL the given groups appear. Co-presence = a face row
     * OR a candidate row. Adding a group can only subtract photos.
     */
    public List<Long> photosCoPresentWith(Set<Long> required) {
        List<Long> photos = new ArrayList<>();
        if (required == null || required.isEmpty()) return photos;
        StringBuilder inClause = new StringBuilder();
        // One placeholder per id, for example "?,?,?" for three ids.
        for (int i = 0; i < required.size(); i++) inClause.append(i == 0 ? "?" : ",?");
        // PRESENCE_VIEW uses UNION, so a group with both a face and a candidate row in the same
        // photo is counted once per photo.
        String photoSql = "SELECT photo_id FROM (" + PRESENCE_VIEW + ") p"
                + " WHERE group_id IN (" + inClause + ")"
                + " GROUP BY photo_id HAVING COUNT(DISTINCT group_id) = ?";
        try (PreparedStatement ps = conn.prepareStatement(photoSql)) {
            int idx = 1;
            for (long g : required) ps.setLong(idx++, g);
            // The count parameter follows the IN placeholders, at index size + 1.
            ps.setInt(idx, required.size());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) photos.add(rs.getLong(1));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return photos;
    }

    /**
     * Groups co-present with the filter: the union of group ids across the
     * photos where all required groups appear. Null signals "no filter —
     * show everything".
     */
    public Set<Long> groupsCoPresentWith(Set<Long> required) {
        // Null means "no filter". An empty set means the filter matched no photo. Callers must
        // treat the two results differently.
        if (required == null || required.isEmpty()) return null;
        Set<Long> photos = new HashSet<>(photosCoPresentWith(required));
        if (photos.isEmpty()) return Collections.emptySet();
        StringBuilder photoIn = new StringBuilder();
        // The IN list grows with the number of matching photos. A very large result means a very
        // large statement.
        for (int i = 0; i < photos.size(); i++) photoIn.append(i == 0 ? "?" : ",?");
        String groupSql = "SELECT DISTINCT group_id FROM (" + PRESENCE_VIEW + ")"
                + " p WHERE photo_id IN (" + photoIn + ")";
        Set<Long> groups = new HashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(groupSql)) {
            int idx = 1;
            for (long p : photos) ps.setLong(idx++, p);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) groups.add(rs.getLong(1));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return groups;
    }

    /** group_id of the person with that exact name (case-insensitive), or -1. */
    public long findGroupByName(String name) {
        if (name == null || name.isBlank()) return -1L;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT group_id FROM groups WHERE name IS NOT NULL AND LOWER(name) = LOWER(?) LIMIT 1")) {
            // Surrounding spaces are ignored. SQLite's LOWER folds only ASCII letters, so other
            // characters must match exactly.
            ps.setString(1, name.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return -1L;
    }

    // ---- Streaming big-set support -------------------------------------

    /** Total photo rows, without loading any. */
    public int countPhotos() {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM photos")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Streams every database photo path (ordered by path) to the consumer
     * without building a list. An explicit fetch size keeps the memory
     * bounded on large libraries.
     */
    public void streamAllPhotoPaths(Consumer<String> consumer) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path FROM photos ORDER BY path")) {
            // A hint to the driver to fetch rows in batches of 128 instead of all at once.
            ps.setFetchSize(128);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) consumer.accept(rs.getString(1));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Counts per group in one pass (distinct photos across faces AND
     * candidates), returned as a map.
     */
    public Map<Long, Integer> photoCountsByGroup() {
        Map<Long, Integer> out = new HashMap<>();
        String sql = "SELECT group_id, COUNT(DISTINCT photo_id) AS cnt FROM ("
                + PRESENCE_VIEW + ") GROUP BY group_id";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.put(rs.getLong(1), rs.getInt(2));
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /**
     * Streams unordered person rows, taking photo counts from the supplied
     * map (0 when the map is null or has no entry) instead of computing
     * them per row.
     */
    public void streamGroupRows(Consumer<Models.PersonTile> consumer, Map<Long, Integer> counts) {
        String sql = "SELECT group_id, name, portrait, modified_at FROM groups";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setFetchSize(64);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long gid = rs.getLong(1);
                    // Groups with no presence rows have no entry in the map and show a count of 0.
                    int cnt = counts == null ? 0 : counts.getOrDefault(gid, 0);
                    consumer.accept(new Models.PersonTile(gid, rs.getString(2),
                            rs.getBytes(3), cnt, rs.getLong(4)));
                }
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void streamPersonTiles(String nameFilter, Consumer<Models.PersonTile> consumer) {
        streamPersonTiles(nameFilter, true, consumer);
    }

    /**
     * Streams person tiles without materializing the whole list, with the
     * same filter as personTiles; when ordered is false the SQL sort is
     * skipped.
     */
    public void streamPersonTiles(String nameFilter, boolean ordered,
                                  Consumer<Models.PersonTile> consumer) {
        String sql = personTileSql(nameFilter, ordered);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Substring match. SQLite LIKE ignores case for ASCII letters only. A % or _ typed in
            // the filter acts as a wildcard.
            if (nameFilter != null && !nameFilter.isBlank()) ps.setString(1, "%" + nameFilter + "%");
            ps.setFetchSize(64);  // small batches over blob rows; explicit, not driver-guessed
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    consumer.accept(new Models.PersonTile(rs.getLong(1), rs.getString(2),
                            rs.getBytes(3), rs.getInt(4), rs.getLong(5)));
                }
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    private String personTileSql(String nameFilter, boolean ordered) {
        // The parameter index 1 in callers is valid only because the name filter is the only
        // placeholder in this SQL.
        return "SELECT g.group_id, g.name, g.portrait,"
                + " (SELECT COUNT(DISTINCT p.photo_id) FROM (" + PRESENCE_VIEW + ") p"
                + "   WHERE p.group_id = g.group_id) AS cnt,"
                + " g.modified_at"
                + " FROM groups g "
                + ((nameFilter == null || nameFilter.isBlank()) ? "" : "WHERE g.name LIKE ? ")
                + (ordered ? "ORDER BY g.name IS NULL, g.name" : "");
    }

    // ---- Faces --------------------------------------------------------

    public void setFaceThumbnail(long faceId, byte[] thumb) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE faces SET thumb=? WHERE id=?")) {
            ps.setBytes(1, thumb);
            ps.setLong(2, faceId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void deleteFace(long faceId) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM faces WHERE id=?")) {
            ps.setLong(1, faceId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public int faceCountForGroup(long groupId) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM faces WHERE group_id=?")) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Atomically removes a person: deletes the person row, every face
     * that names them, and all their photo, candidate and family links,
     * in one transaction that is rolled back on failure. Returns the
     * number of faces removed.
     */
    public int deletePersonAndFaces(long groupId) {
        boolean prevAuto = true;
        try {
            // The caller's autocommit mode is remembered so the finally block can restore it. This
            // keeps the method usable inside an outer transaction.
            prevAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            int removed;
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM faces WHERE group_id=?")) {
                ps.setLong(1, groupId);
                removed = ps.executeUpdate();
            }
            // These rows would also cascade from the groups delete. Deleting them explicitly keeps
            // the whole removal inside this transaction even if cascades are disabled.
            execUpdate("DELETE FROM group_photos WHERE group_id=?", groupId);
            execUpdate("DELETE FROM photo_candidates WHERE group_id=?", groupId);
            execUpdate("DELETE FROM family_links WHERE parent_group_id=?", groupId);
            execUpdate("DELETE FROM family_links WHERE child_group_id=?", groupId);
            execUpdate("DELETE FROM groups WHERE group_id=?", groupId);
            conn.commit();
            return removed;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException r) { /* best effort */ }
            throw new RuntimeException("Failed to delete person " + groupId, e);
        } finally {
            try { conn.setAutoCommit(prevAuto); } catch (SQLException ignored) {}
        }
    }

    /**
     * Atomically merges two identities: every face moves from source to
     * target, source's photo/candidate links are copied to target, family
     * links are rewired (never self-links), and the source group is
     * deleted — all in one transaction. Returns faces moved, or -1 when
     * the ids are unusable.
     */
    public int mergeGroups(long sourceGroupId, long targetGroupId) {
        // Merging a group into itself, or using an orphan id, would corrupt the data, so these
        // cases return −1 without touching it.
        if (sourceGroupId == targetGroupId || sourceGroupId <= 0 || targetGroupId <= 0) return -1;
        boolean prevAuto = true;
        try {
            prevAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            int moved;
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE faces SET group_id=? WHERE group_id=?")) {
                ps.setLong(1, targetGroupId);
                ps.setLong(2, sourceGroupId);
                moved = ps.executeUpdate();
            }
            // Links are copied before the source rows are deleted. INSERT OR IGNORE skips photos
            // that both groups were already linked to, which would otherwise violate the primary
            // key.
            execUpdate("INSERT OR IGNORE INTO group_photos(group_id,photo_id)"
                    + " SELECT ?, photo_id FROM group_photos WHERE group_id=?",
                    targetGroupId, sourceGroupId);
            execUpdate("DELETE FROM group_photos WHERE group_id=?", sourceGroupId);
            execUpdate("INSERT OR IGNORE INTO photo_candidates(photo_id,group_id)"
                    + " SELECT photo_id, ? FROM photo_candidates WHERE group_id=?",
                    targetGroupId, sourceGroupId);
            execUpdate("DELETE FROM photo_candidates WHERE group_id=?", sourceGroupId);
            // Excluding the target as a child prevents a self-link. Example: if the source was the
            // target's parent, copying that link would make the target its own parent.
            execUpdate("INSERT OR IGNORE INTO family_links(parent_group_id,child_group_id)"
                    + " SELECT ?, child_group_id FROM family_links"
                    + " WHERE parent_group_id=? AND child_group_id<>?",
                    targetGroupId, sourceGroupId, targetGroupId);
            execUpdate("INSERT OR IGNORE INTO family_links(parent_group_id,child_group_id)"
                    + " SELECT parent_group_id, ? FROM family_links"
                    + " WHERE child_group_id=? AND parent_group_id<>?",
                    targetGroupId, sourceGroupId, targetGroupId);
            // Removes every family link that still names the source, including the links skipped
            // above.
            execUpdate("DELETE FROM family_links WHERE parent_group_id=?"
                    + " OR child_group_id=?", sourceGroupId, sourceGroupId);
            // Adopt the source portrait when the target has none.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE groups SET portrait = (SELECT portrait FROM groups"
                            + " WHERE group_id=?) WHERE group_id=?"
                            + " AND (portrait IS NULL OR length(portrait)=0)")) {
                ps.setLong(1, sourceGroupId);
                ps.setLong(2, targetGroupId);
                ps.executeUpdate();
            }
            // modified_at on the target is not updated here.
            execUpdate("DELETE FROM groups WHERE group_id=?", sourceGroupId);
            conn.commit();
            return moved;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException r) { /* best effort */ }
            throw new RuntimeException("Failed to merge " + sourceGroupId
                    + " into " + targetGroupId, e);
        } finally {
            try { conn.setAutoCommit(prevAuto); } catch (SQLException ignored) {}
        }
    }

    /** One-statement helper used inside transaction-bracketed methods. */
    private void execUpdate(String sql, long... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < params.length; i++) ps.setLong(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Faces of the group keep the old group_id. rehomeOrphanFaces does not pick them up, because
     * it only looks at ids of 0 or below.
     */
    public void deleteGroup(long groupId) {
        // group_photos, photo_candidates and family_links rows cascade via
        // ON DELETE; faces are not touched.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM groups WHERE group_id=?")) {
            ps.setLong(1, groupId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<Models.Face> allFaces() {
        return queryFaces("SELECT id,photo_id,group_id,x,y,w,h,thumb,embedding,name_status FROM faces");
    }

    public List<Models.Face> facesForGroup(long groupId) {
        return queryFaces("SELECT id,photo_id,group_id,x,y,w,h,thumb,embedding,name_status FROM faces WHERE group_id=" + groupId);
    }

    public List<Models.Face> facesForPhoto(long photoId) {
        return queryFaces("SELECT id,photo_id,group_id,x,y,w,h,thumb,embedding,name_status FROM faces WHERE photo_id=" + photoId);
    }

    private List<Models.Face> queryFaces(String sql) {
        List<Models.Face> out = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                out.add(new Models.Face(
                        rs.getLong("id"), rs.getLong("photo_id"), rs.getLong("group_id"),
                        rs.getInt("x"), rs.getInt("y"), rs.getInt("w"), rs.getInt("h"),
                        rs.getBytes("thumb"), decodeEmbedding(rs.getBytes("embedding")),
                        Models.NameStatus.from(rs.getString("name_status"))));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    // ---- Groups -------------------------------------------------------

    /** Marks a group as recently modified (no-op for ids ≤ 0). */
    public void touchGroup(long groupId) {
        if (groupId <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE groups SET modified_at=? WHERE group_id=?")) {
            // Wall-clock milliseconds since the epoch.
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, groupId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public long createGroup(String name, byte[] portrait, long repFaceId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO groups(name,portrait,rep_face_id,modified_at) VALUES(?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            // setLong cannot store NULL, so rep_face_id is always an integer. rehomeOrphanFaces
            // passes a real face id.
            ps.setString(1, name); ps.setBytes(2, portrait); ps.setLong(3, repFaceId);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { rs.next(); return rs.getLong(1); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void renameGroup(long groupId, String name) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE groups SET name=?, modified_at=? WHERE group_id=?")) {
            ps.setString(1, name); ps.setLong(2, System.currentTimeMillis());
            ps.setLong(3, groupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public Models.Group getGroup(long groupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT group_id,name,portrait,rep_face_id FROM groups WHERE group_id=?")) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new Models.Group(rs.getLong(1), rs.getString(2),
                        rs.getBytes(3), rs.getLong(4));
                return null;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** True when a group has a name or any family link: such a group is kept even with no faces
     *  left, so that relations are not orphaned. */
    public boolean isNamedOrLinked(long groupId) {
        Models.Group g = getGroup(groupId);
        boolean named = g != null && g.name() != null && !g.name().isBlank();
        boolean hasFamily = !parentsOf(groupId).isEmpty() || !childrenOf(groupId).isEmpty();
        return named || hasFamily;
    }

    // ---- Birth / death dates ------------------------------------------
    // Free-text date strings, stored as typed; blank reads back as null.

    public String birthDate(long groupId) { return lifeDate(groupId, "birth_date"); }

    public String deathDate(long groupId) { return lifeDate(groupId, "death_date"); }

    private String lifeDate(long groupId, String column) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT " + column + " FROM groups WHERE group_id=?")) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                // A row holding a blank string reads back as null, the same as a missing value.
                if (rs.next()) { String v = rs.getString(1); return (v == null || v.isBlank()) ? null : v; }
                return null;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Sets both dates at once (null or blank clears a date). */
    public void setLifeDates(long groupId, String birth, String death) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE groups SET birth_date=?, death_date=?, modified_at=? WHERE group_id=?")) {
            // Values are trimmed before they are stored, and a blank value is stored as NULL.
            ps.setString(1, birth == null || birth.isBlank() ? null : birth.trim());
            ps.setString(2, death == null || death.isBlank() ? null : death.trim());
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, groupId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void setGroupPortrait(long groupId, byte[] portrait) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE groups SET portrait=?, modified_at=? WHERE group_id=?")) {
            ps.setBytes(1, portrait); ps.setLong(2, System.currentTimeMillis());
            ps.setLong(3, groupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Stores a new portrait and representative face for the person in one write. */
    public void setGroupPortraitAndRep(long groupId, byte[] portrait, long repFaceId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE groups SET portrait=?, rep_face_id=?, modified_at=? WHERE group_id=?")) {
            ps.setBytes(1, portrait); ps.setLong(2, repFaceId);
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, groupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    // ---- Group membership (the people that are IN a photo) ------------

    public void linkGroupPhoto(long groupId, long photoId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO group_photos(group_id,photo_id) VALUES(?,?)")) {
            ps.setLong(1, groupId); ps.setLong(2, photoId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<Long> photoIdsForGroup(long groupId) {
        List<Long> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT photo_id FROM group_photos WHERE group_id=?")) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getLong(1)); }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    // ---- People (groups) view -----------------------------------------

    /** Total groups, optionally name-filtered. */
    public int countGroups(String nameFilter) {
        // Uses the same name filter as personTiles, so the count matches the number of tiles.
        String sql = "SELECT COUNT(*) FROM groups g"
                + ((nameFilter == null || nameFilter.isBlank()) ? "" : " WHERE g.name LIKE ?");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (nameFilter != null && !nameFilter.isBlank()) ps.setString(1, "%" + nameFilter + "%");
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * People grid tiles. Photo counts are distinct photos via the faces
     * UNION candidates presence view.
     */
    public List<Models.PersonTile> personTiles(String nameFilter) {
        // Unnamed groups sort after named ones.
        String sql = personTileSql(nameFilter, true);
        List<Models.PersonTile> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (nameFilter != null && !nameFilter.isBlank()) ps.setString(1, "%" + nameFilter + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Models.PersonTile(rs.getLong(1), rs.getString(2),
                        rs.getBytes(3), rs.getInt(4), rs.getLong(5)));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /** A single person's tile (photo count + portrait), or null if unknown. */
    public Models.PersonTile personTile(long groupId) {
        String sql = "SELECT g.group_id, g.name, g.portrait,"
                + " (SELECT COUNT(DISTINCT p.photo_id) FROM (" + PRESENCE_VIEW + ") p"
                + "   WHERE p.group_id = g.group_id) AS cnt,"
                + " g.modified_at"
                + " FROM groups g WHERE g.group_id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new Models.PersonTile(rs.getLong(1), rs.getString(2),
                        rs.getBytes(3), rs.getInt(4), rs.getLong(5));
                return null;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    // ---- Candidates (face-less person tags in a photo) ----------------

    /**
     * Tags a group on a photo: writes the candidate row AND the
     * group↔photo link. Touches the group.
     */
    public void addPhotoCandidate(long photoId, long groupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO photo_candidates(photo_id,group_id) VALUES(?,?)")) {
            ps.setLong(1, photoId); ps.setLong(2, groupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        // The candidate row and the link are written as separate statements, not in one
        // transaction.
        linkGroupPhoto(groupId, photoId);
        touchGroup(groupId);
    }

    /**
     * Removes a tag. The group↔photo link is kept while the person still
     * has a face in that photo, otherwise it is detached. Touches the
     * group.
     */
    public void removePhotoCandidate(long photoId, long groupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM photo_candidates WHERE photo_id=? AND group_id=?")) {
            ps.setLong(1, photoId); ps.setLong(2, groupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
        // Runs after the candidate delete, so only face rows can keep the link.
        unlinkPhotoIfNoFaces(groupId, photoId);
        touchGroup(groupId);
    }

    /** People tagged as candidates in this photo, with their face counts. */
    public List<Models.PersonTile> candidatesForPhoto(long photoId) {
        List<Models.PersonTile> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT g.group_id, g.name, g.portrait,
                       (SELECT COUNT(*) FROM faces f WHERE f.group_id = g.group_id),
                       g.modified_at
                FROM photo_candidates c JOIN groups g ON g.group_id = c.group_id
                WHERE c.photo_id = ?
                ORDER BY g.name IS NULL, g.name""")) {
            ps.setLong(1, photoId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Models.PersonTile(rs.getLong(1), rs.getString(2),
                        rs.getBytes(3), rs.getInt(4), rs.getLong(5)));
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    public boolean hasPhotoCandidate(long photoId, long groupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM photo_candidates WHERE photo_id=? AND group_id=?")) {
            ps.setLong(1, photoId); ps.setLong(2, groupId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    // ---- User labels ---------------------------------------------------
    // Free-form tags on photos, stored trimmed.

    public void addPhotoLabel(long photoId, String label) {
        if (label == null) return;
        // Labels are stored trimmed. removePhotoLabel compares the argument exactly as given,
        // without trimming.
        String l = label.trim();
        if (l.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO photo_labels(photo_id,label) VALUES(?,?)")) {
            ps.setLong(1, photoId); ps.setString(2, l); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void removePhotoLabel(long photoId, String label) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM photo_labels WHERE photo_id=? AND label=?")) {
            ps.setLong(1, photoId); ps.setString(2, label); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<String> labelsForPhoto(long photoId) {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT label FROM photo_labels WHERE photo_id=? ORDER BY label")) {
            ps.setLong(1, photoId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    public boolean photoHasLabels(long photoId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM photo_labels WHERE photo_id=? LIMIT 1")) {
            ps.setLong(1, photoId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** The subset of photoIds carrying at least one label (bulk UI query). */
    public Set<Long> photosWithAnyLabel(Collection<Long> photoIds) {
        Set<Long> out = new HashSet<>();
        if (photoIds == null || photoIds.isEmpty()) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT photo_id FROM photo_labels"
                     + " WHERE photo_id IN " + inClause(photoIds))) {
            while (rs.next()) out.add(rs.getLong(1));
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /** The subset of photoIds with at least one person candidate. */
    public Set<Long> photosWithAnyCandidate(Collection<Long> photoIds) {
        Set<Long> out = new HashSet<>();
        if (photoIds == null || photoIds.isEmpty()) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT photo_id"
                     + " FROM photo_candidates WHERE photo_id IN " + inClause(photoIds))) {
            while (rs.next()) out.add(rs.getLong(1));
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    private static String inClause(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        boolean first = true;
        // Only numeric ids are written into the list, for example "(4,9,12)".
        for (long id : ids) { if (!first) sb.append(','); sb.append(id); first = false; }
        return sb.append(')').toString();
    }

    /** Every distinct label in use, sorted. */
    public List<String> allLabels() {
        List<String> out = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT DISTINCT label FROM photo_labels ORDER BY label")) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    /**
     * Groups present (face or candidate) in any photo with a label
     * containing labelQuery (SQL LIKE match).
     */
    public Set<Long> groupsWithLabel(String labelQuery) {
        Set<Long> out = new HashSet<>();
        if (labelQuery == null || labelQuery.isBlank()) return out;
        String sql = "SELECT DISTINCT pv.group_id"
                + " FROM (" + PRESENCE_VIEW + ") pv"
                + " JOIN photo_labels pl ON pl.photo_id = pv.photo_id"
                + " WHERE pl.label LIKE ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, "%" + labelQuery + "%");
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getLong(1)); }
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    public boolean anyLabelMatches(String labelQuery) {
        if (labelQuery == null || labelQuery.isBlank()) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM photo_labels WHERE label LIKE ? LIMIT 1")) {
            ps.setString(1, "%" + labelQuery + "%");
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    // ---- Family links (parent ⇄ child directed list) ------------------

    /**
     * Links a child group under a parent. Directed pair; a person may have
     * many children and many parents. No cycle check is done here.
     */
    public void addFamilyLink(long parentGroupId, long childGroupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO family_links(parent_group_id,child_group_id) VALUES(?,?)")) {
            ps.setLong(1, parentGroupId); ps.setLong(2, childGroupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void removeFamilyLink(long parentGroupId, long childGroupId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM family_links WHERE parent_group_id=? AND child_group_id=?")) {
            ps.setLong(1, parentGroupId); ps.setLong(2, childGroupId); ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Direct parent group ids of a child. */
    public List<Long> parentsOf(long childGroupId) {
        return queryIds("SELECT parent_group_id FROM family_links WHERE child_group_id=" + childGroupId);
    }

    /** Direct child group ids of a parent. */
    public List<Long> childrenOf(long parentGroupId) {
        return queryIds("SELECT child_group_id FROM family_links WHERE parent_group_id=" + parentGroupId);
    }

    private List<Long> queryIds(String sql) {
        List<Long> out = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getLong(1));
        } catch (SQLException e) { throw new RuntimeException(e); }
        return out;
    }

    // ---- Embedding serialization (big-endian double array as BLOB) ----

    private static byte[] encodeEmbedding(double[] e) {
        if (e == null) return null;
        // Each double takes 8 bytes in big-endian order. Example: a 128-value embedding takes 1024
        // bytes.
        ByteBuffer bb = ByteBuffer.allocate(e.length * 8);
        for (double v : e) bb.putDouble(v);
        return bb.array();
    }

    private static double[] decodeEmbedding(byte[] b) {
        if (b == null) return null;
        ByteBuffer bb = ByteBuffer.wrap(b);
        // Trailing bytes that do not fill a whole double are ignored. Example: a 20-byte blob
        // decodes to 2 values.
        double[] e = new double[b.length / 8];
        for (int i = 0; i < e.length; i++) e[i] = bb.getDouble();
        return e;
    }

    @Override
    public void close() {
        // A close error is ignored. The object must not be used after close.
        try { conn.close(); } catch (SQLException ignored) {}
    }
}
