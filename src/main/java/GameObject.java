import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, the player and the camera. Positions are 8.8 fixed point in map units;
 * 16 units make one 11-pixel tile, and an object's point is the bottom centre of its body. think()
 * decides and clips the speeds against the map, update() animates and moves.
 */
public final class GameObject
{

    // Motion in 8.8 units per frame.
    private static final int GRAVITY = 512;
    private static final int MAX_FALL = 4096;
    private static final int JUMP = -3584;
    private static final int WALK = 1280;
    // Half width and height of a body, for collisions with the map.
    private static final int HALF_WIDTH = 1280;
    private static final int HEIGHT = 7680;

    public static GameObject player;
    public static GameObject camera;
    public static GameObject primaryTarget;
    public static GameObject secondaryTarget;
    public static boolean darkMode;
    public static int storedFlags;
    public static int currentFlags;

    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public int type;
    public int layer;
    public int id;
    public int flags;
    public int state;
    public int anim;
    public int nextAnim = -1;
    public int animLoop = -1;
    public int health;
    public int group;
    public int param;
    public int[] vars = new int[64];
    public int[] bounds = new int[4];
    public GameObject linked;

    private int sprite = -1;
    private int palette;
    private int frame;
    private int shownAnim;
    private int frameTime;
    private int timer;
    private int damage;
    private int homeX;
    private boolean onGround;
    private boolean actor;
    private int[] params = new int[20];

    /**
     * The camera.
     */
    public GameObject()
    {
    }

    /**
     * A level object (x, y in whole map units), or one the game makes while playing: shots (7 the
     * player's, 8 an enemy's, 28 a grenade) and effects (5). Every one but the player registers
     * itself; loadObjects adds the player.
     */
    public GameObject(int type, int sprite, int x, int y, int[] params)
    {
        this.type = type;
        this.sprite = sprite;
        this.x = x << 8;
        this.y = y << 8;
        if(params != null)
            System.arraycopy(params, 0, this.params, 0, 20);
        layer = 1;
        health = 1;
        int startAnim = 0;
        switch(type)
        {
        case 18954:
            layer = 2;
            health = 100;
            flags = 0x40000000;
            break;
        case 19224:
            palette = 1;
        case 19211:
            health = 3 + this.params[1] + BinaryReader.difficulty;
            homeX = this.x;
            BinaryReader.enemiesAlive++;
            break;
        case 7:
        case 8:
        case 28:
            layer = 2;
            break;
        case 5:
            layer = 0;
            break;
        case 1040:
            startAnim = this.params[0];
            break;
        case 79:
            BinaryReader.bonusTotal++;
            break;
        case 65:
        case 17474:
            group = this.params[0];
            break;
        default:
            break;
        }
        setAnim(startAnim);
        refreshView();
        if(type != 18954)
            BinaryReader.addObject(this);
    }

    /**
     * A script actor (x, y in whole map units): kind 0 with the player's sheet, kind 1 with the
     * enemy's. Scripts walk it by its param, in units per frame.
     */
    public GameObject(int kind, int x, int y, int anim)
    {
        type = kind == 0 ? 18954 : 19211;
        sprite = kind == 0 ? 0 : 1;
        this.x = x << 8;
        this.y = y << 8;
        layer = 2;
        actor = true;
        setAnim(anim);
    }

    public static SpriteSheet getSprite(int n)
    {
        if(BinaryReader.levelSprites == null || n < 0 || n >= BinaryReader.levelSprites.length)
            return null;
        return BinaryReader.levelSprites[n];
    }

    public static void exitDarkMode()
    {
        darkMode = false;
        BinaryReader.animCounter = 0;
        redrawAll();
    }

    /**
     * Tiles whose behaviour byte has 0x10 stay visible in a dark zone.
     */
    public static boolean isLit(int tileAttr)
    {
        return (tileAttr & 0x10) != 0;
    }

    private static void redrawAll()
    {
        BinaryReader.lastTileX = -1;
        BinaryReader.lastTileY = -1;
        BinaryReader.hudFlags = -1;
    }

    private SpriteSheet sheet()
    {
        return getSprite(sprite);
    }

