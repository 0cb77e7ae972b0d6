// Stand-in for ARCore's CPU camera image: a YUV_420_888 android.media.Image drawn from what the
// simulated camera sees, a 20 cm black and white checker on the floor (y = 0) and grey elsewhere.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

class ArImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Image.Plane[] planes;

    private ArImage(int width, int height, long timestamp, byte[] luma) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        byte[] chroma = new byte[(width / 2) * (height / 2)];
        Arrays.fill(chroma, (byte) 128);
        planes = new Image.Plane[]{new YuvPlane(luma, width), new YuvPlane(chroma.clone(), width / 2), new YuvPlane(chroma, width / 2)};
        mIsImageValid = true;
    }

    /**
     * Unlike ARCore, whose image holds sensor pixels, each luma byte here is ray-cast. The ray (a,
     * b, -1) is turned into the world by the pose's columns, and t = -camera height / dy reaches y
     * = 0. The parity of the cell index then picks 235 or 16. Rays that point level or upward stay
     * 128, and both chroma planes are flat 128.
     */
    static ArImage render(Camera camera, long timestamp) {
        int w = camera.imageSize.getWidth();
        int h = camera.imageSize.getHeight();
        float f = camera.imageFocalLength();
        float[] m = new float[16];
        camera.getPose().toMatrix(m, 0);
        byte[] luma = new byte[w * h];
        for (int iy = 0; iy < h; iy++) {
            for (int ix = 0; ix < w; ix++) {
                // Pixel ray in the sensor frame (x right, y up, looking along -z), turned into the world.
                float a = (ix + 0.5f - w / 2f) / f;
                float b = -(iy + 0.5f - h / 2f) / f;
                float dx = m[0] * a + m[4] * b - m[8];
                float dy = m[1] * a + m[5] * b - m[9];
                float dz = m[2] * a + m[6] * b - m[10];
                float t = -m[13] / dy;
                int value = 128;
                if (t > 0) {
                    long cell = (long) Math.floor((m[12] + t * dx) / 0.2f) + (long) Math.floor((m[14] + t * dz) / 0.2f);
                    value = (cell & 1) == 0 ? 235 : 16;
                }
                luma[iy * w + ix] = (byte) value;
            }
        }
        return new ArImage(w, h, timestamp, luma);
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Image.Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return planes;
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }

    private static class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
