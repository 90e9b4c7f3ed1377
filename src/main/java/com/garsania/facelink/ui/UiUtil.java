package com.garsania.facelink.ui;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

/**
 * Small shared JavaFX node helpers used across the UI classes in this package.
 */
final class UiUtil {

    private UiUtil() {}

    /** A decoded PNG, or {@code null} when the bytes are missing or empty. */
    static Image fromPng(byte[] png) {
        // Empty or missing data yields no image, and portrait() then shows a blank square.
        if (png == null || png.length == 0) return null;
        // The Image constructor does not throw on undecodable bytes; failures show up in the
        // Image's error state.
        return new Image(new ByteArrayInputStream(png));
    }

    /** A square avatar node of the given size showing {@code portrait}, with rounded corners. */
    static ImageView portrait(byte[] portrait, double size) {
        ImageView iv = new ImageView();
        Image img = fromPng(portrait);
        if (img != null) iv.setImage(img);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        // Non-square portraits are distorted rather than letterboxed, so cards stay the same size.
        iv.setPreserveRatio(false);          // stretch to fill the square box
        iv.setSmooth(true);
        Rectangle clip = new Rectangle(size, size); // rounded corners
        // Corner arc is 18% of the size, e.g. 17.28 px for the 96 px card portrait.
        clip.setArcWidth(size * 0.18);
        clip.setArcHeight(size * 0.18);
        iv.setClip(clip);
        return iv;
    }
}