    /**
     * Frames in the current animation, 0 without one. An animation set straight into anim (script
     * op 25) starts from its first frame.
     */
    private int frameCount()
    {
        if(anim != shownAnim)
        {
            shownAnim = anim;
            frame = 0;
            frameTime = 0;
        }
        SpriteSheet sheet = sheet();
        if(sheet == null || sheet.regionTypes == null || anim < 0 || anim >= sheet.regionTypes.length)
            return 0;
        return sheet.getRegionType(anim);
    }

    /**
     * Frames the current animation frame shows for: the low bits of its region flag.
     */
    private int frameDuration()
    {
        return sheet().getRegionFlag(anim, frame) & 0x7f;
    }

    /**
     * An animation loops unless its first frame's flag has bit 0x80: then it plays once and holds
     * its last frame. The low bits give each frame's duration.
     */
    public void setAnim(int anim)
    {
        this.anim = anim;
        shownAnim = anim;
        frame = 0;
        frameTime = 0;
        nextAnim = -1;
        animLoop = frameCount() > 0 && (sheet().getRegionFlag(anim, 0) & 0x80) != 0 ? 0 : -1;
    }

    /**
     * True once an animation that does not loop has shown its last frame for its whole duration.
     */
    public boolean isAnimDone()
    {
        int count = frameCount();
        if(count == 0)
            return true;
        return animLoop == 0 && nextAnim < 0 && frame == count - 1 && frameTime >= frameDuration();
    }

    /**
     * Plays anim n times, then the standing animation.
     */
    public void playAction(int anim, int n, boolean keepMoving)
    {
        setAnim(anim);
        animLoop = n - 1;
        nextAnim = 0;
        if(!keepMoving)
            speedX = 0;
    }

    public void stop()
    {
        speedX = 0;
        speedY = 0;
        param = 0;
    }

    /**
     * Animation step, then motion. An animation that ends repeats while animLoop counts down, then
     * goes on to nextAnim, loops (animLoop -1) or holds (animLoop 0).
     */
    public void update()
    {
        int count = frameCount();
        if(count > 0 && ++frameTime >= frameDuration())
        {
            if(frame < count - 1)
            {
                frame++;
                frameTime = 0;
            } else
            if(animLoop > 0)
            {
                animLoop--;
                frame = 0;
                frameTime = 0;
            } else
            if(nextAnim >= 0)
            {
                setAnim(nextAnim);
            } else
            if(animLoop == -1)
            {
                frame = 0;
                frameTime = 0;
            }
        }
        if(actor && param != 0)
            speedX = ((flags & 1) != 0 ? -param : param) << 8;
        x += speedX;
        y += speedY;
        if(type == 5 && isAnimDone())
            flags |= 0x80000;
    }

    /**
     * Bounds for this frame: the sprite's anchor box of the current animation frame, or for an
     * object without a sprite a box params[0] tiles wide (at least one) and four tiles high.
     */
    public void refreshView()
    {
        if(frameCount() > 0)
        {
            sheet().fillRegionQuad(bounds, anim, frame, x, y, flags & 1, 0, 0);
            return;
        }
        bounds[0] = x - 2048;
        bounds[1] = y - 16384;
        bounds[2] = bounds[0] + ((params[0] > 1 ? params[0] : 1) << 12);
        bounds[3] = y;
    }

    /**
     * Mode 1: bounds meet the camera's active box (its vars 0..3); mode 4: they meet the view.
     */
    public boolean inRange(int mode)
    {
        int[] box = mode == 4 ? camera.bounds : camera.vars;
        return overlaps(box);
    }

    private boolean overlaps(int[] box)
    {
        return bounds[2] >= box[0] && bounds[0] <= box[2] && bounds[3] >= box[1] && bounds[1] <= box[3];
    }

    private boolean touches(GameObject other)
    {
        return overlaps(other.bounds);
    }

    /**
     * Draws at the camera-relative pixel position, mirrored when facing left (flag 1). The player
     * is hidden while a script stands in for him.
     */
    public void draw(Graphics g)
    {
        SpriteSheet sheet = sheet();
        if((flags & 0x80000) != 0 || frameCount() == 0
                || this == player && (flags & 0x20000000) != 0 && BinaryReader.transitionIndex != -1)
            return;
        int px = (x - camera.bounds[0]) * 11 >> 12;
        int py = (y - camera.bounds[1]) * 11 >> 12;
        int oldGroup = sheet.currentGroup;
        sheet.currentGroup = palette;
        sheet.drawRegion(g, anim, frame, px, py, flags & 1, 0, 0);
        sheet.currentGroup = oldGroup;
    }

