// Writes the game's data files into the folder given as the argument, in the formats that
// GameScreen.run, GMIDlet, Sprite, Soldier, Waypoint, TileMap and GameWorld read. The build runs it
// (java src/data/DataFiles.java target/classes). Every picture is a blank placeholder of one flat
// colour.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Builds the data files by hand with DataOutputStream. The streams carry no field lengths, so
 * every count and every value width written here has to match what the readers take, or all later
 * fields shift.
 */
public class DataFiles
{
    static File dir;

    // sprite formats, each in its own file "s<N>"
    static final int MENU_MARKER = 0, TARGET_MARKER = 1, PLAYER = 2, ENEMY = 3, DEATH = 4, INDICATOR = 5, SHOT = 6, BLAST = 7;

    // tile ids in the maps: 1 and 2 are floor, 3 is wall
    static final int WALL = 3;

    public static void main( String[] args ) throws IOException
    {
        // The output folder must be given as the first argument; without it this throws before
        // anything is written.
        dir = new File( args[0] );
        dir.mkdirs();

        // The empty strings hold their places, so each later string keeps its index in the table.
        strings( "st", new String[] {
            "OK", "Exit", "Main menu", "Options", "Start", "Continue", "Next", "Help", "About", "",
            "Level", "Level", "Level won!", "Level lost", "Main menu", "Back", "Time", "Select", "Enter", "Clear",
            "", "", "Sound", "", "", "On", "Off", "", "Back to game", "Score",
            "Kills", "Load", "Save", "Empty", "", "Clear", "Cancel", "Version", "", "Records",
            "Clear records", "", "", "", "", "", "No records yet", "", "", "Clear all records?",
            "", "Camera and messages", "", "Controls", "Turn and walk", "8 directions" } );

        strings( "ms", new String[] {
            "Enemy soldiers hold this camp. Remove every one of them to win the level. Up walks, down walks back, "
                + "left and right turn. Select or 5 fires at the marked soldier, and * and # change the weapon. "
                + "Down reads on, select closes this message.",
            "More soldiers wait in the second camp. Keep an eye on your health." } );

        strings( "he", new String[] {
            "Remove every enemy soldier on the map to win the level.",
            "Up walks forward, down slows and walks back, left and right turn. With 8 directions "
                + "set in the options, the arrows and the digits 1 to 9 move the soldier that way.",
            "Select or 5 fires at the marked soldier. * and # switch between the weapons that have ammo.",
            "The left soft key pauses the game.",
            "Each removed soldier adds to the score, and a quick win earns a time bonus." } );

        strings( "ab", new String[] { "Soldier\n\nA top-down soldier shooter for MIDP 2.0 phones." } );

        write( "br", image( 96, 48, 0x884422 ) );
        write( "sp", image( 96, 64, 0x446688 ) );

        pack();

        sprite( MENU_MARKER,   1, 2, 6,  6,  0xFFCC00 );
        sprite( TARGET_MARKER, 1, 2, 10, 10, 0xFF0000 );
        sprite( PLAYER,        8, 2, 12, 12, 0x3366FF );
        sprite( ENEMY,         8, 2, 12, 12, 0xCC3333 );
        sprite( DEATH,         1, 4, 14, 14, 0xEEEEEE );
        sprite( INDICATOR,     1, 2, 8,  8,  0x00FF00 );
        sprite( SHOT,          1, 2, 4,  4,  0xFFFF66 );
        sprite( BLAST,         1, 3, 12, 12, 0xFF8800 );

        // level 0: three soldiers, each on its own loop of waypoints
        level( "0", 0, new int[] { 3, 3 }, new int[][] { { 20, 3, 30, 10 }, { 8, 18, 18, 25 }, { 28, 18, 36, 26 } }, new int[] { 25, 6 } );

        // level 1: the same camp with the player in the opposite corner and a fourth soldier
        level( "1", 1, new int[] { 36, 26 }, new int[][] { { 20, 3, 30, 10 }, { 8, 18, 18, 25 }, { 3, 3, 8, 12 }, { 28, 14, 36, 20 } }, new int[] { 12, 20 } );
    }

    // the pack "/l" in the order GameScreen.run reads it
    static void pack() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        out.writeShort( 1 );

        // MicroEmulator's key codes at the indexes MenuScreen and GameScreen read
        out.write( new byte[] { 0, -7, 0, -5, -5, 0, '#', -1, -2, -3, -4, -6, -7, -8, '*' } );

