package com.garsania.facelink.detection;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * OpenCV face detector, preferred over the heuristic one when OpenCV and its cascades load.
 * <p>
 * 1. Grey, histogram-equalised copy of the image.
 * 2. Haar frontal-face cascade, with a minimum face side of 5% of the shorter image side.
 * 3. Eye verification: a face is kept only when the eye cascade finds an eye in its upper half.
 * 4. Embeds each face as its grey, equalised 16x16 thumbnail, mean-centred and L2-normalised.
 * <p>
 * The cascades come from OpenCV's data folder (Debian's opencv-data installs them in
 * /usr/share/opencv4/haarcascades); -Dfacelink.cascades=DIR names another folder.
 */
public class OpenCvFaceDetector implements FaceDetector {

    private static final String DEFAULT_CASCADES = "/usr/share/opencv4/haarcascades";
    private static final double MIN_FACE_RATIO = 0.05;   // min face side as fraction of image
    private static final int    MIN_FACE_PX    = 24;     // the frontal cascade's own window
    private static final int    EMBED_SIDE     = 16;     // 16x16 = 256 values

    private final CascadeClassifier faces;
    private final CascadeClassifier eyes;

    /** Loads the native library and both cascades; throws saying which one is missing. */
    public OpenCvFaceDetector() {
        nu.pattern.OpenCV.loadLocally();
        File dir = new File(System.getProperty("facelink.cascades", DEFAULT_CASCADES));
        faces = loadCascade(new File(dir, "haarcascade_frontalface_default.xml"));
        eyes = loadCascade(new File(dir, "haarcascade_eye.xml"));
    }

    private static CascadeClassifier loadCascade(File file) {
        if (!file.isFile()) throw new IllegalStateException("cascade not found: " + file);
        CascadeClassifier c = new CascadeClassifier(file.getAbsolutePath());
        if (c.empty()) throw new IllegalStateException("cascade failed to load: " + file);
        return c;
    }

    @Override
    public List<Detection> detect(BufferedImage image) {
        Mat grey = greyEqualised(image);
        // The minimum face side is 5% of the shorter side, but never below the cascade's own
        // window: 1000x800 gives 40, while 300x200 gives 10 and is raised to 24.
        int minFace = Math.max(MIN_FACE_PX, (int) (Math.min(image.getWidth(), image.getHeight()) * MIN_FACE_RATIO));
        MatOfRect found = new MatOfRect();
        // An empty Size puts no upper bound on the face size. A scale step of 1.1 and 5 neighbours
        // trade recall for fewer false boxes.
        faces.detectMultiScale(grey, found, 1.1, 5, 0, new Size(minFace, minFace), new Size());
        List<Detection> out = new ArrayList<>();
        for (Rect r : found.toArray()) {
            if (!hasEye(grey, r)) continue;
            // The boxes come from detectMultiScale on a Mat of the same size, so they lie inside
            // the image. getSubimage shares pixels with image rather than copying them.
            BufferedImage crop = image.getSubimage(r.x, r.y, r.width, r.height);
            out.add(new Detection(r.x, r.y, r.width, r.height, embed(crop)));
        }
        found.release();
        grey.release();
        return out;
    }

    /** True when the eye cascade finds at least one eye in the upper half of the face box. */
    private boolean hasEye(Mat grey, Rect face) {
        // submat views grey's pixels, so grey must outlive it. Math.max keeps the view at least
        // one row high for a box of height 1.
        Mat upper = grey.submat(new Rect(face.x, face.y, face.width, Math.max(1, face.height / 2)));
        MatOfRect found = new MatOfRect();
        // The smallest eye searched for is a tenth of the face width, with a floor of 1 pixel so
        // the Size is never zero.
        int minEye = Math.max(1, face.width / 10);
        eyes.detectMultiScale(upper, found, 1.1, 3, 0, new Size(minEye, minEye), new Size());
        boolean any = !found.empty();
        found.release();
        upper.release();
        return any;
    }

    @Override
    public double[] embed(BufferedImage faceCrop) {
        Mat grey = greyEqualised(faceCrop);
        Mat small = new Mat();
        Imgproc.resize(grey, small, new Size(EMBED_SIDE, EMBED_SIDE), 0, 0, Imgproc.INTER_AREA);
        byte[] px = new byte[EMBED_SIDE * EMBED_SIDE];
        // small is 8-bit, one channel, so its 16x16 bytes fill px exactly.
        small.get(0, 0, px);
        grey.release();
        small.release();

        double[] v = new double[px.length];
        double mean = 0;
        // & 0xFF reads Java's signed byte as 0..255.
        for (int i = 0; i < px.length; i++) { v[i] = px[i] & 0xFF; mean += v[i]; }
        mean /= v.length;
        double norm = 0;
        for (int i = 0; i < v.length; i++) { v[i] -= mean; norm += v[i] * v[i]; }
        // A flat crop has nothing left after centring and stays the zero vector.
        norm = Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < v.length; i++) v[i] /= norm;
        return v;
    }

    /** The image as an 8-bit grey, histogram-equalised Mat. */
    private static Mat greyEqualised(BufferedImage img) {
        // Redrawing into TYPE_3BYTE_BGR gives one byte per channel in B,G,R order whatever the
        // source type, so the raster bytes fit a CV_8UC3 Mat directly. Transparent pixels end up
        // over the zeroed (black) buffer.
        BufferedImage bgr = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bgr.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        Mat colour = new Mat(img.getHeight(), img.getWidth(), CvType.CV_8UC3);
        colour.put(0, 0, ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData());
        Mat grey = new Mat();
        Imgproc.cvtColor(colour, grey, Imgproc.COLOR_BGR2GRAY);
        Imgproc.equalizeHist(grey, grey);
        colour.release();
        return grey;
    }
}