    /**
     * Puts the object on the ground below it (or above, when inside it) and stops it.
     */
    public void settle()
    {
        speedX = 0;
        speedY = 0;
        for(int i = 0; i < 64 && solidAt(x, y - 256); i++)
            y = (y - 256 >> 12) << 12;
        for(int i = 0; i < 256 && !standable(x, y); i++)
            y = ((y >> 12) + 1) << 12;
        onGround = true;
    }

    /**
     * Places the player at the spawn or checkpoint. With a checkpoint (savedValues[0] 1) the
     * weapons, health and counters saved there come back; otherwise the player starts with the
     * pistol and the weapons in param. The result counters restart here, before the level's other
     * objects count themselves.
     */
    public void spawn(int type, int x, int y, boolean facing, int param)
    {
        this.type = type;
        this.x = x;
        this.y = y;
        flags = 0x40000000 | (facing ? 1 : 0);
        state = 1;
        health = 100;
        vars[4] = 0;
        vars[16] = 0;
        vars[57] = 0;
        vars[59] = 0;
        primaryTarget = null;
        secondaryTarget = null;
        BinaryReader.cameraLooksLeft = 0;
        BinaryReader.cameraLooksRight = 0;
        BinaryReader.cameraCentered = 0;
        BinaryReader.panTicks = 0;
        if(darkMode)
            exitDarkMode();
        BinaryReader.bonusTotal = 0;
        int[] saved = BinaryReader.savedValues;
        if(saved[0] == 1)
        {
            vars[5] = saved[1];
            vars[6] = saved[2];
            vars[13] = saved[3];
            vars[14] = saved[4];
            vars[15] = saved[5];
            health = saved[7];
            vars[23] = saved[8];
            BinaryReader.enemiesDowned = saved[9];
            BinaryReader.shotsHit = saved[10];
            vars[43] = saved[11];
            BinaryReader.bonusEarned = saved[6];
        } else
        {
            vars[5] = 1;
            vars[6] = 1 | param;
            vars[13] = (param & 4) != 0 ? 20 : 0;
            vars[43] = (param & 2) != 0 ? 20 : 0;
            vars[35] = (param & 24) != 0 ? 30 : 0;
            vars[23] = 0;
            BinaryReader.enemiesDowned = 0;
            BinaryReader.shotsHit = 0;
            BinaryReader.bonusEarned = 0;
        }
        setAnim(0);
        settle();
        refreshView();
        BinaryReader.hudFlags = -1;
    }

    /**
     * A group's trigger: doors (65) and gates (17474) open on a non-zero value and close on 0.
     */
    public void trigger(int value)
    {
        if(type != 65 && type != 17474)
            return;
        state = value != 0 ? 1 : 0;
        setAnim(state);
    }

    public int[] saveState()
    {
        return new int[] {id, x, y, state, flags, health, anim};
    }

    /**
     * Restores a checkpoint snapshot. An enemy that was down counts among the downed
     * (enemiesDowned, restored by spawn) instead of the living.
     */
    public void loadState(int[] data)
    {
        x = data[1];
        y = data[2];
        state = data[3];
        flags = data[4];
        health = data[5];
        setAnim(data[6]);
        if((type == 19211 || type == 19224) && (state == 2 || state == 3))
        {
            state = 3;
            setAnim(type == 19211 ? 5 : 41);
            BinaryReader.enemiesAlive--;
        }
        if(state == 1 && (type == 65 || type == 17474))
            setAnim(2);
        refreshView();
    }

    public void think()
    {
        switch(type)
        {
        case 18954:
            thinkPlayer();
            return;
        case 19211:
        case 19224:
            thinkEnemy();
            return;
        case 7:
        case 8:
        case 28:
            thinkShot();
            return;
        case 5:
        case 65:
        case 17474:
            return;
        default:
            thinkTouch();
            return;
        }
    }

    // ---- the player ----

