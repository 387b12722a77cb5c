/*
 * Runs a virtual-pet game on a full-screen canvas: a worker thread steps a state machine in run()
 * about every 100 ms, switching between loading, list menus, forms and the in-game update. Each
 * frame is drawn into a 176x208 off-screen image that paint() copies out. The pet's rules live in
 * PetState: applyAction steps it, then uses its queued changes to pick animations, captions and
 * item icons. Command and key callbacks only set state, dialogResult or selectedIndex, which the
 * loop acts on during its next pass. Progress is kept in the "prefs" record store, and online
 * ranking uses HTTP GET replies made of '|'-separated fields.
 */
package landenor;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Two threads touch this object: the UI thread runs the command and key callbacks and paint, and
 * the worker thread runs run(); they communicate only through the public fields below.
 */
class GameScreen extends FullCanvas implements Runnable, CommandListener
{
  /* bity 31-30: typ (0xc0000000 skok na index v dolnich 30 bitech, 0x40000000 posun dolu, 0x80000000 posun nahoru),
     bity 29-14: doba snimku, bity 12-0: id obrazku (0x1fff = konec) */
  public static final int[] frameTable = new int[] {
      16384008, -1073741824, 12288000, 12288000, -1073741822, 13107209, 13107210,
      -1073741819, 12288011, 8192012, -1073741816, 11468813, 6553614, -1073741813, 12288000, 12288000,
      -1073741810, 163840015, 3276816, 278528015, 9830417, 245760015, 3276816, -1073741807, 13107218, 13107219,
      -1073741800, 6553624, 6553625, -1073741797, 16384026, 16384027, -1073741794, 49152028, 8192029, -1073741791,
      24576030, 19660831, -1073741788, 32768000, 32768000, -1073741785, 32768032, 16384033, -1073741782, 16384034,
      16384035, -1073741779, 16392191, -1073741776, 1077018633, 163848191, -1073741773, -2144206839, 163848191,
      -1073741770, 16392191, -1073741768};

  /**
   * Parallel to menuIds: bit j of menuMask decides whether menuItems[j] is shown, and mapSelection
   * turns the visible list position back into the state id at menuIds[j].
   */
  public static final String menuItems[] = {"Действия", "Смотреть", "Продукты", "Новая игра", "Опции", "Справка", "Рейтинг Онлайн", "Авторы", "Выход"};
  public static final int menuIds[] = {9, 24, 33, 34, 22, 30, 28, 31, 25};
  /**
   * Only a starting value; updateMenuMask recomputes it each time the main menu is built.
   */
  public int menuMask = 207; //11001111
  /**
   * Parallel to actionIds and filtered by actionMask in the same bit-per-entry way as the main
   * menu.
   */
  public static final String actionNames[] = {"Дать рыбу", "Дать хлеб", "Дать кролика", "Погладить", "Ударить", "Показать кольцо", "Связать", "Развязать", "Отдых", "Разбудить", "Назад"};
  public static final int actionIds[] = {11, 12, 13, 14, 15, 16, 17, 20, 18, 21, 19};
  /**
   * All bits set until updateActionMask loads a value from actionMaskTable.
   */
  public int actionMask = -1;
  /**
   * Indexed by gameState.mode. For example, 1407 is binary 10101111111: bits 0-6, 8 and 10 are
   * set, so every action except untie and wake is listed; 1024 leaves only the back entry, and 0
   * leaves an empty list.
   */
  public int actionMaskTable[] = {1407, 1152, 1024, 1536, 1024, 0, 1024, 1407};
  public Command okCommand;
  public Command backCommand;
  /**
   * Holds the 75 bytes decoded from the download reply in case 35 until case 36 writes them to the
   * store and clears it.
   */
  public byte[] saveBuffer;
  /**
   * Set in run() from the platform property; when true, the 2-pixel black text shadow is skipped
   * in drawStats and drawCaption.
   */
  public boolean nokiaPlatform = false;
  /**
   * Written by every clampStep call and shared by all countdown timers, so each caller has to test
   * it right after its own clampStep call, before another call overwrites it; updateAnimation also
   * sets it to force a redraw.
   */
  public boolean wrapped;
  public boolean visible = true; //aplikace je aktivni
  /**
   * Used by keyReleased to ignore canvas key releases that arrive less than 1000 ms after the
   * previous accepted key or command.
   */
  public long lastKeyTime; //cas posledni akce
  public PetState gameState;
  /**
   * Millisecond countdown reduced by frameTime each pass of state 8; when it drops below zero the
   * game takes one PetState step and it restarts at 2999, so steps come roughly every three
   * seconds.
   */
  public int tickCounter;
  /**
   * Reduced by a fixed 1000 per pass, so starting from 999 or -1 it underflows on every pass; the
   * age clock and stats panel are therefore redrawn once per loop pass while no caption is shown.
   */
  public int clockTimer;
  /**
   * While above zero, PetState steps and stat redraws are suspended so a caption stays visible; it
   * drops by one per clock redraw, so case 33's value of 30 lasts about 30 passes.
   */
  public int idleTimer;
  /**
   * Once set by applyAction, state 8 stops stepping the game, the clock and the animation.
   */
  public boolean dead;
  public boolean hasPet;
  /**
   * Setting it to false skips the sleep once so the next state runs at once; the loop sets it back
   * to true after each skipped wait.
   */
  public boolean waitFrame = true;
  /**
   * The loop in run() continues only while this equals its own thread, so nulling it or starting a
   * new thread makes the old loop end after its current pass.
   */
  public volatile Thread thread = null;
  public final Glum2MIDlet midlet;
  public final Display display;
  /**
   * Current state-machine id read by run(), paint(), commandAction and keyReleased; -1 paints a
   * black screen and does nothing in the loop.
   */
  public int state = -1;
  /**
   * State to return to after a sub-screen: case 10 uses it as the default for back, and case 23
   * returns to it after the gender form.
   */
  public int previousState = -1;
  public long startTime;
  /**
   * Counts the 16 steps of case 4; paint turns it into a bar of (176 * loadProgress) >> 4 pixels,
   * so 16 gives the full width of 176.
   */
  public int loadProgress;
  public int keyCode, gameAction;
  public Form form;
  public List menuList;
  public Gauge progressGauge;
  public Displayable returnScreen;
  /**
   * -1 while a dialog is pending, 0 after back and 1 after OK; case 2 and case 23 poll it.
   */
  public int dialogResult;
  /**
   * Holds a list position (-1 nothing chosen yet, -2 back pressed) for the menus, and the state to
   * enter after OK for the forms opened by showMessage and case 26.
   */
  public int selectedIndex;
  public int returnState;
  /**
   * frameTime covers the whole last pass including the wait, elapsedFrame only the work before it;
   * timers count down by frameTime.
   */
  public int frameTime;
  public int elapsedFrame;
  /**
   * Whole seconds of play built from frameTime; each time secondAccum reaches 1000 it is reset to
   * 0, so any surplus over 1000 ms is dropped.
   */
  public int seconds; //celkem vterin hrani
  public long secondAccum; //ms po posledni vterine v real casu
  /**
   * Icon ids drawn in the two boxes by drawSelectionBoxes; applyAction changes them unless
   * PetState reports 10.
   */
  public int slotA = -1, slotB = -1; /*itemy - -1 znamena prazdno*/
  /**
   * Slot use in the code: 0 is the loading splash and later the first frame of the current
   * animation, 1-2 are further frames indexed from baseImageId, 3 is the stats panel, 4 the clock
   * panel, 5 the icon strip and 6 the background.
   */
  public Image[] images = new Image[7];
  /**
   * All game drawing goes here first, and paint copies it to the screen in states 8 and 100.
   */
  public Image buffer = Image.createImage(176, 208);
  public Graphics bufferGraphics = buffer.getGraphics();
  /**
   * The starting value of -1 makes the first updateBackground call always load an image.
   */
  public int backgroundIndex = -1; /*index obrazku pozadi: -1 neni, 0 noc, 1 rano, 2 den, 3 vecer*/
  boolean hasMessage; /*zobrazen caption*/
  public int gender = -1; /*pohlavi*/
  public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Index into frameTable of the entry currently shown; set by loadFrames and advanced by
   * updateAnimation.
   */
  public int frameCursor = -1; /*aktualni ukazatel ve frametable*/
  /**
   * Resource id of the first image in the current sequence; frame images are stored at images[id -
   * baseImageId].
   */
  public int baseImageId = -1; /*id prvniho obrazku v sekvenci ze ktereho se nacita*/
  public int animCounter; /*counter animace 0-vyprsel cas*/
  /**
   * Vertical draw position for sliding entries, started at 26 or 140 by loadFrames and moved in
   * steps of 10.
   */
  public int spriteY; /*y souradnice animace*/
  /**
   * When 1, paint fills the screen white instead of copying the buffer.
   */
  public int flashMode; /*blesk*/
  /**
   * Age of the pet split into parts; updateClock keeps these in step with clockChars.
   */
  public int days, hours, minutes, secondsPart, millisPart;
  /**
   * -1 forces updateClock to rebuild the whole clock from birthTime instead of adding the time
   * since the previous sample.
   */
  public long lastSampleTime = -1; //cas posledniho vypoctu hodin
  public long birthTime;
  /**
   * -1 while the pet lives; once set, updateClock uses it in place of the current time, so the age
   * display stops.
   */
  public long deathTime = -1;
  /**
   * Layout DDD:HH:MM:SS: index 0-2 days, 4-5 hours, 7-8 minutes, 10-11 seconds; updateClock
   * changes digits in place.
   */
  public char[] clockChars = {'0', '0', '0', ':', '0', '0', ':', '0', '0', ':', '0', '0'};
  public int spareIndex = -1;
  /**
   * -1 until the ranking server returns an id in case 27; cases 26 and 28 use it with userName to
   * decide whether to register.
   */
  public int userId = -1;
  public String userName; //jmeno registrovaneho uzivatele
  /**
   * Set in run() when the store opens and after case 36 writes a downloaded save; it adds View and
   * Rating to the menu and decides whether case 34 offers a download.
   */
  public boolean hasSave;
  /**
   * Incremented for each new pet in case 6 and sent with the ranking query.
   */
  public int playCount = 0; //pocitadlo her
  public TextField textField;

