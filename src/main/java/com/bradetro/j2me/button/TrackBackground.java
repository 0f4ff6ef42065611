/*
 * Draws a pseudo-3D race-track view on a 128-pixel-wide screen: a background image that scrolls
 * with the camera heading above a horizon, sky and ground fills, and a road drawn row by row
 * through Nokia DirectGraphics in ARGB4444. The constructor picks colours from TrackConfig by
 * track id, fills the row templates, loads the background image and parses the track path and
 * roadside sprites from a shared byte array. Each frame, update() projects track samples into
 * per-row tables, and paint() reads those tables. Calling update() first makes the road match the
 * current position.
 */
package com.bradetro.j2me.button;

import com.bradetro.j2me.racetrack.RaceTrack;
import com.bradetro.j2me.racetrack.TrackPoint;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackBackground {
    public RaceTrack track;

    private OpponentCar player;
    /**
     * One 28-row band of 128 ARGB4444 pixels (3584 = 28 * 128), reused for each band that drawRows
     * draws.
     */
    public short[] pixels;
    public short[] roadPixels;
    public short[] blankRow;
    public short[] kerbPixels;
    private DirectGraphics directGraphics;
    private TrackPoint cameraPoint;
    public short kerbColor;
    public short roadColor;
    public int skyColor;
    public int groundColor;
    public Image background;
    private int imageHeight;
    private int imageWidth;
    private int wrapLimit;
    private int scrollX;
    private int lastHeading;
    public int roadWidth;
    public int kerbWidth;
    public SpriteNode sprites;
    public SpriteNode currentSprite;
    public SpriteNode nextSprite;
    public Layer[] layers;
    public static final String[] backgroundNames;
    public static final int[] backgroundIndex;
    /**
     * rowCenterX, rowDepth and rowScale each hold one entry per road-buffer row 0..111, which
     * drawRows draws at screen y 16..127.
     */
    private int[] rowCenterX;
    public int[] rowDepth;
    private int[] rowScale;
    public int firstVisible;
    public int lapLength;

    static {
        // Maps track ids 0..9 to backgroundNames entries; for example, track 5 maps to index 1,
        // "BG_Desert".
        backgroundIndex = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 4, 4};
        backgroundNames = new String[]{"BG_Mountains", "BG_Desert", "BG_Icy", "BG_City", "BG_Alien"};
    }

    /**
     * trackId indexes arrays of length 10 here and in TrackConfig, so it must be 0..9.
     */
    public TrackBackground(OpponentCar player, int trackId, byte[] data) {
        this.roadWidth = 256;
        this.rowCenterX = new int[112];
        this.rowDepth = new int[112];
        this.rowScale = new int[112];
        this.player = player;
        this.skyColor = TrackConfig.skyColors[trackId];
        this.groundColor = TrackConfig.groundColors[trackId];
        // Only the road colour is converted, because it goes through drawPixels; sky and ground
        // stay RGB888 for Graphics.setColor.
        this.roadColor = this.toColor4444(TrackConfig.roadColors[trackId]);
        // In the ARGB4444 layout used by toColor4444, this is fully opaque, full red, no green or
        // blue.
        this.kerbColor = (short) 0xff00;
        // Must run after roadColor and kerbColor are set, because it copies those colours into
        // the row templates.
        this.allocateBuffers();
        this.cameraPoint = new TrackPoint(0, 0, 0);
        this.background = Assets.loadImage(backgroundNames[backgroundIndex[trackId]]);
        this.imageHeight = this.background.getHeight();
        this.imageWidth = this.background.getWidth();
        this.wrapLimit = 128 - this.imageWidth;
        this.load(trackId, data);
    }

    private void updateRows() {
        // A Y of MAX_VALUE in rowDepth marks a row not yet filled. Samples go from near to far,
        // so the first (nearest) sample to reach a row keeps it.
        this.firstVisible = 111;
        int distance = -1000;
        int lastScale = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastX = Integer.MIN_VALUE;

        for (int i = 0; i < 112; ++i) {
            this.rowDepth[i] = Integer.MAX_VALUE;
        }

        int z;
        // 采样步长随深度增大
        for (; distance < 24576; distance += Math.max(z << 1, 32)) {
            TrackPoint point = this.track.getPoint(distance);
            int pointScale = this.project(point);
            int x = point.x;
            int y = point.y;
            z = point.z;
            int rows;
            // A span is kept only if the new sample is higher on screen than the last one, lies in
            // rows 0..111, and is no nearer than it. For the first sample, Integer.MIN_VALUE - y
            // wraps to a large positive count, so it passes.
            if ((rows = lastY - y) > 0 && y < 112 && y >= 0 && z >= lastZ) {
                if (y < this.firstVisible && y >= 0) {
                    this.firstVisible = y;
                }

                // For the first kept sample, setting the previous values to the sample itself
                // makes every step zero. The clamp below then fills rows y..111 with flat copies,
                // for example rows 5..111 when y is 5.
                if (lastY == Integer.MIN_VALUE) {
                    lastX = x;
                    lastZ = z;
                    lastScale = pointScale;
                }

                // Steps are in 12-bit fixed point and run from the new sample (offset 0) back
                // toward the previous one. With lastX 70, x 60 and 5 rows, xStep is 8192, and
                // offset 3 gets 60 + 6 = 66.
                int xStep = (lastX - x << 12) / rows;
                int zStep = (lastZ - z << 12) / rows;
                int scaleStep = (lastScale - pointScale << 12) / rows;
                if (112 - y < rows) {
                    rows = 112 - y;
                }

                // 在两个采样点之间逐行插值，已被更近的点占用的行保持不变
                while (y + rows > 0 && rows-- > 0) {
                    int row = y + rows;
                    int rowZ = z + (rows * zStep >> 12);
                    if (this.rowDepth[row] == Integer.MAX_VALUE) {
                        this.rowScale[row] = pointScale + (rows * scaleStep >> 12);
                        this.rowCenterX[row] = x + (rows * xStep >> 12);
                        this.rowDepth[row] = rowZ;
                    }
                }
            }

            lastX = x;
            lastY = y;
            lastZ = z;
            lastScale = pointScale;
            // If the previous sample was below the buffer, the next span starts from the bottom
            // edge, so rows becomes 112 - y.
            if (lastY > 112) {
                lastY = 112;
            }
        }

    }

    /**
     * Projects in place with scale 614400 / z in 12-bit fixed point, so z 150 gives 4096, which is
     * 1:1. x is centred on 64 and y is offset by 136 into buffer rows. A z of 0 is set to 1 before
     * the division.
     */
    public int project(TrackPoint trackPoint) {
        if (trackPoint.z == 0) {
            trackPoint.z = 1;
        }
        int scaleFactor = 614400 / trackPoint.z;
        trackPoint.x = (scaleFactor * trackPoint.x >> 12) + 64;
        trackPoint.y = (scaleFactor * trackPoint.y >> 12) + 136;
        return scaleFactor;
    }

    private void drawRows(Graphics graphics) {
        // The DirectGraphics from the first call is cached and reused on every later call.
        if (this.directGraphics == null) {
            this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        }

        // 分四条，每条 28 行
        for (int band = 0; band < 4; ++band) {
            int row;
            // Bands lying wholly above firstVisible are skipped. Their screen area keeps the sky
            // or ground painted by paint().
            if ((row = band * 28) + 28 > this.firstVisible) {
                int tile = 0;
                int rows = 28;
                while (rows-- != 0) {
                    // blankRow is all zero, which is alpha 0 in ARGB4444. With transparency on,
                    // cleared pixels leave the ground fill visible.
                    System.arraycopy(this.blankRow, 0, this.pixels, tile, 128);
                    tile += 128;
                }

                int rowOffset = 0;
                int rowCount = 28;
                if (row < this.firstVisible) {
                    // A firstVisible of 111 or more counts as no road, and the method returns
                    // before drawing this band or any later one.
                    if (this.firstVisible >= 111) {
                        return;
                    }
                    int skipRows = this.firstVisible - row;
                    rowOffset += skipRows * 128;
                    rowCount -= skipRows;
                    row += skipRows;
                }

                while (rowCount-- != 0) {
                    int depth;
                    if ((depth = this.rowDepth[row]) != Integer.MAX_VALUE) {
                        depth = depth == 0 ? 1 : depth;
                        // Width scales with depth; for example, roadWidth 256 at rowScale 2048
                        // gives 128 pixels.
                        int width = this.roadWidth * this.rowScale[row] >> 12;
                        int leftOverflow;
                        // leftOverflow and rightOverflow are the edge strips drawn in kerbColor.
                        // Clipping to 0..127 shrinks them, but never below zero.
                        int rightOverflow = leftOverflow = this.kerbWidth * this.rowScale[row] >> 12;
                        int leftX;
                        // For example, centre 10 and width 40 give leftX -10, so width becomes 30
                        // and the left kerb strip shrinks by 10.
                        if ((leftX = this.rowCenterX[row] - (width >> 1)) < 0) {
                            width += leftX;
                            leftOverflow += leftX;
                            leftOverflow = leftOverflow < 0 ? 0 : leftOverflow;
                            leftX = 0;
                        }

                        if (leftX + width >= 128) {
                            rightOverflow -= leftX + width - 128;
                            width = 128 - leftX;
                            rightOverflow = rightOverflow < 0 ? 0 : rightOverflow;
                        }

                        // The row is drawn only if the road is wider than both kerb strips
                        // together.
                        if (width > leftOverflow + rightOverflow) {
                            // Adding the travelled distance makes the stripes scroll, and the
                            // result is wrapped once by the lap length.
                            depth += this.player.distance >> 3;
                            depth = depth > (OpponentCar.lapLength >> 3) ? depth - (OpponentCar.lapLength >> 3) : depth;
                            // Depths 301..324 draw a full-width kerb row. Otherwise, in each
                            // 256-unit span, values 151..255 get kerb edges and the rest are
                            // plain ground.
                            if (depth > 300 && depth < 325) {
                                System.arraycopy(this.kerbPixels, 0, this.pixels, rowOffset + leftX, width);
                            } else if ((depth & 255) > 150) {
                                System.arraycopy(this.kerbPixels, 0, this.pixels, rowOffset + leftX, width);
                                System.arraycopy(this.roadPixels, 0, this.pixels, rowOffset + leftX + leftOverflow, width - (leftOverflow + rightOverflow));
                            } else {
                                System.arraycopy(this.roadPixels, 0, this.pixels, rowOffset + leftX, width);
                            }
                        }
                    }

                    rowOffset += 128;
                    ++row;
                }

                // Band n goes to screen y 16 + 28n, so the four bands cover y 16..127.
                this.directGraphics.drawPixels(this.pixels, true, 0, 128, 0, 16 + band * 28, 128, 28, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }

    }

    public void paint(Graphics graphics) {
        // 底边
        int horizonY = 85 - this.track.getHorizonOffset();
        graphics.setColor(this.skyColor);
        // 填充天空
        graphics.fillRect(0, 16, 128, horizonY);
        int currentHeading = this.track.camera.heading;
        int delta = currentHeading - this.lastHeading;
        // Normalising to -180..180 makes a wrap take the short way; for example, 350 to 10 gives
        // +20, not -340.
        if (delta > 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }

        this.lastHeading = currentHeading;
        // The image moves one pixel per degree of heading change and is shifted by its own width
        // when it leaves the range -imageWidth..128.
        this.scrollX += delta;
        if (this.scrollX > 128) {
            this.scrollX -= this.imageWidth;
        } else if (this.scrollX < -this.imageWidth) {
            this.scrollX += this.imageWidth;
        }

        // The image's bottom sits on the horizon. Extra copies fill the gap left or right when the
        // image does not cover the 128-pixel width.
        graphics.drawImage(this.background, this.scrollX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
        if (this.scrollX > 0) {
            graphics.drawImage(this.background, this.scrollX - this.imageWidth, horizonY, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.scrollX < -(this.imageWidth - 128)) {
            graphics.drawImage(this.background, this.scrollX + this.imageWidth, horizonY, Graphics.BOTTOM | Graphics.LEFT);
        }

        // 如果第一个可见的y值小于地平线，地平线上移
        if (this.firstVisible + 16 < horizonY) {
            horizonY = this.firstVisible + 16;
        }

        // 填充地面
        graphics.setColor(this.groundColor);
        graphics.fillRect(0, horizonY, 128, 128 - horizonY);
        // 绘制赛道
        this.drawRows(graphics);
    }

    public void update() {
        this.track.advance();
        this.track.updateView();
        // updateRows runs last, so it samples the track state that advance and updateView leave
        // behind.
        this.updateRows();
    }

    public int getSideSpeed() {
        return this.track.sideSpeed;
    }

    /**
     * Each track has a path block and a sprite block in the shared array. The path block takes 2 +
     * 2 * pointWords bytes; for track 1, 1043 - 529 = 514 gives 256 words.
     */
    public void load(int trackId, byte[] data) {
        int pathOffset = -1;
        int spriteOffset = -1;
        switch (trackId) {
            case 0:
                pathOffset = 0;
                spriteOffset = 520;
                break;
            case 1:
                pathOffset = 529;
                spriteOffset = 1043;
                break;
            case 2:
                pathOffset = 1052;
                spriteOffset = 1494;
                break;
            case 3:
                pathOffset = 1503;
                spriteOffset = 1969;
                break;
            case 4:
                pathOffset = 1978;
                spriteOffset = 2486;
                break;
            case 5:
                pathOffset = 2495;
                spriteOffset = 2931;
                break;
            case 6:
                pathOffset = 2940;
                spriteOffset = 3382;
                break;
            case 7:
                pathOffset = 3391;
                spriteOffset = 3773;
                break;
            case 8:
                pathOffset = 3782;
                spriteOffset = 4386;
                break;
            case 9:
                pathOffset = 4395;
                spriteOffset = 4891;
        }

        // An IOException ends loading with no error, and any fields set before the failure keep
        // their values.
        try {
            // The first short counts the words that follow, including the leading width word. For
            // track 0: 520 = 2 + 2 * 259, so 259 / 3 gives 86 points and the width word is dropped
            // by integer division.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pathOffset, 2));
            short pointWords;
            int count = (pointWords = in.readShort()) / 3;
            in.close();
            this.track = new RaceTrack(this.player, 150);
            in = new DataInputStream(new ByteArrayInputStream(data, pathOffset + 2, pointWords << 1));
            // The first word is doubled, so a stored 150 gives roadWidth 300 and kerbWidth 20.
            this.roadWidth = in.readShort() << 1;

            int index;
            for (index = 0; index < count; ++index) {
                // Java evaluates the arguments left to right, so the three shorts are passed in
                // the order they are stored.
                this.track.addPoint(in.readShort(), in.readShort(), in.readShort());
            }

            in.close();
            this.lapLength = this.track.getLength();
            // This replaces the road width of 256 set in the constructor with the value read from
            // the track data.
            this.kerbWidth = this.roadWidth / 15;
            // Five layers are created, but every sprite read below is attached to layers[0].
            this.layers = new Layer[5];
            this.layers[0] = new Layer(2);
            this.layers[1] = new Layer(3);
            this.layers[2] = new Layer(4);
            this.layers[3] = new Layer(5);
            this.layers[4] = new Layer(5);
            in = new DataInputStream(new ByteArrayInputStream(data, spriteOffset, 1));
            // The byte is stored offset by -128, so the count covers 0..255; for example, -120
            // gives 8 bytes, which is two sprites.
            count = in.readByte() + 128;
            in.close();
            in = new DataInputStream(new ByteArrayInputStream(data, spriteOffset + 1, count));

            // 每个精灵占 4 字节
            for (index = 0; index < count / 4; ++index) {
                byte units = in.readByte();
                byte tenths = in.readByte();
                byte lane = in.readByte();
                // The fourth byte is skipped to keep the 4-byte stride.
                in.readByte();
                // The position is units plus tenths in 12-bit fixed point; 3 and 5 give 12288 +
                // 2048 = 14336, which is 3.5.
                SpriteNode node = new SpriteNode(this.layers[0], lane, (units << 12) + (tenths << 12) / 10);
                // The first node becomes the list head, and later nodes go through the head's
                // insert.
                if (this.sprites == null) {
                    this.sprites = node;
                } else {
                    this.sprites.insert(node);
                }
            }

            this.currentSprite = this.sprites;
            this.nextSprite = this.sprites.prev;
        } catch (IOException e) {
        }

    }

    // RGB888 转 ARGB4444，alpha 置满
    public short toColor4444(int color) {
        // Keeps the top nibble of each channel; for example, 0xE5E5E5 becomes 0xFEEE.
        return (short) (0xf000 | (color & 0xF00000) >> 20 << 8 | (color & 0xF000) >> 12 << 4 | (color & 0xF0) >> 4);
    }

    public final void allocateBuffers() {
        this.pixels = new short[3584];
        this.blankRow = new short[128];
        this.roadPixels = new short[128];
        this.kerbPixels = new short[128];

        // These templates are copied into pixels by arraycopy in drawRows, so they must be
        // refilled if roadColor or kerbColor changes.
        for (int i = 0; i < 128; ++i) {
            this.blankRow[i] = 0;
            this.roadPixels[i] = this.roadColor;
            this.kerbPixels[i] = this.kerbColor;
        }

    }

    /**
     * After this, drawRows cannot run until allocateBuffers is called again.
     */
    public final void release() {
        this.pixels = null;
        this.blankRow = null;
        this.roadPixels = null;
        this.kerbPixels = null;
        // Once the references are dropped, a collection is requested so the arrays can be
        // reclaimed.
        System.gc();
    }
}
