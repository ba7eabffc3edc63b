/*
 * Turns a ranked, ordered graph into node rectangles. assign first stacks one horizontal band per
 * rank from y 0 downward, each as tall as its tallest node, then picks horizontal centers by the
 * requested mode. Compact mode seeds each rank from its placed parents, then sweeps down and up,
 * pulling nodes toward neighbours in adjacent ranks while spacing passes keep the sequenced order
 * without overlap. Tree mode picks one parent per node, sizes each subtree bottom-up and lays
 * subtrees side by side. Both modes fill a map from node key to center x, which
 * materializePlacement turns into bounding boxes and per-rank item lists.
 */
package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

/**
 * Coordinate assigner owns the geometric stages of the layered layout pipeline:
 *
 * <ol>
 *   <li>rank-band computation from the sequenced ordering</li>
 *   <li>node placement inside each rank band</li>
 * </ol>
 */
public final class CoordinateAssigner
{
	/**
	 * Number of down-then-up passes compact mode makes after the initial seeding; each extra sweep
	 * costs one more pass over every rank in both directions.
	 */
	private static final int DEFAULT_COMPACTION_SWEEPS = 4;

	private CoordinateAssigner()
	{
	}

	/**
	 * Computes rank bands and assigns node placement.
	 *
	 * @param sequenced
	 * 		Sequenced graph result from {@link LayerSequencer}.
	 * @param config
	 * 		Active layout configuration.
	 * @param placementMode
	 * 		Requested placement mode/configuration.
	 * @return The placement result for the graph.
	 */
	@Nonnull
	public static Placement assign(@Nonnull LayerSequencer.Result sequenced,
								   @Nonnull LayeredLayoutSupport.Config config,
								   @Nonnull LayeredLayoutSupport.PlacementMode placementMode)
	{
		// Compute rank bands from sequenced ordering.
		List<Integer> orderedRankKeys = new ArrayList<>(sequenced.orderedNodeKeysByRank().keySet());
		// The keys come from a map with no guaranteed order, so they are sorted to stack bands
		// from the lowest rank at the top.
		orderedRankKeys.sort(Integer::compareTo);
		// topY and botY start at 0 and advance by the same amount, so they always hold equal
		// values and rankBottom is the band top plus its height; with heights 40 and 60 and
		// rankGap 20, rank 0 spans 0 to 40 and rank 1 spans 60 to 120.
		double topY = 0;
		double botY = 0;
		Map<Integer, Double> rankTop = new HashMap<>();
		Map<Integer, Double> rankBottom = new HashMap<>();
		Map<Integer, List<GraphNodeSpec<?>>> orderedRanks = new HashMap<>();
		for (Integer rank : orderedRankKeys)
		{
			List<Object> nodeKeys = sequenced.orderedNodeKeysByRank().getOrDefault(rank, List.of());
			List<GraphNodeSpec<?>> rankNodes = new ArrayList<>(nodeKeys.size());
			// Keys are resolved back to node specs through the graph so that the band height and
			// later placement can read preferred sizes.
			for (Object nodeKey : nodeKeys)
				rankNodes.add(sequenced.assignment().structure().graph().requireNode(nodeKey));
			orderedRanks.put(rank, List.copyOf(rankNodes));
			// A rank with no nodes keeps height 0 but still advances the next band by rankGap.
			double height = 0;
			for (GraphNodeSpec<?> node : orderedRanks.getOrDefault(rank, List.of()))
				height = Math.max(height, node.preferredHeight());
			rankTop.put(rank, topY);
			rankBottom.put(rank, botY + height);
			topY += height + config.rankGap();
			botY += height + config.rankGap();
		}

		// Assign coordinates.
		Structure structure = new Structure(sequenced.assignment().structure().graph(), sequenced.assignment().structure().nodes(),
				sequenced.assignment().structure().nodePriorities(), sequenced.assignment().structure().edgePriorities(),
				sequenced.assignment().structure().incoming(), sequenced.assignment().structure().outgoing(),
				sequenced.assignment().rankByKey(), Map.copyOf(orderedRanks), rankTop, rankBottom,
				sequenced.orderByNodeKey());
		// A switch expression over the enum must cover every constant, so a new placement mode
		// will not compile until it gets a case here.
		return switch (placementMode)
		{
			case COMPACT -> placeCompact(structure, config);
			case TREE -> placeTree(structure, config);
		};
	}

