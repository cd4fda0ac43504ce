/*
 * Simulates one squad member of a two-sided ball game as an animated sprite. Order methods such as
 * moveTo, runTo, orderPass, orderShot and orderDive only record a pending mode, a target point in
 * moveX/moveY and an action code. update(), called per tick, turns these into motion, turns,
 * kicks, tackles, slides, dives and ball holding through a state machine keyed on phase. Ball
 * ownership is shared static state: target is the holder, prevUnit the previous holder and pursuit
 * a unit chasing its own knock-on; only takeBall and loseBall assign target. The static helpers
 * step, scaleTo and stepScaled return their vector in the shared dx/dy fields, so every caller
 * reads dx/dy at once, before the next helper call overwrites them.
 */
import java.util.Vector;

public final class Unit extends Sprite2 {
  /**
   * The team this unit belongs to. side.index (0 or 1) selects this side's entry in the static
   * per-side arrays such as guards and oneTwoRunners. enemySide is the opposing team.
   */
  public BattleState side;
  public BattleState enemySide;
  /**
   * Index in side.units. Slot 0 takes the catch, dive, hold and throw paths and its own sprite
   * sheets in setPose. Team-mate loops here run over 1..10 and skip it.
   */
  public int slot;
  /**
   * Read only in doDive. Values 11 and 0 let legFront set the catch-speed threshold; any other
   * value uses a fixed level of 7.
   */
  public int kind2;
  public int tier;
  public int mirrored;
  public int ballsWon;
  public int strikes;
  public int passesCompleted;
  public int saves;
  public int bounces;
  public int pauses;
  public int fullSpeed;
  public int dribbleSpeed;
  public int shuffleSpeed;
  public int sprintSpeed;
  public int dribbleSprintSpeed;
  /**
   * Copied from legBack in applyModifier and used as the base stun length after tackles, slides
   * and dives.
   */
  public int recoveryTime;
  public int tone;
  public int diveReach;
  public int cardPoints;
  public int foulSeverity;
  public int shape;
  /**
   * Bit flags loaded from stat byte 6. Bits 0x01, 0x02, 0x04, 0x08, 0x10, 0x40 and 0x80 each
   * switch one branch in the kick, shot-window, tackle, slide-challenge or dive code below.
   */
  public byte flags = 0;
  /**
   * Any non-zero value skips update() and removes the unit from every search and area test in this
   * class.
   */
  public int offPitch;
  public boolean starter;
  /**
   * Direction from the unit to the ball, in the same 0..7 compass as facing. Turning, tackles and
   * stuns aim along it. doKick rewrites it when it pulls the ball back.
   */
  public int dirToBall;
  /**
   * Distance to the ball, compared with reach limits such as 2048, 10240 and 20480. doKick may
   * shorten it.
   */
  public int dist;
  /**
   * Set by resolveCollisions after a push. While true, doMove keeps the current velocity instead
   * of re-aiming at moveX/moveY.
   */
  public boolean blocked;
  /**
   * Snapshot of the eight stats, taken at the start of every applyModifier call and restored by
   * restoreStats.
   */
  public int savedLegFront;
  public int savedLegBack;
  public int savedArmLeft;
  public int savedArmRight;
  public int savedHeadTop;
  public int savedHeadLow;
  public int savedBodyLeft;
  public int savedBodyRight;
  /**
   * Working stat levels, clamped to 0..7 by applyModifier. loadStats stores 7 minus the stored
   * level, so a higher level gives a smaller value here.
   */
  public int legFront;
  public int legBack;
  public int armLeft;
  public int armRight;
  public int headTop;
  public int headLow;
  public int bodyLeft;
  public int bodyRight;
  public int heightCm;
  public int weightKg;
  /**
   * Derived by updateRatings each time applyModifier runs.
   */
  public int passScore;
  public int shotScore;
  public int rating;
  public boolean boosted;
  /**
   * Written by applyModifier: 5 for codes ±1, 6 for -2, 7 for -3, 4 for -4, and decremented by -5.
   */
  public int timer;
  public int chain;
  public int alertA;
  public int alertB;
  public boolean wait;
  public boolean rush;
  public boolean alertC;
  public int pace;
  /**
   * Fatigue value. updateFatigue builds it from elapsed time and effort, caps it at 100, and picks
   * a stat modifier at thresholds 70, 80 and 90. doMove and doTackle read it as well.
   */
  public int power;
  /**
   * Effort counters that feed power: progress grows by 1 per tackle or slide, and runLoad grows on
   * every moving tick.
   */
  public int progress;
  public int timeFatigue;
  public int basePower;
  public int startMinute;
  public int lastMinute;
  public int lastTimeFatigue;
  public int fatigueRate;
  public boolean done;
  public boolean dirty;
  /**
   * Distance within which doMove treats moveX/moveY as reached and snaps to it. doMove rescales it
   * together with the velocity.
   */
  private int arriveRange;
  /**
   * Game time before which isReady stays false. It is set by waitFor and orderScript code 18 and
   * cleared by the order methods.
   */
  public long deadline;
  /**
   * In phase 10, resumeRun keeps running until gameTime passes this value.
   */
  private long holdUntil;
  /**
   * Current state for update(): 0 idle, 1 moving, 2 pass, 3 long kick or throw, 4 shot, 5 tackle,
   * 6 slide, 7 dive, 8 slot 0 holding, 9 stunned, 10 run hold, 11 scripted, 12 getting up, 13
   * dodge.
   */
  public int phase;
  /**
   * Pending order that phases 0 and 1 dispatch on: 0 none, 1 move, 2 pass, 3 long kick, 4 shot, 5
   * tackle, 6 slide, 7 dive, 8 hold, 11 script, 13 dodge.
   */
  public int mode;
  public int runLoad;
  public int tally;
  public int swing;
  public int rage;
  public int fury;
  public int calm;
  public int fatigue;
  /**
   * Current and wanted compass direction, 0..7 clockwise with 0 toward negative y and 4 toward
   * positive y. update() turns with doTurn until both match.
   */
  public int facing;
  public int wantDir;
  private int moveX;
  private int moveY;
  /**
   * Meaning depends on mode. For moves it is the movement style that doMove switches on. For a
   * pass it is the receiver slot, for a long kick or shot the kick power, and for mode 11 or 13
   * the script or dodge code.
   */
  public int action;
  /**
   * -1 means no plan. 0 makes update() follow enemySide.units[partner]. 1 marks a chosen receiver
   * or a unit that just won the ball. 4 marks a chip that doKick then launches as a long kick.
   */
  public int plan = -1;
  public int partner;
  public int intent;
  /**
   * Direction requested for the next touch, or -1 for none. It is read by receiveBall and
   * executeIntent and cleared on every takeBall.
   */
  public int aimDir;
  public boolean hasTarget;
  public boolean lockedL;
  public boolean lockedR;
  public boolean turned;
  public boolean idle;
  public long cooldown;
  private int stepCount;
  /**
   * Extra per-frame hold counts for sharp turns, copied from turnPatterns by doTurn. The turn-hold
   * block in update() uses up these counts and ends the turn early at a negative entry.
   */
  private int[] turnSteps = new int[6];
  private static final int[][] turnPatterns = {{0, 0, 0, 0, 0, -1}, {0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0},
      {1, 1, 1, 0, 0, 0}};
  /**
   * Game time until which a stunned unit stays in phase 9. takeBall clears it.
   */
  private long stunUntil;
  /**
   * Last dodge code started by doDodge, and the time until which dodge codes 1 and 2 hold their
   * follow-up.
   */
  public int lastDodge = -1;
  public long dodgeUntil = 0L;
  /**
   * Copy of rewardTable[side][11] at the last completed pass. receiveBall pushes event 11 when the
   * value has not changed since then.
   */
  public static int lastPassTries;
  private int kickX;
  private int kickY;
  private int kickPower;
  private int kickHeight;
  /**
   * Unit whose tackle or slide knocked the ball loose. A team-mate receiving next credits it with
   * ballsWon.
   */
  public static Unit lastHit = null;
  /**
   * Result of the tackle roll in startTackle. When true, doTackle cannot win the ball.
   */
  public static boolean carrierKeepsBall;
  public boolean unfit;
  /**
   * Output of findPassTarget and pickChaseTarget: the aim point and the receiver slot, -1 when
   * none.
   */
  public static int passX;
  public static int passY;
  public static int passSlot;
  /**
   * Set-piece relay receiver. takeBall follows the ball to a team-mate and clears it when the
   * other side takes over.
   */
  public static Unit chasee;
  /**
   * Relay mode from pickChaseTarget: 0 and 1 are nearest or farthest open mate in gameMode 5, 4
   * and 5 are near-rank or higher-rank mate in gameMode 7.
   */
  public static int chaseMode = 1;
  public static int chaseTicks;
  public static int chaseSlot;
  /**
   * Shot-window widths indexed by rating + 1. controlRating keeps rating in 0..7, so index 0 is
   * only reached directly for the narrow open-play case.
   */
  private static int[] windowWidths = {20, 30, 40, 50, 60, 70, 80, 90, 100};
  /**
   * Y band from computeShotWindow that orderShot draws its aim from.
   */
  public static int topLimit;
  public static int bottomLimit;
  /**
   * Dive target used by startDive when nobody holds the ball.
   */
  public static int diveX;
  public static int diveY;
  public static int diveZ;
  private static int diveTicks;
  private static int diveKind;
  /**
   * Set by catchBall and cleared when the catch animation ends in phase 8.
   */
  public static boolean ballCaught;
  public static boolean flagBlock;
  public static int throwX;
  public static int throwY;
  public boolean isHome;
  /**
   * Blocker used by resolveCollisions when the holder's opponents are not in formation 1.
   */
  public static Unit leader;
  /**
   * Reset by loseBall. doMove halves speed at value 4 when roll > 3, and the dodge follow-up waits
   * at value 6 when at home.
   */
  public static int counter;
  /**
   * Random roll from orderShot and shot intents. findPassTarget uses it to size kinds 2 and 5, and
   * pickInArea uses it to pick among candidates.
   */
  public static int roll;
  private static int lastFacing;
  /**
   * 0 plain run, 1 knock the ball ahead through startDribble, 2 release pursuit without knocking.
   */
  public int dribbleMode = 0;
  public boolean sprinting;
  public boolean queued;
  public boolean waiting;
  public int sizeB;
  /**
   * True only between takeBall and loseBall for this unit.
   */
  public boolean hasBall;
  /**
   * The unit holding the ball, or null when it is loose.
   */
  public static Unit target;
  /**
   * Holder before the last change of target. Pass credits, awards and the short refusal window in
   * canReceive rely on it.
   */
  public static Unit prevUnit;
  /**
   * Unit chasing a ball it knocked ahead. Team-mates of a pursuer cannot receive, and takeBall or
   * loseBall clear it.
   */
  public static Unit pursuit;
  /**
   * Written by loseBall for non-slot-0 units. It stops slot 0 from catching a team-mate's drop at
   * once.
   */
  public static Unit lastOutfieldHolder;
  /**
   * Ticks the holder has kept the ball and ticks since prevUnit lost it, both advanced in
   * update().
   */
  public static int ticksSinceTouch;
  public static int ticksSinceLoss;
  /**
   * Last team-mate whose pass was received. Cleared when the other side takes the ball.
   */
  public static Unit lastPasser;
  public boolean defending;
  /**
   * Per-side unit currently marked as defending by markAsDefender; at most one per side.
   */
  public static Unit[] guards = new Unit[2];
  private boolean volleyReady;
  /**
   * Unit found offside when marked as defender. Its next takeBall restarts play in mode 6 if it is
   * still offside.
   */
  public static Unit pendingOffside;
  public boolean restartAnim;
  public int pose;
  /**
   * Shared output of step, scaleTo, stepScaled and scaleToWithRange. They must be read before the
   * next such call.
   */
  public static int dx;
  public static int dy;
  /**
   * Compared between team-mates to find forward mates, and used as the minimum for gameMode 7
   * relays and in isFrontRow.
   */
  public int rank;
  public int rowOffset;
  public int reachX;
  public int reachY;
  public int weightA;
  public int weightB;
  public int stance;
  public int maneuver;
  public int lastPose = -1;
  public int role;
  public int pause2;
  public int noise;
  public int ally;
  public int foe;
  public int beat;
  public int beatB;
  public int kickTicks;
  public int kickSpan;
  public int spinA;
  public int spinB;
  public boolean skip;
  public boolean skip2;
  public static Unit lead;
  public boolean ready;
  /**
   * Per-side one-two state: the runner, its starting x, and a flag set by doKick that makes the
   * passer start the run.
   */
  public static Unit[] oneTwoRunners = new Unit[2];
  public static int[] oneTwoStartX = new int[2];
  public static boolean[] oneTwoPending = new boolean[2];
  /**
   * Ring of four 8-byte trail entries written by updateTrail. trailIdx is the next entry to write.
   */
  public byte[] trailRing = new byte[32];
  public int trailIdx;
  public int trailTick;
  /**
   * markPending is set by setPose for poses 15 and 90, and updateTrail then claims a slot in
   * Engine.markSlots.
   */
  public boolean markPending;
  public int markSlot;

  /**
   * Reads this unit's 18-byte stat record, turns levels into 0..7 working stats, applies form and
   * penalties through applyModifier, and clears the match counters. Does nothing while
   * Engine.isHalted().
   */
  public final void loadStats() {
    if (Engine.isHalted()) {
      return;
    }
    // Each side owns 540 bytes (30 records of 18 bytes). Side 0 maps its slot through
    // Engine.slotIndex, and side 1 uses the slot directly. Example: side 1, slot 3 gives base 540
    // + 3 * 18 = 594.
    int base = side.index * 540 + (side.index == 0 ? Engine.slotIndex[side.index][slot] : slot) * 18;
    // Bytes 0, 1, 2, 3, 11, 10, 13 and 12 feed the eight stats in order, so headTop/headLow and
    // bodyLeft/bodyRight read their bytes in reverse.
    armLeft = 7 - Engine.level(Engine.unitStats[base + 0]);
    armRight = 7 - Engine.level(Engine.unitStats[base + 1]);
    legFront = 7 - Engine.level(Engine.unitStats[base + 2]);
    legBack = 7 - Engine.level(Engine.unitStats[base + 3]);
    headTop = 7 - Engine.level(Engine.unitStats[base + 11]);
    headLow = 7 - Engine.level(Engine.unitStats[base + 10]);
    bodyLeft = 7 - Engine.level(Engine.unitStats[base + 13]);
    bodyRight = 7 - Engine.level(Engine.unitStats[base + 12]);
    // Reach values are read as unsigned bytes and clamped: weightKg to 60..100 and heightCm to
    // 160..200. heightCm feeds shotRating, where (reach - 150) stays positive.
    weightKg = Engine.clamp(Engine.unitStats[base + 17] & 0xff, 60, 100);
    heightCm = Engine.clamp(Engine.unitStats[base + 16] & 0xff, 160, 200);
    // This raw byte-15 value is replaced by resetFatigue and updateFatigue later.
    power = Engine.unitStats[base + 15];
    shape = Engine.unitStats[base + 5];
    flags = Engine.unitStats[base + 6];
    strikes = 0;
    passesCompleted = 0;
    saves = 0;
    ballsWon = 0;
    bounces = 0;
    pauses = 0;
    mirrored = 6;
    // Slots 0 to 10 count as starters.
    starter = slot <= 10;
    // applyForm runs first, so its applyModifier snapshot holds the stats exactly as loaded.
    applyForm(Engine.unitStats[base + 4]);
    // Code -5 lowers armLeft, headTop and headLow by one each and decrements timer.
    if (Engine.hardMode) {
      applyModifier(-5);
    }
    // Byte 7 is a bit mask tested at bit tier - 1. When that bit is clear, a non-zero slot gets
    // code -2, which doubles every stat before clamping.
    if (slot != 0 && (Engine.unitStats[base + 7] & 1 << tier - 1) == 0) {
      applyModifier(slot != 0 ? -2 : -3);
    }
    updateRatings();
    timer = 3;
    // The chance threshold falls 5 points per bodyLeft level. Example: bodyLeft 4 makes boosted
    // true when randInt(0, 100) is below 80.
    boosted = Engine.randInt(0, 100) < 100 - 5 * bodyLeft;
    // This re-snapshots after all modifiers, so a later restoreStats returns to the loaded,
    // form-adjusted stats. savedHeadLow, savedBodyLeft and savedBodyRight keep the snapshot from
    // the last applyModifier call.
    savedArmLeft = armLeft;
    savedArmRight = armRight;
    savedLegFront = legFront;
    savedLegBack = legBack;
    savedHeadTop = headTop;
  }

  /**
   * Maps the form byte to a modifier: 0 gives +1 (all stats one lower), 2 gives 0 (recompute
   * only), 4 gives -1, 1 gives -6, 3 gives -7. Any other value gives -8, which changes no stat and
   * only snapshots, clamps and recomputes.
   */
  public final void applyForm(int form) {
    if (form == 0) {
      applyModifier(1);
      return;
    }
    if (form == 2) {
      applyModifier(0);
      return;
    }
    if (form == 4) {
      applyModifier(-1);
      return;
    }
    if (form == 1) {
      applyModifier(-6);
      return;
    }
    if (form == 3) {
      applyModifier(-7);
      return;
    }
    applyModifier(-8);
  }

  /**
   * Weights skill 3/4 and one side stat 1/4. tier 0 or 1 takes right, a higher tier takes left,
   * and with no unit the larger one is used. Example: skill 4, left 2, right 6, tier 1 gives (48
   * >> 2) + (24 >> 2) = 18, then 18 >> 2 = 4.
   */
  public static int passRating(Unit unit, int skill, int left, int right) {
    int scaledSkill = skill << 2;
    int scaledLeft = left << 2;
    int scaledRight = right << 2;
    if (unit == null) {
      return (scaledSkill * 3 >> 2) + ((scaledRight >= scaledLeft ? scaledRight : scaledLeft) >> 2) >> 2;
    }
    return (scaledSkill * 3 >> 2) + ((unit.tier <= 1 ? scaledRight : scaledLeft) >> 2) >> 2;
  }

  /**
   * Reach above 150 counts 2.2 per point, plus one side stat and skill. The sum is divided by 3
   * without a unit and shifted right by 2 with one. Example: reach 180, right 3, skill 2, tier 1
   * gives 66 + 3 + 2 = 71, and 71 >> 2 = 17.
   */
  public static int shotRating(Unit unit, int skill, int reach, int left, int right) {
    if (unit == null) {
      return ((reach - 150) * 220 / 100 + (right >= left ? right : left) + skill) / 3;
    }
    return (reach - 150) * 220 / 100 + (unit.tier <= 1 ? right : left) + skill >> 2;
  }

  /**
   * Primary counts six times, the other two once each, over 8. Example: 4, 2, 2 gives (96 >> 2 =
   * 24) + 2 + 2 = 28, and 28 >> 3 = 3.
   */
  public static int averageRating(int primary, int secondary, int tertiary) {
    return ((primary << 3) * 3 >> 2) + (secondary << 3 >> 3) + (tertiary << 3 >> 3) >> 3;
  }

  /**
   * Example: 60, 70 with penalty 10 gives (60 + 70 + 150 - 10) / 3 = 90.
   */
  public static int speedRating(int first, int second, int penalty) {
    return (first + second + 150 - penalty) / 3;
  }

  /**
   * Shift binds last, so this is (base * 3 + high - low - 20) >> 2. Example: base 5, low 2, high
   * 30 gives 23 >> 2 = 5.
   */
  public static int defenseRating(int base, int low, int high) {
    return base * 3 + (high - low - 20) >> 2;
  }

  /**
   * Weights 3:2:1 over 6. Inputs in 0..7 keep the result in 0..7. Example: 6, 3, 0 gives 24 / 6 =
   * 4.
   */
  public static int controlRating(int first, int second, int third) {
    return (first * 3 + (second << 1) + third) / 6;
  }

  /**
   * Snapshots the eight stats, changes them by code, clamps each to 0..7, then rebuilds ratings
   * and every speed and reach field. Codes +1 and -1 shift all stats by -amount. -2 doubles them,
   * -3 sets all to 7, -4 touches only timer, and -5, -6, -7 adjust fixed subsets. Other codes (0,
   * -8) change nothing before the clamp.
   */
  public final void applyModifier(int amount) {
    savedArmLeft = armLeft;
    savedArmRight = armRight;
    savedLegFront = legFront;
    savedLegBack = legBack;
    savedHeadTop = headTop;
    savedHeadLow = headLow;
    savedBodyLeft = bodyLeft;
    savedBodyRight = bodyRight;
    if (amount != -1 && amount != 1) {
      if (amount == -2) {
        legFront <<= 1;
        legBack <<= 1;
        armLeft <<= 1;
        armRight <<= 1;
        headTop <<= 1;
        headLow <<= 1;
        bodyLeft <<= 1;
        bodyRight <<= 1;
        timer = 6;
      } else if (amount == -3) {
        legFront = 7;
        legBack = 7;
        armLeft = 7;
        armRight = 7;
        headTop = 7;
        headLow = 7;
        bodyLeft = 7;
        bodyRight = 7;
        timer = 7;
      } else if (amount == -4) {
        timer = 4;
      } else if (amount == -6) {
        legFront--;
        legBack--;
        armRight--;
        bodyLeft--;
      } else if (amount == -5) {
        armLeft--;
        headTop--;
        headLow--;
        timer--;
      } else if (amount == -7) {
        legFront++;
        legBack++;
        armRight++;
        bodyLeft++;
      }
    } else {
      legFront -= amount;
      legBack -= amount;
      armLeft -= amount;
      armRight -= amount;
      headTop -= amount;
      headLow -= amount;
      bodyLeft -= amount;
      bodyRight -= amount;
      timer = 5;
    }
    // The clamp runs after every code. Example: doubling 5 gives 10, stored as 7.
    legFront = Engine.clamp(legFront, 0, 7);
    legBack = Engine.clamp(legBack, 0, 7);
    armLeft = Engine.clamp(armLeft, 0, 7);
    armRight = Engine.clamp(armRight, 0, 7);
    headTop = Engine.clamp(headTop, 0, 7);
    headLow = Engine.clamp(headLow, 0, 7);
    bodyLeft = Engine.clamp(bodyLeft, 0, 7);
    bodyRight = Engine.clamp(bodyRight, 0, 7);
    // Ratings read only the stats, so they are current before the speed lines below.
    updateRatings();
    // Example: armLeft 0 gives fullSpeed 1228 and dribbleSprintSpeed 1447. armLeft 7 gives 780.
    fullSpeed = 780 + (7 - armLeft) * 64;
    // arriveRange starts at fullSpeed here. doMove lowers it to 512 when a move starts from a stop
    // and rescales it with each velocity.
    arriveRange = fullSpeed;
    // Example for an outfield unit with armLeft 3: fullSpeed 1036, dribbleSpeed 948, shuffleSpeed
    // 1036 / 3 = 345, sprintSpeed 5180 >> 2 = 1295, dribbleSprintSpeed 1207. In slot 0 the shuffle
    // is 4144 / 5 = 828.
    dribbleSpeed = fullSpeed - 88;
    shuffleSpeed = slot == 0 ? (fullSpeed << 2) / 5 : fullSpeed / 3;
    sprintSpeed = fullSpeed * 5 >> 2;
    dribbleSprintSpeed = sprintSpeed - 88;
    recoveryTime = legBack;
    // Slot 0 uses tone as a catch-speed threshold (see doDive) and diveReach as extra reach (see
    // canReachBall). Outfield units get a different tone/diveReach scale.
    if (slot == 0) {
      // Example: legFront 3 gives tone 4352 - 576 = 3776, or 3968 with flag 0x80. diveReach is 256
      // at legBack 0, 0 at legBack 2, and negative above that, which narrows the box in
      // canReachBall.
      tone = 4352 - legFront * 192;
      if ((flags & 0x80) != 0) {
        tone += 192;
      }
      diveReach = 256 - legBack * 128;
      return;
    }
    // Example: legFront 2 gives tone 1024, which orderShot uses as aim margin and power spread.
    // legBack 2 gives diveReach 3840 + 1280 = 5120.
    tone = 256 + legFront * 384;
    diveReach = 3840 + (7 - legBack) * 256;
  }

