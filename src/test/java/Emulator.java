import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless host, as a phone would, and drives it. */
final class Emulator {
	static GameMIDlet start() throws Exception {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
			GameScreen.exitRequested = false;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		}
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.scores != null && midlet.display.getCurrent() == midlet.menu);
		return midlet;
	}

	static void choose(GameMIDlet midlet, int item) {
		midlet.menu.setSelectedIndex(item, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
	}

	/** Plays a round from the menu that scores the given points, and ends it with the left soft key. */
	static void playRound(GameMIDlet midlet, int points) throws Exception {
		choose(midlet, 0);
		waitFor(() -> midlet.display.getCurrent() == midlet.game);
		for (int i = 0; i < points; i += 100) {
			midlet.game.keyPressed(-5);
		}
		midlet.game.keyPressed(-6);
		waitFor(() -> midlet.display.getCurrent() == midlet.scores);
	}

	/** Presses a key on the score screens and waits until their thread has read it. */
	static void press(HighScoreCanvas scores, int key) throws Exception {
		scores.keyPressed(key);
		waitFor(() -> scores.lastKey == 0);
	}

	/** Leaves the score screens with the right soft key and waits for their thread to end. */
	static void leave(GameMIDlet midlet) throws Exception {
		press(midlet.scores, -7);
		waitFor(() -> midlet.display.getCurrent() == midlet.menu && midlet.scores.running);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