	/**
	 * Three phases share centerByKey: seed ranks top-down, refine with DEFAULT_COMPACTION_SWEEPS
	 * sweeps, then shift so no node sits left of x 0.
	 */
	@Nonnull
	private static Placement placeCompact(@Nonnull Structure structure,
										  @Nonnull LayeredLayoutSupport.Config config)
	{
		List<GraphNodeSpec<?>> nodes = structure.nodes();
		// An empty graph returns an empty placement with zero bounds before any rank map is read.
		if (nodes.isEmpty())
			return new Placement(List.of(), Map.of(), Map.of(), Map.of(), Map.of(),
					Map.of(), Map.of(), Map.of(), Map.of(), BoundingBox.ZERO);

		// For each rank, the tightly packed centers from x 0 in sequenced order serve as the
		// fallback for a node with no placed neighbour to follow.
		Map<Integer, List<Double>> fallbackCenters = new HashMap<>();
		for (Integer rank : sortedRanks(structure.orderedRanks()))
			fallbackCenters.put(rank, minimumRankCenters(structure.orderedRanks().get(rank), config.nodeGap()));

		Map<Object, Double> centerByKey = new HashMap<>();
		// Ranks are seeded in ascending order so every parent in an earlier rank already has a
		// center when its children average over it.
		for (Integer rank : sortedRanks(structure.orderedRanks()))
		{
			List<GraphNodeSpec<?>> rankNodes = structure.orderedRanks().get(rank);
			Map<Object, Double> desiredByKey = new HashMap<>();
			List<Double> rankFallback = fallbackCenters.get(rank);
			for (int i = 0; i < rankNodes.size(); i++)
			{
				GraphNodeSpec<?> node = rankNodes.get(i);
				double fallback = rankFallback.get(i);
				double desired = rank == 0
						? fallback
						: averageNeighborCenter(structure.incoming().get(node.key()), centerByKey, structure.rankByKey(),
						rank, true, fallback);
				desiredByKey.put(node.key(), desired);
			}
			// Writing the resolved centers into centerByKey makes this rank visible to the ranks
			// seeded after it.
			resolveRankCenters(rankNodes, desiredByKey, centerByKey, config.nodeGap());
		}

		List<Integer> ranks = sortedRanks(structure.orderedRanks());
		// The downward pass starts at the second rank and aligns nodes with parents in earlier
		// ranks; the upward pass starts at the second-to-last rank and aligns nodes with children
		// in later ranks.
		for (int sweep = 0; sweep < DEFAULT_COMPACTION_SWEEPS; sweep++)
		{
			for (int i = 1; i < ranks.size(); i++)
			{
				int rank = ranks.get(i);
				List<GraphNodeSpec<?>> rankNodes = structure.orderedRanks().get(rank);
				Map<Object, Double> desiredByKey = new HashMap<>();
				for (int nodeIndex = 0; nodeIndex < rankNodes.size(); nodeIndex++)
				{
					GraphNodeSpec<?> node = rankNodes.get(nodeIndex);
					// The fallback is the node's current center, so a node with no qualifying
					// neighbour stays where it is apart from spacing corrections.
					double fallback = centerByKey.getOrDefault(node.key(), fallbackCenters.get(rank).get(nodeIndex));
					double desired = averageNeighborCenter(structure.incoming().get(node.key()), centerByKey, structure.rankByKey(),
							rank, true, fallback);
					desiredByKey.put(node.key(), desired);
				}
				resolveRankCenters(rankNodes, desiredByKey, centerByKey, config.nodeGap());
			}

			for (int i = ranks.size() - 2; i >= 0; i--)
			{
				int rank = ranks.get(i);
				List<GraphNodeSpec<?>> rankNodes = structure.orderedRanks().get(rank);
				Map<Object, Double> desiredByKey = new HashMap<>();
				for (int nodeIndex = 0; nodeIndex < rankNodes.size(); nodeIndex++)
				{
					GraphNodeSpec<?> node = rankNodes.get(nodeIndex);
					double fallback = centerByKey.getOrDefault(node.key(), fallbackCenters.get(rank).get(nodeIndex));
					double desired = averageNeighborCenter(structure.outgoing().get(node.key()), centerByKey, structure.rankByKey(),
							rank, false, fallback);
					desiredByKey.put(node.key(), desired);
				}
				resolveRankCenters(rankNodes, desiredByKey, centerByKey, config.nodeGap());
			}
		}

		// Only compact mode needs this shift, because averaging and spacing can push centers below
		// 0.
		normalizeCenters(structure, centerByKey);
		return materializePlacement(structure, centerByKey);
	}