  /**
   * Pass skill is armRight with legFront/legBack as side stats; shot skill is headTop with
   * heightCm as reach; rating comes from legFront, armRight and bodyLeft.
   */
  private void updateRatings() {
    passScore = passRating(this, armRight, legFront, legBack);
    shotScore = shotRating(this, headTop, heightCm, legFront, legBack);
    rating = controlRating(legFront, armRight, bodyLeft);
  }

  /**
   * Puts the snapshot back, then applyModifier(0) snapshots those same values, clamps and rebuilds
   * speeds. A second call in a row therefore changes nothing.
   */
  public final void restoreStats() {
    armLeft = savedArmLeft;
    armRight = savedArmRight;
    legFront = savedLegFront;
    legBack = savedLegBack;
    headTop = savedHeadTop;
    headLow = savedHeadLow;
    bodyLeft = savedBodyLeft;
    bodyRight = savedBodyRight;
    applyModifier(0);
  }

  /**
   * Starts fatigue tracking at startMinute. The form byte is read through slotBase/slotIndex. A
   * form outside 0..4 marks the unit unfit with basePower 100; otherwise basePower is byte 15.
   */
  public final void resetFatigue(int startMinute) {
    progress = 0;
    timeFatigue = 0;
    lastMinute = -1;
    byte form;
    // form is a signed byte, so negative values also take the unfit branch.
    if ((form = Engine.unitStats[side.index * 540 + Engine.slotBase[side.index][Engine.slotIndex[side.index][slot]] * 18 + 4]) <= 4 && form >= 0) {
      basePower = Engine.unitStats[side.index * 540 + Engine.slotBase[side.index][Engine.slotIndex[side.index][slot]] * 18 + 15];
    } else {
      basePower = 100;
      unfit = true;
    }
    this.startMinute = startMinute;
    tally = 0;
    calm = 0;
    fury = 0;
    rage = 0;
    fatigue = 0;
    swing = 0;
    runLoad = 0;
    // Fatigue rate per 90 units of elapsed time. Example: headLow 3 gives 50. Tier 0 is fixed at
    // 20.
    fatigueRate = headLow * 5 + 35;
    if (tier == 0) {
      fatigueRate = 20;
    }
    // With lastMinute reset to -1, this first call always runs and gives timeFatigue 0.
    updateFatigue(startMinute);
  }

  /**
   * Recomputes power at most once per distinct minute value. The lastMinute guard makes repeated
   * calls within a minute free.
   */
  public final void updateFatigue(int minute) {
    if (this.lastMinute == minute) {
      return;
    }
    this.lastMinute = minute;
    // From roundStage 3 on, 90 is added, so elapsed time keeps growing past the first 90.
    if (Engine.roundStage >= 3) {
      minute += 90;
    }
    // Example: 45 elapsed with fatigueRate 50 gives timeFatigue 25, and with basePower 60 power
    // becomes 60 + 25 * 3 / 4 = 78.
    timeFatigue = (minute - startMinute) * fatigueRate / 90;
    // Effort enters scaled by 5/90. Example: progress 400 and runLoad 1600 add (100 + 10) * 5 / 90
    // = 6 before the 3/4 factor.
    power = basePower + (timeFatigue + (progress / 4 + runLoad / 160) * 5 / 90) * 3 / 4;
    if (power > 100) {
      power = 100;
    }
    // Modifiers are applied only on a change in timeFatigue. Otherwise the same penalty would be
    // re-snapshotted every tick.
    if (lastTimeFatigue != timeFatigue) {
      lastTimeFatigue = timeFatigue;
      if (power > 100) {
        applyModifier(-3);
        return;
      }
      if (power > 90) {
        applyModifier(-2);
        return;
      }
      if (power > 80) {
        applyModifier(-1);
        return;
      }
      if (power > 70) {
        applyModifier(-4);
      }
    }
  }

  /**
   * Tackles and slides add 1 and a slide injury adds 1000000. updateFatigue reads progress / 4.
   */
  public final void addProgress(int amount) {
    progress += amount;
  }

  public final boolean isReady() {
    if (Engine.isHalted()) {
      return false;
    }
    // Ready means: facing settled, no pending move or move finished, deadline passed, animation
    // done or looping, and not stuck on order 13 without the ball.
    if (facing == wantDir && (mode == 0 || done) && Engine.gameTime >= deadline && (finished || looping) && (side.orders[slot << 4] != 13 || hasBall)) {
      return true;
    }
    return false;
  }

  /**
   * reset true returns to idle pose 0 with the turn and order cleared. reset false only cancels
   * the order. Both clear deadline so isReady no longer waits.
   */
  public final void stop(boolean reset) {
    if (reset) {
      phase = 0;
      mode = 0;
      wantDir = facing;
      restartAnim = true;
      setPose(0);
      done = false;
    } else {
      // queued toggles. It becomes true only if it was false and the unit holds the ball in live
      // play mid-action with its facing settled. standStill then plays pose 40 once and clears it.
      queued = !queued && hasBall && BattleState.gameMode == 0 && phase != 0 && facing == wantDir;
      mode = 0;
    }
    deadline = 0L;
  }

  /**
   * A unit mid-action first drops its order through stop(false). In live play (gameMode 0) delays
   * above 10 are cut to 10. Example: delay 25 in gameMode 0 sets deadline to gameTime + 10.
   */
  public final void waitFor(int delay) {
    if (phase != 0) {
      stop(false);
    }
    deadline = Engine.gameTime + (delay > 10 && BattleState.gameMode == 0 ? 10 : delay);
  }

  public final void moveTo(int toX, int toY) {
    int dir = direction(toX - posX, toY - posY);
    int delta = turnDelta(facing, dir);
    int distance = Engine.distance(posX - toX, posY - toY);
    // A unit without the ball, close to the target (distance under 16384), turns instead of
    // running. It faces dirToBall and uses a sidestep (action 1) or a backstep (action 2, delta 4).
    if (delta != 0 && !hasBall && distance <= 16384) {
      mode = 1;
      wantDir = dirToBall;
      this.moveX = toX;
      this.moveY = toY;
      if (delta != 4 && delta != 0) {
        action = 1;
      } else {
        action = 2;
      }
    } else {
      mode = 1;
      // wantDir only follows targets more than 1024 away, so small corrections keep the current
      // facing.
      if (distance > 1024) {
        wantDir = dir;
      }
      this.moveX = toX;
      this.moveY = toY;
      // Far targets (9216 or more) without the ball use sprint action 8. Any move during gameMode
      // 11 uses plain action 0.
      action = !hasBall && distance >= 9216 ? 8 : 0;
      if (BattleState.gameMode == 11) {
        action = 0;
      }
    }
    // dirty makes doMove re-aim velocity at the new point on its next run, and deadline 0 lets
    // isReady pass.
    done = false;
    dirty = true;
    deadline = 0L;
  }

  public final void runTo(int toX, int toY, boolean far) {
    // stepCount 3 (already moving, at home or defending) lets doMove upgrade a sprint to action 8
    // after one more step. From 0 it takes four steps.
    stepCount = phase != 1 && !isHome && !defending ? 0 : 3;
    int dir = direction(toX - posX, toY - posY);
    int distance = Engine.distance(posX - toX, posY - toY);
    int delta;
    // Runs straight when the turn is at most one step, or when the unit is not facing the ball,
    // holds it or defends, or when the target is far: over 10240 for a reversal with nobody
    // holding, else over 24576. Otherwise it backs up (action 2, reversal) or sidesteps (action 1)
    // without turning.
    if ((delta = turnDelta(facing, dir)) >= -1 && delta <= 1 || dirToBall != facing || hasBall || defending || (delta == 4 && target == null ? distance > 10240 : distance > 24576)) {
      mode = 1;
      if (distance > 512) {
        wantDir = dir;
      }
      this.moveX = toX;
      this.moveY = toY;
      // The human side and short or special runs never sprint. Far runs in live play for
      // units not on a one-two run set sprinting.
      if (!far && (BattleState.gameMode != 0 || distance <= 51200 || oneTwoRunners[side.index] == this) || side.index == BattleState.humanSide) {
        sprinting = false;
        dribbleMode = 0;
        action = 0;
      } else {
        sprinting = true;
        // When stepCount is already set, the sprint starts at action 8 with a knock-on dribble.
        // Otherwise doMove counts up from action 0 and upgrades later.
        if (stepCount != 0) {
          dribbleMode = 1;
          action = 8;
        } else {
          dribbleMode = 0;
          action = 0;
        }
      }
      // dribbleMode 2 makes startDribble release pursuit instead of claiming it.
      if (!hasBall) {
        dribbleMode = 2;
      }
    } else {
      mode = 1;
      this.moveX = toX;
      this.moveY = toY;
      if (delta == 4) {
        action = 2;
      } else {
        action = 1;
      }
    }
    done = false;
    dirty = true;
    deadline = 0L;
  }

  public final void turnTo(int dir) {
    // -1 means face the ball. In formation 1 the current order is also dropped through
    // stop(false).
    wantDir = dir == -1 ? dirToBall : dir;
    if (side.formation == 1) {
      stop(false);
    }
  }

  public final void setAimDir(int dir) {
    this.aimDir = dir;
    intent = -1;
    // Aiming cancels any one-two run on this side.
    oneTwoRunners[side.index] = null;
  }

  /**
   * Sets a pass order (mode 2) at (toX, toY) with the receiver slot in action. In live play, when
   * the aim has a lane of 0 or more or a one-two is running, the aim is pushed forward along the
   * side's direction by leadDist.
   */
  public final void orderPass(int toX, int toY, int receiver) {
    mode = 2;
    this.moveX = toX;
    this.moveY = toY;
    // When a one-two runner exists, the pass goes to the runner's spot and not the given point.
    if (oneTwoRunners[side.index] != null) {
      this.moveX = oneTwoRunners[side.index].posX;
      this.moveY = oneTwoRunners[side.index].posY;
    }
    if (BattleState.gameMode == 0 && (side.laneOf(this.moveX) >= 0 || oneTwoRunners[side.index] != null)) {
      int offset = 0;
      int enforceMin = 1;
      int leadDist;
      if (oneTwoRunners[side.index] != null) {
        // One-two passes lead by 65536 / 3 = 21845 or 65536 / 4 = 16384.
        leadDist = 65536 / (Engine.randInt(0, 1) == 0 ? 3 : 4);
      } else if (shape != 4 && !rush || Engine.randInt(0, 1) != 0) {
        int distance;
        if ((leadDist = (distance = Engine.distance(this.moveX - posX, this.moveY - posY)) >> 2) > 65536 - distance) {
          leadDist = 65536 - distance;
        }
        enforceMin = 0;
      } else {
        leadDist = 65536 / (Engine.randInt(0, 1) == 0 ? 2 : 3);
      }
      if (enforceMin != 0 && leadDist < 12288) {
        leadDist = 12288;
      }
      this.moveX += side.facingRight ? leadDist : -leadDist;
    }
    // prepareKick copies action into kickPower and, for slots 0 to 10, sends that team-mate
    // running to the kick point.
    this.action = receiver;
  }

  public final void requestPass(int toX, int toY) {
    if (Engine.isHalted()) {
      return;
    }
    // Only records intent 2. executeIntent builds the actual pass on the unit's next reception.
    intent = 2;
  }

  /**
   * mode 3 long kick. actionCode becomes kickPower in prepareKick.
   */
  public final void orderCross(int toX, int toY, int actionCode) {
    mode = 3;
    this.moveX = toX;
    this.moveY = toY;
    this.action = actionCode;
  }

  /**
   * When computeShotWindow accepts the position, picks a shot aim beyond the far x line, on the
   * high or low y side of the enemy slot 0 unit, perhaps as a chip, and scales its length into
   * moveX/moveY with mode 4. Otherwise it falls back to a long ball from findPassTarget with mode
   * 3.
   */
  public final void orderShot(int actionCode) {
    // roundStage 5 pauses play for 25 ticks and clears awaitingShot.
    if (Engine.roundStage == 5) {
      BattleState.pauseUntil = Engine.gameTime + 25L;
      BattleState.awaitingShot = false;
    }
    if (computeShotWindow()) {
      boolean leading = enemySide.isLeading();
      // pressed is 0 only when enemySide.ball's lane is at or beyond this unit's lane and the unit
      // is either short of lane 124928 or at least 9216 from y 0.
      int pressed = side.laneOf(enemySide.ball.posX) >= side.laneOf(this.posX) && (side.laneOf(this.posX) < 124928 || Math.abs(this.posY) >= 9216) ? 0 : 1;
      // The aim x goes deeper (136448 instead of 135168) once the ball's |x| exceeds 132608.
      if (Math.abs(Sprite2.player.posX) > 132608) {
        moveX = side.facingRight ? 136448 : -136448;
      } else {
        moveX = side.facingRight ? 135168 : -135168;
      }
      int keeperY;
      int keeperLow = (keeperY = enemySide.units[0].posY) < 0 ? 1 : 0;
      // Positive y is aimed at when randInt(0, 9) < 8 and the enemy slot 0 unit has negative y, or
      // in the two remaining roll values otherwise. So the side away from that unit's y sign wins
      // eight of ten roll values.
      int high = (Engine.randInt(0, 9) < 8 ? 1 : 0) ^ (keeperLow == 0 ? 1 : 0);
      if (BattleState.gameMode == 8) {
        high = Engine.randInt(0, 9) < 5 ? 1 : 0;
      }
      if (high != 0) {
        int raw;
        // edge is bottomLimit plus tone (twice tone when not leading), or minus 1 when pressed,
        // and at least 9216. Example: edge 20000, rating 3, keeperY -4000 gives near (10000 -
        // 4000) >> 1 = 3000, so y is drawn from 3000..20000.
        int edge = (raw = bottomLimit + (pressed != 0 ? -1 : (leading ? 1 : 2) * tone)) < 9216 ? 9216 : raw;
        int unusedOffset = 0;
        int near = (edge * (7 - rating) >> 3) + keeperY >> 1;
        if (leading) {
          near = near + edge >> 1;
        }
        moveY = Engine.randInt(near, edge);
      } else {
        int raw;
        // Mirror of the high case: edge is at most -9216 and y is drawn from edge..near.
        int edge = (raw = topLimit - (pressed != 0 ? -1 : (leading ? 1 : 2) * tone)) > -9216 ? -9216 : raw;
        int unusedOffset = 0;
        int near = keeperY + (edge * (7 - rating) >> 3) >> 1;
        if (leading) {
          near = near + edge >> 1;
        }
        moveY = Engine.randInt(edge, near);
      }
      int goalDir;
      int delta = turnDelta(goalDir = direction(side.laneOf(135168) - this.posX, 0 - this.posY), facing);
      int distance = Engine.distance(this.posX - moveX, this.posY - moveY);
      // Flag bit 1 removes the angle penalty applied to the strength below.
      if ((flags & 1) != 0) {
        delta = 0;
      }
      int ballX = enemySide.ball.posX;
      int ballY = enemySide.ball.posY;
      int ballDist = Engine.distance(ballX - this.posX, ballY - this.posY);
      int chip;
      // Chip check: randInt(0, 2) is 0, enemySide.ball lies inside the triangle from the unit to
      // the aim, within 16384 and nearer the unit than the aim. Example: distance 44000 with roll
      // 6 gives strength 22000 + 44000 * 5 / 11 = 42000.
      if ((chip = Engine.randInt(0, 2) == 0 && Engine.pointInTriangle(ballX, ballY, this.posX, this.posY, moveX, moveY) && ballDist < 16384
          && ballDist < Engine.distance(ballX - moveX, ballY - moveY) ? 1 : 0) != 0) {
        this.action = actionCode + Engine.randInt(0, tone);
        int strength;
        scaleTo(strength = (distance >> 1) + distance * (Engine.randInt(4, 9) - 1) / 11, moveX - this.posX >> 8, moveY - this.posY >> 8);
        moveX = this.posX + dx;
        moveY = this.posY + dy;
        plan = 4;
        mode = 3;
        return;
      }
      int minRoll;
      // minRoll grows with distance and is at least 5. Example: 65536 gives (256 - 112) * 12 / 376
      // = 4, raised to 5. The top of the roll is 12 only when not leading and not pressed, or in
      // gameMode 8.
      if ((minRoll = ((distance >> 8) - 112) * 12 / 376) < 5) {
        minRoll = 5;
      }
      roll = Engine.randInt(minRoll, !leading && pressed == 0 || BattleState.gameMode == 8 ? 12 : 6);
      if (BattleState.gameMode == 5 || BattleState.gameMode == 7) {
        roll = Engine.randInt(6, 12);
      }
      // A roll below 6 outside gameMode 8 zeroes the power code. Otherwise tone adds a random
      // extra.
      if (roll < 6 && BattleState.gameMode != 8) {
        this.action = 0;
      } else if (BattleState.gameMode == 8) {
        this.action = actionCode;
      } else {
        this.action = actionCode + Engine.randInt(0, tone);
      }
      // headTop trims the strength and the roll adds to it. Example: distance 60000, headTop 3,
      // roll 8 gives 60000 - 12000 + 38181 = 86181.
      int strength = distance - (headTop * 5120 * distance / 300 >> 8) + distance * (roll - 1) / 11;
      // Turn penalties against the goal direction: a reversal keeps 40%, three steps 60%, two
      // steps 80%.
      if (delta == 4) {
        strength = strength * 40 / 100;
      } else if (delta != -3 && delta != 3) {
        if (delta == -2 || delta == 2) {
          strength = strength * 80 / 100;
        }
      } else {
        strength = strength * 60 / 100;
      }
      // Only the direction of the shifted vector matters to scaleTo, so moveX/moveY end exactly
      // strength away along the aim.
      scaleTo(strength, moveX - this.posX >> 8, moveY - this.posY >> 8);
      moveX = this.posX + dx;
      moveY = this.posY + dy;
      mode = 4;
      return;
    }
    mode = 3;
    // The fallback uses kind 3 (a point 122880 ahead of the ball toward direction 2 or 6) past
    // ±48128, and otherwise a kind 2 target along the current facing.
    if (side.facingRight ? this.posX <= -48128 : this.posX >= 48128) {
      findPassTarget(side.facingRight ? 2 : 6, 3);
    } else {
      findPassTarget(facing, 2);
    }
    moveX = passX;
    moveY = passY;
    this.action = 0;
  }

  public final void requestShot() {
    // Records a shot intent for executeIntent on the next reception.
    intent = 4;
  }

  public final void orderTackle() {
    if (Engine.isHalted()) {
      return;
    }
    // Ignored while enemySide.ball is in phase 8.
    if (enemySide.ball.phase != 8) {
      mode = 5;
    }
  }

  public final void orderSlide() {
    if (enemySide.ball.phase != 8) {
      mode = 6;
    }
  }

  public final void orderDive() {
    mode = 7;
  }

  public final void updatePlan() {
    // plan 1 only with the ball loose, no pursuer and isHome set. Every other case clears the
    // plan.
    plan = target == null && pursuit == null && isHome ? 1 : -1;
  }

  /**
   * Script order (mode 11) run by doScript. Code 1 turns at once toward the target. Codes 2 and 6
   * round an odd diagonal facing up to the next even direction. Code 18 holds for toY ticks. Code
   * 19 takes toX as a direction.
   */
  public final void orderScript(int toX, int toY, int actionCode) {
    mode = 11;
    this.moveX = toX;
    this.moveY = toY;
    this.action = actionCode;
    if (actionCode == 1 || actionCode == 3 || actionCode == 6 || actionCode == 2) {
      int dir = this.facing;
      if (actionCode == 1) {
        dir = direction(this.moveX - posX, this.moveY - posY);
        wantDir = dir;
        done = false;
        dirty = true;
        deadline = 0L;
      }
      if ((dir & 1) != 0 && actionCode != 3 && actionCode != 1) {
        wantDir = dir + 1 & 7;
      }
    }
    if (actionCode == 18) {
      wantDir = this.facing;
      done = true;
      deadline = Engine.gameTime + toY;
    }
    // For code 19, doScript reads moveX as the direction and moveY as the coordinate to reach.
    if (actionCode == 19) {
      wantDir = toX;
      done = false;
      dirty = true;
      deadline = 0L;
    }
  }

  /**
   * Dodge codes 0 to 3 are started by doDodge on the next dispatch. The follow-up runs in phase
   * 13.
   */
  public final void orderDodge(int actionCode) {
    mode = 13;
    this.action = actionCode;
    done = false;
    dirty = true;
  }

