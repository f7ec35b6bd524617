/*
 * Runs one level of a turn-based aim-and-shoot game on a MIDP canvas. startLevel loads the level
 * from a resource. update advances the state machine once per tick, and paint draws whatever state
 * is current. onKeyDown and onKeyUp only record the held key and write pendingState; update copies
 * pendingState into gameState at the start of its next tick. World positions are kept in
 * 1/16-pixel units, which is why the code shifts by 4 so often. The outer application polls
 * checkFinished until it returns true, and calls saveData and loadData to move progress and
 * high-score strings between memory and record slots.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameEngine
{
    public GameEngine()
    {
        // Fills the third slot of every (x, y, length) triple with the offset's length. For (-13,
        // 52) the sum of squares is 2873, and isqrt gives 53. paint reads only the x and y slots.
        for(int i = 0; i < trajectoryOffsets.length / 3; i++)
            trajectoryOffsets[i * 3 + 2] = GameEngine.isqrt(trajectoryOffsets[i * 3] * trajectoryOffsets[i * 3] + trajectoryOffsets[i * 3 + 1] * trajectoryOffsets[i * 3 + 1]);

    }

    /**
     * Builds the list of entities whose type the player has not seen yet, keeping one entity per
     * type or type group, in level order. The intro scan in state 6 steps through this list.
     */
    private void refreshVisibleEntities()
    {
        Body found[] = new Body[entities.length];
        int count = 0;
        // Works on a copy of collectedMask. Marking a type here stops later duplicates in this
        // same pass but does not record it as seen for good. The marks become permanent in
        // onKeyDown, state 5.
        int seenMask = collectedMask;
        for(int k = 0; k < entities.length; k++)
            if((1 << entities[k].type & seenMask) == 0 && (entities[k].type < 20 || entities[k].type > 22 && entities[k].type <= 28))
            {
                found[count] = entities[k];
                if(entities[k].type < 20)
                    seenMask |= 1 << entities[k].type;
                else
                    switch(entities[k].type)
                    {
                    case 26: // '\032'
                    case 27: // '\033'
                    case 28: // '\034'
                        // Types 26 to 28 set all three of their bits at once, so the first of them
                        // found stands for the whole group.
                        seenMask |= 0x4000000;
                        seenMask |= 0x8000000;
                        seenMask |= 0x10000000;
                        break;

                    default:
                        // Every other accepted type at 20 or above is 23 to 25, so this branch
                        // marks that group as one.
                        seenMask |= 0x800000;
                        seenMask |= 0x1000000;
                        seenMask |= 0x2000000;
                        break;
                    }
                count++;
            }

        if(count > 0)
        {
            visibleEntities = new Body[count];
            for(int i = 0; i < visibleEntities.length; i++)
                visibleEntities[i] = found[i];

            // entityScanIndex is 0 when startLevel calls this, so the camera and label start on
            // the first new entity.
            gameCamera.snapTo(visibleEntities[entityScanIndex].x, visibleEntities[entityScanIndex].y);
            tutorialText.setScrollText(buildEntityLabel(entityScanIndex), 4);
        } else
        {
            // A null list makes startLevel skip the intro state. paint then draws no preview.
            visibleEntities = null;
        }
    }

    public final void startLevel(int world, int level)
    {
        // The score popup moves by a twentieth of the screen height per tick, so it reaches its
        // turning point at one third of the screen in about seven ticks.
        popupSpeed = ScreenManager.screenHeight / 20;
        popupVisible = false;
        popupRetreating = false;
        levelScore = 0;
        perfectRun = false;
        newRecord = false;
        levelWorld = world;
        levelIndex = level;
        worldId = world;
        skipPadding = false;
        endRevealIndex = 0;
        entityScanIndex = 0;
        lastContactIndex = -1;
        hintBlinkTimer = 0;
        hintRefill = 0;
        hintTipVisible = true;
        aimX = 0;
        aimY = 0;
        ballAimAngle = 180;
        point = new int[2];
        levelDone = false;
        stageComplete = false;
        // For startLevel(1, 3) the name is "level1_3.lev". loadLevel must run before the lines
        // below, because it creates ball and sets shotsPerLevel.
        loadLevel("level" + world + "_" + level + ".lev");
        ball.extraCount = shotsPerLevel;
        bonusType = -1;
        // The clock runs at 12 ticks per second, so each shot adds 20 seconds. Five shots give
        // 1200 ticks, shown as 1:40.
        timeTicks = 240 * shotsPerLevel;
        nextLevelIndex = 0;
        bgSpriteLeft = ScreenManager.makeSprite(40);
        bgSpriteBottom = ScreenManager.makeSprite(42);
        bgSpriteTop = ScreenManager.makeSprite(41);
        topLeftSprite = ScreenManager.makeSprite(19);
        coinSprite = ScreenManager.makeSprite(50);
        timerSprite = ScreenManager.makeSprite(48);
        bonusSprite = ScreenManager.makeSprite(29);
        topLeftSprite.setPosition(0, ScreenManager.screenHeight - topLeftSprite.getHeight());
        bonusSprite.setPosition(0, 0);
        timerSprite.setPosition((ScreenManager.screenWidth - ScreenManager.hudSprite.getWidth()) - timerSprite.getWidth() + 3, ScreenManager.screenHeight - timerSprite.getHeight() - 1);
        coinSprite.setPosition(ScreenManager.hudSprite.getWidth() - 3, ScreenManager.screenHeight - coinSprite.getHeight() - 1);
        gameEntities = new Body[10];
        // The camera is created here because it starts at the ball's position, which only exists
        // after loadLevel.
        gameCamera = new CameraFollower(ball.x, ball.y);
        gameCamera.setEasing(3);
        // tutorialText has to exist before refreshVisibleEntities, which sets its first label.
        tutorialText = new FontCache(ScreenManager.screenWidth, ScreenManager.screenHeight / 4, 2);
        tutorialText.setPosition(0, ScreenManager.screenHeight - ScreenManager.footerSprite.getHeight() - tutorialText.getOuterHeight() - 1);
        if(getMode() == 0)
            refreshVisibleEntities();
        // Picks the opening state. With new entity types in worlds 0 to 2, the intro scan (6) runs
        // first. World 6 runs the guided tutorial (10). Every other case shows the targets one by
        // one (8).
        if(visibleEntities != null && worldId < 3)
            gameState = 6;
        else
        if(worldId == 6)
        {
            tutorialButton = ScreenManager.makeSprite(67);
            tutorialButton.setFrame(0);
            pannerVelocity = ScreenManager.screenHeight / 50;
            tutorialActive = true;
            gameState = 10;
            // Tutorial text order. Entries 139 and 140 come between 134 and 135, so tutorialIndex
            // walks this array and not the string table.
            tutorialStrings = (new String[] {
                ScreenManager.strings[130], ScreenManager.strings[131], ScreenManager.strings[132], ScreenManager.strings[133], ScreenManager.strings[134], ScreenManager.strings[139], ScreenManager.strings[140], ScreenManager.strings[135], ScreenManager.strings[136], ScreenManager.strings[137], 
                ScreenManager.strings[138]
            });
            tutorialIndex = 0;
            tutorialText.setScrollText(new String[] {
                tutorialStrings[tutorialIndex]
            }, 1);
            hintTipVisible = false;
            gameCamera.setEasing(4);
            gameCamera.snapTo(ball.x, ball.y);
        } else
        {
            gameState = 8;
            resetTargets();
        }
        // The hint lines are wrapped once here. Later states replace them with other wrapped
        // strings.
        hintTextLines = FontCache.wrapText(ScreenManager.strings[100], ScreenManager.screenWidth, ScreenManager.textRenderer);
        targetPointer = new int[3];
        endTicks = 0;
    }

    /**
     * Puts every target back to its start state, inactive and not yet revealed. Callers then set
     * targets[0].dirty where the first target should become active.
     */
    private void resetTargets()
    {
        for(int i = 0; i < targets.length; i++)
        {
            targets[i].reset();
            targets[i].dirty = false;
            targets[i].stopped = false;
        }

    }

    /**
     * Chooses the label string for a previewed entity. Types up to 8 map to 105 + type, types 9 to
     * 17 to 104 + type, and types 18 and 19 to 103 + type, so each band starts one slot lower.
     * Types 20 to 25 share string 146, and later types share string 145.
     */
    private String[] buildEntityLabel(int i)
    {
        if(visibleEntities[i].type <= 8)
            return (new String[] {
                ScreenManager.strings[105 + visibleEntities[i].type]
            });
        if(visibleEntities[i].type <= 17)
            return (new String[] {
                ScreenManager.strings[104 + visibleEntities[i].type]
            });
        if(visibleEntities[i].type <= 19)
            return (new String[] {
                ScreenManager.strings[103 + visibleEntities[i].type]
            });
        if(visibleEntities[i].type <= 25)
            return (new String[] {
                ScreenManager.strings[146]
            });
        else
            return (new String[] {
                ScreenManager.strings[145]
            });
    }

    /**
     * Drops the level's references so their memory can be reclaimed. This engine must not be
     * painted or updated after this call.
     */
    public final void dispose()
    {
        lightRings = null;
        shadowEntries = null;
        shadowOffsets = null;
        point = null;
        tutorialButton = null;
        targetPointer = null;
        tutorialStrings = null;
        gameEntities = null;
        targets = null;
        visibleEntities = null;
        entities = null;
        ball = null;
        gameCamera = null;
        bonusSprite = null;
        ImageCache.clear();
        topLeftSprite = null;
        coinSprite = null;
        timerSprite = null;
        tutorialText = null;
    }

    /**
     * Records the pressed key in entityHintCode, which update reads every tick while the key is
     * held. Keys are ignored while a tutorial message is showing.
     */
    public final void onKeyDown(int keyCode)
    {
        if(tutorialActive)
            return;
        entityHintCode = keyCode;
        ball.idleTime = 0;
        switch(gameState)
        {
        case 1: // '\001'
            // While the ball shows its warning, no shot can start. In the tutorial, shooting is
            // blocked until step 5.
            if(ball.absorbing)
                break;
            if(getMode() == 6 && tutorialIndex <= 4)
                break;
            switch(keyCode)
            {
            default:
                break;

            case 21: // '\025'
            case 53: // '5'
                // Sets up the power bar: 100 high, 17 wide, and centred in a height of 200, so it
                // starts at y = 50. With the aim angle above 180 the bar sits on the right edge;
                // otherwise it sits on the left.
                sliderBaseHeight = 100;
                sliderMaxHeight = 17;
                sliderOffsetY = (200 - sliderBaseHeight) / 2;
                if(ballAimAngle > 180)
                    sliderOffsetX = (ScreenManager.screenWidth - sliderMaxHeight) - 2;
                else
                    sliderOffsetX = 1;
                sliderStep = 4;
                sliderValue = 0;
                sliderLongPress = false;
                // The slider state starts on the next update, not at once.
                pendingState = 2;
                break;
            }
            return;

        case 4: // '\004'
            switch(keyCode)
            {
            default:
                break;

            case 19: // '\023'
            case 21: // '\025'
            case 53: // '5'
                if(stageComplete && getMode() != 6)
                {
                    // Prepares the score tally. It counts the coins, a time bonus and the unused
                    // shots.
                    pendingState = 5;
                    stageRevealIndex = ball.extraValue;
                    int seconds = timeTicks / 12;
                    // Only seconds beyond the first minute earn a bonus, at 20 points each. For
                    // 1500 ticks, 125 seconds remain, giving (125 - 60) * 20 = 1300.
                    timeRevealIndex = seconds <= 60 ? 0 : (seconds - 60) * 20;
                    score = 0;
                    ammoRevealIndex = ball.extraCount;
                    // scoreBias is the stored score for this map and difficulty. The tally screen
                    // shows the running total minus this value, and a positive difference counts
                    // as a better score.
                    scoreBias = ScreenManager.parseFieldAt(ScreenManager.savedStrings[ScreenManager.currentMap], " ", ScreenManager.selectedNode);
                } else
                {
                    // levelDone is what checkFinished returns. Once set, it tells the caller to
                    // leave the level.
                    levelDone = true;
                }
                break;
            }
            break;

        case 5: // '\005'
            // A key press during the tally adds all amounts not yet counted to score in one step.
            if(stageRevealIndex > 0 || timeRevealIndex > 0 || ammoRevealIndex > 0)
            {
                if(stageRevealIndex > 0)
                    score += stageRevealIndex;
                if(timeRevealIndex > 0)
                    score += timeRevealIndex;
                if(ammoRevealIndex > 0)
                    score += ammoRevealIndex * 100;
            }
            if(stageComplete)
            {
                ball.extraValue = score;
                // Outside the main worlds the tally only shows a closing message in state 9. No
                // progress or unlock is recorded.
                if(getMode() != 0)
                {
                    levelScore = score;
                    pendingState = 9;
                    tutorialText.setSize(4 * ScreenManager.screenWidth / 5, ScreenManager.screenHeight / 2);
                    tutorialText.setPosition(ScreenManager.screenWidth - tutorialText.getOuterWidth() >> 1, ScreenManager.screenHeight - topLeftSprite.getHeight() - tutorialText.getOuterHeight() >> 1);
                    tutorialText.setScrollText(new String[] {
                        ScreenManager.strings[144]
                    }, 1);
                    hintTipVisible = false;
                    return;
                }
                // Makes this level's previewed entity types permanent. The grouping is the same as
                // in refreshVisibleEntities, so later levels do not preview them again.
                if(visibleEntities != null)
                {
                    for(int j = 0; j < visibleEntities.length; j++)
                        if(visibleEntities[j].type < 20)
                        {
                            collectedMask |= 1 << visibleEntities[j].type;
                        } else
                        {
                            switch(visibleEntities[j].type)
                            {
                            case 26: // '\032'
                            case 27: // '\033'
                            case 28: // '\034'
                                collectedMask |= 0x4000000;
                                collectedMask |= 0x8000000;
                                collectedMask |= 0x10000000;
                                break;

                            default:
                                collectedMask |= 0x800000;
                                collectedMask |= 0x1000000;
                                collectedMask |= 0x2000000;
                                break;
                            }
                        }

                }
                int oldMask = ScreenManager.unlockMasks[ScreenManager.currentMap];
                // Sets this difficulty's bit in the map's unlock mask. The mask grows only when
                // this level had not been cleared before, and that growth is what sets newRecord.
                ScreenManager.unlockMasks[ScreenManager.currentMap] |= 1 << ScreenManager.selectedNode;
                if(ScreenManager.unlockMasks[ScreenManager.currentMap] - oldMask != 0)
                {
                    newRecord = true;
                    // When map 2's mask has all ten low bits set, a special message is shown
                    // instead of leaving straight away.
                    if(ScreenManager.unlockMasks[2] == 0x3ff)
                    {
                        pendingState = 9;
                        tutorialText.setSize(4 * ScreenManager.screenWidth / 5, ScreenManager.screenHeight / 2);
                        tutorialText.setPosition(ScreenManager.screenWidth - tutorialText.getOuterWidth() >> 1, ScreenManager.screenHeight - topLeftSprite.getHeight() - tutorialText.getOuterHeight() >> 1);
                        tutorialText.setScrollText(new String[] {
                            ScreenManager.strings[127]
                        }, 1);
                        hintTipVisible = false;
                        return;
                    }
                } else
                {
                    newRecord = false;
                    // The level was cleared before, so a message appears only if the new score
                    // beats the stored one.
                    if(score - scoreBias > 0)
                    {
                        pendingState = 9;
                        tutorialText.setSize(4 * ScreenManager.screenWidth / 5, ScreenManager.screenHeight / 2);
                        tutorialText.setPosition(ScreenManager.screenWidth - tutorialText.getOuterWidth() >> 1, ScreenManager.screenHeight - topLeftSprite.getHeight() - tutorialText.getOuterHeight() >> 1);
                        tutorialText.setScrollText(new String[] {
                            ScreenManager.strings[126]
                        }, 1);
                        hintTipVisible = false;
                        return;
                    }
                }
            }
            // Reached on failure and whenever no message needs showing, so checkFinished reports
            // the level as done.
            levelDone = true;
            break;

        case 6: // '\006'
            switch(keyCode)
            {
            default:
                break;

            case 15: // '\017'
            case 17: // '\021'
            case 50: // '2'
            case 56: // '8'
                tutorialText.handleKey(keyCode);
                // Only keys 17 and 56 can finish the text. Once the text has fully scrolled, they
                // act like releasing key 19, which moves the intro scan on.
                if(keyCode != 17 && keyCode != 56 || !tutorialText.finished)
                    break;
                entityHintCode = 19;
                onKeyUp(19);
                break;
            }
            break;

        case 9: // '\t'
            if(gameState == 9)
            {
                switch(keyCode)
                {
                case 19: // '\023'
                case 21: // '\025'
                case 53: // '5'
                    // Confirming the final message after a first clear with map 2 fully unlocked
                    // sets perfectRun. The caller reads it through isPerfectRun.
                    if(ScreenManager.unlockMasks[2] == 0x3ff && newRecord)
                        perfectRun = true;
                    levelDone = true;
                    return;
                }
                tutorialText.handleKey(keyCode);
            }
            break;
        }
    }

    /**
     * Completes the action started by a key press and clears the held-key code. One release is
     * swallowed after skipPadding is set.
     */
    public final void onKeyUp(final int keyCode)
    {
        if(skipPadding)
        {
            skipPadding = false;
            return;
        }
        if(tutorialActive)
        {
            // Setting the sentinel first means update's aim rotation sees no held key while the
            // tutorial is being read.
            entityHintCode = 998877;
            tutorialText.handleKey(keyCode);
            switch(keyCode)
            {
            // Key 17 advances only once the current text has fully scrolled. Keys 19, 21 and 53
            // always advance, and other keys only scroll.
            case 17: // '\021'
                if(!tutorialText.finished)
                    return;
                break;
            case 19: // '\023'
            case 21: // '\025'
            case 53: // '5'
                break;
            default:
                return;
            }
            // The index never moves past step 5 here. Step 5 is left only when update sets step 6
            // after a target is hit.
            if(tutorialIndex != 5)
                tutorialIndex++;
            // After the last string there is no more text to show, so the camera is switched back
            // to mode 2.
            if(tutorialIndex < tutorialStrings.length)
                tutorialText.setScrollText(new String[] {
                    tutorialStrings[tutorialIndex]
                }, 1);
            else
                gameCamera.setEasing(2);
            switch(tutorialIndex)
            {
            case 1: // '\001'
                gameCamera.setTarget(targets[0].x, targets[0].y);
                break;

            // On steps 3 to 5 the message is hidden so the player can act. onKeyUp and update show
            // it again when the step's action happens.
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                break;

            case 11: // '\013'
                tutorialActive = false;
                hintTipVisible = true;
                return;

            default:
                tutorialActive = true;
                switch(tutorialIndex)
                {
                case 2: // '\002'
                    toolTipX = targetPointer[0];
                    toolTipY = targetPointer[1];
                    // fall through

                case 7: // '\007'
                    // The tooltip points at the timer sprite from 70 percent down the screen.
                    // Steps 8 to 10 keep this y and only change x.
                    toolTipX = timerSprite.getX() + timerSprite.getWidth() / 2;
                    toolTipY = ScreenManager.screenHeight * 70 / 100;
                    break;

                case 8: // '\b'
                    toolTipX = ScreenManager.screenWidth * 50 / 100;
                    break;

                case 9: // '\t'
                    toolTipX = coinSprite.getX() + coinSprite.getWidth() / 2;
                    break;

                case 10: // '\n'
                    toolTipX = ScreenManager.screenWidth * 6 / 100;
                    break;
                }
                // Restarts the tooltip's bob from its rest position, moving down first.
                floatingOffset = 0;
                pannerVelocity = Math.abs(pannerVelocity);
                return;
            }
            tutorialActive = false;
            return;
        }
        switch(gameState)
        {
        default:
            break;

        case 2: // '\002'
            switch(keyCode)
            {
            case 21: // '\025'
            case 53: // '5'
                // Releasing the shot key locks the power at its current value and starts the
                // launch state.
                pendingState = 7;
                break;
            }
            break;

        case 6: // '\006'
            switch(entityHintCode)
            {
            case 19: // '\023'
            case 21: // '\025'
            case 53: // '5'
                // Each confirm shows the next new entity. After the last one the camera goes back
                // to the ball and the targets are revealed.
                if(visibleEntities != null && entityScanIndex < visibleEntities.length - 1)
                {
                    entityScanIndex++;
                    tutorialText.setScrollText(buildEntityLabel(entityScanIndex), 4);
                    gameCamera.snapTo(visibleEntities[entityScanIndex].x, visibleEntities[entityScanIndex].y);
                } else
                {
                    gameCamera.snapTo(ball.x, ball.y);
                    gameCamera.setEasing(3);
                    pendingState = 8;
                    resetTargets();
                }
                break;
            }
            break;

        case 1: // '\001'
            // Steps 3 and 4 wait for the player to turn the aim one way (keys 16 and 54) and then
            // the other (keys 18 and 52) before the tutorial text returns.
            if(getMode() == 6)
                if(tutorialIndex == 3)
                {
                    if(keyCode == 16 || keyCode == 54)
                        tutorialActive = true;
                } else
                if(tutorialIndex == 4 && (keyCode == 18 || keyCode == 52))
                    tutorialActive = true;
            break;

        case 8: // '\b'
            switch(keyCode)
            {
            case 19: // '\023'
            case 21: // '\025'
            case 53: // '5'
                // Skips the rest of the target reveal and starts aiming at once, with only the
                // first target active.
                pendingState = 1;
                Ball.cursorFrame = 100;
                gameCamera.setEasing(2);
                gameCamera.snapTo(ball.x, ball.y);
                resetTargets();
                targets[0].dirty = true;
                hintTextLines = FontCache.wrapText(ScreenManager.strings[54], ScreenManager.screenWidth, ScreenManager.textRenderer);
                break;
            }
            break;
        }
        // 998877 matches no key case, so update treats it as no key held.
        entityHintCode = 998877;
    }

    /**
     * Draws the current state. The world view is drawn in camera space and then shifted back, so
     * the HUD and tooltips that follow are drawn in screen space.
     */
    public final void paint(Graphics g)
    {
        switch(gameState)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
            paintBackground(g, gameCamera);
            // The camera's offset is in 1/16-pixel units, so shifting it by 4 gives whole pixels
            // for the world layer.
            g.translate(-(gameCamera.getX() >> 4), -(gameCamera.getY() >> 4));
            // border tiles are centred along the level edges
            int topTileOffset = (bgSpriteTop.getWidth() - levelWidth * 176 % bgSpriteTop.getWidth()) / 2;
            int i;
            // Tiles start at minus half the leftover, so the overhang is split evenly. With a
            // 352-pixel-wide level and 40-pixel tiles, 352 % 40 = 32 and (40 - 32) / 2 = 4, so the
            // tiles cover -4 to 356.
            for(i = -topTileOffset; i < levelWidth * 176; i += bgSpriteTop.getWidth())
            {
                bgSpriteTop.setPosition(i, -bgSpriteTop.getHeight());
                bgSpriteTop.paint(g);
                bgSpriteTop.setPosition(i, levelHeight * 200);
                bgSpriteTop.paint(g);
            }
            int sideTileOffset = (bgSpriteBottom.getHeight() - levelHeight * 200 % bgSpriteBottom.getHeight()) / 2;
            for(i = -sideTileOffset; i < levelHeight * 200; i += bgSpriteBottom.getHeight())
            {
                bgSpriteBottom.setPosition(-bgSpriteBottom.getWidth(), i);
                bgSpriteBottom.paint(g);
                bgSpriteBottom.setPosition(levelWidth * 176, i);
                bgSpriteBottom.paint(g);
            }
            // The corner pieces go at the four outside corners of the border frame.
            bgSpriteLeft.setPosition(-bgSpriteLeft.getWidth(), -bgSpriteLeft.getHeight());
            bgSpriteLeft.paint(g);
            bgSpriteLeft.setPosition(-bgSpriteLeft.getWidth(), levelHeight * 200);
            bgSpriteLeft.paint(g);
            bgSpriteLeft.setPosition(levelWidth * 176, levelHeight * 200);
            bgSpriteLeft.paint(g);
            bgSpriteLeft.setPosition(levelWidth * 176, -bgSpriteLeft.getHeight());
            bgSpriteLeft.paint(g);
            if(entities != null)
                for(i = 0; i < entities.length; i++)
                    entities[i].paint(g);

            switch(gameState)
            {
            default:
                break;

            case 2:
                // The crosshair comes from update's slider maths. Eight lines draw 11-pixel
                // brackets at the corners of an 88-pixel square centred on it.
                int centreX = sliderCurX >> 4;
                int centreY = sliderCurY >> 4;
                final int cutStart = 44;
                final int cutEnd = 44;
                int x1 = centreX - cutStart;
                int x2 = centreX + cutEnd;
                int y1 = centreY - cutStart;
                int y2 = centreY + cutEnd;
                final int size = 11;
                g.setColor(-1);
                g.drawLine(x1, y1, x1 + size, y1);
                g.drawLine(x1, y1, x1, y1 + size);
                g.drawLine(x2, y2, x2 - size, y2);
                g.drawLine(x2, y2, x2, y2 - size);
                g.drawLine(x2, y1, x2 - size, y1);
                g.drawLine(x2, y1, x2, y1 + size);
                g.drawLine(x1, y2, x1 + size, y2);
                g.drawLine(x1, y2, x1, y2 - size);
                break;
            }
            if(gameState == 1 || gameState == 10)
            {
                ball.paintTargeting(g);
                g.setColor(-16776961);
                // Seven arrow points give 14 screen coordinates.
                int polyPoints[] = new int[2 * trajectoryOffsets.length / 3];
                // rotate the arrow outline around the ball by the aim angle
                for(i = 0; i < polyPoints.length / 2; i++)
                {
                    // Rotates each offset (x, -y) by the aim angle around the ball. At 180 degrees
                    // the tip offset (0, 66) lands at 66 pixels below the ball's centre, since the
                    // cosine of 180 is -65536 in table units.
                    polyPoints[i * 2] = GameEngine.scaledCos(ballAimAngle, (ball.x >> 4) + trajectoryOffsets[i * 3] - (ball.x >> 4)) - GameEngine.scaledSin(ballAimAngle, ((ball.y >> 4) - trajectoryOffsets[i * 3 + 1]) - (ball.y >> 4)) + (ball.x >> 4);
                    polyPoints[i * 2 + 1] = GameEngine.scaledSin(ballAimAngle, (ball.x >> 4) + trajectoryOffsets[i * 3] - (ball.x >> 4)) + GameEngine.scaledCos(ballAimAngle, ((ball.y >> 4) - trajectoryOffsets[i * 3 + 1]) - (ball.y >> 4)) + (ball.y >> 4);
                }

                // Point 1 is the arrow tip. The five triangles fan out from it over points 0, 3,
                // 5, 6, 4 and 2 to fill the head and shaft.
                g.fillTriangle(polyPoints[0], polyPoints[1], polyPoints[2], polyPoints[3], polyPoints[6], polyPoints[7]);
                g.fillTriangle(polyPoints[6], polyPoints[7], polyPoints[2], polyPoints[3], polyPoints[10], polyPoints[11]);
                g.fillTriangle(polyPoints[10], polyPoints[11], polyPoints[2], polyPoints[3], polyPoints[12], polyPoints[13]);
                g.fillTriangle(polyPoints[12], polyPoints[13], polyPoints[2], polyPoints[3], polyPoints[8], polyPoints[9]);
                g.fillTriangle(polyPoints[8], polyPoints[9], polyPoints[2], polyPoints[3], polyPoints[4], polyPoints[5]);
                g.setColor(-1);
                // The outline runs 0-1-2-4-6-5-3-0.
                g.drawLine(polyPoints[0], polyPoints[1], polyPoints[2], polyPoints[3]);
                g.drawLine(polyPoints[2], polyPoints[3], polyPoints[4], polyPoints[5]);
                g.drawLine(polyPoints[4], polyPoints[5], polyPoints[8], polyPoints[9]);
                g.drawLine(polyPoints[8], polyPoints[9], polyPoints[12], polyPoints[13]);
                g.drawLine(polyPoints[12], polyPoints[13], polyPoints[10], polyPoints[11]);
                g.drawLine(polyPoints[6], polyPoints[7], polyPoints[10], polyPoints[11]);
                g.drawLine(polyPoints[0], polyPoints[1], polyPoints[6], polyPoints[7]);
            }
            ball.paint(g);
            if(gameEntities != null)
                for(i = 0; i < Math.min(gameEntities.length, projectileCount); i++)
                    if(gameEntities[i] != null)
                        gameEntities[i].paint(g);

            if(tutorialActive)
                switch(tutorialIndex)
                {
                case 1: // '\001'
                    // Step 1's tooltip is drawn in world space, so it moves with the level while
                    // the camera pans.
                    tutorialButton.setPosition(toolTipX - tutorialButton.getWidth() / 2, toolTipY + tutorialButton.getHeight() + floatingOffset);
                    floatingOffset += pannerVelocity;
                    // The bob moves by pannerVelocity each frame and turns back past a tenth of
                    // the screen height or above zero.
                    if(floatingOffset > ScreenManager.screenHeight / 10 || floatingOffset < 0)
                        pannerVelocity = -pannerVelocity;
                    tutorialButton.paint(g);
                    break;
                }
            g.translate(gameCamera.getX() >> 4, gameCamera.getY() >> 4);
            if(tutorialActive)
                switch(tutorialIndex)
                {
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    // Steps 7 to 10 use the second button frame and are drawn in screen space
                    // after the camera shift has been undone.
                    tutorialButton.setFrame(1);
                    tutorialButton.setPosition(toolTipX - tutorialButton.getWidth() / 2, toolTipY + tutorialButton.getHeight() + floatingOffset);
                    floatingOffset += pannerVelocity;
                    if(floatingOffset > ScreenManager.screenHeight / 10 || floatingOffset < 0)
                        pannerVelocity = -pannerVelocity;
                    tutorialButton.paint(g);
                    break;
                }
            if(gameState == 2)
            {
                // The bar is drawn as two gradients meeting at its middle, and a black rectangle
                // then covers the unfilled top. At sliderValue 40, the bottom 40 rows show and the
                // top 60 are black.
                ScreenManager.drawGradient(g, sliderOffsetX, sliderOffsetY, sliderMaxHeight, sliderBaseHeight / 2, -65536, -256, 20, 20, true);
                ScreenManager.drawGradient(g, sliderOffsetX, sliderOffsetY + sliderBaseHeight / 2, sliderMaxHeight, sliderBaseHeight / 2, -256, -16711936, 20, 20, true);
                int filledHeight = sliderBaseHeight * sliderValue / 100;
                g.setColor(-16777216);
                g.fillRect(sliderOffsetX, sliderOffsetY, sliderMaxHeight, sliderBaseHeight - filledHeight);
                g.setColor(-1);
                g.drawRect(sliderOffsetX - 1, sliderOffsetY - 1, sliderMaxHeight + 1, sliderBaseHeight + 1);
            }
            if(popupVisible)
                ScreenManager.textRenderer.drawText(g, popupMessage, ScreenManager.screenWidth >> 1, popupY, 1 | 0x40);
            paintHud(g);
            if(tutorialActive)
                tutorialText.paint(g);
            break;

        case 5: // '\005'
        case 9: // '\t'
            ScreenManager.drawBackground(g);
            int topOffset = 0;
            // The main worlds need two more rows for the running total, so the panel is 9 font
            // heights tall instead of 7, plus 10 pixels.
            if(getMode() == 0)
                topOffset = ScreenManager.font.getHeight() * 9 + 10;
            else
                topOffset = ScreenManager.font.getHeight() * 7 + 10;
            int topY = (ScreenManager.screenHeight - topOffset - ScreenManager.footerSprite.getHeight()) / 2;
            int leftAlign = ScreenManager.centerX / 4;
            int rightAlign = (3 * ScreenManager.screenWidth) / 4 + 10;
            if(gameState == 5)
            {
                ScreenManager.drawGradient(g, leftAlign - 5, topY - 5, rightAlign, topOffset, 39679, 65535, ScreenManager.screenHeight >> 3, ScreenManager.screenHeight >> 3, true);
                g.setColor(-1);
                g.drawRect(leftAlign - 5, topY - 5, rightAlign - 1, topOffset - 1);
                ScreenManager.drawText(g, ScreenManager.strings[88], leftAlign, topY, 20, 2);
                // Each right-hand number shows the amount still to be counted, so it drops to zero
                // as score rises.
                ScreenManager.drawText(g, String.valueOf(stageRevealIndex), ScreenManager.screenWidth - leftAlign, topY, 24, 2);
                topY += (3 * ScreenManager.font.getHeight()) / 2;
                ScreenManager.drawText(g, ScreenManager.strings[90], leftAlign, topY, 20, 2);
                ScreenManager.drawText(g, String.valueOf(timeRevealIndex), ScreenManager.screenWidth - leftAlign, topY, 24, 2);
                topY += (3 * ScreenManager.font.getHeight()) / 2;
                ScreenManager.drawText(g, ScreenManager.strings[84], leftAlign, topY, 20, 2);
                ScreenManager.drawText(g, String.valueOf(ammoRevealIndex), ScreenManager.screenWidth - leftAlign, topY, 24, 2);
                // one empty row before the total
                topY += (3 * ScreenManager.font.getHeight()) / 2;
                topY += (3 * ScreenManager.font.getHeight()) / 2;
                ScreenManager.drawText(g, ScreenManager.strings[129], leftAlign, topY, 20, 2);
                ScreenManager.drawText(g, String.valueOf(score), ScreenManager.screenWidth - leftAlign, topY, 24, 2);
                if(getMode() == 0)
                {
                    topY += (3 * ScreenManager.font.getHeight()) / 2;
                    ScreenManager.drawText(g, ScreenManager.strings[92], leftAlign, topY, 20, 2);
                    // The running total adds this level's gain over the stored score. It is only a
                    // display value here.
                    ScreenManager.drawText(g, String.valueOf(totalScore + score - scoreBias), ScreenManager.screenWidth - leftAlign, topY, 24, 2);
                }
            } else
            {
                tutorialText.paint(g);
            }
            topLeftSprite.paint(g);
            break;

        case 6: // '\006'
            paintBackground(g, gameCamera);
            // The preview is raised by half of ScreenManager.centerY, and the second translate
            // afterwards undoes exactly the same amount.
            g.translate(-(gameCamera.getX() >> 4), -(gameCamera.getY() >> 4) - ScreenManager.centerY / 2);
            if(visibleEntities != null)
            {
                if(visibleEntities[entityScanIndex].type == 10 || visibleEntities[entityScanIndex].type == 12)
                {
                    g.setColor(levelLightColor);
                    // Types 10 and 12 get a circle of radius 105 around them, the same ring
                    // paintBackground draws around them during play. (x - 1680) >> 4 is the pixel
                    // x minus 105.
                    g.drawArc(visibleEntities[entityScanIndex].x - 1680 >> 4, visibleEntities[entityScanIndex].y - 1680 >> 4, 210, 210, 0, 360);
                }
                visibleEntities[entityScanIndex].paint(g);
            }
            g.translate(gameCamera.getX() >> 4, (gameCamera.getY() >> 4) + ScreenManager.centerY / 2);
            tutorialText.paint(g);
            paintHud(g);
            break;
        }
        if(hintTipVisible)
            switch(gameState)
            {
            case 5: // '\005'
            case 6: // '\006'
                return;

            default:
                // The hint lines stack under the bonus frame, one text height plus a pixel apart.
                for(int i = 0; i < hintTextLines.length; i++)
                    ScreenManager.textRenderer.drawText(g, hintTextLines[i], ScreenManager.centerX, bonusSprite.getHeight() + 2 + i * (ScreenManager.textRenderer.getCharHeight() + 1), 16 | 1);
                break;
            }
    }

    /**
     * With useDefaults set, writes the default content for the given record slot. Without it,
     * writes the current data. Slot 3 holds seven space-separated numbers: total score, collected
     * mask, map, difficulty and the three unlock masks, and loadData reads them in the same order.
     */
    public final void saveData(int slot, boolean useDefaults)
    {
        if(useDefaults)
        {
            switch(slot)
            {
            case 1: // '\001'
                ScreenManager.writeRecord(GameEngine.highScoreNames, slot);
                return;

            case 2: // '\002'
                ScreenManager.writeRecord(GameEngine.highScoreCoins + " " + GameEngine.highScoreCoins + " " + GameEngine.highScoreCoins, slot);
                return;

            case 3: // '\003'
                // Slot 3's default is the seven-number layout with every field zero.
                ScreenManager.writeRecord("0 0 0 0 0 0 0", slot);
                return;

            case 4: // '\004'
            case 6: // '\006'
                ScreenManager.writeRecord(GameEngine.emptyScoreLine, slot);
                return;

            case 5: // '\005'
                // Slot 5's default has one more field than slots 4 and 6. loadData's reset gives
                // savedStrings[1] the same extra field.
                ScreenManager.writeRecord(GameEngine.emptyScoreLine + " 0", slot);
                return;

            case 7: // '\007'
                // The marker " 123456789 " is what loadData searches for to split the name from
                // the number that follows. This default has an empty name and 11.
                ScreenManager.writeRecord(" 123456789 11", slot);
                break;
            }
            return;
        }
        switch(slot)
        {
        case 3: // '\003'
            // Progress is saved only after a cleared level.
            if(!stageComplete)
                return;
            byte links[] = null;
            switch(ScreenManager.currentMap)
            {
            case 0: // '\0'
                links = ScreenManager.planetLinks;
                break;

            case 1: // '\001'
                links = ScreenManager.starLinks;
                break;

            case 2: // '\002'
                links = ScreenManager.moonLinks;
                break;
            }
            // The map counts as complete when its mask has one bit for each of (link bytes / 2 +
            // 1) levels. Eight link bytes need five bits, so the mask must equal 31. The first
            // time that happens on map 0 or 1, the save moves on to the next map at difficulty 0
            // and sets recordDirty.
            if(ScreenManager.unlockMasks[ScreenManager.currentMap] == (1 << links.length / 2 + 1) - 1 && ScreenManager.currentMap < 2 && ScreenManager.unlockMasks[ScreenManager.currentMap + 1] == 0 && newRecord)
            {
                ScreenManager.writeRecord(totalScore + " " + collectedMask + " " + (ScreenManager.currentMap + 1) + " " + 0 + " " + ScreenManager.unlockMasks[0] + " " + ScreenManager.unlockMasks[1] + " " + ScreenManager.unlockMasks[2], slot);
                ScreenManager.hintShown = true;
                return;
            }
            ScreenManager.hintShown = false;
            ScreenManager.writeRecord(totalScore + " " + collectedMask + " " + ScreenManager.currentMap + " " + ScreenManager.selectedNode + " " + ScreenManager.unlockMasks[0] + " " + ScreenManager.unlockMasks[1] + " " + ScreenManager.unlockMasks[2], slot);
            return;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            ScreenManager.writeRecord(ScreenManager.savedStrings[ScreenManager.currentMap], slot);
            return;

        case 7: // '\007'
            ScreenManager.writeRecord(ScreenManager.playerName + " 123456789 " + ScreenManager.nextScreenDelay, slot);
            break;
        }
    }

    /**
     * The reverse of saveData. Without useDefaults, it parses the given slot into memory. With
     * useDefaults, it resets the in-memory values to their defaults, and for slots 1 and 2 writes
     * the default high-score text into that slot.
     */
    public final void loadData(int slot, boolean useDefaults)
    {
        if(!useDefaults)
        {
            String record;
            switch(slot)
            {
            case 3: // '\003'
                record = ScreenManager.readRecord(slot);
                // Each field is cut off at the next space and the rest kept. The seventh field
                // takes whatever remains. A record with fewer fields makes indexOf return -1 and
                // substring throw.
                totalScore = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                collectedMask = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                ScreenManager.currentMap = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                ScreenManager.selectedNode = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                ScreenManager.unlockMasks[0] = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                ScreenManager.unlockMasks[1] = Integer.valueOf(record.substring(0, record.indexOf(" ")));
                record = record.substring(record.indexOf(" ") + 1, record.length());
                ScreenManager.unlockMasks[2] = Integer.valueOf(record);
                return;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                // Slots 4 to 6 map to savedStrings 0 to 2.
                ScreenManager.savedStrings[slot - 4] = ScreenManager.readRecord(slot);
                return;

            case 7: // '\007'
                record = ScreenManager.readRecord(slot);
                int markerPos = record.indexOf(" 123456789 ");
                ScreenManager.playerName = record.substring(0, markerPos);
                // The marker is 11 characters long, so the number starts right after it.
                ScreenManager.nextScreenDelay = Integer.valueOf(record.substring(markerPos + 11));
                break;
            }
            return;
        }
        switch(slot)
        {
        case 1: // '\001'
            ScreenManager.loadStringTable(1, GameEngine.highScoreNames);
            return;

        case 2: // '\002'
            ScreenManager.loadStringTable(2, GameEngine.highScoreCoins + " " + GameEngine.highScoreCoins + " " + GameEngine.highScoreCoins);
            break;

        case 3: // '\003'
            collectedMask = 0;
            ScreenManager.currentMap = 0;
            ScreenManager.selectedNode = 0;
            ScreenManager.unlockMasks[2] = 0;
            ScreenManager.unlockMasks[1] = 0;
            ScreenManager.unlockMasks[0] = 0;
            return;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            // All three saved strings are reset together, whichever of slots 4 to 6 was asked for.
            ScreenManager.savedStrings[0] = GameEngine.emptyScoreLine;
            ScreenManager.savedStrings[1] = GameEngine.emptyScoreLine + " 0";
            ScreenManager.savedStrings[2] = GameEngine.emptyScoreLine;
            return;

        case 7: // '\007'
            ScreenManager.nextScreenDelay = 11;
            return;
        }
    }

    /**
     * Advances the game one tick. A pending state takes effect first, so a state chosen during key
     * handling is seen whole from the next tick on. A pendingState of 0 or less is never applied.
     */
    public final void update()
    {
        if(pendingState > 0)
        {
            gameState = pendingState;
            pendingState = -1;
        }
        switch(gameState)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 7: // '\007'
        case 10: // '\n'
            switch(gameState)
            {
            case 1: // '\001'
                // When aiming starts, the hint stays visible for 15 ticks and is then hidden.
                if(hintTipVisible && hintRefill < 15)
                    hintRefill++;
                else
                if(hintTipVisible)
                    hintTipVisible = false;
                if(getMode() != 6 || !tutorialActive)
                    switch(entityHintCode)
                    {
                    case 16: // '\020'
                    case 54: // '6'
                        // Holding a rotate key turns the aim 4 degrees per tick. normalizeAngle
                        // then keeps it in 0 to 359, so 364 becomes 4 and -4 becomes 356.
                        ballAimAngle += 4;
                        break;

                    case 18: // '\022'
                    case 52: // '4'
                        ballAimAngle -= 4;
                        break;
                    }
                ballAimAngle = normalizeAngle(ballAimAngle);
                // The aim point lies 66 pixels from the ball along the aim angle. The camera looks
                // that far ahead, converted back to 1/16 units.
                point = Body.pointAt(ball.x >> 4, ball.y >> 4, 66, ballAimAngle);
                aimX = point[0];
                aimY = point[1];
                gameCamera.setTarget(ball.x + (aimX - (ball.x >> 4) << 4), ball.y + (aimY - (ball.y >> 4) << 4));
                break;

            case 2: // '\002'
                switch(entityHintCode)
                {
                case 21: // '\025'
                case 53: // '5'
                    // While the shot key is held, the power climbs by 4 to 100, turns round, and
                    // falls again. If it falls back to 0 the shot is cancelled and aiming resumes.
                    if(sliderValue >= 100)
                        sliderStep = -sliderStep;
                    else
                    if(sliderValue <= 0 && sliderStep < 0)
                    {
                        pendingState = 1;
                        Ball.cursorFrame = 100;
                    }
                    sliderValue = Math.min(100, Math.max(sliderValue + sliderStep, 0));
                    break;

                default:
                    // Any other held key code cancels the shot and resets the slider.
                    pendingState = 1;
                    Ball.cursorFrame = 100;
                    sliderStep = 4;
                    sliderValue = 0;
                    gameCamera.setEasing(2);
                    gameCamera.snapTo(ball.x, ball.y);
                    break;
                }
                // These are the launch velocities the current power would give. The crosshair is
                // placed from them.
                int deltaX = computeAimDelta(ball.x >> 4, aimX);
                int deltaY = computeAimDelta(ball.y >> 4, aimY);
                int deltaLength = GameEngine.isqrt(deltaX * deltaX + deltaY * deltaY);
                int sinAngle = 0;
                int cosAngle = 0;
                // Moves the crosshair along the launch direction by an amount that grows with the
                // square of the power. With deltaX 256 and deltaY 0, length 256 gives 256 * 2 *
                // 256 / 13 = 10082 units, about 630 pixels ahead.
                int sinStepX = (deltaX * 2 * deltaLength) / 13;
                int sinStepY = (deltaY * 2 * deltaLength) / 13;
                int prevSliderX = sliderCurX;
                int prevSliderY = sliderCurY;
                if(sliderValue > 0)
                {
                    sliderCurX = ball.x + sinStepX;
                    sliderCurY = ball.y + sinStepY;
                }
                // A zero previous position means the crosshair has never been placed, so there is
                // nothing to compare.
                if(prevSliderX != 0 && prevSliderY != 0)
                {
                    int cornerX = aimX << 4;
                    int cornerY = aimY << 4;
                    // sliderLongPress decides whether the camera follows the crosshair or the aim
                    // point. It flips by comparing, on both axes, the crosshair's distance from
                    // the aim point with its previous distance, and by the direction the power is
                    // moving.
                    if(sliderLongPress && Math.abs(prevSliderX - cornerX) >= Math.abs(sliderCurX - cornerX) && Math.abs(prevSliderY - cornerY) >= Math.abs(sliderCurY - cornerY))
                    {
                        if(sliderStep <= 0)
                            sliderLongPress = true;
                        else
                            sliderLongPress = false;
                    } else
                    if(!sliderLongPress && Math.abs(prevSliderX - cornerX) <= Math.abs(sliderCurX - cornerX) && Math.abs(prevSliderY - cornerY) <= Math.abs(sliderCurY - cornerY))
                    {
                        if(sliderStep > 0)
                            sliderLongPress = true;
                        else
                            sliderLongPress = false;
                    }
                }
                // A crosshair outside the level stays where it was, and the camera is not moved
                // this tick.
                if(sliderCurX >> 4 < 0 || sliderCurX >> 4 > levelWidth * 176 || sliderCurY >> 4 < 0 || sliderCurY >> 4 > levelHeight * 200)
                {
                    sliderCurX = prevSliderX;
                    sliderCurY = prevSliderY;
                } else
                if(sliderLongPress)
                    gameCamera.snapTo(sliderCurX, sliderCurY);
                else
                    gameCamera.snapTo(ball.x + (aimX - (ball.x >> 4) << 4), ball.y + (aimY - (ball.y >> 4) << 4));
                break;

            case 3: // '\003'
                gameCamera.setTarget(ball.x, ball.y);
                // The ball counts as stopped when both position and velocity change by less than 2
                // units and no recoil or intro is running. Each stop uses one shot outside the
                // tutorial.
                if(Math.abs(ball.x - ball.prevX) < 2 && Math.abs(ball.y - ball.prevY) < 2 && Math.abs(ball.velX) < 2 && Math.abs(ball.velY) < 2 && !ball.shaking && !ball.warping)
                {
                    if(getMode() != 6)
                        ball.extraCount--;
                    ball.velX = 0;
                    ball.velY = 0;
                    // Only the next target in order is checked. Hitting it makes the following
                    // target active.
                    if(targets[nextLevelIndex].collide(ball))
                    {
                        targets[nextLevelIndex].stopped = true;
                        nextLevelIndex++;
                        if(nextLevelIndex < targets.length)
                            targets[nextLevelIndex].dirty = true;
                        if(getMode() == 6)
                        {
                            tutorialIndex = 6;
                            tutorialText.setPosition(0, 0);
                            tutorialText.setScrollText(new String[] {
                                tutorialStrings[tutorialIndex]
                            }, 1);
                            tutorialActive = true;
                        } else
                        {
                            // Each collision level is worth 250 coins, so level 2 adds 500 and
                            // shows the other popup text.
                            ball.extraValue += ball.zoneState * 250;
                            if(ball.zoneState > 1)
                                popupMessage = ScreenManager.strings[42];
                            else
                                popupMessage = ScreenManager.strings[40];
                            popupSpeed = Math.abs(popupSpeed);
                            // The popup slides down from the top. The popup code near the end of
                            // this method moves it.
                            popupY = 0;
                            popupVisible = true;
                            popupRetreating = false;
                            ball.zoneState = 0;
                        }
                    } else
                    if(getMode() == 6)
                    {
                        tutorialActive = true;
                        tutorialIndex = 5;
                    }
                    pendingState = 1;
                    Ball.cursorFrame = 100;
                }
                break;

            case 7: // '\007'
                gameCamera.setTarget(ball.x, ball.y);
                // Waits until the camera reports flag 64, then launches the ball with the locked
                // power.
                if(gameCamera.isNear(64))
                {
                    ball.velX = computeAimDelta(ball.x >> 4, aimX);
                    ball.velY = computeAimDelta(ball.y >> 4, aimY);
                    sliderValue = 0;
                    pendingState = 3;
                }
                break;

            case 10: // '\n'
                ballAimAngle = normalizeAngle(ballAimAngle);
                point = Body.pointAt(ball.x >> 4, ball.y >> 4, 66, ballAimAngle);
                aimX = point[0];
                aimY = point[1];
                // Once the tutorial text is dismissed and the camera reports flag 128, control
                // passes to aiming if the camera is already aimed at the ball. Otherwise the
                // camera is first sent back to the ball.
                if(!tutorialActive && gameCamera.isNear(128))
                    if(gameCamera.getTargetX() == ball.x)
                    {
                        pendingState = 1;
                        gameCamera.setEasing(2);
                        tutorialActive = true;
                        toolTipX = targetPointer[0];
                        toolTipY = targetPointer[1];
                    } else
                    {
                        gameCamera.setTarget(ball.x, ball.y);
                    }
                break;
            }
            Body bodies[] = entities;
            if(bodies != null)
            {
                for(int i = 0; i < bodies.length; i++)
                    switch(bodies[i].type)
                    {
                    case 13: // '\r'
                        Monster monster;
                        // When a type-13 monster finishes an attack, its child is placed 20 pixels
                        // right and 3 down from it and added to the projectile list.
                        if((monster = (Monster)bodies[i]).child != null && monster.attackDone)
                        {
                            monster.attackDone = false;
                            monster.child.x = monster.x + 320;
                            monster.child.y = monster.y + 48;
                            switch(monster.child.type)
                            {
                            case 30: // '\036'
                                // Type-30 children move at twice the parent's speed.
                                monster.child.velX = bodies[i].velX << 1;
                                monster.child.velY = bodies[i].velY << 1;
                                break;
                            }
                            monster.child.dirty = true;
                            monster.child.stopped = false;
                            Body child = monster.child;
                            // New projectiles go to the front and the rest shift back by one. The
                            // last array slot is kept free, so at most nine fit, and a projectile
                            // that finds no room is not added.
                            if(projectileCount < gameEntities.length - 1)
                            {
                                for(int k = projectileCount; k > 0; k--)
                                    gameEntities[k] = gameEntities[k - 1];

                                gameEntities[0] = child;
                                projectileCount++;
                            }
                        }
                        // fall through

                    case 18: // '\022'
                    case 19: // '\023'
                        // Types 13, 18 and 19 follow their own movement. Other level entities do
                        // not move here.
                        bodies[i].move();
                        break;

                    default:
                        break;
                    }

            }
            if(gameEntities != null)
            {
                for(int k = 0; k < projectileCount; k++)
                    if(gameEntities[k] != null)
                        gameEntities[k].move();

            }
            ball.move();
            bodies = entities;
            if(bodies != null)
            {
                // Active monsters bounce off the level edges.
                for(int l = bodies.length - 1; l >= 0; l--)
                    switch(bodies[l].type)
                    {
                    case 13: // '\r'
                        if(bodies[l].dirty)
                            bounceOffWalls(bodies[l]);
                        break;

                    default:
                        break;
                    }

            }
            if(gameEntities != null)
            {
                // A projectile that reaches an edge is stopped, not bounced.
                for(int i = 0; i < projectileCount; i++)
                    if(gameEntities[i] != null && !gameEntities[i].stopped && bounceOffWalls(gameEntities[i]))
                        gameEntities[i].stopped = true;

            }
            bounceOffWalls(ball);
            bodies = entities;
            if(bodies != null)
            {
                for(int j = 0; j < bodies.length; j++)
                {
                    // An active entity reacts to the ball only while the ball is not paused.
                    if(bodies[j].dirty && !ball.isPaused() && bodies[j].collide(ball))
                    {
                        // lastContactIndex stops the same type-6 entity from firing again while
                        // the ball still overlaps it. The index is cleared once the ball stops
                        // touching it.
                        if(j == lastContactIndex)
                            continue;
                        switch(bodies[j].type)
                        {
                        case 6: // '\006'
                            lastContactIndex = j;
                            // Type 6 makes only the ball react.
                            ball.onCollide(bodies[j]);
                            break;

                        case 11: // '\013'
                            // A type-11 entity's cooldown holds its order number, so only the
                            // target that is next reacts.
                            if(bodies[j].cooldown == nextLevelIndex)
                                ball.onCollide(bodies[j]);
                            break;

                        default:
                            bodies[j].onCollide(ball);
                            ball.onCollide(bodies[j]);
                            break;
                        }
                    } else
                    {
                        switch(bodies[j].type)
                        {
                        default:
                            if(j == lastContactIndex)
                                lastContactIndex = -1;
                            break;

                        case 11: // '\013'
                            // When the ball is off the next target, its collision level is
                            // cleared. If bombReady is set and the level is positive, the ball is
                            // instead restored, stopped and put into recoil.
                            if(bodies[j].cooldown == nextLevelIndex)
                                if(Ball.armed && ball.zoneState > 0)
                                {
                                    ball.restore();
                                    ball.shaking = true;
                                    ball.velX = 0;
                                    ball.velY = 0;
                                } else
                                {
                                    ball.zoneState = 0;
                                }
                            break;
                        }
                    }
                    if(gameEntities != null)
                        switch(bodies[j].type)
                        {
                        case 10: // '\n'
                        case 12: // '\f'
                        case 14: // '\016'
                        case 18: // '\022'
                        case 19: // '\023'
                        case 20: // '\024'
                        case 21: // '\025'
                        case 22: // '\026'
                        case 23: // '\027'
                        case 24: // '\030'
                        case 25: // '\031'
                        case 26: // '\032'
                        case 27: // '\033'
                        case 28: // '\034'
                            // Live projectiles hit only the entity types listed above.
                            for(int k = 0; k < projectileCount; k++)
                                if(gameEntities[k] != null && !gameEntities[k].stopped && gameEntities[k].collide(bodies[j]))
                                    gameEntities[k].onCollide(bodies[j]);

                            break;
                        }
                }
            }
            if(gameEntities != null)
            {
                for(int i = 0; i < projectileCount; i++)
                    if(gameEntities[i] != null && !gameEntities[i].stopped && gameEntities[i].collide(ball))
                        ball.onCollide(gameEntities[i]);

            }
            // While the ball's popup flag is set, the ball is restored and its velocity reversed.
            if(ball.bounced)
            {
                ball.restore();
                ball.velX = -ball.velX;
                ball.velY = -ball.velY;
            }
            if(entities != null)
            {
                for(int l = 0; l < entities.length; l++)
                    entities[l].update();

            }
            if(gameEntities != null)
            {
                for(int i = 0; i < projectileCount; i++)
                    if(gameEntities[i] != null)
                        gameEntities[i].update();

            }
            ball.update();
            if(nextLevelIndex < targets.length)
            {
                // The guide arrow toward the next target is 66 pixels from the ball. The tutorial
                // tooltip also reads it.
                point = Body.directionPoint(ball.x >> 4, ball.y >> 4, targets[nextLevelIndex].x >> 4, targets[nextLevelIndex].y >> 4, 66);
                targetPointer[0] = point[0];
                targetPointer[1] = point[1];
            }
            // The clock stops in the tutorial, so time never runs out there.
            if(getMode() != 6)
                timeTicks--;
            break;

        case 5: // '\005'
            // The tally moves 100 points per tick from the coins into score, then from the time
            // bonus, then 100 per unused shot. An overshoot is taken back: with 250 coins the
            // steps give 100, 200, then 300 minus 50 = 250.
            if(stageRevealIndex > 0)
            {
                stageRevealIndex -= 100;
                score += 100;
                if(stageRevealIndex < 0)
                {
                    score += stageRevealIndex;
                    stageRevealIndex = 0;
                }
            } else
            if(timeRevealIndex > 0)
            {
                timeRevealIndex -= 100;
                score += 100;
                if(timeRevealIndex < 0)
                {
                    score += timeRevealIndex;
                    timeRevealIndex = 0;
                }
            } else
            if(ammoRevealIndex > 0)
            {
                ammoRevealIndex--;
                score += 100;
            }
            break;

        case 6: // '\006'
            if(visibleEntities != null)
                visibleEntities[entityScanIndex].onIdle();
            break;

        case 8: // '\b'
            // Each time the camera reports flag 128, it moves to the next target and marks the
            // targets up to the current one as revealed.
            if(gameCamera.isNear(128))
                if(endRevealIndex < targets.length)
                {
                    gameCamera.setTarget(targets[endRevealIndex].x, targets[endRevealIndex].y);
                    targets[endRevealIndex].stopped = true;
                    if(endRevealIndex - 1 >= 0)
                        targets[endRevealIndex - 1].stopped = true;
                    endRevealIndex++;
                } else
                {
                    // After the last target, one more reveal pass marks it. Then 15 ticks pass
                    // before aiming starts, with only the first target active.
                    if(endRevealIndex == targets.length && !targets[endRevealIndex - 1].stopped)
                    {
                        targets[endRevealIndex - 1].stopped = true;
                        endRevealIndex++;
                    }
                    if(hintRefill > 15)
                    {
                        gameCamera.snapTo(ball.x, ball.y);
                        gameCamera.setEasing(2);
                        hintTipVisible = true;
                        pendingState = 1;
                        Ball.cursorFrame = 100;
                        hintRefill = 0;
                        resetTargets();
                        targets[0].dirty = true;
                        hintTextLines = FontCache.wrapText(ScreenManager.strings[54], ScreenManager.screenWidth, ScreenManager.textRenderer);
                    } else
                    {
                        hintRefill++;
                    }
                }
            // The blinking hint toggles every seventh tick, because the timer counts 0 to 6 before
            // it resets.
            if(hintBlinkTimer > 5)
            {
                hintTipVisible = !hintTipVisible;
                hintBlinkTimer = 0;
            } else
            {
                hintBlinkTimer++;
            }
            break;
        }
        // The tally and preview screens have no popup, entity idle step, camera or bonus
        // animation.
        if(gameState == 5 || gameState == 6)
            return;
        // The popup slides down until it passes a third of the screen. It turns round and holds
        // until timeTicks has moved more than 20 from when it turned, then slides back up and
        // hides once it goes above 0.
        if(popupVisible)
            if(!popupRetreating)
            {
                popupY += popupSpeed;
                if(popupY > ScreenManager.screenHeight / 3)
                {
                    popupRetreating = true;
                    popupSpeed = -popupSpeed;
                    popupHoldTicks = timeTicks;
                } else
                if(popupY < 0)
                    popupVisible = false;
            } else
            if(Math.abs(popupHoldTicks - timeTicks) > 20)
                popupRetreating = false;
        updateEntities();
        // For the first 16 ticks of the target reveal the camera stays still.
        if(gameState == 8 && endTicks <= 15)
            endTicks++;
        else
            gameCamera.update();
        if(bonusType >= 0)
        {
            // The bonus icon moves to its next frame every third tick.
            if(entityCycleCooldown > 1)
            {
                entityCycleCooldown = 0;
                entityWobbleState = (entityWobbleState + 1) % bonusIcon.getFrameSequenceLength();
                bonusIcon.setFrame(entityWobbleState);
            } else
            {
                entityCycleCooldown++;
            }
            switch(bonusType)
            {
            default:
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                // Bonuses 2, 4 and 5 run for 200 ticks and are then cleared.
                if(--bonusCountdown < 0)
                {
                    GameEngine.setBonusType(-1);
                    return;
                }
                // A hidden frame lasts one tick. This branch shows the icon again.
                if(entityCycleFocusX)
                {
                    entityCycleFocusX = !entityCycleFocusX;
                    break;
                }
                // blink faster as the bonus runs out
                if(bonusCountdown < 36 && bonusCountdown % entitySpriteA == 0)
                {
                    // When the remaining count is under 36 and a multiple of the blink interval,
                    // the icon is hidden for a tick and the interval shrinks by one, down to 1, so
                    // the blinking speeds up.
                    entitySpriteA = Math.max(1, entitySpriteA - 1);
                    entityCycleFocusX = !entityCycleFocusX;
                }
                break;
            }
            // Centres the bonus icon in the HUD frame.
            bonusIcon.setPosition(bonusSprite.getX() + (bonusSprite.getWidth() - bonusIcon.getWidth()) / 2, bonusSprite.getY() + (bonusSprite.getHeight() - bonusIcon.getHeight()) / 2);
        }
    }

    /**
     * Runs every entity's idle step. It also shrinks the live projectile count each time an
     * inactive one is found.
     */
    public final void updateEntities()
    {
        Body bodies[] = entities;
        if(bodies != null)
        {
            for(int i = 0; i < bodies.length; i++)
                bodies[i].onIdle();

        }
        bodies = gameEntities;
        if(bodies != null)
        {
            for(int j = 0; j < projectileCount; j++)
                if(bodies[j] != null)
                {
                    bodies[j].onIdle();
                    if(!bodies[j].dirty)
                    {
                        // The count drops by one and the last live projectile takes the
                        // spent slot, which is visited again.
                        projectileCount--;
                        bodies[j--] = bodies[projectileCount];
                        bodies[projectileCount] = null;
                    }
                }

        }
        ball.onIdle();
    }

    public final boolean isPerfectRun()
    {
        return perfectRun;
    }

    /**
     * Worlds 0 to 2 all count as mode 0. Any higher world is its own mode, such as 3 or 6.
     */
    public final int getMode()
    {
        if(worldId < 3)
            return 0;
        else
            return worldId;
    }

    /**
     * During play, ends the level when every target is done, or when shots or time run out or the
     * ball reports finished. It returns levelDone, which becomes true only after the player
     * confirms on the end or tally screens.
     */
    public final boolean checkFinished()
    {
        switch(gameState)
        {
        default:
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 7: // '\007'
            if(nextLevelIndex >= targets.length)
            {
                stageComplete = true;
                enterEndScreen();
                // ball.nextState is given 11 on a clear and 2 on a failure.
                ball.nextState = 11;
                return levelDone;
            }
            if(ball.extraCount > 0 && timeTicks > 0 && !ball.finished)
                break;
            stageComplete = false;
            enterEndScreen();
            ball.nextState = 2;
            break;
        }
        return levelDone;
    }

    private void enterEndScreen()
    {
        // In the tutorial, the end hint is shown only once the last tutorial string has been
        // reached.
        if(getMode() != 6 || tutorialIndex >= tutorialStrings.length - 1)
            hintTipVisible = true;
        String message;
        // The message depends on which condition ended the level. Running out of time is checked
        // before running out of shots.
        if(stageComplete)
            message = ScreenManager.strings[53];
        else
        if(timeTicks <= 0)
            message = ScreenManager.strings[147];
        else
        if(ball.extraCount <= 0)
            message = ScreenManager.strings[148];
        else
            message = ScreenManager.strings[101];
        hintTextLines = FontCache.wrapText(message, ScreenManager.screenWidth, ScreenManager.textRenderer);
        // The end screen starts on the next update. The ball is stopped and its animation reset so
        // it rests there.
        pendingState = 4;
        ball.velX = 0;
        ball.velY = 0;
        ball.animState = 0;
        gameCamera.setTarget(ball.x, ball.y);
    }

    public final boolean isTutorialActive()
    {
        return tutorialActive;
    }

    /**
     * Turns a body back at the level edges, checked against its half-size in 1/16 units, and
     * returns whether it hit an edge. The ball's spin is reset from the ball's own velocity even
     * when another body bounces.
     */
    private boolean bounceOffWalls(Body body)
    {
        boolean hit = false;
        if(body.x - body.width / 2 >> 4 < 0 || body.x + body.width / 2 >> 4 > levelWidth * 176)
        {
            body.velX = -body.velX;
            body.restore();
            // Spin speed is |velocity| * 8 / Body.speedScale, with a minimum of 2.
            ball.wobbleX = Math.max(2, (Math.abs(ball.velX) << 3) / Body.speedScale);
            ball.wobblePhaseX = 0;
            hit = true;
        }
        if(body.y - body.height / 2 >> 4 < 0 || body.y + body.height / 2 >> 4 > levelHeight * 200)
        {
            body.velY = -body.velY;
            ball.wobbleY = Math.max(2, (Math.abs(ball.velY) << 3) / Body.speedScale);
            ball.wobblePhaseY = 0;
            body.restore();
            hit = true;
        }
        return hit;
    }

    /**
     * Creates background shapes as (x, y, size) triples: four per cell of a columns by rows grid.
     * depthShift sets how far the shapes are pulled back by the screen centre and offset, to match
     * the slower scroll of their layer.
     */
    private short[] generateBlobs(int columns, int rows, int depthShift)
    {
        short blobs[] = new short[columns * 12 * rows];
        // Only background styles 1 and 2 fill the array. Other styles leave every triple at zero.
        switch(levelColor / 3)
        {
        case 1: // '\001'
            for(int row = 0; row < rows; row++)
            {
                for(int column = 0; column < columns; column++)
                {
                    for(int shape = 0; shape < 4; shape++)
                    {
                        // Triple slot for this shape of cell (column, row). Each cell takes four
                        // triples in row order.
                        int slot = ((row * columns + column << 2) + shape) * 3;
                        blobs[slot] = (short)(GameEngine.randomRange(column * 176, (column + 1) * 176) - (ScreenManager.centerX >> depthShift));
                        blobs[slot + 1] = (short)(GameEngine.randomRange(row * 200, (row + 1) * 200) - (ScreenManager.centerY >> depthShift));
                        // With depthShift 1, sizes run from 7 to 22. With depthShift 2, they run from 10 to 33.
                        blobs[slot + 2] = (short)GameEngine.randomRange(21 / (4 - depthShift), 66 / (4 - depthShift));
                    }

                }

            }

            break;

        case 2: // '\002'
        {
            // clusters of up to five blobs, each placed next to the previous one
            int blobCount;
            // Clusters of 1 to 5 shapes start at random points across the whole area. Each
            // following shape is placed within its predecessor's size of it.
            for(int start = 0; start < blobs.length / 3 - 1; start += blobCount)
            {
                blobCount = GameEngine.randomRange(1, Math.min(5, blobs.length / 3 - start));
                blobs[start * 3] = (short)(GameEngine.randomRange(0, columns * 176) - (ScreenManager.centerX >> depthShift));
                blobs[start * 3 + 1] = (short)(GameEngine.randomRange(0, rows * 200) - (ScreenManager.centerY >> depthShift));
                blobs[start * 3 + 2] = (short)GameEngine.randomRange(10, 66);
                for(int n = 1; n < blobCount; n++)
                {
                    blobs[3 * (start + n)] = (short)(blobs[3 * ((start + n) - 1)] + GameEngine.randomRange(-blobs[3 * ((start + n) - 1) + 2], blobs[3 * ((start + n) - 1) + 2]));
                    blobs[3 * (start + n) + 1] = (short)(blobs[3 * ((start + n) - 1) + 1] + GameEngine.randomRange(-blobs[3 * ((start + n) - 1) + 2], blobs[3 * ((start + n) - 1) + 2]));
                    blobs[3 * (start + n) + 2] = (short)GameEngine.randomRange(10, 66);
                }

            }

            break;
        }
        }
        return blobs;
    }

    /**
     * Draws the level background under the world layer, then a ring of radius 105 around each
     * stored light position. The rings are left out during the entity preview.
     */
    private void paintBackground(Graphics g, CameraFollower camera)
    {
        switch(levelColor / 3)
        {
        default:
            break;

        case 1: // '\001'
            ScreenManager.drawGradient(g, 0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight, levelPalette[0], levelPalette[1], ScreenManager.screenHeight / 8, ScreenManager.screenHeight / 8, true);
            // The camera offset shifted by 6 moves this layer at a quarter of the world speed, and
            // shifted by 5 at half. That makes the blob layers look further away.
            g.translate(-(camera.getX() >> 6), -(camera.getY() >> 6));
            paintBlobs(g, shadowOffsets, levelPalette[4], levelPalette[5]);
            g.translate(camera.getX() >> 6, camera.getY() >> 6);
            g.translate(-(camera.getX() >> 5), -(camera.getY() >> 5));
            paintBlobs(g, shadowEntries, levelPalette[2], levelPalette[3]);
            g.translate(camera.getX() >> 5, camera.getY() >> 5);
            break;

        case 2: // '\002'
            g.setColor(levelPalette[0]);
            g.fillRect(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);
            g.translate(-(camera.getX() >> 5), -(camera.getY() >> 5));
            g.setColor(levelPalette[1]);
            // Draws three nested squares per shape, at full, three-quarter and half size, each in
            // its own palette colour.
            for(int i = 0; i < shadowEntries.length / 3; i++)
            {
                int size = shadowEntries[i * 3 + 2];
                g.fillRect(shadowEntries[i * 3] - size, shadowEntries[i * 3 + 1] - size, size * 2, size * 2);
            }

            g.setColor(levelPalette[2]);
            for(int j = 0; j < shadowEntries.length / 3; j++)
            {
                int size = (3 * shadowEntries[j * 3 + 2]) / 4;
                g.fillRect(shadowEntries[j * 3] - size, shadowEntries[j * 3 + 1] - size, size * 2, size * 2);
            }

            g.setColor(levelPalette[3]);
            for(int k = 0; k < shadowEntries.length / 3; k++)
            {
                int size = shadowEntries[k * 3 + 2] / 2;
                g.fillRect(shadowEntries[k * 3] - size, shadowEntries[k * 3 + 1] - size, size * 2, size * 2);
            }

            g.translate(camera.getX() >> 5, camera.getY() >> 5);
            break;
        }
        if(lightRings != null && gameState != 6)
        {
            g.translate(-(camera.getX() >> 4), -(camera.getY() >> 4));
            g.setColor(levelLightColor);
            for(int i = 0; i < lightRings.length / 2; i++)
                g.drawArc(lightRings[i * 2] - 105, lightRings[i * 2 + 1] - 105, 210, 210, 0, 360);

            g.translate(camera.getX() >> 4, camera.getY() >> 4);
        }
    }

    /**
     * Draws each triple as a square of half-width size in borderColor, with an inner square 2
     * pixels smaller on each side in fillColor, so borderColor shows as a border.
     */
    private static void paintBlobs(Graphics g, short blobs[], int fillColor, int borderColor)
    {
        for(int k = 0; k < blobs.length / 3; k++)
        {
            short x = blobs[k * 3];
            short y = blobs[k * 3 + 1];
            short size = blobs[k * 3 + 2];
            g.setColor(borderColor);
            g.fillRect(x - size, y - size, size * 2, size * 2);
            g.setColor(fillColor);
            g.fillRect(x - size + 2, y - size + 2, size * 2 - 4, size * 2 - 4);
        }

    }

    /**
     * Draws the HUD frames, the bonus icon unless it is in a hidden blink tick, the clock, the
     * shots left and the coins.
     */
    private void paintHud(Graphics g)
    {
        topLeftSprite.paint(g);
        timerSprite.paint(g);
        coinSprite.paint(g);
        bonusSprite.paint(g);
        if(bonusType >= 0 && !entityCycleFocusX)
            bonusIcon.paint(g);
        // Twelve ticks are one second. 1500 ticks are 125 seconds, shown as 2:05. Hours appear
        // only from 3600 seconds, and anything over 99 hours shows 99:99:99.
        int totalSeconds = timeTicks / 12;
        StringBuffer clock = new StringBuffer("");
        int totalMinutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if(hours > 99)
        {
            seconds = 99;
            minutes = 99;
            hours = 99;
        }
        if(hours > 0)
        {
            if(hours < 10)
                clock.append(0);
            clock.append(hours + ":");
            if(minutes < 10)
                clock.append(0);
        }
        clock.append(minutes + ":");
        if(seconds < 10)
            clock.append(0);
        clock.append(seconds);
        ScreenManager.drawText(g, clock.toString(), ScreenManager.centerX, (timerSprite.getY() + timerSprite.getHeight()) - 2, 1 | 0x40, 2);
        ScreenManager.drawText(g, String.valueOf(ball.extraCount), timerSprite.getX() + 15, (timerSprite.getY() + timerSprite.getHeight()) - 2, 4 | 0x40, 2);
        ScreenManager.drawText(g, String.valueOf(ball.extraValue), (coinSprite.getX() + coinSprite.getWidth()) - 15, (coinSprite.getY() + coinSprite.getHeight()) - 2, 8 | 0x40, 2);
    }

    /**
     * Launch velocity for one axis: the pixel distance to the aim point times 7 times the power,
     * divided by 180. An aim 66 pixels along x at full power gives 46200 / 180 = 256.
     */
    private int computeAimDelta(int from, int to)
    {
        return ((to - from) * 7 * sliderValue) / 180;
    }

    /**
     * Clears every bonus flag and the blink state before starting bonus i. A negative i only
     * clears them. The icon is the first sprite id in entityTypes[i].
     */
    public static void setBonusType(int i)
    {
        Ball.powered = false;
        GameEngine.muted = false;
        GameEngine.paused = false;
        Ball.armed = false;
        entityCycleCooldown = 0;
        entityWobbleState = 0;
        entitySpriteA = 8;
        entityCycleFocusX = false;
        bonusIcon = null;
        bonusType = i;
        if(i < 0)
            return;
        bonusIcon = ScreenManager.makeSprite(entityTypes[i][0]);
        switch(i)
        {
        default:
            bonusCountdown = 0;
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
            bonusCountdown = 200;
            break;
        }
    }

    /**
     * Takes two rectangles as left, top, right and bottom. It returns true only when they overlap
     * in area, so rectangles that only share an edge do not count.
     */
    public static boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, 
            int right2, int bottom2)
    {
        return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
    }

    /**
     * Reads level levelName from the levels.raw resource. The resource starts with an entry count, and
     * each entry has a name and a byte length, so entries that do not match are skipped. Then come
     * the size, style, shot count, ball start, the types whose sprites are needed, and the entity
     * list. Any read error is printed and the level is left part-built.
     */
    private void loadLevel(String levelName)
    {
        try
        {
            InputStream inputstream = levelName.getClass().getResourceAsStream("/levels.raw");
            DataInputStream data = new DataInputStream(inputstream);
            for(int entriesLeft = data.readInt(); entriesLeft > 0; entriesLeft--)
            {
                String entryName = data.readUTF();
                long entryLength = data.readLong();
                if(levelName.compareTo(entryName) == 0)
                    break;
                data.skip(entryLength);
            }

            levelWidth = data.readByte();
            levelHeight = data.readByte();
            // levelColor / 3 chooses the background style, and levelColor % 3 chooses its palette
            // and ring colour.
            levelColor = data.readByte();
            boolean neededAssets[] = new boolean[ScreenManager.assetNames.length];
            levelLightColor = 12357632;
            int paletteIndex;
            switch(levelColor / 3)
            {
            case 1: // '\001'
                // The shape grid is half the level size plus one, at least 2 by 2, because the
                // slower layers show less of the level. A width of 5 gives 4 columns.
                shadowEntries = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 1);
                shadowOffsets = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 2);
                paletteIndex = levelColor % 3;
                if(paletteIndex == 0)
                {
                    levelPalette = skyPalette;
                    levelLightColor = 5801984;
                } else
                if(paletteIndex == 1)
                    levelPalette = grassPalette;
                else
                if(paletteIndex == 2)
                {
                    levelPalette = hillPalette;
                    levelLightColor = 13172920;
                }
                break;

            case 2: // '\002'
                shadowEntries = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1), Math.max(2, (levelHeight + 1) / 2 + 1), 1);
                paletteIndex = levelColor % 3;
                if(paletteIndex == 0)
                {
                    levelPalette = cloudPalette;
                    levelLightColor = 13172920;
                } else
                if(paletteIndex == 1)
                    levelPalette = brickPalette;
                else
                if(paletteIndex == 2)
                {
                    levelPalette = stonePalette;
                    levelLightColor = 5801984;
                }
                break;
            }
            shotsPerLevel = data.readByte();
            short ballX = data.readShort();
            short ballY = data.readShort();
            byte typeCount = data.readByte();
            // neededAssets marks every sprite id the level needs: row 17 always, plus the rows
            // of the listed types and the HUD sprites. Type 0 and out-of-range type bytes are
            // passed over.
            for(int i = 0; i < GameEngine.entityTypes[17].length; i++)
                ScreenManager.markLoaded(neededAssets, GameEngine.entityTypes[17][i]);

            for(int typesLeft = typeCount; typesLeft > 0; typesLeft--)
            {
                byte type;
                if((type = data.readByte()) < GameEngine.entityTypes.length && type > 0)
                {
                    for(int i = 0; i < GameEngine.entityTypes[type].length; i++)
                        ScreenManager.markLoaded(neededAssets, GameEngine.entityTypes[type][i]);

                }
            }

            ScreenManager.markLoaded(neededAssets, 40);
            ScreenManager.markLoaded(neededAssets, 42);
            ScreenManager.markLoaded(neededAssets, 41);
            ScreenManager.markLoaded(neededAssets, 19);
            ScreenManager.markLoaded(neededAssets, 50);
            ScreenManager.markLoaded(neededAssets, 48);
            ScreenManager.markLoaded(neededAssets, 29);
            ScreenManager.markLoaded(neededAssets, 5);
            ScreenManager.loadAssets(7, neededAssets);
            ball = new Ball(ballX, ballY);
            ball.reset();
            int entitiesLeft = data.readByte();
            entities = new Body[entitiesLeft];
            int entityIndex = 0;
            byte links[] = new byte[entitiesLeft * 2];
            int linkCount = 0;
            Body targetList[] = new Body[entitiesLeft];
            int targetCount = 0;
            // Loading progress is kept at 10000 times its value. The entities together add 40 to
            // it, so with 8 entities each one adds 5.
            int progress = ScreenManager.loadProgress * 10000;
            int progressStep = 400000 / entitiesLeft;
            int lightCount = 0;
            int lightPositions[] = new int[10];
            while(entitiesLeft > 0) 
            {
                byte type = data.readByte();
                short x = data.readShort();
                short y = data.readShort();
                switch(type)
                {
                case 10: // '\n'
                case 12: // '\f'
                    // Positions of types 10 and 12 are kept for the background rings. The array has room
                    // for five.
                    lightPositions[lightCount << 1] = x;
                    lightPositions[(lightCount << 1) + 1] = y;
                    lightCount++;
                    // fall through

                case 6: // '\006'
                case 11: // '\013'
                    byte extra = data.readByte();
                    entities[entityIndex] = new SpriteObject(x, y, type);
                    entities[entityIndex].reset();
                    // A type-6 entity's extra byte, when not negative, is the index of its
                    // partner. Pairs are linked only after all entities exist, because the partner
                    // may come later in the list.
                    if(type == 6 && extra >= 0)
                    {
                        links[linkCount * 2] = (byte)entityIndex;
                        links[linkCount * 2 + 1] = extra;
                        linkCount++;
                    } else
                    if(type == 11)
                    {
                        // A type-11 entity's extra byte is its order among the targets.
                        entities[entityIndex].cooldown = extra;
                        targetList[targetCount] = entities[entityIndex];
                        targetCount++;
                    } else
                    {
                        entities[entityIndex].cooldown = extra;
                    }
                    break;

                case 13: // '\r'
                case 18: // '\022'
                case 19: // '\023'
                    byte speedForward = data.readByte();
                    byte speedBack = data.readByte();
                    byte interval = data.readByte();
                    byte pointCount = data.readByte();
                    // Path points: the start position first, then pointCount more read from the file.
                    short path[] = new short[2 * (pointCount + 1)];
                    path[0] = x;
                    path[1] = y;
                    for(int p = 1; p <= pointCount; p++)
                    {
                        path[p * 2] = data.readShort();
                        path[p * 2 + 1] = data.readShort();
                    }

                    entities[entityIndex] = new Monster(x, y, speedForward, speedBack, type);
                    entities[entityIndex].frames = path;
                    if(type == 13)
                        ((Monster)entities[entityIndex]).interval = interval;
                    entities[entityIndex].reset();
                    break;

                case 14: // '\016'
                    short endX = data.readShort();
                    short endY = data.readShort();
                    entities[entityIndex] = new SpriteObject(x, y, endX, endY);
                    entities[entityIndex].reset();
                    break;

                default:
                    entities[entityIndex] = new SpriteObject(x, y, type);
                    entities[entityIndex].reset();
                    // Types 20 to 28 carry one more byte, and any positive value sets floating.
                    if(type >= 20 && type <= 28)
                    {
                        byte floatFlag = data.readByte();
                        ((SpriteObject)entities[entityIndex]).floating = floatFlag > 0;
                    }
                    break;
                }
                ScreenManager.loadProgress = (progress += progressStep) / 10000;
                entitiesLeft--;
                entityIndex++;
            }
            if(lightCount > 0)
            {
                lightRings = new int[lightCount << 1];
                for(int i = 0; i < lightCount; i++)
                {
                    lightRings[i * 2] = lightPositions[i * 2];
                    lightRings[i * 2 + 1] = lightPositions[i * 2 + 1];
                }

            }
            // linked pairs point at each other
            for(int i = 0; i < linkCount; i++)
            {
                // Both entities point at each other. A one-sided listing still produces a two-way
                // link.
                entities[links[i * 2]].next = entities[links[i * 2 + 1]];
                entities[links[i * 2 + 1]].next = entities[links[i * 2]];
            }

            targets = new Body[targetCount];
            // Each target is stored at its order number, so the orders are expected to run from 0
            // to targetCount - 1 with no gaps.
            for(int i = 0; i < targetCount; i++)
                targets[targetList[i].cooldown] = targetList[i];

            if(worldId == 3)
            {
                // keep a random half of the targets
                int i;
                // Removes targetCount / 2 randomly chosen targets while the rest keep their order. Six
                // targets leave three. Removed targets are deactivated, and the kept ones are
                // renumbered from 0 with only the first active.
                Body remaining[] = new Body[targetCount];
                System.arraycopy(targets, 0, remaining, 0, targetCount);
                for(i = 0; i < targetCount / 2; i++)
                {
                    int pick;
                    remaining[pick = GameEngine.randomRange(0, (targetCount - 1) - i)].dirty = false;
                    for(int j = pick; j < (targetCount - 1) - i; j++)
                        remaining[j] = remaining[j + 1];

                }

                targets = null;
                targets = new Body[targetCount - targetCount / 2];
                for(i = 0; i < targets.length; i++)
                {
                    targets[i] = remaining[i];
                    targets[i].dirty = false;
                    targets[i].cooldown = i;
                }

                targets[0].dirty = true;
            }
            data.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Brings an angle into 0 to 359. It is correct only for inputs from -360 up.
     */
    private static int normalizeAngle(int i)
    {
        return (i + 360) % 360;
    }

    /**
     * Returns a value from i to j, including both ends. randomRange(1, 5) can return 1, 2, 3, 4 or
     * 5.
     */
    public static int randomRange(int i, int j)
    {
        int k = Math.abs(GameEngine.random.nextInt() % (j - i + 1));
        return k + i;
    }

    /**
     * Sine of a whole-degree angle, scaled so 1.0 is 65536. The table covers 0 to 90 degrees and
     * is mirrored for the other quadrants. -30 becomes 330, which gives -sineTable[30] = -32768.
     */
    private static int lookupSin(int i)
    {
        if(i < 0)
            i += (Math.abs(i / 360) + 1) * 360;
        else
        if(i > 360)
            i -= (i / 360) * 360;
        if(i < 91)
            return GameEngine.sineTable[i];
        if(i < 181)
            return GameEngine.sineTable[180 - i];
        if(i < 271)
            return -GameEngine.sineTable[i - 180];
        if(i < 361)
            return -GameEngine.sineTable[360 - i];
        else
            return 0;
    }

    /**
     * Multiplies j by the sine of angle i and removes the 65536 scale. scaledSin(30, 66) is 33.
     */
    public static int scaledSin(int i, int j)
    {
        return (GameEngine.lookupSin(i) * j) >> 16;
    }

    /**
     * Cosine is taken as the sine of the angle plus 90 degrees.
     */
    public static int scaledCos(int i, int j)
    {
        return (GameEngine.lookupSin(i + 90) * j) >> 16;
    }

    public static int isqrt(int i)
    {
        // digit-by-digit square root, two decimal digits at a time
        int j = 0;
        // Finds the largest power of 100 not above i, so the digits are read in pairs. For 144
        // this is 100.
        int k = 1;
        for(int rest = i; rest > 0; rest = i / k)
        {
            j = k;
            k *= 100;
        }

        int root = 0;
        // Each step adds one decimal digit: the largest one whose square still fits the leading
        // digits. For 144 the first step gives 1 and the second gives 12. Zero or a negative input
        // returns 0.
        for(; j > 0; j /= 100)
        {
            int l = i / j;
            int base = root * 10;
            for(int digit = base; digit < base + 10 && digit * digit <= l; digit++)
                root = digit;

        }

        return root;
    }

    public final int getState()
    {
        return gameState;
    }

    /**
     * Sprite ids to load for each entity type. Row 17 is always loaded, and setBonusType uses the
     * first id of row i as the icon for bonus i.
     */
    public static final byte entityTypes[][] = {
        {
            62, 16, 23
        }, {
            46, 16, 23
        }, {
            58, 16, 23
        }, {
            59, 16, 23
        }, {
            56, 16, 23
        }, {
            55, 16, 23
        }, {
            9
        }, {
            57, 16, 23
        }, new byte[0], {
            34, 12
        }, {
            8
        }, {
            6, 11
        }, {
            14
        }, {
            25, 66, 33, 61, 60, 44, 63, 47, 12
        }, new byte[0], new byte[0], new byte[0], {
            18, 37, 52, 26, 27, 49, 65, 64, 68, 12, 
            2, 17, 21, 10, 75, 73, 71, 69, 74, 72, 
            70, 31, 30
        }, {
            13, 24
        }, {
            20, 24
        }, {
            40
        }, {
            42
        }, {
            41
        }, {
            45
        }, {
            36
        }, {
            35
        }, {
            39
        }, {
            54
        }, {
            53
        }
    };
    /**
     * sin of 0 to 90 degrees, scaled by 65536.
     */
    private static int sineTable[] = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 
        11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 
        22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 
        32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 
        50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 
        56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 
        61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 
        65536
    };
    /**
     * Default high-score text that saveData and loadData write to slots 1 and 2.
     */
    private static String highScoreNames = "DEXTER 75000 KATE 70000 CHRIS 65000 ROCKY 60000 KELLY 50000";
    private static String highScoreCoins = "DEXTER 5000 KATE 4500 CHRIS 4000 ROCKY 3500 KELLY 3000";
    private static String emptyScoreLine = "0 0 0 0 0 0 0 0 0 0";
    /**
     * The current screen. 1 is aiming, 2 the power bar, 7 the launch, 3 the ball in flight, 4 the
     * end message, 5 the score tally, 6 the new-entity preview, 8 the target reveal, 9 a closing
     * message, and 10 the tutorial's opening.
     */
    private int gameState;
    public static boolean muted;
    public static boolean paused;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Level size in cells. A cell is 176 pixels wide and 200 high.
     */
    private static int levelWidth;
    private static int levelHeight;
    private static int gradientBg[] = {
        13169407, 8054014, 456940
    };
    private static int gradientActive[] = {
        8777727, 51199, 8054014
    };
    private static int gradientInactive[] = {
        3523839, 553471, 5085438
    };
    private static int skyPalette[] = {
        3922950, 14089734, 7001930, 4960000, 12906558, 6340385
    };
    private static int grassPalette[] = {
        16769536, 16776960, 16119376, 12561986, 16763188, 13675520
    };
    private static int hillPalette[] = {
        16711935, 16766207, 16749567, 16738262, 16764414, 16739583
    };
    private static int cloudPalette[] = {
        13273599, 16734719, 16759551, 16777215
    };
    private static int brickPalette[] = {
        16761600, 15455745, 16772660, 16777107
    };
    private static int stonePalette[] = {
        15138048, 9295873, 11072282, 13434778
    };
    private int levelColor;
    private Sprite topLeftSprite;
    private Sprite timerSprite;
    private Sprite coinSprite;
    private Sprite bonusSprite;
    private static Sprite bonusIcon;
    private int levelPalette[];
    private short shadowEntries[];
    private short shadowOffsets[];
    public Ball ball;
    public static CameraFollower gameCamera;
    private Body entities[];
    private Body gameEntities[];
    /**
     * Number of live projectiles at the front of gameEntities.
     */
    private int projectileCount;
    /**
     * Time left at 12 ticks per second. It does not run in the tutorial.
     */
    private int timeTicks;
    private static int bonusType;
    private static int entityCycleCooldown;
    private static int entityWobbleState;
    private static int bonusCountdown;
    private static boolean entityCycleFocusX;
    private static int entitySpriteA;
    private static int shotsPerLevel;
    private boolean levelDone;
    public boolean stageComplete;
    public static int totalScore;
    public static int levelScore;
    /**
     * One bit per previewed entity type, with types 23 to 25 and 26 to 28 sharing their bits in
     * groups. It is saved in slot 3.
     */
    private static int collectedMask;
    private int score;
    private int timeRevealIndex;
    private int stageRevealIndex;
    private int ammoRevealIndex;
    /**
     * Aim direction in degrees, 0 to 359.
     */
    private int ballAimAngle;
    /**
     * Aim point in pixels, 66 from the ball. It also feeds the launch velocity.
     */
    private int aimX;
    private int aimY;
    private int entityHintCode;
    private int point[];
    private int sliderOffsetX;
    private int sliderOffsetY;
    private int sliderMaxHeight;
    private int sliderBaseHeight;
    /**
     * Shot power from 0 to 100.
     */
    private int sliderValue;
    private boolean sliderLongPress;
    private int sliderStep;
    /**
     * Crosshair position in 1/16-pixel units.
     */
    private int sliderCurX;
    private int sliderCurY;
    private Body targets[];
    /**
     * Order number of the next target to hit. Once it equals targets.length the level is cleared.
     */
    private int nextLevelIndex;
    /**
     * Index of the type-6 entity the ball is touching, or -1.
     */
    private int lastContactIndex;
    /**
     * Pixel point 66 from the ball toward the next target.
     */
    public static int targetPointer[];
    /**
     * State to take effect at the start of the next update, or -1.
     */
    private int pendingState;
    private Sprite bgSpriteLeft;
    private Sprite bgSpriteBottom;
    private Sprite bgSpriteTop;
    /**
     * Number of targets shown so far in the reveal.
     */
    private int endRevealIndex;
    private int entityScanIndex;
    private Body visibleEntities[];
    private FontCache tutorialText;
    private int endTicks;
    public static boolean skipPadding;
    private boolean hintTipVisible;
    private int hintBlinkTimer;
    private int hintRefill;
    private int worldId;
    public static int levelWorld;
    public static int levelIndex;
    private String hintTextLines[];
    private boolean newRecord;
    /**
     * Arrow outline as (x, y, length) triples around the ball. The constructor fills in the
     * lengths.
     */
    private int trajectoryOffsets[] = {
        -13, 52, 0, 0, 66, 0, 13, 52, 0, -5, 52, 0, 5, 52, 0, -5, 33, 0, 5, 33, 0
    };
    private boolean perfectRun;
    private boolean tutorialActive;
    private String tutorialStrings[];
    private int tutorialIndex;
    private int scoreBias;
    private Sprite tutorialButton;
    private int toolTipX;
    private int toolTipY;
    private int floatingOffset;
    private int pannerVelocity;
    private int lightRings[];
    private int levelLightColor;
    /**
     * Popup position and step in pixels. A negative step means it is moving back up.
     */
    private int popupY;
    private int popupSpeed;
    private int popupHoldTicks;
    private boolean popupVisible;
    private boolean popupRetreating;
    private String popupMessage;
}
