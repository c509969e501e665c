/*
 * One emulated phone is played from launch to exit: splashes and sound prompt, title, main menu,
 * options, help and about, the hidden menu opened by typing 3-1-3-3-7 with its sound test, info
 * pages, saves and level list, then a level paused by hiding the canvas or the MIDlet, and the
 * exit prompt. Each test starts on the screen the previous one left, so the tests rely on name
 * order within one run.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One phone, played from launch to exit: the tests build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchAndMenusTest {

	/**
	 * The text of the open widget, read as a Menu's bodyText, such as the help or about page.
	 */
	private static String widgetText() {
		return new String(((Menu) Phone.get("activeWidget")).bodyText);
	}

	private static void untilSaved() {
		// The saved record is read only once stage is back to -1 and the gauge is hidden.
		Phone.until(() -> GameScene.stage == -1 && !(Boolean) Phone.get("gaugeShown"));
	}

	@Test
	public void a_launchShowsThreeSplashesWhileLoadingThenAsksForSound() {
		// Phone.start launches the emulator only if no canvas exists yet.
		Phone.start();
		List<Integer> seen = new ArrayList<>();
		Phone.until(() -> {
			int state = Phone.state();
			// Consecutive repeats are dropped, so seen holds 78, 1, 2, 5 when the three splashes
			// and the prompt pass in order.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
				seen.add(state);
			}
			return state == 5;
		});
		Phone.arrive(5);
		assertEquals(Arrays.asList(78, 1, 2, 5), seen);
		assertEquals("loading ended under the splashes", -1, GameScene.stage);
		assertEquals(100, Phone.get("progress"));
		assertEquals("first run stores an empty save", 41, Phone.savedRecord().length);
		assertEquals(Arrays.asList(Phone.text(620), Phone.text(624)), Phone.items());
		assertEquals(Phone.text(624), Phone.menu().currentItem());
		// The prompt opens on No; UP moves to Yes, which turns sound on and leads to state 3.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.arrive(3);
		assertTrue(SoundPlayer.active);
	}

	@Test
	public void b_titleOpensTheMainMenuWithTitleMusic() {
		Phone.press(Phone.FIRE);
		Phone.arrive(4);
		assertEquals(Arrays.asList(Phone.text(726), Phone.text(635), Phone.text(718), Phone.text(722), Phone.text(714)), Phone.items());
		// 2049 is the id DataFilesTest reads as a DataBuffer; here it plays looping under the main
		// menu.
		assertEquals((short) 2049, Phone.field(SoundPlayer.class, "currentIndex"));
		assertEquals(true, Phone.field(SoundPlayer.class, "looping"));
	}

	@Test
	public void c_optionsToggleSoundAndVibration() {
		Phone.choose(635);
		assertEquals(80, Phone.state());
		assertEquals(Arrays.asList(Phone.text(639), Phone.text(1323), Phone.text(1339)), Phone.items());
		// Each FIRE on the first option flips its text between 647 and 639 and switches
		// SoundPlayer.active.
		Phone.press(Phone.FIRE);
		assertEquals(Phone.text(647), Phone.menu().currentItem());
		assertFalse(SoundPlayer.active);
		Phone.press(Phone.FIRE);
		assertEquals(Phone.text(639), Phone.menu().currentItem());
		assertTrue(SoundPlayer.active);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(Phone.text(1331), Phone.menu().currentItem());
		assertEquals(false, Phone.get("vibrationOn"));
		Phone.choose(1339);
		assertEquals(4, Phone.state());
		assertEquals(Phone.text(635), Phone.menu().currentItem());
	}

	@Test
	public void d_helpAndAboutShowTheirTextsScrollAndGoBack() {
		Phone.choose(718);
		assertEquals(6, Phone.state());
		assertEquals(Phone.text(1378), widgetText());
		Phone.press(Phone.CLEAR);
		assertEquals(4, Phone.state());
		assertEquals(Phone.text(718), Phone.menu().currentItem());
		Phone.choose(722);
		assertEquals(7, Phone.state());
		assertEquals(Phone.text(40), widgetText());
		Menu about = (Menu) Phone.get("activeWidget");
		// The about text is longer than its window, so one DOWN scrolls it by one line.
		assertTrue(about.lineCount > about.visibleLineCount);
		Phone.press(Phone.DOWN);
		assertEquals(1, about.firstVisibleLine);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(4, Phone.state());
		assertEquals(Phone.text(722), Phone.menu().currentItem());
	}

	@Test
	public void e_hiddenMenuInfoPagesDeviceKeysAndSoundTest() {
		Phone.typeCheat();
		assertEquals(70, Phone.state());
		// The "----" separators are items too, so choose() counts them when it picks the shorter
		// way round.
		assertEquals(Arrays.asList(Phone.text(809), Phone.text(813), Phone.text(817), "----", Phone.text(663), Phone.text(829),
				Phone.text(823), "----", Phone.text(797), Phone.text(785), Phone.text(791), Phone.text(1339)), Phone.items());
		Phone.choose(797);
		assertEquals(Arrays.asList("GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"), Phone.items());
		Phone.press(Phone.DOWN);
		// DOWN then FIRE plays the second entry, setting currentIndex to 1075; TITLE, two further
		// down, sets 2049.
		Phone.press(Phone.FIRE);
		assertEquals((short) 1075, Phone.field(SoundPlayer.class, "currentIndex"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // the title music, once
		assertEquals((short) 2049, Phone.field(SoundPlayer.class, "currentIndex"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(70, Phone.state());
		Phone.choose(785);
		assertEquals(73, Phone.state());
		// (?s) lets the final .* run over newlines: width x height on the first line, then a
		// number not starting with 0.
		assertTrue("screen size and memory", widgetText().matches("(?s)" + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight + "\n[1-9][0-9]*.*"));
		Phone.press(Phone.FIRE);
		assertEquals(Phone.text(785), Phone.menu().currentItem());
		Phone.choose(791);
		assertEquals(75, Phone.state());
		// The key test echoes the last key code: FIRE's -5 here, then 57.
		assertEquals("*3-1-3-3-7 to escape*\n\n" + Phone.FIRE, widgetText());
		Phone.press(57);
		assertEquals("*3-1-3-3-7 to escape*\n\n57", widgetText());
		Phone.typeCheat();
		assertEquals(70, Phone.state());
	}

	@Test
	public void f_hiddenMenuUnlocksPuzzleSavesAndResets() {
		// Choosing 663 turns it into 655; 829 then saves 1 at byte 19 and 823 sets it back to 0,
		// after which item 663 is offered again.
		Phone.choose(663);
		assertEquals(Phone.text(655), Phone.menu().currentItem());
		Phone.choose(829);
		assertEquals(77, Phone.state());
		untilSaved();
		assertEquals("puzzle bit saved", 1, Phone.savedRecord()[19]);
		Phone.press(Phone.FIRE);
		Phone.choose(823);
		assertEquals(72, Phone.state());
		untilSaved();
		assertEquals(0, Phone.savedRecord()[19]);
		Phone.press(Phone.FIRE);
		assertEquals(70, Phone.state());
		assertTrue(Phone.items().contains(Phone.text(663)));
	}

	@Test
	public void g_hiddenMenuTutorialSummaryAndLevelSelect() {
		Phone.choose(813);
		assertEquals(26, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(70, Phone.state());
		Phone.choose(817);
		assertEquals(10, Phone.state());
		assertTrue(widgetText().contains(Phone.text(1296)));
		// The summary is paged with FIRE; the loop stops once it leaves state 10, after at most 10
		// presses.
		for (int page = 0; page < 10 && Phone.state() == 10; page++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(4, Phone.state());
		assertEquals("the main menu loops the title music played once before", true, Phone.field(SoundPlayer.class, "looping"));
		// The summary ends on the main menu, so the sequence is typed again to reach the level
		// list.
		Phone.typeCheat();
		Phone.choose(809);
		assertEquals(Arrays.asList("bz_level1", "bz_level2", "bz_level3", "bz_level4", "bz_level5"), Phone.items());
		Phone.press(Phone.FIRE);
		Phone.arrive(16);
		assertEquals((byte) 1, Phone.get("levelNumber"));
	}

	@Test
	public void h_hidingTheGameInStoryPlayPausesSoundAndOpensThePauseMenu() {
		for (int i = 0; i < 10 && !(Boolean) Phone.get("allowContinue"); i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.choose(1170);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
		// Hiding the canvas stops sound; showing it again opens the pause state 12 and turns sound
		// back on.
		GameCanvas.instance.hideNotify();
		assertFalse(SoundPlayer.active);
		GameCanvas.instance.showNotify();
		Phone.arrive(12);
		assertTrue(SoundPlayer.active);
		Phone.choose(635);
		assertEquals(112, Phone.state());
		Phone.choose(1339);
		assertEquals(12, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
		App app = (App) AppUtil.midlet;
		app.pauseApp();
		assertFalse(SoundPlayer.active);
		app.startApp();
		Phone.arrive(12);
		assertTrue(SoundPlayer.active);
		Phone.press(Phone.CLEAR);
		assertEquals(4, Phone.state());
	}

	@Test
	public void i_exitAsksThenEndsTheMidlet() throws Exception {
		// CLEAR on the main menu asks to exit with No selected; FIRE on No goes back.
		Phone.press(Phone.CLEAR);
		assertEquals(8, Phone.state());
		assertEquals(Phone.text(624), Phone.menu().currentItem());
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.state());
		assertEquals(Phone.text(714), Phone.menu().currentItem());
		App app = (App) AppUtil.midlet;
		Phone.choose(714);
		Phone.press(Phone.UP);
		// keyPressed is called directly rather than through press(), which would then wait for the
		// key to be taken and for two more frames; only the MIDlet's end is awaited.
		GameCanvas.instance.keyPressed(Phone.FIRE);
		Phone.until(() -> AppUtil.midlet == null);
		assertEquals(127, Phone.state());
		// The emulator no longer runs this App; the test still calls destroyApp itself.
		assertNotSame(app, org.microemu.MIDletBridge.getCurrentMIDlet());
		app.destroyApp(true);
	}
}
