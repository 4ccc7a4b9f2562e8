/*
 * Drives a set of particle emitters once per server tick and turns each emitter's sampled
 * properties into spawned particles. start schedules a repeating task that calls update. Each
 * update advances the shared currentTick, runs the optional updater, and walks every
 * ParticleInstance. For each one, a point window is advanced from amount and speed, and the work
 * goes to a shape routine chosen by the emitter's shape name. Shapes build positions in the
 * emitter's local frame, and addParticle sorts them by particle type. Spawning then turns each
 * position by the engine's pitch, yaw and roll and places it around location in that location's
 * world.
 */
package com.meltador.crashcore.particles;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.script.miscellaneous.ParticleUtils;
import com.meltador.crashcore.utilities.MathUtil;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

public class ParticleEngine {
    /**
     * Count of update calls, starting at 0. start compares it against the duration to stop, and
     * currentTick % ticks is the time at which every emitter property is sampled. Because it is
     * public, the updater can read or change it.
     */
    public int currentTick;

    /**
     * Stored as the list passed to the constructor, with no copy, so changes the caller makes to
     * that list are seen on the next update.
     */
    private List<ParticleInstance> activeEmitters;
    /**
     * Length of the property sampling loop: every sample uses currentTick % ticks. It must not be
     * 0, since int remainder by zero throws ArithmeticException on the first update.
     */
    private int ticks;
    /**
     * Base point and world for all spawning: every computed position is relative to this and is
     * added to its coordinates at spawn time.
     */
    public Location location;
    /**
     * yaw, pitch and roll are read on every spawn, so changes made by the updater take effect on
     * the same tick.
     */
    public double yaw;
    public double pitch;
    public double roll;

    /**
     * May be null; when present it runs once per update, before any emission.
     */
    private Consumer<ParticleEngine> updater;

    /**
     * Stores all arguments as given, with no validation and no scheduling; nothing is emitted
     * until start or update is called.
     */
    public ParticleEngine(Location loc, double yaw, double pitch, double roll, int ticks, List<ParticleInstance> emitters, Consumer<ParticleEngine> updater) {
        this.location = loc;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.activeEmitters = emitters;
        this.ticks = ticks;
        this.updater = updater;
    }

    /**
     * Starts the particle emitter for set duration.
     *
     * @param duration Time in ticks.
     */
    public void start(int duration) {
        // The task stops once currentTick reaches duration + 1, so from a fresh engine update runs
        // duration + 1 times: duration 20 gives 21 updates, ending at currentTick 21. start does
        // not reset currentTick, so a second start after the first finishes cancels at once.
        int d = duration + 1;
        // Zero delay and a one-tick period: the first check runs right away, then once per tick.
        CrashScheduler.runTaskTimer(Main.INSTANCE,task -> {
            // The check comes before update, so no update runs on the tick that cancels.
            if (currentTick >= d) {
                task.cancel();
            } else update();
        }, 0, 1L); //Re run every 1 ticks
    }

    /**
     * Updates the particle emitters to their next tick.
     */
    public void update() {
        // Incremented before anything else, so the first update samples properties at tick 1, not
        // 0.
        currentTick++;

        // Running the updater before emission lets it move location or change orientation for this
        // tick's particles.
        if (updater != null) updater.accept(this);

        // Each instance keeps its own T0/T1 progress, so emitters advance independently within one
        // tick.
        for (ParticleInstance instance : activeEmitters) {
            performEmission(instance);
        }
    }