	/**
	 * Each node's left edge is its center minus half its width, and its top is its rank's band
	 * top; every node needs a center and a rank, since both lookups are unboxed.
	 */
	@Nonnull
	private static Placement materializePlacement(@Nonnull Structure structure,
												  @Nonnull Map<Object, Double> centerByKey)
	{
		Map<Object, GraphNodeItem> nodeItems = new HashMap<>();
		Map<Integer, List<GraphNodeItem>> rankItems = new HashMap<>();
		List<GraphNodeItem> nodes = new ArrayList<>(structure.nodes().size());
		for (GraphNodeSpec<?> node : structure.nodes())
		{
			double centerX = centerByKey.get(node.key());
			double x = centerX - node.preferredWidth() / 2.0;
			double y = structure.rankTop().get(structure.rankByKey().get(node.key()));
			GraphNodeItem item = new GraphNodeItem(node, new BoundingBox(x, y, node.preferredWidth(), node.preferredHeight()));
			nodeItems.put(node.key(), item);
			rankItems.computeIfAbsent(structure.rankByKey().get(node.key()), ignored -> new ArrayList<>()).add(item);
			nodes.add(item);
		}
		// Rank lists are sorted by final center x so they read left to right; in tree mode this
		// may differ from the sequenced order.
		for (List<GraphNodeItem> items : rankItems.values())
			items.sort(Comparator.comparingDouble(item -> item.bounds().centerX()));
		return new Placement(List.copyOf(nodes), Map.copyOf(nodeItems), structure.nodePriorities(), structure.edgePriorities(),
				structure.rankByKey(), structure.rankTop(), structure.rankBottom(),
				LayeredLayoutSupport.deepCopy(rankItems), structure.orderByKey(), BoundingBox.from(nodes));
	}

	/**
	 * Packs nodes left to right from x 0, separated by nodeGap; widths 40 and 60 with gap 10 give
	 * centers 20 and 80.
	 */
	@Nonnull
	private static List<Double> minimumRankCenters(@Nonnull List<GraphNodeSpec<?>> rankNodes, double nodeGap)
	{
		List<Double> centers = new ArrayList<>(rankNodes.size());
		double x = 0;
		for (GraphNodeSpec<?> node : rankNodes)
		{
			double center = x + node.preferredWidth() / 2.0;
			centers.add(center);
			x += node.preferredWidth() + nodeGap;
		}
		return List.copyOf(centers);
	}

	/**
	 * Averages the centers of already placed neighbours strictly above (incoming) or strictly
	 * below (outgoing) the given rank, skipping edges within the rank or pointing the other way;
	 * parents at 100 and 200 give 150, and no usable neighbour gives the fallback.
	 */
	private static double averageNeighborCenter(@Nonnull List<GraphEdgeSpec<?>> edges,
												 @Nonnull Map<Object, Double> centerByKey,
												 @Nonnull Map<Object, Integer> rankByKey,
												 int rank,
												 boolean useIncoming,
												 double fallback)
	{
		double total = 0;
		int count = 0;
		for (GraphEdgeSpec<?> edge : edges)
		{
			Object otherKey = useIncoming ? edge.sourceKey() : edge.targetKey();
			int otherRank = rankByKey.get(otherKey);
			if (useIncoming && otherRank >= rank)
				continue;
			if (!useIncoming && otherRank <= rank)
				continue;
			Double otherCenter = centerByKey.get(otherKey);
			if (otherCenter != null)
			{
				total += otherCenter;
				count++;
			}
		}
		return count == 0 ? fallback : total / count;
	}

