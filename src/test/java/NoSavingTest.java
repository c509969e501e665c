import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class NoSavingTest {

	@Test
	public void aSaveThatCannotBeWrittenAsksToPlayWithoutSaving() throws Exception {
		File phoneHome = new File("target/unwritable-phone/.microemulator");
		phoneHome.mkdirs();
		// MicroEmulator keeps the MIDlet's record stores in the folder suite-null: a file there cannot hold them.
		new File(phoneHome, "suite-null").createNewFile();
		// user.home decides where MicroEmulator keeps its stores, so they land under
		// target/unwritable-phone.
		Phone.startWithFileStores(phoneHome.getParentFile());
		// Failing to store the save leads to state 9, which offers 620 and 624.
		Phone.arrive(9);
		assertEquals(Arrays.asList(Phone.text(620), Phone.text(624)), Phone.items());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.arrive(5);
		assertEquals("saving is off", false, Phone.get("active"));
	}
}
