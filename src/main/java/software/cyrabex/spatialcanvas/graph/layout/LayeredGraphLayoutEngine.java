package software.cyrabex.spatialcanvas.graph.layout;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.layout.layered.LayeredLayoutSupport;
import software.cyrabex.spatialcanvas.graph.layout.layered.LayoutOrdering;

/**
 * Generic layered graph layout engine.
 * <p>
 * Nodes are placed in tree mode by {@link LayeredLayoutSupport}. Optional local routing deconfliction is applied
 * for adjacent edge lanes and source fan-out.
 *
 * @see GraphLayoutEngine
 */
public class LayeredGraphLayoutEngine implements GraphLayoutEngine {
	/**
	 * Default vertical gap between ranks.
	 */
	private static final double DEFAULT_RANK_GAP = 150;
	/**
	 * Default horizontal node gap within a rank.
	 */
	private static final double DEFAULT_NODE_GAP = 50;
	/**
	 * Default minimum gap between edge lanes.
	 */
	private static final double DEFAULT_MIN_EDGE_LANE_GAP = 16;
	/**
	 * Default padding applied to the bounding box of emitted edge paths.
	 */
	private static final double DEFAULT_EDGE_BOUNDS_PADDING = 10;
	/**
	 * Default horizontal margin outside the node extents for RippleEdge outer routing lanes.
	 */
	private static final double DEFAULT_OUTER_LANE_MARGIN = 40;
	/**
	 * Default spacing between RippleEdge outer routing lanes.
	 */
	private static final double DEFAULT_OUTER_LANE_SPACING = 26;
	/**
	 * Every field is assigned once in the constructor, so the engine keeps nothing between layout
	 * calls and can be reused across graphs.
	 */
	private final LayeredLayoutSupport.Config config;
	private final RoutingOptions routingOptions;
	private final LayoutOrdering ordering;

	/**
	 * Create a layered layout engine with RippleEdge default spacing.
	 */
	public LayeredGraphLayoutEngine() {
		// The no-argument form runs both local deconfliction passes. Callers must pass
		// RoutingOptions.NONE to get the base routing output unchanged.
		this(RoutingOptions.LOCAL, LayoutOrdering.canonical());
	}

	/**
	 * Create a layered layout engine with RippleEdge default spacing and an explicit ordering policy.
	 *
	 * @param ordering Ordering policy used by delegated layered-layout internals.
	 */
	public LayeredGraphLayoutEngine(@Nonnull LayoutOrdering ordering) {
		this(RoutingOptions.LOCAL, ordering);
	}

	/**
	 * Create a layered layout engine with RippleEdge default spacing and explicit routing postprocessing options.
	 *
	 * @param routingOptions Routing deconfliction post-processing options.
	 */
	public LayeredGraphLayoutEngine(@Nonnull RoutingOptions routingOptions) {
		this(routingOptions, LayoutOrdering.canonical());
	}

	/**
	 * Create a layered layout engine with RippleEdge default spacing, explicit routing postprocessing options, and an explicit ordering policy.
	 *
	 * @param routingOptions Routing deconfliction post-processing options.
	 * @param ordering       Ordering policy used by delegated layered-layout internals.
	 */
	public LayeredGraphLayoutEngine(@Nonnull RoutingOptions routingOptions, @Nonnull LayoutOrdering ordering) {
		// Every shorter constructor funnels into the eight-argument one. Omitted spacing takes the
		// DEFAULT_ values (rank gap 150, node gap 50, lane gap 16, padding 10, outer margin 40,
		// outer spacing 26). Omitted routing becomes LOCAL, and omitted ordering becomes
		// LayoutOrdering.canonical().
		this(DEFAULT_RANK_GAP, DEFAULT_NODE_GAP, DEFAULT_MIN_EDGE_LANE_GAP,
				DEFAULT_EDGE_BOUNDS_PADDING, DEFAULT_OUTER_LANE_MARGIN, DEFAULT_OUTER_LANE_SPACING,
				routingOptions, ordering);
	}

	/**
	 * Create a layered layout engine with explicit layout spacing.
	 *
	 * @param rankGap           Vertical gap between ranks.
	 * @param nodeGap           Horizontal node gap within a rank.
	 * @param minEdgeLaneGap    Gap between inferred long-span edge lane buckets.
	 * @param edgeBoundsPadding Padding applied around emitted edge path bounds.
	 * @param outerLaneMargin   Horizontal margin outside the node extents for RippleEdge outer routing lanes.
	 * @param outerLaneSpacing  Gap between RippleEdge outer edge lanes.
	 */
	public LayeredGraphLayoutEngine(double rankGap,
									double nodeGap,
									double minEdgeLaneGap,
									double edgeBoundsPadding,
									double outerLaneMargin,
									double outerLaneSpacing) {
		// Explicit spacing without explicit routing still gets LOCAL deconfliction, not NONE.
		this(rankGap, nodeGap, minEdgeLaneGap, edgeBoundsPadding, outerLaneMargin, outerLaneSpacing,
				RoutingOptions.LOCAL, LayoutOrdering.canonical());
	}

