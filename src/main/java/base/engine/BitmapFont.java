/*
 * Renders text from bitmap glyph strips, or through the platform default font when useSystemFont
 * is set. load reads a PNG strip and a .dat metrics resource for each font slot, and builds each
 * glyph's width and its left edge in the strip. drawString and getStringWidth look each character
 * up in the loaded character sets and use the same tables, so their widths agree. When vertical is
 * set, the strip is rotated and drawing swaps the x and y roles.
 */
package base.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    private Image[] glyphImages;
    /**
     * For font f, glyph i starts at column glyphOffsets[f][i] of the strip; the extra last entry
     * holds the sum of all glyph widths.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    /**
     * A character's position in charSets[f] is its glyph index into glyphWidths[f] and
     * glyphOffsets[f].
     */
    public String[] charSets;
    private int spacing;
    /**
     * Number of slots whose metrics parsed completely; lookups only scan slots below this count.
     */
    private int fontCount;
    public boolean useSystemFont;
    private int spaceWidth;
    private int ascent;
    private boolean vertical;

    public BitmapFont() {
        this.useSystemFont = false;
        this.spacing = 0;
        this.fontCount = 0;
        this.spaceWidth = 2;
        this.ascent = 2;
        this.vertical = false;
    }

    public void load(MIDlet midlet, String assetPrefix, boolean rotated) {
        this.vertical = rotated;
        // With useSystemFont set nothing is loaded, and every method delegates to the default Font
        // instead.
        if (!this.useSystemFont) {
            this.fontCount = 0;
            this.charSets = new String[1];
            this.glyphImages = new Image[1];
            this.glyphOffsets = new int[1][];
            this.glyphWidths = new byte[1][];
            // Only one slot is allocated, so this reads font_0.png and font_0.dat under
            // assetPrefix.
            for (int fontIndex = 0; fontIndex < this.glyphImages.length; fontIndex++) {
                try {
                    this.glyphImages[fontIndex] = Image.createImage(new StringBuffer().append(assetPrefix).append("font_").append(fontIndex).append(".png").toString());
                    if (rotated) {
                        this.glyphImages[fontIndex] = new ImageTransformer().rotate(this.glyphImages[fontIndex]);
                    }
                    StringBuffer charCollector = new StringBuffer();
                    DataInputStream dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append(assetPrefix).append("font_").append(fontIndex).append(".dat").toString()));
                    try {
                        // The glyph count is read unsigned (0 to 255), while spacing, space width
                        // and ascent are signed bytes.
                        int count = dataStream.readByte() & 255;
                        this.spacing = dataStream.readByte();
                        this.spaceWidth = dataStream.readByte();
                        this.ascent = dataStream.readByte();
                        this.glyphOffsets[fontIndex] = new int[(count + 1)];
                        this.glyphWidths[fontIndex] = new byte[(count + 1)];
                        for (int i = 0; i < count; i++) {
                            charCollector.append(dataStream.readUTF());
                            this.glyphWidths[fontIndex][i] = dataStream.readByte();
                            // Offsets accumulate widths: glyph widths 3 and 5 give offsets 0, 3
                            // and 8.
                            this.glyphOffsets[fontIndex][i + 1] = this.glyphOffsets[fontIndex][i] + this.glyphWidths[fontIndex][i];
                        }
                        dataStream.close();
                        // The slot is counted only after its whole record parsed, so a truncated
                        // .dat leaves it outside every lookup even though its character set is
                        // stored below.
                        this.fontCount++;
                    } catch (Exception e) {
                    }
                    this.charSets[fontIndex] = charCollector.toString();
                } catch (Exception e2) {
                }
            }
        }
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (!this.useSystemFont) {
            int oldClipY = g.getClipY();
            int oldClipX = g.getClipX();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            // Anchors are bit flags: for a 40-pixel string, HCENTER starts drawing 20 pixels left
            // of x.
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= getStringWidth(text) >> 1;
            }
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= getStringWidth(text);
            }
            if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
                // With height 12 and ascent 2, BASELINE moves y up by 10.
                y -= getHeight() - this.ascent;
            }
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= getHeight();
            }
            int dx = x;
            for (int i = 0; i < text.length(); i++) {
                int index = -1;
                // Spaces advance by spaceWidth with no extra spacing; characters found in no slot
                // are skipped without advancing.
                if (text.charAt(i) != ' ') {
                    int j = 0;
                    while (j < this.fontCount) {
                        index = this.charSets[j].indexOf(text.charAt(i));
                        if (index != -1) {
                            if (!this.vertical) {
                                // The clip narrows to one glyph cell and the strip is shifted left
                                // by the glyph's offset, so only that glyph's columns appear at
                                // dx.
                                g.clipRect(dx, y, this.glyphWidths[j][index], this.glyphImages[j].getHeight());
                                g.drawImage(this.glyphImages[j], dx - this.glyphOffsets[j][index], y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // In vertical mode the pen runs down the screen: dx becomes the y
                                // coordinate and y becomes the x coordinate of the rotated strip.
                                g.clipRect(y, dx, this.glyphImages[j].getHeight(), this.glyphWidths[j][index]);
                                g.drawImage(this.glyphImages[j], y, dx - this.glyphOffsets[j][index], Graphics.TOP | Graphics.LEFT);
                            }
                            // clipRect only intersects with the current clip, so without this
                            // restore the next glyph's clip would shrink to nothing.
                            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                            dx = (dx + this.glyphWidths[j][index]) + this.spacing;
                            break;
                        } else {
                            j++;
                        }
                    }
                } else {
                    dx += this.spaceWidth;
                }
            }
            return;
        }
        try {
            // Exceptions from the platform drawString, such as one for an invalid anchor, are
            // dropped.
            g.drawString(text, x, y, anchor);
        } catch (Exception e) {
        }
    }

    public int getHeight() {
        if (this.useSystemFont) {
            return Font.getDefaultFont().getHeight();
        }
        // Height comes from slot 0's strip; for a rotated strip, its width equals the original
        // height.
        return this.vertical ? this.glyphImages[0].getWidth() : this.glyphImages[0].getHeight();
    }

    public int getStringWidth(String text) {
        if (this.useSystemFont) {
            return Font.getDefaultFont().stringWidth(text);
        }
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != ' ') {
                for (int j = 0; j < this.fontCount; j++) {
                    int charIndex = this.charSets[j].indexOf(text.charAt(index));
                    if (charIndex != -1) {
                        // Each glyph adds its width plus spacing, the same amount drawString
                        // advances dx, trailing spacing included.
                        width += this.spacing + this.glyphWidths[j][charIndex];
                        break;
                    }
                }
            } else {
                width += this.spaceWidth;
            }
        }
        return width;
    }
}
