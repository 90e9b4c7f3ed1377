/*
 * buildJson writes the faces of chosen photos as text, and importLayout applies such a file to
 * target photos. The first test exports from one database and imports into another whose photos
 * have other sizes. It checks that boxes are scaled to each target, that names match an existing
 * group, that thumbnail, embedding and status come across, and that photo links are made. The
 * second test checks three things: photos with nothing matching stay unchanged, unknown ids give
 * no JSON, and files not in layout form raise IOException without touching any face.
 */
package com.garsania.facelink.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaceLayoutIOTest {

    @TempDir Path dir;

    @Test
    void exportedFacesComeBackScaledAndNamedInAnotherWorkspace() throws Exception {
        // Written while the source database is open, then read by the target database after the
        // source is closed.
        File layout = dir.resolve("faces.flayout").toFile();
        try (Database from = new Database(dir.resolve("from.db"))) {
            long a = from.insertPhoto("/old/a.jpg", 400, 300);
            long b = from.insertPhoto("/old/b.jpg", 400, 300);
            long ann = from.createGroup("Ann", null, 0L);
            // Ann's face carries a thumbnail and an embedding; the import must reproduce both byte
            // for byte.
            from.insertFace(a, ann, 40, 30, 80, 60, new byte[]{1, 2}, new double[]{0.5, 0.25});
            // Unnamed face, group id 0, which must stay unnamed after import.
            from.insertFace(a, 0, 200, 100, 40, 40, null, null);
            from.insertFace(b, ann, 100, 100, 40, 40, null, null, Models.NameStatus.INFERRED);
            Files.writeString(layout.toPath(), new FaceLayoutIO(from).buildJson(List.of(a, b)));
        }
        try (Database to = new Database(dir.resolve("to.db"))) {
            // 800x600 is twice 400x300, so Ann's box (40,30,80,60) becomes (80,60,160,120).
            long a = to.insertPhoto("/new/a.jpg", 800, 600);
            // 200x150 is half size, so the box (100,100,40,40) on b becomes (50,50,20,20).
            long b = to.insertPhoto("/new/b.jpg", 200, 150);
            // Ann already exists here; a single person tile at the end shows the import reused
            // her.
            long ann = to.createGroup("Ann", null, 0L);
            // A face already on the target photo. After import, a holds exactly the two imported
            // faces, so this one does not stay beside them.
            to.insertFace(a, 0, 1, 1, 5, 5, null, null);

            // Two, the number of target photos, not the three imported faces.
            assertEquals(2, new FaceLayoutIO(to).importLayout(layout, List.of(a, b)).updated());

            List<Models.Face> onA = to.facesForPhoto(a);
            // Sorting by x puts Ann's box (x 80) before the unnamed one (200 scaled to 400).
            onA.sort(Comparator.comparingInt(Models.Face::x));
            assertEquals(2, onA.size());
            Models.Face annOnA = onA.get(0);
            assertEquals(List.of(80, 60, 160, 120), List.of(annOnA.x(), annOnA.y(), annOnA.w(), annOnA.h()));
            assertEquals(ann, annOnA.groupId());
            assertArrayEquals(new byte[]{1, 2}, annOnA.thumbnail());
            assertArrayEquals(new double[]{0.5, 0.25}, annOnA.embedding());
            assertEquals(0, onA.get(1).groupId());
            Models.Face annOnB = to.facesForPhoto(b).get(0);
            assertEquals(List.of(50, 50, 20, 20), List.of(annOnB.x(), annOnB.y(), annOnB.w(), annOnB.h()));
            assertEquals(ann, annOnB.groupId());
            assertEquals(Models.NameStatus.INFERRED, annOnB.nameStatus());
            // Ann ends up linked to both target photos.
            assertEquals(List.of(a, b), to.photoIdsForGroup(ann).stream().sorted().toList());
            assertEquals(1, to.personTiles("Ann").size());
        }
    }

    @Test
    void unmatchedTargetsAreLeftAloneAndOtherFilesAreRefused() throws Exception {
        try (Database db = new Database(dir.resolve("w.db"))) {
            long a = db.insertPhoto("/p/a.jpg", 400, 300);
            db.insertFace(a, 0, 10, 10, 20, 20, null, null);
            FaceLayoutIO io = new FaceLayoutIO(db);
            // An id with no photo gives null rather than empty JSON.
            assertNull(io.buildJson(List.of(999L)));

            File layout = dir.resolve("a.flayout").toFile();
            Files.writeString(layout.toPath(), io.buildJson(List.of(a)));
            long c = db.insertPhoto("/p/c.jpg", 400, 300);
            db.insertFace(c, 0, 5, 5, 20, 20, null, null);
            // Photo c was not in the export, so nothing is applied and its face keeps x 5.
            assertEquals(0, io.importLayout(layout, List.of(c)).updated());
            assertEquals(5, db.facesForPhoto(c).get(0).x());

            // An empty file, plain text, a JSON array, and an object with an empty photo list must
            // each be refused. The text is passed as the failure message.
            for (String text : new String[]{"", "hello", "[1, 2]", "{\"photos\": []}"}) {
                File other = dir.resolve("other.flayout").toFile();
                Files.writeString(other.toPath(), text);
                assertThrows(IOException.class, () -> io.importLayout(other, List.of(a)), text);
            }
            // Photo a still has its single face after the failed imports.
            assertEquals(1, db.facesForPhoto(a).size());
        }
    }
}
