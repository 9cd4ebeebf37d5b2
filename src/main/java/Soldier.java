/*
 * Drives a computer-controlled soldier sprite that reads its settings from a tagged stream, walks
 * a waypoint graph and decides whether to stop, advance or shoot at a target. load reads the
 * soldier's own tags before passing the rest of the stream to the Sprite loader, and initPath then
 * places the soldier on its waypoint. update runs every frame and uses mode as a small state
 * machine: 0 is idle, 2 waits for a turn to finish and 3 fires on the next off-frame. Shots come
 * from the static actorPool, where each poolIndex owns six slots: three projectiles followed by
 * their three aim markers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Soldier extends Sprite {

    /**
     * 0 idle, 2 waiting for a turn before shooting, 3 shoot on the next non-evaluation frame.
     */
    private byte mode = 0;
    /**
     * While true the soldier moves at speed 0; initPath clears it when the soldier is put on a
     * path.
     */
    private boolean retreating = true;
    /**
     * Direction of the shot waiting to be fired; reset to -1 once fired, and mode 2 falls back to
     * 0 when it is negative.
     */
    private int pendingDir;
    public static Sprite[] actorPool;
    public TileMap lineChecker;
    /**
     * fire stops only when this is exactly zero, so the default -1 allows 255 shots before the
     * byte wraps round to zero.
     */
    public byte shots = -1;
    /**
     * Bit n allows shooting in direction n; the default sets bits 0 to 7.
     */
    public int dirMask = 0xFF;
    public short poolIndex = 0;
    /**
     * Index into the waypoint array passed to initPath; a negative value means the soldier has no
     * path.
     */
    private short pathIndex = -1;
    /**
     * Measured in GameWorld.currentTime units since lastFireTime.
     */
    public int reloadTime = 6000;
    /**
     * Half-width of the square that isNear tests.
     */
    public int sightRange = 200;
    public int radius = 80;
    public int lastFireTime;
    /**
     * Aim markers land up to spread-1 units either side of the aim point, because nextInt() %
     * spread keeps the sign of nextInt(); a zero spread throws ArithmeticException.
     */
    public int spread = 10;
    public int aimCone = 1;
    public int shootChance = 50;
    public Waypoint prevWaypoint;
    public Waypoint currentWaypoint;
    public Sprite target;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Gives each new soldier a different frameCounter start, so soldiers do not all evaluate
     * targets on the same frame.
     */
    private static int instanceCount;
    private int frameCounter;
    private int fleeChance = 70;
    /**
     * Steps left until the current waypoint is reached; computeDelay sets it and update counts it
     * down.
     */
    private int pauseTicks;
    /**
     * When true the soldier stops and shoots in place instead of turning to face the target first.
     */
    private boolean holdFire;

    public int health = 100;
    public int maxHealth = 100;
    public Sprite alternateTarget;

    public Soldier() {
        frameCounter = instanceCount++;
    }

    /**
     * Reads a count, then that many entries, each a tag byte followed by its value; a tag with no
     * case here reads no value, so the stream must hold only the tags handled below.
     */
    public final void load(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        while (--count >= 0) {
            switch (stream.readByte()) {
                case 0:
                    this.strength = stream.readByte();
                    break;
                case 1:
                    this.shots = stream.readByte();
                    break;
                case 3:
                    this.dirMask = stream.readShort();
                    break;
                case 4:
                    this.pathIndex = stream.readShort();
                    break;
                case 5:
                    this.radius = stream.readShort();
                    break;
                case 6:
                    this.sightRange = stream.readShort();
                    break;
                case 7:
                    this.shootChance = stream.readByte();
                    break;
                case 8:
                    this.poolIndex = stream.readShort();
                    break;
                case 9:
                    this.fleeChance = stream.readByte();
                    break;
                case 10:
                    this.spread = stream.readByte();
                    break;
                case 11:
                    // Sets both at once so health starts full.
                    maxHealth = health = stream.readByte();
                    break;
                case 12:
                    holdFire = stream.readBoolean();
                    break;
                case 13:
                    // Stored in hundreds, e.g. a byte of 60 gives the default 6000.
                    reloadTime = stream.readByte() * 100;
                    break;
                case 14:
                    alternateTarget = GameWorld.props[stream.readByte()];
                    break;
            }
        }

        // Sprite data follows the soldier's tags in the stream, so this call must come last.
        super.load(stream);
    }

    // Places the soldier on its configured waypoint, or resets it when there is none.
    public final void initPath(Waypoint[] paths) {

        if (paths != null && pathIndex >= 0) {
            currentWaypoint = paths[pathIndex];
            // A count of 1 makes the first moving update drop it to zero and pick the next
            // waypoint at once.
            pauseTicks = 1;
            posX = currentWaypoint.nodeX;
            posY = currentWaypoint.nodeY;
            super.setDirection(direction, maxSpeed);
            retreating = false;
        } else {
            reset();
        }

    }

    /**
     * Tests a square, not a circle: with sightRange 200 a point 150 across and 199 down counts as
     * near.
     */
    public final boolean isNear(int x2, int y2) {
        return Math.abs(x2 - posX) < sightRange && Math.abs(y2 - posY) < sightRange;
    }

    public final boolean fire(int dir) {
        // Needs shots left, a pool block for this soldier and the reload time passed since the
        // last shot.
        if (shots != 0 && actorPool[poolIndex] != null && GameWorld.currentTime - lastFireTime > reloadTime) {
            int fireIndex = findFreeSlot(poolIndex);

            if (fireIndex == -1) {
                return false;
            }

            Sprite shot;
            (shot = actorPool[fireIndex]).setVelocity(Sprite.directionDx(dir), Sprite.directionDy(dir));
            // The shot starts 20 velocity steps ahead of the soldier, along its direction.
            shot.posX = this.posX + shot.velX * 20;
            shot.posY = this.posY + shot.velY * 20;
            shot.active = true;
            shot.currentTick = 0;
            shot.show();
            shot.startAnimation();
            lastFireTime = GameWorld.currentTime;

            shots--;
            // The slot three places further on holds the aim marker for this shot
            shot.owner = actorPool[fireIndex + 3];
            Sprite sprite = (Sprite) shot.owner;
            if (this.target != null) {
                // The marker is scattered around the target and records the target as its owner.
                sprite.posX = this.target.posX + random.nextInt() % this.spread;
                sprite.posY = this.target.posY + random.nextInt() % this.spread;
                sprite.owner = this.target;
            } else {
                // With no target the soldier aims at the cursor marker instead.
                sprite.posX = GameWorld.cursorMarker.posX + random.nextInt() % this.spread;
                sprite.posY = GameWorld.cursorMarker.posY + random.nextInt() % this.spread;
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Block start is poolIndex * 6; for poolIndex 2 it tries slots 14, 13 and 12, pairing each
     * with marker 17, 16 or 15.
     */
    public static final int findFreeSlot(int soldierPoolIdx) {

        int bulletPoolSize = soldierPoolIdx * 2 * 3;
        int poolCapacity = 3;

        while (--poolCapacity >= 0) {
            Sprite slot;
            if (!(slot = actorPool[bulletPoolSize + poolCapacity]).active) {
                slot.owner = actorPool[bulletPoolSize + 3 + poolCapacity];
                return bulletPoolSize + poolCapacity;
            }
        }

        // no more bullets
        return -1;
    }

    public final boolean isAlive() {
        // Any nonzero strength counts as alive.
        return this.strength != 0;
    }

    public final void update() {
        // Hidden soldiers neither move nor think.
        if (!this.visible) {
            return;
        }

        super.update();

        // The player's own soldier is not driven by this AI
        if (this == GameWorld.player) {
            return;
        }

        // While moving, pauseTicks counts down and at zero the soldier moves on to a neighbour of
        // the waypoint it just reached.
        if (currentWaypoint != null && (velX != 0 || velY != 0) && --pauseTicks == 0) {

            this.prevWaypoint = this.currentWaypoint;
            this.currentWaypoint = this.currentWaypoint.pickNeighbor(this, this.prevWaypoint);
        }

        // Nothing more happens until a turn in progress finishes.
        if (isTurning()) {
            return;
        }

        // Targets are evaluated every seventh frame; the other frames carry out a pending shot
        if (frameCounter++ % 7 != 0) {
            // Mode 2 ends once the turn has finished: shoot if a direction is pending, otherwise
            // go idle.
            if (this.mode == 2) {

                if (this.pendingDir >= 0) {
                    this.mode = 3;
                } else {
                    this.mode = 0;
                }
            }

            if (this.mode == 3) {

                this.fire(this.pendingDir);

                this.pendingDir = -1;

                // After shooting, the soldier resumes walking towards whichever of its two
                // waypoints lies closer in direction index to the target, e.g. ideal 2, alternate
                // 6 and target 3 choose the ideal, since 1 is not more than 3.
                if (this.currentWaypoint != null) {
                    int idealDir = Sprite.directionOf(
                            this.currentWaypoint.nodeX - this.posX,
                            this.currentWaypoint.nodeY - this.posY);
                    int altDir = Sprite.directionOf(
                            this.prevWaypoint.nodeX - this.posX,
                            this.prevWaypoint.nodeY - this.posY);
                    int targetDir
                            = Sprite.directionOf(this.target.posX - this.posX,
                                    this.target.posY - this.posY);
                    int nextDir = 0;

                    if (Math.abs(idealDir - targetDir) <= Math.abs(altDir - targetDir)) {
                        nextDir = idealDir;
                    } else {
                        nextDir = altDir;

                        Waypoint tmpWP = this.prevWaypoint;
                        this.prevWaypoint = this.currentWaypoint;
                        // The swap keeps currentWaypoint as the waypoint being walked towards.
                        this.currentWaypoint = tmpWP;
                    }

                    this.turnTo(nextDir, 0, this.retreating ? 0 : maxSpeed);

                    // Mode 2 with pendingDir at -1 returns to idle once this turn is done.
                    computeDelay(currentWaypoint, nextDir, maxSpeed);
                    this.mode = 2;
                    return;
                }

                // Without a waypoint, a soldier that stopped to shoot restarts in its current
                // direction unless it is retreating.
                if (holdFire) {
                    super.setDirection(direction, this.retreating ? 0 : maxSpeed);
                }

                this.mode = 0;

            }

            return;
        }

        if (this.target != null) {
            int dx = this.target.posX - this.posX;
            int dy = this.target.posY - this.posY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);

            // Switch to the alternate target when it is closer
            if (alternateTarget != null) {
                int odx = alternateTarget.posX - this.posX;
                int ody = alternateTarget.posY - this.posY;
                int aodx = Math.abs(odx);
                int aody = Math.abs(ody);

                if (aodx + aody < adx + ady) {
                    Sprite tmp = this.target;
                    this.target = alternateTarget;
                    alternateTarget = tmp;
                    dx = odx;
                    dy = ody;
                    adx = aodx;
                    ady = aody;
                }
            }

            // Grows as the target gets closer, e.g. radius 80 and distance 40 give 100*40/80+20 =
            // 70; it reaches 120 at distance 0 and goes negative beyond the radius.
            int aggro = 100 * (this.getRadius() - Math.max(adx, ady)) / this.getRadius() + 20;

            if (this.mode == 0 && this.currentWaypoint != null) {
                // True when this soldier is inside a soldier target's reach and the raycast from
                // the target returns 0, which the code treats as a clear line.
                if ((this.target instanceof Soldier) && adx < ((Soldier) this.target).getRadius() && ady < ((Soldier) this.target).getRadius()
                        && this.lineChecker.raycast(this.target.posX, this.target.posY, this.posX, this.posY, true) == 0) {

                    if (!this.retreating) {
                        // Stops with fleeChance percent odds, or always when aggro is above 90.
                        if (Math.abs(this.random.nextInt() % 100) < this.fleeChance || aggro > 90) {
                            this.retreating = true;

                            // A negative speed means the soldier walks towards prevWaypoint, so
                            // the pair is swapped before stopping.
                            if (super.currentSpeed < 0) {
                                Waypoint tmpWP = this.prevWaypoint;
                                this.prevWaypoint = this.currentWaypoint;
                                this.currentWaypoint = tmpWP;
                            }

                            this.setVelocity(0, 0);
                        }

                    } else if (Math.abs(this.random.nextInt() % 100) < 50 - (aggro >> 1)) {
                        // Distance to the target from one step behind the soldier; if stepping
                        // back brings it no farther away, the soldier walks forward, otherwise it
                        // backs away.
                        int itdx = Math.abs(this.target.posX - (this.posX - Sprite.directionDx(this.direction)));
                        int itdy = Math.abs(this.target.posY - (this.posY - Sprite.directionDy(this.direction)));
                        this.retreating = false;

                        if (itdx <= adx && itdy <= ady) {
                            super.setDirection(this.direction, maxSpeed);
                        } else {

                            // Swapped only when the speed is not already negative, so the pair is
                            // not flipped a second time.
                            if (super.currentSpeed >= 0) {
                                Waypoint tmpWP = this.prevWaypoint;
                                this.prevWaypoint = this.currentWaypoint;
                                this.currentWaypoint = tmpWP;
                            }

                            super.setDirection(this.direction, -maxSpeed);
                        }

                        computeDelay(currentWaypoint, direction, super.currentSpeed);
                    }

                } else if (this.retreating) {
                    // Out of the target's sight, a stopped soldier starts walking forward again.
                    this.retreating = false;

                    super.setDirection(this.direction, maxSpeed);
                    computeDelay(currentWaypoint, direction, super.currentSpeed);
                }
            }

            // Odds are shootChance/2 + aggro/2, plus 20 while stopped, e.g. 50, aggro 70 and
            // stopped give 25 + 35 + 20 = 80 percent; the target must also be within this
            // soldier's reach with a clear line.
            if (this.mode == 0 && GameWorld.currentTime - lastFireTime > this.reloadTime && Math.abs(this.random.nextInt() % 100) < (this.shootChance >> 1) + (aggro >> 1) + (this.retreating ? 20 : 0)
                    && adx < this.getRadius() && ady < this.getRadius()
                    && this.lineChecker.raycast(this.posX, this.posY, this.target.posX, this.target.posY, true) == 0) {
                pendingDir = Sprite.directionOf(dx, dy);

                // Directions whose bit is clear in dirMask are never fired in.
                if ((1 << pendingDir & this.dirMask) != 0) {
                    GameWorld.hintTimer = 15;

                    if (!holdFire) {
                        // The soldier turns in place, and the off-frames wait in mode 2 until the
                        // turn ends.
                        this.turnTo(pendingDir, 0, 0);

                        mode = 2;
                    } else {
                        this.setVelocity(0, 0);
                        mode = 3;
                    }
                }
            }
        }
    }

    /**
     * Uses the x axis when the direction moves along it, else the y axis; division truncates, so
     * 61 units at step 3 still gives 20.
     */
    public final void computeDelay(Waypoint current, int dir, int step) {
        int sdx;

        if ((sdx = directionDx(dir)) != 0) {
            // pauseTicks is the number of steps until the waypoint is reached, e.g. 60 units left
            // at step 3 gives 20; a zero step throws ArithmeticException.
            pauseTicks = Math.abs((current.nodeX - posX) / (step * sdx));
        } else {
            pauseTicks = Math.abs((current.nodeY - posY) / (step * directionDy(dir)));
        }

    }

    // Odd directions are diagonals and get a slightly shorter reach
    public final int getRadius() {
        // With radius 80, diagonals give 72.
        return (this.direction & 1) == 1 ? this.radius * 9 / 10 : this.radius;
    }
}
