package com.meltador.crashcore.utilities;

import java.io.Serializable;

public class MathUtil {

    /**
     * The angle between two 3D vectors in degrees, from 0 to 180. A zero vector gives NaN.
     */
    public static double angleBetween(float[] a, float[] b) {
        double dot = (double) a[0] * b[0] + (double) a[1] * b[1] + (double) a[2] * b[2];
        double lengths = Math.sqrt(((double) a[0] * a[0] + (double) a[1] * a[1] + (double) a[2] * a[2]) * ((double) b[0] * b[0] + (double) b[1] * b[1] + (double) b[2] * b[2]));
        // Rounding can put the cosine just outside [-1, 1], where acos gives NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / lengths))));
    }

    /**
     * The particle engine's vector; as a rotation it holds radians (x = pitch, y = yaw, z = roll).
     */
    public static class Vector3D implements Serializable {
        private static final long serialVersionUID = 1L;

        public double x, y, z;

        public Vector3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public static Vector3D add(Vector3D a, Vector3D b) {
            return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
        }

        public static Vector3D multiply(Vector3D v, double factor) {
            return new Vector3D(v.x * factor, v.y * factor, v.z * factor);
        }

        /**
         * Turns v by the roll about z, then the pitch about x, then the yaw about y (right-handed),
         * so (0, 0, 1) turned by (pitch, -yaw, 0) is Minecraft's look direction for that yaw and
         * pitch.
         */
        public static Vector3D rotate(Vector3D v, Vector3D angles) {
            double cos = Math.cos(angles.z), sin = Math.sin(angles.z);
            double x = v.x * cos - v.y * sin;
            double y = v.x * sin + v.y * cos;
            double z = v.z;

            cos = Math.cos(angles.x);
            sin = Math.sin(angles.x);
            double y2 = y * cos - z * sin;
            z = y * sin + z * cos;
            y = y2;

            cos = Math.cos(angles.y);
            sin = Math.sin(angles.y);
            double x2 = x * cos + z * sin;
            z = -x * sin + z * cos;
            return new Vector3D(x2, y, z);
        }
    }
}
