import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The static hub of the match (maths, team data, clock, tick, match record) and the game canvas
 * that draws it and takes the keys. World units are 1/256 of a map pixel; the pitch runs from
 * -135168 to 135168 in x (goal lines) and -86016 to 86016 in y (touchlines).
 */
public class Engine extends Canvas implements Runnable
{
    /** Match ticks per match minute: a half of 45 minutes lasts 45 * 20 ticks, one minute at 15 a second. */
    public static int ticksPerMinute = 20;
    public static Random random = new Random();

    /**
     * Two team blocks of 540 bytes; the file fills the first 324 bytes (18 records of 18) of each.
     */
    public static byte unitStats[] = new byte[1080];
    public static byte slotIndex[][] = new byte[2][18];
    public static byte slotBase[][] = new byte[2][18];
    public static int rewardTable[][] = new int[2][13];

    /** 1 playing, 2 paused, 3 match over. */
    public static int gameState;
    public static long gameTime;
    public static int roundStage;
    public static int clockTicks;
    public static int projX, projY;

    public static int difficulty, displayMode, viewMode, demoMode, gateFlag, tickCount;
    public static boolean hardMode;
    public static int pieceIndex, currentSlot;
    public static int frameSlots[][] = new int[1][1];

    // Written by Sprite2 and Unit for display effects this screen does not show.
    public static int nearestId, statusBits, injuredId, markCursor, usedSides, sideCount, stepCount;
    public static int camA, camB, camC, camD, camE;
    public static byte sideMask;
    public static boolean needsRedraw, forceDraw, pending, dirty, shotOnTarget, flashFlag;
    public static int markSlots[] = new int[40];
    public static short pieceBuf[] = new short[82];
    public static int savedBuf[] = new int[16];
    public static int copyBuf[] = new int[16];

    public static int cameraOffX, cameraOffY;
    /** Held game actions and the ones pressed since the last tick, one bit per Canvas action. */
    public static int keys, hits;
    private static Graphics gfx;
    private static final int PALETTE[] = {0xd02020, 0x2040d0, 0x20a040, 0xe0c020, 0xd02020, 0x2040d0, 0x202020, 0xffffff};
    public boolean running = true;

    public Engine()
    {
        setFullScreenMode(true);
    }

