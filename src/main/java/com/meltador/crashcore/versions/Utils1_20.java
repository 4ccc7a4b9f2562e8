package com.meltador.crashcore.versions;

/**
 * 1.20 to 1.21.2: item displays need no extra turn.
 */
public class Utils1_20 extends Utils1_19 {

    @Override
    public double getDisplayAngleOffset() {
        return 0;
    }
}
