/*
 * Checks the force-directed layout engine on rings of equally sized nodes. Each test builds a
 * ring, runs one engine over it and uses assertInside to keep every node box within a given width
 * and height. The default-configured case also rules out box overlap and expects each edge to be a
 * two-point line between node centres. A malformed Config must fail in its own constructor.
 */
package software.cyrabex.spatialcanvas.graph.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

class ForceDirectedGraphLayoutEngineTest {
	/**
	 * A ring of nodes 0..n-1, each edge weighted by its source index plus one.
	 */
	private static Graph ring(int count) {
		List<GraphNodeSpec<?>> nodes = new ArrayList<>();
		List<GraphEdgeSpec<?>> edges = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			nodes.add(new GraphNodeSpec<>(i, null, 60, 40));
			// The modulo closes the ring: with count 5, edge e4 runs from 4 back to 0 with weight
			// 5.0, and a count of 1 gives the single self-loop 0->0.
			edges.add(new GraphEdgeSpec<>("e" + i, i, (i + 1) % count, i + 1.0, EdgeShape.STRAIGHT, EdgeArrowVisibility.NONE));
		}
		return new Graph(nodes, edges);
	}

	private static void assertInside(GraphLayout layout, double width, double height) {
		for (GraphNodeItem node : layout.nodes()) {
			BoundingBox bounds = node.bounds();
			assertTrue(bounds.x() >= 0 && bounds.y() >= 0 && bounds.maxX() <= width && bounds.maxY() <= height, bounds::toString);
		}
	}

	@Test
	void smallGraphStaysInsideTheViewportWithoutOverlapAndEdgesJoinCentres() {
		// The engine gets a function that casts each edge's value() to Double, so every edge spec
		// laid out here must carry a Double value.
		GraphLayout layout = new ForceDirectedGraphLayoutEngine(edge -> (Double) edge.value()).layout(ring(5));

		assertInside(layout, 1_800, 1_100);
		for (GraphNodeItem a : layout.nodes()) {
			for (GraphNodeItem b : layout.nodes()) {
				if (a == b)
					continue;
				// Strict comparisons mean boxes that only share a border do not count as
				// overlapping; each pair is checked twice, once in each order.
				boolean overlap = a.bounds().x() < b.bounds().maxX() && b.bounds().x() < a.bounds().maxX()
						&& a.bounds().y() < b.bounds().maxY() && b.bounds().y() < a.bounds().maxY();
				assertFalse(overlap, a + " overlaps " + b);
			}
		}
		assertEquals(5, layout.edges().size());
		for (GraphEdgeItem edge : layout.edges()) {
			// Every edge must be exactly two points: the source centre, then the target centre.
			assertEquals(List.of(new Point2D(edge.source().bounds().centerX(), edge.source().bounds().centerY()),
					new Point2D(edge.target().bounds().centerX(), edge.target().bounds().centerY())), edge.points());
		}
	}

	@Test
	void graphAboveTheExactRepulsionLimitTakesTheQuadTreeAndStaysInside() {
		ForceDirectedGraphLayoutEngine.Config config = new ForceDirectedGraphLayoutEngine.Config(200, 900, 700, 9_000, 0.035,
				0.006, 8, 12, 8, 120, 40, 4, 1.5, 0.25, 4);

		// Only the node count and containment within 900 by 700 are asserted for this larger ring.
		GraphLayout layout = new ForceDirectedGraphLayoutEngine(config).layout(ring(30));

		assertEquals(30, layout.nodes().size());
		assertInside(layout, 900, 700);
	}

	@Test
	void invalidConfigIsRejected() {
		// The eight-argument form with a zero second value must throw from the constructor itself,
		// before any layout runs.
		assertThrows(IllegalArgumentException.class,
				() -> new ForceDirectedGraphLayoutEngine.Config(100, 0, 700, 9_000, 0.035, 0.006, 8, 12));
	}
}
