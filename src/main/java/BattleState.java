import javax.microedition.lcdui.Canvas;

/**
 * One side of the match (its units, the end it attacks, its orders) plus, in statics, the
 * match-wide state: the restart in progress, the kicker, and the controllers that give the
 * computer sides and the human player's unit their orders each tick.
 */
public class BattleState
{
    public static BattleState sides[];
    public static BattleState leftSide;
    public static BattleState activeBoard;
    /** 0 live play; 1 kick-off, 3 throw-in, 4 goal kick, 5 corner, 6 offside, 7 free kick, 8 penalty, 11 full time. */
    public static int gameMode;
    /** 2 the referee's walk before the match, 3 a restart being set, 5 the taker ordered, 12 full time. */
    public static int scene;
    public static Unit kicker;
    public static int focusSide, focusSlot;
    /** The side attacking +x. */
    public static int facingRightSide;
    /** The side the keys play; -1 lets the computer run both. */
    public static int humanSide = 0;
    public static boolean setPiece, keepOffBall, awaitingShot, diveFlag, penaltyScored;
    public static int pathExitY = -1;
    public static int pressCount, resetX, resetY, coverX, coverY, allyX, allyY, diveDir, lastKickSide;
    public static int bigLeadSide = -1;
    public static long pauseUntil;
    public static int setups[][] = new int[2][4];
    public static Unit injured, lastFouler, offsideUnit;

    /** Formation spots in lane coordinates (own goal at -135168), slot 0 the keeper. */
    private static final int BASE_X[] = {-126976, -94208, -98304, -98304, -94208, -49152, -53248, -53248, -49152, -12288, -12288};
    private static final int BASE_Y[] = {0, -51200, -17408, 17408, 51200, -53248, -17408, 17408, 53248, -20480, 20480};

    public int index;
    public int goals;
    /**
     * Slots 0 to 10 are on the pitch and 11 to 17 are the bench; the per-tick loops only walk 0 to
     * 10.
     */
    public Unit units[] = new Unit[18];
    public boolean facingRight;
    public int formation, tactic, setPlay, setX, setY, setTicks, startX, startY;
    public boolean chainPass;
    public boolean changedFlags[] = new boolean[18];
    public int orders[] = new int[18 * 16];
    /** The side's unit nearest the ball, the human's unit (slot), and the pass partner. */
    public Unit ball;
    /**
     * 0 for the human's side, 1 for the computer's; defending units are left to themselves only
     * under 1.
     */
    public int control;
    public int cursor = -1;
    public Unit ally;
    public int points, penalties, kicks;

    /** Binds side n: each unit's side, slot, tier, stats and stance; the bench (11-17) stays off. */
    public void bindSide(int n)
    {
        index = n;
        facingRight = n == facingRightSide;
        control = n == humanSide ? 0 : 1;
        ball = units[0];
        for(int i = 0; i < 18; i++)
        {
            Unit u = units[i];
            u.side = this;
            u.enemySide = sides[1 - n];
            u.slot = i;
            // Keeper 0, slots 1-4 tier 1, slots 5-8 and the bench tier 2, slots 9-10 tier 3. spot
            // shifts a unit by (tier + 2)/8 of the ball's lane.
            u.tier = i == 0 ? 0 : i <= 4 ? 1 : i <= 8 || i > 10 ? 2 : 3;
            u.offPitch = i > 10 ? 1 : 0;
            u.loadStats();
            u.resetFatigue(0);
            u.setPose(0);
        }
    }

    public int laneOf(int v)
    {
        // Mirrors x so each side reasons as if attacking +x. Applied twice it gives the value
        // back, so it also turns a lane into a world x.
        return facingRight ? v : -v;
    }

    public int columnOf(int v)
    {
        // Columns are 8192 wide; the arithmetic shift floors, so lane -1 is column -1, not 0.
        return laneOf(v) >> 13;
    }

    public int columnToX(int c)
    {
        // The centre of column c: c = 2 gives lane 20480.
        return laneOf((c << 13) + 4096);
    }

    public boolean inOwnBox(int x, int y)
    {
        return laneOf(x) <= -91648 && Math.abs(y) <= 48384;
    }