        // The count of 11 must equal the number of entries that follow, including the zero-length
        // one at slot 1.
        out.writeByte( 0 );                                 // image offset
        out.writeShort( 11 );
        out.write( image( 170, 14, 0x556B2F ) );            // 0 title strip
        out.writeShort( 0 );                                // 1 is the picture from "/sp"
        out.write( image( 8, 16, 0xDDDDA0 ) );              // 2 menu arrows, 2 frames
        out.write( image( 8, 24, 0xFFFF00 ) );              // 3 message arrows, 3 frames
        out.write( tiles() );                               // 4 tile sheet
        out.write( image( 88, 110, 0x202818 ) );            // 5 menu background piece
        out.write( image( 128, 20, 0x404040 ) );            // 6 HUD bar
        out.write( image( 8, 20, 0x303030 ) );              // 7 HUD side tile
        out.write( image( 55, 7, 0xFFFFFF ) );              // 8 digits, 11 cells
        out.write( image( 16, 32, 0xAAAAAA ) );             // 9 weapon icons, 2 frames
        out.write( image( 6, 6, 0xFF3300 ) );               // 10 hint icon

        out.writeByte( 2 );                                 // levels
        out.writeByte( 8 );                                 // sprite cache size
        out.writeUTF( "Soldier" );

        // tones: note, duration, volume, and the slots they fill
        int[][] tones = { { 72, 300, 60, 0 }, { 60, 200, 40, 1 }, { 84, 500, 80, 2 }, { 48, 700, 80, 3 }, { 76, 150, 60, 4 },
                          { 90, 40, 50, 5 }, { 40, 400, 80, 6 }, { 55, 80, 60, 7 }, { 79, 120, 60, 10 }, { 88, 250, 70, 11 } };
        // Each tone takes 11 bytes: a 5, the note, a two-byte duration, the volume, a two-byte 1,
        // the slot and a two-byte 0. Slots 8 and 9 are left unfilled.
        out.writeShort( tones.length );
        for ( int[] tone : tones )
        {
            out.writeByte( 5 );
            out.writeByte( tone[0] );
            out.writeShort( tone[1] );
            out.writeByte( tone[2] );
            out.writeShort( 1 );
            out.writeByte( tone[3] );
            out.writeShort( 0 );
        }

        out.writeByte( MENU_MARKER );
        out.writeByte( TARGET_MARKER );

        // HUD layout on the 128 pixel bar: ammo x, y, gap; score x, y, gap; health bar x, y, width,
        // height; weapon icon x, y; hint x, y; level x, y
        out.write( new byte[] { 40, 6, 1, 103, 6, 1, 43, 7, 20, 5, 10, 2, 65, 6, 8, 6 } );

        // atan(i / 128) on the 256 unit circle
        out.writeShort( 129 );
        for ( int i = 0; i <= 128; i++ )
        {
            // 129 entries cover both ends, 0 and 128. With 256 units to a circle, i = 128 gives
            // atan(1) = 45 degrees = 32 units, and i = 64 gives 0.4636 * 128 / pi = 18.9, rounded
            // to 19.
            out.writeByte( (int) Math.round( Math.atan( i / 128.0 ) * 128 / Math.PI ) );
        }

