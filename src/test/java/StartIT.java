/*
 * Starts the app through Phone.start and checks that Phone.shown then lists the main menu entries.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartIT
{
    @Test
    public void startReachesTheMainMenu() throws Exception
    {
        Phone.start();
        // List equality compares by position, so entry order counts, including the trailing null.
        assertEquals( Arrays.asList( "Start", "Load", "Records", "Options", "Help", "About", "Exit", "Select", null ), Phone.shown() );
    }
}
