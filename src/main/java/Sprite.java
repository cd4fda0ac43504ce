/**
 * One animation sheet. A cell is five bytes: image low byte, hold ticks, two unused bytes, and the
 * image bits 8-9 in the top two bits of the fifth byte. The art is missing, so the sheets are built
 * here with placeholder timing and each animation shows the image whose id is its own number.
 */
public class Sprite
{
    public static Sprite sprites[] = new Sprite[11];

    static
    {
        // Sheet 0 holds the outfield and referee poses, sheet 1 the keeper poses; both get six
        // frames of two ticks so kicks reach their contact frame. The other sheets have one frame.
        for(int k = 0; k < 11; k++)
            sprites[k] = new Sprite(k, k == 0 ? 252 : k == 1 ? 35 : 8, k < 2 ? 6 : 1);
    }

    public int type;
    public short cellStart[];
    public byte cellData[];
    public byte cellFlags[];

    public Sprite(int type, int count, int frames)
    {
        this.type = type;
        cellStart = new short[count];
        cellFlags = new byte[count];
        // Each animation owns frames consecutive five-byte cells, so sheet 0 takes 252 * 6 * 5 =
        // 7560 bytes.
        cellData = new byte[count * frames * 5];
        for(int a = 0; a < count; a++)
        {
            // The first cell of each animation: animation 3 of sheet 0 starts at cell 3 * 6 = 18.
            cellStart[a] = (short)(a * frames);
            cellFlags[a] = (byte)frames;
            for(int f = 0; f < frames; f++)
            {
                int c = (cellStart[a] + f) * 5;
                cellData[c] = (byte)a;
                cellData[c + 1] = 2;
                // With at most 252 animations, a >> 8 is always 0, so this byte is always 0.
                cellData[c + 4] = (byte)((a >> 8) << 6);
            }
        }
    }
}