	/**
	 * Moves desired centers to a spacing-valid layout that keeps the list order, then shifts the
	 * whole rank so its mean center matches the mean desired center; two nodes of width 20 with
	 * gap 10 both wanting 100 become 100 and 130, then shift by -15 to 85 and 115.
	 */
	private static void resolveRankCenters(@Nonnull List<GraphNodeSpec<?>> rankNodes,
										   @Nonnull Map<Object, Double> desiredByKey,
										   @Nonnull Map<Object, Double> centerByKey,
										   double nodeGap)
	{
		if (rankNodes.isEmpty())
			return;
		int size = rankNodes.size();
		double[] desired = new double[size];
		double[] resolved = new double[size];
		for (int i = 0; i < size; i++)
		{
			Object key = rankNodes.get(i).key();
			// A node without a desired value keeps its current center, or if unplaced sits with
			// its left edge at 0.
			Double fallbackCenter = centerByKey.getOrDefault(key, rankNodes.get(i).preferredWidth() / 2.0);
			desired[i] = desiredByKey.getOrDefault(key, fallbackCenter);
			resolved[i] = desired[i];
		}

		// After these passes every adjacent pair is at least requiredCenterGap apart, and nodes
		// have moved only to the right of their desired spot.
		enforceForwardSpacing(rankNodes, resolved, nodeGap);
		enforceBackwardSpacing(rankNodes, resolved, nodeGap);
		enforceForwardSpacing(rankNodes, resolved, nodeGap);

		// Averaging desired minus resolved gives the mean rightward push; subtracting it recenters
		// the group on its desired mean, and a uniform shift keeps the gaps between neighbours.
		double totalShift = 0;
		for (int i = 0; i < size; i++)
			totalShift += desired[i] - resolved[i];
		double offset = totalShift / size;
		for (int i = 0; i < size; i++)
			resolved[i] += offset;

		enforceForwardSpacing(rankNodes, resolved, nodeGap);
		enforceBackwardSpacing(rankNodes, resolved, nodeGap);
		enforceForwardSpacing(rankNodes, resolved, nodeGap);

		for (int i = 0; i < size; i++)
			centerByKey.put(rankNodes.get(i).key(), resolved[i]);
	}

	/**
	 * Raises each center to at least its left neighbour plus the required gap; because the
	 * neighbour is already updated, a push cascades rightward.
	 */
	private static void enforceForwardSpacing(@Nonnull List<GraphNodeSpec<?>> rankNodes,
											  double[] centers,
											  double nodeGap)
	{
		for (int i = 1; i < rankNodes.size(); i++)
		{
			double minCenter = centers[i - 1] + requiredCenterGap(rankNodes.get(i - 1), rankNodes.get(i), nodeGap);
			if (centers[i] < minCenter)
				centers[i] = minCenter;
		}
	}

	/**
	 * Mirror of the forward pass: lowers each center to at most its right neighbour minus the
	 * required gap, cascading leftward.
	 */
	private static void enforceBackwardSpacing(@Nonnull List<GraphNodeSpec<?>> rankNodes,
											   double[] centers,
											   double nodeGap)
	{
		for (int i = rankNodes.size() - 2; i >= 0; i--)
		{
			double maxCenter = centers[i + 1] - requiredCenterGap(rankNodes.get(i), rankNodes.get(i + 1), nodeGap);
			if (centers[i] > maxCenter)
				centers[i] = maxCenter;
		}
	}

