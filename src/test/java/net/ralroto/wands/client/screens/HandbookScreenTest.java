/*
 * Drives the handbook screen with key presses, clicks, wheel steps and typed text, then reads its
 * position back from what render draws. open() clears the static lastChapterId by reflection so a
 * new game starts on the first chapter, then sets the language and presses H. where() joins the
 * header text drawn at y 37 with the left page number drawn at y 223 left of x 250.
 */
package net.ralroto.wands.client.screens;

import static com.mojang.blaze3d.platform.InputConstants.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.ralroto.wands.TestGame;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.wand.WandProps;

/** The handbook's jobs, each from a key press or an open call through the loader and the screen. */
class HandbookScreenTest {
    /** A new game with no remembered spread, in that language, the handbook opened with its key. */
    private static Minecraft open(String lang) throws ReflectiveOperationException {
        Minecraft mc = TestGame.start();
        // lastChapterId is static and outlives a game, so without this reset H would reopen the
        // spread left by an earlier test.
        var last = HandbookScreen.class.getDeclaredField("lastChapterId");
        last.setAccessible(true);
        last.set(null, null);
        mc.getLanguageManager().setSelected(lang);
        pressH(mc);
        return mc;
    }

    private static void pressH(Minecraft mc) {
        mc.pressKey(KEY_H);
        mc.releaseKey(KEY_H);
        mc.tick();
    }

    /** The header and the left page number, e.g. "The Wand 1 / 3". */
    private static String where(Minecraft mc) {
        return mc.render(0, 0).drawn.stream()
                .filter(d -> d.kind().equals("text") && (d.y() == 37 || d.y() == 223 && d.x() < 250))
                .map(Drawn::text).collect(Collectors.joining(" "));
    }

    private static void click(Minecraft mc, String text, int button) {
        Drawn d = mc.render(0, 0).drawn.stream().filter(x -> x.text().equals(text)).findFirst().orElseThrow();
        // Clicking one pixel inside the text's origin lands on the text itself.
        mc.click(d.x() + 1, d.y() + 1, button);
    }

    private static void ctrlF(Minecraft mc) {
        mc.pressKey(KEY_LCONTROL);
        mc.pressKey(KEY_F);
        mc.releaseKey(KEY_LCONTROL);
        mc.releaseKey(KEY_F);
    }

    private static void type(Minecraft mc, String s) {
        s.chars().forEach(c -> mc.typeChar((char) c));
    }

    @Test
    void handbookKeyOpensFirstChapterThenResumesAndDeepLinks() throws Exception {
        Minecraft mc = open("en_us");
        assertInstanceOf(HandbookScreen.class, mc.gui.screen());
        assertTrue(mc.render(0, 0).texts().containsAll(List.of("The Wand", "Copy mode", "1 / 3", "2 / 3")));

        // Right moves to the spread holding page 3. After Escape, H reopens on that same spread.
        mc.pressKey(KEY_RIGHT);
        mc.pressKey(KEY_ESCAPE);
        assertNull(mc.gui.screen());
        pressH(mc);
        assertEquals("The Wand 3 / 3", where(mc));

        // openAt jumps to a chapter's anchor spread, and openForMode(PASTE) to the wand chapter's
        // paste spread.
        HandbookScreen.openAt(null, "blueprints", "replacements");
        assertEquals("Blueprints 3 / 5", where(mc));
        HandbookScreen.openForMode(null, WandProps.Mode.PASTE);
        assertEquals("The Wand 3 / 3", where(mc));
        mc.pressKey(KEY_LEFT);
        // After Left, a new init at 480x270 keeps spread 1 instead of resetting it.
        mc.gui.screen().init(mc, 480, 270);
        assertEquals("The Wand 1 / 3", where(mc));
        HandbookScreen.openForMode(null, WandProps.Mode.COPY);
        assertEquals("The Wand 1 / 3", where(mc));

        // pt_br: its own file, else pt_pt's, else en_us's.
        mc.getLanguageManager().setSelected("pt_br");
        HandbookScreen.openAt(null, "wand", null);
        // The second drawn text is the chapter title, here translated.
        assertEquals("Varinha", mc.render(0, 0).texts().get(1));
        HandbookScreen.openAt(null, "blueprints", null);
        assertTrue(mc.render(0, 0).texts().containsAll(List.of("Plantas", "Replacements")));
    }

