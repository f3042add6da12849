package net.ralroto.wands.wand;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's wand state: the copied blocks and the blueprint to paste ("" for the copied
 * blocks).
 */
public class Wand {
    public List<CopyBuffer> copy_paste_buffer = new ArrayList<>();
    private String active_blueprint_id = "";

    public String getActiveBlueprintId() {
        return active_blueprint_id;
    }

    public void setActiveBlueprintId(String id) {
        this.active_blueprint_id = id != null ? id : "";
    }
}
