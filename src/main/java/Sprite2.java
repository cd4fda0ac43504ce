import javax.microedition.lcdui.Graphics;

public class Sprite2
{

    /**
     * Builds the object, fills in its animation and bound fields, and stores it in sprites[slot].
     * The slot must be below 57, the array size set in setup, and bound needs at least four
     * entries in the order left, top, right, bottom.
     */
    public static Sprite2 create(boolean isUnit, int slot, int type, int animIndex, int projectMode, int bound[])
    {
        Sprite2 gameobj = null;
        if(isUnit)
        {
            gameobj = new Unit();
        } else
        {
            gameobj = new Sprite2();
        }
        gameobj.kind = type;
        gameobj.animIndex = animIndex;
        gameobj.projectMode = projectMode;
        gameobj.animSheet = Sprite.sprites[type];

        gameobj.boundLeft = bound[0];
        gameobj.boundTop = bound[1];
        gameobj.boundRight = bound[2];
        gameobj.boundBottom = bound[3];
        sprites[slot] = gameobj;
        return gameobj;
    }

    public static void setup()
    {
        // sides[0] is always leftSide and sides[1] is always activeBoard, so code that indexes
        // sides by index depends on this order.
        BattleState.sides = new BattleState[2];
        BattleState.leftSide = new BattleState();
        BattleState.activeBoard = new BattleState();
        BattleState.sides[0] = BattleState.leftSide;
        BattleState.sides[1] = BattleState.activeBoard;

        sprites = new Sprite2[57];
        drawList = new Sprite2[57];
        int slot = 0;

        // Slot order is fixed: player first, then the two kind 1 units, the 35 kind 0 units, and
        // last the scenery. spriteCount ends up as the total of created sprites.
        player = create(false, slot++, 2, 0, 0, pointBound);

        // Each side's units[0] is its kind 1 unit, and the kind 0 units fill units[1..17]. i from
        // 0 to 16 go to leftSide slots 1..17; i from 17 to 33 go to activeBoard slots 1..17
        // through i - 16; i = 34 becomes referee with animation 82.
        for (int i = 0; i < 2; i++)
        {
            Sprite2 unit = create(true, slot++, 1, 0, 0, unitBound);
            BattleState.sides[i].units[0] = (Unit)unit;
        }

        for (int i = 0; i < 35; i++)
        {
            Sprite2 unit;
            if(i < 34)
                unit = create(true, slot++, 0, 0, 0, unitBound);
            else
                unit = create(true, slot++, 0, 82, 0, unitBound);

            if(i < 17)
                BattleState.leftSide.units[i + 1] = (Unit)unit;
            else
                if(i < 34)
                    BattleState.activeBoard.units[i - 16] = (Unit)unit;
                else
                    referee = (Unit)unit;
        }

        ballShadow = create(false, slot++, 4, 2, 3, pointBound);
        ballShadow.looping = true;

        cameraTarget = create(false, slot++, 4, 7, 1, pointBound);
        cameraTarget.looping = true;

        rightGoal = create(false, slot++, 3, 1, 1, rightGoalBound);
        rightGoal.posX = rightGoal.screenX = 2121;
        rightGoal.posY = rightGoal.screenY = 276;
        rightGoal.looping = false;

        leftGoal = create(false, slot++, 3, 0, 1, leftGoalBound);
        leftGoal.posX = leftGoal.screenX = 663;
        leftGoal.posY = leftGoal.screenY = 844;
        leftGoal.looping = false;

        shotEffect = create(false, slot++, 5, 0, 3, pointBound);

        wallRight = create(false, slot++, 9, 3, 0, unitBound);

        wallLeft = create(false, slot++, 10, 0, 0, wideBound);
        wallLeft.posX = -2560;
        wallLeft.posY = -89856;

        barrierA = create(false, slot++, 10, 0, 1, wideBound);
        // Only barrierA and barrierB share kind 10 with projectMode 1 here; wallLeft differs only by
        // its projectMode of 0 and the fixed position set above.
        barrierB = create(false, slot++, 10, 0, 1, wideBound);

        trackStart = create(false, slot++, 4, 4, 3, pointBound);
        trackStart.looping = true;

        trackEnd = create(false, slot++, 4, 3, 3, pointBound);
        trackEnd.looping = true;

        // The bindSide calls need every unit to exist already, so they run after all sprites
        // are created.
        spriteCount = slot;
        BattleState.leftSide.bindSide(0);
        BattleState.activeBoard.bindSide(1);
    }

    public final void setFrame(int index, boolean reset)
    {
        // When reset is false and the animation is already on this index, the call does nothing,
        // so a running animation is not restarted.
        if(!reset && this.animIndex == index)
            return;
        this.animIndex = index;
        frameIndex = 0;
        frameTick = 0;
        finished = false;

        int idx = 0;
        try{
            // If cellStart throws for this index, idx stays 0, so the frame value falls back to
            // the first cell.
            idx = animSheet.cellStart[this.animIndex] * 5;
        }catch(RuntimeException e){
        }
        frameValue = animSheet.cellData[idx] & 255;
        // A frame value packs ten bits: the low eight come from the first byte of the five byte
        // cell, and the top two bits of the fifth byte (mask 192) become bits 8 and 9. For
        // example, a first byte of 0x12 with a fifth byte of 0xC0 gives 0x312.
        frameValue |= (animSheet.cellData[idx + 4] & 192) << 2;
    }

    public final void advanceFrame()
    {
        // While gameState is 2, animations stay frozen on their current frame.
        if(Engine.gameState == 2)
            return;
        frameTick++;
        try{
            // The second byte of the current cell holds how many ticks the frame lasts; the frame
            // only advances once frameTick reaches it.
            if(frameTick < (animSheet.cellData[(animSheet.cellStart[animIndex] + frameIndex) * 5 + 1] & 255))
                return;
        }catch(Exception e){
            System.out.println("array index out! --add by mkato");
            return;
        }
        frameIndex++;
        // cellFlags[animIndex] holds the frame count of the animation. A looping sprite wraps back to
        // frame 0; any other sprite stays on its last frame, and finished is set to true either
        // way.
        if(frameIndex >= animSheet.cellFlags[animIndex])
        {
            // A kind 0 sprite that finishes an animation with an index from 35 to 49 clears the
            // shared ballInAnimation flag.
            if(kind == 0 && animIndex >= 35 && animIndex <= 49)
                ballInAnimation = false;
            finished = true;
            if(looping)
                frameIndex = 0;
            else
                frameIndex--;
        }
        int idx = (animSheet.cellStart[animIndex] + frameIndex) * 5;
        frameValue = animSheet.cellData[idx] & 255;
        frameValue |= (animSheet.cellData[idx + 4] & 192) << 2;
        frameTick = 0;
    }