    /** No opponent within 8192 of the point. */
    public boolean isOpen(int x, int y)
    {
        for(int i = 0; i < 11; i++)
        {
            Unit u = sides[1 - index].units[i];
            if(Engine.distance(u.posX - x, u.posY - y) < 8192)
                return false;
        }
        return true;
    }

    /** An opponent within r map pixels of the lane from the passer to the point. */
    public boolean isCovered(Unit passer, int x, int y, int r)
    {
        for(int i = 0; i < 11; i++)
        {
            Unit u = sides[1 - index].units[i];
            // r is scaled by 256 into world units.
            if(Engine.segmentBlocked(u.posX, u.posY, passer.posX, passer.posY, x, y, r << 8))
                return true;
        }
        return false;
    }

    public int pickDir(int d)
    {
        // - binds tighter than &, so this is (8 - d) & 7: 0 and 4 stay and 2 and 6 swap, the
        // direction twin of laneOf.
        return facingRight ? d : 8 - d & 7;
    }

    public boolean isLeading()
    {
        return goals > sides[1 - index].goals;
    }

    public void award(int n)
    {
        points += n;
    }

    public void deduct(int n)
    {
        points -= n;
    }

    /** Picks the first-time pass of the passer: Unit.passSlot, and its aim in setups[1][2..3]. */
    public void assign(Unit passer)
    {
        passer.findPassTarget(passer.aimDir, 4);
        setups[1][2] = Unit.passX;
        setups[1][3] = Unit.passY;
    }

    /** Ends the marking of the unit at slot and sends it back to its spot (resetX/resetY). */
    public void exchange(int slot, int partner)
    {
        spot(units[slot]);
        units[slot].plan = -1;
    }

    /** coverX/coverY: the point between the opposing unit at slot and this side's goal, share k/2 of the way. */
    public void findCover(int slot, int k)
    {
        Unit u = sides[1 - index].units[slot];
        // The multiply comes before the division, so k = 1 gives the midpoint: an opponent at x 0
        // against a side attacking +x gives coverX -67584.
        coverX = u.posX + (laneOf(-135168) - u.posX) * k / 2;
        coverY = u.posY - u.posY * k / 2;
    }

    /** A set play for the guard on a long ball: run from where it stands to where the ball drops to head height. */
    public void applyPlan(int choice)
    {
        setPlay = choice == 0 ? 0 : choice == 1 ? 1 : 2;
        Unit guard = Unit.guards[index];
        startX = guard.posX;
        startY = guard.posY;
        // Scans the ball path from the next step for the first point at or below height 7168 that
        // is no longer rising; 98 caps the index.
        int k = Math.min(Sprite2.pathIndex + 1, 98);
        while(k < 98 && (Sprite2.pathZ[k] > 7168 || Sprite2.pathZ[k] >= Sprite2.pathZ[k - 1]))
            k++;
        setX = Sprite2.pathX[k];
        setY = Sprite2.pathY[k];
        // Ticks until the ball reaches that point: pathIndex 10 and k 25 give 16.
        setTicks = k - Sprite2.pathIndex + 1;
    }

    /** Offside: in live play, in the opponent half, beyond the ball and the second-last opponent. */
    public static boolean isOffside(Unit u)
    {
        BattleState side = u.side;
        int lane = side.laneOf(u.posX);
        // Never offside outside live play, in its own half, or level with or behind the ball.
        if(gameMode != 0 || lane <= 0 || lane <= side.laneOf(Sprite2.player.posX))
            return false;
        // Keeps the two largest opponent lanes; with 11 opponents both are always set.
        int last = Integer.MIN_VALUE, second = Integer.MIN_VALUE;
        for(int i = 0; i < 11; i++)
        {
            int l = side.laneOf(u.enemySide.units[i].posX);
            if(l > last)
            {
                second = last;
                last = l;
            } else if(l > second)
                second = l;
        }
        // The test is strictly beyond, so a unit level with the second-last opponent is onside.
        return lane > second;
    }