    private void thinkPlayer()
    {
        // Frames since a camera lock began, or since its pose (state 4) began.
        vars[4] = BinaryReader.cameraLocked || state == 4 ? vars[4] + 1 : 0;
        // A camera lock ends when its timer runs out, or, without a timer, once no enemy fights in
        // view.
        if(BinaryReader.cameraLocked && (BinaryReader.focusTimer == 0
                || BinaryReader.focusTimer < 0 && vars[4] > 10 && !fightsInView(primaryTarget) && !fightsInView(secondaryTarget)))
        {
            BinaryReader.barState = 3;
            BinaryReader.cameraLocked = false;
        }
        if(vars[59] > 0)
            vars[59]--;
        if(state != 2 && health <= 0)
            die();
        speedX = 0;
        if(state == 2 || (flags & 0x20000000) != 0)
        {
            clipMotion();
            return;
        }
        if(state == 4 && vars[4] > 4)
        {
            state = 1;
            setAnim(0);
        }
        int held = BinaryReader.heldKeys;
        int pressed = BinaryReader.pressedKeys;
        if((pressed & 1) != 0)
            nextWeapon();
        boolean crouch = onGround && (held & 0x900) != 0;
        if(state == 1 && !crouch)
        {
            if((held & 0x1012) != 0)
            {
                speedX = -WALK;
                flags |= 1;
            } else
            if((held & 0x2048) != 0)
            {
                speedX = WALK;
                flags &= ~1;
            }
            if((held & 0x40e) != 0 && onGround)
                speedY = JUMP;
        }
        // A camera lock keeps the player inside the locked view.
        if(BinaryReader.cameraLocked && (x + speedX < BinaryReader.lockOffsetX + HALF_WIDTH
                || x + speedX > BinaryReader.lockOffsetX + 49152 - HALF_WIDTH))
            speedX = 0;
        if(state == 1 && (held & 0x4020) != 0 && vars[59] == 0 && (vars[5] == 8 || (pressed & 0x4020) != 0))
            fire(crouch);
        clipMotion();
        int next = !onGround ? speedY < 0 ? 12 : 13 : crouch ? 2 : speedX != 0 ? 1 : 0;
        if(state == 1 && anim != next && (anim != 6 && anim != 7 && anim != 34 || isAnimDone()))
            setAnim(next);
    }

    /**
     * A target counts while it is in view, for a camera lock and the level's end: one that was
     * left behind stops thinking before it can release itself.
     */
    static boolean fightsInView(GameObject target)
    {
        return target != null && target.inRange(4);
    }

    private void die()
    {
        state = 2;
        health = 0;
        vars[16] = 1;
        vars[23] = 0;
        setAnim(5);
        BinaryReader.hudFlags |= 0x20000;
    }

    /**
     * Damage from enemies, ignored during the hurt cool-down (vars[57]). Being hurt ends the
     * current combo.
     */
    private void hurt(int amount)
    {
        if(vars[57] > 0 || state == 2)
            return;
        health -= amount;
        vars[57] = 6;
        vars[23] = 0;
        BinaryReader.hudFlags |= 0x20000;
        if(health <= 0)
            die();
        else
            playAction(34, 1, false);
    }

    /**
     * The next weapon owned (vars[6]) after the one in hand (vars[5]). The HUD redraws weapon and
     * health together (0x30000), as its weapon part clears the whole bar.
     */
    private void nextWeapon()
    {
        int weapon = vars[5];
        do
            weapon = weapon >= 16 ? 1 : weapon << 1;
        while((vars[6] & weapon) == 0);
        vars[5] = weapon;
        BinaryReader.hudFlags |= 0x30000;
        BinaryReader.playSound(8);
    }

    /**
     * Index of the ammo count of the weapon in hand in vars, or -1 for the pistol, which needs
     * none.
     */
    private int ammoVar()
    {
        switch(vars[5])
        {
        case 2:
            return 43;
        case 4:
            return 13;
        case 8:
        case 16:
            return 35;
        default:
            return -1;
        }
    }

    private void fire(boolean crouch)
    {
        int ammo = ammoVar();
        if(ammo >= 0 && vars[ammo] <= 0)
            return;
        if(ammo >= 0)
            vars[ammo]--;
        int facing = (flags & 1) != 0 ? -1 : 1;
        int shotX = (x >> 8) + facing * 8;
        int shotY = (y >> 8) - (crouch ? 8 : 18);
        if(vars[5] == 16)
        {
            GameObject grenade = shot(28, shotX, shotY, facing * 6, 22, 4);
            grenade.speedY = -1536;
            vars[59] = 6;
        } else
        if(vars[5] == 4)
        {
            for(int i = -1; i <= 1; i++)
                shot(7, shotX, shotY, facing * 12, 20, 1).speedY = i * 256;
            vars[59] = 5;
        } else
        {
            shot(7, shotX, shotY, facing * (vars[5] == 2 ? 16 : 12), 20, vars[5] == 2 ? 2 : 1);
            vars[59] = vars[5] == 8 ? 1 : 3;
        }
        setAnim(crouch ? 7 : 6);
        BinaryReader.hudFlags |= 0x30000;
    }

