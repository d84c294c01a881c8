/*
 * Self-moving sprite that drifts in eight directions, then heads for the screen edge with the most
 * room and hides once it is more than 10 pixels off screen. draw both advances this state from
 * wall-clock time and paints it, so it moves only while drawn. save and the stream constructor
 * must write and read fields in the same order. Timers are stored as ages relative to the current
 * time, so they resume correctly after reload.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Wanderer
{

	// visual
	private static final String[] DIRECTIONS = { "R", "RD", "D", "LD", "L", "LU", "U", "RU" };
	// animation id for each direction
	private static final int[]  DIRECTIONS_ID = { 13, 16, 11, 15, 14, 18, 12, 17 };
	/**
	 * Captured once at class load from the screen size at that moment.
	 */
	private static final int[] BOUNDS        = { 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
	
	// timers
	private long startTime;
	private long idleUntil;
	private long lastTurnTime;
	private long lastMoveTime;

	// position
	private int posX, posY;
	
	// wandering
	private int  direction;
	private int  targetDirection;
	private boolean waiting;

	// misc
	public  boolean visible;
	
	/////////////////////////////////////////////////
	
	public final void save( final DataOutputStream os ) throws IOException
	{
		long currentTime = System.currentTimeMillis();

		os.writeLong( currentTime - startTime );
		os.writeLong( currentTime - idleUntil );
		os.writeLong( currentTime - lastTurnTime );
		os.writeLong( currentTime - lastMoveTime );
		
		os.writeInt( posX );
		os.writeInt( posY );
		os.writeInt( direction );
		os.writeInt( targetDirection );
		
		os.writeBoolean( waiting );
		os.writeBoolean( visible );
	}	

	public Wanderer( final DataInputStream is ) throws IOException
	{
		long currentTime = System.currentTimeMillis();

		startTime     = currentTime - is.readLong();
		idleUntil     = currentTime - is.readLong();
		lastTurnTime  = currentTime - is.readLong();
		lastMoveTime  = currentTime - is.readLong();

		posX = is.readInt();
		posY = is.readInt();
		direction       = is.readInt();
		targetDirection = is.readInt();

		waiting = is.readBoolean();
		visible = is.readBoolean();
	}

	public Wanderer( final int posX, final int posY )
	{
		this.posX = posX;
		this.posY = posY;
		
		long currentTime = System.currentTimeMillis();

		startTime    = currentTime;
		lastTurnTime = currentTime;
		lastMoveTime = currentTime;
		
		// Idles for 5000 ms, jittering randomly, before it picks a target edge.
		idleUntil = startTime + 5000;

		visible  = true;
		waiting   = true;
		direction = BubbleShooter.randomBelow( DIRECTIONS.length );
	}

	public final void draw( final Graphics g )
	{
		if( !visible )
		{
			return;
		}

		// if got out of screen, don't bother anymore ;)
		if( ( posX < -10 ) || ( posX > GameCanvas.screenWidth + 10 ) || ( posY < -10 ) || ( posY > GameCanvas.screenHeight + 10 ) )
		{
			visible = false;
			
			return;
		}

		long currentTime = System.currentTimeMillis();
		
		// choose new goal
		if( waiting && currentTime > idleUntil )
		{
			waiting = false;
			
			final int top    = posY;
			final int bottom = GameCanvas.screenHeight - posY;
			final int left   = posX;
			final int right  = GameCanvas.screenWidth - posX;

			// Picks the direction with the most room: 6 up, 2 down, 4 left or 0 right. Example: on
			// a 176x208 screen at (30, 150), top 150 beats bottom 58, left 30 and right 146, so it
			// goes up.
			targetDirection =
				top >= bottom && top >= left && top >= right ? 6 : // go top
				bottom >= left && bottom >= right ? 2 : // go bottom
				left >= right ? 4 : 0; // go left or right
		}

		// wander around a bit so we don't look so straight forward ;)
		if( currentTime - lastMoveTime > 200 )
		{
			switch( direction )
			{
			case 0:
				posX += 9;
				break;
			case 1:
				posX += 6;
				posY += 6;
				break;
			case 2:
				posY += 9;
				break;
			case 3:
				posX -= 6;
				posY += 6;
				break;
			case 4:
				posX -= 9;
				break;
			case 5:
				posX -= 6;
				posY -= 6;
				break;
			case 6:
				posY -= 9;
				break;
			case 7:
				posY -= 6;
				posX += 6;
				break;
			}
			
			lastMoveTime = currentTime;

			// randomly choose new direction
			if( currentTime - lastTurnTime > 500 )
			{
				// After idling, each turn has a 50% chance to snap to the target. Once on target,
				// or while idle, it shifts one direction either way or stays, wrapping around the
				// eight directions.
				if( !waiting && direction != targetDirection )
				{
					if( BubbleShooter.randomBelow( 2 ) == 1 )
					{
						direction = targetDirection;
					}
				}
				else
				{
					direction += BubbleShooter.randomBelow( 3 ) - 1;

					if (direction >= DIRECTIONS.length)
					{
						direction = 0;
					}
					else if (direction < 0)
					{
						direction = DIRECTIONS.length - 1;
					}
				}

				lastTurnTime = currentTime;
			}
		}

		// direction indexes both DIRECTIONS_ID and the switch above: 0 right, 2 down, 4 left, 6
		// up, odd values diagonal.
		AnimatedSprite.drawAnim( g, DIRECTIONS_ID[ direction ], posX, posY, 0, false, BOUNDS );

		// Animation 19 is drawn every frame at the same point, over the direction animation.
		AnimatedSprite.drawAnim( g, 19, posX, posY, 0, false, BOUNDS );
	}

}
