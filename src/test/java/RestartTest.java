/*
 * Checks the restarts raised when the ball or a unit breaks a rule (goals, throw-ins, corners,
 * goal kicks, fouls, penalties and offside) through the resulting gameMode, focusSide, kicker and
 * ball spot. Each test begins from live play of a seeded match with no human side, then places the
 * ball and units by hand; at this point home attacks +x and away attacks -x. The last tests call
 * isOffside, laneOf, inOwnBox, pickDir and columnOf directly to pin the rules at both ends.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Goals and the restarts Sprite2 and Unit raise, and the offside and box rules they rest on. */
public class RestartTest
{
    private BattleState home, away;
    private Sprite2 ball;

    @Before
    public void live()
    {
        Match.start(-1, 20);
        Match.live();
        home = BattleState.leftSide;
        away = BattleState.activeBoard;
        ball = Sprite2.player;
    }

    /** The ball rests at (x, y) and runs its physics n times, last touched by u. */
    private void ballAt(Unit u, int x, int y, int n)
    {
        // Any holder gives the ball up first and gameMode is set to 0, so the updates below move a
        // free ball in live play; prevUnit decides which side touched it last.
        if(Unit.target != null)
            Unit.target.loseBall();
        Unit.prevUnit = u;
        BattleState.gameMode = 0;
        Sprite2.place(0, 0);
        ball.updatePhysics();
        Sprite2.place(x, y);
        for(int i = 0; i < n; i++)
            ball.updatePhysics();
    }

    @Test
    public void aGoalCountsAndTheSideThatConcededKicksOff()
    {
        // x 137000 lies past the +x goal line at 135168, so home scores; away conceded, and its
        // kicker becomes Unit.target on the kick-off spot (0, 1536).
        ballAt(home.units[9], 137000, 0, 5);
        assertEquals(1, home.goals);
        assertEquals(0, away.goals);
        assertEquals(1, BattleState.gameMode);
        assertEquals(1, BattleState.focusSide);
        assertSame(away, BattleState.kicker.side);
        assertSame(BattleState.kicker, Unit.target);
        assertEquals(0, ball.posX);
        assertEquals(1536, ball.posY);
        Match.live();
        assertEquals(0, BattleState.gameMode);
        assertTrue(Engine.rewardTable[1][11] > 0);
    }

    @Test
    public void overTheTouchlineIsAThrowInThatIsThrownBack()
    {
        // y 88000 is past the touchline, which the end of the test bounds at 86016; home touched
        // it last, so away's kicker takes the throw.
        ballAt(home.units[5], 20000, 88000, 2);
        assertEquals(3, BattleState.gameMode);
        assertEquals(1, BattleState.focusSide);
        assertTrue(Sprite2.ballInAnimation);
        assertSame(away, BattleState.kicker.side);
        for(int i = 0; i < 400 && BattleState.gameMode != 0; i++)
            Engine.tick();
        assertEquals(0, BattleState.gameMode);
        assertFalse(Sprite2.ballInAnimation);
        assertTrue(Math.abs(ball.posY) <= 86016);
        assertNull(Unit.target);
    }

    @Test
    public void overTheGoalLineIsACornerOrAGoalKick()
    {
        // away defends the +x goal: its touch gives home a corner
        ballAt(away.units[3], 136000, 30000, 2);
        assertEquals(5, BattleState.gameMode);
        assertEquals(0, BattleState.focusSide);
        // The corner spot keeps the sign of the y where the ball went out: +30000 gives y 85248.
        assertEquals(134400, ball.posX);
        assertEquals(85248, ball.posY);

        // Home putting the ball over the goal it attacks gives away a goal kick, taken by its
        // keeper, units[0], at (121856, -10240), again on the side the ball left.
        ballAt(home.units[9], 136000, -30000, 2);
        assertEquals(4, BattleState.gameMode);
        assertEquals(1, BattleState.focusSide);
        assertSame(away.units[0], BattleState.kicker);
        assertEquals(121856, ball.posX);
        assertEquals(-10240, ball.posY);
    }

    @Test
    public void aFoulGivesAFreeKickOutsideTheBoxAndAPenaltyInIt()
    {
        Unit fouler = away.units[4];
        fouler.posX = 0;
        fouler.posY = 0;
        // A foul at the centre gives home (focusSide 0) a free kick, mode 7, counted in away's
        // column 4.
        fouler.commitFoul(0);
        assertEquals(7, BattleState.gameMode);
        assertEquals(0, BattleState.focusSide);
        assertEquals(1, Engine.rewardTable[1][4]);
        assertSame(fouler, BattleState.lastFouler);

        BattleState.gameMode = 0;
        // x 110000 lies inside away's box, which starts at x 91648, so the same foul becomes a
        // penalty, mode 8, from (106496, 0), counted in away's column 6.
        fouler.posX = 110000;
        fouler.commitFoul(1);
        assertEquals(8, BattleState.gameMode);
        assertEquals(106496, ball.posX);
        assertEquals(0, ball.posY);
        assertEquals(1, Engine.rewardTable[1][6]);
        for(int i = 0; i < 300 && BattleState.gameMode != 0; i++)
            Engine.tick();
        assertEquals(0, BattleState.gameMode);
        Match.ticks(3);
        assertTrue("the penalty is struck at the +x goal", ball.posX > 108000);
    }

