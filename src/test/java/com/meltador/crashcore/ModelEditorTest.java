/*
 * Checks the model editor's panel packets against one shared server. It lists and searches models,
 * reads and saves a model's script, numbers new model files, and uploads and deletes bbmodels. It
 * reuses ModelTest's model and edit helpers, which create a model from the list's create link and
 * send modeleditor info packets, and reads replies with Harness.next. The second test fills the
 * store to six models, shows that a seventh create request gets no answer, and checks that
 * deleteall removes a model's data, script and bbmodel files and makes room for a new one.
 */
package com.meltador.crashcore;

import static com.meltador.crashcore.ModelTest.edit;
import static com.meltador.crashcore.ModelTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meltador.crashcore.model.ModelEditor;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the model editor's panel packets. */
class ModelEditorTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    void editorPacketsEditAModel() throws Exception {
        // The outline refers to model file 4, and the editor data must show it back.
        JsonObject m = model("Crate", "[{'type':'model','id':'m1','name':'m1','model_id':'4'}]", "[]", "[{'id':'4','type':'json'}]");
        String id = m.get("key").getAsString();
        // The search ignores case: cRa must find Crate first, and zzz must find nothing.
        JsonArray found = Harness.request("custommodelslist", "{\"sessionid\":2,\"text\":\"cRa\"}").getAsJsonArray("elements");
        assertEquals("Crate", found.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, Harness.request("custommodelslist", "{\"sessionid\":2,\"text\":\"zzz\"}").getAsJsonArray("elements").size());
        JsonObject data = Harness.request("modeleditor", "{\"id\":\"" + id + "\",\"sessionid\":\"s\"}").getAsJsonObject("data");
        assertEquals("4", data.getAsJsonArray("outline").get(0).getAsJsonObject().get("model_id").getAsString());

        // new file ids: newmodeljson counts from the 2000000 base, custommodelmodeleditor gives the raw counter
        edit(id, "{'type':'newmodeljson'}");
        // Two newmodeljson calls must answer consecutive ids, first and first + 1.
        int first = Harness.next("modeleditor").get("fileid").getAsInt();
        edit(id, "{'type':'newmodeljson'}");
        assertEquals(first + 1, Harness.next("modeleditor").get("fileid").getAsInt());
        Harness.send("info", "custommodelmodeleditor", "{\"action\":\"add\",\"sessionid\":\"s\"}");
        // The expected value continues the same counter at first + 2 and adds 2000000, so with
        // first at 7 this reply must be 2000009.
        assertEquals(2000000 + first + 2, Harness.next("custommodelmodeleditor").get("fileid").getAsInt());
        // Deleting model file 12 is answered with a deletefiles list that names it.
        edit(id, "{'type':'deletemodel','modelid':'12'}");
        JsonObject deleted = Harness.next("modeleditor");
        assertEquals("deletefiles", deleted.get("datatype").getAsString());
        assertEquals("12", deleted.getAsJsonArray("files").get(0).getAsString());

        // the model's script: get and save
        String script = data.getAsJsonArray("scripts").get(0).getAsString();
        // The script id is the first entry of the model's scripts; requesting it gives the model's
        // name as filename and the model key as infoid.
        JsonObject got = Harness.request("editormodels", "{\"id\":\"" + script + "\"}");
        assertEquals("Crate", got.get("filename").getAsString());
        assertEquals(id, got.get("infoid").getAsString());
        // ModelTest.node builds one single-quoted node entry, and the whole text is turned into
        // JSON before it is sent.
        Harness.send("info", "editormodels", ("{'id':'" + script + "','data':{" + ModelTest.node(1, "model_createaction", "", "") + "}}").replace('\'', '"'));
        assertEquals("saved", Harness.next("editormodels").get("datatype").getAsString());
        got = Harness.request("editormodels", "{\"id\":\"" + script + "\"}");
        assertEquals("model_createaction", got.getAsJsonObject("data").getAsJsonObject("1").get("type").getAsString());

