/*
 * A movable, animated game object with an integer position, a velocity, an eight-way heading (0
 * up, then clockwise to 7 up-left) and one or more frame images, each split into rowDivider
 * stacked animation rows. Frame images are loaded once per format id from the resource "s" plus
 * the id and shared through spriteCaches, so allocateCache must run before any sprite loads.
 * GMIDlet.graphics must be set before draw. Each tick, updateAll filters sprites by the static
 * bounds and the tile map. update then advances the animation row, steps any pending turn and
 * moves the sprite, and draw picks the frame from frameCount and velocity.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * A forcedFrame of 0 or more overrides draw's velocity-based frame choice; -1 leaves the
     * choice automatic.
     */
    public    int       forcedFrame     = -1,
                        posX,
                        posY,
                        frameWidth,
                        frameHeight,
                        offsetX;

    public    int       offsetY;
    /**
     * offsetX/offsetY reach left and up from the position, and boxWidth/boxHeight reach right and
     * down, forming the collision box.
     */
    public    int       boxWidth;
    public    int       boxHeight;
    /**
     * The pixel of the frame placed at the position; draw mirrors it for right- or down-facing
     * frames.
     */
    public    int       anchorX;
    public    int       anchorY,
                        velX,
                        velY,
                        direction,
                        currentSpeed;

    /**
     * Heading the sprite is turning to. -1 marks a finished turn, after which update resumes
     * motion at lastTurnStep.
     */
    public    int       targetDirection;
    /**
     * Caps currentSpeed in setDirection and setVelocity.
     */
    public    int       maxSpeed        = 4;
    /**
     * A positive timeLimit deactivates and hides the sprite once currentTick passes it; zero or
     * less never expires.
     */
    public    int       timeLimit       = -1,
                        currentTick     = 0;

    public    boolean   active          = true,
                        verticalFrames;

    public    Object    owner;

    private   int       currentFrame,
                        frameCount;
    private   Image[]   frames;
    /**
     * Start position restored by reset, read by load tags 1 and 2.
     */
    private   short     initX,
                        initY;
    /**
     * Number of full passes through the rows before an animation ends; zero or less repeats
     * forever.
     */
    public    int       loopCount       = 1;
    /**
     * Bit set of actions applied in update when an animation ends.
     */
    public    byte      animationType;
    /**
     * Number of animation rows stacked in each frame image; frameHeight is the image height
     * divided by it.
     */
    private   int       rowDivider      = 1;
    private   int       animationRow,
                        loopCycles;

    /**
     * vFlip makes draw read the rows in reverse order.
     */
    public    boolean   animating,
                        vFlip;

    /**
     * Defaults to 100; load tag 9 sets it to the stored byte times 100.
     */
    public    int       points          = 100;

    // a soldier's lives, or the damage scale of a shot's impact
    public    byte      strength        = 1;

    /**
     * Speed that setDirection applies when a turn started by turnTo completes.
     */
    private   int       lastTurnStep;

    public    boolean   visible         = false;
    public    int       tileFlags;

    // bounds outside which sprites are deactivated

    public static int boundLeft         =  -Integer.MAX_VALUE,
                      boundTop          =  -Integer.MAX_VALUE,
                      boundRight        =  Integer.MAX_VALUE,
                      boundBottom       = Integer.MAX_VALUE;

    /**
     * Indexed by format id. Each entry is the first sprite loaded for that format, and it holds
     * the frame images the others share.
     */
    public static Sprite[]     spriteCaches;

    // arctangent lookup table used by computeAngle

    public static byte[] tanTable;

    // constructors

    public Sprite()
    {}

    /**
     * Loads or shares the frames of the given format.
     */
    public Sprite( int index )
    {
        loadSprite( index );
    }

    /**
     * Copies state and shares the frames array with the source. Visibility, animation progress,
     * vFlip, forcedFrame, initX/initY and owner are not copied, so the copy starts hidden.
     */
    public Sprite( Sprite sprite )
    {
        strength        = sprite.strength;
        posX            = sprite.posX;
        posY            = sprite.posY;
        velX            = sprite.velX;
        velY            = sprite.velY;
        currentSpeed    = sprite.currentSpeed;
        direction       = sprite.direction;
        maxSpeed        = sprite.maxSpeed;
        frameWidth      = sprite.frameWidth;
        frameHeight     = sprite.frameHeight;
        rowDivider      = sprite.rowDivider;
        frames          = sprite.frames;
        offsetX         = sprite.offsetX;
        offsetY         = sprite.offsetY;
        boxWidth        = sprite.boxWidth;
        boxHeight       = sprite.boxHeight;
        anchorX         = sprite.anchorX;
        anchorY         = sprite.anchorY;
        points          = sprite.points;
        verticalFrames  = sprite.verticalFrames;
        active          = sprite.active;
        frameCount      = sprite.frameCount;
        timeLimit       = sprite.timeLimit;
        loopCount       = sprite.loopCount;
        animationType   = sprite.animationType;
    }

    // methods

    public void load( DataInputStream dis ) throws IOException
    {
        int count;

        // Reads a format byte for loadSprite, then a short count of tagged properties. Tags 3 and
        // 4 skip one byte, and tags outside 0-5 and 8-10 read no data. For example, tag 9 with
        // byte 5 sets points to 500.
        loadSprite( dis.readByte() );

        for ( count = dis.readShort(); --count >= 0; )
        {
            switch ( dis.readByte() )
            {
                case 0:
                    timeLimit   = dis.readShort();
                    break;

                case 1:
                    initX       = dis.readShort();
                    break;

                case 2:
                    initY        = dis.readShort();
                    break;

                case 3:
                    dis.readByte();
                    break;

                case 4:
                    dis.readByte();
                    break;

                case 5:
                    active  = dis.readBoolean();
                    break;

                case 8:
                    maxSpeed    = dis.readByte();
                    break;

                case 9:
                    points  = dis.readByte() * 100;
                    break;

                case 10:
                    direction   = dis.readByte();
                    break;
            }
        }
    }

    /**
     * Reads the frame layout: a short row count, a byte frame count, a direction flag only when
     * there are two frames, and four bytes for offsets and anchor. Each frame then follows as a
     * short length and that many image bytes. Frame size is taken from frame 0, so a frame count
     * of 0 throws there.
     */
    public final void loadFrames( DataInputStream dis ) throws IOException
    {
        int      length;
        byte[]   data;

        rowDivider  = dis.readShort();
        frameCount  = dis.readByte();

        if ( frameCount == 2 )
        {
            verticalFrames  = dis.readBoolean();
        }

        offsetX     = dis.readByte();
        offsetY     = dis.readByte();
        anchorX     = dis.readByte();
        anchorY     = dis.readByte();

        // The box starts symmetric around the position; offsets 8 and 12 give a 16 by 24 box.
        boxWidth    = offsetX;
        boxHeight   = offsetY;

        frames      = new Image[ frameCount ];

        for ( int i = 0; i < frames.length; ++i )
        {
            data    = new byte[ length = dis.readShort() ];

            dis.readFully( data );

            frames[i]   = Image.createImage( data, 0, data.length );
        }

        frameWidth      = frames[0].getWidth();
        // A 64-pixel-high image with rowDivider 4 gives 16-pixel frames.
        frameHeight     = frames[0].getHeight() / rowDivider;
    }

    public final void show()
    {
        tileFlags   = 0;
        visible     = true;
    }

    public final void hide()
    {
        visible = false;
    }

    public final boolean collidesWith( Sprite sprite )
    {
        // Edges are inclusive: each box spans from the position minus the offset to the position
        // plus the box size, so sprites that only touch count as colliding.
        return posX + boxWidth  >= sprite.posX - sprite.offsetX && posX - offsetX <= sprite.posX + sprite.boxWidth &&
               posY + boxHeight >= sprite.posY - sprite.offsetY && posY - offsetY <= sprite.posY + sprite.boxHeight;
    }

    /**
     * Draws the current frame and row with its anchor at the position shifted by the offsets.
     * Drawing is clipped to the area from (0, 0) to the clip width and height. Returns false when
     * the sprite is hidden or lies fully outside that area, and restores the caller's clip
     * afterwards.
     */
    public final boolean draw( int xOffset, int yOffset )
    {
        if ( !visible )
        {
            return false;
        }

        int startX,
            startY,
            startRow,
            clipX1,
            clipY1,
            clipX2,
            clipY2,
            clipX   = GMIDlet.graphics.getClipX(),
            clipY   = GMIDlet.graphics.getClipY(),
            clipW   = GMIDlet.graphics.getClipWidth(),
            clipH   = GMIDlet.graphics.getClipHeight();

        if ( forcedFrame >= 0 )
        {
            currentFrame    = forcedFrame;
        }
        else
        {
            // With two frames, verticalFrames picks the frame by vertical motion; zero velocity
            // keeps the previous frame.
            if ( frameCount == 2 )
            {
                if ( verticalFrames )
                {
                    if ( velY != 0 )
                    {
                        if ( velY >= 0 )
                        {
                            currentFrame = 1;
                        }
                        else
                        {
                            currentFrame = 0;
                        }
                    }
                }
                else if ( velX != 0 )
                {
                    if ( velX >= 0 )
                    {
                        currentFrame    = 1;
                    }
                    else
                    {
                        currentFrame = 0;
                    }
                }
            }
            else if ( frameCount == 4 )
            {
                // Four frames use the dominant axis, with ties going to vertical: frame 0 up, 1
                // left, 2 down, 3 right. A velocity of (3, -3) picks frame 0.
                if ( Math.abs( velY ) >= Math.abs( velX ) )
                {
                    if ( velY != 0 )
                    {
                        if ( velY >= 0 )
                        {
                            currentFrame = 2;
                        }
                        else
                        {
                            currentFrame = 0;
                        }
                    }
                }
                else if ( velX != 0 )
                {
                    if ( velX >= 0 )
                    {
                        currentFrame = 3;
                    }
                    else
                    {
                        currentFrame    = 1;
                    }
                }
            }
            else if ( frameCount >= 8 )
            {
                // With eight or more frames, frame n is shown for heading n.
                currentFrame = direction;
            }
        }

        // With vFlip and 4 rows, animation row 1 draws image row 2.
        startRow    = animationRow;

        if ( vFlip )
        {
            startRow    = rowDivider - animationRow - 1;
        }

        startX      = xOffset + posX;
        startY      = yOffset + posY;

        if ( frameCount == 1 )
        {
            startX      -= anchorX;
            startY      -= anchorY;
        }
        else if ( frameCount == 2 )
        {
            // Frame 1 of a pair measures the anchor from the bottom-right corner, mirroring frame
            // 0. With frameWidth 20 and anchorX 5, the image starts 15 pixels left of the
            // position.
            if ( currentFrame == 0 )
            {
                startX      -= anchorX;
                startY      -= anchorY;
            }
            else
            {
                startX      -= frameWidth - anchorX;
                startY      -= frameHeight - anchorY;
            }
        }
        else if ( frameCount == 4 )
        {
            // Only the right frame (3) and the down frame (2) mirror the anchor, each on its own
            // axis.
            if ( currentFrame == 1 )
            {
                startX      -= anchorX;
                startY      -= anchorY;
            }
            else if ( currentFrame == 3 )
            {
                startX      -= frameWidth - anchorX;
                startY      -= anchorY;
            }
            else if ( currentFrame == 0 )
            {
                startX      -= anchorX;
                startY      -= anchorY;
            }
            else if ( currentFrame == 2 )
            {
                startX      -= anchorX;
                startY      -= frameHeight - anchorY;
            }
        }
        else if ( frameCount >= 8 )
        {
            startX      -= anchorX;
            startY      -= anchorY;
        }

        // The visible part is limited to 0..clipW and 0..clipH, and nothing is drawn when that
        // intersection is empty.
        clipX1  = Math.max( startX, 0 );
        clipX2  = Math.min( startX + frameWidth,  clipW );
        clipY1  = Math.max( startY, 0 );
        clipY2  = Math.min( startY + frameHeight, clipH );

        if ( clipX2 <= clipX1 || clipY2 <= clipY1 )
        {
            return false;
        }

        GMIDlet.graphics.setClip( clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1 );

        if ( rowDivider == 1 )
        {
            GMIDlet.graphics.drawImage( frames[ currentFrame ], startX, startY, Graphics.LEFT | Graphics.TOP );
        }
        else
        {
            // Shifting the image up by frameHeight times the row places that row at startY; row 2
            // of 16-pixel rows draws 32 pixels higher. The clip hides the other rows.
            GMIDlet.graphics.drawImage( frames[ currentFrame ], startX, startY - frameHeight * startRow, Graphics.LEFT | Graphics.TOP );
        }

        GMIDlet.graphics.setClip( clipX, clipY, clipW, clipH );

        // status bar above other soldiers
        if ( GameWorld.player != null && GameWorld.player != this && this instanceof Soldier )
        {
            // Each Soldier except GameWorld.player gets a bar 24 pixels wide and 2 high, centered
            // over the frame 2 pixels above it, green for health and red for the rest. Health 3 of
            // 4 gives 18 green and 6 red pixels.
            GMIDlet.graphics.setColor( 0xFF00 );
            // Bar width is 24 times health over maxHealth; a maxHealth of 0 throws, and a health
            // above maxHealth overflows the green part.
            int w   = 24 * ( (Soldier)this ).health / ( (Soldier)this ).maxHealth;

            GMIDlet.graphics.fillRect( startX + ( ( frameWidth - 24 ) >> 1 ), startY - 2, w, 2 );

            GMIDlet.graphics.setColor( 0xFF0000 );
            GMIDlet.graphics.fillRect( startX + ( ( frameWidth - 24 ) >> 1 ) + w, startY - 2, 24 - w, 2 );
        }

        return true;
    }

    /**
     * One tick: advance the animation, take one step of any pending turn, move by the velocity,
     * then count toward timeLimit. Hidden sprites do nothing, not even move.
     */
    public void update()
    {
        if ( !visible )
        {
            return;
        }

        // The row advances once per call, and each wrap past the last row counts a pass. With
        // rowDivider 4 and loopCount 2, the animation ends on the eighth update after
        // startAnimation.
        if ( animating && ++animationRow >= rowDivider )
        {
            if ( ++loopCycles >= loopCount && loopCount > 0 )
            {
                // Holds the final row unless bit 1 rewinds it; the other bits deactivate, hide,
                // toggle vertical flip, release a forced frame, or start the sprite held in owner.
                animationRow= rowDivider - 1;
                animating   = false;

                if ( ( animationType & 1 ) > 0 )
                {
                    animationRow = 0;
                }

                if ( ( animationType & 2 ) > 0 )
                {
                    active  = false;
                }

                if ( ( animationType & 4 ) > 0 )
                {
                    hide();
                }

                if ( ( animationType & 8 ) > 0 )
                {
                    vFlip   = !vFlip;
                }

                if ( ( animationType & 0x10 ) > 0 )
                {
                    forcedFrame = -1;
                }

                if ( ( animationType & 0x20 ) > 0 )
                {
                    // Bit 0x20 requires owner to hold a Sprite, or this cast fails.
                    Sprite  s   = ((Sprite)owner);

                    s.active    = true;
                    s.show();
                    s.startAnimation();
                }
            }
            else
            {
                animationRow    = 0;
            }
        }

        if ( targetDirection != direction )
        {
            if ( targetDirection >= 0 )
            {
                int diff;

                // A turn moves one heading per call the shorter way round, because a difference
                // beyond 4 is reversed. From 1 to 7 the difference 6 becomes -6, stepping to 0 and
                // then 7. A difference of +4 turns clockwise and -4 counterclockwise.
                if ( ( Math.abs( diff = targetDirection - direction ) ) > 4 )
                {
                    diff    = -diff;
                }

                if ( diff > 0 )
                {
                    direction   = ( direction + 1 ) % 8;
                }
                else
                {
                    direction   = ( ( direction + 7 ) % 8 );
                }

                // Velocity follows each intermediate heading at currentSpeed; turnTo may have set
                // that speed to 0, so the sprite turns in place.
                velX    = currentSpeed * Sprite.directionDx( direction );
                velY    = currentSpeed * Sprite.directionDy( direction );

                if ( targetDirection == direction )
                {
                    // -1 differs from every heading, so the next update takes the else branch and
                    // restarts motion.
                    targetDirection = -1;
                }
            }
            else
            {
                // A finished turn sets the speed to the step size that turnTo stored.
                targetDirection = direction;

                setDirection( direction, lastTurnStep );
            }
        }

        posX    += velX;
        posY    += velY;

        if ( timeLimit > 0 )
        {
            // currentTick counts only while timeLimit is positive. With timeLimit 10, the sprite
            // goes on the twelfth such update.
            if ( currentTick++ > timeLimit )
            {
                active  = false;
                hide();
            }
        }
    }

    /**
     * Single-row sprites never animate, since there is no other row to show.
     */
    public final void startAnimation()
    {
        if ( rowDivider > 1 )
        {
            animating   = true;
            loopCycles  = 0;
            animationRow        = 0;
        }
    }

    public final void stopAnimation()
    {
        animating    = false;
        animationRow    = 0;
    }

    public final void reset()
    {
        // Moves back to the loaded start point, heading along the current direction at full
        // maxSpeed.
        posX    = initX;
        posY    = initY;

        setDirection( direction, maxSpeed );
    }

    /**
     * Turns relative to the current heading and changes speed by xv, both through setDirection's
     * clamping.
     */
    public final void turnBy( int direction, int xv )
    {
        setDirection( direction + this.direction, xv + currentSpeed );
    }

    /**
     * Sets heading and speed at once and cancels any pending turn. Speed is clamped to ±maxSpeed,
     * and a negative speed moves backwards along the heading. Headings from -8 upward wrap, so -1
     * becomes 7. Each axis moves by the full speed, so heading 1 at speed 4 gives velocity (4,
     * -4).
     */
    public final void setDirection( int heading, int xv )
    {
       if ( xv > maxSpeed )
           xv = maxSpeed;

       if ( xv < -maxSpeed )
           xv = -maxSpeed;

       direction   = ( heading + 8 ) % 8;
       targetDirection    = this.direction;

       velX       = ( currentSpeed    = xv ) * directionDx( direction );
       velY       = ( currentSpeed    = xv ) * directionDy( direction );
    }

    public final void accelerate( int xv, int yv )
    {
        setVelocity( velX + xv, velY + yv  );
    }


    /**
     * Sets a raw velocity and derives heading and speed from it; a zero velocity only zeroes
     * currentSpeed and keeps the heading. Speed is the larger absolute component. Above maxSpeed
     * the velocity is rebuilt along the snapped heading, so (6, 2) with maxSpeed 4 becomes heading
     * 2 and velocity (4, 0).
     */
    public final void setVelocity( int xv, int yv )
    {
        velX    = xv;
        velY    = yv;

        if ( velX  == 0 && velY  == 0 )
        {
            currentSpeed    = 0;
            return;
        }else{
            direction       = Sprite.directionOf( velX, velY );

            targetDirection = direction;

            currentSpeed    = Math.max( Math.abs( velX ), Math.abs( velY ) );

            // currentSpeed is a maximum of absolute values, so only the upper clamp can apply; the
            // velocity is then maxSpeed along the heading.
            if ( currentSpeed > maxSpeed || currentSpeed < -maxSpeed )
            {
                if ( currentSpeed > maxSpeed )
                    currentSpeed = maxSpeed;
                else
                    currentSpeed = -maxSpeed;

                velX   = currentSpeed * directionDx( direction );
                velY   = currentSpeed * directionDy( direction );
            }
        }
    }

    /**
     * Snaps a vector to one of the eight headings, or returns -1 for (0, 0). A component smaller
     * than half the other is dropped, so (5, 1) gives 2 while (5, 2) gives the diagonal 3.
     * Negative dy counts as up, towards heading 0.
     */
    public static final int directionOf( int dx, int dy )
    {
        int     ax,
                ay;

        if ( dx == 0 && dy == 0 )
        {
            return -1;
        }

        ax  = Math.abs( dx );
        ay  = Math.abs( dy );

        if ( ax < ay >> 1 )
            dx  = 0;

        if ( ay < ax >> 1 )
            dy  = 0;

        if ( dx == 0 )
            return ( dy < 0 ) ? 0 : 4;

        if ( dx > 0 )
            return ( dy < 0 ) ? 1 : ( ( dy == 0 ) ? 2 : 3 );

        return ( dy > 0 ) ? 5 : ( ( dy == 0 ) ? 6 : 7 );
    }

    /**
     * Unit x step of a heading; any value outside 0-7 falls to the default -1.
     */
    public static final int directionDx( int a )
    {
        switch ( a )
        {
            case 0:
            case 4:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
            case 5:
            case 6:
            case 7:
            default:
                return -1;
        }
    }

    /**
     * Unit y step of a heading, negative meaning up; values outside 0-7 give 1.
     */
    public static final int directionDy( int a )
    {
        switch ( a )
        {
            case 0:
            case 1:
            case 7:
                return -1;
            case 2:
            case 6:
                return 0;
            case 3:
            case 4:
            case 5:
            default:
                return 1;
                
        }
    }

    /**
     * Starts a gradual turn that update performs one heading per call at speed xv. Once the
     * heading is reached, setDirection applies stepSize as the new speed. A heading equal to the
     * current one skips the turn and resumes motion on the next update.
     */
    public final void turnTo( int heading, int xv, int stepSize )
    {
        lastTurnStep     = stepSize;

        currentSpeed   = xv;

        if ( heading != direction )
        {
            targetDirection    = heading;
        }
        else
        {
            targetDirection    = -1;
        }
    }

    /**
     * Also true while targetDirection is -1, until the next update restores motion.
     */
    public final boolean isTurning()
    {
        return targetDirection != direction;
    }

    // Cached Sprites

    // allocate cached sprite array

    public static final void allocateCache( int cacheSize )
    {
        // Must run before any loadSprite, and format ids have to be below cacheSize.
        spriteCaches = new Sprite[ cacheSize ];
    }

    // load frames for the format id from its resource on first use and cache this sprite, otherwise copy frame data from the cached sprite

    public final void loadSprite( int format )
    {
        Sprite  sprite  = spriteCaches[ format ];
        
        // The first sprite of a format loads the frames and becomes the cache entry, even when
        // reading failed. Later sprites copy its layout and share its frames array.
        if ( sprite == null )
        {
            DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "s" + format ) );

            try
            {
                loadFrames( dis );
            }
            catch ( IOException e )
            {}
            finally
            {
                try { dis.close(); }
                catch ( Exception e )
                {}
            }

            spriteCaches[ format ]  = this;
        }
        else
        {
            rowDivider      = sprite.rowDivider;
            frameCount      = sprite.frameCount;
            verticalFrames  = sprite.verticalFrames;
            frameWidth      = sprite.frameWidth;
            frameHeight     = sprite.frameHeight;
            offsetX         = sprite.offsetX;
            offsetY         = sprite.offsetY;
            boxWidth        = sprite.boxWidth;
            boxHeight       = sprite.boxHeight;
            anchorX         = sprite.anchorX;
            anchorY         = sprite.anchorY;
            frames          = sprite.frames;
        }
    }

    // general sprite methods for operating on sprite array

    public static final void drawAll( Sprite[] sprites, int xOffset, int yOffset )
    {
        // Runs back to front, so index 0 is drawn last and appears on top.
        for ( int i = sprites.length - 1; i >= 0; --i )
        {
            sprites[i].draw( xOffset, yOffset );
        }
    }

    public static final void updateAll( Sprite[] sprites, TileMap map )
    {
        Sprite sprite;

        for ( int i = sprites.length - 1; i >= 0; --i )
        {
            if ( ( sprite = sprites[i] ).active )
            {
                // Bounds are exclusive. Sprites outside them, or whose collide result is non-zero,
                // are deactivated and hidden without being updated.
                if ( sprite.posX > boundLeft && sprite.posX < boundRight && sprite.posY > boundTop && sprite.posY < boundBottom )
                {
                    if ( map != null && map.collide( sprite ) != 0 )
                    {
                        sprite.active = false;
                        sprite.hide();
                    }
                    else
                    {
                        sprite.update();
                    }
                }
                else
                {
                    sprite.active = false;
                    sprite.hide();
                }
            }
        }
    }

    // helper methods

    public static final int angle( int x, int y )
    {
        // Returns an angle in 256 steps, 0 up and clockwise: (1, 0) gives 64, (0, 1) gives 128 and
        // (-1, 0) gives 192. Inputs are scaled by 2^14 before computeAngle, whose own 0 points
        // along +y.
        int result;

        if ( ( result = 128 - computeAngle( x << 14, y << 14 )  ) < 0 )
        {
            result += 256;
        }

        return result;
    }

    /**
     * Quadrant-based arctangent on a 256-step circle: 0 along +y, 64 along +x, 128 along -y, 192
     * along -x. The smaller magnitude over the larger, times 128 and rounded, indexes tanTable, so
     * the table needs entries 0 to 128. The entry is then added to or subtracted from the
     * quadrant's axis angle.
     */
    public static final int computeAngle( int x, int y )
    {
        if ( x == 0 )
        {
            return y < 0 ? 128 : 0;
        }

        if ( y == 0 )
        {
            return x <= 0 ? 192 : 64;
        }

        int xa  = ( x >= 0 ) ? x : ( -x ),
            ya  = ( y >= 0 ) ? y : ( -y );

        if ( xa <= ya )
        {
            int a   = tanTable[ ( (xa << 7) + ( ya >> 1) ) / ya  ];

            if ( y > 0 )
            {
                return ( x > 0 ) ? a : ( 256 - a );
            }
            else
            {
                return ( x > 0 ) ? ( 128 - a ) : ( 128 + a );
            }
        }
        else
        {
            int a   = tanTable[ ( (ya << 7) + ( xa >> 1) ) / xa  ];

            if ( y > 0 )
            {
                return ( x > 0 ) ? ( 64 - a ) : ( 192 + a );
            }
            else
            {
                return ( x > 0 ) ? ( 64 + a ) : ( 192 - a );
            }
        }
    }
}
