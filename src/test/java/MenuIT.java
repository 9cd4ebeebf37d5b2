/*
 * Drives the menus of the headless phone with Phone's key presses and reads each form back through
 * shown(), checking what the record store keeps across a restart. Every test begins with an empty
 * store from start(). saveWonRun and loseWithOneKill create the saved run or the score that later
 * steps read, and restart() reloads the game on the same store, so only data the game wrote to the
 * store can pass the checks after it. Some checks read game fields by reflection, such as
 * GameScreen's score, lives and ammo, or the form's selected slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menus in the headless phone, and what they keep in the record store over a restart. */
public class MenuIT extends Phone
{
    @Before
    public void startGame() throws Exception
    {
        start();
    }

    /** Wins the first level and saves the run in the given slot from the results form. */
    static void saveWonRun( int slot ) throws Exception
    {
        startLevel();
        winLevel();
        // On the results form of a won level the right soft key is Save, which opens the slot
        // list.
        press( RIGHT_SOFT );
        assertEquals( Arrays.asList( "0: Empty", "1: Empty", "2: Empty", "3: Empty", "4: Empty", "Select", "Back" ), shown() );
        // The selection starts on slot 0, so slot DOWN presses reach the wanted slot, for example
        // two for slot 2.
        for ( int i = 0; i < slot; i++ )
            press( DOWN );
        press( SELECT );
    }

    @Test
    public void saveWritesTheChosenSlotAndThenOffersTheMainMenu() throws Exception
    {
        saveWonRun( 2 );
        // The results form stays on screen after saving, with its right label now Main menu; index
        // 3 holds the score line that the Load form repeats.
        List<String> results = shown();
        assertEquals( "Level won!", results.get( 2 ) );
        String score = results.get( 3 );
        assertEquals( "Main menu", results.get( results.size() - 1 ) );

        press( RIGHT_SOFT );
        choose( "Load" );
        assertEquals( Arrays.asList( "Soldier: 1", score, "Select", "Back" ), shown() );
        // The selected item must be the third of the slot items, which is the slot written above.
        assertEquals( 2, Arrays.asList( (Object[]) get( screen(), "slotItems" ) ).indexOf( get( form(), "selected" ) ) );
    }

    @Test
    public void loadListsFilledSlotsAndGoesOnWithTheRunAfterARestart() throws Exception
    {
        choose( "Load" );
        // With nothing saved the form shows one Empty line and has no left label, so there is
        // nothing to select.
        assertEquals( Arrays.asList( "Empty", null, "Back" ), shown() );
        press( RIGHT_SOFT );

        saveWonRun( 0 );
        // These GameScreen statics hold the run as it was saved, so they are read before the
        // restart and compared with the loaded world afterwards.
        long score = (Long) get( type( "GameScreen" ), "score" );
        int lives = (Integer) get( type( "GameScreen" ), "lives" ), health = (Integer) get( type( "GameScreen" ), "health" );
        byte[] ammo = (byte[]) get( type( "GameScreen" ), "ammo" );

        restart();
        choose( "Load" );
        assertEquals( Arrays.asList( "Soldier: 1", "Score: " + score, "Select", "Back" ), shown() );
        press( SELECT );
        waitFor( () -> playing() && get( world(), "messages" ) != null, 15000 );
        assertEquals( 1, get( type( "GameScreen" ), "level" ) );
        // The level 1 data has four patrol loops, so it loads four soldiers.
        assertEquals( 4, ( (Object[]) get( world(), "sprites" ) ).length );
        assertEquals( score, get( world(), "score" ) );
        // The saved lives come back as the player's strength byte.
        assertEquals( (byte) lives, get( player(), "strength" ) );
        assertEquals( health, get( player(), "health" ) );
        assertEquals( ammo[0], get( player(), "shots" ) );
    }

    @Test
    public void recordsListTheScoresAndClearAsksFirst() throws Exception
    {
        choose( "Records" );
        // With no scores the form has no right label, so Clear records is not offered.
        assertEquals( Arrays.asList( "No records yet", "OK", null ), shown() );
        press( LEFT_SOFT );

        loseWithOneKill();
        // The left soft key closes the records form that loseWithOneKill waits on, and the right
        // soft key on the lost-level results then returns to the main menu.
        press( LEFT_SOFT );
        press( RIGHT_SOFT );
        choose( "Records" );
        assertEquals( Arrays.asList( "1:  100", "OK", "Clear records" ), shown() );

        press( RIGHT_SOFT );
        assertEquals( Arrays.asList( "Clear all records?", "Clear", "Cancel" ), shown() );
        // The right soft key is Cancel here and leaves the list unchanged.
        press( RIGHT_SOFT );
        assertEquals( Arrays.asList( "1:  100", "OK", "Clear records" ), shown() );
        // This opens the question again and confirms with the left soft key, Clear.
        press( RIGHT_SOFT, LEFT_SOFT );
        assertEquals( Arrays.asList( "No records yet", "OK", null ), shown() );

        restart();
        choose( "Records" );
        assertEquals( Arrays.asList( "No records yet", "OK", null ), shown() );
    }

