package me.calbevel.easymark.editor;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.Comparator;

/**
 * Image Comparator
 */

public class ImageComparator implements Comparator<Image> {

    @Override public int compare(Image image1, Image image2) {
        return compareImages(image1, image2);
    }

    public int compareImages(Image image1, Image image2) {
        // Sorts in descending order of getId(): larger values come first and equal values give 0.
        return image1.getId()<image2.getId() ? 1: image1.getId() > image2.getId() ? -1:0;
    }
}
