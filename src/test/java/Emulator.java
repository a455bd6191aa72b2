/*
 * Keeps one emulated GameMIDlet alive across tests and drives it through its public fields and
 * direct calls to keyPressed and commandAction. Every helper polls instead of listening for
 * events. waitFor checks a condition every 25 ms for about 5 s. The press helpers resend a key
 * until its effect shows, while tap sends it once.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless host, as a phone would, and drives it. */
final class Emulator {
	static GameMIDlet start() throws Exception {
		// The MIDlet is booted only when none, or another, is current, as after exitEndsTheMidlet.
		// exitRequested is static and is cleared first, so onScoresClosed does not end the new
		// MIDlet.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
			GameScreen.exitRequested = false;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		}
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// Returns only once startApp has finished, that is, once the score canvas exists and the
		// menu is showing.
		waitFor(() -> midlet.scores != null && midlet.display.getCurrent() == midlet.menu);
		return midlet;
	}

	static void choose(GameMIDlet midlet, int item) {
		midlet.menu.setSelectedIndex(item, true);
		// commandAction reads only the selected index, so selecting the item first is what picks
		// the action.
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
	}

	/** Plays a round from the menu that scores the given points, and ends it with the left soft key. */
	static void playRound(GameMIDlet midlet, int points) throws Exception {
		choose(midlet, 0);
		waitFor(() -> midlet.display.getCurrent() == midlet.game);
		// Sends one FIRE per 100 points, rounded up: 300 gives three presses, 0 gives none, 250
		// gives three.
		for (int i = 0; i < points; i += 100) {
			midlet.game.keyPressed(-5);
		}
		midlet.game.keyPressed(-6);
		waitFor(() -> midlet.display.getCurrent() == midlet.scores);
	}

	/** Presses a key on the score screens until it shows: a new state, page or screen. */
	static void press(HighScoreCanvas scores, int key) throws Exception {
		waitFor(() -> scores.display.getCurrent() == scores);
		// The state and page are captured before the key, so the effect means a change from what
		// was showing.
		int state = scores.screenState, page = scores.pageIndex;
		press(scores, key, () -> scores.screenState != state || scores.pageIndex != page || scores.display.getCurrent() != scores);
	}

	/**
	 * Presses a key until the effect holds: the canvas thread clears the key after each repaint, so
	 * one that comes before the repaint is drawn is lost, as on the phone.
	 */
	static void press(HighScoreCanvas scores, int key, BooleanSupplier effect) throws Exception {
		waitFor(() -> scores.display.getCurrent() == scores);
		// Tries up to five presses and waits up to 1 s (40 × 25 ms) after each. Checking the
		// effect before every press keeps a key that took effect from being sent again.
		for (int i = 0; i < 5 && !effect.getAsBoolean(); i++) {
			scores.keyPressed(key);
			for (int j = 0; j < 40 && !effect.getAsBoolean(); j++) {
				Thread.sleep(25);
			}
		}
		if (!effect.getAsBoolean()) {
			throw new AssertionError("key " + key + " had no effect");
		}
	}

	/** Presses a key once, for a key that shows nothing, and waits until the canvas thread has taken it. */
	static void tap(HighScoreCanvas scores, int key) throws Exception {
		waitFor(() -> scores.display.getCurrent() == scores);
		// A tap is never repeated, so a dropped key goes unnoticed here; callers that need it
		// check the result, as the debug-overlay loop does.
		scores.keyPressed(key);
		waitFor(() -> scores.lastKey == 0);
	}

	/** Leaves the score screens with the right soft key and waits for their thread to end. */
	static void leave(GameMIDlet midlet) throws Exception {
		press(midlet.scores, -7);
		waitFor(() -> midlet.display.getCurrent() == midlet.menu && midlet.scores.running);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 200 tries, about 5 s, then checks once more, so a condition met during
		// the last sleep still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
