/*
 * Represents a game character on the map that draws either a still image or a direction-indexed
 * animation, and also holds the character's stats and skills parsed from a tab-separated data row.
 * moveTo or planMove only set a target; updateMovement, called each tick, moves toward it one axis
 * at a time through step, snaps to the target once within speed, and then calls the battle scene's
 * event manager with advanceStep(2). paint advances a looping animation every fourth canvas frame
 * and calls advanceStep(0) when the loops end. Once markFinishing enables wandering, update turns
 * the sprite at random intervals and steps it. getValue sums the stat layers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends SceneNode
{

    // 0 draws a still image, 1 draws an animation
    public byte renderMode;
    private Image image;
    /**
     * Frame sequences are chosen by direction through setIndex in setDirection, and position is
     * the current frame within that sequence.
     */
    public SelectionList animation;
    // collision rectangle used in image mode, relative to the position
    public short[] footprint;
    // 0 down, 1 up, 2 left, 3 right
    public byte direction;
    /**
     * Pixels moved per step on one axis; updateMovement also uses it as the distance within which
     * the sprite snaps onto its target.
     */
    public byte speed = 5;
    public String name;
    public String spriteFile;
    public String iconFile;
    public byte category;
    public short level = 1;
    public int points = 0;
    public int maxPoints = 100;
    public int bonusPoints;
    public short[] skills;
    /**
     * The row constructor sets this to the first blended base stat.
     */
    public short hp = 0;
    /**
     * getValue adds these six layers at the same index, and it skips any layer that is null.
     */
    public short[] baseStats;
    public short[] extraStats;
    public short[] itemStats;
    public short[] skillStats;
    public short[] buffStats;
    public short[] tempStats;
    /**
     * Indexed by the 1-based group from column 2 of the skill table, minus one; findFrame searches
     * it.
     */
    public LevelStats[][] skillGroups;
    /**
     * Offset x, offset y, width and height relative to the position; z is taken from the height.
     */
    private short[] bounds;
    /**
     * While true, paint plays the animation loopCount times and then clears all three fields.
     */
    public boolean animating;
    public byte loopCount;
    public byte loopIndex;
    /**
     * Stops update from turning or stepping a wandering sprite.
     */
    public boolean frozen;
    public short targetX;
    public short targetY;
    /**
     * Applied on arrival only if it is 0 to 3, so a value such as -1 keeps the last facing.
     */
    public byte targetDirection;
    public boolean moving;
    /**
     * When false, step heads straight for the target instead of along direction; arrival sets it
     * back to true.
     */
    public boolean turnWhileMoving = true;
    public boolean horizontalFirst = true;
    public boolean wanders;
    public boolean wandering;
    public short[] wanderArea;
    /**
     * Zero means the wander timer has not started; update sets it on its first call.
     */
    public long lastTurnTime;
    public long turnInterval = 5000L;

    public MovingSprite()
    {
        new Random();
    }

    /**
     * The image is centred horizontally with its bottom at y. For a 32x48 image, bounds becomes
     * {-16,-48,32,48}, z becomes 48 and the footprint becomes the strip {-16,-8,32,8} across the
     * feet.
     */
    public MovingSprite(Image image)
    {
        state = 1;
        renderMode = 0;
        this.image = image;
        bounds = (new short[] {
            (short)(-this.image.getWidth() / 2), (short)(-this.image.getHeight()), (short)this.image.getWidth(), (short)this.image.getHeight()
        });
        z = bounds[3];
        footprint = (new short[] {
            (short)(-this.image.getWidth() / 2), -8, (short)this.image.getWidth(), 8
        });
    }

    /**
     * Bounds and z are taken from the animation's own bounds.
     */
    public MovingSprite(SelectionList selectionlist)
    {
        state = 1;
        renderMode = 1;
        animation = selectionlist;
        if(animation != null)
        {
            bounds = animation.getBounds();
        }
        z = bounds[3];
    }

    /**
     * Reads columns 0 to 8 of the row: tag, name, icon, sprite file, category, growth, base stats,
     * unlockable skills and their levels. Base stats are blended with growth at the player's
     * level.
     */
    public MovingSprite(String row)
    {
        if(row != null)
        {
            String parts[] = ResourceUtil.splitString(row, "\t");
            tag = ResourceUtil.parseShortSafe(parts[0]);
            name = parts[1];
            iconFile = parts[2];
            spriteFile = parts[3];
            category = ResourceUtil.parseByteSafe(parts[4]);
            short growth[] = ResourceUtil.splitShorts(parts[5], ",");
            baseStats = GameData.blendStats(ResourceUtil.splitShorts(parts[6], ","), growth, GameData.player.level);
            hp = baseStats[0];
            // Every parsed character starts with these nine skills.
            short skillIds[] = {
                1, 7, 13, 19, 25, 31, 37, 43, 49
            };
            // The two lists are matched by index. For unlock levels "5,10" and a player at level
            // 7, only the first unlockable skill is added.
            short unlockSkills[] = ResourceUtil.splitShorts(parts[7], ",");
            short unlockLevels[];
            if((unlockLevels = ResourceUtil.splitShorts(parts[8], ",")) != null)
            {
                for(int i = 0; i < unlockLevels.length; i++)
                {
                    if(GameData.player.level >= unlockLevels[i])
                    {
                        skillIds = ResourceUtil.appendShort(skillIds, unlockSkills[i]);
                    }
                }

            }
            for(int i = 0; i < skillIds.length; i++)
            {
                GameData.learnSkill(this, skillIds[i]);
            }

            // A Sprite is built only when screenType is 0, and the icon image is requested from
            // ResourceCache.
            if(GameConfig.screenType == 0)
            {
                new Sprite(spriteFile, false);
            }
            ResourceCache.getImage(iconFile, 1);
        }
        new Random();
    }

    public final short[] getBounds()
    {
        return bounds;
    }

    public final void paint(Graphics g)
    {
        if(!visible)
        {
            return;
        }
        switch(renderMode)
        {
        default:
            return;

        case 0: 
            if(image != null)
            {
                g.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            break;

        case 1: 
            if(animation != null)
            {
                animation.x = x;
                animation.y = y;
                animation.paint(g);
                if(animating)
                {
                    // Frames advance on every fourth canvas frame. A loopCount of 0 plays the
                    // animation once, because loopIndex 0 is never below -1.
                    if(GameCanvas.instance.frameCounter % 4 == 0)
                    {
                        if(animation.position < animation.getCurrentLength() - 1)
                        {
                            animation.next(false);
                            return;
                        } else
                        if(loopIndex < loopCount - 1)
                        {
                            loopIndex++;
                            animation.setPosition(0);
                            return;
                        }
                        animating = false;
                        loopCount = 0;
                        loopIndex = 0;
                        // If a script is running, advanceStep(0) lets a step that waits on this
                        // animation continue.
                        if(GameCanvas.instance.battleScene.eventManager.executing)
                        {
                            GameCanvas.instance.battleScene.eventManager.advanceStep(0);
                        }
                    }
                }
                return;
            }
            break;
        }
    }

    /**
     * Advances the animation by one frame, passing wrap through to next; it does nothing in image
     * mode.
     */
    private void setPlaying(boolean wrap)
    {
        if(renderMode != 1 || animation == null)
        {
            return;
        } else
        {
            animation.next(wrap);
            return;
        }
    }

    public final void setAnimFrame(int frame)
    {
        if(renderMode != 1 || animation == null)
        {
            return;
        } else
        {
            animation.setPosition(frame);
            return;
        }
    }

    /**
     * In image mode it returns the footprint moved to the current position and ignores frame. In
     * animation mode it returns the rectangles of layer 0 at the given frame after syncing the
     * animation position.
     */
    public final short[] getFrameRect(int frame)
    {
        switch(renderMode)
        {
        default:
            return null;

        case 0:
            if(image != null)
            {
                return (new short[] {
                    (short)(x + footprint[0]), (short)(y + footprint[1]), footprint[2], footprint[3]
                });
            }
            break;

        case 1:
            if(animation != null)
            {
                animation.x = x;
                animation.y = y;
                return animation.getRectsAt(0, frame);
            }
            break;
        }
        return null;
    }

    /**
     * Shifts the first rectangle of frame 1 by its own width or height in the facing direction.
     * For rect {10,20,16,8} facing right (3), it returns {26,20,16,8}; it returns null when there
     * is no rectangle or the direction is not 0 to 3.
     */
    public final short[] getNextBounds()
    {
        short rect[];
        if((rect = getFrameRect(1)) != null)
        {
            if(direction == 3)
            {
                return (new short[] {
                    (short)(rect[0] + rect[2]), rect[1], rect[2], rect[3]
                });
            }
            if(direction == 2)
            {
                return (new short[] {
                    (short)(rect[0] - rect[2]), rect[1], rect[2], rect[3]
                });
            }
            if(direction == 1)
            {
                return (new short[] {
                    rect[0], (short)(rect[1] - rect[3]), rect[2], rect[3]
                });
            }
            if(direction == 0)
            {
                return (new short[] {
                    rect[0], (short)(rect[1] + rect[3]), rect[2], rect[3]
                });
            }
        }
        return null;
    }

    /**
     * Ignored in image mode, so direction only changes for animated sprites.
     */
    public final void setDirection(int dir)
    {
        if(renderMode != 1)
        {
            return;
        }
        direction = (byte)dir;
        if(animation != null)
        {
            animation.setIndex(dir);
        }
    }

    /**
     * Call once per tick while moving. With speed 5, x 100 and targetX 112, two steps bring x to
     * 110; then 110+5 is not below 112, so after the y checks x snaps to 112.
     */
    public final void updateMovement()
    {
        if(moving)
        {
            if(horizontalFirst)
            {
                if(x - speed > targetX)
                {
                    if(turnWhileMoving)
                    {
                        setDirection(2);
                    }
                    step();
                    return;
                }
                if(x + speed < targetX)
                {
                    if(turnWhileMoving)
                    {
                        setDirection(3);
                    }
                    step();
                    return;
                }
                if(y - speed > targetY)
                {
                    if(turnWhileMoving)
                    {
                        setDirection(1);
                    }
                    step();
                    return;
                }
                if(y + speed < targetY)
                {
                    if(turnWhileMoving)
                    {
                        setDirection(0);
                    }
                    step();
                    return;
                }
                setAnimFrame(0);
                x = targetX;
                y = targetY;
                moving = false;
                if(targetDirection >= 0 && targetDirection <= 3)
                {
                    setDirection(targetDirection);
                }
                turnWhileMoving = true;
                // Tells the event manager that the scripted move has finished.
                GameCanvas.instance.battleScene.eventManager.advanceStep(2);
                return;
            }
            // Vertical-first mode checks the same four cases with y before x.
            if(y - speed > targetY)
            {
                if(turnWhileMoving)
                {
                    setDirection(1);
                }
                step();
                return;
            }
            if(y + speed < targetY)
            {
                if(turnWhileMoving)
                {
                    setDirection(0);
                }
                step();
                return;
            }
            if(x - speed > targetX)
            {
                if(turnWhileMoving)
                {
                    setDirection(2);
                }
                step();
                return;
            }
            if(x + speed < targetX)
            {
                if(turnWhileMoving)
                {
                    setDirection(3);
                }
                step();
                return;
            }
            // Within speed on both axes, so the sprite snaps to the target, as in horizontal-first
            // mode.
            setAnimFrame(0);
            x = targetX;
            y = targetY;
            moving = false;
            if(targetDirection >= 0 && targetDirection <= 3)
            {
                setDirection(targetDirection);
            }
            turnWhileMoving = true;
            GameCanvas.instance.battleScene.eventManager.advanceStep(2);
        }
    }

    public final void step()
    {
        if(renderMode != 1)
        {
            return;
        }
        if(animation == null)
        {
            return;
        }
        animation.x = x;
        animation.y = y;
        // Blocking is only tested when the sprite is not on a scripted move. The frame 0
        // rectangles of layer 0, in groups of four values, are shifted by speed and must stay
        // inside the map and hit neither map tiles nor other sprites.
        short rects[] = null;
        boolean canMove = true;
        if(!moving)
        {
            if((rects = animation.getRectsAt(0, 0)) != null)
            {
                for(int i = 0; i < rects.length;)
                {
                    switch(direction)
                    {
                    case 0:
                        rects[i + 1] += speed;
                        break;

                    case 1:
                        rects[i + 1] -= speed;
                        break;

                    case 2:
                        rects[i] -= speed;
                        break;

                    case 3:
                        rects[i] += speed;
                        break;

                    default:
                        break;
                    }
                    // the moved rectangles must stay inside the map
                    if(rects[i] < 0 || rects[i] + rects[i + 2] > GameCanvas.instance.battleScene.mapWidth || rects[i + 1] < 0 || rects[i + 1] + rects[i + 3] > GameCanvas.instance.battleScene.mapHeight)
                    {
                        canMove = false;
                        break;
                    }
                    i += 4;
                }

                if(canMove)
                {
                    if(GameCanvas.instance.battleScene.mapView != null && GameCanvas.instance.battleScene.mapView.collides(rects))
                    {
                        canMove = false;
                    }
                    if(GameCanvas.instance.battleScene.spriteLayer != null && GameCanvas.instance.battleScene.spriteLayer.collides(rects, this, 1))
                    {
                        canMove = false;
                    }
                }
            }
        }
        if(canMove)
        {
            // A targeted move without turning covers one axis per call, x first, and never
            // overshoots: from x 110 toward 112 at speed 5, x is set straight to 112.
            if(moving && !turnWhileMoving)
            {
                if(x < targetX)
                {
                    if(targetX - x < speed)
                    {
                        x = targetX;
                    } else
                    {
                        x += speed;
                    }
                } else
                if(x > targetX)
                {
                    if(x - targetX < speed)
                    {
                        x = targetX;
                    } else
                    {
                        x -= speed;
                    }
                } else
                if(y > targetY)
                {
                    if(y - targetY < speed)
                    {
                        y = targetY;
                    } else
                    {
                        y -= speed;
                    }
                } else
                if(y < targetY)
                {
                    if(targetY - y < speed)
                    {
                        y = targetY;
                    } else
                    {
                        y += speed;
                    }
                }
            } else
            {
                // Otherwise the sprite moves along its facing direction.
                switch(direction)
                {
                case 0:
                    y += speed;
                    break;

                case 1:
                    y -= speed;
                    break;

                case 2:
                    x -= speed;
                    break;

                case 3:
                    x += speed;
                    break;
                }
            }
        }
        // The walk animation advances only after a move. A blocked sprite keeps its frame unless
        // its tag is 1.
        if(canMove)
        {
            setPlaying(true);
            return;
        }
        if(tag == 1)
        {
            setPlaying(true);
        }
    }

    /**
     * Only records the target. The motion happens over later updateMovement calls, which stop when
     * moving is cleared.
     */
    public final void moveTo(int toX, int toY, int dir)
    {
        targetX = (short)toX;
        targetY = (short)toY;
        targetDirection = (byte)dir;
        moving = true;
    }

    /**
     * Targets a point that many pixels ahead and keeps the current facing. Facing left (2) at x 50
     * with distance 30, the target becomes (20, y).
     */
    public final void planMove(int distance)
    {
        switch(direction)
        {
        default:
            return;

        case 0:
            moveTo(x, y + distance, direction);
            return;

        case 1:
            moveTo(x, y - distance, direction);
            return;

        case 2:
            moveTo(x - distance, y, direction);
            return;

        case 3:
            moveTo(x + distance, y, direction);
            break;
        }
    }

    /**
     * Outlines the collision rectangles in red: the animation's own rectangles, or each four-value
     * group of the footprint in image mode.
     */
    public final void paintLate(Graphics g)
    {
        g.setColor(255, 0, 0);
        if(renderMode == 1)
        {
            if(animation == null)
            {
                return;
            } else
            {
                animation.setPosition(x, y);
                animation.paintLate(g);
                return;
            }
        }
        if(renderMode == 0)
        {
            for(int i = 0; footprint != null && i < footprint.length; i += 4)
            {
                g.drawRect(x + footprint[i], y + footprint[i + 1], footprint[i + 2], footprint[i + 3]);
            }

        }
    }

    /**
     * Starts wandering only for sprites flagged to wander; calling it again changes nothing.
     */
    public final void markFinishing()
    {
        if(wanders && !wandering)
        {
            wandering = true;
        }
    }

    /**
     * Picks a random direction from 0 to 3 each time more than turnInterval milliseconds (5000 by
     * default) have passed, then steps unless the sprite is frozen.
     */
    public final void update()
    {
        if(wanders && wandering && !frozen)
        {
            if(lastTurnTime == 0L)
            {
                lastTurnTime = System.currentTimeMillis();
            }
            // pick a random direction every turnInterval milliseconds
            if(System.currentTimeMillis() - lastTurnTime > turnInterval)
            {
                lastTurnTime = System.currentTimeMillis();
                setDirection(GameData.randomRange(GameCanvas.random, 0, 3));
            }
            // A sprite already past an edge of the area and facing further out stands on frame 0
            // until a later turn. With area {0,0,100,100}, x 101 and facing right (3), it does not
            // step.
            if(wanderArea != null)
            {
                if(x < wanderArea[0] && direction == 2)
                {
                    setAnimFrame(0);
                    return;
                }
                if(x > wanderArea[0] + wanderArea[2] && direction == 3)
                {
                    setAnimFrame(0);
                    return;
                }
                if(y < wanderArea[1] && direction == 1)
                {
                    setAnimFrame(0);
                    return;
                }
                if(y > wanderArea[1] + wanderArea[3] && direction == 0)
                {
                    setAnimFrame(0);
                    return;
                }
            }
            step();
        }
    }

    /**
     * Loads the skill table, reads the skill's group from column 2 of row skillId-1, and returns
     * the first entry in that group whose maxHp equals skillId, or null when none matches.
     */
    public final LevelStats findFrame(int skillId)
    {
        LevelStats found = null;
        GameData.loadSkills();
        String entry[] = GameData.skillTable[skillId - 1];
        byte group = ResourceUtil.parseByteSafe(entry[2]);
        for(int i = 0; i < skillGroups[group - 1].length; i++)
        {
            if(skillGroups[group - 1][i].maxHp == skillId)
            {
                found = skillGroups[group - 1][i];
                break;
            }
        }

        return found;
    }

    public final short getValue(int index)
    {
        short total = 0;
        if(baseStats != null)
        {
            total = (short)(total + baseStats[index]);
        }
        if(extraStats != null)
        {
            total += extraStats[index];
        }
        if(itemStats != null)
        {
            total += itemStats[index];
        }
        if(skillStats != null)
        {
            total += skillStats[index];
        }
        if(buffStats != null)
        {
            total += buffStats[index];
        }
        if(tempStats != null)
        {
            total += tempStats[index];
        }
        // The total is scaled by 100+extraDefense percent: layers summing to 50 with extraDefense
        // 20 give 50*120/100 = 60. The short cast wraps totals above 32767.
        return (short)(total * (100 + GameData.extraDefense) / 100);
    }
}
