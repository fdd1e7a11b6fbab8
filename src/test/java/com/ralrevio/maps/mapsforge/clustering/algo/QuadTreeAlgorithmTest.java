/*
 * Builds BWahooligan riders at chosen positions, hands them to QuadTreeAlgorithm and checks the
 * clusters it returns at a given zoom by their sorted sizes. Items stay in the algorithm between
 * calls, so getClusters can be asked at several zooms. clearItems and removeItem change what later
 * calls see.
 */
package com.ralrevio.maps.mapsforge.clustering.algo;

import static org.junit.Assert.assertEquals;

import com.ralrevio.bolt.service.maps.BWahooligan;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.maps.mapsforge.clustering.Cluster;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Clustering of the posse markers (BPosseManager's algorithm over its riders).
 */
public class QuadTreeAlgorithmTest {

    private static BWahooligan rider(int id, double lat, double lon) {
        BWahooligan rider = new BWahooligan(id, "r" + id);
        rider.update(0, new GeoLocation(lat, lon));
        return rider;
    }

    /**
     * Sorted cluster sizes.
     */
    private static List<Integer> sizes(Set<? extends Cluster<BWahooligan>> clusters) {
        List<Integer> sizes = new ArrayList<>();
        for (Cluster<BWahooligan> cluster : clusters) {
            sizes.add(cluster.getSize());
        }
        // Sorting makes the comparison independent of the Set's iteration order.
        Collections.sort(sizes);
        return sizes;
    }

    @Test
    public void nearRidersShareAClusterAndFarOnesOnlyWhenZoomedOut() {
        QuadTreeAlgorithm<BWahooligan> algorithm = new QuadTreeAlgorithm<>();
        // Two riders 20 m apart, a third about 50 km away.
        algorithm.addItems(Arrays.asList(rider(1, 51.5, -0.1), rider(2, 51.5, -0.0997), rider(3, 51.95, -0.1)));

        // At zoom 15 the two close riders form one cluster of 2 and the far one a cluster of 1; at
        // zoom 5 all three share one cluster.
        assertEquals(Arrays.asList(1, 2), sizes(algorithm.getClusters(15)));
        assertEquals(Collections.singletonList(3), sizes(algorithm.getClusters(5)));

        algorithm.clearItems();
        assertEquals(0, algorithm.getClusters(15).size());
    }

    @Test
    public void aRiderInReachOfTwoClustersJoinsTheNearerOne() {
        // At zoom 10 the search square is 100 px of a 256 * 1024 px world, about 0.137 degrees of
        // longitude. B is 0.45 of that from A and 0.35 from C: in reach of both, nearer to C.
        double span = 360.0 * QuadTreeAlgorithm.MAX_DISTANCE_PX / 256 / 1024;
        BWahooligan a = rider(1, 0, 0);
        BWahooligan c = rider(3, 0, 0.8 * span);
        BWahooligan b = rider(2, 0, 0.45 * span);
        QuadTreeAlgorithm<BWahooligan> algorithm = new QuadTreeAlgorithm<>();
        algorithm.addItems(Arrays.asList(a, c, b));

        Set<? extends Cluster<BWahooligan>> clusters = algorithm.getClusters(10);
        // The clusters are {A} and {B, C}: B joins C, 0.35 span away, and not A, 0.45 span away.
        assertEquals(Arrays.asList(1, 2), sizes(clusters));
        for (Cluster<BWahooligan> cluster : clusters) {
            if (cluster.getSize() == 2) {
                assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(cluster.getItems()));
            }
        }

        // With A removed, B and C remain and form one cluster of 2 at zoom 10.
        algorithm.removeItem(a);
        assertEquals(Collections.singletonList(2), sizes(algorithm.getClusters(10)));
    }
}
