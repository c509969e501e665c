import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A phone that holds saved progress up to level 5: the launch reads it back, Continue plays the
 * last level, its end unlocks the puzzle and saves, and the final summary lists every level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEndTest {

	/** Next level 5; levels 1 to 4 rated Great, Perfect, Fair, Good with 2, 0, 1, 0 failures; best
	 * scores 300 and 5; saved script flags 1 to 4; the checksum byte last. */
	static final byte[] SAVE = new byte[41];
	static {
		byte[] head = { 5, 1, 2, 0, 0, 0, 0, 3, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 44, 0, 5, 30 };
		System.arraycopy(head, 0, SAVE, 0, head.length);
		byte sum = 76;
		for (int i = 0; i < 40; i++) {
			sum += SAVE[i];
		}
		SAVE[40] = sum;
	}

	@Test
	public void a_theLaunchReadsTheSavedProgress() throws Exception {
		Phone.start();
		RecordStore store = RecordStore.openRecordStore("bzsave", true); // before the launch reads it
		store.addRecord(SAVE, 0, SAVE.length);
		store.closeRecordStore();
		Phone.toMainMenu();
		assertEquals(5, ((Number) Phone.get("savedLevel")).intValue());
		assertFalse(Phone.items().contains(Phone.text(775))); // the puzzle is still locked
		assertArrayEquals(new byte[] { 3, 1, 0 }, ((byte[][]) Phone.get("levelResults"))[2]);
		assertEquals(300, ((Number) Phone.field(GameScene.class, "bestLimitedScore")).intValue());
		assertEquals(5, ((Number) Phone.field(GameScene.class, "bestTimedScore")).intValue());
		assertEquals(30, DialogScript.bitBuffer[0]);
	}

	@Test
	public void b_continuePlaysLevelFiveWhoseEndUnlocksThePuzzleAndSaves() {
		Phone.choose(1174);
		Phone.arrive(16);
		assertEquals("Chapter 5: The Tower", DialogScript.instance.label);
		Phone.press(Phone.FIRE);
		Phone.choose(1170);
		Phone.arrive(11); // no tutorial past level 1
		assertEquals(15, GameScene.barCells); // this level's meter has 15 cells
		for (int i = 0; i < 12 && DialogScript.instance.currentNode.kind != 7; i++) {
			Phone.press(Phone.FIRE); // picks the first answer, the good one
		}
		assertEquals(16, DialogScript.instance.currentNode.targetValue); // the win picture
		assertTrue(DialogScript.instance.paused);
		int hold = ScriptEvent.getTracks()[0].holdTimer;
		assertTrue(hold > 0 && hold <= 2000); // held for 2 s
		Phone.until(() -> Phone.get("activeWidget") != null); // then the level ends by itself
		assertEquals("Level 5 done!\nWell played!", new String(((Menu) Phone.get("activeWidget")).bodyText));
		StoryTest.toResults();
		Phone.choose(1174);
		Phone.arrive(23);
		assertEquals("You beat all 5 levels. Puzzles are now open in the menu.", new String(((Menu) Phone.get("activeWidget")).bodyText));
		assertEquals(1, GameScene.optionBits);
		Phone.press(Phone.FIRE); // read, then "Save progress?"
		Phone.press(Phone.FIRE);
		Phone.arrive(10);
		byte[] saved = Phone.savedRecord();
		assertEquals(1, saved[0]); // the story starts over
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 0, 3, 1, 0, 2, 0, 0, 0, 0, 0 }, Arrays.copyOfRange(saved, 1, 16));
		assertEquals(1, saved[19]); // the puzzle's unlock bit
		assertArrayEquals(new byte[] { 1, 44, 0, 5 }, Arrays.copyOfRange(saved, 20, 24));
		assertEquals(62, saved[24]); // flags 1 to 4 came back from the load, flag 5 from this level
	}

	@Test
	public void c_theSummaryListsEachLevelThenTheMenuHasThePuzzle() {
		String summary = new String(((Menu) Phone.get("activeWidget")).bodyText);
		String[] ratings = { "Great", "Perfect", "Fair", "Good", "Perfect" };
		int[] fails = { 2, 0, 1, 0, 0 };
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			expected.append("\u0001Level ").append(i + 1).append("\nRating: ").append(ratings[i]).append("\nFails: ").append(fails[i]).append("\n\n");
		}
		expected.append("\u0001Overall\nRating: Great\nFails: 3\n");
		assertEquals(expected.toString(), summary);
		for (int i = 0; i < 10 && Phone.state() == 10; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.arrive(4);
		assertTrue(Phone.items().contains(Phone.text(775)));
	}
}
