package software.cyrabex.spatialcanvas.graph;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes and edges to lay out, in the order the caller gives them.
 */
public final class Graph {
	private final List<GraphNodeSpec<?>> nodes;
	private final List<GraphEdgeSpec<?>> edges;
	private final Map<Object, GraphNodeSpec<?>> nodesByKey = new HashMap<>();

	/**
	 * @param nodes
	 * 		Nodes.
	 * @param edges
	 * 		Edges between the nodes.
	 */
	public Graph(@Nonnull List<? extends GraphNodeSpec<?>> nodes, @Nonnull List<? extends GraphEdgeSpec<?>> edges) {
		this.nodes = List.copyOf(nodes);
		this.edges = List.copyOf(edges);
		for (GraphNodeSpec<?> node : this.nodes)
			nodesByKey.put(node.key(), node);
	}

	/**
	 * @return Nodes in the caller's order.
	 */
	@Nonnull
	public List<GraphNodeSpec<?>> nodes() {
		return nodes;
	}

	/**
	 * @return Edges in the caller's order.
	 */
	@Nonnull
	public List<GraphEdgeSpec<?>> edges() {
		return edges;
	}

	/**
	 * @param key
	 * 		Node key.
	 *
	 * @return Node with that key.
	 *
	 * @throws IllegalArgumentException
	 * 		When the graph has no such node.
	 */
	@Nonnull
	public GraphNodeSpec<?> requireNode(@Nonnull Object key) {
		GraphNodeSpec<?> node = nodesByKey.get(key);
		if (node == null)
			throw new IllegalArgumentException("Unknown node key: " + key);
		return node;
	}
}