    public final void updateVisible(int x/*camera.x*/, int y/*camera.y*/)
    {
        // Only a sprite with projectMode 0 is projected from world position every frame; any other
        // sprite keeps the screenX and screenY it was given.
        if(projectMode == 0)
        {
            Engine.project(posX, posY, posZ);
            screenX = Engine.projX;
            screenY = Engine.projY;
            // The player is projected a second time with z = 0. This gives its ground point, which
            // is where draw places the ballShadow.
            if(kind == 2)
            {
                Engine.project(posX, posY, 0);
                shadowScreenX = Engine.projX;
                shadowScreenY = Engine.projY;
            }
        }
        // Visibility tests the sprite's bound box, offset by its screen position, against a 240
        // wide window starting at x, and a window starting at y whose bottom edge is y + 260 - 18
        // = y + 242.
        visible = screenX + boundRight >= x && screenX + boundLeft <= x + 240 && screenY + boundBottom >= y && screenY + boundTop <= (y + 260) - 18;
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY)
    {
        int dx = screenX - cameraX;
        int dy = screenY - cameraY;
        int color = 0x00;
        Engine.nearestId = 0;
        if(kind == 2)
        {
            if (Engine.difficulty == 1)
                color = 0x01;
            // Unless debugMode is on, the player is hidden while keeperHolding or ballInAnimation
            // is set, or while Unit.keeperHasBall() is true.
            if (!debugMode && (keeperHolding || ballInAnimation || Unit.keeperHasBall()))
            {
               return;
            }
        }
        if(kind == 0)
        {
            Unit unit = (Unit)this;
            if(unit == referee && BattleState.scene == 12)
            {
                if (Engine.frameSlots[Engine.currentSlot][0] == 0)
                    color = 0x02;
                else
                    color = Engine.currentSlot;
            } else
            {
                if(unit.offPitch != 0)
                    return;
                if(Engine.displayMode == 2)
                    color = 0 + unit.side.index;
                else
                if(this == referee)
                    color = Engine.unitStats[9];
                else
                    color = Engine.unitStats[unit.side.index * 540 + Engine.slotIndex[0][unit.slot] * 18 + 9];
                if(unit.side != null && Unit.nearest(unit.side.index, true) == unit)
                {
                    // nearestId packs the team into the high nibble and the unit slot into the low
                    // nibble, for example team 1 slot 3 gives 0x13. This assumes a slot below 16.
                    Engine.nearestId = (unit.side.index << 4) + unit.slot;
                    if(unit.side.index == 0){
                        // In statusBits, bits 0x100 and 0x200 hold the cardPoints and unfit state of
                        // team 0's nearest unit, and bits 0x400 and 0x800 hold the same for team
                        // 1.
                        if(unit.cardPoints == 1)
                            Engine.statusBits |= 0x100;
                        else
                            Engine.statusBits &= 0xfffffeff;
                        if(unit.unfit)
                            Engine.statusBits |= 0x200;
                        else
                            Engine.statusBits &= 0xfffffdff;
                    }
                    if(unit.side.index == 1){
                        if(unit.cardPoints == 1)
                            Engine.statusBits |= 0x400;
                        else
                            Engine.statusBits &= 0xfffffbff;
                        if(unit.unfit)
                            Engine.statusBits |= 0x800;
                        else
                            Engine.statusBits &= 0xfffff7ff;
                    }
                }
                Unit target = null;
                if(Unit.target != null)
                    target = Unit.target;
                else if(Unit.pursuit != null)
                    target = Unit.pursuit;
                if(unit.side != null && target == unit)
                {
                    // The low byte of statusBits holds the packed team and slot of the current
                    // target. The value 0x20 means there is no target. The bits above the low byte
                    // are kept, but only up to 0xff00.
                    Engine.statusBits &= 0xff00;
                    Engine.statusBits |= (unit.side.index << 4) + unit.slot;
                } else
                if(target == null)
                {
                    Engine.statusBits &= 0xff00;
                    Engine.statusBits |= 0x20;
                }
            }
        } else
        if(kind == 1)
        {
            Unit cursor = (Unit)this;
            if(cursor.offPitch != 0)
                return;

            color = 2 + cursor.side.index;

            // Bit 0x80 is added to the color of a cursor unit whenever the player is neither
            // keeperHolding nor leading.
            if(!keeperHolding && !Unit.keeperHasBall())
                color |= 0x80;
            if(cursor.side != null && Unit.nearest(cursor.side.index, true) == cursor)
                Engine.nearestId = (cursor.side.index << 4) + cursor.slot;
            if(cursor.side != null && Unit.target == cursor)
            {
                Engine.statusBits &= 0xff00;
                Engine.statusBits |= (cursor.side.index << 4) + cursor.slot;
            } else
            if(Unit.target == null)
            {
                Engine.statusBits &= 0xff00;
                Engine.statusBits |= 0x20;
            }
        }else
        {
            if(animSheet.type == 3)
                color = Engine.pieceIndex;
        }

        if(kind == 2 && !debugMode)
        {
            // The ballShadow is drawn first so that it appears under the player. It uses frame 1
            // below height 3840 and frame 2 above, and because reset is false it does not restart
            // each frame.
            ballShadow.setFrame(player.posZ < 3840 ? 1 : 2, false);
            ballShadow.screenX = shadowScreenX;
            ballShadow.screenY = shadowScreenY;
            ballShadow.draw(graphics, cameraX, cameraY);
        }

        Engine.drawSprite(animSheet.type, dx, 0 + dy, flipY, flipX, frameValue, color);
        if(Engine.difficulty == 2 && kind == 2){
            for(int k = 0; k < 4; k++){
                // At difficulty 2 the four skid points are copied into pieceBuf from entry 70 on,
                // three shorts each, moved into camera space. The z value is copied unchanged.
                Engine.pieceBuf[70 + k*3 + 2] = (short)skidMarks[k*3+2];
                Engine.pieceBuf[70 + k*3 + 0] = (short)(skidMarks[k*3+0] - Engine.cameraOffX);
                Engine.pieceBuf[70 + k*3 + 1] = (short)(skidMarks[k*3+1] - Engine.cameraOffY);
            }
        }
    }

