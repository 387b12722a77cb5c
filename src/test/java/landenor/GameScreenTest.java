/*
 * Drives the Glumogochi MIDlet inside MicroEmulator with a local HTTP server stub, playing the
 * part of the player through menus, forms, soft keys and direct edits of the game state. Each test
 * starts the MIDlet from a freshly written JAD, waits for GameScreen.state to reach the value a
 * step expects, then acts with choose, ok, back or key. The phone's RecordStores live under a
 * shared home folder that is wiped before every test, so each test begins with no save. The server
 * runs once for the whole class and keeps its registered names in memory, so each rating test uses
 * a name of its own.
 */
package landenor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator runs it: Glum2MIDlet starts GameScreen, the test acts as the player. */
public class GameScreenTest
{
  /**
   * Also becomes user.home, so the emulator's RecordStores land under target/phone and are removed
   * between tests.
   */
  static final File home = new File("target/phone").getAbsoluteFile();
  Glum2MIDlet midlet;
  GameScreen screen;

  static Process server;
  static String port;

  @BeforeClass
  public static void phoneAndServer() throws Exception
  {
    System.setProperty("user.home", home.getPath()); // the emulator keeps its RecordStores under it
    // Binding port 0 lets the system pick a free port, which is closed again so the server process
    // can take it.
    ServerSocket socket = new ServerSocket(0);
    port = "" + socket.getLocalPort();
    socket.close();
    // Runs the server stub as a single-file Java program with the same JVM, sharing this process's
    // console output.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GlumServer.java", port).inheritIO().start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    // Polls up to 100 times at 100 ms, about ten seconds, until the server accepts a connection;
    // after the last try it simply falls through.
    for (int i = 0; i < 100; i++)
      try
      {
        new Socket("127.0.0.1", Integer.parseInt(port)).close();
        return;
      }
      catch (IOException ex)
      {
        Thread.sleep(100);
      }
  }

  @AfterClass
  public static void stopServer()
  {
    server.destroy();
  }

  @Before
  public void noSave()
  {
    delete(new File(home, ".microemulator"));
  }

  @After
  public void stopGame() throws Exception
  {
    // The thread is kept aside before stopThread so it can still be joined, and joining makes sure
    // no game thread of this test runs into the next one.
    Thread thread = screen.thread;
    screen.stopThread();
    if (thread != null)
      thread.join();
  }