        // a bbmodel: its two unrotated cubes become one part with a new model id, kept on a second upload, freed on delete
        String bb = UUID.randomUUID().toString();
        // The upload's two cubes hang from one bone and neither is rotated, so the reply must list
        // one model whose content holds both cubes.
        ModelTest.uploadBBModel(id, bb);
        JsonObject up = Harness.next("modeleditor");
        assertEquals("newmodelbbmodel", up.get("datatype").getAsString());
        assertEquals(1, up.getAsJsonArray("models").size());
        assertEquals(2, up.getAsJsonArray("models").get(0).getAsJsonObject().getAsJsonArray("content").size());
        int modelId = up.getAsJsonArray("models").get(0).getAsJsonObject().get("model_id").getAsInt();
        assertEquals("bone", up.getAsJsonObject("bbfile").getAsJsonArray("content").get(0).getAsJsonObject().get("id").getAsString());
        // The bbmodel is stored under its own id in the bbmodels folder.
        assertTrue(new File(Main.INSTANCE.getDataFolder(), "bbmodels/" + bb + ".dat").exists());
        // Uploading the same bbmodel id again must keep the same model id.
        ModelTest.uploadBBModel(id, bb);
        assertEquals(modelId, Harness.next("modeleditor").getAsJsonArray("models").get(0).getAsJsonObject().get("model_id").getAsInt());
        edit(id, "{'type':'deletebbmodel','id':'" + bb + "'}");
        // deletebbmodel reports that model id as freed, and the stored file must be gone.
        assertEquals(modelId, Harness.next("modeleditor").getAsJsonArray("deleteids").get(0).getAsInt());
        assertFalse(new File(Main.INSTANCE.getDataFolder(), "bbmodels/" + bb + ".dat").exists());
    }

    @Test
    void freePlanKeepsSixModelsAndDeleteAllFreesOne() throws Exception {
        // Creates filler models until six exist, keeping the last one made for the deletes below.
        JsonObject m = null;
        while (ModelEditor.models.size() < 6) m = model("Filler", "[]", "[]", "[]");
        String id = m.get("key").getAsString();
        String link = Harness.request("custommodelslist", "{\"sessionid\":3,\"text\":\"\"}").get("createlink").getAsString();
        // The model id starts right after ?file=, which is 6 characters long.
        String seventh = "{\"id\":\"" + link.substring(link.indexOf("?file=") + 6) + "\",\"sessionid\":\"s\"}";
        Harness.send("request", "modeleditor", seventh);
        // With six models, the request gets no modeleditor answer within two seconds and the count
        // stays at six.
        assertNull(Harness.panel.next("modeleditor", 2000));
        assertEquals(6, ModelEditor.models.size());

        String bb = UUID.randomUUID().toString();
        ModelTest.uploadBBModel(id, bb);
        int modelId = Harness.next("modeleditor").getAsJsonArray("models").get(0).getAsJsonObject().get("model_id").getAsInt();
        // Adds json file 21 and the bbmodel to the model's files so that deleteall has both to
        // report.
        ModelTest.model(m, "[]", "[]", "[{'id':'21','type':'json'},{'id':'" + bb + "','type':'bbmodel'}]");
        String script = m.getAsJsonObject("data").getAsJsonArray("scripts").get(0).getAsString();
        edit(id, "{'type':'deleteall'}");
        JsonObject all = Harness.next("modeleditor");
        assertEquals("deleteall", all.get("datatype").getAsString());
        assertEquals("21", all.getAsJsonArray("jsons").get(0).getAsString());
        assertEquals(bb, all.getAsJsonArray("bbs").get(0).getAsString());
        // deleteall reports json ids, bbmodel file ids and the freed model ids in separate arrays.
        assertEquals(modelId, all.getAsJsonArray("bbmodels").get(0).getAsInt());
        for (String f : new String[] {"models/" + id + ".dat", "modelscripts/" + script, "bbmodels/" + bb + ".dat"}) {
            assertFalse(new File(Main.INSTANCE.getDataFolder(), f).exists(), f);
        }
        // Deleting one of six leaves five, so the same seventh request is now answered with
        // created data.
        assertEquals(5, ModelEditor.models.size());
        JsonObject made = Harness.request("modeleditor", seventh);
        assertEquals("data", made.get("datatype").getAsString());
        // Deletes the new model again and consumes the reply.
        edit(made.get("key").getAsString(), "{'type':'deleteall'}");
        Harness.next("modeleditor");
    }
}
