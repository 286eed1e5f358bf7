/*
 * A map point for a seen robot with its energy, threat level, name and a ranking distance.
 */
package lucky;

import java.awt.geom.Point2D;

final class EnemyContact extends Point2D.Double
{
	public double energy;
	public double threatLevel = -1.0;
	public double distance; 
	public String name;
}