  /**
   * Only stores its arguments; the loop starts when startThread is called.
   */
  public GameScreen(Glum2MIDlet midlet, Display display)
  {
    this.midlet = midlet;
    this.display = display;
  }

  /**
   * Runs on the UI thread and only records what was pressed; run() reads dialogResult or
   * selectedIndex on its next pass and changes screens itself.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    lastKeyTime = System.currentTimeMillis();
    switch (state)
    {
      // State 1 is a showMessage or name form: both buttons move to state 2, and dialogResult
      // tells case 2 whether to continue to selectedIndex or to returnState.
      case 1:
        if (command == okCommand)
        {
          state = 2;
          dialogResult = 1;
        }
        else if (command == backCommand)
        {
          state = 2;
          dialogResult = 0;
        }
        break;
      case 5:
      case 10:
        if (command == backCommand)
        {
          // -2 makes mapSelection return its default id, so back leaves the list.
          selectedIndex = -2;
        }
        else if ((command == List.SELECT_COMMAND) || (command == okCommand))
          selectedIndex = menuList.getSelectedIndex();
      case 23:
        if (command == okCommand)
          dialogResult = 1;
        else if (command == backCommand)
          dialogResult = 0;
        break;

    }
  }

  /**
   * Each call creates a new thread; assigning the field also makes any earlier loop stop at its
   * next check.
   */
  public synchronized void startThread()
  {
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Makes run() leave its loop at the end of the current pass.
   */
  public synchronized void stopThread()
  {
    thread = null;
  }

  public void run()
  {
    // Reported by showError to show how far case 8 got before an exception.
    int step = 0; //kde ve update doslo k chybe
    if (System.getProperty("microedition.platform").toLowerCase().startsWith("nokia3650"))
      nokiaPlatform = true;
    Thread loopThread = Thread.currentThread();
    okCommand = new Command("OK", Command.OK, 2);
    backCommand = new Command("Назад", Command.CANCEL, 2);
    // Opening with create set to false throws when no "prefs" store exists, so the catch leaves
    // hasSave false.
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("prefs", false);
      if (recordStore.getNumRecords() >= 0)
        hasSave= true;
      recordStore.closeRecordStore();
    } catch (Exception ex) {hasSave=false;}

    bufferGraphics.setFont(font);
try {
    // State 0 loads the splash first; the loop then walks the states below.
    state=0; /*loading*/
    while (loopThread == thread)
    {
      long ctime = System.currentTimeMillis();
      display.getCurrent();
      try
      {
        switch (state)
        {
          // Resource 0 becomes the splash image that paint shows behind the loading bar in state
          // 4.
          case 0: //zacatek nahravani
          {
            byte res[] = loadResource(0);
            images[0] = Image.createImage(res, 0, res.length);
            repaint();
            state = 4;
            startTime = System.currentTimeMillis();
            break;
          }
          // Closes a dialog: restores the screen that was current when it opened, then goes to
          // selectedIndex after OK or to returnState after back. For showMessage(..., 34, 3), OK
          // leads to 34 and back to 3.
          case 2: { //zavreni dialogu
            if (returnScreen != null)
              display.setCurrent(returnScreen);
            state = dialogResult==1 ? selectedIndex : returnState;
            waitFrame = false;
            break;
          }
          // Builds the main list once, or empties and refills the existing one, because the shown
          // entries depend on updateMenuMask.
          case 3: { //hlavni menu
            if (menuList == null)
            {
              menuList = new List("Gollum", List.IMPLICIT);
              updateMenuMask();
              fillList(menuList,menuItems,menuMask);
              menuList.setCommandListener(this);
              menuList.addCommand(List.SELECT_COMMAND);
              display.setCurrent(menuList);
            }
            else
            {
              // delete(0) throws once the list is empty, which is what ends this loop.
              do
              {
                try
                {
                  menuList.delete(0);
                }
                catch (Exception ex)
                {
                  break;
                }
              }
              while (true); //vymaz list
              updateMenuMask();
              fillList(menuList,menuItems,menuMask);
            }
            selectedIndex = -1;
            state = 5;
            break;
          }
          // Resources 1-4 are drawn once into the buffer at fixed spots (top, y=26, x=148 y=26,
          // and y=140) to make the static frame, and resources 5-7 are kept as images 3-5. Each
          // refresh paints at once, so the bar grows during this single pass.
          case 4: { //nahrava se
            loadProgress = 0;
            byte res[] = loadResource(1);
            Image pozadi = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            bufferGraphics.drawImage(pozadi, 0, 0, Graphics.TOP | Graphics.LEFT);
            loadProgress++;
            refresh();
            res = loadResource(2);
            loadProgress++;
            refresh();
            pozadi = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            bufferGraphics.drawImage(pozadi, 0, 0+26, Graphics.TOP | Graphics.LEFT);
            loadProgress++;
            refresh();
            res = loadResource(3);
            loadProgress++;
            refresh();
            pozadi = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            bufferGraphics.drawImage(pozadi, 148, 0+26, Graphics.TOP | Graphics.LEFT);
            loadProgress++;
            refresh();
            res = loadResource(4);
            loadProgress++;
            refresh();
            pozadi = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            bufferGraphics.drawImage(pozadi, 0, 0+140, Graphics.TOP | Graphics.LEFT);
            loadProgress++;
            refresh();
            res = loadResource(5);
            loadProgress++;
            refresh();
            images[3] = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            res = loadResource(6);
            loadProgress++;
            refresh();
            images[4] = Image.createImage(res, 0, res.length);
            loadProgress++;
            refresh();
            res = loadResource(7);
            loadProgress++;
            refresh();
            images[5] = Image.createImage(res, 0, res.length);
            if (System.currentTimeMillis() - startTime >= 0)
            {
              // The splash is no longer painted after loading, so its memory is released.
              images[0] = null;
              state = 3; //konec nahravani
            }
            break;
          }
          case 5:
          {
          // Waits until commandAction records a choice. State 9 keeps menuList so the actions list
          // can reuse it; every other choice drops the list and shows the canvas or a warning.
          if (selectedIndex != -1)
          {
            previousState = 3; //vratit se sem po nastaveni
            state = mapSelection(selectedIndex,menuMask,menuIds,3);
            if (state != 9)
            {
              menuList = null;
              // With a pet or a save already present, New game first shows a warning whose OK
              // leads on to 34 and whose back returns to the menu.
              if (state == 34 && (hasPet || hasSave))
              {
                showMessage("Информация", "Новая игра обнулит возраст героя!", 34, 3);
              }
              else
                display.setCurrent(this);
            }
            waitFrame = false;
          }
          break;
          }
          // Starts a fresh pet: resets the timers so the first passes of state 8 underflow at
          // once, records birthTime, then falls through into case 7 with no break.
          case 6: {
            //novy pet
            state = 7;
            hasMessage=false; //caption
            slotA = -1;
            slotB = -1;
            tickCounter = -1;
            clockTimer = -1;
            lastSampleTime = -1;
            birthTime = System.currentTimeMillis();
            dead = false;
            previousState = -1;
            deathTime=-1;
            gameState = new PetState();
            playCount++;
            display.setCurrent(this);
          }
          // If no gender is set, the gender form is shown first, and its return goes to state 8.
          // Otherwise the pet is saved, and state 1 afterwards means saveGame opened its
          // low-memory dialog, which must keep the screen.
          case 7: {
            hasPet = true;
            idleTimer = 0;
            gameState.masculine = gender != 1;
            updateBackground();
            if (gender == -1)
            {
              state = 22;
              previousState = 8;
              waitFrame = false;
              break;
            }
            saveGame();
            if (state == 1) break; //dialog ze saveGame
            state = 8;
          }
          // Main game pass: a PetState step when tickCounter runs out, a clock and stats redraw
          // when clockTimer runs out, then the animation update. Example: with 100 ms frames,
          // tickCounter goes from 2999 below zero after about 30 passes.
          case 8: {
          step = 1;
          if (!dead)
          {
            if (idleTimer < 1)
            {
              tickCounter = clampStep(tickCounter, 0, 100000, -frameTime);
              if (wrapped)
              {
                tickCounter = 2999;
                // Code 0 is the plain time step given to PetState; applyAction then loads any
                // animation and caption it reports.
                applyAction(0);
                updateBackground();
                repaint();
              }
            }
            step = 2;
            if (!hasMessage)
            {
              // Skipped while a caption is shown, so the caption is not overdrawn by the stats
              // panel.
              clockTimer = clampStep(clockTimer, 0, 100000, -1000);
              if (wrapped)
              {
                clockTimer = 999;
                updateClock(ctime);
                step = 3;
                if (idleTimer > 0)
                {
                  // Reaching 0 lets the stats redraw happen on this same pass; an underflow is
                  // pinned back to 0.
                  idleTimer = clampStep(idleTimer, 0, 100000, -1);
                  if (wrapped)
                    idleTimer = 0;
                }
                step = 4;
                if (idleTimer < 1)
                {
                  drawStats();
                }
                repaint();
              }
            }
            // Advances the animation on every pass even when no timer fired; it redraws only when
            // a frame changes.
            updateAnimation(true,false);
          }
          break;
          }
          // Filters the actions by mode and food stock, builds or refills the list, then falls
          // through into case 10 with no break.
          case 9: {
            //akce
            updateActionMask();
            if (menuList == null)
            {
              menuList = new List("Действия", List.IMPLICIT);
              fillList(menuList, actionNames, actionMask);
              menuList.setCommandListener(this);
              menuList.addCommand(List.SELECT_COMMAND);
              display.setCurrent(menuList);
            }
            else
            {
              do
              {
                try
                {
                  menuList.delete(0);
                }
                catch (Exception ex)
                {
                  break;
                }
              }
              while (true); //vymaz list
              fillList(menuList, actionNames, actionMask);
            }
            display.setCurrent(menuList);
            selectedIndex = -1;
            state = 10;
          }
          // Back (-2) maps to previousState, so the list returns to the game or to the menu it was
          // opened from. Any target except 3 drops the list, and case 3 refills it.
          case 10: {
          if (selectedIndex != -1)
          {
            state = mapSelection(selectedIndex, actionMask, actionIds, previousState);
            if (state != 3)
            {
              menuList = null;
              display.setCurrent(this);
            }
            waitFrame = false;
          }
          break;
          }
          // Cases 11-21, except 19, each pass one numeric code to performAction, which steps
          // PetState and returns to state 8 with an immediate redraw.
          case 11: {
            performAction(1);
            break;
          }
          case 12: {
            performAction(2);
            break;
          }
          case 13: {
            performAction(3);
            break;
          }
          case 14: {
            performAction(4);
            break;
          }
          case 15: {
            performAction(5);
            break;
          }
          case 16: {
            performAction(12);
            break;
          }
          case 17: {
            performAction(10);
            break;
          }
          case 18: { //sleep
            performAction(8);
            break;
          }
          // The Back entry of the actions list goes back to the game only when the list was opened
          // from it, and to the menu otherwise.
          case 19: {
            if (previousState == 8)
              state = 8; //normal update
            else
              state = 3; //zpet
            waitFrame = false; //okamzity update
            break;
          }
          case 20: {
            performAction(11);
            break;
          }
          case 21: { //wake
            performAction(7);
            break;
          }
          // Builds the gender form with the current choice preselected; back is offered only from
          // the game, so a first choice cannot be skipped. Falls through into case 23 with
          // dialogResult -1.
          case 22: {
            form = new Form("Ваш пол");
            ChoiceGroup radioButtons=new ChoiceGroup("Вы мальчик или девочка?",ChoiceGroup.EXCLUSIVE);
            radioButtons.append("Мальчик", null);
            radioButtons.append("Девочка", null);
            form.append(radioButtons);
            if (gender>-1)
                radioButtons.setSelectedIndex(gender,true);
            form.setCommandListener(this);
            form.addCommand(okCommand);
            if (previousState==8) //hra
              form.addCommand(backCommand);
            returnScreen=display.getCurrent();
            display.setCurrent(form);
            dialogResult = -1;
            state = 23;
          }
          // Waits for commandAction, which sets dialogResult in state 23. After OK the choice
          // updates gender and the pet; after back the old gender stays. Saves, then returns to
          // previousState, which is 8 from the game or 36 after a download.
          case 23:
          {
            if (dialogResult > -1)
            {
              if (dialogResult==1)
              {
                gender = ((ChoiceGroup)form.get(0)).getSelectedIndex();
                if (gameState != null)
                  gameState.masculine = gender != 1;
              }
              saveGame();
              if (state == 1) break; //dialog ze saveGame
              form = null;
              display.setCurrent(returnScreen);
              state = previousState;
              waitFrame = false;
            }
            break;
          }
          // View: an active pet just resumes. Otherwise the pet fields are reset and loadGame
          // fills them from the store before case 7 starts the game.
          case 24: {
            if (hasPet)
            {
              display.setCurrent(this);
              menuList = null;
              state = 8; //update
            }
            else
            {
              gameState=new PetState(); //pocatecni nastaveni
              hasMessage=false; //caption
              slotA = -1;
              slotB = -1;
              tickCounter = -1;
              clockTimer = -1;
              lastSampleTime = -1;
              birthTime = System.currentTimeMillis();
              dead = false;
              previousState = -1;
              loadGame();
              state = 7;
            }
            waitFrame = false;
            break;
          }
          case 25: { //quit
            midlet.exitGame();
            state = -1;
            break;
          }
          // An already registered user goes straight to sending the score. Otherwise it shows a
          // name field, and both selectedIndex and returnState are 27, so either button leads to
          // 27, where dialogResult tells them apart.
          case 26: { //register requested
            if (userName != null && userId != -1)
            { state=28; waitFrame=false; break; }
            form=new Form("Рейтинг Онлайн");
            textField = new TextField("Введите имя", userName, 12, TextField.ANY);
            form.append(textField);
            form.setCommandListener(this);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            selectedIndex = 27;
            returnState = 27;
            state = 1; //form
            display.setCurrent(form);
            break;
          }
          // A reply starting with '~' shows its text after the first '|' and offers OK to retry.
          // One starting with '!' shows its text and then returns to the menu. Any other reply
          // must parse as the new user id.
          case 27: { //registered
            String name = textField.getString().trim();
            textField = null;
            if (menuList != null)
              display.setCurrent(menuList);
            if (dialogResult == 0) //cancel
            { state=3; textField=null; form =null; waitFrame=false; break; }
            // After an invalid name, OK reopens the name form through 26 and back returns to the
            // menu.
            if (!isValidName(name))
            {
              showMessage("Информация", "Ник 3-10 символов и может содержать только буквы и цифры.", 26, 3);
              waitFrame = false;
              break;
            }
            try
            {
              String httpResult = httpGet("http://www.studio.example/glum/glumogochi.php",
                                   "?a=" + encodeForUrl(name) + "," + "CZ" + "," + encodeForUrl(System.getProperty("microedition.platform")) + "," + midlet.getAppProperty("MIDlet-Version"),
                                   "Регистрация");
              if (httpResult.startsWith("~"))
              {
                showMessage("Информация", httpResult.substring(httpResult.indexOf("|", 0) + 1, httpResult.length()), 26, 3);
                break;
              }
              if (httpResult.startsWith("!"))
              {
                showMessage("Информация", httpResult.substring(httpResult.indexOf("|", 0) + 1, httpResult.length()), 3, -1);
                break;
              }
              userId = Integer.parseInt(httpResult);
              userName = name;
              saveGame();
              if (state == 1) break; //dialog ze saveGame
              state = 28;
              waitFrame = false;
            }
            catch (Exception ex)
            {
              showMessage("Информация", "Сервер закрыт.", 3, -1);
            }
            break;
          }
          // Loads the stored pet when none is active so the score has data, sends an unregistered
          // user to registration, then falls through into case 29.
          case 28: { //verified
            if (!hasPet)
            {
              gameState=new PetState(); //pocatecni nastaveni
              loadGame();
            }
            if (userName == null)
            { state = 26; waitFrame = false; break; }
            state = 29;
          }
          case 29:
          { //odesila vysledek a zobrazi poradi
            // Age in seconds is measured up to deathTime when the pet has died, otherwise up to
            // now. The time in seconds is sent along with the mode, the four stats and the food
            // counts.
            String query = "?b="+userId+","+"CZ"+","+playCount+","+(((deathTime<0?System.currentTimeMillis():deathTime)-birthTime)/1000)+","+gameState.mode+";"+gameState.stats[0]+";"+gameState.stats[1]+";"+gameState.stats[2]+";"+gameState.stats[3]+";"+gameState.fish+";"+gameState.rabbits+";"+(System.currentTimeMillis() / 1000)+","+seconds+","+encodeForUrl(System.getProperty("microedition.platform"))+","+midlet.getAppProperty("MIDlet-Version");
            try
            {
              String httpResult = httpGet("http://www.studio.example/glum/glumogochi.php", query, "Отправка");
              if (httpResult.startsWith("~") || httpResult.startsWith("!"))
              {
                showMessage("Информация", httpResult.substring(httpResult.indexOf("|", 0) + 1, httpResult.length()), 3, -1);
                break;
              }
              // After the first '|' the reply must hold '|'-terminated fields in order: place,
              // rating, five name and score pairs, then a footer. For
              // "R|12|340|A|9|B|8|C|7|D|6|E|5|bye|", place is 12 and rating 340. A missing '|'
              // makes indexOf return -1 and substring throw, which the catch turns into the server
              // message.
              int index = httpResult.indexOf("|", 0) + 1;
              int end = httpResult.indexOf("|", index);
              int place = Integer.parseInt(httpResult.substring(index, end));
              index = end + 1;
              end = httpResult.indexOf("|", index);
              int rating = Integer.parseInt(httpResult.substring(index, end));
              index = end + 1;
              String[] names = new String[5];
              int[] scores = new int[5];
              for (int i=0;i<5;i++)
              {
                end = httpResult.indexOf("|", index);
                names[i] = httpResult.substring(index, end);
                index = end + 1;
                end = httpResult.indexOf("|", index);
                String value = httpResult.substring(index, end);
                try
                {
                  scores[i] = Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                  // A score that is not a number is shown as -1 and does not stop the parse.
                  scores[i] = -1;
                }
                index = end + 1;
              }
              String footer = httpResult.substring(index, httpResult.indexOf("|", index));
              progressGauge = null;
              httpResult = "";
              form=new Form("Рейтинг Онлайн");
              form.append(new StringItem("Ваше место: ", null));
              form.append(new StringItem("Места: " + place + ", Рейтинг " + rating + httpResult, userName));
              form.append(new StringItem("\nTop 5:", null));

              for (int i=0;i<=4;i++)
              {
               form.append(new StringItem("Места: " + (i + 1) + ", Рейтинг " + scores[i] + httpResult, names[i]));
              }
              form.append(new StringItem(footer, null));
              form.setCommandListener(this);
              form.addCommand(backCommand);
              display.setCurrent(form);
              // The rating form has only back, which goes through state 2 to returnState, the main
              // menu.
              returnState = 3;
              state = 1;
              break;
            } catch (Exception ex) { showMessage("Информация", "Сервер закрыт.", 3, -1); break; }
          }
          // Help text dialog: OK returns to the menu and there is no back button.
          case 30:
          {
            showMessage("Справка", "Вырастите своего ручного Голлума.\nШкалы состояния:\n1 - здоровье;\n2 - голод;\n3 - настроение;\n4 - тоска по кольцу.\nПравый софт - меню\nЛев.софт (ОК) - действия.\nПеревёл на русский\nRedFox.\nЗаходите на форум\nсайта FORUM.EXAMPLE\nза другими играми\nна русском языке.", 3, -1);
            break;
          }
          // Credits dialog, with the same single OK back to the menu.
          case 31:
          {
            showMessage("Авторы", "Перевёл игру\nRedFox\nЗаходите на форум\nсайта FORUM.EXAMPLE\nза другими играми.\n\nКоманда Kestrel\n\nДиректор\nJan Novak\n\nПрограммист\nKarel Dvorak\n\nГрафика\nMarek \"Comet\" Horak\n\n(c) 2003 год Kestrel\n(c) New Line Cinema\n", 3, -1);
            break;
          }
          case 32: {
            break;
          }
          // Shows the food stock as a caption; idleTimer 30 holds it for about 30 passes, and
          // tickCounter 2999 delays the next game step.
          case 33:
          {
            drawCaption( bufferGraphics, "Хлеб: много", "кролики: " + gameState.rabbits + ", рыба: " + gameState.fish );
            tickCounter = 2999;
            idleTimer = 30;
            state = 8; /*update */
            break;
          }
          // With no save and an Allow-Download application property, the user may fetch a saved
          // pet: OK goes to 35 and back to a fresh game in 6.
          case 34: { //nova hra
            if (!hasSave && (midlet.getAppProperty("Allow-Download") != null))
            {
              showMessage("Загрузить рейтинг", "Горлум ушёл от вас! Хотите скачать рекорды с сервера или начать новую игру?", 35, 6);
              break;
            }
            state = 6;
            waitFrame = false;
            break;
          }
          case 35: {
            String httpResult = httpGet("http://www.studio.example/glum/glumdownload.php", "?c=" + midlet.getAppProperty("Allow-Download") + "," + "CZ", "Загрузка данных");
            if (httpResult.startsWith("~") || httpResult.startsWith("!"))
            {
              showMessage("Информация", httpResult.substring(httpResult.indexOf("|", 0) + 1, httpResult.length()), 3, -1);
              break;
            }
            // Each byte comes from two reply characters, each minus '0', as high and low 4 bits.
            // For "1:", '1' gives 1 and ':' gives 10, so the byte is 1 << 4 | 10 = 26. The reply
            // needs at least 150 characters or charAt throws.
            saveBuffer = new byte[75];
            int sum=0,br=0; /*checksum & base*/
            for (int i=0;i<75;i++)
            {
              saveBuffer[i]=(byte)(((httpResult.charAt(br++)-48)&0xff) << 4 | (httpResult.charAt(br++)-48)&0xff);
              sum+=saveBuffer[i]; //checksum
            }
            // The downloaded data still needs the player's gender, so the gender form runs and
            // returns to 36.
            previousState = 36;
            state = 22;
            break;
          }
          // Puts the chosen gender into byte 4, then replaces the store. Bytes 0-60 become record
          // 1, which matches the 61 bytes loadGame reads. The name of up to 10 bytes, ending at
          // the first zero, becomes record 2. State 24 then loads it as a normal save.
          case 36: { /*uzivatel zadal pohlavi a vytvarim pouzitelny save*/
            saveBuffer[4] = (byte)(gender&0xff);
            try
            {
              // Deleting the old store first makes the new records get ids 1 and 2, the ids
              // loadGame reads; a missing store throws and is ignored.
              RecordStore.deleteRecordStore("prefs");
            }
            catch (Exception ex) { }
            try
            {
              RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
              if (recordStore.getSizeAvailable() < 576)
              {
                recordStore.closeRecordStore();
                showMessage("Информация", "Не хватает памяти!", 3, -1);
                state = 3; //menu
                break;
              }
              recordStore.addRecord(saveBuffer, 0, 61);
              //novy username, max 10 znaku
              int nameLength;
              for (nameLength = 0; nameLength < 10 && saveBuffer[61 + nameLength] != 0; nameLength++)
                ;
              recordStore.addRecord(saveBuffer, 61, nameLength);
              recordStore.closeRecordStore();
            }
            catch (Exception ex) { showMessage("Информация", "Не хватает памяти!", 3, -1); state = 3; break; }
            hasSave = true;
            saveBuffer = null;
            hasPet = false;
            waitFrame = false;
            progressGauge = null;
            form = null;
            display.setCurrent(this);
            state = 24;
            break;
          }
          default:
            repaint();
            break;
        }

      } catch (Exception ex) { showError(ex, "run(): " + state + ":" + step); }
      // Pads each pass to about 100 ms: a pass whose work takes 30 ms waits 70 ms, so frameTime is
      // about 100. If waitFrame was cleared, the wait is skipped once and frameTime is just the
      // work time.
      elapsedFrame = (int) (System.currentTimeMillis() - ctime);
      if (elapsedFrame < 100)
      {
        if (waitFrame)
        {
          synchronized(this) { wait(100 - elapsedFrame); }
        }
        else
          waitFrame = true;
        frameTime = (int)(System.currentTimeMillis() - ctime);
      }
      else
        frameTime = elapsedFrame;
      secondAccum += frameTime;
      if (secondAccum >= 1000)
      {
        secondAccum = 0;
        seconds++;
      }
      // Has a pending canvas repaint finish before the next pass changes the buffer.
      serviceRepaints();
    }
  } catch (InterruptedException ex) {}
  }

