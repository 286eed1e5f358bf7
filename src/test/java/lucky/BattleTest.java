/*
 * Runs battles in the shared Robocode engine and checks each robot's results, console output and
 * distance moved, and also drives Killer_Hero directly through a proxy peer. runBattle registers a
 * listener that fills this test instance's maps during one battle, keyed by the names the engine
 * reports, and the tests read those maps afterwards.
 */
package lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.robotinterfaces.peer.IBasicRobotPeer;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * The battles run in the real Robocode engine; the pom sets its robots and working directories.
 */
public class BattleTest
{
	/**
	 * Created once before any test runs and closed after all of them, so every battle in the class
	 * shares it.
	 */
	private static RobocodeEngine engine;
	/**
	 * Filled only when a battle completes, with one entry per team leader name.
	 */
	private final Map<String, BattleResults> results = new HashMap<>();
	/**
	 * Collects each robot's console output from every turn of every round.
	 */
	private final Map<String, StringBuilder> output = new HashMap<>();
	/**
	 * Replaced at each round start, so it always holds the current round's starting point.
	 */
	private final Map<String, Point2D> start = new HashMap<>();
	/**
	 * Farthest distance from the round's start over all turns, e.g. starting at (100, 100) and
	 * reaching (160, 180) gives 100.
	 */
	private final Map<String, Double> travel = new HashMap<>();

	@BeforeClass
	public static void startEngine()
	{
		engine = new RobocodeEngine();
	}

	@AfterClass
	public static void closeEngine()
	{
		engine.close();
	}

	@Test
	public void heroAloneDealsBulletDamage()
	{
		runBattle ("lucky.Killer_Hero*,sample.SpinBot,sample.Walls,sample.Crazy,sample.TrackFire");
		assertTrue (results.get ("lucky.Killer_Hero*").getBulletDamage() > 0);
		assertNoException ("lucky.Killer_Hero*");
	}

	@Test
	public void teamRunsWithoutExceptionAndSpyMoves()
	{
		runBattle ("lucky.Killer_Team*,sampleteam.MyFirstTeam,sample.SpinBot");
		assertNoException ("lucky.Killer_Hero*");
		assertNoException ("lucky.Killer_Spy*");
		assertTrue (travel.get ("lucky.Killer_Spy*") > 100);
	}

	@Test
	public void heroKeepsShootingItsTargetAfterHittingATeammate()
	{
		final int[] shots = new int[1];
		Killer_Hero hero = new Killer_Hero();
		// A peer without the engine: run() ends at its first radar turn, the robot stands at
		// (300, 300) with 100 energy, and lucky.Killer_Spy is its teammate.
		hero.setPeer ((IBasicRobotPeer) Proxy.newProxyInstance (getClass().getClassLoader(), new Class[] {ITeamRobotPeer.class}, (proxy, method, args) ->
		{
			// Throwing here ends run(), which the catch below swallows.
			if (method.getName().equals ("turnRadar")) throw new IllegalStateException();
			if (method.getName().equals ("setFire")) shots[0]++;
			if (method.getName().equals ("isTeammate")) return args[0].equals ("lucky.Killer_Spy");
			if (method.getReturnType() != double.class) return null;
			// getEnergy gives 100, getX and getY give 300, and every other double getter gives 0.
			return method.getName().equals ("getEnergy") ? 100.0 : method.getName().matches ("get[XY]") ? 300.0 : 0.0;
		}));
		try
		{
			hero.run();
		}
		catch (IllegalStateException stopped)
		{
		}
		// The duck scans are expected to fire, but the Spy scan must not, so exactly two setFire
		// calls are expected.
		hero.onScannedRobot (new ScannedRobotEvent ("sample.SittingDuck", 100, 0, 200, 0, 0));
		hero.onScannedRobot (new ScannedRobotEvent ("lucky.Killer_Spy", 100, 2, 60, 0, 0));
		hero.onHitRobot (new HitRobotEvent ("lucky.Killer_Spy", 2, 100, true));
		hero.onScannedRobot (new ScannedRobotEvent ("sample.SittingDuck", 100, 0, 200, 0, 0));
		assertEquals (2, shots[0]);
	}

	private void runBattle (String robots)
	{
		BattleAdaptor listener = new BattleAdaptor()
		{
			public void onRoundStarted (RoundStartedEvent event)
			{
				for (IRobotSnapshot robot : event.getStartSnapshot().getRobots()) start.put (robot.getName(), new Point2D.Double (robot.getX(), robot.getY()));
			}

			public void onTurnEnded (TurnEndedEvent event)
			{
				for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots())
				{
					output.computeIfAbsent (robot.getName(), name -> new StringBuilder()).append (robot.getOutputStreamSnapshot());
					// Math::max keeps the farthest point, and the start entry must already be set
					// because the round start event comes first.
					travel.merge (robot.getName(), start.get (robot.getName()).distance (robot.getX(), robot.getY()), Math::max);
				}
			}

			public void onBattleCompleted (BattleCompletedEvent event)
			{
				for (BattleResults result : event.getIndexedResults()) results.put (result.getTeamLeaderName(), result);
			}
		};
		engine.addBattleListener (listener);
		// Three rounds on an 800 by 600 field; true blocks until the battle has finished.
		engine.runBattle (new BattleSpecification (3, new BattlefieldSpecification (800, 600), engine.getLocalRepository (robots)), true);
		// Removed so later battles don't write into this test instance's maps.
		engine.removeBattleListener (listener);
	}

	private void assertNoException (String robot)
	{
		String text = output.get (robot).toString();
		// The robot's whole output is the failure message, so any "Exception" or "Error" text is
		// shown when the check fails.
		assertFalse (text, text.contains ("Exception") || text.contains ("Error"));
	}
}
