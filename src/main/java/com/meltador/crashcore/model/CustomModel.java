/*
 * Wraps a CustomModelData record and manages its lifecycle. A new model created from a UUID gets
 * the name "Custom_Model" and one empty script, which is saved and registered at once. save and
 * remove keep the file models/<uuid>.dat under the plugin data folder in step with the data.
 * remove also drops the model's scripts and its ModelEditor entry. getElementName and the
 * id-remapping methods both walk the outline tree, recursing into groups.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.model.data.BaseElement;
import com.meltador.crashcore.model.data.Group;
import com.meltador.crashcore.model.data.Model;
import com.meltador.crashcore.pkg.PackageIdsChange;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class CustomModel {

    public CustomModelData data;

    public CustomModel(CustomModelData data) {
        this.data = data;
    }
    public CustomModel(UUID uuid) {
        this.data = new CustomModelData();
        this.data.uuid = uuid;
        this.data.name = "Custom_Model";

        // The script UUID goes into data.scripts and into Scripts, both on disk and in the loaded
        // map, so the new model starts with one script.
        UUID scriptUUID = UUID.randomUUID();
        this.data.scripts.add(scriptUUID);

        EditorFile2 script = new EditorFile2();
        Scripts.save(scriptUUID, script);
        Scripts.scripts.put(scriptUUID, script);
    }

    public String getElementName(String id) {
        return getElementName(id, data.outline);
    }
    /**
     * Depth-first search in which a group's own id is tested before its children and the first
     * match wins. Returns null when no element in the tree has the id.
     */
    public String getElementName(String id, List<BaseElement> content) {
        for (BaseElement be : content) {
            if (be.id.equals(id))
                return be.name;
            if (be instanceof Group) {
                Group g = (Group) be;
                String name = getElementName(id, g.content);
                if (name != null) return name;
            }
        }
        return null;
    }

    /**
     * Creates the models folder if needed. Save failures are only printed, so callers get no
     * signal that writing failed.
     */
    public void save() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "models");
        if (!folder.exists()) folder.mkdirs();
        try {
            SLAPI.save(data, new File(folder, data.uuid.toString() + ".dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the data file and ignores the boolean result. It then removes every linked script
     * and unregisters the model from ModelEditor.models.
     */
    public void remove() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "models");
        try {
            File f = new File(folder, data.uuid.toString() + ".dat");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (UUID scriptUUID : data.scripts)
            Scripts.remove(scriptUUID);
        ModelEditor.models.remove(data.uuid);
    }

    /**
     * PackageIdsChange keys and values carry a 2,000,000 offset, while model_id stores the bare
     * number. For example, "5" looks up 2000005, and if that maps to 2000012 the id becomes "12".
     * Ids that are unmapped or not numeric stay unchanged.
     */
    public void updateModelId(PackageIdsChange packageIdsChange) {
        for (BaseElement element : this.data.outline) {
            if (element instanceof Model) {
                Model model = (Model) element;
                try {
                    int oldId = Integer.parseInt(model.model_id);
                    Integer newId = packageIdsChange.models.get(oldId + 2_000_000);
                    if (newId != null) {
                        model.model_id = "" + (newId - 2_000_000);
                    }
                } catch (NumberFormatException ignored) {

                }
            } else if (element instanceof Group) {
                this.updateModelIdGroup((Group) element, packageIdsChange);
            }
        }
    }
    /**
     * Applies the same remapping as updateModelId to one group's content, recursing through nested
     * groups to any depth.
     */
    private void updateModelIdGroup(Group group, PackageIdsChange packageIdsChange) {
        for (BaseElement element : group.content) {
            if (element instanceof Model) {
                Model model = (Model) element;
                try {
                    int oldId = Integer.parseInt(model.model_id);
                    Integer newId = packageIdsChange.models.get(oldId + 2_000_000);
                    if (newId != null) {
                        model.model_id = "" + (newId - 2_000_000);
                    }
                } catch (NumberFormatException ignored) {

                }
            } else if (element instanceof Group) {
                this.updateModelIdGroup((Group) element, packageIdsChange);
            }
        }
    }

}
