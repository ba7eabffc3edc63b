/*
 * Places graph nodes inside a fixed viewport by running a force simulation, then returns node
 * boxes and straight two-point edges. layout orders the graph and turns resolver weights into
 * normalized edge weights and node-pair affinities, both direct and through a shared neighbour. It
 * starts the nodes on a circle. Each iteration zeroes the shared dx/dy arrays, adds repulsion,
 * spring and centering forces into them, and moves nodes by a shrinking cap. Per-node state lives
 * in parallel arrays indexed by position in the ordered node list. Above exactRepulsionNodeLimit
 * nodes, repulsion switches to a reusable quadtree with grid-based overlap checks, and the loop
 * may stop early once movement stays small.
 */
package software.cyrabex.spatialcanvas.graph.layout;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

import javafx.geometry.Point2D;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.EdgeContentItem;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;
import software.cyrabex.spatialcanvas.graph.layout.layered.LayoutOrdering;

/**
 * Force-directed layout engine for undirected relation graphs.
 *
 * <p>
 * This engine implements a cooled Fruchterman-Reingold style simulation:
 * nodes repel one another, every logical relation acts as an attractive spring,
 * and a gentle centering force keeps disconnected components inside the layout
 * viewport.
 * </p>
 */
public class ForceDirectedGraphLayoutEngine implements GraphLayoutEngine {
	/**
	 * Transitive affinities are derived only when the graph has at most 2048 nodes and fewer than
	 * a million direct pairs. Derivation also stops once the pair map reaches a million entries.
	 */
	private static final int TRANSITIVE_AFFINITY_NODE_LIMIT = 2048;
	private static final int TRANSITIVE_AFFINITY_PAIR_LIMIT = 1_000_000;
	/**
	 * Scales Config.repulsionStrength before use. The default 9000 becomes 180, so two unrelated
	 * nodes 100 apart repel with force 1.8.
	 */
	private static final double REPULSION_DISTANCE_SCALE = 0.02;
	/**
	 * Gives every edge weight 1, so every edge normalizes to 1. That means the shortest desired
	 * distance, the stiffest spring and full affinity between its endpoints.
	 */
	private static final ToDoubleFunction<GraphEdgeSpec<?>> DEFAULT_WEIGHT_RESOLVER = spec -> 1.0;
	/**
	 * Distances, or squared distances, below this count as coincident points and get a fallback
	 * direction instead of a division by near zero.
	 */
	private static final double EPSILON = 1.0E-6;

	private final Config config;
	/**
	 * Maps each edge to a raw weight. Results that are non-finite or not above zero become 0, and
	 * edges of weight 0 get no spring.
	 */
	private final ToDoubleFunction<GraphEdgeSpec<?>> relationWeightResolver;

	public ForceDirectedGraphLayoutEngine() {
		this(Config.DEFAULT, DEFAULT_WEIGHT_RESOLVER);
	}

	public ForceDirectedGraphLayoutEngine(@Nonnull Config config) {
		this(config, DEFAULT_WEIGHT_RESOLVER);
	}

	/**
	 * @param relationWeightResolver
	 * 		Resolves logical edge weight used for relationship strength.
	 * 		Higher values pull endpoints closer and increase repulsion dampening
	 * 		between related nodes.
	 */
	public ForceDirectedGraphLayoutEngine(@Nonnull ToDoubleFunction<GraphEdgeSpec<?>> relationWeightResolver) {
		this(Config.DEFAULT, relationWeightResolver);
	}

	public ForceDirectedGraphLayoutEngine(@Nonnull Config config,
										  @Nonnull ToDoubleFunction<GraphEdgeSpec<?>> relationWeightResolver) {
		// Both are required, so a null fails at construction rather than during layout.
		this.config = Objects.requireNonNull(config);
		this.relationWeightResolver = Objects.requireNonNull(relationWeightResolver);
	}

	@Nonnull
	@Override
	public GraphLayout layout(@Nonnull Graph graph) {
		// Every index used below refers to a position in these ordered node and edge lists.
		var normalized = LayoutOrdering.canonical().resolve(graph);
		List<GraphNodeSpec<?>> specs = normalized.nodes();
		// An empty graph returns at once, because the steps below divide by the node count.
		if (specs.isEmpty())
			return new GraphLayout(List.of(), List.of());

		int count = specs.size();
		double[] x = new double[count];
		double[] y = new double[count];
		double[] dx = new double[count];
		double[] dy = new double[count];
		// radius drives separation between nodes, while halfWidth and halfHeight drive clamping of
		// each box inside the viewport.
		double[] radius = new double[count];
		double[] halfWidth = new double[count];
		double[] halfHeight = new double[count];
		double maxRadius = 0.0;
		for (int i = 0; i < count; i++) {
			GraphNodeSpec<?> spec = specs.get(i);
			radius[i] = nodeRadius(spec);
			halfWidth[i] = spec.preferredWidth() / 2.0;
			halfHeight[i] = spec.preferredHeight() / 2.0;
			maxRadius = Math.max(maxRadius, radius[i]);
		}

		// Weights need the key-to-index map, and they must exist before the simulation state,
		// which reads them per edge.
		Map<Object, Integer> indexByKey = indexNodes(specs);
		EdgeWeights weights = resolveWeights(normalized.edges(), indexByKey, count);
		initializePositions(specs, x, y);

		// Target spacing if nodes shared the viewport area evenly. With the default 1800×1100 and
		// 100 nodes this is sqrt(19800) ≈ 141, and edge desired distances stretch up to 2.8 times
		// this.
		double idealDistance = Math.sqrt((config.layoutWidth * config.layoutHeight) / count);
		// With the default limit of 512, a 513-node graph switches to quadtree repulsion, capped
		// iterations and early convergence.
		boolean largeGraph = count > config.exactRepulsionNodeLimit;
		// Large graphs run at most largeGraphMaxIterations, which with defaults is min(700, 240) =
		// 240.
		int iterations = largeGraph
				? Math.min(config.iterations, config.largeGraphMaxIterations)
				: config.iterations;
		int stableIterations = 0;
		// Radii and per-edge springs are computed once, so positions are the only state that
		// changes between iterations.
		var simulationState = prepareSimulationState(normalized.edges(), indexByKey, weights, radius, idealDistance, maxRadius);
		// The quadtree, traversal stack and grid are allocated once and reused by every iteration;
		// small graphs never need them.
		SimulationWorkspace workspace = largeGraph ? new SimulationWorkspace(config, simulationState) : null;
		for (int iteration = 0; iteration < iterations; iteration++) {
			// Each force step adds into dx/dy, so both arrays must start from zero every iteration
			// or forces would carry over.
			clear(dx, dy);

			// Step 1: apply pairwise repulsion so nodes do not collapse onto one another.
			applyRepulsion(simulationState, weights, x, y, dx, dy, workspace,
					shouldRunGapCorrection(largeGraph, iteration, iterations));

			// Step 2: apply relation springs so connected nodes converge to a shared neighborhood.
			applyAttraction(simulationState, x, y, dx, dy);

			// Step 3: gently pull the entire graph toward the layout viewport center.
			applyCentering(x, y, dx, dy);

			// Step 4: move nodes with a cooling displacement cap and keep them inside bounds.
			double averageMovement = applyDisplacement(halfWidth, halfHeight, x, y, dx, dy, iteration, iterations);
			// Early exit applies only to large graphs, only after the minimum iteration count (80
			// by default, or fewer if iterations is smaller), and only when
			// convergenceStableIterations is positive. With defaults, four consecutive iterations
			// averaging at most 0.25 of movement end the loop, and any larger step resets the
			// streak.
			if (largeGraph
					&& iteration + 1 >= Math.min(config.largeGraphMinIterations, iterations)
					&& config.convergenceStableIterations > 0) {
				if (averageMovement <= config.convergenceAverageMovement) {
					stableIterations++;
					if (stableIterations >= config.convergenceStableIterations)
						break;
				} else {
					stableIterations = 0;
				}
			}
		}

		// Final pass: avoid visibly overlapping node footprints after cooling.
		relaxMinimumGaps(simulationState, halfWidth, halfHeight, x, y);

		// Edges look up their endpoint items by node key, so node items are built first.
		Map<Object, GraphNodeItem> itemsByKey = new HashMap<>();
		List<GraphNodeItem> nodes = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			GraphNodeSpec<?> spec = specs.get(i);
			BoundingBox bounds = centeredBounds(x[i], y[i], spec.preferredWidth(), spec.preferredHeight());
			GraphNodeItem item = new GraphNodeItem(spec, bounds);
			itemsByKey.put(spec.key(), item);
			nodes.add(item);
		}

