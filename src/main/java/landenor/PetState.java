/*
 * Simulates a virtual pet whose four stats, each kept in 0..99, change with wall-clock time and
 * with numbered actions, and turns the result into an animation, a message and an icon for a
 * display to poll. Time is counted in ten-second ticks. step reads the clock through checkClock
 * and replays short gaps one runTick at a time. Gaps of 30 ticks or more go to advanceTime, which
 * applies them in bulk and then calls step again. Each runTick picks the rules rows named by
 * actionRanges, keeps those whose mode and stat bounds match, and applies their combined effects,
 * while consumeChanges hands the pending display changes to the caller and clears them.
 */
package landenor;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PetState {
  /**
   * errorMessage is set only by checkClock when the clock runs backwards. text holds the current
   * message after the "$" substitution in step.
   */
  public String errorMessage, text;
  public int   rabbits = 0, fish = 1;
  public Calendar calendar;
  public boolean masculine = true;
  /**
   * stats are always clamped to 0..99. targetStats are added to stats once per cycle, and
   * statDeltas are the resting values that targetStats drift back to. messageIndex is {group,
   * variant} into messages, with {18, 0} as the blank default. iconIndex {10, 10} means no icon,
   * and a pendingIcon of -1 means no icon change is waiting.
   */
  public int mode = 0, stats[] = { 50, 50, 50, 50}, targetStats[] = new int[4],
             statDeltas[] = { 0, 0, 5, -2}, pendingAnimation, lastAnimation, messageIndex[] = { 18, 0}, iconIndex[] = { 10, 10},
             messageChanged, pendingIcon[] = { -1, -1};
  // row ranges [from, to) into rules, indexed by action
  public static final int[][] actionRanges = {{19, 33}, {0, 1}, {1, 2}, {2, 3}, {3, 7},
    {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 12}, {12, 13}, {13, 14}, {14, 16},
    {16, 17}, {17, 18}, {18, 19}};
  /**
   * step puts one of these words in place of the first "$" of a message, choosing by masculine.
   */
  private static final String timeErrorText = "Проверьте настройки времени и даты.", maleWord = "хозяин",
  	femaleWord = "хозяйка";
  /**
   * The first index is the group chosen by a rule's message column, and the second is a variant
   * picked at random by setMessage.
   */
  public static final String[][] messages = {{"ERROR!"}, {"О, рыбка!!!", "Рыбка!!!"},
    {"Кролик! Ценный мех!", "Сочный кусок|Мням, мням!"},
    {"Тьфу! Пахнет эльфами!", "Дай другое!|Рыбу хочу!", "Одни хлебом сыт|не будешь!"},
    {"Я прусь!", "Благодарю $"}, {"Ух... ах...", "Больно, больно...", "Я больше не буду!"},
    {"Кто тут орёт!?", "Устал!!!"}, {"Пойду к Саурону!", "Дай кролика!"},
    {"Я здесь!!!"},
    {"Только не на верёвку!",
      "Верёвка! Терпимо|Хуже если плеть!"},
    {"Спасибо!", "Спасибо $"},
    {"Кольцо!!!", "Моё кольцо!!!"},
    {"Покажи кольцо!|Мне нужно видеть!",
      "Покажи кольцо, а!"},
    {"Погладь меня!",
      "Погладь меня!!!"},
    {"Что то я ослаб!"},
    {"Го-лл-ум",
      "Гэндальфа не видели?",
      "Я психую!"}, {"Где этот Бильбо?", "Яхху-уу-у!"},
    {"Фу $! Гадость!", "Поехали в Мордор!"}, {""},
    {"Где бы взять рыбку?|Кинь адресок!"}, {"Зй $,|Вымой экран!"},
    {"Не трогай меня!",
      "Укушу!"},
    {"Развяжи меня|Я буду хорошим.",
      "Дай мне кольцо|Я буду милым!"},
    {"Я поймал|кролика!"},
    {"Я поймал|рыбу!"}, {""},
    {"Ох. Я обожрался!|Сейчас стошнит!",
      "Мне плохо!"}};
  // columns: 0-7 min/max of stats[0], stats[1], stats[2], stats[3]; 8 animation; 9-12 target stats;
  // 13-16 stat changes; 17 target flag; 18 priority; 19 required mode (5 = any); 20 new mode;
  // 21 message; 22-23 icons
  public static final int[][] rules = {{0, 99, 0, 99, 0, 99, 0, 99, 8, 0, 0, 0, 0, 6, 5, 0, 3, 1, 0, 0, 0, 1, 6, 1},
    {0, 99, 0, 99, 0, 99, 0, 99, 8, 0, 0, 0, 0, -5, 2, 0, 5, 1, 0, 0, 0, 3, 7, 1},
    {0, 99, 0, 99, 0, 99, 0, 99, 8, 1, 0, 0, 0, 10, 10, 0, 10, 1, 0, 0, 0, 2, 8, 1},
    {70, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 10},
    {60, 69, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 4, 3, 10},
    {30, 59, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 4, 3, 10},
    {0, 29, 0, 99, 0, 99, 0, 99, 13, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 21, 3, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 7, 0, 0, 0, 0, -5, -5, 0, 0, 0, 0, 0, 0, 5, 2, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 11, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 0, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 10, 0, 0, 0, 0, -5, 0, 0, 0, 0, 0, 3, 0, 6, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 16, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 7, 5, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 17, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 3, 0, 0, 0, 0, -5, -2, 0, 0, 0, 0, 0, 1, 9, 4, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 2, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 1, 0, 10, 4, 10},
    {0, 35, 0, 99, 0, 99, 0, 99, 9, 0, 0, 0, 0, -5, 0, -8, 0, 0, 0, 0, 0, 11, 9, 10},
    {36, 99, 0, 99, 0, 99, 0, 99, 9, 0, 0, 0, 0, -3, 0, -8, 0, 0, 0, 0, 0, 11, 9, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 20, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 10, 10},
    {30, 69, 0, 99, 0, 99, 0, 99, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 10, 10},
    {70, 99, 0, 99, 0, 99, 0, 99, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 10, 10},
    {0, 29, 0, 99, 0, 99, 0, 99, 14, 0, 0, 8, -4, 0, 0, 0, 0, 1, 0, 0, 0, 17, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 4, 0, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 13, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 11, 1, 1, 0, -1, 0, 0, 0, 0, 1, 0, 3, 3, 0, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 3, 0, -1, -2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 22, 10, 10},
    {0, 99, 0, 10, 0, 99, 0, 99, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 14, 10, 10},
    {0, 99, 0, 0, 0, 99, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 4, 0, 10, 10},
    {0, 99, 0, 99, 85, 99, 0, 99, 14, 0, 0, 0, 0, 0, -1, 0, 0, 1, 8, 0, 0, 12, 10, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 15, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 2, 0, 5, 10},
    {0, 99, 0, 99, 0, 99, 0, 99, 15, 0, 2, 0, 0, 0, 0, 0, 0, 1, 0, 6, 6, 0, 5, 10},
    {0, 99, 0, 99, 0, 99, 85, 99, 10, 0, -5, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 26, 10, 10}};
  /**
   * tickCount counts runTick calls up to cycleTicks. tickBlocks counts finished cycles up to
   * baseUnit.
   */
  private int tickCount = 0, tickBlocks = 0;
  /**
   * Advanced only by whole ticks, so part of a tick that has not yet passed carries over to the
   * next checkClock.
   */
  public long lastTime = 0;
  public int lastHour = 0, animationTimer = 0, messageTimer = 0,
	iconTimer = 0;
  /**
   * The health counters hold consecutive ticks with stats[0] at least 80 or at most 30.
   * currentAnimation is the resting animation restored when animationTimer runs out.
   */
  private int highHealthTicks = 0, lowHealthTicks = 0, currentAnimation = 6;
  /**
   * Remaining ticks of sleep (mode 3) and play (mode 2).
   */
  public int sleepTimer = 0, playTimer = 0;
  private long elapsedTicks;
  /**
   * 360 ticks of 10000 ms make one hour, and a cycle of 1000 ticks is about 2.8 hours.
   */
  private static final int cycleTicks = 1000, baseUnit = 1, tickMillis = 10000, multiplier = 2,
    ticksPerHour = 360;
  /**
   * Shared by all instances and replaced by each constructor, so randomInt needs a PetState to
   * have been built first.
   */
  public static Random random;

  public boolean step(int action) {
    int hour, remaining;
    long ticks;
    // If the clock went backwards, nothing changes and errorMessage explains why.
    if (!checkClock())
      return false;
    // Actions 1 and 3 use up one fish or rabbit before the rules run.
    if (action == 3)
      rabbits--;
    if (action == 1)
      fish--;
    calendar = Calendar.getInstance();
    // Snapshots taken so the end of step can tell which display values this call changed.
    int oldPending = pendingAnimation, oldMessage[] = { messageIndex[0], messageIndex[1]},
      oldIcon[] = { iconIndex[0], iconIndex[1]};
    // Gaps under 30 ticks (300 s) are replayed tick by tick. Longer gaps go to advanceTime.
    if (elapsedTicks < 30) {
      if ((action == 0) && (mode == 0)) {
        hour = getHour();
        // Runs once per new hour, and only for an idle action in mode 0. A later check overrides
        // an earlier one, so falling asleep (action 6) beats both health reactions.
        if (lastHour != hour) {
          // After an hour of high or low health there is a 1 in 3 chance of reacting, and the
          // counter restarts either way.
          if (highHealthTicks >= ticksPerHour) {
            highHealthTicks = 0;
            if (randomInt(3) == 0)
              action = 15;
          }
          if (lowHealthTicks >= ticksPerHour) {
            lowHealthTicks = 0;
            if (randomInt(3) == 0)
              action = 14;
          }
          if (rollFallAsleep(hour))
            action = 6;
          if (randomInt(24) == 1) {
            fish++;
            setIcon(6, 0, 1);
            setMessage(24, 1, 1);
          }
          lastHour = hour;
        }
      }
      ticks = elapsedTicks;
      // The requested action runs once even when elapsedTicks is 0, and the remaining ticks run as
      // idle.
      runTick(action);
      for (remaining = (int) (ticks - 1); remaining > 0; --remaining)
        runTick(0);
      if (animationTimer != 0) {
        // Timers count down by the elapsed ticks. At zero the display returns to the resting
        // animation, the blank message or no icon.
        animationTimer = clampAdd(animationTimer, (int) (-elapsedTicks), 100, 0);
        if (animationTimer == 0)
          pendingAnimation = currentAnimation;
      }
      if (messageTimer != 0) {
        messageTimer = clampAdd(messageTimer, (int) (-elapsedTicks), 100, 0);
        if (messageTimer == 0) {
          messageIndex[0] = 18;
          messageIndex[1] = 0;
        }
      }
      if (iconTimer != 0) {
        iconTimer = clampAdd(iconTimer, (int) (-elapsedTicks), 100, 0);
        if (iconTimer == 0) {
          iconIndex[0] = 10;
          iconIndex[1] = 10;
        }
      }
    } else {
      advanceTime(false);
    }
    if (oldPending != pendingAnimation)
      lastAnimation = pendingAnimation;
    // Only the first "$" is replaced. For example, "Спасибо $" with masculine true gives "Спасибо
    // хозяин".
    if ((oldMessage[0] != messageIndex[0]) || (oldMessage[1] != messageIndex[1])) {
      messageChanged = 1;
      int indexOf;
      if ((indexOf = messages[messageIndex[0]][messageIndex[1]].
           indexOf("$")) >= 0) {
        String suffix;
        if (masculine)
          suffix = maleWord;
        else
          suffix = femaleWord;
        text = new StringBuffer().append(messages[messageIndex[0]][messageIndex[1]].
                                         substring(0, indexOf)).
            append(suffix).append(messages[messageIndex[0]][messageIndex[1]].
                                  substring(indexOf + 1)).toString();
      } else
        text = messages[messageIndex[0]][messageIndex[1]];
    }
    if ((oldIcon[0] != iconIndex[0]) || (oldIcon[1] != iconIndex[1])) {
      pendingIcon[0] = iconIndex[0];
      pendingIcon[1] = iconIndex[1];
    }
    return true;
  }

  /**
   * Returns {animation, message changed flag, icon x, icon y} and resets them to -1, 0, -1, -1, so
   * each change is reported once.
   */
  public int[] consumeChanges() {
    int[] result = new int[4];
    result[0] = lastAnimation;
    lastAnimation = -1;
    result[1] = messageChanged;
    messageChanged = 0;
    result[2] = pendingIcon[0];
    result[3] = pendingIcon[1];
    pendingIcon[0] = -1;
    pendingIcon[1] = -1;
    return result;
  }

  // value in [0, bound) scaled from an unsigned 32-bit random number
  public static int randomInt(int bound) {
    // The masked value is an unsigned number below 2^32, and multiplying by bound then shifting 32
    // gives 0..bound-1. For example, nextInt() = -1 and bound 3 give 4294967295*3 >> 32 = 2.
    return (int) ((random.nextInt() & 4294967295L) * bound >> 32);
  }

  /**
   * Moves each target one step toward its statDeltas value without passing it. For example, a
   * target of 8 with a delta of 0 becomes 7. A target already equal stays put, because max equals
   * it.
   */
  private void approachTargetStats() {
    int dir, min, max;
    for (int idx = 0; idx < 4; ++idx) {
      if (targetStats[idx] > statDeltas[idx]) {
        dir = -1;
        min = statDeltas[idx];
        max = 100;
      } else {
        dir = 1;
        min = -100;
        max = statDeltas[idx];
      }
      targetStats[idx] = clampAdd(targetStats[idx], dir, max, min);
    }
  }

  private int[] getActionRange(int action) {
    int[] result = new int[2];
    result[0] = actionRanges[action][0];
    result[1] = actionRanges[action][1];
    return result;
  }

  /**
   * Effects layout: 0 animation, 1-4 summed targets, 5-8 summed stat changes, 9 summed target
   * flags, 10 priority, 11 new mode, 12 matched flag, 13 message, 14-15 icons.
   */
  private int[] computeEffects(int action) {
    int[] effects = new int[16];
    effects[12] = 0;
    int bestPriority = 0;
    int[] bounds = getActionRange(action);
    // A row matches when its required mode is 5 or equals mode and every stat lies within its
    // inclusive bounds. For example, action 4 with stats[0] = 65 matches only row 4, which adds 1
    // to stats[0].
    for (int row = bounds[0]; row < bounds[1]; ++row)
      if (((rules[row][19] == 5) || (mode == rules[row][19])) && (rules[row][0] <= stats[0]) &&
          (rules[row][1] >= stats[0]) && (rules[row][4] <= stats[2]) && (rules[row][5] >= stats[2]) &&
          (rules[row][6] <= stats[3]) && (rules[row][7] >= stats[3]) && (rules[row][2] <= stats[1]) &&
          (rules[row][3] >= stats[1])) {
        effects[12] = 1;
        // Using <= means that, among equal priorities, the last matching row sets animation, mode,
        // message and icons. Stat changes still add up from every match.
        if (bestPriority <= rules[row][18]) {
          effects[0] = rules[row][8];
          effects[11] = rules[row][20];
          effects[13] = rules[row][21];
          effects[14] = rules[row][22];
          effects[15] = rules[row][23];
          effects[10] = rules[row][18];
          bestPriority = rules[row][18];
        }
        // Targets come only from rows whose flag is set, and runTick replaces targetStats only
        // when the flag sum is positive.
        if (rules[row][17] > 0) {
          effects[1] = effects[1] + rules[row][9];
          effects[4] = effects[4] + rules[row][12];
          effects[3] = effects[3] + rules[row][11];
          effects[2] = effects[2] + rules[row][10];
        }
        effects[9] = effects[9] + rules[row][17];
        effects[5] = effects[5] + rules[row][13];
        effects[8] = effects[8] + rules[row][16];
        effects[7] = effects[7] + rules[row][15];
        effects[6] = effects[6] + rules[row][14];
      }
    return effects;
  }

  public PetState() {
    lastTime = new Date().getTime();
    calendar = Calendar.getInstance();
    lastHour = getHour();
    for (int i = 0; i < 4; ++i)
        targetStats[i] = statDeltas[i];
    random = new Random();
  }

  /**
   * The argument order is max before min. Bounds are inclusive.
   */
  private int clampAdd(int value, int delta, int max, int min) {
    int result = value + delta;
    if (result > max)
      result = max;
    else if (result < min)
      result = min;
    return result;
  }

  private int rollPlayTime() {
    // A pet below 30 in stats[0] switches to mode 6 and gets no play time. Otherwise it plays for
    // (3..8)*2 hours, which is 2160 to 5760 ticks.
    if (stats[0] < 30) {
      mode = 6;
      return 0;
    }
    return (3 + randomInt(6)) * multiplier * ticksPerHour;
  }

  /**
   * Reads the calendar last refreshed by step or the constructor, not the live clock.
   */
  public int getHour() {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  private int rollSleepTime() {
    // The wake hour is 5..8, moved to the next day if it is not after now. For example, at hour 22
    // with a wake hour of 6, (30-22)*360 = 2880 ticks.
    int i = 5 + randomInt(4);
    int hour = getHour();
    if (i <= hour)
      i += 24;
    return (i - hour) * ticksPerHour;
  }

  private void triggerEvent() {
    // One time in three a rabbit is caught, with a forced icon and message. Otherwise message
    // group 8 is shown.
    if (randomInt(3) == 0) {
      rabbits++;
      setIcon(8, 0, 1);
      setMessage(23, 1, 1);
    } else
      setMessage(8, 1, 1);
  }

  private void runTick(int action) {
    int[] effects;
    if ((mode == 3) && (sleepTimer >= 0)) {
      // Sleep counts down one tick per call, but only when time has passed. Reaching zero turns
      // the action into 13, whose rule returns mode 3 to mode 0.
      sleepTimer = clampAdd(sleepTimer, elapsedTicks > 0 ? -1 : 0, 100000, 0); // one tick a call
      if (sleepTimer == 0)
        action = 13;
    }
    if ((mode == 2) && (playTimer >= 0)) {
      playTimer = clampAdd(playTimer, elapsedTicks > 0 ? -1 : 0, 100000, 0);
      // The end of play becomes action 9, whose rule leaves mode 2, and also rolls for a caught
      // rabbit.
      if (playTimer == 0) {
        action = 9;
        triggerEvent();
      }
    }
    if (elapsedTicks > 0) {
      if (stats[0] < 80)
        highHealthTicks = 0;
      else
        highHealthTicks++;
      if (stats[0] > 30)
        lowHealthTicks = 0;
      else
        lowHealthTicks++;
    }
    tickCount++;
    effects = computeEffects(action);
    if (effects[12] == 1) {
      mode = effects[11];
      setAnimation(effects[0], action);
      setMessage(effects[13], action, effects[10]);
      // Any non-zero action is passed as force and urgent, so it overrides a message or icon still
      // on screen.
      setIcon(effects[14], effects[15], action);
      for (int idx = 0; idx < 4; ++idx)
        stats[idx] = clampAdd(stats[idx], effects[5 + idx], 99, 0);
      if (effects[9] > 0)
        for (int idx = 0; idx < 4; ++idx)
          targetStats[idx] = effects[1 + idx];
    }
    // Every 1000 ticks the targets are added to the stats. For example, with targets at rest
    // stats[2] rises by 5 and stats[3] falls by 2.
    if (tickCount == cycleTicks) {
      for (int idx = 0; idx < 4; ++idx)
        stats[idx] = clampAdd(stats[idx], targetStats[idx], 99, 0);
      tickCount = 0;
      tickBlocks++;
    }
    if (tickBlocks == baseUnit) {
      approachTargetStats();
      tickBlocks = 0;
    }
    // Timers are rolled after the rule has set the new mode. They are rolled whether or not a rule
    // matched, and rollPlayTime may still switch to mode 6.
    if (action == 8)
      playTimer = rollPlayTime();
    else if (action == 6)
      sleepTimer = rollSleepTime();
  }

  private void setAnimation(int animation, int action) {
    // An idle animation becomes the resting one. It is shown at once only if no animation is
    // running, while a non-idle action always shows, for 2 ticks.
    if ((action == 0) && (animation != -1))
      currentAnimation = animation;
    if ((animation != -1) && ((action != 0) || (animationTimer <= 0))) {
      pendingAnimation = animation;
      animationTimer = 2;
    }
  }

  private void setMessage(int index, int urgent, int priority) {
    // Mode 4, index 0, or a non-urgent message while another is showing all give the blank
    // message. A positive priority always shows, and anything else shows with a 1 in 125 chance.
    if ((mode == 4) || (index == 0) || ((urgent == 0) && (messageTimer > 0))) {
      messageIndex[0] = 18;
      messageIndex[1] = 0;
      messageTimer = 2;
    } else if ((urgent != 0) || (priority > 0)) {
      messageIndex[0] = index;
      messageIndex[1] = randomInt(messages[index].length);
      messageTimer = 2;
    } else if (randomInt(125) == 0) {
      messageIndex[0] = index;
      messageIndex[1] = randomInt(messages[index].length);
      messageTimer = 2;
    }
  }

  private void setIcon(int x, int y, int force) {
    // (10, 10) never replaces the current icon. Other icons show if forced or if no icon timer is
    // running.
    if (((x != 10) || (y != 10)) && ((force != 0) || (iconTimer <= 0))) {
      iconIndex[0] = x;
      iconIndex[1] = y;
      iconTimer = 2;
    }
  }

  /**
   * When verify is false, the elapsedTicks already set by the caller's checkClock is used.
   */
  public boolean advanceTime(boolean verify) {
    if (verify && !checkClock())
      return false;
    long ticks = elapsedTicks;
    int units, used;
    if (mode == 1) {
      // In mode 1, each 1000 ticks lower stats[1] by 1 and stats[2] by 2, and no time is consumed.
      units = (int) (elapsedTicks / cycleTicks);
      stats[1] = clampAdd(stats[1], -units, 99, 0);
      stats[2] = clampAdd(stats[2], -(multiplier * units), 99, 0);
    }
    if (mode == 3) {
      // Sleep uses up at most the remaining sleep ticks. Each 1000 of them add 1 to stats[0] and
      // stats[1] and take 1 from stats[3].
      if (sleepTimer > elapsedTicks)
        used = (int) elapsedTicks;
      else
        used = sleepTimer;
      sleepTimer = clampAdd(sleepTimer, (int) (-elapsedTicks), 100000, 0);
      elapsedTicks = elapsedTicks - used;
      units = used / cycleTicks;
      stats[1] = clampAdd(stats[1], units, 99, 0);
      stats[0] = clampAdd(stats[0], units, 99, 0);
      stats[3] = clampAdd(stats[3], -units, 99, 0);
    }
    if (mode == 2) {
      if (playTimer > elapsedTicks)
        used = (int) elapsedTicks;
      else
        used = playTimer;
      playTimer = clampAdd(playTimer, (int) (-elapsedTicks), 100000, 0);
      elapsedTicks = elapsedTicks - used;
    }
    if ((mode == 2) && (playTimer == 0)) {
      mode = 0;
      triggerEvent();
    }
    if ((mode == 3) && (sleepTimer == 0))
      mode = 0;
    // More than ten hours still unaccounted for costs 5 points of stats[0].
    if (elapsedTicks > (ticksPerHour * 10)) {
      stats[0] = clampAdd(stats[0], -5, 99, 0);
    }
    if (mode != 1) {
      if (stats[2] < 90) {
        // A third of what is left counts as rest. For example, 30000 ticks give 10000 rest ticks,
        // so +10 and -10, and the remaining 20000 add 100 to stats[2], clamped to 99.
        used = (int) (elapsedTicks / 3);
        elapsedTicks = elapsedTicks - used;
        units = used / cycleTicks;
        stats[1] = clampAdd(stats[1], units, 99, 0);
        stats[0] = clampAdd(stats[0], units, 99, 0);
        stats[3] = clampAdd(stats[3], -units, 99, 0);
      }
      if (rollFallAsleep(getHour())) {
        mode = 3;
        sleepTimer = rollSleepTime();
      }
      units = statDeltas[2] * (int) elapsedTicks / cycleTicks / baseUnit;
      stats[2] = clampAdd(stats[2], units, 99, 0);
    }
    // Uses the rest ticks that remain after sleep, play and the rest third have been taken out.
    units = statDeltas[3] * (int) elapsedTicks / cycleTicks / baseUnit;
    stats[3] = clampAdd(stats[3], units, 99, 0);
    // These values differ from what a tick normally writes, so the comparisons in step report
    // fresh display values after the catch-up.
    animationTimer = 0;
    iconTimer = 0;
    messageTimer = 0;
    lastAnimation = -1;
    messageChanged = 0;
    pendingIcon[0] = 10;
    pendingIcon[1] = 10;
    pendingAnimation = -50;
    messageIndex[0] = 25;
    messageIndex[1] = 0;
    iconIndex[0] = -1;
    iconIndex[1] = -1;
    // Uses the original gap, so long absences count one tenth toward the hourly health reactions.
    if (stats[0] >= 80)
      highHealthTicks = (int) (highHealthTicks + ticks / 10L);
    if (stats[0] <= 30)
      lowHealthTicks = (int) (lowHealthTicks + ticks / 10L);
    // step reads the clock again from the advanced lastTime, so it normally takes the tick-by-tick
    // branch.
    step(0);
    return true;
  }

  private boolean checkClock() {
    long time = (new Date()).getTime();
    if (time < lastTime) {
      errorMessage = timeErrorText;
      return false;
    }
    // For example, 25 s since lastTime gives 2 ticks and moves lastTime on by 20 s, carrying 5 s
    // over.
    elapsedTicks = (time - lastTime) / tickMillis;
    if (elapsedTicks >= 1)
      lastTime += elapsedTicks * tickMillis;
    return true;
  }

  private boolean rollFallAsleep(int hour) {
    if (stats[2] < 90) {
      // Only when stats[2] is below 90 and the hour is 0..6 or 16..23. The risk adds 10 each for
      // low stats[1], evening or night, and late night. For example, hour 23 with stats[1] = 20
      // gives risk 20 and a 21 in 60 chance.
      if ((hour < 7) || (hour > 15)) {
        int risk = 0;
        if (stats[1] < 15)
          risk += 10;
        if ((hour > 17) || (hour < 5)) {
          risk += 10;
          if ((hour > 22) || (hour < 5))
            risk += 10;
        }
        if (randomInt(60) > risk)
          return false;
        return true;
      }
      return false;
    }
    return false;
  }
}
