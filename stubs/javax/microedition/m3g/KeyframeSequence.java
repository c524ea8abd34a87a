/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class KeyframeSequence {
    public static final int LINEAR = 176;
    public static final int SLERP = 177;

    int interpolation;
    int duration;
    int[] times;
    float[][] values;

    /**
     * No size checks; JSR-184 rejects fewer than one keyframe.
     */
    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, values[index].length);
    }

    /**
     * Unlike JSR-184, a duration below 1 is accepted.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The value at the given time, interpolated between the keyframes around it. Before the first
     * and after the last keyframe their values hold.
     */
    float[] sample(int time) {
        int last = times.length - 1;
        if (time <= times[0]) {
            return values[0].clone();
        }
        if (time >= times[last]) {
            return values[last].clone();
        }
        int i = 0;
        while (times[i + 1] <= time) {
            i++;
        }
        float s = (float) (time - times[i]) / (times[i + 1] - times[i]);
        if (interpolation == SLERP) {
            return slerp(normalize(values[i]), normalize(values[i + 1]), s);
        }
        float[] value = new float[values[i].length];
        for (int c = 0; c < value.length; c++) {
            value[c] = values[i][c] + (values[i + 1][c] - values[i][c]) * s;
        }
        return value;
    }

    static float[] normalize(float[] q) {
        float length = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        return new float[] {q[0] / length, q[1] / length, q[2] / length, q[3] / length};
    }

    static float[] slerp(float[] a, float[] b, float s) {
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float sign = dot < 0 ? -1.0F : 1.0F;
        dot *= sign;
        float wa = 1.0F - s;
        float wb = s;
        if (dot < 0.9995F) {
            double angle = Math.acos(dot);
            wa = (float) (Math.sin(wa * angle) / Math.sin(angle));
            wb = (float) (Math.sin(wb * angle) / Math.sin(angle));
        }
        float[] q = new float[4];
        for (int c = 0; c < 4; c++) {
            q[c] = wa * a[c] + wb * sign * b[c];
        }
        return normalize(q);
    }
}
