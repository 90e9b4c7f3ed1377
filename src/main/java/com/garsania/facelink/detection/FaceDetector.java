package com.garsania.facelink.detection;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Face detection & embedding. Implementations find face boxes in an image and
 * produce an embedding vector for each face.
 */
public interface FaceDetector {

    /**
     * x, y, w and h are pixel coordinates in the image passed to detect.
     */
    record Detection(int x, int y, int w, int h, double[] embedding) {}

    /** Detect faces in the image and produce an embedding for each. */
    List<Detection> detect(BufferedImage image);

    /** Return an embedding for an already-cropped image of a single face. */
    double[] embed(BufferedImage faceCrop);
}