  /**
   * Only states -1, 4, 8 and 100 draw anything; the others show a list or form instead of the
   * canvas.
   */
  public void paint(Graphics g)
  {
  try {
    switch (state)
    {
      case -1:
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        break;
      case 4:
        if (images[0] == null) break;
        g.setFont(font);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x700000);
        // Example: at loadProgress 8 the bar is (176 * 8) >> 4 = 88 pixels wide.
        g.fillRect(0, 196, ( (176 * loadProgress) >> 4), 12);
        g.setColor(0xffffff);
        g.drawString("Загрузка...", 62, 197, Graphics.TOP | Graphics.LEFT);
        break;
      case 8:
      case 100:
        // Flash mode replaces the whole frame with white until applyAction clears flashMode on the
        // next animation.
        if (flashMode == 1)
        {
          g.setColor(0xffffff);
          g.fillRect(0, 0, 176, 208);
          break;
        }
        g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
        break;
      default:
        break;
    }
  } catch (Exception ex) { showError(ex, "paint " + state); }

  }

  /**
   * Records the held key; keyReleased clears it again.
   */
  public void keyPressed(int key)
  {
    keyCode = key;
    gameAction = getGameAction(key);
  }

  /**
   * Reacts only in the game state and at most once per second. Key code -6 or FIRE opens the
   * actions list, and -7 opens the main menu; both remember state 8 so they can come back.
   */
  public void keyReleased(int key)
  {
    long ctime = System.currentTimeMillis();
    keyCode = 0;
    gameAction = 0;
    if (state == 8) //jakakoliv akce
    {
      if (ctime - lastKeyTime < 1000) return;
      lastKeyTime = ctime;
      if (key == -6 || getGameAction(key) == FIRE)
      {
        previousState = state;
        state = 9; //akce
      }
      else if (key == -7)
      {
        previousState = state;
        state = 3; //main menu
      }
    }
  }

  /**
   * While a dialog form is already open in state 1, the text is added to it and its return targets
   * stay as they were. Otherwise a new form is built with OK only if returnId >= 0 and back only
   * if returnIdSecondary >= 0.
   */
  public void showMessage(String title, String str, int returnId, int returnIdSecondary)
  {
    if (state == 1 && form != null)
    {
      form.append("");
      form.append(str);
      return;
    }
    dialogResult = -1;
    selectedIndex = returnId;
    returnState = returnIdSecondary;
    returnScreen = display.getCurrent();
    form = new Form(title);
    form.append( str );
    form.setCommandListener(this);
    if (returnId>=0) form.addCommand(okCommand);
    if (returnIdSecondary>=0) form.addCommand(backCommand);
    display.setCurrent(form);
    state = 1;
  }

   /**
    * Shows a three-step gauge while fetching and returns the body. If anything throws, it shows
    * the no-connection dialog and returns "~|" plus an error text, so callers take their '~'
    * branch. Their own showMessage is then added to the open dialog, whose OK leads back to the
    * menu.
    */
   public String httpGet(String urlStr, String getString, String title)
   {
     form = new Form(title);
     progressGauge = new Gauge(title, false, 3, 0);
     form.append(progressGauge);
     display.setCurrent(form);
     String tempData="~|Ошибка.";
     try
     {
        HttpConnection query=(HttpConnection)Connector.open(urlStr+getString);
        query.setRequestMethod(HttpConnection.GET);
        progressGauge.setValue(1);
        InputStream stream=query.openInputStream();
        StringBuffer value;
        int content;
        // getLength gives -1 when the server sends no length, so the buffer then starts at its
        // default size.
        long len=query.getLength();
        if (len>0)
          value=new StringBuffer( (int)len );
        else value = new StringBuffer();
        progressGauge.setValue(2);
        while ( (content=stream.read())!=-1 ) value.append( (char) content);
        tempData = value.toString();
        progressGauge.setValue(3);
        stream.close();
        query.close();
        return tempData;
     } catch (Exception ex) { showMessage("Информация", "Нет связи с сервером. Сервер закрыт", 3, -1); }
     return tempData;
   }

   /**
    * Replaces the current screen with exception details; nothing returns from this form on its
    * own.
    */
   public void showError(Exception ex, String data)
  {
    Form errorForm = new Form("ERROR");
    errorForm.append("where: " + data + "\nclass: " + ex.getClass().getName() + "\nstring: " + ex.toString() + "\nmessage: " + ex.getMessage());
    display.setCurrent(errorForm);
  }

  /**
   * The data file starts with a table of 32-bit little-endian offsets: entry i is at byte 4*i, and
   * resource i runs from its own offset to the next one. After reading 8 bytes the stream is at
   * 4*i+8, so the skip lands on the resource start. For index 2, bytes 8-15 are read and the skip
   * is offset - 16. On failure it shows an error and returns null.
   */
  public byte[] loadResource(int index)
   {
    try
    {
      InputStream stream; int offset, offset2, size; byte[] sbuffer = new byte[ 1 ];
      byte[] temp;
      stream = this.getClass().getResourceAsStream("/res/data.bin");
      stream.skip( index << 2); /*get offset*/
      stream.read(sbuffer);
      offset = (sbuffer[0] & 255);
      stream.read(sbuffer);
      offset = offset | ((sbuffer[0] & 255) << 8);
      stream.read(sbuffer);
      offset = offset | ((sbuffer[0] & 255) << 16);
      stream.read(sbuffer);
      offset = offset | ((sbuffer[0] & 255) << 24);
      stream.read(sbuffer);
      offset2 = (sbuffer[0] & 255);
      stream.read(sbuffer);
      offset2 = offset2 | ((sbuffer[0] & 255) << 8);
      stream.read(sbuffer);
      offset2 = offset2 | ((sbuffer[0] & 255) << 16);
      stream.read(sbuffer);
      offset2 = offset2 | ((sbuffer[0] & 255) << 24);
      stream.skip(offset - (index << 2) - 8);
      size = offset2 - offset;
      temp = new byte[size];
      stream.read(temp, 0, size);
      stream.close();
      return temp;
    } catch (Exception ex) { showError(ex, "loadFile"); return null; }
   }

  /**
   * Appends items[j] only when bit j of mask is set. Example: mask 207, binary 11001111, lists
   * items 0-3, 6 and 7.
   */
  public void fillList(List l,String[] items,int mask)
  {
    int mask2=1;
    for (int j=0;j<items.length;j++)
    {
      if ((mask&mask2)!=0)
        l.append( items[ j ], null);
      mask2<<=1;
    }
  }

  /**
   * Clears bit 2 (give rabbit) when there are no rabbits and bit 0 (give fish) when there is no
   * fish, so only actions with stock are listed.
   */
  public void updateActionMask()
  {
    actionMask=actionMaskTable[gameState.mode];
    if (gameState.rabbits == 0) actionMask&=~4;
    if (gameState.fish == 0) actionMask&=~1;
  }

  /**
   * The base 440 always shows New game, Options, Help, Authors and Exit. Actions and Products are
   * added with a pet whose mode is not 4, and View and Rating with a pet or a save. The bits never
   * overlap, so += works like |.
   */
  public void updateMenuMask()
  {
    menuMask= 8 | 16 | 32 | 128 | 256;
    if (hasPet && gameState.mode != 4) menuMask+=1 | 4;
    if (hasPet || hasSave) menuMask+=2 | 64;
  }

  /**
   * Walks the bits, counting set ones, until the count equals the list position, and returns ids
   * at that bit. With mask 440, position 0 is bit 3, so ids[3], which is 34 for the main menu.
   * Negative positions return defaultId.
   */
  public int mapSelection(int selectedIndex, int mask, int[] ids, int defaultId)
  {
    if (selectedIndex<0) return defaultId;
    int pos = -1,mask2=1,j=0;
    while (j < ids.length)
    {
      if ((mask&mask2)!=0) pos++;
      if (pos==selectedIndex) break;
      j++;
      mask2<<=1;
    }
    return ids[j];
  }

  /**
   * Each bar is 74 pixels at a stat of 99, so a stat of 50 gives 74 * 50 / 99 = 37. Leading day
   * zeros are blanked only while the clock is drawn and then restored, because updateClock counts
   * up from '0' characters.
   */
  public void drawStats()
  {
    bufferGraphics.drawImage(images[3], 7, 172, Graphics.TOP|Graphics.LEFT);
    bufferGraphics.drawImage(images[4], 85, 171, Graphics.TOP|Graphics.LEFT);
    bufferGraphics.setColor(0xe02020);
    bufferGraphics.fillRect(9, 174, 74 * gameState.stats[1] / 99, 5);
    bufferGraphics.setColor(0x25e020);
    bufferGraphics.fillRect(9, 181, 74 * gameState.stats[3] / 99, 5);
    bufferGraphics.setColor(0x2025e0);
    bufferGraphics.fillRect(9, 188, 74 * gameState.stats[0] / 99, 5);
    bufferGraphics.setColor(0xe0de20);
    bufferGraphics.fillRect(9, 195, 74 * gameState.stats[2] / 99, 5);
                if (clockChars[0] == '0')
                  clockChars[0] = ' ';
                if (clockChars[1] == '0')
                  clockChars[1] = ' ';
                String string = new String(clockChars);
                if (!nokiaPlatform) {
                  bufferGraphics.setColor(0);
                  bufferGraphics.drawString(string, 92 + (clockChars[0] == ' '? 4 : 0)+2, 184, Graphics.TOP|Graphics.LEFT);
                }
                  bufferGraphics.setColor(0xffffff);
                  bufferGraphics.drawString(string, 92 + (clockChars[0] == ' '? 4 : 0), 182, Graphics.TOP|Graphics.LEFT);
                if (clockChars[0] == ' ')
                  clockChars[0] = '0';
                if (clockChars[1] == ' ')
                  clockChars[1] = '0';
  }

  /**
   * After the first sample, adds the milliseconds since lastSampleTime and carries through the
   * digit characters, such as second 59 rolling to minute + 1. Without a previous sample, it
   * rebuilds everything from birthTime: 90061000 ms gives 1 day, 1 h, 1 min and 1 s, shown as
   * 001:01:01:01.
   */
  public void updateClock(long ctime)
  {
    // After death every sample uses deathTime, so the added time is 0 and the clock stays frozen.
    if (deathTime > 0)
      ctime = deathTime;
                if (lastSampleTime != -1)
                {
                  millisPart += (int)(ctime-lastSampleTime);
                  while (millisPart >= 1000)
                  {
                    millisPart-=1000;
                    secondsPart++;
                    clockChars[11]++;
                    if (clockChars[11] > '9')
                    { clockChars[11] = '0'; clockChars[10]++; }
                    if (secondsPart >= 60)
                    {
                      clockChars[10] = '0';
                      clockChars[11] = '0';
                      secondsPart = 0;
                      minutes++;
                      clockChars[8]++;
                      if (clockChars[8] > '9')
                      {
                        clockChars[8] = '0';
                        clockChars[7]++;
                      }
                    if (minutes >= 60)
                    {
                      clockChars[7] = '0'; clockChars[8] = '0';
                      minutes = 0;
                      hours++;
                      clockChars[5]++;
                      if (clockChars[5] > '9')
                      { clockChars[5] = '0'; clockChars[4]++; }
                    if (hours >= 24)
                    {
                      clockChars[5] = '0'; clockChars[4] = '0';
                      hours = 0;
                      days++;
                      clockChars[2]++;
                      if (clockChars[2] > '9')
                      {
                        //dny pretekly
                        clockChars[2] = '0'; clockChars[1]++;
                        if (clockChars[1] > '9')
                        {
                          clockChars[1] = '0'; clockChars[0]++;
                        }
                      }
                      }
                      }
                    }
                  }
                }
                else
                {
                  long elapsed = ctime - birthTime;
                  days=(int)(elapsed / 86400000);
                  elapsed %=86400000;
                  hours=(int)(elapsed / 3600000);
                  elapsed %= 3600000;
                  minutes=(int)(elapsed / 60000);
                  elapsed %= 60000;
                  secondsPart=(int)(elapsed / 1000);
                  millisPart=(int)(elapsed % 1000);
                  clockChars[0] = (char)('0' + days / 100);
                  int n = (days % 100);
                  clockChars[1] = (char)('0' + n / 10);
                  n = (n % 10);
                  clockChars[2] = (char)('0' + n);
                  clockChars[4] = (char)('0' + hours / 10);
                  n = (hours % 10);
                  clockChars[5] = (char)('0' + n);
                  clockChars[7] = (char)('0' + minutes / 10);
                  n = (minutes % 10);
                  clockChars[8] = (char)('0' + n);
                  clockChars[10] = (char)('0' + secondsPart / 10);
                  n = (secondsPart % 10);
                  clockChars[11] = (char)('0' + n);
                }
                lastSampleTime = ctime;
  }

  /**
   * Redraws the panel image over the stats area, then centres one or two lines on x = 88, half the
   * 176-pixel width. Colours are set on bufferGraphics, so they apply because every call passes
   * bufferGraphics as g.
   */
  public void drawCaption(Graphics g, String string1, String string2)
  {
    bufferGraphics.drawImage(images[3], 7, 172, Graphics.TOP|Graphics.LEFT);
                bufferGraphics.setColor(0); //shadow
                if (string2 != null)
                {
                  if (!nokiaPlatform)
                  {
                    g.drawString(string1, 88 - (font.stringWidth(string1) >> 1)+2, 176, Graphics.TOP|Graphics.LEFT);
                    g.drawString(string2, 88 - (font.stringWidth(string2) >> 1)+2, 190, Graphics.TOP|Graphics.LEFT);
                  }
                  bufferGraphics.setColor(0xfeffaf);
                  g.drawString(string1, 88 - (font.stringWidth(string1) >> 1), 174, Graphics.TOP|Graphics.LEFT);
                  g.drawString(string2, 88 - (font.stringWidth(string2) >> 1), 188, Graphics.TOP|Graphics.LEFT);
                } else {
                  if (!nokiaPlatform) g.drawString(string1, 88 - (font.stringWidth(string1) >> 1)+2, 184, Graphics.TOP|Graphics.LEFT);
                  bufferGraphics.setColor(0xfeffaf);
                  g.drawString(string1, 88 - (font.stringWidth(string1) >> 1), 182, Graphics.TOP|Graphics.LEFT);
                }
  }

  /**
   * Paints at once instead of waiting, so the loading bar shows each step within the single pass
   * of case 4.
   */
  public void refresh()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Skips past id jump entries to reach sequence id, then loads each distinct image up to the next
   * jump or end marker. loadDone has a bit per offset from baseImageId so no image loads twice. It
   * sets the first timer and the start height for sliding entries, then draws the first frame.
   */
  public void loadFrames(int id)
  {
     images[0] = null; /*vyprazdnit predchozi pamet*/
     images[1] = null;
     images[2] = null;
     int i,j,loadDone;
     frameCursor=0;
     for (i=0;i<id;i++)
     {
        while ((frameTable[frameCursor]&0xc0000000)!= 0xc0000000) //instrukce
          frameCursor++;
        frameCursor++; /*pro dato*/
     }
     j=frameCursor;
     baseImageId=-1;
     loadDone=0;
     while (((frameTable[j] & 0xc0000000) != 0xc0000000) && ((frameTable[j] & 0x1fff) != 0x1fff))
     {
       if (baseImageId == -1)
       {
         baseImageId=(frameTable[j] & 0x1fff);
         byte[] res = loadResource(baseImageId);
         images[0] = Image.createImage(res, 0, res.length);
         loadDone = 1;
       }
       else
       {
         int q = (frameTable[j] & 0x1fff);
         if ((loadDone & (1 << q - (baseImageId))) == 0)
         {
           loadDone |= (1 << q - (baseImageId));
           byte[] res = loadResource(q);
           images[q - (baseImageId)] = Image.createImage(res, 0, res.length);
         }
       }
       j++;
     }
     animCounter=(frameTable[frameCursor]&0x3fffc000)>>14;
     int lineType=frameTable[frameCursor]&0xc0000000;
     if (lineType==0x40000000)
      spriteY=26;
     else
     if (lineType==0x80000000)
      spriteY=140;
     updateAnimation(false,true);
  }

  /**
   * With execute, animCounter counts down by frameTime; at zero a normal entry advances and a jump
   * entry moves to its target. A slide-down entry adds 10 to spriteY until it passes 140 and then
   * advances; a slide-up entry lowers it by 10 but not below 26. Drawing happens when a step
   * occurred or paint is set.
   */
  public void updateAnimation(boolean execute,boolean paint)
  {
        if (execute)
        {
          animCounter=clampStep( animCounter, 0, 100000, -frameTime);
          if (wrapped || animCounter==0)
          {
            int lineType=frameTable[frameCursor]&0xc0000000;
            if (lineType!=0x40000000 && lineType != 0x80000000)
              frameCursor++;
            if (lineType==0xc0000000)
              frameCursor=frameTable[frameCursor]&0x3fffffff;
            if (lineType==0x40000000)
              if (spriteY>140)
                frameCursor++;
              else
                spriteY+=10;
            else
             if (lineType==0x80000000)
               if (spriteY-10<26) ;
               else
                 spriteY-=10;
            if ((frameTable[frameCursor]&0xc0000000)==0xc0000000)
               frameCursor=frameTable[frameCursor]&0x3fffffff; //instrukce
            animCounter=(frameTable[frameCursor]&0x3fffc000)>>14;
            wrapped=true;
          }
        }
        if (wrapped || paint)
        {
          int lineType=frameTable[frameCursor]&0xc0000000;
          if (images[6]!=null)
            bufferGraphics.drawImage(images[6],28,26,Graphics.TOP|Graphics.LEFT);
          // An end-marker entry draws only the background, so the pet disappears from the picture.
          if ((frameTable[frameCursor] & 0x1fff) == 0x1fff)
            return; //kraj animace
          if (lineType != 0x80000000 && lineType != 0x40000000)
            bufferGraphics.drawImage(images[(frameTable[frameCursor]&0x1fff)-baseImageId],28,26,Graphics.TOP|Graphics.LEFT);
          else
          {
            // Sliding frames are clipped to the 120x114 scene box so they do not cover the frame
            // around it.
            bufferGraphics.setClip(28,26,120,114);
            bufferGraphics.drawImage(images[(frameTable[frameCursor]&0x1fff)-baseImageId],28,spriteY,Graphics.TOP|Graphics.LEFT);
            bufferGraphics.setClip(0,0,176,208);
          }
          drawSelectionBoxes();
          repaint();
        }
  }

  /**
   * Adds increment and wraps to the opposite bound when the result leaves the range, setting
   * wrapped. Example: clampStep(50, 0, 100000, -100) gives -50, which is below 0, so it returns
   * 100000 with wrapped true. An increment of 0 is handled as a decrease.
   */
  public final int clampStep(int value,int minimum,int maximum,int increment)
  {
                int z= (value+ increment);
                if (increment> 0)
                  if (z>maximum)
                  {
                    z=minimum;
                    wrapped=true;
                  } else wrapped=false;
                else
                  if (z<minimum)
                  {
                    z=maximum;
                    wrapped=true;
                  } else wrapped=false;
                return z;
  }

  /**
   * Each used slot gets an 18-pixel frame with a 16x16 icon inside: slotA at x 127, slotB at x
   * 106.
   */
  public void drawSelectionBoxes()
  {
                if (slotA != -1)
                {
                  bufferGraphics.setColor(0x4a4a4a); /*vykreslit ramecky...*/
                  bufferGraphics.drawRect(127,28,17,17);
                  drawIcon(slotA,128,29);
                }
                if (slotB!= -1)
                {
                  bufferGraphics.setColor(0x4a4a4a); /*vykreslit ramecky...*/
                  bufferGraphics.drawRect(106,28,17,17);
                  drawIcon(slotB,107,29);
                }
  }

  /**
   * images[5] is a strip of 16x16 icons, ids 0-4 in the top row and 5-9 in the second row. The
   * image is shifted so the wanted cell falls in the clip: id 7 is drawn at x - 32, y - 16.
   */
  public void drawIcon(int id,int x,int y)
  {
       bufferGraphics.setClip(x, y, 16, 16);
       if (id<5)
         bufferGraphics.drawImage(images[5], x-(id<<4), y, Graphics.TOP | Graphics.LEFT);
       else
         bufferGraphics.drawImage(images[5], x-((id-5)<<4), y-16, Graphics.TOP | Graphics.LEFT);
       bufferGraphics.setClip(0,0,176,208);
  }

  /**
   * Steps PetState with data; a failed step shows its error, and OK there leads to state 25.
   * changes[0] is an animation sequence or -1, changes[1] non-zero means new caption text, and
   * changes[2] and [3] are slot icons, with 10 meaning unchanged.
   */
  public void applyAction(int data)
  {
      idleTimer=0; //vypnout timer
      if (!gameState.step(data))
        showMessage("Информация", gameState.errorMessage, 25, -1);
      int[] changes=gameState.consumeChanges();
      int frame = changes[0];
      if (frame!=-1) //animovat
      {
        loadFrames(frame);
        flashMode = 0;
        switch (frame)
        {
          // Sequence 0 marks the pet as dead: stats are drawn one last time and deathTime is set
          // only once.
          case 0:
            dead=true;
            drawStats();
            repaint();
            if (deathTime<0)
            deathTime=System.currentTimeMillis();
            break;
          case 18:
            flashMode = 1;
            repaint();
            break;
        }
      }
      if (changes[1]!=0)
      {
        String txt=gameState.text;
        if (txt.length()>0)
        {
          // A '|' in the text splits it into the two caption lines.
          int n=txt.indexOf('|');
          if (n>=0)
            drawCaption(bufferGraphics, txt.substring( 0, n ), txt.substring( n+1 ));
          else
            drawCaption(bufferGraphics, txt, null);
          hasMessage=true;
        } else hasMessage=false;
      }
      if (changes[2]!=10)
        slotA = changes[2];
      if (changes[3]!=10)
        slotB = changes[3];
      if (changes[2]!=10 || changes[3]!=10)
        updateAnimation(false,true);
  }

  /**
   * Used by the action states: resets tickCounter to 2999 so the next time step comes a full
   * period after the action.
   */
  public void performAction(int data)
  {
    applyAction(data);
    state = 8;
    waitFrame=false;
    repaint();
    tickCounter = 2999;
  }

  /**
   * Maps the game hour to a background: 5-8 morning, 9-17 day, 18-20 evening, otherwise night.
   * Hour 7 loads resource 21 and hour 22 resource 20; the image reloads only when the period
   * changes.
   */
  public void updateBackground()
  {
    int gameTime = gameState.getHour();
    int newIndex;
    if (gameTime >= 5 && gameTime < 9)
      newIndex = 1;
    else
    if (gameTime >= 9 && gameTime < 18)
      newIndex = 2;
    else
    if (gameTime >= 18 && gameTime < 21)
      newIndex = 3;
    else
      newIndex = 0;
    if (newIndex != backgroundIndex)
    {
      images[6] = null;
      byte[] res = loadResource(20 + newIndex);
      images[6] = Image.createImage(res, 0, res.length);
      backgroundIndex = newIndex;
    }
  }

  /**
   * With no pet and no PetState there is nothing to save. A missing PetState with a pet loads the
   * store instead of writing it. The store is recreated so the data record is id 1 and the name
   * record id 2.
   */
  public void saveGame()
  {
    if (!hasPet && gameState == null) return;
    if (gameState == null)
    {
      gameState = new PetState();
      loadGame();
      return;
    }
    try
    {
      RecordStore.deleteRecordStore("prefs");
    }
    catch (Exception ex) { }
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
      // On low memory gameState is dropped and the message's OK exits the game through state 25;
      // the callers see state 1 and stop.
      if (recordStore.getSizeAvailable() < 576)
      {
        recordStore.closeRecordStore();
        gameState=null;
        showMessage("Информация", "Не хватает памяти!", 25, -1);
        return;
      }
      // Layout: 4 header bytes, then gender, userId, seconds and playCount, then birthTime and
      // deathTime as 8 bytes each, then food, mode, stats, targets, lastTime, lastHour and two
      // 4-byte timers, all little-endian. That fills 61 bytes, and the rest of the 76 stays zero.
      byte[] buffer = new byte[ 76 ];
      int index = 0;
      buffer[ index++ ] = (byte)(0xD3);
      buffer[ index++ ] = 0;
      buffer[ index++ ] = 0;
      buffer[ index++ ] = 0;
      buffer[ index++ ] = (byte)gender;
      buffer[ index++ ] = (byte) ((userId) & 0xff );
      buffer[ index++ ] = (byte) ((userId >> 8) & 0xff );
      buffer[ index++ ] = (byte) ((userId >> 16) & 0xff );
      buffer[ index++ ] = (byte) ((userId >> 24) & 0xff );
      buffer[ index++ ] = (byte) ((seconds) & 0xff );//cas hrani
      buffer[ index++ ] = (byte) ((seconds >> 8) & 0xff );
      buffer[ index++ ] = (byte) ((seconds >> 16) & 0xff );
      buffer[ index++ ] = (byte) ((seconds >> 24) & 0xff );
      buffer[ index++ ] = (byte) ((playCount) & 0xff );//pocitadlo her
      buffer[ index++ ] = (byte) ((playCount >> 8) & 0xff );
      buffer[ index++ ] = (byte) ((playCount >> 16) & 0xff );
      buffer[ index++ ] = (byte) ((playCount >> 24) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>>8 ) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>>8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>>8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>>8+8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>>8+8+8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>> (8*6)) & 0xff );
      buffer[ index++ ] = (byte) ((birthTime >>> (8*7)) & 0xff );
      //cas smrti
      buffer[ index++ ] = (byte) ((deathTime) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>>8 ) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>>8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>>8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>>8+8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>>8+8+8+8+8 ) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>> (8*6)) & 0xff );
      buffer[ index++ ] = (byte) ((deathTime >>> (8*7)) & 0xff );
      //ostatni
      buffer[ index++ ] = (byte)gameState.rabbits;
      buffer[ index++ ] = (byte)gameState.fish;
      buffer[ index++ ] = (byte)(gameState.mode & 0xff);
      buffer[ index++ ] = (byte)(gameState.stats[0] & 0xff);
      buffer[ index++ ] = (byte)(gameState.stats[1] & 0xff);
      buffer[ index++ ] = (byte)(gameState.stats[2] & 0xff);
      buffer[ index++ ] = (byte)(gameState.stats[3] & 0xff);
      buffer[ index++ ] = (byte)(gameState.targetStats[0] & 0xff);
      buffer[ index++ ] = (byte)(gameState.targetStats[1] & 0xff);
      buffer[ index++ ] = (byte)(gameState.targetStats[2] & 0xff);
      buffer[ index++ ] = (byte)(gameState.targetStats[3] & 0xff);
      buffer[ index++ ] = (byte)(gameState.lastTime);
      buffer[ index++ ] = (byte)(gameState.lastTime >>>8 );
      buffer[ index++ ] = (byte)(gameState.lastTime >>>8+8 );
      buffer[ index++ ] = (byte)(gameState.lastTime >>>8+8+8 );
      buffer[ index++ ] = (byte)(gameState.lastTime >>>8+8+8+8 );
      buffer[ index++ ] = (byte)(gameState.lastTime >>>8+8+8+8+8 );
      buffer[ index++ ] = (byte)(gameState.lastTime >>> (8*6));
      buffer[ index++ ] = (byte)(gameState.lastTime >>> (8*7));
      buffer[ index++ ] = (byte)(gameState.lastHour & 0xff);
      buffer[ index++ ] = (byte)(gameState.sleepTimer & 0xff);
      buffer[ index++ ] = (byte)((gameState.sleepTimer>>8) & 0xff);
      buffer[ index++ ] = (byte)((gameState.sleepTimer>>16) & 0xff);
      buffer[ index++ ] = (byte)((gameState.sleepTimer>>24) & 0xff);
      buffer[ index++ ] = (byte)(gameState.playTimer & 0xff);
      buffer[ index++ ] = (byte)((gameState.playTimer>>8) & 0xff);
      buffer[ index++ ] = (byte)((gameState.playTimer>>16) & 0xff);
      buffer[ index++ ] = (byte)((gameState.playTimer>>24) & 0xff);
      recordStore.addRecord(buffer, 0, buffer.length);
      if (userName!=null)
        recordStore.addRecord(userName.getBytes(), 0, userName.length());
      recordStore.closeRecordStore();
    } catch (Exception ex) { showError(ex, "save(): " + state); }
  }

  /**
   * Reads record 1 from byte 4 in the order saveGame writes it, then the optional name from record
   * 2. A stored negative gender does not replace one the player has already chosen. Stats are read
   * as 0-255, while targetStats keep the sign of their byte.
   */
  public void loadGame()
  {
    int vsize;
    if (gameState==null) return;
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("prefs", false);
      vsize=recordStore.getNumRecords();
      if (vsize >= 1)
      {
        byte[] data = recordStore.getRecord( 1 );
        int index = 4; //preskocit hlavicku
        byte g = data[ index++ ];
        if (gender >= 0 && g < 0)
        {
          //ponechat zvolene pohlavi
        }
        else gender = g;
        gameState.masculine = gender != 1;
        userId = (data[ index++ ] & 0xff);
        userId |= ((data[ index++ ] & 0xff) << 8);
        userId |= ((data[ index++ ] & 0xff) << 16);
        userId |= ((data[ index++ ] & 0xff) << 24);
        seconds = (data[ index++ ] & 0xff);
        seconds |= ((data[ index++ ] & 0xff) << 8);
        seconds |= ((data[ index++ ] & 0xff) << 16);
        seconds |= ((data[ index++ ] & 0xff) << 24);
        playCount = (data[ index++ ] & 0xff);
        playCount |= ((data[ index++ ] & 0xff) << 8);
        playCount |= ((data[ index++ ] & 0xff) << 16);
        playCount |= ((data[ index++ ] & 0xff) << 24);
        birthTime = 0;
        birthTime |= ( (long)(data[ index++ ] & 0xff) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << 8 );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8) );
        birthTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8+8) );
        deathTime = 0;
        deathTime |= ( (long)(data[ index++ ] & 0xff) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << 8 );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8) );
        deathTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8+8) );
        //ostatni data
        gameState.rabbits = data[ index++ ] & 0xff;
        gameState.fish = data[ index++ ] & 0xff;
        gameState.mode = data[ index++ ]&0xff;
        gameState.stats[0] = data[ index++ ]&0xff;
        gameState.stats[1] = data[ index++ ]&0xff;
        gameState.stats[2] = data[ index++ ]&0xff;
        gameState.stats[3] = data[ index++ ]&0xff;
        gameState.targetStats[0] = data[ index++ ];
        gameState.targetStats[1] = data[ index++ ];
        gameState.targetStats[2] = data[ index++ ];
        gameState.targetStats[3] = data[ index++ ];
        gameState.lastTime = 0;
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << 8 );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8) );
        gameState.lastTime |= ( (long)(data[ index++ ] & 0xff) << (8+8+8+8+8+8+8) );
        gameState.lastHour = data[ index++ ] & 0xff;
        gameState.sleepTimer = (data[ index++ ] & 0xff);
        gameState.sleepTimer |= ((data[ index++ ] & 0xff) << 8);
        gameState.sleepTimer |= ((data[ index++ ] & 0xff) << 16);
        gameState.sleepTimer |= ((data[ index++ ] & 0xff) << 24);
        gameState.playTimer = (data[ index++ ] & 0xff);
        gameState.playTimer |= ((data[ index++ ] & 0xff) << 8);
        gameState.playTimer |= ((data[ index++ ] & 0xff) << 16);
        gameState.playTimer |=  ((data[ index++ ] & 0xff) << 24);
        if (vsize > 1)
        {
            byte[] data2 = recordStore.getRecord( 2 );
            userName = new String(data2);
        } else userName=null;
      }
      recordStore.closeRecordStore();
      // Called after all fields are read, so PetState catches up from the loaded lastTime.
      gameState.advanceTime( true );
    } catch (Exception ex) { showError(ex, "load(): " + state); }
  }

  /**
   * After trimming and upper-casing, the name must have 3 to 10 characters, each A-Z, 0-9, space,
   * '-', '.' or '_'. Letters outside A-Z, including Cyrillic ones, fail.
   */
  public boolean isValidName(String string)
  {
    string = string.trim().toUpperCase();
    int n = string.length();
    if ((n < 3) || (n >10))
    return false;
    for (int i=0;i<string.length();i++)
    {
      char c = string.charAt(i);
      if (!(
              (c>='A' && c<='Z')||
              (c>='0' && c<='9')||
              (c==' ' || c=='-' || c=='.' || c=='_')
            )) return false;
    }
    return true;
  }

  /**
   * Keeps the first 20 characters, upper-cased. A-Z and 0-9 pass unchanged; any other character
   * becomes two lowercase letters from 'a' plus each 4-bit half of its low byte. Example: '.'
   * (0x2E) becomes "co". Null gives an empty string.
   */
  public String encodeForUrl( String text )
  {
      if( text == null )
      {
        return "";
      }
      if (text.length() > 20)
        text = text.substring(0, 20);
      text = text.toUpperCase();
      StringBuffer stringBuffer = new StringBuffer();
      for( int i = 0; i < text.length(); i++ )
      {
          char c = text.charAt( i );
          if( ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) )
          {
              stringBuffer.append( c );
          }
          else
          {
              stringBuffer.append( (char)('a' + ((c >> 4) & 0x0f)) );
              stringBuffer.append( (char)('a' + (c & 0x0f)) );
          }
      }
      return stringBuffer.toString();
  }

  /**
   * The canvas calls these when it leaves or returns to the screen; they only record that in
   * visible.
   */
  protected void hideNotify() {visible=false;}
  protected void showNotify() {visible=true;}
}
