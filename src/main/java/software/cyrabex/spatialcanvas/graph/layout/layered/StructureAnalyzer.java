package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

/**
 * Shared structural analysis for layered graph layout.
 */
public final class StructureAnalyzer {
	private StructureAnalyzer() {}

	/**
	 * @param graph
	 * 		Graph to analyze.
	 * @param ordering
	 * 		Deterministic ordering policy.
	 * @param preferInsertionForwardRanks
	 * 		Whether to reroute insertion-backward edges into forward ranking flow.
	 *
	 * @return Shared analysis result.
	 */
	@Nonnull
	public static Result analyze(@Nonnull Graph graph,
								 @Nonnull LayoutOrdering ordering,
								 boolean preferInsertionForwardRanks) {
		LayeredLayoutPolicy policy = preferInsertionForwardRanks
				? BackEdgeAwareLayeredLayoutPolicy.INSTANCE
				: DefaultLayeredLayoutPolicy.INSTANCE;
		return analyze(graph, policy, ordering);
	}

	/**
	 * @param graph
	 * 		Graph to analyze.
	 * @param policy
	 * 		Behavioral policy.
	 *
	 * @return Shared analysis result.
	 */
	@Nonnull
	public static Result analyze(@Nonnull Graph graph,
								 @Nonnull LayeredLayoutPolicy policy) {
		return analyze(graph, policy, LayoutOrdering.canonical());
	}