  /**
   * Per-tick driver. It skips off-pitch units, records the trail, handles the referee and idle
   * units separately, runs the follow plan and the turn-hold block, then switches on phase. Phases
   * 0 and 1 take new orders from mode, and the other phases finish kicks, tackles, slides, dives,
   * holding, stuns, scripts, recovery and dodges.
   */
  public final void update() {
    if (offPitch != 0) {
      return;
    }
    updateTrail();
    // Referee: in scene 2 it walks back and forth at 390, swapping between poses 80 and 7 and
    // between facings 2 and 6. In scene 12, after animation 244 ends, it walks toward facing 4 and
    // sets wallLeft to frame 4.
    if (this == Sprite2.referee) {
      if (BattleState.scene == 2 && finished) {
        if (pose == 80) {
          setPose(7);
          velY = 0;
          velX = 0;
          return;
        }
        if (pose == 7) {
          if (facing == 2) {
            facing = 6;
          } else {
            facing = 2;
          }
          setPose(80);
          stepScaled(390, facing);
          velX = dx;
          velY = dy;
          return;
        }
      } else if (BattleState.scene == 12 && animIndex == 244 && finished) {
        facing = 4;
        stepScaled(390, facing);
        velX = dx;
        velY = dy;
        setPose(1);
        Sprite2.wallLeft.setFrame(4, true);
      }
      return;
    }
    // Idle units turn to follow the ball. Within 12800 they clear pause2 and flag a change,
    // playing pose 13 first when the ball is above 2560.
    if (idle) {
      int dir = direction(Sprite2.player.posX - posX, Sprite2.player.posY - posY);
      if (facing != dir) {
        facing = dir;
        wantDir = dir;
        standStill();
      }
      if (dist < 12800) {
        if (Sprite2.player.posZ > 2560) {
          setPose(13);
        } else {
          pause2 = 0;
          side.changedFlags[slot] = true;
        }
      }
      if (pose == 13 && finished) {
        pause2 = 0;
        side.changedFlags[slot] = true;
      }
      return;
    }
    // Only the holder and the previous holder advance these counters.
    if (hasBall) {
      ticksSinceTouch++;
    } else if (prevUnit == this) {
      ticksSinceLoss++;
    }
    // Follows enemySide.units[partner]. Within 3840 it swaps through side.exchange and runs to the
    // reset point. Otherwise it runs to a point 1536 plus the mate's speed ahead along the mate's
    // facing. The plan is cleared for partner 0 or outside live play, but the block still runs
    // this tick.
    if (plan == 0) {
      if (partner == 0 || BattleState.gameMode != 0) {
        plan = -1;
      }
      Unit mate;
      int distance = Engine.distance((mate = enemySide.units[partner]).posX - posX, mate.posY - posY);
      int speed = Engine.distance(mate.velX, mate.velY);
      if (distance < 3840) {
        side.exchange(slot, partner);
        runTo(BattleState.resetX, BattleState.resetY, false);
      } else {
        step(1536 + speed, mate.facing);
        runTo(mate.posX + dx, mate.posY + dy, true);
      }
    }
    // Sharp-turn hold for a ball carrier in lockedL during animations 146 to 149. A negative next
    // entry ends the turn. A positive count on the current or previous frame steps frameIndex back
    // once and uses up one count, so that frame shows again.
    if (lockedL && hasBall && animIndex >= 146 && animIndex <= 149) {
      if (frameIndex < turnSteps.length - 1 && turnSteps[frameIndex + 1] < 0) {
        finished = true;
      } else if (finished) {
        if (turnSteps[frameIndex] > 0) {
          turnSteps[frameIndex]--;
          frameIndex--;
          finished = false;
        }
      } else if (frameIndex > 0 && turnSteps[frameIndex - 1] > 0) {
        turnSteps[frameIndex - 1]--;
        frameIndex--;
      }
    }
    switch (phase) {
      case 0:
      case 1:
        // Moving ticks add 3 to runLoad for the holder and 1 for others.
        if (phase == 1) {
          if (target != null && target == this) {
            runLoad += 3;
          } else {
            runLoad++;
          }
        }
        // During a non-looping animation only turn poses can still catch or receive. Trap
        // poses 29 and 30 keep the ball registered.
        if (!finished && !looping) {
          if (isTurnPose(pose)) {
            if (shouldCatch()) {
              catchBall();
              return;
            }
            if (canReceive()) {
              receiveBall();
              return;
            }
            break;
          }
          // Trap poses 29 and 30 with the ball only keep it in front until the animation ends.
          if (pose != 29 && pose != 30 || !hasBall) {
            break;
          }
          Sprite2.keepInFront(this);
          return;
        }
        // A waiting unit that has lost the ball stops waiting and clears cooldown.
        if (!hasBall && waiting) {
          waiting = false;
          cooldown = 0L;
        }
        // The relay receiver shoots at once if it can reach the ball.
        if (chasee == this && (chaseTicks > 0 || chaseMode == 5)) {
          tryChaseShot();
        }
        // A dive order starts immediately, even with the facing unsettled.
        if (mode == 7) {
          startDive(false);
          return;
        }
        // Slide or tackle. angle is 4 minus the facing gap to the holder, so it is below 3 when
        // the facings differ by two steps or more. A slide needs, among other tests, a target
        // farther than 3072 and a computer-controlled side. Otherwise the unit tackles unless it
        // is behind the holder.
        if (shouldChallenge()) {
          int angle = 4 - angleClass(facing, target.facing);
          if (!isHome && (slot != 0 || !side.inOwnBox(posX, posY) || Engine.randInt(0, 9) >= 7) && (tier == 1
              || (angle < 3 || Engine.randInt(0, 9) < 1) && Engine.randInt(0, (flags & 0x40) != 0 ? 6 : 12) < 5 + (chain << 1))
              && Engine.distance(posX - target.posX, posY - target.posY) > 3072 && (!side.inOwnBox(posX, posY) || Engine.randInt(0, 9) >= 9) && BattleState.humanSide != side.index) {
            startSlide();
            return;
          }
          if (!target.isBehind(posX, posY)) {
            startTackle();
            return;
          }
          break;
        }
        // While turning, catching and receiving take priority. A pursuer already facing the ball
        // skips both the turn and the order dispatch this tick.
        if ((wantDir & 7) != (facing & 7)) {
          if (shouldCatch()) {
            catchBall();
            return;
          }
          if (canReceive()) {
            receiveBall();
            return;
          }
          if (pursuit == this && facing == dirToBall) {
            break;
          }
          doTurn();
          return;
        }
        switch (mode) {
          case 0:
            standStill();
            break;
          case 1:
            doMove();
            break;
          case 2:
            prepareKick(2, false);
            break;
          case 3:
            prepareKick(3, false);
            break;
          case 4:
            prepareKick(4, false);
            break;
          case 5:
            startTackle();
            break;
          case 6:
            startSlide();
            break;
          case 8:
            holdBall();
            break;
          case 11:
            doScript();
            break;
          case 13:
            doDodge();
            break;
          default:
            break;
        }
        // Checked again after the order so a move that reached the ball can take it this tick.
        if (shouldCatch()) {
          catchBall();
          return;
        }
        if (canReceive()) {
          receiveBall();
          return;
        }
        // First tick of a relay with the ball, outside chaseMode 5: the first open team-mate in
        // slots 1 to 10 (not searched in chaseMode 4) becomes the new chasee and gets a pass. With
        // none, it shoots.
        if (chasee == this && chaseTicks == 0 && hasBall && chaseMode != 5) {
          chaseTicks++;
          chaseSlot = -1;
          if (chaseMode != 4) {
            for (int i = 1; i < 11; i++) {
              if (i != slot) {
                Sprite2 mate = side.units[i];
                if (side.isOpen(mate.posX, mate.posY)) {
                  chaseSlot = i;
                  break;
                }
              }
            }
          }
          if (chaseSlot > 0) {
            BattleState.sides[side.index].ally = side.units[chaseSlot];
            chasee = side.units[chaseSlot];
            chasee.markAsDefender();
            passX = chasee.posX;
            passY = chasee.posY;
            orderPass(passX, passY, chaseSlot);
            return;
          }
          tryChaseShot();
          return;
        }
        // A relay receiver in live play takes a low ball (under 12800) within 4096 directly.
        if (chasee == this && chaseTicks == 0 && Sprite2.player.posZ < 12800 && dist < 4096 && BattleState.gameMode == 0 && !Sprite2.keeperHolding) {
          takeBall();
          Sprite2.keepInFront(this);
          return;
        }
        // A defending computer-side unit chases. Within 20480 of a ball in flight it heads for the
        // next path point, and the pathIndex < 99 test keeps pathIndex + 1 within the path arrays.
        // Otherwise it runs to the ball's target point.
        if (defending && side.control == 1 && BattleState.gameMode == 0 && !Sprite2.keeperHolding && BattleState.humanSide != side.index) {
          if (dist < 20480) {
            if (Sprite2.pathIndex < 99 && !Sprite2.grounded) {
              runTo(Sprite2.pathX[Sprite2.pathIndex + 1], Sprite2.pathY[Sprite2.pathIndex + 1], true);
              if (canReceive()) {
                takeBall();
                Sprite2.keepInFront(this);
                mode = 0;
                standStill();
                return;
              }
              break;
            }
            runTo(Sprite2.player.targetX, Sprite2.player.targetY, true);
            return;
          }
          runTo(Sprite2.player.targetX, Sprite2.player.targetY, true);
          return;
        }
        break;
      case 2:
      case 3:
      case 4:
        // At the end of a kick animation, poses 47 and 36 go to recovery. Others run back inside y
        // ±86016 or take a short stun of recoveryTime / 2.
        if (finished) {
          if (pose != 47 && pose != 36) {
            if (posY > 86016) {
              standStill();
              runTo(posX, 86016, false);
              return;
            }
            if (posY < -86016) {
              standStill();
              runTo(posX, -86016, false);
              return;
            }
            stun(recoveryTime >> 1);
            return;
          }
          recover();
          return;
        }
        if (hasBall) {
          doKick();
          return;
        }
        // Without the ball, run-up poses 15 and 36 brake from frame 2 or 3, and while still moving
        // they can release a chain-pass kick.
        if (pose != 15 && pose != 36) {
          // A pending one-two makes the outfield passer start its run once, right after the pass.
          if (phase == 2 && oneTwoPending[side.index]) {
            oneTwoPending[side.index] = false;
            if (slot != 0) {
              startOneTwoRun();
              return;
            }
          }
          break;
        }
        if (frameIndex >= (pose == 15 ? 2 : 3)) {
          applyFriction();
        }
        if (velX == 0 && velY == 0) {
          break;
        }
        releaseKick();
        return;
      case 5:
        // After the tackle animation: award, then stun recoveryTime + 2 while anyone holds the
        // ball, else stand. Contact is checked in frames 0 to 3 only.
        if (finished) {
          awardDefense();
          if (target != null) {
            stun(recoveryTime + 2);
            return;
          }
          standStill();
          return;
        }
        if (frameIndex < 4) {
          doTackle();
          return;
        }
        break;
      case 6:
        if (finished) {
          awardDefense();
          if (target != null) {
            // A slide's recovery is shortened by chain.
            stun(recoveryTime + 2 - chain);
            return;
          }
          standStill();
          return;
        }
        if (frameIndex < 3) {
          doSlide();
          return;
        }
        break;
      case 7:
        doDive();
        return;
      // Slot 0 holding sequence: catch poses 103/104 lead to 107, 107 to holdBall's 108, and 108
      // either plays pose 111 when randInt(0, 1) is 0 or throws out with power 5120 toward
      // throwX/throwY.
      case 8:
        if (!hasBall) {
          stop(false);
        }
        if (finished) {
          if (pose != 104 && pose != 103) {
            if (pose == 107) {
              holdBall();
              return;
            }
            if (pose == 108) {
              if (Engine.randInt(0, 1) == 0) {
                setPose(111);
                return;
              }
              moveX = throwX;
              moveY = throwY;
              action = 5120;
              kickX = moveX;
              kickY = moveY;
              kickPower = action;
              throwOut();
              return;
            }
            if (pose == 111) {
              // Without flagBlock, pose 111 runs at 780 toward x 91648 in pose 112 instead of
              // throwing.
              if (!flagBlock) {
                fullSpeed = 780;
                scaleTo(fullSpeed, 91648 - posX, 0);
                velX = dx;
                velY = dy;
                setPose(112);
                return;
              }
              moveX = throwX;
              moveY = throwY;
              action = 5120;
              kickX = moveX;
              kickY = moveY;
              kickPower = action;
              throwOut();
              return;
            }
            if (Engine.demoMode == 0 && pose == 108 && BattleState.gameMode == 0 && !side.inOwnBox(posX, posY)) {
              commitFoul(0);
              return;
            }
            velY = 0;
            velX = 0;
            moveX = throwX;
            moveY = throwY;
            action = 5120;
            kickX = moveX;
            kickY = moveY;
            kickPower = action;
            throwOut();
            return;
          }
          // A finished catch pose keeps the ball held and moves on to pose 107.
          Sprite2.keeperHolding = true;
          ballCaught = false;
          setPose(107);
          return;
        }
        break;
      case 9:
        // Stun end: a fall in pose 17 gets up through recover. After stunUntil, a pending tackle
        // resumes, otherwise the unit stands. While still stunned it idles in looping pose 0.
        if (finished) {
          velY = 0;
          velX = 0;
          if (pose == 17) {
            recover();
            return;
          }
          if (stunUntil <= Engine.gameTime) {
            if (mode == 5) {
              startTackle();
              return;
            }
            standStill();
            return;
          }
          setPose(0);
          return;
        }
        applyFriction();
        return;
      case 10:
        // During turn poses 2 to 7 the unit can still catch or receive. Each unfinished tick
        // pushes holdUntil one tick later.
        if (pose >= 2 && pose <= 7) {
          if (shouldCatch()) {
            catchBall();
          } else if (canReceive()) {
            receiveBall();
          }
          if (!finished) {
            holdUntil += 1L;
            return;
          }
          setPose(1);
          return;
        }
        if (Engine.gameTime <= holdUntil) {
          resumeRun();
          return;
        }
        phase = 1;
        return;
      case 11:
        // Looping script poses wait for a finished cycle, then turn or re-dispatch. Non-looping
        // ones slide under friction until done, then recover from pose 36 or stand.
        if (looping) {
          if (finished) {
            if (facing != wantDir) {
              doTurn();
              return;
            }
            switch (mode) {
              case 0:
                standStill();
                break;
              case 1:
                doMove();
                break;
              case 11:
                doScript();
                break;
              default:
                break;
            }
            return;
          }
          break;
        }
        applyFriction();
        if (finished) {
          if (pose == 36) {
            recover();
            return;
          }
          standStill();
          return;
        }
        break;
      case 12:
        // Getting up ends only when the animation is finished and stunUntil has passed.
        if (finished && stunUntil <= Engine.gameTime) {
          standStill();
          return;
        }
        break;
      case 13:
        // Dodge follow-up. Action 3 spins by aimDir, 2 waits out dodgeUntil, and 1 waits unless
        // counter is 6 at home. All of them then resume running or stop.
        if (!finished && !looping) {
          break;
        }
        if (mode == 13) {
          doDodge();
          return;
        }
        if (action == 3) {
          sprinting = true;
          dribbleMode = 1;
          facing = facing + aimDir & 7;
          wantDir = facing;
          aimDir = -1;
        } else if (action == 2) {
          if (dodgeUntil > Engine.gameTime) {
            return;
          }
          aimDir = -1;
          dodgeUntil = 0L;
        } else if (action == 1) {
          if (isHome && counter == 6) {
            return;
          }
          if (dodgeUntil > Engine.gameTime) {
            return;
          }
          dodgeUntil = 0L;
          side.cursor = -1;
        } else {
          aimDir = -1;
        }
        // Clears the ball-animation flag that doDodge set.
        Sprite2.ballInAnimation = false;
        Sprite2.keepInFront(this);
        done = true;
        if (action == 3) {
          stepScaled(dribbleSpeed, facing & 7);
          Sprite2.player.posX += dx;
          Sprite2.player.posY += dy;
        }
        // Code 2 ends in a standstill with queued set, so standStill plays pose 40.
        if (action == 2) {
          phase = 0;
          mode = 0;
          queued = true;
          standStill();
          return;
        }
        if (lastFacing == -1) {
          lastFacing = facing;
        }
        if (intent != -1) {
          dribbleMode = 1;
        }
        if (action == 3) {
          lastFacing = facing;
          Sprite2.halveNextKnock = true;
        }
        // sprinting chooses the sprint action (7) over the plain dribble action (3).
        action = sprinting ? 7 : 3;
        doMove();
        break;
      default:
        break;
    }
  }

  /**
   * Adds dragX/dragY each tick and snaps a component to 0 when the drag would flip its sign.
   * Example: velX 500, dragX -200 gives 300, 100, then 0 instead of -100.
   */
  private void applyFriction() {
    if (velX != 0) {
      if (velX > 0 && velX + dragX < 0 || velX < 0 && velX + dragX > 0) {
        velX = 0;
      } else {
        velX += dragX;
      }
    }
    if (velY != 0) {
      if (velY > 0 && velY + dragY < 0 || velY < 0 && velY + dragY > 0) {
        velY = 0;
        return;
      }
      velY += dragY;
    }
  }

  /**
   * Zeroes velocity and returns to phase/mode 0 without a pending turn. Pose 40 plays once when
   * queued, 91 while waiting before deadline, and 0 otherwise. Does nothing while
   * Engine.isHaltedLite().
   */
  public final void standStill() {
    if (Engine.isHaltedLite()) {
      return;
    }
    velX = 0;
    velY = 0;
    phase = 0;
    mode = 0;
    wantDir = facing;
    if (queued) {
      queued = false;
      setPose(40);
    } else if (waiting) {
      if (Engine.gameTime > deadline) {
        setPose(0);
        waiting = false;
      } else {
        setPose(91);
      }
    } else {
      setPose(0);
    }
    if (hasBall) {
      Sprite2.keepInFront(this);
    }
  }

  /**
   * Moves by action: 0 run (dribble speed with the ball), 1 and 2 sidestep or back up, 3 follow
   * the ball or a cover point, 4 and 5 shuffle along a direction, 7 sprint at the ball, 8 sprint
   * to the target. The velocity is re-aimed only when dirty and not blocked, then normalised to
   * speed * 480 / 256.
   */
  private void doMove() {
    // Counts sprint steps at action 0. More than 3 upgrades to action 8 below.
    if (sprinting && action == 0) {
      stepCount++;
    }
    if (action == 0 || action == 1 || action == 2 || action == 8) {
      if (phase != 1) {
        arriveRange = 512;
      }
      if (Engine.distance(moveX - posX, moveY - posY) <= arriveRange) {
        done = true;
        posX = moveX;
        posY = moveY;
      } else {
        // Overshoot test: done when the next step would raise the Manhattan distance. Example:
        // target 1000 to the right, velX 2500 gives |1000 - 2500| = 1500 > 1000, so done; with
        // velX 1500 the distance left is 500 and the move goes on.
        done = Math.abs(moveX - (posX + velX)) + Math.abs(moveY - (posY + velY)) > Math.abs(moveX - posX) + Math.abs(moveY - posY);
        // A holder whose velocity has dropped to zero mid-move counts as arrived.
        if (hasBall && velX == 0 && velY == 0 && phase == 1) {
          done = true;
        }
      }
      // On arrival a pursuer stops sprinting and keeps going. Other units choose: role 5 or 8 stop
      // the order. A defender with the ball loose and Sprite2.state not 0 or 5 runs to the ball's
      // target (its position if grounded) when beyond arriveRange and side.tactic is non-zero.
      // Everyone else stands.
      if (done) {
        stepCount = 0;
        if (this == pursuit) {
          action = 0;
          dribbleMode = 0;
          sprinting = false;
        } else {
          if (role != 8 && (role != 7 || target == null)) {
            if (defending && target == null && Sprite2.state != 0 && Sprite2.state != 5) {
              int goalX = Sprite2.player.targetX;
              int goalY = Sprite2.player.targetY;
              if (Sprite2.grounded) {
                goalX = Sprite2.player.posX;
                goalY = Sprite2.player.posY;
              }
              int distance;
              if ((distance = Engine.distance(goalX - posX, goalY - posY)) > arriveRange && side.tactic != 0) {
                runTo(goalX, goalY, distance > 12800);
              } else {
                standStill();
              }
            } else if (role == 5) {
              stop(false);
            } else {
              standStill();
            }
          } else if (role == 8) {
            stop(false);
          } else {
            standStill();
          }
          if (phase == 0 && mode == 0) {
            return;
          }
        }
      }
    }
    int speed = -1;
    switch (action) {
      case 0:
        if (dirty && !blocked) {
          // dribbleSpeed can only be picked when hasBall, and dribbleMode becomes 1 only with both arm
          // stats exactly 5.
          if ((speed = hasBall ? dribbleSpeed : fullSpeed) == dribbleSpeed) {
            dribbleMode = armRight == 5 && armLeft == 5 ? 1 : 0;
          }
          scaleTo(speed, moveX - posX, moveY - posY);
          dirty = false;
        }
        if (sprinting && stepCount > 3) {
          stepCount = 0;
          action = 8;
          dribbleMode = 1;
          dirty = true;
        }
        setPose(1);
        break;
      case 1:
      case 2:
        // Holders cannot shuffle. They stop and keep their facing.
        if (hasBall) {
          standStill();
          wantDir = facing;
          return;
        }
        if (dirty && !blocked) {
          if (slot == 0) {
            speed = fullSpeed;
          } else {
            speed = this.shuffleSpeed;
          }
          scaleTo(speed, moveX - posX, moveY - posY);
          dirty = false;
        }
        if (action == 2) {
          setPose(24);
          break;
        }
        setPose(23);
        break;
      case 3:
        {
          // Code 3 aims at the ball when loose and already faced. Otherwise it keeps running along
          // facing, except against an opposing holder whose cover point lies within one step of
          // facing, where it turns and heads for side.findCover's point.
          int goalDir = 0;
          if (target != null) {
            side.findCover(target.slot, 1);
            goalDir = direction(BattleState.coverX - posX, BattleState.coverY - posY);
          }
          speed = hasBall ? dribbleSpeed : fullSpeed;
          if (target == null && facing == dirToBall) {
            scaleTo(speed, Sprite2.player.posX - posX, Sprite2.player.posY - posY);
          } else if (isHome && BattleState.setPiece || target == null || target.side.index == side.index || Math.abs(turnDelta(facing, goalDir)) > 1) {
            step(speed, facing);
          } else {
            facing = direction(BattleState.coverX - posX, BattleState.coverY - posY);
            scaleTo(speed, BattleState.coverX - posX, BattleState.coverY - posY);
          }
          // A pursuer that just lost the ball keeps its current pose, refreshed through setPose.
          if (this == pursuit && this == prevUnit && !hasBall) {
            setPose(pose);
            break;
          }
          // Halving speed here halves the final velocity, because the normalisation below rescales
          // dx/dy to speed.
          if (counter == 4 && roll > 3) {
            speed >>= 1;
          }
          setPose(1);
          break;
        }
      case 4:
      case 5:
        if (hasBall) {
          standStill();
          wantDir = facing;
          return;
        }
        // moveX is passed to step as the direction for codes 4 and 5.
        step(speed = this.shuffleSpeed, moveX);
        if (action == 5) {
          setPose(24);
          break;
        }
        setPose(23);
        break;
      case 7:
        if (pursuit != this && !hasBall) {
          speed = power > 100 ? fullSpeed : sprintSpeed;
        } else {
          speed = power > 100 ? dribbleSpeed : this.dribbleSprintSpeed;
        }
        // Sprinting at the ball: a non-pursuer not facing it keeps its line. Otherwise the unit
        // first turns to the ball; in gameMode 9 a full reversal drops the ball instead. Then it
        // dribbles along facing or heads straight for the ball.
        if (pursuit != this && facing != dirToBall) {
          step(speed, facing);
        } else {
          if (dirToBall != facing) {
            if (BattleState.gameMode == 9 && Math.abs(dirToBall - facing) == 4) {
              loseBall();
              standStill();
              return;
            }
            wantDir = dirToBall;
            doTurn();
            dribbleMode = 0;
            sprinting = false;
            return;
          }
          if (hasBall) {
            step(speed, facing);
          } else {
            scaleTo(speed, Sprite2.player.posX - posX, Sprite2.player.posY - posY);
          }
        }
        setPose(32);
        break;
      case 8:
        if (dirty && !blocked) {
          if (pursuit != this && !hasBall) {
            speed = power > 100 ? fullSpeed : sprintSpeed;
          } else {
            speed = power > 100 ? dribbleSpeed : this.dribbleSprintSpeed;
          }
          scaleTo(speed, moveX - posX, moveY - posY);
          dirty = false;
        }
        setPose(32);
        break;
      default:
        break;
    }
    // Arrival range and velocity scale together. Example: speed 1036 gives scaled 1036 * 480 >> 8
    // = 1942 and arriveRange 518 + 256 = 774 before scaling.
    if (speed != -1) {
      arriveRange = (speed >> 1) + 256;
      velX = dx;
      velY = dy;
      int magnitude;
      if ((magnitude = Engine.magnitude(velX, velY)) != 0) {
        int scaled = speed * 480 >> 8;
        velX = velX * scaled / magnitude;
        velY = velY * scaled / magnitude;
        arriveRange = arriveRange * scaled / magnitude;
      }
    }
    // Outside live play, running and sprinting units turn to face their velocity.
    if (BattleState.gameMode != 0 && facing != direction(velX, velY) && (velX != 0 || velY != 0) && (action == 0 || action == 3 || action == 8 || action == 7)) {
      facing = direction(velX, velY);
      setPose(pose);
    }
    phase = 1;
    mode = 1;
    // A holder in dribbleMode 1 hands over to startDribble and knocks the ball ahead. Otherwise
    // the ball stays in front.
    if (hasBall) {
      if (phase == 1 && dribbleMode == 1) {
        startDribble();
        return;
      }
      Sprite2.keepInFront(this);
    }
  }

  /**
   * dribbleMode 2 releases a claimed dribble. Otherwise the unit drops the ball and becomes the
   * pursuer chasing its own knock-on.
   */
  private void startDribble() {
    if (dribbleMode == 2) {
      pursuit = null;
      Sprite2.keepInFront(this);
      return;
    }
    // Order matters: loseBall clears pursuit, so pursuit is set after it.
    loseBall();
    pursuit = this;
    Sprite2.knockOn(this);
  }

  /**
   * Turns one step toward wantDir. A sharp turn (ball carrier running with sprinting or lockedL) allows
   * 3-step turns and loads a frame-hold pattern. Otherwise turns are capped at 2 steps, and after
   * a prior turn at 1.
   */
  private void doTurn() {
    int stride = 4;
    int delta;
    // Velocity is kept only for a single-step turn by a non-defender.
    if ((delta = turnDelta(facing, wantDir)) != 1 && delta != -1 || defending) {
      velX = 0;
      velY = 0;
    }
    int sharp;
    if ((sharp = hasBall && phase == 1 && !turned && (sprinting || lockedL) ? 1 : 0) == 0) {
      if (delta == 3) {
        delta = 2;
      } else if (delta == -3) {
        delta = -2;
      }
    }
    // After a previous turn, a two-step turn is cut to one and the flag is cleared.
    if (turned) {
      turned = false;
      if (delta == 2) {
        delta = 1;
      } else if (delta == -2) {
        delta = -1;
      }
    }
    int pattern = -1;
    // Single-step turns restart the current pose with stride 1. Larger turns pick turn poses, and
    // sharp ones add a hold pattern.
    switch (delta) {
      case -3:
        if (sharp != 0) {
          stride = 6 + (lockedR ? 2 : 0);
          pattern = lockedR ? 3 : 1;
          restartAnim = true;
          setPose(8);
        }
        break;
      case -2:
        if (sharp != 0) {
          pattern = 0;
          stride = 5;
          restartAnim = true;
          setPose(8);
          break;
        }
        restartAnim = true;
        setPose(4);
        break;
      case -1:
      case 1:
        restartAnim = true;
        stride = 1;
        break;
      case 2:
        if (sharp != 0) {
          pattern = 0;
          stride = 5;
          restartAnim = true;
          setPose(9);
          break;
        }
        restartAnim = true;
        setPose(5);
        break;
      case 3:
        if (sharp != 0) {
          stride = 6 + (lockedR ? 2 : 0);
          pattern = lockedR ? 3 : 1;
          restartAnim = true;
          setPose(9);
        }
        break;
      case 4:
        if (sharp != 0) {
          pattern = lockedR ? 4 : 2;
          restartAnim = true;
          setPose(9);
          stride = 6;
          break;
        }
        restartAnim = true;
        setPose(7);
        stride = 4;
        break;
      default:
        break;
    }
    if (pattern != -1) {
      System.arraycopy(turnPatterns[pattern], 0, turnSteps, 0, 6);
    }
    // + binds tighter than &, so the sum wraps to 0..7. Example: facing 1 with delta -3 gives -2 &
    // 7 = 6.
    facing = facing + delta & 7;
    // A holder drags the ball 1536 ahead along the new facing, gliding over stride frames.
    if (hasBall) {
      step(1536, facing);
      Sprite2.glideTo(posX + velX + dx, posY + velY + dy, stride);
    }
  }