    static
    {
        try
        {
            // A missing resource gives null, and reading it throws; the catch turns every failure
            // into a RuntimeException that stops class loading.
            InputStream in = Engine.class.getResourceAsStream("/teams.txt");
            int c, n = 0, v = 0;
            boolean digit = false;
            // Any non-digit ends a number; a number running into the end of the file is not
            // stored.
            while((c = in.read()) != -1)
            {
                if(c >= '0' && c <= '9')
                {
                    v = v * 10 + c - '0';
                    digit = true;
                } else if(digit)
                {
                    // 18 records of 18 bytes a team; each team's block starts at team * 540
                    unitStats[n / 324 * 540 + n % 324] = (byte)v;
                    // The cast wraps values over 127 (200 is stored as -56). Number 324 lands at
                    // 540; the 649th number runs past the array and throws.
                    n++;
                    v = 0;
                    digit = false;
                }
            }
            in.close();
        }
        catch(Exception e)
        {
            throw new RuntimeException("teams.txt: " + e);
        }
        // Slots start mapped to themselves.
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 18; i++)
                slotIndex[s][i] = slotBase[s][i] = (byte)i;
    }

    public static int randInt(int a, int b)
    {
        // Both ends are inclusive and may come in either order: randInt(0, 9) gives ten values.
        int lo = Math.min(a, b);
        return lo + random.nextInt(Math.max(a, b) - lo + 1);
    }

    public static int randomValue()
    {
        return random.nextInt();
    }

    public static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** The true length of (x, y), squares taken in long. */
    public static int hypot(int x, int y)
    {
        // The squares are taken in long because 135168 squared alone is past int range. The root
        // is truncated.
        return (int)Math.sqrt((double)((long)x * x + (long)y * y));
    }

    public static int distance(int x, int y)
    {
        return hypot(x, y);
    }

    public static int magnitude(int x, int y)
    {
        return hypot(x, y);
    }

    public static int fastDist(int x, int y)
    {
        return hypot(x, y);
    }

    /** Fixed point root: floor(sqrt(256 * n)), 0 for n <= 0. */
    public static int sqrt(int n)
    {
        // That is the root of n in sixteenths: n = 4 gives 32.
        return n <= 0 ? 0 : (int)Math.sqrt(256.0 * n);
    }

    public static int level(int b)
    {
        return clamp(b, 0, 7);
    }

    /** True when point P lies within r of the segment from A to B. */
    public static boolean inReach(int px, int py, int ax, int ay, int bx, int by, int r)
    {
        long abx = bx - ax, aby = by - ay;
        long len2 = abx * abx + aby * aby;
        long t = (long)(px - ax) * abx + (long)(py - ay) * aby;
        long cx = ax, cy = ay;
        // A zero-length segment, or a projection at or before A, measures from A; one past B
        // measures from B.
        if(len2 != 0 && t > 0)
        {
            if(t >= len2)
            {
                cx = bx;
                cy = by;
            } else
            {
                cx = ax + abx * t / len2;
                cy = ay + aby * t / len2;
            }
        }
        // Inside or on the circle of radius r counts as reached.
        return (px - cx) * (px - cx) + (py - cy) * (py - cy) <= (long)r * r;
    }

    public static boolean segmentBlocked(int px, int py, int ax, int ay, int bx, int by, int r)
    {
        return inReach(px, py, ax, ay, bx, by, r);
    }

    /** True when the step from P to C has reached the line through T across the motion. */
    public static boolean crossedLine(int tx, int ty, int cx, int cy, int px, int py)
    {
        // Dot product of C - T with the step: at zero C sits on the line, so touching counts.
        return (long)(cx - tx) * (cx - px) + (long)(cy - ty) * (cy - py) >= 0;
    }

    /** True when P lies in the cone from A to the goal mouth at x = bx, widened to reach by. */
    public static boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by)
    {
        // The mouth is at least ±9216 wide and grows to take in by.
        int top = Math.min(by, -9216), bottom = Math.max(by, 9216);
        long d1 = cross(ax, ay, bx, top, px, py);
        long d2 = cross(bx, top, bx, bottom, px, py);
        long d3 = cross(bx, bottom, ax, ay, px, py);
        // Inside when the three signs never disagree; a point on an edge counts as inside.
        return !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0));
    }

    private static long cross(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        return (long)(x1 - x3) * (y2 - y3) - (long)(x2 - x3) * (y1 - y3);
    }

    /** World point to map pixels; the goal posts land on the rightGoal and leftGoal anchors. */
    public static void project(int x, int y, int z)
    {
        x >>= 8;
        y >>= 8;
        // Coordinates drop to map pixels before mixing, and each term truncates on its own: the
        // origin maps to (1392, 560) and x 135168 to (2184, 296). z lifts the point up the screen.
        projX = 1392 + 3 * x / 2 + 7 * y / 4;
        projY = 560 - x / 2 + y * 5 / 9 - (z >> 8);
    }

    public static void pushEvent(int side, int event)
    {
        rewardTable[side][event]++;
    }

    public static boolean isPaused()
    {
        // A finished match counts as paused too.
        return gameState >= 2;
    }

    public static boolean isHalted()
    {
        return isPaused();
    }

    public static boolean isHaltedLite()
    {
        return isPaused();
    }

    /** Sets up a new match: both teams, the referee, the ball, and the referee's walk before the kick-off. */
    public static void startMatch()
    {
        gameTime = 0;
        clockTicks = 0;
        roundStage = 1;
        gameState = 1;
        rewardTable = new int[2][13];
        // Clears every holder and pointer left from a previous match.
        Unit.target = Unit.prevUnit = Unit.pursuit = Unit.chasee = Unit.lastOutfieldHolder = Unit.lastPasser = Unit.lastHit = Unit.pendingOffside = null;
        Unit.guards = new Unit[2];
        Unit.oneTwoRunners = new Unit[2];
        BattleState.kicker = null;
        BattleState.facingRightSide = 0;
        BattleState.penaltyScored = false;
        Sprite2.keeperHolding = Sprite2.ballInAnimation = false;
        Sprite2.glideEndTime = 0;
        // Sprite setup comes before the ball is placed.
        Sprite2.setup();
        Sprite2.place(0, 1536);
        BattleState.scene = 2;
        // gameMode is a restart before resetRound, so spots keep off the ball. kicker is null, so
        // no taker is placed until scene 2 ends.
        BattleState.gameMode = 1;
        // gameTime is 0, so the walk lasts 45 ticks.
        BattleState.pauseUntil = 45;
        resetRound();
        Unit referee = Sprite2.referee;
        referee.posY = -24576;
        referee.facing = 2;
        referee.setPose(7);
    }

    /** Every unit on the pitch back to its formation spot for the kick-off; a restart's taker to the ball. */
    public static void resetRound()
    {
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
            {
                Unit u = BattleState.sides[s].units[i];
                BattleState.spot(u);
                u.posX = BattleState.resetX;
                u.posY = BattleState.resetY;
                u.facing = u.wantDir = u.side.pickDir(2);
                u.standStill();
            }
        // Runs after the spots, so the taker's place overrides its own spot.
        BattleState.placeKicker();
    }

    /** Carries the match on after a goal: the kick-off waits while the score shows. */
    public static void startRound(int scorer)
    {
        BattleState.scene = 3;
        // 60 ticks, about four seconds, for the score.
        BattleState.pauseUntil = gameTime + 60;
    }

    public static int minute()
    {
        // Stages 1-2 are the halves (the second counts from 45), 3-4 are extra time (the second
        // counts from 15), and 5 is the shoot-out; paint adds 90 in extra time.
        return clockTicks / ticksPerMinute + (roundStage == 2 ? 45 : roundStage == 4 ? 15 : 0);
    }

    /** One match tick, in the order the two files expect. */
    public static void tick()
    {
        gameTime++;
        for(int i = 0; i < Sprite2.spriteCount; i++)
            Sprite2.sprites[i].advanceFrame();
        Unit referee = Sprite2.referee;
        // At full time only the referee moves.
        if(gameState == 3)
        {
            referee.update();
            referee.updatePhysics();
            return;
        }
        // The clock stops during the walk and the shoot-out; halves last 900 ticks and extra-time
        // halves 300.
        if(BattleState.scene != 2 && roundStage < 5 && ++clockTicks >= (roundStage <= 2 ? 45 : 15) * ticksPerMinute)
            endPeriod();
        // Orders are given before any unit acts on them.
        BattleState.tick();
        // the side that moves first wins a loose ball both reach, so the sides take turns
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
                BattleState.sides[s ^ (int)(gameTime & 1)].units[i].update();
        referee.update();
        // Physics runs after every update, collisions after all moves, and the ball goes last,
        // after every unit has moved.
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
                BattleState.sides[s].units[i].updatePhysics();
        referee.updatePhysics();
        Unit.resolveCollisions();
        Sprite2.player.update();
        Sprite2.player.updatePhysics();
        int minute = minute();
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
                BattleState.sides[s].units[i].updateFatigue(minute);
    }

    /** Half time swaps the ends; the end of the second half or of extra time ends a match with a winner. */
    static void endPeriod()
    {
        // Even stages end the second half or extra time: a winner ends the match there, and a draw
        // goes on to the next stage.
        if((roundStage & 1) == 0 && BattleState.leftSide.goals != BattleState.activeBoard.goals)
        {
            fullTime();
            return;
        }
        clockTicks = 0;
        roundStage++;
        if(Unit.target != null)
            Unit.target.loseBall();
        if(roundStage == 5)
        {
            // The shoot-out keeps the ends.
            BattleState.nextPenalty();
            return;
        }
        BattleState.facingRightSide = 1 - BattleState.facingRightSide;
        for(int s = 0; s < 2; s++)
            BattleState.sides[s].facingRight = !BattleState.sides[s].facingRight;
        // - binds before &, so stages 2 and 4 kick off with team 1 and stage 3 with team 0.
        BattleState.enterMode(1, roundStage - 1 & 1, 0, 1536);
        resetRound();
    }

    static void fullTime()
    {
        gameState = 3;
        BattleState.scene = 12;
        BattleState.gameMode = 11;
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
            {
                Unit u = BattleState.sides[s].units[i];
                u.velX = u.velY = 0;
                u.setPose(0);
            }
        Sprite2.referee.setFrame(244, true);
    }

    /** Moves the camera to centre on map point (x, y). */
    public static void placeAt(boolean smooth, int x, int y, int a, int b)
    {
        // 120 and 121 put the point at the centre of the 240 by 242 view.
        cameraOffX = x - 120;
        cameraOffY = y - 121;
    }

    /** Draws one placeholder shape at view position (x, y): no art ships with the game. */
    public static void drawSprite(int type, int x, int y, boolean flipY, boolean flipX, int frame, int color)
    {
        Graphics g = gfx;
        // gfx is set only inside paint, so calls from elsewhere draw nothing.
        if(g == null)
            return;
        switch(type)
        {
        case 0:
        case 1:
            g.setColor(PALETTE[color & 7]);
            g.fillRect(x - 3, y - 12, 7, 9);
            g.setColor(0xf0c8a0);
            g.fillArc(x - 2, y - 17, 5, 5, 0, 360);
            g.setColor(0x202020);
            g.fillRect(x - 3, y - 3, 3, 3);
            g.fillRect(x + 1, y - 3, 3, 3);
            break;
        case 2:
            g.setColor(0xffffff);
            g.fillArc(x - 2, y - 4, 5, 5, 0, 360);
            break;
        case 3:
            // frames 1 and 3 are the +x goal, anchored on its far post; 0 and 2 the -x goal.
            int s = (frame & 1) != 0 ? 1 : -1;
            g.setColor(0xffffff);
            g.drawLine(x, y, x, y - 46);
            g.drawLine(x + 126 * s, y + 40 * s, x + 126 * s, y + 40 * s - 46);
            g.drawLine(x, y - 46, x + 126 * s, y + 40 * s - 46);
            g.setColor(0xc0c0c0);
            g.drawLine(x + 39 * s, y - 13 * s, x + 165 * s, y + 27 * s);
            g.drawLine(x, y - 46, x + 39 * s, y - 13 * s);
            g.drawLine(x + 126 * s, y + 40 * s - 46, x + 165 * s, y + 27 * s);
            break;
        case 4:
            // Only frames 1 and 2 draw anything.
            if(frame == 1 || frame == 2)
            {
                g.setColor(0x206020);
                g.fillArc(x - 3, y - 2, 7, 4, 0, 360);
            }
            break;
        default:
            break;
        }
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            // A pause stops the tick, but the screen still repaints.
            if(gameState != 2)
                tick();
            repaint();
            serviceRepaints();
            try
            {
                // 66 ms a tick gives about 15 ticks a second, with at least 5 ms of sleep even
                // when a tick runs long.
                Thread.sleep(Math.max(5, 66 - (System.currentTimeMillis() - start)));
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    private static void line(Graphics g, int x1, int y1, int x2, int y2)
    {
        project(x1, y1, 0);
        // Kept before the second projection overwrites projX/projY.
        int sx = projX - cameraOffX, sy = projY - cameraOffY;
        project(x2, y2, 0);
        g.drawLine(sx, sy, projX - cameraOffX, projY - cameraOffY);
    }

    protected void paint(Graphics g)
    {
        int w = getWidth(), h = getHeight();
        Sprite2 ball = Sprite2.player;
        // The camera eases a quarter of the gap each frame, so it moves with the frame rate rather
        // than the tick.
        ball.updateVisible(cameraOffX, cameraOffY);
        cameraOffX += (ball.screenX - 120 - cameraOffX) / 4;
        cameraOffY += (ball.screenY - 121 - cameraOffY) / 4;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Leaves 18 pixels for the score line above the 240 by 242 view.
        g.translate(0, 18);
        g.setClip(0, 0, 240, 242);
        g.setColor(0x2e8b2e);
        g.fillRect(0, 0, 240, 242);
        g.setColor(0xffffff);
        for(int k = -1; k <= 1; k += 2)
        {
            line(g, -135168, 86016 * k, 135168, 86016 * k);
            line(g, 135168 * k, -86016, 135168 * k, 86016);
            line(g, 135168 * k, -48384, 91648 * k, -48384);
            line(g, 91648 * k, -48384, 91648 * k, 48384);
            line(g, 91648 * k, 48384, 135168 * k, 48384);
        }
        line(g, 0, -86016, 0, 86016);
        // The centre circle, radius 23552, drawn as 16 chords.
        for(int a = 0; a < 16; a++)
            line(g, (int)(23552 * Math.cos(a * Math.PI / 8)), (int)(23552 * Math.sin(a * Math.PI / 8)), (int)(23552 * Math.cos((a + 1) * Math.PI / 8)), (int)(23552 * Math.sin((a + 1) * Math.PI / 8)));
        gfx = g;
        Sprite2.drawCount = 0;
        for(int i = 0; i < Sprite2.spriteCount; i++)
        {
            Sprite2 sp = Sprite2.sprites[i];
            // Kinds above 3 are never drawn.
            if(sp.kind > 3)
                continue;
            sp.updateVisible(cameraOffX, cameraOffY);
            if(!sp.visible)
                continue;
            // insertion by screenY, so nearer sprites are drawn over farther ones
            int j = Sprite2.drawCount++;
            // The comparison is strict, so sprites on the same row keep their list order.
            while(j > 0 && Sprite2.drawList[j - 1].screenY > sp.screenY)
            {
                Sprite2.drawList[j] = Sprite2.drawList[j - 1];
                j--;
            }
            Sprite2.drawList[j] = sp;
        }
        for(int i = 0; i < Sprite2.drawCount; i++)
            Sprite2.drawList[i].draw(g, cameraOffX, cameraOffY);
        int human = BattleState.humanSide;
        // No cursor at full time, or when the computer runs both sides.
        if(human >= 0 && BattleState.sides[human].cursor >= 0 && gameState != 3)
        {
            Unit cursor = BattleState.sides[human].units[BattleState.sides[human].cursor];
            int x = cursor.screenX - cameraOffX, y = cursor.screenY - cameraOffY - 22;
            g.setColor(0xffff00);
            g.fillTriangle(x - 3, y, x + 3, y, x, y + 4);
        }
        gfx = null;
        g.translate(0, -18);
        g.setClip(0, 0, w, h);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int minute = minute() + (roundStage >= 3 ? 90 : 0);
        String time = gameState == 3 ? "FULL TIME" : roundStage == 5 ? "PENALTIES" : minute + "'";
        g.drawString("RED " + BattleState.leftSide.goals + " - " + BattleState.activeBoard.goals + " BLUE", 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(time, 238, 2, Graphics.TOP | Graphics.RIGHT);
        // Drawn at 262, below the view, once the shoot-out has begun.
        if(BattleState.leftSide.kicks > 0)
            g.drawString("pens " + BattleState.leftSide.penalties + " - " + BattleState.activeBoard.penalties, 2, 262, Graphics.TOP | Graphics.LEFT);
    }

    /** Records a game action held (down) or let go; the side controller reads keys and hits each tick. */
    public static void press(int action, boolean down)
    {
        if(down)
        {
            // hits is only set here and is cleared by BattleState.tick, so a tap shorter than a
            // tick still counts.
            keys |= 1 << action;
            hits |= 1 << action;
        } else
        {
            keys &= ~(1 << action);
        }
    }

    private int action(int keyCode)
    {
        // Key 1 is read as GAME_A before the device mapping.
        if(keyCode == KEY_NUM1)
            return GAME_A;
        try
        {
            return getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            // A code the device rejects becomes 0, a bit no action reads here.
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        press(action(keyCode), true);
    }

    protected void keyReleased(int keyCode)
    {
        press(action(keyCode), false);
    }
}
