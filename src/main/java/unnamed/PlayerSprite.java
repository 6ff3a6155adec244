/*
 * Player character run as a state machine whose states 0 to 12 each pick a row of animFrames.
 * Input methods such as walk, jump and crouch request states through setState, which takes effect
 * only once the running animation has ended and state is back to -1; changeState with force set
 * switches at once. advance runs once per game tick: it moves the sprite using the current state's
 * offset tables, steps the animation, applies tile collisions and hazard damage, and returns the
 * pending event when state 10 finishes. Ladder cells, the start position and hazard tiles come
 * from static fields of GameCanvas.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class PlayerSprite extends Creature 
{
	public int points;
	public int coins;
	public boolean bumped;
	public int pendingEvent;
	public static int walkStep;	
	public static int doorIndex = -1;
	public static int groundType = -1;
	public static int targetItem = -1;
	public int cooldown = 0;
	public static long slowedSince = 0;
	public static int spinDir = -1;
	public static boolean spinning = false;
	public static boolean slowed = false;
	public boolean finished;
	public boolean onLadder = false;
    /**
     * Rows are indexed by state number, so states must stay in 0..12. Jump (7 frames) and state 9
     * (7 frames) must match jumpOffsets and bounceOffsets, which are indexed by frame.
     */
    private static final int[][] animFrames = 
    {
        /* stand */ { 0, 0, 0, 0, 0, 1, 1, 1, 1 },
        /* walk */ { 2, 0, 3, 0 }, 
        /* jump */ { 5, 5, 5, 5, 5, 5, 5 },
        /* fall */ { 5 }, 
        { 7, 7, 7, 0, 0 }, 
        /* dead */ { 17 },
        { 6 },
        { 4, 4, 4, 0 },
        { 8, 8, 8, 0 },
        { 15, 15, 15, 15, 15, 16, 16 },
        /* door */ { 9, 9, 10, 10, 9, 9, 10, 10, 10, 10 },
        { 11, 11, 12, 12 }, 
        /* take damage */ { 13, 13, 13, 14, 14, 14 }
    };
    
    private static final int[] walkOffsets = { 0, 0, 0, 1, 1, 1, 2, 2, 3 };
    private static final int[] jumpOffsets = { -14, -9, -6, -3, -1, 0, 0 };
    private static final int[] slideOffsets = { 0, 0, 1, 2, 2, 3, 3, 4, 5 };
    private static final int[] bounceOffsets = { -3, -2, -1, 0, 1, 2, 3 };
    private static final int[] spinOffsets = { -8, -5, -3, -1, 0, 0, 1, 3, 5, 8 };
    private int spinStep = 0;
		
	public PlayerSprite( Image image, int frames ) 
	{
		super( image, frames );
		reset();
	}	
	public final void reset()
	{
		dead = false;
		state = -1;
		prevState = -1;
		frameDelay = frameDivisor = 1;
		frameTimer = jumpTimer = 0;
		bumped = false;
		walkStep = 0;
		pendingEvent = 0;
		spawnY = 0;
		collected = false;
		if ( random == null )
			random = new Random();	
		// Reseeding from the clock on every reset makes the damage rolls differ between runs.
		random.setSeed( System.currentTimeMillis() );
		health = 99;	
	}
	public final void setLayers( LayerManager layers )
	{
		this.layers = layers;		
	}
	public final void setMapSize( int cols, int rows )
	{
		mapCols = cols; 
		mapRows = rows;
	}	
	// do not force new state to take effect until animation of the previous state ends
	public final void setState( int newState )
	{
		changeState( newState, false );
	}	
	/**
	 * When a state is running and force is false, the request is not stored: only prevState takes
	 * the running state, so the request takes effect only if it is made again once state is -1.
	 * Entering state 3 resets jumpTimer to 1 unless prevState is already 3. The electric sound for
	 * state 12 plays even when the request is dropped.
	 */
	public final void changeState( int newState, boolean force )
	{
		if ( this.state != -1 && !force )
		{
			prevState = this.state;
		}
		else
		{
			this.state = newState;
			if ( state == 3 && prevState != 3 ) 	// falling starts again at speed 1
				jumpTimer = 1;
			super.setFrameSequence( animFrames[newState] );
			frameTimer = 0;
		}
		if ( newState == 12 )
			soundPlayer.playElectric();
	}
	public final void settle()
	{
		if ( onLadder )
		{
			// Clearing state first makes the ladder pose take effect at once instead of waiting
			// for the running animation to end.
			state = -1;
			setState( 11 );
		}
		else
		{
			setState( 0 );
		}		
	}	
	public final void crouch()
	{
		// State 6 is used when no item is targeted or one is already held; otherwise state 4.
		if ( collected || targetItem == -1 )
			setState( 6 );
		else
			setState( 4 );			
	}

	public final void climb( int deltaY )
	{
		setState( 11 );
		moveBy( 0, deltaY );	
	}
	public final void setFacing( int direction )
	{
		if ( facing != direction )
		{
			if ( direction > 0 )
			{
				setTransform( TRANS_NONE );
			}
			else
			{
				setTransform( TRANS_MIRROR );
			}
			facing = direction;
			// Turning around restarts the walk acceleration from walkOffsets[0].
			walkStep = 0;
		}	
		
	}
	public final void walk( int direction )
	{
		if ( state == 6 )
			return;
		
		setFacing( direction );
		// Other states, such as standing, are cleared so the walk request replaces them at once;
		// the walk, jump, fall and ladder states keep running.
		if ( state != 1 && state != 3 && state != 2 && state != 11 )
		{
			state = -1;
		}
		if ( onLadder && state == 11 )
		{
			// On a ladder each call shifts the sprite 2 pixels sideways and keeps the ladder
			// state.
			moveBy( 2 * direction, 0 );
			setState( 11 );
			walkStep = 0;
		}
		else
		{
			setState( 1 );
		}
		walkStep++;
		// walkStep stops at 8, the last index of walkOffsets, which gives a top speed of 3 pixels
		// per tick.
		if ( walkStep > walkOffsets.length - 1 )
			walkStep = walkOffsets.length - 1;
	}
	
	public final void jump()
	{
		// advance sets pendingEvent to -1 at the end of each tick, so this branch runs only if it
		// was set positive since then.
		if ( pendingEvent > 0 )
		{
			walkStep = 0;
			if ( state != 10 && soundPlayer != null )
				soundPlayer.playDoor();
			setState( 10 );
		}
		else
		{
			setState( 2 );
			if ( soundPlayer != null )
				soundPlayer.playHop();
		}
	}

	public final void bounce()
	{
		setState( 9 );
		soundPlayer.playBoing();
	}

	public final boolean isCrouching()
	{
		return state == 6 || state == 4;
	}
	public final boolean isHurt()
	{
		return state == 9 || state == 12;
	}
	public final void setHealth( int value )
	{
		health = value;
		if ( health > 100 )
			health = 100;
	}
	public final void takeDamage( int amount )
	{
		health -= amount;
		// At zero health the death state is forced and the game-over message is set. Otherwise an
		// invulnerable period starts, and the boing is skipped in state 12, which has already
		// played the electric sound.
		if ( health <= 0 )
		{
			health = 0;
			// State 5 is forced; advance() holds it and sets dead.
			changeState( 5, true );
			GameCanvas.message = "^:GAME OVER";
		}
		else
		{			
			setInvulnerable();
			if ( state != 12 ) 
				soundPlayer.playBoing();	
		}
	}
	public final void setCoins( int value )
	{
		coins = value;
		if ( coins > 999 )
			coins = 999;
		else if ( coins < 0 )
			coins = 0;
	}

	private static boolean isClimbCell()
	{
		// groundType must already be set, as advance does, before this check.
		for ( int i = 0; i < GameCanvas.climbCellCount; i++ )
		{
			if ( GameCanvas.climbCellIds[i] == groundType )
				return true;
		}
		return false;
	}
	
	public final int advance( Graphics g )
	{
		if ( health <= 0 )
		{
			changeState( 5, true );
			dead = true;
			return 0;
		}
		if ( fellOff )
		{
			// Subtracting the height puts the feet on the start position, since y is the sprite's
			// top edge.
			setPosition( GameCanvas.startPosition[0], GameCanvas.startPosition[1] - getHeight() );
			fellOff = false;
		}
		// While slowed holds, two of every three calls return early. It ends 5000 ms after
		// slowedSince.
		if ( slowed )
		{
			if ( cooldown > 0 )
			{
				cooldown--;
				return 0;
			}
			cooldown = 2;
			if ( System.currentTimeMillis() - slowedSince > 5000L )
				slowed = false;			
		}		
		// fly along a fixed arc
		if ( spinning )
		{
			setState( 2 );
			// Each step moves 8 pixels along spinDir and six times the table value vertically,
			// from -48 up to +48; the arc ends after the tenth step.
			moveBy( 8 * spinDir, spinOffsets[spinStep] * 6 );
			spinStep++;
			if ( spinStep > spinOffsets.length - 1 )
			{
				spinning = false;
				spinStep = 0;
			}
			return 0;
		}
		int x = getRefPixelX();
		int y = getY() + getHeight();
		// The cell under the feet decides whether the sprite stands on a climbable cell.
		groundType = getGroundCell( x, y ); 
		onLadder = isClimbCell();
		x = getRefPixelX();
		y = getRefPixelY();
		int type = getGroundCell( x, y );	 
		// The feet stay grounded while crouching after standing. Otherwise a non-zero centre cell
		// with the feet exactly on a cell boundary clears onLadder.
		if ( onLadder && isCrouching() && prevState == 0 )
		{ 
			// onLadder stays set
		}
		else if ( state != 11 && type != 0 && onLadder && Math.abs( ( getY() + getHeight() ) % collisionLayer.getCellHeight() ) == 0 )
		{
			onLadder = false;
		}		
		if ( state != 1 && state != 2 && state != 3 )
		{
			// Outside walk, jump and fall, walkStep drops by one before the move, so the sideways
			// drift fades: from 8 the next ticks move 2, 2, 1, 1, 1, then 0 pixels.
			if ( --walkStep < 0 )
				walkStep = 0;
		}
		if ( state == 9 )
		{			
			int frame = getFrame();
			// The bounce pushes 2 pixels away from the facing direction, while the frame's offset
			// lifts the sprite 6 pixels in total and then drops it 6.
			int yVel = bounceOffsets[ frame ];
			moveBy( 2 * -facing, yVel );
		}
		else if ( state == 2 ) //jumping
		{
			// Over the 7 jump frames the sprite rises 33 pixels in total, and walkStep sets the
			// sideways speed at 0 to 5 pixels.
			int yVel = jumpOffsets[ getFrame() ];
			//slowly accelerate horizontally
			if ( facing < 0 ) 
				moveBy( -slideOffsets[walkStep], yVel );
			else
				moveBy( slideOffsets[walkStep], yVel );
		}
		else // any other state
		{
			int yVel = 0;
			if ( state == 3 )
			{
				// Fall speed starts at 1 and grows by one each tick up to cellHeight - 3, for
				// example 13 pixels with 16-pixel cells, so one tick moves less than a cell.
				yVel = jumpTimer;
				//speed up each frame, up to a limit
				if ( ++jumpTimer > collisionLayer.getCellHeight() - 3 )
					jumpTimer = collisionLayer.getCellHeight() - 3; 
			}
			moveBy( walkOffsets[walkStep] * facing, yVel );
		}
		if ( state == 8 )
		{
			if ( collected )
			{
				// The held item's index picks the projectile frame before the throw, and then
				// targetItem is cleared.
				projectiles.frameIndex = targetItem;
				throwItem();
				targetItem = -1;
			}
		}
		boolean isJump = false;
		boolean isFall = false;
		if ( state == 2 )
			isJump = true;
		else if ( state == 3 )
			isFall = true;
		// With frameDelay 1 the animation steps on every second call: frameTimer goes from 0 to 1,
		// and the next call advances the frame and resets it.
		if ( frameTimer >= frameDelay	)
		{
			frameTimer = 0;
			if ( state == 5 )
				dead = true;	

			// After the last frame, state becomes -1 so that a later setState can take over; a
			// finished state 10 also sets finished.
			if ( getFrame() >= getFrameSequenceLength() - 1 )
			{
				if ( state == 10 )
					finished = true;
				state = -1;
			}
			else
			{
				nextFrame();
			}
		}
		else
		{
			frameTimer++;
		}
		int flags = 0;
		// Bit 4 of the flags is read as ground contact, and bumped sets it as well.
		if ( !onLadder )
			flags = GameUtil.checkTileCollisions( collisionLayer, this, 0, isJump, isFall );
		if ( bumped )
			flags |= 4;		
		type = getGroundCell( getRefPixelX(), getRefPixelY() );
		// Hazard cells come in pairs. The remappedA pair forces state 12 and deals 5 to 9 damage,
		// and the remappedB pair forces state 9 and deals 1 to 5; invulnerability blocks both.
		if ( ( type == GameCanvas.remappedA || type == GameCanvas.remappedA + 1 ) && !invulnerable )
		{
			changeState( 12, true ); 
			takeDamage( Math.abs( random.nextInt() % 5 ) + 5 );
		}
		else if ( ( type == GameCanvas.remappedB
				 	|| type == GameCanvas.remappedB + 1 )
				 	&& !invulnerable )
		{
			changeState( 9, true ); 
			takeDamage( Math.abs( random.nextInt() % 5 ) + 1 );
		}
		updateInvulnerable();		
		// A hurt state returns before the fall check, the projectile painting and the resetting of
		// bumped and pendingEvent.
		if ( isHurt() )	
			return 0;
		if ( ( flags & 4 ) == 0 && !onLadder )
		{
			// Without ground contact the sprite starts to fall; a jump or fall already in progress
			// is not cleared, so it keeps running.
			if ( state != 3 && state != 2 )
				state = -1;
			setState( 3 );
		}
		else if ( state != 6 && prevState == 3 )
		{
			prevState = -1;
			changeState( 6, true );
		}
		Creature.projectiles.updateAndPaint( g );
		bumped = false;
		if ( finished )
		{
			finished = false;
			// The event is returned only once, because pendingEvent is set to -1 right after.
			int event = pendingEvent;
			pendingEvent = -1;
			return event;
		}
		pendingEvent = -1;
		return 0;
	}
}
