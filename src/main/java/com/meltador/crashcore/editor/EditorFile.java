/*
 * Holds an editor graph as a map from node id to node, and converts it to and from a JSON object
 * keyed by node id. serialize writes each node's id, type, position, exec outputs and inputs, plus
 * size, text, colour and pin state for comment nodes. deserialize rebuilds the nodes from that
 * shape, filling defaults for missing comment fields. toV2 wraps the same map in the grouped
 * format.
 */
package com.meltador.crashcore.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.util.HashMap;

public class EditorFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by node id; deserialize stores each node under its "id" field, so a later node with
	 * the same id replaces an earlier one.
	 */
	public HashMap<Integer, EditorNode> nodes = new HashMap<Integer, EditorNode>();

	public JsonObject serialize() {
		JsonObject json = new JsonObject();

		for (EditorNode node : nodes.values()) {
			JsonObject data = new JsonObject();
			data.addProperty("id", node.id);
			data.addProperty("type", node.type);
			data.addProperty("x", node.x);
			data.addProperty("y", node.y);

			// Chosen by Java class, not by type; on reading, the comment fields are restored only
			// when type is "comment".
			if (node instanceof EditorComment) {
				EditorComment comment = (EditorComment) node;
				data.addProperty("width", comment.width);
				data.addProperty("height", comment.height);
				data.addProperty("text", comment.text);
				data.addProperty("color", comment.color);
				data.addProperty("pinned", comment.pinned);
			}

			JsonArray execOutput = new JsonArray();

			for (int output : node.execOutput) {
				execOutput.add(output);
			}

			data.add("execOutput", execOutput);

			JsonArray inputs = new JsonArray();

			// Input positions are kept: a connection becomes [nodeID, pinPos], a data input
			// becomes its string, and an empty slot becomes an empty array, so inputs [conn(5,0),
			// null, "abc"] become [[5,0], [], "abc"].
			for (int i = 0; i < node.inputs.length; i++) {

				EditorNode.Input input = node.inputs[i];

				if (input != null) {

					if (input instanceof EditorNode.InputConnection) {

						EditorNode.InputConnection inputConnection = (EditorNode.InputConnection) input;

						JsonArray inp = new JsonArray();
						inp.add(inputConnection.nodeID);
						inp.add(inputConnection.pinPos);
						inputs.add(inp);

					} else if (input instanceof EditorNode.InputData) {

						EditorNode.InputData inputData = (EditorNode.InputData) input;

						inputs.add(inputData.data);

					}

				} else {
					// This empty array reads back as a null slot, since deserialize builds a
					// connection only from a two-element array.
					inputs.add(new JsonArray());
				}

			}

			data.add("inputs", inputs);

			json.add("" + node.id, data);
		}

		return json;
	}

	public static EditorFile deserialize(JsonObject json) {
		EditorFile file = new EditorFile();

		for (String key : json.keySet()) {
			JsonObject data = json.get(key).getAsJsonObject();

			String type = data.get("type").getAsString();

			EditorNode node;

			if ("comment".equals(type)) {
				EditorComment comment = new EditorComment();
				comment.id = data.get("id").getAsInt();
				comment.type = type;
				comment.x = data.get("x").getAsFloat();
				comment.y = data.get("y").getAsFloat();

				// Missing fields fall back to defaults: 200 by 200, empty text, the fixed colour
				// string and unpinned.
				comment.width = data.has("width") ? data.get("width").getAsInt() : 200;
				comment.height = data.has("height") ? data.get("height").getAsInt() : 200;

				comment.text = data.has("text") ? data.get("text").getAsString() : "";

				comment.color = data.has("color") ? data.get("color").getAsString() : "#87CEEB";

				comment.pinned = data.has("pinned") ? data.get("pinned").getAsBoolean() : false;

				node = comment;
			} else {
				node = new EditorNode();
				node.id = data.get("id").getAsInt();
				node.type = type;
				node.x = data.get("x").getAsFloat();
				node.y = data.get("y").getAsFloat();
			}

			JsonArray execOutput = data.get("execOutput").getAsJsonArray();

			node.execOutput = new int[execOutput.size()];

			for (int i = 0; i < execOutput.size(); i++) {
				node.execOutput[i] = execOutput.get(i).getAsInt();
			}

			JsonArray inputs = data.get("inputs").getAsJsonArray();

			node.inputs = new EditorNode.Input[inputs.size()];

			// The array length is kept, so slot i stays slot i; an array of any size other than
			// two, or a non-string primitive, leaves the slot null.
			for (int i = 0; i < inputs.size(); i++) {

				JsonElement el = inputs.get(i);

				if (el.isJsonArray()) {

					JsonArray input = el.getAsJsonArray();

					if (input.size() == 2) {
						node.inputs[i] = new EditorNode.InputConnection(input.get(0).getAsInt(),
								input.get(1).getAsInt());
					}

				} else if (el.isJsonPrimitive()) {

					JsonPrimitive prim = el.getAsJsonPrimitive();

					if (prim.isString()) {
						node.inputs[i] = new EditorNode.InputData(prim.getAsString());
					}

				}

			}

			file.nodes.put(node.id, node);
		}

		return file;
	}

	/**
	 * The new file shares this node map rather than a copy, so later edits made through either
	 * file show in both; it starts with no groups.
	 */
	public EditorFile2 toV2() {
		EditorFile2 file = new EditorFile2();

		file.nodes = nodes;

		return file;
	}

}
