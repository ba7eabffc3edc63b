package software.cyrabex.spatialcanvas.content;

import jakarta.annotation.Nonnull;

import java.util.List;

import javafx.geometry.Point2D;

import software.cyrabex.spatialcanvas.BoundingBox;

/**
 * Content item drawn as a path through points.
 */
public interface EdgeContentItem extends ContentItem {
	/**
	 * @return Path points, from source to target.
	 */
	@Nonnull
	List<Point2D> points();

	/**
	 * @return How the points are drawn.
	 */
	@Nonnull
	EdgeShape shape();

	/**
	 * @return Which ends show an arrow.
	 */
	@Nonnull
	EdgeArrowVisibility arrowVisibility();

	/**
	 * Checks that the points can be drawn in the edge's shape.
	 *
	 * @throws IllegalStateException
	 * 		When there is no point, or a quadratic edge has fewer than three.
	 */
	default void validateGeometry() {
		List<Point2D> points = points();
		if (points.isEmpty())
			throw new IllegalStateException("Edge has no points");
		if (shape() == EdgeShape.QUADRATIC && points.size() < 3)
			throw new IllegalStateException("Quadratic edge needs start, control and end points, got " + points.size());
	}

	/**
	 * @param points
	 * 		Path points.
	 * @param padding
	 * 		Padding added on every side.
	 *
	 * @return Box around the points grown by the padding.
	 */
	@Nonnull
	static BoundingBox boundsOf(@Nonnull List<Point2D> points, double padding) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (Point2D point : points) {
			minX = Math.min(minX, point.getX());
			minY = Math.min(minY, point.getY());
			maxX = Math.max(maxX, point.getX());
			maxY = Math.max(maxY, point.getY());
		}
		return new BoundingBox(minX - padding, minY - padding,
				maxX - minX + padding * 2, maxY - minY + padding * 2);
	}
}
