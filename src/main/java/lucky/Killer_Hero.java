/*
 * A Robocode team robot that picks one enemy, records its movement to aim by pattern matching, and
 * dodges enemy fire using waves. Nearly all work happens in onScannedRobot: it updates the enemy
 * table, adds a wave for every non-teammate scan, and marks a wave as a real shot when enemy
 * energy drops. It then steers the orbit direction that scoreHeading rates safer, and fires at the
 * target using bestGuessOffset. Bullet collisions log wave features into loggedHits, which
 * scoreHeading reads as danger. Team messages and deaths change the target, and the static history
 * and hit log outlive a single round.
 */
package lucky;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Killer_Hero extends TeamRobot
{
	private Point2D.Double myPosition;
	private Point2D.Double targetPosition;
	private Wave targetWave;
	/**
	 * Maps robot name to EnemyContact; scans, collisions and teammate messages all write into it.
	 */
	private HashMap enemies;
	private String targetName;
	private double firePower;
	/**
	 * Energy of the last non-teammate scanned, whichever robot that was; the fire detection
	 * compares each scan against it.
	 */
	private double lastEnemyEnergy = 100;
	/**
	 * A rise in gun heat between two scans counts as one shot fired.
	 */
	private double lastGunHeat;
	/**
	 * A threat-3 target is kept only within 1.5 times this distance (225).
	 */
	private double engageDistance = 150;
	private int shotsFired = 0;
	private int hitCount = 0;
	/**
	 * shotBase and hitBase start at -1 and count only after shotsFired passes 25. When shotsFired
	 * passes 50, onBulletHit rolls the totals back to them, so accuracy covers a sliding window.
	 */
	private int shotBase = -1;
	private int hitBase = -1;
	/**
	 * Inset by 18 on every side of an assumed 800x600 field, which keeps a robot's centre off the
	 * walls.
	 */
	private static Rectangle2D.Double fieldBounds = new Rectangle2D.Double(18,18,764,564);
	/**
	 * One char per scan of the target, with the newest char at index 0.
	 */
	private static StringBuilder history;
	private static double lastAbsVelocity;
	private static int windowSize = 50; 
	private static int maxSamples = windowSize;
	/**
	 * bestGuessOffset splits the full circle into this many bins.
	 */
	private static int binCount = 230; 
	/**
	 * Waves confirmed as enemy shots. They advance each scan and are removed when they pass or
	 * match a bullet.
	 */
	private static ArrayList pendingWaves;
	/**
	 * One wave per non-teammate scan, newest at index 0.
	 */
	private static ArrayList waves;
	/**
	 * Feature arrays of waves that matched a bullet, with the guess factor stored at index 0.
	 */
	private static ArrayList loggedHits;
	
	static
	{
		// These are created once per class load, so they carry over between rounds, while run
		// recreates the wave lists each round.
		history = new StringBuilder (); 
		loggedHits = new ArrayList();
	}

	public void run() 
	{
		setColors (Color.WHITE, Color.WHITE, Color.BLACK);

		myPosition = new Point2D.Double (getX(), getY()); 
		pendingWaves = new ArrayList ();
		waves = new ArrayList();
		enemies = new HashMap();

		setAdjustGunForRobotTurn (true); 
		setAdjustRadarForGunTurn (true); 

		while (true) turnRadarRightRadians(Double.POSITIVE_INFINITY); 
	}
	
	public void onScannedRobot(ScannedRobotEvent event) 
	{
		if (lastGunHeat < getGunHeat ()) 
		{
			// Once more than 25 shots are counted, shotBase counts along for the sliding accuracy
			// window.
			if (++shotsFired > windowSize / 2) shotBase++; 
		}

		lastGunHeat = getGunHeat ();  

		// The first non-teammate scanned with energy below 300 becomes the target when none is
		// set.
		if (targetName == null && !isTeammate(event.getName()) && event.getEnergy() < 300) targetName = event.getName();

		// These use this robot's own velocity against the bearing to the enemy. They become wave
		// features and the dodge direction.
		double lateralVelocity = getVelocity() * Math.sin (event.getBearingRadians ()); 
		double advancingVelocity = getVelocity() * Math.cos (event.getBearingRadians ()); 
		double absBearing = event.getBearingRadians () + getHeadingRadians(); 

		myPosition = new Point2D.Double (getX(), getY());
		targetPosition = projectPoint (myPosition, absBearing, event.getDistance()); 

		EnemyContact enemy = (EnemyContact) enemies.get (event.getName()); 
		if (enemy == null) enemies.put (event.getName(), enemy = new EnemyContact());
		enemy.energy = event.getEnergy ();
		enemy.name = event.getName ();
		enemy.setLocation (targetPosition.x , targetPosition.y); 

		// The threat level is set once per contact. For example, 120 energy gives 0, 200 gives 1,
		// and 300 or more gives 3.
		if (enemy.threatLevel == -1) enemy.threatLevel = (event.getEnergy () < 150) ? 0 : (event.getEnergy () < 300) ? 1 : 3;

		if (enemy.threatLevel == 3 && enemy.name.equals(targetName) && myPosition.distance(targetPosition) > engageDistance * 1.5) targetName = null;

		// Turning twice the remaining offset overshoots the enemy, which keeps it inside the radar
		// sweep on the next tick.
		if (!isTeammate(event.getName()) && event.getName().equals(targetName)) setTurnRadarRightRadians (2 * Utils.normalRelativeAngle (absBearing - getRadarHeadingRadians())); 

		if (!isTeammate(event.getName()))
		{
			Wave wave = new Wave (); 

			// The tiny bias makes zero lateral velocity count as direction +1.
			wave.direction = (int) Math.signum (lateralVelocity + 1e-10); 
			// Adding pi turns the bearing around, so it points from the enemy back to this robot.
			wave.absoluteBearing = absBearing + Math.PI ; 

			// Slot 0 is left for the guess factor. The assignment inside the array stores this
			// scan's lateral speed only after the previous value has been read for slot 3.
			wave.features = new double []{0, event.getDistance() * 0.001, advancingVelocity / 2 , lastAbsVelocity / 2, lastAbsVelocity = Math.abs (lateralVelocity) }; 
			waves.add (0, wave); 

			double energyDrop = lastEnemyEnergy - event.getEnergy (); 
			lastEnemyEnergy = event.getEnergy ();

			// An energy drop in the firing range means the enemy fired two ticks ago
			if (waves.size () > 2 && energyDrop > 0.009 && energyDrop < 3.0001) 
			{
				// The wave from two scans earlier is used; its origin is the enemy's current
				// position. A drop of 3 gives speed 20 - 3*3 = 11.
				Wave firedWave = (Wave) waves.get (2); 
				firedWave.bulletSpeed = Rules.getBulletSpeed (energyDrop); 
				firedWave.origin = targetPosition;			
				pendingWaves.add (firedWave);		
			}

			updateWaves();	

			// Picks the orbit direction whose simulated end point scores less danger; a tie gives
			// +1.
			int direction = (scoreHeading (-1) < scoreHeading (1)) ? -1 : +1; 

			double heading = findSafeAngle (myPosition, wave.absoluteBearing + direction * approachAngle (event.getDistance ()), direction); 

			heading -= getHeadingRadians (); 

			// The sign of cos drives backwards when the wanted heading is behind. tan turns toward
			// whichever of the heading or its reverse is nearer.
			setAhead (Math.cos (heading) * Double.POSITIVE_INFINITY); 
			setTurnRightRadians (Math.tan (heading)); 
		}

		// Aiming and firing happen only for the target, and only while this robot has at least 5
		// energy and the target has at most 300.
		if (isTeammate(event.getName()) || getEnergy() < 5 || event.getEnergy() > 300 || !event.getName().equals(targetName)) return;

		double heading = event.getHeadingRadians() - absBearing; 

		// Each char packs the enemy's lateral velocity in the high byte and its advancing velocity in the low byte
		history.insert (0, (char) (((int) Math.round (event.getVelocity() * Math.sin(heading)) << 8) | (0xff & (byte) (event.getVelocity() * Math.cos(heading ))))); 

		// Within 100 px the power is 3, and within 150 px it is 2. Farther out it is capped by
		// integer accuracy: with 10 hits in 17 shots, 41/20 = 2.
		firePower = (event.getDistance() < 100) ? 3 : (event.getDistance() < 150) ? 2: Math.min (getEnergy() / 30, (((hitCount << 2) + 1) / (shotsFired + 3))); 

		// The pattern length is at most 66 and never longer than the history or the wave list.
		double offset = bestGuessOffset (Math.min (66, Math.min (history.length(), waves.size ())), event.getDistance (), firePower); 

		double gunOffset = getGunHeadingRadians () - .005 - (absBearing + offset); 

		setTurnGunRightRadians (Utils.normalRelativeAngle (-gunOffset)); 

		setFire (firePower); 
	}

	// Pattern matching over the movement history; the most frequent predicted bearing offset wins
	private static double bestGuessOffset (int segmentWindow, double distance, double power)
	{
		// Searches for earlier copies of the newest segmentWindow chars. Each new copy position is
		// kept in the sorted visits array, which is then searched so no position repeats. When no
		// copy is found, segpos is -1 and the window shrinks by a quarter, for example 66, 49, 36,
		// down to 0.
		int matchCount = 0; 
		int segpos = 0;
		int[] visits = new int [maxSamples]; 
		int[] stats = new int [binCount];

		while (true)
		{
			if (segpos < 0) segmentWindow = segmentWindow * 3 / 4;

			// Because of operator precedence, a window of 0 or less ends the search even when no
			// new match exists.
			if ((segpos = history.indexOf (history.substring (0, segmentWindow), segpos + 2)) >= 0 && Arrays.binarySearch (visits, segpos) < 0 || segmentWindow <= 0)
			{
				if (segmentWindow != 0)
				{
					// visits starts as zeros and stays sorted, so slot 0 holds the smallest value
					// and can be overwritten before sorting again.
					visits [0] = segpos; 
					int timeEstimate = segpos;
					Arrays.sort (visits);
					double dist = distance;
					double offset = 0;
					double traveled = 0;
					do
					{
						// Replays the moves that followed the match, walking toward index 0 (later
						// in time). Lateral speed over distance adds to the angle offset, and
						// advancing speed changes the distance, until a bullet of this power has
						// covered it.
						char ch = history.charAt (timeEstimate--); 
						offset += ((byte) (ch >> 8)) / dist; 
						dist += (byte) ch ; 
					} while ((traveled += Rules.getBulletSpeed (power)) < dist && timeEstimate > 0);
					// Each outcome votes in its angle bin, weighted by the pattern length, so
					// longer matches count more.
					stats[(int) (Utils.normalAbsoluteAngle (offset) * ((binCount - 1) / (2 * Math.PI)))] += segmentWindow ; 
					matchCount++;
					// The scan stops after maxSamples matches or when no pattern length is left.
					if (matchCount < maxSamples) continue;
				}
				int bestIndex = 0; 
				int i = binCount - 1;
				do
				{
					if (stats [i] > stats [bestIndex]) bestIndex = i;
				} while (i-- > 0);
				// Converts the winning bin back to radians, from 0 to 2pi.
				return bestIndex * (2 * Math.PI / (binCount - 1)); 
			}
		}
	} 

	private void updateWaves ()
	{
		// Moves every pending wave one bullet step forward, assuming one call per tick. ticksPast
		// is negative until the wave reaches this robot. Waves more than 50 ticks past are
		// removed. Of the waves still over a tick away, the nearest becomes targetWave.
		double max = Double.NEGATIVE_INFINITY; 
		targetWave = null; 
		for (Iterator i = pendingWaves.iterator (); i.hasNext (); ) 
		{ 			
			Wave wave = (Wave) i.next (); 		
			wave.distanceTraveled += wave.bulletSpeed;
    		double ticksPast = (wave.distanceTraveled - myPosition.distance (wave.origin)) / wave.bulletSpeed; 
    		if (ticksPast > 50) i.remove (); 
    		else if (ticksPast > max && ticksPast < -1) 
    		{
    			max = ticksPast;
    			targetWave = wave;
    		}
    	}
	}


	private double toGuessFactor (Wave wave, Point2D.Double point)
	{ 
		// The signed angle off the wave's bearing is divided by the largest escape angle,
		// asin(8/speed). For speed 11 that is about 0.81 rad.
		return Utils.normalRelativeAngle (absoluteBearing (wave.origin, point) - wave.absoluteBearing) * 
		wave.direction / Math.asin (8 / wave.bulletSpeed); 
	}

	public void onBulletHitBullet (BulletHitBulletEvent event)
	{
		// Both calls hand the enemy bullet to checkBulletHit, which matches it against pending
		// waves.
		checkBulletHit (event.getHitBullet ());
	}

	public void onHitByBullet (HitByBulletEvent event)
	{
		checkBulletHit (event.getBullet ()); 
	}

	public void onHitRobot (HitRobotEvent event)
	{
		// With at most one known robot, or against a teammate, retargeting is skipped.
		if (enemies.size() <= 1 || isTeammate(event.getName())) return;
		// A rammed robot becomes the target, and the radar locks onto it the same way a scan does.
		targetName = event.getName();

		EnemyContact enemy = (EnemyContact) enemies.get (event.getName()); 
		if (enemy == null) enemies.put (event.getName(), enemy = new EnemyContact());
		double angle = getHeadingRadians() + event.getBearingRadians();
		enemy.energy = event.getEnergy();
		enemy.name = event.getName();
		if (enemy.threatLevel == -1) enemy.threatLevel = (event.getEnergy() < 150) ? 0 : (event.getEnergy() < 300) ? 1 : 3;
		setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(angle - getRadarHeadingRadians())); 
	}

	public void onBulletHit (BulletHitEvent event)
	{
		// Hits on teammates or on robots with 300 or more energy are not counted.
		if (isTeammate(event.getName()) || event.getEnergy() >= 300) return; 		

		hitCount++;
		if (shotsFired > windowSize)
		{		
			// Past 50 shots, the totals drop back to the counts gathered since shot 25, so the
			// window slides.
			hitCount = hitBase;
			shotsFired = shotBase;
			shotBase = hitBase = 0;
		}	
		else if (shotsFired > windowSize / 2) hitBase++;
	}

	private void checkBulletHit (Bullet bullet)
	{
		Point2D.Double point = new Point2D.Double (bullet.getX(), bullet.getY());	
		for (Iterator i = pendingWaves.iterator (); i.hasNext (); ) 
		{			
			Wave wave = (Wave) i.next (); 
			// A bullet within 40 px of a wave's front belongs to that wave. Each matching wave
			// logs its features and guess factor and is removed.
			if (Math.abs (wave.distanceTraveled - point.distance (wave.origin)) <= 40) 
			{
				wave.features[0] = toGuessFactor (wave, point);
				loggedHits.add (wave.features);
				i.remove();
			}
		}
	}

	private double scoreHeading (int direction)
	{
		// Simulates movement one tick at a time in the given orbit direction. The turn is limited
		// by the turn rate, speed rises by 1 or brakes by 2 with a cap of 8, and the loop stops at
		// the field edge or when the wave comes within 18 px. With no wave the loop runs once.
		double danger;
		int time = 0;
		Point2D.Double position = myPosition;
		double velocity = getVelocity(); 
		double headingRadians = getHeadingRadians(); 
		Wave wave = targetWave; 
		do
		{
			double turn = findSafeAngle (position, absoluteBearing (targetPosition, position) + direction * approachAngle (position.distance (targetPosition)), direction) - headingRadians;
			double moveDirection = 1;
			if (Math.cos (turn) < 0)
			{
				turn += Math.PI;
				moveDirection = -1;
			}
			position = projectPoint (position, headingRadians = Utils.normalRelativeAngle (headingRadians + clamp (Utils.normalRelativeAngle (turn), Rules.getTurnRateRadians(Math.abs (velocity)))), velocity = clamp (velocity + (velocity * moveDirection < 0 ? moveDirection * 2 : moveDirection), 8));
		} while (fieldBounds.contains (position) && wave != null && position.distance (wave.origin) - 18 > wave.distanceTraveled + ++time * wave.bulletSpeed);
		danger = 1; 
		if (wave != null) 
		{
			double factor = toGuessFactor (wave, position); 
			// The danger sums, for each logged hit, 1 / (feature L1 distance * (0.2 + guess factor
			// gap)). Similar situations and nearby guess factors weigh most.
			danger = 0;
			for (Iterator i = loggedHits.iterator (); i.hasNext ();)
			{
				double distance = 0;
				double[] hit = (double[]) i.next (); 
				for (int index = 1; index < wave.features.length; index++) distance += Math.abs (wave.features[index] - hit[index]);	
				danger += 1 / (distance * (.2 + Math.abs (factor - hit[0])));
			}
		}
		// Dividing by squared distance to the target makes end points closer to the enemy score as
		// more dangerous.
		return danger / position.distanceSq(targetPosition);
	}

	private static double approachAngle (double distance)
	{
		// At 600 px the result is exactly pi/2, a pure orbit. Closer in it bends away from the
		// enemy, and farther out it bends toward it; at 300 px it is pi/2 - 0.5.
		return Math.PI / 2 - 1 + distance * (1.0 / 600);  
	}

	private double findSafeAngle (Point2D.Double start, double angle, int increment)
	{
		do
		{
			// Always turns at least one 0.05 rad step, then keeps turning until a point 160 px
			// ahead lies inside fieldBounds.
			angle += .05 * increment;
		} while (!fieldBounds.contains(projectPoint (start, angle, 160)));
		return angle; 
	}

	private static Point2D.Double projectPoint (Point2D.Double point, double angle, double distance)
	{
		// Robocode measures angles clockwise from north, so sin gives x and cos gives y.
		return new Point2D.Double (point.x + Math.sin(angle) * distance, point.y + Math.cos(angle) * distance); 
	}

	private static double absoluteBearing (Point2D.Double a, Point2D.Double b)
	{
		return Math.atan2 (b.x - a.x, b.y - a.y ); 
	}

	private static double clamp (double value, double max)
	{
		return Math.max (-max, Math.min ( value, max )); 
	}
	
	public void onMessageReceived (MessageEvent event)
	{
		// Messages look like name:x:y:energy:threat, as Killer_Spy sends them. Reports about this
		// robot itself are ignored.
		StringTokenizer tokens = new StringTokenizer (event.getMessage().toString(), ":"); 
		String name = tokens.nextToken (); 
		if (name.equals (getName ())) return; 
		EnemyContact enemy = (EnemyContact) enemies.get (name);
		if (enemy == null) enemies.put (name, enemy = new EnemyContact());
		enemy.name = name;
		enemy.x = Double.parseDouble (tokens.nextToken ()); 
		enemy.y = Double.parseDouble (tokens.nextToken ());
		enemy.energy = Double.parseDouble (tokens.nextToken ());
		enemy.threatLevel = Double.parseDouble (tokens.nextToken ()); 
		if (!isTeammate(enemy.name) && enemy.threatLevel == 1) targetName = enemy.name; 
		
		myPosition = new Point2D.Double (getX(), getY()); 
		double range = myPosition.distance(enemy.x , enemy.y );
		// A threat-3 robot within 225 px takes priority. Next comes the nearest non-threat-3 enemy
		// within 150 px, and otherwise the lowest-energy non-teammate.
		if (enemy.threatLevel == 3 && range < engageDistance * 1.5) 
		{
			targetName = enemy.name;
			return; 
		}

		if (enemy.threatLevel != 3 && enemy.name.equals(findNearestEnemy()) && range < engageDistance) 
		{
			targetName = enemy.name;
			return; 
		}
		
		targetName = findLowestEnergyEnemy();
	}
	
	private String findLowestEnergyEnemy()
	{
		// Skips teammates and keeps the first of any tied entries; returns null when no enemy is
		// known.
		double lowestEnergy = Double.MAX_VALUE; 
		String name = null; 
		for (Iterator i = enemies.values().iterator(); i.hasNext(); ) 
		{		
			EnemyContact enemy = (EnemyContact) i.next(); 
			if (enemy.energy < lowestEnergy && !isTeammate(enemy.name))
			{
					lowestEnergy = enemy.energy ; 
					name = enemy.name ; 
			}
		}
		return name;
	}
	
	private String findNearestEnemy()
	{
		// Measures from myPosition as last updated, not from a fresh position.
		double distance = Double.MAX_VALUE; 
		String name = null;
		for (Iterator i = enemies.values().iterator (); i.hasNext();) 
		{
			EnemyContact enemy = (EnemyContact) i.next();			
			if (!isTeammate(enemy.name) && myPosition.distance (enemy.x, enemy.y ) < distance)
			{
				distance = myPosition.distance(enemy.x , enemy.y);
				name = enemy.name; 
			}
		}
		return name; 
	}
	
	public void onRobotDeath (RobotDeathEvent event)
	{
		enemies.remove(event.getName()); 
		if (event.getName().equals(targetName)) 
		{
			// A new target gets fresh accuracy counts and sliding-window bases.
			targetName = findNearestEnemy();
			shotsFired = hitCount = 0;
			shotBase = hitBase = -1;
		}
	}
}
