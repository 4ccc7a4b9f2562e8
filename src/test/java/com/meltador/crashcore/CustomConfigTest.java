/*
 * Drives the custom config feature end to end over the panel connection. create() asks the list
 * packet for a create link, takes the id after its last slash and checks that the new config is
 * empty. edit() then sends info packets, and the tests read any replies with Harness.next. One
 * test covers renaming, creating, renaming, reading and deleting files, a refused path escape and
 * the list search, then waits for deleteall to clear both the disk and the manager map. The other
 * saves a script whose nodes load, read, increment and save a config file, and checks what is left
 * after a panel delete.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.config.CustomConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomConfigTest {

    /**
     * Each test class starts its own server and panel and logs in once, so both tests here share
     * one server and its data folder.
     */
    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    /** Makes a config through the panel's create link; gives its id. */
    static String create() throws Exception {
        String id = Harness.request("customconfigslist", "{\"sessionid\":1,\"text\":\"\"}").get("createlink").getAsString().replaceAll(".*/", "");
        // The info request uses a string sessionid, while the list request uses a number; its
        // reply is the new config's starting state.
        JsonObject created = Harness.request("customconfiginfo", "{\"id\":\"" + id + "\",\"sessionid\":\"s\"}");
        assertEquals("New Config", created.get("name").getAsString());
        assertEquals(0, created.getAsJsonArray("files").size());
        return id;
    }

    /**
     * Sends the packet and reads no reply; callers that expect one take it with Harness.next.
     * Single quotes become double quotes only after the id is spliced in, so the id and the data
     * both end up as JSON strings.
     */
    static void edit(String id, String data) throws Exception {
        Harness.send("info", "customconfiginfo", ("{'id':'" + id + "','sessionid':'s','data':" + data + "}").replace('\'', '"'));
    }

    /**
     * Resolves a path under the plug-in's customconfigs folder, where the assertions expect each
     * config as <id>/<fileid>.yml files beside an <id>.dat entry.
     */
    static File file(String path) {
        return new File(Main.INSTANCE.getDataFolder(), "customconfigs/" + path);
    }

    @Test
    void panelEditsConfigFiles() throws Exception {
        String id = create();
        edit(id, "{'type':'changename','name':'Shop'}");
        // An empty fileid creates a new file named by newfileid, and the reply carries the file id
        // it was saved under.
        edit(id, "{'type':'updatefile','fileid':'','newfileid':'prices','content':'apple: 3'}");
        assertEquals("prices", Harness.next("customconfiginfo").get("fileid").getAsString());
        // Renaming prices to costs moves the file, so prices.yml must be gone afterwards.
        edit(id, "{'type':'updatefile','fileid':'prices','newfileid':'costs','content':'apple: 4'}");
        assertEquals("updatesuccess", Harness.next("customconfiginfo").get("datatype").getAsString());
        assertFalse(file(id + "/prices.yml").exists());
        // A file id escaping the folder is refused: no answer, no file; the next answer is getfile's.
        edit(id, "{'type':'updatefile','fileid':'','newfileid':'../escaped','content':'x: 1'}");
        // The refused escape sends no reply, so the next customconfiginfo packet must be this
        // getfile answer; any answer to the escape would fail the datatype check.
        edit(id, "{'type':'getfile','fileid':'costs'}");
        JsonObject got = Harness.next("customconfiginfo");
        assertEquals("getfile", got.get("datatype").getAsString());
        assertEquals("apple: 4", got.get("content").getAsString());
        // customconfigs/escaped.yml is where ../escaped would land if it were resolved from inside
        // the config's folder.
        assertFalse(file("escaped.yml").exists());

        JsonObject info = Harness.request("customconfiginfo", "{\"id\":\"" + id + "\",\"sessionid\":\"s\"}");
        assertEquals("Shop", info.get("name").getAsString());
        assertEquals("costs", info.getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString());
        // The search text sHo must find the config named Shop as its first element despite the
        // different case.
        JsonObject list = Harness.request("customconfigslist", "{\"sessionid\":2,\"text\":\"sHo\"}");
        assertEquals(id, list.getAsJsonArray("elements").get(0).getAsJsonObject().get("id").getAsString());

        edit(id, "{'type':'deletefile','fileid':'costs'}");
        // deletefile sends no answer the test reads, so the test polls the disk until the file is
        // gone, for up to 10 seconds.
        Harness.waitFor(() -> !file(id + "/costs.yml").exists());
        edit(id, "{'type':'deleteall'}");
        // The entry leaves the manager just after the files: wait for all three.
        Harness.waitFor(() -> !file(id).exists() && !file(id + ".dat").exists() && !CustomConfigManager.configs.containsKey(UUID.fromString(id)));
    }

    @Test
    void scriptNodesReadWriteAndSaveAFileTheDeleteDrops() throws Exception {
        String id = create();
        // The doubled backslash leaves \n escapes in the JSON string, so the file is saved as two
        // YAML lines, coins and name.
        edit(id, "{'type':'updatefile','fileid':'','newfileid':'data','content':'coins: 5\\nname: Bob\\n'}");
        Harness.next("customconfiginfo");
        // A chat starts node 1, and node 2 loads the data file of this config. Nodes 3 and 4 log
        // coins and name. Node 5 sets coins to the read value plus 1, where node 15 sums node 12
        // with the constant from node 16. Node 6 saves. Inputs written as [node, output] refer to
        // pins, so [2,0] is the loaded config from node 2.
        Harness.script("{'1':['chataction',[2]],'2':['loadcustomconfig',[3],['" + id + "','data']],"
                + "'3':['debug',[4],[[10,0]]],'4':['debug',[5],[[13,0]]],"
                + "'5':['setcustomconfignumber',[6],[[2,0],'coins',[15,0]]],'6':['savecustomconfig',[],[[2,0]]],"
                + "'10':['textconcat',[],['config coins=',[11,0]]],'11':['numbertotext',[],[[12,0]]],"
                + "'12':['getcustomconfignumber',[],[[2,0],'coins']],"
                + "'13':['textconcat',[],['config name=',[14,0]]],'14':['getcustomconfigtext',[],[[2,0],'name']],"
                + "'15':['sumnumber',[],[[12,0],[16,0]]],'16':['newnumber',[],['1']]}");
        File data = file(id + "/data.yml");
        // Joining and then chatting fires the chataction event that starts the flow.
        Harness.server.console("join Steve");
        Harness.server.console("chat Steve count");
        Harness.waitLog("config coins=5");
        Harness.waitLog("config name=Bob");
        // The read value 5 plus 1 gives coins: 6 once the save reaches the disk.
        Harness.waitFor(() -> Files.readString(data.toPath()).contains("coins: 6"));

        // After the panel deletes the file, scripts see it empty and the save writes no old key back.
        edit(id, "{'type':'deletefile','fileid':'data'}");
        Harness.waitFor(() -> !data.exists());
        // A second chat runs the same flow against a file that no longer exists.
        Harness.server.console("chat Steve count");
        // A missing key reads as 0, so the sum writes coins: 1, and the name line must not come
        // back from the deleted file.
        Harness.waitLog("config coins=0");
        Harness.waitFor(() -> data.exists() && Files.readString(data.toPath()).contains("coins: 1"));
        assertTrue(!Files.readString(data.toPath()).contains("Bob"));

        // A file id leaving the config's folder stops the flow at loadcustomconfig.
        Harness.script("{'1':['chataction',[2]],'2':['debug',[3],['chat seen']],'3':['loadcustomconfig',[4],['" + id + "','../../config']],"
                + "'4':['debug',[],['escaped']]}");
        // The debug node before the load shows that the flow ran. Five ticks later the debug node
        // after the load must still not have logged, because ../../config leaves the config's
        // folder.
        Harness.server.console("chat Steve hi");
        Harness.waitLog("chat seen");
        Harness.server.waitTicks(5);
        assertFalse(Harness.log.stream().anyMatch(l -> l.contains("escaped")));
    }
}