    @Test
    public void recordsKeepTheFiveHighestScoresInOrder() throws Exception
    {
        Object screen = screen();
        // insertHighScore returns the row where a score enters, or -1. Traced: 50 goes to 0, 30 to
        // 1, and 40 also to 1, above 30. 0 is refused. 20 goes to 3 and 10 to 4, which fills the
        // five rows. A second 10 does not displace the equal 10, and 60 goes to 0, dropping 10.
        java.lang.reflect.Method insert = screen.getClass().getMethod( "insertHighScore", long.class );
        assertEquals( 0, insert.invoke( screen, 50L ) );
        assertEquals( 1, insert.invoke( screen, 30L ) );
        assertEquals( 1, insert.invoke( screen, 40L ) );
        assertEquals( -1, insert.invoke( screen, 0L ) );
        assertEquals( 3, insert.invoke( screen, 20L ) );
        assertEquals( 4, insert.invoke( screen, 10L ) );
        assertEquals( -1, insert.invoke( screen, 10L ) );
        assertEquals( 0, insert.invoke( screen, 60L ) );

        choose( "Records" );
        assertEquals( Arrays.asList( "1:  60", "2:  50", "3:  40", "4:  30", "5:  20", "OK", "Clear records" ), shown() );
    }

    @Test
    public void optionsToggleAndAreKeptOverARestart() throws Exception
    {
        choose( "Options" );
        assertEquals( Arrays.asList( "Camera and messages: On", "Controls: Turn and walk", "Sound: On", "Enter", "Back" ), shown() );
        // LEFT flips the camera item, RIGHT flips the controls item, and SELECT flips sound, so
        // each of the three settings changes once.
        press( LEFT, DOWN, RIGHT, DOWN, SELECT );
        assertEquals( Arrays.asList( "Camera and messages: Off", "Controls: 8 directions", "Sound: Off" ), shown().subList( 0, 3 ) );
        assertEquals( (byte) ( 8 | 4 | 32 ), get( type( "GMIDlet" ), "flags" ) );
        press( RIGHT_SOFT );
        assertTrue( form() == get( screen(), "mainMenu" ) );

        restart();
        choose( "Options" );
        assertEquals( Arrays.asList( "Camera and messages: Off", "Controls: 8 directions", "Sound: Off" ), shown().subList( 0, 3 ) );
    }

    @Test
    public void helpAndAboutShowTheirPagesAndBackReturns() throws Exception
    {
        choose( "Help" );
        List<String> help = shown();
        assertTrue( help.get( 0 ).startsWith( "Remove every enemy" ) );
        assertEquals( "Back", help.get( help.size() - 1 ) );
        // Ten DOWN presses scroll the help text, which moves the first visible line past 0.
        press( DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN );
        assertTrue( (Integer) get( form(), "firstVisible" ) > 0 );
        press( RIGHT_SOFT );

        choose( "About" );
        List<String> about = shown();
        // a blank line between paragraphs keeps the text after it
        assertEquals( Arrays.asList( "Soldier", "" ), about.subList( 0, 2 ) );
        assertTrue( String.join( "", about ).contains( "A top-down soldier shooter for MIDP 2.0 phones." ) );
        assertEquals( "Version: 1.0.0", about.get( about.size() - 3 ) );
        press( RIGHT_SOFT );
        assertTrue( form() == get( screen(), "mainMenu" ) );
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        choose( "Exit" );
        // Once the game ends, the emulator's current MIDlet is no longer the game's class.
        waitFor( () -> !midlet().getClass().getName().equals( "GMIDlet" ), 5000 );
    }

    @Test
    public void damagedSaveRecordLeavesEmptyRecordsAndWorkingMenus() throws Exception
    {
        loseWithOneKill();
        // Record 1 of store "s" holds what the lost level saved. Dropping its last five bytes
        // leaves a record too short to read in full.
        RecordStore store = RecordStore.openRecordStore( "s", false );
        byte[] record = store.getRecord( 1 );
        store.setRecord( 1, record, 0, record.length - 5 );
        store.closeRecordStore();

        restart();
        choose( "Records" );
        assertEquals( Arrays.asList( "No records yet", "OK", null ), shown() );
        press( LEFT_SOFT );
        choose( "Load" );
        assertEquals( "Empty", shown().get( 0 ) );
        press( RIGHT_SOFT );
        choose( "Options" );
        // Options must still open its own form rather than staying on the main menu.
        assertNotEquals( get( screen(), "mainMenu" ), form() );
    }
}
