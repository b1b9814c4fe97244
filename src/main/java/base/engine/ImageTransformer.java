/*
 * Returns a copy of an image rotated 90 degrees clockwise, used for vertical bitmap fonts.
 */
package base.engine;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageTransformer {
    public Image rotate(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_ROT90);
    }
}
