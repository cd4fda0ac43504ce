import static org.junit.Assert.*;

import org.junit.Test;

/** The maths and team data that the match rests on. */
public class EngineTest
{
    @Test
    public void lengthsAreTrueLengthsAndSqrtIsFixedPoint()
    {
        assertEquals(5, Engine.hypot(3, 4));
        assertEquals(50000, Engine.distance(30000, -40000));
        assertEquals(50000, Engine.magnitude(-30000, -40000));
        // squares past the int range must not wrap
        assertEquals(500000, Engine.hypot(300000, 400000));
        // sqrt is fixed point with four fraction bits, so sqrt(100) is 10 * 16 = 160. Zero and
        // negative input both give 0.
        assertEquals(16, Engine.sqrt(1));
        assertEquals(160, Engine.sqrt(100));
        assertEquals(0, Engine.sqrt(0));
        assertEquals(0, Engine.sqrt(-7));
    }

    @Test
    public void projectPutsThePostsOnTheGoalAnchors()
    {
        // Mirrored posts project to mirrored screen points. A height of 11776 lifts the first post
        // 276 - 230 = 46 pixels.
        Engine.project(135168, -9216, 0);
        assertEquals(2121, Engine.projX);
        assertEquals(276, Engine.projY);
        Engine.project(-135168, 9216, 0);
        assertEquals(663, Engine.projX);
        assertEquals(844, Engine.projY);
        Engine.project(135168, -9216, 11776);
        assertEquals(230, Engine.projY);
    }

    @Test
    public void randIntTakesBoundsInEitherOrder()
    {
        boolean seen[] = new boolean[4];
        // Over 400 draws, missing one of four values is very unlikely. Bounds given high first
        // must still reach both ends.
        for(int i = 0; i < 400; i++)
        {
            int v = Engine.randInt(5, 2);
            assertTrue(v >= 2 && v <= 5);
            seen[v - 2] = true;
        }
        for(int i = 0; i < 4; i++)
            assertTrue(seen[i]);
    }

    @Test
    public void segmentLineAndConeTests()
    {
        assertTrue(Engine.inReach(5000, 1000, 0, 0, 10000, 0, 1536));
        assertFalse(Engine.inReach(5000, 2000, 0, 0, 10000, 0, 1536));
        // past the end the distance is to the end point, not to the line
        assertFalse(Engine.inReach(12000, 0, 0, 0, 10000, 0, 1536));
        // This point is 1000 past the end, inside the 1536 radius of the end point.
        assertTrue(Engine.segmentBlocked(11000, 0, 0, 0, 10000, 0, 1536));
        // A zero-length segment measures from its one point: (100, 100) is about 141 away.
        assertTrue(Engine.inReach(100, 100, 0, 0, 0, 0, 1536));

        // a step from P to C has reached the line through T once C is at or past it along the motion
        assertTrue(Engine.crossedLine(1000, 0, 1100, 50, 900, 50));
        assertFalse(Engine.crossedLine(1000, 0, 950, 50, 900, 50));
        assertTrue(Engine.crossedLine(1000, 0, 900, 50, 1100, 50));
        assertFalse(Engine.crossedLine(1000, 0, 1050, 50, 1100, 50));

        assertTrue(Engine.pointInTriangle(110000, 2000, 90000, 0, 135168, 0));
        assertFalse(Engine.pointInTriangle(110000, 20000, 90000, 0, 135168, 0));
        assertTrue(Engine.pointInTriangle(130000, 15000, 90000, 0, 135168, 20000));
    }

    @Test
    public void loadStatsGivesEachPlayerHisSpeedFromTheShippedTeams()
    {
        BattleState.humanSide = -1;
        Engine.startMatch();
        for(int s = 0; s < 2; s++)
        {
            int min = Integer.MAX_VALUE, max = 0;
            for(int i = 0; i < 11; i++)
            {
                Unit u = BattleState.sides[s].units[i];
                // armLeft 5 gives 780 + 2 * 64 = 908. The keeper shuffles at four fifths of that,
                // the rest at a third.
                assertEquals(780 + (7 - u.armLeft) * 64, u.fullSpeed);
                assertEquals(i == 0 ? (u.fullSpeed << 2) / 5 : u.fullSpeed / 3, u.shuffleSpeed);
                min = Math.min(min, u.fullSpeed);
                max = Math.max(max, u.fullSpeed);
            }
            // 128 is two steps of armLeft between the slowest and fastest player.
            assertTrue("players run at different speeds", max - min >= 128);
        }
        // kit colours: each team's block starts at team * 540, the keeper's record first
        assertEquals(6, Engine.unitStats[9]);
        assertEquals(4, Engine.unitStats[18 + 9]);
        assertEquals(6, Engine.unitStats[540 + 9]);
        // Records are 18 entries long, so one team's 540 entries hold 30 records and 17 * 18 is
        // the eighteenth.
        assertEquals(5, Engine.unitStats[540 + 17 * 18 + 9]);
    }
}
