package lucky;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs the robots in the real Robocode engine; the pom sets its robots and working directories.
 */
public class BattleTest
{
	private static RobocodeEngine engine;
	private final Map<String, BattleResults> results = new HashMap<>();
	private final Map<String, StringBuilder> output = new HashMap<>();
	private final Map<String, Point2D> start = new HashMap<>();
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
					travel.merge (robot.getName(), start.get (robot.getName()).distance (robot.getX(), robot.getY()), Math::max);
				}
			}

			public void onBattleCompleted (BattleCompletedEvent event)
			{
				for (BattleResults result : event.getIndexedResults()) results.put (result.getTeamLeaderName(), result);
			}
		};
		engine.addBattleListener (listener);
		engine.runBattle (new BattleSpecification (3, new BattlefieldSpecification (800, 600), engine.getLocalRepository (robots)), true);
		engine.removeBattleListener (listener);
	}

	private void assertNoException (String robot)
	{
		String text = output.get (robot).toString();
		assertFalse (text, text.contains ("Exception") || text.contains ("Error"));
	}
}