    private void performEmission(ParticleInstance instance) {
        // Sampled at the integer tick, then truncated with intValue, so a fractional amount such
        // as 7.9 counts as 7.
        int amount = ((Number) instance.getEmitter().getProperty("amount", currentTick % ticks)).intValue();
        int speed = ((Number) instance.getEmitter().getProperty("speed", currentTick % ticks)).intValue();

        // The previous end of the window becomes the new start, so consecutive windows touch and
        // each point index falls in only one tick.
        instance.setT0(instance.getT1());
        // The window grows by speed / amount * 0.05 in normalised time, so in index units (times
        // amount) it grows by speed * 0.05 per tick and amount cancels out. For example, speed 20
        // adds one index per tick and speed 40 adds two.
        instance.setT1(instance.getT1() + (float) speed / (float) amount * 0.05d); // 0.05d is the tick progression

        // Subtracting 1e-6 makes an exact integer product k count as just below k, so floor gives
        // k - 1 and ceil gives k. The max clamps the very first window, where T0 is 0 and floor
        // would give -1.
        int point0 = Math.max((int) Math.floor(instance.getT0() * amount - 0.000001d), 0);
        int point1 = (int) Math.ceil(instance.getT1() * amount - 0.000001d);

        // Indices strictly between point0 and point1 are this tick's new points, and none exist
        // when point1 - point0 <= 1. With amount 20, speed 20 and T1 starting at 0 (exact
        // arithmetic), the first tick gives 0..1 and returns. The second gives 0..2 and emits
        // index 1, and the third gives 1..3 and emits index 2.
        if (point0 >= point1 - 1) return;

        // Shape names not listed here fall through the switch and emit nothing for that instance.
        switch (instance.getEmitter().emitter) {
            case ("point") -> {
                performPointEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("line") -> {
                performLineEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("ring") -> {
                performRingEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("circle") -> {
                performCircleEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("sphere") -> {
                performSphereEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("semi_sphere") -> {
                performSemiSphereEmission(instance.getEmitter(), point0, point1, amount);
            }
            case ("surface") -> {
                performSurfaceEmission(instance.getEmitter(), point0, point1, amount);
            }
        }
    }

    /**
     * Offset is turned by the same radian rotation as the shape and then added to position, so
     * offset moves along the emitter's local axes while position stays in the engine frame.
     */
    private MathUtil.Vector3D getOrigin(ParticleEmitter emitter, MathUtil.Vector3D rotation) {
        MathUtil.Vector3D position = (MathUtil.Vector3D) emitter.getProperty("position", currentTick % ticks);
        MathUtil.Vector3D offset = (MathUtil.Vector3D) emitter.getProperty("offset", currentTick % ticks);

        return MathUtil.Vector3D.add(position, MathUtil.Vector3D.rotate(offset, rotation));
    }

    /**
     * Spawns a point particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performPointEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        // Sampled once at the integer tick, so the particle type cannot change between points
        // spawned in the same tick.
        String type = (String) emitter.getProperty("type", currentTick % ticks);

        // Number of new point indices in this window; direct callers passing a window with no
        // interior index get nothing.
        int segmentLength = point1 - point0 - 1;
        if (segmentLength <= 0) return;

        double tick = currentTick % ticks;
        // Per-point properties are sampled at fractional times spread over one tick. Two points at
        // tick 5 sample at 5.0 and 5.5.
        double deltaTick = 1.0d / segmentLength;

        for (int i = point0 + 1; i < point1; i++) {
            // Rotation is sampled per point in degrees and converted, so an animated rotation
            // advances smoothly within one tick.
            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);

            // Points have no radial angle, so a zero vector is passed for radialRot.
            addParticle(origin, new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);

            tick += deltaTick;
        }
    }

    /**
     * Spawns a line particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performLineEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        // A line needs at least two particles, because later code divides by amount - 1, so one
        // particle or fewer is drawn as a point.
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        // performEmission only calls here with at least one new index, so the divisor is at least
        // 1.
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        // Only "random" and "progress" are special here; any other value, including null, uses the
        // burst mode below.
        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                // The line is centred on the origin and runs along local Z, spanning from -1.5 *
                // scale.z to +1.5 * scale.z.
                double length = scale.z * 3.0d;

                MathUtil.Vector3D direction = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);

                double t = Math.random();
                // Math.random gives [0, 1), so the offset falls anywhere in [-length/2, length/2).
                double offsetPoint = (t - 0.5d) * length;

                addParticle(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(direction, offsetPoint)), new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        // Progress mode places one particle per index, walking along the line and restarting every
        // amount indices.
        if ("progress".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                double length = scale.z * 3.0d;

                MathUtil.Vector3D direction = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);

                // With amount 5, i = 1 gives t = 0 (one end), i = 3 gives 0.5 (centre), i = 5
                // gives 1 (other end), and i = 6 wraps back to 0.
                double t = (double) ((i - 1) % amount) / (double) (amount - 1);
                double offsetPoint = (t - 0.5d) * length;

                addParticle(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(direction, offsetPoint)), new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        // Burst mode fires only on indices that are multiples of amount and draws the whole shape
        // at once. At amount 20 and one index per tick, the full line appears every 20 ticks.
        for (int activation = point0 + 1; activation < point1; activation++) {
            // Skipped indices still advance tick, so the sample time of a firing index matches its
            // position in the window.
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            double length = scale.z * 3.0d;

            MathUtil.Vector3D direction = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);

            // All amount particles of one burst share the rotation, origin and sample time taken
            // for that firing index.
            for (int i = 1; i <= amount; i++) {
                double t = (double) ((i - 1) % amount) / (double) (amount - 1);
                double offsetPoint = (t - 0.5d) * length;

                addParticle(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(direction, offsetPoint)), new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);
            }

            tick += deltaTick;
        }
    }

    /**
     * Spawns a ring particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performRingEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                // Local Z and X axes of the emitter, used as the plane of the ring.
                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                double t = Math.random() * Math.PI * 2.0d;
                // Sine on Z and cosine on X trace an ellipse with radii scale.z and scale.x; equal
                // scales give a circle.
                double z = Math.sin(t) * scale.z;
                double x = Math.cos(t) * scale.x;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                // The negated angle goes into radialRot.y, which the radial direction system uses
                // to turn each particle's direction around the ring.
                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        if ("progress".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                // The angle runs from 0 to exactly 2π over each cycle, so the first and last
                // particles of a cycle share a spot. With amount 4 the angles are 0, 2π/3, 4π/3
                // and 2π, giving three distinct positions.
                double t = (double) ((i - 1) % amount) / (double) (amount - 1) * Math.PI * 2.0d;
                double z = Math.sin(t) * scale.z;
                double x = Math.cos(t) * scale.x;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        for (int activation = point0 + 1; activation < point1; activation++) {
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
            MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

            // Burst mode draws the full ring of amount particles on each firing index, with the
            // same angle spacing as progress mode.
            for (int i = 1; i <= amount; i++) {
                double t = (double) ((i - 1) % amount) / (double) (amount - 1) * Math.PI * 2.0d;
                double z = Math.sin(t) * scale.z;
                double x = Math.cos(t) * scale.x;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, 0.0d), type, rotation, emitter, tick);
            }

            tick += deltaTick;
        }
    }

    /**
     * Spawns a circle particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performCircleEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                double t = Math.random() * Math.PI * 2.0d;
                // r is drawn in [0, 1) and scales both radii, so random particles fill the disc
                // instead of sitting on its edge.
                double r = Math.random();
                double z = Math.sin(t) * scale.z * r;
                double x = Math.cos(t) * scale.x * r;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        // Cast straight to Double, so the property must be stored as a Double. Progress placement
        // has no branch here and uses this burst mode.
        int detail = ((Double) emitter.getProperty("detail", currentTick % ticks)).intValue();

        for (int activation = point0 + 1; activation < point1; activation++) {
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
            MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

            // Concentric rings shrink from radius factor 1 toward 0 in steps of 1 / detail. A
            // detail of 0 makes the step infinite, so only the outer ring is drawn.
            for (double r = 1.0d; r > 0.0d; r -= 1.0d / detail) {
                // Ring particle count shrinks with its radius. With amount 11 and detail 2, r = 1
                // gives 11 particles, r = 0.5 gives (int)(10 * 0.5) + 1 = 6, and r = 0 ends the
                // loop.
                int newAmount = (int) ((amount - 1) * r) + 1;

                for (int i = 1; i <= newAmount; i++) {
                    // The max keeps the divisor at least 1 when a ring has a single particle,
                    // which then sits at angle 0.
                    double t = ((double) (i - 1) / (double) Math.max(newAmount - 1, 1)) * Math.PI * 2.0d;
                    double z = Math.sin(t) * scale.z * r;
                    double x = Math.cos(t) * scale.x * r;

                    MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                            MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                            MathUtil.Vector3D.multiply(directionX, x)
                    );

                    addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, 0.0d), type, rotation, emitter, tick);
                }
            }

            tick += deltaTick;
        }
    }

    /**
     * Spawns a sphere particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performSphereEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionY = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 1.0d, 0.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                double t = Math.random() * Math.PI * 2.0d;
                // Latitude t2 is drawn in [-π, π); r = cos t2 scales the horizontal ring and sin
                // t2 * scale.y gives the height along local Y.
                double t2 = (Math.random() - 0.5d) * Math.PI * 2.0d;
                double r = Math.cos(t2);
                double z = Math.sin(t) * scale.z * r;
                double x = Math.cos(t) * scale.x * r;
                double y = Math.sin(t2) * scale.y;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionY, y)), MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                // Both the negated azimuth and the latitude go into radialRot, so radial
                // directions follow the sphere surface.
                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, t2), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        // Adding 2 keeps the latitude step finite for a detail of 0, unlike the circle.
        int detail = ((Double) emitter.getProperty("detail", currentTick % ticks)).intValue() + 2;

        for (int activation = point0 + 1; activation < point1; activation++) {
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
            MathUtil.Vector3D directionY = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 1.0d, 0.0d), rotation);
            MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

            // t2 is measured in turns, and multiplying by 2π gives the latitude angle, whose cos
            // sets the ring radius and whose sin sets the height. t2 steps down from 0.25 by 0.5 /
            // detail, and the -0.2500001 bound keeps the -0.25 end despite rounding. A detail
            // property of 0 gives t2 = 0.25, 0, -0.25.
            for (double t2 = 0.25d; t2 > -0.2500001d; t2 -= 0.5d / detail) {
                double r = Math.cos(t2 * Math.PI * 2.0d);
                double y = Math.sin(t2 * Math.PI * 2.0d) * scale.y;

                // At the poles (t2 = ±0.25), cos(±π/2) is about 6e-17, so newAmount is 1 and a
                // single particle sits at each pole. At the equator r = 1 and all amount particles
                // are used.
                int newAmount = (int) ((amount - 1) * r) + 1;

                for (int i = 1; i <= newAmount; i++) {
                    double t = ((double) (i - 1) / (double) Math.max(newAmount - 1, 1)) * Math.PI * 2.0d;
                    double z = Math.sin(t) * scale.z * r;
                    double x = Math.cos(t) * scale.x * r;

                    MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                            MathUtil.Vector3D.add(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionY, y)), MathUtil.Vector3D.multiply(directionZ, z)),
                            MathUtil.Vector3D.multiply(directionX, x)
                    );

                    // The latitude is passed in radians, matching the random branch, so both
                    // placements feed the radial system the same way.
                    addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, t2 * Math.PI * 2.0d), type, rotation, emitter, tick);
                }
            }

            tick += deltaTick;
        }
    }

    /**
     * Spawns a dome particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performSemiSphereEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionY = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 1.0d, 0.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                double t = Math.random() * Math.PI * 2.0d;
                // Latitude here is drawn in [0, π), half the range the sphere uses, with the same
                // radius and height formulas after it.
                double t2 = Math.random() * 0.5d * Math.PI * 2.0d;
                double r = Math.cos(t2);
                double z = Math.sin(t) * scale.z * r;
                double x = Math.cos(t) * scale.x * r;
                double y = Math.sin(t2) * scale.y;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionY, y)), MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, t2), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        int detail = ((Double) emitter.getProperty("detail", currentTick % ticks)).intValue() + 2;

        for (int activation = point0 + 1; activation < point1; activation++) {
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
            MathUtil.Vector3D directionY = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 1.0d, 0.0d), rotation);
            MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

            // This uses the same stepping over half the range, from 0.25 down to 0 in steps of
            // 0.25 / detail. The -0.000001 bound keeps t2 = 0. A detail property of 0 gives t2 =
            // 0.25, 0.125, 0.
            for (double t2 = 0.25d; t2 > -0.000001d; t2 -= 0.25d / detail) {
                double r = Math.cos(t2 * Math.PI * 2.0d);
                double y = Math.sin(t2 * Math.PI * 2.0d) * scale.y;

                // The same shrinking count as the sphere, so the top ring at t2 = 0.25 holds one
                // particle and the base ring at t2 = 0 holds amount.
                int newAmount = (int) ((amount - 1) * r) + 1;

                for (int i = 1; i <= newAmount; i++) {
                    double t = ((double) (i - 1) / (double) Math.max(newAmount - 1, 1)) * Math.PI * 2.0d;
                    double z = Math.sin(t) * scale.z * r;
                    double x = Math.cos(t) * scale.x * r;

                    MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                            MathUtil.Vector3D.add(MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionY, y)), MathUtil.Vector3D.multiply(directionZ, z)),
                            MathUtil.Vector3D.multiply(directionX, x)
                    );

                    addParticle(particlePos, new MathUtil.Vector3D(0.0d, -t, t2 * Math.PI * 2.0d), type, rotation, emitter, tick);
                }
            }

            tick += deltaTick;
        }
    }

    /**
     * Spawns a surface particle emission.
     *
     * @param emitter Emitter.
     * @param point0 Start point index (exclusive).
     * @param point1 End point index (exclusive).
     * @param amount Particle count.
     */
    public void performSurfaceEmission(ParticleEmitter emitter, int point0, int point1, int amount) {
        if (amount <= 1) {
            performPointEmission(emitter, point0, point1, amount);
            return;
        }

        String type = (String) emitter.getProperty("type", currentTick % ticks);

        double tick = currentTick % ticks;
        double deltaTick = 1.0d / (point1 - point0 - 1);

        String placement = (String) emitter.getProperty("placement", currentTick % ticks);

        if ("random".equals(placement)) {
            for (int i = point0 + 1; i < point1; i++) {
                MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
                rotation = toRadians(rotation);

                MathUtil.Vector3D origin = getOrigin(emitter, rotation);
                MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

                MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
                MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

                // Uniform over a rectangle in the local XZ plane, spanning ±scale.z along Z and
                // ±scale.x along X.
                double z = (Math.random() - 0.5d) * scale.z * 2.0d;
                double x = (Math.random() - 0.5d) * scale.x * 2.0d;

                MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                        MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                        MathUtil.Vector3D.multiply(directionX, x)
                );

                addParticle(particlePos, new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);

                tick += deltaTick;
            }
            return;
        }

        for (int activation = point0 + 1; activation < point1; activation++) {
            if (activation % amount != 0) {
                tick += deltaTick;
                continue;
            }

            MathUtil.Vector3D rotation = (MathUtil.Vector3D) emitter.getProperty("rotation", tick);
            rotation = toRadians(rotation);

            MathUtil.Vector3D origin = getOrigin(emitter, rotation);
            MathUtil.Vector3D scale = (MathUtil.Vector3D) emitter.getProperty("scale", tick);

            MathUtil.Vector3D directionZ = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(0.0d, 0.0d, 1.0d), rotation);
            MathUtil.Vector3D directionX = MathUtil.Vector3D.rotate(new MathUtil.Vector3D(1.0d, 0.0d, 0.0d), rotation);

            // Grid resolution is the truncated square root of amount. The point fallback above
            // keeps amount at least 2, so this is at least 1 and the step 2 / newAmount is finite.
            int newAmount = (int) Math.sqrt(amount);

            // Both axes run from -1 to 1, and the 1.00001 bound keeps the +1 edge despite
            // rounding, so a burst has (newAmount + 1)² particles. Amount 16 gives step 0.5 and 5
            // × 5 = 25; amount 2 or 3 gives step 2 and only the four corners.
            for (double i = -1.0d; i < 1.00001d; i += 2.0d / newAmount) {
                for (double j = -1.0d; j < 1.00001d; j += 2.0d / newAmount) {
                    double z = i * scale.z;
                    double x = j * scale.x;

                    MathUtil.Vector3D particlePos = MathUtil.Vector3D.add(
                            MathUtil.Vector3D.add(origin, MathUtil.Vector3D.multiply(directionZ, z)),
                            MathUtil.Vector3D.multiply(directionX, x)
                    );

                    addParticle(particlePos, new MathUtil.Vector3D(0.0d, 0.0d, 0.0d), type, rotation, emitter, tick);
                }
            }

            tick += deltaTick;
        }
    }

    /**
     * Converts a 3D Vector from degrees to radians.
     *
     * @param rotation Vector.
     * @return the vector in radians.
     */
    private MathUtil.Vector3D toRadians(MathUtil.Vector3D rotation) {
        // Returns a new vector, so the sampled rotation property itself is left unchanged.
        return new MathUtil.Vector3D(
                Math.toRadians(rotation.x),
                Math.toRadians(rotation.y),
                Math.toRadians(rotation.z)
        );
    }

    //Particles

    private void addParticle(MathUtil.Vector3D position, MathUtil.Vector3D radialRot, String type, MathUtil.Vector3D rotation, ParticleEmitter emitter, double tick) {
        // Types missing from the category table map to an empty string and match none of the
        // branches, so they spawn nothing.
        String category = getParticleCategory(type);

        if (category.equals("directional")) {
            addDirectionalParticle(position, radialRot, type, rotation, emitter);
        }
        else if (category.equals("scalable")) {
            addScalableParticle(position, radialRot, type, rotation, emitter);
        }
        else if (category.equals("custom")) {
            addCustomParticle(position, radialRot, type, rotation, emitter);
        }
    }
    private void addDirectionalParticle(MathUtil.Vector3D position, MathUtil.Vector3D radialRot, String type, MathUtil.Vector3D rotation, ParticleEmitter emitter) {
        // Velocity, direction and direction system are sampled at the integer tick, not at the
        // fractional tick of the point.
        Double velocity = (Double) emitter.getProperty("velocity", currentTick % ticks);
        MathUtil.Vector3D direction = (MathUtil.Vector3D) emitter.getProperty("direction", currentTick % ticks);
        String direction_system = (String) emitter.getProperty("direction_system", currentTick % ticks);

        // The direction is used as given, ignoring the emitter rotation but still turned by the
        // engine orientation at spawn.
        if (direction_system.equals("global")) {
            spawnDirectionalParticle(position, type, direction, velocity);
        }
        else if (direction_system.equals("local")) {
            // The direction turns with the emitter, so it keeps its angle to the shape when the
            // rotation property changes.
            spawnDirectionalParticle(position, type, MathUtil.Vector3D.rotate(direction, rotation), velocity);
        }
        else if (direction_system.equals("radial")) {
            // The direction is turned about Z by the latitude, then about Y by the negated
            // azimuth, then by the emitter rotation. Ring and circle give a zero latitude, and
            // point, line and surface pass a zero radialRot.
            spawnDirectionalParticle(position, type, MathUtil.Vector3D.rotate(
                    MathUtil.Vector3D.rotate(
                            MathUtil.Vector3D.rotate(
                                    direction,
                                    new MathUtil.Vector3D(0,0,radialRot.z)
                            ),
                            new MathUtil.Vector3D(0,radialRot.y,0)
                    ),
                    rotation
            ), velocity);
        }
        else if (direction_system.equals("random")) {
            // The random spread turns the direction by up to 0.5 on each axis, in the same units
            // as toRadians output, which is radians.
            spawnDirectionalParticle(position, type, MathUtil.Vector3D.rotate(direction, new MathUtil.Vector3D(Math.random() - 0.5d, Math.random() - 0.5d, Math.random() - 0.5d)), velocity);
        }
    }

    private void spawnDirectionalParticle(MathUtil.Vector3D position, String type, MathUtil.Vector3D direction, double velocity) {
        // Read on every spawn, so the updater can move the engine to another world between ticks.
        World world = location.getWorld();
        Particle particle = getParticle(type);
        // pitch, yaw and roll reach rotate without conversion, unlike the emitter rotation that
        // passes through toRadians, so they are taken as radians. Positions are relative to location
        // and are turned by the engine's orientation before being added to it.
        MathUtil.Vector3D newPos = MathUtil.Vector3D.rotate(position, new MathUtil.Vector3D(pitch, yaw, roll));
        MathUtil.Vector3D newDir = MathUtil.Vector3D.rotate(direction, new MathUtil.Vector3D(pitch, yaw, roll));

        // With a count of 0, Bukkit uses the three offset values as the particle's motion
        // direction and the extra value as its speed.
        world.spawnParticle(particle, location.getX() + newPos.x, location.getY() + newPos.y, location.getZ() + newPos.z, 0, newDir.x, newDir.y, newDir.z, velocity);
    }

    private void addScalableParticle(MathUtil.Vector3D position, MathUtil.Vector3D radialRot, String type, MathUtil.Vector3D rotation, ParticleEmitter emitter) {
        // Size is sampled at the integer tick; radialRot and the emitter rotation are not used for
        // this category.
        Double size = (Double) emitter.getProperty("size", currentTick % ticks);

        spawnScalableParticle(position, type, size);
    }

    private void spawnScalableParticle(MathUtil.Vector3D position, String type, double size) {
        World world = location.getWorld();
        Particle particle = getParticle(type);
        MathUtil.Vector3D newPos = MathUtil.Vector3D.rotate(position, new MathUtil.Vector3D(pitch, yaw, roll));

        // Count 0 with zero offsets spawns a single particle, with size passed as the extra value.
        world.spawnParticle(particle, location.getX() + newPos.x, location.getY() + newPos.y, location.getZ() + newPos.z, 0, 0, 0, 0, size);
    }

    private void addCustomParticle(MathUtil.Vector3D position, MathUtil.Vector3D radialRot, String type, MathUtil.Vector3D rotation, ParticleEmitter emitter) {
        World world = location.getWorld();
        // Custom particles use the same engine orientation as the other categories before being
        // placed around location.
        MathUtil.Vector3D newPos = MathUtil.Vector3D.rotate(position, new MathUtil.Vector3D(pitch, yaw, roll));

        switch (type) {
            case "entity_effect" -> {
                MathUtil.Vector3D color = (MathUtil.Vector3D) emitter.getProperty("color", currentTick % ticks);
                // The three colour components are passed as the offset values with a count of 0,
                // together with a fixed extra value.
                world.spawnParticle(ParticleUtils.getParticle("ENTITY_EFFECT"), location.getX() + newPos.x, location.getY() + newPos.y, location.getZ() + newPos.z, 0, color.x, color.y, color.z, 0.00390625d);
            }
            case "dust" -> {
                MathUtil.Vector3D color = (MathUtil.Vector3D) emitter.getProperty("color", currentTick % ticks);
                Double size = (Double) emitter.getProperty("size", currentTick % ticks);
                // Components are truncated to int; Color.fromRGB throws IllegalArgumentException
                // when any of them is outside 0 to 255.
                Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB((int) color.x, (int) color.y, (int) color.z), size.floatValue());

                world.spawnParticle(ParticleUtils.getParticle("DUST"), location.getX() + newPos.x, location.getY() + newPos.y, location.getZ() + newPos.z, 0, options);
            }
            case "heart" -> {
                // No emitter properties are read for hearts; only the position matters.
                world.spawnParticle(Particle.HEART, location.getX() + newPos.x, location.getY() + newPos.y, location.getZ() + newPos.z, 0);
            }
        }
    }

    private String getParticleCategory(String type) {
        return switch (type) {
            // This table decides which spawn path, and so which emitter properties, each type
            // uses. A type added elsewhere must be listed here or it is silently skipped.
            case "crit", "firework", "dragon_breath", "enchant", "cloud", "flame", "portal", "electric_spark", "end_rod", "smoke", "damage_indicator", "soul_fire_flame" -> "directional";
            case "explosion", "sweep_attack" -> "scalable";
            case "entity_effect", "heart", "dust" -> "custom";
            // Unlisted types get an empty category, which addParticle treats as spawn nothing.
            default -> "";
        };
    }

    private Particle getParticle(String type) {
        // Directional and scalable types are resolved by their lowercase names through
        // ParticleUtils.
        return ParticleUtils.getParticle(type);
    }
}
