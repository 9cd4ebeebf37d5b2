import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator's headless mode, sends keys to its canvas the way the
 * host does, and reads what the game shows through its own classes. Every start loads the classes
 * afresh, as a phone does, and keeps the record store in target/home between starts.
 */
public class Phone
{
    /**
     * This runs when Phone is first used, so user.home is moved before MicroEmulator reads it and
     * before start() clears it.
     */
    static
    {
        // MicroEmulator keeps its record stores under the user's home: here, inside target
        System.setProperty( "user.home", new File( "target/home" ).getAbsolutePath() );
    }

    /**
     * Keys without a character use these negative codes. Digits, * and # are sent as their char
     * values, as in press( '#' ).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game with an empty record store; returns once the main menu shows. */
    public static void start() throws Exception
    {
        // A file that cannot be deleted is skipped without error.
        delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
        restart();
    }

    /** Starts the game again on the record store that the last run left. */
    public static void restart() throws Exception
    {
        // With "--rms file" the record stores are files under user.home, so they survive until
        // start() clears them.
        Headless.main( new String[] { "--rms", "file", "--propertiesjad", "target/game.jad", "--appclasspath", "target/game.jar", "GMIDlet" } );
        // form() is checked first: shown() on a null form throws, and waitFor does not retry after
        // an exception.
        waitFor( () -> form() != null && shown().contains( text( 4 ) ), 15000 );
    }

    public static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A class of the game, as the running MIDlet loaded it. */
    public static Class<?> type( String name ) throws Exception
    {
        // Each start has its own class loader. Loading through it gives the running game's
        // statics, not a second copy with fresh ones.
        return Class.forName( name, true, midlet().getClass().getClassLoader() );
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object get( Object target, String name ) throws Exception
    {
        return field( target, name ).get( target instanceof Class ? null : target );
    }

    public static void set( Object target, String name, Object value ) throws Exception
    {
        field( target, name ).set( target instanceof Class ? null : target, value );
    }

    static Field field( Object target, String name ) throws Exception
    {
        // Walks up the superclasses. The loop ends only by returning a field or rethrowing once
        // Object has no match.
        for ( Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f;
            }
            catch ( NoSuchFieldException e )
            {
                if ( c.getSuperclass() == null ) throw e;
            }
        }
    }

    public static Object screen() throws Exception
    {
        return get( type( "MenuScreen" ), "display" );
    }

    public static Object form() throws Exception
    {
        return get( screen(), "currentForm" );
    }

    public static Object world() throws Exception
    {
        return get( type( "GameScreen" ), "gameplay" );
    }

    public static Object player() throws Exception
    {
        return get( type( "GameWorld" ), "player" );
    }

    public static String text( int index ) throws Exception
    {
        return ( (String[]) get( type( "GameScreen" ), "texts" ) )[index];
    }

    /** The lines of the form on screen, then its soft key labels. */
    public static List<String> shown() throws Exception
    {
        List<String> lines = new ArrayList<>();
        Object form = form();
        for ( Object item : (Vector<?>) get( form, "items" ) )
        {
            Object value = get( item, "value" );
            // Items of type 8 give every string as its own line. Other arrays give only their
            // selected entry after the label.
            if ( value instanceof String[] && (Integer) get( item, "type" ) == 8 )
                for ( String s : (String[]) value ) lines.add( s );
            else if ( value instanceof String[] )
                lines.add( get( item, "label" ) + ": " + ( (String[]) value )[(Integer) get( item, "index" )] );
            else if ( value instanceof String )
                lines.add( (String) value );
        }
        // A soft key with no label adds null, so the list always ends with two entries.
        lines.add( (String) get( form, "leftLabel" ) );
        lines.add( (String) get( form, "rightLabel" ) );
        return lines;
    }

    /** Whether the game is being played, rather than a menu shown. */
    public static boolean playing() throws Exception
    {
        return (Integer) get( screen(), "screenState" ) == 1;
    }

    public static void press( int... keys ) throws Exception
    {
        for ( int key : keys )
        {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
            // The pauses keep each press and release apart and give the game's thread time to see
            // them.
            Thread.sleep( 120 );
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( key );
            Thread.sleep( 120 );
        }
    }

    /**
     * Unlike press, this does not wait after the release.
     */
    public static void hold( int key, long millis ) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
        Thread.sleep( millis );
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( key );
    }

    /** Chooses Start and closes the opening message once play begins. */
    public static void startLevel() throws Exception
    {
        choose( text( 4 ) );
        waitFor( () -> playing() && get( world(), "messages" ) != null, 15000 );
        press( SELECT );
    }

    /** Walks the player onto each soldier in turn, which removes it, until the level ends. */
    public static void winLevel() throws Exception
    {
        // A new world or a new form is how the end of the level shows.
        Object world = world(), form = form();
        for ( Object soldier : (Object[]) get( world, "sprites" ) )
        {
            // A soldier that is no longer visible has been removed. A new world means the level
            // ended partway through the list.
            while ( (Boolean) get( soldier, "visible" ) && world() == world )
            {
                set( player(), "posX", get( soldier, "posX" ) );
                set( player(), "posY", get( soldier, "posY" ) );
                // Soldiers move, so the player is placed on the soldier again after every wait.
                Thread.sleep( 100 );
            }
        }
        waitFor( () -> !playing() && form() != form, 5000 );
    }

    /** Loses the first level with one soldier removed, which enters 100 in the records. */
    public static void loseWithOneKill() throws Exception
    {
        startLevel();
        // The player has one life and little health left, so staying by this soldier ends the game
        // after its removal scores 100.
        Object soldier = ( (Object[]) get( world(), "sprites" ) )[0];
        set( player(), "strength", (byte) 1 );
        set( player(), "health", 10 );
        set( player(), "posX", get( soldier, "posX" ) );
        set( player(), "posY", get( soldier, "posY" ) );
        // The records form lists the entries as "1:", "2:" and so on.
        waitFor( () -> shown().get( 0 ).startsWith( "1:" ), 10000 );
    }

    /** Moves the selection to the item with the given text and chooses it. */
    public static void choose( String item ) throws Exception
    {
        Vector<?> items = (Vector<?>) get( form(), "items" );
        int index = 0, selected;
        // Only String values can match. An item that is not found runs past the end and throws.
        while ( !item.equals( get( items.elementAt( index ), "value" ) ) )
            index++;
        // After 10 presses this stops and selects whatever is selected then.
        for ( int i = 0; i < 10 && ( selected = (Integer) get( form(), "selectedIndex" ) ) != index; i++ )
            press( selected > index ? UP : DOWN );
        press( SELECT );
    }

    public static void waitFor( Callable<Boolean> condition, long millis ) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with 0 millis. The wait can run up to 50 ms
        // past the limit.
        while ( !condition.call() )
        {
            if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out" );
            Thread.sleep( 50 );
        }
    }

    static void delete( File file )
    {
        File[] files = file.listFiles();
        if ( files != null ) for ( File f : files ) delete( f );
        file.delete();
    }
}
