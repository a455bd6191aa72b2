/*
 * Shows a high-score screen on a full-screen canvas. It keeps a five-entry local score list in a
 * record store, lets the player enter a name, and talks to a score server over HTTP POST to
 * register, upload a score and fetch ranking lists. A background thread started by showScores
 * loops every 100 ms: it repaints, then does whatever network job the current screenState asks
 * for. paint both draws the screen for that state and reacts to the key stored by keyPressed.
 * screenState, requestFlags, displayRows and rowCount are shared: paint moves the state to a job
 * number, run performs the job and moves to a result screen, and any failure lands on an error
 * screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas
  extends FullCanvas
  implements Runnable, CommandListener
{
  /**
   * When 2, the soft-key label helpers swap their left and right positions; the constructor sets
   * it to 1.
   */
  public static int softKeyLayout = 0;
  /**
   * Chooses which side the upload and exit labels and the menu buttons are drawn on; the
   * constructor sets it to true.
   */
  public static boolean mirrorKeys = true;
  public int textOffset = 0;
  /**
   * One row of three flags per screenState value. paint raises a flag when it moves to a job
   * state, run checks it, and resetRequest clears the row once the job is done, so the first index
   * must stay above every job state used.
   */
  public boolean[][] requestFlags = new boolean[60][3];
  public Displayable parentScreen;
  public Command cancelCommand = new Command("取消", Command.BACK, 1);
  public String queryPath = "/scoreuppost/QueryCS.aspx";
  public String gateway = "http://10.0.0.172:80";
  /**
   * Titles written into the rank fields of the rating screen, in row order.
   */
  private String[] rankTitles = { "嗜血者", "零时突袭", "沙漠枪神", "神警悍匪", "危机一发" };
  public Display display;
  public int animTick = 0;
  public int gameId;
  public int screenState = 0;
  public String chartPath = "/scoreuppost/chart.aspx";
  private int loadStep = 0;
  public InputStream inputStream;
  private boolean startFresh = true;
  /**
   * Height in pixels of one ranking row, including a 4-pixel gap below its box.
   */
  public int rowHeight = 40;
  public int lastKey;
  public int lastGameAction;
  public int topCount = 5;
  /**
   * rankNames and rankScores together form the local list, highest first, and always hold topCount
   * entries. Scores are kept as decimal strings and parsed whenever they are compared.
   */
  public String[] rankNames = new String[this.topCount];
  public String[] rankScores = new String[this.topCount];
  public Form nameForm;
  private int bestRank = 0;
  private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public String playerName;
  public TextField nameField;
  /**
   * Number of chart rows asked for in the top= field of chart requests.
   */
  public int topLimit = 5;
  private int myRankIndex = 0;
  private String myRank = "";
  public Command okCommand = new Command("确定", Command.BACK, 1);
  public OutputStream outputStream;
  public int pageIndex = 0;
  public String password = "123456";
  public int rowCount = 5;
  public String signupPath = "/scoreuppost/signup.aspx";
  /**
   * Server rows flattened as triples: entry k*3 is the rank, k*3+1 the name and k*3+2 the score of
   * row k.
   */
  public String[] displayRows;
  public boolean running = true;
  private String backLabel = "返回";
  public HttpConnection connection;
  public HttpConnection infoConnection = null;
  private String cancelLabel = "取消";
  public int score;
  /**
   * 1-based slot for the new score in the local list, or rankNames.length + 1 when it does not
   * qualify.
   */
  public int insertIndex;
  public int rowsPerPage = 0;
  public int screenWidth;
  public int screenHeight;
  public int highlightColor = 13359346;
  public String recordPath = "/scoreuppost/recvGS.aspx";
  private String exitLabel = "退出";
  private String okLabel = "确定";
  private String uploadLabel = "上传";
  private String rankLabel = "CS高分";
  public String requestBody;
  private int backSoftKey = 0;
  private int okSoftKey = 0;
  private boolean showDebug = false;
  private int cheatCode = 0;
  private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int panelWidth;
  private int panelHeight;
  private boolean fromGame = false;
  private static int bgColor = 5592405;
  private static int textColor = 978183;
  private static String[] creditLines;
  private static String[] enNames;
  private static String[] fullNames;
  private static int menuColor;
  private static byte[] menuState;
  private static String[] menuLabels;
  private static int selectedColor;
  private static int menuCount;
  /**
   * Shared by keyPressed, which swallows key presses while it is positive, and drawMenu, which
   * hides the completion box when it runs out; both decrement it.
   */
  private int ticksLeft = 0;
  private int lineHeight = this.smallFont.getHeight();
  private int glyphWidth = this.smallFont.stringWidth("a");
  private boolean showDone = false;
  public boolean exitOnBack;
  
  /**
   * Sizes the page layout from the screen and loads the saved name and local list, creating a
   * default store the first time.
   */
  public HighScoreCanvas(Display paramDisplay, Displayable paramDisplayable)
  {
    for (int k = 0; k < this.requestFlags.length; k++)
    {
      this.requestFlags[k][0] = false;
      this.requestFlags[k][1] = false;
      this.requestFlags[k][2] = false;
    }
    this.display = paramDisplay;
    this.parentScreen = paramDisplayable;
    mirrorKeys = true;
    softKeyLayout = 1;
    this.backSoftKey = -7;
    this.okSoftKey = -6;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.panelWidth = this.screenWidth;
    this.panelHeight = this.screenHeight;
    // Rows that fit below the 32-pixel header and above the soft keys: for a 208-pixel-high screen
    // (208 - 60) / 40 = 3. A screen under 100 pixels high gives 0, which is raised to 1 so the
    // page arithmetic never divides by zero.
    this.rowsPerPage = ((this.screenHeight - 60) / this.rowHeight);
    if (this.rowsPerPage == 0) {
      this.rowsPerPage = 1;
    }
    try
    {
      // Records: 1 = name, 2 = password, then name/score pairs, last = string lengths
      RecordStore store = RecordStore.openRecordStore("score_send", true);
      int recordCount = store.getNumRecords();
      // An empty store is filled in the order given by the layout comment, so record IDs 1 to 13
      // match the indexes read below; with five entries that is 2 + 10 + 1 = 13 records.
      if (recordCount <= 0)
      {
        this.playerName = "YourName";
        byte[] nameBytes = this.playerName.getBytes();
        store.addRecord(nameBytes, 0, nameBytes.length);
        byte[] passwordBytes = this.password.getBytes();
        store.addRecord(passwordBytes, 0, passwordBytes.length);
        for (int i = 0; i < this.rankNames.length; i++) {
          this.rankNames[i] = "empty";
        }
        for (int i = 0; i < this.rankScores.length; i++) {
          this.rankScores[i] = "0";
        }
        for (int i = 0; i < this.rankNames.length; i++)
        {
          byte[] rankNameBytes = this.rankNames[i].getBytes();
          store.addRecord(rankNameBytes, 0, rankNameBytes.length);
          byte[] rankScoreBytes = this.rankScores[i].getBytes();
          store.addRecord(rankScoreBytes, 0, rankScoreBytes.length);
        }
        // Each string's character count goes into one byte; entries read back are cut to these
        // counts.
        byte[] lengths = new byte[this.rankNames.length * 2 + 2];
        lengths[0] = ((byte)this.playerName.length());
        lengths[1] = ((byte)this.password.length());
        for (int i = 0; i < this.rankNames.length; i++)
        {
          lengths[(2 + i * 2)] = ((byte)this.rankNames[i].length());
          lengths[(2 + i * 2 + 1)] = ((byte)this.rankScores[i].length());
        }
        store.addRecord(lengths, 0, lengths.length);
      }
      else
      {
        // The length record is the last one: 5 * 2 + 3 = 13.
        byte[] lengths = store.getRecord(this.rankNames.length * 2 + 3);
        byte nameLength = lengths[0];
        byte[] nameBytes = store.getRecord(1);
        this.playerName = new String(nameBytes);
        this.playerName = this.playerName.substring(0, nameLength);
        store.getRecord(2);
        for (int i = 0; i < this.rankNames.length; i++)
        {
          // Rank i sits at records 3 + 2i (name) and 4 + 2i (score), and its lengths at 2 + 2i and
          // 3 + 2i of the length record.
          byte[] rankNameBytes = store.getRecord(3 + i * 2);
          this.rankNames[i] = new String(rankNameBytes);
          this.rankNames[i] = this.rankNames[i].substring(0, lengths[(i * 2 + 2)]);
          byte[] rankScoreBytes = store.getRecord(3 + i * 2 + 1);
          this.rankScores[i] = new String(rankScoreBytes);
          this.rankScores[i] = this.rankScores[i].substring(0, lengths[(i * 2 + 2 + 1)]);
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Splits a space-separated server reply into displayRows. It sets rowCount to the index of the
   * last complete row, not to the row count, which is what drawRankBoard (k < rowCount + 1) and
   * handleScroll expect.
   */
  private void parseRankList(String reply, boolean withPlayerRows)
    throws Exception
  {
    // Room for topLimit rows plus the extra player rows; with topLimit 5 that is 26 entries.
    this.displayRows = new String[this.topLimit * 4 + 6];
    int field = 0;
    int space = reply.indexOf(' ');
    if (reply.length() >= 3)
    {
      // The reply is a space separated list of rank, name and score triples
      while (space <= reply.length() - 1)
      {
        // Only tokens followed by a space are stored; text after the last space is dropped. For "1
        // bob 50 2 amy 40 " the loop stores six tokens and stops with field = 5, and 5 / 3 gives
        // rowCount 1, the index of the second row.
        this.displayRows[field] = reply.substring(0, space);
        reply = reply.substring(space + 1);
        space = reply.indexOf(' ');
        if (space == -1) {
          break;
        }
        field++;
      }
      this.rowCount = (field / 3);
    }
    else
    {
      // A reply shorter than three characters means no rows: rowCount 0 with a message in row 0
      // still lets the board draw one box.
      this.rowCount = 0;
      this.displayRows[0] = " ";
      this.displayRows[1] = "目前没有玩家";
      this.displayRows[2] = "上传过成绩.";
    }
    if (withPlayerRows)
    {
      // The player's score and rank go in a new row after the last one, and rowCount moves to it
      // so it is drawn and can be scrolled to.
      this.rowCount += 1;
      this.displayRows[(this.rowCount * 3)] = "";
      this.displayRows[(this.rowCount * 3 + 1)] = new StringBuffer("您的得分 :").append(this.score).toString();
      this.displayRows[(this.rowCount * 3 + 2)] = new StringBuffer("您的排名:").append(this.myRank).toString();
    }
  }
  
  /**
   * Accepts only non-empty names made of ASCII letters and digits. On failure it shows a
   * two-second alert and returns false, and the caller keeps the old name.
   */
  private boolean validateName()
  {
    String name = this.nameField.getString();
    boolean valid = true;
    if (name.length() == 0) {
      valid = false;
    }
    for (int k = 0; k < name.length(); k++)
    {
      char c = name.charAt(k);
      if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
        valid = false;
      }
    }
    if (!valid)
    {
      Alert alert = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名，然后再试！", null, null);
      alert.setTimeout(2000);
      this.display.setCurrent(alert);
    }
    return valid;
  }
  
  /**
   * Turns the first five rows into a rating. The rank field of each row is replaced by a game
   * title, the score fields are summed with the first game capped, a bonus is applied for the
   * number of non-zero scores, and a grade row is appended. For scores 3000, 1000, 0, 0, 500 the
   * first counts 2000, the sum is 3500, three games give 3500 * 15 / 10 = 5250, and the grade is
   * B. It needs at least five rows whose third field parses as an integer.
   */
  private int computeRating()
  {
    for (int k = 0; k <= 4; k++) {
      this.displayRows[(k * 3)] = this.rankTitles[k];
    }
    int total = 0;
    int gamesPlayed = 0;
    int firstGameScore = 0;
    for (int k = 0; k <= 4; k++)
    {
      if (Integer.parseInt(this.displayRows[(k * 3 + 2)]) != 0) {
        gamesPlayed++;
      }
      if (k != 0)
      {
        total += Integer.parseInt(this.displayRows[(k * 3 + 2)]);
      }
      else
      {
        // The first game counts at most 2000 points
        if (Integer.parseInt(this.displayRows[(k * 3 + 2)]) > 2000) {
          firstGameScore = 2000;
        } else {
          firstGameScore = Integer.parseInt(this.displayRows[(k * 3 + 2)]);
        }
        total += firstGameScore;
      }
    }
    // Bonus for the number of games played
    switch (gamesPlayed)
    {
    case 1: 
      total = total * 11 / 10;
      break;
    case 2: 
      total = total * 12 / 10;
      break;
    case 3: 
      total = total * 15 / 10;
      break;
    // Four or five games double the total; no non-zero game matches no case and leaves the total
    // unchanged.
    case 4: 
    case 5: 
      total *= 2;
    }
    String grade = "";
    // Bands: below 3000 is C, 3000 to 6000 inclusive is B, above 6000 is A.
    if (total < 3000) {
      grade = "C";
    }
    if ((3000 <= total) && (total <= 6000)) {
      grade = "B";
    }
    if (total > 6000) {
      grade = "A";
    }
    // The grade row goes after the last row, like the player rows in parseRankList.
    this.rowCount += 1;
    this.displayRows[(this.rowCount * 3)] = "";
    this.displayRows[(this.rowCount * 3 + 1)] = "您在CS中评价等级为";
    this.displayRows[(this.rowCount * 3 + 2)] = new StringBuffer(grade).append("级").toString();
    return total;
  }
  
  /**
   * Ends a network job: it drops any open connection, clears that state's three flags and returns
   * to the first page so the result screen opens at the top.
   */
  public final void resetRequest(boolean[][] flags, int state)
    throws Exception
  {
    closeConnections();
    flags[state][0] = false;
    flags[state][1] = false;
    flags[state][2] = false;
    this.pageIndex = 0;
  }
  
  /**
   * Closes streams before the connections that own them and nulls each field, so a second call
   * does nothing.
   */
  private void closeConnections()
    throws Exception
  {
    if (this.inputStream != null)
    {
      this.inputStream.close();
      this.inputStream = null;
    }
    if (this.outputStream != null)
    {
      this.outputStream.close();
      this.outputStream = null;
    }
    if (this.connection != null)
    {
      this.connection.close();
      this.connection = null;
    }
    if (this.infoConnection != null)
    {
      this.infoConnection.close();
      this.infoConnection = null;
    }
  }
  
  /**
   * Handles the name form: OK keeps the typed name only if validateName accepts it, and both
   * commands return to this canvas and drop the form. The name is not saved here; paint saves it
   * when the OK soft key is pressed on the name screen.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == this.okCommand)
    {
      if (!validateName()) {
        return;
      }
      this.playerName = this.nameField.getString();
      this.display.setCurrent(this);
      this.nameForm = null;
    }
    else if (paramCommand == this.cancelCommand)
    {
      this.display.setCurrent(this);
      this.nameForm = null;
    }
  }
  
  /**
   * Sends a query to queryPath chosen by mode. Modes 1 and 3 send the player's name and password,
   * 5 only the name, and 4 nothing else; mode 2 returns an empty string without a request, and any
   * other mode returns null.
   */
  private String fetchMode(String path, int mode)
    throws Exception
  {
    String reply = "";
    switch (mode)
    {
    case 1: 
      reply = postRequest(this.queryPath, new StringBuffer("mode=1&userName=").append(this.playerName).append("&userPass=").append(this.password).toString());
      break;
    case 2: 
      break;
    case 3: 
      reply = postRequest(this.queryPath, new StringBuffer("mode=3&userName=").append(this.playerName).append("&userPass=").append(this.password).toString());
      break;
    case 4: 
      reply = postRequest(this.queryPath, "mode=4");
      break;
    case 5: 
      reply = postRequest(this.queryPath, new StringBuffer("mode=5&userName=").append(this.playerName).toString());
      break;
    default: 
      reply = null;
    }
    return reply;
  }
  
  /**
   * Performs one blocking form POST. It closes leftovers, opens gateway plus path, writes the
   * body, reads the whole reply byte by byte, closes everything and returns the bytes decoded with
   * the platform default encoding. Failures propagate to run, which shows the error screen.
   */
  private String postRequest(String path, String body)
    throws Exception
  {
    try
    {
      closeConnections();
    }
    catch (Exception e) {}
    this.connection = ((HttpConnection)Connector.open(new StringBuffer(this.gateway).append(path).toString()));
    this.connection.setRequestMethod("POST");
    // The connection goes to the gateway address, while X-Online-Host carries the score server's
    // host.
    this.connection.setRequestProperty("X-Online-Host", "www.scores.example:80");
    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    this.connection.setRequestProperty("Connection", "close");
    this.connection.setRequestProperty("Pragma", "no-cache");
    this.outputStream = this.connection.openOutputStream();
    this.outputStream.write(body.getBytes());
    try
    {
      // If this fails, inputStream stays null, the read below throws, and the caller's handler
      // takes over.
      this.inputStream = this.connection.openInputStream();
    }
    catch (Exception e) {}
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(2000);
    int b;
    while (-1 != (b = this.inputStream.read()))
    {
      buffer.write(b);
    }
    byte[] bytes = buffer.toByteArray();
    int length = bytes.length;
    String text = new String(bytes);
    String reply = text.substring(0, length);
    closeConnections();
    return reply;
  }
  
  /**
   * Opens a GET to a fixed entry path. Reaching the input stream counts as success: it switches to
   * the menu (40) with the completion box shown. Any failure switches to screen 54 with the
   * connection error text.
   */
  private void connectInfo(boolean paramBoolean)
  {
    this.infoConnection = null;
    try
    {
      this.infoConnection = ((HttpConnection)Connector.open(new StringBuffer(this.gateway).append("/platform/MainEntry?id=APP_ID&code=25").toString()));
      this.infoConnection.setRequestProperty("X-Online-Host", "203.0.113.10:8080");
      this.infoConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      this.infoConnection.setRequestProperty("Content-Language", "en-US");
      this.infoConnection.setRequestProperty("Connection", "close");
      this.infoConnection.setRequestProperty("Pragma", "no-cache");
      this.inputStream = this.infoConnection.openInputStream();
      this.screenState = 40;
      this.showDone = true;
      // The same 25 also makes keyPressed ignore the next 25 key presses.
      this.ticksLeft = 25;
      closeConnections();
    }
    catch (Exception e)
    {
      this.screenState = 54;
      this.rowCount = 0;
      this.displayRows = new String[3];
      this.displayRows[0] = "网络连接失败";
      this.displayRows[1] = "请检查手机设";
      this.displayRows[2] = "置，然后再试";
      this.cheatCode = 0;
    }
    finally
    {
      try
      {
        closeConnections();
      }
      catch (Exception e) {}
      this.infoConnection = null;
    }
  }
  
  /**
   * Draws a 4-row triangle with rows 1, 3, 3 and 5 pixels wide and its point at (x, y): it widens
   * downward for up arrows and upward for down arrows.
   */
  private void drawArrow(int x, int y, Graphics paramGraphics, boolean up)
  {
    if (up)
    {
      paramGraphics.fillRect(x, y, 1, 1);
      paramGraphics.fillRect(x - 1, y + 1, 3, 1);
      paramGraphics.fillRect(x - 1, y + 2, 3, 1);
      paramGraphics.fillRect(x - 2, y + 3, 5, 1);
    }
    else
    {
      paramGraphics.fillRect(x, y, 1, 1);
      paramGraphics.fillRect(x - 1, y - 1, 3, 1);
      paramGraphics.fillRect(x - 1, y - 2, 3, 1);
      paramGraphics.fillRect(x - 2, y - 3, 5, 1);
    }
  }
  
  /**
   * Draws text centred on x in a filled box 2 pixels wider than the text and 20 high, then
   * outlines it one pixel higher.
   */
  private void drawLabel(int x, int y, String text, boolean paramBoolean, Graphics paramGraphics)
  {
    paramGraphics.setColor(1191025);
    paramGraphics.fillRect(x - this.smallFont.stringWidth(text) / 2 - 1, y - 1, this.smallFont.stringWidth(text) + 2, 20);
    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(x - this.smallFont.stringWidth(text) / 2 - 1, y - 2, this.smallFont.stringWidth(text) + 2, 20);
    paramGraphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Draws one page of the local list (online false) or of displayRows (online true). Row k is
   * drawn at y = 32 + (k - pageIndex * rowsPerPage) * rowHeight, with the rank at the left and the
   * name above the score in the centre. The local list always has five rows; the server list has
   * rowCount + 1.
   */
  private void drawRankBoard(Graphics paramGraphics, boolean online)
  {
    if (!online)
    {
      paramGraphics.setColor(this.highlightColor);
      paramGraphics.drawString("本地积分榜", this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      for (int k = this.pageIndex * this.rowsPerPage; (k < 5) && (k < this.pageIndex * this.rowsPerPage + this.rowsPerPage); k++)
      {
        paramGraphics.setColor(this.highlightColor);
        paramGraphics.fillRect(5, 32 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.screenWidth - 10, this.rowHeight - 4);
        paramGraphics.setColor(1191025);
        paramGraphics.drawRect(5, 32 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.screenWidth - 10, this.rowHeight - 4);
        paramGraphics.setColor(0);
        paramGraphics.drawString(String.valueOf(k + 1), 8, 39 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.LEFT);
        paramGraphics.setColor(0);
        paramGraphics.drawString(this.rankNames[k], this.screenWidth / 2 + 7, 34 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
        paramGraphics.drawString(this.rankScores[k], this.screenWidth / 2 + 7, 32 + this.rowHeight / 2 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.pageIndex > 0) {
        drawArrow(this.screenWidth / 2, 23 + this.animTick % 3, paramGraphics, true);
      }
      // With rowsPerPage 3 the last local page is 4 / 3 = 1, so pages 0 and 1 exist and page 1
      // shows ranks 4 and 5.
      if (this.pageIndex < 4 / this.rowsPerPage) {
        drawArrow(this.screenWidth / 2, 20 + this.rowsPerPage * this.rowHeight + 16 - this.animTick % 3, paramGraphics, false);
      }
    }
    else
    {
      paramGraphics.setColor(this.highlightColor);
      paramGraphics.drawString("网络积分榜", this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      for (int k = this.pageIndex * this.rowsPerPage; (k < this.rowCount + 1) && (k < this.pageIndex * this.rowsPerPage + this.rowsPerPage); k++)
      {
        paramGraphics.setColor(this.highlightColor);
        paramGraphics.fillRect(5, 32 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.screenWidth - 10, this.rowHeight - 4);
        paramGraphics.setColor(1191025);
        paramGraphics.drawRect(5, 32 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.screenWidth - 10, this.rowHeight - 4);
        paramGraphics.setColor(0);
        // The player's own row is drawn in red on result screens 4 and 7; myRankIndex is 1-based,
        // hence the - 1.
        if ((k == this.myRankIndex - 1) && (this.screenState == 4)) {
          paramGraphics.setColor(16711680);
        }
        if ((k == this.myRankIndex - 1) && (this.screenState == 7)) {
          paramGraphics.setColor(16711680);
        }
        paramGraphics.drawString(this.displayRows[(k * 3)], 8 + this.textOffset, 39 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawString(this.displayRows[(k * 3 + 1)], this.screenWidth / 2 + 7 + this.textOffset, 34 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
        paramGraphics.drawString(this.displayRows[(k * 3 + 2)], this.screenWidth / 2 + 7 + this.textOffset, 32 + this.rowHeight / 2 + (k - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.pageIndex > 0) {
        drawArrow(this.screenWidth / 2, 23 + this.animTick % 3, paramGraphics, true);
      }
      if (this.pageIndex < this.rowCount / this.rowsPerPage) {
        drawArrow(this.screenWidth / 2, 20 + this.rowsPerPage * this.rowHeight + 16 - this.animTick % 3, paramGraphics, false);
      }
    }
  }
  
  /**
   * Only records the key; paint acts on it on the next repaint, and both paint and run clear it,
   * so a press acts at most once and a newer press overwrites one not yet handled.
   */
  public final void keyPressed(int keyCode)
  {
    if (this.ticksLeft > 0)
    {
      this.ticksLeft -= 1;
      return;
    }
    this.lastKey = keyCode;
    this.lastGameAction = getGameAction(keyCode);
  }
  
  /**
   * Soft-key labels go 20 pixels in from each side; layout 2 swaps which side gets which. The two
   * helpers below follow the same rule.
   */
  private void drawOkCancelKeys(Graphics paramGraphics)
  {
    if (softKeyLayout != 2)
    {
      drawLabel(20, this.screenHeight - 22, this.okLabel, true, paramGraphics);
      drawLabel(this.screenWidth - 20, this.screenHeight - 22, this.cancelLabel, true, paramGraphics);
    }
    else
    {
      drawLabel(this.screenWidth - 20, this.screenHeight - 22, this.okLabel, true, paramGraphics);
      drawLabel(20, this.screenHeight - 22, this.cancelLabel, true, paramGraphics);
    }
  }
  
  private void drawOkExitKeys(Graphics paramGraphics)
  {
    if (softKeyLayout != 2)
    {
      drawLabel(20, this.screenHeight - 22, this.okLabel, true, paramGraphics);
      drawLabel(this.screenWidth - 20, this.screenHeight - 22, this.exitLabel, true, paramGraphics);
    }
    else
    {
      drawLabel(this.screenWidth - 20, this.screenHeight - 22, this.okLabel, true, paramGraphics);
      drawLabel(20, this.screenHeight - 22, this.exitLabel, true, paramGraphics);
    }
  }
  
  private void drawBackKey(Graphics paramGraphics)
  {
    if (softKeyLayout != 2) {
      drawLabel(this.screenWidth - 20, this.screenHeight - 22, this.backLabel, true, paramGraphics);
    } else {
      drawLabel(20, this.screenHeight - 22, this.backLabel, true, paramGraphics);
    }
  }
  
  /**
   * Moves one page up or down within 0 to lastRow / rowsPerPage, the same limit drawRankBoard uses
   * to show the down arrow.
   */
  private void handleScroll()
  {
    if (this.lastGameAction == UP) {
      if (this.pageIndex > 0) {
        this.pageIndex -= 1;
      }
    }
    if (this.lastGameAction == DOWN) {
      // the local boards (2, 6) always hold five rows, as drawRankBoard draws them
      if (this.pageIndex < ((this.screenState == 2) || (this.screenState == 6) ? 4 : this.rowCount) / this.rowsPerPage) {
        this.pageIndex += 1;
      }
    }
  }
  
  /**
   * Draws the screen for screenState, then, in a second switch, applies the stored key to that
   * state. This often changes screenState for the next pass or raises a job flag for run.
   */
  public final void paint(Graphics paramGraphics)
  {
    paramGraphics.setColor(8623811);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight + 20);
    paramGraphics.setColor(0);
    if (this.showDebug) {
      drawLabel(this.screenWidth - 25, 0, new StringBuffer("key:").append(this.lastKey).toString(), true, paramGraphics);
    }
    paramGraphics.setFont(this.smallFont);
    switch (this.screenState)
    {
    // Any state without a screen of its own, including all job states, shows the loading text.
    default: 
      paramGraphics.setColor(0);
      paramGraphics.drawString("正在传递数据", this.screenWidth / 2, this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
      switch (this.loadStep)
      {
      case 1: 
      case 2: 
        paramGraphics.drawString("请稍候..", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        break;
      case 3: 
      case 4: 
        paramGraphics.drawString("请稍候....", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        break;
      default: 
        paramGraphics.drawString("请稍候......", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      }
      break;
    case 1: 
      paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      paramGraphics.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
      paramGraphics.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
      drawOkCancelKeys(paramGraphics);
      paramGraphics.setColor(15790320);
      paramGraphics.fillRect(5, 50, this.panelWidth - 10, this.font.getHeight());
      paramGraphics.setColor(0);
      paramGraphics.drawString(this.playerName, this.screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
      break;
    case 7: 
    case 8: 
    case 12: 
    case 34: 
      drawRankBoard(paramGraphics, true);
      drawBackKey(paramGraphics);
      break;
    case 2: 
      drawRankBoard(paramGraphics, false);
      if (mirrorKeys)
      {
        drawLabel(25, this.screenHeight - 22, this.uploadLabel, true, paramGraphics);
        drawLabel(this.screenWidth / 2, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
        drawLabel(this.screenWidth - 25, this.screenHeight - 22, this.exitLabel, true, paramGraphics);
      }
      else
      {
        drawLabel(this.screenWidth - 25, this.screenHeight - 22, this.uploadLabel, true, paramGraphics);
        drawLabel(this.screenWidth / 2, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
        drawLabel(25, this.screenHeight - 22, this.exitLabel, true, paramGraphics);
      }
      break;
    case 3: 
      drawRankBoard(paramGraphics, true);
      drawLabel(25, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
      drawBackKey(paramGraphics);
      break;
    case 4: 
      drawRankBoard(paramGraphics, true);
      drawLabel(25, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
      drawBackKey(paramGraphics);
      break;
    case 5: 
      drawRankBoard(paramGraphics, true);
      drawLabel(25, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
      drawBackKey(paramGraphics);
      break;
    case 6: 
      drawRankBoard(paramGraphics, false);
      drawOkExitKeys(paramGraphics);
      drawLabel(this.screenWidth / 2, this.screenHeight - 22, this.rankLabel, true, paramGraphics);
      break;
    case 14: 
    case 54: 
      for (int k = 0; k < this.displayRows.length; k++) {
        paramGraphics.drawString(this.displayRows[k], this.screenWidth / 2 + this.textOffset, this.screenHeight / 2 - 50 + k * 20, Graphics.TOP | Graphics.HCENTER);
      }
      drawBackKey(paramGraphics);
      break;
    case 40: 
      drawMenu(paramGraphics, false, mirrorKeys, this.okSoftKey, this.backSoftKey);
    }
    // Key handling runs after drawing, so a state change shows on the next repaint.
    switch (this.screenState)
    {
    case 1: 
      // Soft keys match either the stored negative codes (-6, -7) or their positive forms.
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 2;
      }
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        // Insert the new score into the local list and save it
        for (int k = this.rankNames.length - 1; k >= this.insertIndex; k--)
        {
          this.rankNames[k] = this.rankNames[(k - 1)];
          this.rankScores[k] = this.rankScores[(k - 1)];
        }
        this.rankNames[(this.insertIndex - 1)] = this.playerName;
        this.rankScores[(this.insertIndex - 1)] = String.valueOf(this.score);
        try
        {
          // The whole list is rewritten to the same record IDs the constructor reads, with the
          // length record last.
          RecordStore store = RecordStore.openRecordStore("score_send", true);
          store.getNumRecords();
          byte[] nameBytes = this.playerName.getBytes();
          store.setRecord(1, nameBytes, 0, nameBytes.length);
          byte[] passwordBytes = this.password.getBytes();
          store.setRecord(2, passwordBytes, 0, passwordBytes.length);
          for (int i = 0; i < this.rankNames.length; i++)
          {
            byte[] rankNameBytes = this.rankNames[i].getBytes();
            store.setRecord(3 + i * 2, rankNameBytes, 0, rankNameBytes.length);
            byte[] rankScoreBytes = this.rankScores[i].getBytes();
            store.setRecord(4 + i * 2, rankScoreBytes, 0, rankScoreBytes.length);
          }
          byte[] lengths = new byte[this.rankNames.length * 2 + 2];
          lengths[0] = ((byte)this.playerName.length());
          lengths[1] = ((byte)this.password.length());
          for (int i = 0; i < this.rankNames.length; i++)
          {
            lengths[(2 + i * 2)] = ((byte)this.rankNames[i].length());
            lengths[(2 + i * 2 + 1)] = ((byte)this.rankScores[i].length());
          }
          // 2 + 5 * 2 + 1 = 13, the length record the constructor reads.
          store.setRecord(2 + this.rankNames.length * 2 + 1, lengths, 0, lengths.length);
          store.closeRecordStore();
        }
        catch (Exception e) {}
        this.screenState = 2;
      }
      if (this.lastGameAction == FIRE)
      {
        // FIRE opens a form on top of this canvas. commandAction brings the canvas back with the
        // name, and a later OK soft key saves it.
        this.nameField = new TextField("姓名:", this.playerName, 8, TextField.ANY);
        this.nameForm = new Form("输入姓名");
        this.nameForm.append(this.nameField);
        this.nameForm.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
        this.nameForm.addCommand(this.cancelCommand);
        this.nameForm.addCommand(this.okCommand);
        this.display.setCurrent(this.nameForm);
        this.nameForm.setCommandListener(this);
      }
      break;
    case 7: 
    case 8: 
      handleScroll();
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey))
      {
        this.screenState = 2;
        if (this.fromGame) {
          this.screenState = 6;
        }
      }
      break;
    case 2: 
      handleScroll();
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        // Starts the upload: state 2 + 20 = 22 makes run ask the server whether the name is
        // registered.
        this.requestFlags[22][0] = true;
        this.screenState += 20;
      }
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey))
      {
        this.running = false;
        this.display.setCurrent(this.parentScreen);
        GameScreen.onScoresClosed();
      }
      if (this.lastGameAction == FIRE)
      {
        // FIRE on the local board fetches the online list through job 11.
        this.requestFlags[11][1] = true;
        this.screenState = 11;
      }
      break;
    case 3: 
      handleScroll();
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        this.requestFlags[11][1] = true;
        this.screenState = 11;
      }
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 2;
      }
      break;
    case 4: 
      handleScroll();
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 2;
      }
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        this.requestFlags[11][1] = true;
        this.screenState = 11;
      }
      break;
    case 5: 
      handleScroll();
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 2;
      }
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        this.requestFlags[11][1] = true;
        this.screenState = 11;
      }
      break;
    case 6: 
      handleScroll();
      if (this.lastGameAction == FIRE)
      {
        // Job 13 fetches the mode 4 list; job 15 fetches the chart for this gameId.
        this.screenState = 13;
        this.requestFlags[13][0] = true;
      }
      if ((this.lastKey == this.okSoftKey) || (this.lastKey == -this.okSoftKey))
      {
        this.screenState = 15;
        this.requestFlags[15][0] = true;
      }
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey))
      {
        this.running = false;
        this.display.setCurrent(this.parentScreen);
        GameScreen.onScoresClosed();
      }
      break;
    case 42: 
      break;
    case 12: 
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 6;
      }
      handleScroll();
      break;
    case 14: 
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        if (this.startFresh) {
          this.screenState = 6;
        } else {
          this.screenState = 32;
        }
      }
      // A key sequence on the error screen turns on the debug overlay
      if (this.lastGameAction == DOWN)
      {
        this.cheatCode = (this.cheatCode << 4 | 0x2);
        // Each direction shifts a 4-bit code from 1 to 4 into cheatCode, so only the last eight
        // presses count; the error handlers reset it to 0.
        if (this.cheatCode == 571556675) {
          this.showDebug = true;
        }
      }
      if (this.lastGameAction == UP)
      {
        this.cheatCode = (this.cheatCode << 4 | 0x1);
        if (this.cheatCode == 571556675) {
          this.showDebug = true;
        }
      }
      if (this.lastGameAction == LEFT)
      {
        this.cheatCode = (this.cheatCode << 4 | 0x3);
        if (this.cheatCode == 571556675) {
          this.showDebug = true;
        }
      }
      if (this.lastGameAction == RIGHT)
      {
        this.cheatCode = (this.cheatCode << 4 | 0x4);
        if (this.cheatCode == 571556675) {
          this.showDebug = true;
        }
      }
      break;
    case 54: 
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        this.screenState = 40;
      }
      break;
    case 34: 
      // the rating pages like the other boards, then leaves as the default does
      handleScroll();
    default: 
      // Back from any state not listed above, including the loading screen, closes the open
      // connection and returns to parentScreen.
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey))
      {
        try
        {
          if (this.connection != null) {
            this.connection.close();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        this.running = false;
        this.display.setCurrent(this.parentScreen);
        GameScreen.onScoresClosed();
      }
      break;
    }
    this.lastKey = 0;
    this.lastGameAction = 0;
    if (this.showDebug)
    {
      paramGraphics.setColor(1191025);
      paramGraphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
      paramGraphics.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
      // The debug overlay frames the screen and shows the current screenState at the top.
      drawLabel(this.screenWidth / 2, 0, new StringBuffer(String.valueOf(this.screenState)).append("  ").toString(), true, paramGraphics);
    }
  }
  
  /**
   * Worker loop. Each pass repaints synchronously so paint handles input, clears the keys, runs
   * the network job for the current state and sleeps 100 ms. Jobs set their result state before
   * calling resetRequest, so the next repaint shows it. Any exception switches to error screen 14
   * with three rows of connection text.
   */
  public final void run()
  {
    while (this.running)
    {
      repaint();
      serviceRepaints();
      this.lastGameAction = 0;
      this.lastKey = 0;
      try
      {
        String reply;
        switch (this.screenState)
        {
        case 13: 
          parseRankList(fetchMode(this.queryPath, 4), false);
          this.screenState = 8;
          resetRequest(this.requestFlags, 13);
          break;
        case 15: 
          if (this.requestFlags[15][0])
          {
            this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&top=").append(this.topLimit).toString();
            parseRankList(postRequest(this.chartPath, this.requestBody), false);
            this.requestBody = null;
            this.screenState = 12;
          }
          resetRequest(this.requestFlags, 15);
          break;
        case 24: 
          // Uploads the score; the reply is the player's rank as a decimal number, and an empty
          // reply skips to resetRequest in the same state.
          this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&userName=").append(this.playerName).append("&userPass=").append(this.password).append("&userScore=").append(this.score).toString();
          this.myRank = postRequest(this.recordPath, this.requestBody);
          if (this.myRank.length() != 0)
          {
            // A rank beyond the top five shows the chart plus the player's score, rank and best
            // rank (state 5). A top-five rank shows the chart with the player's row highlighted
            // (state 4).
            if (Integer.parseInt(this.myRank) > 5)
            {
              this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&top=").append(this.topLimit).toString();
              parseRankList(postRequest(this.chartPath, this.requestBody), true);
              this.bestRank = Integer.parseInt(fetchMode(this.queryPath, 3));
              // The best-rank row goes after the player rows added by parseRankList.
              this.rowCount += 1;
              this.displayRows[(this.rowCount * 3)] = "";
              this.displayRows[(this.rowCount * 3 + 1)] = "";
              this.displayRows[(this.rowCount * 3 + 2)] = new StringBuffer("您的最高排名 :").append(this.bestRank).toString();
              this.screenState = 5;
              this.myRankIndex = Integer.parseInt(this.myRank.trim());
            }
            else
            {
              this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&top=").append(this.topLimit).toString();
              parseRankList(postRequest(this.chartPath, this.requestBody), false);
              this.screenState = 4;
              this.myRankIndex = Integer.parseInt(this.myRank.trim());
            }
          }
          resetRequest(this.requestFlags, 24);
          break;
        case 22: 
          if (this.requestFlags[22][0])
          {
            // The server answers whether the player name is already registered
            reply = fetchMode(this.queryPath, 5);
            // Only a one-character reply is valid: n or N and y or Y both go to upload job 24 with
            // different flags, and 0 goes to sign-up job 23. These branches break before
            // resetRequest, so flag row 22 is not cleared here.
            if ((reply == null) || (reply.length() != 1))
            {
              this.screenState = 14;
            }
            else if ((reply.trim().equals("n")) || (reply.trim().equals("N")))
            {
              this.screenState = 24;
              this.requestFlags[24][0] = true;
              break;
            }
            else if ((reply.trim().equals("y")) || (reply.trim().equals("Y")))
            {
              this.screenState = 24;
              this.requestFlags[24][1] = true;
              break;
            }
            else if (reply.trim().equals("0"))
            {
              this.screenState = 23;
              this.requestFlags[23][0] = true;
              break;
            }
          }
          if (this.requestFlags[22][1]) {
            fetchMode(this.queryPath, 2);
          }
          resetRequest(this.requestFlags, 22);
          break;
        case 23: 
          if (this.requestFlags[23][0])
          {
            // Signs up, uploads the score and fetches the chart in sequence, then state 3 shows
            // the chart with the player rows.
            this.requestBody = new StringBuffer("userName=").append(this.playerName).append("&userPass=").append(this.password).toString();
            reply = postRequest(this.signupPath, this.requestBody);
            this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&userName=").append(this.playerName).append("&userPass=").append(this.password).append("&userScore=").append(this.score).toString();
            this.myRank = postRequest(this.recordPath, this.requestBody);
            this.requestBody = new StringBuffer("gameId=").append(this.gameId).append("&top=").append(this.topLimit).toString();
            parseRankList(postRequest(this.chartPath, this.requestBody), true);
            this.screenState = 3;
          }
          resetRequest(this.requestFlags, 23);
          break;
        case 33: 
          if (this.requestFlags[33][0])
          {
            // For a registered name, fetches the mode 1 list and grades it with computeRating on
            // screen 34; any other single character goes to state 37.
            reply = fetchMode(this.queryPath, 5);
            if ((reply == null) || (reply.length() != 1))
            {
              this.screenState = 14;
            }
            else if ((reply.trim().equals("y")) || (reply.trim().equals("Y")))
            {
              parseRankList(fetchMode(this.queryPath, 1), false);
              this.screenState = 34;
              computeRating();
              break;
            }
            else
            {
              this.screenState = 37;
              break;
            }
          }
          resetRequest(this.requestFlags, 33);
          break;
        case 41: 
          connectInfo(mirrorKeys);
          resetRequest(this.requestFlags, 41);
          break;
        case 11: 
          parseRankList(fetchMode(this.queryPath, 4), false);
          reply = fetchMode(this.queryPath, 3);
          reply = "10000";
          // reply starts above five, so a name not found among the first five rows leads to the
          // plain list (8). A match gives its 1-based position, and state 7 highlights it.
          for (int j = 0; j < 5; j++) {
            if (this.playerName.equals(this.displayRows[(j * 3 + 1)])) {
              reply = String.valueOf(j + 1);
            }
          }
          if (Integer.parseInt(reply.trim()) <= 5)
          {
            this.myRankIndex = Integer.parseInt(reply.trim());
            this.screenState = 7;
          }
          else
          {
            this.screenState = 8;
          }
          resetRequest(this.requestFlags, 11);
          break;
        default: 
          break;
        }
      }
      catch (Exception e)
      {
        this.rowCount = 0;
        this.displayRows = new String[3];
        this.displayRows[0] = "网络连接失败";
        this.displayRows[1] = "请检查手机设";
        this.displayRows[2] = "置，然后再试";
        e.printStackTrace();
        this.screenState = 14;
        this.cheatCode = 0;
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e) {}
    }
    // Restores running so this instance can be started again, then closes whatever a job left
    // open.
    this.running = true;
    try
    {
      if (this.connection != null)
      {
        this.connection.close();
        this.connection = null;
      }
      if (this.infoConnection != null)
      {
        this.infoConnection.close();
        this.infoConnection = null;
      }
      if (this.outputStream != null)
      {
        this.outputStream.close();
        this.outputStream = null;
      }
      if (this.inputStream != null)
      {
        this.inputStream.close();
        this.inputStream = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      this.connection = null;
      this.infoConnection = null;
      this.outputStream = null;
      this.inputStream = null;
    }
  }
  
  /**
   * Entry point: resets paging, starts the worker thread, finds where score would go in the local
   * list, and opens either the name screen (1) or the local board (6). The thread begins in state
   * 0, which only draws the loading text, until the state is set below.
   */
  public final void showScores(int gameId, int score)
  {
    this.pageIndex = 0;
    this.animTick = 0;
    this.screenState = 0;
    this.gameId = gameId;
    this.score = score;
    this.running = true;
    new Thread(this).start();
    this.insertIndex = (this.rankNames.length + 1);
    // Scans from the last slot to the first, so insertIndex ends at the highest-ranked entry the
    // score beats; an equal score does not count. A score that beats none leaves rankNames.length
    // + 1.
    for (int k = this.rankNames.length; k > 0; k--) {
      if (score > Integer.parseInt(this.rankScores[(k - 1)])) {
        this.insertIndex = k;
      }
    }
    if (this.insertIndex != this.rankNames.length + 1)
    {
      this.screenState = 1;
      this.pageIndex = 0;
    }
    else
    {
      this.screenState = 6;
    }
    this.display.setCurrent(this);
  }
  
  /**
   * Menu screen 40: draws the credit lines, a column of game titles starting at menuState[0] and
   * wrapping round the list, and the soft-key buttons, and also handles keys. UP and DOWN move
   * menuState[0] with wrap-around, back returns to parentScreen, and OK switches to job 41 and
   * draws a sending box.
   */
  private void drawMenu(Graphics paramGraphics, boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2)
  {
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(bgColor);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.panelHeight);
    // creditLines ends with an empty string that stops this loop.
    for (int i = 0; !creditLines[i].equals(""); i++)
    {
      paramGraphics.setColor(4677553);
      paramGraphics.fillRect(0, 0 + i * this.lineHeight, this.panelWidth, this.lineHeight);
      paramGraphics.setColor(13229266);
      paramGraphics.drawString(creditLines[i], this.panelWidth / 2, 0 + i * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
    menuCount = 0;
    // Panels taller than 200 pixels get five title rows, others three; the row at menuCount / 2 is
    // drawn in selectedColor.
    if (this.panelHeight > 200) {
      menuCount = 6;
    } else {
      menuCount = 4;
    }
    int title = menuState[0];
    for (int k = 1; k < menuCount; k++)
    {
      paramGraphics.setColor(0);
      if (menuCount == 4) {
        paramGraphics.fillRect(this.glyphWidth / 2, this.panelHeight / 2 + (k - 2) * (this.lineHeight * 4 / 3), this.panelWidth - this.glyphWidth, this.lineHeight);
      } else {
        paramGraphics.fillRect(this.glyphWidth / 2, this.panelHeight / 2 - 30 + (k - 2) * (this.lineHeight * 4 / 3), this.panelWidth - this.glyphWidth, this.lineHeight);
      }
      if (k == menuCount / 2) {
        paramGraphics.setColor(selectedColor);
      } else {
        paramGraphics.setColor(menuColor);
      }
      // Use the short title when the full one does not fit
      if (menuCount == 4)
      {
        // The short title is used when the full one is wider than the panel less two glyph widths.
        if (this.smallFont.stringWidth(fullNames[(title % menuState[1])]) > this.panelWidth - this.glyphWidth * 2) {
          paramGraphics.drawString(enNames[(title++ % menuState[1])], this.glyphWidth, this.panelHeight / 2 + (k - 2) * (this.lineHeight * 4 / 3), Graphics.TOP | Graphics.LEFT);
        } else {
          paramGraphics.drawString(fullNames[(title++ % menuState[1])], this.glyphWidth, this.panelHeight / 2 + (k - 2) * (this.lineHeight * 4 / 3), Graphics.TOP | Graphics.LEFT);
        }
      }
      else if (this.smallFont.stringWidth(fullNames[(title % menuState[1])]) > this.panelWidth - this.glyphWidth * 2) {
        paramGraphics.drawString(enNames[(title++ % menuState[1])], this.glyphWidth, this.panelHeight / 2 - 30 + (k - 2) * (this.lineHeight * 4 / 3), Graphics.TOP | Graphics.LEFT);
      } else {
        paramGraphics.drawString(fullNames[(title++ % menuState[1])], this.glyphWidth, this.panelHeight / 2 - 30 + (k - 2) * (this.lineHeight * 4 / 3), Graphics.TOP | Graphics.LEFT);
      }
    }
    if (this.lastGameAction != 0) {
      if (this.showDone) {
        this.showDone = false;
      }
    }
    if (this.lastGameAction == UP) {
      // With 5 titles, UP from 0 wraps to 4 and DOWN from 4 wraps to 0.
      if (--menuState[0] < 0) {
        menuState[0] = ((byte)(menuState[1] - 1));
      }
    }
    if (this.lastGameAction == DOWN) {
      menuState[0] = ((byte)(++menuState[0] % menuState[1]));
    }
    if ((this.lastKey != this.okSoftKey) && (this.lastKey != -this.okSoftKey))
    {
      if ((this.lastKey == this.backSoftKey) || (this.lastKey == -this.backSoftKey)) {
        // With exitOnBack, also sets the shared GameScreen flags playing to false and
        // exitRequested to true before the close callback.
        if (this.exitOnBack)
        {
          this.running = false;
          this.display.setCurrent(this.parentScreen);
          GameScreen.playing = false;
          GameScreen.exitRequested = true;
          GameScreen.onScoresClosed();
        }
        else
        {
          this.running = false;
          this.display.setCurrent(this.parentScreen);
          GameScreen.onScoresClosed();
        }
      }
      if (mirrorKeys) {
        drawButton(paramGraphics, menuLabels[0], 0, this.panelHeight - this.lineHeight, menuColor, 0);
      } else {
        drawButton(paramGraphics, menuLabels[0], this.panelWidth - this.smallFont.stringWidth(menuLabels[0]) - 2, this.panelHeight - this.lineHeight, menuColor, 0);
      }
      if (mirrorKeys)
      {
        if (!this.exitOnBack) {
          drawButton(paramGraphics, menuLabels[1], this.panelWidth - this.smallFont.stringWidth(menuLabels[1]) - 2, this.panelHeight - this.lineHeight, menuColor, 0);
        } else {
          drawButton(paramGraphics, menuLabels[2], this.panelWidth - this.smallFont.stringWidth(menuLabels[2]) - 2, this.panelHeight - this.lineHeight, menuColor, 0);
        }
      }
      else if (this.exitOnBack) {
        drawButton(paramGraphics, menuLabels[1], 0, this.panelHeight - this.lineHeight, menuColor, 0);
      } else {
        drawButton(paramGraphics, menuLabels[2], 0, this.panelHeight - this.lineHeight, menuColor, 0);
      }
      // The completion box from connectInfo stays until ticksLeft runs out or a key with a game
      // action is pressed.
      if (this.showDone)
      {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(2, this.panelHeight / 4, this.panelWidth - 4, this.panelHeight / 2);
        paramGraphics.setColor(bgColor);
        paramGraphics.drawRect(1, this.panelHeight / 4 - 1, this.panelWidth - 4 + 2, this.panelHeight / 2 + 2);
        paramGraphics.setColor(textColor);
        paramGraphics.drawString("操作完毕,请查收", 4, this.panelHeight / 4, Graphics.TOP | Graphics.LEFT);
        if (this.ticksLeft < 1) {
          this.showDone = false;
        }
        this.ticksLeft -= 1;
      }
      return;
    }
    // Reached only for the OK soft key, since every other path returns above; run picks up job 41
    // on its next pass.
    this.screenState = 41;
    this.requestFlags[41][0] = true;
    paramGraphics.setColor(0);
    paramGraphics.fillRect(2, this.panelHeight / 4, this.panelWidth - 4, this.panelHeight / 2);
    paramGraphics.setColor(bgColor);
    paramGraphics.drawRect(1, this.panelHeight / 4 - 1, this.panelWidth - 4 + 2, this.panelHeight / 2 + 2);
    paramGraphics.setColor(textColor);
    paramGraphics.drawString("信息发送中", this.screenWidth / 2, this.panelHeight / 4, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Draws text one pixel in from x over a filled box one pixel larger than the text on each side.
   */
  private void drawButton(Graphics paramGraphics, String text, int x, int y, int color, int background)
  {
    paramGraphics.setColor(background);
    paramGraphics.fillRect(x, y - 1, this.smallFont.stringWidth(text) + 2, this.smallFont.getHeight() + 2);
    paramGraphics.setColor(color);
    paramGraphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Menu data shared by all instances; enNames and fullNames are parallel arrays indexed by the
   * same title number.
   */
  static
  {
    creditLines = new String[] { "欢迎选用星辰精品", "更多酷玩随心下载", "" };
    enNames = new String[] { "CS1-嗜血者", "CS2-零时突袭", "CS3-沙漠枪神", "CS4-神警悍匪", "CS5-危机一发" };
    fullNames = new String[] { "CS反恐精英之嗜血者", "CS反恐精英之零时突袭", "CS反恐精英之沙漠枪神", "CS反恐精英之神警悍匪", "CS反恐精英之危机一发" };
    menuColor = 12094720;
    // Index 0 is the selected title, index 1 the number of titles
    menuState = new byte[] { 0, 5 };
    menuLabels = new String[] { "下载", "返回", "退出" };
    selectedColor = 65535;
    menuCount = 0;
  }
}
