package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

/**
 * Sequencing stage of the layered layout pipeline: assigns each node a rank and an order inside its
 * rank.
 */
public final class LayerSequencer {
	/**
	 * Each sweep runs one downward and one upward barycentre pass.
	 */
	private static final int ORDERING_SWEEPS = 4;

	private LayerSequencer() {}

	/**
	 * @param structure
	 * 		Structural analysis of the graph.
	 *
	 * @return Ranks and in-rank order of every node.
	 */
	@Nonnull
	public static Result sequence(@Nonnull StructureAnalyzer.Result structure) {
		List<Object> keysByPriority = structure.nodes().stream()
				.map(GraphNodeSpec::key)
				.sorted(Comparator.comparingInt(structure::nodePriority))
				.toList();
		Map<Object, Integer> rankByKey = assignRanks(structure, keysByPriority);
		int maxRank = rankByKey.values().stream().mapToInt(Integer::intValue).max().orElse(-1);
		List<List<Object>> ranks = new ArrayList<>();
		for (int rank = 0; rank <= maxRank; rank++)
			ranks.add(new ArrayList<>());
		Map<Object, Integer> orderByKey = new HashMap<>();
		for (Object key : keysByPriority) {
			List<Object> rankKeys = ranks.get(rankByKey.get(key));
			orderByKey.put(key, rankKeys.size());
			rankKeys.add(key);
		}
		for (int sweep = 0; sweep < ORDERING_SWEEPS; sweep++) {
			for (int rank = 1; rank <= maxRank; rank++)
				reorder(ranks.get(rank), rank, true, structure, rankByKey, orderByKey);
			for (int rank = maxRank - 1; rank >= 0; rank--)
				reorder(ranks.get(rank), rank, false, structure, rankByKey, orderByKey);
		}
		Map<Integer, List<Object>> orderedNodeKeysByRank = new HashMap<>();
		for (int rank = 0; rank <= maxRank; rank++)
			orderedNodeKeysByRank.put(rank, ranks.get(rank));
		return new Result(new RankAssignment(structure, Map.copyOf(rankByKey)),
				LayeredLayoutSupport.deepCopy(orderedNodeKeysByRank), Map.copyOf(orderByKey));
	}

	/**
	 * Longest-path ranking over the layering flows; self-loop flows are ignored.
	 */
	@Nonnull
	private static Map<Object, Integer> assignRanks(@Nonnull StructureAnalyzer.Result structure,
													@Nonnull List<Object> keysByPriority) {
		Map<Object, Integer> pendingByKey = new HashMap<>();
		Deque<Object> free = new ArrayDeque<>();
		for (Object key : keysByPriority) {
			int pending = (int) structure.layeringIncoming().get(key).stream()
					.filter(flow -> !flow.layoutSourceKey().equals(key))
					.count();
			pendingByKey.put(key, pending);
			if (pending == 0)
				free.add(key);
		}
		Map<Object, Integer> rankByKey = new HashMap<>();
		// The flows are acyclic apart from self-loops, so every node becomes free in turn.
		while (!free.isEmpty()) {
			Object key = free.poll();
			int rank = 0;
			for (StructureAnalyzer.EdgeFlow flow : structure.layeringIncoming().get(key)) {
				Integer sourceRank = rankByKey.get(flow.layoutSourceKey());
				if (sourceRank != null)
					rank = Math.max(rank, sourceRank + 1);
			}
			rankByKey.put(key, rank);
			for (StructureAnalyzer.EdgeFlow flow : structure.layeringOutgoing().get(key)) {
				Object targetKey = flow.layoutTargetKey();
				if (!rankByKey.containsKey(targetKey) && pendingByKey.merge(targetKey, -1, Integer::sum) == 0)
					free.add(targetKey);
			}
		}
		return rankByKey;
	}

	/**
	 * One barycentre pass over a rank: downward by layering-incoming neighbours on lower ranks,
	 * upward by layering-outgoing neighbours on higher ranks. Nodes without such neighbours keep
	 * their place; the others are sorted into the remaining places, ties by node priority.
	 */
	private static void reorder(@Nonnull List<Object> rankKeys,
								int rank,
								boolean down,
								@Nonnull StructureAnalyzer.Result structure,
								@Nonnull Map<Object, Integer> rankByKey,
								@Nonnull Map<Object, Integer> orderByKey) {
		List<Integer> slots = new ArrayList<>();
		List<Object> movable = new ArrayList<>();
		Map<Object, Double> barycentreByKey = new HashMap<>();
		for (int i = 0; i < rankKeys.size(); i++) {
			Object key = rankKeys.get(i);
			double total = 0;
			int count = 0;
			for (StructureAnalyzer.EdgeFlow flow : down ? structure.layeringIncoming().get(key) : structure.layeringOutgoing().get(key)) {
				Object neighborKey = down ? flow.layoutSourceKey() : flow.layoutTargetKey();
				int neighborRank = rankByKey.get(neighborKey);
				if (down ? neighborRank < rank : neighborRank > rank) {
					total += orderByKey.get(neighborKey);
					count++;
				}
			}
			if (count > 0) {
				slots.add(i);
				movable.add(key);
				barycentreByKey.put(key, total / count);
			}
		}
		movable.sort(Comparator.comparingDouble((Object key) -> barycentreByKey.get(key))
				.thenComparingInt(structure::nodePriority));
		for (int i = 0; i < slots.size(); i++)
			rankKeys.set(slots.get(i), movable.get(i));
		for (int i = 0; i < rankKeys.size(); i++)
			orderByKey.put(rankKeys.get(i), i);
	}

	/**
	 * @param structure
	 * 		Structural analysis the ranks were assigned from.
	 * @param rankByKey
	 * 		Rank of every node.
	 */
	public record RankAssignment(@Nonnull StructureAnalyzer.Result structure,
								 @Nonnull Map<Object, Integer> rankByKey) {
	}

	/**
	 * @param assignment
	 * 		Rank assignment.
	 * @param orderedNodeKeysByRank
	 * 		Node keys of every rank from 0 to the highest, in their final order.
	 * @param orderByNodeKey
	 * 		Index of every node inside its rank.
	 */
	public record Result(@Nonnull RankAssignment assignment,
						 @Nonnull Map<Integer, List<Object>> orderedNodeKeysByRank,
						 @Nonnull Map<Object, Integer> orderByNodeKey) {
		/**
		 * @param edge
		 * 		Edge.
		 *
		 * @return In-rank order of the edge's target, the neighbour seen from its source.
		 */
		public double sourceNeighborOrder(@Nonnull GraphEdgeSpec<?> edge) {
			return orderByNodeKey.get(edge.targetKey());
		}

		/**
		 * @param edge
		 * 		Edge.
		 *
		 * @return In-rank order of the edge's source, the neighbour seen from its target.
		 */
		public double targetNeighborOrder(@Nonnull GraphEdgeSpec<?> edge) {
			return orderByNodeKey.get(edge.sourceKey());
		}
	}
}