    /** Raises a restart: the ball to (x, y), a taker of team given the ball, the others sent to their spots. */
    public static void enterMode(int mode, int team, int x, int y)
    {
        gameMode = mode;
        setPiece = true;
        scene = 3;
        focusSide = team;
        // 30 ticks, about two seconds at the run loop's 15 ticks a second.
        pauseUntil = Engine.gameTime + 30;
        // The holder lets go first, so the ball is moved free rather than carried.
        if(Unit.target != null)
            Unit.target.loseBall();
        Sprite2.place(x, y);
        Sprite2.glideEndTime = 0;
        Sprite2.ballInAnimation = mode == 3;
        BattleState side = sides[team];
        // Goal kicks go to the keeper and kick-offs to slot 10; other restarts go to the outfield
        // unit nearest the point.
        kicker = side.units[mode == 4 ? 0 : 10];
        if(mode != 1 && mode != 4)
            for(int i = 1; i < 11; i++)
                if(Engine.distance(side.units[i].posX - x, side.units[i].posY - y) < Engine.distance(kicker.posX - x, kicker.posY - y))
                    kicker = side.units[i];
        focusSlot = kicker.slot;
        // play has stopped: a tackle or slide still in its contact frames would take the ball from the taker
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
            {
                Unit u = sides[s].units[i];
                if(u.phase == 5 || u.phase == 6)
                    u.standStill();
            }
        // The taker is placed before takeBall, so it gets the ball while standing at it.
        placeKicker();
        kicker.takeBall();
    }

    /** Stands the taker at the ball, behind it toward its own goal (on the line for a throw-in). */
    static void placeKicker()
    {
        if(kicker == null || gameMode == 0)
            return;
        Unit k = kicker;
        k.standStill();
        // laneOf(1024) points toward the attacked end, so this stands the taker 1024 behind the
        // ball; a throw-in taker stands on it.
        k.posX = Sprite2.player.posX - (gameMode == 3 ? 0 : k.side.laneOf(1024));
        k.posY = Sprite2.player.posY;
        // A throw-in taker faces along y, 0 or 4 by the sign of its y; every other taker faces the
        // attacked end.
        k.facing = k.wantDir = gameMode == 3 ? (k.posY > 0 ? 0 : 4) : k.side.pickDir(2);
        k.setPose(0);
    }

    /** A unit's spot, into resetX/resetY: its formation place shifted with the ball, and at a restart kept off the ball. */
    static void spot(Unit u)
    {
        BattleState s = u.side;
        Sprite2 b = Sprite2.player;
        if(u.slot == 0)
        {
            resetX = s.laneOf(BASE_X[0]);
            // The keeper follows an eighth of the ball's y, held to ±7168: ball y 80000 gives
            // 7168.
            resetY = Engine.clamp(b.posY / 8, -7168, 7168);
            return;
        }
        // The multiply comes before the division so the share stays (tier + 2)/8: slot 1 at base
        // -94208 with the ball at lane 80000 goes to -64208.
        resetX = s.laneOf(Engine.clamp(BASE_X[u.slot] + s.laneOf(b.posX) * (u.tier + 2) / 8, -122880, 118784));
        // y is mirrored too, so a side attacking -x plays the formation turned half round.
        resetY = Engine.clamp((s.facingRight ? BASE_Y[u.slot] : -BASE_Y[u.slot]) + b.posY * 3 / 8, -79872, 79872);
        // At a restart every spot within 32768 of the ball is pushed out to that radius, along the
        // line from the ball.
        if(gameMode != 0 && Engine.distance(resetX - b.posX, resetY - b.posY) < 32768)
        {
            // The -1 keeps the vector nonzero when a spot falls exactly on the ball.
            Unit.scaleTo(32768, resetX - b.posX, resetY - b.posY - 1);
            resetX = b.posX + Unit.dx;
            resetY = b.posY + Unit.dy;
        }
    }