	/**
	 * @param graph
	 * 		Graph to analyze.
	 * @param policy
	 * 		Behavioral policy.
	 * @param ordering
	 * 		Deterministic ordering policy.
	 *
	 * @return Shared analysis result.
	 */
	@Nonnull
	public static Result analyze(@Nonnull Graph graph,
								 @Nonnull LayeredLayoutPolicy policy,
								 @Nonnull LayoutOrdering ordering) {
		// An empty graph returns an all-empty result before the ordering is resolved. Every later
		// step assumes at least one node.
		if (graph.nodes().isEmpty()) {
			return new Result(graph, List.of(), List.of(), Map.of(), Map.of(), Map.of(), Map.of(),
					Map.of(), Map.of(), Map.of(), Set.of());
		}

		LayoutOrdering.OrderedGraphContent orderedGraphContent = ordering.resolve(graph);
		List<GraphNodeSpec<?>> nodes = orderedGraphContent.nodes();
		Map<Object, List<GraphEdgeSpec<?>>> incoming = new HashMap<>();
		Map<Object, List<GraphEdgeSpec<?>>> outgoing = new HashMap<>();
		for (GraphNodeSpec<?> node : nodes) {
			incoming.put(node.key(), new ArrayList<>());
			outgoing.put(node.key(), new ArrayList<>());
		}
		for (GraphEdgeSpec<?> edge : orderedGraphContent.edges()) {
			// The adjacency maps only hold keys from the ordered node list, so an endpoint missing
			// from them would give a null list on the next two lines.
			graph.requireNode(edge.sourceKey());
			graph.requireNode(edge.targetKey());
			outgoing.get(edge.sourceKey()).add(edge);
			incoming.get(edge.targetKey()).add(edge);
		}

		// Adjacency lists are sorted by the neighbour's node priority, then by edge priority. This
		// keeps their order deterministic no matter how the ordering returned the edges.
		Comparator<GraphEdgeSpec<?>> incomingComparator = Comparator
				.comparingInt((GraphEdgeSpec<?> edge) -> orderedGraphContent.nodePriority(edge.sourceKey()))
				.thenComparingInt(edge -> orderedGraphContent.edgePriority(edge.key()));
		Comparator<GraphEdgeSpec<?>> outgoingComparator = Comparator
				.comparingInt((GraphEdgeSpec<?> edge) -> orderedGraphContent.nodePriority(edge.targetKey()))
				.thenComparingInt(edge -> orderedGraphContent.edgePriority(edge.key()));
		for (GraphNodeSpec<?> node : nodes) {
			incoming.get(node.key()).sort(incomingComparator);
			outgoing.get(node.key()).sort(outgoingComparator);
		}

		// The set returned here is mutable because the policy branch below adds and removes keys.
		Set<Object> feedbackEdgeKeys = detectFeedbackEdges(nodes, outgoing, orderedGraphContent);
		if (policy.routeFeedbackEdges()) {
			for (GraphEdgeSpec<?> edge : orderedGraphContent.edges()) {
				int sourcePriority = orderedGraphContent.nodePriority(edge.sourceKey());
				int targetPriority = orderedGraphContent.nodePriority(edge.targetKey());
				// This marks edges that run backward in the resolved node order and unmarks those
				// that run forward, so the flows stay acyclic. A self-loop has equal priorities and
				// is left as the DFS marked it.
				if (sourcePriority > targetPriority) {
					feedbackEdgeKeys.add(edge.key());
				} else if (sourcePriority < targetPriority) {
					feedbackEdgeKeys.remove(edge.key());
				}
			}
		}

		Map<Object, EdgeFlow> flowsByKey = new HashMap<>();
		Map<Object, List<EdgeFlow>> layeringOutgoing = new HashMap<>();
		Map<Object, List<EdgeFlow>> layeringIncoming = new HashMap<>();
		for (GraphNodeSpec<?> node : nodes) {
			layeringOutgoing.put(node.key(), new ArrayList<>());
			layeringIncoming.put(node.key(), new ArrayList<>());
		}
		for (GraphEdgeSpec<?> edge : orderedGraphContent.edges()) {
			boolean feedbackEdge = feedbackEdgeKeys.contains(edge.key());
			// Feedback edges are reversed for layering only. The flow keeps the original edge, so
			// its true direction is still available.
			Object layoutSourceKey = feedbackEdge ? edge.targetKey() : edge.sourceKey();
			Object layoutTargetKey = feedbackEdge ? edge.sourceKey() : edge.targetKey();
			EdgeFlow flow = new EdgeFlow(edge, layoutSourceKey, layoutTargetKey, feedbackEdge);
			flowsByKey.put(edge.key(), flow);
			layeringOutgoing.get(layoutSourceKey).add(flow);
			layeringIncoming.get(layoutTargetKey).add(flow);
		}

		// Flows are sorted by the layout-oriented endpoint, not the original one. For a reversed
		// edge, the outgoing list of its original target is ordered by its original source.
		Comparator<EdgeFlow> outgoingFlowComparator = Comparator
				.comparingInt((EdgeFlow flow) -> orderedGraphContent.nodePriority(flow.layoutTargetKey()))
				.thenComparingInt(flow -> orderedGraphContent.edgePriority(flow.edge().key()));
		Comparator<EdgeFlow> incomingFlowComparator = Comparator
				.comparingInt((EdgeFlow flow) -> orderedGraphContent.nodePriority(flow.layoutSourceKey()))
				.thenComparingInt(flow -> orderedGraphContent.edgePriority(flow.edge().key()));
		for (GraphNodeSpec<?> node : nodes) {
			layeringOutgoing.get(node.key()).sort(outgoingFlowComparator);
			layeringIncoming.get(node.key()).sort(incomingFlowComparator);
		}

		// Map.copyOf and Set.copyOf give unmodifiable copies and throw on null keys or values. A
		// null edge key fails here.
		return new Result(
				graph,
				nodes,
				orderedGraphContent.edges(),
				orderedGraphContent.nodePriorities(),
				orderedGraphContent.edgePriorities(),
				LayeredLayoutSupport.deepCopy(incoming),
				LayeredLayoutSupport.deepCopy(outgoing),
				Map.copyOf(flowsByKey),
				LayeredLayoutSupport.deepCopy(layeringIncoming),
				LayeredLayoutSupport.deepCopy(layeringOutgoing),
				Set.copyOf(feedbackEdgeKeys)
		);
	}

	/**
	 * This is a depth-first search started from every unvisited node in node order. Which edge of
	 * a cycle gets marked depends on that order and on the edge comparator.
	 */
	@Nonnull
	private static Set<Object> detectFeedbackEdges(@Nonnull List<GraphNodeSpec<?>> nodes,
												   @Nonnull Map<Object, List<GraphEdgeSpec<?>>> outgoing,
												   @Nonnull LayoutOrdering.OrderedGraphContent ordering) {
		Map<Object, VisitState> stateByNode = new HashMap<>();
		Set<Object> feedbackEdgeKeys = new HashSet<>();
		Comparator<GraphEdgeSpec<?>> edgeComparator = Comparator
				.comparingInt((GraphEdgeSpec<?> edge) -> ordering.nodePriority(edge.targetKey()))
				.thenComparingInt(edge -> ordering.edgePriority(edge.key()));
		for (GraphNodeSpec<?> node : nodes) {
			if (stateByNode.getOrDefault(node.key(), VisitState.UNVISITED) == VisitState.UNVISITED) {
				visit(node.key(), outgoing, edgeComparator, stateByNode, feedbackEdgeKeys);
			}
		}
		return feedbackEdgeKeys;
	}

