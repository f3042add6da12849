/*
 * Builds the client-side handbook model from the mod's resources. It reads the chapter list from
 * book.json and the recipe table from recipes.json, and resolves each chapter's title through
 * translations. Each chapter's Markdown files are read for the selected language and parsed into
 * blocks, using a token resolver that fills in key bindings, item names and config values. Chapter
 * definitions, resolved titles and block lists are kept as three lists filled in the same loop
 * order, so index i refers to the same chapter in each, and all three go to the paginator along
 * with font-based text measurement and image size probing.
 */
package net.ralroto.wands.client.handbook;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.WandsModClient;
import net.ralroto.wands.client.handbook.media.HandbookImageCache;
import net.ralroto.wands.compat.Compat;
import net.ralroto.wands.compat.RcId;

/**
 * Loads the handbook from resource pack JSON files, resolves
 * localized Markdown per chapter, parses to internal blocks, and paginates.
 */
public final class HandbookLoader {

    /**
     * Both files live in the mod's own namespace. A missing book.json is logged and yields an
     * empty book, while a missing recipes.json is silently treated as having no recipes.
     */
    private static final RcId BOOK_JSON_ID = RcId.fromNamespaceAndPath("wands", "handbook/book.json");
    private static final RcId RECIPES_JSON_ID = RcId.fromNamespaceAndPath("wands", "handbook/recipes.json");

    private HandbookLoader() {
    }
    // ===== Public API =====

    /**
     * Full pipeline: load book.json + recipes.json, resolve Markdown per locale,
     * parse, paginate, return compiled ready-to-render model.
     */
    public static HandbookModel.CompiledBook loadFromClient(Font font, HandbookImageCache imageCache) {
        Minecraft mc = Minecraft.getInstance();
        ResourceManager rm = mc.getResourceManager();
        // The language code may be null or empty; readLocalizedMarkdown then goes straight to the
        // en_us files.
        String lang = HandbookCompat.getSelectedLanguageCode();

        List<HandbookModel.ChapterDef> chapterDefs = loadBookJson(rm);
        Map<String, HandbookModel.RecipeDef> recipes = loadRecipesJson(rm);
        HandbookParser.TokenResolver resolver = createClientTokenResolver();

        List<String> resolvedTitles = new ArrayList<>(chapterDefs.size());
        List<List<HandbookModel.Block>> allChapterBlocks = new ArrayList<>(chapterDefs.size());
        for (HandbookModel.ChapterDef def : chapterDefs) {
            Component titleComp = Compat.translatable(def.titleKey);
            String titleStr = titleComp.getString();
            // A translation lookup with no entry gives back the key itself, so equality with the
            // key means untranslated; the fallback title is used only if it is non-empty,
            // otherwise the raw key remains the title.
            if (titleStr.equals(def.titleKey) && !def.fallbackTitle.isEmpty()) {
                titleStr = def.fallbackTitle;
            }
            resolvedTitles.add(titleStr);

            List<HandbookModel.Block> combined = new ArrayList<>();
            for (int fi = 0; fi < def.files.size(); fi++) {
                String relFile = def.files.get(fi);
                String md = readLocalizedMarkdown(rm, lang, relFile);
                // A page break is inserted only between two files that both produced text. For
                // files [a, b, c] where b is missing, the result is a's blocks, one break, then
                // c's blocks, with no break for b and none before a.
                if (fi > 0 && !combined.isEmpty() && !md.isEmpty()) {
                    combined.add(HandbookModel.PageBreakBlock.INSTANCE);
                }
                if (!md.isEmpty()) {
                    combined.addAll(HandbookParser.parseMarkdown(md, resolver));
                }
            }
            allChapterBlocks.add(combined);
        }

        // The paginator measures text only through this adapter, so line wrapping matches the
        // current font; null or empty text costs zero without calling the font.
        HandbookPaginator.TextMeasurer measurer = new HandbookPaginator.TextMeasurer() {
            @Override
            public int width(String text, boolean bold) {
                if (text == null || text.isEmpty()) {
                    return 0;
                }
                if (bold) {
                    // Bold text is measured as a styled component so its width reflects bold
                    // rendering rather than plain glyph widths.
                    return font.width(Compat.literal(text).withStyle(ChatFormatting.BOLD));
                }
                return font.width(text);
            }

            @Override
            public int lineHeight() {
                return font.lineHeight;
            }
        };

        // Image ids from the Markdown are given to the image cache, and its dimensions are
        // returned as a two-element array of width then height.
        HandbookPaginator.ImageDimProber prober = texId -> {
            RcId id = RcId.tryParse(texId);
            HandbookImageCache.ImageDimensions d = imageCache.probeDimensions(id);
            return new int[]{d.width, d.height};
        };

        return HandbookPaginator.paginateBook(chapterDefs, resolvedTitles, allChapterBlocks, recipes, measurer, prober);
    }

