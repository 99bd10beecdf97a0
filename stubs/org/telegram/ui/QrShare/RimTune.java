package org.telegram.ui.QrShare;

/**
 * Stand-in for the glass rim's tuning values: [0] rim width dp, [1] rim light alpha %,
 * [2] rim shadow alpha %, [3] body tint opacity %.
 */
public final class RimTune {
    public static final float[] v = {1f, 45f, 20f, 40f};
}
