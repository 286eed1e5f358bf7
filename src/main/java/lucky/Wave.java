/*
 * A wave records when and where a possible enemy shot started, and it is matched later against
 * bullets.
 */
package lucky;

import java.awt.geom.Point2D;

final class Wave
{
	Point2D.Double origin; 
	double bulletSpeed; 
	double absoluteBearing; 
	double distanceTraveled; 
	int direction; 
	double[] features;
}
