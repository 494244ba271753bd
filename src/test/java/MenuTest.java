/*
 * Exercises the menu screen inside the running game: the opening sequence, cursor wrap, scrolled
 * text pages, the exit and new-game prompts, and MenuScreen.splitText on its own. menu() is the
 * shared reset that PlayTest also uses to start from a known main menu with a chosen save byte.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static final List<Integer> opening = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Emulator.start();
        GameCanvas.targetFps = 200;
        // Runs on every 5 ms poll from start-up. A state is appended only when it differs from the
        // last one, so opening ends up as the distinct states passed through until state 1.
        Emulator.waitFor(() -> {
            if (opening.isEmpty() || opening.get(opening.size() - 1) != GameCanvas.state) {
                opening.add(GameCanvas.state);
            }
            return GameCanvas.state == 1;
        });
    }

    /** The main menu, with stage save in the RMS save byte (0 for none) and the cursor at 0. */
    static MenuScreen menu(int save) {
        // Resets the static cursor, screen stack and scene so nothing from an earlier test carries
        // over. setState(1) comes last, after the new scene is in place.
        GameCanvas.saveData[0] = (byte) save;
        MenuScreen.cursor = 0;
        MenuScreen.screenStack.removeAllElements();
        GameCanvas.scene = new MenuScreen();
        GameCanvas.setState(1);
        return GameCanvas.scene;
    }

    @Test
    public void startShowsLogoThenSplashThenMainMenu() {
        assertEquals(List.of(102, 10, 1), opening);
    }

    @Test
    public void cursorWrapsOverFiveEntriesWithoutSaveAndSixWithOne() {
        menu(0);
        Emulator.press(Emulator.LEFT);
        assertEquals(4, MenuScreen.cursor);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, MenuScreen.cursor);
        // With save byte 3 the list grows to six. LEFT from 0 wraps to 5, and two RIGHTs go 5, 0,
        // 1.
        menu(3);
        Emulator.press(Emulator.LEFT);
        assertEquals(5, MenuScreen.cursor);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, MenuScreen.cursor);
    }

    @Test
    public void textPagesWrapPageWithTheScrollBarAndWipeBack() {
        // This is the width of eight full-width characters, the limit every wrapped line must keep
        // to.
        int width = 8 * MenuScreen.smallFont.stringWidth("空");
        for (int page = 2; page <= 4; page++) {
            MenuScreen scene = menu(0);
            MenuScreen.cursor = (byte) (page - 1);
            // Pages 2, 3 and 4 come from cursor 1, 2 and 3. FIRE and SOFT_LEFT alternate, so each
            // key is shown to open an entry.
            Emulator.press(page % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT, page);
            Emulator.waitFor(() -> Emulator.field(scene, "scrollBar") != null);
            Vector lines = scene.currentContent;
            assertTrue(lines.size() > 5);
            for (Object line : lines) {
                assertTrue(line + " fits", MenuScreen.smallFont.stringWidth((String) line) <= width);
            }
            ScrollBar bar = (ScrollBar) Emulator.field(scene, "scrollBar");
            Emulator.press(Emulator.DOWN);
            // One DOWN moves startIndex by at most four lines and never past the last five. For 7
            // lines it stops at 2.
            assertEquals(Math.min(4, lines.size() - 5), Emulator.field(scene, "startIndex"));
            assertTrue(bar.offset > 0);
            Emulator.press(Emulator.UP);
            assertEquals(0, Emulator.field(scene, "startIndex"));
            assertEquals(0, bar.offset);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor(() -> scene.currentContent == null);
            assertEquals(1, GameCanvas.state);
        }
        // A one-line page does not page down.
        MenuScreen scene = menu(0);
        // Two characters wrap to a single line, so DOWN must leave startIndex at 0.
        scene.helpText = "一二";
        MenuScreen.cursor = 1;
        Emulator.press(Emulator.FIRE, 2);
        Emulator.waitFor(() -> Emulator.field(scene, "scrollBar") != null);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.field(scene, "startIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> scene.currentContent == null);
    }

    @Test
    public void exitPromptNoReturnsToTheMenu() {
        menu(0);
        MenuScreen.cursor = 4;
        Emulator.press(Emulator.FIRE, 105);
        assertEquals(MenuScreen.exitPrompt, MenuScreen.promptText);
        Emulator.press(Emulator.SOFT_RIGHT, 1);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        menu(4);
        Emulator.press(Emulator.FIRE, 100);
        Emulator.press(Emulator.SOFT_RIGHT, 1);
        Emulator.press(Emulator.FIRE, 100);
        GameCanvas.stageNumber = 4;
        // With save byte 4, SOFT_LEFT on the prompt starts over: stageNumber, set to 4 just
        // before, must come back as 1.
        Emulator.press(Emulator.SOFT_LEFT, 30);
        assertEquals(1, GameCanvas.stageNumber);
        // Leaves the save byte at 0 for the tests that follow.
        menu(0);
    }

    @Test
    public void splitTextWrapsByWidthAndBreaksOnlyWhereTheLineFits() {
        MenuScreen scene = new MenuScreen();
        int four = MenuScreen.smallFont.stringWidth("一二三四");
        // The width fits four characters. A ten-character run breaks every four, '&' forces a
        // break, a double '&' yields an empty line, and the empty string yields no lines.
        assertEquals(List.of("一二三四", "五六七八", "九十"), split(scene, "一二三四五六七八九十", four));
        assertEquals(List.of("一二", "三四"), split(scene, "一二&三四", four));
        assertEquals(List.of("一二", "", "三"), split(scene, "一二&&三", four));
        assertEquals(List.of("一二三四", "五六", "七"), split(scene, "一二三四五六&七", four));
        assertEquals(List.of(), split(scene, "", four));
    }

    static List<Object> split(MenuScreen scene, String text, int width) {
        return new ArrayList<>(scene.splitText(text, MenuScreen.smallFont, width, "&"));
    }
}