	/**
	 * Half of each width plus nodeGap leaves exactly nodeGap between box edges; widths 40 and 60
	 * with gap 10 need centers 60 apart.
	 */
	private static double requiredCenterGap(@Nonnull GraphNodeSpec<?> left,
											@Nonnull GraphNodeSpec<?> right,
											double nodeGap)
	{
		return left.preferredWidth() / 2.0 + right.preferredWidth() / 2.0 + nodeGap;
	}

	/**
	 * Finds the smallest left edge over placed nodes and shifts everything right only when it is
	 * negative; a layout already at or right of 0 keeps its offset, and with no placed node minX
	 * stays infinite and nothing changes.
	 */
	private static void normalizeCenters(@Nonnull Structure structure,
										  @Nonnull Map<Object, Double> centerByKey)
	{
		double minX = Double.POSITIVE_INFINITY;
		for (GraphNodeSpec<?> node : structure.nodes())
		{
			Double center = centerByKey.get(node.key());
			if (center == null)
				continue;
			minX = Math.min(minX, center - node.preferredWidth() / 2.0);
		}
		if (!Double.isFinite(minX))
			return;
		if (minX < 0)
		{
			for (GraphNodeSpec<?> node : structure.nodes())
			{
				Double center = centerByKey.get(node.key());
				if (center != null)
					centerByKey.put(node.key(), center - minX);
			}
		}
	}

	/**
	 * Builds a one-parent forest, sizes every subtree, then places roots left to right ordered by
	 * rank and sequenced order; all x values grow from 0, so no normalization is needed.
	 */
	@Nonnull
	private static Placement placeTree(@Nonnull Structure structure,
									   @Nonnull LayeredLayoutSupport.Config config)
	{
		List<GraphNodeSpec<?>> nodes = structure.nodes();
		if (nodes.isEmpty())
			return new Placement(List.of(), Map.of(), Map.of(), Map.of(), Map.of(),
					Map.of(), Map.of(), Map.of(), Map.of(), BoundingBox.ZERO);

		PlacementTree placementTree = computePlacementTree(nodes, structure.incoming(), structure.outgoing(), structure.rankByKey(), structure.orderByKey());
		Map<Object, List<Object>> placementChildren = placementTree.children();
		Map<Object, Double> subtreeWidths = new HashMap<>();
		List<Object> roots = nodes.stream()
				.map(GraphNodeSpec::key)
				.filter(key -> !placementTree.parentByKey().containsKey(key))
				.sorted(Comparator.comparingInt(structure.rankByKey()::get)
						.thenComparingInt(structure.orderByKey()::get))
				.toList();
		// If every node got a parent, all nodes become roots; placeSubtree skips keys already
		// placed, so each node is still placed once.
		if (roots.isEmpty())
		{
			roots = nodes.stream()
					.map(GraphNodeSpec::key)
					.sorted(Comparator.comparingInt(structure.rankByKey()::get)
							.thenComparingInt(structure.orderByKey()::get))
					.toList();
		}

		// Widths must be computed before placement, because placeSubtree unboxes subtreeWidths
		// entries.
		for (Object rootKey : roots)
			computeSubtreeWidth(rootKey, structure.graph(), placementChildren, subtreeWidths, config);

		Map<Object, Double> centerByKey = new HashMap<>();
		double x = 0;
		// Each root's subtree takes its full width, with nodeGap between neighbouring roots but
		// not after the last.
		for (int i = 0; i < roots.size(); i++)
		{
			Object rootKey = roots.get(i);
			double rootWidth = subtreeWidths.get(rootKey);
			placeSubtree(rootKey, x, placementChildren, subtreeWidths, centerByKey, config);
			x += rootWidth;
			if (i < roots.size() - 1)
				x += config.nodeGap();
		}

		// Nodes not reached from any root are placed after the roots on the right, each in its own
		// slot.
		for (GraphNodeSpec<?> node : nodes)
		{
			if (centerByKey.containsKey(node.key()))
				continue;
			double width = computeSubtreeWidth(node.key(), structure.graph(), placementChildren, subtreeWidths, config);
			placeSubtree(node.key(), x, placementChildren, subtreeWidths, centerByKey, config);
			x += width + config.nodeGap();
		}
		return materializePlacement(structure, centerByKey);
	}

