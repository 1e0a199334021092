/*
 * Simulates one level object per instance (the hero, enemies, blocks, moving platforms, traps,
 * pickups, switches, markers and projectiles), told apart by kind and driven by a mode byte in
 * state[10]. Positions and velocities live in coords in 1/16 units and become whole units through
 * toTile; state packs the cell, respawn cell, animation, links and counters into bytes. step
 * advances one tick: it hands the hero to act and handleEvent and runs the other kinds' mode
 * machines. Movement goes through moveBy, which clamps against terrain using the level's cost
 * queries and then against other actors, and through setPosition, which keeps the grid occupancy
 * field and the camera or visibility in step. linkTo keeps carrier and carried links paired, and
 * paint and paintPopup draw from the frames table only while checkVisible has marked the actor on
 * screen.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Game actor.
*/
public class Actor
{
	protected short coords[];  // x, y, aux, vx, vy, roll phase
	protected short bounds[];  // left, top, right, bottom x 16
	protected byte state[];    // cell x, cell y, respawn x, respawn y, counter, tick, frame, animation, link, dir, mode, target, carrier, carried, health, flash, timer
	protected byte kind;       // actor type
	protected byte frameDelay; // ticks per frame
	protected byte stride;     // movement step
	protected short margin;    // clearance above ground
	protected short spread;
	/**
	 * Position of this actor in the level's actor list, as looked up through stage.actors and
	 * getActor; it is written into cell field 2 as index + 1 so that 0 marks an empty cell, and it
	 * is stored in other actors' link slots.
	 */
	protected byte index;
	protected boolean onScreen;

	protected GameLevel stage;
	/**
	 * Animation table: frames[a] is one animation whose entries are frame handles passed to the
	 * host, with state[7] picking the animation and state[6] the frame. The last and second-last
	 * animations also serve as overlays for flashes, flames and tiles.
	 */
	protected int frames[][];

