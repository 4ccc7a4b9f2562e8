/*
 * Computes the value of one animated property at a given tick from a list of keyframes.
 * getProperty finds the nearest keyframes before and after the tick that hold the property, then
 * blends them with the easing curve named on the later keyframe or with a Catmull-Rom spline. The
 * private curve functions turn a tick into a progress fraction. Array properties blend per
 * component, id properties step, and anything else is read as a number.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnimationElement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public List<AnimationInstant> timeline;

    public AnimationElement(String id) {
        this.id = id;

        timeline = new ArrayList<>();
    }

    /**
     * Relies on timeline being ordered by tick: the scan keeps the last two earlier keyframes
     * holding the property and stops at the first later one. With keyframes at ticks 0, 10 and 20
     * holding 0, 10 and 30, all linear, and ticks 15: before is tick 10, after tick 20, x is 0.5,
     * and the result is 10 + 20 * 0.5 = 20.
     */
    public Object getProperty(Object baseValue, String property, int ticks) {
        PropertyInfo before = null, before2 = null, after = null, after2 = null;

        // Find the keyframes surrounding the current tick, plus one extra on each side for Catmull-Rom
        for (int i = 0; i < timeline.size(); i++) {
            AnimationInstant in = timeline.get(i);

            if (in.tick <= ticks) {
                AnimationValue value = in.properties.get(property);

                if (value != null) {
                    before2 = before;

                    before = new PropertyInfo(value.value, value.interpolation, in.tick);
                }
            } else {
                AnimationValue value = in.properties.get(property);

                if (value != null) {
                    after = new PropertyInfo(value.value, value.interpolation, in.tick);

                    // after2 is the next keyframe beyond after that holds the property; it stays
                    // null when there is none.
                    for (int j = i + 1; j < timeline.size(); j++) {
                        AnimationInstant in2 = timeline.get(j);

                        if (in2.properties != null && in2.properties.containsKey(property)) {
                            AnimationValue value2 = in2.properties.get(property);

                            after2 = new PropertyInfo(value2.value, value2.interpolation, in2.tick);

                            break;
                        }
                    }

                    break;
                }
            }
        }

        if (after != null) {

            if (before == null) {
                // Before the first keyframe the base value acts as a keyframe at tick 0; with base
                // 1, a linear keyframe of 5 at tick 10 and ticks 5, the result is 3.
                before = new PropertyInfo(baseValue, "linear", 0);
            }

            // The curve comes from the later keyframe, so it describes how the value travels into
            // that keyframe.
            if ("catmullrom".equals(after.interpolation)) {
                switch (property) {
                    case "rotation":
                    case "scale":
                    case "offset":
                    case "position":
                        return interpolateCatmullRomArray(ticks, before2, before, after, after2);
                    // Id properties do not blend: they hold the earlier value until the later
                    // keyframe's tick is reached.
                    case "model_id":
                    case "item_id":
                        return before.value;
                    default:
                        return interpolateCatmullRom(ticks, before2, before, after, after2);
                }
            } else {
                // An unrecognised curve name yields 0, which holds the earlier value for the whole
                // span.
                double x = interpolate(before.tick, after.tick, after.interpolation, ticks);

                switch (property) {
                    case "rotation":
                    case "scale":
                    case "offset":
                    case "position":
                        // Components are paired by index up to the earlier array's length.
                        double[] bval = (double[]) before.value;
                        double[] eval = (double[]) after.value;
                        double[] result = new double[bval.length];

                        for (int i = 0; i < bval.length; i++) {
                            result[i] = bval[i] + ((eval[i] - bval[i]) * x);
                        }
                        return result;
                    case "model_id":
                    case "item_id":
                        return before.value;
                    default:
                        double beforev = ((Number) before.value).doubleValue();
                        double afterv = ((Number) after.value).doubleValue();

                        return beforev + ((afterv - beforev) * x);
                }
            }
        }

        // Past the last keyframe the last value is held; with no keyframe holding the property at
        // all, null is returned rather than baseValue.
        if (before != null) {
            return before.value;
        }

        return null;
    }

    /**
     * Maps a curve name to a progress fraction for tick current between start and end; most curves
     * run from 0 to 1, but the back and elastic curves overshoot that range.
     */
    private static double interpolate(int start, int end, String interpolation, int current) {

        switch (interpolation) {
            case "linear":
                return linear(start, end, current);
            case "cubic-in":
                return easeInCubic(start, end, current);
            case "cubic-out":
                return easeOutCubic(start, end, current);
            case "cubic-in-out":
                return easeInOutCubic(start, end, current);
            case "sine-in":
                return easeInSine(start, end, current);
            case "sine-out":
                return easeOutSine(start, end, current);
            case "sine-in-out":
                return easeInOutSine(start, end, current);
            case "expo-in":
                return easeInExpo(start, end, current);
            case "expo-out":
                return easeOutExpo(start, end, current);
            case "expo-in-out":
                return easeInOutExpo(start, end, current);
            case "back-in":
                return easeInBack(start, end, current);
            case "back-out":
                return easeOutBack(start, end, current);
            case "back-in-out":
                return easeInOutBack(start, end, current);
            case "elastic-in":
                return easeInElastic(start, end, current);
            case "elastic-out":
                return easeOutElastic(start, end, current);
            case "elastic-in-out":
                return easeInOutElastic(start, end, current);
            case "bounce-in":
                return easeInBounce(start, end, current);
            case "bounce-out":
                return easeOutBounce(start, end, current);
            case "bounce-in-out":
                return easeInOutBounce(start, end, current);
        }

        return 0;
    }

    /**
     * Fraction of the span covered, e.g. a=10, b=20, t=15 gives 0.5, and a zero-length span gives
     * 0 instead of dividing by zero. The result is not clamped.
     */
    private static double linear(int a, int b, int t) {
        double x = b - a;

        double y = t - a;

        return x == 0 ? 0 : y / x;
    }

    private static double easeInSine(int a, int b, int t) {
        double x = linear(a, b, t);

        return 1.0D - Math.cos(x * Math.PI / 2.0D);
    }

    private static double easeOutSine(int a, int b, int t) {
        double x = linear(a, b, t);

        return Math.sin(x * Math.PI / 2.0D);
    }

    private static double easeInOutSine(int a, int b, int t) {
        double x = linear(a, b, t);

        return -(Math.cos(Math.PI * x) - 1.0D) / 2.0D;
    }

    private static double easeInCubic(int a, int b, int t) {
        double x = linear(a, b, t);

        return x * x * x;
    }

    private static double easeOutCubic(int a, int b, int t) {
        double x = linear(a, b, t);

        return 1.0D - Math.pow(1 - x, 3.0D);
    }

    /**
     * Cubic ease in for the first half and mirrored ease out for the second; at x = 0.25 it gives
     * 4 * 0.25^3 = 0.0625.
     */
    private static double easeInOutCubic(int a, int b, int t) {
        double x = linear(a, b, t);

        return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
    }

    private static double easeInExpo(int a, int b, int t) {
        double x = linear(a, b, t);

        // x == 0 is special-cased because 2^-10 is about 0.001, not exactly 0.
        return x == 0 ? 0 : Math.pow(2, 10 * x - 10);
    }

    private static double easeOutExpo(int a, int b, int t) {
        double x = linear(a, b, t);

        // Likewise 1 - 2^-10 falls just short of 1, so the end is set exactly.
        return x == 1 ? 1 : 1 - Math.pow(2, -10 * x);
    }

    private static double easeInOutExpo(int a, int b, int t) {
        double x = linear(a, b, t);

        if (x == 0) {
            return 0;
        }
        if (x == 1) {
            return 1;
        }

        return x < 0.5 ? Math.pow(2, 20 * x - 10) / 2 : (2 - Math.pow(2, -20 * x + 10)) / 2;
    }


    /**
     * c1 sets the overshoot: the curve first dips below 0, about -0.088 at x = 0.5, before rising
     * to 1.
     */
    private static double easeInBack(int a, int b, int t) {
        double x = linear(a, b, t);

        double c1 = 1.70158;
        double c3 = c1 + 1;

        return c3 * x * x * x - c1 * x * x;
    }

    /**
     * Mirrors easeInBack by shifting x to x - 1, so the value passes above 1, about 1.088 halfway,
     * before settling at 1.
     */
    private static double easeOutBack(int a, int b, int t) {
        double x = linear(a, b, t);

        double c1 = 1.70158;
        double c3 = c1 + 1;
        x -= 1.0D;

        return 1 + c3 * Math.pow(x, 3.0D) + c1 * Math.pow(x, 2.0D);
    }

    private static double easeInOutBack(int a, int b, int t) {
        double x = linear(a, b, t);

        double c1 = 1.70158;
        double c2 = c1 * 1.525;

        return x < 0.5 ? (Math.pow(2 * x, 2) * ((c2 + 1) * 2 * x - c2)) / 2 : (Math.pow(2 * x - 2, 2) * ((c2 + 1) * (x * 2 - 2) + c2) + 2) / 2;
    }

    /**
     * Oscillates with growing amplitude on the way to 1; the endpoints are set directly to 0 and
     * 1.
     */
    private static double easeInElastic(int a, int b, int t) {
        double x = linear(a, b, t);

        double c4 = (2 * Math.PI) / 3;

        return x == 0 ? 0 : x == 1 ? 1 : -Math.pow(2, 10 * x - 10) * Math.sin((x * 10 - 10.75) * c4);
    }

    private static double easeOutElastic(int a, int b, int t) {
        double x = linear(a, b, t);

        double c4 = (2 * Math.PI) / 3;

        return x == 0 ? 0 : x == 1 ? 1 : Math.pow(2, -10 * x) * Math.sin((x * 10 - 0.75) * c4) + 1;
    }

    private static double easeInOutElastic(int a, int b, int t) {
        double x = linear(a, b, t);

        double c5 = (2 * Math.PI) / 4.5;

        return x == 0
                ? 0
                : x == 1
                ? 1
                : x < 0.5
                ? -(Math.pow(2, 20 * x - 10) * Math.sin((20 * x - 11.125) * c5)) / 2
                : (Math.pow(2, -20 * x + 10) * Math.sin((20 * x - 11.125) * c5)) / 2 + 1;
    }

    private static double easeInBounce(int a, int b, int t) {
        double x = linear(a, b, t);

        return 1 - easeOutBounceCurve(1 - x);
    }

    private static double easeOutBounce(int a, int b, int t) {
        double x = linear(a, b, t);

        return easeOutBounceCurve(x);
    }

    /**
     * Four parabolic arcs over 0..1 split at 1/2.75, 2/2.75 and 2.5/2.75; each later arc touches 1
     * at its edges and dips to 0.75, 0.9375 and 0.984375 in turn, giving shrinking bounces.
     */
    private static double easeOutBounceCurve(double x) {
        double n1 = 7.5625;
        double d1 = 2.75;

        if (x < 1 / d1) {
            return n1 * x * x;
        } else if (x < 2 / d1) {
            return n1 * (x -= 1.5 / d1) * x + 0.75;
        } else if (x < 2.5 / d1) {
            return n1 * (x -= 2.25 / d1) * x + 0.9375;
        } else {
            return n1 * (x -= 2.625 / d1) * x + 0.984375;
        }
    }

    private static double easeInOutBounce(int a, int b, int t) {
        double x = linear(a, b, t);

        return
                x < 0.5
                        ? (1 - easeOutBounceCurve(1 - 2 * x)) / 2
                        : (1 + easeOutBounceCurve(2 * x - 1)) / 2;
    }

    /**
     * Runs the scalar spline once per component; a missing outer keyframe is replaced by repeating
     * the nearer one, and the outer points' ticks are not used.
     */
    private static double[] interpolateCatmullRomArray(int t, PropertyInfo v1, PropertyInfo v2, PropertyInfo v3, PropertyInfo v4) {

        double[] pos = (double[]) v2.value;
        double[] ret = new double[pos.length];

        for (int i = 0; i < pos.length; i++) {
            double p0 = ((v1 != null) ? ((double[]) v1.value)[i] : pos[i]);
            double p1 = pos[i];
            double p2 = ((double[]) v3.value)[i];
            double p3 = (v4 != null) ? ((double[]) v4.value)[i] : p2;

            ret[i] = interpolateCatmullRom(t, new PropertyInfo(p0, null, v2.tick), new PropertyInfo(p1, null, v2.tick), new PropertyInfo(p2, null, v3.tick), new PropertyInfo(p3, null, v3.tick));
        }

        return ret;
    }

    /**
     * Returns the earlier value at or before its tick and the later value at or after its tick;
     * between them x runs from 0 to 1 and the curve passes through p1 and p2. Example p0 = p1 = 0,
     * p2 = p3 = 10 at x = 0.5: 0.5 * (5 + 7.5 - 2.5) = 5.
     */
    private static double interpolateCatmullRom(int t, PropertyInfo v1, PropertyInfo v2, PropertyInfo v3, PropertyInfo v4) {

        if (v2 == null || v3 == null) {
            return (v2 != null) ? ((Number) v2.value).doubleValue() : 0D;
        } else if (v2.tick == v3.tick) {
            return ((Number) v2.value).doubleValue();
        } else if (t <= v2.tick) {
            return ((Number) v2.value).doubleValue();
        } else if (t >= v3.tick) {
            return ((Number) v3.value).doubleValue();
        }

        double p0 = (v1 != null) ? ((Number) v1.value).doubleValue() : ((Number) v2.value).doubleValue();
        double p1 = ((Number) v2.value).doubleValue();
        double p2 = ((Number) v3.value).doubleValue();
        double p3 = (v4 != null) ? ((Number) v4.value).doubleValue() : p2;

        double x = (t - v2.tick) / (double) (v3.tick - v2.tick);

        return 0.5 * (2 * p1 + (-p0 + p2) * x + (2 * p0 - 5 * p1 + 4 * p2 - p3) * x * x + (-p0 + 3 * p1 - 3 * p2 + p3) * x * x * x);
    }

    /**
     * Snapshot of one keyframe's value, curve name and tick used during interpolation; the curve
     * name is null for the per-component points built in interpolateCatmullRomArray.
     */
    public static class PropertyInfo {
        Object value;

        String interpolation;

        int tick;

        PropertyInfo(Object value, String interpolation, int tick) {
            this.value = value;
            this.interpolation = interpolation;
            this.tick = tick;
        }
    }
}
