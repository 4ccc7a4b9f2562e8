/*
 * Checks the maths, attribute, item and server property rules that script nodes rest on, by
 * calling the nodes straight from FunctionsManager.functions on the main thread. node wraps the
 * given pins in Pins, applies the named function and returns its output values. vect reads the
 * first output as a script Vector's floats. Only the server is started, since these tests do not
 * use the panel.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;
import com.meltador.crashcore.script.Vector;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.storage.SerializationManager;
import com.meltador.crashcore.utilities.ItemStackBuilder;
import com.meltador.crashcore.utilities.MathUtil.Vector3D;
import com.meltador.crashcore.versions.Utils1_19;
import com.meltador.crashcore.versions.Utils1_21_3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the script nodes that use them. */
class RulesTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    private static Object[] node(String name, Object... pins) {
        // Harness.sync runs the call on the main thread and hands back its result.
        return Harness.sync(() -> FunctionsManager.functions.get(name).apply(new Pins(pins)).values);
    }

    private static float[] vect(String name, Object... pins) {
        return ((Vector) node(name, pins)[0]).values;
    }

    @Test
    void vectorMaths() {
        // yaw 0 faces +z, yaw 90 faces -x, pitch -90 faces up
        assertArrayEquals(new float[] {0, 0, 1}, vect("yawpitchvector", 0d, 0d), 1e-6f);
        assertArrayEquals(new float[] {-1, 0, 0}, vect("yawpitchvector", 90d, 0d), 1e-6f);
        assertArrayEquals(new float[] {0, 1, 0}, vect("yawpitchvector", 0d, -90d), 1e-6f);
        // Turning yaw and pitch into a vector and back gives the same 30 and 20 degrees.
        Object[] yawPitch = node("vectoryawpitch", node("yawpitchvector", 30d, 20d)[0]);
        assertEquals(30, (Double) yawPitch[0], 1e-4);
        assertEquals(20, (Double) yawPitch[1], 1e-4);
        // the particles' rotation (pitch, -yaw, 0) of +z gives the same look direction
        Vector look = new Vector(Math.toRadians(30), Math.toRadians(20));
        Vector3D turned = Vector3D.rotate(new Vector3D(0, 0, 1), new Vector3D(Math.toRadians(20), -Math.toRadians(30), 0));
        assertArrayEquals(look.values, new float[] {(float) turned.x, (float) turned.y, (float) turned.z}, 1e-6f);
        // A quarter turn about z takes +x to +y.
        Vector3D rolled = Vector3D.rotate(new Vector3D(1, 0, 0), new Vector3D(0, 0, Math.PI / 2));
        assertArrayEquals(new double[] {0, 1, 0}, new double[] {rolled.x, rolled.y, rolled.z}, 1e-9);
        // rotatevect: right-handed about an axis of any length, the input left unchanged
        Vector x = new Vector(1, 0, 0);
        // The axis has length 2; a 90 degree turn about +z taking +x to +y shows the rotation is
        // right-handed.
        assertArrayEquals(new float[] {0, 1, 0}, vect("rotatevect", x, new Vector(0, 0, 2), 90d), 1e-6f);
        assertArrayEquals(new float[] {1, 0, 0}, x.values);
        Vector v = new Vector(3, 4, 0);
        // 3,4,0 has length 5, so its unit vector is 0.6,0.8,0, and the original is left as it was.
        assertArrayEquals(new float[] {0.6f, 0.8f, 0}, v.normalize().values, 1e-6f);
        assertArrayEquals(new float[] {3, 4, 0}, v.values);
        // degrees; parallel vectors give 0, not NaN from a cosine rounded past 1
        assertEquals(90, (Double) node("anglebetweenvectors", x, new Vector(0, 3, 0))[0], 1e-9);
        // The second vector is exactly three times the first.
        assertEquals(0, (Double) node("anglebetweenvectors", new Vector(3.9, 0.8, 0.3), new Vector(11.7, 2.4, 0.9))[0]);
    }

    @Test
    void attributeNamesPerVersion() {
        // 1.21.4: Main picked Utils1_21_3, which drops the GENERIC_ prefix the scripts write
        Harness.server.console("join Steve");
        Player steve = Harness.sync(() -> Bukkit.getPlayerExact("Steve"));
        // The health is set through the name with generic_ and read back through the bare name.
        node("setentityattribute", steve, "generic_max_health", 40d);
        assertEquals(40d, node("getentityattribute", steve, "max_health")[0]);
        assertEquals(40d, node("entitymaxhealth", steve)[0]);
        // An unknown attribute reads as 0.
        assertEquals(0d, node("getentityattribute", steve, "generic_bogus")[0]);
        assertSame(Attribute.MAX_HEALTH, new Utils1_21_3().getAttribute("GENERIC_MAX_HEALTH"));
        // before 1.21.3 the name is taken as written (GENERIC_MAX_HEALTH then); unknown gives null
        assertSame(Attribute.MAX_HEALTH, new Utils1_19().getAttribute("max_health"));
        assertNull(new Utils1_19().getAttribute("generic_max_health"));
        assertNull(new Utils1_21_3().getAttribute("bogus"));
    }

    @Test
    void itemsRoundTripThroughText() throws Exception {
        ItemStack armour = new ItemStackBuilder(Material.LEATHER_CHESTPLATE).setDisplayName("Cape").setLore("a", "b").build();
        // Red 10, green 300 and blue -5 are clamped to 10, 255 and 0.
        node("setarmorcolor", armour, 10d, 300d, -5d);
        ItemStack skull = (ItemStack) node("getskullfromurl", "http://textures.minecraft.net/texture/abc")[0];
        for (ItemStack item : new ItemStack[] {armour, skull}) {
            // Turning each item into text and back must give an equal item.
            assertEquals(item, node("texttoitem", node("itemtotext", item)[0])[0]);
        }
        // the meta came back with it: colour (clamped to 0..255), name, lore, skull texture
        String back = SerializationManager.serialize((ItemStack) node("texttoitem", node("itemtotext", armour)[0])[0]).toString();
        for (String part : new String[] {"red=10", "green=255", "blue=0", "DisplayName=Cape", "Lore=[a, b]"}) {
            assertTrue(back.contains(part), part);
        }
        back = SerializationManager.serialize((ItemStack) node("texttoitem", node("itemtotext", skull)[0])[0]).toString();
        assertTrue(back.contains("Skin={c=java.net.URL, v=http://textures.minecraft.net/texture/abc"), back);
        // text holding a class outside java.lang/java.util is refused: AIR
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<>(Map.of("file", new File("x"))));
        }
        // Because that class is refused, the node gives AIR.
        assertEquals(Material.AIR, ((ItemStack) node("texttoitem", Base64.getEncoder().encodeToString(bytes.toByteArray()))[0]).getType());
    }

    /** What the nodes save; StartTest's second start shows Main loading the file back. */
    @Test
    void serverPropertyNodesSaveTheirMap() throws Exception {
        // 12.5 is stored as a number and "hi" as a string.
        node("setserverproperty", "coins", 12.5);
        node("setserverpropertystr", "motd", "hi");
        node("setserverproperty", "gone", 3d);
        // Setting a key to 0 removes it.
        node("setserverproperty", "gone", 0d); // 0 removes
        File data = new File(Main.INSTANCE.getDataFolder(), "ServerProperties.dat");
        // The saved file holds just the two entries that remain.
        assertEquals(Map.of("coins", 12.5, "motd", "hi"), SLAPI.load(data));
        assertEquals(12.5, node("serverproperty", "coins")[0]);
        assertEquals("hi", node("serverpropertystr", "motd")[0]);
        // serverproperty reads numbers only, so a string key gives 0, as does a removed key.
        assertEquals(0d, node("serverproperty", "motd")[0]);
        assertEquals(0d, node("serverproperty", "gone")[0]);
    }
}