	/**
	 * A node's parent is the source of an incoming edge from a strictly lower rank, preferring the
	 * nearest rank and then the lower sequenced order; a node at rank 3 with sources at rank 1 and
	 * rank 2 takes the rank 2 source.
	 */
	@Nonnull
	private static PlacementTree computePlacementTree(@Nonnull List<GraphNodeSpec<?>> nodes,
													  @Nonnull Map<Object, List<GraphEdgeSpec<?>>> incoming,
													  @Nonnull Map<Object, List<GraphEdgeSpec<?>>> outgoing,
													  @Nonnull Map<Object, Integer> rankByKey,
													  @Nonnull Map<Object, Integer> orderByKey)
	{
		Map<Object, Object> parentByKey = new HashMap<>();
		Map<Object, List<Object>> children = new HashMap<>();
		for (GraphNodeSpec<?> node : nodes)
		{
			// Every node gets a child list up front, so the add below never meets a missing entry.
			children.put(node.key(), new ArrayList<>());
			List<GraphEdgeSpec<?>> parents = incoming.getOrDefault(node.key(), List.of()).stream()
					.filter(edge -> rankByKey.get(edge.sourceKey()) < rankByKey.get(node.key()))
					.sorted(Comparator.<GraphEdgeSpec<?>>comparingInt(edge -> rankByKey.get(edge.sourceKey())).reversed()
							.thenComparingInt(edge -> orderByKey.get(edge.sourceKey())))
					.toList();
			if (!parents.isEmpty())
				parentByKey.put(node.key(), parents.getFirst().sourceKey());
		}

		for (GraphNodeSpec<?> node : nodes)
		{
			Object nodeKey = node.key();
			List<GraphEdgeSpec<?>> orderedChildren = outgoing.getOrDefault(nodeKey, List.of()).stream()
					.filter(edge -> rankByKey.get(edge.targetKey()) > rankByKey.get(node.key()))
					.sorted(Comparator.<GraphEdgeSpec<?>>comparingInt(edge -> rankByKey.get(edge.targetKey()))
							.thenComparingInt(edge -> orderByKey.get(edge.targetKey())))
					.toList();
			for (GraphEdgeSpec<?> edge : orderedChildren)
			{
				Object childKey = edge.targetKey();
				// Only the chosen parent lists a child, so each node appears in at most one child
				// list and the result is a forest.
				if (!nodeKey.equals(parentByKey.get(childKey)))
					continue;
				children.get(nodeKey).add(childKey);
			}
		}
		// Children are ordered by rank, then sequenced order, so subtrees follow the
		// crossing-reduced order from left to right.
		for (List<Object> orderedChildren : children.values())
			orderedChildren.sort(Comparator.<Object>comparingInt(rankByKey::get)
					.thenComparingInt(orderByKey::get));
		return new PlacementTree(Map.copyOf(parentByKey), LayeredLayoutSupport.deepCopy(children));
	}

	/**
	 * Returns a new mutable list of the rank keys in ascending order.
	 */
	@Nonnull
	private static List<Integer> sortedRanks(@Nonnull Map<Integer, ?> byRank)
	{
		List<Integer> ranks = new ArrayList<>(byRank.keySet());
		ranks.sort(Integer::compareTo);
		return ranks;
	}

	/**
	 * A leaf's width is its own width; an inner node takes the larger of its width and its
	 * children's widths plus the gaps between them, memoized per key. Children of widths 40 and 60
	 * with gap 10 under a 50-wide parent give 110.
	 */
	private static double computeSubtreeWidth(@Nonnull Object nodeKey,
											  @Nonnull Graph graph,
											  @Nonnull Map<Object, List<Object>> placementChildren,
											  @Nonnull Map<Object, Double> subtreeWidths,
											  @Nonnull LayeredLayoutSupport.Config config)
	{
		Double cached = subtreeWidths.get(nodeKey);
		if (cached != null)
			return cached;

		GraphNodeSpec<?> node = graph.requireNode(nodeKey);
		List<Object> children = placementChildren.getOrDefault(nodeKey, List.of());
		double width;
		if (children.isEmpty())
		{
			width = node.preferredWidth();
		}
		else
		{
			double total = 0;
			for (int i = 0; i < children.size(); i++)
			{
				total += computeSubtreeWidth(children.get(i), graph, placementChildren, subtreeWidths, config);
				if (i < children.size() - 1)
					total += config.nodeGap();
			}
			width = Math.max(node.preferredWidth(), total);
		}
		subtreeWidths.put(nodeKey, width);
		return width;
	}

