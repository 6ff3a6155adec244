/*
 * Models a game actor as a MIDP Sprite whose behaviour is chosen by kind and moveType. Kinds 1 to
 * 14 take hit points, damage, score and animation from per-kind tables, and items reach applyItem
 * as kind minus 17. A constructor or initSprite sets the geometry and calls reset, which picks the
 * starting animation and health; setLayers must also run before getGroundCell is used.
 * updateAndCollide runs once per update with the view rectangle and the player. It culls far-off
 * actors, handles contact with the player, moves the actor through moveBy, advances the animation
 * and turns at edges, while takeDamage scales damage by GameCanvas.level and credits score on
 * death. The static random and projectiles are shared by every instance.
 */
package unnamed;

import EvsaRen.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class Creature extends Sprite {
  public boolean hidden;
  /**
   * Shared by all instances, created lazily in reset and reseeded from the clock on every reset.
   */
  public static Random random;

  public LayerManager layers;
  /**
   * Column of animTable for this kind, from 0 to 9. The value -1 means no action is running, and
   * only then does setState take effect.
   */
  public int state;
  /**
   * Set only when changeState refuses a change; changeState reads it before restarting jumpTimer
   * for state 3.
   */
  public int prevState;
  /**
   * Selects the branch of updateAndCollide: 0 is an ordinary creature, 1 and 2 reverse at marker
   * cells vertically or horizontally, 3 and 4 are stationary or sinking, 5 reacts to touch, 6 does
   * nothing and 7 is a pickup.
   */
  public int moveType;
  public boolean dead;
  public int frameDivisor;
  /**
   * Frames advance when frameTimer reaches frameDelay. With frameDelay 2 the timer goes 0, 1, 2,
   * so the frame steps on every third update.
   */
  public int frameDelay;
  public int frameTimer;
  public TiledLayer collisionLayer;
  public TiledLayer groundLayer;
  public int health;
  /**
   * Pixels fallen per update in state 3. It grows by one each update from 1 and is capped at cell
   * height minus 2.
   */
  public int jumpTimer = 0;
  /**
   * Negative faces left with no transform; positive faces right with the mirror transform.
   */
  public int facing = 0;
  public int velX = 0;
  /**
   * Per-update displacement for moveType 1, 2 and 4; velY starts at -2, which is upward.
   */
  public int velY = -2;
  public int kind = -1;

  /**
   * Counted down by updateInvulnerable; the value 20 from setInvulnerable gives 21 visibility
   * toggles.
   */
  public int blinkTimer;
  public boolean invulnerable;
  /**
   * Y that moveType 4 climbs back to when nothing rides it.
   */
  public int groundY;
  /**
   * lastX and lastY hold the player's top-left corner when an attack starts, and state 7 homes
   * toward them.
   */
  public int lastX;
  public int lastY;
  /**
   * mapRows and mapCols are the map size in cells; moveBy clamps positions to it.
   */
  public int mapRows;
  public int mapCols;
  /**
   * Copied into PlayerSprite.doorIndex while moveType 5 is touched.
   */
  public int poolIndex;
  public int anchorCol;
  public int anchorRow;
  /**
   * Replaced whenever createProjectiles runs, including each reset of a kind-1 creature.
   */
  public static Projectiles projectiles;
  public int nameHash = 0;
  public int maxHealth = 0;
  /**
   * Vertical offset added to the spawn point of projectiles from throwItem.
   */
  public int spawnY;
  /**
   * Optional; when null, applyItem and takeDamage play no sounds.
   */
  public SoundPlayer soundPlayer;
  /**
   * For kind 1 it marks a held item that is waiting to be thrown; for the player it marks a
   * finished pickup.
   */
  public boolean collected = false;
  /**
   * Explosion-like overlay shown at the centre during state 5 and rebuilt on each reset.
   */
  private Sprite effectSprite;
  /**
   * Divisor in the level-based damage reduction of takeDamage.
   */
  private static int hpScale = 27;
  /**
   * Player from the latest updateAndCollide. It stays null before the first update, so a death
   * then credits no score.
   */
  private PlayerSprite target;
  /**
   * Indexed by the frame position while kind 6 is in state 2. That sequence has five entries,
   * matching the five offsets, and the offsets sum to zero, so each hop ends level.
   */
  private static int[] jumpOffsets = {-3, -1, 0, 1, 3};
  /**
   * Both walk tables have 12 entries to match kind 7's 12-frame state-0 sequence. In state 1 that
   * kind's sequence has two frames, so only the first two Y offsets are used.
   */
  private static int[] walkOffsetsX = {-4, -2, -1, 0, 1, 2, 4, 2, 1, 0, -1, -2};
  private static int[] walkOffsetsY = {-1, -2, -4, -2, -1, 0, 1, 2, 4, 2, 1, 0};
  /**
   * hitPoints, attackDamage and scoreValues each hold 14 entries, indexed by kind - 1.
   */
  private int[] hitPoints = {10, 10, 5, 10, 15, 5, 5, 15, 20, 5, 1000, 30, 50, 70};
  /**
   * Damage dealt to the player before the player's own takeDamage applies any reduction.
   */
  private int[] attackDamage = {1, 2, 1, 3, 5, 1, 1, 7, 2, 1, 10, 15, 20, 25};
  private int[] scoreValues = {100, 120, 200, 150, 300, 600, 750, 1000, 500, 750, 0, 3500, 7000, 14000};
  /**
   * Indexed [kind - 1][state]. Each of the 14 rows holds 10 frame sequences, so changeState needs
   * kind from 1 to 14 and state from 0 to 9.
   */
  private static final int[][][] animTable = {{
      {0}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {4}, {4}, {5}
      }, {
      {1}, {1,2}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {3}, {3}, {4}
      }, {
      {1}, {0,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {2}, {2}, {3}
      }, {
      {0}, {0,1,2}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {3}, {3}, {4}
      }, {
      {1}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {3}, {3}, {4}
      }, {
      {0}, {0}, {0,1,1,1,0}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {2,0}, {2,0}, {3}
      }, {
      {0,1,0,1,0,1,0,1,0,1,0,1}, {0,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {2,2,2,2,2,2,2,2}, {2}, {3}
      }, {
      {1}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {3}, {3}, {4}
      }, {
      {2}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {0,1,2,1}, {0,1,2,1}, {3}
      }, {
      {0}, {0,1}, {2}, {2}, {2}, {2,2,2,2,2,2,2,2}, {2}, {0,1}, {0,1}, {2}
      }, {
      {0}, {0,1}, {2}, {2}, {2}, {2,2,2,2,2,2,2,2}, {2}, {0,1}, {0,1}, {2}
      }, {
      {0}, {0,0,0,1,1,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {2,3}, {2,3}, {4}
      }, {
      {0}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {0,1,2,1}, {0,1,2,1}, {3}
      }, {
      {1}, {0,1,2,1}, {3}, {3}, {3}, {3,3,3,3,3,3,3,3}, {3}, {3,4,5,4}, {3,4,5,4}, {6}
    }
  };
  /**
   * Set by the bottom clamp in moveBy and cleared once the fall damage is applied.
   */
  public boolean fellOff = false;
  /**
   * lastCellY and lastCellX hold the cell of the last marker reversal; -1 means none yet.
   */
  public int lastCellY = -1;
  public int lastCellX = -1;

  /**
   * Only splits the image into equal frames. No reset runs, so kind stays -1 and the other fields
   * keep their defaults.
   */
  public Creature(Image sprite, int frames) {
    super(sprite, sprite.getWidth() / frames, sprite.getHeight());
  }

  /**
   * Frame width is image width divided by frames. The reference pixel is the frame centre, and the
   * collision box is the centred half-size rectangle. kind is set before reset because reset reads
   * it.
   */
  public Creature(String imageFile, Image sprite, int frames, int[] frameSequence, TiledLayer collision, int mapCols, int mapRows, LayerManager layers, int type) {
    super(sprite, sprite.getWidth() / frames, sprite.getHeight());
    super.defineReferencePixel(getWidth() / 2, getHeight() / 2);
    super.defineCollisionRectangle(super.getWidth() / 4, super.getHeight() / 4, super.getWidth()/2, super.getHeight() / 2);
    nameHash = imageFile.hashCode();
    this.collisionLayer = collision;
    this.mapCols = mapCols;
    this.mapRows = mapRows;
    this.layers = layers;
    this.kind = type;
    super.setFrameSequence(frameSequence);
    this.reset();
  }

  /**
   * Copies the sprite's image state and shares its layers. coordW and coordH become the map size
   * in columns and rows; groundLayer and soundPlayer are not taken from the source.
   */
  public Creature(Creature sprite, int[] frameSequence, int coordW, int coordH, int type) {
    super(sprite.asSprite());
    this.nameHash = sprite.nameHash;
    this.collisionLayer = sprite.collisionLayer;
    this.mapCols = coordW;
    this.mapRows = coordH;
    this.layers = sprite.layers;
    this.kind = type;
    super.setFrameSequence(frameSequence);
    this.reset();

  }

  /**
   * Reinitialises an existing instance in place. A null image keeps the current image, reference
   * pixel and collision box.
   */
  public final void initSprite(String name, Image sprite, int frames, int[] frameSequence, TiledLayer collision, int mapCols, int mapRows, LayerManager animLayer, int type) {
    if(sprite != null){
      super.setImage(sprite, sprite.getWidth() / frames, sprite.getHeight());
      super.defineReferencePixel(getWidth() / 2, getHeight() / 2);
      super.defineCollisionRectangle(
          super.getWidth() / 4, 
          super.getHeight() / 4, 
          super.getWidth()/2, 
          super.getHeight() / 2);
    }
    nameHash = name.hashCode();
    this.collisionLayer = collision;
    this.layers = animLayer;
    this.mapCols = mapCols;
    this.mapRows = mapRows;
    this.kind = type;
    super.setFrameSequence(frameSequence);
    this.reset();
  }

  /**
   * groundLayer is needed by getGroundCell, which kinds 7, 10 and 12 call during updateAndCollide.
   */
  public final void setLayers(TiledLayer collision, TiledLayer ground) {
    this.collisionLayer = collision;
    this.groundLayer = ground;
  }

  /**
   * Returns the actor to a fresh alive, idle state with new health and a new effect sprite.
   */
  public void reset() {
    this.setHidden(false);
    this.dead = false;

    this.state = -1;
    this.prevState = -1;

    this.frameDivisor = 4;
    // 8 / 4 gives a delay of 2.
    this.frameDelay = 8 / frameDivisor;
    this.frameTimer = 0;
    this.jumpTimer = 0;

    if (random == null) {
      random = new Random();
    }
    // Every reset reseeds the shared generator, so all instances draw from the same restarted
    // sequence.
    random.setSeed(System.currentTimeMillis());
    this.moveType = 0;
    this.poolIndex = -1;
    this.anchorCol = -1;
    this.anchorRow = -1;
    this.groundY = 0;
    this.lastX = 0;
    this.lastY = 0;
    this.facing = -1;
    this.setFacing(facing);
    this.lastCellY = -1;
    this.lastCellX = -1;
        
    // Only kinds up to 14 have animTable rows; other kinds keep state -1 and their current frame
    // sequence.
    if(this.kind <= 14)
        this.changeState(0, true);
    
    Image fx = ResourcePack.getImage("/EvsaRen/res/gfx/176/mn.png", JAmain.cacheit);
    // The effect image holds two frames side by side.
    effectSprite = new Sprite(fx, fx.getWidth() / 2, fx.getHeight());
    effectSprite.setVisible(false);

    this.facing = -1;
        
    // A kind-1 reset swaps the shared pool for a new two-frame one, which affects every creature.
    if (this.kind == 1) {
      Creature.createProjectiles("/EvsaRen/res/gfx/176/a.png", 2);
      Creature.setProjectileFrame(1);
    }
        
    // Table kinds start with their listed hit points, for example kind 11 with 1000; all others
    // get 100 and keep their previous maxHealth.
    if(this.kind <= 14){
        this.health = hitPoints[kind - 1];
        this.maxHealth = this.health;
    } else
        this.health = 100;
        
  }

  public static void createProjectiles(String texture, int frames) {
    projectiles = new Projectiles(texture, frames);
  }

  public static void setProjectileFrame(int frame) {
    projectiles.frameIndex = frame;
  }

  /**
   * A positive direction starts the shot from the horizontal middle. Needs createProjectiles to
   * have run, because projectiles is used without a null check here.
   */
  public final boolean throwProjectile(int direction, int duration, LayerManager layers, int baseY) {
    int x = this.getX();
    int y = this.getY();
    if (direction > 0) {
      x += this.getWidth() / 2;
    } 
    // A dead creature never spawns; otherwise the result is whatever spawn reports.
    if (!this.dead && projectiles.spawn(x, y + baseY, direction, duration, layers)) {
      return true;
    }
    return false;
  }

  /**
   * Returns false when no pool has been created yet.
   */
  public final boolean projectileHits(Sprite sprite) {
    if(projectiles != null)
        return projectiles.checkHit(sprite);
    return false;
  }

  public final void showEffect() {
    // Inserts the overlay at layer index 1 of the layer manager.
    this.layers.insert(this.effectSprite, 1);
  }

  public final Sprite asSprite() {
    return this;
  }

  /**
   * Clamps the new position into the map. For example, 20 columns of 16 pixels and a width of 24
   * allow x from 0 to 320 - 26 = 294, keeping a 2-pixel gap at the right and bottom. The top clamp
   * does not set fellOff.
   */
  public final void moveBy(int deltaX, int deltaY) {
    int vx = this.getX() + deltaX;
    int vy = this.getY() + deltaY;
    if (vx < 0) {
      vx = 0;
    } else if (vx + this.getWidth() + 2 > this.mapCols * this.collisionLayer.getCellWidth()) {
      vx = this.mapCols * this.collisionLayer.getCellWidth() - (this.getWidth() + 2);
    }
    if (vy < 0) {
      vy = 0;
    } else if (vy + this.getHeight() + 2 > this.mapRows * this.collisionLayer.getCellHeight()) {
      vy = this.mapRows * this.collisionLayer.getCellHeight() - (this.getHeight() + 2);
      // Only the bottom clamp sets fellOff. The next full update treats it as a fatal fall.
      this.fellOff = true;
    }
    this.setPosition(vx, vy);
  }

  /**
   * Has no effect while an action is running (state is not -1).
   */
  public void setState(int newState) {
    this.changeState(newState, false);
  }

  /**
   * Applies when idle or when forced. Entering state 3 restarts the fall at 1 pixel unless
   * prevState was already 3. The new sequence starts at frame 0 with a zeroed timer, and a refused
   * change records the current state in prevState.
   */
  public void changeState(int newState, boolean canInterrupt) {
    if (this.state == -1 || canInterrupt) {
      state = newState;
      if (state == 3 && prevState != 3) {
        this.jumpTimer = 1;
      }
      this.setFrameSequence(Creature.animTable[this.kind - 1][newState]);
      this.frameTimer = 0;
      this.setFrame(0);
    } else {
      this.prevState = state;
    }
  }

  /**
   * kind is the item index from 0 to 10. A consumed item hides this sprite and returns true. Items
   * 6 and 8 hurt the player and are never consumed, and items 6, 8 and 10 play no tone.
   */
  public final boolean applyItem(PlayerSprite sprite, int kind) {
    if (this.soundPlayer != null && (kind != 6 && kind != 8 && kind != 10)) {
      this.soundPlayer.playTone();
    }
    boolean consumed = false;
    switch (kind) {
      case 0:
        sprite.points += 250;
        consumed = true;
        break;

      case 1:
        sprite.setHealth(sprite.health + 10);
        consumed = true;
        break; //(+10)

      case 2:
        sprite.setHealth(sprite.health + 5);
        consumed = true;
        break; //(+5)

      case 3:
        sprite.points += 500;
        consumed = true;
        break;

      case 4:
        sprite.points += 150;
        consumed = true;
        break;

      case 5:
        sprite.points += 350;
        consumed = true;
        break;

      case 6:
        if (sprite.state != 9 && !sprite.invulnerable) {
          // The absolute value of nextInt() % 5 lies in 0..4, so this deals 5..9 damage before the
          // player's reduction.
          sprite.takeDamage(5 + Math.abs(random.nextInt() % 5));
        }       
        return false;

      case 7:
        // Adds 1..3 coins.
        sprite.setCoins(sprite.coins + 1 + Math.abs(random.nextInt() % 3));
        consumed = true;
        break;

      case 8:
        if (sprite.state != 9 && !sprite.invulnerable) {
          // Deals 1..5 damage.
          sprite.takeDamage(1 + Math.abs(random.nextInt() % 5));
        }       
        return false;

      case 9:
        // Adds 5..9 coins.
        sprite.setCoins(sprite.coins + 5 + Math.abs(random.nextInt() % 5));
        consumed = true;
        break;

      case 10:
        // Clears targetItem to 0 and is consumed only while the player is in state 4 and has not
        // collected yet.
        if (!sprite.collected) {
          PlayerSprite.targetItem = 0;
          if (sprite.state == 4) {
            sprite.collected = true;
            consumed = true;
          }
        }
        break;

      default:
        break;
    }
    if (consumed) {
      this.setVisible(false);
      return true;
    }
    return false;
  }

  /**
   * Converts pixels to cells by integer division. Needs groundLayer from setLayers, and the point
   * must lie inside the layer.
   */
  public final int getGroundCell(int x, int y) {
    int mapX = x / this.groundLayer.getCellWidth();
    int mapY = y / this.groundLayer.getCellHeight();
    return this.groundLayer.getCell(mapX, mapY);
  }

  /**
   * Same pixel-to-cell conversion on the collision layer; floor probes treat cell 0 as empty.
   */
  public final int getCollisionCell(int x, int y) {
    int mapX = x / this.collisionLayer.getCellWidth();
    int mapY = y / this.collisionLayer.getCellHeight();
    return this.collisionLayer.getCell(mapX, mapY);
  }

  public final int getObjectCell(int x, int y) {
    int mapX = x / this.collisionLayer.getCellWidth();
    int mapY = y / this.collisionLayer.getCellHeight();
    // mapCells is indexed [column][row], the reverse of the usual row-major order.
    return GameCanvas.mapCells[mapX][mapY];
  }

  /**
   * Zero counts as left.
   */
  public void setFacing(int facing) {
    if (facing > 0) {
      this.setTransform(Sprite.TRANS_MIRROR);
    } else {
      this.setTransform(Sprite.TRANS_NONE);

    }
    this.facing = facing;
  }
        

  /**
   * Each call flips visibility until blinkTimer drops below zero. The next call then ends
   * invulnerability and leaves the sprite visible.
   */
  public final void updateInvulnerable() {
    if (this.invulnerable) {
      if (this.blinkTimer >= 0) {
        this.blinkTimer--;
        this.setVisible(!this.isVisible());
      } else {
        this.invulnerable = false;
        this.setVisible(true);
      }
    }
  }

  /**
   * Returns true only when the actor is culled for being far from the view; every other path
   * returns false.
   */
  public final boolean updateAndCollide(Graphics g, int viewX, int viewY, int screenWidth, int screenHeight, PlayerSprite target) {
    this.target = target;

    boolean onBoundsY = false;
    boolean onBoundsX = false;
    boolean inReach = false;

    // The cull margin is two cells. With 16-pixel cells, an actor is hidden once x < viewX - 64 or
    // x > viewX + screenWidth + 32. moveType 2 widens the horizontal margin to two screen widths
    // and moveType 1 the vertical one, so those movers keep updating farther away.
    int rangeX = this.collisionLayer.getCellWidth() * 2;
    int rangeY = this.collisionLayer.getCellHeight() * 2;
    if (moveType == 2) {
      rangeX = screenWidth + screenWidth;
    } else if (moveType == 1) {
      rangeY = screenHeight + screenHeight;
    }

    // Kinds 12, 13 and 14 are never culled.
    if (this.kind != 12 && this.kind != 13 && this.kind != 14) {
      if (this.getX() + rangeX < viewX - rangeX || this.getX() > viewX + screenWidth + rangeX) {
        this.setVisible(false);
        return true;
      }

      if (this.getY() + rangeY < viewY - rangeY || this.getY() > viewY + screenHeight + rangeY) {
        this.setVisible(false);
        return true;
      }
    }

    if (this.moveType == 6) {
      return false;
    }
    int targetX = target.getRefPixelX();
    int targetY = target.getRefPixelY();
    int centreX = this.getRefPixelX();
    int centreY = this.getRefPixelY();
    int distX = Math.abs(targetX - centreX);
    int distY = Math.abs(targetY - centreY);

    if (this.moveType == 7) { // item
      // Kinds 17..27 map to items 0..10.
      if (this.collidesWith(target, false)) {
        if (!target.collected) {
          // Touch clears targetItem to -1 before applyItem; item 10 may then set it to 0.
          PlayerSprite.targetItem = -1;
        }
        // A consumed item is flagged dead with zero health.
        if (this.applyItem(target, this.kind - 17)) {
          this.health = 0;
          this.dead = true;
        }
      }
      this.nextFrame();
      return false;

    } else if (this.moveType == 5) {
      boolean inHitRange = false;
      if (distX <= 5 && this.collidesWith(target, false)) {
        inHitRange = true;
      }
      if (inHitRange && this.health > 0) {
        target.pendingEvent = this.kind;
        PlayerSprite.doorIndex = this.poolIndex;
        if (target.state == 10 && target.getFrame() >= target.getFrameSequenceLength() - 2) {
          this.setFrame(1);
        } else {
          this.setFrame(0);
        }
      } else if (this.health <= 0) {
        this.setFrame(2);
      }
      return false;
    }
    // While the player is in state 10, nothing below runs.
    if (target.state == 10) {
      return false;
    }


    boolean targetOnTop = false;
    if (this.moveType > 0) {       //special move type

      // The player rides only when overlapping, with its centre above this centre, and not in
      // state 2.
      if ((this.moveType == 2 || this.moveType == 1 || this.moveType == 4) && target.state != 2) {
        if (this.collidesWith(target, false)) {
          if (targetY < centreY) {
            targetOnTop = true;
          }
        }
      }

      if (targetOnTop && this.moveType != 3) {
        target.bumped = true;
      }

      if (this.moveType == 3 || this.moveType == 4) {
        if (this.moveType == 4) {
          if (targetOnTop) {

            // drag target along
            this.moveBy(0, 3);
            // Puts the player's bottom one third of this height plus one pixel below this top
            // edge. For a height of 12, that is 5 pixels into the sprite. The ridden actor sinks 3
            // pixels per update, and an unridden one climbs 1 pixel per update back to groundY.
            target.setPosition(target.getX() + this.velX, this.getY() - target.getHeight() + this.getHeight() / 3 + 1);

          } else if (this.getY() > this.groundY) {
            this.moveBy(0, -1);
          }
        } else if (this.moveType == 3) {

          // Kind 36 forces state 9 and 10 damage. Kind 37 sets targetItem to 1 and is taken only
          // while the player is in state 4. Kind 38 paces back and forth.
          if (this.kind == 36 && this.collidesWith(target, false) && !target.invulnerable) {
            target.changeState(9, true);
            target.takeDamage(10);
          }
          if (this.kind == 37 && this.collidesWith(target, false) && !target.collected) {
            PlayerSprite.targetItem = 1;
            if (target.state == 4) {
              this.health = 0;
              this.dead = true;
              target.collected = true;
            }
          }

          if (this.kind == 38) { // patrolling
            //check ahead or behind....

            int floorLeft = this.getCollisionCell(this.getX(), this.getY() + this.getHeight() + 1);
            if ((floorLeft == 0 && this.facing < 0) || this.getX() <= 0) {
              this.setFacing(1);//face right
            } else {
              int floorRight = this.getCollisionCell(this.getX() + this.getWidth(), this.getY() + this.getHeight() + 1);
              if ((floorRight == 0 && this.facing > 0) || this.getX() + this.getWidth() >= this.mapCols * this.collisionLayer.getCellWidth()) {
                this.setFacing(-1);//face left
              }
            }

            if (this.collidesWith(target, false)) {
              // Contact records the time the player was slowed.
              PlayerSprite.slowed = true;
              PlayerSprite.slowedSince = System.currentTimeMillis();
            }

            // Patrols at 1 pixel per update in the facing direction.
            this.moveBy(this.facing, 0);
          }

          // moveType 3 loops its animation, stepping every third update.
          if (this.frameTimer >= this.frameDelay) {
            this.frameTimer = 0;
            if (this.getFrame() >= this.getFrameSequenceLength() - 1) {
              this.setFrame(0);
            } else {
              this.nextFrame();
            }
          } else {
            this.frameTimer++;
          }
        }
      } else {
        // reverse direction once per cell when reaching a turn marker
        int marker = this.getObjectCell(centreX, centreY);
        if (marker == -1) {
          if (this.moveType == 1) {
            int row = centreY / this.collisionLayer.getCellHeight();
            // The object cell -1 marks turn cells. lastCellX and lastCellY allow one reversal per
            // cell. Without them the velocity would flip on every update while inside the marker
            // cell.
            if (this.lastCellY != row) {
              this.velY = -this.velY;
              this.lastCellY = row;
            }
          } else if (this.moveType == 2) {
            int col = centreX / this.collisionLayer.getCellWidth();
            if (this.lastCellX != col) {
              this.velX = -this.velX;
              this.lastCellX = col;
            }
          }
        }

        // The rider moves horizontally by the same velX and is re-seated on the new top edge.
        this.moveBy(this.velX, this.velY);
        if (targetOnTop) {
          target.setPosition(target.getX() + this.velX, this.getY() - target.getHeight() + this.getHeight() / 3 + 1);
        }
      }
      return false;
    }

    // For ordinary creatures, the player counts as on top when its bottom edge is above this
    // centre. It is then snapped to stand exactly on this top edge.
    targetOnTop = false;
    if (this.collidesWith(target, false) && target.getY() + target.getHeight() < centreY) {
      targetOnTop = true;
      target.setPosition(target.getX(), this.getY() - target.getHeight());
    }

    if (targetOnTop) {
      target.bumped = true;
    }

    if (this.state == 3) {
      this.moveBy(0, this.jumpTimer);
      this.jumpTimer++;
      // With 16-pixel cells, the speed runs 1, 2, 3 and so on, and stops at 14 pixels per update.
      if (this.jumpTimer > (this.collisionLayer.getCellHeight() - 2)) { // cap fall speed
        this.jumpTimer = (this.collisionLayer.getCellHeight() - 2);
      }
    }
    if (this.fellOff) {
      // Damage past the current health even after takeDamage's level reduction, which keeps at
      // least 11 of every hpScale (27) points on level 17, so the fall kills at any level.
      this.takeDamage(this.health * hpScale + 1); //die
      fellOff = false;
    }

    // The behaviour logic is skipped while hurt (state 9) or dying (state 5), or once the player
    // is dead.
    if (state != 9 && state != 5 && !target.dead) {
      onBoundsX = false;
      onBoundsY = false;
      // Centres closer than the half-widths summed on each axis mean the boxes overlap.
      if (distX <= (target.getWidth() >> 1) + (this.getWidth() >> 1)) {
        onBoundsX = true;
      }
      if (distY <= (target.getHeight() >> 1) + (this.getHeight() >> 1)) {
        onBoundsY = true;
      }

      boolean playerSeen = false;
      // The player is seen when it lies on the side this actor faces.
      if ((centreX > targetX && facing < 0) || (centreX < targetX && facing > 0)) {
        playerSeen = true;
      }

      if (distX <= target.getWidth() + this.getWidth() && onBoundsY) {
        inReach = true;
      }

      // nextMove lies in 0..9 and nextMoveRand in 0..29.
      int nextMove = Math.abs(random.nextInt() % 10);
      int nextMoveRand = Math.abs(random.nextInt() % 30);

      int groundCell = -1;
      // Kind 7 samples the ground cell under its bottom-left corner; kinds 10 and 12 sample at
      // their top-left corner. Other kinds keep -1.
      if (this.kind == 7) {
        groundCell = getGroundCell(this.getX(), this.getY() + this.getHeight());
      } else if (this.kind == 10 || this.kind == 12) {
        groundCell = getGroundCell(this.getX(), this.getY());
      }

      // hit by the target's attack or by landing on top
      if (((target.facing < 0 && targetX > centreX) || (target.facing > 0 && targetX < centreX) || (targetOnTop)) && state != 9) {
        // Damage lands when the boxes overlap and the player is on the last frame of state 7 or 8,
        // or when the player lands on top while this actor is not in state 2.
        if ((onBoundsX && onBoundsY) && (target.state == 7 || target.state == 8) && (target.getFrame() == target.getFrameSequenceLength() - 1)
            || (targetOnTop && state != 2)) {

          // On nextMove values 4 and 6 (2 in 10) the hit is taken without entering state 9.
          if (!(nextMove == 4 || nextMove == 6)) {
            changeState(9,true);
          }

          if (targetOnTop) {
            takeDamage(1);
          } else {
            if (target.state == 7) {
              takeDamage(3);
            }
            if (target.state == 8) {
              takeDamage(2);
            }
          }
        }
      }

      if (this.kind >= 1 && this.kind <= 14) {

        // Kind 1 checks only the first live kind-37 actor in GameCanvas.sprites. It picks it up on
        // contact when nextMoveRand is 7, a 1-in-30 chance.
        if (this.kind == 1 && !this.collected) {
          this.collected = false;
          for (int k = 0; k < GameCanvas.sprites.length; k++) {
            if (GameCanvas.sprites[k] != null && GameCanvas.sprites[k].kind == 37 && GameCanvas.sprites[k].health > 0) {
              if (nextMoveRand == 7 && this.collidesWith(GameCanvas.sprites[k], false)) {
                changeState(4, true);
                GameCanvas.sprites[k].health = 0;
                GameCanvas.sprites[k].dead = true;
                this.collected = true;
              }
              break;
            }
          }
        }

        // An attack lands when the actors overlap in state 7. Kind 11 hurts on any contact,
        // including being stood on.
        if ((onBoundsX && onBoundsY && state == 7) || (kind == 11 && (this.collidesWith(target, false) || targetOnTop))) { // attacking
          if (target.state != 9 && !target.invulnerable) {

            int val = attackDamage[this.kind - 1];
            // Kinds 11 and 13 put the player into state 12; all others put it into state 9.
            if ((this.kind == 11) || (this.kind == 13)) {
              target.changeState(12,true);
            } else {
              target.changeState(9,true);
            }

            target.takeDamage(val);

            if (this.kind == 14) {
              // Kind 14 also spins the player in this actor's facing direction.
              PlayerSprite.spinning = true;
              PlayerSprite.spinDir = this.facing;
            }

            if (this.kind == 4 || this.kind == 5) {
              // Also takes 0..4 coins.
              target.setCoins(target.coins - (nextMove >> 1));
            }
          }

        }

        // Turns toward the player while attacking; kind 7 also turns outside states 1 and 7.
        if (state == 7 || (this.kind == 7 && state != 7 && state != 1)) { //facing
          if ((centreX > targetX)) {
            setFacing(-1);
          } else {
            setFacing(1);
          }
        }

        // New actions are chosen only when idle. An attack starts on nextMove 7 to 9 if the
        // per-kind sighting rules hold; kind 11 never starts one.
        if (state == -1) {
          if (!(this.kind == 11) && nextMove >= 7 && (inReach && playerSeen || this.kind == 7 || ((this.kind == 10 || this.kind == 12) && playerSeen) || (this.kind == 1 && playerSeen && this.collected))) {
            if (this.kind == 1 && this.collected) {

              this.changeState(8,true);
              this.throwItem();

            } else if (this.kind >= 10 && this.kind <= 12) {
              // Kinds 10 to 12 attack only when the sampled ground cell passes
              // GameCanvas.isPassCell; otherwise they drop into state 0.
              if (GameCanvas.isPassCell((byte) groundCell) && (this.kind >= 10 && this.kind <= 12)) {
                this.changeState(7,true);
              } else {
                this.changeState(0,true);
              }

            } else {
              this.changeState(7,true);
            }

            this.lastX = target.getX();
            this.lastY = target.getY();
          } else {
            // Otherwise nextMoveRand 0..4 enters state 0 (except kinds 10 and 12), and 5 turns
            // around (except kind 7). Any other value makes kind 6 hop on nextMove 7 and other
            // kinds walk.
            if (nextMoveRand <= 4 && this.kind != 12 && this.kind != 10) {

              this.changeState(0,true);

            } else {
              if (nextMoveRand == 5 && this.kind != 7) {

                this.setFacing(-this.facing);

              } else {
                if (this.kind == 6 && nextMove == 7) {

                  this.changeState(2, true);

                } else {
                  if (this.kind != 6) {

                    this.changeState(1,true);

                  }
                }
              }
            }
          }
        }
        if (this.kind == 6 && this.state == 2) {

          // A hop moves 2 pixels forward per update and rises, then falls, along jumpOffsets.
          int f = Creature.jumpOffsets[this.getFrame()];
          this.moveBy(2 * this.facing, f);

        } else {
          // Walking moves 1 pixel per update; kind 7 moves 3 pixels and bobs with walkOffsetsY.
          if (!(this.kind == 6) && this.state == 1) {
            if (!(this.kind == 7)) {
              this.moveBy(this.facing, 0);
            } else {
              this.moveBy(3 * this.facing, Creature.walkOffsetsY[this.getFrame()]);
            }
          }
        }

        if (state == 7) {
          // close in on the position recorded when the attack started
          int shiftX = 0;
          int shiftY = 0;
          // Closes one eighth of the horizontal gap per update. For example, a centre at 100 and
          // lastX at 60 give a shift of 5, so x moves 5 pixels left. Kind 6 uses half that, kinds
          // 10 and 12 also close in vertically on the player's centre, and kind 7 ends its attack
          // once either shift reaches zero.
          shiftX = (centreX - this.lastX) >> 3;
          if (this.kind == 7) {
            shiftY = (centreY - target.getHeight() - this.lastY) >> 3;
            if (shiftX == 0 || shiftY == 0) {
              this.changeState(0,true);

            }
          } else {
            if (this.kind == 6) {
              shiftX = shiftX >> 1;
            }
            if (this.kind == 12 || this.kind == 10) {
              shiftY = (centreY - targetY) >> 3;
            }
          }
          this.moveBy(-shiftX, -shiftY);
        }

        // State 0 drops 1 pixel per update. Kind 7 instead follows the walk tables, and sinks 6
        // pixels while ridden.
        if (state == 0) {

          int dx = 0;
          int dy = 1;
          if (this.kind == 7) {
            dx = Creature.walkOffsetsX[this.getFrame()];
            dy = Creature.walkOffsetsY[this.getFrame()];
            if (targetOnTop) {
              dy = 6;
            }
          } else if (this.kind >= 10 && this.kind <= 12) {
            dy = 1;
          }
          this.moveBy(dx, dy);

        }
      }
    }

    boolean isJumpingOrFalling = false;
    boolean isFalling = false;
    if (state == 2) {
      isJumpingOrFalling = true;
    } else if (state == 3) {
      isFalling = true;
    }

    // When the last frame of the sequence has shown, the state returns to -1 so the next update
    // can choose an action. A finished state 5 marks the actor dead and hides its effect, and
    // during state 5 the effect is kept centred on the actor.
    if (this.frameTimer >= this.frameDelay) {
      this.frameTimer = 0;
      if (this.getFrame() >= this.getFrameSequenceLength() - 1) {
        if (state == 5) {
          this.effectSprite.setVisible(false);
          this.dead = true;
        }
        this.state = -1;
      } else {
        if (state == 5 && this.effectSprite != null) {
          this.effectSprite.setPosition(this.getRefPixelX() - this.effectSprite.getWidth() / 2, this.getRefPixelY() - this.effectSprite.getHeight() / 2);
          this.effectSprite.setVisible(true);
        }
        this.nextFrame();
      }
    } else {
      this.frameTimer++;
    }

    // The effect animates on every update, not on the frameTimer pace.
    if (this.effectSprite.isVisible()) {
      this.effectSprite.nextFrame();
    }

    // tile collision flags: 2 = blocked left, 4 = on ground, 8 = blocked right
    int tileFlags = 0;
    // Kinds 7 and 11 skip tile collision, so their flags stay 0.
    if (this.kind != 7 && this.kind != 11) {
      tileFlags = GameUtil.checkTileCollisions(this.collisionLayer, this, 0, false, isFalling);
    }
    boolean hoverish = false;
    // These kinds do not turn at ledges, only at the map edge or a blocking tile.
    if (this.kind == 10 || this.kind == 11 || this.kind == 12 || this.kind == 7) {
      hoverish = true;
    }
    // Edge turning applies only when not hopping or falling and while alive.
    if ((!isJumpingOrFalling && !isFalling) && this.health > 0) {
      int floorLeft = this.getCollisionCell(this.getX(), this.getY() + this.getHeight() + 1);
      if ((floorLeft == 0 && this.facing < 0 && !hoverish) || (this.getX() <= 0) || (tileFlags & 2) > 0) {
        this.setFacing(1);
      } else {
        int floorRight = this.getCollisionCell(this.getX() + this.getWidth(), this.getY() + this.getHeight() + 1);
        if ((floorRight == 0 && this.facing > 0 && !hoverish) || (this.getX() + this.getWidth() + 2 >= this.mapCols * this.collisionLayer.getCellWidth()) || (tileFlags & 8) > 0) {
          this.setFacing(-1);
        }
      }
    }

    // Walking kinds with no ground under them request state 3. setState takes effect only when
    // idle, so a running action finishes first.
    if (this.kind != 7 && this.kind != 10 && this.kind != 11 && this.kind != 12 && (tileFlags & 4) == 0 && state != 2) {
      this.setState(3);

    }

    this.updateInvulnerable();
    if (projectiles != null) {
      // Every instance calls this, so the shared pool advances once per creature per update.
      projectiles.updateAndPaint(g);
    }
    return false;
  }

  /**
   * Reduces damage by (level - 1) / 27 of itself. For example, 3 damage on level 10 loses 9 * 3 /
   * 27 = 1 and deals 2. Only moveType 0 actors die, by entering state 5; the score comes from
   * scoreValues, so kind must be 1..14 once a target is set.
   */
  public void takeDamage(int amount) {
    // damage is reduced as the level rises
    int mod = (GameCanvas.level - 1) * amount / hpScale;
    amount -= mod;
    this.health -= amount; //damage
    if (this.health <= 0 && this.moveType == 0) {
      if (this.soundPlayer != null) {
        this.soundPlayer.playOuch();
      }
      this.changeState(5,true);
      if (target != null) {
        target.points += this.scoreValues[this.kind - 1];
        GameCanvas.floatingText = String.valueOf(this.scoreValues[this.kind - 1]);
        GameCanvas.textX = this.getRefPixelX();
        GameCanvas.textY = this.getY();
        GameCanvas.floatingTextAge = 0;
      }
    }
  }

  public final void setInvulnerable() {
    // Gives 21 blink toggles before the flag clears.
    this.blinkTimer = 20;
    this.invulnerable = true;
  }

  public final void throwItem() {
    // Throws at 6 pixels per update in the facing direction. collected is cleared even if no
    // projectile spawns.
    this.throwProjectile(this.facing * 6, 0, this.layers, this.spawnY);
    this.collected = false;
  }
  
  /**
   * Keeps hidden and visibility in step.
   */
  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
    this.setVisible(!hidden);
  }
}