		List<GraphEdgeItem> edges = new ArrayList<>(normalized.edges().size());
		for (GraphEdgeSpec<?> spec : normalized.edges()) {
			// Endpoint keys were already resolved when the simulation state was built, so these
			// lookups find an item.
			GraphNodeItem source = Objects.requireNonNull(itemsByKey.get(spec.sourceKey()));
			GraphNodeItem target = Objects.requireNonNull(itemsByKey.get(spec.targetKey()));
			// Each edge is a straight segment between the two node centres, and its bounds are
			// padded by edgeBoundsPadding around those two points.
			List<Point2D> points = List.of(centerOf(source.bounds()), centerOf(target.bounds()));
			edges.add(new GraphEdgeItem(spec, source, target, points,
					EdgeContentItem.boundsOf(points, config.edgeBoundsPadding)));
		}
		return new GraphLayout(nodes, edges);
	}

	/**
	 * Turns resolver output into raw weights keyed by edge key, their maximum, and symmetric
	 * affinities in [0, 1] keyed by node pair. Direct pairs get weight / max, and pairs that share
	 * a neighbour get a weaker derived affinity. Edges whose endpoints are not in indexByKey add
	 * no affinity.
	 */
	@Nonnull
	private EdgeWeights resolveWeights(@Nonnull List<GraphEdgeSpec<?>> edges,
									   @Nonnull Map<Object, Integer> indexByKey,
									   int nodeCount) {
		Map<Object, Double> rawWeights = new HashMap<>();
		double maxWeight = 0.0;
		for (GraphEdgeSpec<?> edge : edges) {
			// A resolver result of NaN, infinity, zero or a negative value leaves the edge at
			// weight 0. Edges that share a key keep the last weight.
			double weight = sanitizeWeight(relationWeightResolver.applyAsDouble(edge));
			rawWeights.put(edge.key(), weight);
			maxWeight = Math.max(maxWeight, weight);
		}

		Map<Long, Double> affinities = new HashMap<>();
		// When every weight is 0 there is nothing to normalize against, so the affinity map stays
		// empty.
		if (maxWeight > 0.0) {
			for (GraphEdgeSpec<?> edge : edges) {
				Integer sourceIndex = indexByKey.get(edge.sourceKey());
				Integer targetIndex = indexByKey.get(edge.targetKey());
				if (sourceIndex == null || targetIndex == null)
					continue;
				// Example: weights 2 and 1 with max 2 give affinities 1.0 and 0.5. Parallel edges
				// between the same pair keep the larger value through addAffinity.
				double normalized = clamp(rawWeights.getOrDefault(edge.key(), 0.0) / maxWeight, 0.0, 1.0);
				addAffinity(affinities, sourceIndex, targetIndex, normalized);
			}

			// Deriving neighbour pairs costs the square of each node's degree, so it is skipped
			// for graphs over the node limit or with a direct-pair map already at the pair limit.
			if (nodeCount <= TRANSITIVE_AFFINITY_NODE_LIMIT && affinities.size() < TRANSITIVE_AFFINITY_PAIR_LIMIT) {
				@SuppressWarnings("unchecked")
				List<AffinityNeighbor>[] neighbors = new List[nodeCount];
				// Neighbour lists are built from direct pairs only, before any derived pair is
				// added. Derivation therefore reaches exactly one hop and never builds on derived
				// values.
				for (Map.Entry<Long, Double> entry : affinities.entrySet()) {
					long key = entry.getKey();
					int source = pairLeft(key);
					int target = pairRight(key);
					double affinity = entry.getValue();
					if (neighbors[source] == null)
						neighbors[source] = new ArrayList<>();
					if (neighbors[target] == null)
						neighbors[target] = new ArrayList<>();
					neighbors[source].add(new AffinityNeighbor(target, affinity));
					neighbors[target].add(new AffinityNeighbor(source, affinity));
				}
				for (List<AffinityNeighbor> neighborList : neighbors) {
					if (neighborList == null || neighborList.size() < 2)
						continue;
					// Sorting by index makes the order in which derived pairs are added, and so
					// which pairs get in before the cap, independent of hash iteration order.
					neighborList.sort(Comparator.comparingInt(AffinityNeighbor::index));
					for (int i = 0; i < neighborList.size() - 1; i++) {
						AffinityNeighbor left = neighborList.get(i);
						for (int j = i + 1; j < neighborList.size(); j++) {
							AffinityNeighbor right = neighborList.get(j);
							// Each pair of neighbours of one node gets 0.45 × the product of their
							// affinities. With A–B at 1.0 and B–C at 0.5, A and C get 0.225,
							// unless the pair already holds a larger value.
							double transitive = left.affinity() * right.affinity() * 0.45;
							addAffinity(affinities, left.index(), right.index(), transitive);
							// Once the map holds a million pairs, all three loops stop, and the
							// remaining neighbour pairs get no derived affinity.
							if (affinities.size() >= TRANSITIVE_AFFINITY_PAIR_LIMIT)
								break;
						}
						if (affinities.size() >= TRANSITIVE_AFFINITY_PAIR_LIMIT)
							break;
					}
					if (affinities.size() >= TRANSITIVE_AFFINITY_PAIR_LIMIT)
						break;
				}
			}
		}
		// Raw weights are copied into an unmodifiable map. The record constructor copies the
		// affinities and flattens them into arrays.
		return new EdgeWeights(Map.copyOf(rawWeights), maxWeight, affinities);
	}

	@Nonnull
	private static Map<Object, Integer> indexNodes(@Nonnull List<GraphNodeSpec<?>> specs) {
		Map<Object, Integer> indexByKey = new HashMap<>();
		for (int i = 0; i < specs.size(); i++)
			indexByKey.put(specs.get(i).key(), i);
		return indexByKey;
	}

	@Nonnull
	private SimulationState prepareSimulationState(@Nonnull List<GraphEdgeSpec<?>> edges,
												   @Nonnull Map<Object, Integer> indexByKey,
												   @Nonnull EdgeWeights weights,
												   @Nonnull double[] radius,
												   double idealDistance,
												   double maxRadius) {
		int count = edges.size();
		int[] sources = new int[count];
		int[] targets = new int[count];
		double[] rawWeights = new double[count];
		double[] desiredDistances = new double[count];
		double[] springStrengths = new double[count];
		for (int i = 0; i < count; i++) {
			GraphEdgeSpec<?> edge = edges.get(i);
			int source = Objects.requireNonNull(indexByKey.get(edge.sourceKey()));
			int target = Objects.requireNonNull(indexByKey.get(edge.targetKey()));
			double rawWeight = weights.weight(edge);
			double normalizedWeight = weights.normalizedWeight(edge);
			sources[i] = source;
			targets[i] = target;
			rawWeights[i] = rawWeight;
			desiredDistances[i] = desiredRelationDistance(radius[source], radius[target], idealDistance, normalizedWeight);
			// Stiffness runs from 0.25× attractionStrength at weight 0 to 2.5× at weight 1. With
			// the default 0.035, that is from 0.00875 to 0.0875.
			springStrengths[i] = config.attractionStrength * (0.25 + normalizedWeight * 2.25);
		}
		// The largest separation any pair can require. It becomes the grid cell size, so every
		// overlapping pair sits in neighbouring cells.
		double maxMinimumDistance = maxRadius * 2.0 + config.nodePadding;
		return new SimulationState(radius.length, radius, maxMinimumDistance, sources, targets,
				rawWeights, desiredDistances, springStrengths);
	}

	/**
	 * Ignores self-pairs and non-positive values and clamps to [0, 1]. When the pair already has a
	 * value it keeps the maximum, so the stored value does not depend on the order of addition.
	 */
	private static void addAffinity(@Nonnull Map<Long, Double> affinities, int source, int target, double affinity) {
		if (source == target || affinity <= 0.0)
			return;
		long key = pairKey(source, target);
		affinities.merge(key, clamp(affinity, 0.0, 1.0), Math::max);
	}

	/**
	 * Packs an unordered pair into one long with the smaller index in the high half, so (5, 3) and
	 * (3, 5) both become (3 << 32) | 5. Indices are non-negative, so pairLeft and pairRight
	 * recover them.
	 */
	private static long pairKey(int source, int target) {
		int left = Math.min(source, target);
		int right = Math.max(source, target);
		// The low 32 bits of the shifted part are zero, so the XOR acts as a plain OR.
		return ((long) left << 32) ^ (right & 0xFFFF_FFFFL);
	}

	private static int pairLeft(long key) {
		return (int) (key >>> 32);
	}

	private static int pairRight(long key) {
		return (int) key;
	}

	/**
	 * Places nodes evenly on a circle of radius 0.32 × the smaller viewport side, around the
	 * centre. With 1800×1100 that is radius 352 around (900, 550). Positions depend only on count
	 * and index, so equal inputs start the same way.
	 */
	private void initializePositions(@Nonnull List<GraphNodeSpec<?>> specs,
									 @Nonnull double[] x,
									 @Nonnull double[] y) {
		double centerX = config.layoutWidth / 2.0;
		double centerY = config.layoutHeight / 2.0;
		double radius = Math.min(config.layoutWidth, config.layoutHeight) * 0.32;
		int count = specs.size();
		if (count == 1) {
			x[0] = centerX;
			y[0] = centerY;
			return;
		}
		double angleStep = (Math.PI * 2.0) / count;
		for (int i = 0; i < count; i++) {
			// Angle -π/2 with y growing downward puts node 0 straight above the centre, and later
			// nodes follow clockwise on screen.
			double angle = (-Math.PI / 2.0) + angleStep * i;
			x[i] = centerX + Math.cos(angle) * radius;
			y[i] = centerY + Math.sin(angle) * radius;
		}
	}

	private static void clear(@Nonnull double[] dx, @Nonnull double[] dy) {
		for (int i = 0; i < dx.length; i++) {
			dx[i] = 0;
			dy[i] = 0;
		}
	}

	/**
	 * Small graphs always report true, though the exact pass ignores the flag. Large graphs
	 * correct gaps on every interval-th iteration (0, 4, 8, … by default) and on the last three,
	 * so the closing iterations always include it.
	 */
	private boolean shouldRunGapCorrection(boolean largeGraph, int iteration, int totalIterations) {
		if (!largeGraph)
			return true;
		if (totalIterations - iteration <= 3)
			return true;
		return iteration % config.largeGraphGapCorrectionInterval == 0;
	}

	/**
	 * Uses the exact all-pairs pass up to exactRepulsionNodeLimit nodes. Above that, it rebuilds
	 * the quadtree from current positions and applies approximate repulsion per node. It then adds
	 * back the affinity dampening the quadtree cannot see, and optionally pushes apart overlapping
	 * neighbours.
	 */
	private void applyRepulsion(@Nonnull SimulationState state,
								@Nonnull EdgeWeights weights,
								@Nonnull double[] x,
								@Nonnull double[] y,
								@Nonnull double[] dx,
								@Nonnull double[] dy,
								SimulationWorkspace workspace,
								boolean runGapCorrection) {
		if (state.nodeCount <= config.exactRepulsionNodeLimit) {
			applyExactRepulsion(state, weights, x, y, dx, dy);
			return;
		}

		// layout creates the workspace exactly when the node count exceeds the same limit, so it
		// is present here.
		QuadTree tree = Objects.requireNonNull(workspace).tree;
		// The tree must be rebuilt each iteration because its cell sums come from positions that
		// moved in the last step.
		tree.reset(x, y);
		for (int i = 0; i < state.nodeCount; i++)
			tree.insert(i);

		double repulsionStrength = config.repulsionStrength * REPULSION_DISTANCE_SCALE;
		int[] stack = workspace.stack;
		for (int i = 0; i < state.nodeCount; i++)
			applyBarnesHutRepulsion(tree, i, x, y, dx, dy, stack, repulsionStrength);
		// Barnes-Hut repulsion has no affinity dampening, so this step pulls related pairs back by
		// the amount the exact pass would have dampened.
		applyRelatedRepulsionCorrection(weights, x, y, dx, dy, repulsionStrength);

		if (runGapCorrection)
			applyLocalGapCorrection(state, x, y, dx, dy, workspace.grid);
	}

	/**
	 * Visits each unordered pair once and applies equal and opposite forces. The magnitude is
	 * strength × dampening / distance, plus a linear overlap push when the centres are closer than
	 * the two radii plus padding.
	 */
	private void applyExactRepulsion(@Nonnull SimulationState state,
									 @Nonnull EdgeWeights weights,
									 @Nonnull double[] x,
									 @Nonnull double[] y,
									 @Nonnull double[] dx,
									 @Nonnull double[] dy) {
		double repulsionStrength = config.repulsionStrength * REPULSION_DISTANCE_SCALE;
		double[] radius = state.nodeRadii;
		for (int i = 0; i < state.nodeCount; i++) {
			for (int j = i + 1; j < state.nodeCount; j++) {
				double sourceToTargetX = x[j] - x[i];
				double sourceToTargetY = y[j] - y[i];
				double distance = Math.hypot(sourceToTargetX, sourceToTargetY);
				// Coincident nodes get a fixed direction from their indices and unit distance, so
				// they separate the same way on every run.
				if (distance < EPSILON) {
					double angle = deterministicFallbackAngle(i, j);
					sourceToTargetX = Math.cos(angle);
					sourceToTargetY = Math.sin(angle);
					distance = 1.0;
				}
				double minDistance = radius[i] + radius[j] + config.nodePadding;
				// Flooring the distance at 1 bounds the 1/d term for very close pairs, to at most
				// 180 with defaults.
				double baseDistance = Math.max(distance, 1.0);
				double affinity = weights.affinity(i, j);
				// Affinity 1 cuts repulsion to a quarter and affinity 0.5 cuts it to 0.625, while
				// unrelated pairs keep full strength. Example: an unrelated pair at distance 100
				// gets 180 / 100 = 1.8.
				double affinityDampening = 1.0 - Math.min(0.75, affinity * 0.75);
				double force = repulsionStrength * affinityDampening / baseDistance;
				// Two 40×40 nodes (radius 20) with padding 8 need to be 48 apart. At 30 apart,
				// this adds (48 − 30) × 0.18 = 3.24.
				if (distance < minDistance)
					force += (minDistance - distance) * 0.18;

				double directionX = sourceToTargetX / distance;
				double directionY = sourceToTargetY / distance;
				double forceX = directionX * force;
				double forceY = directionY * force;
				// Subtracting from i and adding to j pushes the two apart along the i-to-j line.
				dx[i] -= forceX;
				dy[i] -= forceY;
				dx[j] += forceX;
				dy[j] += forceY;
			}
		}
	}

	/**
	 * Walks the quadtree depth-first with an explicit stack, starting at root 0. A far cell acts
	 * as one mass at its centre of mass, weighted by its body count, while a near cell is opened
	 * into its children. Empty cells, and a leaf holding only this body, contribute nothing.
	 */
	private void applyBarnesHutRepulsion(@Nonnull QuadTree tree,
										 int bodyIndex,
										 @Nonnull double[] x,
										 @Nonnull double[] y,
										 @Nonnull double[] dx,
										 @Nonnull double[] dy,
										 @Nonnull int[] stack,
										 double repulsionStrength) {
		int stackSize = 0;
		stack[stackSize++] = 0;
		while (stackSize > 0) {
			int nodeIndex = stack[--stackSize];
			int nodeBodyCount = tree.count(nodeIndex);
			// Skipping these before centerX/centerY also avoids dividing sums by a zero count.
			if (nodeBodyCount == 0 || tree.isOnlyBody(nodeIndex, bodyIndex))
				continue;

			double sourceToTargetX = tree.centerX(nodeIndex) - x[bodyIndex];
			double sourceToTargetY = tree.centerY(nodeIndex) - y[bodyIndex];
			double distanceSquared = sourceToTargetX * sourceToTargetX + sourceToTargetY * sourceToTargetY;
			// A body coincident with a cell's centre of mass gets a fixed index-based direction
			// and unit squared distance.
			if (distanceSquared < EPSILON) {
				double angle = deterministicFallbackAngle(bodyIndex, nodeIndex);
				sourceToTargetX = Math.cos(angle);
				sourceToTargetY = Math.sin(angle);
				distanceSquared = 1.0;
			}
			double nodeSize = tree.size(nodeIndex);
			boolean leaf = tree.isLeaf(nodeIndex);
			// Opening test size / distance < theta, written as size² < theta² · distance² because
			// distance is already squared. With theta 1.5, a cell 150 wide counts as one mass once
			// its centre is more than 100 away. A cell that holds this body is always opened.
			if (leaf || nodeSize * nodeSize < config.barnesHutTheta * config.barnesHutTheta * distanceSquared
					&& !tree.contains(nodeIndex, bodyIndex)) {
				// The offset vector is not normalized, so the push has magnitude strength × count
				// × d / d² = strength × count / d, the same 1/d falloff as the exact pass. A cell
				// of 5 bodies at distance 100 pushes 180 × 5 / 100 = 9 with defaults.
				double force = repulsionStrength * nodeBodyCount / Math.max(distanceSquared, 1.0);
				dx[bodyIndex] -= sourceToTargetX * force;
				dy[bodyIndex] -= sourceToTargetY * force;
			} else {
				// Children are pushed from 3 down to 0, so quadrant 0 is popped and visited first.
				for (int quadrant = 3; quadrant >= 0; quadrant--) {
					int child = tree.child(nodeIndex, quadrant);
					if (child >= 0)
						stack[stackSize++] = child;
				}
			}
		}
	}

	/**
	 * Walks the affinities in sorted pair order and pulls each pair together by reduction ×
	 * strength / distance, where reduction = min(0.75, 0.75 × affinity). Added to the undampened
	 * quadtree push, this approximates the dampened force of the exact pass.
	 */
	private void applyRelatedRepulsionCorrection(@Nonnull EdgeWeights weights,
												 @Nonnull double[] x,
												 @Nonnull double[] y,
												 @Nonnull double[] dx,
												 @Nonnull double[] dy,
												 double repulsionStrength) {
		int[] sources = weights.affinityLeft;
		int[] targets = weights.affinityRight;
		double[] affinities = weights.affinityValues;
		for (int i = 0; i < affinities.length; i++) {
			int source = sources[i];
			int target = targets[i];
			// Affinity 1 gives reduction 0.75, and pairs with zero reduction are skipped.
			double reduction = Math.min(0.75, affinities[i] * 0.75);
			if (reduction <= 0.0)
				continue;
			double sourceToTargetX = x[target] - x[source];
			double sourceToTargetY = y[target] - y[source];
			double distance = Math.hypot(sourceToTargetX, sourceToTargetY);
			if (distance < EPSILON) {
				double angle = deterministicFallbackAngle(source, target);
				sourceToTargetX = Math.cos(angle);
				sourceToTargetY = Math.sin(angle);
				distance = 1.0;
			}
			double force = repulsionStrength * reduction / Math.max(distance, 1.0);
			double forceX = sourceToTargetX / distance * force;
			double forceY = sourceToTargetY / distance * force;
			// The sign is opposite to the repulsion passes, so the source moves toward the target
			// and the target toward the source.
			dx[source] += forceX;
			dy[source] += forceY;
			dx[target] -= forceX;
			dy[target] -= forceY;
		}
	}

	/**
	 * Pushes apart pairs whose centres are closer than their radii plus padding, with the same
	 * 0.18 overlap factor as the exact pass. Because the grid cell equals the largest such
	 * separation, every overlapping pair lies within the 3×3 block of cells around a node.
	 */
	private void applyLocalGapCorrection(@Nonnull SimulationState state,
										 @Nonnull double[] x,
										 @Nonnull double[] y,
										 @Nonnull double[] dx,
										 @Nonnull double[] dy,
										 @Nonnull SpatialGrid grid) {
		// The grid is rebuilt from the current positions each time this runs.
		grid.build(x, y);
		double[] radius = state.nodeRadii;
		for (int i = 0; i < state.nodeCount; i++) {
			int cellX = grid.cellX(x[i]);
			int cellY = grid.cellY(y[i]);
			for (int offsetY = -1; offsetY <= 1; offsetY++) {
				for (int offsetX = -1; offsetX <= 1; offsetX++) {
					IntBucket bucket = grid.bucket(cellX + offsetX, cellY + offsetY);
					if (bucket == null)
						continue;
					for (int k = 0; k < bucket.size; k++) {
						int j = bucket.values[k];
						// Only j > i is handled, so each pair is pushed once even though each node
						// finds the other in its neighbourhood.
						if (j <= i)
							continue;

						double sourceToTargetX = x[j] - x[i];
						double sourceToTargetY = y[j] - y[i];
						double distanceSquared = sourceToTargetX * sourceToTargetX + sourceToTargetY * sourceToTargetY;
						double minDistance = radius[i] + radius[j] + config.nodePadding;
						// Comparing squares skips the square root for pairs that are already far
						// enough apart.
						if (distanceSquared >= minDistance * minDistance)
							continue;

						double distance;
						if (distanceSquared < EPSILON) {
							double angle = deterministicFallbackAngle(i, j);
							sourceToTargetX = Math.cos(angle);
							sourceToTargetY = Math.sin(angle);
							distance = 1.0;
						} else {
							distance = Math.sqrt(distanceSquared);
						}

						double force = (minDistance - distance) * 0.18;
						double forceX = sourceToTargetX / distance * force;
						double forceY = sourceToTargetY / distance * force;
						dx[i] -= forceX;
						dy[i] -= forceY;
						dx[j] += forceX;
						dy[j] += forceY;
					}
				}
			}
		}
	}

	/**
	 * Treats each edge as a spring with its own rest length and stiffness. The force is (distance
	 * − desired) × stiffness along the source-to-target line: a positive value pulls the ends
	 * together and a negative one pushes them apart. Parallel edges each add their own spring.
	 */
	private void applyAttraction(@Nonnull SimulationState state,
								 @Nonnull double[] x,
								 @Nonnull double[] y,
								 @Nonnull double[] dx,
								 @Nonnull double[] dy) {
		for (int i = 0; i < state.edgeSources.length; i++) {
			double weight = state.edgeWeights[i];
			// Edges with raw weight 0, including those the resolver rejected, exert no spring.
			if (weight == 0)
				continue;

			int sourceIndex = state.edgeSources[i];
			int targetIndex = state.edgeTargets[i];
			double sourceToTargetX = x[targetIndex] - x[sourceIndex];
			double sourceToTargetY = y[targetIndex] - y[sourceIndex];
			double distance = Math.hypot(sourceToTargetX, sourceToTargetY);
			if (distance < EPSILON) {
				double angle = deterministicFallbackAngle(sourceIndex, targetIndex);
				sourceToTargetX = Math.cos(angle);
				sourceToTargetY = Math.sin(angle);
				distance = 1.0;
			}

			double desiredDistance = state.edgeDesiredDistances[i];
			double strength = state.edgeSpringStrengths[i];
			// Example: desired 60, distance 160 and stiffness 0.0875 give 8.75, pulling each end
			// toward the other.
			double force = (distance - desiredDistance) * strength;
			double directionX = sourceToTargetX / distance;
			double directionY = sourceToTargetY / distance;
			double forceX = directionX * force;
			double forceY = directionY * force;

			dx[sourceIndex] += forceX;
			dy[sourceIndex] += forceY;
			dx[targetIndex] -= forceX;
			dy[targetIndex] -= forceY;
		}
	}

	/**
	 * Interpolates between 1.25 × (radii + padding) and the larger of that and 2.8 ×
	 * idealDistance, weighted by 1 − sqrt(normalizedWeight). Two radius-20 nodes with padding 8
	 * and idealDistance 141 span 60 to about 395: weight 1 gives 60, weight 0.25 gives about 227,
	 * and weight 0 gives about 395.
	 */
	private double desiredRelationDistance(double sourceRadius,
										   double targetRadius,
										   double idealDistance,
										   double normalizedWeight) {
		double minDistance = sourceRadius + targetRadius + config.nodePadding;
		double minTarget = minDistance * 1.25;
		double maxDistance = Math.max(minTarget, idealDistance * 2.8);
		double strength = Math.sqrt(normalizedWeight);
		return minTarget + (maxDistance - minTarget) * (1.0 - strength);
	}

	/**
	 * Pulls each node toward the viewport centre in proportion to its offset. With the default
	 * 0.006, a node 500 away gets a pull of 3.
	 */
	private void applyCentering(@Nonnull double[] x,
								@Nonnull double[] y,
								@Nonnull double[] dx,
								@Nonnull double[] dy) {
		double centerX = config.layoutWidth / 2.0;
		double centerY = config.layoutHeight / 2.0;
		for (int i = 0; i < x.length; i++) {
			dx[i] += (centerX - x[i]) * config.centeringStrength;
			dy[i] += (centerY - y[i]) * config.centeringStrength;
		}
	}

	/**
	 * Moves each node along its accumulated force by at most a cap that shrinks linearly toward
	 * zero, then clamps its box inside the viewport. Returns the mean capped step, which feeds the
	 * convergence check.
	 */
	private double applyDisplacement(@Nonnull double[] halfWidth,
									 @Nonnull double[] halfHeight,
									 @Nonnull double[] x,
									 @Nonnull double[] y,
									 @Nonnull double[] dx,
									 @Nonnull double[] dy,
									 int iteration,
									 int totalIterations) {
		double cooling = totalIterations == 0 ? 1.0 : (double) iteration / totalIterations;
		// With width 1800 the cap starts at 144, is 72 halfway through 700 iterations, and is
		// about 0.21 on the last one.
		double maxDisplacement = Math.max(config.layoutWidth, config.layoutHeight) * 0.08 * (1.0 - cooling);
		double totalAppliedMovement = 0.0;
		for (int i = 0; i < x.length; i++) {
			double distance = Math.hypot(dx[i], dy[i]);
			if (distance > 0) {
				double limited = Math.min(distance, maxDisplacement);
				x[i] += dx[i] / distance * limited;
				y[i] += dy[i] / distance * limited;
				// Counts the capped step before clamping, so a node pinned at the border still
				// counts its attempted move.
				totalAppliedMovement += limited;
			}
			// Keeps the whole box inside the viewport when it fits. A box wider than the viewport
			// is placed at halfWidth, because clamp lets min win.
			x[i] = clamp(x[i], halfWidth[i], config.layoutWidth - halfWidth[i]);
			y[i] = clamp(y[i], halfHeight[i], config.layoutHeight - halfHeight[i]);
		}
		return x.length == 0 ? 0.0 : totalAppliedMovement / x.length;
	}

	/**
	 * Removes remaining overlap by moving positions directly rather than through forces. Each
	 * overlapping pair moves half the shortfall apart and is clamped. At most eight passes run,
	 * stopping early after a pass with no change, so overlap pressed against the border can
	 * remain.
	 */
	private void relaxMinimumGaps(@Nonnull SimulationState state,
								  @Nonnull double[] halfWidth,
								  @Nonnull double[] halfHeight,
								  @Nonnull double[] x,
								  @Nonnull double[] y) {
		if (state.nodeCount > config.exactRepulsionNodeLimit) {
			relaxLocalMinimumGaps(state, halfWidth, halfHeight, x, y);
			return;
		}
		// Positions update in place, so later pairs in a pass already see earlier corrections.
		for (int pass = 0; pass < 8; pass++) {
			boolean changed = false;
			for (int i = 0; i < state.nodeCount; i++) {
				for (int j = i + 1; j < state.nodeCount; j++) {
					double minDistance = state.nodeRadii[i] + state.nodeRadii[j] + config.nodePadding;
					double sourceToTargetX = x[j] - x[i];
					double sourceToTargetY = y[j] - y[i];
					double distance = Math.hypot(sourceToTargetX, sourceToTargetY);
					if (distance < EPSILON) {
						double angle = deterministicFallbackAngle(i, j);
						sourceToTargetX = Math.cos(angle);
						sourceToTargetY = Math.sin(angle);
						distance = 1.0;
					}
					if (distance >= minDistance)
						continue;

					// Example: a pair that needs 48 but sits 30 apart moves 9 each, ending exactly
					// 48 apart unless clamping interferes.
					double correction = (minDistance - distance) / 2.0;
					x[i] -= sourceToTargetX / distance * correction;
					y[i] -= sourceToTargetY / distance * correction;
					x[j] += sourceToTargetX / distance * correction;
					y[j] += sourceToTargetY / distance * correction;
					clampToLayout(halfWidth, halfHeight, x, y, i);
					clampToLayout(halfWidth, halfHeight, x, y, j);
					changed = true;
				}
			}
			if (!changed)
				return;
		}
	}

	/**
	 * Makes the same corrections as relaxMinimumGaps but only within 3×3 grid neighbourhoods, for
	 * graphs above the exact limit. The grid is rebuilt at the start of each pass, so within a
	 * pass the cells reflect positions from before that pass's moves.
	 */
	private void relaxLocalMinimumGaps(@Nonnull SimulationState state,
									   @Nonnull double[] halfWidth,
									   @Nonnull double[] halfHeight,
									   @Nonnull double[] x,
									   @Nonnull double[] y) {
		// Flooring the cell size at 1 means zero-size nodes with zero padding still get a usable
		// grid.
		SpatialGrid grid = new SpatialGrid(config.layoutWidth, config.layoutHeight,
				Math.max(1.0, state.maxMinimumDistance));
		for (int pass = 0; pass < 8; pass++) {
			boolean changed = false;
			grid.build(x, y);
			for (int i = 0; i < state.nodeCount; i++) {
				int cellX = grid.cellX(x[i]);
				int cellY = grid.cellY(y[i]);
				for (int offsetY = -1; offsetY <= 1; offsetY++) {
					for (int offsetX = -1; offsetX <= 1; offsetX++) {
						IntBucket bucket = grid.bucket(cellX + offsetX, cellY + offsetY);
						if (bucket == null)
							continue;
						for (int k = 0; k < bucket.size; k++) {
							int j = bucket.values[k];
							if (j <= i)
								continue;

							double sourceToTargetX = x[j] - x[i];
							double sourceToTargetY = y[j] - y[i];
							double squaredDistance = sourceToTargetX * sourceToTargetX
									+ sourceToTargetY * sourceToTargetY;
							double minDistance = state.nodeRadii[i] + state.nodeRadii[j] + config.nodePadding;
							if (squaredDistance >= minDistance * minDistance)
								continue;
							double distance;
							if (squaredDistance < EPSILON) {
								double angle = deterministicFallbackAngle(i, j);
								sourceToTargetX = Math.cos(angle);
								sourceToTargetY = Math.sin(angle);
								distance = 1.0;
							} else {
								distance = Math.sqrt(squaredDistance);
							}
							double correction = (minDistance - distance) / 2.0;
							x[i] -= sourceToTargetX / distance * correction;
							y[i] -= sourceToTargetY / distance * correction;
							x[j] += sourceToTargetX / distance * correction;
							y[j] += sourceToTargetY / distance * correction;
							clampToLayout(halfWidth, halfHeight, x, y, i);
							clampToLayout(halfWidth, halfHeight, x, y, j);
							changed = true;
						}
					}
				}
			}
			if (!changed)
				return;
		}
	}

	/**
	 * Applies the same viewport clamp as applyDisplacement to one node.
	 */
	private void clampToLayout(@Nonnull double[] halfWidth,
							   @Nonnull double[] halfHeight,
							   @Nonnull double[] x,
							   @Nonnull double[] y,
							   int index) {
		x[index] = clamp(x[index], halfWidth[index], config.layoutWidth - halfWidth[index]);
		y[index] = clamp(y[index], halfHeight[index], config.layoutHeight - halfHeight[index]);
	}

	/**
	 * Maps NaN, infinities, zero and negatives to 0, so one bad resolver result cannot distort the
	 * maximum or the normalization.
	 */
	private static double sanitizeWeight(double weight) {
		if (!Double.isFinite(weight) || weight <= 0.0)
			return 0.0;
		return weight;
	}

	/**
	 * Half the larger side, so a 120×40 node counts as radius 60, and separation uses this value
	 * in every direction.
	 */
	private static double nodeRadius(@Nonnull GraphNodeSpec<?> spec) {
		return Math.max(spec.preferredWidth(), spec.preferredHeight()) / 2.0;
	}

	/**
	 * Example: indices 2 and 5 give 2×31 + 5×17 = 147 degrees. The same pair always yields the
	 * same direction.
	 */
	private static double deterministicFallbackAngle(int sourceIndex, int targetIndex) {
		double angle = ((sourceIndex * 31.0 + targetIndex * 17.0) % 360.0);
		return Math.toRadians(angle);
	}

	/**
	 * When min exceeds max, min wins.
	 */
	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The inverse of centerOf: turns a centre point and a size into a top-left box.
	 */
	@Nonnull
	private static BoundingBox centeredBounds(double centerX, double centerY, double width, double height) {
		return new BoundingBox(centerX - width / 2.0, centerY - height / 2.0, width, height);
	}

	@Nonnull
	private static Point2D centerOf(@Nonnull BoundingBox bounds) {
		return new Point2D(bounds.centerX(), bounds.centerY());
	}

	/**
	 * Weights for one layout run. affinityLeft, affinityRight and affinityValues flatten the
	 * affinity map into parallel arrays in ascending pair-key order, that is, by lower index and
	 * then by higher index.
	 */
	private record EdgeWeights(
			@Nonnull Map<Object, Double> weightsByEdge,
			double maxWeight,
			@Nonnull Map<Long, Double> affinitiesByPair,
			@Nonnull int[] affinityLeft,
			@Nonnull int[] affinityRight,
			@Nonnull double[] affinityValues) {
		/**
		 * All three arrays come from the same map, and each sorts the keys the same way, so entry
		 * i of each array describes the same pair.
		 */
		EdgeWeights(@Nonnull Map<Object, Double> weightsByEdge,
					double maxWeight,
					@Nonnull Map<Long, Double> affinitiesByPair) {
			this(weightsByEdge, maxWeight, Map.copyOf(affinitiesByPair),
					affinityLeftArray(affinitiesByPair),
					affinityRightArray(affinitiesByPair),
					affinityValueArray(affinitiesByPair));
		}

		double weight(@Nonnull GraphEdgeSpec<?> edge) {
			return weightsByEdge.getOrDefault(edge.key(), 0.0);
		}

		/**
		 * Returns 0 when no edge has a positive weight, which avoids a division by zero.
		 */
		double normalizedWeight(@Nonnull GraphEdgeSpec<?> edge) {
			if (maxWeight <= 0.0)
				return 0.0;
			return clamp(weight(edge) / maxWeight, 0.0, 1.0);
		}

		/**
		 * The order of the arguments does not matter, and unrelated pairs read 0.
		 */
		double affinity(int source, int target) {
			return affinitiesByPair.getOrDefault(pairKey(source, target), 0.0);
		}
	}

	private static int[] affinityLeftArray(@Nonnull Map<Long, Double> affinitiesByPair) {
		List<Long> keys = sortedAffinityKeys(affinitiesByPair);
		int[] values = new int[keys.size()];
		for (int i = 0; i < keys.size(); i++)
			values[i] = pairLeft(keys.get(i));
		return values;
	}

	private static int[] affinityRightArray(@Nonnull Map<Long, Double> affinitiesByPair) {
		List<Long> keys = sortedAffinityKeys(affinitiesByPair);
		int[] values = new int[keys.size()];
		for (int i = 0; i < keys.size(); i++)
			values[i] = pairRight(keys.get(i));
		return values;
	}

	private static double[] affinityValueArray(@Nonnull Map<Long, Double> affinitiesByPair) {
		List<Long> keys = sortedAffinityKeys(affinitiesByPair);
		double[] values = new double[keys.size()];
		for (int i = 0; i < keys.size(); i++)
			values[i] = affinitiesByPair.get(keys.get(i));
		return values;
	}

	@Nonnull
	private static List<Long> sortedAffinityKeys(@Nonnull Map<Long, Double> affinitiesByPair) {
		List<Long> keys = new ArrayList<>(affinitiesByPair.keySet());
		keys.sort(Long::compare);
		return keys;
	}

	/**
	 * Engine configuration.
	 *
	 * @param iterations
	 * 		Number of simulation iterations.
	 * @param layoutWidth
	 * 		Nominal layout viewport width.
	 * @param layoutHeight
	 * 		Nominal layout viewport height.
	 * @param repulsionStrength
	 * 		Pairwise node repulsion force scalar.
	 * @param attractionStrength
	 * 		Edge spring force scalar.
	 * @param centeringStrength
	 * 		Force scalar pulling nodes toward layout center.
	 * @param nodePadding
	 * 		Extra spacing used when enforcing node-separation margins.
	 * @param edgeBoundsPadding
	 * 		Padding used to expand edge item bounds around routed points.
	 * @param exactRepulsionNodeLimit
	 * 		Largest node count that still uses the exact O(n^2) repulsion pass.
	 * @param largeGraphMaxIterations
	 * 		Maximum simulation iterations once the graph exceeds the exact repulsion limit.
	 * @param largeGraphMinIterations
	 * 		Minimum iterations before low-motion convergence can stop a large graph.
	 * @param largeGraphGapCorrectionInterval
	 * 		Interval for local overlap correction in quad-tree mode.
	 * @param barnesHutTheta
	 * 		Opening threshold for quad-tree repulsion approximation.
	 * @param convergenceAverageMovement
	 * 		Average node movement threshold below which a large graph can stop.
	 * @param convergenceStableIterations
	 * 		Number of consecutive low-movement iterations required for large graph convergence.
	 */
	public record Config(
			int iterations,
			double layoutWidth,
			double layoutHeight,
			double repulsionStrength,
			double attractionStrength,
			double centeringStrength,
			double nodePadding,
			double edgeBoundsPadding,
			int exactRepulsionNodeLimit,
			int largeGraphMaxIterations,
			int largeGraphMinIterations,
			int largeGraphGapCorrectionInterval,
			double barnesHutTheta,
			double convergenceAverageMovement,
			int convergenceStableIterations) {
		/**
		 * Defaults: 700 iterations in an 1800×1100 viewport. Graphs above 512 nodes use quadtree
		 * repulsion with theta 1.5 and gap correction every 4 iterations. They run 80 to 240
		 * iterations, stopping once movement averages at most 0.25 for 4 iterations.
		 */
		public static final Config DEFAULT = new Config(700, 1_800.0, 1_100.0, 9_000.0, 0.035,
				0.006, 8.0, 12.0, 512, 240, 80, 4, 1.5, 0.25, 4);

		/**
		 * Takes the eight core settings and copies every large-graph setting from DEFAULT.
		 */
		public Config(int iterations,
					  double layoutWidth,
					  double layoutHeight,
					  double repulsionStrength,
					  double attractionStrength,
					  double centeringStrength,
					  double nodePadding,
					  double edgeBoundsPadding) {
			this(iterations, layoutWidth, layoutHeight, repulsionStrength, attractionStrength,
					centeringStrength, nodePadding, edgeBoundsPadding,
					DEFAULT.exactRepulsionNodeLimit, DEFAULT.largeGraphMaxIterations, DEFAULT.largeGraphMinIterations,
					DEFAULT.largeGraphGapCorrectionInterval, DEFAULT.barnesHutTheta, DEFAULT.convergenceAverageMovement,
					DEFAULT.convergenceStableIterations);
		}

		/**
		 * Rejects invalid values at construction so layout can rely on them, including a minimum
		 * large-graph iteration count above the maximum.
		 */
		public Config {
			if (iterations < 0)
				throw new IllegalArgumentException("Iterations cannot be negative");
			if (exactRepulsionNodeLimit < 0)
				throw new IllegalArgumentException("Exact repulsion node limit cannot be negative");
			if (largeGraphMaxIterations < 0)
				throw new IllegalArgumentException("Large graph max iterations cannot be negative");
			if (largeGraphMinIterations < 0)
				throw new IllegalArgumentException("Large graph min iterations cannot be negative");
			if (largeGraphMinIterations > largeGraphMaxIterations)
				throw new IllegalArgumentException("Large graph min iterations cannot exceed max iterations");
			// Must be positive because shouldRunGapCorrection uses it as a modulus.
			if (largeGraphGapCorrectionInterval <= 0)
				throw new IllegalArgumentException("Large graph gap correction interval must be positive");
			if (convergenceStableIterations < 0)
				throw new IllegalArgumentException("Convergence stable iterations cannot be negative");
			requirePositiveFinite(layoutWidth, "Layout width");
			requirePositiveFinite(layoutHeight, "Layout height");
			requirePositiveFinite(repulsionStrength, "Repulsion strength");
			requirePositiveFinite(attractionStrength, "Attraction strength");
			requirePositiveFinite(barnesHutTheta, "Barnes-Hut theta");
			requireNonNegativeFinite(centeringStrength, "Centering strength");
			requireNonNegativeFinite(nodePadding, "Node padding");
			requireNonNegativeFinite(edgeBoundsPadding, "Edge bounds padding");
			requireNonNegativeFinite(convergenceAverageMovement, "Convergence average movement");
		}
	}

	private static void requirePositiveFinite(double value, @Nonnull String name) {
		if (!Double.isFinite(value) || value <= 0)
			throw new IllegalArgumentException(name + " must be positive and finite");
	}

	private static void requireNonNegativeFinite(double value, @Nonnull String name) {
		if (!Double.isFinite(value) || value < 0)
			throw new IllegalArgumentException(name + " must be non-negative and finite");
	}

	/**
	 * Read-only inputs to every iteration. The edge arrays are parallel and indexed by position in
	 * the ordered edge list. edgeWeights holds raw weights, used only to skip zero-weight springs.
	 */
	private record SimulationState(
			int nodeCount,
			@Nonnull double[] nodeRadii,
			double maxMinimumDistance,
			@Nonnull int[] edgeSources,
			@Nonnull int[] edgeTargets,
			@Nonnull double[] edgeWeights,
			@Nonnull double[] edgeDesiredDistances,
			@Nonnull double[] edgeSpringStrengths) {
	}

	/**
	 * Scratch structures for large graphs, allocated once per layout call and reused by every
	 * iteration.
	 */
	private static final class SimulationWorkspace {
		private final QuadTree tree;
		private final int[] stack;
		private final SpatialGrid grid;

		private SimulationWorkspace(@Nonnull Config config, @Nonnull SimulationState state) {
			this.tree = new QuadTree(config.layoutWidth, config.layoutHeight, state.nodeCount);
			// The traversal stack is sized from the node count, matching the quadtree's starting
			// capacity.
			this.stack = new int[Math.max(1, state.nodeCount * 4 + 1)];
			this.grid = new SpatialGrid(config.layoutWidth, config.layoutHeight,
					Math.max(1.0, state.maxMinimumDistance));
		}
	}

	/**
	 * A direct neighbour and the affinity of that pair, used only while deriving one-hop
	 * affinities.
	 */
	private record AffinityNeighbor(int index, double affinity) {
	}

	/**
	 * A uniform grid over the viewport that buckets node indices by cell. build reuses buckets
	 * between calls and clears only those filled last time. Positions outside the grid are left
	 * out, so they are never found as neighbours.
	 */
	private static final class SpatialGrid {
		private final double cellSize;
		private final int columns;
		private final int rows;
		private final IntBucket[] buckets;
		private final int[] touchedBuckets;
		private int touchedCount;

		private SpatialGrid(double width, double height, double cellSize) {
			this.cellSize = cellSize;
			// The extra column and row keep points exactly on the right or bottom edge inside the
			// grid. At 1800 wide with cells of 48, that gives ceil(37.5) + 1 = 39 columns.
			this.columns = Math.max(1, (int) Math.ceil(width / cellSize) + 1);
			this.rows = Math.max(1, (int) Math.ceil(height / cellSize) + 1);
			int bucketCount = columns * rows;
			this.buckets = new IntBucket[bucketCount];
			this.touchedBuckets = new int[bucketCount];
		}

		/**
		 * Must run after positions change and before any lookup. Indices are added in ascending
		 * order.
		 */
		private void build(@Nonnull double[] x, @Nonnull double[] y) {
			clearTouchedBuckets();
			for (int i = 0; i < x.length; i++)
				add(i, x[i], y[i]);
		}

		/**
		 * Cells off the grid read as null, the same as cells never filled.
		 */
		private IntBucket bucket(int cellX, int cellY) {
			if (cellX < 0 || cellY < 0 || cellX >= columns || cellY >= rows)
				return null;
			return buckets[cellIndex(cellX, cellY)];
		}

		/**
		 * floor keeps negative coordinates in negative cells instead of truncating them into cell
		 * 0.
		 */
		private int cellX(double x) {
			return (int) Math.floor(x / cellSize);
		}

		private int cellY(double y) {
			return (int) Math.floor(y / cellSize);
		}

		private void add(int index, double x, double y) {
			int cellX = cellX(x);
			int cellY = cellY(y);
			if (cellX < 0 || cellY < 0 || cellX >= columns || cellY >= rows)
				return;
			int cellIndex = cellIndex(cellX, cellY);
			IntBucket bucket = buckets[cellIndex];
			if (bucket == null) {
				bucket = new IntBucket();
				buckets[cellIndex] = bucket;
			}
			// A bucket is recorded the first time it becomes non-empty after a clear, so each
			// touched cell is listed once.
			if (bucket.size == 0)
				touchedBuckets[touchedCount++] = cellIndex;
			bucket.add(index);
		}

		/**
		 * Empties only the recorded buckets, so a build costs time in proportion to the nodes
		 * rather than to the grid size.
		 */
		private void clearTouchedBuckets() {
			for (int i = 0; i < touchedCount; i++)
				buckets[touchedBuckets[i]].clear();
			touchedCount = 0;
		}

		private int cellIndex(int cellX, int cellY) {
			return cellY * columns + cellX;
		}
	}

	/**
	 * A growable int list that starts with 8 slots and doubles. clear keeps the array for reuse.
	 */
	private static final class IntBucket {
		private int[] values = new int[8];
		private int size;

		private void add(int value) {
			if (size == values.length)
				values = Arrays.copyOf(values, values.length * 2);
			values[size++] = value;
		}

		private void clear() {
			size = 0;
		}
	}

	/**
	 * An array-backed quadtree over the square from 0 to layoutSize on both axes, used for
	 * Barnes-Hut repulsion. Node 0 is the root. Each node keeps the count and coordinate sums of
	 * every body inserted beneath it, which give its centre of mass. Storage survives reset and
	 * grows as needed, so the rebuild each iteration reuses the arrays.
	 */
	private static final class QuadTree {
		/**
		 * Values of body[]: EMPTY for no body, a body index for exactly one, INTERNAL after a
		 * split, and MULTIPLE for a leaf holding several bodies at maximum depth. EMPTY also marks
		 * absent children.
		 */
		private static final int EMPTY = -1;
		private static final int INTERNAL = -2;
		private static final int MULTIPLE = -3;
		/**
		 * Splitting stops at this depth. With an 1800 root, a depth-32 cell is about 4 × 10⁻⁷
		 * wide, so coincident bodies share a MULTIPLE leaf instead of splitting without end.
		 */
		private static final int MAX_DEPTH = 32;

		/**
		 * The side of the square root cell. It uses the larger viewport side, so the narrower axis
		 * has unused room.
		 */
		private final double layoutSize;
		private double[] x;
		private double[] y;
		private double[] minX;
		private double[] minY;
		private double[] size;
		private double[] sumX;
		private double[] sumY;
		private int[] count;
		private int[] body;
		private int[] child0;
		private int[] child1;
		private int[] child2;
		private int[] child3;
		private int nodeCount;

		/**
		 * Starts with room for four tree nodes per body plus one, and at least 16. ensureCapacity
		 * grows the arrays when more are needed.
		 */
		private QuadTree(double layoutWidth, double layoutHeight, int nodeCount) {
			this.layoutSize = Math.max(1.0, Math.max(layoutWidth, layoutHeight));
			int capacity = Math.max(16, nodeCount * 4 + 1);
			this.minX = new double[capacity];
			this.minY = new double[capacity];
			this.size = new double[capacity];
			this.sumX = new double[capacity];
			this.sumY = new double[capacity];
			this.count = new int[capacity];
			this.body = new int[capacity];
			this.child0 = new int[capacity];
			this.child1 = new int[capacity];
			this.child2 = new int[capacity];
			this.child3 = new int[capacity];
			Arrays.fill(body, EMPTY);
			Arrays.fill(child0, EMPTY);
			Arrays.fill(child1, EMPTY);
			Arrays.fill(child2, EMPTY);
			Arrays.fill(child3, EMPTY);
			this.nodeCount = 1;
			this.size[0] = layoutSize;
		}

		/**
		 * Takes the caller's position arrays by reference and clears only the entries used by the
		 * previous build.
		 */
		private void reset(@Nonnull double[] x, @Nonnull double[] y) {
			this.x = x;
			this.y = y;
			Arrays.fill(sumX, 0, nodeCount, 0.0);
			Arrays.fill(sumY, 0, nodeCount, 0.0);
			Arrays.fill(count, 0, nodeCount, 0);
			Arrays.fill(body, 0, nodeCount, EMPTY);
			Arrays.fill(child0, 0, nodeCount, EMPTY);
			Arrays.fill(child1, 0, nodeCount, EMPTY);
			Arrays.fill(child2, 0, nodeCount, EMPTY);
			Arrays.fill(child3, 0, nodeCount, EMPTY);
			nodeCount = 1;
			this.minX[0] = 0;
			this.minY[0] = 0;
			this.size[0] = layoutSize;
		}

		private void insert(int bodyIndex) {
			insertInto(0, bodyIndex, 0);
		}

		/**
		 * Descends from nodeIndex, adding the body to each node's count and sums on the way. An
		 * empty leaf stores the body. A leaf holding one body is split: that body moves into a
		 * fresh child and descent continues, which repeats while both bodies fall in the same
		 * quadrant.
		 */
		private void insertInto(int nodeIndex, int bodyIndex, int depth) {
			while (true) {
				count[nodeIndex]++;
				sumX[nodeIndex] += x[bodyIndex];
				sumY[nodeIndex] += y[bodyIndex];

				if (isLeaf(nodeIndex)) {
					int existing = body[nodeIndex];
					if (existing == EMPTY) {
						body[nodeIndex] = bodyIndex;
						return;
					}
					// At maximum depth, or in a leaf already marked MULTIPLE, the body is only
					// counted and the leaf stops naming a single body.
					if (depth >= MAX_DEPTH || existing == MULTIPLE) {
						body[nodeIndex] = MULTIPLE;
						return;
					}
					body[nodeIndex] = INTERNAL;
					// The child is new and empty, so this call stores the existing body and
					// returns at once.
					insertInto(childFor(nodeIndex, existing), existing, depth + 1);
				}
				// Creates the child for the new body's quadrant if needed and continues one level
				// down.
				nodeIndex = childFor(nodeIndex, bodyIndex);
				depth++;
			}
		}

		/**
		 * Appends a node after ensuring capacity. count, sumX and sumY are not reset here, because
		 * entries at or past nodeCount are always zero: reset clears the used range, and grown
		 * arrays start at zero.
		 */
		private int createNode(double minX, double minY, double size) {
			ensureCapacity(nodeCount + 1);
			int index = nodeCount++;
			this.minX[index] = minX;
			this.minY[index] = minY;
			this.size[index] = size;
			body[index] = EMPTY;
			child0[index] = EMPTY;
			child1[index] = EMPTY;
			child2[index] = EMPTY;
			child3[index] = EMPTY;
			return index;
		}

		private void ensureCapacity(int capacity) {
			if (capacity <= body.length)
				return;
			int oldCapacity = body.length;
			// Capacity at least doubles, so the cost of growth stays amortized constant per node.
			int newCapacity = Math.max(capacity, oldCapacity * 2);
			minX = Arrays.copyOf(minX, newCapacity);
			minY = Arrays.copyOf(minY, newCapacity);
			size = Arrays.copyOf(size, newCapacity);
			sumX = Arrays.copyOf(sumX, newCapacity);
			sumY = Arrays.copyOf(sumY, newCapacity);
			count = Arrays.copyOf(count, newCapacity);
			body = Arrays.copyOf(body, newCapacity);
			child0 = Arrays.copyOf(child0, newCapacity);
			child1 = Arrays.copyOf(child1, newCapacity);
			child2 = Arrays.copyOf(child2, newCapacity);
			child3 = Arrays.copyOf(child3, newCapacity);
			Arrays.fill(body, oldCapacity, newCapacity, EMPTY);
			Arrays.fill(child0, oldCapacity, newCapacity, EMPTY);
			Arrays.fill(child1, oldCapacity, newCapacity, EMPTY);
			Arrays.fill(child2, oldCapacity, newCapacity, EMPTY);
			Arrays.fill(child3, oldCapacity, newCapacity, EMPTY);
		}

		/**
		 * Quadrants are 0 north-west, 1 north-east, 2 south-west and 3 south-east, with y growing
		 * downward. A body exactly on a centre line goes east or south.
		 */
		private int childFor(int nodeIndex, int bodyIndex) {
			double centerX = minX[nodeIndex] + size[nodeIndex] / 2.0;
			double centerY = minY[nodeIndex] + size[nodeIndex] / 2.0;
			boolean east = x[bodyIndex] >= centerX;
			boolean south = y[bodyIndex] >= centerY;
			int quadrant = south ? (east ? 3 : 2) : (east ? 1 : 0);
			return ensureChild(nodeIndex, quadrant);
		}

		/**
		 * A child square has half the parent's side. Quadrants 1 and 3 are offset right, and
		 * quadrants 2 and 3 are offset down.
		 */
		private int ensureChild(int nodeIndex, int quadrant) {
			int childIndex = child(nodeIndex, quadrant);
			if (childIndex != EMPTY)
				return childIndex;
			double half = size[nodeIndex] / 2.0;
			double childMinX = minX[nodeIndex] + ((quadrant == 1 || quadrant == 3) ? half : 0.0);
			double childMinY = minY[nodeIndex] + ((quadrant >= 2) ? half : 0.0);
			childIndex = createNode(childMinX, childMinY, half);
			switch (quadrant) {
				case 0 -> child0[nodeIndex] = childIndex;
				case 1 -> child1[nodeIndex] = childIndex;
				case 2 -> child2[nodeIndex] = childIndex;
				case 3 -> child3[nodeIndex] = childIndex;
				default -> throw new IllegalArgumentException("Invalid child index: " + quadrant);
			}
			return childIndex;
		}

		private int child(int nodeIndex, int quadrant) {
			return switch (quadrant) {
				case 0 -> child0[nodeIndex];
				case 1 -> child1[nodeIndex];
				case 2 -> child2[nodeIndex];
				case 3 -> child3[nodeIndex];
				default -> EMPTY;
			};
		}

		/**
		 * A MULTIPLE leaf has no children, so it also counts as a leaf.
		 */
		private boolean isLeaf(int nodeIndex) {
			return child0[nodeIndex] == EMPTY
					&& child1[nodeIndex] == EMPTY
					&& child2[nodeIndex] == EMPTY
					&& child3[nodeIndex] == EMPTY;
		}

		/**
		 * True for a cell that holds just this body, whose own position must not push it.
		 */
		private boolean isOnlyBody(int nodeIndex, int bodyIndex) {
			return count[nodeIndex] == 1 && body[nodeIndex] == bodyIndex;
		}

		/**
		 * True when the body lies in this node's square, edges included.
		 */
		private boolean contains(int nodeIndex, int bodyIndex) {
			return x[bodyIndex] >= minX[nodeIndex] && x[bodyIndex] <= minX[nodeIndex] + size[nodeIndex]
					&& y[bodyIndex] >= minY[nodeIndex] && y[bodyIndex] <= minY[nodeIndex] + size[nodeIndex];
		}

		private int count(int nodeIndex) {
			return count[nodeIndex];
		}

		/**
		 * Centre of mass; callers skip cells with a zero count before calling this.
		 */
		private double centerX(int nodeIndex) {
			return sumX[nodeIndex] / count[nodeIndex];
		}

		private double centerY(int nodeIndex) {
			return sumY[nodeIndex] / count[nodeIndex];
		}

		private double size(int nodeIndex) {
			return size[nodeIndex];
		}

		private int nodeCount() {
			return nodeCount;
		}
	}
}
