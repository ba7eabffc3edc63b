/*
 * Checks the layered layout engine on small named graphs, and provides helpers that other layered
 * tests reuse. graph builds 80 by 40 nodes and orthogonal, target-arrowed edges from
 * "source->target" strings. boundsByKey and edgesByKey index a layout by key, while
 * assertAxisAligned and assertRanksDoNotOverlap check edge segments and rank spacing. The tests
 * cover rank stacking and feedback-edge routing with the default engine, departures under NONE
 * versus LOCAL routing, and rejection of an edge to an unknown node.
 */
package software.cyrabex.spatialcanvas.graph.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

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

public class LayeredGraphLayoutEngineTest {
	/**
	 * Graph of 80 by 40 nodes and orthogonal edges, each edge written "source->target".
	 */
	public static Graph graph(List<String> nodeKeys, String... edges) {
		List<GraphNodeSpec<?>> nodes = new ArrayList<>();
		for (String key : nodeKeys)
			nodes.add(new GraphNodeSpec<>(key, null, 80, 40));
		List<GraphEdgeSpec<?>> edgeSpecs = new ArrayList<>();
		for (String edge : edges) {
			// The whole string becomes the edge key, so tests look edges up as "a->e"; a string
			// without "->" leaves one element, and ends[1] throws ArrayIndexOutOfBoundsException.
			String[] ends = edge.split("->");
			edgeSpecs.add(new GraphEdgeSpec<>(edge, ends[0], ends[1], null, EdgeShape.ORTHOGONAL, EdgeArrowVisibility.TARGET));
		}
		return new Graph(nodes, edgeSpecs);
	}

	public static Map<Object, BoundingBox> boundsByKey(GraphLayout layout) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two nodes with the
		// same key fail here instead of one being dropped.
		return layout.nodes().stream().collect(Collectors.toMap(node -> node.spec().key(), GraphNodeItem::bounds));
	}

	public static Map<Object, GraphEdgeItem> edgesByKey(GraphLayout layout) {
		return layout.edges().stream().collect(Collectors.toMap(edge -> edge.spec().key(), Function.identity()));
	}

	public static void assertAxisAligned(GraphEdgeItem edge) {
		List<Point2D> points = edge.points();
		// Each point is compared with its predecessor; lists of zero or one point pass with
		// nothing checked.
		for (int i = 1; i < points.size(); i++) {
			Point2D a = points.get(i - 1);
			Point2D b = points.get(i);
			assertTrue(a.getX() == b.getX() || a.getY() == b.getY(), "diagonal segment in " + edge.spec().key());
		}
	}

	/**
	 * Nodes grouped by their top Y: each rank shares one, and keeps at least the gap between boxes.
	 */
	public static void assertRanksDoNotOverlap(GraphLayout layout, double nodeGap) {
		// Tops are grouped by exact double equality as TreeMap keys, so nodes of one rank must get
		// identical y values to land in one group.
		Map<Double, List<BoundingBox>> byTop = new TreeMap<>();
		for (GraphNodeItem node : layout.nodes())
			byTop.computeIfAbsent(node.bounds().y(), y -> new ArrayList<>()).add(node.bounds());
		for (List<BoundingBox> rank : byTop.values()) {
			rank.sort((a, b) -> Double.compare(a.x(), b.x()));
			for (int i = 1; i < rank.size(); i++)
				assertTrue(rank.get(i).x() - rank.get(i - 1).maxX() >= nodeGap - 1e-9, rank::toString);
		}
	}

	@Test
	void defaultEngineStacksRanksAndRoutesEdgesOrthogonally() {
		// The expected ranks are a; b and c; d; e. The edge e->b closes the cycle b->d->e->b, so
		// it is the one edge that must run upward.
		Graph graph = graph(List.of("a", "b", "c", "d", "e"),
				"a->b", "a->c", "b->d", "c->d", "d->e", "a->e", "e->b");

		GraphLayout layout = new LayeredGraphLayoutEngine().layout(graph);

		Map<Object, BoundingBox> nodes = boundsByKey(layout);
		assertEquals(nodes.get("b").y(), nodes.get("c").y());
		assertTrue(nodes.get("b").y() > nodes.get("a").maxY());
		assertTrue(nodes.get("d").y() > nodes.get("b").maxY());
		assertTrue(nodes.get("e").y() > nodes.get("d").maxY());
		assertRanksDoNotOverlap(layout, 50);
		for (GraphEdgeItem edge : layout.edges()) {
			assertAxisAligned(edge);
			BoundingBox source = edge.source().bounds();
			BoundingBox target = edge.target().bounds();
			Point2D first = edge.points().getFirst();
			Point2D last = edge.points().getLast();
			if (edge.spec().key().equals("e->b")) {
				// The cycle's feedback edge runs up: out of the source's top into the target's bottom.
				assertEquals(new Point2D(source.centerX(), source.y()), first);
				assertEquals(new Point2D(target.centerX(), target.maxY()), last);
				continue;
			}
			// Every other edge leaves somewhere along its source's bottom side and enters along
			// its target's top side, not necessarily at the centres.
			assertEquals(source.maxY(), first.getY());
			assertTrue(first.getX() >= source.x() && first.getX() <= source.maxX());
			assertEquals(target.y(), last.getY());
			assertTrue(last.getX() >= target.x() && last.getX() <= target.maxX());
		}
		// a->e skips the ranks of b, c and d: its column stays clear of their boxes.
		double columnX = edgesByKey(layout).get("a->e").points().get(2).getX();
		for (String passed : List.of("b", "c", "d"))
			assertTrue(columnX < nodes.get(passed).x() || columnX > nodes.get(passed).maxX());
	}

	@Test
	void localRoutingFansOutDeparturesThatNoneLeavesAtTheCentre() {
		Graph graph = graph(List.of("a", "b", "c", "d"), "a->b", "a->c", "a->d");

		GraphLayout plain = new LayeredGraphLayoutEngine(LayeredGraphLayoutEngine.RoutingOptions.NONE).layout(graph);
		GraphLayout local = new LayeredGraphLayoutEngine(LayeredGraphLayoutEngine.RoutingOptions.LOCAL).layout(graph);

		double centerX = boundsByKey(plain).get("a").centerX();
		for (GraphEdgeItem edge : plain.edges())
			assertEquals(centerX, edge.points().getFirst().getX());
		Set<Double> departures = new HashSet<>();
		for (GraphEdgeItem edge : local.edges())
			departures.add(edge.points().getFirst().getX());
		// A set of size 3 means LOCAL gave each edge its own departure X.
		assertEquals(3, departures.size());
		// Mirrored lanes from the gap's top: the outer edges b and d share the first lane, the
		// middle edge c, which is not right-going, takes the next one down.
		double laneStart = boundsByKey(local).get("a").maxY() + 16;
		Map<Object, GraphEdgeItem> edges = edgesByKey(local);
		// Point 1 is the first bend after leaving a, and the lanes sit 16 apart below a's bottom.
		assertEquals(laneStart, edges.get("a->b").points().get(1).getY());
		assertEquals(laneStart + 16, edges.get("a->c").points().get(1).getY());
		assertEquals(laneStart, edges.get("a->d").points().get(1).getY());
	}

	@Test
	void edgeToAMissingNodeIsRejected() {
		Graph graph = graph(List.of("a"), "a->missing");

		// Building the Graph with the dangling edge succeeds; only layout throws, which is why
		// graph is built outside the lambda.
		assertThrows(IllegalArgumentException.class, () -> new LayeredGraphLayoutEngine().layout(graph));
	}
}
