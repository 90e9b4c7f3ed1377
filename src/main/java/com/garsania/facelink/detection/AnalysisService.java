package com.garsania.facelink.detection;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Walks a folder of photos, detects faces, computes an embedding for each,
 * and persists everything into the database. Recognition is done by
 * cosine-distance matching against every stored face embedding.
 * <p>
 * The detection and embedding come from the supplied {@link FaceDetector}.
 */
public class AnalysisService {

    /**
     * Compared against the lower-cased text after the last dot, so "Photo.JPG" matches but a file
     * with no extension never does.
     */
    private static final Set<String> SUPPORTED = Set.of("jpg", "jpeg", "png", "bmp", "gif", "webp");
    /**
     * Cosine distance lies in 0..2; a face joins a group only if its nearest stored face is at
     * distance 0.15 or less, e.g. cosine similarity 0.85 or more.
     */
    private static final double MATCH_THRESHOLD = 0.15; // cosine distance threshold (lower = stricter)

    private final Database db;
    private final FaceDetector detector;

    /** Thumbnail side length (px) stored per detected face. */
    private static final int THUMB_SIZE = 128;

    public AnalysisService(Database db, FaceDetector detector) {
        this.db = db;
        this.detector = detector;
    }

    /**
     * Only onFile(String), onFaceStored and onDone must be implemented; the other callbacks
     * default to them.
     */
    public interface Progress {
        /** Called once, after the file-collection walk, with the total image count. */
        default void onScanned(int totalFiles) {}
        /** Called as each image begins processing. {@code index} is 0-based. */
        default void onFile(String path, int index, int totalFiles) { onFile(path); }
        void onFile(String path);
        void onFaceStored(long groupId);
        void onDone(int photosProcessed, int facesFound);
        /** Called instead of {@link #onDone} when the run is cancelled part-way. */
        default void onCancelled(int photosProcessed, int facesFound) { onDone(photosProcessed, facesFound); }
    }

    /** Walks {@code roots} and processes every supported image file. */
    public void analyze(List<File> roots, Progress progress) {
        analyze(roots, progress, () -> false);
    }

    /**
     * Walks {@code roots} and processes every supported image file, stopping early
     * (and calling {@link Progress#onCancelled}) as soon as {@code isCancelled}
     * reports true. The flag is polled between images, so an in-flight image always
     * finishes before the scan exits.
     */
    public void analyze(List<File> roots, Progress progress, BooleanSupplier isCancelled) {
        // One-element arrays let processOne increment the face count through a parameter.
        int[] photos = {0};
        int[] faces = {0};

        // Collect the full list up front so progress can report (file N of total).
        List<File> files = new ArrayList<>();
        for (File root : roots) collectImages(root, files);
        int total = files.size();
        progress.onScanned(total);

        // Each file is handled independently: a failure is logged and the loop moves on, and that
        // file does not count as a processed photo.
        for (int i = 0; i < total; i++) {
            if (isCancelled.getAsBoolean()) {
                progress.onCancelled(photos[0], faces[0]);
                return;
            }
            File f = files.get(i);
            progress.onFile(f.getAbsolutePath(), i, total);
            try {
                // Counts only newly analysed photos; files already in the database or unreadable
                // by ImageIO return false.
                if (processOne(f, progress, faces)) photos[0]++;
            } catch (Exception e) {
                System.err.println("Failed on " + f + ": " + e.getMessage());
                // A photo row already inserted goes again, with any faces stored so far, so a
                // later scan retries the file instead of skipping it as analysed.
                db.deletePhotoByPath(f.getAbsolutePath());
            }
        }
        progress.onDone(photos[0], faces[0]);
    }

    /**
     * Recursively collects every supported image file under {@code roots} without
     * processing them.
     */
    public List<File> collectImageFiles(List<File> roots) {
        List<File> files = new ArrayList<>();
        if (roots == null) return files;
        for (File root : roots) collectImages(root, files);
        return files;
    }

