/*
 * Runs every object in a battle: enemies, player units (types 500 to 505), shots, explosion
 * effects, pickups, obstacles, switches and spawners. Each new Actor appends itself to a static
 * doubly linked list through init and link. setUpFrom then fills in per-type stats from the static
 * tables, and positions are kept in 8.8 fixed point (xFixed, yFixed) and mirrored into pixel
 * centres and 24 px cells. update runs once per frame and branches by type. Enemies run think and
 * then updateAi, units run updateMovement and handleCollisionState, and shots share the flight and
 * hit code that follows the labelled switch. setState swaps animation arrays and can spawn shots
 * as a side effect. Removals are queued in the static pendingList, and the static battle scene and
 * data tables must be set before any actor is built.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor
{
  /**
   * True only while state is 99; setState sets it together with hiding, and collision, painting
   * and targeting skip dead actors.
   */
  public boolean dead;
  /**
   * Fixed-point position before the current step, written back when the step is blocked.
   */
  public int prevX;
  public Actor linkedActor;
  /**
   * Upper bound for healing pickups and the value hp is refilled to on respawn.
   */
  public int maxHp;
  public int hp;
  /**
   * Sent as the target id of the event 14 or 15 that a type 41 switch dispatches when it is hit.
   */
  public int eventValue;
  /**
   * Tile row, centerY / 24, refreshed whenever the fixed position changes.
   */
  public int cellY;
  /**
   * Leader's fixed x when the follow point was last computed; updateMovement compares it with the
   * leader's current x to decide whether to recompute.
   */
  public int leaderSnapX;
  /**
   * Facing 0 to 7, clockwise from 0 = up (-y): 1 up-right, 2 right, 3 down-right, 4 down, 5
   * down-left, 6 left, 7 up-left.
   */
  public int dir;
  /**
   * For units, handleCollisionState respawns the hero only once this is true again after the death
   * explosion has finished.
   */
  public boolean ready;
  public short tagValue;
  public int cellX;
  /**
   * Frames between animation steps; type 122 shells take it from the firing actor's fireDelay.
   */
  public int stepDelay;
  /**
   * Type offset that a type 35 spawner adds to 0 when it creates its actors.
   */
  public int spawnType;
  /**
   * Last argument of dispatched events; events 2 and 4 also write it into the tile under this
   * actor.
   */
  public int actionTarget;
  /**
   * Movement animation frames; shots use it as their whole sequence.
   */
  public byte[] frameSeq;
  /**
   * Per-copy pixel offset on each axis that paint uses to draw the three trailing copies of a type
   * 105 shot.
   */
  public int trailDx;
  public static int projectileCount;
  public int hitHeight;
  /**
   * Peak-to-peak sway of a type 122 shell in fixed point; update reverses the sway at half of
   * this.
   */
  public int swayRange;
  public int prevY;
  public boolean visible;
  /**
   * Fixed-point sway added to yFixed each frame; its sign flips at the sway limit.
   */
  public int swaySpeed;
  /**
   * Flipped between 0 and 1 by event 21; a type 41 switch sends event 14 while it is 0 and event
   * 15 while it is 1.
   */
  public short toggle;
  /**
   * Only solid actors are found by findCollision.
   */
  public boolean solid;
  public static int roleItem;
  public int weaponType;
  /**
   * Hits scored by shots owned by this actor; shots add to their owner's counter.
   */
  public int hitsDealt;
  public int spawnLayer;
  /**
   * Last actor of the shared update list; link appends here.
   */
  public static Actor tail;
  /**
   * Sprite stride per facing: paint draws sprites[dir * framesPerDir + frame].
   */
  public int framesPerDir;
  public int groupId;
  /**
   * Set while a spawner waits for its warning effect to finish before creating the actor.
   */
  public boolean spawnPending;
  public byte[] idleFrames;
  /**
   * Extra frames a gated spawner of type 19 waits after all its children are gone, counted up to
   * 5.
   */
  public int finishDelayCount;
  /**
   * Means different things per type: the owner for shots, the head shot for trailing segments, and
   * the current explosion or reappear effect for units and spawners.
   */
  public Actor child;
  /**
   * Top edge of the view in world pixels; subtracted when painting and when testing visibility.
   */
  public static int cameraY;
  public boolean deathStarted;
  /**
   * Length of the current animation loop; frameIndex wraps modulo this.
   */
  public int frameTotal;
  public int unitType;
  public int hitOffsetX;
  public int variant;
  /**
   * Per enemy type: hit box offset x, offset y, width and height in pixels.
   */
  public static byte[][] hitboxTable;
  /**
   * Count of live non-enemy objects, raised in setUpFrom and lowered on each removal path.
   */
  public static int actorCount;
  /**
   * Enemy last damaged by a piercing shot, so the same enemy is not hit again on consecutive
   * frames.
   */
  public Actor lastTarget;
  /**
   * Set by handleCollisionState when a unit's step was stopped; updateMovement clears it each
   * frame.
   */
  public boolean blocked;
  public int fixedHitH;
  public int swayPos;
  /**
   * Gold a type 65 pickup adds to battle.goldPool when its gateOpen flag is false.
   */
  public int goldAmount;
  /**
   * Uses of the special action left; state 7 spends one and type 67 pickups add one up to 6.
   */
  public int ammoCount;
  /**
   * Per unit type, indexed [unit][field][variant]: field 1 is fixed-point speed, 4 is hp, 5 holds
   * the weapon unit type and 6 the step delay.
   */
  public static int[][][] unitStats;
  public int fixedAnchorX;
  public int targetX;
  /**
   * Pixel centre seen on the previous frame, so shots can add up how far they have flown.
   */
  public int lastCenterX;
  /**
   * Walking frame sequence per unit type.
   */
  public static byte[][] unitMoveFrames;
  /**
   * Set when the companion goes off screen; retreatTick records when, for the 45-frame jump back
   * to the hero.
   */
  public boolean retreatArmed;
  public static int enemyCount;
  public static int roleEnemy;
  /**
   * Pixel spawn point for shots; -1 means start at the owner's position. Units also overwrite it
   * while laying out a volley.
   */
  public int spawnY;
  /**
   * Hp recorded when the boss starts dying.
   */
  public int savedHp;
  /**
   * From piercingTable; piercing shots keep flying through enemies but end on obstacles.
   */
  public boolean piercing;
  public static int cameraX;
  public static byte[][] enemyMoveFrames;
  /**
   * Actor this one follows or attacks; for units it is either the hero or an enemy in range.
   */
  public Actor leader;
  /**
   * Per unit type: [0] idle frames and [1] attack frames.
   */
  public static byte[][][] unitFrames;
  public int fixedSpriteW;
  public boolean blocking;
  /**
   * contactRadius in 8.8 fixed point, for the sight segment tests.
   */
  public int contactRadiusFixed;
  /**
   * Scene that owns the tiles, sprite sets and the hero and companion; it must be set before any
   * actor is built.
   */
  public static BattleScene battle;
  /**
   * Set on an obstacle or switch by a shot hitting it; the target's own update consumes it.
   */
  public boolean hitFlag;
  /**
   * Facing at the start of the frame; the path chooser falls back to it when it cannot pick a new
   * one.
   */
  public int savedDir;
  public int spriteH;
  public int retreatTick;
  /**
   * Height layer; units and player shots only collide with actors on the same layer.
   */
  public int layer;
  /**
   * Leader's facing when the follow point was last computed.
   */
  public int leaderDirSnap;
  public static String[] unitNames;
  /**
   * Per weapon unit type and level: damage, range in tiles, shot count and projectile frame.
   */
  public static byte[][][] weaponLevels;
  /**
   * Y position in 8.8 fixed point; centerY is this shifted right by 8.
   */
  public int yFixed;
  public int lastCenterY;
  public static String[] enemyImageNames;
  /**
   * Counter moved by events 14, 15 and 20 and by hits on a type 42 switch; it is compared with
   * waitTarget.
   */
  public short pendingCount;
  /**
   * Frame of the last follow-point recompute, which limits recomputes to one every 12 frames.
   */
  public int lastPathTick;
  public int spawnX;
  /**
   * Second argument of dispatched events; events 1 and 3 also write it into the tile under this
   * actor.
   */
  public int actionArg;
  /**
   * True while the unit is dead and waiting to respawn; isAlive returns its negation.
   */
  public boolean companionWaiting;
  /**
   * Actors queued for removal. Entries are only appended here.
   */
  public static Vector pendingList;
  /**
   * Number of units set up or loaded.
   */
  public static int unitCount = 0;
  /**
   * For spawners, frames between spawns. For type 4 enemies, the frame step handed to their
   * shells.
   */
  public int fireDelay;
  public int slotId;
  public static Actor head;
  /**
   * Next slot a spawner fills; slotLimit caps it, and -1 means unlimited.
   */
  public int slotIndex;
  /**
   * Per weapon unit type; entry [0] equal to 1 makes that unit's shots piercing.
   */
  public static byte[][] piercingTable;
  /**
   * Event kind sent by trigger; -1 disables trigger.
   */
  public int actionKind;
  public Sprite[] sprites;
  /**
   * Behaviour class; the values match the role constants in the static block, and 7 and 8 are also
   * used for switches and blockers.
   */
  public int role;
  /**
   * Volleys fired by this unit.
   */
  public int attackCount;
  public int fixedAnchorY;
  /**
   * Sight and pursuit radius in pixels, used with circleHitsRect and for the length of the sight
   * rays.
   */
  public int contactRadius;
  /**
   * Type of the shots this actor fires.
   */
  public int childType;
  /**
   * Id sent with event 0 when a unit picks this item up.
   */
  public int pickupId;
  /**
   * Fixed-point distance moved per frame; stepPx is its whole-pixel part.
   */
  public int stepSpeed;
  public int slotLimit;
  /**
   * Position in frames, or a direct sprite index for types that paint without a sequence.
   */
  public int frameIndex;
  /**
   * Current mode. 0 idle, 1 moving, 2 attacking, 3 exploding and 99 gone are shared by most types;
   * other values are type-specific.
   */
  public int state;
  /**
   * Pixel offset from the centre to the sprite's top edge, normally half the sprite height.
   */
  public int anchorY;
  public boolean projectile;
  public int gold;
  public int centerY;
  /**
   * Hit box width in pixels; a zero width or height keeps the actor out of collision scans.
   */
  public int hitWidth;
  /**
   * Per enemy type: [0] fixed-point speed, [2] hp, [4] damage, [5] range in tiles, [6] step delay
   * and [7] attack delay.
   */
  public static int[][] enemyStats;
  public int lastSpawnTick;
  public static int roleEnemyShot;
  public int targetY;
  /**
   * Sprites for the effect spawned when this actor explodes; null means no effect.
   */
  public Sprite[] effectSprites;
  public int fixedHitOffY;
  public int centerX;
  /**
   * Per unit type, entry [0] is the weaponType used by the special action.
   */
  public static byte[][] unitWeapons;
  public int leaderSnapY;
  /**
   * Set on the companion when the hero leaves at level end; 50 frames later the companion leaves
   * too.
   */
  public boolean pendingReset;
  /**
   * State at the start of the current update.
   */
  public int prevState;
  /**
   * Slot array of a spawner, or the two trailing segments of a type 101 shot.
   */
  public Actor[] children;
  public int fixedSpriteH;
  /**
   * Hp a type 66 pickup restores, capped at maxHp.
   */
  public int healAmount;
  public static int roleObstacle;
  public int spriteW;
  public int halfStep;
  /**
   * Whole-pixel part of stepSpeed, used to test tiles one step ahead.
   */
  public int stepPx;
  /**
   * Shots per volley, from weaponLevels; values 2, 3 and 4 get spread layouts.
   */
  public int shotCount;
  public static int[][] spawnPoints;
  /**
   * pendingCount value at which events 14 and 15 fire trigger; a type 42 switch fires once the
   * count reaches it.
   */
  public short waitTarget;
  /**
   * Frame of the last animation step or timed action.
   */
  public int lastActionTick;
  /**
   * When above -1, trigger sends it instead of actionValue.
   */
  public int actionOverride;
  /**
   * Attack animation frames.
   */
  public byte[] altFrames;
  /**
   * Value event 20 resets pendingCount to; a type 41 switch also sends it as the amount.
   */
  public short waitReset;
  /**
   * Minimum frames between attacks; measured from lastRetryTick.
   */
  public int retryDelay;
  /**
   * Enemies killed by this unit or its shots.
   */
  public int killCount;
  /**
   * Range in pixels: table tiles times 24. Shots end when either axis distance reaches it.
   */
  public int maxDistance;
  /**
   * Weapon level 0 to 3, the index into weaponLevels.
   */
  public int weaponLevel;
  public int lastTileX;
  public int hitOffsetY;
  /**
   * Score an actor gives up on death; shots move it from the enemy to their owner.
   */
  public int reward;
  /**
   * Horizontal pixels flown since spawn; -1 until a shot sets it to 0.
   */
  public int travelledX;
  /**
   * Previous actor in the update list.
   */
  public Actor prev;
  public int anchorX;
  public int pendingResetTick;
  public int fixedHitOffX;
  /**
   * Skips the position and visibility refresh at the end of update.
   */
  public boolean stationary;
  public static int roleShot;
  public static int roleEffect;
  /**
   * Sprites passed to the shots this actor fires.
   */
  public Sprite[] shotSprites;
  /**
   * Frame on which the state last changed.
   */
  public int stateChangeTick;
  /**
   * X position in 8.8 fixed point.
   */
  public int xFixed;
  /**
   * Derived from weaponType in setUpFrom and loadState.
   */
  public int attackStep;
  public int travelledY;
  public boolean enabled;
  /**
   * Per enemy type: [0] idle frames and [1] attack frames.
   */
  public static byte[][][] enemyFrames;
  /**
   * When set, chooseDirection and guard use checkSightDirection to decide whether to attack.
   */
  public boolean usesSight;
  /**
   * Spare lives; a death costs one, and below zero the hero ends the game.
   */
  public int lives;
  /**
   * Per unit type: hit box offset x, offset y, width and height.
   */
  public static byte[][] unitHitboxes;
  public int damage;
  /**
   * Frame of the last attack or retry, the base for attack delays.
   */
  public int lastRetryTick;
  /**
   * Value trigger sends unless actionOverride is set.
   */
  public int actionValue;
  public static int roleUnit;
  public int trailDy;
  public static String projectileImageName;
  public Actor next;
  /**
   * Current animation sequence; each entry is a sprite index within a facing block.
   */
  public byte[] frames;
  public int orderIndex;
  /**
   * Kind of actor; -1 until init stores it.
   */
  public int type = -1;
  public int fixedHitW;
  /**
   * Per-type flag: opens a type 63 node, makes a spawner keep its children, and makes a type 65
   * pickup give a life.
   */
  public boolean gateOpen;

  /**
   * Role constants. Actors store role as a plain int, so these only name the values the code
   * compares against.
   */
  static
  {
    enemyCount = 0;
    projectileCount = 0;
    actorCount = 0;
    roleUnit = 0;
    roleEnemy = 1;
    roleShot = 2;
    roleEnemyShot = 3;
    roleEffect = 4;
    roleItem = 5;
    roleObstacle = 6;
    pendingList = new Vector();
  }

  /**
   * Spawn variant used for volley shots. The spawn point is stored before init because setUpFrom
   * for shot types starts the shot at spawnX and spawnY when spawnX is not -1.
   */
  public Actor(int newType, Sprite[] spriteSet, Actor source, int spawnX, int spawnY, int spawnLayer) {
    attackCount = 0;
    hitsDealt = 0;
    killCount = 0;
    role = -1;
    state = -1;
    prevState = -1;
    solid = true;
    blocking = true;
    spriteW = -1;
    spriteH = -1;
    anchorX = -1;
    anchorY = -1;
    fixedSpriteW = -1;
    fixedSpriteH = -1;
    fixedAnchorX = -1;
    fixedAnchorY = -1;
    frameTotal = 1;
    stepDelay = 4;
    retryDelay = 4;
    framesPerDir = 6;
    swaySpeed = 1;
    swayRange = 1;
    lastCenterX = -1;
    lastCenterY = -1;
    travelledX = -1;
    travelledY = -1;
    leaderSnapX = -1;
    leaderSnapY = -1;
    leaderDirSnap = -1;
    targetX = -1;
    targetY = -1;
    orderIndex = -1;
    slotId = -1;
    lastPathTick = -1;
    // Default sight radius; the fixed-point copy is the same value shifted left 8 bits.
    contactRadius = GameScreen.scaleValue(80);
    contactRadiusFixed = contactRadius << 8;
    actionKind = -1;
    groupId = -1;
    actionArg = -1;
    actionTarget = -1;
    spawnType = -1;
    slotLimit = -1;
    slotIndex = -1;
    fireDelay = -1;
    ammoCount = 3;
    weaponType = 3;
    gold = 0;
    lives = 2;
    maxDistance = 3;
    this.spawnX = -1;
    this.spawnY = -1;
    this.spawnLayer = -1;
    ready = true;
    trailDx = 0;
    trailDy = 0;
    savedDir = -1;
    enabled = true;
    deathStarted = false;
    this.spawnX = spawnX;
    this.spawnY = spawnY;
    this.spawnLayer = spawnLayer;
    init(newType, spriteSet, source);
  }

  /**
   * Same defaults with the spawn point left at -1, so shots start from their source's position.
   */
  public Actor(int newType, Sprite[] spriteSet, Actor source) {
    attackCount = 0;
    hitsDealt = 0;
    killCount = 0;
    role = -1;
    state = -1;
    prevState = -1;
    solid = true;
    blocking = true;
    spriteW = -1;
    spriteH = -1;
    anchorX = -1;
    anchorY = -1;
    fixedSpriteW = -1;
    fixedSpriteH = -1;
    fixedAnchorX = -1;
    fixedAnchorY = -1;
    frameTotal = 1;
    stepDelay = 4;
    retryDelay = 4;
    framesPerDir = 6;
    swaySpeed = 1;
    swayRange = 1;
    lastCenterX = -1;
    lastCenterY = -1;
    travelledX = -1;
    travelledY = -1;
    leaderSnapX = -1;
    leaderSnapY = -1;
    leaderDirSnap = -1;
    targetX = -1;
    targetY = -1;
    orderIndex = -1;
    slotId = -1;
    lastPathTick = -1;
    contactRadius = GameScreen.scaleValue(80);
    contactRadiusFixed = contactRadius << 8;
    actionKind = -1;
    groupId = -1;
    actionArg = -1;
    actionTarget = -1;
    spawnType = -1;
    slotLimit = -1;
    slotIndex = -1;
    fireDelay = -1;
    ammoCount = 3;
    weaponType = 3;
    gold = 0;
    lives = 2;
    maxDistance = 3;
    spawnX = -1;
    spawnY = -1;
    spawnLayer = -1;
    ready = true;
    trailDx = 0;
    trailDy = 0;
    savedDir = -1;
    enabled = true;
    deathStarted = false;
    init(newType, spriteSet, source);
  }

  /**
   * Reacts to a dispatched event. Kinds 0 and 18, and kind 22 for type 29, destroy the actor.
   * Kinds 1 and 3 write actionArg into this tile, and 2 and 4 write actionTarget. Kinds 14, 15 and
   * 20 move the wait counter, 21 flips toggle, 8 removes the actor with its children, 9 moves it
   * to a cell and 22 opens a type 63 node.
   */
  public void onEvent(int kind, int targetId, int argA, int argB)
  {
    // The destroy kinds fall through all of these tests to the branch at the end; every other kind
    // is sorted out in the nested chain.
    if (kind != 0 && kind != 18 && (type != 29 || kind != 22)) {
      if (kind != 3 && kind != 1) {
        if (kind != 4 && kind != 2) {
          if (kind == 14) {
            if (dead) {
              return;
            }
            // Triggers only on an exact match. Example: waitTarget 3, count 2, argA 1 gives 3 and
            // triggers; argA 2 gives 4 and does not.
            pendingCount += argA;
            if (pendingCount == waitTarget) {
              trigger();
            }
          } else if (kind == 15) {
            if (dead) {
              return;
            }
            pendingCount -= argA;
            if (pendingCount == waitTarget) {
              trigger();
            }
          } else if (kind == 20) {
            pendingCount = waitReset;
          } else if (kind == 21) {
            toggle = toggle == 0 ? (short) 1 : (short) 0;
          } else if (kind == 8) {
            // Each child is counted down, set to state 99 and queued on its own, because they are
            // separate list entries.
            if (children != null) {
              for (int i = 0; i < children.length; i++) {
                actorCount--;
                children[i].setState(99);
                addPending(children[i]);
              }
            }
            if (role == 6) {
              // The tile under the bottom middle of the hit box keeps only its low 12 bits.
              // Example: footX 50, footY 70 is tile (2, 2).
              int footX = centerX - anchorX + hitOffsetX + (hitWidth >> 1);
              int footY = centerY - anchorY + hitOffsetY + hitHeight;
              int tileX = footX / 24;
              int tileY = footY / 24;
              battle.tileGrid[tileX][tileY] = (short) (battle.tileGrid[tileX][tileY] & 0xfff);
            }
            actorCount--;
            setState(99);
            addPending(this);
          } else if (kind == 9) {
            // Takes the new layer from property 1 of the destination cell.
            placeAt(argA, argB, true, battle.tileProperty(argA, argB, 1));
          } else if (kind == 22 && type == 63) {
            gateOpen = true;
          }
        } else {
          // After the tile changes, a companion in any of the nine cells around is moved back to
          // the hero if it overlaps this cell.
          battle.setTile(cellX, cellY, (byte) actionTarget);
          if (isCompanionAdjacent()) {
            rescueCompanion();
          }
          trigger();
        }
      } else {
        battle.setTile(cellX, cellY, (byte) actionArg);
        if (isCompanionAdjacent()) {
          rescueCompanion();
        }
        trigger();
      }
    } else if (state != 99 && !dead) {
      if (!deathStarted) {
        deathStarted = true;
        if (type != 29 && type != 35 && type != 43) {
          new Actor(98, battle.weaponPickupSprites, this);
        } else {
          addPending(this);
        }
        actorCount--;
        trigger();
      } else {
        addPending(this);
      }
      // Obstacles clear the high bits of the tile under their feet, as on removal by event 8.
      if (role == 6) {
        int footX = centerX - anchorX + hitOffsetX + (hitWidth >> 1);
        int footY = centerY - anchorY + hitOffsetY + hitHeight;
        int tileX = footX / 24;
        int tileY = footY / 24;
        battle.tileGrid[tileX][tileY] = (short) (battle.tileGrid[tileX][tileY] & 0xfff);
      }
    } else {
      // A destroy event on an actor already in state 99 or dead brings it back in state 0,
      // visible.
      setState(0);
    }
  }

  /**
   * Closed-interval test: boxes that only share an edge count as overlapping.
   */
  private static final boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return inRange(x1, x1 + w1, x2, x2 + w2) && inRange(y1, y1 + h1, y2, y2 + h2);
  }

  /**
   * Returns the first actor in list order whose hit box overlaps this one, or null. "Current" is
   * built from xFixed and yFixed; with checkNext the box at nextX and nextY is tested as well. The
   * scan only runs when the actor has a box and the next position differs from the current one.
   * The roles that may meet are fixed by the test below, and both actors must share the same
   * visibility.
   */
  public Actor findCollision(int nextX, int nextY, boolean checkNext)
  {
    // Own box from the fixed position; other actors use their pixel centres as of their last
    // refresh.
    int left = (xFixed >> 8) - anchorX + hitOffsetX;
    int top = (yFixed >> 8) - anchorY + hitOffsetY;
    int width = this.hitWidth;
    int height = hitHeight;
    if (width > 0 && height > 0 && (xFixed != nextX || yFixed != nextY)) {
      int nextLeft = (nextX >> 8) - anchorX + hitOffsetX;
      int nextTop = (nextY >> 8) - anchorY + hitOffsetY;
      int right = width + left;
      int bottom = height + top;
      int nextRight = width + nextLeft;
      int nextBottom = height + nextTop;
      for (Actor other = head; other != null; other = other.next) {
        int otherWidth = other.hitWidth;
        int otherHeight = other.hitHeight;
        // Units meet same-layer actors except other units, player shots and role 7. Enemies and
        // enemy shots meet units, player shots and obstacles on any layer. Player shots meet
        // same-layer enemies, enemy shots, switches and obstacles.
        if (other != this && other.solid && !other.dead && visible == other.visible && otherWidth != 0 && otherHeight != 0 && (role == 0 && other.layer == layer
            && other.role != 2 && other.role != 7 && other.role != 0
            || (role == 1 || role == 3) && (other.role == 0 || other.role == 2 || other.role == 6)
            || role == 2 && other.layer == layer && (other.role == 1 || other.role == 3 || other.role == 7 || other.role == 6))) {
          int otherLeft = other.centerX - other.anchorX + other.hitOffsetX;
          int otherTop = other.centerY - other.anchorY + other.hitOffsetY;
          int otherRight = otherWidth + otherLeft;
          int otherBottom = otherHeight + otherTop;
          // Strict overlap on both axes; the clauses comparing right with left also accept boxes
          // whose extent is negative.
          if ((otherRight < otherLeft || otherRight > left) && (otherBottom < otherTop || otherBottom > top) && (right < left || right > otherLeft)
              && (bottom < top || bottom > otherTop)) {
            return other;
          }
          if (checkNext && (otherRight < otherLeft || otherRight > nextLeft) && (otherBottom < otherTop || otherBottom > nextTop) && (nextRight < nextLeft || nextRight > otherLeft)
              && (nextBottom < nextTop || nextBottom > otherTop)) {
            return other;
          }
        }
      }
      return null;
    }
    return null;
  }

  public Actor findCollisionAt(int nextX, int nextY)
  {
    return findCollision(nextX, nextY, true);
  }

  /**
   * Moves the actor and resets its fixed and pixel positions together. On the grid, cell (3, 2)
   * becomes pixel (84, 60) and fixed (21504, 15360). A negative layer takes property 1 of the cell
   * it lands in.
   */
  public void placeAt(int x, int y, boolean onGrid, int layer)
  {
    if (onGrid) {
      int pixelX = x * 24 + 12;
      int pixelY = y * 24 + 12;
      centerX = pixelX;
      centerY = pixelY;
      xFixed = pixelX << 8;
      yFixed = pixelY << 8;
      this.cellX = x;
      this.cellY = y;
      this.layer = layer;
    } else {
      centerX = x;
      centerY = y;
      xFixed = x << 8;
      yFixed = y << 8;
      this.cellX = centerX / 24;
      this.cellY = centerY / 24;
      this.layer = layer;
    }
    if (layer < 0) {
      this.layer = battle.tileProperty(this.cellX, this.cellY, 1);
    }
  }

  /**
   * Changes state and prepares that state's animation. Setting the current state again does
   * nothing. A hero in state 10 only accepts 99. State 99 marks the actor dead and hidden, and any
   * other state revives one that was dead. Some states also spawn shots or effects here, so
   * entering them is an action, not just a label.
   */
  public void setState(int newState)
  {
    if (newState == this.state) {
      return;
    }
    if (this == battle.hero && this.state == 10 && newState != 99) {
      return;
    }
    this.state = newState;
    stateChangeTick = GameScreen.frameCounter;
    if (this.state == 99) {
      dead = true;
      visible = false;
    } else if (dead) {
      dead = false;
      visible = true;
    }
    stateChangeTick = GameScreen.frameCounter;
    // Each group picks frames, frameTotal and usually frameIndex 0 for the new state.
    switch (type) {
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 44:
      if (this.state == 0) {
        frames = idleFrames;
      } else if (this.state == 2) {
        // Entering state 2 fires one shot, at most once per retryDelay frames.
        if (GameScreen.frameCounter - lastRetryTick >= retryDelay) {
          new Actor(childType, shotSprites, this);
          lastRetryTick = lastActionTick = GameScreen.frameCounter;
        }
        frames = altFrames;
      } else if (this.state == 1) {
        frames = frameSeq;
      }
      frameTotal = frames.length;
      System.out.println("11111111111111111");
      frameIndex = 0;
      break;
    case 2:
      // Fires four diagonal shots by changing dir before each, since shots copy their source's
      // facing; dir is left at 0 afterwards.
      if (this.state == 2) {
        dir = 7;
        new Actor(childType, shotSprites, this);
        dir = 5;
        new Actor(childType, shotSprites, this);
        dir = 1;
        new Actor(childType, shotSprites, this);
        dir = 3;
        new Actor(childType, shotSprites, this);
        dir = 0;
        frames = altFrames;
      } else if (this.state == 1) {
        frames = frameSeq;
      }
      frameTotal = frames.length;
      frameIndex = 0;
      break;
    case 3:
      if (this.state == 0) {
        frames = idleFrames;
      } else if (this.state == 2) {
        frames = altFrames;
        // Attack speed is three times the table speed: x << 1 plus x. Example: 256 gives 768, so
        // stepPx 3.
        stepPx = (stepSpeed = (enemyStats[3][0] << 1) + enemyStats[3][0]) >> 8;
      } else if (this.state == 1 || this.state == 5) {
        frames = frameSeq;
        // Moving states go back to the table speed whenever stepPx differs from the table value.
        if (stepPx != enemyStats[3][0]) {
          stepPx = (stepSpeed = enemyStats[3][0]) >> 8;
        }
      }
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("3333333333333333");
      break;
    case 4:
      if (this.state != 2 && this.state != 0) {
        if (this.state == 1) {
          frames = frameSeq;
        }
      } else {
        if (this.state == 2) {
          // Entering state 2 launches one type 122 shell that uses this actor's own sprites.
          new Actor(122, sprites, this);
          lastRetryTick = lastActionTick = GameScreen.frameCounter;
        }
        frames = idleFrames;
      }
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("444444444444");
      break;
    case 17:
    case 18:
      if (this.state != 0 && this.state != 1) {
        if (this.state == 2) {
          // Each volley also spawns a type 120 with enemyShotSprites before the shot of childType.
          if (GameScreen.frameCounter - lastRetryTick >= retryDelay) {
            new Actor(120, battle.enemyShotSprites, this);
            new Actor(childType, shotSprites, this);
            lastRetryTick = GameScreen.frameCounter;
          }
          frames = altFrames;
        }
      } else {
        frames = idleFrames;
      }
      frameTotal = frames.length;
      break;
    case 19:
      if (this.state == 0) {
        frames = idleFrames;
      } else if (this.state == 1) {
        frames = frameSeq;
      } else if (this.state == 3) {
        frames = frameSeq;
        // Marks when the boss began dying; spawnTick times its death frames from here.
        lastActionTick = GameScreen.frameCounter;
      }
      // Type 19 always has three frames; faceLeader and spawnTick pick frameIndex directly.
      frameTotal = 3;
      break;
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 64:
    case 65:
    case 66:
    case 67:
    case 68:
    case 69:
      frameTotal = 1;
      frameIndex = 0;
      System.out.println("555555555555555555");
      break;
    case 30:
      frameTotal = 1;
      frameIndex = 0;
      System.out.println("6666666666666666666");
      break;
    case 62:
      if (this.state == 0) {
        frames = new byte[] { 0 };
      } else {
        frames = new byte[] { 1 };
      }
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("77777777777777777");
      break;
    case 63:
      if (this.state == 0) {
        frames = new byte[] { 0, 1, 2 };
      } else if (this.state == 5) {
        frames = new byte[] { 3 };
      } else if (this.state == 1) {
        // Entering state 1 (destroyed) fires the node's trigger once.
        frames = new byte[] { 4, 5, 6, 5 };
        trigger();
      }
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("888888888888888888");
      break;
    case 96:
      frames = new byte[] { 10, 11, 12, 13, 14, 15, 16, 17 };
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("99999999999999");
      break;
    case 97:
      frames = new byte[] { 17, 16, 15, 14, 13, 12, 11, 10 };
      frameTotal = frames.length;
      frameIndex = 0;
      System.out.println("199999999999999");
      break;
    case 98:
      frameTotal = 8;
      frameIndex = 0;
      System.out.println("aaaaaaaaaaaaaaaa");
      break;
    case 99:
      frameTotal = 10;
      frameIndex = 0;
      break;
    case 100:
    case 101:
    case 102:
    case 103:
    case 104:
    case 105:
    case 106:
    case 107:
      // For shot types only state 1 gets frames; state 3 passes on to every segment still held in
      // children.
      if (this.state == 1) {
        frames = frameSeq;
        frameTotal = frames.length;
        frameIndex = 0;
        break;
      }
      if (this.state == 3 && children != null) {
        for (int i = 0; i < children.length; i++) {
          if (children[i] != null) {
            children[i].setState(3);
          }
        }
      }
      break;
    case 120:
    case 121:
      if (this.state == 1) {
        frames = frameSeq;
        frameTotal = frames.length;
        frameIndex = 0;
        System.out.println("ddddddddddddddd");
      }
      break;
    case 122:
      if (this.state == 1) {
        frames = frameSeq;
        frameTotal = frames.length;
        frameIndex = 0;
        System.out.println("eeeeeeeeeeeeeee");
      }
      break;
    case 500:
    case 501:
    case 502:
    case 503:
    case 504:
    case 505:
      if (this.state == 0) {
        frames = idleFrames;
        frameTotal = frames == null ? 0 : frames.length;
        frameIndex = 0;
        System.out.println(frameIndex);
        break;
      }
      // Attack: fires one volley when retryDelay has passed, laid out by shotCount and facing.
      // spreadWide is the step for straight facings and spread for diagonals. The spawnX and
      // spawnY fields are reused as scratch for the first shot's position.
      if (this.state == 2) {
        frames = altFrames;
        if (GameScreen.frameCounter - lastRetryTick >= retryDelay) {
          if (this != battle.hero) {
          }
          attackCount++;
          int spreadWide = GameScreen.scaleValue(8);
          int spread = GameScreen.scaleValue(6);
          // Type 104 shots all start at the unit; update jitters each one every frame.
          if (childType == 104) {
            for (int i = 0; i < shotCount; i++) {
              new Actor(childType, battle.projectileSprites, this);
            }
          } else if (shotCount == 2) {
            // Two shots side by side across the facing. Example: dir 2 at (100, 50) with pairWide
            // 8 gives (100, 42) and (100, 58). Type 103 pairs use the narrower scaled 3 and 2.
            int pairWide = GameScreen.scaleValue(childType != 103 ? 8 : 3);
            int pair = GameScreen.scaleValue(childType != 103 ? 6 : 2);
            if (dir == 2 || dir == 6) {
              spawnX = centerX;
              spawnY = centerY - pairWide;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY + (pairWide << 1), layer);
            } else if (dir == 0 || dir == 4) {
              spawnX = centerX - pairWide;
              spawnY = centerY;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX + (pairWide << 1), spawnY, layer);
            } else if (dir == 7 || dir == 3) {
              spawnX = centerX + pair;
              spawnY = centerY - pair;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (pair << 1), spawnY + (pair << 1), layer);
            } else if (dir == 1 || dir == 5) {
              spawnX = centerX + pair;
              spawnY = centerY + pair;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (pair << 1), spawnY - (pair << 1), layer);
            }
          } else if (shotCount == 3) {
            // Three shots: one at the centre and one on each side, spreadWide away on a straight
            // facing and spread on each axis for a diagonal.
            if (dir == 2 || dir == 6) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX;
              spawnY = centerY - spreadWide;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY + (spreadWide << 1), layer);
            } else if (dir == 0 || dir == 4) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX - spreadWide;
              spawnY = centerY;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX + (spreadWide << 1), spawnY, layer);
            } else if (dir == 7 || dir == 3) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX + spread;
              spawnY = centerY - spread;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (spread << 1), spawnY + (spread << 1), layer);
            } else if (dir == 1 || dir == 5) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX + spread;
              spawnY = centerY + spread;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (spread << 1), spawnY - (spread << 1), layer);
            }
          } else if (shotCount == 4) {
            // Dirs 2 and 6 place four shots at -2s, -s, 0 and +s. Example: spread 6, centerY 50
            // gives 38, 44, 50 and 56. The other facings add a centre shot before four more along
            // the line, five in all.
            if (dir == 2 || dir == 6) {
              spawnX = centerX;
              spawnY = centerY - (spread << 1);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY + spread, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY + (spread << 1), layer);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY + ((spread << 1) + spread), layer);
            } else if (dir == 0 || dir == 4) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX - (spread << 1);
              spawnY = centerY;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX + spread, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX + (spread << 1), spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX + ((spread << 1) + spread), spawnY, layer);
            } else if (dir == 7 || dir == 3) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX + (spread << 1);
              spawnY = centerY - (spread << 1);
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - spread, spawnY + spread, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (spread << 1), spawnY + (spread << 1), layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - ((spread << 1) + spread),
                  spawnY + ((spread << 1) + spread), layer);
            } else if (dir == 1 || dir == 5) {
              new Actor(childType, battle.projectileSprites, this, centerX, centerY, layer);
              spawnX = centerX + spread;
              spawnY = centerY + spread;
              new Actor(childType, battle.projectileSprites, this, spawnX, spawnY, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - spread, spawnY - spread, layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - (spread << 1), spawnY - (spread << 1), layer);
              new Actor(childType, battle.projectileSprites, this, spawnX - ((spread << 1) + spread),
                  spawnY - ((spread << 1) + spread), layer);
            }
          } else {
            new Actor(childType, battle.projectileSprites, this);
          }
          lastRetryTick = lastActionTick = GameScreen.frameCounter;
        }
        frameTotal = frames == null ? 0 : frames.length;
        frameIndex = 0;
        System.out.println("1gggggggggggggg");
        break;
      }
      if (this.state == 1 || this.state == 5) {
        frames = frameSeq;
        frameTotal = frames == null ? 0 : frames.length;
        frameIndex = 0;
        System.out.println("hhhhhhhhhhhhhhhh");
        break;
      }
      // Special action. Within 10 frames of the last attack it falls back to idle and returns.
      // Otherwise it spends one ammo through battle.applyAction and returns to idle. With no ammo
      // it stays in 7 until handleCollisionState resets it.
      if (this.state == 7) {
        if (GameScreen.frameCounter - lastRetryTick <= 10) {
          setState(0);
          return;
        }
        lastRetryTick = GameScreen.frameCounter;
        if (ammoCount > 0) {
          battle.heroSpecialActive = battle.applyAction(this, weaponType);
          ammoCount--;
          setState(0);
        }
        break;
      }
      // Leaving the level: a type 97 effect plays while the unit is hidden and frozen;
      // handleCollisionState moves it to 99 when the effect ends.
      if (this.state == 10) {
        child = new Actor(97, battle.explosionSprites, this);
        visible = false;
        stationary = true;
        frameTotal = frames == null ? 0 : frames.length;
        frameIndex = 0;
        System.out.println("1qqqqqqqq111");
        break;
      }
      // Death: spawns an explosion, costs a life and marks the unit waiting. The hero goes on to
      // state 11. Other units get hp from the unit 0 row of unitStats for their variant. It
      // returns early, so the actor stays dead and hidden without frames.
      if (this.state == 3) {
        child = new Actor(97, battle.explosionSprites, this);
        child.visible = true;
        lives--;
        companionWaiting = true;
        if (this == battle.hero) {
          if (GameScreen2.vibrationEnabled) {
            GameScreen2.vibrate(1500);
          }
          setState(11);
        } else {
          hp = unitStats[0][4][variant];
        }
        frames = null;
        dead = true;
        visible = false;
        return;
      }
      if (this.state == 11) {
        // Any unit other than the companion with lives left marks itself not ready, which starts
        // the respawn wait in handleCollisionState.
        if (this != battle.companion && lives >= 0) {
          ready = false;
        }
        return;
      }
      // Reappear: a hidden type 96 effect is created (its first frame step shows it) and the unit
      // is hidden until handleCollisionState sees the effect finish.
      if (this.state == 12) {
        child = new Actor(96, battle.explosionSprites, this);
        child.visible = false;
        visible = false;
        frames = null;
        companionWaiting = false;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sets targetX/targetY (fixed point) for chooseDirection. With spread set and
   * battle.levelEndTriggered false, the target is a point beside the leader, behind its facing,
   * spriteW+5 px across and spriteH+5 px up or down. Example: a 16 px wide leader facing right
   * (dir 2) gives a point 21 px to its left, 5376 in fixed point. Otherwise the target is the
   * leader's own position.
   */
  public void followLeader(boolean spread)
  {
    int savedX = this.xFixed;
    int savedY = this.yFixed;
    int savedLayer = this.layer;
    int pointX = leader.xFixed;
    int pointY = leader.yFixed;
    int baseX = pointX;
    int baseY = pointY;
    int leaderDir = leader.dir;
    int oldTargetX = this.targetX;
    int oldTargetY = this.targetY;
    if (spread && !battle.levelEndTriggered) {
      // A leader on another layer is targeted directly, without spreading around it.
      if (spread && leader.layer != this.layer) {
        this.targetX = pointX;
        this.targetY = pointY;
        return;
      }
      if (leaderDir != 1 && leaderDir != 2 && leaderDir != 3) {
        if (leaderDir == 7 || leaderDir == 6 || leaderDir == 5) {
          pointX += leader.spriteW + 5 << 8;
        }
      } else {
        pointX -= leader.spriteW + 5 << 8;
      }
      if (leaderDir != 1 && leaderDir != 0 && leaderDir != 7) {
        if (leaderDir == 5 || leaderDir == 4 || leaderDir == 3) {
          pointY -= leader.spriteH + 5 << 8;
        }
      } else {
        pointY += leader.spriteH + 5 << 8;
      }
      // The actor is moved to the candidate point for a moment so computeMoveMask tests the spot
      // rather than the actor's real position.
      this.xFixed = pointX;
      this.yFixed = pointY;
      int startDir = leaderDir;
      // rotate around the leader until a free spot is found
      while (battle.computeMoveMask(this) != 0) {
        pointX = baseX;
        pointY = baseY;
        // Rotates clockwise through the other seven facings. If all of them are blocked, the loop
        // exits just after resetting to the base, so the target becomes the leader's own position.
        leaderDir = (leaderDir + 1) % 8;
        if (leaderDir == startDir) {
          break;
        }
        if (leaderDir != 1 && leaderDir != 2 && leaderDir != 3) {
          if (leaderDir == 7 || leaderDir == 6 || leaderDir == 5) {
            pointX += leader.spriteW + 5 << 8;
          }
        } else {
          pointX -= leader.spriteW + 5 << 8;
        }
        if (leaderDir != 1 && leaderDir != 0 && leaderDir != 7) {
          if (leaderDir == 5 || leaderDir == 4 || leaderDir == 3) {
            pointY -= leader.spriteH + 5 << 8;
          }
        } else {
          pointY += leader.spriteH + 5 << 8;
        }
        this.xFixed = pointX;
        this.yFixed = pointY;
      }
      // Puts back the real position and layer moved for the probe.
      this.xFixed = savedX;
      this.yFixed = savedY;
      this.layer = savedLayer;
      this.targetX = pointX;
      this.targetY = pointY;
      // When the companion's target moves, dir is set to -1 and the old facing kept in savedDir,
      // so the path chooser picks afresh and falls back to the old facing.
      if (this == battle.companion && (this.targetX != oldTargetX || this.targetY != oldTargetY)) {
        savedDir = this.dir;
        this.dir = -1;
      }
      return;
    }
    this.targetX = pointX;
    this.targetY = pointY;
  }

  /**
   * Movement for type 3. Exploding turns into a type 99 effect and removes the enemy. Moving and
   * attacking states step stepSpeed along dir. A blocked step either rams a unit or is undone with
   * a new random facing, and state 2 plays a timed lunge before going idle.
   */
  public void moveStep()
  {
    if (state != 0) {
      if (state == 3) {
        new Actor(99, effectSprites, this);
        enemyCount--;
        setState(99);
      } else if (state == 1 || state == 5 || state == 2) {
        prevX = xFixed;
        prevY = yFixed;
        switch (dir) {
        case 0:
          yFixed -= stepSpeed;
          break;
        case 1:
          xFixed += stepSpeed;
          yFixed -= stepSpeed;
          break;
        case 2:
          xFixed += stepSpeed;
          break;
        case 3:
          xFixed += stepSpeed;
          yFixed += stepSpeed;
          break;
        case 4:
          yFixed += stepSpeed;
          break;
        case 5:
          xFixed -= stepSpeed;
          yFixed += stepSpeed;
          break;
        case 6:
          xFixed -= stepSpeed;
          break;
        case 7:
          xFixed -= stepSpeed;
          yFixed -= stepSpeed;
          break;
        default:
          break;
        }
        Actor hit = null;
        if (battle.computeMoveMask(this) != 0 || (hit = findNeighbour()) != null) {
          // Ramming a unit explodes this enemy and costs the unit 5 hp unless the scene is
          // invulnerable.
          if (hit != null && hit.role == 0) {
            setState(3);
            if (!battle.invulnerable) {
              hit.hp -= 5;
              if (hit.hp <= 0) {
                hit.setState(3);
              }
            }
          } else {
            xFixed = prevX;
            yFixed = prevY;
            setState(0);
            if (state != 2 && leader == null) {
              int newDir;
              // Redraws until the facing differs from the current one and, when an actor blocked
              // the step, from that actor's facing too.
              for (newDir = GameScreen.randomBelow(8); newDir == dir || hit != null && newDir == hit.dir; newDir = GameScreen.randomBelow(8)) {
              }
              dir = newDir;
            }
          }
        }
        if (state == 2) {
          // Lunge timing: frame 0 holds 2 frames after the attack began, frame 1 holds 17, frame 2
          // holds 2, and frame 3 holds 3 before the actor goes idle.
          if (frameIndex == 0 && GameScreen.frameCounter - lastRetryTick >= 2) {
            frameIndex = (frameIndex + 1) % frameTotal;
            lastActionTick = GameScreen.frameCounter;
          } else if (frameIndex == 1 && GameScreen.frameCounter - lastActionTick >= 17) {
            frameIndex = (frameIndex + 1) % frameTotal;
            lastActionTick = GameScreen.frameCounter;
          } else if (frameIndex == 2 && GameScreen.frameCounter - lastActionTick >= 2) {
            frameIndex = (frameIndex + 1) % frameTotal;
            lastActionTick = GameScreen.frameCounter;
          } else if (frameIndex == 3 && GameScreen.frameCounter - lastActionTick >= 3) {
            setState(0);
            lastActionTick = GameScreen.frameCounter;
          }
        } else if (GameScreen.frameCounter - lastActionTick >= 2) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
      }
    }
  }

  /**
   * Draws at world centre minus anchor minus camera plus the given offset. All exceptions are
   * swallowed, so a bad index or a missing array just skips this actor. Directional types use the
   * facing block of sprites: for dir 2, framesPerDir 6 and frame 1 that is sprite 13.
   */
  public void paint(Graphics g, int offsetX, int offsetY)
  {
    try {
      if (!dead) {
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 18:
        case 62:
        case 96:
        case 97:
        case 100:
        case 102:
        case 500:
        case 501:
        case 502:
        case 503:
        case 504:
        case 505:
          if (frames != null) {
            sprites[dir * framesPerDir + frames[frameIndex]].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY);
            System.out.println(new StringBuffer().append("v[bW]").append(frames[frameIndex]).toString());
          }
          break;
        case 63:
          // A destroyed node flashes three more sprites (9, 8, 7) stacked upward a sprite height
          // apart on even frames. In any other state it falls through to single-frame drawing.
          if (state == 5) {
            sprites[frames[0]].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY);
            if (frameIndex % 2 == 0) {
              sprites[9].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY - spriteH + 16);
              sprites[8].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY - (spriteH << 1) + 16);
              sprites[7].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY - (spriteH << 1) - spriteH + 16);
            }
            break;
          }
        case 11:
        case 16:
        case 17:
        case 19:
        case 44:
        case 101:
        case 103:
        case 107:
        case 120:
        case 121:
        case 122:
          if (frames != null) {
            sprites[frames[frameIndex]].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY);
          }
          break;
        case 29:
        case 30:
        case 35:
        case 40:
        case 41:
        case 42:
        case 43:
          break;
        // Effect frames are chosen by frameIndex directly, drawn 8 px up and left of the centre.
        case 98:
          sprites[dir * framesPerDir + frameIndex].draw(g, centerX - 8 - cameraX + offsetX, centerY - 8 - cameraY + offsetY);
          break;
        // The head and three copies stepped by the trail offset, opposite to the flight.
        case 105:
          if (frames != null) {
            sprites[frames[frameIndex]].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY);
            sprites[frames[frameIndex]].draw(g, centerX + trailDx - anchorX - cameraX + offsetX, centerY + trailDy - anchorY - cameraY + offsetY);
            sprites[frames[frameIndex]].draw(g, centerX + (trailDx << 1) - anchorX - cameraX + offsetX, centerY + (trailDy << 1) - anchorY - cameraY + offsetY);
            sprites[frames[frameIndex]].draw(g, centerX + trailDx * 3 - anchorX - cameraX + offsetX, centerY + trailDy * 3 - anchorY - cameraY + offsetY);
          }
          break;
        default:
          sprites[dir * framesPerDir + frameIndex].draw(g, centerX - anchorX - cameraX + offsetX, centerY - anchorY - cameraY + offsetY);
          break;
        }
        // Debug overlay: the hit box outline and, for the companion, eight rays of its sight
        // radius plus a line to its leader.
        if (BattleScene.showGrid) {
          GameScreen2.setDrawColor(g, 12978727);
          g.drawRect(centerX - anchorX + hitOffsetX - cameraX + offsetX, centerY - anchorY + hitOffsetY - cameraY + offsetY, hitWidth, hitHeight);
          GameScreen2.setDrawColor(g, 64510);
          if (this == battle.companion) {
            // diagonal length of the sight radius (about 0.68 of it)
            int diagonal = contactRadiusFixed * 175 >> 8 >> 8;
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX - cameraX + offsetX, centerY - contactRadius - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX + diagonal - cameraX + offsetX, centerY - diagonal - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX + contactRadius - cameraX + offsetX, centerY - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX + diagonal - cameraX + offsetX, centerY + diagonal - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX - cameraX + offsetX, centerY + contactRadius - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX - diagonal - cameraX + offsetX, centerY + diagonal - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX - contactRadius - cameraX + offsetX, centerY - cameraY + offsetY);
            g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, centerX - diagonal - cameraX + offsetX, centerY - diagonal - cameraY + offsetY);
            if (leader != null) {
              GameScreen2.setDrawColor(g, 16651254);
              g.drawLine(centerX - cameraX + offsetX, centerY - cameraY + offsetY, leader.centerX - cameraX + offsetX, leader.centerY - cameraY + offsetY);
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Configures the actor for its type after init has set its sprites and linked it. source is the
   * spawner, owner or firing actor; most types copy its fixed position and layer. Counters are
   * raised here, so every path that later removes the actor lowers the matching one. At the end
   * the pixel geometry is copied into fixed point.
   */
  public void setUpFrom(Actor source)
  {
    switch (type) {
    case 0:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 18:
      {
        // Table speed is fixed point; stepPx keeps its whole pixels. Example: 384 gives 1.
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[type][0];
        hitOffsetY = hitboxTable[type][1];
        hitWidth = hitboxTable[type][2];
        hitHeight = hitboxTable[type][3];
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[type][0];
        altFrames = enemyFrames[type][1];
        frameSeq = enemyMoveFrames[type];
        framesPerDir = frameSeq.length;
        // A source facing below zero, as a spawner's -1, gives the new enemy a random facing.
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        hp = enemyStats[type][2];
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        // Type 18 sees as far as it shoots.
        if (type == 18) {
          contactRadius = maxDistance;
          contactRadiusFixed = contactRadius << 8;
        }
        childType = 120;
        if (type != 6 && type != 7) {
          if (type == 10) {
            shotSprites = battle.enemyBulletSprites;
          } else {
            shotSprites = battle.enemyShotSprites;
          }
        } else {
          shotSprites = battle.turretShotSprites;
        }
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        this.usesSight = true;
        enemyCount++;
        reward = 80;
        effectSprites = battle.explosionSprites;
        // An enemy that appears overlapping another actor explodes at once and gives back its
        // count. The other enemy cases below do the same.
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        break;
      }
    case 1:
    case 11:
    case 12:
    case 13:
    case 16:
      {
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[type][0];
        hitOffsetY = hitboxTable[type][1];
        hitWidth = hitboxTable[type][2];
        hitHeight = hitboxTable[type][3];
        reward = 60;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[type][0];
        altFrames = enemyFrames[type][1];
        frameSeq = enemyMoveFrames[type];
        framesPerDir = enemyMoveFrames[type].length;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        // A table hp of 0 or less becomes -1, which shots treat as immune to damage.
        hp = enemyStats[type][2] <= 0 ? -1 : enemyStats[type][2];
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        enemyCount++;
        effectSprites = battle.specialWeaponSprites;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        break;
      }
    case 2:
    case 17:
      {
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[type][0];
        hitOffsetY = hitboxTable[type][1];
        hitWidth = hitboxTable[type][2];
        hitHeight = hitboxTable[type][3];
        reward = 70;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[type][0];
        altFrames = enemyFrames[type][1];
        frameSeq = enemyMoveFrames[type];
        // framesPerDir 0 lets paint index the sprites by frame alone for every facing.
        framesPerDir = 0;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        hp = enemyStats[type][2];
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        contactRadius = maxDistance;
        contactRadiusFixed = contactRadius << 8;
        childType = 120;
        if (type == 2) {
          shotSprites = battle.enemyBulletSprites;
        } else {
          shotSprites = battle.enemyShotSprites;
        }
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        enemyCount++;
        effectSprites = battle.explosionSprites;
        this.usesSight = true;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        break;
      }
    case 3:
      {
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[3][0];
        hitOffsetY = hitboxTable[3][1];
        hitWidth = hitboxTable[3][2];
        hitHeight = hitboxTable[3][3];
        reward = 80;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[3][0];
        altFrames = enemyFrames[3][1];
        frameSeq = enemyMoveFrames[3];
        // One block of sprites per facing. Example: 48 sprites gives 6 per facing.
        framesPerDir = sprites.length / 8;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        hp = enemyStats[3][2];
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        enemyCount++;
        effectSprites = battle.explosionSprites;
        this.usesSight = true;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        break;
      }
    case 4:
      {
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[4][0];
        hitOffsetY = hitboxTable[4][1];
        hitWidth = hitboxTable[4][2];
        hitHeight = hitboxTable[4][3];
        reward = 70;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[4][0];
        altFrames = enemyFrames[4][1];
        frameSeq = enemyMoveFrames[4];
        framesPerDir = 0;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        hp = enemyStats[4][2];
        damage = enemyStats[type][4];
        // Range comes from the spawner instead of the table.
        maxDistance = source.maxDistance;
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        enemyCount++;
        effectSprites = battle.explosionSprites;
        this.usesSight = true;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        swayRange = GameScreen.scaleValue(64);
        // Sets the shell arc. travel is flight time in frames: range plus a facing adjustment,
        // divided by scaled 3. Taking scaleValue as identity, range 96 facing right gives travel
        // 32, swayRange 16384, swaySpeed -256 (44 / 32 = 1, shifted 8), and with 6 attack frames a
        // fireDelay of 8.
        int travel = (maxDistance + (dir != 4 ? dir != 0 ? 0 : -(swayRange >> 2) : swayRange >> 1)) / GameScreen.scaleValue(3);
        swayRange <<= 8;
        swaySpeed = -GameScreen.scaleValue(44 / travel << 8);
        fireDelay = travel / (altFrames.length - 2);
        break;
      }
    case 14:
    case 15:
      {
        stepPx = (stepSpeed = enemyStats[type][0]) >> 8;
        hitOffsetX = hitboxTable[type][0];
        hitOffsetY = hitboxTable[type][1];
        hitWidth = hitboxTable[type][2];
        hitHeight = hitboxTable[type][3];
        reward = 70;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[type][0];
        altFrames = enemyFrames[type][1];
        frameSeq = enemyMoveFrames[type];
        framesPerDir = enemyMoveFrames[type].length;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        hp = enemyStats[type][2];
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        childType = 120;
        // These types shoot a single fixed projectile sprite.
        shotSprites = new Sprite[] { battle.projectileSprites[16] };
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        enemyCount++;
        effectSprites = battle.specialWeaponSprites;
        this.usesSight = true;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(1);
        break;
      }
    case 19:
      {
        stepPx = 0;
        stepSpeed = 0;
        hitOffsetX = hitboxTable[type][0];
        hitOffsetY = hitboxTable[type][1];
        hitWidth = hitboxTable[type][2];
        hitHeight = hitboxTable[type][3];
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        idleFrames = enemyFrames[type][0];
        altFrames = enemyFrames[type][1];
        frameSeq = enemyMoveFrames[type];
        framesPerDir = 0;
        dir = source.dir >= 0 ? source.dir : GameScreen.randomBelow(8);
        // Boss hp is the table value times 20. Example: 10 gives 200.
        hp = (enemyStats[type][2] << 2) * 5;
        damage = enemyStats[type][4];
        maxDistance = enemyStats[type][5] * 24;
        childType = 120;
        stepDelay = enemyStats[type][6];
        retryDelay = enemyStats[type][7];
        role = 1;
        this.usesSight = true;
        enemyCount++;
        reward = 800;
        effectSprites = battle.explosionSprites;
        if (findNeighbour() != null) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        setState(0);
        break;
      }
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 36:
    case 64:
    case 65:
    case 66:
    case 67:
    case 68:
    case 69:
      stepPx = 0;
      stepSpeed = 0;
      // Hit box derived from the anchor: offset half the anchor, size the anchor. For a 16 x 16
      // sprite that is an 8 x 8 box starting 4 px in. The position starts at the origin until
      // placeAt moves it.
      hitOffsetX = anchorX >> 1;
      hitOffsetY = anchorY >> 1;
      hitWidth = anchorX;
      hitHeight = anchorY;
      dir = 0;
      framesPerDir = 0;
      reward = 50;
      xFixed = 0;
      yFixed = 0;
      setState(0);
      damage = 0;
      hp = 0;
      role = 5;
      actorCount++;
      break;
    // Sprite-less 16 x 16 item, drawn by nothing (paint skips it).
    case 29:
      stationary = true;
      sprites = null;
      spriteW = 16;
      spriteH = 16;
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = 16;
      hitHeight = 16;
      dir = 0;
      framesPerDir = 0;
      setState(0);
      damage = 0;
      hp = 0;
      role = 5;
      actorCount++;
      break;
    case 30:
      stationary = true;
      sprites = null;
      spriteW = GameScreen.scaleValue(32);
      spriteH = GameScreen.scaleValue(32);
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = 32;
      hitHeight = 32;
      dir = 0;
      framesPerDir = 0;
      xFixed = 0;
      yFixed = 0;
      setState(0);
      damage = 0;
      hp = 1;
      role = 5;
      solid = false;
      actorCount++;
      break;
    // Spawner: no hit box, so nothing collides with it. A facing of -1 makes its enemies pick
    // random facings.
    case 35:
      stationary = true;
      lastActionTick = 0;
      slotIndex = 0;
      actorCount++;
      setState(0);
      role = 5;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = 0;
      hitHeight = 0;
      dir = -1;
      break;
    case 40:
      stationary = true;
      sprites = null;
      spriteW = GameScreen.scaleValue(16);
      spriteH = GameScreen.scaleValue(16);
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = GameScreen.scaleValue(16);
      hitHeight = GameScreen.scaleValue(16);
      dir = 0;
      framesPerDir = 0;
      setState(0);
      damage = 0;
      hp = 0;
      solid = false;
      role = 4;
      actorCount++;
      break;
    case 41:
    case 42:
      stationary = true;
      sprites = null;
      spriteW = GameScreen.scaleValue(16);
      spriteH = GameScreen.scaleValue(16);
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = GameScreen.scaleValue(16);
      hitHeight = GameScreen.scaleValue(16);
      dir = 0;
      framesPerDir = 0;
      setState(0);
      damage = 0;
      hp = 0;
      // Role 7 switch: shots set its hitFlag and end, and units are not blocked by it.
      role = 7;
      actorCount++;
      break;
    case 43:
      stationary = true;
      sprites = null;
      spriteW = GameScreen.scaleValue(16);
      spriteH = GameScreen.scaleValue(16);
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = GameScreen.scaleValue(16);
      hitHeight = GameScreen.scaleValue(16);
      dir = 0;
      framesPerDir = 0;
      setState(0);
      damage = 0;
      hp = 0;
      // Role 8 blocks units, which undo their step on contact.
      role = 8;
      actorCount++;
      break;
    // Shot that runs inside its owner's hit box; update reverses it when it reaches the edge. It
    // only moves along the four straight facings.
    case 44:
      stepSpeed = (stepPx = GameScreen.scaleValue(12)) << 8;
      hitOffsetX = GameScreen.scaleValue(7);
      hitOffsetY = GameScreen.scaleValue(3);
      hitWidth = GameScreen.scaleValue(8);
      hitHeight = GameScreen.scaleValue(8);
      xFixed = source.xFixed;
      yFixed = source.yFixed;
      centerX = source.centerX;
      centerY = source.centerY;
      layer = source.layer;
      dir = source.dir;
      blocking = false;
      projectile = true;
      damage = source.damage;
      maxDistance = source.maxDistance;
      frameSeq = new byte[sprites.length];
      for (byte frame = 0; frame < sprites.length; frame++) {
        frameSeq[frame] = frame;
      }
      stepDelay = 2;
      setState(1);
      this.child = source;
      solid = true;
      role = 2;
      projectileCount++;
      effectSprites = battle.specialWeaponSprites;
      break;
    case 62:
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 1;
      hitOffsetY = 1;
      // Box inset by 1 px on every side.
      hitWidth = spriteW - 2;
      hitHeight = spriteH - 2;
      reward = 50;
      dir = 0;
      framesPerDir = 0;
      xFixed = 0;
      yFixed = 0;
      setState(0);
      damage = 0;
      hp = 1;
      role = 6;
      actorCount++;
      break;
    case 63:
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      // The top quarter of the sprite is left out of the hit box. Example: spriteH 24 gives offset
      // 6 and height 18.
      hitOffsetY = spriteH / 4;
      hitWidth = spriteW;
      hitHeight = spriteH - spriteH / 4;
      reward = 50;
      dir = 0;
      framesPerDir = 0;
      xFixed = 0;
      yFixed = 0;
      setState(0);
      damage = 0;
      hp = 3;
      role = 6;
      actorCount++;
      break;
    case 96:
    case 97:
    case 98:
      stepPx = 0;
      stepSpeed = 0;
      hitOffsetX = 0;
      hitOffsetY = 0;
      hitWidth = 0;
      hitHeight = 0;
      xFixed = source.xFixed;
      yFixed = source.yFixed;
      layer = source.layer;
      framesPerDir = 0;
      setState(98);
      dir = 0;
      // Effects take over removal of their source, except for the hero, the companion, spawners
      // and piercing shots, which spawn effects mid-flight.
      if (source != battle.hero && source != battle.companion && source.type != 35 && !source.piercing) {
        addPending(source);
      }
      solid = false;
      role = 4;
      blocking = false;
      actorCount++;
      break;
    case 99:
      {
        stepPx = 0;
        stepSpeed = 0;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitWidth = 0;
        hitHeight = 0;
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        layer = source.layer;
        framesPerDir = 4;
        setState(98);
        dir = 0;
        // The boss spawns these repeatedly while it dies, so it is not queued by them.
        if (source.type != 19 && source.type != 35) {
          addPending(source);
        }
        solid = false;
        role = 4;
        blocking = false;
        actorCount++;
        break;
      }
    case 100:
    case 102:
    case 103:
    case 104:
      {
        stepSpeed = (stepPx = GameScreen.scaleValue(10)) << 8;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        // Starts at the explicit spawn point when given, else at the owner, then moves by the
        // owner's anchor values along its facing.
        if (spawnX != -1) {
          xFixed = spawnX << 8;
          yFixed = spawnY << 8;
        } else {
          xFixed = source.xFixed;
          yFixed = source.yFixed;
        }
        if (source.dir == 2) {
          xFixed += source.anchorX;
        } else if (source.dir == 3) {
          xFixed += source.anchorX;
          yFixed += source.anchorY;
        } else if (source.dir == 4) {
          yFixed += source.anchorY;
        } else if (source.dir == 5) {
          xFixed -= source.anchorX;
          yFixed += source.anchorY;
        } else if (source.dir == 6) {
          xFixed -= source.anchorX;
        } else if (source.dir == 7) {
          xFixed -= source.anchorX;
          yFixed -= source.anchorY;
        } else if (source.dir == 0) {
          yFixed -= source.anchorY;
        } else if (source.dir == 1) {
          xFixed += source.anchorX;
          yFixed -= source.anchorY;
        }
        // Distance counting starts from here.
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        travelledX = 0;
        this.travelledY = 0;
        layer = source.layer;
        dir = source.dir;
        blocking = false;
        projectile = true;
        damage = source.damage;
        maxDistance = source.maxDistance;
        weaponLevel = source.weaponLevel;
        shotCount = source.shotCount;
        piercing = piercingTable[source.unitType][0] == 1;
        // A one-frame sequence: the projectile frame for the owner's weapon level.
        frameSeq = new byte[] { weaponLevels[source.unitType][weaponLevel][3] };
        framesPerDir = frameSeq.length;
        setState(1);
        this.child = source;
        solid = false;
        role = 2;
        projectileCount++;
        effectSprites = battle.weaponPickupSprites;
        break;
      }
    case 101:
      {
        stepSpeed = (stepPx = GameScreen.scaleValue(7)) << 8;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        // Extra forward offset, 16 px in fixed point before scaling.
        int offset = GameScreen.scaleValue(4096);
        if (spawnX != -1) {
          xFixed = spawnX << 8;
          yFixed = spawnY << 8;
        } else {
          xFixed = source.xFixed;
          yFixed = source.yFixed;
        }
        if (source.dir == 2) {
          xFixed += source.anchorX + offset;
        } else if (source.dir == 3) {
          xFixed += source.anchorX + offset;
          yFixed += source.anchorY + offset;
        } else if (source.dir == 4) {
          yFixed += source.anchorY + offset;
        } else if (source.dir == 5) {
          xFixed -= source.anchorX + offset;
          yFixed += source.anchorY + offset;
        } else if (source.dir == 6) {
          xFixed -= source.anchorX + offset;
        } else if (source.dir == 7) {
          xFixed -= source.anchorX + offset;
          yFixed -= source.anchorY + offset;
        } else if (source.dir == 0) {
          yFixed -= source.anchorY + offset;
        } else if (source.dir == 1) {
          xFixed += source.anchorX + offset;
          yFixed -= source.anchorY + offset;
        }
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        layer = source.layer;
        dir = source.dir;
        blocking = false;
        projectile = true;
        unitType = source.unitType;
        damage = source.damage;
        maxDistance = source.maxDistance;
        weaponLevel = source.weaponLevel;
        shotCount = source.shotCount;
        piercing = piercingTable[source.unitType][0] == 1;
        this.child = source;
        // A type 101 fired by a unit is the head; segments are type 101 actors whose source is the
        // head, so they take the second branch with frame 0, no end effect and the head as child.
        if (source.type != type) {
          frameSeq = new byte[] { weaponLevels[source.unitType][weaponLevel][3] };
          effectSprites = battle.weaponPickupSprites;
          travelledX = 0;
          this.travelledY = 0;
        } else {
          frameSeq = new byte[] { 0 };
          this.child = source;
          effectSprites = null;
          travelledX = 0;
          this.travelledY = 0;
        }
        framesPerDir = frameSeq.length;
        if (source.type != type) {
          // two trailing segments follow the head shot
          children = new Actor[2];
          // Segments use the two sprites after the head's frame and are placed 8 and 16 px behind
          // it against the facing.
          children[0] = new Actor(101, new Sprite[] { sprites[frameSeq[0] + 1] }, this);
          children[1] = new Actor(101, new Sprite[] { sprites[frameSeq[0] + 2] }, this);
          if (dir == 2) {
            children[0].placeAt(centerX - GameScreen.scaleValue(8), centerY, false, layer);
            children[1].placeAt(centerX - GameScreen.scaleValue(16), centerY, false, layer);
          } else if (source.dir == 3) {
            children[0].placeAt(centerX - GameScreen.scaleValue(8), centerY - GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX - GameScreen.scaleValue(16), centerY - GameScreen.scaleValue(16), false, layer);
          } else if (source.dir == 4) {
            children[0].placeAt(centerX, centerY - GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX, centerY - GameScreen.scaleValue(16), false, layer);
          } else if (source.dir == 5) {
            children[0].placeAt(centerX + GameScreen.scaleValue(8), centerY - GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX + GameScreen.scaleValue(16), centerY - GameScreen.scaleValue(16), false, layer);
          } else if (source.dir == 6) {
            children[0].placeAt(centerX + GameScreen.scaleValue(8), centerY, false, layer);
            children[1].placeAt(centerX + GameScreen.scaleValue(16), centerY, false, layer);
          } else if (source.dir == 7) {
            children[0].placeAt(centerX + GameScreen.scaleValue(8), centerY + GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX + GameScreen.scaleValue(16), centerY + GameScreen.scaleValue(16), false, layer);
          } else if (source.dir == 0) {
            children[0].placeAt(centerX, centerY + GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX, centerY + GameScreen.scaleValue(16), false, layer);
          } else if (source.dir == 1) {
            children[0].placeAt(centerX - GameScreen.scaleValue(8), centerY + GameScreen.scaleValue(8), false, layer);
            children[1].placeAt(centerX - GameScreen.scaleValue(16), centerY + GameScreen.scaleValue(16), false, layer);
          }
          // Matches lastCenter to the placed position so the jump from placeAt is not counted as
          // flown distance.
          children[0].lastCenterX = children[0].centerX;
          children[0].lastCenterY = children[0].centerY;
          children[1].lastCenterX = children[1].centerX;
          children[1].lastCenterY = children[1].centerY;
        }
        setState(1);
        solid = false;
        role = 2;
        projectileCount++;
        break;
      }
    case 105:
      {
        stepSpeed = (stepPx = GameScreen.scaleValue(10)) << 8;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        // Forward offset of 10 px in fixed point.
        int offset = 2560;
        if (spawnX != -1) {
          xFixed = spawnX << 8;
          yFixed = spawnY << 8;
        } else {
          xFixed = source.xFixed;
          yFixed = source.yFixed;
        }
        // Each facing also sets the trail step: 4 px per copy, pointing back along the flight.
        if (source.dir == 2) {
          xFixed += source.anchorX + offset;
          trailDx = -4;
        } else if (source.dir == 3) {
          xFixed += source.anchorX + offset;
          yFixed += source.anchorY + offset;
          trailDx = -4;
          trailDy = -4;
        } else if (source.dir == 4) {
          yFixed += source.anchorY + offset;
          trailDy = -4;
        } else if (source.dir == 5) {
          xFixed -= source.anchorX + offset;
          yFixed += source.anchorY + offset;
          trailDx = 4;
          trailDy = -4;
        } else if (source.dir == 6) {
          xFixed -= source.anchorX + offset;
          trailDx = 4;
        } else if (source.dir == 7) {
          xFixed -= source.anchorX + offset;
          yFixed -= source.anchorY + offset;
          trailDx = 4;
          trailDy = 4;
        } else if (source.dir == 0) {
          yFixed -= source.anchorY + offset;
          trailDy = 4;
        } else if (source.dir == 1) {
          xFixed += source.anchorX + offset;
          yFixed -= source.anchorY + offset;
          trailDx = -4;
          trailDy = 4;
        }
        this.child = source;
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        layer = source.layer;
        dir = source.dir;
        blocking = false;
        projectile = true;
        unitType = source.unitType;
        damage = source.damage;
        maxDistance = source.maxDistance;
        weaponLevel = source.weaponLevel;
        shotCount = source.shotCount;
        piercing = piercingTable[source.unitType][0] == 1;
        frameSeq = new byte[] { weaponLevels[source.unitType][weaponLevel][3] };
        effectSprites = battle.weaponPickupSprites;
        travelledX = 0;
        this.travelledY = 0;
        framesPerDir = frameSeq.length;
        setState(1);
        solid = false;
        role = 2;
        projectileCount++;
        break;
      }
    case 106:
      {
        stepSpeed = (stepPx = GameScreen.scaleValue(10)) << 8;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        if (source.dir == 2) {
          xFixed = source.xFixed + source.anchorX;
          yFixed = source.yFixed;
        } else if (source.dir == 3) {
          xFixed = source.xFixed + source.anchorX;
          yFixed = source.yFixed + source.anchorY;
        } else if (source.dir == 4) {
          xFixed = source.xFixed;
          yFixed = source.yFixed + source.anchorY;
        } else if (source.dir == 5) {
          xFixed = source.xFixed - source.anchorX;
          yFixed = source.yFixed + source.anchorY;
        } else if (source.dir == 6) {
          xFixed = source.xFixed - source.anchorX;
          yFixed = source.yFixed;
        } else if (source.dir == 7) {
          xFixed = source.xFixed - source.anchorX;
          yFixed = source.yFixed - source.anchorY;
        } else if (source.dir == 0) {
          xFixed = source.xFixed;
          yFixed = source.yFixed - source.anchorY;
        } else if (source.dir == 1) {
          xFixed = source.xFixed + source.anchorX;
          yFixed = source.yFixed - source.anchorY;
        }
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        travelledX = 0;
        this.travelledY = 0;
        layer = source.layer;
        dir = source.dir;
        blocking = false;
        projectile = true;
        damage = source.damage;
        maxDistance = source.maxDistance;
        weaponLevel = source.weaponLevel;
        piercing = piercingTable[source.unitType][0] == 1;
        frameSeq = new byte[sprites.length];
        for (int i = 0; i < frameSeq.length; i++) {
          frameSeq[i] = (byte) i;
        }
        framesPerDir = frameSeq.length;
        stepDelay = 2;
        setState(1);
        this.child = source;
        solid = false;
        role = 2;
        projectileCount++;
        effectSprites = battle.specialWeaponSprites;
        break;
      }
    case 120:
    case 121:
      {
        if (type == 120) {
          // Enemy shots fly 4 (type 120) or 3 (type 121) scaled pixels per frame.
          stepSpeed = (stepPx = GameScreen.scaleValue(4)) << 8;
        } else if (type == 121) {
          stepSpeed = (stepPx = GameScreen.scaleValue(3)) << 8;
        }
        hitOffsetX = GameScreen.scaleValue(7);
        hitOffsetY = GameScreen.scaleValue(3);
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        xFixed = source.xFixed;
        yFixed = source.yFixed;
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        travelledX = 0;
        this.travelledY = 0;
        layer = source.layer;
        dir = source.dir;
        blocking = false;
        projectile = true;
        damage = source.damage;
        maxDistance = source.maxDistance;
        frameSeq = new byte[sprites.length];
        for (byte frame = 0; frame < sprites.length; frame++) {
          frameSeq[frame] = frame;
        }
        stepDelay = 2;
        setState(1);
        solid = true;
        role = 3;
        projectileCount++;
        effectSprites = battle.specialWeaponSprites;
        break;
      }
    case 122:
      {
        // Shell fired by a type 4 enemy. It takes its arc from the firing enemy. It starts half
        // its hit box above the enemy (hitHeight << 7, e.g. 8 gives 1024, 4 px) and one layer
        // higher. update brings it back down a layer when it lands.
        stepPx = (stepSpeed = GameScreen.scaleValue(768)) >> 8;
        swayRange = source.swayRange;
        swayPos = 0;
        swaySpeed = source.swaySpeed;
        stepDelay = source.fireDelay;
        hitOffsetX = GameScreen.scaleValue(4);
        hitOffsetY = GameScreen.scaleValue(4);
        hitWidth = GameScreen.scaleValue(8);
        hitHeight = GameScreen.scaleValue(8);
        xFixed = source.xFixed;
        yFixed = source.yFixed - (hitHeight << 7);
        lastCenterX = centerX = xFixed >> 8;
        lastCenterY = centerY = yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        travelledX = 0;
        this.travelledY = 0;
        layer = source.layer + 1;
        dir = source.dir;
        framesPerDir = 0;
        blocking = false;
        projectile = true;
        damage = source.damage;
        maxDistance = source.maxDistance;
        frameSeq = source.altFrames;
        setState(1);
        solid = false;
        role = 3;
        projectileCount++;
        effectSprites = null;
        break;
      }
    case 500:
    case 501:
    case 502:
    case 503:
    case 504:
    case 505:
      // Units follow the hero; the hero's own movement is not driven by updateMovement.
      if (battle.hero != null) {
        leader = battle.hero;
      }
      variant = 0;
      reward = 0;
      stepPx = (stepSpeed = unitStats[type - 500][1][variant]) >> 8;
      hitOffsetX = unitHitboxes[type - 500][0];
      hitOffsetY = unitHitboxes[type - 500][1];
      hitWidth = unitHitboxes[type - 500][2];
      hitHeight = unitHitboxes[type - 500][3];
      dir = 2;
      // Start position is pixel (80, 120).
      xFixed = 20480;
      yFixed = 30720;
      stepDelay = unitStats[type - 500][6][0];
      this.usesSight = true;
      unitType = unitStats[type - 500][5][0];
      childType = 100 + unitType;
      weaponLevel = 0;
      // For units whose name starts with "preacher", every level's damage entry in the shared
      // weaponLevels table is multiplied by 4.
      if (unitNames[type - 500].startsWith("preacher")) {
        for (int level = 0; level < weaponLevels[unitType].length; level++) {
          weaponLevels[unitType][level][0] <<= 2;
        }
      }
      damage = weaponLevels[unitType][weaponLevel][0];
      maxDistance = weaponLevels[unitType][weaponLevel][1] * 24;
      shotCount = weaponLevels[unitType][weaponLevel][2];
      weaponType = unitWeapons[type - 500][0];
      ammoCount = 3;
      switch (weaponType) {
      case 0:
        attackStep = 1;
        break;
      case 1:
        attackStep = 3;
        break;
      case 2:
        attackStep = 4;
        break;
      case 3:
        attackStep = 5;
        break;
      case 4:
        attackStep = 7;
        break;
      case 5:
        attackStep = 10;
        break;
      case 6:
        attackStep = 17;
        break;
      default:
        break;
      }
      maxHp = hp = unitStats[type - 500][4][variant];
      role = 0;
      unitCount++;
      idleFrames = unitFrames[type - 500][0];
      altFrames = unitFrames[type - 500][1];
      frameSeq = unitMoveFrames[type - 500];
      // Two sprites per facing besides the walk frames. Example: 4 walk frames gives 6.
      framesPerDir = 2 + frameSeq.length;
      setState(0);
      break;
    default:
      break;
    }
    // Fixed-point copies used by the sight tests in checkSightDirection.
    fixedSpriteW = spriteW << 8;
    fixedSpriteH = spriteH << 8;
    fixedAnchorX = anchorX << 8;
    fixedAnchorY = anchorY << 8;
    fixedHitOffX = hitOffsetX << 8;
    fixedHitOffY = hitOffsetY << 8;
    fixedHitW = hitWidth << 8;
    fixedHitH = hitHeight << 8;
  }

  /**
   * Restores a unit from the eight values writeState saved, in the same order. hp is set from the
   * table first so maxHp comes from the variant, then overwritten with the saved hp. It does not
   * touch sprites, list links or position. A saved lives value below zero reloads the unit as dead
   * and waiting.
   */
  public void loadState(int[] data)
  {
    type = data[0];
    variant = data[1];
    maxHp = hp = unitStats[type - 500][4][variant];
    stepPx = (stepSpeed = unitStats[type - 500][1][variant]) >> 8;
    weaponLevel = data[2];
    unitType = unitStats[type - 500][5][0];
    damage = weaponLevels[unitType][weaponLevel][0];
    maxDistance = weaponLevels[unitType][weaponLevel][1] * 24;
    shotCount = weaponLevels[unitType][weaponLevel][2];
    hp = data[3];
    lives = data[4];
    reward = data[5];
    gold = data[6];
    ammoCount = data[7];
    hitOffsetX = unitHitboxes[type - 500][0];
    hitOffsetY = unitHitboxes[type - 500][1];
    hitWidth = unitHitboxes[type - 500][2];
    hitHeight = unitHitboxes[type - 500][3];
    dir = 2;
    xFixed = 20480;
    yFixed = 30720;
    stepDelay = unitStats[type - 500][6][0];
    usesSight = true;
    childType = 100 + unitType;
    weaponType = unitWeapons[type - 500][0];
    switch (weaponType) {
    case 0:
      attackStep = 1;
      break;
    case 1:
      attackStep = 3;
      break;
    case 2:
      attackStep = 4;
      break;
    case 3:
      attackStep = 5;
      break;
    case 4:
      attackStep = 7;
      break;
    case 5:
      attackStep = 10;
      break;
    case 6:
      attackStep = 17;
      break;
    default:
      break;
    }
    role = 0;
    unitCount++;
    idleFrames = unitFrames[type - 500][0];
    altFrames = unitFrames[type - 500][1];
    frameSeq = unitMoveFrames[type - 500];
    if (lives < 0) {
      setState(11);
      companionWaiting = true;
      dead = true;
      visible = false;
      hp = -1;
    } else {
      setState(0);
    }
  }

  /**
   * Reads the eight ints in writeState's order; a short stream throws from DataInputStream.
   */
  public static int[] readState(DataInputStream stream) throws IOException
  {
    int[] data = new int[8];
    data[0] = stream.readInt();
    data[1] = stream.readInt();
    data[2] = stream.readInt();
    data[3] = stream.readInt();
    data[4] = stream.readInt();
    data[5] = stream.readInt();
    data[6] = stream.readInt();
    data[7] = stream.readInt();
    return data;
  }

  /**
   * Writes type, variant, weaponLevel, hp, lives, reward, gold and ammoCount, and returns the
   * same values.
   */
  public int[] writeState(DataOutputStream stream) throws IOException
  {
    int[] data = new int[8];
    stream.writeInt(data[0] = type);
    stream.writeInt(data[1] = variant);
    stream.writeInt(data[2] = weaponLevel);
    stream.writeInt(data[3] = hp);
    stream.writeInt(data[4] = lives);
    stream.writeInt(data[5] = reward);
    stream.writeInt(data[6] = gold);
    stream.writeInt(data[7] = ammoCount);
    return data;
  }

  /**
   * Common construction. setState(99) first marks the actor dead and hidden; setUpFrom's later
   * setState to a live state makes it visible again. Units load their sheet from the resource pack
   * and split it into frames, and enemy types 0 to 19 ignore spriteSet and use the scene's set.
   * Anchors are half the first sprite. halfStep is taken after setUpFrom because that is where
   * stepSpeed is set.
   */
  public void init(int newType, Sprite[] spriteSet, Actor source)
  {
    setState(99);
    this.type = newType;
    if (newType >= 500 && newType <= 505) {
      GameScreen.openResourcePack("/res_1.bin");
      spriteSet = new Sprite(unitNames[newType - 500]).split(battle.characterFrameSizes[newType - 500][0], battle.characterFrameSizes[newType - 500][1]);
      GameScreen.closeResourceStream(true);
    } else if (newType >= 0 && newType <= 19) {
      spriteSet = battle.enemySprites[newType];
    }
    if (spriteSet != null) {
      this.sprites = spriteSet;
      spriteW = this.sprites[0].width;
      spriteH = this.sprites[0].height;
      anchorX = spriteW >> 1;
      anchorY = spriteH >> 1;
    }
    frameIndex = 0;
    link(this);
    setUpFrom(source);
    halfStep = stepSpeed >> 1;
    pickupId = -1;
    lastTileX = -1;
    centerX = xFixed >> 8;
    centerY = yFixed >> 8;
    // Visible when the sprite rectangle meets the 176 px wide view of battle.viewHeight. Example:
    // cameraX 100, centerX 90, anchorX 12 gives 102 >= 100, so it is in view horizontally.
    if (centerX + anchorX >= cameraX && centerY + anchorY >= cameraY && centerX - anchorX <= cameraX + 176 && centerY - anchorY <= cameraY + battle.viewHeight) {
      visible = true;
    } else {
      visible = false;
    }
  }

  /**
   * Returns false while the unit waits to respawn. With revive, a waiting companion that has lives
   * left gets full hp and is revived, so the call returns true.
   */
  public boolean isAlive(boolean revive)
  {
    if (revive && this == battle.companion && companionWaiting && lives >= 0) {
      hp = maxHp;
      dead = false;
      companionWaiting = false;
    }
    return !companionWaiting;
  }

  /**
   * True when the closed ranges [start, end] and [otherStart, otherEnd] share a point. Example:
   * [5, 9] and [9, 12] gives true.
   */
  private static final boolean inRange(int start, int end, int otherStart, int otherEnd)
  {
    if (start >= otherStart && start <= otherEnd) {
      return true;
    }
    return otherStart >= start && otherStart <= end;
  }

  /**
   * Null is ignored. Vector keeps duplicates, so an actor queued twice is listed twice.
   */
  public void addPending(Actor target)
  {
    if (target == null) {
      return;
    }
    pendingList.addElement(target);
  }

  /**
   * clearEnemies forces every enemy except type 19 to explode.
   */
  public void updateAi()
  {
    if (battle.clearEnemies && type != 19) {
      setState(3);
    }
    switch (type) {
    // Type 2 cycles on timers. While moving it animates every 4 frames, 50 frames after its last
    // volley it enters state 2, which fires the four diagonal shots, it goes idle 4 frames later
    // and moves again after 2 more.
    case 2:
      if (state == 3) {
        new Actor(99, effectSprites, this);
        enemyCount--;
        setState(99);
        break;
      }
      if (state == 1) {
        if (GameScreen.frameCounter - lastActionTick >= 4) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
        if (GameScreen.frameCounter - lastRetryTick >= 50) {
          setState(2);
          lastRetryTick = GameScreen.frameCounter;
        }
        break;
      }
      if (state == 2) {
        if (GameScreen.frameCounter - lastRetryTick >= 4) {
          setState(0);
          lastActionTick = GameScreen.frameCounter;
        }
        break;
      }
      if (state == 0 && GameScreen.frameCounter - lastActionTick >= 2) {
        setState(1);
        lastActionTick = GameScreen.frameCounter;
      }
      break;
    case 3:
      moveStep();
      break;
    // Type 4 animates its wind-up every 2 frames. On the last frame it attacks, which launches a
    // shell, then goes idle after 4 frames and winds up again after 20.
    case 4:
      if (state == 3) {
        new Actor(99, effectSprites, this);
        enemyCount--;
        setState(99);
        addPending(this);
        break;
      }
      if (state == 1) {
        if (GameScreen.frameCounter - lastActionTick >= 2) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
        if (frameIndex == frameTotal - 1) {
          setState(2);
          lastRetryTick = GameScreen.frameCounter;
        }
        break;
      }
      if (state == 2) {
        if (GameScreen.frameCounter - lastRetryTick >= 4) {
          setState(0);
          lastActionTick = GameScreen.frameCounter;
        }
        break;
      }
      if (state == 0 && GameScreen.frameCounter - lastActionTick >= 20) {
        setState(1);
        lastActionTick = GameScreen.frameCounter;
      }
      break;
    // Type 16 wanders. Touching a unit explodes it without damaging the unit, and any other block
    // reverses its facing. Example: dir 1 becomes 5.
    case 16:
      {
        if (state == 3) {
          new Actor(99, effectSprites, this);
          enemyCount--;
          setState(99);
          break;
        }
        if (state != 1 && state != 5) {
          break;
        }
        prevX = xFixed;
        prevY = yFixed;
        switch (dir) {
        case 0:
          yFixed -= stepSpeed;
          break;
        case 1:
          xFixed += stepSpeed;
          yFixed -= stepSpeed;
          break;
        case 2:
          xFixed += stepSpeed;
          break;
        case 3:
          xFixed += stepSpeed;
          yFixed += stepSpeed;
          break;
        case 4:
          yFixed += stepSpeed;
          break;
        case 5:
          xFixed -= stepSpeed;
          yFixed += stepSpeed;
          break;
        case 6:
          xFixed -= stepSpeed;
          break;
        case 7:
          xFixed -= stepSpeed;
          yFixed -= stepSpeed;
          break;
        default:
          break;
        }
        Actor hit = null;
        if (battle.computeMoveMask(this) != 0 || (hit = findNeighbour()) != null) {
          if (hit != null && hit.role == 0) {
            setState(3);
          } else {
            xFixed = prevX;
            yFixed = prevY;
            dir = (dir + 4) % 8;
          }
        }
        if (GameScreen.frameCounter - lastActionTick >= stepDelay) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
        break;
      }
    case 19:
      spawnTick();
      break;
    default:
      moveAndCollide();
      break;
    }
  }

  /**
   * Fires this actor's configured event when actionKind is set and a value is available.
   * actionOverride wins over actionValue: value 5 with override 2 sends 2. Every branch sends
   * (actionKind, value, actionArg, actionTarget).
   */
  public void trigger()
  {
    if ((actionValue > -1 || actionOverride > -1) && actionKind > -1) {
      int value = actionOverride <= -1 ? actionValue : actionOverride;
      switch (actionKind) {
      case 0:
      case 3:
      case 4:
        {
          battle.dispatchEvent(actionKind, value, actionArg, actionTarget);
          break;
        }
      case 18:
        {
          battle.dispatchEvent(18, value, actionArg, actionTarget);
          break;
        }
      default:
        {
          battle.dispatchEvent(actionKind, value, actionArg, actionTarget);
          break;
        }
      }
    }
  }

  /**
   * Takes an actor out of the shared list; units also drop their sprite arrays. The head test
   * comes first, so a one-element list leaves both ends null.
   */
  public void unlink(Actor target)
  {
    if (target == null) {
      return;
    }
    if (target.type >= 500 && target.type <= 505) {
      target.sprites = null;
      target.shotSprites = null;
    }
    if (target == head) {
      head = target.next;
      if (head != null) {
        head.prev = null;
      } else {
        tail = null;
      }
    } else if (target == tail) {
      tail = target.prev;
      tail.next = null;
    } else if (target.prev != null && target.next != null) {
      target.prev.next = target.next;
      target.next.prev = target.prev;
    }
  }

  /**
   * Appends at the tail; head and tail both point to the actor when the list is empty.
   */
  public void link(Actor target)
  {
    if (head == null) {
      head = target;
      tail = target;
      target.next = null;
      target.prev = null;
    } else {
      tail.next = target;
      target.prev = tail;
      tail = target;
      target.next = null;
    }
  }

  /**
   * Picks the next facing towards (targetX, targetY). With a leader and sight, the actor attacks
   * when the leader is in clear view and otherwise chases in state 5; with no leader it wanders in
   * state 1. Only states 1 and 5 steer.
   */
  public void chooseDirection()
  {
    if (leader != null) {
      if (this.usesSight) {
        if (checkSightDirection() == 1) {
          if (state != 2) {
            setState(2);
          }
        } else {
          setState(5);
        }
      }
    } else {
      setState(1);
    }
    int newDir = -1;
    if (state == 5 || state == 1) {
      int dx = targetX - xFixed;
      int dy = targetY - yFixed;
      int left = (xFixed >> 8) - anchorX + hitOffsetX;
      int top = (yFixed >> 8) - anchorY + hitOffsetY;
      int owner = battle.tileLayer(cellX, cellY);
      int speed = this.stepSpeed;
      // Horizontal first: moves right if the target is more than one step away and both right-hand
      // corners one step ahead are walkable, adding a diagonal when the vertical gap is also large
      // and that corner is free. A leftward actor turns right only when already level with the
      // target.
      if (dx > speed && battle.isTileWalkable(left + stepPx + hitWidth, top, owner) && battle.isTileWalkable(left + stepPx + hitWidth, top + hitHeight, owner)
          && (dir != 6 || dy < speed && dy > -speed)) {
        if (dy > speed && battle.isTileWalkable(left + stepPx + hitWidth, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left + stepPx, top + stepPx + hitHeight, owner)) {
          newDir = 3;
        } else if (dy < -speed && battle.isTileWalkable(left + stepPx + hitWidth, top - stepPx, owner) && battle.isTileWalkable(left + stepPx, top - stepPx, owner)) {
          newDir = 1;
        } else {
          newDir = 2;
        }
      } else if (dx < -speed && battle.isTileWalkable(left - stepPx, top, owner) && battle.isTileWalkable(left - stepPx, top + hitHeight, owner)
          && (dir != 2 || dy < speed && dy > -speed)) {
        if (dy > speed && battle.isTileWalkable(left - stepPx, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left - stepPx + hitWidth, top + stepPx + hitHeight, owner)) {
          newDir = 5;
        } else if (dy < -speed && battle.isTileWalkable(left - stepPx, top - stepPx, owner) && battle.isTileWalkable(left - stepPx + hitWidth, top - stepPx, owner)) {
          newDir = 7;
        } else {
          newDir = 6;
        }
      } else if (dy > speed && battle.isTileWalkable(left, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left + hitWidth, top + stepPx + hitHeight, owner)
          && (dir != 0 || dx < speed && dx > -speed)) {
        newDir = 4;
      } else if (dy < -speed && battle.isTileWalkable(left, top - stepPx, owner) && battle.isTileWalkable(left + hitWidth, top - stepPx, owner)
          && (dir != 4 || dx < speed && dx > -speed)) {
        newDir = 0;
      } else if (Math.abs(dy) <= speed && Math.abs(dx) <= speed) {
        setState(0);
      } else if ((dir != 6 || !battle.isTileWalkable(left - stepPx, top, owner) || !battle.isTileWalkable(left - stepPx, top + hitHeight, owner))
          && (dir != 2 || !battle.isTileWalkable(left + stepPx + hitWidth, top, owner) || !battle.isTileWalkable(left + stepPx + hitWidth, top + hitHeight, owner))
          && (dir != 0 || !battle.isTileWalkable(left, top - stepPx, owner) || !battle.isTileWalkable(left + hitWidth, top - stepPx, owner))
          && (dir != 4 || !battle.isTileWalkable(left, top + stepPx + hitHeight, owner) || !battle.isTileWalkable(left + hitWidth, top + stepPx + hitHeight, owner))) {
        if (dir != 6 && dir != 2) {
          if (dir == 0 || dir == 4 || dir == 1 || dir == 7 || dir == 3 || dir == 5) {
            if (battle.isTileWalkable(left - stepPx, top, owner) && battle.isTileWalkable(left - stepPx, top + hitHeight, owner)) {
              newDir = 6;
            } else {
              newDir = 2;
            }
          }
        } else if (battle.isTileWalkable(left, top - stepPx, owner) && battle.isTileWalkable(left + hitWidth, top - stepPx, owner)) {
          newDir = 0;
        } else {
          newDir = 4;
        }
      }
      dir = newDir;
      if (dir < 0) {
        dir = savedDir;
      }
      // Off layered tiles, or when the cells a diagonal leads into have no layer, diagonals turn
      // straight. Example: dir 3 becomes 4 and dir 1 becomes 0.
      if (owner == -1 || (dir == 5 || dir == 3) && battle.tileLayer(left / 24, top / 24) == -1
          && battle.tileLayer((left + hitWidth) / 24, top / 24) == -1 || (dir == 7 || dir == 1)
          && battle.tileLayer(left / 24, (top + hitHeight) / 24) == -1 && battle.tileLayer((left + hitWidth) / 24, (top + hitHeight) / 24) == -1) {
        if (dir != 7 && dir != 1) {
          if (dir == 5 || dir == 3) {
            dir = 4;
          }
        } else {
          dir = 0;
        }
      }
    }
  }

  /**
   * Steering for units other than the hero, skipped while dying, reappearing, waiting or leaving.
   * While the level runs, a unit following the hero switches to the nearest enemy in range and
   * drops an enemy that leaves range, dies or explodes. It then sets the target point, the attack
   * or move state and the facing. At level end it goes to state 10 once it reaches the hero, or 50
   * frames after the hero left.
   */
  public void updateMovement()
  {
    if (leader != null && (!battle.levelEndTriggered || state != 10) && state != 12 && state != 3 && state != 11) {
      if (!battle.levelEndTriggered) {
        if (leader == battle.hero) {
          leader = findNearestTarget();
          if (leader == null) {
            leader = battle.hero;
          }
        } else if (!GameScreen.circleHitsRect(leader.centerX - leader.anchorX + leader.hitOffsetX, leader.centerY - leader.anchorY + leader.hitOffsetY, leader.centerX - leader.anchorX + leader.hitOffsetX + leader.hitWidth,
            leader.centerY - leader.anchorY + leader.hitOffsetY + leader.hitHeight, centerX, centerY, contactRadius) || leader.dead || leader.state == 3) {
          leader = battle.hero;
          followLeader(true);
        }
      } else {
        leader = battle.hero;
      }
      if (leader == battle.hero) {
        if (battle.levelEndTriggered) {
          leaderSnapX = leader.xFixed;
          leaderSnapY = leader.yFixed;
          leaderDirSnap = leader.dir;
          followLeader(true);
        }
        // Recomputes the follow point only when the hero moved more than 5120 fixed (20 px) or
        // turned, and at most once every 12 frames.
        if ((GameScreen.approxDistance(Math.abs(leaderSnapX - leader.xFixed), Math.abs(leaderSnapY - leader.yFixed)) > 5120 || leaderDirSnap != leader.dir) && GameScreen.frameCounter - lastPathTick >= 12) {
          lastPathTick = GameScreen.frameCounter;
          leaderSnapX = leader.xFixed;
          leaderSnapY = leader.yFixed;
          leaderDirSnap = leader.dir;
          followLeader(true);
        }
      } else {
        // An enemy leader is targeted at its own position every frame.
        leaderSnapX = leader.xFixed;
        leaderSnapY = leader.yFixed;
        leaderDirSnap = leader.dir;
        followLeader(false);
      }
      if (leader != battle.hero) {
        if (checkSightDirection() == 1) {
          if (state != 2) {
            setState(2);
          }
        } else {
          setState(5);
        }
      } else {
        if (this == battle.companion) {
          if (!visible && !retreatArmed) {
            retreatArmed = true;
            retreatTick = GameScreen.frameCounter;
          } else if (visible && retreatArmed) {
            retreatArmed = false;
          }
          // off screen for too long: jump back to the hero
          if (retreatArmed && GameScreen.frameCounter - retreatTick >= 45) {
            followLeader(true);
            visible = false;
            placeAt(battle.hero.centerX, battle.hero.centerY, false, -1);
            setState(12);
            retreatArmed = false;
            visible = true;
          }
        }
        // Following the hero always resumes moving; the path code below stops it once close.
        setState(1);
      }
      int newDir = -1;
      if (state == 5 || state == 1) {
        // Same path choice as chooseDirection, repeated here for the unit.
        int dx = targetX - xFixed;
        int dy = targetY - yFixed;
        int left = (xFixed >> 8) - anchorX + hitOffsetX;
        int top = (yFixed >> 8) - anchorY + hitOffsetY;
        int owner = battle.tileLayer(cellX, cellY);
        int speed = this.stepSpeed;
        if (dx > speed && battle.isTileWalkable(left + stepPx + hitWidth, top, owner) && battle.isTileWalkable(left + stepPx + hitWidth, top + hitHeight, owner)
            && (dir != 6 || dy < speed && dy > -speed)) {
          if (dy > speed && battle.isTileWalkable(left + stepPx + hitWidth, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left + stepPx, top + stepPx + hitHeight, owner)) {
            newDir = 3;
          } else if (dy < -speed && battle.isTileWalkable(left + stepPx + hitWidth, top - stepPx, owner) && battle.isTileWalkable(left + stepPx, top - stepPx, owner)) {
            newDir = 1;
          } else {
            newDir = 2;
          }
        } else if (dx < -speed && battle.isTileWalkable(left - stepPx, top, owner) && battle.isTileWalkable(left - stepPx, top + hitHeight, owner)
            && (dir != 2 || dy < speed && dy > -speed)) {
          if (dy > speed && battle.isTileWalkable(left - stepPx, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left - stepPx + hitWidth, top + stepPx + hitHeight, owner)) {
            newDir = 5;
          } else if (dy < -speed && battle.isTileWalkable(left - stepPx, top - stepPx, owner) && battle.isTileWalkable(left - stepPx + hitWidth, top - stepPx, owner)) {
            newDir = 7;
          } else {
            newDir = 6;
          }
        } else if (dy > speed && battle.isTileWalkable(left, top + stepPx + hitHeight, owner) && battle.isTileWalkable(left + hitWidth, top + stepPx + hitHeight, owner)
            && (dir != 0 || dx < speed && dx > -speed)) {
          newDir = 4;
        } else if (dy < -speed && battle.isTileWalkable(left, top - stepPx, owner) && battle.isTileWalkable(left + hitWidth, top - stepPx, owner)
            && (dir != 4 || dx < speed && dx > -speed)) {
          newDir = 0;
        } else if (Math.abs(dy) <= speed && Math.abs(dx) <= speed) {
          setState(0);
        } else if ((dir != 6 || !battle.isTileWalkable(left - stepPx, top, owner) || !battle.isTileWalkable(left - stepPx, top + hitHeight, owner))
            && (dir != 2 || !battle.isTileWalkable(left + stepPx + hitWidth, top, owner) || !battle.isTileWalkable(left + stepPx + hitWidth, top + hitHeight, owner))
            && (dir != 0 || !battle.isTileWalkable(left, top - stepPx, owner) || !battle.isTileWalkable(left + hitWidth, top - stepPx, owner))
            && (dir != 4 || !battle.isTileWalkable(left, top + stepPx + hitHeight, owner) || !battle.isTileWalkable(left + hitWidth, top + stepPx + hitHeight, owner))) {
          if (dir != 6 && dir != 2) {
            if (dir == 0 || dir == 4 || dir == 1 || dir == 7 || dir == 3 || dir == 5) {
              if (battle.isTileWalkable(left - stepPx, top, owner) && battle.isTileWalkable(left - stepPx, top + hitHeight, owner)) {
                newDir = 6;
              } else {
                newDir = 2;
              }
            }
          } else if (battle.isTileWalkable(left, top - stepPx, owner) && battle.isTileWalkable(left + hitWidth, top - stepPx, owner)) {
            newDir = 0;
          } else {
            newDir = 4;
          }
        }
        dir = newDir;
        if (dir < 0) {
          dir = savedDir;
        }
        if (owner == -1 || (dir == 5 || dir == 3) && battle.tileLayer(left / 24, top / 24) == -1
            && battle.tileLayer((left + hitWidth) / 24, top / 24) == -1 || (dir == 7 || dir == 1)
            && battle.tileLayer(left / 24, (top + hitHeight) / 24) == -1 && battle.tileLayer((left + hitWidth) / 24, (top + hitHeight) / 24) == -1) {
          if (dir != 7 && dir != 1) {
            if (dir == 5 || dir == 3) {
              dir = 4;
            }
          } else {
            dir = 0;
          }
        }
      }
      if (battle.levelEndTriggered && (state == 0 || pendingReset && GameScreen.frameCounter - pendingResetTick >= 50)) {
        setState(10);
        pendingReset = false;
        pendingResetTick = 0;
      }
      blocked = false;
      return;
    }
  }

  /**
   * Sends the companion back to the hero, through the reappear state, when its hit box overlaps
   * this actor's cell, so it is not left inside the tile that just changed.
   */
  private void rescueCompanion()
  {
    Actor companion = battle.companion;
    if (rectOverlap((companion.xFixed >> 8) - companion.anchorX + companion.hitOffsetX, (companion.yFixed >> 8) - companion.anchorY + companion.hitOffsetY, companion.hitWidth, companion.hitHeight, cellX * 24, cellY * 24, 24, 24)) {
      companion.followLeader(true);
      companion.dir = battle.companion.savedDir;
      companion.visible = false;
      companion.placeAt(battle.hero.centerX, battle.hero.centerY, false, -1);
      companion.setState(12);
    }
  }

  /**
   * Per-frame step. Actors in state 99 are skipped. prevState, savedDir and the old position are
   * taken first; the path chooser falls back to savedDir, and the end of the method compares
   * against the old position to see whether the actor moved.
   */
  public void update() throws Exception
  {
    if (state == 99) {
      return;
    }
    prevState = state;
    savedDir = dir;
    int oldX = this.xFixed;
    int oldY = this.yFixed;
    // The three labels decide how much of the shared shot code runs after the type switch. "break
    // finish" skips all of it and goes straight to the visibility refresh. "break shotMove" skips
    // the segment syncing and the clearEnemies check and runs only the state 3 / state 1 handling.
    // "break clearCheck" skips only the segment syncing. A plain break runs everything. Enemies
    // 0-19, spawners, switches, obstacles, effects and units all leave through finish.
    finish: {
      shotMove: {
        clearCheck: {
          switch (type) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
            // Enemies freeze while the scene's special effect runs.
            if (!battle.specialEffectActive) {
              think();
              updateAi();
            }
            break finish;
          case 35:
            if (!battle.specialEffectActive) {
              // Starts a spawn when not already pending, fireDelay has passed and slots remain: a
              // type 96 warning effect plays first.
              if (!spawnPending && GameScreen.frameCounter - lastActionTick >= fireDelay && (slotIndex < slotLimit || slotLimit == -1)) {
                child = new Actor(96, battle.explosionSprites, this);
                lastActionTick = GameScreen.frameCounter;
                spawnPending = true;
              }
              if (spawnPending && (child == null || child.state != 98)) {
                BattleScene.spawnCount++;
                // The actor is created once the warning has finished. It takes the spawner as
                // source, so it starts at the spawner's position with a random facing.
                Actor spawned = new Actor(0 + spawnType, null, this);
                int tries = 0;
                byte mask;
                // nudge the new actor out of walls, one pixel at a time
                while ((mask = battle.computeMoveMask(spawned)) != 0 && tries < 100) {
                  tries++;
                  int shifted = 0;
                  // From how the masks are handled, bits 1, 2, 4 and 8 are the top-left,
                  // top-right, bottom-left and bottom-right corners of the hit box. Two blocked
                  // corners on one side push one pixel away from that side.
                  if ((mask & 1) != 0) {
                    if ((mask & 2) != 0) {
                      spawned.placeAt(spawned.centerX, spawned.centerY + 1, false, layer);
                      shifted = 1;
                    }
                    if ((mask & 4) != 0) {
                      spawned.placeAt(spawned.centerX + 1, spawned.centerY, false, layer);
                      shifted = 1;
                    }
                  }
                  if (shifted == 0 && (mask & 8) != 0) {
                    if ((mask & 2) != 0) {
                      spawned.placeAt(spawned.centerX - 1, spawned.centerY, false, layer);
                      shifted = 1;
                    }
                    if ((mask & 4) != 0) {
                      spawned.placeAt(spawned.centerX, spawned.centerY - 1, false, layer);
                      shifted = 1;
                    }
                  }
                  // A single blocked corner is pushed along the axis chosen by comparing the
                  // spawner's own offsets within its tile. Example: bit 1 alone with the spawner
                  // at (30, 40) gives 6 < 16, so it moves down.
                  if (shifted == 0) {
                    if ((mask & 1) != 0) {
                      if (centerX % 24 < centerY % 24) {
                        spawned.placeAt(spawned.centerX, spawned.centerY + 1, false, layer);
                      } else {
                        spawned.placeAt(spawned.centerX + 1, spawned.centerY, false, layer);
                      }
                    } else if ((mask & 2) != 0) {
                      if (centerX % 24 < centerY % 24) {
                        spawned.placeAt(spawned.centerX - 1, spawned.centerY, false, layer);
                      } else {
                        spawned.placeAt(spawned.centerX, spawned.centerY + 1, false, layer);
                      }
                    } else if ((mask & 4) != 0) {
                      if (centerX % 24 < centerY % 24) {
                        spawned.placeAt(spawned.centerX, spawned.centerY - 1, false, layer);
                      } else {
                        spawned.placeAt(spawned.centerX + 1, spawned.centerY, false, layer);
                      }
                    } else if ((mask & 8) != 0) {
                      if (centerX % 24 < centerY % 24) {
                        spawned.placeAt(spawned.centerX - 1, spawned.centerY, false, layer);
                      } else {
                        spawned.placeAt(spawned.centerX, spawned.centerY - 1, false, layer);
                      }
                    }
                  }
                }
                // Gated spawners keep each spawned actor in children at its slot.
                if (gateOpen) {
                  children[slotIndex] = spawned;
                }
                slotIndex++;
                spawnPending = false;
              }
              int finished = 0;
              // A gated spawner is finished once all slots are used and every kept actor is gone,
              // exploding or dead; one spawning type 19 waits five more calls. Ungated spawners
              // finish as soon as all slots are used.
              if (gateOpen && slotIndex >= slotLimit && slotLimit != -1) {
                finished = 1;
                for (int i = 0; i < children.length; i++) {
                  if (children[i] != null && children[i].state != 3 && !children[i].dead) {
                    finished = 0;
                    break;
                  }
                }
                if (finished != 0 && spawnType == 19) {
                  if (finishDelayCount < 5) {
                    finishDelayCount++;
                    finished = 0;
                  } else {
                    finished = 1;
                  }
                }
              } else if (slotLimit != -1 && !gateOpen && slotIndex >= slotLimit) {
                finished = 1;
              }
              // A finished spawner removes itself and fires its event.
              if (finished != 0) {
                actorCount--;
                addPending(this);
                trigger();
              }
            }
            break finish;
          case 41:
            if (hitFlag) {
              // Each hit sends event 14 or 15 depending on toggle, with waitReset as the amount.
              battle.dispatchEvent(toggle == 0 ? 14 : 15, eventValue, waitReset, actionTarget);
              hitFlag = false;
            }
            break finish;
          case 42:
            if (hitFlag) {
              // Counts hits and fires once the count reaches waitTarget; with waitTarget 0 it
              // never fires.
              pendingCount++;
              hitFlag = false;
              if (waitTarget > 0 && pendingCount >= waitTarget) {
                trigger();
                actorCount--;
                setState(99);
                addPending(this);
              }
            }
            break finish;
          case 44:
            if (state == 1) {
              oldX = this.xFixed;
              oldY = this.yFixed;
              if (GameScreen.frameCounter - lastActionTick >= stepDelay) {
                frameIndex = (frameIndex + 1) % frameTotal;
                lastActionTick = GameScreen.frameCounter;
              }
              switch (dir) {
              case 0:
                this.yFixed -= stepSpeed;
                break;
              case 2:
                this.xFixed += stepSpeed;
                break;
              case 4:
                this.yFixed += stepSpeed;
                break;
              case 6:
                this.xFixed -= stepSpeed;
                break;
              default:
                break;
              }
              // Reverses when the step hits a wall or leaves the owner's hit box; child holds the
              // owner for this type.
              int pixelX = this.xFixed >> 8;
              int pixelY = this.yFixed >> 8;
              if (battle.computeMoveMask(this) != 0 || pixelX <= child.centerX - child.anchorX + child.hitOffsetX
                  || pixelX >= child.centerX - child.anchorX + child.hitOffsetX + child.hitWidth || pixelY <= child.centerY - child.anchorY + child.hitOffsetY
                  || pixelY >= child.centerY - child.anchorY + child.hitOffsetY + child.hitHeight) {
                this.xFixed = oldX;
                this.yFixed = oldY;
                dir = (dir + 4) % 8;
              }
            }
            break finish;
          case 62:
            // A broken obstacle queues itself, fires its event and clears the high bits of the
            // tile under it.
            if (state == 0 && hp <= 0) {
              addPending(this);
              actorCount--;
              trigger();
              int footX = centerX - anchorX + hitOffsetX + (hitWidth >> 1);
              int footY = centerY - anchorY + hitOffsetY + hitHeight;
              int tileX = footX / 24;
              int tileY = footY / 24;
              battle.tileGrid[tileX][tileY] = (short) (battle.tileGrid[tileX][tileY] & 0xfff);
            }
            break finish;
          case 63:
            if (state == 0) {
              // An opened node loses one hp every 3 frames on top of shot damage; frameIndex 3 -
              // hp shows the damage, e.g. hp 1 shows frame 2.
              if (gateOpen && GameScreen.frameCounter - lastActionTick >= 3) {
                hp--;
                lastActionTick = GameScreen.frameCounter;
                hitFlag = false;
              }
              frameIndex = 3 - hp;
              if (hp <= 0) {
                setState(5);
                lastActionTick = GameScreen.frameCounter;
                // The node counts itself off the scene's total when destroyed.
                battle.nodeCount--;
              }
              break finish;
            }
            if (state == 5) {
              // Runs frames up one per frame through 12 before switching to the destroyed loop.
              if (GameScreen.frameCounter - lastActionTick >= 1) {
                frameIndex++;
                lastActionTick = GameScreen.frameCounter;
              }
              if (frameIndex >= 12) {
                setState(1);
                lastActionTick = GameScreen.frameCounter;
              }
              break finish;
            }
            if (state == 1) {
              frameIndex = (frameIndex + 1) % frameTotal;
            }
            break finish;
          case 96:
          case 97:
          case 98:
          case 99:
            // Effects advance one frame per frame; the wrap back to 0 ends them. An effect created
            // hidden becomes visible on its first step.
            if (state == 98 && GameScreen.frameCounter - lastActionTick >= 1) {
              frameIndex = (frameIndex + 1) % frameTotal;
              lastActionTick = GameScreen.frameCounter;
              if (frameIndex == 0) {
                setState(99);
                addPending(this);
                actorCount--;
              } else if (!visible) {
                visible = true;
              }
            }
            break finish;
          case 100:
          case 102:
          case 103:
          case 104:
          case 106:
            // These shots skip segment syncing and the clearEnemies check.
            break shotMove;
          case 101:
          case 105:
            break;
          case 120:
          case 121:
            break clearCheck;
          case 122:
            if (state == 1) {
              // The extra +1 on lastActionTick lengthens each shell frame by one. Two frames
              // before the end the shell lands: it stops moving and drops back to its original
              // layer.
              if (GameScreen.frameCounter - lastActionTick >= stepDelay) {
                frameIndex = (frameIndex + 1) % frameTotal;
                lastActionTick = GameScreen.frameCounter + 1;
                if (frameIndex == frameTotal - 2) {
                  stepPx = 0;
                  stepSpeed = 0;
                  swaySpeed = 0;
                  stepDelay = 2;
                  layer--;
                }
              }
              // The wrap to frame 0 means the landing animation has played out.
              if (frameIndex == 0) {
                setState(3);
              }
              this.yFixed += swaySpeed;
              swayPos += swaySpeed;
              // Reverses the sway at half the range. Example: range 16384 and speed -256 reverse
              // after 32 frames.
              if (swayRange >> 1 <= Math.abs(swayPos)) {
                swaySpeed = -swaySpeed;
              }
            }
            break;
          case 500:
          case 501:
          case 502:
          case 503:
          case 504:
          case 505:
            if (this != battle.hero) {
              updateMovement();
            }
            handleCollisionState();
            break finish;
          default:
            break finish;
          }
          // linked segments share the state of their head shot
          if (state == 3 && children != null) {
            for (int i = 0; i < children.length; i++) {
              if (children[i] != null) {
                children[i].setState(3);
              }
            }
          } else if (child != null && child.type == type) {
            setState(child.state);
          }
          // A head shot ends as soon as any of its segments is missing, exploding or dead.
          if (state != 3 && children != null) {
            for (int i = 0; i < children.length; i++) {
              if (children[i] == null || children[i].state == 3 || children[i].dead) {
                setState(3);
                return;
              }
            }
          }
        }
        // With clearEnemies set, every shot reaching this point explodes. updateAi does the same
        // for every enemy except type 19.
        if (battle.clearEnemies) {
          setState(3);
        }
      }
      // A finished shot leaves its end effect, gives back its count and is queued for removal.
      if (state == 3) {
        if (effectSprites != null) {
          new Actor(98, effectSprites, this);
        }
        projectileCount--;
        setState(99);
        addPending(this);
      } else if (state == 1) {
        oldX = this.xFixed;
        oldY = this.yFixed;
        int probeX = this.xFixed;
        int probeY = this.yFixed;
        // Distance is kept per axis in pixels, so a diagonal shot ends when either axis reaches
        // the range. Example: range 96 at 10 px per frame ends after about ten frames.
        if (lastCenterX != centerX) {
          travelledX += Math.abs(lastCenterX - centerX);
          lastCenterX = centerX;
        }
        if (lastCenterY != centerY) {
          this.travelledY += Math.abs(lastCenterY - centerY);
          lastCenterY = centerY;
        }
        // Shells end by their animation instead. Other shots also end when their owner is
        // exploding.
        if (type != 122 && (travelledX >= maxDistance || this.travelledY >= maxDistance || child != null && child.state == 3)) {
          setState(3);
          return;
        }
        if (frameTotal > 1 && GameScreen.frameCounter - lastActionTick >= stepDelay) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
        if (type == 104) {
          // Type 104 shots are jittered by randomInt(5) pixels on each axis every frame.
          this.xFixed += GameScreen.randomInt(5) << 8;
          this.yFixed += GameScreen.randomInt(5) << 8;
        }
        // probeX and probeY stay at the half-step point, which is only used by the fast-shot test.
        switch (dir) {
        case 0:
          this.yFixed -= stepSpeed;
          probeY -= halfStep;
          break;
        case 1:
          this.xFixed += stepSpeed;
          probeX += halfStep;
          this.yFixed -= stepSpeed;
          probeY -= halfStep;
          break;
        case 2:
          this.xFixed += stepSpeed;
          probeX += halfStep;
          break;
        case 3:
          this.xFixed += stepSpeed;
          probeX += halfStep;
          this.yFixed += stepSpeed;
          probeY += halfStep;
          break;
        case 4:
          this.yFixed += stepSpeed;
          probeY += halfStep;
          break;
        case 5:
          this.xFixed -= stepSpeed;
          probeX -= halfStep;
          this.yFixed += stepSpeed;
          probeY += halfStep;
          break;
        case 6:
          this.xFixed -= stepSpeed;
          probeX -= halfStep;
          break;
        case 7:
          this.xFixed -= stepSpeed;
          probeX -= halfStep;
          this.yFixed -= stepSpeed;
          probeY -= halfStep;
          break;
        default:
          break;
        }
        Actor hit;
        // fast shots also test the half-step point so they do not tunnel through targets
        if ((hit = stepSpeed < 1280 ? findNeighbour() : findCollisionAt(probeX, probeY)) != null || battle.computeMoveMask(this) != 0) {
          // Player shots. A non-piercing shot ends on contact. An enemy takes damage unless its hp
          // is -1, and the owner is credited with the hit, the reward and any kill. A piercing
          // shot does not hit the same enemy twice in a row.
          if (role == 2) {
            if (hit != null) {
              if (!piercing) {
                setState(3);
              }
              if (hit.role == 1 && (piercing && lastTarget != hit || !piercing)) {
                if (hit.hp != -1) {
                  if (piercing && effectSprites != null) {
                    new Actor(98, effectSprites, this);
                  }
                  child.hitsDealt++;
                  lastTarget = hit;
                  hit.hp -= damage;
                  if (hit.hp <= 0) {
                    hit.setState(3);
                    child.reward += hit.reward;
                    hit.reward = 0;
                    child.killCount++;
                  }
                }
                // Knockback: the enemy is pushed half its own step along the shot's facing, except
                // the listed types, and the push is undone if it lands in a wall.
                if (hit.type != 19 && hit.type != 2 && hit.type != 4 && hit.type != 17 && hit.type != 18) {
                  int hitX = hit.xFixed;
                  int hitY = hit.yFixed;
                  switch (dir) {
                  case 0:
                    hit.yFixed -= hit.halfStep;
                    break;
                  case 1:
                    hit.xFixed += hit.halfStep;
                    hit.yFixed -= hit.halfStep;
                    break;
                  case 2:
                    hit.xFixed += hit.halfStep;
                    break;
                  case 3:
                    hit.xFixed += hit.halfStep;
                    hit.yFixed += hit.halfStep;
                    break;
                  case 4:
                    hit.yFixed += hit.halfStep;
                    break;
                  case 5:
                    hit.xFixed -= hit.halfStep;
                    hit.yFixed += hit.halfStep;
                    break;
                  case 6:
                    hit.xFixed -= hit.halfStep;
                    break;
                  case 7:
                    hit.xFixed -= hit.halfStep;
                    hit.yFixed -= hit.halfStep;
                    break;
                  default:
                    break;
                  }
                  if (battle.computeMoveMask(hit) != 0) {
                    hit.xFixed = hitX;
                    hit.yFixed = hitY;
                  }
                  hit.centerX = hit.xFixed >> 8;
                  hit.centerY = hit.yFixed >> 8;
                }
              } else if (hit.role == 6) {
                // Obstacles take one hp per hit and are flagged for their own update; piercing
                // shots end on them together with their segments.
                if (hit.state == 0 && !hitFlag) {
                  child.hitsDealt++;
                  hit.hp--;
                  hit.hitFlag = true;
                  if (hit.hp <= 0) {
                    child.reward += hit.reward;
                    hit.reward = 0;
                  }
                  if (piercing) {
                    setState(3);
                    if (children != null) {
                      for (int i = 0; i < children.length; i++) {
                        children[i].setState(3);
                      }
                    }
                  }
                }
              } else if (hit.role == 7) {
                // A switch records the hit and the shot ends with its segments.
                child.hitsDealt++;
                hit.hitFlag = true;
                setState(3);
                if (children != null) {
                  for (int i = 0; i < children.length; i++) {
                    children[i].setState(3);
                  }
                }
              } else if (hit.role == 3) {
                // Player shots cancel enemy shots they meet.
                hit.setState(3);
              }
            } else {
              // A wall with no actor ends the shot.
              setState(3);
            }
          } else {
            // Role 3 enemy shots end on any wall or actor contact. A unit they hit loses damage
            // unless invulnerable is set, and a non-piercing unit shot they meet is cancelled.
            setState(3);
            if (hit != null) {
              if (hit.role == 0) {
                if (!battle.invulnerable) {
                  hit.hp -= damage;
                }
                if (hit.hp <= 0) {
                  hit.setState(3);
                }
              } else if (hit.role == 2 && !hit.piercing) {
                hit.setState(3);
              }
            }
          }
        }
      }
    }
    // Moving actors recompute pixel centre, cell and on-screen state from the fixed position. The
    // visible area is 176 px wide and ends at battle.viewHeight.
    if (!stationary) {
      int moved = 0;
      if (this.xFixed != oldX || this.yFixed != oldY) {
        centerX = this.xFixed >> 8;
        centerY = this.yFixed >> 8;
        cellX = centerX / 24;
        cellY = centerY / 24;
        if (centerX + anchorX >= cameraX && centerY + anchorY >= cameraY && centerX - anchorX <= cameraX + 176 && centerY - anchorY <= cameraY + battle.viewHeight) {
          visible = true;
        } else {
          visible = false;
        }
        moved = 1;
      }
      // Actors that did not move still refresh visibility while the camera moves, when they are
      // items, obstacles, idle or moving, or types 18 and 19; spawners and the sprite-less types
      // are left out.
      if (moved == 0 && (role == 5 || role == 6 || state == 0 || state == 1 || type == 18 || type == 19) && type != 35 && type != 29
          && type != 42 && type != 40 && type != 41) {
        if (centerX + anchorX >= cameraX && centerY + anchorY >= cameraY && centerX - anchorX <= cameraX + 176 && centerY - anchorY <= cameraY + battle.viewHeight) {
          visible = true;
        } else {
          visible = false;
        }
      }
    }
  }

  /**
   * Overlap test at the current position only. It passes (0, 0) as the next position, so the scan
   * runs unless the actor sits exactly at fixed (0, 0).
   */
  public Actor findNeighbour()
  {
    return findCollision(0, 0, false);
  }

  /**
   * Targeting for type 7; the same logic as seekTarget. It acquires the nearest unit in range and
   * drops a target that leaves range, dies or explodes. With no target it wanders in state 1;
   * otherwise it heads for the target's position.
   */
  public void chaseTarget()
  {
    if (state == 3) {
      return;
    }
    if (leader == null) {
      leader = findNearestTarget();
    } else if (!GameScreen.circleHitsRect(leader.centerX - leader.anchorX + leader.hitOffsetX, leader.centerY - leader.anchorY + leader.hitOffsetY, leader.centerX - leader.anchorX + leader.hitOffsetX + leader.hitWidth,
        leader.centerY - leader.anchorY + leader.hitOffsetY + leader.hitHeight, centerX, centerY, contactRadius) || leader.dead || leader.state == 3) {
      leader = null;
    }
    if (leader == null) {
      setState(1);
      return;
    }
    leaderSnapX = leader.xFixed;
    leaderSnapY = leader.yFixed;
    leaderDirSnap = leader.dir;
    followLeader(false);
    chooseDirection();
  }

  /**
   * Chooses the steering routine by type; types 2, 4 and 16 run on timers in updateAi only.
   */
  public void think()
  {
    switch (type) {
    case 2:
    case 4:
    case 16:
      break;
    case 3:
      lurk();
      break;
    case 7:
      chaseTarget();
      break;
    case 17:
    case 18:
      guard();
      break;
    case 19:
      faceLeader();
      break;
    default:
      seekTarget();
      break;
    }
  }

  /**
   * Type 3 waits in ambush. With no target it rests for 8 frames and then wanders for 32, over and
   * over. With a target it steers towards it. Nothing changes while it is exploding or lunging.
   */
  public void lurk()
  {
    if (state != 3 && state != 2) {
      if (leader == null) {
        leader = findNearestTarget();
      } else if (!GameScreen.circleHitsRect(leader.centerX - leader.anchorX + leader.hitOffsetX, leader.centerY - leader.anchorY + leader.hitOffsetY, leader.centerX - leader.anchorX + leader.hitOffsetX + leader.hitWidth,
          leader.centerY - leader.anchorY + leader.hitOffsetY + leader.hitHeight, centerX, centerY, contactRadius) || leader.dead || leader.state == 3) {
        leader = null;
      }
      if (leader == null) {
        if (state == 0) {
          if (GameScreen.frameCounter - lastRetryTick >= 8) {
            setState(1);
            lastRetryTick = GameScreen.frameCounter;
          }
        } else if (state == 1 && GameScreen.frameCounter - lastRetryTick >= 32) {
          setState(0);
          lastRetryTick = GameScreen.frameCounter;
        }
        return;
      }
      leaderSnapX = leader.xFixed;
      leaderSnapY = leader.yFixed;
      leaderDirSnap = leader.dir;
      followLeader(false);
      chooseDirection();
      return;
    }
  }

  /**
   * True when the companion stands in this cell or one of the eight around it; a waiting companion
   * never counts.
   */
  private boolean isCompanionAdjacent()
  {
    Actor companion = battle.companion;
    if (companion == null) {
      return false;
    }
    if (companion.companionWaiting) {
      return false;
    }
    return companion.cellX == cellX - 1 && companion.cellY == cellY - 1 || companion.cellX == cellX && companion.cellY == cellY - 1
        || companion.cellX == cellX + 1 && companion.cellY == cellY - 1 || companion.cellX == cellX - 1 && companion.cellY == cellY || companion.cellX == cellX && companion.cellY == cellY
        || companion.cellX == cellX + 1 && companion.cellY == cellY || companion.cellX == cellX - 1 && companion.cellY == cellY + 1
        || companion.cellX == cellX && companion.cellY == cellY + 1 || companion.cellX == cellX + 1 && companion.cellY == cellY + 1;
  }

  /**
   * Boss turret: always idle, turns towards the leader when in sight and shows frame 1 for up and
   * down, frame 0 for the left-side facings 5 to 7 and frame 2 for 1 to 3.
   */
  public void faceLeader()
  {
    if (state == 3) {
      return;
    }
    if (leader == null) {
      leader = battle.hero;
    }
    if (state != 0) {
      setState(0);
    }
    checkSightDirection();
    if (dir != 0 && dir != 4) {
      if (dir != 7 && dir != 6 && dir != 5) {
        frameIndex = 2;
      } else {
        frameIndex = 0;
        System.out.println("mmmmmmmm");
      }
    } else {
      frameIndex = 1;
    }
  }

  /**
   * Returns 0 when no ray reaches the leader, 1 when one does with a clear path, and 2 when a wall
   * blocks it. Rays of contactRadius length are tested only towards the leader's side, in this
   * order: left, left diagonal, up, right, right diagonal, down. The first ray that meets the
   * leader's hit box wins. leader must be set. On 1 the actor turns to that ray.
   */
  public int checkSightDirection()
  {
    int result = 0;
    int sightDir = 0;
    if (leader.xFixed < xFixed) {
      if (GameScreen.segmentHitsRect(xFixed, yFixed, xFixed - contactRadiusFixed, yFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
        result = 1;
        sightDir = 6;
      }
      if (result != 1 && leader.yFixed < yFixed) {
        if (GameScreen.segmentHitsRect(xFixed, yFixed, xFixed - contactRadiusFixed, yFixed - contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
          result = 1;
          sightDir = 7;
        }
      } else if (result != 1 && leader.yFixed > yFixed
          && GameScreen.segmentHitsRect(xFixed, yFixed, xFixed - contactRadiusFixed, yFixed + contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
        result = 1;
        sightDir = 5;
      }
    }
    if (result != 1 && leader.yFixed < yFixed
        && GameScreen.segmentHitsRect(xFixed, yFixed, xFixed, yFixed - contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
      result = 1;
      sightDir = 0;
    }
    if (result != 1 && leader.xFixed > xFixed) {
      if (GameScreen.segmentHitsRect(xFixed, yFixed, xFixed + contactRadiusFixed, yFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
        result = 1;
        sightDir = 2;
      }
      if (result != 1 && leader.yFixed < yFixed) {
        if (GameScreen.segmentHitsRect(xFixed, yFixed, xFixed + contactRadiusFixed, yFixed - contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
          result = 1;
          sightDir = 1;
        }
      } else if (result != 1 && leader.yFixed > yFixed
          && GameScreen.segmentHitsRect(xFixed, yFixed, xFixed + contactRadiusFixed, yFixed + contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
        result = 1;
        sightDir = 3;
      }
    }
    if (result != 1 && leader.yFixed > yFixed
        && GameScreen.segmentHitsRect(xFixed, yFixed, xFixed, yFixed + contactRadiusFixed, leader.xFixed - leader.fixedAnchorX + leader.fixedHitOffX, leader.yFixed - leader.fixedAnchorY + leader.fixedHitOffY, leader.fixedHitW, leader.fixedHitH)) {
      result = 1;
      sightDir = 4;
    }
    if (result == 1) {
      // walk a 16x16 probe towards the target; a wall on the way blocks the sight
      int probeX = this.centerX;
      int probeY = this.centerY;
      int stepX = 0;
      int stepY = 0;
      int distance = GameScreen.approxDistance(leader.centerX <= probeX ? probeX - leader.centerX : leader.centerX - probeX, leader.centerY <= probeY ? probeY - leader.centerY : leader.centerY - probeY);
      switch (sightDir) {
      case 0:
        stepY = -1;
        break;
      case 1:
        stepY = -1;
        stepX = 1;
        break;
      case 2:
        stepX = 1;
        break;
      case 3:
        stepX = 1;
        stepY = 1;
        break;
      case 4:
        stepY = 1;
        break;
      case 5:
        stepY = 1;
        stepX = -1;
        break;
      case 6:
        stepX = -1;
        break;
      case 7:
        stepX = -1;
        stepY = -1;
        break;
      default:
        break;
      }
      int targetLeft = leader.centerX - leader.anchorX + leader.hitOffsetX;
      int targetTop = leader.centerY - leader.anchorY + leader.hitOffsetY;
      int targetRight = leader.hitWidth + targetLeft;
      int targetBottom = leader.hitHeight + targetTop;
      // Probe steps go up to the approximate distance plus 8 pixels, and stop early once the probe
      // overlaps the target box.
      for (int n = 0; n < distance + 8; n++) {
        probeX += stepX;
        probeY += stepY;
        // The edge mask is tested for the probe box in the ray's facing; any set bit means the
        // wall cuts the line.
        if (battle.computeEdgeMask(probeX - 8, probeY - 8, 16, 16, true, layer, sightDir) != 0) {
          result = 2;
          break;
        }
        int probeRight = probeX - 8 + 16;
        int probeBottom = probeY - 8 + 16;
        if ((targetRight < targetLeft || targetRight > probeX - 8) && (targetBottom < targetTop || targetBottom > probeY - 8) && (probeRight < probeX - 8 || probeRight > targetLeft)
            && (probeBottom < probeY - 8 || probeBottom > targetTop)) {
          break;
        }
      }
    }
    if (result == 1) {
      dir = sightDir;
    }
    return result;
  }

  /**
   * In state 0 it fires a ring of eight every 20 frames, one shot every 11 frames otherwise, and a
   * heavy shot every 35. In state 3 explosions appear at random points, invulnerable and
   * clearEnemies are set, and 90 frames after it entered state 3 it is removed and the outro
   * starts.
   */
  public void spawnTick()
  {
    if (state == 0) {
      // The ring rotates dir through all eight facings, since shots copy the source's facing, then
      // restores it.
      if (GameScreen.frameCounter % 20 == 0) {
        int oldDir = this.dir;
        for (int d = 0; d < 8; d++) {
          this.dir = d;
          new Actor(childType, battle.burstShotSprites, this);
        }
        this.dir = oldDir;
        lastSpawnTick = GameScreen.frameCounter;
      } else if (leader != null && GameScreen.frameCounter % 11 == 0) {
        new Actor(childType, battle.turretShotSprites, this);
      }
      // The heavy shot needs 35 frames since the last one and a frame count that is a multiple of
      // 35.
      if (leader != null && GameScreen.frameCounter - lastRetryTick >= 35 && GameScreen.frameCounter % 35 == 0) {
        new Actor(childType, battle.enemyMissileSprites, this);
        lastRetryTick = GameScreen.frameCounter;
      }
    } else if (state == 3) {
      // Each dying frame adds an explosion at a random offset; the effect's hit box is empty, so
      // the range is the boss's own box.
      child = new Actor(99, effectSprites, this);
      int offsetX = GameScreen.randomInt(hitWidth + (child.hitWidth << 1));
      int offsetY = GameScreen.randomInt(hitHeight + (child.hitHeight << 1));
      child.placeAt(centerX + offsetX, centerY + offsetY, false, layer + 1);
      if (GameScreen2.vibrationEnabled) {
        GameScreen2.vibrate(500);
      }
      battle.invulnerable = true;
      battle.clearEnemies = true;
      battle.hero.savedHp = battle.hero.hp;
      battle.companion.savedHp = battle.companion.hp;
      // Frames are timed from when state 3 began: 0 until 20 frames, 1 until 40, 2 from then on,
      // and removal at 90.
      if (GameScreen.frameCounter - lastActionTick < 20) {
        frameIndex = 0;
        System.out.println("22222222222222222");
      } else if (GameScreen.frameCounter - lastActionTick < 40) {
        frameIndex = 1;
      } else if (GameScreen.frameCounter - lastActionTick < 60) {
        frameIndex = 2;
      } else if (GameScreen.frameCounter - lastActionTick >= 90) {
        enemyCount--;
        setState(99);
        addPending(this);
        battle.gameComplete = true;
        battle.outroActive = true;
      }
    }
  }

  /**
   * Returns the nearest candidate whose hit box meets this actor's sight circle, or null. Units
   * look for enemies on the same layer that are not exploding, leaving out types 16 and 44. Other
   * actors check the hero and then the companion. Distance is approxDistance of the centre gaps,
   * and a tie keeps the first found.
   */
  public Actor findNearestTarget()
  {
    Actor nearest = null;
    Actor candidate = head;
    int bestDistance = -1;
    if (role == 0) {
      for (; candidate != null; candidate = candidate.next) {
        if (!candidate.dead && candidate.role == 1 && candidate.type != 16 && candidate.type != 44 && candidate.layer == layer && candidate.state != 3
            && GameScreen.circleHitsRect(candidate.centerX - candidate.anchorX + candidate.hitOffsetX, candidate.centerY - candidate.anchorY + candidate.hitOffsetY, candidate.centerX - candidate.anchorX + candidate.hitOffsetX + candidate.hitWidth,
            candidate.centerY - candidate.anchorY + candidate.hitOffsetY + candidate.hitHeight, centerX, centerY, contactRadius)) {
          int distance = GameScreen.approxDistance(Math.abs(centerX - candidate.centerX), Math.abs(centerY - candidate.centerY));
          if (nearest == null || distance < bestDistance) {
            nearest = candidate;
            bestDistance = distance;
          }
        }
      }
    } else {
      // only the hero and then the companion are checked
      for (Actor unit = battle.hero; unit != null; unit = battle.companion) {
        if (!unit.dead && unit.layer == layer && GameScreen.circleHitsRect(unit.centerX - unit.anchorX + unit.hitOffsetX, unit.centerY - unit.anchorY + unit.hitOffsetY, unit.centerX - unit.anchorX + unit.hitOffsetX + unit.hitWidth,
            unit.centerY - unit.anchorY + unit.hitOffsetY + unit.hitHeight, centerX, centerY, contactRadius)) {
          int distance = GameScreen.approxDistance(Math.abs(centerX - unit.centerX), Math.abs(centerY - unit.centerY));
          if (nearest == null || distance < bestDistance) {
            nearest = unit;
            bestDistance = distance;
          }
        }
        if (unit != battle.hero) {
          break;
        }
      }
    }
    if (nearest != null) {
      return nearest;
    }
    return null;
  }

  /**
   * Default enemy targeting, the same logic as chaseTarget.
   */
  public void seekTarget()
  {
    if (state == 3) {
      return;
    }
    if (leader == null) {
      leader = findNearestTarget();
    } else if (!GameScreen.circleHitsRect(leader.centerX - leader.anchorX + leader.hitOffsetX, leader.centerY - leader.anchorY + leader.hitOffsetY, leader.centerX - leader.anchorX + leader.hitOffsetX + leader.hitWidth,
        leader.centerY - leader.anchorY + leader.hitOffsetY + leader.hitHeight, centerX, centerY, contactRadius) || leader.dead || leader.state == 3) {
      leader = null;
    }
    if (leader == null) {
      setState(1);
      return;
    }
    leaderSnapX = leader.xFixed;
    leaderSnapY = leader.yFixed;
    leaderDirSnap = leader.dir;
    followLeader(false);
    chooseDirection();
  }

  /**
   * Stationary shooters 17 and 18: idle with no target in range, attacking while the target is in
   * clear sight. Type 17 shows frame 1 on diagonal facings and frame 0 on straight ones.
   */
  public void guard()
  {
    if (state != 3 && state != 2) {
      if (leader == null) {
        leader = findNearestTarget();
      } else if (!GameScreen.circleHitsRect(leader.centerX - leader.anchorX + leader.hitOffsetX, leader.centerY - leader.anchorY + leader.hitOffsetY, leader.centerX - leader.anchorX + leader.hitOffsetX + leader.hitWidth,
          leader.centerY - leader.anchorY + leader.hitOffsetY + leader.hitHeight, centerX, centerY, contactRadius) || leader.dead || leader.state == 3) {
        leader = null;
      }
      if (leader == null) {
        if (state != 0) {
          setState(0);
        }
        return;
      }
      if (usesSight && checkSightDirection() == 1) {
        if (state != 2) {
          setState(2);
        }
      } else if (state != 0) {
        setState(0);
      }
      if (type == 17) {
        if (dir % 2 != 0) {
          frameIndex = 1;
        } else {
          frameIndex = 0;
          System.out.println("zzzzzzzz");
        }
      }
      return;
    }
  }

  /**
   * Drops both list ends; counters and pendingList are left as they are.
   */
  public static void clearAll()
  {
    head = null;
    tail = null;
    System.gc();
  }

  /**
   * Clamps variant to the last table entry and resets hp and speed. Example: variant 5 with three
   * entries becomes 2.
   */
  public void refreshStats()
  {
    if (variant >= unitStats[type - 500][4].length) {
      variant = unitStats[type - 500][4].length - 1;
    }
    maxHp = hp = unitStats[type - 500][4][variant];
    stepPx = (stepSpeed = unitStats[type - 500][1][variant]) >> 8;
  }

  /**
   * Unit state handling and movement. Attacks and specials end after their delays. Leaving waits
   * for the exit effect. The hero's death runs its respawn sequence, and reappearing waits for its
   * effect. Moving states step along dir one axis at a time against the tiles, then handle contact
   * with actors.
   */
  public void handleCollisionState()
  {
    if (state != 0) {
      if (state == 2) {
        if (GameScreen.frameCounter - lastRetryTick >= retryDelay) {
          setState(0);
        }
      } else if (state == 7) {
        setState(0);
      } else if (state != 1 && state != 5) {
        // When the exit effect is done the unit is removed. The hero also starts the companion's
        // 50-frame countdown to leave.
        if (state == 10) {
          if (child == null || child.state != 98) {
            if (this == battle.hero) {
              battle.companion.pendingReset = true;
              battle.companion.pendingResetTick = GameScreen.frameCounter;
            }
            child = null;
            setState(99);
            stationary = false;
          }
        } else if (state == 3) {
          ready = false;
        } else if (state == 11) {
          if (this == battle.hero) {
            // Lives below zero end the game through battle.setState(10).
            if (lives < 0) {
              battle.setState(10);
            } else {
              // The hero enters 11 not ready. Once its explosion is done it asks the scene to wait
              // and becomes ready; on the next frame it respawns at the checkpoint with full hp
              // and revives the companion.
              if (ready) {
                hp = maxHp;
                if (battle.companion.isAlive(true)) {
                  battle.companion.companionWaiting = false;
                }
                battle.restoreAt(BattleScene.spawnPoint);
                battle.hero.child.visible = false;
                if (battle.companion.child != null) {
                  battle.companion.child.visible = false;
                }
                battle.setPendingState(3, 0);
              }
              if (!ready) {
                if (child != null && child.state == 98) {
                  if (!child.visible) {
                    child.visible = true;
                  }
                } else {
                  battle.waitForState(5, 32);
                  ready = true;
                }
                visible = false;
              }
            }
          }
        } else if (state == 12) {
          // Reappearing ends when the effect finishes: shown again, idle and following the hero.
          if (child != null && child.state == 98) {
            if (!child.visible) {
              child.visible = true;
            }
          } else {
            visible = true;
            setState(0);
            leader = battle.hero;
            child = null;
          }
        }
      } else {
        prevX = this.xFixed;
        prevY = this.yFixed;
        int nextX = this.xFixed;
        int nextY = this.yFixed;
        switch (dir) {
        case 0:
          nextY -= stepSpeed;
          break;
        case 1:
          nextX += stepSpeed;
          nextY -= stepSpeed;
          break;
        case 2:
          nextX += stepSpeed;
          break;
        case 3:
          nextX += stepSpeed;
          nextY += stepSpeed;
          break;
        case 4:
          nextY += stepSpeed;
          break;
        case 5:
          nextX -= stepSpeed;
          nextY += stepSpeed;
          break;
        case 6:
          nextX -= stepSpeed;
          break;
        case 7:
          nextX -= stepSpeed;
          nextY -= stepSpeed;
          break;
        default:
          break;
        }
        byte maskX = 0;
        // fraction of a tile within which the unit slides around a corner
        int slideDivisor = 3;
        int slid = 0;
        // Steps x first, then y, so a wall on one axis still lets the other axis slide.
        this.xFixed = nextX;
        if (prevX != this.xFixed && (maskX = battle.computeMoveMask(this)) != 0) {
          if ((maskX & 1) != 0) {
            // Corner slide: moving left with only the top-left corner blocked and the box top
            // within a third of a tile of the tile's bottom moves the unit 1 px down. Example: y %
            // 24 = 17, which is at least 16, so it slides.
            if (dir == 6 && (maskX & 4) == 0 && ((this.yFixed >> 8) - anchorY + hitOffsetY) % 24 >= 24 - 24 / slideDivisor) {
              nextY += 256;
              slid = 1;
            }
            // Snaps so the box's left edge sits on the cell's left boundary.
            this.xFixed = cellX * 24 + anchorX - hitOffsetX << 8;
          } else if ((maskX & 2) != 0) {
            if (dir == 2 && (maskX & 8) == 0 && ((this.yFixed >> 8) - anchorY + hitOffsetY) % 24 >= 24 - 24 / slideDivisor) {
              nextY += 256;
              slid = 1;
            }
            // Snaps so the box's right side lands on the cell's last pixel column when anchorX is
            // half of spriteW.
            this.xFixed = (cellX + 1) * 24 - anchorX + (spriteW - (hitOffsetX + hitWidth)) - 1 << 8;
          } else if ((maskX & 4) != 0) {
            if (dir == 6 && (maskX & 1) == 0 && ((this.yFixed >> 8) - anchorY + hitOffsetY + hitHeight) % 24 <= 24 / slideDivisor) {
              nextY -= 256;
              slid = 1;
            }
            this.xFixed = cellX * 24 + anchorX - hitOffsetX << 8;
          } else if ((maskX & 8) != 0) {
            if (dir == 2 && (maskX & 2) == 0 && ((this.yFixed >> 8) - anchorY + hitOffsetY + hitHeight) % 24 <= 24 / slideDivisor) {
              nextY -= 256;
              slid = 1;
            }
            this.xFixed = (cellX + 1) * 24 - anchorX + (spriteW - (hitOffsetX + hitWidth)) - 1 << 8;
          }
        }
        byte maskY = 0;
        this.yFixed = nextY;
        if (prevY != this.yFixed && (maskY = battle.computeMoveMask(this)) != 0) {
          if ((maskY & 1) != 0) {
            if (dir == 0 && (maskY & 2) == 0 && ((this.xFixed >> 8) - anchorX + hitOffsetX) % 24 >= 24 - 24 / slideDivisor) {
              this.xFixed += 256;
              slid = 1;
            }
            // Vertical walls snap the same way against the cell's top or bottom boundary.
            this.yFixed = cellY * 24 + anchorY - hitOffsetY << 8;
          } else if ((maskY & 2) != 0) {
            if (dir == 0 && (maskY & 1) == 0 && ((this.xFixed >> 8) - anchorX + hitOffsetX + hitWidth) % 24 <= 24 / slideDivisor) {
              this.xFixed -= 256;
              slid = 1;
            }
            this.yFixed = cellY * 24 + anchorY - hitOffsetY << 8;
          } else if ((maskY & 4) != 0) {
            if (dir == 4 && (maskY & 8) == 0 && ((this.xFixed >> 8) - anchorX + hitOffsetX) % 24 >= 24 - 24 / slideDivisor) {
              this.xFixed += 256;
              slid = 1;
            }
            this.yFixed = (cellY + 1) * 24 - anchorY + (spriteH - (hitOffsetY + hitHeight)) - 1 << 8;
          } else if ((maskY & 8) != 0) {
            if (dir == 4 && (maskY & 4) == 0 && ((this.xFixed >> 8) - anchorX + hitOffsetX + hitWidth) % 24 <= 24 / slideDivisor) {
              this.xFixed -= 256;
              slid = 1;
            }
            this.yFixed = (cellY + 1) * 24 - anchorY + (spriteH - (hitOffsetY + hitHeight)) - 1 << 8;
          }
        }
        int stop = 0;
        Actor hit;
        // The companion ignores type 64 items.
        if ((hit = findNeighbour()) != null && (this != battle.companion || hit.type != 64)) {
          // Items: event 0 with the item's pickupId, then the item's reward. Type 65 gives a life
          // or gold, 66 heals up to maxHp, 36 sets the checkpoint, 69 raises the weapon level up
          // to 3, 67 adds ammo up to 6, and types 20 to 26 apply their action. An item with
          // actionKind 23 marks the contact as not blocking.
          if (hit.role == 5) {
            battle.dispatchEvent(0, hit.pickupId, -1, -1);
            reward += hit.reward;
            hit.reward = 0;
            if (hit.type == 65) {
              if (hit.gateOpen) {
                lives++;
              } else {
                battle.goldPool += hit.goldAmount;
              }
            } else if (hit.type == 66) {
              hp += hit.healAmount;
              if (hp > maxHp) {
                hp = maxHp;
              }
            } else if (hit.type == 36) {
              BattleScene.spawnPoint[0] = hit.centerX;
              BattleScene.spawnPoint[1] = hit.centerY;
              BattleScene.spawnPoint[2] = hit.layer;
              // isAlive(false) only asks: false means the companion is waiting.
              // isAlive(true) then revives it if it has lives left, so it reappears at the
              // checkpoint.
              if (!battle.companion.isAlive(false) && battle.companion.isAlive(true)) {
                battle.companion.visible = false;
                battle.companion.placeAt(BattleScene.spawnPoint[0], BattleScene.spawnPoint[1], false, BattleScene.spawnPoint[2]);
                battle.companion.setState(12);
              }
            } else if (hit.type == 69) {
              if (weaponLevel < 3) {
                weaponLevel++;
                damage = weaponLevels[unitType][weaponLevel][0];
                maxDistance = weaponLevels[unitType][weaponLevel][1] * 24;
                shotCount = weaponLevels[unitType][weaponLevel][2];
              }
            } else if (hit.type == 67) {
              if (ammoCount < 6) {
                ammoCount++;
              }
            } else if (hit.type >= 20 && hit.type <= 26) {
              battle.applyAction(this, hit.type);
            } else if (hit.actionKind == 23) {
              stop = 1;
            }
          } else if (hit.role == 1) {
            // Body contact kills any enemy except the boss and costs the unit 5 hp; the boss
            // blocks instead.
            if (hit.type != 19) {
              hit.setState(3);
              killCount++;
              hp -= 5;
              if (hp <= 0) {
                setState(3);
              }
            } else {
              this.xFixed = prevX;
              this.yFixed = prevY;
            }
          } else if (hit.role == 8) {
            this.xFixed = prevX;
            this.yFixed = prevY;
          } else {
            this.xFixed = prevX;
            this.yFixed = prevY;
          }
        }
        // Marks the unit blocked for an actor contact or an unslid wall. When both an actor and a
        // wall stopped it, the blocked axis is also rolled back.
        if ((hit != null || (maskX != 0 || maskY != 0) && slid == 0) && stop == 0) {
          blocked = true;
          if (hit != null && maskX != 0) {
            this.xFixed = prevX;
          }
          if (hit != null && maskY != 0) {
            this.yFixed = prevY;
          }
        }
        // Walk animation steps every 4 frames.
        if (GameScreen.frameCounter - lastActionTick >= 4) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
      }
    }
  }

  /**
   * Default enemy step. Touching a unit explodes this enemy and costs the unit 5 hp unless
   * invulnerable is set. Any other block undoes the step and, with no target, draws a new random
   * direction that differs from the current one and from the blocker's.
   */
  public void moveAndCollide()
  {
    if (state != 0) {
      // An attack ends after retryDelay frames.
      if (state == 2) {
        if (GameScreen.frameCounter - lastRetryTick >= retryDelay) {
          setState(0);
        }
      } else if (state == 3) {
        // Exploding leaves a type 99 effect, which queues this enemy for removal.
        new Actor(99, effectSprites, this);
        enemyCount--;
        setState(99);
      } else if (state == 1 || state == 5) {
        prevX = xFixed;
        prevY = yFixed;
        switch (dir) {
        case 0:
          yFixed -= stepSpeed;
          break;
        case 1:
          xFixed += stepSpeed;
          yFixed -= stepSpeed;
          break;
        case 2:
          xFixed += stepSpeed;
          break;
        case 3:
          xFixed += stepSpeed;
          yFixed += stepSpeed;
          break;
        case 4:
          yFixed += stepSpeed;
          break;
        case 5:
          xFixed -= stepSpeed;
          yFixed += stepSpeed;
          break;
        case 6:
          xFixed -= stepSpeed;
          break;
        case 7:
          xFixed -= stepSpeed;
          yFixed -= stepSpeed;
          break;
        default:
          break;
        }
        Actor hit = null;
        if (battle.computeMoveMask(this) != 0 || (hit = findNeighbour()) != null) {
          if (hit != null && hit.role == 0) {
            setState(3);
            if (!battle.invulnerable) {
              hit.hp -= 5;
              if (hit.hp <= 0) {
                hit.setState(3);
              }
            }
          } else {
            xFixed = prevX;
            yFixed = prevY;
            if (leader == null) {
              int newDir;
              for (newDir = GameScreen.randomBelow(8); newDir == dir || hit != null && newDir == hit.dir; newDir = GameScreen.randomBelow(8)) {
              }
              dir = newDir;
            }
          }
        }
        // Animation steps every stepDelay frames while moving.
        if (GameScreen.frameCounter - lastActionTick >= stepDelay) {
          frameIndex = (frameIndex + 1) % frameTotal;
          lastActionTick = GameScreen.frameCounter;
        }
      }
    }
  }
}
