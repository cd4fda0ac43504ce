/**
 * Sound switch. The game ships no sound, so this only holds the mute flag that Sprite2 reads
 * before it flags the goal replay buffers.
 */
public class Audio
{
    /**
     * Static, so one flag serves every match; false until something sets it.
     */
    public static boolean muted;
}
