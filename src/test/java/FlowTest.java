/*
 * Runs whole seeded matches through Engine.tick and checks the clock and fatigue, the change of
 * ends at roundStage 2, the end of play at gameState 3, and a drawn match passing through
 * roundStage 4 to roundStage 5. Each test begins with Match.start, which fixes the random seed at
 * 5 and sets the ticks per minute, so each run repeats tick for tick.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The clock, half and full time, extra time and the shoot-out, through the game's own tick. */
public class FlowTest
{
    /**
     * Stops after 2000 ticks or at gameState 3 as well as at the wanted stage, so a match that
     * ends first cannot hang the test; callers then assert the stage reached.
     */
    private static void until(int stage)
    {
        for(int i = 0; i < 2000 && Engine.roundStage < stage && Engine.gameState != 3; i++)
            Engine.tick();
    }

    @Test
    public void theMinuteAndFatigueAdvanceWithTheTicks()
    {
        Match.start(-1, 2);
        Match.live();
        Unit u = BattleState.activeBoard.units[6];
        int minute = Engine.minute();
        int power = u.power;
        // At 2 ticks per minute, 80 ticks make 40 minutes.
        Match.ticks(80);
        assertEquals(minute + 40, Engine.minute());
        assertTrue(u.timeFatigue > 0);
        assertTrue(u.power > power);
    }

    @Test
    public void halfTimeSwapsTheEndsAndTheOtherSideKicksOff()
    {
        Match.start(-1, 2);
        until(2);
        assertEquals(2, Engine.roundStage);
        assertFalse(BattleState.leftSide.facingRight);
        assertTrue(BattleState.activeBoard.facingRight);
        assertEquals(1, BattleState.facingRightSide);
        assertEquals(1, BattleState.gameMode);
        assertEquals(1, BattleState.focusSide);
        for(int i = 0; i < 11; i++)
            assertTrue("home now defends +x", BattleState.leftSide.units[i].posX > 0);
    }

    @Test
    public void fullTimeWithAWinnerEndsTheMatchAndTheRefereeWalksOff()
    {
        Match.start(-1, 2);
        until(2);
        // A one-goal home lead set before the second half ends gives a winner, so play stops with
        // gameState 3 while roundStage stays 2.
        BattleState.leftSide.goals = BattleState.activeBoard.goals + 1;
        until(3);
        assertEquals(3, Engine.gameState);
        assertEquals(2, Engine.roundStage);
        assertEquals(12, BattleState.scene);
        Unit referee = Sprite2.referee;
        assertEquals(244, referee.animIndex);
        int y = referee.posY;
        Sprite2 ball = Sprite2.player;
        int ballX = ball.posX;
        Match.ticks(40);
        assertTrue(referee.posY > y);
        assertEquals(ballX, ball.posX);
        assertEquals(90, Engine.minute());
    }

    @Test
    public void aDrawGoesToExtraTimeThenAShootOutWithAWinner()
    {
        Match.start(-1, 1);
        boolean extra = false;
        for(int i = 0; i < 3000 && Engine.roundStage < 5; i++)
        {
            // Both scores are reset on every tick so no side ever leads, forcing the draw path;
            // extra records whether roundStage 4 came before 5.
            BattleState.leftSide.goals = BattleState.activeBoard.goals = 0;
            Engine.tick();
            extra |= Engine.roundStage == 4;
        }
        assertTrue(extra);
        assertEquals(5, Engine.roundStage);
        for(int i = 0; i < 6000 && Engine.gameState != 3; i++)
            Engine.tick();
        BattleState home = BattleState.leftSide, away = BattleState.activeBoard;
        assertEquals(3, Engine.gameState);
        assertEquals(home.kicks, away.kicks);
        assertTrue(home.kicks >= 5);
        // Equal kicks but unequal penalties, while goals stay 0, so shoot-out kicks are counted
        // apart from goals.
        assertTrue(home.penalties != away.penalties);
        assertEquals(0, home.goals + away.goals);
    }
}
