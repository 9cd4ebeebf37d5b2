/*
 * Plays the levels that DataFiles writes in the headless phone, pressing keys through Phone and
 * checking the game's fields by reflection. Positions in the checks come from those level files:
 * tile t is centred on pixel t*16+8. So the player's start tile 3,3 is 56,56, and the first
 * soldier's loop of tiles 20 to 30 across and 3 to 10 down gives x 328 or 488 and y 56 or 168.
 * Several tests write posX, posY, shots or GMIDlet.flags directly, so each outcome comes within
 * the wait times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Playing the levels in the headless phone, through the keys. */
public class PlayIT extends Phone
{
    @Before
    public void startGame() throws Exception
    {
        start();
    }

    @Test
    public void startLoadsLevelAndOpeningMessageScrollsAndCloses() throws Exception
    {
        choose( "Start" );
        waitFor( () -> playing() && get( world(), "messages" ) != null, 15000 );

        // the status form that was shown while the level loaded
        assertEquals( Arrays.asList( "Soldier 0" ), shown().subList( 0, 1 ) );
        // The loading bar's first value must have reached 100 before play began.
        assertEquals( 100, ( (byte[]) get( get( screen(), "loadingBar" ), "value" ) )[0] );

        // The opening message of level 0 is longer than eight lines, so it can scroll.
        assertTrue( ( (String[]) get( world(), "messages" ) ).length > 8 );
        press( DOWN );
        // One DOWN press advances the message by eight lines, and UP returns it to the top.
        assertEquals( 8, get( world(), "scrollIndex" ) );
        press( UP );
        assertEquals( 0, get( world(), "scrollIndex" ) );
        press( SELECT );
        assertNull( get( world(), "messages" ) );
    }

    @Test
    public void arrowsTurnAndWalkWallsBlockCameraFollowsAndMarkerLocks() throws Exception
    {
        startLevel();
        Object player = player();

        // right turns twice to face right, up walks faster with each press, and the camera keeps
        // the view an eighth of the screen ahead
        press( RIGHT, RIGHT, UP, UP, UP );
        // The camera moves over several frames, so this waits for the offset instead of reading it
        // once.
        waitFor( () -> (Integer) get( world(), "cameraX" ) == (Integer) get( player, "posX" ) + 22, 8000 );
        // The level starts the player at heading 0, up, and each RIGHT turns it one step
        // clockwise, so two presses give heading 2.
        assertEquals( 2, get( player, "direction" ) );
        // Three UP presses bring the speed to 3, the maximum that the level gives the player.
        assertEquals( 3, get( player, "velX" ) );

        // turned up, the soldier walks into the wall along the top, which stops it
        press( LEFT, LEFT );
        Thread.sleep( 1500 );
        int y = (Integer) get( player, "posY" );
        // The top wall is tile row 0, pixels 0 to 15, and the walk starts at y 56, so the soldier
        // stops between them.
        assertTrue( y >= 16 && y < 56 );
        Thread.sleep( 500 );
        // An unchanged y after another half second shows that the wall holds the soldier.
        assertEquals( y, get( player, "posY" ) );

        // facing a soldier in reach, the marker locks on it
        press( RIGHT, RIGHT );
        Object soldier = ( (Object[]) get( world(), "sprites" ) )[0];
        // The soldier keeps patrolling, so each poll places the player 40 pixels to its left,
        // facing it, until it becomes the target.
        waitFor( () -> {
            set( player, "posX", (Integer) get( soldier, "posX" ) - 40 );
            set( player, "posY", get( soldier, "posY" ) );
            return get( player, "target" ) == soldier;
        }, 10000 );
        Object marker = get( type( "GameWorld" ), "cursorMarker" );
        assertTrue( (Boolean) get( marker, "visible" ) );
    }

    @Test
    public void aimingAnglesFollowTheEightHeadings() throws Exception
    {
        // clockwise from up, as Sprite's directions run
        java.lang.reflect.Method angle = type( "Sprite" ).getMethod( "angle", int.class, int.class );
        // The steps for each heading are scaled by 90, and heading d should give d*32 of the 256
        // units, so up-right gives 32.
        int[] dx = { 0, 1, 1, 1, 0, -1, -1, -1 }, dy = { -1, -1, 0, 1, 1, 1, 0, -1 };
        for ( int direction = 0; direction < 8; direction++ )
            assertEquals( direction * 32, angle.invoke( null, dx[direction] * 90, dy[direction] * 90 ) );

        // between the headings: atan(2) clockwise from up is 45 of the 256 units
        assertEquals( 45, angle.invoke( null, 2, -1 ) );
        // Mirroring the point across the vertical axis gives the angle counted from the other
        // side, 256 minus 45.
        assertEquals( 256 - 45, angle.invoke( null, -2, -1 ) );
    }

