/*
 * Finds face candidates without native code by testing the centre pixel of each grid cell with an
 * RGB skin rule, grouping 4-connected skin cells into components, and keeping components whose
 * pixel box passes size, aspect-ratio and sampled skin-density checks. Each kept box is trimmed
 * toward a square, clamped to the image and embedded as a normalised 64-bin luminance histogram.
 * The skin rule is shared by the grid pass and the density check, and the class keeps no state
 * between calls.
 */
package com.garsania.facelink.detection;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Pure-Java fallback face detector.
 * <p>
 * 1. Samples the image on a coarse grid and classifies each cell as skin tone using RGB rules.
 * 2. Connected-component analysis on the grid's skin mask.
 * 3. Filters components by size, aspect ratio, and skin density of at least 0.30.
 * 4. Computes a 64-bin luminance histogram embedding normalised to [0,1].
 */
public class HeuristicFaceDetector implements FaceDetector {

    private static final double MIN_FACE_RATIO  = 0.08;   // min dimension as fraction of image
    private static final int    MIN_FACE_PX     = 50;
    private static final double MIN_SKIN_DENSITY = 0.30;

    @Override
    public List<Detection> detect(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // For a 1000x800 image, 800*0.08 gives 64, which beats the 50 px floor; the cell size is
        // then max(4, 64/8) = 8, giving a 125x100 grid.
        int minFace = Math.max(MIN_FACE_PX, (int)(Math.min(w, h) * MIN_FACE_RATIO));
        int cellSize = Math.max(4, minFace / 8);

        int gw = (w + cellSize - 1) / cellSize;
        int gh = (h + cellSize - 1) / cellSize;

        boolean[][] skinGrid = new boolean[gh][gw];
        for (int gy = 0; gy < gh; gy++)
            for (int gx = 0; gx < gw; gx++) {
                // The clamp keeps the sample inside the image when the last row or column of cells
                // is only partly covered.
                int px = Math.min(gx * cellSize + cellSize / 2, w - 1);
                int py = Math.min(gy * cellSize + cellSize / 2, h - 1);
                skinGrid[gy][gx] = isSkin(image.getRGB(px, py));
            }

        // A label of 0 means not yet visited, so labels start at 1 and the seed test below skips
        // cells already claimed by an earlier component.
        int[][] labels = new int[gh][gw];
        List<int[]> bounds = new ArrayList<>(); // {minX, minY, maxX, maxY} in grid coords
        int nextLabel = 1;

        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                if (skinGrid[gy][gx] && labels[gy][gx] == 0) {
                    int label = nextLabel++;
                    // Bounds start at the seed cell and are widened by the flood fill as it visits
                    // each cell of the component.
                    int[] b = {gx, gy, gx, gy};
                    floodFill(skinGrid, labels, gx, gy, gw, gh, label, b);
                    bounds.add(b);
                }
            }
        }

        List<Detection> out = new ArrayList<>();
        for (int[] b : bounds) {
            // Grid bounds become pixel bounds; a component touching the last partial cell can
            // reach past the image edge, hence the clamp that follows.
            int bx = b[0] * cellSize, by = b[1] * cellSize;
            int bw = (b[2] - b[0] + 1) * cellSize;
            int bh = (b[3] - b[1] + 1) * cellSize;
            bw = Math.min(bw, w - bx);
            bh = Math.min(bh, h - by);
            if (bw < minFace || bh < minFace) continue;
            double aspect = (double) bw / bh;
            // Boxes more than 1.6 times wider than tall, or taller than wide by the inverse ratio,
            // are discarded.
            if (aspect < 0.6 || aspect > 1.6) continue;
            double density = skinDensity(image, bx, by, bw, bh);
            if (density < MIN_SKIN_DENSITY) continue;
            // Centre-crop towards a square so the thumbnail is face-shaped
            if (bw > bh * 1.2) { int trim = (int)((bw - bh) * 0.5); bx += trim; bw -= 2 * trim; }
            else if (bh > bw * 1.2) { int trim = (int)((bh - bw) * 0.5); by += trim; bh -= 2 * trim; }
            // Example trim: a 120x90 box exceeds 1.2*90, so 15 px is removed from each side,
            // giving 90x90; the clamp keeps at least 1 px so getSubimage gets a valid size.
            bw = Math.max(1, Math.min(bw, w - bx));
            bh = Math.max(1, Math.min(bh, h - by));
            BufferedImage crop = image.getSubimage(bx, by, bw, bh);
            out.add(new Detection(bx, by, bw, bh, embed(crop)));
        }
        return out;
    }

    private void floodFill(boolean[][] grid, int[][] labels, int sx, int sy,
                           int gw, int gh, int label, int[] bounds) {
        // Iterative 4-connected flood fill to avoid stack overflow on large images
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{sx, sy});
        while (!stack.isEmpty()) {
            int[] pt = stack.pop();
            int gx = pt[0], gy = pt[1];
            // Neighbours are pushed without checks, so out-of-range and non-skin or
            // already-labelled cells are rejected here when popped.
            if (gx < 0 || gy < 0 || gx >= gw || gy >= gh) continue;
            if (!grid[gy][gx] || labels[gy][gx] != 0) continue;
            labels[gy][gx] = label;
            bounds[0] = Math.min(bounds[0], gx); bounds[1] = Math.min(bounds[1], gy);
            bounds[2] = Math.max(bounds[2], gx); bounds[3] = Math.max(bounds[3], gy);
            stack.push(new int[]{gx-1,gy}); stack.push(new int[]{gx+1,gy});
            stack.push(new int[]{gx,gy-1}); stack.push(new int[]{gx,gy+1});
        }
    }

    private double skinDensity(BufferedImage img, int bx, int by, int bw, int bh) {
        // The step gives about 16 samples per side: a 64x64 box uses step 4 and 256 samples.
        int step = Math.max(1, Math.min(bw, bh) / 16);
        int skin = 0, total = 0;
        for (int y = by; y < by + bh && y < img.getHeight(); y += step)
            for (int x = bx; x < bx + bw && x < img.getWidth(); x += step) {
                total++;
                if (isSkin(img.getRGB(x, y))) skin++;
            }
        return total == 0 ? 0 : (double) skin / total;
    }

    @Override
    public double[] embed(BufferedImage faceCrop) {
        // 64-bin greyscale histogram (luminance / 4), normalised to [0,1].
        // Sampled on a grid so large images stay fast enough for embedding.
        double[] hist = new double[64];
        int total = 0;
        int w = faceCrop.getWidth(), h = faceCrop.getHeight();
        // The step keeps roughly 64 samples along the shorter side.
        int step = Math.max(1, Math.min(w, h) / 64);
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                int rgb = faceCrop.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                // The weights sum to 1000, so lum stays in 0..255 and lum >> 2 picks one of the 64
                // bins.
                int lum = (r * 299 + g * 587 + b * 114) / 1000;
                hist[lum >> 2]++;
                total++;
            }
        // Dividing by the sample count makes the bins sum to 1, so crops of different sizes
        // compare by shape alone.
        for (int i = 0; i < hist.length && total > 0; i++) hist[i] /= total;
        return hist;
    }

    /** RGB rule-based skin-tone test. */
    private static boolean isSkin(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Requires red to dominate both other channels, a channel spread above 15 and a red-green
        // gap above 15.
        return r > 95 && g > 40 && b > 20
                && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15
                && Math.abs(r - g) > 15
                && r > g && r > b;
    }
}
