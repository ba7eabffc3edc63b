/*
 * Turns a ranked, ordered node placement into orthogonal routing data: which side column each long
 * or backward edge runs down, where each edge leaves and enters its nodes, and at which height
 * each horizontal segment runs in the gaps between ranks. plan() sorts edges into adjacent,
 * feedback and deferred groups, then runs the steps in a fixed order because each one reads
 * earlier output. Downward departure X values feed the top-port, outer-column and gap-lane steps.
 * Outer columns overwrite the feedback side choices, and gap lanes read both the top ports and the
 * outer columns. Results are keyed by edge key, and a lookup for an edge with no entry falls back
 * to a node center, a default lane height, NaN or an exception, depending on the result type.
 */
package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngine;

/**
 * Plans orthogonal edge routes from structure, sequencing, and placement outputs.
 *
 * <p>This class owns the resolution of all edge routing geometry: outer-column assignments for
 * feedback edges, gap-lane assignments, departure-X planning, and the plain-DTO result types that
 * describe how each orthogonal edge should be drawn.
 */
public final class OrthogonalRoutingPlanner {
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private OrthogonalRoutingPlanner() {
	}

	/**
	 * Classifies edges and resolves all routing plans for orthogonal connections.
	 *
	 * @param structure          Structure inputs for the graph.
	 * @param sequenced          Sequencing outputs (neighbor order).
	 * @param placement          Placement outputs (node positions, rank spans).
	 * @param config             Spacing configuration (lane margins and spacing).
	 * @param routingOptions     Routing policy (fanout deconfliction, etc.).
	 * @param policy             Layout-mode policy flags.
	 *
	 * @return Fully resolved routing plan.
	 */
	@Nonnull
	public static Plan plan(@Nonnull StructureAnalyzer.Result structure,
					 @Nonnull LayerSequencer.Result sequenced,
					 @Nonnull CoordinateAssigner.Placement placement,
					 @Nonnull LayeredLayoutSupport.Config config,
					 @Nonnull LayeredGraphLayoutEngine.RoutingOptions routingOptions,
					 @Nonnull LayeredLayoutPolicy policy) {
		// These buckets are filled by the single classification pass below. Later steps read them
		// but never move an edge from one bucket to another.
		List<GraphEdgeSpec<?>> nonOrthogonal = new ArrayList<>();
		Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal = new HashMap<>();
		List<GraphEdgeSpec<?>> feedbackOrthogonal = new ArrayList<>();
		List<GraphEdgeSpec<?>> deferredOrthogonal = new ArrayList<>();

		for (GraphEdgeSpec<?> edge : structure.edges()) {
			// Fails with NullPointerException when either endpoint has no placed node item. The
			// int rank lookups below also throw by unboxing null when a key has no rank, so every
			// edge, orthogonal or not, must reference placed and ranked nodes.
			Objects.requireNonNull(placement.nodeItems().get(edge.sourceKey()));
			Objects.requireNonNull(placement.nodeItems().get(edge.targetKey()));
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());

			if (edge.shape() != EdgeShape.ORTHOGONAL) {
				nonOrthogonal.add(edge);
				continue;
			}

			// Classification: an edge from rank 1 to rank 2 is adjacent and is grouped under its
			// source. An edge from rank 3 to rank 1 is feedback only when the policy routes
			// feedback edges. Everything else is deferred: same-rank edges, forward edges that
			// skip ranks, and backward edges when the policy is off. Later steps only handle
			// deferred edges whose target rank is greater than their source rank.
			if (sourceRank + 1 == targetRank) {
				adjacentOrthogonal
						.computeIfAbsent(new AdjacentOrthogonalGroupKey(edge.sourceKey(), sourceRank), ignored -> new ArrayList<>())
						.add(edge);
			} else if (policy.routeFeedbackEdges() && targetRank < sourceRank) {
				feedbackOrthogonal.add(edge);
			} else {
				deferredOrthogonal.add(edge);
			}
		}

		// Departures come first because the top-port, outer-column and gap-lane steps all read
		// them. With fanout deconfliction off the result is empty, and every lookup falls back to
		// the source node's center X.
		DownwardDepartureAssignments downwardDepartures = computeDownwardDepartureAssignments(adjacentOrthogonal, deferredOrthogonal, placement, routingOptions);
		// This is the initial side choice for each feedback edge. Its column X is provisional and
		// is replaced once the outer columns have been packed.
		Map<Object, FeedbackRoutePlan> feedbackPlans = planFeedbackOrthogonalEdges(feedbackOrthogonal, placement, config);
		// Feedback edges and forward deferred edges share the side columns, so they are packed
		// together in one pass.
		OuterColumnAssignments outerColumns = planOuterColumns(feedbackPlans, deferredOrthogonal, placement, downwardDepartures, config);
		// Rebuilds the feedback plans so that side, side index and column X come from the packed
		// columns. Later steps use that column X as the vertical segment of each feedback edge.
		feedbackPlans = applyOuterColumnAssignments(feedbackPlans, outerColumns, placement);
		// Both variants collect the same kinds of port requests. The back-edge-aware one orders
		// adjacent and deferred target ports by fanout departure X instead of by source center X,
		// and it also sorts each adjacent group first.
		TopPortAssignments topPorts = policy.routeFeedbackEdges()
				? computeBackEdgeAwareTopPortAssignments(adjacentOrthogonal, feedbackPlans, deferredOrthogonal, placement, sequenced, downwardDepartures)
				: computeTopPortAssignments(adjacentOrthogonal, feedbackPlans, deferredOrthogonal, placement, sequenced);
		// Gap lanes are computed only in feedback-routing mode. Otherwise an empty assignment
		// makes every lane lookup return its default height.
		GapLaneAssignments gapLanes = policy.routeFeedbackEdges()
				? planGapLanes(adjacentOrthogonal, feedbackPlans, deferredOrthogonal, placement, config, topPorts, downwardDepartures, outerColumns)
				: GapLaneAssignments.empty();
		if (policy.routeFeedbackEdges()) {
			// Fills in the source and target lane heights, which are NaN until this point. They
			// stay NaN when the policy does not route feedback edges.
			feedbackPlans = applyGapLaneAssignments(feedbackPlans, gapLanes, placement);
		}