    @Test
    void tabsArrowsKeysWheelLinksTilesAndBackMoveBetweenSpreads() throws Exception {
        Minecraft mc = open("en_us");
        assertEquals("The Wand 1 / 3", where(mc));
        // The tabs sit at x 70: y 52 The Wand, y 80 Blueprints and y 108 This Handbook; (365, 225)
        // and (100, 225) turn to the next and previous spread.
        mc.click(70, 80, 0);
        assertEquals("Blueprints 1 / 5", where(mc));
        mc.click(70, 52, 0);
        assertEquals("The Wand 1 / 3", where(mc));
        mc.click(365, 225, 0);
        assertEquals("The Wand 3 / 3", where(mc));
        mc.click(100, 225, 0);
        assertEquals("The Wand 1 / 3", where(mc));
        // Each pair is a key and the left page it must reach: Right and PageDown go to 3, Left and
        // PageUp back to 1.
        for (int[] step : new int[][] {{KEY_RIGHT, 3}, {KEY_LEFT, 1}, {KEY_PAGEDOWN, 3}, {KEY_PAGEUP, 1}}) {
            mc.pressKey(step[0]);
            assertEquals("The Wand " + step[1] + " / 3", where(mc));
        }
        // A wheel step of -1 turns forward and +1 turns back.
        mc.scroll(200, 100, -1);
        assertEquals("The Wand 3 / 3", where(mc));
        mc.scroll(200, 100, 1);
        assertEquals("The Wand 1 / 3", where(mc));

        // The text "Paste" is a link to the paste spread, and "choosing" links into Blueprints.
        click(mc, "Paste", 0);
        assertEquals("The Wand 3 / 3", where(mc));
        click(mc, "choosing", 0);
        assertEquals("Blueprints 1 / 5", where(mc));
        mc.click(70, 108, 0);
        assertEquals("This Handbook 1 / 2", where(mc));

        // History now runs Wand 1, Wand 3, Blueprints 1, This Handbook. The click at (100, 38),
        // then Backspace, then a right click each step back one jump.
        mc.click(100, 38, 0);
        assertEquals("Blueprints 1 / 5", where(mc));
        mc.pressKey(KEY_BACKSPACE);
        assertEquals("The Wand 3 / 3", where(mc));
        mc.click(200, 100, 1);
        assertEquals("The Wand 1 / 3", where(mc));

        mc.pressKey(KEY_ESCAPE);
        assertNull(mc.gui.screen());
        pressH(mc);
        // Pressing H while the handbook is open closes it.
        mc.pressKey(KEY_H);
        assertNull(mc.gui.screen());
    }

    @Test
    void searchOpensTypesRanksAndJumps() throws Exception {
        Minecraft mc = open("en_us");
        // Ctrl+F switches to the search view, which lists entries before anything is typed.
        ctrlF(mc);
        assertEquals("Search", where(mc));
        assertTrue(mc.render(0, 0).texts().containsAll(List.of("The Wand", "Copy mode", "Paste mode")));

        type(mc, "repl");
        assertEquals("Replacements", mc.render(0, 0).texts().get(1));
        // Return jumps to the first result, the Replacements section in Blueprints.
        mc.pressKey(KEY_RETURN);
        assertEquals("Blueprints 3 / 5", where(mc));

        mc.click(372, 38, 0);
        assertEquals("Search", where(mc));
        // Escape in the search view returns to the spread it came from instead of closing the
        // screen.
        mc.pressKey(KEY_ESCAPE);
        assertInstanceOf(HandbookScreen.class, mc.gui.screen());
        assertEquals("Blueprints 3 / 5", where(mc));

        mc.click(372, 38, 0);
        // The box still holds "repl" after reopening, so four backspaces clear it.
        for (int i = 0; i < 4; i++) {
            mc.pressKey(KEY_BACKSPACE);
        }
        type(mc, "blueprint");
        // Result titles on the left page are drawn 26 px apart from y 71.
        assertEquals(List.of("Blueprints", "Blueprints", "Choosing a blueprint", "Paste mode", "Replacements"),
                mc.render(0, 0).drawn.stream().filter(d -> d.kind().equals("text") && d.y() % 26 == 19)
                        .map(Drawn::text).toList());
        click(mc, "Paste mode", 0);
        assertEquals("The Wand 3 / 3", where(mc));

        // Ctrl+F closes the search while its box has focus.
        ctrlF(mc);
        type(mc, "mode");
        ctrlF(mc);
        assertEquals("The Wand 3 / 3", where(mc));
    }

