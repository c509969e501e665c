/*
 * Stores a save record for level 3 with the puzzle unlock byte set, then checks the main menu,
 * Continue, and that hiding the canvas during puzzle play opens the pause menu. The second test
 * starts where the first stops, so the fixed name order matters.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A phone whose save holds level 3 and the unlocked puzzle: the tests build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

	@Test
	public void a_mainMenuOffersContinueAndPuzzleFromTheSave() throws Exception {
		Phone.start();
		byte[] save = new byte[41];
		save[0] = 3;
		save[19] = 1;
		// The checksum is 76 plus bytes 0 to 39, wrapping as a byte: here 76 + 3 + 1 gives 80 in
		// byte 40.
		byte sum = 76;
		for (int i = 0; i < 40; i++) {
			sum += save[i];
		}
		save[40] = sum;
		RecordStore store = RecordStore.openRecordStore("bzsave", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
		Phone.arrive(5);
		Phone.press(Phone.FIRE);
		Phone.arrive(3);
		assertFalse("sound was declined", SoundPlayer.active);
		Phone.press(Phone.FIRE);
		Phone.arrive(4);
		assertEquals(Arrays.asList(Phone.text(1174), Phone.text(726), Phone.text(775), Phone.text(635), Phone.text(718),
				Phone.text(722), Phone.text(714)), Phone.items());
		Phone.press(Phone.FIRE);
		Phone.arrive(16);
		assertEquals((byte) 3, Phone.get("levelNumber"));
	}

	@Test
	public void b_hidingTheGameInPuzzlePlayOpensThePuzzlePauseMenu() {
		Phone.press(Phone.CLEAR);
		Phone.choose(775);
		Phone.choose(1698);
		Phone.choose(732);
		Phone.arrive(47);
		Phone.typeCheat();
		Phone.arrive(52);
		// At most five presses, so a screen that never leaves state 52 fails the assertion instead
		// of looping.
		for (int i = 0; i < 5 && Phone.state() == 52; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(53, Phone.state());
		// Hiding then showing the canvas stands for an interruption during play.
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		Phone.arrive(37);
		assertEquals(Phone.text(740), Phone.menu().currentItem());
	}
}
