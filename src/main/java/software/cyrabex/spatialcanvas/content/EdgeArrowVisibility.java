package software.cyrabex.spatialcanvas.content;

/**
 * Which ends of an edge show an arrow.
 */
public enum EdgeArrowVisibility {
	NONE,
	SOURCE,
	TARGET,
	BOTH
}
