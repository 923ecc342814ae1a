package game.mahjongduels;

/**
 * Time of the last update of the playing clock.
 */
public final class StageTimer
{
    public static long lastUpdate;

    public static void update()
    {
        lastUpdate = System.currentTimeMillis();
    }
}