    /** One tick of the sides: distances to the ball, the restart or the shoot-out, and every unit's orders. */
    public static void tick()
    {
        // Presses are read once and cleared, so each counts in one tick only.
        int hits = Engine.hits;
        Engine.hits = 0;
        Sprite2 b = Sprite2.player;
        for(int s = 0; s < 2; s++)
        {
            for(int i = 0; i < 11; i++)
            {
                Unit u = sides[s].units[i];
                u.dist = Engine.distance(b.posX - u.posX, b.posY - u.posY);
                u.dirToBall = Unit.direction(b.posX - u.posX, b.posY - u.posY);
                // resolveCollisions marks a shoved unit blocked for the tick it was shoved in
                u.blocked = false;
            }
            sides[s].ball = Unit.nearest(s, true);
            // allyX/allyY come from a side's ally only when nobody has touched the ball yet or
            // this side touched it last.
            if(sides[s].ally != null && (Unit.prevUnit == null || Unit.prevUnit.side == sides[s]))
            {
                allyX = sides[s].ally.posX;
                allyY = sides[s].ally.posY;
            }
        }
        keepOffBall = gameMode != 0;
        // The walk before the match: nothing else runs until pauseUntil, then side 0 kicks off at
        // (0, 1536).
        if(scene == 2)
        {
            if(Engine.gameTime >= pauseUntil)
            {
                enterMode(1, 0, 0, 1536);
                Engine.resetRound();
            }
            return;
        }
        // A restart outranks the shoot-out.
        if(gameMode != 0)
            setUp();
        else if(Engine.roundStage == 5)
            shootOut();
        for(int s = 0; s < 2; s++)
            sides[s].play(hits);
    }

    /** While a restart is set: the others walk to their spots, then the taker gets its order. */
    private static void setUp()
    {
        // Once the scene reaches 5, only the taker is waited on.
        if(scene >= 5)
        {
            if(kicker.isReady())
                takeKick();
            return;
        }
        boolean set = true;
        for(int s = 0; s < 2; s++)
            for(int i = 0; i < 11; i++)
            {
                Unit u = sides[s].units[i];
                if(u == kicker)
                    continue;
                // keepOffBall keeps home units off the ball, so one still near it is let out first
                u.isHome = i != 0 && u.dist >= 30720;
                spot(u);
                int d = Engine.distance(resetX - u.posX, resetY - u.posY);
                if(d > 4096)
                {
                    set = false;
                    if(u.isReady())
                        u.orderScript(resetX, resetY, d > 40960 ? 1 : 20);
                }
            }
        // The set play starts after the pause once every unit is within 4096 of its spot, or 45
        // ticks later at most, so one stuck unit cannot stall it.
        if(Engine.gameTime >= pauseUntil && (set || Engine.gameTime >= pauseUntil + 45))
            scene = 5;
    }

    /** The taker's order for the restart in progress. */
    private static void takeKick()
    {
        Unit k = kicker;
        BattleState s = k.side;
        // && binds before ||, so a penalty is always shot and a free kick only from beyond lane
        // 86016.
        if(gameMode == 8 || gameMode == 7 && s.laneOf(k.posX) > 86016)
        {
            k.orderShot(Engine.randInt(0, 10240));
        } else if(gameMode == 4 || gameMode == 5)
        {
            k.findPassTarget(s.pickDir(2), gameMode == 4 ? 1 : 2);
            k.orderCross(Unit.passX, Unit.passY, 5120);
        } else
        {
            Unit mate = null;
            // The keeper is never the receiver, and with ten candidates and one taker, mate is
            // never null.
            for(int i = 1; i < 11; i++)
                if(s.units[i] != k && (mate == null || s.units[i].dist < mate.dist))
                    mate = s.units[i];
            if(gameMode == 3)
                k.orderCross(mate.posX, mate.posY, 0);
            else
                k.orderPass(mate.posX, mate.posY, mate.slot);
        }
    }

    /** Shoot-out: judges the last penalty once its time is up, then sets the next, five each and then one each. */
    private static void shootOut()
    {
        // awaitingShot and the pause both hold the verdict back until the penalty has played out.
        if(awaitingShot || Engine.gameTime < pauseUntil)
            return;
        BattleState taker = sides[focusSide];
        taker.kicks++;
        if(penaltyScored)
            taker.penalties++;
        penaltyScored = false;
        // Judged only on level kick counts from five each, so a side always gets its reply, even
        // when the lead cannot be caught.
        if(leftSide.kicks == activeBoard.kicks && leftSide.kicks >= 5 && leftSide.penalties != activeBoard.penalties)
            Engine.fullTime();
        else
            nextPenalty();
    }

