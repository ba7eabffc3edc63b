/*
 * Calls LayeredLayoutSupport.layout directly with one fixed set of options, so each test differs
 * only in its graph. It reuses the graph, lookup and assertion helpers of
 * LayeredGraphLayoutEngineTest. It checks back-edge routing, rank assignment when a cycle is
 * reached from outside, child order under parents, self-loop shape and the empty graph.
 */
package software.cyrabex.spatialcanvas.graph.layout.layered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngineTest.assertAxisAligned;
import static software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngineTest.assertRanksDoNotOverlap;
import static software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngineTest.boundsByKey;
import static software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngineTest.edgesByKey;
import static software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngineTest.graph;

import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.layout.GraphLayout;
import software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngine;

class LayeredLayoutSupportTest {
	/**
	 * Tests read nodeGap() and minEdgeLaneGap() from this config, so changing its values shifts
	 * their expectations too.
	 */
	private static final LayeredLayoutSupport.Config CONFIG = new LayeredLayoutSupport.Config(150, 50, 16, 10, 40, 26, 40, 26);

	private static GraphLayout compactBackEdgeAware(Graph graph) {
		return LayeredLayoutSupport.layout(graph, CONFIG, LayoutOrdering.canonical(), LayeredGraphLayoutEngine.RoutingOptions.LOCAL,
				LayeredLayoutSupport.PlacementMode.COMPACT, true);
	}

	@Test
	void backEdgeToAnEarlierNodeIsRoutedThroughAnOuterColumnFromTheSourceBottom() {
		GraphLayout layout = compactBackEdgeAware(graph(List.of("a", "b", "c", "d"), "a->b", "a->d", "b->c", "c->a"));

		Map<Object, BoundingBox> nodes = boundsByKey(layout);
		GraphEdgeItem back = edgesByKey(layout).get("c->a");
		assertAxisAligned(back);
		// Unlike the default engine's feedback edge, which leaves its source's top, this back edge
		// leaves c's bottom and arrives at a's top.
		assertEquals(nodes.get("c").maxY(), back.points().getFirst().getY());
		assertEquals(nodes.get("a").y(), back.points().getLast().getY());
		// Points 2 and 3 share an X and form the vertical run, which must clear the x range of
		// every node, not only those it passes.
		double columnX = back.points().get(2).getX();
		assertEquals(columnX, back.points().get(3).getX());
		for (BoundingBox node : nodes.values())
			assertTrue(columnX < node.x() || columnX > node.maxX());
		assertRanksDoNotOverlap(layout, CONFIG.nodeGap());
	}

	@Test
	void cycleReachedFromAnEarlierNodeKeepsItsForwardEdgesRunningDown() {
		// The DFS from a reaches the cycle at d and marks c->d; only the backward d->b is reversed.
		GraphLayout layout = compactBackEdgeAware(graph(List.of("a", "b", "c", "d"), "a->d", "b->c", "c->d", "d->b"));

		Map<Object, BoundingBox> nodes = boundsByKey(layout);
		// a and b share the top rank, with c below b and d below c, so c->d still points down and
		// the cycle is broken only at d->b.
		assertEquals(nodes.get("a").y(), nodes.get("b").y());
		assertTrue(nodes.get("c").y() > nodes.get("b").maxY());
		assertTrue(nodes.get("d").y() > nodes.get("c").maxY());
	}

	@Test
	void childrenAreOrderedUnderTheirParents() {
		// c2 is declared before c1, so c1 ending up left of c2 shows that order follows the parent
		// edges rather than input order.
		GraphLayout layout = compactBackEdgeAware(graph(List.of("p1", "p2", "c2", "c1"), "p1->c1", "p2->c2"));

		Map<Object, BoundingBox> nodes = boundsByKey(layout);
		assertTrue(nodes.get("c1").x() < nodes.get("c2").x());
	}

	@Test
	void selfLoopLeavesTheRightSideAndComesBackLower() {
		GraphLayout layout = compactBackEdgeAware(graph(List.of("a", "b"), "a->a", "a->b"));

		BoundingBox node = boundsByKey(layout).get("a");
		List<Point2D> loop = edgesByKey(layout).get("a->a").points();
		// Both ends sit on a's right side, with the return lower than the exit, and the first bend
		// lies minEdgeLaneGap to the right.
		assertEquals(node.maxX(), loop.getFirst().getX());
		assertEquals(node.maxX(), loop.getLast().getX());
		assertTrue(loop.getLast().getY() > loop.getFirst().getY());
		assertEquals(node.maxX() + CONFIG.minEdgeLaneGap(), loop.get(1).getX());
	}

	@Test
	void emptyGraphGivesAnEmptyLayout() {
		// With no edge strings passed, the graph has no nodes and no edges.
		GraphLayout layout = compactBackEdgeAware(graph(List.of()));

		assertTrue(layout.nodes().isEmpty());
		assertTrue(layout.edges().isEmpty());
	}
}