    @Test
    public void withCameraAndMessagesOffTheOpeningScriptShowsNothing() throws Exception
    {
        set( type( "GMIDlet" ), "flags", (byte) ( (Byte) get( type( "GMIDlet" ), "flags" ) & ~16 ) );
        // Bit 16 of GMIDlet.flags was cleared before Start, so the opening script should neither
        // show its message nor take the camera away from the player.
        choose( "Start" );
        waitFor( () -> playing(), 15000 );
        // This waits long enough for the opening script to pass the point where it would show its
        // message.
        Thread.sleep( 2500 );
        assertNull( get( world(), "messages" ) );
        assertTrue( (Boolean) get( world(), "followPlayer" ) );
    }

    @Test
    public void eightDirectionControlsMoveTheWayOfTheKey() throws Exception
    {
        set( type( "GMIDlet" ), "flags", (byte) ( (Byte) get( type( "GMIDlet" ), "flags" ) | 32 ) );
        // Bit 32 is set before the level starts; MenuIT sees the same bit once Controls reads 8
        // directions.
        startLevel();
        Object player = player();
        int x = (Integer) get( player, "posX" ), y = (Integer) get( player, "posY" );

        // Holding '9' for 1.2 seconds moves the soldier down and to the right, which is heading 3.
        hold( '9', 1200 );      // down and right
        assertTrue( (Integer) get( player, "posX" ) > x );
        assertTrue( (Integer) get( player, "posY" ) > y );
        assertEquals( 3, get( player, "direction" ) );

        // In this mode the soldier moves only while a key is held, so its speed falls to 0 once
        // the key is released.
        waitFor( () -> (Integer) get( player, "velX" ) == 0, 3000 );     // the key is up, so the soldier stops
        x = (Integer) get( player, "posX" );
        // DOWN moves straight down: x stays the same and the heading becomes 4.
        hold( DOWN, 1200 );
        assertEquals( x, get( player, "posX" ) );
        assertEquals( 4, get( player, "direction" ) );
    }

    @Test
    public void fireRemovesTheMarkedSoldierAndStarHashSwitchWeapons() throws Exception
    {
        startLevel();
        Object player = player(), world = world();
        Object soldier = ( (Object[]) get( world, "sprites" ) )[0];
        // The player starts with weapon type 0, so this reads its ammo, which the level data sets
        // to 30.
        int ammo = (Byte) get( player, "shots" );
        press( RIGHT, RIGHT );

        // Each poll places the player 40 pixels left of the moving soldier and fires. The reload
        // delay means several polls may pass before the soldier is removed.
        waitFor( () -> {
            set( player, "posX", (Integer) get( soldier, "posX" ) - 40 );
            set( player, "posY", get( soldier, "posY" ) );
            press( SELECT );
            return !(Boolean) get( soldier, "visible" );
        }, 20000 );
        assertTrue( (Byte) get( player, "shots" ) < ammo );
        // One kill adds 100 points, and the count of soldiers left drops from 3 to 2.
        assertEquals( 100L, get( world, "score" ) );
        assertEquals( 2, get( world, "spritesLeft" ) );

        // # steps back past the enemy's empty type 3 to type 2; its last shot switches back to
        // type 1, and * then steps on past the two empty types to type 0
        press( '#' );
        assertEquals( (short) 2, get( player, "poolIndex" ) );
        // Five is the ammo that the level data gives weapon type 2.
        assertEquals( (byte) 5, get( player, "shots" ) );
        set( player, "shots", (byte) 1 );
        // With shots set to 1 the next shot empties the weapon. The 1.6 second sleep outlasts type
        // 2's reload of 15 tenths, so the SELECT press fires.
        Thread.sleep( 1600 );
        press( SELECT );
        assertEquals( (short) 1, get( player, "poolIndex" ) );
        press( '*' );
        assertEquals( (short) 0, get( player, "poolIndex" ) );
    }

    @Test
    public void soldiersPatrolShootAndTheKilledPlayerComesBack() throws Exception
    {
        startLevel();
        Object player = player();
        Object soldier = ( (Object[]) get( world(), "sprites" ) )[0];

        // the first soldier walks the edges of its loop, tiles 20 to 30 across and 3 to 10 down
        for ( int i = 0; i < 10; i++ )
        {
            int x = (Integer) get( soldier, "posX" ), y = (Integer) get( soldier, "posY" );
            // Each sample must lie on one edge of the loop: x 328 or 488, or y 56 or 168.
            assertTrue( x == 328 || x == 488 || y == 56 || y == 168 );
            Thread.sleep( 200 );
        }

        // standing near it costs health, and at no health a life
        waitFor( () -> besideSoldier( player, soldier ) && (Integer) get( player, "health" ) < 100, 20000 );
        set( player, "health", 1 );
        // Once health is 1, the next hit takes a life, and the player is inactive until it comes
        // back.
        waitFor( () -> besideSoldier( player, soldier ) && !(Boolean) get( player, "active" ), 20000 );
        waitFor( () -> (Boolean) get( player, "active" ), 5000 );
        // A lost life takes strength from 3 to 2, and the player returns with full health to the
        // start tile at 56,56.
        assertEquals( (byte) 2, get( player, "strength" ) );
        assertEquals( 100, get( player, "health" ) );
        assertEquals( 56, get( player, "posX" ) );
        assertEquals( 56, get( player, "posY" ) );
    }

