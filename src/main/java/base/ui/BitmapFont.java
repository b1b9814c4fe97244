/*
 * Draws text from a strip image of glyphs, or with the device's default font when useSystemFont is
 * set. load reads font_0.png and a .dat table of characters and pixel widths. measure and draw
 * then find each character by its position in charSets and add its width plus letterSpacing, or
 * spaceWidth for a space. In bitmap mode, load must run before draw, measure or getHeight.
 */
package base.ui;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
   private Image[] images;
   /**
    * Each entry is a glyph's x position in the strip, found by summing the earlier widths. Widths
    * 3, 5, 4 give offsets 0, 3, 8, 12.
    */
   private int[][] charOffsets;
   private byte[][] charWidths;
   public String[] charSets;
   private int letterSpacing = 0;
   /**
    * A font is counted only when its whole table was read, and draw and measure search only the
    * first fontCount sets.
    */
   private int fontCount = 0;
   public boolean useSystemFont = false;
   private int spaceWidth = 2;
   private int baseline = 2;
   private boolean vertical = false;

   public void load(MIDlet midlet, String resourceDir, boolean vertical) {
      this.vertical = vertical;
      if (!this.useSystemFont) {
         this.fontCount = 0;
         this.charSets = new String[1];
         this.images = new Image[1];
         this.charOffsets = new int[this.images.length][];
         this.charWidths = new byte[this.images.length][];

         for(int i = 0; i < this.images.length; ++i) {
            try {
               this.images[i] = Image.createImage(resourceDir + "font_" + i + ".png");
               String charSet = "";
               StringBuffer buf = new StringBuffer();
               InputStream input = midlet.getClass().getResourceAsStream(resourceDir + "font_" + i + ".dat");
               DataInputStream dataInput = new DataInputStream(input);

               // .dat layout: char count, letter spacing, space width, baseline, then per char a UTF string and its width
               try {
                  // The mask reads the count as 0 to 255, while the other header bytes stay
                  // signed.
                  int charCount = dataInput.readByte() & 255;
                  this.letterSpacing = dataInput.readByte();
                  this.spaceWidth = dataInput.readByte();
                  this.baseline = dataInput.readByte();
                  this.charOffsets[i] = new int[charCount + 1];
                  this.charWidths[i] = new byte[charCount + 1];

                  for(int j = 0; j < charCount; ++j) {
                     buf.append(dataInput.readUTF());
                     this.charWidths[i][j] = dataInput.readByte();
                     this.charOffsets[i][j + 1] = this.charOffsets[i][j] + this.charWidths[i][j];
                  }

                  dataInput.close();
                  ++this.fontCount;
               } catch (Exception e) {
               }

               charSet = buf.toString();
               this.charSets[i] = charSet;
            } catch (Exception e) {
            }
         }

      }
   }

   public void draw(Graphics g, String text, int x, int y, int anchor) {
      if (!this.useSystemFont) {
         // The clip is saved and restored after each glyph because clipRect only narrows it.
         // Without this, later glyphs would be cut to the previous glyph's box.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         // Bits 1, 8, 64 and 32 are the MIDP HCENTER, RIGHT, BASELINE and BOTTOM anchors. For
         // BASELINE with height 12 and baseline 2, y moves up by 10.
         if ((anchor & 1) == 1) {
            x -= this.measure(text) >> 1;
         }

         if ((anchor & 8) == 8) {
            x -= this.measure(text);
         }

         if ((anchor & 64) == 64) {
            y -= this.getHeight() - this.baseline;
         }

         if ((anchor & 32) == 32) {
            y -= this.getHeight();
         }

         int charPos = -1;
         int xPos = x;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {
               // A character found in no loaded set is skipped and does not move the pen.
               for(int j = 0; j < this.fontCount; ++j) {
                  charPos = this.charSets[j].indexOf(text.charAt(i));
                  if (charPos != -1) {
                     if (!this.vertical) {
                        // Clipping to the glyph's width and shifting the strip left by its offset
                        // shows just that glyph.
                        g.clipRect(xPos, y, this.charWidths[j][charPos], this.images[j].getHeight());
                        g.drawImage(this.images[j], xPos - this.charOffsets[j][charPos], y, 20);
                     } else {
                        // Vertical mode swaps the axes, so the pen moves down the screen.
                        g.clipRect(y, xPos, this.images[j].getHeight(), this.charWidths[j][charPos]);
                        g.drawImage(this.images[j], y, xPos - this.charOffsets[j][charPos], 20);
                     }

                     g.setClip(clipX, clipY, clipW, clipH);
                     xPos += this.charWidths[j][charPos];
                     xPos += this.letterSpacing;
                     break;
                  }
               }
            } else {
               xPos += this.spaceWidth;
            }
         }

      } else {
         try {
            g.drawString(text, x, y, anchor);
         } catch (Exception e) {
         }

      }
   }

   public int getHeight() {
      // In bitmap mode this reads the first image, and in vertical mode that image's width is the
      // line thickness.
      return this.useSystemFont ? Font.getDefaultFont().getHeight() : (this.vertical ? this.images[0].getWidth() : this.images[0].getHeight());
   }

   public int measure(String text) {
      if (this.useSystemFont) {
         return Font.getDefaultFont().stringWidth(text);
      } else {
         int length = 0;
         int charPos = 0;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {
               for(int j = 0; j < this.fontCount; ++j) {
                  charPos = this.charSets[j].indexOf(text.charAt(i));
                  if (charPos != -1) {
                     // As in draw, letterSpacing follows every glyph, including the last, so
                     // draw's alignment matches what draw advances.
                     length += this.charWidths[j][charPos];
                     length += this.letterSpacing;
                     break;
                  }
               }
            } else {
               length += this.spaceWidth;
            }
         }

         return length;
      }
   }
}
