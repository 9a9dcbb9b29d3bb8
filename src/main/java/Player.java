import javax.microedition.lcdui.Graphics;

/**
 * The player: animation 0 of /animation.bin, frame 0 standing and frame 1 ducking. x is the left
 * edge and y the feet, in map pixels.
 */
public class Player
{
    public int x;
    public int y;
    public int vy;
    public boolean facingRight = true;
    public boolean ducking;
    public boolean onGround;
    public int health = 10;

    public int width()
    {
        return GameCanvas.moSceneManager.animation[0].width[ducking ? 1 : 0];
    }

    public int height()
    {
        return GameCanvas.moSceneManager.animation[0].height[ducking ? 1 : 0];
    }

    public int top()
    {
        return y - height();
    }

    // 4/6 walk, 2 jumps, 8 ducks, 5 shoots ahead, 1 shoots up at 45 degrees
    public void update(SceneManager s)
    {
        int keys = KeyInput.keyState;
        ducking = onGround && (keys & 2) != 0;
        if(!ducking)
        {
            if((keys & 4) != 0)
            {
                x -= 3;
                facingRight = false;
            }
            if((keys & 8) != 0)
            {
                x += 3;
                facingRight = true;
            }
        }
        x = Math.max(0, Math.min(x, Stage.width - width()));
        if(onGround && KeyInput.isPressed(1))
            vy = -12;
        // shots start in the middle of the player's box, so an enemy touching it is hit too
        int dir = facingRight ? 1 : -1;
        if(KeyInput.isPressed(16384))
            s.fire(x + width() / 2, top() + height() / 3, 8 * dir, 0);
        if(KeyInput.isPressed(16))
            s.fire(x + width() / 2, top(), 6 * dir, -6);
        // jumps go up through platforms; falling lands on the floor or on a platform's top
        int prevY = y;
        y += vy;
        if(vy < 8)
            vy++;
        onGround = false;
        if(y >= Stage.height)
            land(Stage.height);
        for(int i = 0; i < s.comet_num && !onGround; i++)
        {
            int top = s.objectY(i);
            if(s.isPlatform(i) && y >= prevY && prevY <= top && y >= top && s.overlaps(i, x, top, width(), 1))
                land(top);
        }
        if(top() < 0)
        {
            y = height();
            vy = 0;
        }
    }

    private void land(int top)
    {
        y = top;
        vy = 0;
        onGround = true;
    }

    public void paint(Graphics g)
    {
        GameCanvas.moSceneManager.animation[0].paint(g, ducking ? 1 : 0, x - Stage.x, top() - Stage.y);
    }
}