  /**
   * Restarts running along facing at sprint or normal speed after a hold. A holder with any
   * dribbleMode goes through startDribble, which only releases pursuit for mode 2.
   */
  private void resumeRun() {
    int speed;
    if (sprinting) {
      speed = hasBall ? dribbleSprintSpeed : sprintSpeed;
      setPose(32);
    } else {
      speed = hasBall ? dribbleSpeed : fullSpeed;
      setPose(1);
    }
    stepScaled(speed, facing);
    velX = dx;
    velY = dy;
    if (hasBall) {
      if (dribbleMode != 0) {
        startDribble();
        return;
      }
      Sprite2.keepInFront(this);
    }
  }

  /**
   * Enters phase 9 until gameTime + duration, capped at 20 ticks, and snaps facing to the ball.
   * Falls in poses 16 and 17 slide fullSpeed along facing and brake over 5 or 9 ticks; other poses
   * stop at once. An already finished animation drops straight to pose 0.
   */
  private void stun(int duration) {
    if (duration > 20) {
      duration = 20;
    }
    stunUntil = Engine.gameTime + duration;
    if (pose != 16 && pose != 17) {
      velX = 0;
      velY = 0;
      dragY = 0;
      dragX = 0;
    } else {
      int steps = 5;
      if (pose == 17) {
        steps = 9;
      }
      stepScaled(fullSpeed, facing);
      velX = dx;
      velY = dy;
      dragX = -velX / steps;
      dragY = -velY / steps;
    }
    phase = 9;
    mode = 0;
    facing = dirToBall;
    wantDir = dirToBall;
    if (finished) {
      velX = 0;
      velY = 0;
      dragY = 0;
      dragX = 0;
      setPose(0);
    }
  }

  /**
   * Live play only. Slot 0 fouls carry severity 0. Inside its own box the other side restarts in
   * mode 8 at x ±106496, y 0; elsewhere in mode 7 at the foul spot. Event 4 is always pushed, 6
   * for severity 1, and 7 for severity 2 or when severity 1 takes cardPoints above 1.
   */
  public final void commitFoul(int severity) {
    if (BattleState.gameMode != 0) {
      return;
    }
    if (slot == 0) {
      severity = 0;
    }
    if (side.inOwnBox(posX, posY)) {
      BattleState.enterMode(8, 1 - side.index, BattleState.facingRightSide == side.index ? -106496 : 106496, BattleState.facingRightSide == side.index ? 0 : 0);
      BattleState.lastFouler = this;
      this.foulSeverity = severity;
      cardPoints += severity;
    } else {
      BattleState.lastFouler = this;
      this.foulSeverity = severity;
      cardPoints += severity;
      BattleState.enterMode(7, 1 - side.index, posX, posY);
    }
    Engine.pushEvent(side.index, 4);
    if (severity > 0) {
      Engine.pushEvent(side.index, severity == 1 ? 6 : 7);
      if (severity == 1 && cardPoints > 1) {
        Engine.pushEvent(side.index, 7);
      }
    }
  }

  /**
   * Runs script codes in phase 11. Code 1 walks at 1040 and 20 jogs at 390 to the target. Codes 3,
   * 4, 12 and 13 slide to a stop from 780. Code 11 rerolls form byte 4. Code 19 steps 195 along
   * direction moveX until coordinate moveY. Most codes set mode 11 again so the script runs next
   * tick.
   */
  private void doScript() {
    phase = 11;
    velY = 0;
    velX = 0;
    velY = 0;
    dragX = 0;
    switch (action) {
      case 1:
      case 20:
        {
          int speed = action == 1 ? 1040 : 390;
          // The arrival range (speed / 2 + 256) is scaled by the same factor as the velocity.
          arriveRange = scaleToWithRange(speed, moveX - posX, moveY - posY, (speed >> 1) + 256);
          velX = dx;
          velY = dy;
          if (Engine.distance(moveX - posX, moveY - posY) <= arriveRange) {
            done = true;
            posX = moveX;
            posY = moveY;
          }
          if (done) {
            standStill();
            return;
          }
          if (dirty && !blocked) {
            dirty = false;
          }
          facing = wantDir = direction(moveX - posX, moveY - posY);
          if (action == 1) {
            setPose(56);
          } else {
            setPose(1);
          }
          mode = 11;
          return;
        }
      case 2:
        setPose(33);
        mode = 11;
        return;
      case 3:
      case 4:
      case 12:
      case 13:
        {
          stepScaled(780, facing);
          velX = dx;
          velY = dy;
          int frames;
          int scriptPose;
          if (action == 3) {
            frames = 10;
            scriptPose = 35;
          } else if (action == 4) {
            frames = 9;
            scriptPose = 36;
          } else if (action == 12) {
            frames = 10;
            scriptPose = 54;
          } else {
            frames = 10;
            scriptPose = 55;
          }
          // Drag spreads the stop over frames - 1 ticks. Example: 780 gives a step of 780 * 480 >>
          // 8 = 1462, braked by about 162 per tick over 9 ticks.
          dragX = -velX / (frames - 1);
          dragY = -velY / (frames - 1);
          setPose(scriptPose);
          mode = 11;
          return;
        }
      case 5:
        setPose(37);
        mode = 11;
        return;
      case 6:
        setPose(38);
        return;
      case 7:
        setPose(39);
        return;
      case 11:
        {
          // Form byte 4 above 80 becomes a randInt(8, 10) roll plus 5, else Engine.randomValue()
          // plus 5. Code -8 then rebuilds the derived values without changing stats.
          if (Engine.unitStats[side.index * 540 + slot * 18 + 4] > 80) {
            Engine.unitStats[side.index * 540 + slot * 18 + 4] = (byte) (Engine.randInt(8, 10) + 4 + 1);
          } else {
            Engine.unitStats[side.index * 540 + slot * 18 + 4] = (byte) (Engine.randomValue() + 4 + 1);
          }
          applyModifier(-8);
          // Facing snaps to an even direction: 7 and 0 to 0, 1 and 2 to 2, 3 and 4 to 4, 5 and 6
          // to 6.
          switch (facing) {
            case 0:
            case 7:
              facing = 0;
              wantDir = 0;
              break;
            case 1:
            case 2:
              facing = 2;
              wantDir = 2;
              break;
            case 3:
            case 4:
              facing = 4;
              wantDir = 4;
              break;
            case 5:
            case 6:
              facing = 6;
              wantDir = 6;
              break;
            default:
              break;
          }
          Engine.randInt(0, 1);
          setPose(53);
          break;
        }
      case 14:
        setPose(23);
        mode = 11;
        return;
      case 16:
        setPose(71);
        mode = 11;
        return;
      case 17:
        setPose(72);
        mode = 11;
        return;
      case 18:
        setPose(41);
        looping = true;
        mode = 11;
        return;
      case 19:
        {
          int offset = 0;
          stepScaled(195, moveX);
          velX = dx;
          velY = dy;
          if (facing != moveX) {
            facing = moveX;
          }
          // Direction 0 moves posY toward moveY; any other direction moves posX toward moveY.
          if (moveX == 0) {
            if (Math.abs(moveY - posY) <= 195) {
              done = true;
              posY = moveY;
            }
          } else if (Math.abs(moveY - posX) <= 195) {
            done = true;
            posX = moveY;
          }
          if (done) {
            standStill();
            return;
          }
          if (dirty && !blocked) {
            dirty = false;
            facing = moveX;
          }
          setPose(57);
          mode = 11;
          return;
        }
      default:
        break;
    }
  }

  /**
   * Enters phase 12. Fall and run-up poses 17 and 36 play get-up pose 31; other poses play out as
   * they are.
   */
  private void recover() {
    phase = 12;
    if (pose == 17 || pose == 36) {
      setPose(31);
    }
  }

  /**
   * Starts a dodge: 0 moves 45 degrees off facing at dribble speed, 1 bursts straight at half
   * speed for 12 ticks, 2 bursts along facing + aimDir for 12 ticks, 3 moves along facing at
   * shuffle speed. Phase 13 lets update() run the follow-up when the pose ends.
   */
  private void doDodge() {
    if (Engine.isHalted()) {
      return;
    }
    int offset = 0;
    switch (action) {
      case 0:
        {
          facing &= 7;
          wantDir = facing;
          // isNear(facing, 7) holds for facings 6, 7 and 0, which turn clockwise (+1); all others
          // turn -1.
          aimDir = isNear(facing, 7) ? 1 : -1;
          int speed = this.dribbleSpeed;
          arriveRange = (speed >> 1) + 256;
          stepScaled(speed, facing + aimDir & 7);
          velX = dx;
          velY = dy;
          setPose(60);
          break;
        }
      case 1:
        {
          wantDir = facing;
          int speed = fullSpeed >> 1;
          dodgeUntil = Engine.gameTime + 12L;
          stepScaled(speed, facing & 7);
          velX = dx;
          velY = dy;
          setPose(61);
          break;
        }
      case 2:
        {
          lastFacing = -1;
          int speed = fullSpeed >> 1;
          dodgeUntil = Engine.gameTime + 12L;
          stepScaled(speed, facing + aimDir & 7);
          velX = dx;
          velY = dy;
          setPose(62);
          break;
        }
      case 3:
        {
          facing &= 7;
          wantDir = facing;
          aimDir = isNear(facing, 7) ? 1 : -1;
          int speed;
          stepScaled(speed = this.shuffleSpeed, facing & 7);
          velX = dx;
          velY = dy;
          setPose(63);
          break;
        }
      default:
        break;
    }
    lastDodge = action;
    phase = 13;
    mode = 1;
    Sprite2.keepInFront(this);
    Sprite2.ballInAnimation = true;
  }

  public final boolean canStep(int height) {
    return Sprite2.hitsPath(posX, posY, height);
  }

  private boolean blockedAhead(int steps) {
    return Sprite2.hitsPathSeg(posX, posY, steps);
  }

  /**
   * True when this unit can take the ball now. It refuses when someone holds the ball, during a
   * 3-tick window after a loss (to the loser and its opponents), to team-mates of a pursuer,
   * outside live play and in a few press cases. In reach, a near low ball counts, or a ball path
   * crossing the unit's spot or next step.
   */
  public final boolean canReceive() {
    // A press count ends once the holder is not the kicker.
    if (BattleState.pressCount != 0 && target != null && target != BattleState.kicker) {
      BattleState.pressCount = 0;
    }
    if (chasee != null && chasee.side.control != side.control) {
      return false;
    }
    if (target != null) {
      return false;
    }
    if (ticksSinceLoss < 3) {
      if (prevUnit != null && prevUnit.side.index != side.index) {
        return false;
      }
      if (prevUnit == this) {
        return false;
      }
    }
    if (pursuit != null && pursuit != this && pursuit.side.index == side.index) {
      return false;
    }
    // During a press on the non-focus side, the last pressCount slots cannot receive.
    if (BattleState.pressCount != 0 && Sprite2.state == 9 && side != BattleState.sides[BattleState.focusSide] && slot >= 11 - BattleState.pressCount) {
      return false;
    }
    if (BattleState.gameMode != 0) {
      return false;
    }
    // Reach is 10240 for the defender and 20480 for others. Within 2048 and at height 6656 or less
    // the ball is taken directly.
    if (defending && dist < 10240 || !defending && dist < 20480) {
      if (dist <= 2048 && Sprite2.player.posZ <= 6656) {
        return true;
      }
      if (Sprite2.player.posZ <= 6656 || Sprite2.pathZ[Sprite2.pathIndex] <= 6656) {
        boolean reachable;
        // For a ground pass from a team-mate, the unit's next position also counts when the path
        // segment passes within 1536 of its step.
        if (!(reachable = Sprite2.hitsPathSeg(posX, posY, 0)) && Sprite2.state == 0 && prevUnit.side.index == side.index) {
          int nextX = posX + velX;
          int nextY = posY + velY;
          if (Sprite2.hitsPathSeg(nextX, nextY, 0) && Engine.segmentBlocked(Sprite2.pathX[Sprite2.pathIndex], Sprite2.pathY[Sprite2.pathIndex], posX, posY, nextX, nextY, 1536)) {
            reachable = true;
          }
        }
        return reachable;
      }
    }
    // First-time play for a defending non-pursuer with the ball under 12800. A pending shot with
    // an active set play fires when the path crosses setX/setY. After arriving, a one-off volley
    // check two path points ahead at height 5120..7168 fires any intent. The method still returns
    // false.
    if (defending && this != pursuit && Sprite2.player.posZ < 12800) {
      if (intent == 4 && slot != 0 && side.setPlay != 0 && !Sprite2.grounded && Sprite2.hitsPathSeg(side.setX, side.setY, side.setTicks - 1)) {
        executeIntent();
        return false;
      }
      if (done) {
        int volley = 0;
        if (volleyReady && (Sprite2.state == 1 || Sprite2.state == 10) && blockedAhead(2)) {
          volleyReady = false;
          if (Sprite2.pathZ[Sprite2.pathIndex + 2] > 5120 && Sprite2.pathZ[Sprite2.pathIndex + 2] < 7168) {
            volley = 1;
          }
        }
        if (volley != 0 && intent != -1) {
          if (Engine.randInt(0, 5) > 3 && intent == 4) {
            side.tactic = 4;
          } else {
            side.tactic = 0;
          }
          executeIntent();
        }
      }
    }
    return false;
  }

  /**
   * Handles a reception. An opposing pursuer within 5120 is knocked down: pose 16 for 5 ticks when
   * randInt(0, 3) is 0, else pose 17 for 20. Then pass credits and awards, then the first that
   * applies of: stored intent, pursuit dribble, turn onto aimDir, bounce of a high ball, trap.
   */
  private void receiveBall() {
    if (pursuit != null && pursuit.side.index != side.index && Engine.distance(pursuit.posX - posX, pursuit.posY - posY) < 5120) {
      if (Engine.randInt(0, 3) == 0) {
        pursuit.setPose(16);
        pursuit.stun(5);
      } else {
        pursuit.setPose(17);
        pursuit.stun(20);
      }
    }
    if (lastHit != null && lastHit.side.index == side.index) {
      lastHit.ballsWon++;
      Engine.pushEvent(side.index, 10);
    }
    lastHit = null;
    // A completed pass needs a team-mate as previous holder and ball state 0, 1 or 10. A forward
    // pass ending on the side's attacking sign of x earns 20 when no opponent is within 8192 of
    // any point, else 10; other passes earn 10.
    if (prevUnit != this && prevUnit.side.index == side.index && (Sprite2.state == 0 || Sprite2.state == 1 || Sprite2.state == 10)) {
      lastPasser = prevUnit;
      prevUnit.passesCompleted++;
      Engine.pushEvent(side.index, 9);
      if (lastPassTries == Engine.rewardTable[side.index][11]) {
        Engine.pushEvent(side.index, 11);
      }
      lastPassTries = Engine.rewardTable[side.index][11];
      if ((side.facingRight && prevUnit.posX < posX && posX > 0 || !side.facingRight && prevUnit.posX > posX && posX < 0) && BattleState.gameMode == 0) {
        int clear = 1;
        for (int i = 0; i < 11; i++) {
          if (enemySide.units[i].offPitch == 0 && enemySide.units[i].dist < 8192) {
            clear = 0;
            break;
          }
        }
        if (clear != 0) {
          side.award(20);
        } else {
          side.award(10);
        }
      } else {
        side.award(10);
      }
    }
    int ballDir = direction(Sprite2.player.velX, Sprite2.player.velY);
    int moveDir;
    Math.abs(turnDelta(moveDir = velX == 0 && velY == 0 ? ballDir : direction(velX, velY), ballDir));
    if (executeIntent()) {
      return;
    }
    int turning = aimDir != -1 && aimDir != facing ? 1 : 0;
    int spin = 7;
    // lockedR latches once lockedL and hasTarget are both set.
    if (!lockedR) {
      lockedR = lockedL && hasTarget;
    }
    if (lockedR && aimDir != -1) {
      // spin is the turn from facing to the reverse of aimDir. It stays 7 when not locked or
      // without an aim, which blocks the dribble continuation below.
      spin = turnDelta(facing, aimDir + 8 & 7);
    }
    // A sprinting pursuer keeps knocking the ball on when the spin is small.
    if (pursuit == this && Math.abs(spin) < 3 && phase == 1 && dribbleMode == 1) {
      takeBall();
      startDribble();
      return;
    }
    if (hasTarget) {
      sprinting = true;
      dribbleMode = 1;
    }
    if (turning != 0) {
      wantDir = aimDir;
      takeBall();
      // When aimDir is within one step of the direction away from the ball, the unit faces it,
      // lets the ball go and sprints after it (action 7) as the defender.
      if (isNear(dirToBall + 4 & 7, wantDir)) {
        facing = wantDir;
        loseBall();
        markAsDefender();
        action = 7;
        mode = 1;
        return;
      }
      doTurn();
      mode = 0;
      return;
    }
    // A ball above 4096 that this unit did not last touch bounces off, unless the ball state is 4
    // or 5.
    if (prevUnit != this && Sprite2.player.posZ > 4096 && Sprite2.state != 4 && Sprite2.state != 5) {
      bounceBall();
      return;
    }
    trapBall();
  }

  /**
   * Plays pose 10. takeBall then loseBall leaves this unit as prevUnit. The ball is dropped to the
   * ground at the unit and launched as kind 5 to a point 2560 ahead.
   */
  private void bounceBall() {
    standStill();
    setPose(10);
    takeBall();
    loseBall();
    step(2560, facing);
    Sprite2.player.posX = posX;
    Sprite2.player.posY = posY;
    Sprite2.player.posZ = 0;
    Sprite2.ballInAnimation = true;
    Sprite2.launchTo(5, posX + dx, posY + dy, 0, -1, -1);
  }

  /**
   * A still ball, or one moving within a step of facing, glides in over 2 frames. A ball arriving
   * two steps or more off facing stops the unit in pose 29, first pulling a near ground ball in
   * front. A ball from behind uses pose 30. Both of those spread over 4 frames. The glide target
   * is 1536 ahead plus velocity times spread.
   */
  private void trapBall() {
    int spread;
    if (Sprite2.player.velX == 0 && Sprite2.player.velY == 0) {
      spread = 2;
    } else if (Math.abs(turnDelta(facing, direction(Sprite2.player.velX, Sprite2.player.velY))) >= 2) {
      if (dist < 1536 && Sprite2.state == 0) {
        step(1536, facing);
        Sprite2.player.posX = posX + dx;
        Sprite2.player.posY = posY + dy;
      }
      standStill();
      setPose(29);
      spread = 4;
    } else if (isBehind(Sprite2.player.posX, Sprite2.player.posY)) {
      setPose(30);
      spread = 4;
    } else {
      spread = 2;
    }
    step(1536, facing);
    takeBall();
    Sprite2.glideTo(posX + dx + velX * spread, posY + dy + velY * spread, spread);
  }

  /**
   * Turns a stored intent into a kick on reception: 2 pass, 3 long kick, 4 shot. mode is saved and
   * restored around the order calls, which are used only for moveX/moveY/action, before the forced
   * prepareKick. Returns false with no intent.
   */
  private boolean executeIntent() {
    int savedMode = this.mode;
    if (intent == 2) {
      if (aimDir == -1) {
        aimDir = facing;
      }
      // Without an ally, side.assign chooses one. When passSlot is still -1 the unit shoots if
      // open, otherwise passes forward.
      if (BattleState.sides[side.index].ally == null) {
        BattleState.sides[side.index].assign(this);
        if (passSlot == -1) {
          if (BattleState.sides[side.index].isOpen(posX, posY)) {
            // Shot power: randInt(1, 12) minus randInt(0, 3), times 13312 / 12. Example: 9 and 1
            // give 13312 * 8 / 12 = 8874.
            orderShot(13312 * (Engine.randInt(1, 12) - Engine.randInt(0, 3)) / 12);
            this.mode = savedMode;
            prepareKick(4, true);
            return true;
          }
          // With no target and not open, the pass goes forward 25600 along dirToBall.
          step(25600, dirToBall);
          orderPass(posX + dx, posY + dy, passSlot);
        } else {
          // With a receiver slot set, the aim comes from BattleState.setups[1][2] and [1][3].
          orderPass(BattleState.setups[1][2], BattleState.setups[1][3], passSlot);
        }
      } else {
        orderPass(BattleState.allyX, BattleState.allyY, BattleState.sides[side.index].ally.slot);
        // An ally already within 1536 of the aim stops and waits.
        if (Engine.distance(BattleState.sides[side.index].ally.posX - moveX, BattleState.sides[side.index].ally.posY - moveY) <= 1536) {
          BattleState.sides[side.index].ally.standStill();
        }
      }
      this.mode = savedMode;
      prepareKick(2, true);
      return true;
    }
    if (intent == 3) {
      if (aimDir == -1) {
        aimDir = facing;
      }
      // A long kick tries a receiver along aimDir. In the wide area it falls back to
      // pickLongTarget, and past ±48128 to a kind 2 target toward direction 2 or 6.
      if (!findPassTarget(aimDir, 2)) {
        if (inWideArea()) {
          pickLongTarget();
        } else if (!side.facingRight ? posX >= 48128 : posX <= -48128) {
          findPassTarget(side.facingRight ? 2 : 6, 2);
        }
      }
      orderCross(passX, passY, 5120);
      this.mode = savedMode;
      prepareKick(3, true);
      return true;
    }
    if (intent == 4) {
      // Shots with roll below 3 pass power 0. The kick phase follows the mode orderShot chose: 4
      // for a shot, 3 for its long-ball fallback.
      if (roll < 3) {
        orderShot(0);
      } else {
        orderShot(13312 * (roll - Engine.randInt(0, 3)) / 12);
      }
      if (this.mode == 4) {
        this.mode = savedMode;
        prepareKick(4, true);
      } else {
        this.mode = savedMode;
        prepareKick(3, true);
      }
      return true;
    }
    return false;
  }

  /**
   * Releases a run-up kick (poses 15 and 36) at its contact frame when a chain pass is active, the
   * ball is loose and this unit was not the last holder. Kick kind and events follow phase. The
   * ball is placed 3072 ahead at height 2048, and chainPass is cleared so this fires once.
   */
  private void releaseKick() {
    if (prevUnit != this && target == null && side.chainPass) {
      if (frameIndex == (pose == 15 ? 2 : 3)) {
        takeBall();
        loseBall();
        if (phase == 2) {
          if ((flags & 8) != 0) {
            Sprite2.pendingBoost = 40;
          }
          Sprite2.launchTo(0, kickX, kickY, 0, -1, -1);
          Engine.pushEvent(side.index, 11);
        } else if (phase == 3) {
          Sprite2.launchTo(1, kickX, kickY, kickPower, -1, -1);
          Engine.pushEvent(side.index, 11);
        } else if (phase == 4) {
          Sprite2.pendingBoost = headTop;
          Sprite2.launchTo(2, kickX, kickY, kickPower, -1, -1);
          Engine.pushEvent(side.index, 0);
          int crossY;
          // crossY is the y where the kick line reaches |x| = 135168. Example: from (100000, 0) to
          // (120000, 4000) gives 4000 * 35168 / 20000 = 7033, inside ±9216, so event 1 is pushed
          // when power is below 11776 and the kick goes the side's way.
          if (Math.abs(kickX - posX) == 0) {
            crossY = posY;
          } else {
            crossY = (kickY - posY) * (135168 - Math.abs(posX)) / Math.abs(kickX - posX) + posY;
          }
          if (crossY > -9216 && crossY < 9216
              && kickPower < 11776 && (side.facingRight ? kickX > posX : kickX < posX)) {
            Engine.pushEvent(side.index, 1);
            if (Engine.gateFlag == 1) {
              Engine.shotOnTarget = true;
            }
          }
        }
        step(3072, facing);
        Sprite2.player.posX = posX + dx;
        Sprite2.player.posY = posY + dy;
        Sprite2.player.posZ = 2048;
        side.chainPass = false;
      }
    }
  }

