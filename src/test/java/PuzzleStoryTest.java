import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The puzzles the story plays: between two levels when the level table names one (skipped, then
 * won), and inside level 3 at its script node of kind 15; each hands its result back to the story.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleStoryTest {

	/** From the main menu: starts that level through the debug level list. */
	static void startLevel(String level) {
		// Starts from the main menu and ends in state 11 with the level running.
		Phone.typeCheat();
		Phone.choose(809);
		for (int i = 0; i < 5 && !level.equals(Phone.menu().currentItem()); i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.arrive(16);
		Phone.press(Phone.FIRE);
		Phone.choose(1170);
		Phone.arrive(11);
	}

	/** From the main menu: plays that level to its won end and continues. */
	static void winLevel(String level) {
		startLevel(level);
		Phone.typeCheat();
		// Pressed until state 19 allows continuing, at most 60 times.
		for (int i = 0; i < 60 && !(Phone.state() == 19 && (Boolean) Phone.get("allowContinue")); i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.choose(1174);
		Phone.arrive(23);
		Phone.choose(620);
	}

	/** From the pre-game menu: plays the stage past its tutorial and wins it; the tally shows that remark. */
	static void winPuzzle(int remarkId) {
		Phone.choose(732);
		Phone.arrive(47);
		// The first cheat leads from 47 to 53 and the second to 54, where the tally shows.
		Phone.typeCheat();
		Phone.arrive(53);
		Phone.typeCheat();
		Phone.arrive(54);
		assertEquals(Phone.text(remarkId), new String(((Menu) Phone.get("activeWidget")).bodyText));
		Phone.press(Phone.FIRE);
		Phone.arrive(56);
	}

	/**
	 * Flag 117 of group 0 in the story's script.
	 */
	static boolean puzzleFlag() {
		return DialogScript.instance.getFlag((short) 0, (byte) 117);
	}

	@Test
	public void c1_puzzleBetweenLevelsSkippedThenWon() {
		Phone.start();
		Phone.toMainMenu();
		// The table names a Classic puzzle (stage 0) before level 3.
		winLevel("bz_level2");
		Phone.arrive(32);
		assertEquals(Arrays.asList(Phone.text(732), Phone.text(736), Phone.text(718), Phone.text(754), Phone.text(714)), Phone.items());
		assertEquals(Phone.text(1698), new String(((Menu) Phone.get("activeWidget")).bodyText));
		int[] pixel = new int[1];
		((javax.microedition.lcdui.Image) ((CacheEntry) Phone.get("tileImage")).value).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The top-left pixel of the tile image, masked to drop the alpha byte.
		assertEquals(0xCBA2E4, pixel[0] & 0xFFFFFF);
		Phone.choose(736);
		Phone.arrive(35);
		Phone.choose(620);
		Phone.arrive(16);
		assertEquals((byte) 3, Phone.get("levelNumber"));
		assertFalse(puzzleFlag());
		// A Timed puzzle (stage 1) comes before level 5; won, it sets the script's flag 117.
		Phone.press(Phone.CLEAR);
		Phone.arrive(4);
		winLevel("bz_level4");
		Phone.arrive(32);
		winPuzzle(904);
		assertEquals(Arrays.asList(Phone.text(744), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(744);
		Phone.arrive(16);
		assertEquals((byte) 5, Phone.get("levelNumber"));
		assertTrue(puzzleFlag());
	}

	@Test
	public void c2_puzzleAtAScriptNodeOfKind15() {
		// Level 3's script has a node of kind 15 after its first line: a won puzzle adds 2 to counter 0.
		Phone.press(Phone.CLEAR);
		Phone.arrive(4);
		startLevel("bz_level3");
		DialogScript script = DialogScript.instance;
		// Set to -6 so the puzzle's +2 shows as -4 below.
		script.counters[0] = -6;
		for (int i = 0; i < 10 && Phone.state() == 11; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.arrive(32);
		// gameMode is 2 while the script's puzzle runs.
		assertEquals(2, GameScene.gameMode);
		assertEquals(Arrays.asList(Phone.text(732), Phone.text(736), Phone.text(718), Phone.text(754), Phone.text(714)), Phone.items());
		winPuzzle(923);
		assertEquals(Arrays.asList(Phone.text(833), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(833);
		Phone.arrive(11);
		assertEquals(-4, script.counters[0]);
		assertEquals(1, script.currentNode.kind);
	}
}
