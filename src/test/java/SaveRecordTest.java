import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The scramble that saveProgress writes the save slots with, and run reads them back with. */
public class SaveRecordTest
{
    @Test
    public void decodeGivesBackEveryByteWithEveryKeyPair()
    {
        // saveProgress starts key1 at 1 to 253 and steps it through the signed byte range, and
        // run reads it back as a signed byte; key2 runs through 0 to 7 on both sides
        for ( int key1 = -128; key1 <= 253; key1++ )
            for ( int key2 = 0; key2 < 8; key2++ )
                for ( int value = -128; value < 128; value++ )
                {
                    // key1 goes in as an int but comes back as a byte: 200 is read back as (byte)
                    // 200 = -56, and decoding must still match.
                    byte stored = (byte) GameScreen.encodeByte( key1, key2, value );
                    assertEquals( (byte) value, (byte) GameScreen.decodeByte( (byte) key1, key2, stored ) );
                }
    }
}