    /** The next penalty of the shoot-out, taken by the side that has taken fewer, at the end it attacks. */
    static void nextPenalty()
    {
        // On equal counts team 0 goes first.
        int team = activeBoard.kicks < leftSide.kicks ? 1 : 0;
        // The penalty spot is at lane 106496 in the taker's attacking end.
        enterMode(8, team, sides[team].laneOf(106496), 0);
        Engine.resetRound();
        awaitingShot = true;
    }

    /** Orders for this side's units on the pitch. */
    private void play(int hits)
    {
        Unit holder = Unit.target;
        // When the keeper holds the ball, the human is moved to the nearest unit instead.
        if(index == humanSide)
            cursor = (holder != null && holder.side == this && holder.slot != 0 ? holder : Unit.nearest(index, false)).slot;
        for(int i = 0; i < 11; i++)
        {
            Unit u = units[i];
            u.updatePlan();
            // During a restart or the shoot-out only plans advance, and only the shoot-out keeper
            // gets orders.
            if(gameMode != 0 || Engine.roundStage == 5)
            {
                if(i == 0 && Engine.roundStage == 5)
                    keeper(u, holder);
                continue;
            }
            // Checked first, so the human's unit gets no computer orders even while it holds the
            // ball.
            if(index == humanSide && i == cursor)
                human(u, hits);
            else if(u == holder)
            {
                if(u.isReady())
                    attack(u);
            } else if(i == 0)
                keeper(u, holder);
            else if(u.defending && control == 1 || u == Unit.pursuit && !u.isReady())
                continue;
            // a pursuer whose run was cut short (a shove stuns it) goes for its ball again
            else if((u == ball || u == Unit.pursuit) && (holder == null || holder.side != this))
                chase(u, holder);
            else if(u.isReady())
            {
                spot(u);
                u.isHome = true;
                // A 4096 dead zone keeps units that are at their spot standing still.
                if(Engine.distance(resetX - u.posX, resetY - u.posY) > 4096)
                    u.moveTo(resetX, resetY);
            }
        }
    }

    /** The nearest unit goes for the ball: to where a loose ball is going, or at the opposing holder to tackle. */
    private void chase(Unit u, Unit holder)
    {
        u.isHome = false;
        // Phases above 1 are moves already running; only 0 and 1 take a new order.
        if(u.phase > 1)
            return;
        if(holder != null && u.dist < 4096)
        {
            // Within 4096 of the holder: a slide 1 time in 10, a tackle otherwise.
            if(Engine.randInt(0, 9) == 0)
                u.orderSlide();
            else
                u.orderTackle();
        } else if(u.isReady() || (Engine.gameTime & 3) == 0)
        {
            // Between ready states the aim is renewed only every fourth tick. A holder is led by
            // four ticks of its velocity.
            if(holder == null)
                u.runTo(Sprite2.player.targetX, Sprite2.player.targetY, true);
            else
                u.runTo(holder.posX + holder.velX * 4, holder.posY + holder.velY * 4, true);
        }
    }

    /** The keeper: dives at a shot it can reach, comes for a loose ball in its box, else keeps its spot. */
    private void keeper(Unit u, Unit holder)
    {
        Sprite2 b = Sprite2.player;
        // No new order mid-dive or while holding; a holding keeper aims its throw at slot 2.
        if(u.phase == 7 || u.phase == 8 || u == holder)
        {
            if(u == holder)
            {
                Unit.throwX = units[2].posX;
                Unit.throwY = units[2].posY;
            }
            return;
        }
        // The keeper dives only at a loose ball last touched by an opponent, moving toward its own
        // goal, within 30720.
        if(holder == null && (Sprite2.state == 2 || Sprite2.state == 9) && Unit.prevUnit != null && Unit.prevUnit.side != this && laneOf(b.velX) < 0 && u.dist < 30720)
        {
            Unit.diveX = b.targetX;
            Unit.diveY = b.targetY;
            Unit.diveZ = b.targetZ;
            diveFlag = Engine.roundStage == 5;
            diveDir = Engine.randInt(-1, 1);
            u.orderDive();
        } else if(gameMode == 0 && u == ball && holder == null && inOwnBox(b.posX, b.posY))
            chase(u, null);
        else if(gameMode == 0 && u.isReady())
        {
            spot(u);
            if(Engine.distance(resetX - u.posX, resetY - u.posY) > 4096)
                u.moveTo(resetX, resetY);
        }
    }

