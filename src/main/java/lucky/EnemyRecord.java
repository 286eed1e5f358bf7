/*
 * A map point for a robot with its energy, threat level and name.
 */
package lucky;

import java.awt.geom.Point2D;

final class EnemyRecord extends Point2D.Double
{
	public double energy;
	public double threatLevel;
	public String name;
}