		// The buckets are copied so the returned plan does not share the working collections built
		// above.
		return new Plan(
				List.copyOf(nonOrthogonal),
				LayeredLayoutSupport.deepCopy(adjacentOrthogonal),
				List.copyOf(feedbackOrthogonal),
				List.copyOf(deferredOrthogonal),
				Map.copyOf(feedbackPlans),
				outerColumns,
				topPorts,
				downwardDepartures,
				gapLanes
		);
	}

	/**
	 * For each feedback edge, picks the outer column that minimizes the summed horizontal travel
	 * from both endpoint centers. The two candidate columns sit just outside the horizontal span
	 * of every rank the edge crosses. Example: with span 0..200 and margin 20, the columns are at
	 * -20 and 220. Source center 150 and target center 120 give left 170+140 = 310 and right
	 * 70+100 = 170, so the right column wins. Side index and lane index start at 0, and the gap
	 * lane heights start as NaN.
	 */
	@Nonnull
	private static Map<Object, FeedbackRoutePlan> planFeedbackOrthogonalEdges(@Nonnull List<GraphEdgeSpec<?>> feedbackOrthogonal,
																			  @Nonnull CoordinateAssigner.Placement placement,
																			  @Nonnull LayeredLayoutSupport.Config config) {
		// Empty input returns an empty immutable map without building any candidates.
		if (feedbackOrthogonal.isEmpty()) return Map.of();
		List<FeedbackEdgeCandidate> candidates = feedbackOrthogonal.stream()
				.map(edge -> createFeedbackCandidate(edge, placement))
				.sorted(Comparator.comparingInt(FeedbackEdgeCandidate::targetRank)
						.thenComparingInt(FeedbackEdgeCandidate::sourceRank)
						.thenComparingInt(FeedbackEdgeCandidate::sourceOrder)
						.thenComparingInt(FeedbackEdgeCandidate::targetOrder)
						.thenComparingInt(FeedbackEdgeCandidate::edgePriority))
				.toList();
		Map<Object, TempFeedbackRoutePlan> plans = new HashMap<>();
		for (FeedbackEdgeCandidate candidate : candidates) {
			double leftColumnX = candidate.spanMinX() - config.outerLaneMargin();
			double rightColumnX = candidate.spanMaxX() + config.outerLaneMargin();
			double leftDistance = Math.abs(candidate.sourceCenterX() - leftColumnX) + Math.abs(candidate.targetCenterX() - leftColumnX);
			double rightDistance = Math.abs(candidate.sourceCenterX() - rightColumnX) + Math.abs(candidate.targetCenterX() - rightColumnX);
			boolean useRight;
			// On an exact tie the side follows the edge's direction: right when the target center
			// is at or to the right of the source center. In the 0..200 example, centers 150 and
			// 50 give 240 on each side, and because target 50 is left of source 150 the left
			// column is chosen.
			if (leftDistance == rightDistance) {
				useRight = candidate.targetCenterX() >= candidate.sourceCenterX();
			} else {
				useRight = rightDistance < leftDistance;
			}
			plans.put(candidate.edge().key(), new TempFeedbackRoutePlan(candidate, 0, useRight, 0, useRight ? rightColumnX : leftColumnX));
		}
		// Second pass: converts the temporary plans into FeedbackRoutePlan records with NaN gap
		// lane heights, which applyGapLaneAssignments fills in later.
		Map<Object, FeedbackRoutePlan> finalized = new HashMap<>();
		for (FeedbackEdgeCandidate candidate : candidates) {
			TempFeedbackRoutePlan plan = plans.get(candidate.edge().key());
			finalized.put(plan.candidate().edge().key(), new FeedbackRoutePlan(
					plan.candidate().edge(), plan.candidate().sourceRank(), plan.candidate().targetRank(),
					plan.laneIndex(), plan.useRight(), plan.sideIndex(), plan.columnX(), Double.NaN, Double.NaN));
		}
		return finalized;
	}

	/**
	 * Snapshots one feedback edge for sorting and side selection: its ranks, its neighbor orders,
	 * both endpoint centers and the horizontal extent of every rank from target to source. The map
	 * lookups rely on plan() having already required that both endpoints are placed and ranked.
	 */
	@Nonnull
	private static FeedbackEdgeCandidate createFeedbackCandidate(@Nonnull GraphEdgeSpec<?> edge,
																 @Nonnull CoordinateAssigner.Placement placement) {
		GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
		GraphNodeItem target = placement.nodeItems().get(edge.targetKey());
		int sourceRank = placement.rankByKey().get(edge.sourceKey());
		int targetRank = placement.rankByKey().get(edge.targetKey());
		// The target rank is passed first, but spanBounds orders the two ranks itself, so argument
		// order does not change the result.
		SpanBounds span = spanBounds(placement, targetRank, sourceRank);
		double sourceCenterX = source.bounds().centerX();
		double targetCenterX = target.bounds().centerX();
		return new FeedbackEdgeCandidate(
				edge,
				placement.edgePriority(edge.key()),
				sourceRank,
				targetRank,
				placement.orderByKey().get(edge.sourceKey()),
				placement.orderByKey().get(edge.targetKey()),
				sourceCenterX,
				targetCenterX,
				Math.min(sourceCenterX, targetCenterX),
				Math.max(sourceCenterX, targetCenterX),
				span.minX(),
				span.maxX()
		);
	}

	/**
	 * First-fit lane search. Returns the lowest lane index whose intervals all miss [minX, maxX],
	 * or lanes.size() when every lane conflicts; the caller then creates that lane. Overlap is
	 * inclusive, so [0,10] and [10,20] cannot share a lane.
	 */
	private static int findFirstAvailableLane(@Nonnull List<List<HorizontalInterval>> lanes, double minX, double maxX) {
		for (int laneIndex = 0; laneIndex < lanes.size(); laneIndex++) {
			boolean conflicts = false;
			for (HorizontalInterval interval : lanes.get(laneIndex)) {
				if (interval.overlaps(minX, maxX)) {
					conflicts = true;
					break;
				}
			}
			if (!conflicts) return laneIndex;
		}
		return lanes.size();
	}

	/**
	 * Computes the horizontal extent of every node item on the ranks between the two given ranks,
	 * inclusive. Ranks with no entry are skipped. If no item is found at all, the extent of all
	 * placed nodes is used instead of infinite bounds.
	 */
	@Nonnull
	private static SpanBounds spanBounds(@Nonnull CoordinateAssigner.Placement placement, int targetRank, int sourceRank) {
		int minRank = Math.min(targetRank, sourceRank);
		int maxRank = Math.max(targetRank, sourceRank);
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		for (int rank = minRank; rank <= maxRank; rank++) {
			for (GraphNodeItem item : placement.rankItems().getOrDefault(rank, List.of())) {
				minX = Math.min(minX, item.bounds().x());
				maxX = Math.max(maxX, item.bounds().maxX());
			}
		}
		if (!Double.isFinite(minX) || !Double.isFinite(maxX)) return new SpanBounds(placement.nodeBounds().x(), placement.nodeBounds().maxX());
		return new SpanBounds(minX, maxX);
	}

	/**
	 * Gathers port requests per node, then spreads them across each node's width. Adjacent edges
	 * and forward deferred edges each request a port on their target node, keyed by the X at which
	 * they leave their source. A feedback edge requests a port on both its source node and its
	 * target node, keyed by its outer column X, so a right-side column sorts after requests with
	 * smaller X. Each request carries the opposite endpoint's rank and order as tie-breakers.
	 */
	@Nonnull
	private static TopPortAssignments computeBackEdgeAwareTopPortAssignments(@Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
																			 @Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
																			 @Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
																			 @Nonnull CoordinateAssigner.Placement placement,
																			 @Nonnull LayerSequencer.Result sequenced,
																			 @Nonnull DownwardDepartureAssignments downwardDepartures) {
		Map<Object, List<TopPortRequest>> requestsByNode = new HashMap<>();
		for (AdjacentOrthogonalGroupKey key : orderedAdjacentGroupKeys(adjacentOrthogonal, placement)) {
			// The group is sorted first. This fixes the insertion order that the stable List.sort
			// in assignTopPorts keeps for requests that compare equal.
			List<GraphEdgeSpec<?>> group = sortAdjacentOrthogonalGroup(adjacentOrthogonal.get(key), placement);
			for (GraphEdgeSpec<?> edge : group) {
				GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
				// Uses the fanout-deconflicted departure X, or the source center when no departure
				// was assigned.
				double departureX = downwardDepartures.departureX(edge, source.bounds());
				addTopPortRequest(requestsByNode, edge.targetKey(), edge, TopPortRole.TARGET,
						departureX, sequenced.targetNeighborOrder(edge),
						placement.rankByKey().get(edge.sourceKey()), placement.orderByKey().get(edge.sourceKey()),
						placement.edgePriority(edge.key()));
			}
		}
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			addTopPortRequest(requestsByNode, plan.edge().sourceKey(), plan.edge(), TopPortRole.SOURCE,
					plan.columnX(), sequenced.sourceNeighborOrder(plan.edge()),
					plan.targetRank(), placement.orderByKey().get(plan.edge().targetKey()),
					placement.edgePriority(plan.edge().key()));
			addTopPortRequest(requestsByNode, plan.edge().targetKey(), plan.edge(), TopPortRole.TARGET,
					plan.columnX(), sequenced.targetNeighborOrder(plan.edge()),
					plan.sourceRank(), placement.orderByKey().get(plan.edge().sourceKey()),
					placement.edgePriority(plan.edge().key()));
		}
		for (GraphEdgeSpec<?> edge : deferredOrthogonal) {
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());
			// Same-rank and backward deferred edges get no port here. They keep the center X
			// default from TopPortAssignments.
			if (targetRank <= sourceRank) continue;
			GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
			double departureX = downwardDepartures.departureX(edge, source.bounds());
			addTopPortRequest(requestsByNode, edge.targetKey(), edge, TopPortRole.TARGET,
					departureX, sequenced.targetNeighborOrder(edge),
					sourceRank, placement.orderByKey().get(edge.sourceKey()),
					placement.edgePriority(edge.key()));
		}
		return assignTopPorts(requestsByNode, placement);
	}

	/**
	 * Variant used when feedback edges are not routed. It builds the same requests, but orders
	 * adjacent and deferred target ports by the source node's center X and uses the adjacent
	 * groups in their stored order. When called from plan(), the feedback plans are empty, so only
	 * target-port requests are produced.
	 */
	@Nonnull
	private static TopPortAssignments computeTopPortAssignments(@Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
																@Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
																@Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
																@Nonnull CoordinateAssigner.Placement placement,
																@Nonnull LayerSequencer.Result sequenced) {
		Map<Object, List<TopPortRequest>> requestsByNode = new HashMap<>();
		for (AdjacentOrthogonalGroupKey key : orderedAdjacentGroupKeys(adjacentOrthogonal, placement)) {
			List<GraphEdgeSpec<?>> group = adjacentOrthogonal.getOrDefault(key, List.of());
			for (GraphEdgeSpec<?> edge : group) {
				GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
				addTopPortRequest(requestsByNode, edge.targetKey(), edge, TopPortRole.TARGET,
						source.bounds().centerX(), sequenced.targetNeighborOrder(edge),
						placement.rankByKey().get(edge.sourceKey()), placement.orderByKey().get(edge.sourceKey()),
						placement.edgePriority(edge.key()));
			}
		}
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			addTopPortRequest(requestsByNode, plan.edge().sourceKey(), plan.edge(), TopPortRole.SOURCE,
					plan.columnX(), sequenced.sourceNeighborOrder(plan.edge()),
					plan.targetRank(), placement.orderByKey().get(plan.edge().targetKey()),
					placement.edgePriority(plan.edge().key()));
			addTopPortRequest(requestsByNode, plan.edge().targetKey(), plan.edge(), TopPortRole.TARGET,
					plan.columnX(), sequenced.targetNeighborOrder(plan.edge()),
					plan.sourceRank(), placement.orderByKey().get(plan.edge().sourceKey()),
					placement.edgePriority(plan.edge().key()));
		}
		for (GraphEdgeSpec<?> edge : deferredOrthogonal) {
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());
			if (targetRank <= sourceRank) continue;
			GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
			addTopPortRequest(requestsByNode, edge.targetKey(), edge, TopPortRole.TARGET,
					source.bounds().centerX(), sequenced.targetNeighborOrder(edge),
					sourceRank, placement.orderByKey().get(edge.sourceKey()),
					placement.edgePriority(edge.key()));
		}
		return assignTopPorts(requestsByNode, placement);
	}

	/**
	 * Sorts each node's requests left to right by sortX. Ties are broken by neighbor order, then
	 * the other end's rank and order, then edge priority, then role. Evenly spaced X positions
	 * across the node's width are then handed out in that order. Source and target positions go
	 * into separate maps, so a feedback edge keeps a port at each end. Each node is handled
	 * independently, so the node-priority sort only fixes iteration order.
	 */
	@Nonnull
	private static TopPortAssignments assignTopPorts(@Nonnull Map<Object, List<TopPortRequest>> requestsByNode,
													 @Nonnull CoordinateAssigner.Placement placement) {
		Map<Object, Double> sourceXByEdgeKey = new HashMap<>();
		Map<Object, Double> targetXByEdgeKey = new HashMap<>();
		List<Object> orderedNodeKeys = new ArrayList<>(requestsByNode.keySet());
		orderedNodeKeys.sort(Comparator.comparingInt(placement::nodePriority));
		for (Object nodeKey : orderedNodeKeys) {
			BoundingBox bounds = placement.nodeItems().get(nodeKey).bounds();
			List<TopPortRequest> requests = new ArrayList<>(requestsByNode.getOrDefault(nodeKey, List.of()));
			requests.sort(Comparator.comparingDouble(TopPortRequest::sortX)
					.thenComparingDouble(TopPortRequest::sortOrder)
					.thenComparingInt(TopPortRequest::otherRank)
					.thenComparingInt(TopPortRequest::otherOrder)
					.thenComparingInt(TopPortRequest::edgePriority)
					.thenComparingInt(request -> request.role().ordinal()));
			for (int i = 0; i < requests.size(); i++) {
				// Example: a node at x=0 with width 120 and three requests gets ports at 30, 60
				// and 90 (spacing 120/4). A single request uses the node's center.
				double portX = distributedPortX(bounds, requests.size(), i);
				TopPortRequest request = requests.get(i);
				if (request.role() == TopPortRole.SOURCE) {
					sourceXByEdgeKey.put(request.edge().key(), portX);
				} else {
					targetXByEdgeKey.put(request.edge().key(), portX);
				}
			}
		}
		return new TopPortAssignments(Map.copyOf(sourceXByEdgeKey), Map.copyOf(targetXByEdgeKey));
	}

	/**
	 * Spreads the starting points of a node's downward orthogonal edges across its width. All
	 * adjacent and forward deferred edges from one source form a group. The group is sorted by
	 * target center X, then target rank, order and edge priority, so the leftmost target gets the
	 * leftmost departure. Example: a source at x=100 with width 80 and three edges gets spacing
	 * 20, so the departures are 120, 140 and 160. A lone edge departs from the center.
	 */
	@Nonnull
	private static DownwardDepartureAssignments computeDownwardDepartureAssignments(@Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
																					@Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
																					@Nonnull CoordinateAssigner.Placement placement,
																					@Nonnull LayeredGraphLayoutEngine.RoutingOptions routingOptions) {
		// With deconfliction off the map is empty, and every departureX lookup returns the source
		// center.
		if (!routingOptions.deconflictSourceFanout()) return new DownwardDepartureAssignments(Map.of());
		Map<Object, List<GraphEdgeSpec<?>>> outgoingBySource = new HashMap<>();
		for (AdjacentOrthogonalGroupKey key : orderedAdjacentGroupKeys(adjacentOrthogonal, placement)) {
			List<GraphEdgeSpec<?>> group = adjacentOrthogonal.getOrDefault(key, List.of());
			for (GraphEdgeSpec<?> edge : group) {
				outgoingBySource.computeIfAbsent(edge.sourceKey(), ignored -> new ArrayList<>()).add(edge);
			}
		}
		for (GraphEdgeSpec<?> edge : deferredOrthogonal) {
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());
			// Only forward deferred edges go downward. Same-rank and backward deferred edges keep
			// the center default.
			if (targetRank > sourceRank) {
				outgoingBySource.computeIfAbsent(edge.sourceKey(), ignored -> new ArrayList<>()).add(edge);
			}
		}
		Map<Object, Double> departureXByEdgeKey = new HashMap<>();
		List<Object> orderedSources = new ArrayList<>(outgoingBySource.keySet());
		orderedSources.sort(Comparator.comparingInt(placement::nodePriority));
		for (Object sourceKey : orderedSources) {
			List<GraphEdgeSpec<?>> group = new ArrayList<>(outgoingBySource.getOrDefault(sourceKey, List.of()));
			group.sort(Comparator
					.comparingDouble((GraphEdgeSpec<?> edge) -> placement.nodeItems().get(edge.targetKey()).bounds().centerX())
					.thenComparingInt(edge -> placement.rankByKey().get(edge.targetKey()))
					.thenComparingInt(edge -> placement.orderByKey().get(edge.targetKey()))
					.thenComparingInt(edge -> placement.edgePriority(edge.key())));
			BoundingBox sourceBounds = placement.nodeItems().get(sourceKey).bounds();
			for (int i = 0; i < group.size(); i++) {
				GraphEdgeSpec<?> edge = group.get(i);
				departureXByEdgeKey.put(edge.key(), departureX(sourceBounds, group.size(), i, true));
			}
		}
		return new DownwardDepartureAssignments(Map.copyOf(departureXByEdgeKey));
	}

	/**
	 * Builds one column request for each feedback edge and each forward deferred edge. Each
	 * request covers an inclusive range of gaps, where gap r is the space directly above rank r.
	 * Requests are then packed per side so that columns with overlapping gap ranges are spaced
	 * apart. Feedback edges keep the side chosen earlier; forward deferred edges choose theirs
	 * with chooseDeferredForwardSide.
	 */
	@Nonnull
	private static OuterColumnAssignments planOuterColumns(@Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
														   @Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
														   @Nonnull CoordinateAssigner.Placement placement,
														   @Nonnull DownwardDepartureAssignments downwardDepartures,
														   @Nonnull LayeredLayoutSupport.Config config) {
		List<OuterColumnRequest> requests = new ArrayList<>();
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			SpanBounds span = spanBounds(placement, plan.targetRank(), plan.sourceRank());
			// The base column is the span edge plus the outer margin on the chosen side, which is
			// the same value planFeedbackOrthogonalEdges computed.
			double baseX = plan.useRight()
					? span.maxX() + config.outerLaneMargin()
					: span.minX() - config.outerLaneMargin();
			// A feedback edge from rank 3 up to rank 1 covers gaps 1 through 4: from the gap above
			// the target down to the gap below the source.
			requests.add(new OuterColumnRequest(
					plan.edge(),
					plan.useRight(),
					Math.min(plan.targetRank(), plan.sourceRank() + 1),
					Math.max(plan.targetRank(), plan.sourceRank() + 1),
					baseX,
					plan.targetRank(),
					placement.orderByKey().get(plan.edge().targetKey()),
					placement.edgePriority(plan.edge().key())
			));
		}
		for (GraphEdgeSpec<?> edge : deferredOrthogonal) {
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());
			if (targetRank <= sourceRank) continue;
			GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
			GraphNodeItem target = placement.nodeItems().get(edge.targetKey());
			SpanBounds span = spanBounds(placement, sourceRank, targetRank);
			double departureX = downwardDepartures.departureX(edge, source.bounds());
			boolean useRight = chooseDeferredForwardSide(edge, placement, departureX, target.bounds().centerX(), span, config);
			double baseX = useRight
					? span.maxX() + config.outerLaneMargin()
					: span.minX() - config.outerLaneMargin();
			// A forward edge from rank 0 to rank 3 covers gaps 1 through 3, which are the gaps
			// between its endpoints.
			requests.add(new OuterColumnRequest(
					edge,
					useRight,
					sourceRank + 1,
					targetRank,
					baseX,
					sourceRank,
					placement.orderByKey().get(edge.sourceKey()),
					placement.edgePriority(edge.key())
			));
		}
		Map<Object, OuterColumnAssignment> assignmentsByEdgeKey = new HashMap<>();
		// The left side is packed first, then the right. Each call filters by side, so columns on
		// opposite sides never push each other.
		assignOuterColumnsForSide(false, requests, assignmentsByEdgeKey, config);
		assignOuterColumnsForSide(true, requests, assignmentsByEdgeKey, config);
		return new OuterColumnAssignments(Map.copyOf(assignmentsByEdgeKey));
	}

	/**
	 * Compares the two outer columns of the span using deferredForwardSideCost. On a tie the edge
	 * goes right when its source node's center is at or to the right of the center of all placed
	 * nodes, so sources in the right half of the drawing use the right column.
	 */
	private static boolean chooseDeferredForwardSide(@Nonnull GraphEdgeSpec<?> edge,
													 @Nonnull CoordinateAssigner.Placement placement,
													 double departureX,
													 double targetX,
													 @Nonnull SpanBounds span,
													 @Nonnull LayeredLayoutSupport.Config config) {
		double leftColumnX = span.minX() - config.outerLaneMargin();
		double rightColumnX = span.maxX() + config.outerLaneMargin();
		double leftCost = deferredForwardSideCost(departureX, targetX, leftColumnX);
		double rightCost = deferredForwardSideCost(departureX, targetX, rightColumnX);
		if (leftCost == rightCost) {
			return placement.nodeItems().get(edge.sourceKey()).bounds().centerX() >= placement.nodeBounds().centerX();
		}
		return rightCost < leftCost;
	}

	/**
	 * Counts the horizontal run from the departure point to the column twice and the run from the
	 * column to the target once, which favors the side nearer the source. Example with columns at
	 * -20 and 320: departure 80 and target 250 give left 2·100 + 270 = 470 and right 2·240 + 70 =
	 * 550, so the left side is chosen.
	 */
	private static double deferredForwardSideCost(double departureX, double targetX, double columnX) {
		double sourceEscape = Math.abs(departureX - columnX);
		double targetIngress = Math.abs(targetX - columnX);
		return sourceEscape * 2.0D + targetIngress;
	}

	/**
	 * Places one side's columns greedily. Requests covering fewer gaps go first, then those whose
	 * base column sits nearer the graph (smaller X on the right, larger X on the left), then by
	 * the other end's rank and order, then edge priority. Each request starts at its base X and is
	 * pushed outward past every already placed column whose gap range overlaps its own.
	 */
	private static void assignOuterColumnsForSide(boolean useRight,
												  @Nonnull List<OuterColumnRequest> requests,
												  @Nonnull Map<Object, OuterColumnAssignment> assignmentsByEdgeKey,
												  @Nonnull LayeredLayoutSupport.Config config) {
		List<OuterColumnRequest> sideRequests = requests.stream()
				.filter(request -> request.useRight() == useRight)
				.sorted(Comparator.comparingInt(OuterColumnRequest::gapSpan)
						.thenComparingDouble(useRight ? OuterColumnRequest::baseX : request -> -request.baseX())
						.thenComparingInt(OuterColumnRequest::otherRank)
						.thenComparingInt(OuterColumnRequest::otherOrder)
						.thenComparingInt(OuterColumnRequest::edgePriority))
				.toList();
		List<OuterColumnPlacement> assigned = new ArrayList<>();
		for (OuterColumnRequest request : sideRequests) {
			double columnX = request.baseX();
			int sideIndex = 0;
			for (OuterColumnPlacement prior : assigned) {
				if (!prior.request().overlaps(request)) continue;
				if (useRight) {
					// Example on the right with spacing 12: a placed column at 320 pushes a base
					// of 320 to 332 with side index 1. A second overlapping column at 332 then
					// pushes it to 344 with side index 2. A base that already lies at least one
					// spacing beyond a placed column is not moved and takes no side index from it.
					double minX = prior.columnX() + config.outerLaneSpacing();
					if (columnX < minX) {
						columnX = minX;
						sideIndex = Math.max(sideIndex, prior.sideIndex() + 1);
					}
				} else {
					double maxX = prior.columnX() - config.outerLaneSpacing();
					if (columnX > maxX) {
						columnX = maxX;
						sideIndex = Math.max(sideIndex, prior.sideIndex() + 1);
					}
				}
			}
			assigned.add(new OuterColumnPlacement(request, columnX, sideIndex));
			assignmentsByEdgeKey.put(request.edge().key(), new OuterColumnAssignment(useRight, sideIndex, columnX));
		}
	}

	/**
	 * Assigns heights to the horizontal segments that run between ranks. Requests are bucketed by
	 * kind and by gap. Adjacent segments and feedback or deferred target segments use the gap
	 * above the target rank. Feedback and forward deferred source segments use the gap below the
	 * source rank, and feedback sources on the last rank use the space below it. Each bucket is
	 * packed into lanes per gap by horizontal overlap, and lane indices are then turned into Y
	 * values that share the gap's height.
	 */
	@Nonnull
	private static GapLaneAssignments planGapLanes(@Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
												   @Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
												   @Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
												   @Nonnull CoordinateAssigner.Placement placement,
												   @Nonnull LayeredLayoutSupport.Config config,
												   @Nonnull TopPortAssignments topPorts,
												   @Nonnull DownwardDepartureAssignments downwardDepartures,
												   @Nonnull OuterColumnAssignments outerColumns) {
		Map<Integer, List<GapLaneRequest>> adjacentIngressRequestsByGap = new HashMap<>();
		Map<Integer, List<GapLaneRequest>> feedbackTargetRequestsByGap = new HashMap<>();
		Map<Integer, List<GapLaneRequest>> lowerSourceRequestsByGap = new HashMap<>();
		Map<Integer, List<GapLaneRequest>> bottomSourceRequestsByRank = new HashMap<>();
		Map<Integer, List<GapLaneRequest>> deferredTargetRequestsByGap = new HashMap<>();
		// This is the highest rank that has a top coordinate, or 0 when there are none. A feedback
		// source on this rank has no gap below it, so it uses the bottom bucket.
		int maxRank = placement.rankTop().keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
		for (AdjacentOrthogonalGroupKey key : orderedAdjacentGroupKeys(adjacentOrthogonal, placement)) {
			List<GraphEdgeSpec<?>> group = sortAdjacentOrthogonalGroup(adjacentOrthogonal.get(key), placement);
			for (GraphEdgeSpec<?> edge : group) {
				GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
				GraphNodeItem target = placement.nodeItems().get(edge.targetKey());
				double departureX = downwardDepartures.departureX(edge, source.bounds());
				double targetX = topPorts.targetX(edge, target.bounds());
				// The adjacent segment runs from the departure X to the target's top port X, in
				// the gap above the target.
				addGapLaneRequest(adjacentIngressRequestsByGap, placement.rankByKey().get(edge.targetKey()), edge,
						GapLaneRole.ADJACENT, departureX, targetX, departureX, placement.rankByKey().get(edge.sourceKey()),
						placement.orderByKey().get(edge.sourceKey()), placement.edgePriority(edge.key()));
			}
		}
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			GraphNodeItem source = placement.nodeItems().get(plan.edge().sourceKey());
			GraphNodeItem target = placement.nodeItems().get(plan.edge().targetKey());
			double sourceX = topPorts.sourceX(plan.edge(), source.bounds());
			double targetX = topPorts.targetX(plan.edge(), target.bounds());
			int sourceGapRank = plan.sourceRank() + 1;
			// A source whose next rank exists gets a lane in that gap, and a source on the last
			// rank gets a lane below it. Any other source gets no request, so its source lane Y
			// stays NaN.
			if (placement.rankTop().containsKey(sourceGapRank)) {
				addGapLaneRequest(lowerSourceRequestsByGap, sourceGapRank, plan.edge(), GapLaneRole.FEEDBACK_SOURCE,
						sourceX, plan.columnX(), sourceX, plan.targetRank(), placement.orderByKey().get(plan.edge().targetKey()),
						placement.edgePriority(plan.edge().key()));
			} else if (plan.sourceRank() == maxRank) {
				addGapLaneRequest(bottomSourceRequestsByRank, plan.sourceRank(), plan.edge(), GapLaneRole.FEEDBACK_SOURCE,
						sourceX, plan.columnX(), sourceX, plan.targetRank(), placement.orderByKey().get(plan.edge().targetKey()),
						placement.edgePriority(plan.edge().key()));
			}
			// Every feedback edge gets a target segment from its outer column to the target's top
			// port, in the gap above the target rank.
			addGapLaneRequest(feedbackTargetRequestsByGap, plan.targetRank(), plan.edge(), GapLaneRole.FEEDBACK_TARGET,
					plan.columnX(), targetX, plan.columnX(), plan.sourceRank(), placement.orderByKey().get(plan.edge().sourceKey()),
					placement.edgePriority(plan.edge().key()));
		}
		for (GraphEdgeSpec<?> edge : deferredOrthogonal) {
			int sourceRank = placement.rankByKey().get(edge.sourceKey());
			int targetRank = placement.rankByKey().get(edge.targetKey());
			if (targetRank <= sourceRank) continue;
			GraphNodeItem source = placement.nodeItems().get(edge.sourceKey());
			GraphNodeItem target = placement.nodeItems().get(edge.targetKey());
			double departureX = downwardDepartures.departureX(edge, source.bounds());
			// This lookup throws when the edge has no outer column; planOuterColumns gives a
			// column to every forward deferred edge.
			double laneX = outerColumns.columnX(edge);
			int sourceGapRank = sourceRank + 1;
			// No lower-gap request is made when there is no rank below the source.
			// deferredSourceLaneY then returns a height just under the source rank.
			if (placement.rankTop().containsKey(sourceGapRank)) {
				addGapLaneRequest(lowerSourceRequestsByGap, sourceGapRank, edge, GapLaneRole.DEFERRED_SOURCE,
						departureX, laneX, departureX, targetRank, placement.orderByKey().get(edge.targetKey()),
						placement.edgePriority(edge.key()));
			}
			double targetX = topPorts.targetX(edge, target.bounds());
			addGapLaneRequest(deferredTargetRequestsByGap, targetRank, edge, GapLaneRole.DEFERRED_TARGET,
					laneX, targetX, laneX, sourceRank, placement.orderByKey().get(edge.sourceKey()),
					placement.edgePriority(edge.key()));
		}
		// Each bucket is packed separately, so a feedback target and an adjacent edge in the same
		// gap can both get lane 0. The Y step below separates them by offsetting with the other
		// buckets' lane counts.
		Map<Object, Integer> adjacentLaneIndexByEdgeKey = assignGapLaneIndices(adjacentIngressRequestsByGap);
		Map<Object, Integer> feedbackTargetLaneIndexByEdgeKey = assignGapLaneIndices(feedbackTargetRequestsByGap);
		Map<Object, Integer> lowerLaneIndexByEdgeKey = assignGapLaneIndices(lowerSourceRequestsByGap);
		Map<Object, Integer> bottomLaneIndexByEdgeKey = assignGapLaneIndices(bottomSourceRequestsByRank);
		Map<Object, Integer> deferredLaneIndexByEdgeKey = assignGapLaneIndices(deferredTargetRequestsByGap);
		Map<Integer, Integer> adjacentLaneCountByGap = laneCountByGap(adjacentIngressRequestsByGap, adjacentLaneIndexByEdgeKey);
		Map<Integer, Integer> feedbackTargetLaneCountByGap = laneCountByGap(feedbackTargetRequestsByGap, feedbackTargetLaneIndexByEdgeKey);
		Map<Integer, Integer> lowerLaneCountByGap = laneCountByGap(lowerSourceRequestsByGap, lowerLaneIndexByEdgeKey);
		Map<Integer, Integer> bottomLaneCountByRank = laneCountByGap(bottomSourceRequestsByRank, bottomLaneIndexByEdgeKey);
		Map<Integer, Integer> deferredLaneCountByGap = laneCountByGap(deferredTargetRequestsByGap, deferredLaneIndexByEdgeKey);
		Map<Object, Double> adjacentLaneYByEdgeKey = new HashMap<>();
		Map<Object, Double> feedbackSourceLaneYByEdgeKey = new HashMap<>();
		Map<Object, Double> deferredSourceLaneYByEdgeKey = new HashMap<>();
		Map<Object, Double> feedbackTargetLaneYByEdgeKey = new HashMap<>();
		Map<Object, Double> deferredTargetLaneYByEdgeKey = new HashMap<>();
		// Upper lanes count upward from the gap bottom. Feedback targets take indices 0..f-1,
		// adjacent edges continue from f, and forward deferred targets come after all upper lanes.
		// Every lane in the gap, including the lower ones, counts toward the spacing.
		for (Integer gapRank : sortedIntegerKeys(feedbackTargetRequestsByGap)) {
			int lowerCount = lowerLaneCountByGap.getOrDefault(gapRank, 0);
			int feedbackTargetCount = feedbackTargetLaneCountByGap.getOrDefault(gapRank, 0);
			int adjacentCount = adjacentLaneCountByGap.getOrDefault(gapRank, 0);
			int upperCount = Math.max(1, feedbackTargetCount + adjacentCount);
			int deferredCount = deferredLaneCountByGap.getOrDefault(gapRank, 0);
			for (GapLaneRequest request : feedbackTargetRequestsByGap.getOrDefault(gapRank, List.of())) {
				int laneIndex = feedbackTargetLaneIndexByEdgeKey.get(request.edge().key());
				double laneY = resolveUpperGapLaneY(gapRank, laneIndex, lowerCount, upperCount, deferredCount, placement, config);
				feedbackTargetLaneYByEdgeKey.put(request.edge().key(), laneY);
			}
		}
		for (Integer gapRank : sortedIntegerKeys(adjacentIngressRequestsByGap)) {
			int lowerCount = lowerLaneCountByGap.getOrDefault(gapRank, 0);
			int feedbackTargetCount = feedbackTargetLaneCountByGap.getOrDefault(gapRank, 0);
			int adjacentCount = adjacentLaneCountByGap.getOrDefault(gapRank, 0);
			int upperCount = Math.max(1, feedbackTargetCount + adjacentCount);
			int deferredCount = deferredLaneCountByGap.getOrDefault(gapRank, 0);
			for (GapLaneRequest request : adjacentIngressRequestsByGap.getOrDefault(gapRank, List.of())) {
				int laneIndex = adjacentLaneIndexByEdgeKey.get(request.edge().key());
				// Offsetting by the feedback target lane count puts the adjacent lanes above the
				// feedback target lanes.
				double laneY = resolveUpperGapLaneY(gapRank, feedbackTargetCount + laneIndex, lowerCount, upperCount, deferredCount, placement, config);
				adjacentLaneYByEdgeKey.put(request.edge().key(), laneY);
			}
		}
		// Source lanes grow downward from the gap top. Feedback and deferred sources in one gap
		// share a single lane sequence, and feedback sources are packed first because their role
		// priority is lower.
		for (Integer gapRank : sortedIntegerKeys(lowerSourceRequestsByGap)) {
			int lowerCount = lowerLaneCountByGap.getOrDefault(gapRank, 1);
			int upperCount = feedbackTargetLaneCountByGap.getOrDefault(gapRank, 0) + adjacentLaneCountByGap.getOrDefault(gapRank, 0);
			int deferredCount = deferredLaneCountByGap.getOrDefault(gapRank, 0);
			for (GapLaneRequest request : lowerSourceRequestsByGap.getOrDefault(gapRank, List.of())) {
				int laneIndex = lowerLaneIndexByEdgeKey.get(request.edge().key());
				double laneY = resolveLowerGapLaneY(gapRank, laneIndex, lowerCount, upperCount, deferredCount, placement, config);
				if (request.role() == GapLaneRole.FEEDBACK_SOURCE) {
					feedbackSourceLaneYByEdgeKey.put(request.edge().key(), laneY);
				} else {
					deferredSourceLaneYByEdgeKey.put(request.edge().key(), laneY);
				}
			}
		}
		// Feedback sources on the last rank stack downward below it, one minEdgeLaneGap apart.
		for (Integer sourceRank : sortedIntegerKeys(bottomSourceRequestsByRank)) {
			int laneCount = bottomLaneCountByRank.getOrDefault(sourceRank, 1);
			for (GapLaneRequest request : bottomSourceRequestsByRank.getOrDefault(sourceRank, List.of())) {
				int laneIndex = bottomLaneIndexByEdgeKey.get(request.edge().key());
				feedbackSourceLaneYByEdgeKey.put(request.edge().key(),
						resolveBottomSourceLaneY(sourceRank, laneIndex, laneCount, placement, config));
			}
		}
		// Deferred targets are placed past all upper lanes of their gap; see
		// resolveDeferredTargetLaneY.
		for (Integer gapRank : sortedIntegerKeys(deferredTargetRequestsByGap)) {
			int lowerCount = lowerLaneCountByGap.getOrDefault(gapRank, 0);
			int upperCount = feedbackTargetLaneCountByGap.getOrDefault(gapRank, 0) + adjacentLaneCountByGap.getOrDefault(gapRank, 0);
			int deferredCount = deferredLaneCountByGap.getOrDefault(gapRank, 1);
			for (GapLaneRequest request : deferredTargetRequestsByGap.getOrDefault(gapRank, List.of())) {
				int laneIndex = deferredLaneIndexByEdgeKey.get(request.edge().key());
				deferredTargetLaneYByEdgeKey.put(request.edge().key(),
						resolveDeferredTargetLaneY(gapRank, laneIndex, lowerCount, upperCount, deferredCount, placement, config));
			}
		}
		return new GapLaneAssignments(Map.copyOf(adjacentLaneYByEdgeKey),
				Map.copyOf(feedbackSourceLaneYByEdgeKey),
				Map.copyOf(deferredSourceLaneYByEdgeKey),
				Map.copyOf(feedbackTargetLaneYByEdgeKey),
				Map.copyOf(deferredTargetLaneYByEdgeKey));
	}

	/**
	 * First-fit packing, done gap by gap. Requests are sorted by role priority, then narrowest
	 * extent, then approach X and tie-breakers, and each takes the lowest lane whose intervals it
	 * does not touch. Example: [60,100], [0,50] and [40,90] fit in two lanes, with [0,50] and
	 * [60,100] sharing lane 0. Lane indices restart at 0 in every gap.
	 */
	@Nonnull
	private static Map<Object, Integer> assignGapLaneIndices(@Nonnull Map<Integer, List<GapLaneRequest>> requestsByGap) {
		Map<Object, Integer> laneIndexByEdgeKey = new HashMap<>();
		for (Integer gapRank : sortedIntegerKeys(requestsByGap)) {
			List<GapLaneRequest> requests = new ArrayList<>(requestsByGap.getOrDefault(gapRank, List.of()));
			requests.sort(Comparator.comparingInt((GapLaneRequest request) -> request.role().priority())
					.thenComparingDouble(GapLaneRequest::spanWidth)
					.thenComparingDouble(GapLaneRequest::approachX)
					.thenComparingInt(GapLaneRequest::otherRank)
					.thenComparingInt(GapLaneRequest::otherOrder)
					.thenComparingInt(GapLaneRequest::edgePriority));
			List<List<HorizontalInterval>> lanes = new ArrayList<>();
			for (GapLaneRequest request : requests) {
				int laneIndex = findFirstAvailableLane(lanes, request.intervalMin(), request.intervalMax());
				// findFirstAvailableLane can return one past the end, so the list grows until that
				// index exists.
				while (lanes.size() <= laneIndex) {
					lanes.add(new ArrayList<>());
				}
				lanes.get(laneIndex).add(new HorizontalInterval(request.intervalMin(), request.intervalMax()));
				laneIndexByEdgeKey.put(request.edge().key(), laneIndex);
			}
		}
		return Map.copyOf(laneIndexByEdgeKey);
	}

	/**
	 * The lane count for a gap is the highest lane index used there plus one.
	 */
	@Nonnull
	private static Map<Integer, Integer> laneCountByGap(@Nonnull Map<Integer, List<GapLaneRequest>> requestsByGap,
														@Nonnull Map<Object, Integer> laneIndexByEdgeKey) {
		Map<Integer, Integer> counts = new HashMap<>();
		for (Integer gapRank : sortedIntegerKeys(requestsByGap)) {
			int maxLane = -1;
			for (GapLaneRequest request : requestsByGap.getOrDefault(gapRank, List.of())) {
				maxLane = Math.max(maxLane, laneIndexByEdgeKey.getOrDefault(request.edge().key(), 0));
			}
			counts.put(gapRank, Math.max(0, maxLane + 1));
		}
		return Map.copyOf(counts);
	}

	/**
	 * Orders adjacent groups by source rank, then by the source's node priority, so requests come
	 * out in a fixed order whatever the HashMap iteration order is.
	 */
	@Nonnull
	private static List<AdjacentOrthogonalGroupKey> orderedAdjacentGroupKeys(@Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
																			 @Nonnull CoordinateAssigner.Placement placement) {
		List<AdjacentOrthogonalGroupKey> keys = new ArrayList<>(adjacentOrthogonal.keySet());
		keys.sort(Comparator.comparingInt(AdjacentOrthogonalGroupKey::sourceRank)
				.thenComparingInt(key -> placement.nodePriority(key.sourceKey())));
		return keys;
	}

	/**
	 * Sorts feedback plans by edge priority, giving a fixed iteration order over the HashMap
	 * values.
	 */
	@Nonnull
	private static List<FeedbackRoutePlan> orderedFeedbackPlans(@Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
																@Nonnull CoordinateAssigner.Placement placement) {
		List<FeedbackRoutePlan> ordered = new ArrayList<>(feedbackPlans.values());
		ordered.sort(Comparator.comparingInt(plan -> placement.edgePriority(plan.edge().key())));
		return ordered;
	}

	/**
	 * Ascending gap or rank keys, so gaps are processed from top to bottom.
	 */
	@Nonnull
	private static List<Integer> sortedIntegerKeys(@Nonnull Map<Integer, ?> byKey) {
		List<Integer> keys = new ArrayList<>(byKey.keySet());
		keys.sort(Integer::compareTo);
		return keys;
	}

	/**
	 * Upper lanes hang upward from gapBottom, which is one minEdgeLaneGap inside the lower rank's
	 * top. The spacing is capped at minEdgeLaneGap and shrinks so that all lanes of the gap fit
	 * between gapTop and gapBottom. Example: rank 0 bottom 100, rank 1 top 200, gap 10 and three
	 * lanes give gapTop 110, gapBottom 190 and spacing min(10, 80/2) = 10, so indices 0 and 1 sit
	 * at 190 and 180. Gap 0 has no rank above it, so its lanes stack upward from the drawing's top
	 * by topLaneSpacing.
	 */
	private static double resolveUpperGapLaneY(int gapRank,
											   int laneIndex,
											   int lowerLaneCount,
											   int upperLaneCount,
											   int deferredLaneCount,
											   @Nonnull CoordinateAssigner.Placement placement,
											   @Nonnull LayeredLayoutSupport.Config config) {
		if (gapRank == 0) {
			return placement.nodeBounds().y() - config.topLaneMargin() - laneIndex * config.topLaneSpacing();
		}
		double gapTop = placement.rankBottom().get(gapRank - 1) + config.minEdgeLaneGap();
		double gapBottom = placement.rankTop().get(gapRank) - config.minEdgeLaneGap();
		int totalCount = Math.max(1, lowerLaneCount + upperLaneCount + deferredLaneCount);
		// A collapsed gap, or a gap with only one lane, puts every upper lane on gapBottom.
		if (gapBottom <= gapTop || totalCount == 1) return gapBottom;
		double spacing = Math.min(config.minEdgeLaneGap(), (gapBottom - gapTop) / (totalCount - 1));
		return gapBottom - spacing * laneIndex;
	}

	/**
	 * Uses the same geometry as resolveUpperGapLaneY, but shifts the index past the gap's upper
	 * lanes so deferred targets sit above the feedback target and adjacent lanes. Example: two
	 * upper lanes and deferred lane 0 give offset 2, which is 170 in the 110..190 gap with spacing
	 * 10.
	 */
	private static double resolveDeferredTargetLaneY(int gapRank,
													 int laneIndex,
													 int lowerLaneCount,
													 int upperLaneCount,
													 int deferredLaneCount,
													 @Nonnull CoordinateAssigner.Placement placement,
													 @Nonnull LayeredLayoutSupport.Config config) {
		int offset = upperLaneCount + laneIndex;
		if (gapRank == 0) {
			return placement.nodeBounds().y() - config.topLaneMargin() - offset * config.topLaneSpacing();
		}
		double gapTop = placement.rankBottom().get(gapRank - 1) + config.minEdgeLaneGap();
		double gapBottom = placement.rankTop().get(gapRank) - config.minEdgeLaneGap();
		int totalCount = Math.max(1, lowerLaneCount + upperLaneCount + deferredLaneCount);
		if (gapBottom <= gapTop || totalCount == 1) return gapBottom;
		double spacing = Math.min(config.minEdgeLaneGap(), (gapBottom - gapTop) / (totalCount - 1));
		return gapBottom - spacing * offset;
	}

	/**
	 * Mirror of the upper rule. Source lanes start at gapTop, one minEdgeLaneGap below the source
	 * rank's bottom, and move down by the shared spacing. With one lane or a collapsed gap every
	 * index returns gapTop. In the 110..190 example, lane 1 sits at 120.
	 */
	private static double resolveLowerGapLaneY(int gapRank,
											   int laneIndex,
											   int lowerLaneCount,
											   int upperLaneCount,
											   int deferredLaneCount,
											   @Nonnull CoordinateAssigner.Placement placement,
											   @Nonnull LayeredLayoutSupport.Config config) {
		int sourceRank = gapRank - 1;
		double gapTop = placement.rankBottom().get(sourceRank) + config.minEdgeLaneGap();
		double gapBottom = placement.rankTop().get(gapRank) - config.minEdgeLaneGap();
		int totalCount = Math.max(1, lowerLaneCount + upperLaneCount + deferredLaneCount);
		if (gapBottom <= gapTop || totalCount == 1) return gapTop;
		double spacing = Math.min(config.minEdgeLaneGap(), (gapBottom - gapTop) / (totalCount - 1));
		return gapTop + spacing * laneIndex;
	}

	/**
	 * Below the last rank there is no next rank to limit the space, so lanes step down by
	 * minEdgeLaneGap without compression. Example: a rank bottom of 500 and gap 10 give 510, 520
	 * and 530.
	 */
	private static double resolveBottomSourceLaneY(int sourceRank,
												   int laneIndex,
												   int laneCount,
												   @Nonnull CoordinateAssigner.Placement placement,
												   @Nonnull LayeredLayoutSupport.Config config) {
		double baseY = placement.rankBottom().get(sourceRank) + config.minEdgeLaneGap();
		if (laneCount <= 1) return baseY;
		return baseY + config.minEdgeLaneGap() * laneIndex;
	}

	/**
	 * Copies each feedback plan with its source and target lane Y. An edge missing from the lane
	 * maps gets NaN, for example a feedback source with no rank below it that is not on the last
	 * rank.
	 */
	@Nonnull
	private static Map<Object, FeedbackRoutePlan> applyGapLaneAssignments(@Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
																		  @Nonnull GapLaneAssignments gapLanes,
																		  @Nonnull CoordinateAssigner.Placement placement) {
		Map<Object, FeedbackRoutePlan> updatedPlans = new HashMap<>();
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			double sourceGapLaneY = gapLanes.feedbackSourceLaneY(plan.edge());
			double targetGapLaneY = gapLanes.feedbackTargetLaneY(plan.edge());
			updatedPlans.put(plan.edge().key(), new FeedbackRoutePlan(
					plan.edge(),
					plan.sourceRank(),
					plan.targetRank(),
					plan.laneIndex(),
					plan.useRight(),
					plan.sideIndex(),
					plan.columnX(),
					sourceGapLaneY,
					targetGapLaneY
			));
		}
		return Map.copyOf(updatedPlans);
	}

	/**
	 * Replaces side, side index and column X with the packed outer column and keeps the other
	 * fields. assignment() throws when an edge has no column, so every plan passed in must have
	 * gone through planOuterColumns.
	 */
	@Nonnull
	private static Map<Object, FeedbackRoutePlan> applyOuterColumnAssignments(@Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
																			  @Nonnull OuterColumnAssignments outerColumns,
																			  @Nonnull CoordinateAssigner.Placement placement) {
		Map<Object, FeedbackRoutePlan> updatedPlans = new HashMap<>();
		for (FeedbackRoutePlan plan : orderedFeedbackPlans(feedbackPlans, placement)) {
			OuterColumnAssignment assignment = outerColumns.assignment(plan.edge());
			updatedPlans.put(plan.edge().key(), new FeedbackRoutePlan(
					plan.edge(),
					plan.sourceRank(),
					plan.targetRank(),
					plan.laneIndex(),
					assignment.useRight(),
					assignment.sideIndex(),
					assignment.columnX(),
					plan.sourceGapLaneY(),
					plan.targetGapLaneY()
			));
		}
		return Map.copyOf(updatedPlans);
	}

	/**
	 * Appends the request to the node's list, creating the list on first use.
	 */
	private static void addTopPortRequest(@Nonnull Map<Object, List<TopPortRequest>> requestsByNode,
										  @Nonnull Object nodeKey,
										  @Nonnull GraphEdgeSpec<?> edge,
										  @Nonnull TopPortRole role,
										  double sortX,
										  double sortOrder,
										  int otherRank,
										  int otherOrder,
										  int edgePriority) {
		requestsByNode.computeIfAbsent(nodeKey, ignored -> new ArrayList<>()).add(new TopPortRequest(edge, role, sortX, sortOrder, otherRank, otherOrder, edgePriority));
	}

	/**
	 * Appends the request to the gap's list, creating the list on first use.
	 */
	private static void addGapLaneRequest(@Nonnull Map<Integer, List<GapLaneRequest>> requestsByGap,
										  int gapRank,
										  @Nonnull GraphEdgeSpec<?> edge,
										  @Nonnull GapLaneRole role,
										  double startX,
										  double endX,
										  double approachX,
										  int otherRank,
										  int otherOrder,
										  int edgePriority) {
		requestsByGap.computeIfAbsent(gapRank, ignored -> new ArrayList<>())
				.add(new GapLaneRequest(edge, role, startX, endX, approachX, otherRank, otherOrder, edgePriority));
	}

	/**
	 * Splits the width into portCount + 1 equal parts and places port i after part i, which keeps
	 * every port off the node's corners when the width is positive. One port, or none, uses the
	 * center.
	 */
	private static double distributedPortX(@Nonnull BoundingBox bounds, int portCount, int portIndex) {
		if (portCount <= 1) return bounds.centerX();
		double spacing = bounds.width() / (portCount + 1);
		return bounds.x() + spacing * (portIndex + 1);
	}

	/**
	 * Applies the same spreading rule as distributedPortX, but only when deconfliction is on and
	 * the group has more than one edge; otherwise it returns the source center.
	 */
	private static double departureX(@Nonnull BoundingBox sourceBounds, int groupSize, int edgeIndex, boolean deconflictSourceFanout) {
		if (deconflictSourceFanout && groupSize > 1) {
			double spacing = sourceBounds.width() / (groupSize + 1);
			return sourceBounds.x() + spacing * (edgeIndex + 1);
		}
		return sourceBounds.centerX();
	}

	/**
	 * Computes the index of the first right-going edge in the fanout group.
	 *
	 * <p>An edge is "right-going" if its target center-X lies to the right of its departure X.
	 * Returns the group size if no edge is right-going.
	 */
	static int firstRightGoingEdgeIndex(@Nonnull List<GraphEdgeSpec<?>> group, @Nonnull Map<Object, ? extends GraphNodeItem> nodeItems, @Nonnull BoundingBox sourceBounds, boolean deconflictSourceFanout) {
		// The comparison is strict: a target centered exactly at its departure X is not
		// right-going. Example: a source at x=0 with width 90 and targets at 10, 60 and 80 has
		// departures 22.5, 45 and 67.5, so the first right-going index is 1.
		for (int i = 0; i < group.size(); i++) {
			GraphNodeItem target = nodeItems.get(group.get(i).targetKey());
			double departureX = departureX(sourceBounds, group.size(), i, deconflictSourceFanout);
			if (target.bounds().centerX() > departureX)
				return i;
		}
		return group.size();
	}

	/**
	 * Computes the horizontal-lane Y for a mirrored ingress port on adjacent-layer edges.
	 *
	 * <p>Left-going trunks (edges before {@code firstRightGoingEdge}) use lanes in order:
	 * edge 0 → lane at {@code laneStart}, each following left-going edge one lane further.
	 * Right-going trunks (edges from {@code firstRightGoingEdge} onward) use lanes in reverse order:
	 * the last edge → lane at {@code laneStart}, the first right-going edge furthest away.
	 *
	 * @param edgeIndex           Index of the edge within its fanout group.
	 * @param groupSize           Total number of edges in the group.
	 * @param firstRightGoingEdge Index of the first right-going edge (from {@link #firstRightGoingEdgeIndex}).
	 * @param laneStart           Y-coordinate of the first lane.
	 * @param spacing             Vertical pixel spacing between adjacent lanes.
	 *
	 * @return Absolute Y-coordinate for this edge's horizontal lane segment.
	 */
	static double mirroredAdjacentLaneY(int edgeIndex, int groupSize, int firstRightGoingEdge, double laneStart, double spacing) {
		// A group with one edge always uses laneStart, whatever the split index.
		if (groupSize <= 1) return laneStart;
		int laneIndex;
		if (edgeIndex < firstRightGoingEdge) {
			// Left-going: edge 0 = lane at laneStart, later left-going edges move one lane further each.
			laneIndex = edgeIndex;
		} else {
			// Right-going: last edge = lane at laneStart, first right-going edge = furthest lane.
			int rightSideSize = groupSize - firstRightGoingEdge;
			int rightIndex = edgeIndex - firstRightGoingEdge;
			// Example: groupSize 4 with firstRightGoingEdge 2 gives edge 2 lane 2 - 0 - 1 = 1 and
			// edge 3 lane 0, so the group uses lanes 0, 1, 1, 0.
			laneIndex = (rightSideSize - rightIndex - 1);
		}
		return laneStart + spacing * laneIndex;
	}

	/**
	 * Returns a sorted copy and leaves the input list unchanged. The order is left to right by
	 * target center X, then target rank, order and edge priority.
	 */
	@Nonnull
	static List<GraphEdgeSpec<?>> sortAdjacentOrthogonalGroup(@Nonnull List<GraphEdgeSpec<?>> group,
															  @Nonnull CoordinateAssigner.Placement placement) {
		List<GraphEdgeSpec<?>> sorted = new ArrayList<>(group);
		sorted.sort(Comparator.comparingDouble((GraphEdgeSpec<?> edge) -> placement.nodeItems().get(edge.targetKey()).bounds().centerX())
				.thenComparingInt(edge -> placement.rankByKey().get(edge.targetKey()))
				.thenComparingInt(edge -> placement.orderByKey().get(edge.targetKey()))
				.thenComparingInt(edge -> placement.edgePriority(edge.key())));
		return sorted;
	}

	/**
	 * Plain routing plan that separates classification from geometry resolution.
	 *
	 * <p>Each orthogonal edge is placed into exactly one of three groups:
	 * <ul>
	 *   <li>{@link #adjacentOrthogonal} — targetRank == sourceRank + 1</li>
	 *   <li>{@link #feedbackOrthogonal} — targetRank < sourceRank, when the policy routes feedback edges</li>
	 *   <li>{@link #deferredOrthogonal} — all other orthogonal edges</li>
	 * </ul>
	 * Edges with a non-orthogonal shape are in {@link #nonOrthogonal}.
	 */
	public record Plan(@Nonnull List<GraphEdgeSpec<?>> nonOrthogonal,
					   @Nonnull Map<AdjacentOrthogonalGroupKey, List<GraphEdgeSpec<?>>> adjacentOrthogonal,
					   @Nonnull List<GraphEdgeSpec<?>> feedbackOrthogonal,
					   @Nonnull List<GraphEdgeSpec<?>> deferredOrthogonal,
					   @Nonnull Map<Object, FeedbackRoutePlan> feedbackPlans,
					   @Nonnull OuterColumnAssignments outerColumns,
					   @Nonnull TopPortAssignments topPorts,
					   @Nonnull DownwardDepartureAssignments downwardDepartures,
					   @Nonnull GapLaneAssignments gapLanes) {
	}

	/**
	 * Holds the sort and side-selection data for one feedback edge. intervalMin and intervalMax
	 * bound the two endpoint centers; spanMinX and spanMaxX bound the nodes on every rank the edge
	 * crosses.
	 */
	record FeedbackEdgeCandidate(@Nonnull GraphEdgeSpec<?> edge,
								 int edgePriority,
								 int sourceRank,
								 int targetRank,
								 int sourceOrder,
								 int targetOrder,
								 double sourceCenterX,
								 double targetCenterX,
								 double intervalMin,
								 double intervalMax,
								 double spanMinX,
								 double spanMaxX) {
	}

	/**
	 * Holds the working side choice for one feedback edge until it is converted into a
	 * FeedbackRoutePlan.
	 */
	record TempFeedbackRoutePlan(@Nonnull FeedbackEdgeCandidate candidate,
								 int laneIndex,
								 boolean useRight,
								 int sideIndex,
								 double columnX) {
	}

	/**
	 * The resolved route for one feedback edge. The column fields come from outer-column packing.
	 * Both lane Y values are NaN until gap lanes are applied, and they stay NaN where no lane was
	 * assigned. laneIndex is set to 0 by planFeedbackOrthogonalEdges and copied unchanged
	 * afterwards.
	 */
	record FeedbackRoutePlan(@Nonnull GraphEdgeSpec<?> edge,
							 int sourceRank,
							 int targetRank,
							 int laneIndex,
							 boolean useRight,
							 int sideIndex,
							 double columnX,
							 double sourceGapLaneY,
							 double targetGapLaneY) {
	}

	/**
	 * Stores the port X for each end of an edge, keyed by edge key. An edge with no assigned port
	 * falls back to the node's center X.
	 */
	record TopPortAssignments(@Nonnull Map<Object, Double> sourceXByEdgeKey,
							  @Nonnull Map<Object, Double> targetXByEdgeKey) {
		double sourceX(@Nonnull GraphEdgeSpec<?> edge, @Nonnull BoundingBox sourceBounds) {
			return sourceXByEdgeKey.getOrDefault(edge.key(), sourceBounds.centerX());
		}

		double targetX(@Nonnull GraphEdgeSpec<?> edge, @Nonnull BoundingBox targetBounds) {
			return targetXByEdgeKey.getOrDefault(edge.key(), targetBounds.centerX());
		}
	}

	/**
	 * An edge not in the map, which includes every edge when deconfliction is off, departs from
	 * the source center.
	 */
	record DownwardDepartureAssignments(@Nonnull Map<Object, Double> departureXByEdgeKey) {
		double departureX(@Nonnull GraphEdgeSpec<?> edge, @Nonnull BoundingBox sourceBounds) {
			return departureXByEdgeKey.getOrDefault(edge.key(), sourceBounds.centerX());
		}
	}

	/**
	 * Unlike the other lookups, a missing edge is an error here: both accessors throw
	 * IllegalArgumentException.
	 */
	public record OuterColumnAssignments(@Nonnull Map<Object, OuterColumnAssignment> assignmentsByEdgeKey) {
		public double columnX(@Nonnull GraphEdgeSpec<?> edge) {
			OuterColumnAssignment assignment = assignmentsByEdgeKey.get(edge.key());
			if (assignment == null) throw new IllegalArgumentException("Missing outer-column assignment for edge: " + edge.key());
			return assignment.columnX();
		}

		@Nonnull
		public OuterColumnAssignment assignment(@Nonnull GraphEdgeSpec<?> edge) {
			OuterColumnAssignment assignment = assignmentsByEdgeKey.get(edge.key());
			if (assignment == null) throw new IllegalArgumentException("Missing outer-column assignment for edge: " + edge.key());
			return assignment;
		}
	}

	/**
	 * sideIndex is 0 when no earlier overlapping column pushed this one outward. Otherwise it is
	 * one more than the highest side index among the columns that pushed it.
	 */
	public record OuterColumnAssignment(boolean useRight, int sideIndex, double columnX) {
	}

	/**
	 * Stores lane heights per edge key, one map per segment kind. Adjacent and deferred lookups
	 * fall back to a computed default, while feedback lookups fall back to NaN.
	 */
	public record GapLaneAssignments(@Nonnull Map<Object, Double> adjacentLaneYByEdgeKey,
									@Nonnull Map<Object, Double> feedbackSourceLaneYByEdgeKey,
									@Nonnull Map<Object, Double> deferredSourceLaneYByEdgeKey,
									@Nonnull Map<Object, Double> feedbackTargetLaneYByEdgeKey,
									@Nonnull Map<Object, Double> deferredTargetLaneYByEdgeKey) {
		@Nonnull
		public static GapLaneAssignments empty() {
			return new GapLaneAssignments(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
		}

		/**
		 * The default height is above the whole drawing when the target rank is 0, and otherwise
		 * one minEdgeLaneGap above the target rank's top.
		 */
		public double adjacentLaneY(@Nonnull GraphEdgeSpec<?> edge,
									@Nonnull CoordinateAssigner.Placement placement,
									@Nonnull LayeredLayoutSupport.Config config) {
			int gapRank = placement.rankByKey().get(edge.targetKey());
			return adjacentLaneYByEdgeKey.getOrDefault(edge.key(),
					gapRank == 0
							? placement.nodeBounds().y() - config.topLaneMargin()
							: placement.rankTop().get(gapRank) - config.minEdgeLaneGap());
		}

		public double feedbackSourceLaneY(@Nonnull GraphEdgeSpec<?> edge) {
			return feedbackSourceLaneYByEdgeKey.getOrDefault(edge.key(), Double.NaN);
		}

		/**
		 * Both fallbacks give the source rank's bottom plus minEdgeLaneGap. With no rank below,
		 * that value is returned directly. Otherwise resolveLowerGapLaneY is called with one lane
		 * and returns gapTop, which is the same height.
		 */
		public double deferredSourceLaneY(@Nonnull GraphEdgeSpec<?> edge,
										  @Nonnull CoordinateAssigner.Placement placement,
										  @Nonnull LayeredLayoutSupport.Config config) {
			int gapRank = placement.rankByKey().get(edge.sourceKey()) + 1;
			if (!placement.rankTop().containsKey(gapRank)) {
				return placement.rankBottom().get(placement.rankByKey().get(edge.sourceKey())) + config.minEdgeLaneGap();
			}
			return deferredSourceLaneYByEdgeKey.getOrDefault(edge.key(),
					resolveLowerGapLaneY(gapRank, 0, 1, 0, 0, placement, config));
		}

		public double feedbackTargetLaneY(@Nonnull GraphEdgeSpec<?> edge) {
			return feedbackTargetLaneYByEdgeKey.getOrDefault(edge.key(), Double.NaN);
		}

		/**
		 * Uses the same default as adjacentLaneY, based on the target rank.
		 */
		public double deferredTargetLaneY(@Nonnull GraphEdgeSpec<?> edge,
										  @Nonnull CoordinateAssigner.Placement placement,
										  @Nonnull LayeredLayoutSupport.Config config) {
			int gapRank = placement.rankByKey().get(edge.targetKey());
			return deferredTargetLaneYByEdgeKey.getOrDefault(edge.key(),
					gapRank == 0
							? placement.nodeBounds().y() - config.topLaneMargin()
							: placement.rankTop().get(gapRank) - config.minEdgeLaneGap());
		}
	}

	/**
	 * Groups adjacent edges by source node. The rank is kept so that groups can be ordered from
	 * top to bottom.
	 */
	public record AdjacentOrthogonalGroupKey(@Nonnull Object sourceKey, int sourceRank) {
	}

	/**
	 * Declaration order is the last tie-breaker in assignTopPorts, with SOURCE before TARGET, so
	 * reordering the constants changes port order.
	 */
	public enum TopPortRole {
		SOURCE,
		TARGET
	}

	/**
	 * sortX orders the ports along the node's top. otherRank and otherOrder belong to the edge's
	 * far endpoint, and sortOrder holds the sequencer's neighbor order.
	 */
	public record TopPortRequest(@Nonnull GraphEdgeSpec<?> edge,
								 @Nonnull TopPortRole role,
								 double sortX,
								 double sortOrder,
								 int otherRank,
								 int otherOrder,
								 int edgePriority) {
	}

	/**
	 * Lane packing uses priority(), not declaration order.
	 */
	public enum GapLaneRole {
		ADJACENT,
		FEEDBACK_SOURCE,
		DEFERRED_SOURCE,
		FEEDBACK_TARGET,
		DEFERRED_TARGET;

		/**
		 * Lower values choose lanes first: feedback targets, then deferred targets, then feedback
		 * sources, then deferred sources, with adjacent edges last. Only the lower-source bucket
		 * mixes roles, so this order matters there.
		 */
		public int priority() {
			return switch (this) {
				case FEEDBACK_TARGET -> 0;
				case DEFERRED_TARGET -> 1;
				case FEEDBACK_SOURCE -> 2;
				case DEFERRED_SOURCE -> 3;
				case ADJACENT -> 4;
			};
		}
	}

	/**
	 * startX and endX may come in either order; the interval accessors normalize them. approachX
	 * breaks ties between requests of equal width.
	 */
	public record GapLaneRequest(@Nonnull GraphEdgeSpec<?> edge,
								 @Nonnull GapLaneRole role,
								 double startX,
								 double endX,
								 double approachX,
								 int otherRank,
								 int otherOrder,
								 int edgePriority) {
		public double intervalMin() {
			return Math.min(startX, endX);
		}

		public double intervalMax() {
			return Math.max(startX, endX);
		}

		public double spanWidth() {
			return intervalMax() - intervalMin();
		}
	}

	public record HorizontalInterval(double minX, double maxX) {
		public boolean overlaps(double otherMinX, double otherMaxX) {
			// The intervals are closed, so touching endpoints count as an overlap.
			return maxX >= otherMinX && otherMaxX >= minX;
		}
	}

	/**
	 * gapStart..gapEnd is an inclusive range of gaps, where gap r is the space directly above rank
	 * r.
	 */
	public record OuterColumnRequest(@Nonnull GraphEdgeSpec<?> edge,
									 boolean useRight,
									 int gapStart,
									 int gapEnd,
									 double baseX,
									 int otherRank,
									 int otherOrder,
									 int edgePriority) {
		int gapSpan() {
			return gapEnd - gapStart;
		}

		boolean overlaps(@Nonnull OuterColumnRequest other) {
			// The check is inclusive: ranges 1..3 and 3..5 overlap, so their columns are spaced
			// apart.
			return gapEnd >= other.gapStart && other.gapEnd >= gapStart;
		}
	}

	/**
	 * A placed column, kept so that later requests on the same side can be pushed past it.
	 */
	public record OuterColumnPlacement(@Nonnull OuterColumnRequest request, double columnX, int sideIndex) {
	}

	/**
	 * Span bounds for one target/source rank range.
	 */
	public record SpanBounds(double minX, double maxX) {
	}
}
