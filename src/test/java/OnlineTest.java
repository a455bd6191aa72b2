/*
 * Tests the online score screens against a ScoreServer on a free local port. A new server is
 * started for each test, so it begins with no data. The shared score canvas is pointed at it with
 * a password, as the Score-Gateway and Score-Password properties would do. Other players' scores
 * are posted straight to the server over HTTP. The canvas is then driven with soft keys to each
 * online state, and its rows, ranks and red marking are checked.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineTest {
	private GameMIDlet midlet;
	private HighScoreCanvas scores;
	private ScoreServer server;
	private String gateway;

	@Before
	public void start() throws Exception {
		midlet = Emulator.start();
		scores = midlet.scores;
		// Port 0 lets the system pick a free port, which is read back from the bound address.
		server = new ScoreServer(0);
		gateway = "http://127.0.0.1:" + server.server.getAddress().getPort();
		scores.gateway = gateway;
		// as a Score-Password setting would: every request must carry it
		scores.password = "s3cret";
	}

	@After
	public void stop() {
		// Stopping with delay 0 frees the port at once; the next test gets a new server with empty
		// data.
		server.server.stop(0);
	}

	/** What another phone sends: a player's score in a game. */
	private void upload(String name, int game, int score) throws Exception {
		// The body is not URL-encoded, so the names and passwords used here are plain letters and
		// digits.
		post("/scoreuppost/recvGS.aspx", "gameId=" + game + "&userName=" + name + "&userPass=" + scores.password + "&userScore=" + score);
	}

	private void post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(gateway + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// Asking for the response sends the request and waits for the server. A 403 or 404 reply
		// throws here and fails the test.
		connection.getInputStream().close();
	}

	/** A round with a new high score, left unsaved, as the given player: the board of state 2. */
	private void highScoreBoard(String name, int points) throws Exception {
		Emulator.playRound(midlet, points);
		assertEquals(1, scores.screenState);
		// Setting playerName directly makes the online requests that follow go out under this name
		// without using the name form.
		scores.playerName = name;
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
	}

	private void await(int state) throws Exception {
		Emulator.waitFor(() -> scores.screenState == state);
	}

	private String row(int k, int column) {
		// displayRows holds three columns per row (rank, name, score), laid out row after row:
		// row(2, 1) is element 7.
		return scores.displayRows[k * 3 + column];
	}

	/** What the canvas paints now, 176x220 pixels. */
	private int[] screen() {
		// The canvas's paint runs into an off-screen image, so the result does not depend on what
		// the display is showing.
		Image screen = Image.createImage(176, 220);
		scores.paint(screen.getGraphics());
		int[] pixels = new int[176 * 220];
		screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		return pixels;
	}

	/** The row of the online board that the canvas paints in red, or -1. */
	private int redRow() {
		int[] pixels = screen();
		for (int i = 0; i < pixels.length; i++) {
			int red = pixels[i] >> 16 & 0xFF, green = pixels[i] >> 8 & 0xFF, blue = pixels[i] & 0xFF;
			if (red > 200 && green < 80 && blue < 80) {
				// Takes the first strongly red pixel, scanning from the top. Board rows start at y
				// 32 and are rowHeight apart, so with a rowHeight of 16 a pixel at y 50 falls in
				// row 1.
				return (i / 176 - 32) / scores.rowHeight;
			}
		}
		return -1;
	}

	@Test
	public void newNameSignsUpAndSeesItsScoreAndRank() throws Exception {
		upload("Top", 1, 900);
		highScoreBoard("Neo", 300);
		Emulator.press(scores, -6);
		// An unregistered name ends in state 3, while registered names end in state 4 or 5. Neo's
		// 300 ranks second under Top's 900.
		await(3);
		assertEquals("Top", row(0, 1));
		assertEquals("Neo", row(1, 1));
		assertEquals("300", row(1, 2));
		assertEquals("您的得分 :300", row(2, 1));
		assertEquals("您的排名:2", row(2, 2));
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
		Emulator.leave(midlet);
	}

	@Test
	public void registeredNameInTheTopFiveSeesItsRowInRed() throws Exception {
		// Neo is signed up first with the canvas's password, so the same name is accepted when the
		// canvas sends it.
		post("/scoreuppost/signup.aspx", "userName=Neo&userPass=" + scores.password);
		upload("Top", 1, 900);
		highScoreBoard("Neo", 300);
		Emulator.press(scores, -6);
		await(4);
		// rowCount is the last row's index, not a count: two players give 1, five give 4, and an
		// empty board gives 0 with one message row.
		assertEquals(1, scores.rowCount);
		assertEquals("Neo", row(1, 1));
		assertEquals(1, redRow());
		Emulator.press(scores, -7);
		Emulator.leave(midlet);
	}

	@Test
	public void registeredNameRankedOverFiveSeesItsScoreRankAndBestPlace() throws Exception {
		post("/scoreuppost/signup.aspx", "userName=Neo&userPass=" + scores.password);
		// P1 to P6 score 1000 to 6000 in game 1, so Neo's 300 is seventh and falls outside the
		// five rows shown.
		for (int i = 1; i <= 6; i++) {
			upload("P" + i, 1, 1000 * i);
		}
		upload("P1", 2, 5000);
		highScoreBoard("Neo", 300);
		Emulator.press(scores, -6);
		await(5);
		assertEquals("P6", row(0, 1));
		assertEquals("P2", row(4, 1));
		assertEquals("您的得分 :300", row(5, 1));
		assertEquals("您的排名:7", row(5, 2));
		// Row 6 carries the best-place line. Overall, P1 (1000 + 5000) and P6 tie at 6000 and P5
		// to P2 follow, so Neo is still 7.
		assertEquals("您的最高排名 :7", row(6, 2));
		Emulator.press(scores, -7);
		Emulator.leave(midlet);
	}

	@Test
	public void chartFromTheLocalBoardListsUpToFiveAndTellsWhenEmpty() throws Exception {
		Emulator.playRound(midlet, 0);
		await(6);
		// From the local board the left soft key asks for game 1's chart, state 12. With an empty
		// server the chart shows only the placeholder row.
		Emulator.press(scores, -6);
		await(12);
		assertEquals(0, scores.rowCount);
		assertEquals("目前没有玩家", row(0, 1));
		Emulator.press(scores, -7);
		assertEquals(6, scores.screenState);
		// Six game 1 players leave the top five, P6 down to P2, ranked 1 to 5 with 6000 down to
		// 2000. Other's score in game 2 stays out of game 1's chart.
		for (int i = 1; i <= 6; i++) {
			upload("P" + i, 1, 1000 * i);
		}
		upload("Other", 2, 9000);
		Emulator.press(scores, -6);
		await(12);
		assertEquals(4, scores.rowCount);
		for (int k = 0; k < 5; k++) {
			assertEquals(String.valueOf(k + 1), row(k, 0));
			assertEquals("P" + (6 - k), row(k, 1));
			assertEquals(String.valueOf(6000 - 1000 * k), row(k, 2));
		}
		Emulator.press(scores, -7);
		Emulator.leave(midlet);
	}

	@Test
	public void overallListMarksThePlayersOwnRow() throws Exception {
		// The overall list adds up each player's best scores: Neo's 2000 + 2000 = 4000 ranks under
		// A's 5000 and above B's 1000.
		upload("A", 1, 5000);
		upload("Neo", 1, 2000);
		upload("Neo", 2, 2000);
		upload("B", 3, 1000);
		highScoreBoard("Neo", 100);
		Emulator.press(scores, -5);
		await(7);
		assertEquals("A", row(0, 1));
		assertEquals("Neo", row(1, 1));
		assertEquals("4000", row(1, 2));
		assertEquals(1, redRow());
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
		// A name that is not on the list leads to state 8 with no red row.
		scores.playerName = "Nobody";
		Emulator.press(scores, -5);
		await(8);
		assertEquals(-1, redRow());
		Emulator.press(scores, -7);
		Emulator.leave(midlet);
	}

	@Test
	public void overallListFromTheLocalBoard() throws Exception {
		upload("A", 4, 700);
		Emulator.playRound(midlet, 0);
		await(6);
		// DOWN's neighbour -5 also opens the overall list from the local board. After it, the
		// right soft key goes to state 2, not back to 6.
		Emulator.press(scores, -5);
		await(8);
		assertEquals("A", row(0, 1));
		Emulator.press(scores, -7);
		assertEquals(2, scores.screenState);
		Emulator.leave(midlet);
	}

	/**
	 * Signs the name up, uploads its nonzero bests for games 1 to 5, and opens the rating from the
	 * menu. It waits for six rows, five titles plus the grade row, and returns the grade from row
	 * 5's score column.
	 */
	private String rating(String name, int... best) throws Exception {
		post("/scoreuppost/signup.aspx", "userName=" + name + "&userPass=" + scores.password);
		for (int game = 1; game <= 5; game++) {
			if (best[game - 1] > 0) {
				upload(name, game, best[game - 1]);
			}
		}
		scores.playerName = name;
		Emulator.choose(midlet, 1);
		await(34);
		Emulator.waitFor(() -> scores.rowCount == 5);
		return row(5, 2);
	}

	private String grade(String name, int... best) throws Exception {
		String grade = rating(name, best);
		// Leaving returns to the menu, so the next grade call can choose the rating again.
		Emulator.leave(midlet);
		return grade;
	}

	@Test
	public void ratingShowsTheBestInEachTitleAndTheGrade() throws Exception {
		// Per the notes in the next test, 300 + 0 + 2500 = 2800 over two titles played is
		// multiplied by 1.2, giving 3360, which is a B.
		assertEquals("B级", rating("Neo", 300, 0, 2500, 0, 0));
		assertEquals("the board's first row", scores.highlightColor, screen()[40 * 176 + 10] & 0xFFFFFF);
		Emulator.press(scores, -2);
		assertEquals("the grade line's page", 1, scores.pageIndex);
		// displayRows keeps its contents after the screens close, so the title rows are checked
		// after leaving.
		Emulator.leave(midlet);
		assertEquals("嗜血者", row(0, 0));
		assertEquals("300", row(0, 2));
		assertEquals("零时突袭", row(1, 0));
		assertEquals("0", row(1, 2));
		assertEquals("2500", row(2, 2));
		assertEquals("危机一发", row(4, 0));
		assertEquals("您在CS中评价等级为", row(5, 1));
	}

	@Test
	public void ratingCapsTheFirstTitleAndAddsABonusForTitlesPlayed() throws Exception {
		// Per these notes, the first title counts at most 2000. The sum gets a bonus by titles
		// played (1.1 for one, 1.2 for two, 1.5 for three, 2 for four or five), and grades run C
		// below 3000, B from 3000 to 6000 and A above.
		String[] grades = {
				// 2000 (capped) * 1.1 = 2200; uncapped it would be B
				grade("One", 5000, 0, 0, 0, 0),
				// 2000 * 1.5 = 3000, the least B
				grade("Three", 1000, 500, 500, 0, 0),
				// 3000 * 2 = 6000, the most B
				grade("Four", 1000, 1000, 500, 500, 0),
				// 3001 * 2 > 6000
				grade("Five", 1000, 1000, 500, 500, 1),
				// 2500 * 1.2 = 3000
				grade("Two", 0, 1250, 0, 1250, 0) };
		assertArrayEquals(new String[] { "C级", "B级", "B级", "A级", "B级" }, grades);
	}

	@Test
	public void moreGamesDownloadSendsTheRequestAndSaysDone() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// ScoreServer prints each download request it receives, so capturing System.out shows
		// whether the canvas sent one. The finally block restores the stream.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Emulator.choose(midlet, 2);
			await(40);
			// UP turns the titles, from the first one to the last
			Field field = HighScoreCanvas.class.getDeclaredField("menuState");
			field.setAccessible(true);
			// The array object is kept and polled, so the check sees the canvas's changes made in
			// place.
			byte[] menu = (byte[]) field.get(null);
			byte first = menu[0];
			Emulator.press(scores, -1, () -> menu[0] != first);
			// Stepping back one of five titles wraps around: from 0 to 4.
			assertEquals((first + 4) % 5, menu[0]);
			Emulator.press(scores, -6, () -> printed.toString().contains("/platform/MainEntry?id=APP_ID&code=25"));
		} finally {
			System.setOut(out);
		}
		await(40);
		// the done message stands in a black box, over the grey above the first title
		assertEquals(0, screen()[58 * 176 + 88] & 0xFFFFFF);
		// keys are held back while the message shows
		Thread.sleep(3000);
		Emulator.leave(midlet);
		// exitOnBack was false for 更多游戏, so leaving returns to the menu instead of ending the
		// MIDlet.
		assertFalse(GameScreen.exitRequested);
	}

	@Test
	public void networkErrorsEndOnTheErrorScreens() throws Exception {
		// With the server stopped, every request fails to connect.
		server.server.stop(0);
		Emulator.playRound(midlet, 0);
		await(6);
		Emulator.press(scores, -6);
		await(14);
		assertEquals("网络连接失败", scores.displayRows[0]);
		// DOWN DOWN UP UP RIGHT LEFT RIGHT LEFT turns on the debug overlay; a dropped key takes another go
		for (int i = 0; i < 3 && (screen()[100 * 176] & 0xFFFFFF) != 1191025; i++) {
			for (int key : new int[] { -2, -2, -1, -1, -4, -3, -4, -3 }) {
				Emulator.tap(scores, key);
			}
		}
		assertEquals("debug overlay frame", 1191025, screen()[100 * 176] & 0xFFFFFF);
		Emulator.press(scores, -7);
		assertEquals(6, scores.screenState);
		// the local board still pages after the online error
		Emulator.press(scores, -2);
		assertEquals(1, scores.pageIndex);
		Emulator.leave(midlet);

		// The download from 更多游戏 fails too, ending in state 54, and the right soft key returns to
		// 40.
		Emulator.choose(midlet, 2);
		await(40);
		Emulator.press(scores, -6);
		await(54);
		Emulator.press(scores, -7);
		assertEquals(40, scores.screenState);
		Emulator.leave(midlet);
	}
}
