/*
 * Exercises the Database queries on a fresh file for each test. Each test builds photos, people,
 * faces, tags and family links through the public calls, then checks what searches, merges,
 * deletions, rotation and startup maintenance leave behind. The face helper links a person to the
 * photo the same way importLayout does, so photo links look as they do after a layout import.
 */
package com.garsania.facelink.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garsania.facelink.model.Models;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    /**
     * JUnit gives each test its own temp folder, so every test starts from an empty w.db.
     */
    @TempDir Path dir;
    Database db;

    @BeforeEach
    void open() {
        db = new Database(dir.resolve("w.db"));
    }

    @AfterEach
    void close() {
        db.close();
    }

    /** A face of the person on the photo, linked as the import does. */
    private long face(long photo, long group) {
        // A 50x50 box at (10, 10) with no thumbnail or embedding; group 0 stores a face with no
        // person and adds no photo link.
        long id = db.insertFace(photo, group, 10, 10, 50, 50, null, null);
        if (group > 0) db.linkGroupPhoto(group, photo);
        return id;
    }

    private static List<Long> sorted(java.util.Collection<Long> ids) {
        // photoIdsForGroup and parentsOf give ids in no order the tests rely on, so results are
        // sorted before they are compared with lists written in creation order.
        return ids.stream().sorted().toList();
    }

    @Test
    void searchFindsPeopleByNameAndByPhotoLabel() {
        long ann = db.createGroup("Ann", null, 0L);
        long bob = db.createGroup("Bob", null, 0L);
        long beach = db.insertPhoto("/p/beach.jpg", 100, 100);
        face(beach, bob);
        db.addPhotoLabel(beach, "  Summer beach ");

        // "nn" occurs only inside Ann, so the name search matches substrings; the label comes back
        // trimmed, and "beach" finds Bob through the photo his face is on.
        assertEquals(List.of(ann), db.personTiles("nn").stream().map(Models.PersonTile::groupId).toList());
        assertEquals(Set.of(bob), db.groupsWithLabel("beach"));
        assertEquals(List.of("Summer beach"), db.labelsForPhoto(beach));
        assertTrue(db.groupsWithLabel("winter").isEmpty());
    }

    @Test
    void coPresenceKeepsOnlyPhotosWhereEveryChosenPersonIsSeenOrTagged() {
        long ann = db.createGroup("Ann", null, 0L);
        long bob = db.createGroup("Bob", null, 0L);
        long cy = db.createGroup("Cy", null, 0L);
        long both = db.insertPhoto("/p/1.jpg", 100, 100);
        long annOnly = db.insertPhoto("/p/2.jpg", 100, 100);
        long bobAndCy = db.insertPhoto("/p/3.jpg", 100, 100);
        face(both, ann);
        db.addPhotoCandidate(both, bob);
        face(annOnly, ann);
        face(bobAndCy, bob);
        face(bobAndCy, cy);

        // Only photo both has Ann, by face, and Bob, by tag, so a face and a tag count alike.
        assertEquals(List.of(both), db.photosCoPresentWith(Set.of(ann, bob)));
        assertEquals(Set.of(ann, bob), db.groupsCoPresentWith(Set.of(ann, bob)));
        // Bob is on both and on bobAndCy, so everyone on either photo comes back, Bob included.
        assertEquals(Set.of(ann, bob, cy), db.groupsCoPresentWith(Set.of(bob)));
        assertTrue(db.groupsCoPresentWith(Set.of(ann, cy)).isEmpty());
        // An empty choice gives null rather than an empty set.
        assertNull(db.groupsCoPresentWith(Set.of()));
    }

    @Test
    void mergeMovesFacesPhotosTagsAndFamilyToTheTarget() {
        long source = db.createGroup(null, new byte[]{7}, 0L);
        long target = db.createGroup("Ann", null, 0L);
        long parent = db.createGroup("Mum", null, 0L);
        long p1 = db.insertPhoto("/p/1.jpg", 100, 100);
        long p2 = db.insertPhoto("/p/2.jpg", 100, 100);
        face(p1, source);
        face(p1, target);
        db.addPhotoCandidate(p2, source);
        db.addFamilyLink(parent, source);
        db.addFamilyLink(source, target);

        // The source has one face on p1, a tag on p2, a parent, and target as its child; the merge
        // is expected to return 1 here.
        assertEquals(1, db.mergeGroups(source, target));

        assertNull(db.getGroup(source));
        assertEquals(2, db.faceCountForGroup(target));
        assertEquals(List.of(p1, p2), sorted(db.photoIdsForGroup(target)));
        assertTrue(db.hasPhotoCandidate(p2, target));
        // Mum becomes target's parent. The source-to-target link, which would turn into target
        // parenting itself, is gone.
        assertEquals(List.of(parent), db.parentsOf(target));
        assertTrue(db.childrenOf(target).isEmpty());
        // Target had no portrait, so it ends up with the source's.
        assertArrayEquals(new byte[]{7}, db.getGroup(target).portrait());

        // Merging a person into itself, or using an id of zero or below, returns -1.
        assertEquals(-1, db.mergeGroups(target, target));
        assertEquals(-1, db.mergeGroups(0, target));
        assertEquals(-1, db.mergeGroups(target, -3));
    }

    @Test
    void deletingAPersonRemovesTheirFacesAndEveryLink() {
        long ann = db.createGroup("Ann", null, 0L);
        long kid = db.createGroup("Kid", null, 0L);
        long p1 = db.insertPhoto("/p/1.jpg", 100, 100);
        long p2 = db.insertPhoto("/p/2.jpg", 100, 100);
        face(p1, ann);
        long kept = face(p1, kid);
        db.addPhotoCandidate(p2, ann);
        db.addFamilyLink(ann, kid);

        // Besides Ann's face, her tag on p2 and her parent link to Kid go too, while Kid's face on
        // the same photo stays.
        assertEquals(1, db.deletePersonAndFaces(ann));

        assertNull(db.getGroup(ann));
        assertEquals(List.of(kept), db.facesForPhoto(p1).stream().map(Models.Face::id).toList());
        assertTrue(db.candidatesForPhoto(p2).isEmpty());
        assertTrue(db.parentsOf(kid).isEmpty());
        assertTrue(db.photoIdsForGroup(ann).isEmpty());
    }

    @Test
    void removingAFileDropsItsDetectionsAndPeopleLeftWithNothing() {
        long unnamed = db.createGroup(null, null, 0L);
        long named = db.createGroup("Ann", null, 0L);
        long parent = db.createGroup(null, null, 0L);
        long child = db.createGroup(null, null, 0L);
        long shared = db.createGroup(null, null, 0L);
        db.addFamilyLink(parent, child);
        long photo = db.insertPhoto("/p/1.jpg", 100, 100);
        long other = db.insertPhoto("/p/2.jpg", 100, 100);
        // Of the four people on photo, unnamed has nothing else, named has a name, parent has a
        // child link and shared also has a face on other; child gets no face at all.
        for (long g : new long[]{unnamed, named, parent, shared}) face(photo, g);
        face(other, shared);

        // The call returns 4, matching the four faces the photo held.
        assertEquals(4, db.deletePhotoByPath("/p/1.jpg"));

        assertEquals(-1, db.findPhotoByPath("/p/1.jpg"));
        // Only the unnamed person left with no face, name or family link is dropped.
        assertNull(db.getGroup(unnamed));
        assertNotNull(db.getGroup(named));
        assertNotNull(db.getGroup(parent));
        assertNotNull(db.getGroup(shared));
        // Removing the same path again returns -1, as findPhotoByPath does for a path no longer
        // stored.
        assertEquals(-1, db.deletePhotoByPath("/p/1.jpg"));
    }

    @Test
    void removingAFolderTakesItsSubfoldersButNoSiblingFolder() {
        long unnamed = db.createGroup(null, null, 0L);
        long inside = db.insertPhoto("/a/b/x.jpg", 100, 100);
        long deeper = db.insertPhoto("/a/b/c/y.jpg", 100, 100);
        long sibling = db.insertPhoto("/a/bc/z.jpg", 100, 100);
        long otherCase = db.insertPhoto("/a/B/w.jpg", 100, 100);
        long dashed = db.insertPhoto("/a/b-c/v.jpg", 100, 100);
        db.insertPhoto("/a/b_c/u.jpg", 100, 100);
        face(inside, unnamed);
        face(deeper, 0);

        // /a/b/c/y.jpg sits in a subfolder and goes, while /a/bc and /a/B stay: the prefix must
        // end at a separator and case matters. The result {2, 2} is the two photos and the two
        // faces they carried, and the unnamed person, whose only face was inside, is dropped.
        assertArrayEquals(new int[]{2, 2}, db.deletePhotosUnderFolder("/a/b"));

        assertNull(db.getPhoto(inside));
        assertNull(db.getPhoto(deeper));
        assertNotNull(db.getPhoto(sibling));
        assertNotNull(db.getPhoto(otherCase));
        assertNull(db.getGroup(unnamed));
        // /a/b_c holds one photo with no faces, giving {1, 0}, and /a/b-c, which differs only in
        // that one character, must survive.
        assertArrayEquals(new int[]{1, 0}, db.deletePhotosUnderFolder("/a/b_c"));
        assertNotNull(db.getPhoto(dashed));
        // An unknown folder gives zero counts, not -1.
        assertArrayEquals(new int[]{0, 0}, db.deletePhotosUnderFolder("/nowhere"));
    }

    @Test
    void taggingSomeoneLinksThePhotoAndAFaceKeepsTheLinkOnceTheTagGoes() {
        long ann = db.createGroup("Ann", null, 0L);
        long tagged = db.insertPhoto("/p/1.jpg", 100, 100);
        long seen = db.insertPhoto("/p/2.jpg", 100, 100);
        face(seen, ann);

        db.addPhotoCandidate(tagged, ann);
        db.addPhotoCandidate(seen, ann);
        assertTrue(db.hasPhotoCandidate(tagged, ann));
        // photoIdsForGroup lists tagged photos and photos with a face alike.
        assertEquals(List.of(tagged, seen), sorted(db.photoIdsForGroup(ann)));

        db.removePhotoCandidate(tagged, ann);
        db.removePhotoCandidate(seen, ann);
        assertFalse(db.hasPhotoCandidate(seen, ann));
        // Both tags are gone, but seen stays linked through Ann's face.
        assertEquals(List.of(seen), db.photoIdsForGroup(ann));
    }

    @Test
    void rotatingAPhotoSwapsItsSizeAndKeepsEveryBoxOnItsFace() {
        long photo = db.insertPhoto("/p/1.jpg", 400, 300);
        db.insertFace(photo, 0, 10, 20, 50, 60, null, null);

        // Each call turns the photo a quarter clockwise and returns the new EXIF orientation; the
        // cycle 6, 3, 8, 1 comes back to 1 after four turns.
        assertEquals(6, db.rotatePhoto90(photo));

        Models.Photo p = db.getPhoto(photo);
        assertEquals(List.of(300, 400, 6), List.of(p.width(), p.height(), p.orientation()));
        Models.Face f = db.facesForPhoto(photo).get(0);
        // The new x is the old height minus y minus h, 300 - 20 - 60 = 220, and the new y is the
        // old x, 10. Width and height swap to 60 and 50.
        assertEquals(List.of(220, 10, 60, 50), List.of(f.x(), f.y(), f.w(), f.h()));
        assertEquals(List.of(3, 8, 1), List.of(db.rotatePhoto90(photo), db.rotatePhoto90(photo),
                db.rotatePhoto90(photo)));
        f = db.facesForPhoto(photo).get(0);
        // Four quarter turns put the box back where it started.
        assertEquals(List.of(10, 20, 50, 60), List.of(f.x(), f.y(), f.w(), f.h()));
    }

    @Test
    void familyLinksAreReadBackFromBothSidesAndRemoved() {
        long mum = db.createGroup("Mum", null, 0L);
        long dad = db.createGroup("Dad", null, 0L);
        long kid = db.createGroup("Kid", null, 0L);
        db.addFamilyLink(mum, kid);
        db.addFamilyLink(dad, kid);
        // The repeated Mum-Kid link adds nothing, so Kid has exactly two parents.
        db.addFamilyLink(mum, kid);

        assertEquals(List.of(mum, dad), sorted(db.parentsOf(kid)));
        assertEquals(List.of(kid), db.childrenOf(mum));

        db.removeFamilyLink(mum, kid);
        assertEquals(List.of(dad), db.parentsOf(kid));
        assertTrue(db.childrenOf(mum).isEmpty());
    }

    @Test
    void startupMaintenanceRehomesOrphanFacesAndDropsStaleLinks() {
        long ann = db.createGroup("Ann", null, 0L);
        long photo = db.insertPhoto("/p/1.jpg", 100, 100);
        // The orphan face has no person and a one-byte thumbnail. Ann is linked to the photo with
        // neither a face nor a tag there.
        long orphan = db.insertFace(photo, 0, 10, 10, 50, 50, new byte[]{3}, null);
        db.linkGroupPhoto(ann, photo);

        db.runStartupMaintenance();

        // Ann's link has nothing behind it and is dropped.
        assertTrue(db.photoIdsForGroup(ann).isEmpty());
        // The face moves to a new unnamed person whose portrait is the face's thumbnail, whose
        // representative face is the orphan, and who is linked to the photo.
        long home = db.facesForPhoto(photo).get(0).groupId();
        assertTrue(home > 0 && home != ann);
        Models.Group g = db.getGroup(home);
        assertNull(g.name());
        assertArrayEquals(new byte[]{3}, g.portrait());
        assertEquals(orphan, g.repFaceId());
        assertEquals(List.of(photo), db.photoIdsForGroup(home));
    }
}
