/*
 * Checks both detectors on pictures with known content: OpenCvFaceDetector on a fixture portrait,
 * a blank canvas and a folder without cascades, and HeuristicFaceDetector on drawn skin-coloured
 * rectangles.
 */
package com.garsania.facelink.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaceDetectorsTest {

    private static BufferedImage canvas(Color background) {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 400, 400);
        g.dispose();
        return img;
    }

    private static boolean holds(FaceDetector.Detection d, int x, int y) {
        // The point must lie strictly inside the box, so a point on an edge does not count.
        return d.x() < x && x < d.x() + d.w() && d.y() < y && y < d.y() + d.h();
    }

    @Test
    void openCvFindsTheOneFaceOfThePortraitAndNoneOnABlankImage() throws Exception {
        // No facelink.cascades property is set here, so the cascades must be in the default
        // folder.
        OpenCvFaceDetector detector = new OpenCvFaceDetector();
        List<FaceDetector.Detection> found =
                detector.detect(ImageIO.read(getClass().getResource("/photos/astronaut.png")));
        assertEquals(1, found.size());
        assertTrue(holds(found.get(0), 223, 113), found.get(0).toString());
        // The OpenCV embedding is the 16x16 thumbnail, 256 values, not 64.
        assertNotEquals(64, found.get(0).embedding().length);

        // The test expects no face on a flat grey image.
        assertTrue(detector.detect(canvas(Color.GRAY)).isEmpty());
    }

    @Test
    void openCvRefusesAFolderWithoutCascades(@TempDir Path empty) {
        // The constructor reads this property and checks the frontal-face cascade first, so that
        // file's name is in the message.
        System.setProperty("facelink.cascades", empty.toString());
        try {
            Exception e = assertThrows(IllegalStateException.class, OpenCvFaceDetector::new);
            assertTrue(e.getMessage().contains("haarcascade_frontalface_default.xml"));
        } finally {
            // The property is cleared so later tests load the cascades from the default folder.
            System.clearProperty("facelink.cascades");
        }
    }

    @Test
    void heuristicFindsAFaceSizedSkinBlobButNotALongThinOne() {
        BufferedImage img = canvas(new Color(40, 60, 120));
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(220, 170, 140));
        g.fillRect(50, 50, 120, 140);     // face-shaped
        g.fillRect(40, 300, 320, 60);     // an arm: five times wider than tall
        g.dispose();

        List<FaceDetector.Detection> found = new HeuristicFaceDetector().detect(img);
        assertEquals(1, found.size());
        // (110, 120) is the centre of the 120x140 rectangle: 50 + 60 and 50 + 70.
        assertTrue(holds(found.get(0), 110, 120), found.get(0).toString());
    }
}
