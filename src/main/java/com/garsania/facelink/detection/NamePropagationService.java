package com.garsania.facelink.detection;

import com.garsania.facelink.db.Database;
import com.garsania.facelink.model.Models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * When a face is named, propagate that name to the <em>same positional face</em> in
 * every photo taken close in time (within {@link #WINDOW_MILLIS}).
 * <p>
 * Photos in a burst usually depict the same people in the same relative positions,
 * so a name read off one frame can be carried across its neighbours. Each propagated
 * assignment is stored with {@link Models.NameStatus#INFERRED}.
 */
public class NamePropagationService {

    /** The propagation window: 10 seconds. */
    public static final long WINDOW_MILLIS = 10_000L;

    private final Database db;

    public NamePropagationService(Database db) {
        this.db = db;
    }

    /**
     * @param photosMatched  photos in the window whose face layout matched positionally
     * @param facesAssigned  faces that were given a (provisional) name
     */
    public record Result(int photosMatched, int facesAssigned) {
        public boolean isEmpty() { return facesAssigned == 0; }
    }

    /**
     * Propagates {@code sourceFace}'s name to positionally-matching faces in the
     * window around the photo it appears on.
     *
     * @param sourceFace the face that was just named (must already carry a group)
     * @return what was propagated, or an empty result when no match was found
     */
    public Result propagateFrom(Models.Face sourceFace) {
        // Group 0 or below means the source face is not grouped, so there is no name to carry.
        if (sourceFace == null || sourceFace.groupId() <= 0) return new Result(0, 0);
        Models.Photo origin = db.getPhoto(sourceFace.photoId());
        // Photos without a capture time cannot have neighbours in time, so nothing propagates.
        if (origin == null || origin.takenAt() == null) return new Result(0, 0);

        List<Models.Face> originFaces = sortedByPosition(db.facesForPhoto(origin.id()));
        int index = indexOf(originFaces, sourceFace.id());
        if (index < 0) return new Result(0, 0);

        int matchedPhotos = 0;
        int assigned = 0;
        for (Models.Photo sibling : db.siblingPhotosWithin(origin.id(), WINDOW_MILLIS)) {
            List<Models.Face> siblingFaces = sortedByPosition(db.facesForPhoto(sibling.id()));
            // Skip photos whose layout differs in count — can't align faces across them.
            if (siblingFaces.size() != originFaces.size()) continue;
            matchedPhotos++;
            // The same rank in the sorted order is taken to be the same person.
            Models.Face target = siblingFaces.get(index);
            // Never overwrite a real name; propagation only fills in the blanks.
            if (isNamed(target)) continue;
            long absorbed = target.groupId();
            // INFERRED flags it as a suggestion awaiting confirmation.
            db.setFaceGroup(target.id(), sourceFace.groupId(), Models.NameStatus.INFERRED);
            // The face moved into the source's group, so that group now appears on this
            // photo — keep the group-to-photo link in step.
            db.linkGroupPhoto(sourceFace.groupId(), sibling.id());
            // The face previously belonged to another group: drop that group's link to
            // this photo if it has no face there any more, and delete the group if it is
            // now empty and unnamed.
            if (absorbed > 0 && absorbed != sourceFace.groupId()) {
                db.unlinkPhotoIfNoFaces(absorbed, sibling.id());
                // Named groups are kept even when empty, so a name is never lost.
                if (db.faceCountForGroup(absorbed) == 0 && !isNamedGroup(absorbed)) {
                    db.deleteGroup(absorbed);
                }
            }
            assigned++;
        }
        return new Result(matchedPhotos, assigned);
    }

    private boolean isNamed(Models.Face f) {
        return f.groupId() > 0 && isNamedGroup(f.groupId());
    }

    private boolean isNamedGroup(long groupId) {
        if (groupId <= 0) return false;
        Models.Group g = db.getGroup(groupId);
        return g != null && g.name() != null && !g.name().isBlank();
    }

    /**
     * Orders faces left-to-right by face-box centre, then top-to-bottom by the box's
     * top edge. {@code id} breaks ties so the order is stable regardless of how the
     * database returned rows.
     */
    public static List<Models.Face> sortedByPosition(List<Models.Face> faces) {
        List<Models.Face> copy = new ArrayList<>(faces);
        // The sort key is the horizontal centre, not the left edge, so boxes of different widths
        // line up by where the face sits.
        copy.sort(Comparator.comparingInt(NamePropagationService::centerX)
                .thenComparingInt(Models.Face::y)
                .thenComparingLong(Models.Face::id));
        return copy;
    }

    private static int centerX(Models.Face f) {
        return f.x() + f.w() / 2;
    }

    private static int indexOf(List<Models.Face> faces, long faceId) {
        for (int i = 0; i < faces.size(); i++) {
            if (faces.get(i).id() == faceId) return i;
        }
        return -1;
    }
}
