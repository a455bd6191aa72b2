/*
 * Tests the round and the local high-score flow on the one emulated MIDlet shared by all tests.
 * Each test begins at the menu, and most leave through the score screens, so the next test finds
 * the menu again. The tests read public fields such as screen state, page, board rows and the
 * sprite's position and frame. They read pixels only where drawing itself is under test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {
	private GameMIDlet midlet;
	private HighScoreCanvas scores;

	@Before
	public void start() throws Exception {
		// The same MIDlet, and so the same score canvas with its board, serves every test unless a
		// test has ended it.
		midlet = Emulator.start();
		scores = midlet.scores;
	}

	@Test
	public void roundWalksMovesScoresAndEndsOnTheNameScreen() throws Exception {
		Emulator.choose(midlet, 0);
		GameScreen game = midlet.game;
		// Seeing frame 1 and then 0 shows that the walk thread is running and wraps over its two
		// frames before any key is sent.
		Emulator.waitFor(() -> game.player.frame == 1);
		Emulator.waitFor(() -> game.player.frame == 0);
		// -3 acts as LEFT here: posX becomes 80 - 4 = 76 and the sequence becomes the mirrored 1.
		game.keyPressed(-3);
		assertEquals(76, game.player.posX);
		assertEquals(1, game.player.sequence);
		game.keyPressed(-4);
		assertEquals(0, game.player.sequence);
		game.keyPressed(-5);
		game.keyPressed(-5);
		// Two FIREs make 200. The left soft key then opens state 1 on the score canvas with that
		// score and gameId 1.
		game.keyPressed(-6);
		assertFalse(GameScreen.playing);
		Emulator.waitFor(() -> midlet.display.getCurrent() == scores);
		assertEquals(1, scores.screenState);
		assertEquals(200, scores.score);
		assertEquals(1, scores.gameId);
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
		Emulator.leave(midlet);
	}

	@Test
	public void spriteIsDrawnClippedAndMirrored() throws Exception {
		GameScreen game = midlet.game;
		Image screen = Image.createImage(176, 220);
		int[] row = new int[24];
		for (int sequence = 0; sequence < 2; sequence++) {
			game.player.init(0, 0, true, 0, 0);
			// Both walk frames have zero offset, so the 16 × 16 body starts exactly at 40, 100.
			game.player.update(40, 100, sequence, true);
			game.paint(screen.getGraphics());
			// the body fills x 40..55, y 100..115; the 8x8 foot stands under its left half, or its
			// right half when mirrored
			screen.getRGB(row, 0, 24, 36, 118, 24, 1);
			for (int x = 36; x < 60; x++) {
				boolean foot = sequence == 0 ? x >= 40 && x < 48 : x >= 48 && x < 56;
				// getRGB returns ARGB, so the alpha byte is masked off before comparing.
				assertEquals("x " + x, foot ? 0x3366CC : 0xFFFFFF, row[x - 36] & 0xFFFFFF);
			}
		}
		// played once, without loop, a sequence runs to its last frame and holds it
		for (int i = 0; i < 3; i++) {
			game.player.update(40, 100, 0, false);
		}
		assertTrue(game.player.isAtSequenceEnd());
	}

	@Test
	public void savedNameAndScoreAreReadBackByANewCanvas() throws Exception {
		Emulator.playRound(midlet, 300);
		assertEquals(1, scores.screenState);
		Emulator.press(scores, -5);
		Emulator.waitFor(() -> midlet.display.getCurrent() == scores.nameForm);
		scores.nameField.setString("Ann7");
		// The OK command is delivered straight to the listener with the form as its source.
		scores.commandAction(scores.okCommand, scores.nameForm);
		assertEquals("Ann7", scores.playerName);
		Emulator.waitFor(() -> midlet.display.getCurrent() == scores);
		// After saving, insertIndex stands one past the new entry's place on the board.
		int place = scores.insertIndex - 1;
		Emulator.press(scores, -6);
		assertEquals(2, scores.screenState);
		assertEquals("Ann7", scores.rankNames[place]);
		assertEquals("300", scores.rankScores[place]);
		// The five saved scores stay in descending order after the insert.
		for (int i = 1; i < 5; i++) {
			assertTrue(Integer.parseInt(scores.rankScores[i - 1]) >= Integer.parseInt(scores.rankScores[i]));
		}
		// A second canvas built on the same display and menu loads the saved data again. Matching
		// fields therefore show that the name and board were stored, not only held in memory.
		HighScoreCanvas restarted = new HighScoreCanvas(midlet.display, midlet.menu);
		assertEquals("Ann7", restarted.playerName);
		assertArrayEquals(scores.rankNames, restarted.rankNames);
		assertArrayEquals(scores.rankScores, restarted.rankScores);
		Emulator.leave(midlet);
	}

	@Test
	public void invalidNamesAreRefusedAndLeavingDoesNotSave() throws Exception {
		Emulator.playRound(midlet, 100);
		String name = scores.playerName;
		String[] board = scores.rankNames.clone();
		Emulator.press(scores, -5);
		Emulator.waitFor(() -> midlet.display.getCurrent() == scores.nameForm);
		TextField field = scores.nameField;
		// An empty name and a name with a hyphen are both refused. Each shows an Alert, keeps the
		// old name and returns to the form.
		for (String bad : new String[] { "", "a-b" }) {
			field.setString(bad);
			scores.commandAction(scores.okCommand, scores.nameForm);
			Emulator.waitFor(() -> midlet.display.getCurrent() instanceof Alert);
			assertEquals(name, scores.playerName);
			Emulator.waitFor(() -> midlet.display.getCurrent() == scores.nameForm);
		}
		// Cancel closes the form without saving. The right soft key then reaches state 2 with the
		// board unchanged.
		scores.commandAction(scores.cancelCommand, scores.nameForm);
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
		assertArrayEquals(board, scores.rankNames);
		Emulator.leave(midlet);
	}

	@Test
	public void noHighScoreShowsTheLocalBoard() throws Exception {
		// With 0 points nothing enters the board, and the canvas moves to state 6 without any key.
		Emulator.playRound(midlet, 0);
		Emulator.waitFor(() -> scores.screenState == 6);
		Emulator.leave(midlet);
	}

	@Test
	public void upAndDownPageTheBoard() throws Exception {
		Emulator.playRound(midlet, 0);
		Emulator.press(scores, -2);
		assertEquals(1, scores.pageIndex);
		// At the last page a second DOWN changes nothing, so it is tapped; press would fail for
		// want of an effect.
		Emulator.tap(scores, -2);
		assertEquals(1, scores.pageIndex);
		Emulator.press(scores, -1);
		assertEquals(0, scores.pageIndex);
		Emulator.leave(midlet);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// Item 3 sets exitOnBack and opens state 40. The right soft key there must end the MIDlet,
		// which shows as the emulator's current MIDlet changing.
		Emulator.choose(midlet, 3);
		Emulator.waitFor(() -> midlet.display.getCurrent() == scores && scores.screenState == 40);
		Emulator.press(scores, -7, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue(GameScreen.exitRequested);
		assertFalse(GameScreen.playing);
	}
}
