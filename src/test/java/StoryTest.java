import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story jobs played in order on one phone: new game, level intro and tutorial, story play,
 * level result, saving, pause, a failed level and a new game over saved progress; then the script
 * rules they rest on. Continue and the end of the story are in StoryEndTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	/** The text in the story's text box. */
	static String shown() {
		// The text box lives on DialogScript's static canvas, not on the active widget.
		return new String(DialogScript.canvasMain.bodyText);
	}

	static String widgetText() {
		return new String(((Menu) Phone.get("activeWidget")).bodyText);
	}

	/** Reads on (scrolling a long line to its end first) until the story shows that text, or the choices for null. */
	static void readTo(String text) {
		for (int i = 0; i < 12; i++) {
			ScriptEvent node = DialogScript.instance.currentNode;
			// Kind 1 is a shown line and kind 2 is the choices.
			if (text == null ? node.kind == 2 : node.kind == 1 && shown().equals(text)) {
				return;
			}
			// A line that is not fully scrolled ignores FIRE, so DOWN scrolls it first.
			Phone.press(DialogScript.canvasMain.endReached ? Phone.FIRE : Phone.DOWN);
		}
		fail("never showed " + text + "; shows " + shown());
	}

	/** From the intro of a level past 1: starts it and reads to its choices. */
	static void startLevel() {
		Phone.press(Phone.FIRE);
		Phone.choose(1170);
		Phone.arrive(11);
		readTo(null);
	}

	/** Picks the choice at that place. */
	static void answer(int choice) {
		for (int i = 0; i < choice; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	/** Presses fire until the level's end widget is gone and the results menu takes keys. */
	static void toResults() {
		// The loop stops once play (state 11) is left, a menu is up and it allows continuing. It
		// is capped at 60 presses so it cannot loop forever.
		for (int i = 0; i < 60 && !(Phone.state() != 11 && Phone.menu() != null && (Boolean) Phone.get("allowContinue")); i++) {
			Phone.press(Phone.FIRE);
		}
	}

	static byte[][] results() {
		return (byte[][]) Phone.get("levelResults");
	}

	@Test
	public void a_newGameLoadsLevelOneAndItsIntro() {
		Phone.start();
		Phone.toMainMenu();
		assertEquals(Phone.text(726), Phone.menu().items[0]); // no Continue without progress
		Phone.choose(726);
		Phone.arrive(16); // no "Start over?" without progress
		assertEquals("Chapter 1: The Letter", DialogScript.instance.label);
		assertEquals("Bring the letter to the inn.", widgetText());
		assertEquals(Arrays.asList(Phone.text(1170), Phone.text(754), Phone.text(714)), Phone.items());
	}

	@Test
	public void b_levelOneStartsWithTheTutorialPictureAndFivePages() {
		Phone.press(Phone.FIRE); // the caption first, then the menu
		Phone.choose(1170);
		Phone.arrive(25);
		assertNotNull(Phone.get("buttonImage")); // picture 1046
		Phone.press(Phone.FIRE);
		Phone.arrive(26);
		short[] pages = { 1016, 1064, 1097, 1123, 1140 };
		String[] seen = new String[pages.length];
		for (int i = 0; i < 30 && Phone.state() == 26; i++) {
			// The page index comes from the game, so a page that is skipped or repeated shows up
			// in seen[].
			int page = ((Number) Phone.get("entryIndex")).intValue();
			seen[page] = widgetText();
			assertEquals(Phone.text(new short[] { 1060, 1092, 1119, 1135, 1166 }[page]), new String(((Menu) Phone.get("dialog")).bodyText));
			Phone.press(Phone.FIRE);
		}
		for (int i = 0; i < pages.length; i++) {
			assertEquals(Phone.text(pages[i]), seen[i]);
		}
		Phone.arrive(11);
	}

	@Test
	public void c_storyPlayShowsLinesPictureCharacterAndChoices() {
		DialogScript script = DialogScript.instance;
		assertEquals("1.png", GameScene.imageNames[ScriptEvent.getTracks()[0].restFrame]);
		assertNotNull(ScriptEvent.cacheEntry); // the picture behind the text
		assertTrue(shown().startsWith("Rain taps on the window"));
		Menu box = DialogScript.canvasMain;
		Phone.press(Phone.FIRE); // a long line waits until it has been scrolled to its end
		assertTrue(shown().startsWith("Rain taps on the window"));
		for (int i = 0; i < 5 && !box.endReached; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(box.lineCount - box.visibleLineCount, box.firstVisibleLine);
		readTo("The old clerk hands you a sealed letter for the inn.");
		assertEquals(4, script.activeSlot); // said by the character in slot 4
		assertNotNull(script.groups[4]);
		readTo(null);
		assertEquals(0, script.activeSlot);
		String[] choices = new String[DialogScript.canvasOverlay.lines.length];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = new String(DialogScript.canvasOverlay.lines[i]);
		}
		assertArrayEquals(new String[] { "Wrap it in oilcloth", "Tuck it in your coat", "Wave it as you run" }, choices);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT);
		assertEquals("Wrap it in oilcloth", ((ScriptEvent) DialogScript.canvasOverlay.currentItem()).text);
		Phone.press(Phone.FIRE);
		readTo("It stays dry all the way.");
		readTo("The innkeeper smiles at the dry letter."); // the ending of the good choice
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.get("activeWidget") != null);
		assertTrue(script.exhausted && script.running);
		assertEquals("Level 1 done!\nWell played!", widgetText());
		assertEquals(0, ((Number) Phone.get("barLevel")).intValue()); // the meter stayed empty
	}

	@Test
	public void d_resultShowsTheEndingRatingAndMenu() {
		Phone.press(Phone.FIRE);
		Phone.arrive(19);
		for (int i = 0; i < 20 && Phone.get("activeWidget") == null; i++) {
			Phone.press(Phone.FIRE); // skips the ending scene
		}
		assertEquals("Level 1: won", widgetText());
		assertEquals("Your rating: Perfect", new String(((Menu) Phone.get("summaryMenu")).bodyText));
		assertEquals(0, results()[0][0]);
		toResults();
		assertEquals(Arrays.asList(Phone.text(1174), Phone.text(1178), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(1178);
		Phone.arrive(20);
		assertEquals(Phone.text(624), Phone.menu().currentItem());
		Phone.choose(624);
		Phone.arrive(19);
		assertEquals(Phone.text(1178), Phone.menu().currentItem());
	}

	@Test
	public void e_nextSavesProgressAndLoadsLevelTwo() {
		Phone.press(Phone.UP);
		Phone.choose(1174);
		Phone.arrive(23);
		assertEquals(Arrays.asList(Phone.text(620), Phone.text(624)), Phone.items());
		assertEquals(Phone.text(620), Phone.menu().currentItem()); // "Save progress?" defaults to Yes
		Phone.press(Phone.FIRE);
		Phone.arrive(16);
		assertEquals("Chapter 2: The Bridge", DialogScript.instance.label);
		byte[] saved = Phone.savedRecord();
		assertEquals(41, saved.length);
		assertEquals(2, saved[0]); // the next level
		assertEquals(0, saved[1] | saved[2] | saved[3]); // level 1: Perfect, no failure, meter mode 0
		assertEquals(2, saved[24]); // script flag 1 (level 1's good answer), kept for the save
		// The sum is kept as an int and compared as a byte, which matches the byte-wrapping
		// checksum with seed 76.
		int sum = 76;
		for (int i = 0; i < 40; i++) {
			sum += saved[i];
		}
		assertEquals((byte) sum, saved[40]);
	}

	@Test
	public void f_pauseMenuResumesRestartsAndLeaves() {
		startLevel();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.arrive(12);
		assertEquals(Arrays.asList(Phone.text(740), Phone.text(1178), Phone.text(635), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(740);
		Phone.arrive(11);
		assertEquals("Wait for the ferry", ((ScriptEvent) DialogScript.canvasOverlay.currentItem()).text);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.arrive(12);
		Phone.choose(1178);
		Phone.arrive(13);
		Phone.choose(620);
		Phone.arrive(16); // the level again from its start
		Phone.press(Phone.FIRE);
		Phone.choose(1170);
		Phone.arrive(11);
		assertEquals("The river is high after the storm.", shown());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.arrive(12);
		Phone.choose(754);
		Phone.arrive(14);
		Phone.choose(620);
		Phone.arrive(4);
	}

	@Test
	public void g_aFullMeterFailsTheLevelAndCountsOnce() {
		Phone.choose(1174); // Continue: level 2 again
		Phone.arrive(16);
		startLevel();
		answer(2);
		readTo("You slip and fall into the river.");
		// Answer 2 takes the meter to -5, which fills it, ends the script and stops it running.
		assertEquals(-5, DialogScript.instance.counters[0]);
		assertTrue(DialogScript.instance.exhausted);
		assertFalse(DialogScript.instance.running);
		Phone.until(() -> Phone.get("activeWidget") != null);
		assertEquals(Phone.text(760), widgetText()); // "Game over" over the last line
		assertEquals(11, Phone.state());
		toResults();
		assertEquals(24, Phone.state());
		assertEquals("Level 2: lost", widgetText()); // the panel, as the player last saw it
		assertEquals(Arrays.asList(Phone.text(1178), Phone.text(754), Phone.text(714)), Phone.items());
		assertEquals("Your rating: Bad", new String(((Menu) Phone.get("summaryMenu")).bodyText));
		assertEquals(1, results()[1][1]);
		Phone.choose(754);
		Phone.arrive(21);
		Phone.choose(620);
		// A lost level keeps the earlier save, so byte 0 still names level 2.
		Phone.arrive(4); // a failure asks nothing and saves nothing
		assertEquals(2, Phone.savedRecord()[0]);
		assertEquals(Phone.text(1174), Phone.menu().items[0]);
	}

	@Test
	public void h_newGameOverProgressAsksThenSavesTheReset() {
		Phone.choose(726);
		// -1 waits for the "Start over?" prompt shown because progress exists.
		Phone.arrive(-1);
		assertEquals(Arrays.asList(Phone.text(620), Phone.text(624)), Phone.items());
		Phone.choose(620);
		Phone.arrive(16);
		assertEquals("Chapter 1: The Letter", DialogScript.instance.label);
		byte[] saved = Phone.savedRecord();
		assertEquals(1, saved[0]);
		// Bytes 1-39 are all cleared by the reset.
		for (int i = 1; i < 40; i++) {
			assertEquals("byte " + i, 0, saved[i]);
		}
	}

	@Test
	public void i_aChoiceTakesItsBranchAndTheMeter() {
		Phone.press(Phone.FIRE);
		Phone.choose(1170);
		Phone.press(Phone.SOFT_RIGHT); // leaves the tutorial picture
		Phone.press(Phone.SOFT_RIGHT); // and its pages
		Phone.arrive(11);
		readTo(null);
		answer(1);
		readTo("The edges get a little damp.");
		assertEquals(-4, DialogScript.instance.counters[0]);
		assertEquals(4, ((Number) Phone.get("barLevel")).intValue()); // the meter's head goes to cell 4,
		assertNotNull(Phone.get("flashArrowImage")); // where the warning blinks
		readTo("The innkeeper takes the letter with a frown."); // without flag 1: the plain ending
		assertFalse(DialogScript.instance.getFlag((short) 1, (byte) 1));
	}

	/**
	 * The timeout fails the test if painting a short bubble with a trail close to its box never
	 * returns.
	 */
	@Test(timeout = 20000)
	public void j_aBubbleTrailCloseToItsBoxIsDrawn() {
		Menu box = DialogScript.canvasAlt;
		box.setTextAndLayout("Hm.");
		box.setPointerTrail(true, box.originX + 20, box.originY - 10, false);
		box.paint(javax.microedition.lcdui.Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
	}

	@Test
	public void k_aFadeMovesOneStepEach128Ms() {
		DialogScript script = DialogScript.instance;
		script.fadeMode = 2; // out, from 0 to 15, as level 4's fade node starts it
		// Level -1 and timer -1 make the first paintFade call start the fade instead of stepping
		// it. That is why 5 calls of 128 ms accept 3 to 5 steps.
		script.fadeLevel = -1;
		script.fadeTimer = -1;
		script.fadeDone = false;
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(1, 1).getGraphics();
		for (int i = 0; i < 5; i++) {
			GameCanvas.accumulatedMs = 128;
			script.paintFade(g);
		}
		int level = script.fadeLevel;
		script.fadeDone = true;
		assertTrue("level " + level, level >= 3 && level <= 5); // 4 steps in 640 ms
	}
}