  static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  void start(String jadLines) throws Exception
  {
    home.mkdirs();
    File jad = new File(home, "test.jad");
    FileWriter writer = new FileWriter(jad);
    writer.write("MIDlet-Name: Glumogochi\nMIDlet-Version: 1.0.0\n" + jadLines);
    writer.close();
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "landenor.Glum2MIDlet", "--propertiesjad", jad.getPath()});
    midlet = (Glum2MIDlet) MIDletBridge.getCurrentMIDlet();
    screen = midlet.screen;
    waitFor(5);
  }

  void waitFor(int state) throws Exception
  {
    // Waits at most ten seconds; the assertion's message is the current form's text when a Form is
    // showing, so a failure shows what the screen said instead.
    long end = System.currentTimeMillis() + 10000;
    while (screen.state != state && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertEquals(current() instanceof Form ? text(current()) : "state", state, screen.state);
    Thread.sleep(50);
  }

  // the game thread ticks every 3 s
  void waitUntil(BooleanSupplier done) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  String waitForForm(String part) throws Exception
  {
    // Matches on the flattened text of the current Form, so a form counts only once it holds the
    // wanted part anywhere in its title or items.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end && !(current() instanceof Form && text(current()).indexOf(part) >= 0))
      Thread.sleep(20);
    assertTrue(part, current() instanceof Form && text(current()).indexOf(part) >= 0);
    Thread.sleep(50);
    return text(current());
  }

  Displayable current()
  {
    return screen.display.getCurrent();
  }

  String[] items()
  {
    // Throws a ClassCastException when the current screen is not a List, so callers must have
    // waited for a list state first.
    List list = (List) current();
    String[] items = new String[list.size()];
    for (int i = 0; i < items.length; i++)
      items[i] = list.getString(i);
    return items;
  }

  void choose(String item)
  {
    List list = (List) current();
    int i = Arrays.asList(items()).indexOf(item);
    assertTrue(item, i >= 0);
    // Selects the entry and then sends SELECT_COMMAND straight to the screen, as the emulator
    // would when the player confirms.
    list.setSelectedIndex(i, true);
    screen.commandAction(List.SELECT_COMMAND, list);
  }

  void ok()
  {
    screen.commandAction(screen.okCommand, current());
  }

  void back()
  {
    screen.commandAction(screen.backCommand, current());
  }

  void key(int code) throws Exception
  {
    // Waits until 1050 ms have passed since screen.lastKeyTime; when that moment is already past,
    // the sleep is zero and the key goes at once.
    Thread.sleep(Math.max(0, screen.lastKeyTime + 1050 - System.currentTimeMillis()));
    screen.keyReleased(code);
  }

  String text(Displayable form)
  {
    // Title, then a line per item with its label followed by its text; the help form, for example,
    // begins "Справка\nВырастите".
    StringBuffer text = new StringBuffer(form.getTitle());
    for (int i = 0; i < ((Form) form).size(); i++)
    {
      Item item = ((Form) form).get(i);
      text.append('\n');
      if (item.getLabel() != null)
        text.append(item.getLabel());
      if (item instanceof StringItem && ((StringItem) item).getText() != null)
        text.append(((StringItem) item).getText());
    }
    return text.toString();
  }

  void newPet(int gender) throws Exception
  {
    choose("Новая игра");
    waitFor(23);
    ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(gender, true);
    ok();
    waitFor(8);
  }

  void menu() throws Exception
  {
    // Key code -7 is the soft key that brings the menu, state 5; -6 elsewhere brings the action
    // list, state 10.
    key(-7);
    waitFor(5);
  }

  byte[] save() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("prefs", false);
    // Record 1 of "prefs" is the game's save; byte 4 holds the gender and the little-endian int at
    // 13 the play count.
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  @Test
  public void startsToMenuAndNewPet() throws Exception
  {
    start("");
    assertEquals("Gollum", current().getTitle());
    assertArrayEquals(new String[] {"Новая игра", "Опции", "Справка", "Авторы", "Выход"}, items());
    choose("Новая игра");
    waitFor(23);
    assertEquals("Ваш пол", current().getTitle());
    ok();
    waitFor(8);
    assertSame(screen, current());
    String age = new String(screen.clockChars);
    // Passes once the game thread has redrawn the pet's age at least once after the game screen
    // appeared.
    waitUntil(() -> !age.equals(new String(screen.clockChars)));
  }

  @Test
  public void newGameWarnsThenSavesNewPet() throws Exception
  {
    start("");
    newPet(0);
    menu();
    choose("Новая игра");
    waitFor(1);
    assertTrue(text(current()).endsWith("Новая игра обнулит возраст героя!"));
    ok();
    waitFor(8);
    // A second new game raises the play count to 2 both on the screen and in the save.
    assertEquals(2, screen.playCount);
    assertEquals(2, save()[13]);
  }

  @Test
  public void petLivesOnTheClock() throws Exception
  {
    TimeZone zone = TimeZone.getDefault();
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Local hours 5 to 8 pick 12, any other hour picks 6, so the phone's time of day differs from
    // the machine's.
    int phoneHour = hour >= 5 && hour < 9 ? 12 : 6; // another time of day than here
    hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
    // Offset in hours is ((phoneHour - gmtHour + 36) % 24) - 12, kept within -12 to +11; for
    // example phoneHour 12 at 03 GMT gives (45 % 24) - 12 = 9, so GMT+9 shows noon.
    TimeZone.setDefault(new SimpleTimeZone(((phoneHour - hour + 36) % 24 - 12) * 3600000, "phone"));
    try
    {
      start("");
      newPet(0);
    }
    finally
    {
      // The default zone is restored only after the game has started, so the pet's background is
      // chosen under the phone's zone.
      TimeZone.setDefault(zone);
    }
    assertEquals(phoneHour == 6 ? 1 : 2, screen.backgroundIndex); // morning or day
    random(0); // every roll gives 0: the walk brings a rabbit
    key(-6);
    waitFor(10);
    choose("Отдых");
    waitFor(8);
    assertEquals(2, screen.gameState.mode);
    // A play timer of 1 and lastTime moved back by one ten-second tick make the walk end on the
    // next tick, bringing a rabbit with the dice at 0.
    screen.gameState.playTimer = 1;
    screen.gameState.lastTime -= 10000; // one tick ago
    waitUntil(() -> screen.gameState.rabbits == 1);
    assertEquals(0, screen.gameState.mode);
    assertEquals(8, screen.slotA); // rabbit icon
    random(-1); // he does not fall asleep
    // Moving lastTime back a whole day makes the game catch up 8640 ticks, which raises stats[2]
    // above 60.
    screen.gameState.lastTime -= 86400000;
    waitUntil(() -> screen.gameState.stats[2] > 60);
  }

  // from here on each PetState.randomInt(n) gives 0 (value 0) or n - 1 (value -1)
  static void random(final int value)
  {
    // PetState.random is static, so these fixed dice stay for every later test in this JVM until
    // random is called again.
    PetState.random = new Random() {
      public int nextInt()
      {
        return value;
      }
    };
  }

  @Test
  public void actionsFollowStockAndRules() throws Exception
  {
    start("");
    newPet(0);
    key(-6);
    waitFor(10);
    assertArrayEquals(new String[] {"Дать рыбу", "Дать хлеб", "Погладить", "Ударить", "Показать кольцо", "Связать", "Отдых", "Назад"}, items());
    choose("Дать рыбу");
    waitFor(8);
    assertEquals(0, screen.gameState.fish);
    // Feeding fish uses up the single starting fish and gives the same health of 56 as
    // PetStateTest's fish step.
    assertEquals(56, screen.gameState.stats[0]);
    assertTrue(screen.gameState.text.indexOf("ыбк") > 0);
    assertEquals(24, screen.baseImageId); // animation 8
    key(-6);
    waitFor(10);
    choose("Связать");
    waitFor(8);
    // Once bound, the action list shrinks to untying and going back.
    key(-6);
    waitFor(10);
    assertArrayEquals(new String[] {"Развязать", "Назад"}, items());
    choose("Назад");
    waitFor(8);
  }

  @Test
  public void productsShowCaption() throws Exception
  {
    start("");
    newPet(0);
    assertEquals(0, captionPixels());
    menu();
    choose("Продукты");
    waitFor(8);
    assertTrue(captionPixels() > 0);
  }

  int captionPixels()
  {
    int[] rgb = new int[162 * 32];
    // Reads a 162 by 32 pixel strip of the off-screen buffer at (7, 172); the mask drops alpha so
    // only the exact colour 0xfeffaf is counted.
    screen.buffer.getRGB(rgb, 0, 162, 7, 172, 162, 32);
    int n = 0;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xffffff) == 0xfeffaf)
        n++;
    return n;
  }

  @Test
  public void optionsGenderIsSavedAndNamesOwner() throws Exception
  {
    start("");
    newPet(0);
    menu();
    choose("Опции");
    waitFor(23);
    ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
    ok();
    waitFor(5);
    // Choosing the second gender in Options writes 1 into byte 4 of the save.
    assertEquals(1, save()[4]);
    choose("Смотреть");
    waitFor(8);
    random(-1);
    key(-6);
    waitFor(10);
    choose("Погладить");
    waitFor(8);
    // With the dice at -1 the stroke gives the last message, whose owner word follows the gender
    // just chosen.
    assertEquals("Благодарю хозяйка", screen.gameState.text);
  }

  @Test
  public void helpAndAuthorsReturnToMenu() throws Exception
  {
    start("");
    choose("Справка");
    waitFor(1);
    assertTrue(text(current()).startsWith("Справка\nВырастите"));
    ok();
    waitFor(5);
    choose("Авторы");
    waitFor(1);
    assertTrue(text(current()).indexOf("(c) 2003 год Kestrel") > 0);
    ok();
    waitFor(5);
    assertEquals("Gollum", current().getTitle());
  }

  @Test
  public void rightSoftKeyOpensMenuAndWatchReturns() throws Exception
  {
    start("");
    newPet(0);
    menu();
    assertArrayEquals(new String[] {"Действия", "Смотреть", "Продукты", "Новая игра", "Опции", "Справка", "Рейтинг Онлайн", "Авторы", "Выход"}, items());
    choose("Смотреть");
    waitFor(8);
    assertSame(screen, current());
  }

  @Test
  public void deadPetHasNoActions() throws Exception
  {
    start("");
    newPet(0);
    // Mode 4 is forced directly; the menu then starts with "Смотреть" instead of "Действия" and
    // has seven entries against the nine of a living pet.
    screen.gameState.mode = 4;
    menu();
    assertEquals("Смотреть", items()[0]);
    assertEquals(7, items().length);
  }

  void exitAndMoveSavedClock(long delta) throws Exception
  {
    menu();
    choose("Выход");
    // State -1 is reached on exit, after which the emulator no longer holds this MIDlet.
    waitFor(-1);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    RecordStore store = RecordStore.openRecordStore("prefs", false);
    byte[] data = store.getRecord(1);
    long lastTime = 0;
    // The save's lastTime is a little-endian long at offset 44, read low byte last so each shift
    // moves the earlier bytes up.
    for (int i = 7; i >= 0; i--)
      lastTime = lastTime << 8 | (data[44 + i] & 0xff);
    for (int i = 0; i < 8; i++)
      data[44 + i] = (byte) ((lastTime + delta) >>> (8 * i));
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
    start("");
    choose("Смотреть");
  }

  @Test
  public void exitSavesAndNextStartWatchesSavedPet() throws Exception
  {
    start("");
    newPet(1);
    exitAndMoveSavedClock(-86400000); // a day away
    waitFor(8);
    assertEquals(1, screen.gender);
    assertTrue(screen.gameState.stats[2] > 60);
  }

  @Test
  public void clockMovedBackQuits() throws Exception
  {
    start("");
    newPet(0);
    // The saved time an hour ahead of the phone's clock makes the restarted game show the clock
    // error and then quit.
    exitAndMoveSavedClock(3600000);
    waitForForm("Проверьте настройки времени и даты.");
    ok();
    waitFor(-1);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void requestFlashesScreenAndKeepsActions() throws Exception
  {
    start("");
    newPet(0);
    key(-6);
    waitFor(10);
    screen.gameState.animationTimer = 0; // no animation playing
    screen.gameState.step(15); // mode 7: a request, as on the hour
    screen.updateActionMask();
    assertEquals(1407 & ~4, screen.actionMask); // mode 0's list, no rabbits
    choose("Назад");
    waitFor(8);
    // After the request the game screen flashes; flashMode reaching 1 proves the request started
    // it while actions stayed usable.
    waitUntil(() -> screen.flashMode == 1);
    assertSame(screen, current());
  }

  void rating(String name) throws Exception
  {
    choose("Рейтинг Онлайн");
    waitForForm("Введите имя");
    ((TextField) ((Form) current()).get(0)).setString(name);
    ok();
  }

  @Test
  public void ratingRegistersNameAndShowsTop5() throws Exception
  {
    start("");
    newPet(0);
    menu();
    rating("ab");
    // A two-letter name is refused on the phone with the length rule; ok returns to the name form
    // for another try.
    waitForForm("Ник 3-10 символов");
    ok();
    waitForForm("Введите имя");
    ((TextField) ((Form) current()).get(0)).setString("Frodo");
    ok();
    String form = waitForForm("Top 5:");
    assertTrue(form, form.startsWith("Рейтинг Онлайн\nВаше место: \nМеста: "));
    // The server uppercases nothing itself, so "FRODO" comes from the name as the phone encodes
    // it, while "Frodo" is the name as typed.
    assertTrue(form, form.indexOf("Frodo\n\nTop 5:\nМеста: 1, Рейтинг ") > 0 && form.indexOf("FRODO") > 0);
    assertTrue(screen.userId > 0);
    RecordStore store = RecordStore.openRecordStore("prefs", false);
    // Record 2 of "prefs" keeps the registered name, so a later start does not ask for it again.
    assertEquals("Frodo", new String(store.getRecord(2)));
    store.closeRecordStore();
  }

  @Test
  public void ratingAfterFreshStartAsksNameOnce() throws Exception
  {
    start("");
    newPet(0);
    menu();
    choose("Выход");
    waitFor(-1);
    start("");
    rating("Samwise");
    waitForForm("Top 5:");
    back();
    waitFor(5);
    choose("Выход");
    waitFor(-1);
    start("");
    choose("Рейтинг Онлайн");
    // After a restart the stored name and id are reused and the rating form appears without the
    // name prompt.
    assertTrue(waitForForm("Top 5:").indexOf("Samwise") > 0);
  }

  @Test
  public void ratingWithServerStoppedReturnsToMenu() throws Exception
  {
    start("");
    newPet(0);
    menu();
    // Pointing the HTTP proxy at port 1 makes the request fail to connect; the finally block puts
    // the real port back for later tests.
    System.setProperty("http.proxyPort", "1"); // nothing listens there
    try
    {
      rating("Pippin");
      waitForForm("Нет связи с сервером. Сервер закрыт");
    }
    finally
    {
      System.setProperty("http.proxyPort", port);
    }
    ok();
    waitFor(5);
  }

  @Test
  public void downloadAsksGenderAndLoadsRatedPet() throws Exception
  {
    start("");
    newPet(0);
    menu();
    rating("Merry");
    waitForForm("Top 5:");
    int id = screen.userId;
    // The game is stopped and the save wiped so the restart knows no pet and only the JAD's
    // Allow-Download id leads to the server.
    stopGame();
    noSave();
    // The server rebuilds the pet with gender byte -1, so accepting the offer goes through the
    // gender form before the game.
    start("Allow-Download: " + id + "\n");
    choose("Новая игра");
    waitForForm("Горлум ушёл от вас!");
    ok();
    waitFor(23);
    ok();
    waitFor(8);
    assertEquals("MERRY", screen.userName);
    assertEquals(id, screen.userId);
    assertEquals(1, screen.playCount);
  }

  @Test
  public void downloadRefusedStartsNewGame() throws Exception
  {
    // Id 99 is never registered in the server; back declines the offer and an ordinary new game
    // follows with no user name.
    start("Allow-Download: 99\n");
    choose("Новая игра");
    waitForForm("Горлум ушёл от вас!");
    back();
    waitFor(23);
    ok();
    waitFor(8);
    assertNull(screen.userName);
  }

  @Test
  public void namesAndUrlsFollowServerRules() throws Exception
  {
    start("");
    assertTrue(screen.isValidName(" Frodo 2 "));
    assertFalse(screen.isValidName("ab"));
    assertFalse(screen.isValidName("a!b"));
    // "Bilbo Baggins" has thirteen characters, more than the ten the rating allows.
    assertFalse(screen.isValidName("Bilbo Baggins"));
    // Letters become capitals and the space turns into "ca", its two nibbles 2 and 0 added to 'a',
    // which GlumServer.decode turns back.
    assertEquals("BOBcaX", screen.encodeForUrl("Bob x"));
  }
}
