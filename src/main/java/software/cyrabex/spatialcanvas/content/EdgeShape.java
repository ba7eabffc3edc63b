package software.cyrabex.spatialcanvas.content;

/**
 * How the points of an edge are drawn.
 */
public enum EdgeShape {
	/**
	 * Straight segments between the points.
	 */
	STRAIGHT,
	/**
	 * Horizontal and vertical segments; the corners are part of the points.
	 */
	ORTHOGONAL,
	/**
	 * One quadratic curve from the first point through the second as control to the third.
	 */
	QUADRATIC
}