    /**
     * A shot from items sheet 2: animation 20 the player's, 21 an enemy's, 22 a grenade.
     */
    private static GameObject shot(int type, int x, int y, int speed, int anim, int damage)
    {
        GameObject shot = new GameObject(type, 2, x, y, null);
        shot.setAnim(anim);
        shot.speedX = speed << 8;
        shot.timer = 24;
        shot.damage = damage;
        if(speed < 0)
            shot.flags |= 1;
        shot.flags |= 0x40000000;
        return shot;
    }

    private static void effect(int anim, int x, int y)
    {
        new GameObject(5, 3, x >> 8, y >> 8, null).setAnim(anim);
    }

    // ---- enemies: 19211 shoots, 19224 strikes at close range ----

    private void thinkEnemy()
    {
        if(state == 2 && isAnimDone())
        {
            state = 3;
            setAnim(type == 19211 ? 5 : 41);
        }
        boolean alive = state == 0 || state == 7;
        if(alive && inRange(4))
        {
            if(primaryTarget == null)
                primaryTarget = this;
            else
            if(primaryTarget != this && secondaryTarget == null)
                secondaryTarget = this;
        } else
        {
            releaseTarget();
        }
        speedX = 0;
        if(BinaryReader.inTransition)
            flags |= 0x800000;
        if(!alive || (flags & 0x800000) != 0)
        {
            clipMotion();
            return;
        }
        int dx = player.x - x;
        boolean sees = player.state != 2 && BinaryReader.abs(dx) < 30720 && BinaryReader.abs(player.y - y) < 10240;
        if(timer > 0)
            timer--;
        if(state == 7)
        {
            if(isAnimDone())
            {
                if(BinaryReader.abs(dx) < 4096 && BinaryReader.abs(player.y - y) < 6144)
                    player.hurt(15 + 5 * BinaryReader.difficulty);
                state = 0;
                setAnim(0);
            }
        } else
        if(sees)
        {
            face(dx);
            if(type == 19211)
            {
                if(timer == 0)
                {
                    shot(8, (x >> 8) + (dx < 0 ? -8 : 8), (y >> 8) - 18, dx < 0 ? -8 : 8, 21, 10 + 5 * BinaryReader.difficulty);
                    timer = 12 - 3 * BinaryReader.difficulty;
                    setAnim(2);
                } else
                if(isAnimDone())
                {
                    setAnim(0);
                }
            } else
            if(BinaryReader.abs(dx) < 3584)
            {
                state = 7;
                setAnim(40);
            } else
            {
                speedX = dx < 0 ? -1024 : 1024;
            }
        } else
        {
            // Patrols params[0] tiles either side of its start, turning at walls.
            int range = (params[0] > 0 ? params[0] : 3) << 12;
            if(x > homeX + range)
                flags |= 1;
            else
            if(x < homeX - range)
                flags &= ~1;
            speedX = (flags & 1) != 0 ? -512 : 512;
        }
        int wanted = speedX;
        clipMotion();
        if(wanted != 0 && speedX != wanted)
            flags ^= 1;
        if(state == 0 && (anim != 2 || isAnimDone()))
        {
            int next = speedX != 0 ? 1 : 0;
            if(anim != next)
                setAnim(next);
        }
    }

    private void face(int dx)
    {
        if(dx < 0)
            flags |= 1;
        else
            flags &= ~1;
    }

    private void releaseTarget()
    {
        if(primaryTarget == this)
            primaryTarget = null;
        if(secondaryTarget == this)
            secondaryTarget = null;
    }

    /**
     * A hit on an enemy. Brought down, it counts as downed and hit, and adds to the player's
     * combo.
     */
    private void hit(int amount)
    {
        if(state != 0 && state != 7)
            return;
        effect(0, x, y - 4096);
        health -= amount;
        if(health > 0)
            return;
        state = 2;
        setAnim(type == 19211 ? 4 : 5);
        releaseTarget();
        BinaryReader.enemiesAlive--;
        BinaryReader.enemiesDowned++;
        BinaryReader.shotsHit++;
        player.vars[23]++;
        if(player.vars[23] > BinaryReader.bestCombo)
            BinaryReader.bestCombo = player.vars[23];
        BinaryReader.playSound(10);
    }

