// Stand-in for ImageStitcher of the native panorama stitching library, which no registry serves.
// Plain Java doing simple real work: it keeps the captured frames of the session, saves a capture
// as a JPEG, estimates the shift of each frame against the last capture by a search on a small
// luma grid, rolls captures back and renders the captured frames side by side.
// track runs on the preview processor's thread while the UI thread renders and reads the
// outline, so the shared state is only touched under the class lock.
package com.torlario.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageStitcher {
    /** Long side of the luma grid the shift is searched on. */
    private static final int GRID_SIZE = 80;
    /** Smallest overlap, in percent of the frame, a match may have. */
    private static final int MIN_OVERLAP = 20;
    /** Largest mean luma difference (0..255) over the overlap that still counts as a match. */
    private static final float MAX_DIFFERENCE = 24F;
    /** A frame is level enough while its vertical drift is under this part of its height. */
    private static final float MAX_DRIFT = 0.1F;
    /** Height of each captured frame in the panorama before it is fitted into the maximum size. */
    private static final int THUMB_HEIGHT = 240;
    private static final Paint FILTER = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static final List<Frame> frames = new ArrayList<>();
    private static Bitmap panorama;
    private static boolean panoramaBuilt = true;
    private static int maxWidth;
    private static int maxHeight;
    /** x,y pairs of the last capture's outline, then the overlap percentage and the hint value. */
    private static float[] overlapRect = {0, 0};

    /** A captured frame: its luma grid (sensor layout) and its upright thumbnail. */
    private static class Frame {
        final int[] luma;
        final Bitmap thumb;

        Frame(int[] luma, Bitmap thumb) {
            this.luma = luma;
            this.thumb = thumb;
        }
    }

    /** A new, empty session. */
    public static synchronized void start() {
        frames.clear();
        panorama = null;
        panoramaBuilt = true;
        overlapRect = new float[]{0, 0};
    }

    /** Ends the session: its frames are dropped. */
    public static void stop() {
        start();
    }

    public static synchronized void setMaxPanoramaSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * One NV21 frame of width x height (rows stride bytes apart, luma plane planeHeight rows) in
     * the sensor's layout, turned upright by orientation. format, flags and groupIndex are the
     * native library's and unused here: each group gets its own session through start/stop.
     * operation 0: preview, returns the overlap percentage with the last capture, -1 when none
     * is found. 1: capture, saves the frame as a JPEG at path, rotation and quality and returns
     * its size in bytes, -1 when it can't be written. 2: rollback of the last capture, returns 1
     * when the session is empty again, 0 when captures remain, -1 when there was none.
     */
    public static int track(byte[] data, int width, int stride, int height, int planeHeight, int orientation,
                            int format, int flags, int groupIndex, int operation, String path, int rotation,
                            int quality) {
        if (operation == 2) {
            return rollback();
        }
        int scale = Math.max(1, Math.max(width, height) / GRID_SIZE);
        int gridWidth = width / scale;
        int gridHeight = height / scale;
        int[] luma = lumaGrid(data, stride, scale, gridWidth, gridHeight);
        Frame last;
        synchronized (ImageStitcher.class) {
            last = frames.isEmpty() ? null : frames.get(frames.size() - 1);
        }
        int[] shift = last == null ? null : findShift(last.luma, luma, gridWidth, gridHeight);
        if (operation == 1) {
            // The first capture of a session is level with itself; one with no match is unknown.
            ShotAngle.angle = last == null ? 0F : shift == null ? Float.NaN : angle(shift, orientation);
            Bitmap upright = uprightBitmap(data, width, stride, height, planeHeight, rotation);
            try (FileOutputStream out = new FileOutputStream(path)) {
                upright.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (IOException e) {
                return -1;
            }
            Bitmap thumb = Bitmap.createScaledBitmap(upright,
                    upright.getWidth() * THUMB_HEIGHT / upright.getHeight(), THUMB_HEIGHT, true);
            synchronized (ImageStitcher.class) {
                frames.add(new Frame(luma, thumb));
                panoramaBuilt = false;
                overlapRect = outline(0, 0, gridWidth, gridHeight, orientation);
            }
            return (int) new File(path).length();
        }
        synchronized (ImageStitcher.class) {
            // The panorama is rebuilt on the frame after a capture or rollback.
            if (!panoramaBuilt) {
                rebuildPanorama();
            }
            overlapRect = shift == null ? new float[]{0, 0} : outline(shift[0], shift[1], gridWidth, gridHeight, orientation);
        }
        return shift == null ? -1 : overlapPercent(shift[0], shift[1], gridWidth, gridHeight);
    }

    /** Whether the panorama has been rebuilt since the last capture or rollback. */
    public static synchronized boolean getPanoramaStatus() {
        return panoramaBuilt;
    }

    /** Draws the panorama scaled to fit into bitmap; 1 when it drew, 0 with no captures. */
    public static synchronized int renderPanorama(Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
        if (panorama == null) {
            return 0;
        }
        float scale = Math.min((float) bitmap.getWidth() / panorama.getWidth(),
                (float) bitmap.getHeight() / panorama.getHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.drawBitmap(panorama, 0, 0, FILTER);
        return 1;
    }

    /**
     * The last capture's outline in the current frame as four x,y pairs, each a fraction (0..1)
     * of the upright frame's width and height, then the overlap percentage, then the hint value
     * (above 0 while the vertical drift is under MAX_DRIFT). Only {0, 0} when there is nothing to
     * compare with or no match.
     */
    public static synchronized float[] getoverlaprect() {
        return overlapRect.clone();
    }

    private static synchronized int rollback() {
        if (frames.isEmpty()) {
            return -1;
        }
        frames.remove(frames.size() - 1);
        panoramaBuilt = false;
        overlapRect = new float[]{0, 0};
        return frames.isEmpty() ? 1 : 0;
    }

    /** The captured frames' thumbnails side by side, fitted into the maximum size once it is known. */
    private static void rebuildPanorama() {
        panorama = null;
        int width = 0;
        for (Frame frame : frames) {
            width += frame.thumb.getWidth();
        }
        if (width > 0) {
            // setMaxPanoramaSize may come before the preview is measured (height 0).
            float scale = maxWidth > 0 && maxHeight > 0
                    ? Math.min(1F, Math.min((float) maxWidth / width, (float) maxHeight / THUMB_HEIGHT)) : 1F;
            panorama = Bitmap.createBitmap(Math.round(width * scale), Math.round(THUMB_HEIGHT * scale),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(panorama);
            canvas.scale(scale, scale);
            int x = 0;
            for (Frame frame : frames) {
                canvas.drawBitmap(frame.thumb, x, 0, FILTER);
                x += frame.thumb.getWidth();
            }
        }
        panoramaBuilt = true;
    }

    /** Mean luma of each scale x scale block. */
    private static int[] lumaGrid(byte[] data, int stride, int scale, int gridWidth, int gridHeight) {
        int[] grid = new int[gridWidth * gridHeight];
        for (int y = 0; y < gridHeight * scale; y++) {
            for (int x = 0; x < gridWidth * scale; x++) {
                grid[y / scale * gridWidth + x / scale] += data[y * stride + x] & 0xFF;
            }
        }
        for (int i = 0; i < grid.length; i++) {
            grid[i] /= scale * scale;
        }
        return grid;
    }

    /**
     * The shift {sx, sy} in grid cells that moves the reference's content onto the current frame
     * with the smallest mean difference, over every shift leaving MIN_OVERLAP; null when even the
     * best differs by more than MAX_DIFFERENCE.
     */
    private static int[] findShift(int[] reference, int[] current, int gridWidth, int gridHeight) {
        int[] best = null;
        float bestDifference = MAX_DIFFERENCE;
        for (int sy = 1 - gridHeight; sy < gridHeight; sy++) {
            for (int sx = 1 - gridWidth; sx < gridWidth; sx++) {
                int area = (gridWidth - Math.abs(sx)) * (gridHeight - Math.abs(sy));
                if (area * 100 < MIN_OVERLAP * gridWidth * gridHeight) {
                    continue;
                }
                long sum = 0;
                // Rows stop once this shift can no longer beat the best one.
                for (int y = Math.max(0, -sy); y < Math.min(gridHeight, gridHeight - sy)
                        && sum < bestDifference * area; y++) {
                    int from = y * gridWidth;
                    int to = (y + sy) * gridWidth + sx;
                    for (int x = Math.max(0, -sx); x < Math.min(gridWidth, gridWidth - sx); x++) {
                        sum += Math.abs(reference[from + x] - current[to + x]);
                    }
                }
                if ((float) sum / area < bestDifference) {
                    bestDifference = (float) sum / area;
                    best = new int[]{sx, sy};
                }
            }
        }
        return best;
    }

    private static int overlapPercent(int sx, int sy, int gridWidth, int gridHeight) {
        return (gridWidth - Math.abs(sx)) * (gridHeight - Math.abs(sy)) * 100 / (gridWidth * gridHeight);
    }

    /** See getoverlaprect. */
    private static float[] outline(int sx, int sy, int gridWidth, int gridHeight, int orientation) {
        float[] rect = new float[10];
        int[] cornersX = {0, gridWidth, gridWidth, 0};
        int[] cornersY = {0, 0, gridHeight, gridHeight};
        for (int i = 0; i < 4; i++) {
            float x = (float) (cornersX[i] + sx) / gridWidth;
            float y = (float) (cornersY[i] + sy) / gridHeight;
            // 传感器画面按 orientation 顺时针转正
            switch (orientation) {
                case 90:
                    rect[2 * i] = 1 - y;
                    rect[2 * i + 1] = x;
                    break;
                case 180:
                    rect[2 * i] = 1 - x;
                    rect[2 * i + 1] = 1 - y;
                    break;
                case 270:
                    rect[2 * i] = y;
                    rect[2 * i + 1] = 1 - x;
                    break;
                default:
                    rect[2 * i] = x;
                    rect[2 * i + 1] = y;
            }
        }
        rect[8] = overlapPercent(sx, sy, gridWidth, gridHeight);
        rect[9] = MAX_DRIFT - (orientation % 180 == 0
                ? Math.abs(sy) / (float) gridHeight : Math.abs(sx) / (float) gridWidth);
        return rect;
    }

    /** Degrees of the shift off the upright frame's horizontal, 0..90. */
    private static float angle(int[] shift, int orientation) {
        int vertical = Math.abs(orientation % 180 == 0 ? shift[1] : shift[0]);
        int horizontal = Math.abs(orientation % 180 == 0 ? shift[0] : shift[1]);
        return (float) Math.toDegrees(Math.atan2(vertical, horizontal));
    }

    /** The NV21 frame as an ARGB bitmap, rotated clockwise by rotation. */
    private static Bitmap uprightBitmap(byte[] data, int width, int stride, int height, int planeHeight, int rotation) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            int chroma = stride * planeHeight + y / 2 * stride;
            for (int x = 0; x < width; x++) {
                int lum = data[y * stride + x] & 0xFF;
                int v = (data[chroma + (x & ~1)] & 0xFF) - 128;
                int u = (data[chroma + (x & ~1) + 1] & 0xFF) - 128;
                colors[y * width + x] = Color.rgb(clamp(lum + (1436 * v >> 10)),
                        clamp(lum - (352 * u + 731 * v >> 10)), clamp(lum + (1815 * u >> 10)));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
