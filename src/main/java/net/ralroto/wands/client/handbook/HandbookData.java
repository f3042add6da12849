package net.ralroto.wands.client.handbook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the handbook's JSON files.
 *
 * <p>book.json: {@code {"chapters": [{"id", "titleKey", "fallbackTitle", "iconTexture",
 * "tabColorIndex", "files": [...], "modeAnchors": {"MODE": "anchor"}}]}}; only "id" is required.
 *
 * <p>recipes.json: {@code {"recipe_id": {"outputItem", "outputCount", "slots": [["item", ...],
 * ...]}}}, slots in row order, each a list of items shown in turn.
 */
public final class HandbookData {
    private HandbookData() {
    }

    public static List<HandbookModel.ChapterDef> parseBookJsonString(String json) {
        List<HandbookModel.ChapterDef> chapters = new ArrayList<>();
        for (JsonElement el : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("chapters")) {
            JsonObject ch = el.getAsJsonObject();
            Map<String, String> modeAnchors = new LinkedHashMap<>();
            if (ch.has("modeAnchors")) {
                ch.getAsJsonObject("modeAnchors").entrySet()
                        .forEach(e -> modeAnchors.put(e.getKey(), e.getValue().getAsString()));
            }
            chapters.add(new HandbookModel.ChapterDef(
                    ch.get("id").getAsString(),
                    string(ch, "titleKey"),
                    string(ch, "fallbackTitle"),
                    string(ch, "iconTexture"),
                    ch.has("tabColorIndex") ? ch.get("tabColorIndex").getAsInt() : 0,
                    strings(ch.getAsJsonArray("files")),
                    modeAnchors));
        }
        return chapters;
    }

    public static Map<String, HandbookModel.RecipeDef> parseRecipesJsonString(String json) {
        Map<String, HandbookModel.RecipeDef> recipes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            List<List<String>> slots = new ArrayList<>();
            if (r.has("slots")) {
                r.getAsJsonArray("slots").forEach(slot -> slots.add(strings(slot.getAsJsonArray())));
            }
            recipes.put(e.getKey(), new HandbookModel.RecipeDef(e.getKey(), string(r, "outputItem"),
                    r.has("outputCount") ? r.get("outputCount").getAsInt() : 1, slots));
        }
        return recipes;
    }

    /**
     * Readable names for the wand keys: RIGHT, LEFT, UP and DOWN name the arrow keys' wand keys.
     * Null when the name is no alias.
     */
    public static String resolveCanonicalKeyName(String upper) {
        return switch (upper) {
            case "RIGHT" -> "M_INC";
            case "LEFT" -> "M_DEC";
            case "UP" -> "N_INC";
            case "DOWN" -> "N_DEC";
            default -> null;
        };
    }

    private static String string(JsonObject obj, String key) {
        return obj.has(key) ? obj.get(key).getAsString() : "";
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            array.forEach(el -> out.add(el.getAsString()));
        }
        return out;
    }
}
