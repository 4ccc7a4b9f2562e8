/*
 * Extends the node-map format with groups, each with its own title, header, label and pin type
 * lists and a nested module file. serialize puts the base node map under "data" and the groups in
 * a "groups" array. deserialize accepts that shape or, when "data" is absent, a bare node map in
 * the older format. A static helper reports a finished save through the connection handler.
 */
package com.meltador.crashcore.editor;

import com.meltador.crashcore.net.ConnectionClientHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;

public class EditorFile2 extends EditorFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by group id; deserialize puts each group under its "id", so a repeated id keeps the
	 * last group read.
	 */
	public HashMap<String, EditorGroup> groups = new HashMap<String, EditorGroup>();

	public JsonObject serialize() {
		JsonObject json = new JsonObject();

		json.add("data", super.serialize());

		JsonArray groups = new JsonArray();
		for (EditorGroup groupData : this.groups.values()) {
			JsonObject node = new JsonObject();
			node.addProperty("title", groupData.title);
			node.addProperty("header", groupData.header);

			JsonArray labels = new JsonArray();
			for (int i = 0; i < groupData.labels.length; i++) {
				labels.add(groupData.labels[i]);
			}
			node.add("labels", labels);

			JsonArray inputsType = new JsonArray();
			for (int i = 0; i < groupData.inputsType.length; i++) {
				inputsType.add(groupData.inputsType[i]);
			}
			node.add("inputsType", inputsType);

			JsonArray outputsType = new JsonArray();
			for (int i = 0; i < groupData.outputsType.length; i++) {
				outputsType.add(groupData.outputsType[i]);
			}
			node.add("outputsType", outputsType);

			JsonObject group = new JsonObject();
			group.addProperty("id", groupData.id);
			group.add("node", node);
			// Written with the module file's own serialize but read back with
			// EditorFile.deserialize, which expects a flat id-to-node map.
			group.add("modules", groupData.file.serialize());

			groups.add(group);
		}
		json.add("groups", groups);

		return json;
	}

	public static EditorFile2 deserialize(JsonObject json) {
		EditorFile2 file = new EditorFile2();
		if (json.has("data")) {
			file.nodes = EditorFile.deserialize(json.get("data").getAsJsonObject()).nodes;

			// Groups are read only in the "data" format, so a legacy map never yields any groups.
			if (json.has("groups")) {
				JsonArray groups = json.get("groups").getAsJsonArray();
				for (int i = 0; i < groups.size(); i++) {
					JsonObject g = groups.get(i).getAsJsonObject();
					EditorGroup group = new EditorGroup();
					group.id = g.get("id").getAsString();

					JsonObject node = g.get("node").getAsJsonObject();
					group.title = node.get("title").getAsString();
					group.header = node.get("header").getAsString();

					JsonArray labels = node.get("labels").getAsJsonArray();
					String[] labels2 = new String[labels.size()];
					for (int j = 0; j < labels.size(); j++) {
						labels2[j] = labels.get(j).getAsString();
					}
					group.labels = labels2;

					JsonArray inputsType = node.get("inputsType").getAsJsonArray();
					String[] inputsType2 = new String[inputsType.size()];
					for (int j = 0; j < inputsType.size(); j++) {
						inputsType2[j] = inputsType.get(j).getAsString();
					}
					group.inputsType = inputsType2;

					JsonArray outputsType = node.get("outputsType").getAsJsonArray();
					String[] outputsType2 = new String[outputsType.size()];
					for (int j = 0; j < outputsType.size(); j++) {
						outputsType2[j] = outputsType.get(j).getAsString();
					}
					group.outputsType = outputsType2;

					// Each group's modules become a plain EditorFile, with no groups of their own.
					group.file = EditorFile.deserialize(g.get("modules").getAsJsonObject());

					file.groups.put(group.id, group);
				}
			}
		} else {
			// Legacy format: the object itself is the node map
			file.nodes = EditorFile.deserialize(json).nodes;
		}

		return file;
	}

	/**
	 * Sends a packet holding the given key and datatype "saved", addressed with moduleID.
	 */
	public static void sendSavedSuccess(String moduleID, String key) {
		JsonObject json = new JsonObject();
		json.addProperty("key", key);
		json.addProperty("datatype", "saved");
		ConnectionClientHandler.sendInfoPacket(moduleID, json);
	}

}
