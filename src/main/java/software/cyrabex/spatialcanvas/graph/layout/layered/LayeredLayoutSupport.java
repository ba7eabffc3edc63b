package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.EdgeContentItem;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.layout.GraphLayout;
import software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngine;

/**
 * Joins the layered pipeline stages: {@link StructureAnalyzer}, {@link LayerSequencer},
 * {@link CoordinateAssigner} and {@link OrthogonalRoutingPlanner}, and turns their output into
 * edge paths.
 */
public final class LayeredLayoutSupport {
	private LayeredLayoutSupport() {}

	/**
	 * @param graph
	 * 		Graph to lay out.
	 * @param config
	 * 		Spacing configuration.
	 * @param ordering
	 * 		Deterministic ordering policy.
	 * @param routingOptions
	 * 		Routing deconfliction options.
	 * @param placementMode
	 * 		Node placement mode.
	 * @param preferInsertionForwardRanks
	 * 		Whether edges running backward in insertion order are routed as feedback edges
	 * 		({@link BackEdgeAwareLayeredLayoutPolicy}) rather than left unrouted
	 * 		({@link DefaultLayeredLayoutPolicy}).
	 *
	 * @return Laid-out nodes and edges.
	 */
	@Nonnull
	public static GraphLayout layout(@Nonnull Graph graph,
									 @Nonnull Config config,
									 @Nonnull LayoutOrdering ordering,
									 @Nonnull LayeredGraphLayoutEngine.RoutingOptions routingOptions,
									 @Nonnull PlacementMode placementMode,
									 boolean preferInsertionForwardRanks) {
		LayeredLayoutPolicy policy = preferInsertionForwardRanks
				? BackEdgeAwareLayeredLayoutPolicy.INSTANCE
				: DefaultLayeredLayoutPolicy.INSTANCE;
		StructureAnalyzer.Result structure = StructureAnalyzer.analyze(graph, policy, ordering);
		LayerSequencer.Result sequenced = LayerSequencer.sequence(structure);
		CoordinateAssigner.Placement placement = CoordinateAssigner.assign(sequenced, config, placementMode);
		OrthogonalRoutingPlanner.Plan plan = OrthogonalRoutingPlanner.plan(structure, sequenced, placement, config, routingOptions, policy);
		List<GraphEdgeItem> edges = new ArrayList<>(structure.edges().size());
		for (GraphEdgeSpec<?> edge : structure.edges()) {
			GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
			GraphNodeItem target = placement.nodeItems().get(edge.targetKey());
			List<Point2D> points = edgePoints(edge, source.bounds(), target.bounds(), placement, plan, config, routingOptions, policy);
			edges.add(new GraphEdgeItem(edge, source, target, points, EdgeContentItem.boundsOf(points, config.edgeBoundsPadding())));
		}
		return new GraphLayout(placement.nodes(), List.copyOf(edges));
	}

	@Nonnull
	private static List<Point2D> edgePoints(@Nonnull GraphEdgeSpec<?> edge,
											@Nonnull BoundingBox source,
											@Nonnull BoundingBox target,
											@Nonnull CoordinateAssigner.Placement placement,
											@Nonnull OrthogonalRoutingPlanner.Plan plan,
											@Nonnull Config config,
											@Nonnull LayeredGraphLayoutEngine.RoutingOptions routingOptions,
											@Nonnull LayeredLayoutPolicy policy) {
		int sourceRank = placement.rankByKey().get(edge.sourceKey());
		int targetRank = placement.rankByKey().get(edge.targetKey());
		double gap = config.minEdgeLaneGap();
		if (edge.sourceKey().equals(edge.targetKey())) {
			// Out of the right side and back in lower down, one lane gap to the right of the node.
			double upperY = source.y() + source.height() / 3.0;
			double lowerY = source.y() + source.height() * 2.0 / 3.0;
			if (edge.shape() == EdgeShape.QUADRATIC)
				return List.of(point(source.maxX(), upperY), point(source.maxX() + gap, source.centerY()), point(source.maxX(), lowerY));
			return List.of(point(source.maxX(), upperY), point(source.maxX() + gap, upperY),
					point(source.maxX() + gap, lowerY), point(source.maxX(), lowerY));
		}
		if (edge.shape() != EdgeShape.ORTHOGONAL) {
			Point2D start = targetRank > sourceRank ? point(source.centerX(), source.maxY()) : point(source.centerX(), source.y());
			Point2D end = targetRank > sourceRank ? point(target.centerX(), target.y()) : point(target.centerX(), target.maxY());
			if (edge.shape() == EdgeShape.QUADRATIC)
				return List.of(start, point(start.getX(), end.getY()), end);
			return List.of(start, end);
		}
		if (targetRank == sourceRank + 1) {
			double departureX = plan.downwardDepartures().departureX(edge, source);
			double targetX = plan.topPorts().targetX(edge, target);
			double laneY = !policy.routeFeedbackEdges() && routingOptions.deconflictAdjacentEdgeLanes()
					? mirroredLaneY(edge, source, sourceRank, targetRank, placement, plan, config, routingOptions)
					: plan.gapLanes().adjacentLaneY(edge, placement, config);
			return List.of(point(departureX, source.maxY()), point(departureX, laneY), point(targetX, laneY), point(targetX, target.y()));
		}
		if (targetRank > sourceRank) {
			double departureX = plan.downwardDepartures().departureX(edge, source);
			double targetX = plan.topPorts().targetX(edge, target);
			double columnX = plan.outerColumns().columnX(edge);
			double sourceLaneY = plan.gapLanes().deferredSourceLaneY(edge, placement, config);
			double targetLaneY = plan.gapLanes().deferredTargetLaneY(edge, placement, config);
			return List.of(point(departureX, source.maxY()), point(departureX, sourceLaneY), point(columnX, sourceLaneY),
					point(columnX, targetLaneY), point(targetX, targetLaneY), point(targetX, target.y()));
		}
		OrthogonalRoutingPlanner.FeedbackRoutePlan feedback = plan.feedbackPlans().get(edge.key());
		if (feedback != null) {
			boolean bottom = policy.useBottomAnchorsForFeedbackEdges();
			double sourceX = plan.topPorts().sourceX(edge, source);
			double targetX = plan.topPorts().targetX(edge, target);
			double startY = bottom ? source.maxY() : source.y();
			double sourceLaneY = Double.isNaN(feedback.sourceGapLaneY())
					? (bottom ? startY + gap : startY - gap)
					: feedback.sourceGapLaneY();
			return List.of(point(sourceX, startY), point(sourceX, sourceLaneY), point(feedback.columnX(), sourceLaneY),
					point(feedback.columnX(), feedback.targetGapLaneY()), point(targetX, feedback.targetGapLaneY()),
					point(targetX, target.y()));
		}
		// Unrouted backward edge: source top centre to target bottom centre through the midway Y.
		double midY = (source.y() + target.maxY()) / 2.0;
		return List.of(point(source.centerX(), source.y()), point(source.centerX(), midY), point(target.centerX(), midY), point(target.centerX(), target.maxY()));
	}

