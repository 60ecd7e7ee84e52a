import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, the player and the camera. Positions are 8.8 fixed point in map units;
 * 16 units make one 11-pixel tile.
 */
public final class GameObject
{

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
    public int animLoop;
    public int health;
    public int group;
    public int param;
    public int[] vars = new int[64];
    public int[] bounds = new int[4];
    public GameObject linked;

    /**
     * The camera.
     */
    public GameObject()
    {
    }

    public GameObject(int type, int sprite, int x, int y, int[] params)
    {
        this.type = type;
    }

    /**
     * A script actor; kind 0 is drawn with the player's sheet, kind 1 with the enemy's.
     */
    public GameObject(int kind, int x, int y, int anim)
    {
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
    }

    public static boolean isLit(int tileAttr)
    {
        return true;
    }

    public void think()
    {
    }

    public void update()
    {
    }

    public void draw(Graphics g)
    {
    }

    public void refreshView()
    {
    }

    public boolean inRange(int mode)
    {
        return false;
    }

    public void setAnim(int anim)
    {
        this.anim = anim;
    }

    public boolean isAnimDone()
    {
        return true;
    }

    public void stop()
    {
    }

    public void settle()
    {
    }

    public void spawn(int type, int x, int y, boolean facing, int param)
    {
    }

    public void playAction(int anim, int n, boolean flag)
    {
    }

    public void trigger(int value)
    {
    }

    public int[] saveState()
    {
        return new int[] {id};
    }

    public void loadState(int[] data)
    {
    }
}
