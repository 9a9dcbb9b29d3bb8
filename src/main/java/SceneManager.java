import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: the tables GameCanvas fills from /config.bin and /scenes.bin, the objects
 * ("comets": platforms and enemies), the shots and the player.
 */
public class SceneManager
{
    public static Player player;
    // shots in flight, each {x, y, dx, dy} in map pixels
    private static Vector shots = new Vector();
    // the animation clock
    private static int clock;
    public Animation[] animation;
    // per object type: its animation, its hit points (0: a platform) and how near, in 16 px
    // columns, the player must be for it to move (0: it stays put)
    public byte[] typeAnimation;
    public byte[] typeHitPoints;
    public byte[] wakeup_comets;
    public int comet_num;
    // per object: hit points left, the index of its shorts (type, x, y) in comet_index_data and the
    // time it last hurt the player
    public short[] cometHitPoints;
    public short[] comet_LUT;
    public long[] cometLastHit;
    public short[] comet_index_data;

    public SceneManager(GameCanvas canvas)
    {
        reset(true);
    }

    // drops the level's shots; all also makes a new player at full health
    public static void reset(boolean all)
    {
        shots.removeAllElements();
        if(all)
            player = new Player();
    }

    // once a level has loaded
    public void initData()
    {
        for(int i = 0; i < comet_num; i++)
        {
            cometHitPoints[i] = typeHitPoints[comet_index_data[comet_LUT[i]]];
            cometLastHit[i] = 0L;
        }
        player.x = 16;
        player.y = Stage.height;
        player.vy = 0;
        player.facingRight = true;
        player.ducking = false;
        Animation.speed = 1;
        Stage.enter(player.x, player.y - 16, true);
    }

    public static void update()
    {
        SceneManager s = GameCanvas.moSceneManager;
        if(Animation.speed > 0)
            clock += Animation.speed;
        player.update(s);
        for(int i = shots.size() - 1; i >= 0; i--)
        {
            int shot[] = (int[])shots.elementAt(i);
            boolean end = shot[0] < Stage.x || shot[0] >= Stage.x + 240 || shot[1] < Stage.y || shot[1] >= Stage.y + 320;
            for(int j = 0; j < s.comet_num && !end; j++)
                if(s.cometHitPoints[j] > 0 && s.overlaps(j, shot[0], shot[1], 1, 1))
                {
                    s.cometHitPoints[j]--;
                    end = true;
                }
            if(end)
                shots.removeElementAt(i);
            shot[0] += shot[2];
            shot[1] += shot[3];
        }
        int left = 0;
        long now = System.currentTimeMillis();
        for(int i = 0; i < s.comet_num; i++)
        {
            if(s.cometHitPoints[i] <= 0)
                continue;
            left++;
            int k = s.comet_LUT[i] + 1;
            int dx = player.x - s.comet_index_data[k];
            if(dx != 0 && Math.abs(dx) <= s.wakeup_comets[s.comet_index_data[k - 1]] * 16)
                s.comet_index_data[k] += dx > 0 ? 1 : -1;
            if(s.overlaps(i, player.x, player.top(), player.width(), player.height()) && now - s.cometLastHit[i] >= 1000L && player.health > 0)
            {
                s.cometLastHit[i] = now;
                player.health--;
            }
        }
        if(player.health == 0)
            GameCanvas.changeState(GameCanvas.GAME_OVER);
        else if(left == 0)
            GameCanvas.changeState(GameCanvas.LEVEL_COMPLETE);
        else
            Stage.enter(player.x, player.y - 16, false);
    }

    public void paint(Graphics g)
    {
        g.setColor(0x5080c0);
        g.fillRect(0, 0, 240, 320);
        for(int i = 0; i < comet_num; i++)
            if(cometHitPoints[i] > 0 || isPlatform(i))
                animationOf(i).paint(g, clock, comet_index_data[comet_LUT[i] + 1] - Stage.x, objectY(i) - Stage.y);
        g.setColor(0xffff00);
        for(int i = 0; i < shots.size(); i++)
        {
            int shot[] = (int[])shots.elementAt(i);
            g.fillRect(shot[0] - Stage.x - 1, shot[1] - Stage.y - 1, 3, 3);
        }
        player.paint(g);
    }

    public void fire(int x, int y, int dx, int dy)
    {
        shots.addElement(new int[] {x, y, dx, dy});
    }

    public boolean isPlatform(int i)
    {
        return typeHitPoints[comet_index_data[comet_LUT[i]]] == 0;
    }

    public int objectY(int i)
    {
        return comet_index_data[comet_LUT[i] + 2];
    }

    // whether the box (x, y, w, h) meets object i's box, its animation's frame 0
    public boolean overlaps(int i, int x, int y, int w, int h)
    {
        Animation a = animationOf(i);
        int ox = comet_index_data[comet_LUT[i] + 1];
        int oy = objectY(i);
        return x < ox + a.width[0] && ox < x + w && y < oy + a.height[0] && oy < y + h;
    }

    private Animation animationOf(int i)
    {
        return animation[typeAnimation[comet_index_data[comet_LUT[i]]]];
    }
}
