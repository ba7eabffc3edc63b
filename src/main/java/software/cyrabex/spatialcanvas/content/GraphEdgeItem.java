package software.cyrabex.spatialcanvas.content;

import jakarta.annotation.Nonnull;

import java.util.List;

import javafx.geometry.Point2D;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;

/**
 * Laid-out graph edge.
 *
 * @param spec
 * 		Edge specification.
 * @param source
 * 		Laid-out source node.
 * @param target
 * 		Laid-out target node.
 * @param points
 * 		Path points, from source to target.
 * @param bounds
 * 		Box around the path.
 */
public record GraphEdgeItem(@Nonnull GraphEdgeSpec<?> spec,
							@Nonnull GraphNodeItem source,
							@Nonnull GraphNodeItem target,
							@Nonnull List<Point2D> points,
							@Nonnull BoundingBox bounds) implements EdgeContentItem {
	@Nonnull
	@Override
	public EdgeShape shape() {
		return spec.shape();
	}

	@Nonnull
	@Override
	public EdgeArrowVisibility arrowVisibility() {
		return spec.arrowVisibility();
	}
}
