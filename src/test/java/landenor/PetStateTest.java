/*
 * Checks PetState's rules directly, without the emulator, by calling step with an action number
 * and reading stats, stock, mode, text and timers. Dice are fixed through GameScreenTest.random
 * where a rule rolls them, and lastTime is moved back by whole ten-second ticks to simulate time
 * away.
 */
package landenor;

import static org.junit.Assert.*;

import org.junit.Test;

/** The pet's rules and clock, with the dice fixed where a rule rolls them. */
public class PetStateTest
{
  PetState pet = new PetState();

  void ticksAgo(int ticks)
  {
    // Each tick is ten seconds, so moving lastTime back by n ticks lets the next step catch up n
    // ticks.
    pet.lastTime = System.currentTimeMillis() - ticks * 10000L;
  }

  @Test
  public void ownerWordFollowsGender()
  {
    GameScreenTest.random(-1); // the last of the messages
    pet.step(4);
    assertEquals("Благодарю хозяин", pet.text);
    pet = new PetState();
    pet.masculine = false;
    GameScreenTest.random(-1);
    pet.step(4);
    assertEquals("Благодарю хозяйка", pet.text);
  }

  @Test
  public void strokeDependsOnHealth()
  {
    pet.stats[0] = 75;
    pet.step(4);
    assertEquals(75, pet.stats[0]);
    pet = new PetState();
    pet.stats[0] = 20;
    pet.step(4);
    assertEquals(22, pet.stats[0]);
    assertEquals(13, pet.consumeChanges()[0]);
    assertTrue(pet.text.equals("Не трогай меня!") || pet.text.equals("Укушу!"));
  }

  @Test
  public void fishAndRabbitComeFromStock()
  {
    pet.step(1);
    assertEquals(0, pet.fish);
    // The fish step uses the one starting fish; the rabbit step then adds ten to stats 0, 1 and 3
    // and leaves stats[2] unchanged.
    assertArrayEquals(new int[] {56, 55, 50, 53}, pet.stats);
    pet.rabbits = 1;
    pet.step(3);
    assertEquals(0, pet.rabbits);
    assertArrayEquals(new int[] {66, 65, 50, 63}, pet.stats);
    assertEquals(1, pet.targetStats[0]);
  }

  @Test
  public void requestIsFollowedByFlash()
  {
    pet.step(15);
    assertEquals(7, pet.mode);
    assertEquals("Зй хозяин,|Вымой экран!", pet.text);
    pet.step(0);
    assertEquals(18, pet.consumeChanges()[0]);
    assertEquals(0, pet.mode);
  }

  @Test
  public void clockMovedBackStopsThePet()
  {
    // A lastTime a minute ahead of the clock makes both step and advanceTime refuse and report the
    // clock error.
    pet.lastTime = System.currentTimeMillis() + 60000;
    assertFalse(pet.step(0));
    assertFalse(pet.advanceTime(true));
    assertEquals("Проверьте настройки времени и даты.", pet.errorMessage);
  }

  @Test
  public void timeAwayEndsSleepAndWalk()
  {
    GameScreenTest.random(-1); // he does not fall asleep
    pet.mode = 3;
    pet.sleepTimer = 1000;
    // 1500 ticks away outlast a sleep timer of 1000, so the pet wakes, the timer reaches 0 and the
    // mode returns to 0.
    ticksAgo(1500);
    pet.step(0);
    assertEquals(0, pet.mode);
    assertEquals(0, pet.sleepTimer);
    assertArrayEquals(new int[] {51, 51, 51, 49}, pet.stats);
    pet = new PetState();
    GameScreenTest.random(0); // the walk brings a rabbit
    pet.mode = 2;
    pet.playTimer = 100;
    ticksAgo(200);
    pet.step(0);
    assertEquals(0, pet.playTimer);
    assertEquals(1, pet.rabbits);
    pet = new PetState();
    pet.mode = 2;
    pet.playTimer = 100;
    ticksAgo(5); // a few ticks while the game was not watched count once each
    pet.step(0);
    // Five ticks take five off the play timer, 100 down to 95, and the walk goes on.
    assertEquals(95, pet.playTimer);
  }

  @Test
  public void longAbsenceCostsHealth()
  {
    GameScreenTest.random(-1);
    // 3700 ticks is about ten hours; with the dice at -1 the pet loses health and the other stats
    // shift as shown.
    ticksAgo(3700);
    pet.step(0);
    assertArrayEquals(new int[] {46, 51, 62, 45}, pet.stats);
  }
}
