/*
 * Groups map items into clusters for the clustering library. Each item is projected into a
 * unit-square Mercator space and kept both in a list and in a PointQuadTree. getClusters walks the
 * list in insertion order; for each item not yet visited it searches a square sized by zoom, and
 * returns the item alone if it is the only hit, or else a StaticCluster of all the hits, moving an
 * item out of an earlier cluster when the new centre is no farther away. All access to the list
 * and the tree is synchronized on the tree.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class QuadTreeClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {
	/**
	 * A scale of 1 maps the world onto the unit square, matching the tree's 0..1 bounds.
	 */
	private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

	/**
	 * Each entry wraps one item and also acts as that item's own size-1 cluster when it ends up
	 * alone.
	 */
	private static class ClusterEntry<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
		private final T mClusterItem;
		private final Point mPoint;
		private final LatLng mPosition;
		private Set<T> singleton;

		private ClusterEntry(T clusterItem) {
			mClusterItem = clusterItem;
			mPosition = clusterItem.getPosition();
			mPoint = PROJECTION.toPoint(mPosition);
			singleton = Collections.singleton(clusterItem);
		}

		@Override
		public Set<T> getItems() {
			return singleton;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hashCode use only the wrapped item, so removeItem can build a new entry
			// and still find the stored one.
			return !(o instanceof ClusterEntry) ? false : ((ClusterEntry)o).mClusterItem.equals(this.mClusterItem);
		}

		@Override
		public Point getPoint() {
			return this.mPoint;
		}

		@Override
		public LatLng getPosition() {
			return this.mPosition;
		}

		@Override
		public int getSize() {
			return 1;
		}

		public int hashCode() {
			return this.mClusterItem.hashCode();
		}
	}

	private final Collection<ClusterEntry<T>> items = new ArrayList<ClusterEntry<T>>();
	private final PointQuadTree<ClusterEntry<T>> quadTree = new PointQuadTree(0.0D, 1.0D, 0.0D, 1.0D);

	/**
	 * Returns a square of side widthPoints centred on the point.
	 */
	private Bounds getBounds(Point center, double widthPoints) {
		double halfWidth = widthPoints / 2.0D;
		return new Bounds(center.x - halfWidth, center.x + halfWidth, center.y - halfWidth, center.y + halfWidth);
	}

	/**
	 * Squared distance is enough because it is only compared, never shown.
	 */
	private double distanceSquared(Point a, Point b) {
		return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
	}

	public void addItem(T item) {
		ClusterEntry clusterEntry = new ClusterEntry(item);
		synchronized (this.quadTree) {
			this.items.add(clusterEntry);
			this.quadTree.add(clusterEntry);
		}
	}

	public void addItems(Collection<T> items) {
		Iterator<T> iterator = items.iterator();

		while (iterator.hasNext()) {
			T item = iterator.next();
			this.addItem(item);
		}

	}

	public void clearItems() {
		synchronized (this.quadTree) {
			this.items.clear();
			this.quadTree.clear();
		}
	}

	public Set<? extends Cluster<T>> getClusters(double zoom) {
		int discreteZoom = (int) zoom;
		// For zoom 13.7 the level is 13 and the span is 40 / 8192 / 256, about 0.0000191 units;
		// the world is 256 × 2^13 pixels wide at that level, so the span is 40 screen pixels.
		double zoomSpecificSpan = 40.0D / Math.pow(2.0D, discreteZoom) / 256.0D;
		HashSet<ClusterEntry<T>> visitedCandidates = new HashSet<ClusterEntry<T>>();
		HashSet<Cluster<T>> results = new HashSet<Cluster<T>>();
		HashMap<ClusterEntry<T>, Double> distanceToCluster = new HashMap<ClusterEntry<T>, Double>();
		HashMap<ClusterEntry<T>, StaticCluster<T>> itemToCluster = new HashMap<ClusterEntry<T>, StaticCluster<T>>();
		synchronized (this.quadTree) {
			Iterator<ClusterEntry<T>> iterator = this.items.iterator();

			while (true) {
				if (!iterator.hasNext()) {
					return results;
				}

				ClusterEntry<T> candidate = iterator.next();
				if (!visitedCandidates.contains(candidate)) {
					Bounds searchBounds = this.getBounds(candidate.getPoint(), zoomSpecificSpan);
					Collection<ClusterEntry<T>> searchResults = this.quadTree.search(searchBounds);
					// A candidate found alone is returned as itself; its recorded distance of 0
					// stops any later cluster from claiming it.
					if (searchResults.size() == 1) {
						results.add(candidate);
						visitedCandidates.add(candidate);
						distanceToCluster.put(candidate, 0.0D);
					} else {
						// The cluster sits at the candidate's position, not at the mean of its
						// members.
						StaticCluster<T> cluster = new StaticCluster<T>(candidate.mClusterItem.getPosition());
						results.add(cluster);
						Iterator<ClusterEntry<T>> resultIterator = searchResults.iterator();

						while (resultIterator.hasNext()) {
							ClusterEntry<T> result = resultIterator.next();
							Double existing = distanceToCluster.get(result);
							double distance = this.distanceSquared(result.getPoint(), candidate.getPoint());
							// An item already in a cluster stays there if that centre is strictly
							// closer; on a tie or a shorter distance it is moved out of the old
							// cluster into this one.
							if (existing != null) {
								if (existing < distance) {
									continue;
								}

								itemToCluster.get(result).remove(result.mClusterItem);
							}

							distanceToCluster.put(result, distance);
							cluster.add(result.mClusterItem);
							itemToCluster.put(result, cluster);
						}

						// Every hit is marked visited so none of them starts a cluster later,
						// although a later search can still pull them into its cluster.
						visitedCandidates.addAll(searchResults);
					}
				}
			}
		}
	}

	/**
	 * Returns a new list of the wrapped items, in insertion order.
	 */
	public Collection<T> getItems() {
		ArrayList items = new ArrayList();
		synchronized (this.quadTree) {
			Iterator iterator = this.items.iterator();

			while (iterator.hasNext()) {
				ClusterEntry ci = (ClusterEntry) iterator.next();
				items.add(ci.mClusterItem);
			}

			return items;
		}
	}

	/**
	 * The new entry equals the stored one by its wrapped item, so list and tree removal find it
	 * without the original entry.
	 */
	public void removeItem(T item) {
		ClusterEntry clusterEntry = new ClusterEntry(item);
		synchronized (this.quadTree) {
			this.items.remove(clusterEntry);
			this.quadTree.remove(clusterEntry);
		}
	}
}
