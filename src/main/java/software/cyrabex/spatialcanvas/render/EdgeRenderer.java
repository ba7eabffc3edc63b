package software.cyrabex.spatialcanvas.render;

import jakarta.annotation.Nonnull;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeContentItem;
import software.cyrabex.spatialcanvas.content.EdgeShape;

/**
 * Reference {@link ContentRenderer} implementation for {@link EdgeContentItem}s.
 *
 * @param <T>
 * 		Edge content type.
 */
public class EdgeRenderer<T extends EdgeContentItem> implements ContentRenderer<T, EdgeRenderer.EdgeNode> {
	/**
	 * Length runs along the edge from tip to base. Width spans the base, half on each side.
	 */
	private static final double DEFAULT_ARROW_LENGTH = 10;
	private static final double DEFAULT_ARROW_WIDTH = 7;

	private final EdgeStyler<? super T> styler;

	/**
	 * Creates a renderer with default minimal styling.
	 */
	public EdgeRenderer() {
		this((context, item, path, sourceArrow, targetArrow) -> {
			path.setStroke(Color.BLACK);
			path.setStrokeWidth(2);
			path.setFill(null);
			sourceArrow.setFill(Color.BLACK);
			sourceArrow.setStroke(null);
			targetArrow.setFill(Color.BLACK);
			targetArrow.setStroke(null);
		});
	}

	/**
	 * @param styler
	 * 		Styler applied after geometry is updated.
	 */
	public EdgeRenderer(@Nonnull EdgeStyler<? super T> styler) {
		this.styler = styler;
	}

	@Override
	@Nonnull
	public EdgeNode createNode() {
		return new EdgeNode();
	}

	@Override
	public void updateNode(@Nonnull RenderContext context, @Nonnull T item, @Nonnull EdgeNode node) {
		// updatePath reads point 0, and for QUADRATIC also points 1 and 2, so the list must hold
		// that many points. A quadratic curve ends at point 2, so its arrows use only the first
		// three.
		item.validateGeometry();
		List<Point2D> points = item.shape() == EdgeShape.QUADRATIC ? item.points().subList(0, 3) : item.points();
		updatePath(node.path, item.shape(), points);
		updateArrow(node.sourceArrow, points, true, showSourceArrow(item.arrowVisibility()));
		updateArrow(node.targetArrow, points, false, showTargetArrow(item.arrowVisibility()));
		// The styler runs after geometry. The arrow fill set below then replaces any arrow fill
		// the styler chose whenever the path stroke is non-null.
		styler.style(context, item, node.path, node.sourceArrow, node.targetArrow);
		inheritArrowFillFromPath(node.path, node.sourceArrow);
		inheritArrowFillFromPath(node.path, node.targetArrow);
	}

	@Override
	public void resetNode(@Nonnull EdgeNode node) {
		// This restores the same defaults as the no-arg styler and hides both arrows, so a pooled
		// node shows nothing of its previous edge.
		node.path.getElements().clear();
		node.path.setFill(null);
		node.path.setStroke(Color.BLACK);
		node.path.setStrokeWidth(2);
		node.sourceArrow.setVisible(false);
		node.sourceArrow.getPoints().clear();
		node.sourceArrow.setFill(Color.BLACK);
		node.sourceArrow.setStroke(null);
		node.targetArrow.setVisible(false);
		node.targetArrow.getPoints().clear();
		node.targetArrow.setFill(Color.BLACK);
		node.targetArrow.setStroke(null);
	}

	private void updatePath(@Nonnull Path path, @Nonnull EdgeShape shape, @Nonnull List<Point2D> points) {
		path.getElements().clear();
		Point2D start = points.get(0);
		path.getElements().add(new MoveTo(start.getX(), start.getY()));
		switch (shape) {
			// Both shapes are drawn as polylines. Orthogonal corners must already be present in
			// points.
			case STRAIGHT, ORTHOGONAL -> {
				for (int i = 1; i < points.size(); i++) {
					Point2D point = points.get(i);
					path.getElements().add(new LineTo(point.getX(), point.getY()));
				}
			}
			// Only the first three points are used, and any further points are ignored.
			case QUADRATIC -> {
				Point2D control = points.get(1);
				Point2D end = points.get(2);
				path.getElements().add(new QuadCurveTo(control.getX(), control.getY(), end.getX(), end.getY()));
			}
		}
	}

