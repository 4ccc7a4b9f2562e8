/*
 * Drives the package flow end to end through Harness messages. A package is created through the
 * panel, filled with objects, published, refused on install while its ID is still present,
 * deleted, then installed again from the payload that publishing returned. The helpers wrap the
 * two message types the tests use, serverpackageinfo for editing and marketplaceinfo for
 * installing, and read element types and node inputs back from replies and scripts. The second
 * test builds a package JSON by hand to check how installing rewrites ids inside group scripts,
 * and how the free plan's limits refuse a package.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorNode;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.data.Model;
import com.meltador.crashcore.pkg.PackageManager;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashitem.data.Item;
import com.meltador.crashitem.data.Items;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: packages through the panel, published and installed from the marketplace. */
class PackageTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    /**
     * Sends one serverpackageinfo edit for package id and returns the next serverpackageinfo
     * reply; fields is a JSON fragment written with single quotes, and every single quote is
     * turned into a double quote, so no value passed here can contain an apostrophe.
     */
    static JsonObject edit(String id, String fields) throws Exception {
        Harness.send("info", "serverpackageinfo", ("{'id':'" + id + "'," + fields + "}").replace('\'', '"'));
        return Harness.next("serverpackageinfo");
    }

    /**
     * Offers pkg as a marketplace install with pass p2; the first test checks that the resource
     * reply carries that same pass back.
     */
    static JsonObject install(JsonObject pkg) throws Exception {
        Harness.send("info", "marketplaceinfo", "{\"pass\":\"p2\",\"info\":" + pkg + "}");
        return Harness.next("marketplaceinfo");
    }

    /**
     * Joins each element's type with a trailing ';', so two elements give e.g. "Item;Listeners;"
     * and the element order in the reply becomes part of what is compared.
     */
    static String types(JsonObject info) {
        StringBuilder s = new StringBuilder();
        info.getAsJsonArray("elements").forEach(e -> s.append(e.getAsJsonObject().get("type").getAsString()).append(';'));
        return s.toString();
    }

    /**
     * Reads the literal value of one input of one node; the cast holds only for an input holding
     * data rather than a link, such as the number inside a newnumber node.
     */
    static String data(EditorFile file, int node, int input) {
        return ((EditorNode.InputData) file.nodes.get(node).inputs[input]).data;
    }

    /** Issue 7's test too: a package holding an add-on item, a model, a particle and a listener. */
    @Test
    void panelBuildsPublishesDeletesAndInstallsAPackage() throws Exception {
        // The model's only part points at model_id 4, which the install later remaps.
        String model = ModelTest.model("Crate", "[{'type':'model','id':'m1','name':'m1','model_id':'4'}]", "[]", "[{'id':'4','type':'json'}]").get("key").getAsString();
        String particle = ParticleTest.make("Sparks", ParticleTest.FLAMES);
        // The item is made through Harness.sync, taking its id from Items.idCounter; that id is
        // what node 3 of the listener script holds as text, so an install must rewrite that text.
        int itemId = Harness.sync(() -> {
            Item item = Items.getItem(Items.idCounter, UUID.randomUUID());
            item.data.name = "Ruby";
            item.save();
            return item.data.id;
        });
        UUID listener = Harness.script("{'1':['chataction',[2]],'2':['newcrashitem',[],[[3,0]]],'3':['newnumber',[],['" + itemId + "']]}");

        // A serverpackages info with a fresh userid creates an empty package; the reply redirects
        // to its page, and the package id is the link's last path segment.
        Harness.send("info", "serverpackages", "{\"userid\":\"" + UUID.randomUUID() + "\",\"sessionid\":1}");
        JsonObject redirect = Harness.next("serverpackages");
        assertEquals("redirect", redirect.get("type").getAsString());
        String id = redirect.get("link").getAsString().replaceAll(".*/", "");
        assertTrue(redirect.get("link").getAsString().startsWith("/crashpanel/network/net1/serverdata/srv1/serverpackage/"));
        // The new package is listed with its link and the default title Untitled.
        JsonObject list = Harness.request("serverpackages", "{\"sessionid\":2}");
        assertTrue(list.toString().contains("{\"id\":\"" + id + "\",\"link\":\"" + redirect.get("link").getAsString() + "\",\"title\":\"Untitled\""));

        assertEquals("Starter", edit(id, "'type':'setting','title':'Starter','description':'A kit'").get("title").getAsString());
        edit(id, "'type':'add','objecttype':'custommodel','objectid':'" + model + "'");
        edit(id, "'type':'add','objecttype':'customparticles','objectid':'" + particle + "'");
        edit(id, "'type':'add','objecttype':'listeners','objectid':'" + listener + "'");
        // Elements come back in the server's own order rather than the order they were added, so
        // the item added last here is shown second.
        assertEquals("Custom Model;Item;Listeners;Custom Particles;", types(edit(id, "'type':'add','objecttype':'item','objectid':'" + itemId + "'")));
        // "add" toggles: the same object again takes it out
        assertEquals("Custom Model;Listeners;Custom Particles;", types(edit(id, "'type':'add','objecttype':'item','objectid':'" + itemId + "'")));
        // Adding the item a third time puts it back, leaving four elements to publish.
        edit(id, "'type':'add','objecttype':'item','objectid':'" + itemId + "'");
        JsonObject shown = Harness.request("serverpackageinfo", "{\"id\":\"" + id + "\"}");
        assertEquals("A kit", shown.get("description").getAsString());
        assertEquals(4, shown.getAsJsonArray("elements").size());

        // Publishing echoes pass p1 and returns the full package payload that is later sent back
        // to install.
        Harness.send("info", "serverpackageinfo", "{\"id\":\"" + id + "\",\"type\":\"publish\",\"pass\":\"p1\"}");
        JsonObject published = Harness.next("serverpackageinfo");
        assertEquals("publish", published.get("type").getAsString());
        assertEquals("p1", published.get("pass").getAsString());
        JsonObject pkg = published.getAsJsonObject("package");
        assertEquals("Ruby", pkg.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Sparks", pkg.getAsJsonArray("customParticles").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(listener.toString(), pkg.getAsJsonArray("customListeners").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, pkg.getAsJsonArray("customModels").size());

        // The marketplace offers it back: refused while the package is here.
        JsonObject refused = install(pkg);
        assertEquals("warning", refused.get("type").getAsString());
        assertEquals("You already have a package with this ID. Remove that package.", refused.get("data").getAsString());
        Harness.waitLog("You already have a package with this ID. Remove that package (Starter).");

        // The package is stored as serverpackages/<id>.dat in the data folder; delete removes both
        // that file and the list entry, which frees the ID for the second install.
        File file = new File(Main.INSTANCE.getDataFolder(), "serverpackages/" + id + ".dat");
        assertTrue(file.exists());
        edit(id, "'type':'delete'");
        assertFalse(file.exists());
        assertFalse(Harness.request("serverpackages", "{\"sessionid\":3}").toString().contains(id));

        // With the ID free, installing gives a resource reply whose data maps each old id (k) to a
        // new one (v): the item gets a fresh id different from itemId, and the listener's number
        // node is rewritten to it.
        JsonObject resource = install(pkg);
        assertEquals("resource", resource.get("type").getAsString());
        assertEquals("p2", resource.get("pass").getAsString());
        JsonObject item = resource.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(itemId, item.get("k").getAsInt());
        int newItem = item.get("v").getAsInt();
        assertNotEquals(itemId, newItem);
        assertEquals("Ruby", Items.getItem(newItem, null).data.name);
        assertEquals("" + newItem, data(CustomNodes.customevent.get(listener).data.script, 3, 0));
        // The model entry is keyed 2000004 for model_id 4, and the existing model's part holds v
        // minus 2000000; e.g. a v of 2000012 would leave model_id "12".
        JsonObject ids = resource.getAsJsonObject("data").getAsJsonArray("models").get(0).getAsJsonObject();
        assertEquals(2000004, ids.get("k").getAsInt());
        Model part = (Model) ModelEditor.models.get(UUID.fromString(model)).data.outline.get(0);
        assertEquals("" + (ids.get("v").getAsInt() - 2000000), part.model_id);
        // Installing registers the package again under the same id and title and writes its .dat
        // file back.
        assertEquals("Starter", PackageManager.serverPackage.get(UUID.fromString(id)).data.title);
        assertTrue(file.exists());
    }

    /** Issue 9 point 11: a group's nodes are remapped from the group's own nodes; what the package doesn't remap stays. */
    @Test
    void installRemapsGroupScriptsKeepsUnmappedValuesAndKeepsTheFreePlanLimits() throws Exception {
        // The hand-built package has one item with id 7, a sound mapping boom to boom2, and a
        // listener whose script carries group g1; inside the group, node 6 holds "7" while node 9
        // holds "99.0", which matches no package item.
        UUID listener = UUID.randomUUID();
        String group = "{'id':'g1','node':{'title':'G','header':'','labels':[],'inputsType':[],'outputsType':[]},'modules':{"
                + "'5':{'id':5,'type':'newcrashitem','x':0,'y':0,'execOutput':[],'inputs':[[6,0]]},"
                + "'6':{'id':6,'type':'newnumber','x':0,'y':0,'execOutput':[],'inputs':['7']},"
                + "'8':{'id':8,'type':'newcrashitem','x':0,'y':0,'execOutput':[],'inputs':[[9,0]]},"
                + "'9':{'id':9,'type':'newnumber','x':0,'y':0,'execOutput':[],'inputs':['99.0']},"
                + "'10':{'id':10,'type':'playsound','x':0,'y':0,'execOutput':[],'inputs':[[],'boom','1','1']}}}";
        JsonObject pkg = Harness.json(("{'id':'" + UUID.randomUUID() + "','title':'Kit','description':'','createdby':'" + UUID.randomUUID() + "',"
                + "'items':[{'id':7,'name':'Gem','type':'STONE','displayName':'','lore':'','enchantments':'','properties':[],'attributes':[],"
                + "'textureType':0,'script':{'data':{}}}],'guis':[],'blocks':[],'commands':[],'mobs':[],'customNodes':[],"
                + "'sounds':[{'id':'boom','newid':'boom2'}],'customListeners':[{'id':'" + listener + "','name':'Grouped','script':{'data':{"
                + "'1':{'id':1,'type':'chataction','x':0,'y':0,'execOutput':[2],'inputs':[]},"
                + "'2':{'id':2,'type':'playsound','x':0,'y':0,'execOutput':[],'inputs':[[1,0],'minecraft:entity.cow.ambient','1','1']}},"
                + "'groups':[" + group + "]}}]}").replace('\'', '"'));
        JsonObject resource = install(pkg);
        assertEquals("resource", resource.get("type").getAsString());
        int newItem = resource.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject().get("v").getAsInt();
        EditorFile script = CustomNodes.customevent.get(listener).data.script;
        EditorFile inGroup = ((com.meltador.crashcore.editor.EditorFile2) script).groups.get("g1").file;
        // Only values the package maps are rewritten: node 6's "7" becomes the new item id and the
        // group's playsound becomes boom2, while "99.0" and the top-level cow sound, absent from
        // sounds, stay as they were.
        assertEquals("" + newItem, data(inGroup, 6, 0));
        assertEquals("99.0", data(inGroup, 9, 0));
        assertEquals("boom2", data(inGroup, 10, 1));
        assertEquals("minecraft:entity.cow.ambient", data(script, 2, 1));

        // The free plan (upgrade null): over a limit, refused with how many slots to free, nothing installed.
        assertNull(Main.upgrade);
        // Seventeen empty items under a fresh package id; the warning's slot count is expected to
        // be the current item count plus one, so it follows whatever items earlier steps left
        // behind.
        JsonArray many = new JsonArray();
        for (int i = 0; i < 17; i++) many.add(new JsonObject());
        pkg.addProperty("id", UUID.randomUUID().toString());
        pkg.add("items", many);
        JsonObject refused = install(pkg);
        assertEquals("warning", refused.get("type").getAsString());
        assertEquals("The 'items' limit does not allow you to install this package. Free up '" + (Items.items.size() + 1)
                + "' slots or buy a subscription.", refused.get("data").getAsString());
        // A refused install registers nothing under the new id.
        assertFalse(PackageManager.serverPackage.containsKey(UUID.fromString(pkg.get("id").getAsString())));
        // With items emptied, seven empty custom models hit the custom models limit, and the
        // expected slot count is again the current model count plus one.
        pkg.add("items", new JsonArray());
        JsonArray models = new JsonArray();
        for (int i = 0; i < 7; i++) models.add(new JsonObject());
        pkg.add("customModels", models);
        assertTrue(install(pkg).get("data").getAsString().startsWith("The 'custom models' limit does not allow you to install this package. Free up '"
                + (ModelEditor.models.size() + 1) + "'"));
    }
}
