package com.garsania.facelink.detection;

import static com.garsania.facelink.TestSupport.photo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisServiceTest {

    @TempDir Path dir;

    /** Counts what the service reports, as MainScreen's import does. */
    private static final class Counts implements AnalysisService.Progress {
        /**
         * -1 shows that onDone was never called.
         */
        int photos = -1, faces = -1;
        @Override public void onFile(String path) {}
        @Override public void onFaceStored(long groupId) {}
        @Override public void onDone(int photosProcessed, int facesFound) {
            photos = photosProcessed;
            faces = facesFound;
        }
    }

    @Test
    void importingAFolderStoresOrientedPhotosGroupsTheSameFaceAndSkipsKnownFiles() throws Exception {
        Path folder = dir.resolve("photos");
        Path a = photo("astronaut.png", folder, "a.png");
        // The same picture in a subfolder checks that subfolders are scanned and that identical
        // faces land in one person.
        Path b = photo("astronaut.png", folder.resolve("sub"), "b.png");
        photo("exif_burst_1.jpg", folder, "burst.jpg");
        Path turned = photo("exif_orient6.jpg", folder, "turned.jpg");
        try (Database db = new Database(dir.resolve("w.db"))) {
            AnalysisService service = new AnalysisService(db, new OpenCvFaceDetector());
            Counts first = new Counts();
            service.analyze(List.of(folder.toFile()), first);

            // Each of the four fixtures contributes one photo and one face.
            assertEquals(4, first.photos);
            assertEquals(4, first.faces);
            assertEquals(4, db.countPhotos());
            long groupA = db.facesForPhoto(db.findPhotoByPath(a.toString())).get(0).groupId();
            long groupB = db.facesForPhoto(db.findPhotoByPath(b.toString())).get(0).groupId();
            assertEquals(groupA, groupB);
            Models.Photo upright = db.getPhoto(db.findPhotoByPath(turned.toString()));
            // Width and height are those of the upright photo, with the EXIF orientation kept
            // alongside.
            assertEquals(List.of(512, 384, 6), List.of(upright.width(), upright.height(), upright.orientation()));
            assertEquals(1622905200000L, upright.takenAt());

            Counts again = new Counts();
            service.analyze(List.of(folder.toFile()), again);
            // Every path is already stored, so a rescan analyses nothing.
            assertEquals(0, again.photos);
            assertEquals(4, db.countPhotos());

            // A photo whose face can't be stored is not kept, so the next scan analyses it.
            Path failing = photo("astronaut.png", folder, "failing.png");
            FaceDetector offEdge = new HeuristicFaceDetector() {
                @Override public List<Detection> detect(BufferedImage image) {
                    // The box starts one pixel past the right edge, so no face can be stored and
                    // the whole photo is dropped.
                    return List.of(new Detection(image.getWidth() + 1, 0, 9, 9, null));
                }
            };
            new AnalysisService(db, offEdge).analyze(List.of(failing.toFile()), new Counts());
            assertEquals(-1, db.findPhotoByPath(failing.toString()));
            Counts retried = new Counts();
            service.analyze(List.of(folder.toFile()), retried);
            // Only failing.png is new to the database; the other four are skipped.
            assertEquals(1, retried.photos);
        }
    }

    @Test
    void backfillReadsExifCaptureTimesAndLeavesFilesWithoutOneUnset() throws Exception {
        Path burst = photo("exif_burst_1.jpg", dir, "burst.jpg");
        Path plain = photo("astronaut.png", dir, "plain.png");
        try (Database db = new Database(dir.resolve("w.db"))) {
            long withExif = db.insertPhoto(burst.toString(), 512, 512);
            long without = db.insertPhoto(plain.toString(), 512, 512);
            AnalysisService service = new AnalysisService(db, new HeuristicFaceDetector());
            // Both photos were inserted without a capture time.
            assertEquals(2, service.countMissingCaptureTimes());

            // With a null progress, one photo gets a capture time.
            assertEquals(1, service.backfillCaptureTimes(null));
            assertEquals(1622903400000L, db.getPhoto(withExif).takenAt());
            assertNull(db.getPhoto(without).takenAt());
            // The PNG has no EXIF time, so it stays unset and is still counted as missing.
            assertEquals(1, service.countMissingCaptureTimes());
        }
    }
}