    // ===== Parsing methods =====

    public static List<HandbookModel.ChapterDef> parseBookJsonString(String json) {
        return HandbookData.parseBookJsonString(json);
    }

    public static Map<String, HandbookModel.RecipeDef> parseRecipesJsonString(String json) {
        return HandbookData.parseRecipesJsonString(json);
    }

    // ===== Internal =====

    private static List<HandbookModel.ChapterDef> loadBookJson(ResourceManager rm) {
        // A null result covers both an absent resource and a read failure.
        String json = readResourceText(rm, BOOK_JSON_ID);
        if (json == null) {
            WandsMod.LOGGER.warn("Missing handbook/book.json resource");
            return Collections.emptyList();
        }
        return parseBookJsonString(json);
    }

    private static Map<String, HandbookModel.RecipeDef> loadRecipesJson(ResourceManager rm) {
        // Recipes are optional, so absence is not logged here.
        String json = readResourceText(rm, RECIPES_JSON_ID);
        if (json == null) {
            return Collections.emptyMap();
        }
        return parseRecipesJsonString(json);
    }

    /** Read markdown for a locale, falling back to en_us if not found. */
    private static String readLocalizedMarkdown(ResourceManager rm, String lang, String relFile) {
        // Try exact locale first (if not en_us)
        if (lang != null && !lang.isEmpty() && !"en_us".equals(lang)) {
            // Lookup order is the exact locale, then the doubled-prefix locale, then en_us; for
            // example "es_mx" tries es_mx, then es_es, then en_us.
            RcId localized = RcId.fromNamespaceAndPath("wands", "handbook/" + lang + "/" + relFile);
            String text = readResourceText(rm, localized);
            if (text != null) {
                return text;
            }
            // Try the language's own-region locale (e.g. "fr_ca" → "fr_fr")
            int sep = lang.indexOf('_');
            // Requiring sep > 0 skips the regional fallback for codes with no underscore or a
            // leading one.
            if (sep > 0) {
                String prefix = lang.substring(0, sep);
                // Built by doubling the language prefix
                String fallbackLocale = prefix + "_" + prefix;
                // For a code like "de_de" the doubled form equals the code itself, so the
                // already-failed path is not read again.
                if (!fallbackLocale.equals(lang)) {
                    localized = RcId.fromNamespaceAndPath("wands", "handbook/" + fallbackLocale + "/" + relFile);
                    text = readResourceText(rm, localized);
                    if (text != null) {
                        return text;
                    }
                }
            }
        }
        // Fall back to en_us
        RcId enUs = RcId.fromNamespaceAndPath("wands", "handbook/en_us/" + relFile);
        String text = readResourceText(rm, enUs);
        // An empty string tells loadFromClient that the file contributes nothing, so it is neither
        // parsed nor preceded by a page break.
        return text != null ? text : "";
    }