    @Test
    public void aFoulInATacklesFirstFramesLeavesTheTakerTheBallAndTheKickIsTaken()
    {
        // home's holder is the human's, who presses nothing, so it stands as the tackle comes in
        BattleState.humanSide = 0;
        Unit holder = home.units[7], tackler = away.units[6];
        holder.posX = 0;
        holder.posY = 0;
        holder.standStill();
        Sprite2.place(1000, 0);
        holder.takeBall();
        tackler.posX = 3500;
        tackler.posY = 1500;
        tackler.standStill();
        tackler.orderTackle();
        // The tackle is run up to phase 5 first, so the foul arrives while its contact frames are
        // still to play; the taker must still get and kick the ball.
        for(int i = 0; i < 10 && tackler.phase != 5; i++)
            Engine.tick();
        assertEquals(5, tackler.phase);
        // the tackle's foul roll, raised while the tackle still has its contact frames to run
        tackler.commitFoul(0);
        Unit taker = BattleState.kicker;
        assertSame(taker, Unit.target);
        for(int i = 0; i < 200 && BattleState.gameMode != 0; i++)
            Engine.tick();
        assertEquals(0, BattleState.gameMode);
        assertSame("the taker kicked it", taker, Unit.prevUnit);
    }

    /** home's receiver at x, away's outfield at 40000, its keeper deep; the pass comes from x 0. */
    private Unit passTo(int x, int lastDefender)
    {
        for(int i = 1; i < 11; i++)
            away.units[i].posX = 40000;
        away.units[1].posX = lastDefender;
        away.units[0].posX = 126976;
        Unit passer = home.units[6];
        Unit receiver = home.units[9];
        receiver.posX = x;
        receiver.posY = 10000;
        receiver.defending = false;
        Sprite2.place(0, 0);
        passer.takeBall();
        receiver.markAsDefender();
        passer.loseBall();
        Sprite2.place(x - 2000, 10000);
        receiver.takeBall();
        return receiver;
    }

    @Test
    public void aReceiverBeyondTheLastDefenderIsOffside()
    {
        // At 90000 the receiver is past units[1] at 40000 and past the ball, so away gets the
        // offside restart (mode 6) and home's column 5 counts it.
        Unit receiver = passTo(90000, 40000);
        assertEquals(6, BattleState.gameMode);
        assertEquals(1, BattleState.focusSide);
        assertSame(receiver, BattleState.offsideUnit);
        assertEquals(1, Engine.rewardTable[0][5]);
    }

    @Test
    public void aReceiverLevelWithTheSecondLastOpponentIsOnside()
    {
        // Level with the second-last opponent is onside, so play stays live.
        passTo(90000, 90000);
        assertEquals(0, BattleState.gameMode);
    }

    @Test
    public void offsideEdges()
    {
        Unit u = home.units[9];
        u.posX = 100000;
        // With away's outfield at 0 and its keeper untouched, the receiver at 100000 is offside
        // only while the ball is behind it; level with the ball, from a throw-in or in its own
        // half it is not, and the same check mirrors for away, which attacks -x.
        for(int i = 1; i < 11; i++)
            away.units[i].posX = 0;
        Sprite2.place(50000, 0);
        assertTrue(BattleState.isOffside(u));
        Sprite2.place(100000, 0);
        assertFalse("not beyond the ball", BattleState.isOffside(u));
        Sprite2.place(50000, 0);
        BattleState.gameMode = 3;
        assertFalse("never from a throw-in", BattleState.isOffside(u));
        BattleState.gameMode = 0;
        u.posX = -100000;
        Sprite2.place(-110000, 0);
        assertFalse("not in the own half", BattleState.isOffside(u));
        Unit v = away.units[9];
        v.posX = -100000;
        for(int i = 1; i < 11; i++)
            home.units[i].posX = 0;
        Sprite2.place(-50000, 0);
        assertTrue("the other side attacks -x", BattleState.isOffside(v));
    }

    @Test
    public void lanesAndBoxesForBothEnds()
    {
        // laneOf returns its value negated for away; home's box reaches 48384 inclusive and away's
        // starts at x 91648, and columnOf followed by columnToX gives both sides the same x.
        assertEquals(5000, home.laneOf(5000));
        assertEquals(-5000, away.laneOf(5000));
        assertTrue(home.inOwnBox(-100000, 48384));
        assertFalse(home.inOwnBox(-100000, 48385));
        assertFalse(home.inOwnBox(100000, 0));
        assertTrue(away.inOwnBox(91648, -40000));
        assertFalse(away.inOwnBox(91647, 0));
        assertEquals(2, home.pickDir(2));
        assertEquals(6, away.pickDir(2));
        assertEquals(home.columnToX(home.columnOf(70000)), away.columnToX(away.columnOf(70000)));
    }
}