    // ---- shots ----

    private void thinkShot()
    {
        if(type == 28)
            speedY += GRAVITY >> 1;
        if(--timer <= 0 || solidAt(x + speedX, y + speedY) || closedDoorAhead())
        {
            if(type == 28)
                explode();
            else
                effect(0, x, y);
            BinaryReader.removeObject(this);
            return;
        }
        if(type == 8)
        {
            if(player.state != 2 && inside(player))
            {
                player.hurt(damage);
                BinaryReader.removeObject(this);
            }
            return;
        }
        for(int i = 0; i < BinaryReader.collidableCount; i++)
        {
            GameObject enemy = BinaryReader.collidables[i];
            if((enemy.state == 0 || enemy.state == 7) && inside(enemy))
            {
                if(type == 28)
                    explode();
                else
                    enemy.hit(damage);
                BinaryReader.removeObject(this);
                return;
            }
        }
    }

    /**
     * The shot's path this frame meets the target's bounds.
     */
    private boolean inside(GameObject target)
    {
        int from = speedX < 0 ? x + speedX : x;
        int to = speedX < 0 ? x : x + speedX;
        return to >= target.bounds[0] && from <= target.bounds[2] && y >= target.bounds[1] && y <= target.bounds[3];
    }

    private boolean isClosedDoor()
    {
        return (type == 65 || type == 17474) && state == 0;
    }

    /**
     * A closed door or gate stops shots as a wall does.
     */
    private boolean closedDoorAhead()
    {
        for(int i = 0; i < BinaryReader.objectCount; i++)
        {
            GameObject door = BinaryReader.allObjects[i];
            if(door.isClosedDoor() && inside(door))
                return true;
        }
        return false;
    }

    private void explode()
    {
        effect(1, x, y);
        for(int i = 0; i < BinaryReader.collidableCount; i++)
        {
            GameObject enemy = BinaryReader.collidables[i];
            if(BinaryReader.abs(enemy.x - x) < 10240 && BinaryReader.abs(enemy.y - 4096 - y) < 10240)
                enemy.hit(damage);
        }
    }

    // ---- objects the player touches ----

    private void thinkTouch()
    {
        boolean touching = player.state != 2 && touches(player);
        switch(type)
        {
        case 1040:
            if(touching)
                pickUp();
            return;
        case 79:
            if(touching)
            {
                BinaryReader.bonusEarned++;
                BinaryReader.removeObject(this);
                BinaryReader.playSound(9);
            }
            return;
        case 1025:
            // A checkpoint: taken once, with params[1] as the effect to replay on a retry.
            if(touching)
            {
                BinaryReader.removeObject(this);
                BinaryReader.saveCheckpoint(x >> 8, y >> 8, (player.flags & 1) != 0, params[1]);
                BinaryReader.savedValues[6] = BinaryReader.bonusEarned;
            }
            return;
        case 1026:
            // Effect params[1] with value params[2]; params[3] 1 repeats it (damage then waits for
            // the hurt cool-down), otherwise it fires once.
            if(touching && (params[3] != 1 || player.vars[57] == 0))
            {
                if(params[1] == 241)
                    player.vars[57] = 6;
                if(params[3] != 1)
                    BinaryReader.removeObject(this);
                BinaryReader.applyEffect(params[1], params[2]);
            }
            return;
        case 1027:
            // A dark zone: dark while the player is inside.
            if(touching && !darkMode)
            {
                darkMode = true;
                state = 1;
                BinaryReader.animCounter = 1;
                redrawAll();
            } else
            if(!touching && state == 1)
            {
                state = 0;
                exitDarkMode();
            }
            return;
        case 1030:
            // Camera framing: params[1] 1, 2 or 3 frames the view ahead to the left, ahead to the
            // right or centred (0 none); params[2] ticks of a pan by params[3], params[4] units.
            if(touching && state == 0)
            {
                state = 1;
                BinaryReader.cameraLooksLeft = params[1] == 1 ? 1 : 0;
                BinaryReader.cameraLooksRight = params[1] == 2 ? 1 : 0;
                BinaryReader.cameraCentered = params[1] == 3 ? 1 : 0;
                if(params[2] > 0)
                {
                    BinaryReader.panTicks = params[2];
                    BinaryReader.panDivisor = params[2];
                    BinaryReader.panDeltaX = params[3] << 8;
                    BinaryReader.panDeltaY = params[4] << 8;
                }
            } else
            if(!touching)
            {
                state = 0;
            }
            return;
        case 1044:
            // The camera frames this spot while the player is in its zone.
            if(touching)
                BinaryReader.cameraTarget = this;
            else
            if(BinaryReader.cameraTarget == this)
                BinaryReader.cameraTarget = null;
            return;
        case 1084:
            // A switch: triggers effect params[1] (a group) with params[2], once.
            if(touching && state == 0)
            {
                state = 1;
                BinaryReader.playSound(9);
                BinaryReader.applyEffect(params[1], params[2]);
            }
            return;
        case 104:
            // The exit; the level's world flags are kept from here on.
            if(touching && !BinaryReader.inTransition)
            {
                storedFlags = currentFlags;
                BinaryReader.applyEffect(255, 0);
            }
            return;
        default:
            return;
        }
    }

