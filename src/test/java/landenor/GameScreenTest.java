package landenor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator runs it: Glum2MIDlet starts GameScreen, the test acts as the player. */
public class GameScreenTest
{
  static final File home = new File("target/phone").getAbsoluteFile();
  Glum2MIDlet midlet;
  GameScreen screen;

  @BeforeClass
  public static void phoneHome()
  {
    System.setProperty("user.home", home.getPath()); // the emulator keeps its RecordStores under it
  }

  @Before
  public void noSave()
  {
    delete(new File(home, ".microemulator"));
  }

  @After
  public void stopGame() throws Exception
  {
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
    long end = System.currentTimeMillis() + 10000;
    while (screen.state != state && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertEquals("state", state, screen.state);
    Thread.sleep(50);
  }

  Displayable current()
  {
    return screen.display.getCurrent();
  }

  String[] items()
  {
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
    list.setSelectedIndex(i, true);
    screen.commandAction(List.SELECT_COMMAND, list);
  }

  void ok()
  {
    screen.commandAction(screen.okCommand, current());
  }

  // from here on each PetState.randomInt(n) gives 0 (value 0) or n - 1 (value -1)
  static void random(final int value)
  {
    PetState.random = new Random() {
      public int nextInt()
      {
        return value;
      }
    };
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
    Thread.sleep(1500);
    assertFalse(age.equals(new String(screen.clockChars)));
  }
}