	/**
	 * Create a layered layout engine with explicit layout spacing and an explicit ordering policy.
	 *
	 * @param rankGap           Vertical gap between ranks.
	 * @param nodeGap           Horizontal node gap within a rank.
	 * @param minEdgeLaneGap    Gap between inferred long-span edge lane buckets.
	 * @param edgeBoundsPadding Padding applied around emitted edge path bounds.
	 * @param outerLaneMargin   Horizontal margin outside the node extents for RippleEdge outer routing lanes.
	 * @param outerLaneSpacing  Gap between RippleEdge outer edge lanes.
	 * @param ordering          Ordering policy used by delegated layered-layout internals.
	 */
	public LayeredGraphLayoutEngine(double rankGap,
									double nodeGap,
									double minEdgeLaneGap,
									double edgeBoundsPadding,
									double outerLaneMargin,
									double outerLaneSpacing,
									@Nonnull LayoutOrdering ordering) {
		this(rankGap, nodeGap, minEdgeLaneGap, edgeBoundsPadding, outerLaneMargin, outerLaneSpacing,
				RoutingOptions.LOCAL, ordering);
	}

	/**
	 * Create a layered layout engine with explicit layout spacing and routing postprocessing options.
	 *
	 * @param rankGap           Vertical gap between ranks.
	 * @param nodeGap           Horizontal node gap within a rank.
	 * @param minEdgeLaneGap    Gap between inferred long-span edge lane buckets.
	 * @param edgeBoundsPadding Padding applied around emitted edge path bounds.
	 * @param outerLaneMargin   Horizontal margin outside the node extents for RippleEdge outer routing lanes.
	 * @param outerLaneSpacing  Gap between RippleEdge outer edge lanes.
	 * @param routingOptions    Routing deconfliction post-processing options.
	 */
	public LayeredGraphLayoutEngine(double rankGap,
									double nodeGap,
									double minEdgeLaneGap,
									double edgeBoundsPadding,
									double outerLaneMargin,
									double outerLaneSpacing,
									@Nonnull RoutingOptions routingOptions) {
		this(rankGap, nodeGap, minEdgeLaneGap, edgeBoundsPadding, outerLaneMargin, outerLaneSpacing,
				routingOptions, LayoutOrdering.canonical());
	}

	/**
	 * Create a layered layout engine with explicit layout spacing, routing postprocessing options, and an explicit ordering policy.
	 *
	 * @param rankGap           Vertical gap between ranks.
	 * @param nodeGap           Horizontal node gap within a rank.
	 * @param minEdgeLaneGap    Gap between inferred long-span edge lane buckets.
	 * @param edgeBoundsPadding Padding applied around emitted edge path bounds.
	 * @param outerLaneMargin   Horizontal margin outside the node extents for RippleEdge outer routing lanes.
	 * @param outerLaneSpacing  Gap between RippleEdge outer edge lanes.
	 * @param routingOptions    Routing deconfliction post-processing options.
	 * @param ordering          Ordering policy used by delegated layered-layout internals.
	 */
	public LayeredGraphLayoutEngine(double rankGap,
									double nodeGap,
									double minEdgeLaneGap,
									double edgeBoundsPadding,
									double outerLaneMargin,
									double outerLaneSpacing,
									@Nonnull RoutingOptions routingOptions,
									@Nonnull LayoutOrdering ordering) {
		// The outer lane margin and spacing are passed twice, filling both outer-lane pairs of the
		// config with the same values. This engine therefore cannot set those pairs independently,
		// and changing one argument changes both.
		config = new LayeredLayoutSupport.Config(rankGap, nodeGap, minEdgeLaneGap,
				edgeBoundsPadding, outerLaneMargin, outerLaneSpacing, outerLaneMargin, outerLaneSpacing);
		// The @Nonnull annotations do not check anything here, so a null routingOptions or
		// ordering is stored as given. It only fails later, when layout hands it on.
		this.routingOptions = routingOptions;
		this.ordering = ordering;
	}

	/**
	 * Placement is always tree mode and the last argument is always false. Constructor arguments
	 * only affect spacing, ordering and routing post-processing, never the placement mode.
	 */
	@Nonnull
	@Override
	public GraphLayout layout(@Nonnull Graph graph) {
		return LayeredLayoutSupport.layout(graph, config, ordering, routingOptions, LayeredLayoutSupport.PlacementMode.TREE, false);
	}

	/**
	 * Routing post-processing options for the layered engine.
	 *
	 * @param deconflictAdjacentEdgeLanes Whether nearby parallel edge segments should be separated into deterministic lanes.
	 * @param deconflictSourceFanout      Whether edges leaving the same source side near the same endpoint should be fanned apart.
	 */
	public record RoutingOptions(boolean deconflictAdjacentEdgeLanes, boolean deconflictSourceFanout) {
		/**
		 * No routing modifications beyond base routing strategy output.
		 */
		public static final RoutingOptions NONE = new RoutingOptions(false, false);

		/**
		 * Apply both deterministic local routing fixes.
		 */
		public static final RoutingOptions LOCAL = new RoutingOptions(true, true);
	}
}