    @Test
    void imagesDrawPngWebpAnimationAndPlaceholder() throws Exception {
        // The qa_qa handbook's first spread holds the image cases.
        Minecraft mc = open("qa_qa");
        List<Drawn> drawn = mc.render(0, 0).drawn;
        // The PNG is drawn straight from its resource at 48x24.
        assertTrue(drawn.contains(new Drawn("blit", "wands:textures/handbook/wand.png", 140, 97, 48, 24)));
        // A missing image draws "[image]" on the right page, and its file name is not shown.
        assertTrue(drawn.stream().anyMatch(d -> d.text().equals("[image]") && d.x() > 250));
        assertTrue(drawn.stream().noneMatch(d -> d.text().contains("none.webp")));
        // Each WebP is uploaded as a dynamic texture under wands:handbook_dyn/; the first is the
        // 6x4 still, 24 pixels, with a transparent pixel 0 and an opaque pixel 5.
        List<Drawn> webps = drawn.stream().filter(d -> d.text().startsWith("wands:handbook_dyn/")).toList();
        assertEquals(2, webps.size());
        DynamicTexture still = mc.getTextureManager().getTexture(Identifier.tryParse(webps.get(0).text()));
        int[] pixels = still.uploadedPixels();
        assertEquals(24, pixels.length);
        assertEquals(0, pixels[0] >>> 24);
        assertEquals(0xFF, pixels[5] >>> 24);

        Drawn anim = webps.get(1);
        // The 8x8 animation is drawn 16 wide.
        assertEquals(16, anim.w());
        DynamicTexture texture = mc.getTextureManager().getTexture(Identifier.tryParse(anim.text()));
        int[] first = texture.uploadedPixels();
        assertEquals(0xFFFF0000, first[0]);
        // The first click stops the animation: 200 ms is past frame 0's 150 ms, yet the texture
        // still holds frame 0 and an extra 10x10 element is drawn. The second click lets it run,
        // and the next render uploads frame 1, whose (3, 3) pixel is the green blended over red.
        mc.click(anim.x() + 1, anim.y() + 1, 0);
        Thread.sleep(200);
        assertTrue(mc.render(0, 0).drawn.stream().anyMatch(d -> d.w() == 10 && d.h() == 10));
        assertArrayEquals(first, texture.uploadedPixels());
        mc.click(anim.x() + 1, anim.y() + 1, 0);
        Thread.sleep(200);
        mc.render(0, 0);
        assertEquals(0xFF7F8000, texture.uploadedPixels()[3 * 8 + 3]);
    }

    @Test
    void tokensShowKeyNamesAliasesUnknownKeysAndConfigValues() throws Exception {
        Minecraft mc = TestGame.start();
        // The iron wand limit of 7 must appear where the page reads that config value, next to the
        // bound key "B", the key name "Right Arrow" and an unknown key token left as "jump".
        WandsMod.config.iron_wand_limit = 7;
        mc.getLanguageManager().setSelected("qa_qa");
        HandbookScreen.openAt(null, "wand", null);
        assertTrue(mc.render(0, 0).texts().containsAll(List.of("B", "Right Arrow", "jump", "7")));
    }
}
