/*
 * A Robocode team robot that scans, tracks enemies and reports each scan to its first teammate as
 * name:x:y:energy:threat. Every tick, run calls moveToSafestPoint. That method tests 72 points on
 * a circle around this robot and heads for the one with least danger. computeDanger rates a point
 * by the field centre, the corners and every known enemy, with extra weight on the chosen target.
 */
package lucky;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Killer_Spy extends TeamRobot
{
	private Point2D myPosition;
	private Point2D destination;
	/**
	 * The field centre, which computeDanger treats as dangerous while more than one other robot
	 * remains.
	 */
	private Point2D center;
	private double fieldWidth ;
	private double fieldHeight ;
	private EnemyContact target;
	private HashMap enemies;
	/**
	 * The field inset by 35 px with rounded corners; candidate points outside it are skipped.
	 */
	private RoundRectangle2D.Double arena;

	public void run() 
	{
		setColors (Color.WHITE, Color.WHITE, Color.BLACK);

		fieldWidth = getBattleFieldWidth(); 
		fieldHeight = getBattleFieldHeight();
		arena = new RoundRectangle2D.Double (35, 35, fieldWidth - 35 * 2, fieldHeight - 35 * 2, 50, 50); 
		center = new Point2D.Double (fieldWidth / 2, fieldHeight / 2); 

		setAdjustGunForRobotTurn (true);
		setAdjustRadarForGunTurn (true);
		setTurnRadarRight (Double.POSITIVE_INFINITY);
		enemies = new HashMap();
		myPosition = new Point2D.Double(); 
		destination = new Point2D.Double (getX(), getY());

		for (;;) 
		{
			moveToSafestPoint();

			if (getRadarTurnRemaining() == 0)
			{
				// Restarts the radar spin whenever the previous radar turn has finished.
				setTurnRadarRight(Double.POSITIVE_INFINITY);
			}	

			execute();
		}
	}

	public void onScannedRobot (ScannedRobotEvent event)
	{
		myPosition.setLocation (getX(), getY());
		EnemyContact enemy = (EnemyContact) enemies.get (event.getName());
		if (enemy == null) enemies.put (event.getName(), enemy = new EnemyContact());
		double absoluteBearing = getHeadingRadians() + event.getBearingRadians();
		double distance = event.getDistance(); 
		enemy.setLocation (myPosition.getX() + Math.sin (absoluteBearing) * distance , myPosition.getY() + Math.cos (absoluteBearing)* distance); 
		enemy.energy = event.getEnergy();
		enemy.name = event.getName();
		if (enemy.threatLevel == -1) enemy.threatLevel = (event.getEnergy() < 150) ? 0 : (event.getEnergy() < 300) ? 1 : 3;
		
		// Enemies below 20 energy look 25% closer, so weak robots are favoured as targets.
		enemy.distance = (event.getEnergy() < 20) ? distance * .75 : distance; 
		// Switches target only to an enemy at least 20% closer than the current one. The current
		// target must be over 80 px away, and the new one within 1200 px.
		if (enemy != target  && (target == null || enemy.distance < target.distance * .80 && target.distance > 80 && distance < 1200)) target = enemy;
		setTurnRadarRightRadians(Double.NEGATIVE_INFINITY * Utils.normalRelativeAngle(absoluteBearing - getRadarHeadingRadians())); 
		
		broadcastEnemy(enemy.name + ":" + enemy.x + ":" + enemy.y + ":" + enemy.energy + ":" + enemy.threatLevel ); 
	}

	public void onRobotDeath (RobotDeathEvent event)
	{
		// remove returns the stored contact, so the identity check tells whether the target died.
		if (enemies.remove (event.getName()) == target) 
		{
			target = null;
			setTurnRadarRight (Double.POSITIVE_INFINITY);
		}
	}

	private void moveToSafestPoint()
	{
		double heading = getHeadingRadians(); 			
		Point2D candidate = new Point2D.Double();
		Point2D result = new Point2D.Double(); 
		myPosition.setLocation(getX(), getY());								
		if (target != null)
		{	
			// The candidate radius is 35% of the distance to the target, but at least 60 px.
			double distance = Math.max (60, myPosition. distance (target) * .35);
			double currentDanger = computeDanger(destination, heading);
			double bestDanger = currentDanger;

			for (double angle = 0; angle < 2 * Math.PI; angle += Math.toRadians (5))
			{
				candidate.setLocation (myPosition.getX() + Math.sin(angle) * distance, myPosition.getY() + Math.cos(angle) * distance);
				if (arena.contains (candidate))
				{				
					// The candidate's angle from here serves as the heading for judging how it
					// faces enemies.
					double danger = computeDanger(candidate, angle);
					if (danger < bestDanger)
					{
						bestDanger = danger;
						result.setLocation (candidate); 
					}
				}
			}
						
			// The destination changes only for a point at least 10% safer than the current one,
			// which avoids jitter.
			if (bestDanger < currentDanger * .9) destination.setLocation(result); 
			// The bearing points from the destination back to this robot. atan(tan) folds it into
			// plus or minus pi/2, and the reversed sign of setAhead then drives toward the
			// destination.
			double angle = Utils.normalRelativeAngle(Math.atan2(myPosition.getX() - destination.getX(), myPosition.getY() - destination.getY()) - heading);  				
			setTurnRightRadians (Math.atan (Math.tan(angle))); 
			// For example, 0.5 rad of remaining turn gives a limit of 8, and larger turns slow the
			// robot.
			setMaxVelocity (10 - 4 * Math.abs (getTurnRemainingRadians()));
			setAhead ((Math.abs (angle) < Math.PI / 2 ? -1 : 1) * distance);
		}
	}

	private double computeDanger (Point2D point, double heading)
	{
		double danger = 0;
		// When only one other robot remains, the centre term becomes 0.
		danger += 8 * (getOthers() - 1 ) / point.distanceSq (center);
		danger += 3 / point.distanceSq (0, 0);
		danger += 3 / point.distanceSq (fieldWidth, 0);
		danger += 3 / point.distanceSq (0, fieldHeight);
		danger += 3 / point.distanceSq (fieldWidth, fieldHeight);
		for (Iterator i = enemies.values().iterator(); i.hasNext(); ) 
		{   					
			EnemyContact enemy = (EnemyContact) i.next();
			double aim = Utils.normalRelativeAngle (Math.atan2 (enemy.getX() - point.getX(), enemy.getY() - point.getY()) - heading);
			double weight = 100;
			if (enemy == target ) weight = 140; 
			// The factor is 2 when the enemy lies straight ahead or behind the heading and 1 when
			// it is to the side. The target counts 140 against 100.
			danger += weight * (1 + (1 - Math.abs (Math.sin (aim )) + Math.abs (Math.cos(aim))) / 2) / point.distanceSq (enemy);
		}
		// Random danger near the current position adds jitter to the choice.
		danger += Math.random() * .5 / point.distanceSq (myPosition);	
		return danger;
	}
	
	private void broadcastEnemy (String message)
	{
		try
		{
			// Only the first teammate receives reports, and send errors are ignored.
			sendMessage (getTeammates()[0], message);    
		}
		catch (IOException e)
		{	
		}
	}
}
