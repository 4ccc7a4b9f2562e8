/*
 * Holds the newest record layout, the one Package keeps, which adds custom particle UUIDs and has
 * no upgrade method.
 */
package com.meltador.crashcore.pkg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageData5 extends PackageData4 implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<UUID> customParticles = new ArrayList<>();
}
