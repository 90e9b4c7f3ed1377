package com.garsania.facelink.model;

/**
 * The rows the database hands out, as immutable records. Pixel boxes are in the upright
 * (EXIF-oriented) photo; a group is a person, named or not.
 */
public final class Models {

    private Models() {}

    /** Whether a face's person was set by the user or carried over by name propagation. */
    public enum NameStatus {
        /**
         * from() matches by name() and layout files store name(), so renaming a constant makes
         * older files read back as CONFIRMED.
         */
        CONFIRMED, INFERRED;

        /** The constant of that name; null or any other text gives CONFIRMED, the column default. */
        public static NameStatus from(String s) {
            for (NameStatus v : values()) {
                if (v.name().equals(s)) return v;
            }
            return CONFIRMED;
        }
    }

    /** A registered photo; takenAt is epoch millis or null, orientation the EXIF value 1..8. */
    public record Photo(long id, String path, int width, int height, Long takenAt, int orientation) {}

    /** One face box on a photo; groupId 0 or below means no person. */
    public record Face(long id, long photoId, long groupId, int x, int y, int w, int h,
                       byte[] thumbnail, double[] embedding, NameStatus nameStatus) {}

    /** A person; name is null while unnamed. */
    public record Group(long groupId, String name, byte[] portrait, long repFaceId) {}

    /** A person as the grid shows it, with the number of photos they appear in. */
    public record PersonTile(long groupId, String name, byte[] portrait, int faceCount, long modifiedAt) {}
}
