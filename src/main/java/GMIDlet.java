/*
 * Runs the application lifecycle and holds the drawing, image, option-flag and sound state that
 * the rest of the program reaches through static members. startApp builds a GameScreen once and
 * runs it, and the drawing helpers all render through the static graphics field, so it has to be
 * set before any of them runs. Images are read from length-prefixed byte blocks into the images
 * table. Sounds are read into a twelve-slot table that playSound turns into MMAPI players or
 * tones. The music bit gates every sound, and player with playerSound remember the current music
 * track so it can be left running, stopped or resumed.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener
{
    //=================================================================================================================
    // public variables

    public static final byte[]      keyCodes      = new byte[15];
    /**
     * Target of every drawing helper here and of Sprite.draw.
     */
    public static       Graphics    graphics;

    // default option bits; bit 1 is music, bit 8 is backlight
    public static       byte        flags         = 29;

    public static       Font        smallFont     = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM  );
    public static       Font        mediumFont    = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM  );
    public static       Font        largeFont     = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE   );

    /**
     * Slot table created by allocateImages and filled by readImage; the index-based helpers read
     * from it.
     */
    public static       Image[]     images;

    //=================================================================================================================
    // private variables

    private GameScreen      screen;
    private static Display  display;
    private static GMIDlet  instance;
    /**
     * Twelve slots filled by loadSounds. Each holds a byte[] of encoded audio ending in a subtype
     * byte, a short[] tone triple, or null. Slots 0 and 1 are treated as looping music.
     */
    private static Object[] sounds;
    
    /**
     * Indexed by the last byte of a sampled sound to build the MIME type, so byte 0 gives
     * audio/midi and byte 1 audio/x-wav.
     */
    private static final String[] mimeSubtypes = new String[] { "midi", "x-wav", "mpeg", "basic", "x-tone-seq" };

    /**
     * stopMusic closes this player without clearing the field, so resumeMusic can still tell which
     * track was playing.
     */
    private static Player   player;
    // the sounds entry that player was created from
    private static Object   playerSound;

    //=================================================================================================================
    // public methods

    public final void startApp() throws MIDletStateChangeException
    {
        // The static instance lets the static playSound register this object as the player
        // listener.
        instance    = this;
        display     = Display.getDisplay( this );

        // A start with a displayable already current does not build a new screen.
        if ( display.getCurrent() == null )
        {
            screen  = new GameScreen( this );

            // run is called directly on this thread, so startApp returns only when run does.
            screen.run();
        }
    }

    public final void pauseApp()
    {
        if ( screen != null )
        {
            // Nothing happens here if startApp has not built a screen yet.
            screen.hideNotify();
        }
    }

    public final void destroyApp( boolean unconditional )
    {}

    public final void playerUpdate( Player player, String s, Object obj )
    {}


    public final void exit()
    {
        // Closes any music player before telling the platform the MIDlet has ended.
        stopMusic();

        notifyDestroyed();
    }

    /**
     * Reads a short count followed by that many modified-UTF-8 strings; a negative count throws
     * when the array is created.
     */
    public static final String[] readStringArray( DataInputStream dis ) throws IOException
    {
        String[] arr = new String[ dis.readShort() ];

        for ( int i = 0; i < arr.length; ++i )
        {
            arr[i] = dis.readUTF();
        }

        return arr;
    }

    // image methods

    public static final void allocateImages( int size )
    {
        // Replaces the whole table, dropping every earlier image.
        images  = new Image[ size ];
    }

    public static final int imageWidth( int index )
    {
        return images[index].getWidth();
    }

    public static final int imageHeight( int index )
    {
        return images[ index ].getHeight();
    }

    /**
     * Reads a short length and then that many bytes, and decodes them into an Image. A length of
     * zero or less yields null and consumes nothing more. A negative index only returns the image;
     * any other index also stores it in images.
     */
    public static final Image readImage( DataInputStream dis, int index ) throws IOException
    {
        short   length;
        byte[]  data;
        Image   image   = null;

        if ( index >= 0 )
        {
            // The slot is emptied first, so if reading or decoding throws, the slot is left null
            // rather than holding the old image.
            images[ index ] = null;
        }

        if ( ( length = dis.readShort() ) > 0 )
        {
            data = new byte[ length ];

            dis.readFully( data, 0, length );

            image = Image.createImage( data, 0, data.length );
        }

        if ( index >= 0 )
        {
            images[ index ] = image;
        }

        return image;
    }

    public static final void drawImage( Image image, int x, int y, int anchor )
    {
        graphics.drawImage( image, x, y, anchor );
    }

    public static final void drawImageAt( int index, int x, int y, int anchor )
    {
        graphics.drawImage( images[index], x, y, anchor );
    }

    /**
     * The image is a grid of cols by rows cells; the clip shows one cell, and the caller's clip
     * is restored afterwards.
     */
    public static final void drawTileFrame( int index, int x, int y, int cols, int rows, int col, int row )
    {
        // Cell size is the image size divided by the grid. For example, a 110-pixel-wide strip
        // with 11 columns gives 10-pixel cells, and col 3 draws the image at x - 30 so that cell
        // lands at x.
        Image   image       = images[ index ];
        int     clipX       = graphics.getClipX(),
                clipY       = graphics.getClipY(),
                clipWidth   = graphics.getClipWidth(),
                clipHeight  = graphics.getClipHeight(),
                width       = image.getWidth()  / cols,
                height      = image.getHeight() / rows;

        // clipRect intersects with the current clip, so the cell never draws outside the caller's
        // area.
        graphics.clipRect( x, y, width, height );
        graphics.drawImage( image, x - col * width, y - row * height, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Draws digits right to left from the right edge x using an 11-cell strip. Cells 0-9 are
     * digits, and cell 10 fills positions beyond the number's leading digit unless pad0 asks for
     * zeros. Each step moves left by a cell width plus size, and after every third digit by a cell
     * width plus twice size. For 1234 with 5 digits and pad0 false, the cells are 4, 3, 2, wider
     * gap, 1, 10.
     */
    public static final void drawNumber( int image, int number, int digits, int x, int y, int size, boolean pad0 )
    {
        int  digit,
             digitWidth  = imageWidth( image ) / 11;

        x   -= digitWidth;

        for ( int i = 0; i < digits; ++i, number /= 10, x -= digitWidth )
        {
            digit   = 10;

            // A negative number never passes either test, so it draws cell 10 in every position.
            if ( number > 0 )
            {
                digit   = number % 10;
            }
            else if ( number == 0 )
            {
                // A value of zero still shows a single 0 in the rightmost position.
                if ( pad0 || i == 0 )
                {
                    digit   = 0;
                }
            }

            drawTileFrame( image, x, y, 11, 1, digit, 0 );

            x   -= ( ( i > 0 ) && ( ( ( i + 1 ) % 3 ) == 0 ) ) ? 2 * size : size;
        }
    }

    // flag methods

    public static final void setFlag( int flag, boolean set )
    {
        if ( set )
            flags |= flag;
        else
            flags &= ~flag;

        // Changing the backlight bit applies it at once; changing the music bit starts or stops
        // music.
        if ( flag == 8 )
        {
            updateLights();
        }
        else if ( flag  == 1 )
        {
            if ( set )
            {
                // Slot 0 plays while GameScreen.gameplay is null, and slot 1 otherwise.
                playSound( GameScreen.gameplay == null ? 0 : 1  );
            }
            else if ( ( player != null ) && ( player.getState() == Player.STARTED ) )
            {
                Thread.yield();
                stopMusic();
            }
        }
    }

    public static final boolean isFlagSet( int flag )
    {
        // Any overlap counts, so a mask with several bits is true when one of them is set.
        return ( flag & flags ) > 0;
    }

    public static final void updateLights()
    {
        try
        {
            // Light 0 is set to level 100 when bit 8 is on and to 0 otherwise; any exception is
            // ignored.
            DeviceControl.setLights( 0, ( flags & 8 ) > 0 ? 100 : 0  );
        }
        catch ( Exception e )
        {}
    }

    // music methods

    public static final void stopMusic()
    {
        int state;

        if ( player != null )
        {
            // The state is read once. A STARTED player is stopped and then closed; any other
            // unclosed player is only closed.
            state = player.getState();

            try
            {
                if ( state == Player.STARTED )
                {
                    player.stop();
                }

                if ( state != Player.CLOSED )
                {
                    player.close();
                }
            }
            catch ( MediaException e )
            {}
        }
    }

    public static final void resumeMusic()
    {
        // Replays a track only when music is on and a player has existed. The track is found by
        // identity with slots 0 and 1, and slot 0 wins if both hold the same object.
        if ( ( flags & 1 ) > 0 && player != null )
        {
            if ( playerSound == sounds[0] )
            {
                // playSound returns at once if this track is still playing, so calling this method
                // on running music does nothing.
                playSound( 0 );
            }
            else if ( playerSound == sounds[1] )
            {
                playSound( 1 );
            }
        }
    }

    public static final void playSound( int index )
    {
        byte[] data;
        Player newPlayer = null;

        // With the music bit clear, no sound of any kind plays, tones included.
        if ( ( flags & 1 ) == 0 )
        {
            return;
        }

        if ( index >= 0 && index < sounds.length && sounds[ index ] != null )
        {
            if ( ( player != null ) && ( player.getState() == Player.STARTED ) )
            {
                // Looping music already playing from the same slot data is left alone; any other
                // sound replaces whatever is playing.
                if ( playerSound != sounds[index] || ( index != 0 && index != 1 ) )
                {
                    stopMusic();
                }
                else
                {
                    return;
                }
            }

            if ( sounds[ index ] instanceof short[] )
            {
                short[] sound   = (short[])sounds[ index ];

                try
                {
                    // The triple read by loadSounds is passed as note, duration and volume.
                    Manager.playTone( sound[0], sound[1], sound[2] );
                }
                catch ( MediaException e )
                {}
            }
            else
            {
                data = (byte[])sounds[ index ];

                // the last byte selects the audio subtype
                ByteArrayInputStream in = new ByteArrayInputStream( data, 0, data.length - 1 );

                // A subtype byte outside mimeSubtypes throws inside this try, as does any player
                // failure, and the exception is swallowed.
                try
                {
                    ( newPlayer = Manager.createPlayer( in, "audio/" + mimeSubtypes[ data[ data.length - 1 ] ] ) ).addPlayerListener( instance );
                    newPlayer.realize();
                    newPlayer.prefetch();

                    if ( index == 1 || index == 0 )
                    {
                        // A loop count of -1 makes slots 0 and 1 repeat until stopped.
                        newPlayer.setLoopCount( -1 );
                    }

                    Thread.sleep( 80 );
                    newPlayer.setMediaTime( 0 );
                    newPlayer.start();

                    // player and playerSound change only after a successful start, so a failure
                    // leaves them pointing at the previous player.
                    player  = newPlayer;
                    playerSound = sounds[ index ];
                }
                catch ( Exception e )
                {
                    // a player that failed to start is closed, so it holds no audio resources
                    if ( newPlayer != null )
                    {
                        newPlayer.close();
                    }
                }
                finally
                {
                    try { in.close(); }
                    catch ( IOException e )
                    {}
                }
            }
        }
        else if ( index == 1 ) // force music off
        {
            // An empty slot 1 is used to silence music. player is also cleared, so resumeMusic
            // does nothing afterwards.
            if ( player != null && player.getState() == Player.STARTED )
            {
                stopMusic();

                player  = null;
            }
        }
    }

    /**
     * Reads a short entry count. Each entry is a type byte, its data, a short count of slot bytes
     * that all receive that same data object, and one discarded short. Type 4 reads a short size
     * and then size + 1 bytes, the extra byte being the subtype index. Type 5 reads a byte, a
     * short and a byte into a tone triple. Any other type ends loading and leaves later slots
     * empty. An exception inside one entry is ignored, and the next entry is read.
     */
    public static final void loadSounds( DataInputStream dis ) throws IOException
    {
        Object    data    = null;

        // Every call starts with twelve empty slots; slot bytes outside 0 to 11 throw and are
        // caught below.
        sounds    = new Object[12];

        for ( int i = dis.readShort(); i-- > 0; )
        {
            try
            {
                short[]    vector;

                switch ( dis.readByte() )
                {
                    case 4:
                        int size    = dis.readShort();

                        data        = new byte[ size + 1 ];

                        dis.readFully( (byte[])data );
                        break;

                    case 5:
                        data = vector = new short[3];

                        vector[0] = (short)dis.readByte();
                        vector[1] = dis.readShort();
                        vector[2] = (short)dis.readByte();

                        break;

                    default:
                        return;
                }

                for ( int j = dis.readShort(); j > 0; --j )
                {
                    sounds[ dis.readByte() ] = data;
                }

                dis.readShort(); // unused value
            }
            catch ( final Exception e )
            {}
        }
    }
}