        write( "l", bytes.toByteArray() );
    }

    // floor, floor, wall
    static byte[] tiles() throws IOException
    {
        BufferedImage image = new BufferedImage( 48, 16, BufferedImage.TYPE_INT_RGB );
        int[] colours = { 0x335522, 0x3A5A28, 0x777777 };

        // x >> 4 gives one colour for each 16 pixel column: x 0 to 15 is frame 0, 16 to 31 is
        // frame 1, and 32 to 47 is frame 2, the wall.
        for ( int x = 0; x < 48; x++ )
            for ( int y = 0; y < 16; y++ )
                image.setRGB( x, y, colours[x >> 4] );

        return framed( image );
    }

    /**
     * One sprite format in the file "s" + format, for example "s2" for PLAYER: row count, frame
     * count, box, anchor, then one image per frame.
     */
    static void sprite( int format, int frames, int rows, int width, int height, int colour ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        out.writeShort( rows );
        out.writeByte( frames );
        // For a 12 pixel sprite the box reaches 5 pixels each side and the anchor is at 6. For the
        // 4 pixel shot they are 1 and 2.
        out.writeByte( width / 2 - 1 );     // box left and right of the position
        out.writeByte( height / 2 - 1 );    // box above and below
        out.writeByte( width / 2 );         // anchor
        out.writeByte( height / 2 );

        for ( int i = 0; i < frames; i++ )
        {
            // Each frame image stacks all its rows, so the player's 12 by 12 frames with 2 rows
            // are 12 by 24 pixels.
            out.write( image( width, height * rows, colour ) );
        }

        write( "s" + format, bytes.toByteArray() );
    }

    /**
     * One level as GameWorld.load reads it. Each loop is a rectangle of four waypoints given in
     * tiles (left, top, right, bottom) with one soldier starting on its first corner; look is the
     * tile the opening script turns the camera to before it shows message.
     */
    static void level( String name, int message, int[] start, int[][] loops, int[] look ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        // timer 0, the opening script: one pass of camera to the look tile, message (modal), then
        // the camera follows the player again
        short[] script = { 1, 0, 15, (short) px( look[0] ), (short) px( look[1] ), 8, 6, 0, (short) message, 0, 1, 0, 8 };
        out.writeShort( 1 );
        // This is a length in bytes, not in words. Each short takes 2 bytes, so 13 words give 26.
        out.writeShort( script.length * 2 );
        for ( short word : script )
            out.writeShort( word );

        map( out, loops );

        // events: at most 5 soldiers at once, time bonus 5000 falling by 16 a second, opening
        // script timer 0, winning once every soldier is removed
        out.writeShort( 5 );
        out.writeByte( 0 ); out.writeByte( 5 );
        out.writeByte( 2 ); out.writeByte( 5 );
        out.writeByte( 3 ); out.writeByte( 30 );
        out.writeByte( 4 ); out.writeByte( 0 );
        out.writeByte( 6 ); out.writeBoolean( true );

        // the player: 3 lives, health 100, aims 80 pixels ahead, walks up to 3 pixels a frame
        out.writeShort( 5 );
        out.writeByte( 0 ); out.writeByte( 3 );
        out.writeByte( 11 ); out.writeByte( 100 );
        out.writeByte( 5 ); out.writeShort( 80 );
        out.writeByte( 6 ); out.writeShort( 100 );
        out.writeByte( 8 ); out.writeShort( 0 );
        sprite( out, PLAYER, px( start[0] ), px( start[1] ), 3, 2, 0 );

        out.writeShort( 0 );        // no scenery sprites

        // soldiers: health 40, shoot within 72 pixels, walk towards a player within 100, fire the
        // enemy weapon (type 3) every 1.5 seconds at most, worth 100 points
        out.writeShort( loops.length );
        for ( int i = 0; i < loops.length; i++ )
        {
            // Key 4 is i * 4, which is where soldier i's loop starts in the waypoint list below.
            // That list holds four corners for every loop, in the same order.
            out.writeShort( 8 );
            out.writeByte( 0 ); out.writeByte( 1 );
            out.writeByte( 11 ); out.writeByte( 40 );
            out.writeByte( 5 ); out.writeShort( 72 );
            out.writeByte( 6 ); out.writeShort( 100 );
            out.writeByte( 4 ); out.writeShort( i * 4 );
            out.writeByte( 8 ); out.writeShort( 3 );
            out.writeByte( 10 ); out.writeByte( 8 );
            out.writeByte( 13 ); out.writeByte( 15 );
            sprite( out, ENEMY, px( loops[i][0] ), px( loops[i][1] ), 2, 1, 2 );
        }

        // A maximum speed of 0 writes only the format and an empty property list, so the position
        // and the other values passed here go unused.
        sprite( out, DEATH, 0, 0, 0, 0, 0 );
        sprite( out, INDICATOR, 0, 0, 0, 0, 0 );

        // weapon types: ammo, reload (tenths of a second), reach, scatter, damage, aiming cone
        int[][] weapons = { { 30, 6, 80, 6, 40, 24 }, { 10, 10, 96, 4, 80, 16 }, { 5, 15, 112, 2, 120, 32 }, { 0, 15, 72, 8, 20, 32 } };
        out.writeShort( weapons.length );
        for ( int[] weapon : weapons )
        {
            out.writeByte( SHOT );
            out.writeByte( BLAST );
            out.writeShort( 6 );
            out.writeByte( 0 ); out.writeByte( weapon[0] );
            out.writeByte( 1 ); out.writeByte( weapon[1] );
            out.writeByte( 3 ); out.writeShort( weapon[2] );
            out.writeByte( 4 ); out.writeByte( weapon[3] );
            out.writeByte( 5 ); out.writeByte( weapon[4] );
            out.writeByte( 6 ); out.writeByte( weapon[5] );
        }

        // waypoints: the corners of each loop, each joined to the two next to it
        out.writeShort( loops.length * 4 );
        for ( int i = 0; i < loops.length; i++ )
        {
            int[] loop = loops[i];
            // The corners run top-left, top-right, bottom-right, bottom-left, so neighbours in
            // this array are also neighbours on the rectangle.
            int[][] corners = { { loop[0], loop[1] }, { loop[2], loop[1] }, { loop[2], loop[3] }, { loop[0], loop[3] } };

            for ( int c = 0; c < 4; c++ )
            {
                out.writeShort( px( corners[c][0] ) );
                out.writeShort( px( corners[c][1] ) );
                out.writeShort( 2 );
                // (c + 1) % 4 is the next corner and (c + 3) % 4 the previous one. For loop 1,
                // corner 0 links to waypoints 5 and 7, and corner 3 links to 4 and 6.
                out.writeByte( i * 4 + ( c + 1 ) % 4 );
                out.writeByte( i * 4 + ( c + 3 ) % 4 );
                out.writeShort( 0 );
            }
        }

        write( name, bytes.toByteArray() );
    }

    // 40 by 30 tiles: a walled camp with a few blocks of wall inside, clear of the soldiers' loops
    static void map( DataOutputStream out, int[][] loops ) throws IOException
    {
        int cols = 40, rows = 30;
        byte[] tiles = new byte[cols * rows];
        int[][] blocks = { { 10, 6, 15, 7 }, { 23, 12, 26, 15 }, { 5, 14, 6, 16 }, { 31, 5, 34, 6 }, { 13, 20, 15, 22 }, { 30, 21, 33, 22 } };

        for ( int y = 0; y < rows; y++ )
            for ( int x = 0; x < cols; x++ )
                tiles[x + y * cols] = (byte) ( x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? WALL : 1 + ( ( x + y ) & 1 ) );

        // Block bounds are inclusive, so {10, 6, 15, 7} walls a 6 by 2 area.
        for ( int[] block : blocks )
            for ( int y = block[1]; y <= block[3]; y++ )
                for ( int x = block[0]; x <= block[2]; x++ )
                    tiles[x + y * cols] = WALL;

        // the loops stay open floor
        for ( int[] loop : loops )
            for ( int y = loop[1]; y <= loop[3]; y++ )
                for ( int x = loop[0]; x <= loop[2]; x++ )
                    if ( x == loop[0] || x == loop[2] || y == loop[1] || y == loop[3] )
                        tiles[x + y * cols] = 1;

        out.writeShort( cols );
        out.writeShort( rows );
        out.write( tiles );

        // one indexed tile: id 3 draws frame 2 of the sheet
        out.writeByte( 1 );
        out.writeByte( 0 );
        out.writeShort( WALL );
        out.writeByte( WALL );

        // indexed tiles block walking (1) and sight and shots (4)
        out.writeByte( 5 );
        out.writeShort( 0 );
        out.writeShort( 0 );
        out.writeShort( 0 );
    }

    // Sprite.load: format, then position, speed, points and heading
    static void sprite( DataOutputStream out, int format, int x, int y, int maxSpeed, int points, int direction ) throws IOException
    {
        out.writeByte( format );
        // Speed 0 marks a sprite with no properties, so a listed sprite with speed 0 cannot be
        // written through this method.
        if ( maxSpeed == 0 )
        {
            out.writeShort( 0 );
            return;
        }
        out.writeShort( 5 );
        out.writeByte( 1 ); out.writeShort( x );
        out.writeByte( 2 ); out.writeShort( y );
        out.writeByte( 8 ); out.writeByte( maxSpeed );
        out.writeByte( 9 ); out.writeByte( points );
        out.writeByte( 10 ); out.writeByte( direction );
    }

    // the centre of a tile in pixels
    static int px( int tile )
    {
        // Tile 3 gives 3 * 16 + 8 = 56.
        return tile * 16 + 8;
    }

    static void strings( String name, String[] strings ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        // A count, then each string with a two-byte length. writeUTF throws for a string over
        // 65535 encoded bytes.
        out.writeShort( strings.length );
        for ( String s : strings )
            out.writeUTF( s );

        write( name, bytes.toByteArray() );
    }

    // a PNG of one colour, behind its length as GMIDlet.readImage reads it
    static byte[] image( int width, int height, int colour ) throws IOException
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );

        for ( int x = 0; x < width; x++ )
            for ( int y = 0; y < height; y++ )
                image.setRGB( x, y, colour );

        return framed( image );
    }

    static byte[] framed( BufferedImage image ) throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        // Only the low 16 bits of the length are written, so every PNG must stay under 65536
        // bytes.
        out.writeShort( png.size() );
        png.writeTo( out );

        return bytes.toByteArray();
    }

    static void write( String name, byte[] data ) throws IOException
    {
        // Any existing file of the same name is replaced.
        try ( FileOutputStream file = new FileOutputStream( new File( dir, name ) ) )
        {
            file.write( data );
        }
    }
}