    private void collectImages(File root, List<File> out) {
        // Missing or null roots are skipped silently, so an empty or stale root list yields zero
        // files.
        if (root == null || !root.exists()) return;
        if (root.isFile()) {
            if (isSupported(root)) out.add(root);
            return;
        }
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            walk.filter(Files::isRegularFile)
                .map(Path::toFile)
                .filter(this::isSupported)
                .forEach(out::add);
        } catch (IOException | UncheckedIOException e) {
            // A folder that can't be read ends this root's walk; the files found so far are kept.
            System.err.println("Walk failed: " + e.getMessage());
        }
    }

    private boolean isSupported(File f) {
        String n = f.getName().toLowerCase();
        int dot = n.lastIndexOf('.');
        return dot >= 0 && SUPPORTED.contains(n.substring(dot + 1));
    }

    /**
     * The photo's capture instant as epoch-millis, read from EXIF
     * (DateTimeOriginal, falling back to DateTimeDigitized), or <b>null</b> when the
     * file has no usable capture timestamp.
     * <p>
     * The EXIF value is read as UTC so it maps to a stable epoch instant regardless
     * of the viewing machine's timezone.
     * <p>
     * There is no fall back to the file's last-modified time: a photo with no
     * capture EXIF simply has no time and is left unset.
     */
    static Long readCaptureTime(File file) {
        try {
            Metadata meta = ImageMetadataReader.readMetadata(file);
            ExifSubIFDDirectory dir = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (dir == null) return null;
            TimeZone utc = TimeZone.getTimeZone("UTC");
            // Passing UTC here fixes the zone for EXIF times that carry no offset, so the same
            // file always yields the same epoch value.
            Date d = dir.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, null, utc);
            if (d == null) d = dir.getDate(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED, null, utc);
            // Reject timestamps that are clearly bogus so those photos stay unset.
            return (d != null && isPlausibleCaptureTime(d.getTime())) ? d.getTime() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * True for a capture instant that could plausibly be a real photo. Rejects any
     * timestamp up to 1990-01-01 and anything later than one day after now. A photo
     * failing this is treated as having no capture time.
     */
    static boolean isPlausibleCaptureTime(long epochMillis) {
        final long MIN = 631_152_000_000L; // 1990-01-01T00:00:00Z
        long max = System.currentTimeMillis() + 86_400_000L; // now + 1 day (clock-skew slack)
        // Both bounds are exclusive, so exactly 1990-01-01T00:00:00Z is rejected.
        return epochMillis > MIN && epochMillis < max;
    }

    /**
     * Backfills the capture timestamp for photos that already exist in the database
     * without one. Re-reads each such file's EXIF capture date and stores it. Photos
     * with no readable capture date stay unset (see {@link #readCaptureTime}).
     *
     * @param onProgress called with the running count of photos examined
     * @return the number of photos updated with a real capture time
     */
    public int backfillCaptureTimes(IntConsumer onProgress) {
        List<Models.Photo> missing = db.photosMissingCaptureTime();
        int updated = 0;
        int seen = 0;
        for (Models.Photo photo : missing) {
            // Files that have moved or been deleted simply read as null and are left unset.
            Long t = readCaptureTime(new File(photo.path()));
            if (t != null) {
                db.setPhotoCaptureTime(photo.id(), t);
                updated++;
            }
            seen++;
            if (onProgress != null) onProgress.accept(seen);
        }
        return updated;
    }

    /** How many stored photos lack a capture timestamp (backfill candidates). */
    public int countMissingCaptureTimes() {
        return db.photosMissingCaptureTime().size();
    }

    /**
     * Reads the EXIF Orientation tag (1..8) of an image file, which tells a viewer how
     * to rotate the pixels for display. Returns {@code 1} (no transform) when the tag
     * is absent, out of range, or the file can't be read.
     */
    static int readOrientation(File file) {
        try {
            Metadata meta = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory dir = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // Orientation lives in IFD0, unlike the capture dates, which are read from the
            // Sub-IFD.
            if (dir == null || !dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) return 1;
            int o = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            return (o >= 1 && o <= 8) ? o : 1;
        } catch (Throwable e) {
            return 1; // unreadable -> assume upright
        }
    }

    /**
     * Returns {@code src} with the EXIF orientation's rotation applied, i.e. rotated to
     * its upright display form. Face bounding boxes are computed on this upright image,
     * so the saved crop thumbnails line up with what the photo shows.
     */
    static BufferedImage applyOrientation(BufferedImage src, int orientation) {
        // Orientation 1 or any value not above 1 returns the same instance, not a copy.
        if (src == null || orientation <= 1) return src;
        int degreesCw;
        switch (orientation) {
            case 3 -> degreesCw = 180;
            case 6 -> degreesCw = 90;
            case 8 -> degreesCw = 270;
            // Mirrored variants with a rotation: apply the rotation and ignore the flip.
            case 5 -> degreesCw = 90;
            case 7 -> degreesCw = 270;
            // Orientations 2 and 4 are pure flips, so no rotation is needed.
            default -> degreesCw = 0; // mirror-only (2,4): left unchanged
        }
        if (degreesCw == 0) return src;
        return rotateImage(src, degreesCw);
    }

    /** Rotates {@code src} clockwise by the given number of degrees (90/180/270). */
    static BufferedImage rotateImage(BufferedImage src, int degrees) {
        int w = src.getWidth();
        int h = src.getHeight();
        boolean quarter = degrees == 90 || degrees == 270;
        // A quarter turn swaps the sides: a 400x300 source becomes 300x400. The result is always
        // RGB, so any alpha is dropped.
        BufferedImage dst = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        AffineTransform at = new AffineTransform();
        switch (degrees) {
            // Each translate moves the rotated image back into the positive quadrant: after a
            // 90-degree turn the content spans x in [-h,0], so shifting by h puts it at [0,h].
            case 90 -> { at.translate(h, 0); at.rotate(Math.toRadians(90)); }
            case 180 -> { at.translate(w, h); at.rotate(Math.toRadians(180)); }
            case 270 -> { at.translate(0, w); at.rotate(Math.toRadians(270)); }
            default -> {}
        }
        g.drawImage(src, at, null);
        g.dispose();
        return dst;
    }

    private boolean processOne(File file, Progress progress, int[] faceCounter) throws IOException {
        String path = file.getAbsolutePath();
        // Photos are keyed by absolute path, so rerunning a scan skips files analysed before,
        // while a moved file is analysed again.
        if (db.findPhotoByPath(path) >= 0) return false; // already analysed

        BufferedImage raw = ImageIO.read(file);
        // Null means ImageIO has no reader for the format, e.g. webp without a plugin.
        if (raw == null) return false;

        // Apply the EXIF orientation so all pixel coordinates below (and every saved
        // crop) refer to the upright image.
        int orientation = readOrientation(file);
        BufferedImage img = applyOrientation(raw, orientation);

        // Width and height stored are those of the upright image, so for orientations 5 to 8 they
        // are swapped relative to the raw file.
        long photoId = db.insertPhoto(path, img.getWidth(), img.getHeight(), readCaptureTime(file), orientation);
        // Detection runs on the oriented image, so the stored boxes refer to upright pixels;
        // cropThumbnailFromFile must be given the same orientation to reproduce them.
        List<FaceDetector.Detection> detections = detector.detect(img);

        for (FaceDetector.Detection d : detections) {
            BufferedImage crop = safeCrop(img, d.x(), d.y(), d.w(), d.h());
            byte[] thumb = toPng(resize(crop, THUMB_SIZE, THUMB_SIZE));
            // The group is chosen before the face row is inserted, so a face is never compared
            // with itself.
            long groupId = assignGroup(d.embedding(), thumb);
            db.insertFace(photoId, groupId, d.x(), d.y(), d.w(), d.h(), thumb, d.embedding());
            // Link the group to the photo and stamp it with the activity time.
            db.linkGroupPhoto(groupId, photoId);
            db.touchGroup(groupId);
            faceCounter[0]++;
            progress.onFaceStored(groupId);
        }
        return true;
    }

    /**
     * Matches {@code embedding} against every face already stored and returns the
     * group that best matches, or creates a new group when nothing is close enough.
     */
    private synchronized long assignGroup(double[] embedding, byte[] thumb) {
        // Compare the new face against every stored face embedding and keep the single
        // closest match, so a person joins a group only when they match one of that
        // group's own members.
        List<Models.Face> all = db.allFaces();

        long bestGroup = -1;
        double bestDist = Double.MAX_VALUE;
        for (Models.Face f : all) {
            // Faces without an embedding or with group 0 cannot vote for a group.
            if (f.embedding() == null || f.groupId() == 0) continue;
            double dist = cosineDistance(embedding, f.embedding());
            if (dist < bestDist) {
                bestDist = dist;
                bestGroup = f.groupId();
            }
        }

        // Ties keep the first face seen, because only strictly smaller distances replace the best.
        if (bestGroup > 0 && bestDist <= MATCH_THRESHOLD) return bestGroup;

        // No close match -> brand new unnamed group, using the face's own thumbnail.
        return db.createGroup(null, thumb, 0L);
    }

    static double cosineDistance(double[] a, double[] b) {
        // Mismatched lengths, for instance from two different detectors, are treated as infinitely
        // far apart and so never match.
        if (a == null || b == null || a.length != b.length) return Double.MAX_VALUE;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector is given distance 1.0, which means orthogonal, instead of dividing by
        // zero.
        if (na == 0 || nb == 0) return 1.0;
        return 1.0 - dot / (Math.sqrt(na) * Math.sqrt(nb));
    }

    /** Crops one face from {@code file} and returns it as a {@value #THUMB_SIZE}px PNG thumbnail. */
    public static byte[] cropThumbnailFromFile(File file, int orientation, int x, int y, int w, int h) {
        try {
            BufferedImage raw = ImageIO.read(file);
            // An empty array, never null, signals that the file could not be read or cropped.
            if (raw == null) return new byte[0];
            BufferedImage upright = applyOrientation(raw, orientation);
            BufferedImage crop = safeCrop(upright, x, y, w, h);
            return toPng(resize(crop, THUMB_SIZE, THUMB_SIZE));
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    static BufferedImage safeCrop(BufferedImage img, int x, int y, int w, int h) {
        // The box is clamped to the image and at least one pixel is always kept; a box starting
        // beyond the edge still throws from getSubimage.
        x = Math.max(0, x); y = Math.max(0, y);
        w = Math.min(w, img.getWidth() - x);
        h = Math.min(h, img.getHeight() - y);
        return img.getSubimage(x, y, Math.max(1, w), Math.max(1, h));
    }

    static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Stretches to the full target, so a non-square crop is distorted rather than letterboxed.
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    static byte[] toPng(BufferedImage img) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
