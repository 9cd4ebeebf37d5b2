/*
 * Nodes of a movement graph that sprites walk along. Each node has a position, the indices of its
 * neighbors in the static waypoints array, and weights that steer the choice of the next node.
 * pickNeighbor places a sprite on the node, scores each neighbor by how closely its heading
 * matches a nearby target plus a random share, picks the best, and turns the sprite toward it. The
 * chosen node remembers which node chose it, so a later pick from there discounts going straight
 * back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Waypoint
{
    //=================================================================================================================
    // public class variables

    public static   Waypoint[]  waypoints;

    //=================================================================================================================
    // public instance variables

    public          int    nodeX,

                           nodeY;

    /**
     * Set when another node chooses this one, and shared by every sprite routed through.
     */
    private         Waypoint   previous;

    // indices of connected nodes

    public          byte[]     neighborIndices;

    // sprite that nearby soldiers steer towards

    public          Sprite     target;

    /**
     * Multipliers for the heading score (0 to 100) and the random score (0 to 99).
     */
    public          int        distanceWeight   = 20,
                               randomWeight     = 80;

    private static final Random random   = new Random( System.currentTimeMillis() );

    //=================================================================================================================
    // public methods

    public final void load( DataInputStream dis ) throws IOException
    {
        // Reads x and y shorts, a short count of neighbor index bytes, then a short count of
        // tagged weight bytes; tags other than 0 and 1 read nothing.
        short   count;

        // node position

        nodeX       = dis.readShort();
        nodeY       = dis.readShort();

        // construct and load neighbor index array

        dis.readFully( neighborIndices = new byte[ dis.readShort() ] );

        for ( count = dis.readShort(); --count >= 0; )
        {
            switch ( dis.readByte() )
            {
                case 0:
                    distanceWeight  = dis.readByte();
                    break;

                case 1:
                    randomWeight    = dis.readByte();
                    break;
            }
        }
    }

    /**
     * Returns the next node, or null when this node has no neighbors; in that case the sprite
     * still turns toward heading 0.
     */
    public final Waypoint pickNeighbor( Sprite sprite, Waypoint prev2 )
    {
        Waypoint    choice  = null;
        boolean     targeting= false;

        sprite.posX = nodeX;
        sprite.posY = nodeY;

        int     bestWeight      = -1,
                bestDirection   = 0,
                targetDirection = 0;

        // A target counts only for a Soldier near it.
        if ( target != null )
        {
            targeting   = sprite instanceof Soldier && ( (Soldier)sprite ).isNear( target.posX, target.posY );
        }

        if ( targeting )
        {
            targetDirection = Sprite.directionOf( target.posX - nodeX, target.posY - nodeY );
        }

        for ( int i =  neighborIndices.length - 1; i >= 0; --i )
        {
            int weight      = 0,
                direction;

            Waypoint neighbor     = waypoints[ neighborIndices[i] ];

            direction       = Sprite.directionOf( neighbor.nodeX - nodeX, neighbor.nodeY - nodeY );

            // favour neighbors lying in the direction of the target
            if ( targeting )
            {
                int distDelta;

                // The heading gap is taken the short way round (0 to 4) and mapped to 100, 75, 50,
                // 25 or 0. Target heading 2 and neighbor heading 7 give a gap of 3 and a score of
                // 20 * 25 = 500.
                if (  ( distDelta = Math.abs( targetDirection - direction ) ) > 4 )
                {
                    distDelta     = 8 - distDelta;
                }

                distDelta = 100 - (  100 * ( distDelta ) / 4 );

                weight  = distanceWeight *  ( distDelta );
            }

            // The node the sprite came from and prev2 get half the random score, so turning back
            // is possible but less likely.
            if ( neighbor != previous && neighbor != prev2 )
            {
                weight  += randomWeight * Math.abs( random.nextInt() % 100 );
            }
            else
            {
                weight  += randomWeight * Math.abs( random.nextInt() % 100 ) / 2;
            }

            // Ties keep the neighbor scored first, the one with the highest index, because the
            // loop runs backwards.
            if ( weight > bestWeight  )
            {
                bestWeight  = weight;
                choice      = neighbor;
                bestDirection = direction;
            }
        }

        // The chosen node records this one, the node the sprite comes from.
        if ( choice != null )
        {
            choice.previous = this;
        }

        // Speed 0 with maxSpeed as the step, so the sprite turns in place and then moves at
        // maxSpeed.
        sprite.turnTo( bestDirection, 0, sprite.maxSpeed );

        if ( sprite instanceof Soldier )
        {
            ( (Soldier)sprite ).computeDelay( choice, bestDirection, sprite.maxSpeed );
        }

        return choice;
    }
}
