/*
 * Computes where a thin card's outline lands on screen for a given tilt, using a fixed perspective
 * camera on the z axis. project builds the model-view-projection matrix and writes the four
 * corners of the front or back face into eight floats. projectDepthContour reuses that matrix
 * without rebuilding it, so it must follow a project call with the same size and tilt. It maps a
 * profile of points onto both faces and records their average depth.
 */
package org.telegram.ui.Wallet;

import android.opengl.Matrix;

final class WalletCardProjection {
    private static final float CAMERA_ANGLE = 5.2f;
    private static final float CAMERA_DISTANCE = 6.7f;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] viewModelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] tempPoint = new float[4];
    private final float[] clipPoint = new float[4];

    private static void setProjectionMatrix(float[] matrix, int w, int h) {
        // When the scaled width falls outside (0, w], w is used instead. For example, w 1080 and h
        // 600 give about 1230, so 1080 is used; yScale is then 600 / 658.5 ≈ 0.91 and fovY ≈ 9.5°.
        // Math.max guards against division by zero.
        float scaledWidth = (w - h) / 0.3902439f;
        float effectiveWidth = scaledWidth > 0f && scaledWidth <= w ? scaledWidth : w;
        float yScale = h / Math.max(1f, effectiveWidth / 1.64f);
        double cameraAngleRad = Math.toRadians(CAMERA_ANGLE);
        float fovY = (float) Math.toDegrees(Math.atan(Math.tan(cameraAngleRad) * yScale) * 2f);
        Matrix.perspectiveM(matrix, 0, fovY, (float) w / Math.max(1, h), 0.1f, 20f);
    }

    private static void setViewMatrix(float[] matrix) {
        Matrix.setLookAtM(matrix, 0, 0f, 0f, CAMERA_DISTANCE, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    /**
     * rotateM, translateM and scaleM post-multiply, so vertices are scaled first, then shifted,
     * then turned 90° about Y, and finally given the negated Y and X tilts.
     */
    private static void setModelMatrix(float[] matrix, float rotationXDegrees, float rotationYDegrees) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.rotateM(matrix, 0, -rotationXDegrees, 1f, 0f, 0f);
        Matrix.rotateM(matrix, 0, -rotationYDegrees, 0f, 1f, 0f);
        Matrix.rotateM(matrix, 0, 90f, 0f, 1f, 0f);
        Matrix.translateM(matrix, 0, -0.02f, 0f, 0f);
        Matrix.scaleM(matrix, 0, 0.965f, 0.965f, 0.965f);
    }

    void project(int width, int height, float rotationXDegrees, float rotationYDegrees, boolean front, float[] output) {
        setProjectionMatrix(projectionMatrix, width, height);
        setViewMatrix(viewMatrix);
        setModelMatrix(modelMatrix, rotationXDegrees, rotationYDegrees);
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);

        // The face sits at x ±0.0125, which the 90° turn moves into depth. For the back face z0
        // and z1 swap, so its corners come out in mirrored order. output needs eight floats: the
        // two top corners, then the two bottom ones, as x,y pairs.
        float z = front ? 0.0125f : -0.0125f;
        float z0 = front ? 1f : -1f;
        float z1 = -z0;
        project(z, 0.618561f, z0, width, height, output, 0);
        project(z, 0.618561f, z1, width, height, output, 2);
        project(z, -0.593561f, z1, width, height, output, 4);
        project(z, -0.593561f, z0, width, height, output, 6);
    }

    void projectDepthContour(int width, int height, float[] profile, float[] leftOutput, float[] rightOutput, float[] averages) {
        int count = profile.length / 2;

        for (int index = 0; index < count; ++index) {
            int sourceIndex = index * 2;
            // Each profile pair is (z fraction, y fraction). y fraction 0 gives the top edge
            // 0.618561 and 1 gives 0.618561 - 1.212122 = -0.593561, the bottom edge; z fraction
            // 0..1 maps to -1..1. Both outputs need profile.length floats, and averages needs half
            // that many.
            float y = (0.618561f + profile[sourceIndex + 1] * -1.212122f);
            float z = (profile[sourceIndex] * 2f - 1f) * 1f;
            float left = project(-0.0125f, y, z, width, height, leftOutput, sourceIndex);
            float right = project(0.0125f, y, z, width, height, rightOutput, sourceIndex);
            averages[index] = (left + right) * 0.5f;
        }
    }

    // Projects a model-space point to screen coordinates and returns its normalized depth.
    private float project(float x, float y, float z, int width, int height, float[] output, int outputIndex) {
        tempPoint[0] = x;
        tempPoint[1] = y;
        tempPoint[2] = z;
        tempPoint[3] = 1f;
        Matrix.multiplyMV(clipPoint, 0, mvpMatrix, 0, tempPoint, 0);

        // Perspective divide to normalized device coordinates, then conversion to pixels. Y is
        // flipped because screen y grows downward.
        float inverseW = 1f / clipPoint[3];
        output[outputIndex] = (clipPoint[0] * inverseW * 0.5f + 0.5f) * width;
        output[outputIndex + 1] = (0.5f - clipPoint[1] * inverseW * 0.5f) * height;
        return clipPoint[2] * inverseW;
    }
}