	/**
	 * Horizontal sign for each facing: direction 0 steps by +1 (right) and direction 1 by -1.
	 */
	static final byte DIRECTIONS[] = { 1, -1 };

/** Constructor.
  * @param stage level state
  * @param index actor index
*/
public Actor( GameLevel stage, byte index )
{
	this.stage = stage;
	this.index = index;
	coords = new short[6];

	state = new byte[17];
	state[7] = 0;
	state[14] = 100;
	// Mode -1 marks the actor inactive until init or setState gives it a mode; health starts at
	// 100.
	state[10] = -1;
	bounds = new short[4];
}

// State handling

boolean isWaiting()
{
	// Kinds 1 and 2 in mode 2 are rising away after being killed, so they count as waiting too;
	// waiting actors take no hits and do not stop movement in moveBy.
	if( ( kind == 1 || kind == 2 ) && state[10] == 2 )
		return true;
	return state[10] <= -1 || state[10] == 17;
}

/**
 * Mode 14 is the rolling mode run by updatePhysics; moveBy, groundY and paint treat it specially.
 */
boolean isDodging()
{
	return state[10] == 14;
}

/**
 * Sets facing and mode and restarts the tick counter; a negative mode only deactivates. For an
 * active actor with frames it picks the animation, rewinds to frame 0 and rebuilds bounds from
 * that animation's first frame, so code that needs other bounds, such as attackNearby, must
 * rebuild them afterwards.
 */
void setState( int dir, int code )
{
	state[9]= (byte)dir;
	state[10] = (byte)code;
	state[5] = 0;
	if( code <= -1 ) return;

	if( frames != null )
	{
		stage.redrawFlags |= 1;
		state[6] = 0;
		state[7] = 0;
		
		switch( kind )
		{
			case 0:
				// The hero and kinds 1 and 2 keep two animations per mode, one per facing: dir 1
				// in mode 2 selects animation 1 + 4 = 5.
				state[7] = (byte)(dir + ( code << 1 ));
				if( code == 17 )
				{
					// Entering death plays a sound and drops off any carrier, so the body no
					// longer rides with it.
					MenuGameCanvas.playMusic( this, 4, 1, true );
					linkTo( null );
				}
				else if( code == 0 )
					coords[3] = coords[4] = 0; 
				break;
			case 1:
			case 2:
				state[7] = (byte)(dir + ( code << 1 ));
				break;
			case 13:
				// Kind 13 also clears coords[2], which mode 3 uses as its homing tick counter,
				// then shares the one-animation-per-mode setup below.
				coords[2] = 0;
				// falls through
			case 5:
			case 8:
			case 10:
			case 11:
				// These kinds have one animation per mode regardless of facing, and state[4]
				// restarts as the counter of the new mode.
				state[7] = (byte)code;
				state[4] = 0;
				break;
			case 9:
				// Kind 9 maps mode 0 to animation 1 and attack mode 6 to animation 2; its other
				// modes keep animation 0.
				switch( code )
				{
					case  0: state[4] = 0;  state[7] = 1; break;
					case  6: state[7] = 2; break;
				}
				break;
		}

		// Bounds come back in whole units around the origin and are shifted left by 4 to match the
		// 1/16 units of coords.
		stage.host.unionBounds( 0, 0, frames[state[7]][0], bounds, -1 );
		for( int i = 0; i < bounds.length; i++ )
			bounds[i] <<= 4;
	}
}

/**
 * Converts a 1/16 coordinate to whole units, rounding to nearest: 24 becomes 2 and 23 becomes 1.
 * Dividing the result by a tile size from tileParams gives a cell index.
 */
static int toTile( int c )
{
	return c + 8 >> 4;
}

/**
 * Registers this actor in cell field 2 of its current cell as index + 1. Inactive actors, kind 3
 * and kinds outside 1 to 6 are not registered.
 */
void markDirty()
{
	if( state[10] == -1 ) return;

	if( kind == 3 ) return;
	else if( kind >= 1 && kind <= 6 )
	{
		stage.setCellField( state[0], state[1], 2, index + 1 );
	}
}

/**
 * Places the actor on cell (x, y) and unpacks its type parameters. With preserve set, the
 * position, mode and counters already held are kept and only the packed parameters and animation
 * table are refreshed. With no animation table the actor becomes an invisible marker, active in
 * mode 0 with a box of half a tile each way.
 */
void init( int x, int y, int action[][], int param, int delay, boolean preserve )
{
	if( ! preserve )
	{
		state[15] = 0;
		state[0] = state[2] = (byte)x;
		state[1] = state[3] = (byte)y;
		state[16] = 0;  // timer
		onScreen = false;

		// The screen position comes from the respawn cell, which was just set to the same cell.
		stage.cellToScreen( state[2], state[3], coords, true );

		state[7] = 0; 

		if( action == null )
		{
			state[10] = 0; // noninteractive
			// Half the tile size each way: a tile width of 24 gives bounds of -12 and 12.
			bounds[0] = (short)-( stage.tileParams[6] >> 1 );
			bounds[1] = (short)-( stage.tileParams[8] >> 1 );
			bounds[2] = (short)-bounds[0];
			bounds[3] = (short)-bounds[1];
		}
		else
			state[10] = -1;

		coords[2] = 0;
		// -1 in these slots means no target, no carrier and nothing carried; state[8] takes the
		// link number passed as delay.
		state[11] = -1;
		state[12] = -1;	  // carrier
		state[13] = -1;	  // carried
		state[5] = 0;     // tick
		state[14] = 100;  // health
		state[8] = (byte)delay;
	}

	if( action != null )
	{
		// param packs the type: bits 0-3 frame delay, 4-9 kind, 10-15 stride, 16-23 spread and
		// 24-31 margin, the last three scaled by 16. For example 0x0A000413 gives delay 3, kind 1,
		// stride 16, spread 0 and margin 160.
		kind = (byte)(param >> 4 & 0x3f);
		stride = (byte)((param >> 10 & 0x3f ) << 4);
		margin = (short)(( param >> 24 & 0xff ) << 4);
		spread = (short)(( param >> 16 & 0xff ) << 4);

		frameDelay = (byte)(param & 0xf);
		frames = action;

		switch( kind )
		{
			case 5:
				// Kinds 5 and 10 store in coords[2] the y that pathCost returns below them, used
				// as the far end of their drawn line. They seed their countdown from the column so
				// that neighbours run out of step: column 5 gives 60 % 48 = 12.
				coords[2] = (short) stage.pathCost( state[0], state[1], coords[0], 6, coords[1], false, 0 );
				coords[3] = (short)( state[0] * 12 % 48 );
				break;
			case 10:
				coords[2] = (short) stage.pathCost( state[0], state[1], coords[0], 6, coords[1], false, 0 );
				coords[3] = (short)( state[0] * 28 % 56 );
				break;
			case 11:
				coords[3] = (short)( state[0] * 12 % 48 );
				break;
			case 12:
				// Kind 12 keeps in coords[4] the distance in whole units from the actor down to
				// the y from pathCost, plus one; checkVisible uses it as the bottom of the box.
				coords[4] = (short)( toTile( stage.pathCost( state[0], state[1], coords[0], 6, coords[1], false, 0 ) - coords[1] ) + 1 );
				break;
		}
	}
}

/**
 * Tests the actor's box, shifted by the viewport offset, against the clip rectangle in whole
 * units. Inactive actors that have frames count as hidden. Kinds 5 and 10 extend the box down to
 * coords[2], and kind 12 down by coords[4] whole units.
 */
boolean checkVisible( short[] clip )
{
	boolean visible = state[10] > -1  || frames == null;

	if( visible )
	{
		int cx = ( stage.viewport[6] << 4 ) + coords[0];  
		int oy = ( stage.viewport[7] << 4 ) + coords[1];
		int cy = oy + bounds[1];
		int y = oy + bounds[3]; 

		switch( kind )
		{
			case 5:
			case 10:
				y = coords[2] + ( stage.viewport[7] << 4 ); 
				break;
			case 12:
				y = ( ( coords[4] + stage.viewport[7] ) << 4 ) + coords[1];
				break;
		}

		// The bounding box must overlap the clip area.
		visible = toTile( cx + bounds[0] ) < clip[2] &&
				  toTile( cy )             < clip[3] &&
				  toTile( cx + bounds[2] ) > clip[0] &&
				  toTile( y )              > clip[1];
	}

	// The result is true only when visibility changes. onScreen keeps the last result, and paint and
	// several step branches check it before drawing or animating.
	if( onScreen != visible )
	{
		stage.redrawFlags |= 4;
		onScreen = visible;
		return true;
	}
	return false;
}

/**
 * Field 0 values 12 to 21 (tile numbers 11 to 20) are the guide tiles that updatePhysics and
 * tileKind treat specially; kind 13 in mode 3 leaves the hero alone while he stands in one.
 */
private boolean isOnHazard()
{
	int k = stage.getCellField( state[0], state[1], 0 ) - 1;
	if( k >= 11 && k <= 20 ) return true;
	return false;
}

/**
 * Draws what sits over the actor's cell tile: in tile 10 the whole actor, and in tiles 11 to 20
 * frame state[4] of the second-last animation. paint skips a rolling body in some of those tiles.
 */
void paintTile( Graphics g, short[] clip )
{
	// Nothing is drawn while the actor is above y 0.
	if( coords[1] < 0 ) return;

	int k = stage.getCellField( state[0], state[1], 0 ) - 1;

	if( k == 10 )
		paint( g, clip );
	else if( k >= 11 && k <= 20 )
	{
		int x = toTile( coords[0] ) + stage.viewport[6];
		int y = toTile( coords[1] ) + stage.viewport[7];

		int frame[] = frames[frames.length - 2];
		int n = state[4] % frame.length;
		stage.host.drawSprite( g, frame, x, y, n, -1, clip );
	}
}

/**
 * Draws the score text over a killed enemy or collected pickup, rising by state[4] as step counts
 * it up to 24.
 */
void paintPopup( Graphics g, short[] clip )
{
	if( ! onScreen || frames == null || state[10] <= -1 ) return;

	int x = toTile( coords[0] ) + stage.viewport[6];
	int y = toTile( coords[1] ) + stage.viewport[7];

	switch( kind )
	{
		case 1:
		case 2:
			if( state[10] == 2 )
				stage.host.drawNumber( g, x - 9, y - state[4], kind == 1 ? "+50" : "+25", false, clip );
			break;

		case 7:
			if( state[10] == 1 )
				stage.host.drawNumber( g, x - 9, y - state[4], "+10", false, clip );
	}
}

/**
 * Draws the current frame at the actor's whole-unit position plus the viewport offset, with
 * kind-specific extras before and after.
 */
void paint( Graphics g, short[] clip )
{
	if( ( ! onScreen ) || frames == null || state[10] <= -1 ) return;
	if( isDodging() )
	{
		int k = stage.getCellField( state[0], state[1], 0 ) - 1;
		// A rolling actor inside tiles 13 or 16 to 20 is drawn only by paintTile.
		if( k == 13 || ( k >= 16 && k <= 20 ) ) return;
	}

	int x = toTile( coords[0] ) + stage.viewport[6];
	int y = toTile( coords[1] ) + stage.viewport[7];

	switch( kind )
	{
	case 0:
		// The low byte of state[16] is a countdown. While it runs and the hero is alive, a frame
		// of the last animation is drawn over him; in modes 8, 9 and 16 it is centred on the
		// current sprite's box instead of the origin.
		if( ( state[16] & 255 ) > 0 && state[10] != 17 )
		{
			int flashes[] = frames[frames.length - 1];
			int n = ( state[16] & 255 ) % flashes.length;
			if( state[10] == 9 || state[10] == 16 || state[10] == 8 ) 
			{
				short[] b = new short[] { 0, 0, 0, 0 };
				stage.host.unionBounds( x, y, frames[state[7]][state[6]], b, -1 );
				stage.host.drawSprite( g, flashes, ( b[0] + b[2] ) / 2, ( b[1] + b[3] ) / 2 + 2, n, -1, clip );
			}
			else
				stage.host.drawSprite( g, flashes, x, y, n, -1, clip );
		}
		break;

	case 1:
	case 2:
		// A killed enemy of kind 1 or 2 shows only its popup.
		if( state[10] == 2 ) return; break;

	case 7:
		if( state[10] == 1 ) return; break;

	case 5:
		// The beam lines show only while the countdown in coords[3] is under 9, the same window in
		// which step checks the hero.
		if( coords[3] >= 9 ) break;
		int lineY = toTile( coords[2] ) + stage.viewport[7];
		g.setColor( 0x63ff88 );
		for( int i = -8; i <= 8; i += 4 )
			g.drawLine( x + i, y, x + i, lineY );
		break;

	case 10:
		// Kind 10 draws a three-line beam from the actor down to coords[2] while its countdown is
		// under 18, the window in which step can kill the hero.
		if( coords[3] >= 18 ) break;
		g.setColor( 0xffffff );
		lineY = toTile( coords[2] ) + stage.viewport[7];
		g.drawLine( x, y, x, lineY );
		g.setColor( 0x54b9 );
		g.drawLine( x - 1, y, x - 1, lineY );
		g.drawLine( x + 1, y, x + 1, lineY );
		break;
	}

	// After a hit, state[15] counts down from 8, and the sprite is skipped whenever it is 1 mod 3
	// (at 7, 4 and 1), which makes it blink.
	if( state[15] <= 0 || ( state[15] % 3 != 1 ) )
		stage.host.drawSprite( g, frames[state[7]], x, y, state[6], -1, clip );

	// Kind 1 with a nonzero stride draws the last animation's first frame at height coords[2]
	// while its cooldown state[4] is above 9.
	if( kind == 1 && stride != 0 && state[4] > 9 )
	{
		int flames[] = frames[frames.length - 1];
		stage.host.drawSprite( g, flames, x, toTile( coords[2] ) + stage.viewport[7], 0, -1, clip );
	}

}

// I/O

void load( DataInputStream d ) throws Exception
{
	// The stream order is coords, bounds, then the raw state bytes, matching save; other fields
	// such as kind and frames are not part of the stream.
	coords = (short[]) stage.host.readArray( d, 0, 2 );
	bounds = (short[]) stage.host.readArray( d, 0, 2 );

	d.read( state );
}

void save( DataOutputStream dos ) throws Exception
{	
	stage.host.writeArray( dos, coords, 2 );
	stage.host.writeArray( dos, bounds, 2 );
	
	dos.write( state );
}

// Movement

private void knockBack( int direction, int vel )
{
	// Applies half the hit strength as velocity away from the attacker: direction 0 means the
	// attacker is to the right, so coords[3] drops. A hero pushed by more than 48 plays a sound.
	int dv = vel >> 1;
	if( dv > 48 && kind == 0 )
		MenuGameCanvas.playMusic( this, 4, 1, true );

	switch( direction )
	{
	case 0: coords[3] -= dv; break;
	case 1: coords[3] += dv; break;
	case 2: coords[4] -= dv; break;
	case 3: coords[4] += dv; break;
	}
}

/** Applies a hit of the given strength.
  * @return 0 if not affected, 1 if pushed, 2 if damaged
*/
int takeHit( int vel, Actor other )
{
	// Only kinds below 5 that are not waiting can be hit; anything else returns 0.
	if( kind < 5 && ! isWaiting() )
	{
		boolean dodging = state[10] == 14;

		int dx = other.coords[0] - coords[0];
		int dy = other.coords[1] - coords[1];

		int direction;
		// The larger axis of the offset to the attacker picks the side: 0 or 1 when it is mostly
		// to the right or left, 2 or 3 when it is mostly below or above.
		if( Math.abs( dx ) > Math.abs( dy ) )
			direction = dx > 0 ? 0 : 1;
		else
			direction = dy > 0 ? 2 : 3;

		switch( kind )
		{
		case 0:
			// A rolling hero is only pushed by hits up to 500, so a crushing hit of 1000 still
			// damages him.
			if( dodging && vel <= 500 )
			{
				knockBack( direction, vel );
				return 1;
			}
			break;

		case 4:
			// Blocks of kind 4 are never damaged. A side hit starts a slide unless the block is
			// already sliding or falling, and the facing follows the new velocity; hits from above
			// or below change nothing but still report a push.
			if( direction < 2 )
			{
				if( state[10] != 2 && state[10] != 5 )
					setState( direction, 2 );
				knockBack( direction, vel );
				state[9] = (byte)( coords[3] > 0 ? 0 : 1 );
			}
			return 1;
		}

		// Damage is clamped to the remaining health, so health 30 hit by 100 ends at 0. A survivor
		// starts the 8 tick blink unless one is already running.
		if( vel > state[14] )
			vel = state[14];
		state[14] -= vel;

		if( state[14] <= 0 )
		{
			if( kind == 0 )
				setState( state[9], 17 );
			else
			{
				stage.setCellField( state[0], state[1], 2, 0 );
				stage.spawnEffect( coords[0], coords[1], 1, 0, 0 );
				// A killed non-hero frees its grid cell and spawns effect 1.
				if( kind != 1 && kind != 2 )
				{
					state[10] = -1;
					state[4] = 8;
				}
				else
				{
					// Kinds 1 and 2 add (3 - kind) * 5 to stats[4], that is 10 or 5, and rise away
					// in mode 2; other kinds go inactive at once.
					state[10] = 2; // fly up
					state[4] = 0;
					stage.stats[4] += ( 3 - kind ) * 5;
				}
			}
		}
		else if( state[15] <= 0 )
			state[15] = 8;
		return 2;
	}
	return 0;
}

/**
 * Advances the animation every frameDelay ticks. It returns 1 while waiting, 2 after a step, 3 on
 * reaching the last frame and 4 after wrapping to frame 0. With delay 3 the frame moves on every
 * third call, and with delay 0 or 1 on every call.
 */
protected int nextFrame()
{
	if( state[5] + 1 < frameDelay ) // tick
	{
		state[5]++;
		return 1;
	}

	if( onScreen )
		stage.redrawFlags |= 1;
	state[5] = 0;

	int n = frames[state[7]].length;
	if( state[6] + 1 < n )
	{
		state[6]++;
		return ( state[6] == n - 1 ? 3 : 2 );  // last frame reached
	}
	else
	{
		state[6] = 0;
		return 4;
	}
}

/**
 * Area damage, dealt only while facing direction 0, which kinds 9 and 13 set when entering this
 * mode. The bounds follow the current frame, so the hit area changes with the animation, and the
 * actor goes inactive when the animation wraps.
 */
private void attackNearby()
{
	int r = nextFrame();
	if( state[9] == 0 )
	{
		stage.host.unionBounds( 0, 0, frames[state[7]][state[6]], bounds, -1 );
		if( kind == 9 )
		{
			bounds[0] += 2;
			bounds[1] += 4;
			bounds[2] -= 2;
			bounds[3] -= 4;
		}

		for( int i = 0; i < bounds.length; i++ )
			bounds[i] <<= 4;

		Vector v = stage.findActorsAt( this, 0, 0 );
		for( int i = 0; i < v.size(); i++ )
		{
			Actor h = (Actor)v.elementAt( i );
			if( kind == 13 )
				h.takeHit( 50, this );
			else
			{
				int dx = toTile( Math.abs( h.coords[0] - coords[0] ) );
				// Damage falls off with horizontal distance: with a tile width of 24, a target in
				// line takes 100 * 48 / 24 = 200 and one 24 units away takes 100.
				h.takeHit( 100 * ( stage.tileParams[6] << 1 ) / ( dx + stage.tileParams[6] ), this );
			}
		}
	}
	if( r == 4 )
		state[10] = -1;
}

/** Moves a carried actor along with this one */

private void carryAlong( Actor carried, int dx, int dy )
{
	// Moves the passenger by the carrier's step, then crushes it with a hit of 1000 if it ends up
	// in a non-empty cell other than value 11, or, while it hangs in mode 8, if it now overlaps
	// any actor besides this carrier.
	carried.setPosition( carried.coords[0] + dx, carried.coords[1] + dy );

	int cell = stage.getCellField( carried.state[0], carried.state[1], 0 );
	if( cell > 0 && cell != 11 )
		carried.takeHit( 1000, this );
	else if( carried.state[10] == 8 )
	{
		Vector v = stage.findActorsAt( carried, 0, 0 );
		for( int i = 0; i < v.size(); i++ )
			if( (Actor) v.elementAt( i ) != this )
			{
				carried.takeHit( 1000, this );
				return;
			}
	}
}

// Movement and animation

boolean step( int event )
{
	// Runs one tick of behaviour and returns false on every path. The blink counter runs down even
	// for inactive actors, which then do nothing else.
	if( frames == null ) return false;
	if( state[15] > 0 )
	{
		state[15]--;
		stage.redrawFlags |= 1;  // flashing
	}
	if( state[10] <= -1 ) return false;

	switch( kind )
	{
	case 0:
		return act( event );

	case 1:
		switch( state[10] )
		{
		case 0:
			// While state[4] counts down after an attack, coords[2] and coords[3] move the sprite
			// that paint draws at coords[2], as a position and a velocity with gravity 16.
			if( state[4] > 0 )
			{
				state[4]--;
				coords[2] += coords[3];
				coords[3] += 16;
				break;
			}
			if( stage.hero.state[10] == 17 ) break; // Do not chase a dead hero

			int dx = stage.hero.coords[0] - coords[0];
			int dy = stage.hero.coords[1] - coords[1];
			// The hero must be within 108 whole units horizontally and 60 vertically. The enemy
			// first turns to face him, and fires only when the cell ahead is empty in field 0.
			if( Math.abs( dx ) < 108 * 16 && Math.abs( dy ) < 60  * 16 )
			{
				int d = dx > 0 ? 0 : 1;
				if( d != state[9] )
					setState( d, 0 );						
				else if( stage.getCellField( state[0] + DIRECTIONS[d], state[1], 0 ) <= 0 )
					switch( stride )
					{
						case 0:
							if( stage.hero.state[10] == 2  )
								dx += stage.hero.stride * DIRECTIONS[stage.hero.state[9]] * 10;
							// Throw speed grows with the square root of the distance, plus noise
							// from -16 to 15: a 3200 offset gives isqrt(6400) = 80. Above 192
							// nothing is thrown, and below 24 it is raised to 24. A running hero
							// is led by ten times his step.
							int f = isqrt( Math.abs( dx ) * 16 / 8 ) + stage.randomInt( 32 ) - 16;
							if( f > 192 ) break;
							else if( f < 24 ) f = 24;
							setState( d, 1 );
							stage.spawnEffect( coords[0] + bounds[2 - d * 2],
												coords[1] + bounds[1],
												0,
												DIRECTIONS[d] * f,
												-f );
							break;

						default:
							// Enemies with a stride fire only when the hero is within 24 whole
							// units vertically, sending effect 2 level at speed 72; coords[2] and
							// coords[3] start their flame sprite.
							if( Math.abs( dy ) > 24 << 4 ) break;
							setState( d, 1 );
							coords[2] = (short)( coords[1] + bounds[1] + 60 );
							coords[3] = -32;
							stage.spawnEffect( coords[0] + bounds[2 - d * 2],
									coords[1] + bounds[1] + 96,
									2,
									DIRECTIONS[d] * 72,
									0 );
							break;
					}
			}
			break;

		case 1:
			if( nextFrame() == 4 )
			{
				setState( state[9], 0 );
				// After an attack the enemy waits 44 ticks before it can fire again.
				state[4] = 44;
			}
			coords[2] += coords[3];
			coords[3] += 16;
			break;

		case 2: // fly up and vanish
			// Rises for 24 ticks so that the popup climbs, then goes inactive.
			if( state[4] < 24 ) state[4]++;
			else state[10] = -1;
			break;
		}
		break;

	case 2:
		// Kind 2 acts only while it is visible.
		if( ! onScreen ) break;
		if( state[10] == 2 )
		{
			if( state[4] < 24 ) state[4]++;
			else state[10] = -1;
			break;
		}
		nextFrame();

		if( stage.hero.state[10] != 17 )
		{
			int dx = stage.hero.coords[0] - coords[0];
			int dy = stage.hero.coords[1] - coords[1];

			int d = dx > 0 ? 0 : 1;
			// When facing away, the enemy turns toward the hero at random, on average once in 20
			// ticks.
			if( d != state[9] && stage.randomInt( 20 ) == 1 )
			{
				setState( d, 0 ); // Turn around
				break;
			}
			if( Math.abs( dy ) < 64 << 4 )
			{
				byte b = state[9];
				int x = coords[0] + DIRECTIONS[b] * stride;
				int cx = toTile( x ) / stage.tileParams[6];
				// h is the height from the bottom of the box to the surface pathCost finds one
				// stride ahead. The enemy walks 12 units only if that step is under 8 whole units
				// up or down, so it stops at drops and walls.
				int h = stage.pathCost( cx, state[1], x, 2, coords[1], false, 0 ) - coords[1] - bounds[3];
				if( Math.abs( h ) < 8 << 4 )
					moveBy( DIRECTIONS[b] * 12, h, 2 );
			}
		}
		break;

	case 3:
		nextFrame();
		break;

	case 4:
	case 9:
		switch( state[10] )
		{
		case 0:
			// A resting kind 4 block checks for ground below; kind 9 starts its attack in mode 6
			// once its idle animation ends.
			switch( kind )
			{
			case 2:
			case 4:
				tryFall();
				break;
			case 9:
				if( nextFrame() == 4 )
				{
					setState( state[9], 6 );
					MenuGameCanvas.playMusic( this, 3, 1, true );
				}
				break;
			}
			break;

		case 2:
			// Sliding moves by coords[3] and rests when blocked. Otherwise the speed decays by a
			// tenth per tick, 100, 90, 81 and so on, until it is under 8.
			if( tryMove( coords[3], true ) == 0 )
			{
				setState( state[9], 0 );
				stage.redrawFlags |= 1;
			}

			if( state[10] == 2 )  // keeps sliding, slowing down
			{
				coords[3] = (short)( coords[3] * 9 / 10 );
				if( Math.abs( coords[3] ) < 8 )
					setState( state[9], 0 );
			}
			break;

		case 5:
			updateDash();
			break;

		case 6:
			attackNearby();
			break;
		}
		break;

	case 5:
	case 10:
	case 11:
		{
			nextFrame();

			// coords[3] is a countdown for these traps. Their animation mode switches at fixed
			// values, and at 0 it reloads to 240 for kind 11 and 56 for the others, so the cycle
			// repeats.
			if( coords[3] > 0 ) // active
			{
				switch( kind )
				{
				case 5:
					if( coords[3] == 8 )
						setState( 0, 1 );
					break;

				case 10:
					if( coords[3] == 30 )
						setState( 0, 1 );
					else if( coords[3] == 19 )
						setState( 0, 0 );
					break;

				case 11:
					if( coords[3] == 8 )
						setState( 0, 1 );
					else if( coords[3] == 1 )
						stage.spawnEffect( coords[0], coords[1], 3, stage.randomInt( 20 ) - 10, stage.randomInt( 20 ) - 10 );
					break;
				}

				// Below gap the trap is live: 9 ticks for kind 5, and 18 for kinds 10 and 11.
				int gap = kind == 5 ? 9 : 18;

				if( coords[3] < gap )
				{
					if( kind == 10 )
					{
						Actor hero = stage.hero;
						int dx = coords[0] - hero.coords[0];
						// Kind 10 kills the hero when its x lies within his box width of his
						// origin and his y lies between the actor and coords[2], widened by his
						// margin.
						if( dx < hero.bounds[2] && dx > hero.bounds[0] )
						{
							int y = hero.coords[1];
							if( y > coords[1] - hero.margin && y < coords[2] + hero.margin )
								hero.takeHit( 1000, this );
						}
					}
					else if( stage.hero.isDodging() )
					{
						int dx = stage.hero.coords[0] - coords[0];
						int y = stage.hero.coords[1];
						// Kind 5 affects only a rolling hero whose box overlaps its own
						// horizontally; while he is between its top and coords[2] it lifts him by
						// taking 32 off his vertical speed.
						if( dx > bounds[0] - stage.hero.bounds[2] && dx < bounds[2] - stage.hero.bounds[0] )
							switch( kind )
							{
							case 5:
								if( y > coords[1] && y < coords[2] )
									stage.hero.coords[4] -= 32; // throw him
								break;
							}
					}
				}
				coords[3]--;
			}
			else // inactive - resets the timer
			{
				coords[3] = (short)( kind == 11 ? 240 : 56 );
				setState( 0, 0 ); // hidden
			}
		}
		break;

	case 6:
		switch( state[10] )
		{
		case 0:
			{
				// A moving platform starts once the top byte of its link header is 0, and waits a
				// further 12 ticks held in state[6].
				byte n = state[8];
				if( n < 0 || ( stage.packedLinks[n][0] >> 24 ) != 0 ) break;
				setState( 0, 1 );
				state[6] = 12;
				state[4] = 0;
			}
			break;

		case 1: // moves along the waypoints of its link
			{
				if( state[6] > 0 )
				{
					state[6]--;
					break;
				}
				// Each link entry after the header packs a waypoint cell, x in bits 8-15 and y in
				// bits 0-7; entry state[4] + 1 is the current target.
				byte n = state[8];
				int k = state[4] + 1;
				int cx = stage.packedLinks[n][k] >> 8 & 0xff;
				int cy = stage.packedLinks[n][k] & 0xff;
				short[] dest = stage.cellToScreen( cx, cy, null, true );
				int x = coords[0];
				int y = coords[1];
				// Each axis closes in by at most 32 units per tick and never overshoots.
				if( dest[0] > x )
				{
					x += 32;
					if( x > dest[0] ) x = dest[0];
				}
				else if( dest[0] < x )
				{
					x -= 32;
					if( x < dest[0] ) x = dest[0];
				}
				if( dest[1] > y )
				{
					y += 32;
					if( y > dest[1] ) y = dest[1];
				}
				else if( dest[1] < y )
				{
					y -= 32;
					if( y < dest[1] ) y = dest[1];
				}
				// On arrival the next entry is chosen, wrapping back to entry 1 past the end, and
				// the platform pauses 16 ticks without moving on that tick.
				if( x == dest[0] && y == dest[1] ) // waypoint reached
				{
					k++;
					if( k >= stage.packedLinks[n].length )
						k = 1;
					state[4] = (byte)( k - 1 );
					state[6] = 16;
					break;
				}
				int dx = x - coords[0];
				int dy = y - coords[1];
				setPosition( x, y );
				// Riders move by the same step: the hero when his carrier is this platform, and
				// whatever state[13] names unless it is the hero, so he is not moved twice.
				if( stage.hero.state[12] == index )
					carryAlong( stage.hero, dx, dy );
				if( state[13] >= 0 )
				{
					Actor carried = stage.getActor( state[13] );
					if( carried != stage.hero )
						carryAlong( carried, dx, dy );
				}
				if( onScreen )
					stage.redrawFlags |= 1;
			}
			break;
		}
		break;

	case 7:
		switch( state[10] )
		{
		case 0:
			if( nextFrame() != 0 && onScreen )
				stage.redrawFlags |= 1;
			break;
		case 1:
			if( state[4] < 24 ) { state[4]++; }
			else state[10] = -1;
			if( onScreen )
				stage.redrawFlags |= 1;
			break;
		}
		break;

	case 12:
		// Kind 12 runs only while visible. From mode 0 it waits out state[4], then with a 1 in 3
		// chance counts down from 63 by 4 in mode 13, holds 31 ticks in mode 5, counts up by 3 in
		// mode 15 and returns to mode 0 with a 31 tick wait; otherwise it walks in mode 2.
		if( ! onScreen ) break;
		switch( state[10] )
		{
		case 0:
			if( state[4] > 0 ) state[4]--;
			else if( stage.randomInt( 3 ) == 1 )
			{
				state[10] = 13;
				state[4] = 63;
				stage.redrawFlags |= 1;
			}
			else
				state[10] = 2;
			break;

		case 2:
			if( nextFrame() != 1 )
			{
				stage.redrawFlags |= 1;
				int x = coords[0] + DIRECTIONS[state[9]] * stride;
				int tx = toTile( x ) / stage.tileParams[6];
				// It walks only while the next cell has 8 in field 0; anything else turns it round
				// and pauses it for 18 ticks.
				if( stage.getCellField( tx, state[1], 0 ) != 8 ) // turn around
				{
					state[4] = 18;
					setState( 1 - state[9], 0 );
				}
				else
					setPosition( x, coords[1] );
			}
			break;

		case 5:
			if( state[4] > 0 ) state[4]--;
			else state[10] = 15;
			break;

		case 13:
			// From 63 the steps are 59, 55 and on down to 3, then mode 5 starts.
			if( state[4] - 4 > 0 ) state[4] -= 4;
			else
			{
				state[10] = 5;
				state[4] = 31;
			}
			break;

		case 15:
			// Counting up from 0 stops at 60, since 63 is not below 63, and then the wait restarts
			// at 31.
			if( state[4] + 3 < 63 ) state[4] += 3;
			else
			{
				state[4] = 31;
				state[10] = 0;
			}
			break;
		}
		break;

	case 13:
		switch( state[10] )
		{
		case 0:
			// Falls under gravity 8 per tick and passes through all actors in this mode; touching
			// terrain on either side or below (bits 1, 2 or 4) while falling faster than 32
			// explodes it in mode 1.
			if( ( moveBy( coords[3], coords[4], 0 ) & 7 ) != 0 && coords[4] > 32 )
			{
				setState( 0, 1 );
				MenuGameCanvas.playMusic( this, 2, 1, true );
			}
			else
				coords[4] += 8;
			break;

		case 1:
			attackNearby();
			break;

		case 2:
			// Flies level with force 40; any contact, or 16 ticks of flight, ends it in mode 4.
			if( moveBy( coords[3], 0, 40 ) != 0 )
				setState( 0, 4 );
			else if( state[4] < 16 )
				state[4]++;
			else
				setState( 0, 4 );
			break;

		case 3: // homes in on the hero for a limited time
			// Homes for at most 160 ticks, counted in coords[2], and goes inactive if it leaves
			// the grid.
			if( coords[2] < 160 )
			{
				coords[2]++;
				int x = coords[0] + coords[3];
				int y = coords[1] + coords[4];
				setPosition( x, y );
				if( state[0] < 0 || state[0] >= stage.grid[0].length )
					state[10] = -1;
				if( state[1] < 0 || state[1] >= stage.grid.length )
					state[10] = -1;
				stage.redrawFlags |= 1;

				int dx = stage.hero.coords[0] - x;
				int dy = stage.hero.coords[1] - y;
				// Within 192 units of the hero (192 squared is 36864), unless he is on a guide
				// tile, it sets his state[16] to -96, whose low byte gives a 160 tick countdown,
				// and plays its ending animation in mode 5.
				if( dx * dx + dy * dy < 36864 && ! stage.hero.isOnHazard() )
				{
					stage.hero.state[16] = -96;
					MenuGameCanvas.playMusic( this, 4, 1, true );
					setState( 0, 5 );
					break;
				}
				int sx = dx != 0 ? dx / Math.abs( dx ) : 1;
				int sy = dy != 0 ? dy / Math.abs( dy ) : 1;
				// Each axis turns toward the hero by 2 with odds of 16 in 24 and away otherwise;
				// past 24 either way it is pulled back by 4, so the speed stays near that limit.
				if( stage.randomInt( 24 ) < 16 )
					coords[3] += 2 * sx;
				else
					coords[3] -= 2 * sx;
				if( coords[3] > 24 )
					coords[3] -= 4;
				else if( coords[3] < -24 )
					coords[3] += 4;
				if( stage.randomInt( 24 ) < 16 )
					coords[4] += 2 * sy;
				else
					coords[4] -= 2 * sy;
				if( coords[4] > 24 )
					coords[4] -= 4;
				else if( coords[4] < -24 )
					coords[4] += 4;
			}
			else
				state[10] = -1;
			break;

		case 4:
		case 5:
			if( nextFrame() == 4 )
				state[10] = -1;
			break;
		}
		break;
	}

	return false;
}

/**
 * Two-phase fall or dash. While state[4] is not 1 it waits for the animation's last frame, then
 * either returns to standing when state[4] is 2 or shifts forward by the rear extent of its box,
 * clears its velocity and goes airborne. Airborne, with state[4] 1, it falls with gravity 16 until
 * it lands.
 */
private void updateDash()
{	
	if( state[4] == 1 )
	{
		coords[4] += 16;
		// Actors below kind 5 push what they fall on with force 100; the others use force 0.
		int dp = moveBy( coords[3], coords[4], kind < 5 ? 100 : 0 );
		if( onScreen )
			stage.redrawFlags |= 1;
		if( hasBit( dp, 1 ) ) // landed
		{
			// Landing speed decides the outcome: a kind 4 block landing faster than 248 breaks up,
			// and the hero dies at 216 or more or on the bottom row.
			if( kind == 4 && coords[4] > 248 ) // just collapse
			{
				state[10] = -1;
				stage.spawnEffect( coords[0], coords[1], 1, 0, 0 );
				stage.setCellField( state[0], state[1], 2, 0 );
			}
			else if( kind == 0 && ( coords[4] >= 216 || state[1] >= stage.grid.length - 1 ) )
				setState( state[9], 17 ); // dead
			else
				setState( state[9], 0 );
		}
	}
	else if( nextFrame() >= 3 )
	{
		if( state[4] == 2 )
			setState( state[9], 0 );
		else
		{
		    state[4] = 1;
			if( state[9] == 0 )
				setPosition( coords[0] - bounds[0], coords[1] );
			else
				setPosition( coords[0] - bounds[2], coords[1] );

			coords[4] = coords[3] = 0;
			linkTo( null );
			MenuGameCanvas.playMusic( this, 4, 1, true );
			if( onScreen )
				stage.redrawFlags |= 1;
		}
	}
}

/**
 * Detaches from the current carrier and, if to is given, asks it through checkBlock to carry this
 * actor: result 0 links both sides, 1 means to is not a block and 2 that it refuses. matchFrom is
 * set when to differs from the previous carrier, but the hero keeps it only while running or
 * hanging.
 */
private int linkTo( Actor to )
{
	byte b = state[12];	
	if( b >= 0 )
	{
		Actor carrier = (Actor)( stage.actors.elementAt( b ) );
		carrier.state[13] = -1;
	}
	if( to == null )
	{
		state[12] = -1;
		return -1;
	}
	
	boolean c = ( b != to.index );
	if( kind == 0 && ( state[10] != 2 && state[10] != 8 ) )
	{
		c = false;
	}	

	int r = to.checkBlock( this, c );
	switch( r )
	{
	case 0:
		state[12] = to.index;
		to.state[13] = index;  
		break;
	default:
		break;
	}
	return r;
}

/** Moves the actor by the given distance, pushing actors it runs into.
  * @return collision bits: 1 right wall, 2 floor, 4 left wall, 8 ceiling;
  *         0x10..0x80 the same against actors, with the actor index in the upper bytes
*/ 
int moveBy( int dx, int dy, int force )
{
	int dp = 0;
	int newx = coords[0] + dx;
	int newy = coords[1] + dy;

	boolean dodge = state[10] == 14;
	int[] box = { newx + bounds[0], newy + bounds[1], newx + bounds[2], newy + bounds[3] };

	// Move up/down

	if( dy != 0 )
	{
		// Vertical pass first: pathCost or riseCost search up to |dy| / tile height + 2 rows from
		// the new x for the nearest surface. If it cuts the new box, the origin is put margin
		// above the floor (bounds[2] when rolling) or just under the ceiling.
		int cx = toTile( newx ) / stage.tileParams[6];
		int maxRows = Math.abs( toTile( dy ) ) / stage.tileParams[8] + 2;
		if( dy > 0 )
		{
			int dk = 0;
			// A rolling hero falling slower than 48 passes his horizontal speed to pathCost.
			if( dodge && kind == 0 && coords[4] < 48 )
				dk = coords[3];
			int y = stage.pathCost( cx, state[1], newx, maxRows, coords[1], dodge, dk );

			if( y < box[3] )
			{
				newy = (short)( y - ( dodge ? bounds[2] : margin ) );
				dp |= 2;
			}			
		}
		else
		{
			int y = stage.riseCost( cx, state[1], newx, maxRows, coords[1], dodge );
			if( y > box[1] )
			{
				newy = (short)( y - bounds[1] );
				dp |= 8;
			}
		}
	}

	// Move left/right
	if( dx != 0 )
	{
		// The horizontal pass uses the row of the already clamped y; a rolling actor searches a
		// band of 96 units above and below through minVerticalCost and maxDropCost.
		int cy = toTile( newy ) / stage.tileParams[8];
		int maxCols = 2 + Math.abs( toTile( dx ) ) / stage.tileParams[6];
		if( dx > 0 )
		{
			int x = dodge ? stage.minVerticalCost( coords[0], state[0], newy - 96, newy + 96, dx, dodge )
						  : stage.sideCost( state[0], cy, newy, maxCols, coords[0], dodge );
			if( x < box[2] )
			{
				newx = (short)( x - bounds[2] );
				dp |= 1;
			}
		}
		else
		{
			int x = dodge ? stage.maxDropCost( coords[0], state[0], newy - 96, newy + 96, -dx, dodge )
						  : stage.fallCost( state[0], cy, newy, maxCols, coords[0], dodge );
			if( x > box[0] )
			{
				newx = (short)( x - bounds[0] );
				dp |= 4;
			}
		}
	}

	// Every move drops the carrier link; landing on an actor below links it again, so a rider
	// stays linked only while its moves keep landing on the carrier.
	linkTo( null );

	// Collide with actors

	Vector v = stage.findActorsAt( this, newx - coords[0], newy - coords[1] );
	for( int i = 0; i < v.size(); i++ )
	{
		Actor h = (Actor)v.elementAt( i );
		
		// An actor already linked as carrier during this pass is not treated as an obstacle.
		if( state[12] == h.index ) { continue; }
		
		// Kind 13 passes through all actors in mode 0; in mode 2 it hits only the hero and then
		// returns 1 without moving.
		if( kind == 13 && ( state[10] == 0 || state[10] == 2 ) )
		{
			if( state[10] == 0 && h.kind < 4 ) { continue; }
			if( h.kind != 0 ) { continue; }
			h.takeHit( force, this );
			return 1;
		}
		
		int dy0 = h.coords[1] - newy;
		int dx0 = h.coords[0] - newx;
		
		// The larger axis of the offset to the other actor decides between side and vertical
		// contact. A side contact hits when the mover actually moved with force, and it stops
		// against a non-waiting actor unless that actor's origin is at least margin lower.
		if( Math.abs( dx0 ) > Math.abs( dy0 ) )
		{
			if( dx >= 0 && dx0 > 0 ) // move to right
			{
				if( dx != 0 && force > 0 )
				{
					if( newx != coords[0] || newy != coords[1] )
						h.takeHit( force, this );
				}
				
				if( ! h.isWaiting() && dy0 < margin )
				{
					// Stopping against actor 3 on the right gives 0x10 | 3 << 24 = 0x03000010.
					dp |= 0x10 | h.index << 24;
					newx = h.coords[0] + h.bounds[0] - bounds[2];
				}
			}
			else if( dx < 0 && dx0 < 0 )
			{
				if( dx != 0 && force > 0 )
				{
					if( newx != coords[0] || newy != coords[1] )
						h.takeHit( force, this );
				}
				
				if( ! h.isWaiting() && dy0 < margin )
				{
					dp |= 0x40 | h.index << 24;
					newx = h.coords[0] + h.bounds[2] - bounds[0];
				}
			}			
		}
		else if( dy >= 0 && dy0 > 0 )
		{
			if( dy != 0 && force > 0 )
			{
				if( newx != coords[0] || newy != coords[1] )
					h.takeHit( force, this );
			}		
		
			if( ! h.isWaiting() )
			{
				// Landing on an actor tries to ride it. A block that accepts (0) sets the actor on
				// its top and the index goes in from bit 16, so index 3 gives 0x00030020; a
				// non-block (1) pushes the actor off on the side it faces; a refusal (2) changes
				// nothing.
				switch( linkTo( h ) )
				{
				case 0: 
					dp |= 0x20 | h.index << 16;
					newy = h.coords[1] + h.bounds[1] - margin;
					break;
				
				case 1:
					if( state[9] == 0 )
						newx = h.coords[0] + h.bounds[0] - bounds[2];
					else
						newx = h.coords[0] + h.bounds[2] - bounds[0];
					break;
				}
			}
		}
		else if( dy < 0 && dy0 < 0 )
		{
			if( force > 0 )
			{
				if( newx != coords[0] || newy != coords[1] )
					h.takeHit( force, this );
			}
			if( ! h.isWaiting() )
			{
				dp |= 0x80 | h.index << 16;
				newy = h.coords[1] + h.bounds[3] - bounds[1];
			}
		}				
	}	
	
	// Position is committed once, after all clamps.
	setPosition( newx, newy );
	return dp;
}

/**
 * Moves horizontally without force, then settles on the floor. actor is true when the actor moves
 * itself, as in a slide, and false when the hero pushes it; returns the x change actually made, 0
 * when blocked or held.
 */
private int tryMove( int dx, boolean actor )
{
	// A pushed actor that is carrying something does not move.
	if( ! actor && state[13] >= 0 )
	{
		return 0;
	}
	
	// Avoid several blocks being pushed under one another
	
	if( kind == 4 && ! actor )
	{
		int id = stage.getCellField( state[0], state[1] - 1, 2 );
		if( id != 0 )
		{
			Actor h = stage.getActor( id - 1 );
			if( h != null && h.kind == 4 )
				return 0; // holds position
		}
	}

	short prevX = coords[0]; // original x
	int dp = moveBy( dx, 0, 0 );

	// A hero hitting a wall goes to mode 3 with state[4] 0. Meeting a resting block of kind 3 or 4
	// at a relative speed under 192 gives mode 3 with state[4] 1 and the block as target, which
	// act turns into pushing.
	if( kind == 0 )
	{
		if( ( dp & 1 ) != 0 || ( dp & 4 ) != 0 )
		{
			state[4] = 0;
			setState( state[9], 3 );
		}

		if( ( dp & 16 ) != 0 || ( dp & 64 ) != 0 ) // ran into an actor
		{
			Actor b = stage.getActor( dp >> 24 & 0xff );
			if( b != null && ( b.kind == 3 || b.kind == 4 ) )
			{
				if( coords[3] - b.coords[3] < 192 && b.state[10] == 0 )
				{
					b.state[9] = state[9];
					state[4] = 1;
					setState( state[9], 3 );

					state[11] = b.index;
				}
			}
		}
	}

	// Track changes in the level of the floor
	int ny = groundY() - margin;
	// A floor change of more than half a tile either way (tile height * 8 in 1/16 units, 192 for
	// height 24) starts a fall. A smaller change snaps the actor to the floor, except a kind 4
	// block, which returns to its old x and so reports 0.
	int dy = ny - coords[1];

	if( Math.abs( dy ) > ( stage.tileParams[8] << 3 ) ) // fall
	{
		state[4] = 0;
		setState( state[9], 5 );
	}
	else if( dy != 0 )
	{
		if( kind == 4 )
		{
			setPosition( prevX, coords[1] );
		}
		else
			setPosition( coords[0], ny );
	}
	
	return coords[0] - prevX;
}

/**
 * Tests whether cell (cx, cy) gives footing. With p null it only answers; otherwise it also writes
 * the landing y to p[0] and, for the current facing, the x against the cell's near face to p[1].
 * Cells valued 10 or above 16 count only for the yes/no test, and an empty cell counts only if a
 * non-hero actor occupies it, with positions given only for kinds 4 and 6.
 */
private boolean canStand( int cx, int cy, int[] p )
{
	int n = stage.getCellField( cx, cy, 0 );
	if( n > 16 || n == 10 )
		return p == null;
	else if( n == 0 )
	{
		int k = stage.getCellField( cx, cy, 2 );
		if( k == 0 ) return false;
		Actor b = stage.getActor( k - 1 );
		if( b == null || b.kind == 0 ) return false;
		if( p == null ) return true;
		if( ( b.kind == 4 ) ||
			( b.kind == 6 ) )
		{
			p[0] = b.coords[1] + b.bounds[1] + margin;
			p[1] = ( state[9] == 0 ? b.coords[0] + b.bounds[0] - bounds[2] : b.coords[0] + b.bounds[2] - bounds[0] );
			return true;	
		}
		return false;
	}
	else if( p == null )
		return true;
	else
	{
		// For a solid cell, y is the cell top plus margin and x puts the box edge on the cell
		// face: facing right at column 4 with tile width 24 gives 1536 - bounds[2].
		p[0] = ( cy * stage.tileParams[8] << 4 ) + margin;
		p[1] = ( state[9] == 0 ? ( stage.tileParams[6] * cx << 4 ) - bounds[2] : ( stage.tileParams[6] * ( cx + 1 ) << 4 ) - bounds[0] );
		return true;		
	}
}

/**
 * Moves the origin and recomputes the grid cell only on an axis that changed. Kinds 2 to 8 are
 * re-registered by clearing field 2 of the old cell and writing index + 1 into the new one. The
 * hero then recentres the camera, and other actors refresh onScreen.
 */
void setPosition( int x, int y )
{
	short[] cc = stage.screenToCell( toTile( x ), toTile( y ), null );

	if( kind >= 2 && kind <= 8 )
		stage.setCellField( state[0], state[1], 2, 0 );

	if( x != coords[0] )
	{
		coords[0] = (short)x;
		state[0] = (byte)cc[0];
	}
	if( y != coords[1] )
	{
		coords[1] = (short)y;
		state[1] = (byte)cc[1];
	}

	if( kind >= 2 && kind <= 8 )
		stage.setCellField( state[0], state[1], 2, index + 1 );

	if( kind == 0 ) // move camera
	{
		stage.centerView( coords[0], coords[1], false, false );
	}
	else
		checkVisible( stage.clipBounds );
}

/**
 * Looks at the column beside the actor in direction dir, rows y0 to y1 relative to its own.
 * Returns the first row offset with footing, y1 + 1 if none, or -10 when the column is off the
 * grid. Rows above (negative offsets) are tested without filling p.
 */
private int scanSide( int dir, int p[], int y0, int y1 )
{
	int cx = state[0] + DIRECTIONS[dir];
	if( cx < 0 || cx >= stage.grid[0].length ) 
		return -10; // beyond
	
	for( int y = y0; y <= y1; y++ )
	{
		if( canStand( cx, state[1] + y, y < 0 ? null : p ) )
			return y;
	}
	return y1 + 1;
}

/**
 * Grabs a ledge beside the actor, but only below the top row, while falling slower than 320 and
 * with its own cell empty. The column beside needs footing at its row but not the row above, and
 * the actor's own column must have none above. On success it snaps to the ledge, enters mode 8 and
 * links to a block occupying the ledge cell.
 */
private boolean tryHang()
{
	if( state[1] <= 0 || coords[4] >= 20 << 4 )
		return false;
	
	if( stage.getCellField( state[0], state[1], 0 ) > 0 )
		return false;

	int p[] = new int[] { 0, 0 };
	if( scanSide( state[9], p, -1, 0 ) == 0 ) // if there is anything to stand on at our level
	{
		if( ! canStand( state[0], state[1]-1, null ) ) // nothing above us
		{
			setPosition( p[1], p[0] );
			
			state[4] = 0;
			setState( state[9], 8 ); // hang

			// Try connect hero with block
			int nx = state[0] + DIRECTIONS[state[9]];
			byte ny = state[1];
			int id = stage.getCellField( nx, ny, 2 );
			if( id > 0 ) linkTo( stage.getActor( id - 1 ) );
			return true;
		}
	}
	return false;
}

/** Starts falling when there is no ground under the actor.
  * @return true if falling
 */
private boolean tryFall()
{
	// Any gap between the floor and the origin plus margin starts a fall; setting state[4] to 1
	// skips the wind-up in updateDash.
	if( groundY() - margin - coords[1] > 0 )
	{
		state[4] = 1; // airborne
		coords[4] = coords[3] = 0;
		setState( state[9], 5 );
		return true;
	}
	else
	{
		// Kind 3 on the ground switches to mode 14.
		if( kind == 3 )
			setState( state[9], 14 );
		return false;
	}
}

/** Hero logic for one frame.
  * @return always false
*/
boolean act( int code )
{
	int delta = 0;

	// Decrements the low byte of state[16] once per tick down to 0; values of -96 or 128 stored
	// elsewhere give 160 or 128 ticks.
	if( ( state[16] & 255 ) > 0 )
		state[16] = (byte)( ( state[16] & 255 ) - 1 );

	switch( state[10] )
	{
	case 0:
		// coords[2] counts run momentum: it rises to 3 while running and falls by one per idle
		// tick, and a jump from idle goes forward only while it is above 0.
		if( coords[2] > 0 ) coords[2]--;
		if( tryFall() ) break;

		// Standing on cell value 11 starts mode 13, which finishes the level if the hero is still
		// there when its animation ends.
		if( stage.getCellField( state[0], state[1], 0 ) == 11 )
		{
			setState( state[9], 13 );
			break;
		}
		delta = nextFrame();
		// At the end of each idle loop there is a 1 in 8 chance of the mode 1 animation.
		if( delta == 4 && stage.randomInt( 8 ) == 1 )
		{
			MenuGameCanvas.playMusic( this, 1, 1, false );
			setState( state[9], 1 );
		}
		// Fell out of the level
		if( state[1] >= stage.grid.length - 1 && stage.getCellField( state[0], state[1], 0 ) == 0 )
			setState( state[9], 17 );
		break;

	case 1:
		if( tryFall() ) break;

		delta = nextFrame();

		if( delta == 4 )
			setState( state[9], 0 );
		break;

	case 2: // run
		if( coords[2] < 3 ) coords[2]++;
		delta = nextFrame();
		if( tryMove( DIRECTIONS[state[9]] * stride, false ) != 0 )
			stage.redrawFlags |= 1;
		// Fell out of the level
		if( state[1] >= stage.grid.length - 1 && stage.getCellField( state[0], state[1], 0 ) == 0 )
			setState( state[9], 17 );
		break;

	case 3:
		delta = nextFrame();
		if( state[6] > 2 && state[4] == 1 )
			setState( state[9], 4 );
		break;

	case 4: // pushing a block
		// Pushing moves the target block by half a stride. The hero follows the x it actually
		// moved, keeping the smaller of his y and the floor there less margin. When the block
		// leaves mode 0 by falling or sliding, he steps 48 units on, lets go and the input is
		// cleared.
		if( state[11] < 0 )
			setState( state[9], 0 );
		else
		{
			Actor h = stage.getActor( state[11] );

			int dp = h.tryMove( DIRECTIONS[state[9]] * ( stride >> 1 ), false );
			if( dp != 0 )
			{
				nextFrame();
				byte cx = (byte)( toTile( dp + coords[0] ) / stage.tileParams[6] );
				int y = stage.pathCost( cx, state[1], dp + coords[0], 2, coords[1], false, 0 ) - margin;
				setPosition( dp + coords[0], Math.min( y, coords[1] ) );
			}	

			if( h.state[10] != 0 )
			{
				setPosition( coords[0] + DIRECTIONS[state[9]] * 48, coords[1] );
				state[11] = -1;
				setState( state[9], 0 );
				stage.host.resetInput();
			}
		}
		stage.redrawFlags |= 1;
		break;

	case 5:
		updateDash();
		if( state[1] >= stage.grid.length - 1 && stage.getCellField( state[0], state[1], 0 ) == 0 )
			setState( state[9], 17 );
		break;

	case 6:
		if( nextFrame() == 3 )
		{
			// The bomb goes 32 units inside the leading edge at the last frame; handleEvent
			// entered mode 6 only after the same call with false returned true.
			stage.placeBomb( state[9] == 0 ? coords[0] + bounds[2] - 32 :
									  coords[0] + bounds[0] + 32, coords[1], state[9], true );

			setState( state[9], 0 );
			stage.host.resetInput();
		}
		break;

	case 10:
		nextFrame();
		// falls through
	case 7:
		if( state[1] >= stage.grid.length - 1 && stage.getCellField( state[0], state[1], 0 ) == 0 )
			setState( state[9], 17 );
		else
		{
			// Falling straight down with no horizontal speed pushes with force 100, so landing on
			// an enemy hurts it. Gravity adds 16 per tick after the move.
			int force = 0;
			if( coords[4] > 0 && coords[3] == 0 )
				force = 100; // drop down

			int dp = moveBy( coords[3], coords[4], force );

			coords[4] += 16;
			stage.redrawFlags |= 1;

			// A nonzero state[4] is a grace period after dropping from a hang; it counts up and
			// resets to 0 after passing 5, and no new hang is tried meanwhile.
			if( state[4] != 0 )
			{
				state[4]++;
				if( state[4] > 5 )
					state[4] = 0;
			}
			else
			{
				// While rising under a cell valued 4 to 6 and within 64 units of its ceiling, the
				// hero grabs it: he is snapped to the cell's y and enters mode 11.
				if( coords[4] < 0 )
				{
					int y = stage.riseCost( state[0], state[1], coords[0], 2, coords[1], false ) - bounds[1] - coords[1];
					int c = stage.getCellField( state[0], state[1] - 1, 0 );
					if( c >= 4 && c <= 6 && y >= -64 )
					{
						short[] cc = stage.cellToScreen( state[0], state[1], null, true );
						setPosition( coords[0], cc[1] );
						setState( state[9], 11 );
						break;
					}
				} 

				// When the hero is still rising or tryHang fails: wall contact stops horizontal
				// motion, landing under 216 above the bottom row stands him up, a faster landing
				// kills, and a ceiling hit stops the rise, switches to mode 10 and starts a 128
				// tick countdown.
				if( coords[4] < 0 || ! tryHang() )
				{
					if( hasBit( dp, 0 ) || hasBit( dp, 2 ) )
						coords[3] = 0;

					if( hasBit( dp, 1 ) ) // landed
					{
						if( coords[4] < 216 && state[1] < stage.grid.length - 1 )
							setState( state[9], 0 ); // stand
						else
							setState( state[9], 17 );  // dead
					}

					if( hasBit( dp, 3 ) ) // hit the ceiling
					{
						coords[4] = 0;
						setState( state[9], 10 );
						state[16] = (byte)128;
						MenuGameCanvas.playMusic( this, 6, 1, true );
					}
				}
			}
		}
		break;

	case 8:
		delta = nextFrame();
		// && binds tighter than ||: the climb starts at loop end when state[4] is 1, or whenever
		// the frame is not 0 when state[4] is 2, as set by a jump that caught a ledge. The climb
		// moves 384 forward and 384 up.
		if( delta == 4 && state[4] == 1 || state[4] == 2 && state[6] != 0 )
		{
			setPosition( coords[0] + DIRECTIONS[state[9]] * 384, coords[1] - 384 );
			setState( state[9], 9 );
		}
		break;

	case 9:
		if( nextFrame() == 4 )
		{
			linkTo( null );
			setState( state[9], 0 );
			// Moving 1 unit down after a climb settles the hero on the floor or a block, which can
			// link him to a carrier again.
			moveBy( 0, 1, 0 );
		}
		break;

	case 11:
		nextFrame();
		break;

	case 12:
		{
			delta = nextFrame();
			// He moves hand over hand only while the cell above his next position is valued 4 to
			// 6; otherwise he stops in mode 11 and the held key is released.
			int cx = toTile( coords[0] + DIRECTIONS[state[9]] * stride ) / stage.tileParams[6];
			int c = stage.getCellField( cx, state[1] - 1, 0 );
			if( c >= 4 && c <= 6 )
			{
				if( moveBy( DIRECTIONS[state[9]] * stride, 0, 0 ) != 0 )
					stage.redrawFlags |= 1;
				break;
			}
			setState( state[9], 11 );
			stage.host.resetInput(); // release press
		}
		break;

	case 13:
		// If the hero has left the exit cell by then, rolling mode 14 starts from phase and speed
		// 0.
		if( nextFrame() == 4 )
		{
			if( stage.getCellField( state[0], state[1], 0 ) == 11 )
			{
				state[10] = -1;
				stage.finishLevel();
				break;
			}
			coords[5] = 0;
			coords[2] = 0;   
			state[4] = 0;  
			setState( state[9], 14 );
		}
		break;

	case 14:
		updatePhysics();
		if( state[1] >= stage.grid.length - 1 && stage.getCellField( state[0], state[1], 0 ) == 0 )
			setState( state[9], 17 );
		break;

	case 15:
		if( nextFrame() == 4 )
			setState( state[9], 0 );
		break;

	case 16:
		if( nextFrame() == 4 )
		{
			int hx = coords[0] - DIRECTIONS[state[9]] * 384;
			int hy = coords[1] + 384;
			setPosition( hx, hy );
			setState( state[9], 8 ); // hang
			stage.findActorsAt( this, 0, 0 );
		}
		break;

	case 17: // dead - respawn
		// When the death animation wraps, the hero respawns at the cell in state[2] and state[3]:
		// the camera pans there, health and counters reset, and stat 3 rises by one, capped at
		// 255. Until then the body sinks 32 units per tick while the floor is more than 64 below.
		if( nextFrame() == 4 )
		{
			short[] dest = stage.cellToScreen( state[2], state[3], null, true );
			linkTo( null );
			short x = dest[0];
			short y = dest[1];
			state[10] = -1;
			stage.moveCameraTo( coords[0], coords[1], x, y );
			setPosition( x, y );
			state[14] = 100;

			setState( state[9], 0 );
			state[15] = 0;
			state[16] = 0;
			
			int k = stage.accessStat( 3, 0, false );
			if( k < 255 ) k++;
			stage.accessStat( 3, k, true );
		}
		else if( groundY() > coords[1] + bounds[2] + 64 ) // fall
			moveBy( 0, 32, 0 );
		break;

	case 18:
		if( nextFrame() == 4 )
		{
			Actor target = stage.getActor( state[11] );
			setState( state[9], 0 );
			state[4] = -1;
			stage.moveCameraTo( coords[0], coords[1], target.coords[0], target.coords[1] );
			stage.showMessage( stage.host.getTextLine( 5, target.state[10] == 1 ? 0 : 2 ), target.coords[0], target.coords[1] - 192, 50, true );
			stage.moveCameraTo( target.coords[0], target.coords[1], coords[0], coords[1] );
		}
		break;
	}
	
	// Input is handled after the mode update with this tick's nextFrame result, so release checks
	// can act on a frame just advanced.
	handleEvent( code, delta );

	if( delta > 1 ) stage.redrawFlags |= 1; // frame refreshed

	return false;
}

/** Checks whether another actor touches this one and reacts to it.
  * @return true if the actors collide
*/
boolean collideWith( Actor other, int dx, int dy )
{
	// Markers without animations react only to the hero in their own cell, while they are in mode
	// 0, and only once. Link type 10 pans the camera to the link's cell and shows that link's
	// label; type 11 makes this cell the hero's respawn point.
	if( frames == null )
	{
		if( other.kind == 0 && state[8] >= 0 && state[10] == 0 && Math.abs( state[0] - other.state[0] ) < 1
				&& Math.abs( state[1] - other.state[1] ) < 1 )
		{
			int link[] = stage.packedLinks[state[8]];
			switch( link[0] >> 24 & 0xff )
			{
			case 10:
				{
					int cx = link[0] >> 8 & 0xff;
					int cy = link[0] & 0xff;
					short[] dest = stage.cellToScreen( cx, cy, null, true );
					short x = dest[0];
					short y = dest[1];
					stage.moveCameraTo( other.coords[0], other.coords[1], dest[0], dest[1] );
					stage.showMessage( stage.labels[state[8]][0], x, y - 128, 50, true );
					stage.moveCameraTo( x, y, other.coords[0], other.coords[1] );
					state[10] = -1;
				}
				break;

			case 11: // respawn point
				if( state[10] == 0 )
				{
					other.state[2] = state[0];
					other.state[3] = state[1];
					state[10] = -1;
				}
				break;
			}
		}
		return false;
	}

	if( state[10] > -1 && kind <= 8 )
	{
		if( other.isDodging() && kind == 8 )
			return false;

		// Box overlap test using each side's extents; the bound on the side opposite the sign of
		// dx or dy is widened by that step. Touching edges count as apart.
		int ox = other.coords[0] - coords[0];
		int right = bounds[2] - other.bounds[0];
		int left = bounds[0] - other.bounds[2];
		if( dx > 0 )
			left -= dx;
		else
			right -= dx;
		if( ox >= right )
			return false;
		if( ox <= left )
			return false;

		int oy = other.coords[1] - coords[1];
		int bottom = bounds[3] - other.bounds[1];
		int top = bounds[1] - other.bounds[3];
		// For the hero against kind 13 in mode 1, the upper limit on oy is lowered by 96,
		// shrinking the zone above him.
		if( kind == 0 && other.kind == 13 && other.state[10] == 1 )
			top += 96;
		if( dy > 0 )
			top -= dy;
		else
			bottom -= dy;
		if( oy > bottom )
			return false;
		if( oy < top )
			return false;

		// A pickup adds 2 to stats[4] once and switches to its rising popup; it never blocks.
		if( kind == 7 )
		{
			if( other.kind == 0 && state[10] == 0 )
			{
				stage.stats[4] += 2;
				state[10] = 1;
				state[4] = 0;
				MenuGameCanvas.playMusic( this, 2, 1, true );
			}
			return false;
		}

		// Touching a kind 3 actor moves the hero's respawn point to its cell and deactivates it.
		if( kind == 3 && other.kind == 0 )
		{
			other.state[2] = state[0];
			other.state[3] = state[1];
			state[10] = -1;
			MenuGameCanvas.playMusic( this, 4, 1, true );
			setState( 0, -1 );
		}
		return true;
	}
	return false;
}

/**
 * Returns the y of the surface under the actor. A carrier's top counts while the origin lies over
 * it; past its edge, an actor that is not running probes one stride further out, on the side away
 * from the carrier's centre.
 */
private int groundY()
{
	short x = coords[0];
	boolean dodge = state[10] == 14;

	if( state[12] >= 0 )
	{
		Actor carrier = stage.getActor( state[12] );
		if( x > carrier.coords[0] + carrier.bounds[0] && x < carrier.coords[0] + carrier.bounds[2] )
			return carrier.coords[1] + carrier.bounds[1];

		if( state[10] != 2 )
		{
			int d = x - carrier.coords[0];
			int nx = x + stride * d / Math.abs( d );
			return stage.pathCost( toTile( nx ) / stage.tileParams[6], state[1], nx, 2, coords[1], dodge, 0 );
		}
	}

	if( dodge )
	{
		switch( stage.getCellField( state[0], state[1], 0 ) - 1 )
		{
			case 11:
			case 12:
			case 13:
			case 18:
			case 20:
				// A rolling actor inside guide tiles 11, 12, 13, 18 or 20 treats the bottom of the
				// cell less 2 as floor: row 3 with tile height 24 gives (96 - 2) << 4 = 1504.
				return ( state[1] + 1 ) * stage.tileParams[8] - 2 << 4;
		}
	}

	// A running hero counts a kind 4 or 6 block in the cell below as floor.
	if( kind == 0 && state[10] == 2 )
	{
		int id = stage.getCellField( state[0], state[1] + 1, 2 ) - 1;
		if( id >= 0 )
		{
			Actor b = stage.getActor( id );
			if( b != null && ( b.kind == 4 || b.kind == 6 ) )
				return b.coords[1] + b.bounds[1];
		}
	}

	return stage.pathCost( state[0], state[1], x, 2, coords[1], dodge, 0 );
}

/**
 * Starts or stops this actor when its link number equals source: outside mode 1 it enters mode 1
 * after a 12 tick pause held in state[6], and in mode 1 it returns to mode 0.
 */
private boolean toggleIfTarget( int source )
{                                               
	byte n = state[8];
	if( n != source ) return false;

	if( state[10] != 1 )
	{
		state[4] = 0;
		setState( 0, 1 ); // start rotation
		state[6] = 12;
	}
	else
		setState( 0, 0 );
	return true;
}
 
/** Operate switches, opening doors */

private boolean tryTrigger( Actor h )
{
	// Only kind 8 actors act as switches, and they report true even without a link. With a link,
	// every actor whose link number equals the header value is toggled, and for each one the hero
	// records it as target and enters mode 18; the switch then flips between modes 0 and 1.
	if( kind != 8 ) return false;
	
	byte n = state[8];
	if( n >= 0 )
	{
		int packed = stage.packedLinks[n][0];

		for( int i = 0; i < stage.actors.size(); i++ )
		{
			Actor target = (Actor)stage.actors.elementAt( i );
			if( target.toggleIfTarget( packed ) )
			{
				h.state[11] = target.index;
				h.setState( h.state[9], 18 );
			}
		}
		setState( 0, 1 - state[10] );
	}
	return true;
}

/**
 * Key code 0 means no key; releasing ends runs, pushes and wind-ups. phase is this tick's
 * nextFrame result, so a released run stops only on a frame change (2 or 3). Other codes get
 * mode-specific handling first, and modes 0 to 4, 11 and 12 then reach the direction handling at
 * the end.
 */
void handleEvent( int code, int phase )
{
	if( code == 0 )
	{	// no key pressed
		switch( state[10] )
		{
		case 2:
			if( phase != 2 && phase != 3 ) break;
			MenuGameCanvas.playMusic( this, -1, 0, true );
			setState( state[9], 0 );
			break;
			
		case 3:
			state[11] = -1;
			setState( state[9], 0 );
			break;
			
		case 4:
			state[11] = -1;
			setState( state[9], 0 );
			break;
			
		case 5:
			// Releasing before the dash launches steps back by a stride and sets state[4] to 2, so
			// updateDash returns to standing instead of launching.
			if( state[4] <= 0 )
			{
				setPosition( this.coords[0] - DIRECTIONS[state[9]] * stride, this.coords[1] );
				state[4] = 2;
			}
			break;

		case 12:
			if( phase != 2 && phase != 3 ) break;
			setState( state[9], 11 );
			break;

		default:
				break;
		}
		return;
	}

	switch( state[10] )
	{
	case 0:
	case 1:
		switch( code )
		{
		case MenuGameCanvas.keySoftLeft:
		case MenuGameCanvas.keyFire:
		case Canvas.KEY_NUM3:
			// Fire, the soft key or 3 throws a bomb if placeBomb accepts the trial spot; otherwise
			// it works the first switch found within four strides ahead, or else plays the mode 1
			// animation.
			if( stage.placeBomb( state[9] == 0 ? coords[0] + bounds[2] - 32 :
									  coords[0] + bounds[0] + 32,
								coords[1], state[9], false ) )
			{
				setState( state[9], 6 ); // pick
			}
			else
			{
				Vector v = stage.findActorsAt( this, DIRECTIONS[state[9]] * stride * 4, 0 );
				for( int i = 0; i < v.size(); i++ )
				{
					Actor h = (Actor)v.elementAt( i );
					if( h.tryTrigger( this ) )
						return;
				}
				setState( state[9], 1 );
			}
			return;
		
		case MenuGameCanvas.keyDown:
			// Down with no footing 0 to 2 rows below on the side behind the hero (scanSide returns
			// 3) lowers him over the edge in mode 16, aligned to his cell or his carrier;
			// otherwise, once the countdown is over, it starts mode 13.
			if( scanSide( 1 - state[9], null, 0, 2 ) > 2 )
			{
				short[] cc = stage.cellToScreen( state[0], state[1], null, true );
				if( state[12] >= 0 )
				{
					Actor carrier = stage.getActor( state[12] );
					if( state[9] > 0 )
						cc[0] = carrier.coords[0];
					else
						cc[0] = carrier.coords[0];
				}
				setPosition( cc[0], this.coords[1] );
				setState( state[9], 16 );
				state[4] = 0;
			}
			else if( state[16] == 0 )
				setState( state[9], 13 );
			stage.host.resetInput();
			break;
			
		case MenuGameCanvas.keyUp:
			MenuGameCanvas.playMusic( this, 3, 1, true );
			// Up from idle jumps, forward by a stride only while run momentum remains in
			// coords[2].
			startJump( this.coords[2] > 0 ? stride * DIRECTIONS[state[9]] : 0 ); // launch a jump
			this.coords[2] = 0;
			return;
		}
		break;

	case 2:
	case 3:
	case 4:
	case 11:
	case 12:
		break;

	case 7:
		// In the air only turning is allowed.
		switch( code )
		{
		case MenuGameCanvas.keyRight:
			if( state[9] != 0 )
				setState( 0, 7 );
			return;
		case MenuGameCanvas.keyLeft:
			if( state[9] != 1 )
				setState( 1, 7 );
			return;
		default:
			return;
		}

	case 8:
		switch( code )
		{
		// Down lets go, with state[4] 1 so act waits a few ticks before hanging again; Up climbs
		// 384 forward and up.
		case MenuGameCanvas.keyDown:
			setState( state[9], 7 );
			state[4] = 1;
			this.coords[4] = this.coords[3] = 0;
			break;
		case MenuGameCanvas.keyUp:
			setPosition( this.coords[0] + DIRECTIONS[state[9]] * 384, this.coords[1] - 384 );
			setState( state[9], 9 );
			break;
		}
		stage.host.resetInput();
		return;

	case 14:
		{
			// Rolling cannot be left inside guide tiles. Up stands the hero in mode 15 when the
			// floor lets his box fit at or above his origin; otherwise he drops into mode 7.
			int k = stage.getCellField( state[0], state[1], 0 ) - 1;
			if( k >= 11 && k <= 20 )
				return;
			if( code == MenuGameCanvas.keyUp )
			{
				int y = groundY() - bounds[3];
				if( y <= this.coords[1] )
				{
					MenuGameCanvas.playMusic( this, 2, 1, true );
					setPosition( this.coords[0], y );
					setState( state[9], 15 );
				}
				else
					setState( state[9], 7 );
				stage.host.resetInput();
				this.coords[2] = 0;
			}
			return;
		}

	default:
		return;
	}

	// force holds the pressed direction, 0 right and 1 left, or -1 for none.
	int force = -1; // direction

	switch( code )
	{
	case MenuGameCanvas.keyRight: force = 0; break;
	case MenuGameCanvas.keyLeft: force = 1; break;
	case MenuGameCanvas.keyDown:
		switch( state[10] )
		{
		case 11:
		case 12:
			setState( state[9], 7 );
			this.coords[4] = this.coords[3] = 0;
			state[4] = 0;
			stage.host.resetInput();
			break;
		}
		break;
	case MenuGameCanvas.keyUp:
		if( state[10] != 2 ) break;
		// Up while running jumps forward by one stride.
		startJump( state[10] == 2 ? DIRECTIONS[state[9]] * stride : 0 );
		break;
	}
	
	if( force >= 0 )
	{
		// Turning keeps the mode with the new facing, except that pushing is dropped. Pressing the
		// direction already faced starts a run from frame 1, or hand-over-hand motion from mode
		// 11.
		if( state[9] != force ) // turn around
		{
			switch( state[10] )
			{
			case 3:
			case 4:
				state[11] = -1;
				setState( force, 0 );
				break;
			default:
				setState( force, state[10] );
				break;
			}
		}
		else
		{	// Continue
			switch( state[10] )
			{
			case 2:
			case 3:
			case 4:
			case 12:
				break;
			case 11:
				setState( force, 12 );
				stage.redrawFlags |= 1;
				break;
			default:
				this.coords[2] = 0;
				setState( force, 2 );
				state[6] = 1;
				stage.redrawFlags |= 1;
				break;
			}
		}
	}
}

/**
 * Prefers catching a ledge, setting state[4] to 2 so the hang turns straight into a climb;
 * otherwise it launches mode 7 with upward speed 108 and horizontal speed dx.
 */
private void startJump( int dx )
{
	stage.host.resetInput();

	if( tryHang() )
		state[4] = 2;
	else
	{
		coords[3] = (short)dx;
		coords[4] = -108;
		setState( state[9], 7 );
		state[4] = 0;
	}
}

/**
 * Tests a moveBy result for a terrain bit or its actor twin four bits higher: column 1 matches
 * 0x02 or 0x20.
 */
private boolean hasBit( int mask, int column )
{
	if( ( ( mask >> column )     & 1 ) == 0 &&
	    ( ( mask >> column + 4 ) & 1 ) == 0 )
		return false;
	return true;
}

/** Check a fixed block */

private int checkBlock( Actor other, boolean matchFrom )
{
	// Answers whether other may ride this block: 1 for non-block kinds, 2 when collapsing,
	// inactive or outside its span, 0 otherwise. With matchFrom the span is widened by other's
	// extents, so any box overlap counts; without it the other's origin must lie over the block.
	if( kind < 4 || kind > 6 ) return 1; // not block
	if( state[10] == 6 ) return 2; // collapsing block
	else if( state[10] <= -1 ) return 2;

	short x = other.coords[0];

	// Top connection
		
	if( x > coords[0] + bounds[0] - ( matchFrom ? other.bounds[2] : 0 ) &&
	    x < coords[0] + bounds[2] - ( matchFrom ? other.bounds[0] : 0 )
	)
	{
		if( kind == 6 && other.kind == 0 && state[10] == 0 )
		{
			byte n = state[8];
			if( n >= 0 )
			{
				int cx = ( stage.packedLinks[n][0] >> 8 ) & 255;
				int cy = ( stage.packedLinks[n][0] ) & 255;

				short[] dest = stage.cellToScreen( cx, cy, null, true );
				x = dest[0];
				int y = dest[1];

				stage.moveCameraTo( other.coords[0], other.coords[1], x, y );
				stage.showMessage( stage.host.getTextLine( 5, 1 ), x, y - ( 8 << 4 ), 50, true );
				stage.moveCameraTo( x, y, other.coords[0], other.coords[1] );

				setState( 0, 2 );
			}
		}
		return 0;
	}
	else
		return 2;  // blocked
}

/** Movement and collision with walls according to physics */

private void updatePhysics()
{
	// Rolling physics for mode 14: coords[3] and coords[4] are the velocity, coords[2] the roll
	// speed and coords[5] the roll phase. ratio is ten times |vx / vy|, or 100 with no vertical
	// speed: vx 40 and vy 20 give 20.
	int dp = 0;
	int ratio = ( coords[4] != 0 ? Math.abs( coords[3] * 10 / coords[4] ) : 100 );
	// A running countdown forces the stand-up input, which may leave mode 14 and end this tick.
	if( ( state[16] & 255 ) > 0 )
	{
		handleEvent( MenuGameCanvas.keyUp, 0 );
	}
	
	if( state[10] != 14 ) return;
	
	if( coords[3] != 0 || coords[4] != 0 )
		dp = moveBy( coords[3], coords[4], 0 );

	int k = stage.getCellField( state[0], state[1], 0 ) - 1; // tile number

	// state[4] cycles through 0 to 99, one step per tick.
	if( state[4] + 1 < 100 ) state[4]++;
	else state[4] = 0;

	if( k >= 11 && k <= 20 )
	{
		// Guide tiles hold the actor on the cell centre with a fixed 24 unit cell: column 2 gives
		// 60 << 4 = 960. Tiles 11 to 13 lock y and stop vertical motion, 14 to 16 lock x, and 17
		// to 20 snap x only when falling faster than 16 with horizontal speed under 16.
		int cx = state[0] * 24 + 12 << 4;
		int cy = state[1] * 24 + 12 << 4;

		switch( k )
		{
			case 11:
			case 12:
			case 13:
				coords[4] = 0;
				setPosition( coords[0], cy );
				break;
				
			case 14:
			case 15:
			case 16:
				coords[3] = 0;
				setPosition( cx, coords[1] );
				break;

			case 17:
			case 18:
			case 19:
			case 20:
				if( coords[4] > 16 && Math.abs( coords[3] ) < 16 )
				{
					coords[0] = (short)( cx );
				}
				break;
		}
	}

	// A side hit inside a corner tile turns horizontal into vertical motion, downward in 17 and 19
	// and upward in 18 and 20.
	if( ( dp & 1 ) != 0 || ( dp & 4 ) != 0 ) // change vector when hit the side
	{
		switch( k )
		{
		case 17:
		case 19:
			coords[4] = (short) Math.abs( coords[3] );
			coords[3] = 0;
			break;
			
		case 18:
		case 20:
			coords[4] = (short) -Math.abs( coords[3] );
			coords[3] = 0;
			break;

		default: 
			int d = ( coords[3] > 0 ? 0 : 1 );

			// Against a ramp with ratio of at least 24 the ball pops up: vx 100 becomes vx 89 with
			// vy -44. Elsewhere a non-hero takes 100 damage and the hero bounces back at half
			// speed, 100 becoming -50.
			switch( probeDirection( d ) )
			{
			case 1:
			case 2:
				if( ratio < 24 ) break; // not enough speed
				coords[4] = (short)( -coords[3] * 446 / 1000 );  // pop upward
				coords[3] = (short)( coords[3] * 895 / 1000 ); // loss of speed
				break;
					
			default:
				if( kind != 0 )
				{
					takeHit( 100, this );
				}
				else
				{
					coords[3] = (short)( -coords[3] >> 1 ); // bounce
				}
				
				MenuGameCanvas.playMusic( this, 6, 1, true );
				break;
			}
		}
	}

	if( ( dp & 2 ) != 0 || ( dp & 8 ) != 0 )
	{
		// A vertical hit inside a corner tile turns into horizontal motion, to the left in 17 and
		// 18 and to the right in 19 and 20; elsewhere the hero stops vertically and other actors
		// take 100 damage.
		switch( k )
		{
		case 17:
		case 18:
			coords[3] = (short) -Math.abs( coords[4] ); 
			coords[4] = 0;
			break;
		
		case 19:
		case 20:
			coords[3] = (short) Math.abs( coords[4] );
			coords[4] = 0;
			break;

		default:
			if( kind != 0 )
			{
				takeHit( 100, this );
			}
			else
				coords[4] = 0;
			MenuGameCanvas.playMusic( this, 6, 1, false );
		}
	}

	if( ( dp & 0x10 ) != 0 || ( dp & 0x40 ) != 0 ) // side strike against an actor
	{
		Actor b = stage.getActor( dp >> 24 & 0xff );

		// A side-on strike uses the horizontal speed as hit strength. An unaffected target
		// reflects it, a pushed one sends the roller back at 16, and a damaged one leaves a
		// quarter of the speed if it is now waiting, or half reversed otherwise.
		switch( b.takeHit( Math.abs( coords[3] ), this ) )  
		{
		case 0:
			coords[3] = (short) -coords[3];
			MenuGameCanvas.playMusic( this, 6, 1, true );
			break;
		case 1:
			coords[3] = (short)( coords[3] > 0 ? -16 : 16 );
			break;
		case 2:
			if( b.isWaiting() )
				coords[3] = (short)( coords[3] >> 2 );
			else
				coords[3] = (short)( -coords[3] >> 1 );
			break;
		}

		if( kind != 0 ) takeHit( 100, this );
	}

	// Vertical strikes on actors count only in cells whose field 0 is 0 or less, where k is
	// negative.
	if( ( ( dp & 0x20 ) != 0 || ( dp & 0x80 ) != 0 ) && k < 0 ) // vertical strike against an actor
	{
		Actor b = stage.getActor( dp >> 16 & 0xff );

		switch( b.takeHit( Math.abs( coords[4] ), this ) )
		{
		case 0:
			coords[4] = (short) -coords[4];
			break;
		case 1:
			coords[4] = 0;
			break;
		case 2:
			if( b.isWaiting() )
				coords[4] = (short)( coords[4] >> 2 );
			else
				coords[4] = (short)( -coords[4] >> 1 );
			break;
		}

		if( kind != 0 ) takeHit( 100, this );
	}

	// The gap from the floor down to the origin less bounds[2] chooses between airborne and floor
	// motion.
	int friction = groundY() - bounds[2] - coords[1];
	if( friction > 16 ) // above the ground
	{
		int d = probeDirection( 2 );  // under
		// Between 16 and 48 units above a ramp, with ratio under 21, the actor is pulled down onto
		// it and gains 9 downhill, with vertical speed at half the horizontal.
		if( friction <= 48 && ratio < 21 &&
			( d == 1 || d == 2 ) ) // hill
		{
			setPosition( coords[0], coords[1] + ( friction - 16 ) );
			if( d == 1 )
			{
				coords[3] += 9;
				coords[4] = (short)( coords[3] >> 1 );
			}
			else
			{
				coords[3] -= 9;
				coords[4] = (short)-( coords[3] >> 1 );
			}
			coords[2] = (short) Math.abs( coords[3] );
		}
		else if( k < 11 || k > 13 ) // free fall
			coords[4] += 16;
	}
	else // moving along the floor
		switch( probeDirection( 2 ) )
		{
		// On the floor a ramp adds 9 per tick, to the right for ramp kind 1 and to the left for
		// kind 2, with vertical speed following at half; flat floor outside guide tiles zeroes
		// vertical speed. Roll speed tracks |vx|.
		case 1:
			coords[3] += 9;
			coords[4] = (short)( coords[3] >> 1 );
			coords[2] = (short) Math.abs( coords[3] );
			break;
			
		case 2:
			coords[3] -= 9;
			coords[4] = (short)-( coords[3] >> 1 );
			coords[2] = (short) Math.abs( coords[3] );
			break;
			
		default:
			if( k >= 11 && k <= 20 ) break;
			coords[4] = 0; // land
			coords[2] = (short) Math.abs( coords[3] );
		}

	if( coords[3] != 0 )
	{	// Check the need to flip after changing direction
		// Reversing direction flips the facing and mirrors the roll phase: 300 becomes 723.
		int d = ( coords[3] > 0 ? 0 : 1 );
		if( d != state[9] )
		{
			setState( d, 14 );				
			coords[5] = (short)( 1023 - coords[5] ); // mirrored
		}
	}

	if( coords[2] != 0 )
	{
		// Phase wraps at 1024 and maps onto the animation: 8 frames at phase 700 give frame 5.
		int phase = ( coords[5] + coords[2] ) % 1024; // roll angle
		coords[5] = (short)phase;
		int n = frames[state[7]].length;
		state[6] = (byte)( phase * n / 1024 );
	}
	
	stage.redrawFlags |= 1;
}

/** Type of terrain under feet */

private int probeDirection( int dir )
{
	// Classifies terrain through tileKind, and the actor's own cell wins. Otherwise dir 0 checks
	// the cell to the right and then below it, 1 the left and then below it, 2 the cell below and
	// any other value the cell above.
	byte ex = state[0], ey = state[1];
	int cc = tileKind( ex, ey );
	if( cc != 0 ) return cc;

	switch( dir )
	{
	case 0:
		cc = tileKind( ex + 1, ey );
		if( cc == 0 )
			cc = tileKind( ex + 1, ey + 1 );
		break;

	case 1:
		cc = tileKind( ex - 1, ey );
		if( cc == 0 )
			cc = tileKind( ex - 1, ey + 1 );
		break;

	case 2:		
		cc = tileKind( ex, ey + 1 );
		break;

	default:
		cc = tileKind( ex, ey - 1 );
	}
	return cc;
}

private int tileKind( int cellX, int cellY )
{
	// Groups tile numbers (field 0 minus 1): 11-13 as 4, 14-16 as 5, 17-20 as 3, ramps 21 and
	// 23-25 as 2, and ramps 22 and 26-28 as 1; all others give 0.
	int tile = stage.getCellField( cellX, cellY, 0 ) - 1;
	switch( tile )
	{
	case 11:
	case 12:
	case 13:
		return 4;

	case 14:
	case 15:
	case 16:
		return 5;

	case 17:
	case 18:
	case 19:
	case 20:
		return 3;

	case 21:
	case 23:
	case 24:
	case 25:
		return 2;

	case 22:
	case 26:
	case 27:
	case 28:
		return 1;
	}
	
	return 0;
}

/**
 * Integer square root by bisection between 0 and value: for 10 the guesses go 5, 2, 3, 4 and it
 * settles on 3.
 */
private int isqrt( int value )
{
	int result = value >> 1;
	int min = 0;
	int max = value;

	while( max - min > 1 )
	{
		if( result * result > value )
		{
			max = result;
			result = min + max >> 1;
		}
		else
		{
			min = result;
			result = min + max >> 1;
		}
	}

	return result;
}

}