	/**
	 * This recurses once per tree edge, so stack depth grows with the longest unvisited path.
	 */
	private static void visit(@Nonnull Object nodeKey,
							  @Nonnull Map<Object, List<GraphEdgeSpec<?>>> outgoing,
							  @Nonnull Comparator<GraphEdgeSpec<?>> edgeComparator,
							  @Nonnull Map<Object, VisitState> stateByNode,
							  @Nonnull Set<Object> feedbackEdgeKeys) {
		stateByNode.put(nodeKey, VisitState.VISITING);
		// The list is copied before sorting so the shared adjacency list is not reordered.
		List<GraphEdgeSpec<?>> edges = new ArrayList<>(outgoing.getOrDefault(nodeKey, List.of()));
		edges.sort(edgeComparator);
		for (GraphEdgeSpec<?> edge : edges) {
			Object targetKey = edge.targetKey();
			VisitState targetState = stateByNode.getOrDefault(targetKey, VisitState.UNVISITED);
			// The target is on the current DFS path, so this edge closes a cycle, including a
			// self-loop. It is recorded and not followed.
			if (targetState == VisitState.VISITING) {
				feedbackEdgeKeys.add(edge.key());
				continue;
			}
			// Edges to VISITED nodes are neither followed nor marked, since they cannot close a
			// cycle.
			if (targetState == VisitState.UNVISITED) {
				visit(targetKey, outgoing, edgeComparator, stateByNode, feedbackEdgeKeys);
			}
		}
		stateByNode.put(nodeKey, VisitState.VISITED);
	}

	/**
	 * Shared structural analysis result.
	 *
	 * @param graph
	 * 		Source graph.
	 * @param nodes
	 * 		Deterministically ordered nodes.
	 * @param edges
	 * 		Deterministically ordered edges.
	 * @param nodePriorities
	 * 		Node ordering priorities.
	 * @param edgePriorities
	 * 		Edge ordering priorities.
	 * @param incoming
	 * 		Incoming edges by target node.
	 * @param outgoing
	 * 		Outgoing edges by source node.
	 * @param flowsByKey
	 * 		Layering-oriented edge flows keyed by original edge key.
	 * @param layeringIncoming
	 * 		Incoming layering-oriented flows by node.
	 * @param layeringOutgoing
	 * 		Outgoing layering-oriented flows by node.
	 * @param feedbackEdgeKeys
	 * 		Edge keys considered feedback or insertion-backward routes.
	 */
	public record Result(
			@Nonnull Graph graph,
			@Nonnull List<GraphNodeSpec<?>> nodes,
			@Nonnull List<GraphEdgeSpec<?>> edges,
			@Nonnull Map<Object, Integer> nodePriorities,
			@Nonnull Map<Object, Integer> edgePriorities,
			@Nonnull Map<Object, List<GraphEdgeSpec<?>>> incoming,
			@Nonnull Map<Object, List<GraphEdgeSpec<?>>> outgoing,
			@Nonnull Map<Object, EdgeFlow> flowsByKey,
			@Nonnull Map<Object, List<EdgeFlow>> layeringIncoming,
			@Nonnull Map<Object, List<EdgeFlow>> layeringOutgoing,
			@Nonnull Set<Object> feedbackEdgeKeys
	) implements GraphFunctions {
		/**
		 * @param edgeKey
		 * 		Original edge key.
		 *
		 * @return Layering-oriented edge flow.
		 */
		@Nonnull
		public EdgeFlow flow(@Nonnull Object edgeKey) {
			// Unknown keys throw instead of returning null.
			EdgeFlow flow = flowsByKey.get(edgeKey);
			if (flow == null) {
				throw new IllegalArgumentException("Unknown edge key: " + edgeKey);
			}
			return flow;
		}
	}

	/**
	 * Layering-orientation view over an original graph edge.
	 *
	 * @param edge
	 * 		Original graph edge.
	 * @param layoutSourceKey
	 * 		Source key used for layer assignment.
	 * @param layoutTargetKey
	 * 		Target key used for layer assignment.
	 * @param feedbackEdge
	 * 		Whether this edge was rerouted for layering.
	 */
	public record EdgeFlow(
			@Nonnull GraphEdgeSpec<?> edge,
			@Nonnull Object layoutSourceKey,
			@Nonnull Object layoutTargetKey,
			boolean feedbackEdge
	) {}

	/**
	 * These are three-state DFS marks. VISITING means the node is on the current recursion path.
	 */
	private enum VisitState {
		UNVISITED,
		VISITING,
		VISITED
	}
}
