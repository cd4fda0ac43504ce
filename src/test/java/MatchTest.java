/*
 * Plays seeded matches with no human side (-1) or with the human on side 0, and checks the
 * line-up, that computer play brings a restart and counts shots, passes and tackles in
 * Engine.rewardTable, and what the arrows, FIRE and GAME_A do through Engine.press. Tests set unit
 * and ball positions by hand, then call standStill and takeBall so the next tick starts from that
 * position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The start, the computer sides playing each other, and the human player's keys. */
public class MatchTest
{
    @Test
    public void theMatchStartsWithTwoTeamsOnThePitchAndPlayGoesOn()
    {
        Match.start(-1, 20);
        int onPitch = 0;
        // Each side holds 18 units; 22 with offPitch 0 means 11 a side, with scene 2 before play
        // goes live.
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 18; i++)
                if(BattleState.sides[s].units[i].offPitch == 0)
                    onPitch++;
        assertEquals(22, onPitch);
        assertEquals(2, BattleState.scene);
        Match.live();
        assertEquals(0, BattleState.gameMode);
        Match.ticks(60);
        Sprite2 ball = Sprite2.player;
        // (0, 1536) is the kick-off spot, so a ball anywhere else shows play has moved on.
        assertTrue(ball.posX != 0 || ball.posY != 1536);
        assertEquals(1, Engine.gameState);
        assertTrue(Engine.minute() > 0);
    }

    @Test
    public void twoComputerSidesPassShootAndTackleUntilARestart()
    {
        Match.start(-1, 20);
        Match.live();
        boolean restart = false;
        int[][] e = Engine.rewardTable;
        // Columns 0, 9 and 12, summed over both sides, count shots, completed passes and tackles;
        // the loop ends once all three and a restart are seen, or after 3600 ticks.
        for(int i = 0; i < 3600 && !(restart && e[0][0] + e[1][0] > 0 && e[0][9] + e[1][9] > 0 && e[0][12] + e[1][12] > 0); i++)
        {
            Engine.tick();
            restart |= BattleState.gameMode != 0;
        }
        assertTrue("a restart or a goal", restart);
        assertTrue("shots", e[0][0] + e[1][0] > 0);
        assertTrue("completed passes", e[0][9] + e[1][9] > 0);
        assertTrue("tackles", e[0][12] + e[1][12] > 0);
    }

    @Test
    public void aTackleOnARunningCarrierOfEqualStrengthWinsTheBall()
    {
        Match.start(0, 20);
        Match.live();
        Unit holder = BattleState.leftSide.units[7], tackler = BattleState.activeBoard.units[6];
        holder.posX = 0;
        holder.posY = 0;
        holder.standStill();
        Sprite2.place(1000, 0);
        holder.takeBall();
        // Holding RIGHT keeps the human's carrier running, so the tackle meets a running holder.
        Engine.press(Canvas.RIGHT, true);
        Match.ticks(3);
        tackler.posX = Sprite2.player.posX + 2500;
        tackler.posY = Sprite2.player.posY + 2500;
        tackler.standStill();
        // equal stats: the running carrier has no resist
        tackler.legBack = holder.legFront;
        tackler.orderTackle();
        for(int i = 0; i < 10 && tackler.phase != 5; i++)
            Engine.tick();
        // The holder's phase is 1 once the tackle reaches phase 5, and four ticks later the holder
        // no longer has the ball.
        assertEquals(1, holder.phase);
        Match.ticks(4);
        Engine.press(Canvas.RIGHT, false);
        assertNotSame(holder, Unit.target);
    }

    @Test
    public void aDribblerWhoseRunIsCutShortGoesForItsKnockOnAgain()
    {
        Match.start(-1, 20);
        Match.live();
        Unit u = BattleState.activeBoard.units[7];
        u.posX = 0;
        u.posY = 0;
        u.standStill();
        Sprite2.place(-1500, 0);
        u.takeBall();
        // the knock-on of a dribble (startDribble), then a shove stops the runner (stun, then standStill)
        u.loseBall();
        Unit.pursuit = u;
        Sprite2.launchTo(0, -20000, 0, 0, -1, -1);
        u.standStill();
        for(int i = 0; i < 30 && Unit.target == null; i++)
            Engine.tick();
        assertSame(u, Unit.target);
    }

    @Test
    public void theArrowsRunTheHumansPlayerFirePassesAndKeyOneShoots()
    {
        Match.start(0, 20);
        Match.live();
        Unit u = BattleState.leftSide.units[7];
        u.posX = -110000;
        u.posY = -75000;
        u.standStill();
        Sprite2.place(-108500, -75000);
        u.takeBall();
        Engine.tick();
        // One tick after takeBall the human's cursor is on the carrier, index 7, so the keys steer
        // that unit.
        assertEquals(7, BattleState.leftSide.cursor);
        int x = u.posX, y = u.posY;
        Engine.press(Canvas.RIGHT, true);
        Match.ticks(12);
        Engine.press(Canvas.RIGHT, false);
        // screen right is world direction 3 on this pitch: +x and +y
        assertTrue(u.posX > x + 4096);
        assertTrue(u.posY > y + 4096);
        assertSame(u, Unit.target);

        // Column 11 counts tried passes: FIRE adds one, the ball leaves the player and prevUnit
        // keeps the passer.
        int tried = Engine.rewardTable[0][11];
        Engine.press(Canvas.FIRE, true);
        Engine.press(Canvas.FIRE, false);
        for(int i = 0; i < 40 && Unit.target == u; i++)
            Engine.tick();
        assertNull(Unit.target);
        assertSame(u, Unit.prevUnit);
        assertEquals(tried + 1, Engine.rewardTable[0][11]);

        // GAME_A (key 1) shoots from the attacking third
        Unit striker = BattleState.leftSide.units[10];
        striker.posX = 100000;
        striker.posY = 0;
        striker.facing = striker.wantDir = 2;
        striker.standStill();
        Sprite2.place(101500, 0);
        striker.takeBall();
        Engine.press(Canvas.GAME_A, true);
        Engine.press(Canvas.GAME_A, false);
        for(int i = 0; i < 40 && Unit.target == striker; i++)
            Engine.tick();
        // The striker's key-1 strike is the first shot home has in this seeded match.
        assertEquals(1, Engine.rewardTable[0][0]);
    }
}
