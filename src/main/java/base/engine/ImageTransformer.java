package base.engine;

import javax.microedition.lcdui.Image;

public final class ImageTransformer {
    public Image rotate(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), 5);
    }
}