    public final void updatePhysics()
    {
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        if(kind == 2)
        {
            // When keeperHolding is set and Unit.target exists, the player's x and y are taken from the
            // target before the path step below changes them again.
            if(keeperHolding && Unit.target != null)
            {
                posX = Unit.target.posX;
                posY = Unit.target.posY;
            }
            if(state == 7 || state == 6)
            {
                posX += velX;
                posY += velY;
                posZ += velZ;
            } else
            {
                posX = pathX[pathIndex];
                posY = pathY[pathIndex];
                posZ = pathZ[pathIndex];
                // pathIndex stops at 94, so that pathIndex + 5 still falls inside the 100 entry
                // path arrays, as hitsPath and computeLanding index ahead by up to 5.
                if (pathIndex < 94)
                    pathIndex++;

            }
            if(posZ < 0)
                posZ = 0;
            // ball is outside the field
            if(BattleState.gameMode == 0 && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016))
            {
                Unit unit = Unit.target != null ? Unit.target : Unit.prevUnit;
                // outOfFieldTicks counts consecutive out of field frames. It goes up while the player is
                // inside the goal box (|x| from 135168 to 141824, |y| < 9216, z < 11776) and down
                // otherwise. Each count resets to 0 when the direction changes.
                if(Math.abs(player.posX) > 135168 && Math.abs(player.posX) < 141824 && player.posY > -9216 && player.posY < 9216 && player.posZ < 11776)
                {
                    outOfFieldTicks++;
                    if(outOfFieldTicks < 0)
                        outOfFieldTicks = 0;
                } else
                {
                    outOfFieldTicks--;
                    if(outOfFieldTicks > 0)
                        outOfFieldTicks = 0;
                }
                // After five frames in a row inside the goal, the goal counts as scored. In
                // roundStage 5 only penaltyScored is set instead.
                if(outOfFieldTicks >= 5)
                {
                    if(Engine.roundStage == 5)
                    {
                        BattleState.penaltyScored = true;
                    } else
                    {
                        int scoreSide;
                        // The side that scores is chosen by which goal was entered, through
                        // facingRightSide. The side that conceded receives the restart.
                        if(posX > 0)
                            scoreSide = BattleState.facingRightSide;
                        else
                            scoreSide = 1 - BattleState.facingRightSide;
                        BattleState.enterMode(1, 1 - scoreSide, 0, 1536);
                        BattleState.sides[scoreSide].goals++;
                        // bigLeadSide names a side only once its lead is more than two; otherwise
                        // it is -1.
                        if(BattleState.sides[scoreSide].goals - BattleState.sides[1 - scoreSide].goals > 2)
                            BattleState.bigLeadSide = scoreSide;
                        else
                        if(BattleState.sides[1 - scoreSide].goals - BattleState.sides[scoreSide].goals > 2)
                            BattleState.bigLeadSide = 1 - scoreSide;
                        else
                            BattleState.bigLeadSide = -1;
                        Engine.resetRound();
                        Engine.startRound(scoreSide);
                        if(!Audio.muted)
                        {
                            Engine.needsRedraw = true;
                            Engine.forceDraw = true;
                            Engine.pending = true;
                            Engine.stepCount = 1;
                            Engine.dirty = true;
                            Engine.camA = Engine.camC = Engine.camB;
                            Engine.camD = Engine.camE;
                            System.arraycopy(Engine.savedBuf, 0, Engine.copyBuf, 0, Engine.savedBuf.length);
                        }
                        BattleState.sides[scoreSide].award(30);
                        BattleState.sides[1 - scoreSide].deduct(30);
                    }
                } else
                if(Engine.roundStage != 5 && outOfFieldTicks <= -2)
                {
                    if(unit.side.facingRight ? posX < -135168 : posX > 135168)
                    {
                        BattleState.enterMode(5, 1 - unit.side.index, unit.side.facingRight ? -134400 : 134400, posY <= 0 ? -85248 : 85248);
                        Engine.project(posX, posY, 0);
                        Engine.placeAt(false, Engine.projX, Engine.projY, 1, -1);
                    } else
                    if(unit.side.facingRight ? posX > 135168 : posX < -135168)
                    {
                        BattleState.enterMode(4, 1 - unit.side.index, unit.side.facingRight ? 121856 : -121856, player.posY > 0 ? 10240 : -10240);
                    } else
                    if(posY > 86016 || posY < -86016)
                    {
                        BattleState.enterMode(3, 1 - unit.side.index, posX, posY <= 0 ? -87040 : 87552);
                    }
                }
            } else
            {
                outOfFieldTicks = 0;
            }
            if(state == 0 && !grounded)
            {
                // While a state 0 flight is still in the air, crossing the target line lands it,
                // and the method returns at once.
                if(Engine.crossedLine(targetX, targetY, posX, posY, prevX, prevY))
                {
                    grounded = true;
                    bounced = true;
                    return;
                }
                if(Engine.difficulty == 2 && velZ <= 0 && posZ <= 0)
                {
                    grounded = true;
                    return;
                }
            }
        } else
        if(kind != 9 && kind != 10)
        {
            posX += velX;
            posY += velY;
            posZ += velZ;
            if(posZ < 0)
                posZ = 0;
            Unit unit = (Unit)this;
            // With keepOffBall set, a kind 0 unit that has isHome set cannot come within 30720 of the
            // player; its move is reverted.
            if(BattleState.keepOffBall && kind == 0 && unit.isHome && Engine.distance(player.posX - posX, player.posY - posY) < 30720)
            {
                posX = prevX;
                posY = prevY;
                posZ = prevZ;
            }
            // This only triggers on the frame a unit first leaves the field, since the previous
            // position must still be inside. The unit is clamped back to the edge. If it was
            // holding the ball, it releases the player outward along its own direction of travel, at
            // magnitude 5120.
            if((BattleState.gameMode == 0 || BattleState.scene == 3) && (!unit.isHome || unit == Unit.target || unit == Unit.pursuit) && (posY > 86016 || posY < -86016 || posX > 135168 || posX < -135168) && prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016)
            {
                int direction = Unit.direction(posX - prevX, posY - prevY);
                posX = Engine.clamp(posX, -135168, 135168);
                posY = Engine.clamp(posY, -86016, 86016);
                if(unit.hasBall)
                {
                    unit.loseBall();
                    Unit.step(5120, direction);
                    launchTo(0, player.posX + Unit.dx, player.posY + Unit.dy, 0, -1, -1);
                }
                unit.standStill();
            }
        }
    }

    public static boolean hitsPath(int x, int y, int time)
    {
        if(state != 7 && state != 6)
        {
            // time + pathIndex has to stay below 100, the size of the path arrays.
            int i = time + pathIndex;
            return Engine.inReach(x, y, player.posX, player.posY, pathX[i], pathY[i], 1536);
        } else
        {
            return false;
        }
    }

    public static boolean hitsPathSeg(int x, int y, int time)
    {
        if(state != 7 && state != 6)
        {
            // For time 0 the segment runs from the player's current position; for later times it
            // runs between path points i - 1 and i.
            if(time == 0)
                return Engine.inReach(x, y, player.posX, player.posY, pathX[pathIndex], pathY[pathIndex], 1536);
            int i = time + pathIndex;
            return Engine.inReach(x, y, pathX[i - 1], pathY[i - 1], pathX[i], pathY[i], 1536);
        } else
        {
            return false;
        }
    }

    public static boolean inRightGoalFace()
    {
        Engine.project(player.posX, player.posY, player.posZ);
        int x = Engine.projX;
        int y = Engine.projY;
        // The goal face region is 2121..2247 by 230..316 in screen space, the rightGoal sprite's screen
        // position plus its bound box. Points at y >= 276 are outside, and so is the sloped corner
        // where (x - 2121) / 126 >= (y - 230) / 40 holds above y 270.
        if(x >= 2121 && x <= 2247 && y >= 230 && y <= 316)
        {
            if(y >= 276)
                return false;
            if(y <= 270 && (x - 2121) * 40 >= (y - 230) * 126)
                return false;
            return true;
        }
        return false;
    }

    public static boolean inGoalNet()
    {
        // The goal net box is narrower than the goal box used for outOfFieldTicks, reaching only to
        // |x| 139776 instead of 141824.
        if(Math.abs(player.posX) > 135168 && Math.abs(player.posX) < 139776 && player.posY > -9216 && player.posY < 9216 && player.posZ < 11776)
            return true;
        return false;
    }

    public static boolean isAirborne()
    {
        if(player.posX > 0)
        {
            if(player.posX > 135168 && player.posZ <= 11776 && (inGoalNet() ? !inRightGoalFace() : player.posY < 9216))
                return false;
            return true;
        }
        // On the negative side the test compares only against the outer x bound, and it does not
        // reject posY values below -9216.
        return !(player.posX >= -139776 && player.posY <= 9216 && player.posZ <= 11776);
    }

    public static void rebuildPath(int power, int bendDir)
    {
        // The player's whole motion state is saved here and restored at the end, so this only
        // fills the path arrays and resets pathIndex to 0. The player itself does not move.
        int origX = player.posX;
        int origY = player.posY;
        int origZ = player.posZ;
        int origVX = player.velX;
        int origVY = player.velY;
        int origVZ = player.velZ;
        int origDragX = player.dragX;
        int origDragY = player.dragY;
        int origGravity = player.gravity;
        boolean origBounced = bounced;
        boolean origGrounded = grounded;

        int endStep = -1;
        // The loop simulates up to 100 steps. endStep marks the first step where the flight meets
        // the target (state 2 with power) or touches the ground. If neither happens, endStep stays
        // -1 and there is no bend and no tail.
        for(int i = 0; i < 100; i++)
        {

            grounded = false;
            bounced = false;
            player.applyGravity();

            player.posX += player.velX;
            player.posY += player.velY;
            player.posZ += player.velZ;

            // For a state 2 shot with power, the path stops at the step where it has reached
            // targetZ and passed targetX on the side the shot heads toward. That side is taken
            // from the sign of the starting x.
            if(state == 2 && power > 0 && player.posZ >= player.targetZ && (origX > 0 ? player.posX >= player.targetX : player.posX <= player.targetX))
            {
                endStep = i;
                pathX[endStep] = player.posX;
                pathY[endStep] = player.posY;
                pathZ[endStep] = player.posZ;
                pathGrounded[endStep] = grounded;
                pathBounced[endStep] = bounced;
                break;
            }
            if(player.posZ >= 0)
            {
                pathX[i] = player.posX;
                pathY[i] = player.posY;
                pathZ[i] = player.posZ;
                pathGrounded[i] = grounded;
                pathBounced[i] = bounced;
                continue;
            }
            player.posZ = 0;
            endStep = i;
            pathX[endStep] = player.posX;
            pathY[endStep] = player.posY;
            pathZ[endStep] = player.posZ;
            pathGrounded[endStep] = grounded;
            pathBounced[endStep] = bounced;
            // States 1 and 10 move their target to the actual touchdown point.
            if(state == 10 || state == 1)
            {
                player.targetX = player.posX;
                player.targetY = player.posY;
            }
            break;
        }

        // bend the path sideways into an arc
        if(power > 0 && endStep != -1)
        {
            // When bendDir is 0 it is chosen here. State 2 bends by the quadrant of the endpoint.
            // Other states bend away from the nearest touchline, unless the start lies in the
            // corner beyond |x| 131328 and |y| 82176, in which case the bend flips.
            if(bendDir == 0)
            {
                if(state == 2)
                {
                    if(player.posY > 0 ^ player.posX > 0)
                        bendDir = -1;
                    else
                        bendDir = 1;
                } else
                {
                    if(origX > 0)
                    {
                        if(origY > 0){
                            if(origX > 131328 && origY > 82176)
                                bendDir = -1;
                            else
                                bendDir = 1;
                        }else{
                            if(origX > 131328 && origY < -82176)
                                bendDir = 1;
                            else
                                bendDir = -1;
                        }
                    }else{
                        if(origY > 0){
                            if(origX < -131328 && origY > 82176)
                                bendDir = 1;
                            else
                                bendDir = -1;
                        }else{
                            if(origX < -131328 && origY < -82176)
                                bendDir = -1;
                            else
                                bendDir = 1;
                        }
                    }
                }
            }

            // The straight points up to endStep are remapped onto a circular arc. lineDist is the
            // chord length along dir. arcRadius is the radius, power percent of the chord, so
            // power has to be at least 50 for the square root to stay real. X0 and B place the
            // chord inside the circle. With power 50 the radius is half the chord, B is 0 and the
            // arc is a half circle.
            int lineDist = Math.abs(((pathX[endStep] - origX) * dirX >> 8) + ((pathY[endStep] - origY) * dirY >> 8));
            int arcRadius = (power * lineDist) / 100;
            int X0 = arcRadius - lineDist / 2;
            int B = Engine.sqrt((arcRadius >> 8) * arcRadius - (lineDist >> 8) * lineDist / 4);
            for(int i = 0; i <= endStep; i++)
            {
                int currX = ((pathX[i] - origX) * dirX >> 8) + ((pathY[i] - origY) * dirY >> 8) + X0;
                int C = Engine.sqrt(2 * (currX >> 8) * arcRadius - (currX >> 8) * currX);
                int outX = ((currX - X0) * dirX >> 8) - ((C - B) * (bendDir * dirY) >> 8) + origX;
                // The y values are multiplied by bendDir going in and again coming out, which
                // mirrors the arc for bendDir -1.
                int outY = ((currX - X0) * (bendDir * dirY) >> 8) + ((C - B) * dirX >> 8) + bendDir * origY;
                pathX[i] = outX;
                pathY[i] = bendDir * outY;
            }

            if(endStep > 0)
            {
                int dx = pathX[endStep] - pathX[endStep - 1];
                int dy = pathY[endStep] - pathY[endStep - 1];
                int len = Engine.hypot(dx, dy);
                // The new direction comes from the last arc segment. len must not be 0, which
                // would happen if the last two arc points coincide. Speed magnitude is kept and
                // only its direction is turned.
                dirX = (dx << 8) / len;
                dirY = (dy << 8) / len;
                scaleDrags(256, dirX, dirY);
                len = Engine.hypot(player.velX, player.velY);
                player.velX = dirX * len >> 8;
                player.velY = dirY * len >> 8;
            } else
            {
                dirX = 0;
                dirY = 0;
                player.velX = 0;
                player.velY = 0;
            }

        }
        if(endStep != -1)
        {
            player.posX = pathX[endStep];
            player.posY = pathY[endStep];
            player.posZ = pathZ[endStep];
            // After endStep the flight carries on with bounces and friction to fill the rest of the
            // 100 entries. Once the velocity reaches zero, the last point is repeated for up to
            // five more entries and the rest are left as they were.
            for(int i = endStep + 1; i < 100; i++)
            {
                // A state 0 shot that is turning drops its target at the point where its ground
                // speed first falls to 1024 or less.
                if(state == 0 && turning && Engine.hypot(player.velX, player.velY) <= 1024)
                {
                    player.targetX = player.posX;
                    player.targetY = player.posY;
                    turning = false;
                }
                if(player.velX == 0 && player.velY == 0 && player.velZ == 0)
                {
                    for(int j = i; i < j + 5 && i < 100; i++)
                    {
                        pathX[i] = pathX[j - 1];
                        pathY[i] = pathY[j - 1];
                        pathZ[i] = pathZ[j - 1];
                        pathGrounded[i] = grounded;
                        pathBounced[i] = bounced;
                    }

                    break;
                }

                grounded = false;
                bounced = false;
                player.applyGravity();
                player.posX += player.velX;
                player.posY += player.velY;
                player.posZ += player.velZ;
                if(player.posZ < 0)
                    player.posZ = 0;
                pathX[i] = player.posX;
                pathY[i] = player.posY;
                pathZ[i] = player.posZ;
                pathGrounded[i] = grounded;
                pathBounced[i] = bounced;
            }

        }

        player.posX = origX;
        player.posY = origY;
        player.posZ = origZ;
        player.velX = origVX;
        player.velY = origVY;
        player.velZ = origVZ;
        player.dragX = origDragX;
        player.dragY = origDragY;
        player.gravity = origGravity;
        bounced = origBounced;
        grounded = origGrounded;
        pathIndex = 0;
    }

    // Checks whether this step crosses the plane "value" on the given axis inside the given box, and snaps to it.
    public final boolean hitsPlane(int planeAxis, int value, int min, int max, int maxB, int minB)
    {
        int startA;
        int startB;
        int startC;
        int endA;
        int endB;
        int endC;
        if(planeAxis == 1)
        {
            startA = posX;
            startB = posY;
            startC = posZ;
            endA = posX + velX;
            endB = posY + velY;
            endC = posZ + velZ;
            if(endC < 0)
                endC = 0;
        } else
        if(planeAxis == 2)
        {
            startA = posX;
            startB = posZ;
            startC = posY;
            endA = posX + velX;
            endB = posZ + velZ;
            endC = posY + velY;
            if(endB < 0)
                endB = 0;
        } else
        {
            startA = posY;
            startB = posZ;
            startC = posX;
            endA = posY + velY;
            endB = posZ + velZ;
            endC = posX + velX;
            if(endB < 0)
                endB = 0;
        }
        if(startC < value && endC >= value || startC > value && endC <= value)
        {
            int span = endC - startC;
            // span cannot be zero here, because the crossing test needs startC and endC on
            // different sides of value.
            int hitA = ((startA >> 8) * (endC - value) + (endA >> 8) * (value - startC)) / span << 8;
            int hitB = ((startB >> 8) * (endC - value) + (endB >> 8) * (value - startC)) / span << 8;
            if(hitA >= min && hitA <= max && hitB <= maxB && hitB >= minB)
            {
                if(planeAxis == 1)
                {
                    if(posX < hitA)
                        posX = hitA - 1;
                    else
                        posX = hitA + 1;
                    if(posY < hitB)
                        posY = hitB - 1;
                    else
                        posY = hitB + 1;
                    if(posZ < value)
                        posZ = value - 1;
                    else
                        posZ = value + 1;
                } else
                if(planeAxis == 2)
                {
                    if(posX < hitA)
                        posX = hitA - 1;
                    else
                        posX = hitA + 1;
                    if(posZ < hitB)
                        posZ = hitB - 1;
                    else
                        posZ = hitB + 1;
                    if(posY < value)
                        player.posY = value - 1;
                    else
                        player.posY = value + 1;
                } else
                {
                    if(posY < hitA)
                        posY = hitA - 1;
                    else
                        posY = hitA + 1;
                    if(posZ < hitB)
                        posZ = hitB - 1;
                    else
                        posZ = hitB + 1;
                    if(posX < value)
                        player.posX = value - 1;
                    else
                        player.posX = value + 1;
                }
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }

    private void bounceOffGoal()
    {
        // work on the positive side only, mirror back afterwards
        boolean mirrored = posX < 0;
        if(mirrored)
        {
            velX = -velX;
            posX = -posX;
            dirX = -dirX;
            pathX[pathIndex] = -pathX[pathIndex];
        }
        boolean hit = false;
        int backNetX = 139776;
        // The outer limit of the goal back wall latches to 139776 once the ball has been in the
        // goal net. Until then it is 141824.
        if(!goalNetLatched)
        {
            if(inGoalNet())
            {
                goalNetLatched = true;
                backNetX = 139776;
            } else
            {
                backNetX = 141824;
            }
        }
        // The loop keeps resolving collisions with the goal frame for as long as the ball is near
        // or past the goal line. Each hit reflects through reflectVelocity and may reduce speed, and
        // continue rechecks with the new velocity.
        while(posX > 123136 && (posX >= 135168 || velX >= 0))
        {
            if(hitsPlane(2, -9216, 135680, backNetX, 11776, 0))
            {
                reflectVelocity(2, 16);
                hit = true;
                continue;
            }
            if(hitsPlane(2, 9216, 135680, backNetX, 11776, 0))
            {
                reflectVelocity(2, 16);
                hit = true;
                continue;
            }
            // A z plane hit at the crossbar height 11776 that is still moving upward counts as a
            // soft hit. Otherwise the full 256 rate is kept and the loop stops.
            if(hitsPlane(1, 11776, 135680, backNetX, 10240, -10240))
            {
                if(velZ > 0)
                {
                    reflectVelocity(1, 16);
                    hit = true;
                    continue;
                }
                reflectVelocity(1, 256);
                hit = true;
            } else
            {
                if(hitsPlane(3, backNetX, -9216, 9216, 11776, 0))
                {
                    reflectVelocity(3, 16);
                    hit = true;
                    continue;
                }
                // A hit on the crossbar front, the x plane at 135168 with z from 11264 to 12288,
                // scatters randomly. The xz speed is split into a random new velX and the rest
                // goes to velZ, with a random sign. The position is pushed to 135424, which is 529
                // in >>8 units, when the next step would not clear 528.
                if(velX > 0 && hitsPlane(3, 135168, -9216, 9216, 12288, 11264))
                {
                    reflectVelocity(3, 128);
                    hit = true;
                    int mag = Engine.hypot(velX, velZ);
                    if(Engine.randInt(0, 1) == 0)
                        velX = Engine.randInt(velX, velX >> 1);
                    else
                        velX = Engine.randInt(-velX, velX >> 1);
                    velZ = mag - Math.abs(velX);
                    if(Engine.randInt(0, 1) == 0)
                        velZ = -velZ;
                    Unit.scaleTo(256, player.velX, player.velY);
                    dirX = Unit.dx;
                    dirY = Unit.dy;
                    if(velX > 0 && posX + player.velX >> 8 <= 528)
                        posX = 135424;
                    continue;
                }
                // A post hit, at |y| 8704 to 9728 on the goal line, likewise splits the xy speed
                // at random between velX and velY.
                if(velX > 0 && (hitsPlane(3, 135168, -9728, -8704, 11776, 0) || hitsPlane(3, 135168, 8704, 9728, 11776, 0)))
                {
                    reflectVelocity(3, 128);
                    hit = true;
                    int mag = Engine.hypot(velX, velY);
                    if(Engine.randInt(0, 1) == 0)
                        velX = -velX;
                    velY = mag - Math.abs(velX);
                    if(Engine.randInt(0, 1) == 0)
                        velY = -velY;
                    Unit.scaleTo(256, player.velX, player.velY);
                    dirX = Unit.dx;
                    dirY = Unit.dy;
                    if(velX > 0 && posX + player.velX >> 8 <= 528)
                        posX = 135424;
                    continue;
                }
            }
            break;
        }
        if(mirrored)
        {
            velX = -velX;
            posX = -posX;
            dirX = -dirX;
            pathX[pathIndex] = -pathX[pathIndex];
        }
        // After any hit the path is recomputed from the new velocity with no bend, and the goal
        // animation on the side that was hit restarts.
        if(hit)
        {
            rebuildPath(-1, 0);
        }
        if(hit)
        {
            if(posX < 0)
            {
                leftGoal.setFrame(2, true);
                return;
            }
            rightGoal.setFrame(3, true);
        }
    }

    private void updateDrag()
    {
        int mag = Engine.hypot(velX, velY);
        int dragAmount = 32;
        // Full drag applies when ground speed is above 1024, for states 1 and 10 in the air, and
        // for state 5. It uses groundDrag on the ground and airDrag in the air, and only 60% of
        // that for a turning state 2 or 9 beyond the target x. Slow movement uses 32, or 24 in
        // state 4.
        if(mag > 1024 || (state == 1 || state == 10) && !grounded || state == 5)
        {
            dragAmount = posZ <= 0 ? groundDrag : airDrag;
            if((state == 2 || state == 9) && turning && Math.abs(posX) > Math.abs(targetX))
                dragAmount = dragAmount * 6 / 10;
        } else
        if(state == 4)
            dragAmount = 24;
        dragX = minStep(dirX * dragAmount >> 8);
        dragY = minStep(dirY * dragAmount >> 8);
        if(Engine.difficulty == 2){
              // Difficulty 2 multiplies drag by 1.4 and difficulty 1 by 0.75.
              dragX = (dragX * 7) / 5;
              dragY = (dragY * 7) / 5;
        }else if(Engine.difficulty == 1){
            dragX = (dragX * 3) / 4;
            dragY = (dragY * 3) / 4;
        }
    }

    private static int minStep(int v)
    {
        // On the ground, and in every state except 0, 1 and 10, drag is at least 16 per step (12
        // in state 4) with its sign kept, so a slow ball still stops in a bounded number of steps.
        if(grounded || state != 1 && state != 10 && state != 0)
        {
            if(state == 4)
            {
                if(v >= 0 && v < 12)
                    return 12;
                if(v < 0 && v > -12)
                    return -12;
            } else
            {
                if(v >= 0 && v < 16)
                    return 16;
                if(v < 0 && v > -16)
                    return -16;
            }
        }
        return v;
    }

    private void applyFriction()
    {
        // If subtracting drag would cross zero in the direction of travel, the velocity stops at 0
        // instead of reversing.
        if(dirX >= 0 && velX <= dragX || dirX <= 0 && velX >= dragX)
            velX = 0;
        else
            velX -= dragX;
        if(dirY >= 0 && velY <= dragY || dirY <= 0 && velY >= dragY)
            velY = 0;
        else
            velY -= dragY;
    }

    // Simulates the flight until touchdown and stores the landing point as target.
    private void computeLanding()
    {
        // While paused, targetX and targetY are left unchanged.
        if(Engine.isPaused())
            return;
        if(state != 0 && (posZ > 0 || velZ != 0))
        {
            int savedX = posX;
            int savedY = posY;
            int savedZ = posZ;
            int savedVX = velX;
            int savedVY = velY;
            int savedVZ = velZ;
            posX += velX;
            posY += velY;
            posZ += velZ;
            dragX = dirX * airDrag >> 8;
            dragY = dirY * airDrag >> 8;
            // The loop assumes gravity is positive. With gravity zero and velZ not negative, it
            // would never end.
            while(posZ > 0)
            {
                velZ -= gravity;
                updateDrag();
                applyFriction();
                posX += velX;
                posY += velY;
                posZ += velZ;
            }

            targetX = posX;
            targetY = posY;
            posX = savedX;
            posY = savedY;
            posZ = savedZ;
            velX = savedVX;
            velY = savedVY;
            velZ = savedVZ;
        } else
        {
            // On the ground the target is the path point five steps ahead, which is why pathIndex
            // stops at 94.
            targetX = pathX[(pathIndex + 5) - 1];
            targetY = pathY[(pathIndex + 5) - 1];
        }
        bounced = false;
    }

    private void applyGravity()
    {
        if(velZ < 0 && posZ <= 0)
        {
            // A downward speed of at most 256 in state 0, or 768 in other states, settles the ball
            // on the ground. A faster one bounces back with a quarter of its speed at any nonzero
            // difficulty, and at difficulty 0 with half, or a third in states 2 and 9.
            if(state == 0 ? velZ >= -256 : velZ >= -768)
            {
                posZ = 0;
                velZ = 0;
                if(state != 0 && state != 5)
                    bounced = true;
            } else
            {
                // bounce off the ground
                if(Engine.difficulty != 0)
                    velZ = -(velZ >> 2);
                else if(state != 2 && state != 9)
                    velZ = -(velZ >> 1);
                else
                    velZ = -(velZ / 3);
                if(state != 0 && state != 5)
                {
                    // A bounce outside states 0 and 5 also pushes the ball along its direction by
                    // a quarter of the new upward speed, in >>8 units.
                    int k = velZ >> 2;
                    velX += (dirX * k) >> 8;
                    velY += (dirY * k) >> 8;
                    grounded = true;
                    bounced = true;
                }
            }
        }
        else if(posZ != 0 || velZ != 0)
        {
            // A turning state 9 shot beyond the target x falls with only 60% of gravity.
            if(state == 9 && turning && velZ < 0 && Math.abs(posX) > Math.abs(targetX))
                velZ -= (gravity * 6) / 10;
            else
                velZ -= gravity;
        }
        updateDrag();
        applyFriction();
    }

    public void update()
    {
        // At difficulty 2 the last four ground positions are kept as a ring in skidMarks, three
        // ints each.
        if(Engine.difficulty == 2 && (velX != 0 || velY != 0) && posZ == 0){
            Engine.project(posX, posY, posZ);
            skidMarks[skidIndex * 3 + 0] = Engine.projX;
            skidMarks[skidIndex * 3 + 1] = Engine.projY;
            skidMarks[skidIndex * 3 + 2] = 0;
            skidIndex = (skidIndex + 1) % 4;
        }

        switch(state)
        {
        case 7:
            // In state 7 the ball coasts with its own drag until all three velocity parts are
            // zero, then switches to the resting state 6.
            if((velX - dragX) * dragX >= 0)
                velX -= dragX;
            else
                velX = 0;
            if((velY - dragY) * dragY >= 0)
                velY -= dragY;
            else
                velY = 0;
            if(posZ > 0)
                velZ -= gravity;
            else
                velZ = 0;
            if(velX == 0 && velY == 0 && velZ == 0)
            {
                posZ = 0;
                state = 6;
            }
            break;

        case 6:
            targetX = posX;
            targetY = posY;
            break;

        case 0:
            if(grounded)
            {
                driftCheckTicks++;
                // From the fifth grounded frame, the first without a bounce checks whether the
                // target has drifted more than 1536 from the path point five ahead. If it has,
                // bounced is forced so the landing point is recomputed.
                if(!bounced && driftCheckTicks >= 5)
                {
                    int k = pathX[(pathIndex + 5) - 1];
                    int l = pathY[(pathIndex + 5) - 1];
                    if(Engine.hypot(targetX - k, targetY - l) > 1536)
                        bounced = true;
                    driftCheckTicks = 0;
                }
            }
            // falls through to the path following
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
            // Unless ballCaught is set, the velocity is taken from the next stored path point, so the
            // path arrays drive the motion.
            if(!Unit.ballCaught)
            {
                velX = pathX[pathIndex] - posX;
                velY = pathY[pathIndex] - posY;
                velZ = pathZ[pathIndex] - posZ;
                grounded |= pathGrounded[pathIndex];
                bounced |= pathBounced[pathIndex];
            }
            bounceOffGoal();
            if(bounced)
                computeLanding();
            if(velX == 0 && velY == 0 && velZ == 0)
            {
                posZ = 0;
                state = 6;
            }
            break;

        default:
            break;
        }
        if(velX == 0 && velY == 0 && velZ == 0)
        {
            moving = false;
        } else
        {
            moving = true;
            int trace = trailLength;
            if(state == 2)
                trace = trailLength * 2;
            if(state == 9)
                trace = trailLength * 3;
            for(int i = 0; i < trailLength; i++)
            {
                trail[i * trailStride + 0] = posX - ((posX - prevX) / (trace + 1)) * (i + 1);
                trail[i * trailStride + 1] = posY - ((posY - prevY) / (trace + 1)) * (i + 1);
                trail[i * trailStride + 2] = posZ - ((posZ - prevZ) / (trace + 1)) * (i + 1);
            }
        }
    }

    public static void place(int x, int y)
    {
        player.posX = x;
        player.posY = y;
        player.posZ = 0;
        player.velX = 0;
        player.velY = 0;
        player.velZ = 0;
        state = 6;
    }

    public static void keepInFront(Unit ballHolder)
    {
        if(Engine.gameTime < glideEndTime)
        {
            // Before glideEndTime the player glides toward the spot in front of the unit, arriving
            // when glideEndTime is reached.
            int k = (int)(glideEndTime - Engine.gameTime);
            Unit.step(1536, ballHolder.facing);
            glideTo(ballHolder.posX + Unit.dx + ballHolder.velX, ballHolder.posY + Unit.dy + ballHolder.velY, k);
            return;
        } else
        {
            player.velX = ballHolder.velX;
            player.velY = ballHolder.velY;
            // A ball moving upward is turned downward when a unit takes it.
            if(player.velZ > 0)
                player.velZ = -player.velZ;
            player.dragX = 0;
            player.dragY = 0;
            Unit.step(1536, ballHolder.facing);
            if(BattleState.gameMode == 0)
            {
                player.posX = ballHolder.posX + Unit.dx;
                player.posY = ballHolder.posY + Unit.dy;
            }
            state = 7;
            return;
        }
    }

    public static void knockOn(Unit dribblingUnit)
    {
        int power = 1330;
        // The power is 1330, or 291 when the unit is not holding and faces 0 or 4. When holding,
        // the resulting offset is either halved (which uses up halveNextKnock) or made six times
        // larger.
        if(!dribblingUnit.sprinting && (dribblingUnit.facing == 0 || dribblingUnit.facing == 4))
            power = 291;
        Unit.scaleToWithRange(power, dribblingUnit.velX, dribblingUnit.velY, 0);
        if(dribblingUnit.sprinting)
            if(halveNextKnock)
            {
                Unit.dx >>= 1;
                Unit.dy >>= 1;
                halveNextKnock = false;
            } else
            {
                Unit.dx *= 6;
                Unit.dy *= 6;

            }
        launchTo(0, player.posX + Unit.dx, player.posY + Unit.dy, 0, -1, -1);
    }

    public static void glideTo(int destX, int destY, int time)
    {
        glideEndTime = Engine.gameTime + time;
        int dx = destX - player.posX;
        int dy = destY - player.posY;
        // time must not be zero, or this divides by zero. The velocity is the distance spread
        // evenly over time ticks.
        player.velX = dx / time;
        player.velY = dy / time;
        player.gravity = 512;
        player.dragX = 0;
        player.dragY = 0;
        state = 7;
    }

    private static void scaleDrags(int ratio, int vecX, int vecY)
    {
        try
        {
            // The speeds are scaled by 480 * ratio / 256 over the length of the direction vector.
            // If that length is 0 the division throws, and the speeds stay as they were.
            groundDrag = (groundDrag * (ratio * 480 >> 8)) / Engine.distance(vecX, vecY);
            airDrag = (airDrag * (ratio * 480 >> 8)) / Engine.distance(vecX, vecY);
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    public static void launchTo(int shootType, int destX, int destY, int destZ, int power, int dir)
    {
        int dx = destX - player.posX;
        int dy = destY - player.posY;

        int len;
        if(shootType != 0 && shootType != 1 && shootType != 10)
            len = Engine.hypot(dx, dy);
        else
            len = Engine.fastDist(dx, dy);
        // len is at least 1, so the direction divisions below are safe. dirX and dirY are unit
        // vectors scaled by 256.
        if(len <= 0)
            len = 1;
        lastDistance = len;
        player.targetX = destX;
        player.targetY = destY;
        player.targetZ = destZ;
        dirX = (dx << 8) / len;
        dirY = (dy << 8) / len;
        bounced = false;
        grounded = false;
        state = shootType;
        turning = false;
        switch(shootType)
        {
        case 0:
        case 5:
            player.gravity = baseGravity + pendingBoost;
            groundDrag = baseGroundDrag + pendingBoost;
            airDrag = baseAirDrag + pendingBoost;
            pendingBoost = 0;
            if(shootType == 0)
            {
                // A state 0 shot aims 8192 beyond the target, clamped between 6144 and 131072; if
                // the clamp applies, the shot is marked as turning.
                int clamped = Engine.clamp(len + 8192, 6144, 131072);
                if(clamped != (len + 8192))
                    turning = true;
                len = clamped;
                scaleDrags(256, dirX, dirY);
            }
            int k = Engine.sqrt((len * airDrag) >> 7);
            player.velX = (dirX * k) >> 8;
            player.velY = (dirY * k) >> 8;
            player.velZ = k / 5;

            if(player.posZ < 1024)
                player.posZ = 1;
            grounded = shootType == 5;
            break;

        case 1:
        case 10:
            int passRange = Engine.clamp(len, 6144, 131072);
            if(state == 10)
            {
                // Gravity eases from 200 at a distance of 30720 to 100 at 122880, and becomes
                // larger again at shorter distances.
                player.gravity = 200 - (100 * (passRange - 30720) / 92160);
                groundDrag = boostGroundDrag;
                airDrag = boostAirDrag;
            } else
            {
                player.gravity = 200 - (100 * (passRange - 30720) / 92160);
                groundDrag = slowGroundDrag;
                airDrag = slowAirDrag;
            }
            scaleDrags(256, dirX, dirY);
            int maxspeed = Engine.sqrt((8 * passRange * airDrag) / 3 >> 8);
            player.velX = (dirX * maxspeed) >> 8;
            player.velY = (dirY * maxspeed) >> 8;
            try
            {
                // If the divisor is zero the division throws, and velZ stays at the player's
                // previous value.
                player.velZ = (8 * airDrag * airDrag * ((destZ - player.posZ) >> 8) + (player.gravity * ((maxspeed * maxspeed) >> 8))) / (4 * ((airDrag * maxspeed) >> 8));
            }
            catch(RuntimeException _ex) { }
            if(player.posZ == 0)
            {
                player.posZ = 1;
                break;
            }
            player.velZ -= player.velZ >> 3;
            break;

        case 2:
        case 9:
            if(destY >= -9216 && destY <= 9216 && destZ <= 11776)
            {
                // A shot aimed inside the goal mouth (|y| <= 9216, z <= 11776) gives the last
                // unit's side 20 power.
                Unit.prevUnit.side.award(20);
            }

            if(state == 9)
            {
                // pendingBoost selects the shot power level here, so it has to lie in 0..7, the size
                // of the shot tables. State 9 always uses level 0.
                player.gravity = shotGravity[0];
                groundDrag = 50;
                airDrag = shotAirDrag[0];
            } else
            {
                player.gravity = shotGravity[pendingBoost];
                groundDrag = 50;
                airDrag = shotAirDrag[pendingBoost];
            }
            if(Math.abs(player.posX) > 91648 && -9216 <= destY && destY <= 9216 && destZ > 11776)
            {
                player.gravity -= player.gravity >> 2;
                turning = true;
            }

            if(len > 40960)
            {
                // Long shots over 40960 have their range cut by a quarter before the speed is
                // worked out. The speed is then capped at shotSpeedCap * 256.
                len -= len >> 2;//minus 25%
            }
            int speed = Engine.sqrt((32 * len * airDrag) / 7 >> 8);
            if(speed > shotSpeedCap[pendingBoost] * 256)
            {
                speed = shotSpeedCap[pendingBoost] * 256;
            }
            player.velX = (dirX * speed) >> 8;
            player.velY = (dirY * speed) >> 8;
            if(player.posZ == destZ)
            {
                player.velZ = (player.gravity * speed / airDrag) >> 3;
            } else
            {
                player.velZ = (((8 * airDrag) * airDrag) * ((player.posZ - destZ) >> 8) - (player.gravity * ((speed * speed) >> 8))) / (4 * ((airDrag * speed) >> 8));
                if(player.posZ < destZ)
                    player.velZ = -player.velZ;
            }
            if (BattleState.gameMode == 8 || Engine.roundStage == 5)
            {
                Unit.roll = Engine.randInt(1, 12);
                if (Unit.roll > 9)
                    player.velZ += 1024;
            }
            // From ticksSinceLoss 19 on, every shot of this type is forced straight down at -12800.
            if (Engine.tickCount >= 19)
            {
                player.velZ = -12800;
            }
            if(player.posZ == 0)
                player.posZ = 1;
            grounded = true;
            break;

        case 4:
            player.gravity = 256;
            groundDrag = 64;
            airDrag = 80;

            // airTicks is 2048 / 256 = 8 ticks. The horizontal speed covers len within that time, plus
            // the drag lost along the way.
            int airTicks = 2048 / player.gravity;
            int launchSpeed = (airDrag * airTicks * airTicks + 2 * len) / (2 * airTicks);
            player.velX = (dirX * launchSpeed) >> 8;
            player.velY = (dirY * launchSpeed) >> 8;
            player.velZ = 1024;
            grounded = true;
            break;

        default:
            break;
        }
        rebuildPath(power, dir);
        pathCrossesEndLine[0] = false;
        pathCrossesEndLine[1] = false;
        BattleState.pathExitY = -1;
        if(shootType == 10 || shootType == 1 || shootType == 9 || shootType == 2)
        {
            // The first path point beyond an end line sets pathCrossesEndLine for that end.
            // pathExitY is then taken from the y of the point before it.
            for(int k = 0; k < 100; k++)
            {
                if(pathX[k] >= 135168)
                {
                    BattleState.pathExitY = pathY[k == 0 ? 0 : k - 1];
                    pathCrossesEndLine[1] = true;
                    return;
                }
                if(pathX[k] <= -135168)
                {
                    BattleState.pathExitY = pathY[k == 0 ? 0 : k - 1];
                    pathCrossesEndLine[0] = true;
                    return;
                }
            }

        }
    }

    public static void deflectOff(Unit deflector)
    {

        int rate = 96;
        // A slot 0 unit rebounds at a random rate between 32 and 80 out of 256; others always use
        // 96.
        if(deflector.slot == 0)
            rate = Engine.randInt(32, 80);
        int rebound = 0;
        if(deflector.facing == 0 || deflector.facing == 4)
        {
            reflectVelocity(2, rate);
        } else
        if(deflector.slot == 0 && deflector.phase == 7 && deflector.pose != 102)
        {
            // A slot 0 unit in phase 7 that lacks pose 102 deflects. Poses 103 and 104 reflect in
            // x, and any other pose reflects in z when the ball is falling. Near the centre line
            // (|targetY >> 8| <= 18) it scatters again.
            boolean side = deflector.pose != 104 && deflector.pose != 103;
            if(side && player.velZ < 0)
            {
                reflectVelocity(1, rate);
            } else
            {
                reflectVelocity(3, rate);
                player.velX = -player.velX;
            }
            if((player.targetY >> 8) <= 18 && (player.targetY >> 8) >= -18)
            {
                if(side)
                {
                    player.velX = Engine.randInt(0, 1) != 0 ? -player.velX * 4 : player.velX * 2;
                    player.velZ = Engine.randInt(6, 8) << 8;
                    rebound = 1;
                } else
                {
                    player.velX = -player.velX;
                }
            } else
            {
                player.velY = (player.posY < 0 ? -1 : 1) * Engine.randInt(9, 11) << 8;
                rebound = 1;
            }
        } else
        {
            reflectVelocity(3, rate);
        }
        // Horizontal speed is limited to ±2560 on each axis. Unless a rebound already set velZ,
        // the upward speed is a random value between half and all of the ground speed.
        player.velX = Engine.clamp(player.velX, -2560, 2560);
        player.velY = Engine.clamp(player.velY, -2560, 2560);
        int spd = Engine.hypot(player.velX, player.velY);
        dirX = dirY = 0;
        if(spd != 0)
        {
            dirX = (player.velX << 8) / spd;
            dirY = (player.velY << 8) / spd;
        }
        if(rebound == 0)
        {
            player.velZ = Engine.randInt(spd >> 1, spd);
        }

        player.posX = deflector.posX;
        player.posY = deflector.posY;

        rebuildPath(-1, 0);
    }

    private static void reflectVelocity(int reflectAxis, int rate)
    {

        player.gravity = 192;
        groundDrag = 64;
        airDrag = 80;

        // reflectAxis 1 reflects z, 2 y and 3 x. The velocity is then scaled by rate / 256,
        // halved in state 9, and state becomes 3.
        if(reflectAxis == 1)
            player.velZ = -player.velZ;
        else
        if(reflectAxis == 2)
            player.velY = -player.velY;
        else
        if(reflectAxis == 3)
            player.velX = -player.velX;
        if(state == 9)
            rate >>= 1;
        player.velX = (player.velX * rate) >> 8;
        player.velY = (player.velY * rate) >> 8;
        player.velZ = (player.velZ * rate) >> 8;
        player.velX = Engine.clamp(player.velX, -2560, 2560);
        player.velY = Engine.clamp(player.velY, -2560, 2560);
        int l;
        if((l = Engine.hypot(player.velX, player.velY)) != 0)
        {
            dirX = (player.velX << 8) / l;
            dirY = (player.velY << 8) / l;
        } else
        {
            // With no ground speed, the direction defaults to (16, 16) instead of being left as 0.
            dirX = 16;
            dirY = 16;
        }
        state = 3;
        bounced = true;
        grounded = true;
    }


    /**
     * Bound arrays are left, top, right, bottom offsets from the sprite's screen position.
     */
    public static final int unitBound[] = { -13, -40, 13, 5};
    public static final int pointBound[] = {6, -7, 6, -7};
    public static final int rightGoalBound[] = {-6, -80, 177, 46};
    public static final int leftGoalBound[] = {-177, -110, 4, 20};
    public static final int wideBound[] = {-204, -40, 204, 5};
    public static Sprite2 trackStart;
    public static Sprite2 trackEnd;
    public static int spriteCount;
    public static Sprite2 sprites[];
    public static int drawCount;
    public static Sprite2 drawList[];
    public static Sprite2 player;
    public static Sprite2 ballShadow;
    public static Sprite2 cameraTarget;
    public static Unit referee;
    public static Sprite2 shotEffect;
    public static Sprite2 wallLeft;
    public static Sprite2 wallRight;
    public static Sprite2 barrierA;
    public static Sprite2 barrierB;
    public static Sprite2 rightGoal;
    public static Sprite2 leftGoal;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int projectMode = 3;
    public int kind;
    public Sprite animSheet;
    public int animIndex;
    public boolean looping = true;
    public boolean finished;
    public int frameIndex;
    public int frameValue;
    public int frameTick;
    public boolean flipY;
    public boolean flipX;
    public int screenX;
    public int screenY;
    public boolean visible;
    public static int shadowScreenX;
    public static int shadowScreenY;
    public static boolean debugMode;
    public int posX, posY, posZ;
    public int prevX, prevY, prevZ;
    private static int outOfFieldTicks;
    public static int pathIndex;
    public int velX, velY, velZ;
    public int dragX, dragY, gravity;
    public int targetX;
    public int targetY;
    public int targetZ;
    public static int driftCheckTicks;
    public static boolean keeperHolding;
    public static boolean ballInAnimation;
    public static int state = 6;
    public static boolean bounced;
    public static int dirX, dirY;
    public static int groundDrag;
    public static int airDrag;
    public static boolean grounded = true;
    /**
     * The path arrays hold 100 precomputed steps, filled by rebuildPath and read at pathIndex.
     */
    public static int pathX[] = new int[100];
    public static int pathY[] = new int[100];
    public static int pathZ[] = new int[100];
    public static boolean pathBounced[] = new boolean[100];
    public static boolean pathGrounded[] = new boolean[100];
    public static boolean goalNetLatched;
    public static boolean moving;
    public static int trailLength = 4;
    public static int trailStride = 3;
    public static int trail[] = new int[trailLength * trailStride];
    public static int[] skidMarks = new int[12];
    public static int skidIndex = 0;

    public static int baseGravity = 120;
    public static int baseGroundDrag = 80;
    public static int baseAirDrag = 80;
    public static int slowGroundDrag = 20;
    public static int slowAirDrag = 50;
    public static int boostGroundDrag = 20;
    public static int boostAirDrag = 64;
    public static final int[] shotGravity = {130, 120, 110, 100, 90, 80, 70, 60};
    public static final int[] shotAirDrag = {130, 120, 110, 100, 90, 80, 70, 60};
    public static final int[] shotSpeedCap = {34, 32, 30, 28, 26, 24, 22, 20};
    public static long glideEndTime;
    public static boolean halveNextKnock = false;
    private static boolean turning;
    public static boolean pathCrossesEndLine[] = new boolean[2];
    public static int lastDistance = 0;
    public static int pendingBoost = 0;
}