	/**
	 * Adjacent edge lane deconfliction: the source's group takes mirrored lanes from the gap's top,
	 * spaced by minEdgeLaneGap and shrunk so the group fits above the gap's bottom.
	 */
	private static double mirroredLaneY(@Nonnull GraphEdgeSpec<?> edge,
										@Nonnull BoundingBox sourceBounds,
										int sourceRank,
										int targetRank,
										@Nonnull CoordinateAssigner.Placement placement,
										@Nonnull OrthogonalRoutingPlanner.Plan plan,
										@Nonnull Config config,
										@Nonnull LayeredGraphLayoutEngine.RoutingOptions routingOptions) {
		List<GraphEdgeSpec<?>> group = OrthogonalRoutingPlanner.sortAdjacentOrthogonalGroup(
				plan.adjacentOrthogonal().get(new OrthogonalRoutingPlanner.AdjacentOrthogonalGroupKey(edge.sourceKey(), sourceRank)),
				placement);
		int firstRightGoing = OrthogonalRoutingPlanner.firstRightGoingEdgeIndex(group, placement.nodeItems(), sourceBounds,
				routingOptions.deconflictSourceFanout());
		double laneStart = placement.rankBottom().get(sourceRank) + config.minEdgeLaneGap();
		double gapBottom = placement.rankTop().get(targetRank) - config.minEdgeLaneGap();
		double spacing = group.size() > 1
				? Math.min(config.minEdgeLaneGap(), Math.max(0, gapBottom - laneStart) / (group.size() - 1))
				: config.minEdgeLaneGap();
		return OrthogonalRoutingPlanner.mirroredAdjacentLaneY(group.indexOf(edge), group.size(), firstRightGoing, laneStart, spacing);
	}

	@Nonnull
	private static Point2D point(double x, double y) {
		return new Point2D(x, y);
	}

	/**
	 * @param map
	 * 		Map to copy.
	 * @param <K>
	 * 		Key type.
	 * @param <V>
	 * 		List element type.
	 *
	 * @return Unmodifiable copy holding unmodifiable copies of the lists.
	 */
	@Nonnull
	public static <K, V> Map<K, List<V>> deepCopy(@Nonnull Map<K, List<V>> map) {
		Map<K, List<V>> copy = new HashMap<>();
		for (Map.Entry<K, List<V>> entry : map.entrySet())
			copy.put(entry.getKey(), List.copyOf(entry.getValue()));
		return Map.copyOf(copy);
	}

	/**
	 * Spacing configuration of the layered layout.
	 *
	 * @param rankGap
	 * 		Vertical gap between ranks.
	 * @param nodeGap
	 * 		Horizontal gap between nodes of a rank.
	 * @param minEdgeLaneGap
	 * 		Gap between edge lanes, and between lanes and nodes.
	 * @param edgeBoundsPadding
	 * 		Padding around emitted edge path bounds.
	 * @param outerLaneMargin
	 * 		Horizontal margin between the node extents and the first outer column.
	 * @param outerLaneSpacing
	 * 		Gap between outer columns.
	 * @param topLaneMargin
	 * 		Vertical margin between the top of all nodes and the first lane above them.
	 * @param topLaneSpacing
	 * 		Gap between lanes above all nodes.
	 */
	public record Config(double rankGap,
						 double nodeGap,
						 double minEdgeLaneGap,
						 double edgeBoundsPadding,
						 double outerLaneMargin,
						 double outerLaneSpacing,
						 double topLaneMargin,
						 double topLaneSpacing) {
	}

	/**
	 * How nodes are placed inside their ranks.
	 */
	public enum PlacementMode {
		/**
		 * Nodes are packed and pulled toward the centers of their neighbours.
		 */
		COMPACT,
		/**
		 * Nodes are centered over the subtrees they parent.
		 */
		TREE
	}
}