	private void updateArrow(@Nonnull Polygon arrow,
							 @Nonnull List<Point2D> points,
							 boolean sourceArrow,
							 boolean visible) {
		arrow.setVisible(visible);
		arrow.getPoints().clear();
		if (!visible)
			return;

		// Determine edge direction at the arrow tip.
		//  - Source uses points.getFirst() vs. index=1 point.
		//  - Target uses points.getLast() vs. index=(end-1) point.
		Point2D tip;
		Point2D prior;
		if (sourceArrow) {
			tip = points.getFirst();
			prior = directionReference(points, true);
		} else {
			tip = points.getLast();
			prior = directionReference(points, false);
		}

		Point2D direction = tip.subtract(prior);
		// A zero direction cannot be normalized. This happens with a single point or when the tip
		// and its neighbour coincide, and the arrow is hidden.
		if (direction.magnitude() == 0) {
			arrow.setVisible(false);
			return;
		}

		Point2D unit = direction.normalize();
		// For tip (100,50) and prior (0,50): unit (1,0), base centre (90,50), normal (0,3.5), so
		// left is (90,53.5) and right is (90,46.5).
		Point2D baseCenter = tip.subtract(unit.multiply(DEFAULT_ARROW_LENGTH));
		Point2D normal = new Point2D(-unit.getY(), unit.getX()).multiply(DEFAULT_ARROW_WIDTH / 2.0);
		Point2D left = baseCenter.add(normal);
		Point2D right = baseCenter.subtract(normal);
		arrow.getPoints().setAll(
				tip.getX(), tip.getY(),
				left.getX(), left.getY(),
				right.getX(), right.getY()
		);
	}

	@Nonnull
	private Point2D directionReference(@Nonnull List<Point2D> points, boolean sourceArrow) {
		// With one point the tip is returned as its own reference, giving a zero direction and a
		// hidden arrow.
		if (points.size() < 2)
			return points.get(0);
		// The source reference is the second point, so the direction points from the line out past
		// the first point.
		return sourceArrow ? points.get(1) : points.get(points.size() - 2);
	}

	private static boolean showSourceArrow(@Nonnull EdgeArrowVisibility visibility) {
		return visibility == EdgeArrowVisibility.SOURCE || visibility == EdgeArrowVisibility.BOTH;
	}

	private static boolean showTargetArrow(@Nonnull EdgeArrowVisibility visibility) {
		return visibility == EdgeArrowVisibility.TARGET || visibility == EdgeArrowVisibility.BOTH;
	}

	private static void inheritArrowFillFromPath(@Nonnull Path path, @Nonnull Polygon arrow) {
		if (!arrow.isVisible())
			return;
		Paint stroke = path.getStroke();
		// A null stroke leaves the styler's arrow fill as it is.
		if (stroke != null)
			arrow.setFill(stroke);
	}

	/**
	 * Styling callback for edge visuals.
	 *
	 * @param <T>
	 * 		Edge content type.
	 */
	@FunctionalInterface
	public interface EdgeStyler<T extends EdgeContentItem> {
		/**
		 * Applies paint, stroke and effects to edge nodes.
		 *
		 * @param context
		 * 		Render context.
		 * @param item
		 * 		Edge item.
		 * @param path
		 * 		Edge path shape.
		 * @param sourceArrow
		 * 		Source arrow shape.
		 * @param targetArrow
		 * 		Target arrow shape.
		 */
		void style(@Nonnull RenderContext context,
				   @Nonnull T item,
				   @Nonnull Path path,
				   @Nonnull Polygon sourceArrow,
				   @Nonnull Polygon targetArrow);
	}

	/**
	 * Compound edge scene graph node.
	 */
	public static class EdgeNode extends Group {
		private final Path path = new Path();
		private final Polygon sourceArrow = new Polygon();
		private final Polygon targetArrow = new Polygon();

		EdgeNode() {
			// Unmanaged children are not resized or positioned by parent layout. Coordinates come
			// only from the edge points.
			path.setManaged(false);
			path.setFill(null);
			path.setStrokeLineCap(StrokeLineCap.ROUND);
			path.setStrokeLineJoin(StrokeLineJoin.ROUND);
			sourceArrow.setManaged(false);
			sourceArrow.setVisible(false);
			targetArrow.setManaged(false);
			targetArrow.setVisible(false);
			getChildren().addAll(path, sourceArrow, targetArrow);
		}

		/**
		 * @return Edge path.
		 */
		@Nonnull
		public Path getPath() {
			return path;
		}

		/**
		 * @return Source arrow polygon.
		 */
		@Nonnull
		public Polygon getSourceArrow() {
			return sourceArrow;
		}

		/**
		 * @return Target arrow polygon.
		 */
		@Nonnull
		public Polygon getTargetArrow() {
			return targetArrow;
		}
	}
}
