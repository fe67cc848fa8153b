import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CasinoXXX as MicroEmulator's windowless host does, in this JVM, and presses its keys. */
public class Phone {
	/**
	 * Arrow, fire and soft keys go in as negative codes; digits and # go in as their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Milliseconds one waitFor may take before the test fails.
	 */
	public static final long TIMEOUT = 20000L;

	public final CasinoXXX midlet;
	public final GameCanvas game;

	private Phone(CasinoXXX midlet) {
		this.midlet = midlet;
		this.game = (GameCanvas) midlet.display.getCurrent();
	}

	/** A new phone with an empty record store, or with the given file record store kept between starts. */
	public static Phone start(String... rms) {
		// Cleared so the start wait cannot see the MIDlet of an earlier test.
		MIDletBridge.setCurrentMIDlet(null);
		// The system class loader is used so that the game classes match the test's own and the
		// casts to CasinoXXX and GameCanvas hold.
		String[] base = {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml"};
		String[] args = new String[base.length + rms.length + 1];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(rms, 0, args, base.length, rms.length);
		// The MIDlet class name goes last, after all options.
		args[args.length - 1] = "CasinoXXX";
		Headless.main(args);
		waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof CasinoXXX
			&& ((CasinoXXX) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameCanvas);
		return new Phone((CasinoXXX) MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a phone and chooses English on the first run's language menu: the title shows. */
	public static Phone atTitle() {
		Phone p = start();
		waitFor("the language menu", () -> p.game.screenState == 2 && p.game.menuOpen);
		p.press(FIRE, () -> p.game.subState == 3);
		return p;
	}

	/** Starts a phone and goes on to the main menu. */
	public static Phone atMainMenu() {
		Phone p = atTitle();
		p.press(FIRE, () -> p.game.subState == 2 && p.game.menuOpen);
		return p;
	}

	/** Holds the key down until the game has done what it should with it, then lets it go. */
	public void press(int key, BooleanSupplier done) {
		game.keyPressed(key);
		try {
			waitFor("key " + key, done);
		} finally {
			game.keyReleased(key);
		}
	}

	/** Sets the amount in the open bet popup as a player does: left/right picks the digit, up/down changes it. */
	public void amount(long target) {
		while (game.amount != target) {
			// The digit is the highest power of ten that fits in the gap, at most the seventh. A
			// gap of 15 picks digit 1 and a gap of 5 picks digit 0.
			long diff = Math.abs(target - game.amount);
			int digit = 0;
			for (long step = 10L; step <= diff && digit < 6; step *= 10L)
				digit++;
			while (game.digitIndex != digit) {
				final int want = game.digitIndex + (game.digitIndex < digit ? 1 : -1);
				press(game.digitIndex < digit ? LEFT : RIGHT, () -> game.digitIndex == want);
			}
			final long before = game.amount;
			// The wait is for any change, since the size of one step is the game's own. The loop
			// ends only when the amount equals the target.
			press(target > before ? UP : DOWN, () -> game.amount != before);
		}
	}

	/** Fire opens the bet popup on the spot under the cursor; the amount is set and fire places it. */
	public void bet(long amount) {
		press(FIRE, () -> game.popupOpen && game.popupType == 2);
		amount(amount);
		// The popup may close or turn into another one, as when the table refuses the bet.
		press(FIRE, () -> !game.popupOpen || game.popupType != 2);
	}

	/** A Random whose nextInt() gives these values in turn, to fix what is dealt, spun or rolled. */
	public static Random deck(final int... values) {
		// Only nextInt() is fixed; the other Random methods stay random. The values repeat in a
		// cycle.
		return new Random() {
			private int next;

			public int nextInt() {
				return values[next++ % values.length];
			}
		};
	}

	/** Moves down the open menu to its item at that place, as the player does. */
	public void down(int times) {
		for (int i = 0; i < times; i++)
			press(DOWN, () -> !game.downHeld);
	}

	/** The save record "CXData" as the game wrote it. */
	public static byte[] save() {
		try {
			// false: the store is not created, so a missing save fails the test.
			RecordStore rs = RecordStore.openRecordStore("CXData", false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public int menuType() {
		return ((Integer) field(game, "menuType")).intValue();
	}

	/** The text of the open popup, as the game wrapped it. */
	public String popupText() {
		// The wrapped popup text is kept by the game's font object.
		return (String) field(game.font, "text");
	}

	/** A private field of the table that is open. */
	public Object screen(String name) {
		return field(field(game, "activeScreen"), name);
	}

	public static Object field(Object owner, String name) {
		try {
			// getDeclaredField sees only fields declared on the runtime class itself, not
			// inherited ones.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT;
		// Polls every 10 ms. The failure message adds the game's state.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + state());
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static String state() {
		Object m = MIDletBridge.getCurrentMIDlet();
		if (!(m instanceof CasinoXXX))
			return ": no game running";
		Object d = ((CasinoXXX) m).display.getCurrent();
		if (!(d instanceof GameCanvas))
			return ": showing " + d;
		GameCanvas g = (GameCanvas) d;
		return ": screenState " + g.screenState + ", subState " + g.subState + ", menuOpen " + g.menuOpen
			+ ", popupOpen " + g.popupOpen + " (type " + g.popupType + ", id " + g.popupId + ")";
	}

	/** Ends the game as destroyApp does, and waits until its loop has told MicroEmulator. */
	public void stop() {
		game.stopped = true;
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