    /**
     * params[0]: 0 health, 1..4 the weapons 2, 4, 8 and 16 with ammo, 5 ammo for all.
     */
    private void pickUp()
    {
        int[] v = player.vars;
        int what = params[0];
        if(what == 0)
        {
            player.health = player.health > 70 ? 100 : player.health + 30;
            BinaryReader.hudFlags |= 0x20000;
        } else
        if(what <= 4)
        {
            int weapon = 1 << what;
            v[6] |= weapon;
            v[5] = weapon;
            if(weapon == 2)
                v[43] += 20;
            else
            if(weapon == 4)
                v[13] += 20;
            else
                v[35] += weapon == 8 ? 60 : 10;
        } else
        {
            v[43] += 10;
            v[13] += 10;
            v[35] += 20;
        }
        BinaryReader.hudFlags |= 0x30000;
        BinaryReader.removeObject(this);
        BinaryReader.playSound(9);
    }

    // ---- the map ----

    private static boolean solidAt(int x, int y)
    {
        int attr = BinaryReader.getTileAttr(x >> 12, y >> 12);
        return attr == -1 || (attr & 0xf) == 1;
    }

    private static boolean standable(int x, int y)
    {
        int attr = BinaryReader.getTileAttr(x >> 12, y >> 12);
        return attr == -1 || (attr & 0xf) == 1 || (attr & 0xf) == 2;
    }

    private boolean blocked(int nextX)
    {
        for(int row = y - HEIGHT; ; row += 4096)
        {
            if(row > y - 256)
                row = y - 256;
            if(solidAt(nextX, row))
                return true;
            if(row == y - 256)
                break;
        }
        for(int i = 0; i < BinaryReader.objectCount; i++)
        {
            GameObject door = BinaryReader.allObjects[i];
            if(door.isClosedDoor() && nextX >= door.bounds[0] && nextX <= door.bounds[2]
                    && y > door.bounds[1] && y - HEIGHT < door.bounds[3])
                return true;
        }
        return false;
    }

    /**
     * Adds gravity, then cuts speedX and speedY so that update's move stops at walls, closed doors,
     * ceilings and floors (platforms hold only from above). Sets onGround.
     */
    private void clipMotion()
    {
        if(solidAt(x, y - 256))
            y = (y - 256) >> 12 << 12;
        if(speedX != 0 && blocked(x + speedX + (speedX > 0 ? HALF_WIDTH : -HALF_WIDTH)))
            speedX = 0;
        speedY += GRAVITY;
        if(speedY > MAX_FALL)
            speedY = MAX_FALL;
        onGround = false;
        int left = x + speedX - HALF_WIDTH;
        int right = x + speedX + HALF_WIDTH - 1;
        if(speedY > 0)
        {
            int top = (y + speedY) >> 12 << 12;
            if(top >= y && (standable(left, top) || standable(right, top)))
            {
                speedY = top - y;
                onGround = true;
            }
        } else
        if(solidAt(left, y - HEIGHT + speedY) || solidAt(right, y - HEIGHT + speedY))
        {
            speedY = 0;
        }
    }
}