    private static String readResourceText(ResourceManager rm, RcId id) {
        // Invalid arguments return null, the same as a missing resource or an IOException, so
        // callers handle every failure as "not found".
        if (rm == null || id == null || id.id() == null) {
            return null;
        }
        try {
            Optional<Resource> res = rm.getResource(id.id());
            if (res.isEmpty()) {
                return null;
            }
            // The stream is closed by try-with-resources, and the whole file is decoded as UTF-8.
            try (InputStream in = res.get().open()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            WandsMod.LOGGER.warn("Failed to read handbook resource {}: {}", id, e.getMessage());
            return null;
        }
    }

    // ===== Client-only token resolver =====

    private static HandbookParser.TokenResolver createClientTokenResolver() {
        return new HandbookParser.TokenResolver() {
            @Override
            public String resolveKey(String keyId) {
                // Key ids are matched case-insensitively by upper-casing with the root locale. A
                // known wand key gives its bound key name, or "Unbound" when the name is empty or
                // one of the two placeholder texts. An unknown id is echoed back unchanged.
                if (keyId == null || keyId.isEmpty()) {
                    return "?";
                }
                String upper = keyId.trim().toUpperCase(Locale.ROOT);
                WandsMod.WandKeys wk = mapKeyName(upper);
                if (wk != null) {
                    String name = WandsModClient.getKeyName(wk);
                    if (name != null && !name.isEmpty()
                            && !"key.keyboard.unknown".equalsIgnoreCase(name)
                            && !"Not Bound".equalsIgnoreCase(name)) {
                        return name;
                    }
                    return "Unbound";
                }
                return keyId;
            }

            @Override
            public String resolveItemName(String itemId) {
                // A null or air result both count as not found, in which case the raw id is shown.
                Item item = Compat.getItemById(itemId);
                if (item != null && item != Items.AIR) {
                    return new ItemStack(item).getHoverName().getString();
                }
                return itemId;
            }

            @Override
            public String resolveConfig(String configKey) {
                // Matching trims and lower-cases the key, so " Iron_Wand_Limit " reads
                // iron_wand_limit. An unrecognised key is returned exactly as given, whitespace
                // included, and "?" appears only when config or the key is null.
                if (WandsMod.config == null || configKey == null) {
                    return "?";
                }
                return switch (configKey.trim().toLowerCase(Locale.ROOT)) {
                    case "wooden_wand_limit" -> String.valueOf(WandsMod.config.wooden_wand_limit);
                    case "stone_wand_limit" -> String.valueOf(WandsMod.config.stone_wand_limit);
                    case "copper_wand_limit" -> String.valueOf(WandsMod.config.copper_wand_limit);
                    case "iron_wand_limit" -> String.valueOf(WandsMod.config.iron_wand_limit);
                    case "gold_wand_limit" -> String.valueOf(WandsMod.config.gold_wand_limit);
                    case "diamond_wand_limit" -> String.valueOf(WandsMod.config.diamond_wand_limit);
                    case "netherite_wand_limit" -> String.valueOf(WandsMod.config.netherite_wand_limit);
                    case "creative_wand_limit" -> String.valueOf(WandsMod.config.creative_wand_limit);
                    case "wooden_wand_durability" -> String.valueOf(WandsMod.config.wooden_wand_durability);
                    case "stone_wand_durability" -> String.valueOf(WandsMod.config.stone_wand_durability);
                    case "copper_wand_durability" -> String.valueOf(WandsMod.config.copper_wand_durability);
                    case "iron_wand_durability" -> String.valueOf(WandsMod.config.iron_wand_durability);
                    case "gold_wand_durability" -> String.valueOf(WandsMod.config.gold_wand_durability);
                    case "diamond_wand_durability" -> String.valueOf(WandsMod.config.diamond_wand_durability);
                    case "netherite_wand_durability" -> String.valueOf(WandsMod.config.netherite_wand_durability);
                    case "blocks_per_xp" -> String.valueOf(WandsMod.config.blocks_per_xp);
                    default -> configKey;
                };
            }
        };
    }

    /**
     * The input is expected to be upper-cased already. An alias is first mapped to its canonical
     * name through HandbookData, else the input is used as is, and the result must match an enum
     * constant exactly or null is returned.
     */
    public static WandsMod.WandKeys mapKeyName(String upper) {
        String canonical = HandbookData.resolveCanonicalKeyName(upper);
        if (canonical == null) {
            canonical = upper;
        }
        try {
            return WandsMod.WandKeys.valueOf(canonical);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