  /**
   * Turns a kick order into phase 2, 3 or 4 with a wind-up pose and copies moveX/moveY/action into
   * kickX/kickY/kickPower. Unforced calls need the ball and, outside live play, walk to it first.
   * Forced calls come from intents and relays and handle set plays, first-time touches and
   * volleys. A pass then sends receiver slot 0..10 to the kick point.
   */
  private void prepareKick(int kickPhase, boolean forced) {
    // Shots, and a side's first pass while its bit in usedSides is clear, set sideMask to 3 + 4 *
    // side and sideCount to 4. Only shots set the usedSides bit 4 << side.
    if (kickPhase == 4 || (Engine.usedSides & 1 << side.index) == 0 && kickPhase == 2) {
      Engine.sideMask = (byte) (3 + (side.index << 2));
      Engine.sideCount = 4;
      if (kickPhase == 4) {
        Engine.usedSides |= 4 << side.index;
      }
    }
    if (!forced) {
      if (!hasBall) {
        mode = 0;
        return;
      }
      // Outside live play the kicker walks at fullSpeed to the ball when farther than 1536 and
      // kicks on a later tick.
      if (BattleState.gameMode != 0) {
        if (dist > 1536) {
          scaleTo(fullSpeed, Sprite2.player.posX - posX, Sprite2.player.posY - posY);
          velX = dx;
          velY = dy;
          dirty = false;
          setPose(1);
          return;
        }
        velX = 0;
        velY = 0;
        dirty = false;
      }
    }
    // rise is ball height minus its vertical velocity. An unforced kick above 5120 shuffles under
    // the ball instead.
    int rise = Sprite2.player.posZ - Sprite2.player.velZ;
    // A scripted kicker with the ball animating faces the aim and plays pose 46.
    if (Sprite2.ballInAnimation && BattleState.kicker == this) {
      this.phase = kickPhase;
      kickX = moveX;
      kickY = moveY;
      kickPower = action;
      facing = direction(kickX - posX, kickY - posY);
      setPose(46);
    } else if (!forced && rise > 5120) {
      scaleTo(shuffleSpeed, Sprite2.player.velX, Sprite2.player.velY);
      velX = dx;
      velY = dy;
      setPose(24);
    } else {
      // Velocity is kept only for an unforced shot aimed within one step of facing.
      if (kickPhase != 4 || forced || !isNear(facing, direction(moveX - posX, moveY - posY))) {
        velY = 0;
        velX = 0;
      }
      this.phase = kickPhase;
      kickX = moveX;
      kickY = moveY;
      kickPower = action;
      kickHeight = Sprite2.player.posZ;
      // Set-play kick. An aim behind the unit is replaced by a fresh forward target. Aims are
      // capped at 30720 (1920 << 4). The run-up covers half (setPlay 1, pose 15) or a third of the
      // start-to-set distance per tick and brakes over 5 ticks. setPlay is cleared so it runs
      // once.
      if (forced && side.setPlay != 0) {
        wantDir = facing;
        if (isBehind(kickX, kickY)) {
          if (kickPhase == 2) {
            findPassTarget(facing, 0);
            orderPass(passX, passY, passSlot);
          } else {
            findPassTarget(facing, 1);
            orderCross(passX, passY, 5120);
          }
          kickX = moveX;
          kickY = moveY;
          kickPower = action;
        }
        if (Engine.distance(kickX - posX, kickY - posY) > 30720) {
          scaleTo(1920, kickX - posX, kickY - posY);
          kickX = posX + (dx << 4);
          kickY = posY + (dy << 4);
        }
        int runX;
        int runY;
        int runSpeed;
        if (side.setPlay == 1) {
          int aimX = side.setX;
          int aimY = side.setY;
          runX = aimX - side.startX;
          runY = aimY - side.startY;
          runSpeed = Engine.distance(runX, runY) / 2;
          setPose(15);
        } else {
          int aimX = side.setX;
          int aimY = side.setY;
          runX = aimX - side.startX;
          runY = aimY - side.startY;
          runSpeed = Engine.distance(runX, runY) / 3;
          setPose(36);
        }
        // Run-up speed is capped at twice sprintSpeed.
        if (runSpeed > sprintSpeed << 1) {
          runSpeed = sprintSpeed << 1;
        }
        scaleTo(runSpeed, runX, runY);
        velX = dx;
        velY = dy;
        // A run-up pointing backward is replaced by a step along facing at the same speed.
        if (isNear(direction(velX, velY), facing + 4 & 7)) {
          step(runSpeed, facing);
          velX = dx;
          velY = dy;
        }
        dragX = -velX / 5;
        dragY = -velY / 5;
        side.setPlay = 0;
      } else if (forced && (Sprite2.state == 1 || Sprite2.state == 10) && side.tactic == 0) {
        takeBall();
        int offsetX = kickX - posX;
        int offsetY = kickY - posY;
        wantDir = facing = direction(offsetX, offsetY);
        int limit = 25600;
        if (kickPhase == 2) {
          limit = 65536;
        }
        if (Engine.distance(offsetX, offsetY) > limit) {
          scaleTo(limit >> 4, offsetX, offsetY);
          kickX = posX + (dx << 4);
          kickY = posY + (dy << 4);
        }
        setPose(13);
        if (guards[1 - side.index] != null && Engine.distance(posX - guards[1 - side.index].posX, posY - guards[1 - side.index].posY) < 8192) {
          guards[1 - side.index].setPose(13);
        }
      } else if (forced && (Sprite2.state == 1 || Sprite2.state == 10) && kickPhase == 4
          && (side.chainPass ? side.tactic == 4 : blockedAhead(2) && Sprite2.pathZ[Sprite2.pathIndex + 2 - 2] > 7168)) {
        takeBall();
        int offsetX = kickX - posX;
        int offsetY = kickY - posY;
        switch (direction(-offsetX, -offsetY)) {
          case 0:
          case 7:
            facing = 0;
            wantDir = 0;
            break;
          case 1:
          case 2:
            facing = 2;
            wantDir = 2;
            break;
          case 3:
          case 4:
            facing = 4;
            wantDir = 4;
            break;
          case 5:
          case 6:
            facing = 6;
            wantDir = 6;
            break;
          default:
            break;
        }
        if (Engine.distance(offsetX, offsetY) > 25600) {
          scaleTo(1600, offsetX, offsetY);
          kickX = posX + (dx << 4);
          kickY = posY + (dy << 4);
        }
        setPose(47);
        Unit nearestFoe;
        if ((nearestFoe = nearest(1 - side.index, false)) != null && Engine.distance(posX - nearestFoe.posX, posY - nearestFoe.posY) < 8192) {
          nearestFoe.wantDir = nearestFoe.facing = -facing + Engine.randInt(-1, 1) & 7;
          nearestFoe.velX >>= 1;
          nearestFoe.velY >>= 1;
          nearestFoe.setPose(13);
        }
      } else {
        if (forced) {
          takeBall();
        }
        // Normal kick: the pose depends on the turn to the aim and the kick phase. Turns of two or
        // three steps rotate facing by two. A reversal takes wantDir as facing.
        switch (turnDelta(facing, direction(kickX - posX, kickY - posY))) {
          case -3:
          case -2:
            if (kickPhase != 2 && kickPhase != 3) {
              if (kickPhase == 4) {
                setPose(25);
              }
            } else {
              setPose(19);
            }
            facing = facing - 2 & 7;
            break;
          case -1:
          case 0:
          case 1:
            if (kickPhase == 2) {
              setPose(11);
              break;
            }
            if (kickPhase == 3) {
              setPose(12);
              break;
            }
            if (kickPhase == 4) {
              setPose(18);
            }
            break;
          case 2:
          case 3:
            if (kickPhase != 2 && kickPhase != 3) {
              if (kickPhase == 4) {
                setPose(26);
              }
            } else {
              setPose(20);
            }
            facing = facing + 2 & 7;
            break;
          case 4:
            if (kickPhase != 2 && kickPhase != 3) {
              if (kickPhase == 4) {
                setPose(28);
              }
            } else {
              setPose(22);
            }
            facing = wantDir;
            break;
          default:
            break;
        }
      }
    }
    // Any branch leaves no pending turn.
    wantDir = facing;
    // The receiver stands if it is already moving within 1536 of the kick point, otherwise it
    // sprints there.
    if (kickPhase == 2 && kickPower >= 0 && kickPower < 11) {
      if (side.units[kickPower].phase == 1 && Engine.distance(side.units[kickPower].posX - kickX, side.units[kickPower].posY - kickY) <= 1536) {
        side.units[kickPower].standStill();
        return;
      }
      side.units[kickPower].runTo(kickX, kickY, true);
    }
  }

  /**
   * Runs on each tick the holder is in a kick phase. It keeps the ball at the foot until the
   * pose's contact frame, then launches it by phase and pose and records chainPass and
   * lastKickSide.
   */
  private void doKick() {
    // The relay receiver role ends once its kick is under way.
    if (chasee == this && (chaseTicks > 0 || chaseMode == 5)) {
      chasee = null;
    }
    // Contact frame per pose: 1 by default, 2 for most kick poses, 3 for pose 46, 4 for pose 109.
    int contactFrame = 1;
    switch (pose) {
      case 12:
        contactFrame = 2;
        break;
      case 13:
        contactFrame = 2;
        break;
      case 15:
        contactFrame = 2;
        break;
      case 18:
        if (kickPower > 0) {
          contactFrame = 2;
          break;
        }
        contactFrame = 2;
        break;
      case 22:
      case 28:
        contactFrame = 2;
        break;
      case 25:
      case 26:
        contactFrame = 2;
        break;
      case 36:
        contactFrame = 2;
        break;
      case 46:
        contactFrame = 3;
        break;
      case 47:
        contactFrame = 2;
        break;
      case 109:
        contactFrame = 4;
        break;
      case 110:
        contactFrame = 2;
        break;
      default:
        break;
    }
    // When the ball has drifted beyond its previous spot, a shot outside a chain pass carries it
    // 2304 ahead (in live play only). Other kicks pull it back to prevX/prevY and recompute dist
    // and dirToBall.
    int reach = Engine.distance(Sprite2.player.prevX - posX, Sprite2.player.prevY - this.posY);
    if (dist > reach) {
      if (phase == 4 && !side.chainPass) {
        step(2304, facing);
        if (BattleState.gameMode == 0) {
          Sprite2.player.posX = posX + dx;
          Sprite2.player.posY = this.posY + dy;
        }
      } else {
        Sprite2.player.posX = Sprite2.player.prevX;
        Sprite2.player.posY = Sprite2.player.prevY;
        dist = reach;
        dirToBall = direction(Sprite2.player.prevX - posX, Sprite2.player.prevY - this.posY);
      }
    }
    // Poses 13 and 47 raise the ball toward 7168 across the frames before contact. Example:
    // contactFrame 2, frameIndex 0, frameTick 0, kickHeight 1168 gives 7168 - 6000 * 2 / 3 = 3168.
    if (pose != 13 && pose != 47) {
      if (dist < 1536 && Math.abs(turnDelta(facing, dirToBall)) <= 1) {
        step(1536, facing);
        Sprite2.player.posX = posX + dx;
        Sprite2.player.posY = this.posY + dy;
      }
    } else if (frameIndex < contactFrame) {
      Sprite2.player.posZ = 7168 + (kickHeight - 7168) * (contactFrame + 1 - frameIndex - frameTick - 1) / (contactFrame + 1);
      if (dist < 1536) {
        step(1536, facing);
        Sprite2.player.posX = posX + dx;
        Sprite2.player.posY = this.posY + dy;
      }
    } else {
      step(1536, facing);
      Sprite2.player.posZ = 7168;
      Sprite2.player.posX = posX + dx;
      Sprite2.player.posY = this.posY + dy;
    }
    if (frameIndex == contactFrame) {
      // Outside live play, a contact in scene 5 or later ends the restart.
      if (BattleState.gameMode != 0 && BattleState.scene > 4) {
        BattleState.gameMode = 0;
        BattleState.setPiece = false;
      }
      // A scripted kicker lifts the ball to 8448 with y inside ±86015. Only phase 3 launches here.
      if (Sprite2.ballInAnimation && BattleState.kicker == this) {
        loseBall();
        Sprite2.ballInAnimation = false;
        Sprite2.player.posY = Engine.clamp(Sprite2.player.posY, -86015, 86015);
        Sprite2.player.posZ = 8448;
        if (phase == 3) {
          Sprite2.launchTo(0, kickX, kickY, 0, -1, -1);
          Engine.pushEvent(side.index, 11);
        }
      } else if (pose == 13) {
        loseBall();
        if (phase != 2 && phase != 3) {
          if (phase == 4) {
            Sprite2.pendingBoost = headTop;
            Sprite2.launchTo(2, kickX, kickY, kickPower + (Sprite2.player.posZ >> 2), -1, -1);
            Engine.pushEvent(side.index, 0);
            int crossY;
            if (Math.abs(kickX - posX) == 0) {
              crossY = this.posY;
            } else {
              crossY = (kickY - this.posY) * (135168 - Math.abs(posX)) / Math.abs(kickX - posX) + this.posY;
            }
            if (crossY > -9216
                && crossY < 9216 && kickPower < 11776 && (side.facingRight ? kickX > posX : kickX < posX)) {
              Engine.pushEvent(side.index, 1);
              if (Engine.gateFlag == 1) {
                Engine.shotOnTarget = true;
              }
            }
          }
        } else {
          Sprite2.launchTo(0, kickX, kickY, 0, -1, -1);
          Engine.pushEvent(side.index, 11);
        }
      } else {
        loseBall();
        if (phase == 2) {
          if ((flags & 8) != 0) {
            Sprite2.pendingBoost = 40;
          }
          Sprite2.launchTo(0, kickX, kickY, 0, -1, -1);
          Engine.pushEvent(side.index, 11);
          // After a short pass in formation 1, a threat within 64 units at directions 1..3 may
          // send the passer on a one-two run (oneTwoPending).
          int column = side.columnOf(kickX);
          if (side.formation == 1 && slot != 0 && oneTwoRunners[side.index] == null && column > 0 && column < side.columnOf(91648)
              && Engine.distance(kickX - posX, kickY - this.posY) < 65536) {
            int threatened = 0;
            for (int i = 0; i < 11; i++) {
              Unit opponent = enemySide.units[i];
              if (opponent.offPitch == 0) {
                int opponentDist = Engine.distance(opponent.posX - posX, opponent.posY - this.posY) >> 8;
                int opponentDir = side.pickDir(direction(opponent.posX - posX, opponent.posY - this.posY));
                if (opponentDist < 64 && opponentDir > 0 && opponentDir < 4) {
                  threatened = 1;
                  break;
                }
              }
            }
            // The run starts when randInt(0, 9) is at least bodyLeft.
            if (threatened != 0 && Engine.randInt(0, 9) >= bodyLeft) {
              oneTwoPending[side.index] = true;
            }
          }
        } else if (phase == 3) {
          // Long-kick kinds: slot 0 uses 10 for pose 110, else 1. A chip (plan 4) and kicks past
          // ±48128 use 1. Others use 10, with flag 2 adding the arguments 150 and 0.
          if (slot == 0) {
            if (pose == 110) {
              Sprite2.launchTo(10, kickX, kickY, kickPower, -1, -1);
            } else {
              Sprite2.launchTo(1, kickX, kickY, kickPower, -1, -1);
            }
          } else if (plan == 4) {
            plan = -1;
            Sprite2.launchTo(1, kickX, kickY, kickPower, -1, -1);
          } else if (!side.facingRight ? posX >= 48128 : posX <= -48128) {
            Sprite2.launchTo(1, kickX, kickY, kickPower, -1, -1);
          } else if ((flags & 2) != 0) {
            Sprite2.pendingBoost = headTop;
            Sprite2.launchTo(10, kickX, kickY, kickPower, 150, 0);
          } else {
            Sprite2.pendingBoost = headTop;
            Sprite2.launchTo(10, kickX, kickY, kickPower, -1, -1);
          }
          Engine.pushEvent(side.index, 11);
        } else if (phase == 4) {
          Sprite2.pendingBoost = headTop;
          // Shot kinds: flag 4 gives kind 9 when formation 0 has roll at least 6 or formation 1
          // has randInt(0, 1) 0. Flag 2 with power gives kind 2 with 150 and 0, else plain kind 2.
          // The ball's projection then places shotEffect.
          if ((flags & 4) != 0 && (side.formation == 0 && roll >= 6 || side.formation == 1 && Engine.randInt(0, 1) == 0)) {
            Sprite2.launchTo(9, kickX, kickY, kickPower, -1, -1);
          } else if ((flags & 2) != 0 && kickPower > 0) {
            Sprite2.launchTo(2, kickX, kickY, kickPower, 150, 0);
          } else {
            Sprite2.launchTo(2, kickX, kickY, kickPower, -1, -1);
          }
          Engine.project(Sprite2.player.posX, Sprite2.player.posY, Sprite2.player.posZ);
          Sprite2.shotEffect.screenX = Engine.projX;
          Sprite2.shotEffect.screenY = Engine.projY;
          if (headTop == 2) {
            Engine.flashFlag = true;
          }
          Sprite2.shotEffect.setFrame(0, true);
          Engine.pushEvent(side.index, 0);
          int crossY;
          if (Math.abs(kickX - posX) == 0) {
            crossY = this.posY;
          } else {
            crossY = (kickY - this.posY) * (135168 - Math.abs(posX)) / Math.abs(kickX - posX) + this.posY;
          }
          if (crossY > -9216 && crossY < 9216 && kickPower < 11776 && (side.facingRight ? kickX > posX : kickX < posX)) {
            Engine.pushEvent(side.index, 1);
            if (Engine.gateFlag == 1) {
              Engine.shotOnTarget = true;
            }
          }
        }
      }
      // Both sides share the chain-pass state. It is set after a lofted ball (state 1 or 10) when
      // Sprite2.lastDistance is at least 30720, and for slot 0 only when the target column is
      // above -4. lastDistance is then reset.
      side.chainPass = (Sprite2.state == 10 || Sprite2.state == 1) && Sprite2.lastDistance >= 30720 && (slot != 0 || side.columnOf(Sprite2.player.targetX) > -4);
      enemySide.chainPass = side.chainPass;
      BattleState.lastKickSide = side.index;
      Sprite2.lastDistance = 0;
    }
  }

