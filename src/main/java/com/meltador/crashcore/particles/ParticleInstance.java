package com.meltador.crashcore.particles;

/**
 * One running emitter of a ParticleEngine, with the progress window (t0, t1) it fired last tick.
 */
public class ParticleInstance {
    private ParticleEmitter emitter;
    private double t0;
    private double t1;

    public ParticleEmitter getEmitter() {
        return emitter;
    }

    public void setEmitter(ParticleEmitter emitter) {
        this.emitter = emitter;
    }

    public double getT0() {
        return t0;
    }

    public void setT0(double t0) {
        this.t0 = t0;
    }

    public double getT1() {
        return t1;
    }

    public void setT1(double t1) {
        this.t1 = t1;
    }
}