    /** The computer's holder: shoots in range, crosses from wide, dodges a close opponent, passes, or dribbles on. */
    private void attack(Unit h)
    {
        int lane = laneOf(h.posX);
        Unit foe = Unit.nearest(1 - index, true);
        boolean pressed = foe != null && Engine.distance(foe.posX - h.posX, foe.posY - h.posY) < 6144;
        // Shoots from beyond lane 86016 in the central 36864, or from anywhere beyond 110592.
        if(lane > 86016 && Math.abs(h.posY) < 36864 || lane > 110592)
        {
            h.orderShot(Engine.randInt(0, 10240));
        } else if(lane >= 48128 && Math.abs(h.posY) >= 24064 && Engine.randInt(0, 2) == 0)
        {
            // Crosses to the far side: the target y has the opposite sign to the holder's y and
            // reaches up to 20480.
            h.orderCross(laneOf(114688), (h.posY > 0 ? -1 : 1) * Engine.randInt(0, 20480), 5120);
        } else if(pressed && Engine.randInt(0, 2) == 0)
        {
            h.orderDodge(Engine.randInt(0, 3));
        } else if((pressed || Engine.randInt(0, 2) == 0) && pass(h, h.facing))
        {
            // Reached only when a pass target was found; otherwise the holder falls through to the
            // dribble.
            return;
        } else
        {
            // Runs forward with a drift toward the centre line: y 40000 gives a y part of -3
            // against an x part of 8. A pressed holder takes the shorter step.
            Unit.step(pressed ? 16384 : 65536, Unit.direction(laneOf(8), -h.posY >> 14));
            h.runTo(h.posX + Unit.dx, h.posY + Unit.dy, !pressed);
        }
    }

    /** A pass toward dir or its neighbours to a teammate who then goes to meet it (and may shoot first time in the box). */
    private boolean pass(Unit h, int dir)
    {
        if(!h.findPassTarget(dir, 4))
            return false;
        h.orderPass(Unit.passX, Unit.passY, Unit.passSlot);
        // A passSlot above 0 names a teammate other than the keeper. The receiver goes to meet the
        // ball and, in the box, may shoot first time.
        if(Unit.passSlot > 0)
        {
            Unit mate = units[Unit.passSlot];
            mate.markAsDefender();
            if(laneOf(Unit.passX) > 91648 && Math.abs(Unit.passY) < 48384)
                mate.requestShot();
        }
        return true;
    }

    /** The human's unit: arrows run it, FIRE passes or tackles, GAME_A shoots or slides. */
    private void human(Unit u, int hits)
    {
        Unit holder = Unit.target;
        boolean has = holder == u;
        int keys = Engine.keys;
        int h = ((keys >> Canvas.RIGHT & 1) - (keys >> Canvas.LEFT & 1));
        int v = ((keys >> Canvas.DOWN & 1) - (keys >> Canvas.UP & 1));
        // Screen directions turn one step clockwise into world directions on this pitch.
        int dir = h == 0 && v == 0 ? -1 : Unit.direction(h, v) + 1 & 7;
        u.isHome = false;
        // FIRE is checked before GAME_A, so with both in one tick only FIRE acts; running happens
        // only when neither is pressed.
        if((hits & 1 << Canvas.FIRE) != 0)
        {
            if(has)
            {
                u.setAimDir(dir == -1 ? u.facing : dir);
                if(!pass(u, u.aimDir))
                    u.orderPass(Unit.passX, Unit.passY, -1);
            } else if(holder == null)
                u.requestPass(0, 0);
            else if(holder.side != this)
                u.orderTackle();
        } else if((hits & 1 << Canvas.GAME_A) != 0)
        {
            if(has)
                u.orderShot(Engine.randInt(0, 10240));
            else if(holder == null)
                u.requestShot();
            else if(holder.side != this)
                u.orderSlide();
        } else if(dir != -1 && u.phase <= 1)
        {
            // One 4096 step toward the held direction for each tick it is held.
            Unit.step(4096, dir);
            u.runTo(u.posX + Unit.dx, u.posY + Unit.dy, false);
        }
    }
}