    /**
     * besideSoldier always returns true: it moves the player 50 pixels from the soldier, inside
     * its 72 pixel shooting reach, so in the waits only the other condition decides.
     */
    static boolean besideSoldier( Object player, Object soldier ) throws Exception
    {
        set( player, "posX", (Integer) get( soldier, "posX" ) - 50 );
        set( player, "posY", get( soldier, "posY" ) );
        Thread.sleep( 100 );
        return true;
    }

    @Test
    public void wonLevelGoesOnToTheNextWithTheRunAndTheLastOneEntersTheRecords() throws Exception
    {
        startLevel();
        press( SELECT );
        // One shot uses ammo from the 30, so later checks can show the new count carried into the
        // next level.
        waitFor( () -> (Byte) get( player(), "shots" ) < 30, 2000 );
        byte ammo = (Byte) get( player(), "shots" );
        winLevel();
        List<String> results = shown();
        assertEquals( Arrays.asList( "Soldier:", "Level 0", "Level won!" ), results.subList( 0, 3 ) );
        assertEquals( "Kills: 3", results.get( 4 ) );
        assertTrue( results.get( 5 ).startsWith( "Time: 0:" ) );
        assertEquals( Arrays.asList( "Next", "Save" ), results.subList( 6, 8 ) );
        long score = Long.parseLong( results.get( 3 ).substring( "Score: ".length() ) );
        // Three kills give 300 points, and the time bonus for a quick win, which starts at 5000,
        // pushes the score above that.
        assertTrue( score > 300 );
        int lives = (Integer) get( type( "GameScreen" ), "lives" ), health = (Integer) get( type( "GameScreen" ), "health" );

        // The left soft key is Next, which loads level 1 with the run's score, lives, health and
        // ammo.
        press( LEFT_SOFT );
        waitFor( () -> playing() && get( world(), "messages" ) != null, 15000 );
        assertEquals( 1, get( type( "GameScreen" ), "level" ) );
        assertEquals( score, get( world(), "score" ) );
        assertEquals( (byte) lives, get( player(), "strength" ) );
        assertEquals( health, get( player(), "health" ) );
        assertEquals( ammo, get( player(), "shots" ) );
        assertEquals( 4, ( (Object[]) get( world(), "sprites" ) ).length );

        press( SELECT );
        winLevel();
        List<String> records = shown();
        // Winning the last of the two levels enters the score, so the records form comes before
        // the results.
        assertTrue( records.get( 0 ).startsWith( "1: " ) );
        assertEquals( "OK", records.get( records.size() - 2 ) );
        press( LEFT_SOFT );
        // OK leads to the results for level 1, and their right label is Main menu because no level
        // follows.
        assertEquals( Arrays.asList( "Level 1", "Level won!" ), shown().subList( 1, 3 ) );
        assertEquals( "Main menu", shown().get( shown().size() - 1 ) );
    }

    @Test
    public void lostLastLifeEndsTheLevelAndEntersTheRecords() throws Exception
    {
        loseWithOneKill();
        assertEquals( Arrays.asList( "1:  100", "OK", null ), shown() );
        press( LEFT_SOFT );
        List<String> results = shown();
        assertEquals( Arrays.asList( "Soldier:", "Level 0", "Level lost", "Score: 100", "Kills: 1" ), results.subList( 0, 5 ) );
        // A lost level offers Continue and Main menu instead of Next and Save.
        assertEquals( Arrays.asList( "Continue", "Main menu" ), results.subList( 6, 8 ) );
    }

    @Test
    public void leftSoftKeyAndHidingPauseAndTheGameGoesOnOrEnds() throws Exception
    {
        startLevel();
        Object world = world();
        press( LEFT_SOFT );
        assertFalse( playing() );
        assertTrue( (Boolean) get( world, "paused" ) );
        assertEquals( Arrays.asList( "Continue", "Options", "Help", "Main menu", "Select", "Back to game" ), shown() );

        // Back to game resumes the same world object rather than loading a new one.
        press( RIGHT_SOFT );
        assertTrue( playing() );
        assertFalse( (Boolean) get( world, "paused" ) );
        assertTrue( world() == world );

        // Hiding the MIDlet pauses the game in the same way as the left soft key.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse( playing() );
        assertTrue( (Boolean) get( world, "paused" ) );

        choose( "Main menu" );
        assertNull( world() );
        assertTrue( form() == get( screen(), "mainMenu" ) );
        // Leaving for the main menu drops the world and clears its game thread.
        assertNull( get( world, "gameThread" ) );
    }
}
