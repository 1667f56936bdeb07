/*
 * Builds an arrowhead once in the constructor by placing two barb points on the segment from base
 * to tip. The getters only return the stored points.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Point;

class Arrow {
	private Point base;
	private Point tip;
	private Point leftBarb;
	private Point rightBarb;

	public Arrow(Point base, Point tip, int barbLength, int barbWidth) {
		this.base = base;
		this.tip = tip;

		double dx = tip.x - base.x;
		double dy = tip.y - base.y;
		double length = Math.sqrt(dx * dx + dy * dy);

		// A zero length would divide by zero below, so both barbs collapse onto the tip.
		if (length == 0.0) {
			rightBarb = leftBarb = tip;
			System.out.println("Warning, zero length line segment.");
			return;
		}

		// Barbs sit barbLength back from the tip and barbWidth to each side; base (0,0), tip
		// (10,0), barbLength 2 and barbWidth 1 give u1 0.8, v1 0.1, left barb (8,1) and right barb
		// (8,-1).
		double u1 = 1.0 - barbLength / length;
		double v1 = barbWidth / length;

		leftBarb = new Point((int) Math.round(u1 * dx - v1 * dy) + base.x,
		                     (int) Math.round(v1 * dx + u1 * dy) + base.y);
		rightBarb = new Point((int) Math.round(u1 * dx + v1 * dy) + base.x,
		                      (int) Math.round(-v1 * dx + u1 * dy) + base.y);
	}

	public Point getLeftBarb() {
		return leftBarb;
	}

	public Point getRightBarb() {
		return rightBarb;
	}

	public Point getArrowBase() {
		return base;
	}

	public Point getArrowTip() {
		return tip;
	}
}
