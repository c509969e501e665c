import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The puzzle jobs played in order on one phone: the puzzle menus, help and its tutorial, play,
 * pause, a cleared and a lost stage with their results and high scores; then the board rules they
 * rest on. Boards are laid out by hand (layout()), and played with the phone's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

	/**
	 * Each character here and the number at the same index in CELLS stand for one cell: 'a' is 8,
	 * 'A' 16, 'o' 32, 'k' 33, '@' 64, '0' 128. Both arrays must keep the same order and length.
	 */
	static final String TILES = ".abcdeABCDEok@01234";
	/**
	 * This must stay sorted ascending, because rows() maps bytes back with Arrays.binarySearch.
	 * Only the tiles a-e (8-12) have bit 8 set, and only the gems (16-20) have bit 16.
	 */
	static final int[] CELLS = { 0, 8, 9, 10, 11, 12, 16, 17, 18, 19, 20, 32, 33, 64, 128, 129, 130, 131, 132 };

	/**
	 * Reads a private field of the board through reflection. Any failure, such as a renamed field,
	 * becomes an AssertionError, so the test fails rather than errors.
	 */
	static Object board(String name) {
		try {
			Field field = PuzzleBoard.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(Phone.get("boardView"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void setBoard(String name, Object value) {
		try {
			Field field = PuzzleBoard.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(Phone.get("boardView"), value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lays out the board from 6 rows of 8 cells: '.' empty, a-e tiles of kinds 0-4, A-E gems, o coin,
	 * k key, @ the hero, 0-4 grey tiles; puts the cursor on (x, y), with the given turns to slide
	 * and tiles left to clear.
	 */
	static void layout(int x, int y, int turns, int toClear, String... rows) {
		// The board's own array is written in place, so the game sees the new cells without being
		// handed a new array.
		byte[] cells = (byte[]) board("cells");
		int[] counts = new int[4];
		for (int i = 0; i < 48; i++) {
			// Cell i is row i / 8, column i % 8, so exactly 6 rows of 8 are read. A character
			// missing from TILES gives index -1 and throws.
			cells[i] = (byte) CELLS[TILES.indexOf(rows[i / 8].charAt(i % 8))];
			// The board's counters are rebuilt from the cells, because layout() bypasses the code
			// that would keep them in step.
			counts[0] += (cells[i] & 16) != 0 ? 1 : 0;
			counts[1] += cells[i] == 32 ? 1 : 0;
			counts[2] += cells[i] == 33 ? 1 : 0;
			counts[3] += (cells[i] & 8) != 0 ? 1 : 0;
		}
		setBoard("gemCount", (byte) counts[0]);
		setBoard("coinCount", (byte) counts[1]);
		setBoard("keyCount", (byte) counts[2]);
		setBoard("freeCells", counts[3]);
		setBoard("tilesLeft", (byte) toClear);
		setBoard("timerElapsed", 0);
		((char[]) board("hudText"))[1] = (char) ('0' + turns);
		setBoard("cursorX", x);
		setBoard("cursorY", y);
		// The board is marked for redraw, and two frames pass, so the new cells are in place
		// before the first key.
		setBoard("dirty", true);
		Phone.frames(2);
	}

	/** The board as layout() writes it. */
	static String rows() {
		byte[] cells = (byte[]) board("cells");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 48; i++) {
			// The & 0xff is needed because 128-132 are negative as bytes. No newline follows the
			// last row, so the result matches rows(...) with String.join.
			text.append(TILES.charAt(Arrays.binarySearch(CELLS, cells[i] & 0xff))).append(i % 8 == 7 && i < 47 ? "\n" : "");
		}
		return text.toString();
	}

	static String rows(String... rows) {
		return String.join("\n", rows);
	}

	/** Presses the key, then waits for the board to take keys again. */
	static void move(int key) {
		Phone.press(key);
		// The wait ends when play leaves state 53, as on a win or loss, or when the board is back
		// in its idle state 0.
		Phone.until(() -> Phone.state() != 53 || (Integer) board("state") == 0);
	}

	static String caption() {
		return new String((char[]) board("caption"));
	}

	static String widgetText() {
		return new String(((Menu) Phone.get("activeWidget")).bodyText);
	}

	@Test
	public void a1_puzzleMenuAndStageTintedPreGameMenu() {
		Phone.start();
		Phone.toMainMenu();
		assertFalse(Phone.items().contains(Phone.text(775)));
		Phone.typeCheat();
		Phone.choose(663);
		Phone.choose(1339);
		Phone.arrive(4);
		Phone.choose(775);
		Phone.arrive(30);
		assertEquals(Arrays.asList(Phone.text(1698), Phone.text(1702), Phone.text(1694), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(1698);
		Phone.arrive(32);
		assertEquals(Arrays.asList(Phone.text(732), Phone.text(718), Phone.text(775), Phone.text(754), Phone.text(714)), Phone.items());
		assertEquals(Phone.text(1698), widgetText());
		// Stage 1's backdrop is tinted with its colour 0xD7A8C8.
		int[] pixel = new int[1];
		((javax.microedition.lcdui.Image) ((CacheEntry) Phone.get("tileImage")).value).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The alpha byte is masked off, because getRGB returns ARGB.
		assertEquals(0xD7A8C8, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void a2_helpTutorialPromptsWaitForTheirKey() {
		Phone.choose(718);
		Phone.arrive(45);
		Phone.until(() -> Phone.text(1706).equals(GameScene.bannerText));
		Phone.press(Phone.LEFT);
		assertEquals(Phone.text(1706), GameScene.bannerText);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.text(1719).equals(GameScene.bannerText));
		Phone.press(Phone.FIRE);
		// The prompt is gone; clearing a group on the demo board brings the next one, pointing at the count.
		assertNull(GameScene.bannerText);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.text(1737).equals(GameScene.bannerText));
		assertTrue(GameScene.hintArrowX[0] > 0);
		Phone.press(Phone.CLEAR);
		Phone.arrive(32);
		assertEquals(Phone.text(718), Phone.menu().currentItem());
	}

	@Test
	public void a3_playClearsTheGroupUnderTheCursor() {
		Phone.choose(732);
		Phone.arrive(52);
		assertEquals("Stage 1", widgetText());
		Phone.press(Phone.FIRE);
		Phone.arrive(53);
		assertEquals("Clear: 20", caption());
		// The cursor starts on (4, 5), and two LEFTs bring it to the middle of "bbb", which is 3
		// tiles. That gives score 3 and 20 - 3 = 17 left to clear.
		layout(4, 5, 9, 20, "........", "........", "........", "........", "..c.a...", "aabbbc..");
		move(Phone.LEFT);
		move(Phone.LEFT);
		assertEquals(2, board("cursorX"));
		move(Phone.FIRE);
		assertEquals(3, board("score"));
		assertEquals("Clear: 17", caption());
		assertEquals(-1, rows().indexOf('b'));
	}

	@Test
	public void a4_keyOneTurnsTheSlideForATurn() {
		layout(0, 5, 9, 20, "........", "........", "........", "........", "........", "ab......");
		// Key '1' puts the board in state 4, so the next direction key picks the slide. Here the
		// tiles slide right, and the turns drop from 9 to 8.
		Phone.press('1');
		assertEquals(4, board("state"));
		move(Phone.RIGHT);
		assertEquals(rows("........", "........", "........", "........", "........", "......ab"), rows());
		assertEquals("x8", new String((char[]) board("hudText")));
		// A second slide leaves the turn count at 8.
		Phone.press('1');
		move(Phone.RIGHT);
		assertEquals("x8", new String((char[]) board("hudText")));
	}

	@Test
	public void a5_pauseMenu() {
		Phone.press(Phone.CLEAR);
		Phone.arrive(37);
		assertEquals(Arrays.asList(Phone.text(740), Phone.text(718), Phone.text(647), Phone.text(1323), Phone.text(775), Phone.text(754),
				Phone.text(714)), Phone.items());
		Phone.choose(647);
		assertEquals(Phone.text(639), Phone.menu().currentItem());
		assertTrue(SoundPlayer.active);
		Phone.choose(1323);
		assertEquals(Phone.text(1331), Phone.menu().currentItem());
		Phone.choose(718);
		Phone.arrive(42);
		Phone.press(Phone.CLEAR);
		Phone.arrive(37);
		Phone.choose(775);
		Phone.arrive(40);
		Phone.choose(624);
		Phone.arrive(37);
		Phone.choose(740);
		Phone.arrive(53);
		// Coming back to the phone's screen pauses the game.
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		Phone.arrive(37);
		Phone.choose(740);
		Phone.arrive(53);
	}

	@Test
	public void a6_clearedStageTallyBestScoreAndNextStage() {
		// The last charge and the last tiles to clear go together: the stage is cleared.
		layout(0, 5, 0, 2, "........", "........", "........", "........", "........", "aa@.....");
		// With one charge and 2 tiles to clear, clearing "aa" ends the stage as cleared.
		setBoard("ammo", (byte) 1);
		move(Phone.FIRE);
		Phone.arrive(54);
		assertEquals("\n" + Phone.text(1660) + "\n+50\n\n", widgetText());
		Phone.press(Phone.FIRE);
		Phone.until(() -> (Byte) Phone.get("puzzlePhase") == 8);
		Phone.frames(2);
		// The tally reads 5 + 50 + 0 = 55, which becomes the best limited score.
		assertEquals("5\n50\n0\n55\n", new String(((Menu) Phone.get("summaryMenu")).bodyText));
		Phone.press(Phone.FIRE);
		Phone.arrive(56);
		assertEquals(Arrays.asList(Phone.text(1174), Phone.text(754), Phone.text(714)), Phone.items());
		assertEquals(55, GameScene.bestLimitedScore);
		byte[] saved = Phone.savedRecord();
		// Bytes 20 and 21 hold the score high byte first. The low byte is masked so a value of 128
		// or more does not go negative.
		assertEquals(55, (saved[20] << 8) + (saved[21] & 0xff));
		Phone.choose(1174);
		Phone.arrive(47);
		Phone.typeCheat();
		Phone.arrive(52);
		assertEquals("Stage 2", widgetText());
		Phone.press(Phone.FIRE);
		Phone.arrive(53);
	}

	@Test
	public void a7_lostStageResultsAndHighScores() {
		layout(0, 5, 0, 20, "........", "........", "........", "........", "........", "ab......");
		move(Phone.FIRE);
		Phone.arrive(55);
		assertEquals(Phone.text(1619), widgetText());
		Phone.press(Phone.FIRE);
		Phone.arrive(56);
		assertEquals(Arrays.asList(Phone.text(1694), Phone.text(1178), Phone.text(754), Phone.text(714)), Phone.items());
		Phone.choose(1178);
		Phone.arrive(58);
		Phone.choose(624);
		Phone.arrive(56);
		assertEquals(Phone.text(1178), Phone.menu().currentItem());
		Phone.choose(1694);
		Phone.arrive(62);
		assertEquals(Phone.text(1698) + ":\n55\n" + Phone.text(1702) + ":\n0\n", widgetText());
		Phone.press(Phone.CLEAR);
		Phone.arrive(30);
		Phone.choose(1698);
		Phone.arrive(32);
		Phone.choose(732);
		Phone.arrive(52);
		Phone.press(Phone.FIRE);
		Phone.arrive(53);
	}

	@Test
	public void b1_aGroupOfOneIsNotCleared() {
		layout(0, 5, 9, 20, "........", "........", "........", "........", "b.......", "ab......");
		move(Phone.FIRE);
		assertEquals(rows("........", "........", "........", "........", "b.......", "ab......"), rows());
		assertEquals(0, board("score"));
		assertEquals("Clear: 20", caption());
	}

	@Test
	public void b2_specialTiles() {
		// A gem takes every tile of its colour.
		layout(1, 5, 9, 20, "........", "........", "........", "a.......", "b.......", "Aab.a...");
		move(Phone.LEFT);
		move(Phone.FIRE);
		assertEquals(rows("........", "........", "........", "........", "........", "bb......"), rows());
		// A coin takes the eight tiles around it.
		layout(0, 4, 9, 20, "........", "........", "........", "ab.b....", "bob.....", "aca.....");
		move(Phone.RIGHT);
		move(Phone.FIRE);
		assertEquals(rows("........", "........", "........", "........", "........", "b......."), rows());
		// A key deals the tiles again.
		layout(0, 5, 9, 20, "........", "........", "........", "........", "abab....", "bkba....");
		move(Phone.RIGHT);
		move(Phone.FIRE);
		assertEquals(-1, rows().indexOf('k'));
		// The layout had 7 tiles a-e and a key. After the deal, the key is gone and 7 tiles a-e
		// remain.
		assertEquals(7, rows().replaceAll("[^a-e]", "").length());
	}

	@Test
	public void b3_theSlideClosesGapsDownThenColumnsLeft() {
		// UP moves the cursor to the "bb" on row 4. Once they are cleared, 'c' drops onto 'a', and
		// the empty column 1 closes to the left.
		layout(2, 5, 9, 20, "........", "........", "........", "..c.....", "a.bb....", "a.aab...");
		move(Phone.UP);
		move(Phone.FIRE);
		assertEquals(rows("........", "........", "........", "........", "ac......", "aaab...."), rows());
	}

	@Test
	public void b4_limitedStageIsLostWithChargesLeft() {
		layout(0, 5, 0, 2, "........", "........", "........", "........", "........", "aa@.....");
		// Three charges remain when the last 2 tiles go, so the stage is lost rather than cleared.
		setBoard("ammo", (byte) 3);
		move(Phone.FIRE);
		Phone.arrive(55);
		assertEquals(Phone.text(1629), widgetText());
	}

	@Test
	public void b5_timedModeTimerPushAndClearedStage() {
		Phone.press(Phone.FIRE);
		Phone.arrive(56);
		Phone.choose(754);
		Phone.choose(620);
		Phone.arrive(4);
		Phone.choose(775);
		Phone.choose(1702);
		Phone.choose(732);
		Phone.arrive(47);
		Phone.typeCheat();
		Phone.arrive(52);
		Phone.press(Phone.FIRE);
		Phone.arrive(53);
		// When the clock runs out, the hero pushes a tile aside and it turns grey.
		layout(0, 5, 9, 2, "........", "........", "........", "........", "b.......", "a@c.....");
		// Setting the elapsed time to the limit makes the clock run out on the next tick. The wait
		// ends when the timer restarts from 0.
		setBoard("timerElapsed", (Integer) board("timeLimit"));
		Phone.until(() -> (Integer) board("timerElapsed") == 0);
		assertEquals(1, rows().replaceAll("[^0-4]", "").length());
		assertEquals(1, rows().replaceAll("[^@]", "").length());
		// A clear next to the hero scores double and sets the clock back; the stage is cleared
		// with charges left.
		layout(0, 5, 0, 2, "........", "........", "........", "........", "........", "aa@.....");
		move(Phone.FIRE);
		// Two tiles next to the hero, doubled, give 4.
		assertEquals(4, board("score"));
		Phone.arrive(54);
	}
}
