/*
 * Confirming a name on a face in one photo should spread that name, marked INFERRED, to the face
 * in the same place in photos taken shortly after. Each test gets a fresh database in a temporary
 * folder and a named group "Ann". The photo helper builds photos at fixed offsets from one base
 * time, with one unnamed group per face. The named helper confirms a face into a group and
 * re-reads its record, and that record is what propagateFrom takes. Results are checked by reading
 * faces back for their group, status and photo links.
 */
package com.garsania.facelink.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NamePropagationServiceTest {

    /**
     * Base capture time in epoch milliseconds. Photo offsets are added to it, so the gap between
     * two photos is exact: offsets 0 and 6_000 are six seconds apart.
     */
    private static final long T0 = 1_622_903_400_000L;

    @TempDir Path dir;
    Database db;
    long ann;

    @BeforeEach
    void open() {
        // A new database file per test under the JUnit temp folder, so no rows carry over between
        // tests.
        db = new Database(dir.resolve("w.db"));
        // The person that every test confirms faces into.
        ann = db.createGroup("Ann", null, 0L);
    }

    @AfterEach
    void close() {
        db.close();
    }

    /** A photo taken at T0 + offset holding one unnamed person per box left edge. */
    private long[] photo(long offsetMillis, int... lefts) {
        // The path holds the offset and face count, so photos in one test get distinct paths. For
        // example, photo(6_000, 30, 240) is stored as "/burst/6000-2.jpg", 400x300, taken at T0 +
        // 6 s.
        long photo = db.insertPhoto("/burst/" + offsetMillis + "-" + lefts.length + ".jpg", 400, 300, T0 + offsetMillis);
        long[] faces = new long[lefts.length];
        for (int i = 0; i < lefts.length; i++) {
            // Each face gets its own fresh unnamed group, which the first test expects to be
            // deleted once its face is taken.
            long g = db.createGroup(null, null, 0L);
            // Boxes differ only in their left edge; y 50 and size 60x60 are shared, so layouts are
            // compared by x alone.
            faces[i] = db.insertFace(photo, g, lefts[i], 50, 60, 60, null, null);
            db.linkGroupPhoto(g, photo);
        }
        return faces;
    }

    private Models.Face named(long faceId, long group) {
        // The record is re-read after the update so the caller gets the new group and status, not
        // a copy read earlier.
        db.setFaceGroup(faceId, group, Models.NameStatus.CONFIRMED);
        for (Models.Face f : db.allFaces()) if (f.id() == faceId) return f;
        throw new AssertionError("no face " + faceId);
    }

    private Models.Face face(long faceId) {
        for (Models.Face f : db.allFaces()) if (f.id() == faceId) return f;
        return null;
    }

    @Test
    void namingAFaceNamesTheSamePlaceInAPhotoTakenSixSecondsLater() {
        long[] origin = photo(0, 20, 250);
        long[] later = photo(6_000, 30, 240);
        // The later face's own group, saved before propagation so its removal can be checked.
        long absorbed = face(later[0]).groupId();

        NamePropagationService.Result r = new NamePropagationService(db).propagateFrom(named(origin[0], ann));

        // Only the face at x 30 matches the named face at x 20. The face at 240 pairs with
        // origin[1], which stays unnamed.
        assertEquals(1, r.facesAssigned());
        Models.Face f = face(later[0]);
        assertEquals(ann, f.groupId());
        assertEquals(Models.NameStatus.INFERRED, f.nameStatus());
        assertTrue(db.photoIdsForGroup(ann).contains(f.photoId()));
        // Once its only face has moved to Ann, the old group no longer exists.
        assertNull(db.getGroup(absorbed));
        assertTrue(face(later[1]).groupId() != ann);
    }

    @Test
    void namedFacesOtherLayoutsAndPhotosOutsideTheWindowAreLeftAlone() {
        long bob = db.createGroup("Bob", null, 0L);
        long[] origin = photo(0, 20, 250);
        // Same layout four seconds later, but already CONFIRMED as Bob, which must not be
        // overwritten.
        long[] alreadyNamed = photo(4_000, 20, 250);
        named(alreadyNamed[0], bob);
        // Three faces against the origin's two, so the layouts differ.
        long[] crowded = photo(6_000, 20, 150, 250);
        // Eleven seconds is past the window, while six seconds in the first test was inside it.
        long[] tooLate = photo(11_000, 20, 250);

        NamePropagationService.Result r = new NamePropagationService(db).propagateFrom(named(origin[0], ann));

        assertEquals(0, r.facesAssigned());
        assertEquals(bob, face(alreadyNamed[0]).groupId());
        assertEquals(Models.NameStatus.CONFIRMED, face(alreadyNamed[0]).nameStatus());
        assertTrue(face(crowded[0]).groupId() != ann);
        assertTrue(face(tooLate[0]).groupId() != ann);
        // Inserted without a capture time, so propagation from its face returns an empty result.
        long undated = db.insertPhoto("/burst/undated.jpg", 400, 300);
        long undatedFace = db.insertFace(undated, 0, 20, 50, 60, 60, null, null);
        assertTrue(new NamePropagationService(db).propagateFrom(named(undatedFace, ann)).isEmpty());
    }
}
