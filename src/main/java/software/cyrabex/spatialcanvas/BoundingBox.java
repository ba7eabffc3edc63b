package software.cyrabex.spatialcanvas;

import jakarta.annotation.Nonnull;

import java.util.Collection;

import software.cyrabex.spatialcanvas.content.ContentItem;

/**
 * Axis-aligned box in canvas coordinates.
 *
 * @param x
 * 		Left edge.
 * @param y
 * 		Top edge.
 * @param width
 * 		Box width.
 * @param height
 * 		Box height.
 */
public record BoundingBox(double x, double y, double width, double height) {
	/**
	 * Empty box at the origin.
	 */
	public static final BoundingBox ZERO = new BoundingBox(0, 0, 0, 0);

	/**
	 * @return Right edge.
	 */
	public double maxX() {
		return x + width;
	}

	/**
	 * @return Bottom edge.
	 */
	public double maxY() {
		return y + height;
	}

	/**
	 * @return Horizontal center.
	 */
	public double centerX() {
		return x + width / 2.0;
	}

	/**
	 * @return Vertical center.
	 */
	public double centerY() {
		return y + height / 2.0;
	}

	/**
	 * @param items
	 * 		Items to cover.
	 *
	 * @return Union of the item bounds, or {@link #ZERO} when there are no items.
	 */
	@Nonnull
	public static BoundingBox from(@Nonnull Collection<? extends ContentItem> items) {
		if (items.isEmpty())
			return ZERO;
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (ContentItem item : items) {
			BoundingBox bounds = item.bounds();
			minX = Math.min(minX, bounds.x());
			minY = Math.min(minY, bounds.y());
			maxX = Math.max(maxX, bounds.maxX());
			maxY = Math.max(maxY, bounds.maxY());
		}
		return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
	}
}