  /**
   * True when this unit should challenge the opposing holder in live play: the ball within 5888 or
   * the holder within 1536, and the holder not a slot 0 unit in phase 5, 7 or 8. After 7 ticks of
   * possession, with this unit not behind the holder (or tier 1), a standing holder is challenged
   * when randInt(0, 1) > 0, otherwise only when facings are roughly opposed.
   */
  private boolean shouldChallenge() {
    if (chasee != null) {
      return false;
    }
    if (BattleState.gameMode == 0 && target != null && (dist < 5888 || Engine.distance(posX - target.posX, posY - target.posY) < 1536) && target.side.index != side.index
        && (target.slot != 0 || target.phase != 8 && target.phase != 7 && target.phase != 5)) {
      if (ticksSinceTouch > 7 && (!target.isBehind(posX, posY) || tier == 1)) {
        if (target.phase == 0 && Engine.randInt(0, 1) > 0) {
          return true;
        }
        return isWithinTwo(facing + 4 & 7, target.facing);
      }
      // Early in the possession only a shot intent or shot phase triggers a challenge.
      if (target.intent == 4 || target.phase == 4) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts a standing tackle. A keeper in its own box dives instead. carrierKeepsBall set means the
   * carrier keeps the ball on contact.
   */
  private void startTackle() {
    if (target != null && target.side.index != side.index) {
      // Slot 0 in its own box dives instead. doDive then runs doTackle during frames 0 to 3 of
      // poses 103 and 104.
      if (slot == 0 && side.inOwnBox(posX, posY)) {
        facing = dirToBall;
        wantDir = facing;
        startDive(true);
        diveKind = -2;
        return;
      }
      int lunged = 0;
      // When the holder's last dodge was code 3 and it faces roughly toward this unit, the tackler
      // stands in pose 64 without lunging, and carrierKeepsBall is forced true below.
      if (!isHome && target.lastDodge == 3 && isNear(target.facing, facing + 4 & 7)) {
        velX = 0;
        velY = 0;
        setPose(64);
      } else {
        facing = dirToBall;
        wantDir = facing;
        setPose(14);
        step(shuffleSpeed, dirToBall);
        velX = dx;
        velY = dy;
        lunged = 1;
        Engine.pushEvent(side.index, 12);
      }
      phase = 5;
      if (target.phase == 0) {
        carrierKeepsBall = false;
      } else {
        // resist is 25 per point that legBack exceeds the holder's legFront, minus 25 for a holder
        // with shape 1 or flag 0x10, plus 80 for a holder at column below -8 and |y column| below
        // 5. Example: 5 against 2 gives 75, so the carrier keeps the ball when randInt(0, 99) <
        // 75.
        int resist = 0;
        if (legBack - target.legFront > 0) {
          resist = 0 + (legBack - target.legFront) * 25;
        }
        if (target.shape == 1 || (target.flags & 0x10) != 0) {
          resist -= 25;
        }
        if (side.columnOf(target.posX) < -8 && Math.abs(side.columnOf(target.posY)) < 5) {
          resist += 80;
        }
        carrierKeepsBall = Engine.randInt(0, 99) < resist;
      }
      if (lunged == 0) {
        carrierKeepsBall = true;
      }
      addProgress(1);
      return;
    }
    mode = 0;
  }

  /**
   * Checks contact during tackle frames: slot 0 in its own box wins within 3072. Others need the
   * ball within 3840 and at height 6656 or less, and carrierKeepsBall false. A close win from
   * behind the holder can turn into a foul. A clean win knocks the holder down and pokes the ball
   * away, or, in a dive, keeps it.
   */
  private void doTackle() {
    if (target != null && target.side.index != side.index) {
      int won;
      if (slot == 0 && side.inOwnBox(posX, posY)) {
        won = dist <= 3072 ? 1 : 0;
      } else {
        facing = dirToBall;
        if ((won = dist <= 3840 && Sprite2.player.posZ <= 6656 ? 1 : 0) != 0 && carrierKeepsBall) {
          won = 0;
        }
        // The foul check needs the holder within 3840, this unit behind the holder with facings
        // within one step, and randInt(0, 2) equal to 0.
        if (won != 0 && Engine.distance(posX - target.posX, posY - target.posY) < 3840 && target.isBehind(posX, posY) && isNear(facing, target.facing) && Engine.randInt(0, 2) == 0) {
          // Tiredness and displayMode lower the roll. A foul needs a result below 2 in formation
          // 0. Example: power 85 and displayMode 0 make raw rolls 0 to 2 fouls.
          int foulRoll = Engine.randInt(0, 9);
          if (power > 100) {
            foulRoll -= 3;
          } else if (power > 90) {
            foulRoll -= 2;
          } else if (power > 80) {
            foulRoll--;
          }
          if (Engine.displayMode != 0) {
            foulRoll -= 3;
          }
          if (foulRoll < 2 && side.formation == 0) {
            won = 0;
            target.setPose(17);
            target.velX = 0;
            target.velY = 0;
            // An injury is recorded only when the fouled holder was moving (phase 1).
            if (target.phase == 1) {
              BattleState.injured = target;
              Engine.injuredId = BattleState.injured.slot;
              // Only the last assignment counts: injuredId ends as (side index << 8) + slot.
              Engine.injuredId = 0;
              Engine.injuredId = BattleState.injured.side.index << 8;
              Engine.injuredId += BattleState.injured.slot;
              if (target.side.index == 0) {
                Engine.randInt(0, 7);
              }
            } else {
              BattleState.injured = null;
            }
            // A leading side gets severity 1 when the roll is below 10, otherwise below 5.
            int severityRoll = Engine.randInt(0, 99);
            if (side.isLeading()) {
              if (severityRoll < 10) {
                commitFoul(1);
              } else {
                commitFoul(0);
              }
            } else if (severityRoll < 5) {
              commitFoul(1);
            } else {
              commitFoul(0);
            }
          }
        }
      }
      if (won != 0) {
        // With displayMode on, the threshold 5 makes the heavy fall (pose 17, 20 ticks) more
        // common than the light one (pose 16, 5 ticks).
        int threshold = 0;
        if (Engine.displayMode != 0) {
          threshold = 5;
        }
        int stunTime;
        if (Engine.randInt(0, 9) <= threshold) {
          target.setPose(17);
          stunTime = 20;
        } else {
          target.setPose(16);
          stunTime = 5;
        }
        // Formation 1 units knocked down get at least recoveryTime when double recoveryTime exceeds the
        // base stun.
        if (target.side.formation == 1 && target.recoveryTime << 1 > stunTime) {
          stunTime = target.recoveryTime;
        }
        target.stun(stunTime);
        target.loseBall();
        // A dive keeps the ball, but with facings within one step of the previous holder's it is a
        // foul when randInt(0, 9) < 2.
        if (phase == 7) {
          takeBall();
          if (Math.abs(turnDelta(facing, prevUnit.facing)) <= 1 && Engine.randInt(0, 9) < 2) {
            commitFoul(0);
            return;
          }
        } else {
          takeBall();
          loseBall();
          // The ball is poked 5120 ahead, or 1280 for facings 3 and 7, as a kind 5 launch. The
          // winner gets plan 1 in live play.
          if (facing != 3 && facing != 7) {
            step(5120, facing);
          } else {
            step(1280, facing);
          }
          Sprite2.launchTo(5, Sprite2.player.posX + dx, Sprite2.player.posY + dy, 0, -1, -1);
          lastHit = this;
          if (BattleState.gameMode == 0) {
            plan = 1;
          }
        }
      }
      return;
    }
    mode = 0;
  }

  /**
   * In live play, a tackle or slide that ends with the ball loose and this unit as previous holder
   * earns 20 for this side and costs the other side 10.
   */
  private void awardDefense() {
    if (BattleState.gameMode == 0 && target == null && prevUnit == this) {
      side.award(20);
      enemySide.deduct(10);
    }
  }

  /**
   * Starts a slide at 1024 (1536 with displayMode on) toward the ball. The speed is halved from a
   * standstill, and drag removes 1/20 of it per tick. Contact is checked at once. With no opposing
   * holder, or while already in pose 15 or 90, the order is dropped.
   */
  private void startSlide() {
    if (target != null && target.side.index != side.index && pose != 15 && pose != 90) {
      int speed = 1024;
      if (Engine.displayMode != 0) {
        speed = 1536;
      }
      facing = dirToBall;
      stepScaled(speed, facing);
      velX = dx;
      velY = dy;
      if (phase == 0) {
        velX >>= 1;
        velY >>= 1;
      }
      dragX = -velX / 20;
      dragY = -velY / 20;
      setPose(90);
      Engine.pushEvent(side.index, 12);
      addProgress(1);
      doSlide();
      return;
    }
    mode = 0;
  }

  /**
   * Per slide tick: friction, then contact when the ball is within two steps of facing, within
   * 6400 and at height 5120 or less. Arriving behind the holder, or with similar facing when
   * randInt(0, 2) < 2, is a foul. A moving holder is also injured and made unfit when randInt(0,
   * 9) is 0.
   */
  private void doSlide() {
    applyFriction();
    if (target != null && target.side.index != side.index) {
      int won;
      if ((won = isWithinTwo(dirToBall, facing) && dist <= 6400 && Sprite2.player.posZ <= 5120 ? 1 : 0) != 0
          && (target.isBehind(posX, posY) || isWithinTwo(facing, target.facing) && Engine.randInt(0, 2) < 2)) {
        setPose(90);
        target.setPose(17);
        target.velX = 0;
        target.velY = 0;
        if (target.phase == 1 && Engine.randInt(0, 9) == 0) {
          BattleState.injured = target;
          BattleState.injured.addProgress(1000000);
          Engine.injuredId = BattleState.injured.slot;
          Engine.injuredId = 0;
          Engine.injuredId = BattleState.injured.side.index << 8;
          Engine.injuredId += BattleState.injured.slot;
          if (target.side.index == 0) {
            Engine.randInt(0, 7);
          }
          target.unfit = true;
        } else {
          BattleState.injured = null;
        }
        // Card odds: a leading side gets severity 2 below 10 and 1 below 25; otherwise 2 below 5
        // and 1 below 15.
        int severityRoll = Engine.randInt(0, 99);
        if (side.isLeading()) {
          if (severityRoll < 10) {
            commitFoul(2);
          } else if (severityRoll < 25) {
            commitFoul(1);
          } else {
            commitFoul(0);
          }
        } else if (severityRoll < 5) {
          commitFoul(2);
        } else if (severityRoll < 15) {
          commitFoul(1);
        } else {
          commitFoul(0);
        }
        won = 0;
      }
      // Clean win: the holder falls (pose 17 for 20 ticks when randInt(0, 9) < 4, else pose 16 for
      // 5) at half speed. Unless this unit is behind the holder, randInt(0, 2) < 2 deflects the
      // ball off the slider. Otherwise it launches 10240 ahead plus six ticks of velocity. The
      // slider then stuns for recoveryTime.
      if (won != 0) {
        setPose(90);
        int stunTime;
        if (Engine.randInt(0, 9) < 4) {
          target.setPose(17);
          stunTime = 20;
        } else {
          target.setPose(16);
          stunTime = 5;
        }
        target.velX >>= 1;
        target.velY >>= 1;
        Unit follower = null;
        if (!target.isBehind(posX, posY) && Engine.randInt(0, 2) < 2) {
          follower = this;
        }
        if (target.side.formation == 1 && target.recoveryTime << 1 > stunTime) {
          stunTime = target.recoveryTime;
        }
        target.stun(stunTime);
        target.loseBall();
        takeBall();
        loseBall();
        if (follower != null) {
          Sprite2.player.velX = 2340;
          Sprite2.player.velY = 2340;
          Sprite2.deflectOff(follower);
        } else {
          step(10240, facing);
          Sprite2.launchTo(5, Sprite2.player.posX + dx + velX * 6, Sprite2.player.posY + dy + velY * 6, 0, -1, -1);
        }
        stun(recoveryTime);
        lastHit = this;
        return;
      }
      // Only mode is cleared here. update()'s phase 6 branch ends the slide itself.
      if (finished) {
        mode = 0;
      }
      return;
    }
    mode = 0;
  }

  /**
   * Chooses a teammate in direction dir for pass kind kind within minDist..maxDist. It stores the
   * aim in passX/passY and the slot in passSlot. Returns false with a fallback point when
   * none qualifies.
   */
  public final boolean findPassTarget(int dir, int kind) {
    // Relay targets in gameModes 5 and 7 take precedence over the search.
    if (pickChaseTarget()) {
      return true;
    }
    passSlot = -1;
    int firstDist = 0;
    // Kinds 0, 4, 7 and 9 skip spots that side.isCovered reports within 64.
    int checkCover = kind != 0 && kind != 4 && kind != 9 && kind != 7 ? 0 : 1;
    int minDist;
    int maxDist;
    int fallback;
    int useRuns;
    if (kind == 0) {
      minDist = 12288;
      maxDist = 65536;
      fallback = 25600;
      useRuns = role != 5 && role != 1 ? 1 : 0;
    } else if (kind == 9) {
      minDist = 12288;
      maxDist = 122880;
      fallback = 25600;
      useRuns = 0;
    } else if (kind == 7) {
      minDist = 6144;
      maxDist = 32768;
      fallback = 25600;
      useRuns = 0;
    } else if (kind == 8) {
      minDist = 6144;
      maxDist = 131072;
      fallback = 25600;
      useRuns = 0;
    } else if (kind == 1) {
      minDist = 30720;
      maxDist = 122880;
      fallback = 76800;
      useRuns = 0;
    } else if (kind != 2 && kind != 5) {
      if (kind == 3) {
        step(122880, dir);
        passX = Sprite2.player.posX + dx;
        passY = Sprite2.player.posY + dy;
        passSlot = -1;
        return false;
      }
      if (kind == 4) {
        minDist = 6144;
        maxDist = BattleState.gameMode == 3 ? 65536 : 131072;
        fallback = 25600;
        useRuns = 0;
      } else {
        // Unknown kinds return false with passSlot -1 and passX/passY untouched.
        if (kind != 6) {
          return false;
        }
        if (phase == 8) {
          minDist = 76800;
          maxDist = 102400;
          fallback = 89600;
        } else {
          minDist = 61440;
          maxDist = 122880;
          fallback = 76800;
        }
        useRuns = 0;
      }
    } else {
      // Kinds 2 and 5 size the window by roll. The fallback is computed before the clamps.
      // Example: roll 4 gives min 20480, raised to 30720, max 51200 and fallback 35840.
      maxDist = (minDist = 10240 * (roll - 2)) + 30720;
      fallback = minDist + maxDist >> 1;
      if (minDist < 30720) {
        minDist = 30720;
      }
      if (maxDist > 122880) {
        maxDist = 122880;
      }
      useRuns = 0;
    }
    int best = 0;
    int runner = -1;
    int runnerX = 0;
    int runnerY = 0;
    for (int i = 1; i < 11; i++) {
      Unit mate;
      // Candidates exclude this unit and, for kinds 4 and 6, the holder's slot. When this is slot
      // 0 with role 16, only tier 1 mates with sizeB 1 or 4 count.
      if (i != slot && (kind != 4 && kind != 6 || target == null || target.slot != i && i != 0) && (mate = side.units[i]).offPitch == 0
          && (slot != 0 || role != 16 || mate.tier == 1 && (mate.sizeB == 1 || mate.sizeB == 4))) {
        // Pass 0 tests the mate's position. Pass 1, for kind 0 with roles 2 and 3, tests its run
        // target measured from the ball, and skips it when that distance differs from pass 0's by
        // more than 8192.
        for (int pass = 0; pass < 2; pass++) {
          int spotX;
          int spotY;
          int spotDir;
          int spotDist;
          if (pass == 0) {
            spotX = mate.posX;
            spotY = mate.posY;
            if (kind != 4 && kind != 6) {
              spotDir = direction(mate.posX - this.posX, mate.posY - this.posY);
              spotDist = mate.dist;
            } else {
              spotDir = direction(spotX - this.posX, spotY - this.posY);
              spotDist = Engine.distance(spotX - this.posX, spotY - this.posY);
            }
            firstDist = spotDist;
          } else {
            if (useRuns == 0 || mate.role != 3 && mate.role != 2 || mate.targetX == 0 && mate.targetY == 0) {
              continue;
            }
            spotX = mate.targetX;
            spotY = mate.targetY;
            spotDir = direction(spotX - Sprite2.player.posX, spotY - Sprite2.player.posY);
            spotDist = Engine.distance(spotX - Sprite2.player.posX, spotY - Sprite2.player.posY);
            if (Math.abs(firstDist - spotDist) > 8192) {
              continue;
            }
          }
          // Directions must match dir exactly, except kinds 4 and 6, which accept one step off.
          // Kind 5 remembers the last matching runner at any distance.
          if ((checkCover == 0 || !side.isCovered(this, spotX, spotY, 64)) && (kind != 4 && kind != 6 ? spotDir == dir : isNear(spotDir, dir))) {
            if (kind == 5) {
              runnerX = spotX;
              runnerY = spotY;
              runner = i;
            }
            if (spotDist >= minDist && spotDist <= maxDist) {
              // Kind 9 rejects mates with an opponent within 15360.
              if (kind == 9) {
                int free = 1;
                for (int j = 0; j < 11; j++) {
                  Unit opponent = enemySide.units[j];
                  int opponentDist;
                  if (opponent.offPitch == 0 && (opponentDist = Engine.distance(opponent.posX - mate.posX, opponent.posY - mate.posY)) < 15360) {
                    free = 0;
                    break;
                  }
                }
                if (free == 0) {
                  continue;
                }
              }
              // The nearest qualifying spot wins. Every interim winner is also given plan 1.
              if (best == 0 || spotDist < best) {
                passX = spotX;
                passY = spotY;
                // Higher passScore makes it more likely that the aim snaps to the receiver's grid
                // cell instead of the exact spot.
                if (Engine.randInt(0, 100) > 100 - passScore * 10) {
                  passX = side.columnToX(side.columnOf(spotX));
                  passY = side.columnToX(side.columnOf(spotY));
                }
                passSlot = i;
                BattleState.sides[side.index].units[i].plan = 1;
                best = spotDist;
              }
            }
          }
        }
      }
    }
    // With no receiver, kind 5 aims fallback distance from the ball toward the remembered runner
    // and makes it the ally. Otherwise it aims fallback along dirToBall with no ally and returns
    // false.
    if (best == 0) {
      if (kind == 5 && runner != -1) {
        scaleTo(fallback, runnerX - Sprite2.player.posX >> 4, runnerY - Sprite2.player.posY >> 4);
        passX = Sprite2.player.posX + dx;
        passY = Sprite2.player.posY + dy;
        passSlot = runner;
        BattleState.sides[side.index].ally = BattleState.sides[side.index].units[passSlot];
        return true;
      }
      step(fallback, dirToBall);
      passX = Sprite2.player.posX + dx;
      passY = Sprite2.player.posY + dy;
      passSlot = -1;
      BattleState.sides[side.index].ally = null;
      return false;
    }
    // In the wide area the aim shifts an eighth of its distance toward the far-line point at y 0,
    // with |x| capped at 121856.
    if (inWideArea()) {
      int goalDir = direction(side.laneOf(135168) - passX, 0 - passY);
      int shift;
      step(shift = best >> 3, goalDir);
      passX += dx;
      passY += dy;
      if (side.facingRight && passX > 121856) {
        passX = 121856;
      } else if (!side.facingRight && passX < -121856) {
        passX = -121856;
      }
    }
    return true;
  }

  /**
   * Returns the nearest team-mate with a higher rank, or -1 when none. It returns 0 while
   * Engine.isHaltedLite().
   */
  public final int findForwardMate() {
    if (Engine.isHaltedLite()) {
      return 0;
    }
    int best = 2560000;
    int found = -1;
    for (int i = 1; i < 11; i++) {
      Unit mate;
      if (i != slot && (mate = side.units[i]).dist < best && mate.rank > rank) {
        found = i;
        best = mate.dist;
      }
    }
    return found;
  }

  /**
   * Returns the team-mate whose x column lies furthest ahead of this unit's, or -1 when nobody is
   * ahead.
   */
  public final int findFurthestMate() {
    int furthest = side.columnOf(posX);
    int found = -1;
    for (int i = 1; i < 11; i++) {
      if (i != slot) {
        Sprite2 mate = side.units[i];
        int column;
        if ((column = side.columnOf(mate.posX)) > furthest) {
          found = i;
          furthest = column;
        }
      }
    }
    return found;
  }

  /**
   * Nearest team-mate whose rank is between this unit's rank and rank + 2.
   */
  private int findNearMate() {
    int best = 2560000;
    int found = -1;
    for (int i = 1; i < 11; i++) {
      Unit mate;
      if (i != slot && (mate = side.units[i]).dist < best && mate.rank >= rank && mate.rank < rank + 3) {
        found = i;
        best = mate.dist;
      }
    }
    return found;
  }

  /**
   * Relay receiver choice. gameMode 5 takes the nearest (chaseMode 0) or farthest (1) open mate by
   * randInt(0, 1). gameMode 7, for rank above 3, takes a near-rank (4) or higher-rank (5) mate. A
   * found mate becomes ally, chasee and defender, and its position becomes the pass aim.
   */
  private boolean pickChaseTarget() {
    chaseSlot = -1;
    if (BattleState.gameMode == 5) {
      chaseMode = Engine.randInt(0, 1);
      int best = 2560000;
      if (chaseMode == 1) {
        best = 0;
      }
      for (int i = 1; i < 11; i++) {
        if (i != slot) {
          Sprite2 mate = side.units[i];
          if (side.isOpen(mate.posX, mate.posY)) {
            int distance = Engine.distance(mate.posX - posX, mate.posY - posY);
            if (chaseMode == 0 && distance < best) {
              best = distance;
              chaseSlot = i;
            } else if (chaseMode == 1 && distance > best) {
              best = distance;
              chaseSlot = i;
            }
          }
        }
      }
      if (chaseSlot > 0) {
        BattleState.sides[side.index].ally = side.units[chaseSlot];
        chasee = side.units[chaseSlot];
        chasee.markAsDefender();
        passX = chasee.posX;
        passY = chasee.posY;
        chaseTicks = 0;
        return true;
      }
    } else if (BattleState.gameMode == 7) {
      if (rank <= 3) {
        return false;
      }
      int found = -1;
      chaseMode = Engine.randInt(4, 5);
      if (chaseMode == 4) {
        found = findNearMate();
      } else if (chaseMode == 5) {
        found = findForwardMate();
      }
      if (found >= 0) {
        chaseSlot = found;
        BattleState.sides[side.index].ally = side.units[chaseSlot];
        chasee = side.units[chaseSlot];
        chasee.markAsDefender();
        passX = chasee.posX;
        passY = chasee.posY;
        chaseTicks = 0;
        return true;
      }
    }
    return false;
  }

  public final boolean isFrontRow() {
    // Rank above 8 with rowOffset within ±6.
    if (rank > 8 && rowOffset >= -6 && rowOffset <= 6) {
      return true;
    }
    return false;
  }

  /**
   * Accepts only from lane 32768 onward and then sets topLimit/bottomLimit, a y band for
   * orderShot. The band is centred on the unit's y shifted by facing, and its half-width grows
   * with rating, angle and |y| and shrinks with distance.
   */
  public final boolean computeShotWindow() {
    int lane = side.laneOf(posX);
    int laneY = side.laneOf(posY);
    if (lane >= 32768) {
      int dir = this.facing;
      if (!side.facingRight) {
        // For a left-facing side, facing is mirrored so 2 and 6, 1 and 7, and 3 and 5 swap.
        dir = 8 - dir & 7;
      }
      int[] spreads = {20, 24, 26, 28, 30, 32, 34, 36, 38};
      int width;
      // View modes other than 0 and 1 use windowWidths, narrowed to 20 for an open flag-1 unit in
      // live play. Modes 0 and 1 use spreads, shifted down one entry in mode 0.
      if (Engine.viewMode != 1 && Engine.viewMode != 0) {
        width = windowWidths[rating + 1];
        if (BattleState.gameMode == 0 && (flags & 1) != 0 && side.isOpen(posX, posY)) {
          width = windowWidths[0];
        }
      } else {
        int offset = Engine.viewMode == 0 ? 1 : 0;
        width = spreads[rating + 1 - offset];
      }
      // When enemySide.ball is at or beyond the lane and not blocked by the deep-lane test, a
      // leading enemy (outside gameMode 8) narrows the width to 20 + rating. Otherwise the width
      // becomes 16 + rating.
      if (side.laneOf(enemySide.ball.posX) >= lane && (lane < 124928 || Math.abs(laneY) >= 9216)) {
        if (enemySide.isLeading() && BattleState.gameMode != 8) {
          width = spreads[0] + rating;
        }
      } else {
        width = spreads[0] + rating - 4;
      }
      // Distance term: width 40 at lane 80000 gives 40 + (-12 * 55168 / 102400) = 34.
      int spread = width + (width - 52) * (135168 - lane) / 102400;
      int sideShift = 8;
      int heightShift = 8;
      if (Engine.viewMode == 1 || Engine.viewMode == 0) {
        sideShift = 0;
        heightShift = 0;
      }
      if (dir != 0 && dir != 4) {
        if (dir == 5 || dir == 6 || dir == 7) {
          spread += sideShift << 1;
        }
      } else {
        spread += sideShift;
      }
      if (Engine.viewMode != 1 && Engine.viewMode != 0) {
        spread += Math.abs(laneY) >> 12;
      }
      // Example: posY 20480 facing 2 gives center 10, and with spread 34, mid 2560, the band runs
      // from -6144 to 11264.
      int center = posY >> 11;
      if (dir == 0) {
        center -= heightShift << 1;
      } else if (dir == 4) {
        center += heightShift << 1;
      } else if (dir != 1 && dir != 7) {
        if (dir == 3 || dir == 5) {
          center += heightShift;
        }
      } else {
        center -= heightShift;
      }
      int halfWidth = spread << 8;
      int mid;
      topLimit = (mid = center << 8) - halfWidth;
      bottomLimit = mid + halfWidth;
      return true;
    }
    return false;
  }

  /**
   * Collects on-pitch units of sideIndex inside the rectangle (and a second list for the other
   * side), sorts the first list by distance to this unit, and picks index roll / (12 / size),
   * clamped to the last. Example: three units and roll 9 give bucket 4 and index 2.
   */
  private Unit pickInArea(int sideIndex, boolean includeKeeper, int areaX, int areaY, int width, int height) {
    Vector[] found = new Vector[2];
    BattleState team = BattleState.sides[sideIndex];
    for (int pass = 0; pass < 2; pass++) {
      found[pass] = new Vector<>();
      if (pass == 1) {
        team = BattleState.sides[1 - sideIndex];
      }
      for (int i = includeKeeper ? 0 : 1; i < 11; i++) {
        Unit unit = team.units[i];
        if (unit.offPitch == 0 && unit.posX >= areaX && unit.posX <= areaX + width && unit.posY >= areaY && unit.posY <= areaY + height) {
          found[pass].addElement(unit);
        }
      }
    }
    int size;
    if ((size = found[0].size()) == 0) {
      return null;
    }
    if (size == 1) {
      return (Unit) found[0].elementAt(0);
    }
    // Insertion sort by distance from this unit.
    for (int i = 0; i < size - 1; i++) {
      for (int j = i + 1; j > 0; j--) {
        Sprite2 current = (Unit) found[0].elementAt(j);
        Sprite2 previous = (Unit) found[0].elementAt(j - 1);
        int currentDist = Engine.distance(current.posX - posX, current.posY - posY);
        int previousDist;
        if ((previousDist = Engine.distance(previous.posX - posX, previous.posY - posY)) > currentDist) {
          found[0].setElementAt(previous, j);
          found[0].setElementAt(current, j - 1);
        }
      }
    }
    int bucket = 12 / size;
    int index;
    if ((index = roll / bucket) >= size) {
      index = size - 1;
    }
    return (Unit) found[0].elementAt(index);
  }

  /**
   * Nearest on-pitch unit of a side by dist, limited to under 3348480. null if none.
   */
  public static Unit nearest(int sideIndex, boolean includeKeeper) {
    Unit closest = null;
    int best = 3348480;
    for (int i = includeKeeper ? 0 : 1; i < 11; i++) {
      Unit unit;
      if ((unit = BattleState.sides[sideIndex].units[i]).offPitch == 0 && unit.dist < best) {
        best = unit.dist;
        closest = unit;
      }
    }
    return closest;
  }

  /**
   * Once per tick in live play, separates one runner/blocker pair. With the ball loose, each
   * side's guard or nearest unit is used, and the side that did not touch last runs. With a
   * holder, the holder runs against a role 7 unit, the leader or the nearest opponent.
   */
  public static void resolveCollisions() {
    if (BattleState.gameMode != 0) {
      return;
    }
    Unit blocker = null;
    Unit runner;
    if (target == null) {
      Unit homeGuard;
      if (guards[0] == null) {
        homeGuard = nearest(0, true);
      } else {
        homeGuard = guards[0];
      }
      Unit awayGuard;
      if (guards[1] == null) {
        awayGuard = nearest(1, true);
      } else {
        awayGuard = guards[1];
      }
      if (prevUnit == null) {
        runner = homeGuard;
        blocker = awayGuard;
      } else {
        runner = prevUnit.side.index == 0 ? awayGuard : homeGuard;
        blocker = prevUnit.side.index == 0 ? homeGuard : awayGuard;
      }
      if (runner != null && blocker != null) {
        // For a high ball the better header wins the runner role by odds of 50 + 5 per shotScore
        // point.
        if (Sprite2.player.posZ > 6144) {
          int edge = blocker.shotScore - runner.shotScore;
          if (Engine.randInt(0, 100) < 50 + edge * 5) {
            Unit swap = blocker;
            blocker = runner;
            runner = swap;
          }
        } else if (runner.fullSpeed < blocker.fullSpeed) {
          Unit swap = blocker;
          blocker = runner;
          runner = swap;
        }
      }
    } else {
      runner = target;
      if (target.enemySide.formation == 1) {
        for (int i = 0; i < 11; i++) {
          Unit candidate;
          if ((candidate = target.enemySide.units[i]).offPitch == 0 && candidate.role == 7) {
            blocker = candidate;
            break;
          }
        }
      } else {
        blocker = leader;
      }
      if (blocker == null) {
        blocker = nearest(1 - runner.side.index, true);
      }
    }
    if (runner != null && blocker != null) {
      // No push while either unit is stunned, fallen, in a run-up or getting up, or while the
      // blocker follows a partner (plan 0).
      if (runner.phase == 9 || runner.pose == 15 || runner.pose == 17 || runner.pose == 31 || blocker.phase == 9 || blocker.pose == 15 || blocker.pose == 17
          || blocker.pose == 31 || blocker.plan == 0) {
        return;
      }
      // Within 2048: a blocker behind the runner, facing it and faster, is placed 1536 beside it.
      // Otherwise the blocker steps 512 sideways, the runner veers 512 when the blocker is
      // straight ahead, and the blocker keeps stepping until 1536 apart.
      if (Engine.magnitude(runner.posX - blocker.posX, runner.posY - blocker.posY) <= 2048) {
        int moved = 0;
        int pushDir = direction(blocker.posX - runner.posX, blocker.posY - runner.posY);
        int blockerSpeed = Engine.distance(blocker.velX, blocker.velY);
        if (runner.isBehind(blocker.posX, blocker.posY)) {
          int backDir = direction(runner.posX - blocker.posX, runner.posY - blocker.posY);
          if (isNear(blocker.facing, backDir) && blockerSpeed > Engine.distance(runner.velX, runner.velY)) {
            int sideDir;
            if (blocker.isLeftOf(runner.posX, runner.posY, blocker.facing)) {
              sideDir = pushDir + 1 & 7;
            } else {
              sideDir = pushDir - 1 & 7;
            }
            step(1536, sideDir);
            blocker.posX = runner.posX + dx;
            blocker.posY = runner.posY + dy;
            blocker.dirty = true;
            blocker.blocked = true;
          }
        } else {
          int runnerDir = runner.facing;
          int sideDir;
          if (runner.isLeftOf(blocker.posX, blocker.posY, runner.facing)) {
            sideDir = runner.facing + 1 & 7;
            if (pushDir == runner.facing) {
              runnerDir = runner.facing - 1 & 7;
            }
          } else {
            sideDir = runner.facing - 1 & 7;
            if (pushDir == runner.facing) {
              runnerDir = runner.facing + 1 & 7;
            }
          }
          step(512, sideDir);
          blocker.posX += dx;
          blocker.posY += dy;
          moved = 1;
          if (pushDir == runner.facing) {
            step(512, runnerDir);
            runner.posX += dx;
            runner.posY += dy;
            runner.dirty = true;
            runner.blocked = true;
          }
          int gap;
          while ((gap = Engine.distance(runner.posX - blocker.posX, runner.posY - blocker.posY)) < 1536) {
            step(512, sideDir);
            blocker.posX += dx;
            blocker.posY += dy;
          }
        }
        // A blocker standing on the runner's last-tick path is moved 1536 beside it.
        if (Engine.segmentBlocked(blocker.posX, blocker.posY, runner.prevX, runner.prevY, runner.posX, runner.posY, 1536)) {
          int sideDir;
          if (runner.isLeftOf(blocker.posX, blocker.posY, runner.facing)) {
            sideDir = runner.facing + 1 & 7;
          } else {
            sideDir = runner.facing - 1 & 7;
          }
          step(1536, sideDir);
          blocker.posX = runner.posX + dx;
          blocker.posY = runner.posY + dy;
          moved = 1;
        }
        // A blocker moved more than twice its speed is pulled halfway back to its previous spot.
        if (Engine.distance(blocker.posX - blocker.prevX, blocker.posY - blocker.prevY) > blockerSpeed << 1) {
          blocker.posX = (blocker.posX + blocker.prevX) / 2;
          blocker.posY = (blocker.posY + blocker.prevY) / 2;
        }
        if (Engine.distance(blocker.posX - runner.posX, blocker.posY - runner.posY) < 1536) {
          scaleTo(1536, blocker.posX - runner.posX, blocker.posY - runner.posY);
          blocker.posX = runner.posX + dx;
          blocker.posY = runner.posY + dy;
          moved = 1;
        }
        // A moved blocker re-faces the ball and is stunned for one tick, unless it is a home unit
        // sprinting in phase 1.
        if (moved != 0 && (!blocker.isHome || blocker.phase != 1 || blocker.action != 7)) {
          blocker.dirty = true;
          blocker.blocked = true;
          if (blocker.facing != blocker.dirToBall) {
            blocker.wantDir = blocker.dirToBall;
          }
          blocker.stun(1);
        }
      }
    }
  }

  /**
   * Phase 7 tick. In dive poses a loose ball within reach is caught or parried, and forced dives
   * tackle in frames 0 to 3. A held ball follows the keeper. The slide stops after a few frames.
   * On finish the unit turns to a lying facing and goes to pose 107, then holds or takes a short
   * stun.
   */
  private void doDive() {
    if (pose >= 100 && pose <= 106) {
      if (target == null && diveKind >= -1 && canReachBall()) {
        int ballSpeed = Engine.distance(Sprite2.player.velX, Sprite2.player.velY);
        int caught = 1;
        int diving = pose >= 100 && pose <= 106 ? 1 : 0;
        // farPost and nearPost test the ball's target y beyond ±18 << 8, with the sign read
        // against facingRight. wrongWay means the dive pose points to the other side.
        int farPost = Sprite2.player.targetY >> 8 > 18 && !side.facingRight || Sprite2.player.targetY >> 8 < -18 && side.facingRight ? 1 : 0;
        int nearPost;
        int wrongWay = (nearPost = Sprite2.player.targetY >> 8 > 18 && side.facingRight || Sprite2.player.targetY >> 8 < -18 && !side.facingRight ? 1 : 0) != 0
            && (pose == 101 || pose == 104 || pose == 106) || farPost != 0 && (pose == 100 || pose == 103 || pose == 105) ? 1
            : 0;
        int excess;
        // A fast ball may be parried. The threshold is 4352 - 192 * level. Example: legFront 3
        // gives 3776. Speed 5000 leaves excess 1224, strength 0, parried when randInt(0, 4) < 2.
        // Excess 3000 gives strength 2, parried when the roll is below 4. The test is skipped
        // after a team-mate's drop.
        if ((lastOutfieldHolder == null || lastOutfieldHolder.side.index != side.index) && (diving != 0 || canReceive())
            && (excess = ballSpeed - (4352 - (kind2 != 11 && kind2 != 0 ? 7 : legFront) * 192)) > 0) {
          if (wrongWay != 0) {
            caught = 0;
          } else {
            int strength;
            if ((strength = excess / 1280) > 2) {
              strength = 2;
            }
            int odds = 4;
            if (pose == 102) {
              odds = 8 - strength;
            }
            if (Engine.displayMode != 0) {
              odds--;
            }
            if (Engine.randInt(0, odds) < strength + 2) {
              caught = 0;
            }
          }
        }
        // Caught: the ball takes the keeper's position and velocity. Its height is 5120 for poses
        // 100 and 101, the keeper's z for 102 to 104, and unchanged for 105 and 106.
        if (caught != 0) {
          Sprite2.player.posX = posX;
          Sprite2.player.posY = posY;
          if (pose != 100 && pose != 101) {
            if (pose != 105 && pose != 106) {
              Sprite2.player.posZ = posZ;
            }
          } else {
            Sprite2.player.posZ = 5120;
          }
          Sprite2.player.velX = velX;
          Sprite2.player.velY = velY;
          Sprite2.player.velZ = 0;
          takeBall();
          saves++;
        } else {
          Sprite2.deflectOff(this);
          takeBall();
          loseBall();
          saves++;
        }
      } else if (diveKind < -1 && (pose == 103 || pose == 104) && frameIndex < 4) {
        doTackle();
      }
      diveTicks++;
    }
    if (hasBall) {
      Sprite2.place(Sprite2.player.posX, Sprite2.player.posY);
      Sprite2.keeperHolding = true;
    }
    // The dive slide stops from frame 2 in poses 103 to 106 and from frame 4 in poses 100 and 101.
    if ((pose == 105 || pose == 106 || pose == 103 || pose == 104) && frameIndex >= 2 || (pose == 101 || pose == 100) && frameIndex >= 4) {
      velY = 0;
      velX = 0;
    }
    if (finished) {
      if (pose == 100 || pose == 101 || pose == 105 || pose == 106 || pose >= 102 && pose <= 104) {
        velX = 0;
        velY = 0;
        if (pose == 103) {
          // Example for pose 103: facing 2 gives (1 / 2 * 2 + 3) & 7 = 3, and facing 6 gives (4 +
          // 3) & 7 = 7.
          wantDir = facing = (facing - 1 & 7) / 2 * 2 + 3 & 7;
        } else if (pose == 104) {
          wantDir = facing = (facing - 1 & 7) / 2 * 2 + 7 & 7;
        } else if (pose != 100 && pose != 105) {
          if (pose == 101 || pose == 106) {
            wantDir = facing = posX > 0 ? 2 : 0;
          }
        } else {
          wantDir = facing = posX > 0 ? 0 : 2;
        }
        setPose(107);
        return;
      }
      if (pose == 107) {
        if (hasBall) {
          holdBall();
          return;
        }
        stun(recoveryTime >> 2);
        return;
      }
      stun(recoveryTime >> 1);
    }
  }

  /**
   * Reach box per dive pose, widened by diveReach (or 256 with flag 0x80) and by 256 in formation 1.
   * The box is tested along the keeper's lateral axis.
   */
  private boolean canReachBall() {
    int left;
    int right;
    int top;
    int bottom;
    if (pose == 102) {
      left = -1536;
      right = 1536;
      top = 6144;
      bottom = 0;
    } else if (pose != 100 && pose != 101) {
      if (pose != 103 && pose != 104) {
        if (pose != 105 && pose != 106) {
          left = -1536;
          right = 1536;
          top = 6144;
          bottom = 0;
        } else {
          left = -3072;
          right = 3072;
          top = 13312;
          bottom = 6144;
        }
      } else {
        left = -4096;
        right = 4096;
        top = 6144;
        bottom = 0;
      }
    } else {
      left = -1536;
      right = 1536;
      top = 13312;
      bottom = 0;
    }
    // Example: pose 103, diveReach 256, formation 0 gives a box from -4352 to 4352, top 6400,
    // bottom -256 raised to 0.
    int extra = (flags & 0x80) != 0 ? 256 : diveReach;
    int near = left - extra;
    int far = right + extra;
    if (extra > 0) {
      top += extra;
      bottom -= extra;
    }
    if (bottom < 0) {
      bottom = 0;
    }
    if (side.formation == 1) {
      near -= 256;
      far += 256;
    }
    // Facings other than 0 and 4 test plane 3 at x = posX + velX across y. Facings 0 and 4 test
    // plane 2 at y across x.
    if (facing != 0 && facing != 4) {
      return Sprite2.player.hitsPlane(3, posX + velX, posY + near, posY + far, posZ + top, posZ + bottom);
    }
    return Sprite2.player.hitsPlane(2, posY, posX + near, posX + far, posZ + top, posZ + bottom);
  }

  /**
   * Starts a keeper dive toward the ball, or toward the spawn point when nobody holds it.
   * diveKind records the kind: -2 forced, 2 close, 3 far low, 4 far high.
   */
  private void startDive(boolean forced) {
    // In roundStage 5 a dive needs diveFlag, which every dive then clears.
    if (Engine.roundStage == 5 && !BattleState.diveFlag) {
      return;
    }
    diveTicks = 0;
    diveKind = forced ? -2 : -1;
    velX = 0;
    velY = 0;
    phase = 7;
    int ballX = target != null ? Sprite2.player.posX : diveX;
    int ballY = target != null ? Sprite2.player.posY : diveY;
    int ballZ = target != null ? Sprite2.player.posZ : diveZ;
    int distance = Engine.distance(ballX - posX, ballY - posY);
    int delta = turnDelta(facing, direction(ballX - posX, ballY - posY));
    // A close ball (under 3072) goes high (poses 100 and 101) above 6144, becomes a standing save
    // (102) under 1536, or else a low dive. velY covers a quarter of the y gap.
    if (!forced && distance < 3072) {
      if (ballZ > 6144) {
        if (delta == 0) {
          if (posX > 0) {
            setPose(Sprite2.player.velY > 0 ? 101 : 100);
          } else {
            setPose(Sprite2.player.velY > 0 ? 100 : 101);
          }
        } else {
          setPose(delta < 0 ? 101 : 100);
        }
      } else if (distance < 1536) {
        setPose(102);
      } else {
        setPose(delta < 0 ? 104 : 103);
      }
      diveKind = 2;
      dy = (ballY - posY) / 4;
      velY = dy;
    } else if (!forced && distance >= 5120) {
      if (distance < 10240) {
        if (BattleState.diveFlag) {
          if (BattleState.diveDir == 1) {
            velY = 1024;
          } else if (BattleState.diveDir == -1) {
            velY = -1024;
          }
          velX = ballX > 0 ? -512 : 512;
        } else {
          dy = (ballY - posY) / 4;
          velY = dy;
        }
        if (ballZ > 6144) {
          setPose(delta < 0 ? 101 : 100);
        } else {
          setPose(delta < 0 ? 104 : 103);
        }
        diveKind = 3;
      } else {
        setPose(delta < 0 ? 104 : 103);
        dy = (ballY - posY) / 4;
        velY = dy;
      }
    } else {
      // A forced dive steps 256 along facing. Others close a quarter of the y gap. A high ball
      // uses poses 105 and 106.
      if (forced) {
        step(256, facing);
      } else {
        dy = (ballY - posY) / 4;
      }
      velY = dy;
      if (ballZ > 6144) {
        setPose(delta < 0 ? 106 : 105);
        diveKind = 4;
      } else {
        setPose(delta < 0 ? 104 : 103);
        diveKind = 3;
      }
    }
    // velY is reversed when positive with flipX clear at positive x, or negative with flipX set at
    // negative x.
    if (velY > 0 && !flipX && posX > 0) {
      velY = -velY;
    } else if (velY < 0 && flipX && posX < 0) {
      velY = -velY;
    }
    BattleState.diveFlag = false;
  }

  /**
   * Slot 0 in live play, at least 2 ticks after a loss, with the ball loose and low (under 3072),
   * within 2048, in its own box and within two steps of facing. A team-mate's drop is ignored
   * until more than 5 ticks have passed.
   */
  private boolean shouldCatch() {
    if (slot == 0 && ticksSinceLoss >= 2 && BattleState.gameMode == 0) {
      if (target == null && (lastOutfieldHolder == null || lastOutfieldHolder.side.index != side.index || ticksSinceLoss > 5) && side.inOwnBox(posX, posY) && dist < 2048
          && Math.abs(turnDelta(dirToBall, facing)) < 3 && Sprite2.player.posZ < 3072) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Velocity is zeroed first, so the ball copies zero x/y velocity and the keeper's z velocity.
   * update()'s phase 8 then moves on to pose 107.
   */
  private void catchBall() {
    velX = 0;
    velY = 0;
    phase = 8;
    mode = phase;
    setPose(turnDelta(facing, dirToBall) < 0 ? 104 : 103);
    Sprite2.player.posX = posX;
    Sprite2.player.posY = posY;
    Sprite2.player.posZ = posZ;
    Sprite2.player.velX = velX;
    Sprite2.player.velY = velY;
    Sprite2.player.velZ = velZ;
    ballCaught = true;
    takeBall();
  }

  /**
   * Holds the ball at height 7168, facing 2 or 6 by facingRight, in pose 108.
   */
  private void holdBall() {
    velX = 0;
    velY = 0;
    Sprite2.place(posX, posY);
    Sprite2.player.posZ = 7168;
    phase = 8;
    mode = phase;
    facing = side.facingRight ? 2 : 6;
    wantDir = facing;
    Sprite2.keeperHolding = true;
    setPose(108);
  }

  /**
   * Targets within 102400 use pose 110, others 109. doKick launches the ball at the contact frame,
   * as kind 10 for 110 and kind 1 for 109.
   */
  private void throwOut() {
    facing = side.facingRight ? 2 : 6;
    wantDir = facing;
    phase = 3;
    mode = 3;
    int distance;
    if ((distance = Engine.distance(moveX - posX, moveY - posY)) < 102400) {
      setPose(110);
      return;
    }
    setPose(109);
  }

  /**
   * True only on the tick a slot 0 unit in throw pose 109 or 110 has just released the ball.
   */
  public static boolean keeperHasBall() {
    if (target == null && prevUnit != null && prevUnit.slot == 0 && (prevUnit.pose == 109 || prevUnit.pose == 110) && ticksSinceLoss == 0) {
      return true;
    }
    return false;
  }

  /**
   * Looks for an outfield team-mate in the x band 91648..135168 on the attacking side and y
   * ±48384, and aims 8192 beyond it, clamped into the band. With nobody there it tries kind 5
   * toward the far-line point, then kind 2 along direction 0 or 4 by the unit's y sign.
   */
  private void pickLongTarget() {
    int areaX = side.facingRight ? 91648 : -135168;
    int areaY = -48384;
    Sprite2 mate;
    if ((mate = pickInArea(side.index, false, areaX, areaY, 43520, 96768)) == null) {
      int goalDir = direction(side.laneOf(135168) - posX, 0 - posY);
      int wingDir = posY > 0 ? 0 : 4;
      if (!findPassTarget(goalDir, 5)) {
        findPassTarget(wingDir, 2);
        return;
      }
    } else {
      if (side.facingRight) {
        passX = Engine.clamp(mate.posX + 8192, 91648, 135168);
      } else {
        passX = Engine.clamp(mate.posX - 8192, -135168, -91648);
      }
      passY = Engine.clamp(mate.posY, areaY, -areaY);
    }
  }

  /**
   * Makes this unit the ball holder. It updates chasee, the one-two runner, guards and last holder,
   * clears all intents and idle states, and may trigger a capture restart for a pendingOffside
   * unit.
   */
  public final void takeBall() {
    // The relay role moves to this unit for its own side and ends for the other side.
    if (chasee != null && chasee != this) {
      if (side.index == chasee.side.index) {
        chasee = this;
      } else {
        chasee = null;
      }
    }
    // A one-two ends when its runner gets the ball, or when any non-defender does.
    if (oneTwoRunners[side.index] != null && (oneTwoRunners[side.index] == this || !defending)) {
      oneTwoPending[side.index] = false;
      oneTwoRunners[side.index] = null;
    }
    // The old holder is demoted before target changes, so prevUnit records it.
    if (target != null) {
      target.hasBall = false;
      prevUnit = target;
    }
    stunUntil = 0L;
    plan = -1;
    if (lastPasser != null && side.index != lastPasser.side.index) {
      lastPasser = null;
    }
    hasBall = true;
    target = this;
    ticksSinceTouch = 0;
    // Taking over from a pursuer starts ticksSinceTouch at 3, which shortens the 7-tick wait in
    // shouldChallenge.
    if (pursuit != null) {
      pursuit = null;
      ticksSinceTouch = 3;
    }
    clearGuards(false, side);
    // Intents, aims and plans are cleared on every unit of leftSide and activeBoard, except when
    // this unit is the kicker outside live play. hasTarget is cleared only on leftSide.
    for (int i = 0; i < 11; i++) {
      Unit home = BattleState.leftSide.units[i];
      if (BattleState.kicker != this || BattleState.gameMode == 0) {
        home.aimDir = -1;
        home.intent = -1;
        home.plan = -1;
        home.hasTarget = false;
        if (home.idle) {
          home.pause2 = 0;
          home.side.changedFlags[home.slot] = true;
          home.idle = false;
        }
        Unit away;
        (away = BattleState.activeBoard.units[i]).aimDir = -1;
        away.intent = -1;
        away.plan = -1;
        if (away.idle) {
          away.pause2 = 0;
          away.side.changedFlags[away.slot] = true;
          away.idle = false;
        }
      }
    }
    if (pendingOffside == this && BattleState.isOffside(this)) {
      BattleState.offsideUnit = this;
      BattleState.enterMode(6, 1 - side.index, posX, posY);
      Engine.pushEvent(side.index, 5);
      return;
    }
    pendingOffside = null;
  }

  /**
   * Drops possession. Tackles also call it on the holder (target.loseBall()). prevUnit takes
   * target before target is nulled, and the keeper and ball-animation flags are cleared only when
   * this unit is the holder.
   */
  public final void loseBall() {
    if (target == this) {
      if (slot == 0) {
        Sprite2.keeperHolding = false;
        Sprite2.ballInAnimation = false;
      } else {
        Sprite2.ballInAnimation = false;
      }
    }
    // For outfield units, lastOutfieldHolder records the holder at the moment of the drop.
    if (slot != 0) {
      lastOutfieldHolder = target;
    }
    hasBall = false;
    prevUnit = target;
    target = null;
    pursuit = null;
    ticksSinceLoss = 0;
    counter = 0;
  }

  /**
   * Same reach rules as canReceive, but every success becomes a random-power shot through
   * prepareKick(4, true). Returns true only for the direct and path-crossing cases.
   */
  private boolean tryChaseShot() {
    if (BattleState.gameMode != 0) {
      return false;
    }
    if (defending && dist < 10240 || !defending && dist < 20480) {
      if (dist <= 2048 && Sprite2.player.posZ <= 6656) {
        orderShot(13312 * (Engine.randInt(1, 12) - Engine.randInt(0, 3)) / 12);
        prepareKick(4, true);
        return true;
      }
      if (Sprite2.player.posZ <= 6656 || Sprite2.pathZ[Sprite2.pathIndex] <= 6656) {
        boolean reachable;
        if (!(reachable = Sprite2.hitsPathSeg(posX, posY, 0)) && Sprite2.state == 0 && prevUnit.side.index == side.index) {
          int nextX = posX + velX;
          int nextY = posY + velY;
          if (Sprite2.hitsPathSeg(nextX, nextY, 0) && Engine.segmentBlocked(Sprite2.pathX[Sprite2.pathIndex], Sprite2.pathY[Sprite2.pathIndex], posX, posY, nextX, nextY, 1536)) {
            reachable = true;
          }
        }
        if (reachable) {
          orderShot(13312 * (Engine.randInt(1, 12) - Engine.randInt(0, 3)) / 12);
          prepareKick(4, true);
        }
        return reachable;
      }
    }
    if (defending && this != pursuit && Sprite2.player.posZ < 12800) {
      if (intent == 4 && slot != 0 && !Sprite2.grounded && Sprite2.hitsPathSeg(side.setX, side.setY, side.setTicks - 1)) {
        orderShot(13312 * (Engine.randInt(1, 12) - Engine.randInt(0, 3)) / 12);
        prepareKick(4, true);
        return false;
      }
      if (done) {
        int volley = 0;
        if (volleyReady && (Sprite2.state == 1 || Sprite2.state == 10) && blockedAhead(2)) {
          volleyReady = false;
          if (Sprite2.pathZ[Sprite2.pathIndex + 2] > 5120 && Sprite2.pathZ[Sprite2.pathIndex + 2] < 7168) {
            volley = 1;
          }
        }
        if (volley != 0) {
          if (Engine.randInt(0, 5) > 3 && intent == 4) {
            side.tactic = 4;
          } else {
            side.tactic = 0;
          }
          orderShot(13312 * (Engine.randInt(1, 12) - Engine.randInt(0, 3)) / 12);
          prepareKick(4, true);
        }
      }
    }
    return false;
  }

  /**
   * Makes this unit its side's only guard and clears the previous one. It records pendingOffside,
   * drops the set play and sprint, and arms the volley check. With a chain pass, side.applyPlan
   * gets a choice and the unit turns toward setX/setY.
   */
  public final void markAsDefender() {
    if (Engine.isHaltedLite()) {
      return;
    }
    if (!defending) {
      if (guards[side.index] != null) {
        guards[side.index].defending = false;
      }
      defending = true;
      if (guards[side.index] != this && BattleState.isOffside(this)) {
        pendingOffside = this;
      }
      guards[side.index] = this;
      side.setPlay = 0;
      dribbleMode = 0;
      sprinting = false;
      volleyReady = true;
      if (side.chainPass) {
        // The kicking side uses plan 0 after a slot 0 kick. Otherwise chance below 10 gives 3,
        // below 20 gives 4, below 30 gives 2, below 50 gives 1, and the rest 0. The receiving side
        // always uses 0.
        int chance = Engine.randInt(0, 99);
        int choice;
        if (side.index == BattleState.lastKickSide) {
          if (prevUnit != null && prevUnit.slot == 0) {
            choice = 0;
          } else if (chance < 10) {
            choice = 3;
          } else if (chance < 20) {
            choice = 4;
          } else if (chance < 30) {
            choice = 2;
          } else if (chance < 50) {
            choice = 1;
          } else {
            choice = 0;
          }
        } else if (prevUnit != null && (prevUnit.slot == 0 || prevUnit.inWideArea())) {
          choice = 0;
        } else {
          choice = 0;
        }
        side.applyPlan(choice);
        int setDir = direction(side.setX - posX, side.setY - posY);
        if (turnDelta(facing, setDir) != 0) {
          turnTo(setDir);
        }
      }
    }
  }

  /**
   * all true clears both sides' guards. Otherwise only team's guard is cleared.
   */
  public static void clearGuards(boolean all, BattleState team) {
    int index = all ? 0 : team.index;
    if (guards[index] != null) {
      guards[index].defending = false;
      guards[index] = null;
    }
    if (all && guards[1 - index] != null) {
      guards[1 - index].defending = false;
      guards[1 - index] = null;
    }
  }

  /**
   * Counts ticks to cover from→to at the given speed, with the same normalisation and arrival
   * range as doMove. It uses and overwrites dx/dy.
   */
  public static int stepsTo(int speed, int fromX, int fromY, int toX, int toY) {
    int steps = 0;
    int range = (speed >> 1) + 256;
    scaleTo(speed, toX - fromX, toY - fromY);
    int magnitude;
    if ((magnitude = Engine.magnitude(dx, dy)) != 0) {
      int scaled = speed * 480 >> 8;
      dx = dx * scaled / magnitude;
      dy = dy * scaled / magnitude;
      range = range * scaled / magnitude;
    }
    while (Engine.distance(toX - fromX, toY - fromY) > range) {
      fromX += dx;
      fromY += dy;
      steps++;
    }
    return steps;
  }

  /**
   * Sets the pose and its looping flag, picks the animation base and the mirrored variant
   * from facing, and plays it. restartAnim forces a restart of the animation.
   */
  public final void setPose(int newPose) {
    this.pose = newPose;
    // Looping poses repeat their animation. Others set finished when done, which update() waits
    // for.
    looping = this.pose == 0 || this.pose == 1 || this.pose == 23 || this.pose == 24 || this.pose == 33 || this.pose == 34
        || this.pose == 37 || this.pose == 39 || this.pose == 61 || this.pose == 62 || this.pose == 56 || this.pose == 57
        || this.pose == 32 || this.pose == 111 || this.pose == 112;
    int frameBase = 0;
    switch (newPose) {
      case 0:
        // Idle frames: slot 0 uses base 10 and live play 0. Outside live play the focus unit in
        // scene 5 or later, except scene 12, uses 160 in gameMode 3 or 155.
        if (slot == 0) {
          frameBase = 10;
          break;
        }
        if (BattleState.gameMode == 0) {
          frameBase = 0;
          break;
        }
        if (side.index == BattleState.focusSide && slot == BattleState.focusSlot && BattleState.scene >= 5 && BattleState.scene != 12) {
          frameBase = BattleState.gameMode == 3 ? 160 : 155;
        }
        break;
      case 1:
      case 34:
        frameBase = 78;
        break;
      case 4:
      case 5:
        // Turn poses with the ball pick a frame set by bodyRight: 2 or less, 3 to 4, 5 or more.
        if (hasBall) {
          if (bodyRight <= 2) {
            frameBase = 55;
            break;
          }
          if (bodyRight >= 5) {
            frameBase = 63;
            break;
          }
          frameBase = 59;
        }
        break;
      case 6:
      case 7:
        if (hasBall) {
          if (bodyRight <= 2) {
            frameBase = 67;
            break;
          }
          if (bodyRight >= 5) {
            frameBase = 73;
            break;
          }
          frameBase = 70;
          break;
        }
        frameBase = 119;
        break;
      case 8:
      case 9:
        frameBase = 146;
        break;
      case 10:
        if (armRight <= 2) {
          frameBase = 35;
          break;
        }
        if (armRight >= 5) {
          frameBase = 45;
          break;
        }
        frameBase = 40;
        break;
      case 11:
        if (oneTwoRunners[side.index] != null && oneTwoRunners[side.index] != this) {
          frameBase = 188;
          break;
        }
        frameBase = 15;
        break;
      case 12:
        frameBase = 114;
        break;
      case 13:
        frameBase = 88;
        break;
      case 14:
        frameBase = 50;
        break;
      case 15:
        frameBase = 109;
        markPending = true;
        break;
      case 16:
        frameBase = 99;
        break;
      case 17:
        frameBase = 141;
        break;
      case 18:
        if (kickPower != 0) {
          frameBase = 193;
          break;
        }
        frameBase = 188;
        break;
      case 19:
      case 20:
        frameBase = 122;
        break;
      case 21:
      case 22:
        frameBase = 130;
        break;
      case 23:
        frameBase = 10;
        break;
      case 24:
        frameBase = 83;
        break;
      case 25:
      case 26:
        frameBase = 126;
        break;
      case 27:
      case 28:
        frameBase = 133;
        break;
      case 29:
      case 30:
        if (armRight <= 2) {
          frameBase = 20;
          break;
        }
        if (armRight >= 5) {
          frameBase = 30;
          break;
        }
        frameBase = 25;
        break;
      case 31:
        frameBase = 136;
        break;
      case 32:
        frameBase = 150;
        break;
      case 33:
        frameBase = 164;
        break;
      case 35:
        frameBase = 173;
        break;
      case 36:
        frameBase = 175;
        break;
      case 37:
        frameBase = 166;
        break;
      case 38:
        frameBase = 171;
        break;
      case 39:
        frameBase = 155;
        break;
      case 40:
        frameBase = 212;
        break;
      case 41:
        frameBase = 217;
        break;
      case 46:
        frameBase = 162;
        break;
      case 47:
        frameBase = 185;
        break;
      case 53:
        frameBase = 198;
        break;
      case 54:
        frameBase = 238;
        break;
      case 55:
        frameBase = 205;
        break;
      case 56:
        frameBase = 151;
        break;
      case 57:
        frameBase = 245;
        break;
      case 60:
        frameBase = 228;
        break;
      case 61:
        frameBase = 233;
        break;
      case 63:
        frameBase = 207;
        break;
      case 64:
        frameBase = 218;
        break;
      case 71:
        frameBase = 251;
        looping = true;
        break;
      case 72:
        frameBase = 249;
        looping = true;
        break;
      case 80:
        frameBase = 247;
        break;
      case 90:
        frameBase = 104;
        markPending = true;
        break;
      case 91:
        frameBase = 223;
        break;
      case 102:
        frameBase = 0;
        break;
      case 103:
      case 104:
        frameBase = 21;
        break;
      case 107:
        if (hasBall) {
          frameBase = 5;
          break;
        }
        frameBase = 136;
        break;
      case 108:
        frameBase = 17;
        break;
      case 109:
        frameBase = 19;
        break;
      case 110:
        frameBase = 25;
        break;
      case 111:
        frameBase = 33;
        break;
      case 112:
        frameBase = 28;
        break;
      default:
        break;
    }
    // Slot 0 uses sprite sheet 0 for poses 1 to 99 and for 107 without the ball, and sheet 1
    // otherwise. A sheet change restarts the animation. Poses 0 and 1 with the ball clear
    // keeperHolding.
    if (slot == 0 && this != Sprite2.referee) {
      if (hasBall && (newPose == 0 || newPose == 1)) {
        Sprite2.keeperHolding = false;
      }
      Sprite sheet;
      if (newPose > 0 && newPose < 100) {
        sheet = Sprite.sprites[0];
      } else if (newPose == 107 && !hasBall) {
        sheet = Sprite.sprites[0];
      } else {
        sheet = Sprite.sprites[1];
      }
      if (animSheet != sheet) {
        restartAnim = true;
        animSheet = sheet;
      }
    }
    int variant;
    // variant is facing - 1 in 0..7. Values above 4 mirror to 8 - variant, so five frames cover
    // eight facings. Example: facing 7 gives 6, mirrored to 2.
    boolean mirror = (variant = facing - 1 & 7) > 4;
    int apply = 1;
    switch (newPose) {
      case 0:
        if (frameBase == 160) {
          if (posY > 0) {
            mirror = true;
          } else {
            mirror = false;
            frameBase = 161;
          }
          variant = 0;
          break;
        }
        if (mirror) {
          variant = 8 - variant;
        }
        break;
      case 1:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 23:
      case 24:
      case 29:
      case 30:
      case 31:
      case 32:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
      case 60:
      case 61:
      case 63:
      case 90:
      case 91:
      case 102:
      case 107:
        if (mirror) {
          variant = 8 - variant;
        }
        break;
      // Four-way poses halve the variant: poses 4, 9, 19 and 25 unmirrored, poses 5, 8, 20 and 26
      // mirrored.
      case 4:
      case 9:
      case 19:
      case 25:
        variant >>= 1;
        mirror = false;
        break;
      case 5:
      case 8:
      case 20:
      case 26:
        variant = 4 - (variant >> 1) & 3;
        mirror = true;
        break;
      case 6:
      case 7:
      case 21:
      case 22:
      case 27:
      case 28:
        if (mirror) {
          variant = 8 - variant >> 1;
          break;
        }
        variant >>= 1;
        break;
      case 33:
      case 35:
      case 38:
      case 46:
      case 53:
        mirror = facing > 4 || facing == 0;
        if (facing > 2 && facing < 7) {
          variant = 1;
          break;
        }
        variant = 0;
        break;
      case 41:
      case 71:
        variant = 0;
        mirror = false;
        break;
      case 47:
        // Pose 47 sets its own mirror, then falls through to pose 55's variant choice.
        mirror = facing > 0 && facing < 5;
      case 55:
        if (facing > 2 && facing < 7) {
          variant = 0;
        } else {
          variant = 1;
        }
        break;
      case 54:
        variant = 0;
        break;
      case 56:
        mirror = facing == 0 || facing >= 5;
        variant = 0;
        if (facing == 0 && side.index == BattleState.facingRightSide) {
          mirror = false;
        }
        break;
      case 57:
        variant = 0;
        mirror = false;
        if (facing == 2) {
          frameBase = 245;
          break;
        }
        if (facing == 6) {
          frameBase = 246;
          break;
        }
        if (facing == 0) {
          frameBase = 245;
          mirror = true;
        }
        break;
      case 62:
        break;
      case 64:
        if (mirror = (variant = variant + 4 & 7) > 4) {
          variant = 8 - variant;
        }
        break;
      case 72:
        variant = 0;
        mirror = true;
        break;
      case 80:
        variant = facing == 2 ? 0 : 1;
        mirror = facing == 6;
        break;
      case 100:
      // Dive poses ignore facing and pick base 15 or 16 and the mirror from the x sign.
      case 105:
        frameBase = posX > 0 ? 16 : 15;
        variant = 0;
        mirror = posX <= 0;
        break;
      case 101:
      case 106:
        frameBase = posX < 0 ? 15 : 16;
        variant = 0;
        mirror = posX >= 0;
        break;
      case 103:
        variant /= 2;
        mirror = false;
        break;
      case 104:
        variant = 4 - (variant >> 1) & 3;
        mirror = true;
        break;
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
        // Slot 0 poses 108 to 112 use variant 0, and a mirrored one also moves to the next base
        // frame.
        variant = 0;
        if (mirror) {
          frameBase++;
        }
        break;
      default:
        // Poses missing from this switch, such as 2 and 3, only update pose and looping.
        apply = 0;
        break;
    }
    if (apply != 0) {
      // Flipping restarts the animation.
      if (flipX != mirror) {
        restartAnim = true;
      }
      flipX = mirror;
      setFrame(frameBase + variant, restartAnim);
      restartAnim = false;
    }
  }

  /**
   * True when the point lies in the half-plane behind the facing, split by the line through the
   * unit perpendicular to it, with y growing toward direction 4. Example: facing 2 (+x) tests
   * offsetX < 0, and facing 1 tests offsetY > offsetX.
   */
  private boolean isBehind(int pointX, int pointY) {
    int offsetX = pointX - posX;
    int offsetY = pointY - posY;
    switch (facing) {
      case 0:
        if (offsetY > 0) {
          return true;
        }
        return false;
      case 1:
        if (offsetY > offsetX) {
          return true;
        }
        return false;
      case 2:
        if (offsetX < 0) {
          return true;
        }
        return false;
      case 3:
        if (offsetY < -offsetX) {
          return true;
        }
        return false;
      case 4:
        if (offsetY < 0) {
          return true;
        }
        return false;
      case 5:
        if (offsetY < offsetX) {
          return true;
        }
        return false;
      case 6:
        if (offsetX > 0) {
          return true;
        }
        return false;
      case 7:
        if (offsetY > -offsetX) {
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * True when the point lies on the side of direction dir + 2. Example: dir 0 tests offsetX > 0,
   * dir 2 tests offsetY > 0, dir 1 tests offsetX + offsetY > 0.
   */
  public final boolean isLeftOf(int pointX, int pointY, int dir) {
    int offsetX = pointX - posX;
    int offsetY = pointY - posY;
    switch (dir) {
      case 0:
        if (offsetX > 0) {
          return true;
        }
        return false;
      case 1:
        if (offsetY > -offsetX) {
          return true;
        }
        return false;
      case 2:
        if (offsetY > 0) {
          return true;
        }
        return false;
      case 3:
        if (offsetY > offsetX) {
          return true;
        }
        return false;
      case 4:
        if (offsetX < 0) {
          return true;
        }
        return false;
      case 5:
        if (offsetY < -offsetX) {
          return true;
        }
        return false;
      case 6:
        if (offsetY < 0) {
          return true;
        }
        return false;
      case 7:
        if (offsetY < offsetX) {
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  // Maps a vector to one of eight compass directions (0 = up, clockwise).
  public static int direction(int x, int y) {
    if (x == 0) {
      if (y > 0) {
        return 4;
      }
      return 0;
    }
    if (y == 0) {
      if (x > 0) {
        return 2;
      }
      return 6;
    }
    int slope;
    // slope is |y / x| * 256. At most 106 (tan 22.5 degrees) is horizontal and at least 618 (tan
    // 67.5 degrees) vertical. Example: (1000, 300) gives 76, direction 2; (1000, 1000) gives 256,
    // direction 3.
    if ((slope = (y << 8) / x) < 0) {
      slope = -slope;
    }
    if (slope <= 106) {
      if (x > 0) {
        return 2;
      }
      return 6;
    }
    if (slope >= 618) {
      if (y > 0) {
        return 4;
      }
      return 0;
    }
    if (x > 0) {
      if (y > 0) {
        return 3;
      }
      return 1;
    }
    if (y > 0) {
      return 5;
    }
    return 7;
  }

  // Signed shortest turn from one direction to another, in the range -3..4.
  public static int turnDelta(int from, int to) {
    // Example: from 7 to 1 gives -6 + 8 = 2, and from 1 to 7 gives 6 - 8 = -2. Opposite facings
    // always give +4, never -4.
    int delta;
    if ((delta = to - from) > 4) {
      return delta - 7 - 1;
    }
    if (delta < -3) {
      return delta + 7 + 1;
    }
    return delta;
  }

  /**
   * True when the directions are equal or one step apart, with 7 and 0 counted as adjacent.
   */
  public static boolean isNear(int from, int to) {
    int delta;
    if ((delta = to - from) < 2 && delta > -2 || delta == 7 || delta == -7) {
      return true;
    }
    return false;
  }

  /**
   * True within two steps, with wrap-around deltas of ±6 and ±7 included.
   */
  private static boolean isWithinTwo(int from, int to) {
    int delta;
    if ((delta = to - from) < 3 && delta > -3 || delta > 5 || delta < -5) {
      return true;
    }
    return false;
  }

  /**
   * Grades the gap between two directions: 0 same, 1 one step, 2 two steps, 3 three steps, 4
   * opposite.
   */
  private static int angleClass(int from, int to) {
    int delta;
    if ((delta = to - from) == 0) {
      return 0;
    }
    if (isNear(from, to)) {
      return 1;
    }
    if (isWithinTwo(from, to)) {
      return 2;
    }
    if (delta != -4 && delta != 4) {
      return 3;
    }
    return 4;
  }

  /**
   * Writes a length-long vector for compass dir into dx/dy. Diagonals scale by 362 / 512, about
   * 0.707. Example: 1536 toward 3 gives 1086 on both axes. Any other dir leaves dx/dy unchanged.
   */
  public static void step(int length, int dir) {
    switch (dir) {
      case 0:
        dx = 0;
        dy = -length;
        return;
      case 1:
        dx = length * 362 >> 9;
        dy = -dx;
        return;
      case 2:
        dx = length;
        dy = 0;
        return;
      case 3:
        dx = dy = length * 362 >> 9;
        return;
      case 4:
        dx = 0;
        dy = length;
        return;
      case 5:
        dy = length * 362 >> 9;
        dx = -dy;
        return;
      case 6:
        dx = -length;
        dy = 0;
        return;
      case 7:
        dx = -(length * 362 >> 9);
        dy = dx;
        break;
      default:
        break;
    }
  }

  /**
   * Scales the vector by length / distance, so it ends up length long. A zero vector gives 0,0.
   */
  public static void scaleTo(int length, int vectorX, int vectorY) {
    int distance;
    if ((distance = Engine.distance(vectorX, vectorY)) == 0) {
      dy = 0;
      dx = 0;
      return;
    }
    dx = length * vectorX / distance;
    dy = length * vectorY / distance;
  }

  /**
   * Normalises step's vector to length * 480 / 256, the same factor doMove applies to velocities.
   * Example: 780 gives 1462.
   */
  public static void stepScaled(int length, int dir) {
    step(length, dir);
    int scaled = length * 480 >> 8;
    int magnitude;
    if ((magnitude = Engine.magnitude(dx, dy)) != 0) {
      dx = dx * scaled / magnitude;
      dy = dy * scaled / magnitude;
    }
  }

  /**
   * Like stepScaled but for an arbitrary vector. It also returns range scaled by the same factor,
   * or 0 when range or the magnitude is 0.
   */
  public static int scaleToWithRange(int length, int vectorX, int vectorY, int range) {
    scaleTo(length, vectorX, vectorY);
    int scaled = length * 480 >> 8;
    int magnitude;
    if ((magnitude = Engine.magnitude(dx, dy)) != 0) {
      dx = dx * scaled / magnitude;
      dy = dy * scaled / magnitude;
      if (range != 0) {
        return range * scaled / magnitude;
      }
    }
    return 0;
  }

  /**
   * x at least 48128 into the side's direction with |y| at least 24064.
   */
  private boolean inWideArea() {
    if ((side.facingRight ? posX >= 48128 : posX <= -48128) && (posY >= 24064 || posY <= -24064)) {
      return true;
    }
    return false;
  }

  private static boolean isTurnPose(int value) {
    if (value >= 2 && value <= 9) {
      return true;
    }
    return false;
  }

  /**
   * Starts a one-two run along the side's forward direction from the current x.
   */
  private void startOneTwoRun() {
    oneTwoRunners[side.index] = this;
    oneTwoStartX[side.index] = posX;
    ready = true;
    mode = 1;
    phase = 1;
    // finished lets the phase 1 branch of update() dispatch the run on the next tick.
    finished = true;
    wantDir = side.pickDir(2);
    facing = side.pickDir(2);
  }

  /**
   * Records up to 4 trail entries of 8 bytes each (a ring in trailRing): pose cell, flags and
   * projected x/y as little-endian shorts. The path mark slots cycle 0..9.
   */
  private void updateTrail() {
    // displayMode 2 records run-up pose 15 every tick, with a cell chosen by facing, and other
    // moving poses every fourth tick in cell 6. displayMode 1 records moving units every fourth
    // tick in cell 0.
    if (Engine.displayMode == 2) {
      if (pose == 15) {
        int base = trailIdx * 8;
        trailRing[base + 0] = 7;
        int cell;
        if (facing == 4) {
          cell = 3;
        } else if (facing != 2 && facing != 3 && facing != 7) {
          cell = 2;
        } else {
          cell = 4;
        }
        trailRing[base + 1] = (byte) cell;
        trailRing[base + 2] = Sprite.sprites[7].cellFlags[cell];
        trailRing[base + 3] = 0;
        Engine.project(posX, posY, posZ);
        trailRing[base + 4] = (byte) (Engine.projX & 0xff);
        trailRing[base + 4 + 1] = (byte) (Engine.projX >> 8 & 0xff);
        trailRing[base + 6] = (byte) (Engine.projY & 0xff);
        trailRing[base + 6 + 1] = (byte) (Engine.projY >> 8 & 0xff);
        trailIdx = (trailIdx + 1) % 4;
      } else if (trailTick++ % 4 == 0 && (velX != 0 || velY != 0)) {
        int base = trailIdx * 8;
        trailRing[base + 0] = 7;
        trailRing[base + 1] = 6;
        trailRing[base + 2] = Sprite.sprites[7].cellFlags[6];
        trailRing[base + 3] = 0;
        Engine.project(posX, posY, posZ);
        trailRing[base + 4] = (byte) (Engine.projX & 0xff);
        trailRing[base + 4 + 1] = (byte) (Engine.projX >> 8 & 0xff);
        trailRing[base + 6] = (byte) (Engine.projY & 0xff);
        trailRing[base + 6 + 1] = (byte) (Engine.projY >> 8 & 0xff);
        trailIdx = (trailIdx + 1) % 4;
      }
    } else if (Engine.displayMode == 1 && trailTick++ % 4 == 0 && (velX != 0 || velY != 0)) {
      int base = trailIdx * 8;
      trailRing[base + 0] = 7;
      trailRing[base + 1] = 0;
      trailRing[base + 2] = Sprite.sprites[7].cellFlags[0];
      trailRing[base + 3] = 0;
      Engine.project(posX, posY, posZ);
      trailRing[base + 4] = (byte) (Engine.projX & 0xff);
      trailRing[base + 4 + 1] = (byte) (Engine.projX >> 8 & 0xff);
      trailRing[base + 6] = (byte) (Engine.projY & 0xff);
      trailRing[base + 6 + 1] = (byte) (Engine.projY >> 8 & 0xff);
      trailIdx = (trailIdx + 1) % 4;
    }
    // Mark slots form a ring of 10 with 4 ints each: cell plus mirror bit 64, a counter, and the
    // projected x/y. The position keeps updating during poses 15 and 90 while the counter is below
    // 4.
    if (markPending) {
      markSlot = Engine.markCursor++;
      if (Engine.markCursor >= 10) {
        Engine.markCursor = 0;
      }
      int base = markSlot * 4;
      int mirrorBit = 0;
      int cell;
      if ((cell = facing - 1 & 7) > 4) {
        cell = 8 - cell;
        mirrorBit = 64;
      }
      Engine.markSlots[base] = 0 + cell | mirrorBit;
      Engine.markSlots[base + 1] = 0;
      markPending = false;
    }
    if (markSlot >= 0 && (pose == 15 || pose == 90)) {
      int base = markSlot * 4;
      if (Engine.markSlots[base + 1] < 4) {
        Engine.project(posX, posY, posZ);
        Engine.markSlots[base + 2] = Engine.projX;
        Engine.markSlots[base + 3] = Engine.projY;
      }
    }
    // An invisible unit invalidates all four trail entries by writing -1 into their first byte.
    if (!visible) {
      for (int i = 0; i < 4; i++) {
        trailRing[i * 8] = -1;
      }
    }
  }
}
