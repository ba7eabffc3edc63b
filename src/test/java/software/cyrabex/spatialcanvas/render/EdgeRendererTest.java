/*
 * Checks that EdgeRenderer turns an edge item's point list into a JavaFX path and arrow polygons.
 * The edge helper builds a GraphEdgeItem from flat coordinates between two fixed 10 by 10 nodes.
 * Each test creates a node with createNode, fills it through updateNode under a shared
 * RenderContext, and then inspects the path elements and arrows. The tests cover path elements per
 * shape, arrow geometry, arrow fill following the styled stroke, rejection of too few points, and
 * resetNode clearing a node.
 */
package software.cyrabex.spatialcanvas.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.QuadCurveTo;

import org.junit.jupiter.api.Test;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.SpatialCanvas;
import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeContentItem;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

class EdgeRendererTest {
	/**
	 * One context from a fresh SpatialCanvas serves every test method in the instance.
	 */
	private final RenderContext context = RenderContext.of(new SpatialCanvas());

	/**
	 * Edge item between two 10 by 10 nodes, through the given x, y coordinate pairs.
	 */
	static GraphEdgeItem edge(EdgeShape shape, EdgeArrowVisibility arrows, double... coordinates) {
		List<Point2D> points = new ArrayList<>();
		// Coordinates are read in pairs: an odd count makes coordinates[i + 1] throw
		// ArrayIndexOutOfBoundsException, and no arguments give an empty point list.
		for (int i = 0; i < coordinates.length; i += 2)
			points.add(new Point2D(coordinates[i], coordinates[i + 1]));
		GraphNodeItem source = new GraphNodeItem(new GraphNodeSpec<>("s", null, 10, 10), new BoundingBox(0, 0, 10, 10));
		GraphNodeItem target = new GraphNodeItem(new GraphNodeSpec<>("t", null, 10, 10), new BoundingBox(100, 100, 10, 10));
		GraphEdgeSpec<?> spec = new GraphEdgeSpec<>("s->t", "s", "t", null, shape, arrows);
		// The points do not depend on the node boxes, so tests place paths freely; the bounds come
		// from the points with a margin of 0.
		return new GraphEdgeItem(spec, source, target, points, EdgeContentItem.boundsOf(points, 0));
	}

	@Test
	void drawsThePathOfEachShape() {
		EdgeRenderer<GraphEdgeItem> renderer = new EdgeRenderer<>();
		EdgeRenderer.EdgeNode node = renderer.createNode();

		// One node is reused across three updates, and the element counts show that each update
		// replaces the previous path instead of appending to it.
		renderer.updateNode(context, edge(EdgeShape.ORTHOGONAL, EdgeArrowVisibility.NONE, 0, 0, 0, 50, 100, 50), node);
		// Three points give a MoveTo and two LineTo elements, the first LineTo at the corner point
		// 0, 50.
		assertEquals(3, node.getPath().getElements().size());
		assertInstanceOf(MoveTo.class, node.getPath().getElements().get(0));
		LineTo corner = assertInstanceOf(LineTo.class, node.getPath().getElements().get(1));
		assertEquals(0, corner.getX());
		assertEquals(50, corner.getY());

		renderer.updateNode(context, edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.NONE, 0, 0, 100, 50), node);
		assertEquals(2, node.getPath().getElements().size());

		renderer.updateNode(context, edge(EdgeShape.QUADRATIC, EdgeArrowVisibility.NONE, 0, 0, 0, 50, 100, 50, 200, 50), node);
		// Four points yield only a MoveTo and one QuadCurveTo, whose end X of 100 is the third
		// point.
		assertEquals(2, node.getPath().getElements().size());
		QuadCurveTo curve = assertInstanceOf(QuadCurveTo.class, node.getPath().getElements().get(1));
		assertEquals(0, curve.getControlX());
		assertEquals(100, curve.getX());
	}

	@Test
	void targetArrowSitsAtTheTipAlongTheLastSegment() {
		EdgeRenderer<GraphEdgeItem> renderer = new EdgeRenderer<>();
		EdgeRenderer.EdgeNode node = renderer.createNode();
		renderer.updateNode(context, edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.TARGET, 0, 50, 100, 50), node);

		assertTrue(node.getTargetArrow().isVisible());
		assertFalse(node.getSourceArrow().isVisible());
		// The tip is the last point, 100, 50; the base lies 10 back along the segment and 3.5 to
		// either side, giving 90, 53.5 and 90, 46.5.
		assertEquals(List.of(100.0, 50.0, 90.0, 53.5, 90.0, 46.5), node.getTargetArrow().getPoints());
	}

	@Test
	void stylerStrokeColoursTheVisibleArrows() {
		EdgeRenderer<GraphEdgeItem> renderer = new EdgeRenderer<>((context, item, path, sourceArrow, targetArrow) -> {
			path.setStroke(Color.RED);
			sourceArrow.setFill(Color.BLUE);
			targetArrow.setFill(Color.BLUE);
		});
		EdgeRenderer.EdgeNode node = renderer.createNode();
		renderer.updateNode(context, edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.BOTH, 0, 50, 100, 50), node);

		// The styler filled both arrows BLUE, yet both end RED, so the renderer applies the path
		// stroke to the visible arrows after the styler returns.
		assertEquals(Color.RED, node.getSourceArrow().getFill());
		assertEquals(Color.RED, node.getTargetArrow().getFill());
	}

	@Test
	void geometryThatCannotBeDrawnIsRejected() {
		EdgeRenderer<GraphEdgeItem> renderer = new EdgeRenderer<>();
		EdgeRenderer.EdgeNode node = renderer.createNode();
		// A quadratic edge with only two points and a straight edge with none both fail at update
		// time with IllegalStateException.
		assertThrows(IllegalStateException.class,
				() -> renderer.updateNode(context, edge(EdgeShape.QUADRATIC, EdgeArrowVisibility.TARGET, 0, 0, 100, 50), node));
		assertThrows(IllegalStateException.class,
				() -> renderer.updateNode(context, edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.TARGET), node));
	}

	@Test
	void resetHidesBothArrowsAndClearsThePath() {
		EdgeRenderer<GraphEdgeItem> renderer = new EdgeRenderer<>();
		EdgeRenderer.EdgeNode node = renderer.createNode();
		renderer.updateNode(context, edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.BOTH, 0, 50, 100, 50), node);

		renderer.resetNode(node);

		assertFalse(node.getSourceArrow().isVisible());
		assertFalse(node.getTargetArrow().isVisible());
		assertTrue(node.getPath().getElements().isEmpty());
	}
}
