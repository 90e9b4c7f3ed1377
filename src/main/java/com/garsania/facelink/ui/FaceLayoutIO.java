package com.garsania.facelink.ui;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads and writes .flayout files: JSON holding, per photo, its file name and size and every
 * face box with its person's name, name status, thumbnail (Base64 PNG) and embedding. An import
 * matches photos by file name and scales the boxes to the target photo's size.
 */
class FaceLayoutIO {

    private static final String FORMAT = "facelink-layout";
    /**
     * serializeNulls writes absent names and thumbnails as explicit null keys rather than dropping
     * them.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    private record Layout(String format, int version, List<PhotoEntry> photos) {}

    private record PhotoEntry(String path, String fileName, int width, int height, List<FaceEntry> faces) {}

    private record FaceEntry(int x, int y, int w, int h, String name, String nameStatus,
                             String thumbnail, double[] embedding) {}

    /** How many target photos got their faces replaced. */
    record ImportResult(int updated) {}

    private final Database db;

    FaceLayoutIO(Database db) {
        this.db = db;
    }

    /** The layout of the stored photos among photoIds, or null when none of them is stored. */
    String buildJson(List<Long> photoIds) {
        List<PhotoEntry> photos = new ArrayList<>();
        for (long id : photoIds) {
            Models.Photo p = db.getPhoto(id);
            if (p == null) continue;
            List<FaceEntry> faces = new ArrayList<>();
            for (Models.Face f : db.facesForPhoto(id)) {
                Models.Group g = f.groupId() > 0 ? db.getGroup(f.groupId()) : null;
                // Blank names are exported as null, so an import attaches no person to that box.
                String name = g != null && g.name() != null && !g.name().isBlank() ? g.name() : null;
                String thumb = f.thumbnail() == null ? null : Base64.getEncoder().encodeToString(f.thumbnail());
                faces.add(new FaceEntry(f.x(), f.y(), f.w(), f.h(), name, f.nameStatus().name(),
                        thumb, f.embedding()));
            }
            // Both the full path and the bare file name are written. Import matches on fileName
            // and falls back to the name taken from path.
            photos.add(new PhotoEntry(p.path(), new File(p.path()).getName(), p.width(), p.height(), faces));
        }
        return photos.isEmpty() ? null : GSON.toJson(new Layout(FORMAT, 1, photos));
    }

    /**
     * Replaces the faces of every target photo whose file name has an entry in the layout, as
     * MainScreen's paste does: boxes scaled to the stored size, names reused or created.
     */
    ImportResult importLayout(File src, List<Long> targetPhotoIds) throws IOException {
        Layout layout;
        try (Reader r = Files.newBufferedReader(src.toPath())) {
            layout = GSON.fromJson(r, Layout.class);
        } catch (JsonParseException e) {
            throw new IOException("not a face layout file: " + src.getName(), e);
        }
        // Gson gives null for an empty file. A missing format or photos list is rejected here as
        // well. The version is not checked.
        if (layout == null || !FORMAT.equals(layout.format()) || layout.photos() == null) {
            throw new IOException("not a face layout file: " + src.getName());
        }
        int updated = 0;
        for (long photoId : targetPhotoIds) {
            Models.Photo photo = db.getPhoto(photoId);
            if (photo == null) continue;
            PhotoEntry entry = entryFor(layout, new File(photo.path()).getName());
            if (entry == null) continue;
            // Boxes scale by the ratio of the target size to the recorded size: recorded 1000x800
            // onto a 500x400 photo gives sx = 0.5, so x = 200 becomes 100. Math.max avoids
            // dividing by a missing or zero size.
            double sx = (double) photo.width() / Math.max(1, entry.width());
            double sy = (double) photo.height() / Math.max(1, entry.height());
            // The photo's faces are cleared before inserting. An entry with no faces therefore
            // leaves the photo with none, and it still counts as updated.
            db.clearFacesForPhoto(photoId);
            for (FaceEntry f : entry.faces() == null ? List.<FaceEntry>of() : entry.faces()) {
                long groupId = 0;
                if (f.name() != null && !f.name().isBlank()) {
                    // An existing person with this name is reused; only otherwise is a new one
                    // created, with no portrait and rep face 0.
                    long existing = db.findGroupByName(f.name());
                    groupId = existing > 0 ? existing : db.createGroup(f.name(), null, 0L);
                }
                db.insertFace(photoId, groupId,
                        (int) Math.round(f.x() * sx), (int) Math.round(f.y() * sy),
                        (int) Math.round(f.w() * sx), (int) Math.round(f.h() * sy),
                        f.thumbnail() == null ? new byte[0] : Base64.getDecoder().decode(f.thumbnail()),
                        f.embedding() == null ? new double[0] : f.embedding(),
                        Models.NameStatus.from(f.nameStatus()));
                if (groupId > 0) {
                    db.linkGroupPhoto(groupId, photoId);
                    db.touchGroup(groupId);
                }
            }
            updated++;
        }
        return new ImportResult(updated);
    }

    private static PhotoEntry entryFor(Layout layout, String fileName) {
        for (PhotoEntry e : layout.photos()) {
            String name = e.fileName() != null ? e.fileName()
                    : e.path() != null ? new File(e.path()).getName() : null;
            // The first entry with the file name wins, so target photos from different folders
            // with the same name all take that one entry.
            if (fileName.equals(name)) return e;
        }
        return null;
    }
}