	/**
	 * Centers the node over the span from left to left plus its subtree width, then packs its
	 * children left to right from the same left edge; with width 110 and children of 40 and 60,
	 * the parent's center is 55 and the children's centers are 20 and 80.
	 */
	private static void placeSubtree(@Nonnull Object nodeKey,
									 double left,
									 @Nonnull Map<Object, List<Object>> placementChildren,
									 @Nonnull Map<Object, Double> subtreeWidths,
									 @Nonnull Map<Object, Double> centerByKey,
									 @Nonnull LayeredLayoutSupport.Config config)
	{
		// Returning for keys already placed keeps a node from being moved when it is reached from
		// more than one root.
		if (centerByKey.containsKey(nodeKey))
			return;
		double subtreeWidth = subtreeWidths.get(nodeKey);
		double centerX = left + subtreeWidth / 2.0;
		centerByKey.put(nodeKey, centerX);
		List<Object> children = placementChildren.getOrDefault(nodeKey, List.of());
		double childLeft = left;
		for (int i = 0; i < children.size(); i++)
		{
			Object childKey = children.get(i);
			placeSubtree(childKey, childLeft, placementChildren, subtreeWidths, centerByKey, config);
			childLeft += subtreeWidths.get(childKey);
			if (i < children.size() - 1)
				childLeft += config.nodeGap();
		}
	}

	/**
	 * Ranked graph structure passed from sequencing to placement.
	 */
	public record Structure(@Nonnull Graph graph,
							@Nonnull List<GraphNodeSpec<?>> nodes,
							@Nonnull Map<Object, Integer> nodePriorities,
							@Nonnull Map<Object, Integer> edgePriorities,
							@Nonnull Map<Object, List<GraphEdgeSpec<?>>> incoming,
							@Nonnull Map<Object, List<GraphEdgeSpec<?>>> outgoing,
							@Nonnull Map<Object, Integer> rankByKey,
							@Nonnull Map<Integer, List<GraphNodeSpec<?>>> orderedRanks,
							@Nonnull Map<Integer, Double> rankTop,
							@Nonnull Map<Integer, Double> rankBottom,
							@Nonnull Map<Object, Integer> orderByKey) implements GraphFunctions
	{
	}

	/**
	 * parentByKey holds the one chosen parent of each non-root node; children holds, for every
	 * node, its chosen children in rank, then sequenced, order.
	 */
	public record PlacementTree(@Nonnull Map<Object, Object> parentByKey,
								@Nonnull Map<Object, List<Object>> children)
	{
	}

	/**
	 * Ranked placement produced by {@link #assign(LayerSequencer.Result, LayeredLayoutSupport.Config, LayeredLayoutSupport.PlacementMode)}.
	 */
	public record Placement(@Nonnull List<GraphNodeItem> nodes,
							@Nonnull Map<Object, GraphNodeItem> nodeItems,
							@Nonnull Map<Object, Integer> nodePriorities,
							@Nonnull Map<Object, Integer> edgePriorities,
							@Nonnull Map<Object, Integer> rankByKey,
							@Nonnull Map<Integer, Double> rankTop,
							@Nonnull Map<Integer, Double> rankBottom,
							@Nonnull Map<Integer, List<GraphNodeItem>> rankItems,
							@Nonnull Map<Object, Integer> orderByKey,
							@Nonnull BoundingBox nodeBounds) implements GraphFunctions
	{
	}
}
