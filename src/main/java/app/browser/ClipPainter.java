/*
 * Wraps a MIDP Graphics so callers can draw in coordinates relative to a movable origin (originX,
 * originY), which the translated drawing methods add before delegating. Two stacks save and
 * restore state: pushState/popState hold font, color and stroke style, and pushClip/popClip hold
 * clip rectangles in absolute coordinates. setClipRect intersects a request with the rectangle on
 * top of the clip stack, so a pushClip has to come first. Many helpers take a translated flag that
 * picks between origin-relative calls and raw Graphics calls. On top of this sit helpers for
 * aligned, truncated and wrapped text, frames, bevels, banded fills and tiled pattern fills.
 */
package app.browser;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter {
    public Graphics graphics;
    /**
     * Origin offset that translated methods add to x and y; getClipX and getClipY subtract it
     * again.
     */
    public int originY = 0;
    public int originX = 0;
    /**
     * Flat stack of saved clips, four shorts per rectangle (x, y, width, height), with
     * clipStackTop on the last used entry or -1 when empty; values outside the short range wrap
     * when cast.
     */
    private short[] clipStack = new short[20];
    private int clipStackTop = -1;
    /**
     * Parallel arrays for font, color and stroke style that share stateTop as their common top
     * index.
     */
    private Object[] fontStack = new Object[5];
    private int[] colorStack = new int[5];
    private byte[] strokeStack = new byte[5];
    private int stateTop = -1;
    /**
     * Colors fillPattern picks from; patterns holds one lazily built tile per palette index,
     * shared by every instance.
     */
    static int[] palette;
    public static Image[] patterns;
    /**
     * Output buffer for intersectClip, reused on every setClipRect call.
     */
    private int[] clipScratch = new int[4];

    static {
        Static.regClass(5);
        // Fills palette and patterns; fillPattern depends on both being set.
        cinitclone();
    }

    public ClipPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Only the top indices are reset, so stale entries above them stay in the arrays but can no
     * longer be reached.
     */
    public final void bindGraphics(Graphics graphics) {
        this.graphics = graphics;
        this.originY = 0;
        this.originX = 0;
        this.stateTop = -1;
        this.clipStackTop = -1;
        this.clipScratch[3] = 0;
        this.clipScratch[2] = 0;
        this.clipScratch[1] = 0;
        this.clipScratch[0] = 0;
    }

    public final void pushState() {
        // All three arrays double together when the top sits on the last slot, e.g. 5 to 10 on the
        // sixth push.
        if (this.stateTop >= this.fontStack.length - 1) {
            this.fontStack = StringUtil.resize(this.fontStack, this.fontStack.length << 1);
            this.colorStack = StringUtil.resize(this.colorStack, this.colorStack.length << 1);
            this.strokeStack = StringUtil.resizeBytes(this.strokeStack, this.strokeStack.length << 1);
        }

        this.fontStack[++this.stateTop] = this.graphics.getFont();
        this.colorStack[this.stateTop] = this.graphics.getColor();
        this.strokeStack[this.stateTop] = (byte)this.graphics.getStrokeStyle();
    }

    public final void popState() {
        // Popping an empty stack does nothing.
        if (this.stateTop < 0) {
            return;
        }
        this.graphics.setFont((Font)this.fontStack[this.stateTop]);
        this.graphics.setColor(this.colorStack[this.stateTop]);
        this.graphics.setStrokeStyle(this.strokeStack[this.stateTop]);
        // Clearing the slot drops the stored Font reference.
        this.fontStack[this.stateTop] = null;
        this.colorStack[this.stateTop] = 0;
        this.strokeStack[this.stateTop--] = 0;
    }

    public final void pushClip() {
        // The length starts at 20 and only doubles, so it stays a multiple of 4, and clipStackTop
        // is always -1 or one less than a multiple of 4; checking the last slot is therefore
        // enough before four more entries are pushed.
        if (this.clipStackTop >= this.clipStack.length - 1) {
            this.clipStack = StringUtil.resize(this.clipStack, this.clipStack.length << 1);
        }

        // The clip is stored as Graphics reports it, in absolute coordinates and not relative to
        // the origin.
        this.clipStack[++this.clipStackTop] = (short)this.graphics.getClipX();
        this.clipStack[++this.clipStackTop] = (short)this.graphics.getClipY();
        this.clipStack[++this.clipStackTop] = (short)this.graphics.getClipWidth();
        this.clipStack[++this.clipStackTop] = (short)this.graphics.getClipHeight();
    }

    public final void popClip() {
        if (this.clipStackTop < 0) {
            return;
        }
        // Restores the last four entries as x, y, width, height, then zeroes them and moves the
        // top down by four.
        this.graphics.setClip(this.clipStack[this.clipStackTop - 3], this.clipStack[this.clipStackTop - 2], this.clipStack[this.clipStackTop - 1], this.clipStack[this.clipStackTop]);
        this.clipStack[this.clipStackTop--] = 0;
        this.clipStack[this.clipStackTop--] = 0;
        this.clipStack[this.clipStackTop--] = 0;
        this.clipStack[this.clipStackTop--] = 0;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void translate(int dx, int dy) {
        // Shifts are cumulative: origin (10, 5) followed by translate(3, -2) gives (13, 3).
        this.setOrigin(this.originX + dx, this.originY + dy);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setStrokeStyle(int style) {
        this.graphics.setStrokeStyle(style);
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void setFontPreset(int preset) {
        this.setFont(StringUtil.presetFont(preset));
    }

    public final Font getFont() {
        return this.graphics.getFont();
    }

    /**
     * Reports the clip relative to the origin; width and height do not depend on the origin.
     */
    public final int getClipX() {
        return this.graphics.getClipX() - this.originX;
    }

    public final int getClipY() {
        return this.graphics.getClipY() - this.originY;
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    // 与当前栈顶裁剪区求交后设置裁剪
    public final void setClipRect(int x, int y, int width, int height) {
        // The request becomes absolute and is then intersected with the top stacked clip; with an
        // empty stack clipStackTop - 3 is negative and the array access throws.
        x += this.originX;
        y += this.originY;
        this.clipScratch[3] = 0;
        this.clipScratch[2] = 0;
        this.clipScratch[1] = 0;
        this.clipScratch[0] = 0;
        StringUtil.intersectClip(x, y, width, height, this.clipStack[this.clipStackTop - 3], this.clipStack[this.clipStackTop - 2], this.clipStack[this.clipStackTop - 1], this.clipStack[this.clipStackTop], this.clipScratch);
        this.graphics.setClip(this.clipScratch[0], this.clipScratch[1], this.clipScratch[2], this.clipScratch[3]);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1 + this.originX, y1 + this.originY, x2 + this.originX, y2 + this.originY);
    }

    // s5230c机型上用填充矩形代替画线
    private void drawSegment(int x1, int y1, int x2, int y2, boolean translated) {
        // translated chooses the origin-relative methods over raw Graphics calls.
        if (translated) {
            if (BrowserContext.deviceModel.toLowerCase().indexOf("s5230c") != -1) {
                // On the matching device model a 1-pixel-thick fillRect replaces the line; for an
                // ordered horizontal or vertical segment, (2,5)-(8,5) becomes fillRect(2, 5, 7,
                // 1), covering the same pixels.
                this.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
            } else {
                this.drawLine(x1, y1, x2, y2);
            }
        } else if (BrowserContext.deviceModel.toLowerCase().indexOf("s5230c") != -1) {
            this.graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        } else {
            this.graphics.drawLine(x1, y1, x2, y2);
        }

    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x + this.originX, y + this.originY, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x + this.originX, y + this.originY, width, height);
    }

    // 选取最接近的调色板颜色，平铺半透明图案
    public final void fillPattern(int x, int y, int width, int color) {
        // The last palette entry is the fallback; the distance is the sum of absolute differences
        // of the blue, green and red bytes.
        int best = palette.length - 1;
        int bestDistance = Integer.MAX_VALUE;

        for (int index = 0; index < palette.length; ++index) {
            int distance = Math.abs((color & 255) - (palette[index] & 255)) + Math.abs((color >>> 8 & 255) - (palette[index] >>> 8 & 255)) + Math.abs((color >>> 16 & 255) - (palette[index] >>> 16 & 255));
            // Spread is the gap between the largest and smallest channel; below 10 the color
            // counts as gray, index 0 or the last index is chosen by comparing the whole color
            // value, and bestDistance 0 keeps that choice and ends the loop.
            int spread = Math.max(Math.max(color & 255, color >>> 8 & 255), Math.abs(color >>> 16) & 255) - Math.min(Math.min(color & 255, color >>> 8 & 255), Math.abs(color >>> 16) & 255);
            if (spread < 10) {
                bestDistance = 0;
                best = color > 8355711 ? 0 : palette.length - 1;
            }

            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }

            // Stops at the first entry within a distance of 4.
            if (bestDistance < 5) {
                break;
            }
        }

        // Tiles are built only once per palette index and cached in the static array.
        if (patterns[best] == null) {
            // 60 pixels make a 30 by 2 image.
            int[] pixels = new int[60];

            // The fixed seed makes every rebuilt tile use the same alpha noise.
            Random random = new Random(4711L);
            for (int i = 0; i < 30; ++i) {
                // Palette RGB with an alpha byte of 32 to 159, since nextInt() & 127 gives 0 to
                // 127 and 32 is added before the shift.
                pixels[i] = palette[best] | (random.nextInt() & 127) + 32 << 24;
                // The second row is the first row's pixel values offset by a fixed constant.
                pixels[i + 30] = pixels[i] + 1073741824;
            }

            patterns[best] = Image.createRGBImage(pixels, 30, 2, true);
        }

        // Tiles step 30 pixels from x while tileX < x + width, so width 70 draws at x, x+30 and
        // x+60 and covers 90 pixels; each tile is only 2 rows tall.
        for (int tileX = x; tileX < x + width; tileX += 30) {
            this.drawImage(patterns[best], tileX, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y) {
        int fontIndex = StringUtil.fontIndex(this.graphics.getFont());
        // In render mode 4 the characters go through a String and drawString; otherwise drawChars.
        // Both add the current font's baseline offset to y.
        if (StringUtil.renderMode == 4) {
            this.graphics.drawString(new String(chars, offset, length), x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], Graphics.TOP | Graphics.LEFT);
        } else {
            this.graphics.drawChars(chars, offset, length, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void drawText(String text, int x, int y, int anchor) {
        int fontIndex = StringUtil.fontIndex(this.graphics.getFont());
        this.graphics.drawString(text, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], anchor);
    }

    public final void drawAligned(String text, int x, int y, int width, int height, int hAlign, int vAlign) {
        this.drawAligned(text, x, y, width, height, hAlign, vAlign, true);
    }

    public final void drawAligned(String text, int x, int y, int width, int height, int hAlign, int vAlign, boolean translated) {
        this.drawAligned(text, x, y, width, height, hAlign, vAlign, translated, 0);
    }

    /**
     * clipMode 0 saves the clip, limits drawing to the box extended 2 pixels upward, and restores
     * the clip at the end; any other value leaves the clip untouched.
     */
    public final void drawAligned(String text, int x, int y, int width, int height, int hAlign, int vAlign, boolean translated, int clipMode) {
        if (clipMode == 0) {
            this.pushClip();
            if (translated) {
                // Translated boxes go through setClipRect, which needs the pushClip just made;
                // untranslated ones set an absolute clip with no intersection.
                this.setClipRect(x, y - 2, width, height + 2);
            } else {
                this.graphics.setClip(x, y - 2, width, height + 2);
            }
        }

        int fontIndex;
        int textWidth = StringUtil.stringWidth(fontIndex = StringUtil.fontIndex(this.graphics.getFont()), text);
        int textHeight = StringUtil.fontHeight(fontIndex);
        // Text at least as wide as the box is forced to left alignment, and text at least as tall
        // as the box is forced to bottom alignment.
        if (textWidth >= width) {
            hAlign = 1;
        }

        if (textHeight >= height) {
            vAlign = 3;
        }

        int offsetX = 0;
        if (hAlign == 2) {
            // hAlign 2 centers, e.g. width 50 and text 20 give offset 15; hAlign 3 aligns right;
            // other values keep the text at x.
            offsetX = width - textWidth >> 1;
        }

        if (hAlign == 3) {
            offsetX = width - textWidth;
        }

        int textX = x + (offsetX > 0 ? offsetX : 0);
        int offsetY = 0;
        int spare;
        if ((spare = height - textHeight) >= 0) {
            if (vAlign == 2) {
                // Vertical centering rounds up: spare 3 gives offset 2.
                offsetY = spare + 1 >> 1;
            }

            if (vAlign == 3) {
                offsetY = spare;
            }
        } else {
            int overflow;
            // When the text is taller than the box it is raised by half the overflow, at least 1:
            // height 10 and text 14 give an offset of -2.
            offsetY = -((overflow = -spare) >> 1 == 0 ? 1 : overflow >> 1);
        }

        int textY = y + offsetY;
        if (translated) {
            this.drawText(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            // The raw path adds the baseline offset itself, as drawText does.
            this.graphics.drawString(text, textX, textY + StringUtil.baselineOffsets[fontIndex], Graphics.TOP | Graphics.LEFT);
        }

        if (clipMode == 0) {
            this.popClip();
        }

    }

    public final void drawChar(char ch, int x, int y) {
        int fontIndex = StringUtil.fontIndex(this.graphics.getFont());
        this.graphics.drawChar(ch, x + this.originX, y + this.originY + StringUtil.baselineOffsets[fontIndex], Graphics.TOP | Graphics.LEFT);
    }

    public final void drawWrappedChars(char[] chars, int x, int y, int width, int height) {
        int start = 0;
        int lineY = y;
        int fontIndex;
        int lineHeight = StringUtil.fontHeight(fontIndex = StringUtil.fontIndex(this.graphics.getFont()));

        int end;
        // nextBreak gives the end of the next line that fits the width, or -1; drawing stops once
        // the next line would start at or below y + height, or when all characters are used.
        while ((end = StringUtil.nextBreak(chars, start, width, fontIndex)) != -1) {
            this.drawChars(chars, start, end - start, x, lineY);
            lineY += lineHeight;
            start = end;
            if (lineY >= y + height || end >= chars.length) {
                break;
            }
        }

    }

    public final void drawTruncated(String text, int x, int y, int width, int height, String suffix) {
        // Empty text or a width of 0 or less draws nothing, and a null suffix counts as empty.
        if (!StringUtil.isEmpty(text) && width > 0) {
            int fontIndex = StringUtil.fontIndex(this.graphics.getFont());
            if (suffix == null) {
                suffix = "";
            }

            int suffixWidth;
            int fitLength;
            // Truncation happens only if the text is too wide, the suffix is narrower than the box
            // and at least one character fits next to it; with width 60 and a 12-pixel suffix, the
            // prefix must fit in 48.
            if (StringUtil.stringWidth(fontIndex, text) > width && (suffixWidth = StringUtil.stringWidth(fontIndex, suffix)) < width && (fitLength = StringUtil.fitLength(text, width - suffixWidth, fontIndex)) > 0) {
                int prefixWidth = StringUtil.stringWidth(fontIndex, text.substring(0, fitLength));
                this.drawAligned(text.substring(0, fitLength), x, y, prefixWidth, height, 1, 2, false, 0);
                // The suffix is placed right after the measured prefix; both are centered
                // vertically in absolute coordinates.
                this.drawAligned(suffix, x + prefixWidth, y, suffixWidth, height, 1, 2, false, 0);
            } else {
                // Otherwise the whole text is drawn clipped to the box.
                this.drawAligned(text, x, y, width, height, 1, 2, false, 0);
            }
        }

    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x + this.originX, y + this.originY, anchor);
    }

    /**
     * Every coordinate is shifted by the origin; with a buffer, source is copied into it and drawn
     * clipped to the destination, offset so that (srcX, srcY) lands on (destX, destY); without
     * one, copyArea copies within this Graphics' own target.
     */
    public final void drawImageWithMask(int srcX, int srcY, int width, int height, int destX, int destY, Image source, Image buffer) {
        if (source != null) {
            srcX += this.originX;
            srcY += this.originY;
            destX += this.originX;
            destY += this.originY;
            if (buffer != null) {
                buffer.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.pushClip();
                this.graphics.setClip(destX, destY, width, height);
                this.graphics.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                this.popClip();
            } else {
                this.graphics.copyArea(srcX, srcY, width, height, destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Draws a rounded frame one pixel lower in colors[colorOffset + 1] under one in
     * colors[colorOffset], so the second color shows along the bottom edge, then a line in
     * colors[colorOffset + 2] one row below the top edge; the previous color is restored at the
     * end.
     */
    public final void drawBevel(int x, int y, int width, int height, int[] colors, boolean translated, int colorOffset) {
        int savedColor = this.graphics.getColor();
        this.setColor(colors[colorOffset + 1]);
        this.drawFrame(x, y + 1, width, height - 1, 1, translated);
        this.setColor(colors[colorOffset]);
        this.drawFrame(x, y, width, height - 1, 1, translated);
        this.setColor(colors[colorOffset + 2]);
        if (translated) {
            this.drawLine(x + 2, y + 1, x + width - 3, y + 1);
        } else {
            this.graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
        }

        this.setColor(savedColor);
    }

    public final void fillSegments(int[] colors, int x, int y, int width, int height, boolean translated, int colorOffset, int count) {
        this.fillSegments(colors, x, y, width, height, translated, 1, colorOffset, count);
    }

    /**
     * direction 1 splits the height into count horizontal bands and -1 splits the width into count
     * columns, with the remainder going to the first ones: height 10 with count 3 gives 4, 3, 3.
     * Any other direction draws nothing, count must be above 0, and colors needs colorOffset +
     * count entries.
     */
    public final void fillSegments(int[] colors, int x, int y, int width, int height, boolean translated, int direction, int colorOffset, int count) {
        int savedColor = this.graphics.getColor();
        if (direction == 1) {
            int step = height / count;
            int extra = height % count;
            int segmentY = y;

            for (int index = 0; index < count; ++index) {
                int size = step + (extra-- > 0 ? 1 : 0);
                this.setColor(colors[index + colorOffset]);
                if (translated) {
                    this.fillRect(x, segmentY, width, size);
                } else {
                    this.graphics.fillRect(x, segmentY, width, size);
                }

                segmentY += size;
            }
        } else if (direction == -1) {
            int step = width / count;
            int extra = width % count;
            int segmentX = x;

            for (int index = 0; index < count; ++index) {
                int size = step + (extra-- > 0 ? 1 : 0);
                this.setColor(colors[index + colorOffset]);
                if (translated) {
                    this.fillRect(segmentX, y, size, height);
                } else {
                    this.graphics.fillRect(segmentX, y, size, height);
                }

                segmentX += size;
            }
        }

        this.setColor(savedColor);
    }

    private void drawPoint(int x, int y, boolean translated) {
        if (translated) {
            this.drawLine(x, y, x, y);
        } else {
            this.graphics.drawLine(x, y, x, y);
        }

    }

    // style为1时绘制圆角边框
    public final void drawFrame(int x, int y, int width, int height, int style, boolean translated) {
        int inset = 1;
        if (style == 1) {
            inset = 2;
        }

        this.drawSegment(x + inset, y, x + width - inset - 1, y, translated);
        this.drawSegment(x + inset, y + height - 1, x + width - inset - 1, y + height - 1, translated);
        this.drawSegment(x, y + inset, x, y + height - 1 - inset, translated);
        this.drawSegment(x + width - 1, y + inset, x + width - 1, y + height - 1 - inset, translated);
        if (style == 1) {
            this.drawPoint(x + 1, y + 1, translated);
            this.drawPoint(x + 1, y + height - 2, translated);
            this.drawPoint(x + width - 2, y + 1, translated);
            this.drawPoint(x + width - 2, y + height - 2, translated);
        }

    }

    public final void drawBorder(int x, int y, int width, int height) {
        this.drawFrame(x, y, width, height, 0, true);
    }

    // 逐点绘制颜色矩阵，-1表示透明
    public final void drawPixelMap(int x, int y, int[][] pixels) {
        // The saved state lets the previous color come back after the loop.
        this.pushState();

        for (int row = 0; row < pixels.length; ++row) {
            for (int col = 0; col < pixels[row].length; ++col) {
                if (pixels[row][col] != -1) {
                    this.setColor(pixels[row][col]);
                    this.drawPoint(x + col, y + row, true);
                }
            }
        }

        this.popState();
    }

    public static void cinitclone() {
        palette = new int[]{15658734, 16776960, 16744640, 16711808, 33023, 8454016, 16744448, 5592405};
        // Sized to match palette so each index has one cache slot.
        patterns = new Image[palette.length];
    }
}
