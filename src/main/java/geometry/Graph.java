/*
 * Holds the nodes of a weighted directed graph as the list itself and finds a shortest path from
 * source to destination with Dijkstra's method. addNode gives each node an index one above the
 * current largest, and each node keeps its own outgoing edges. findShortestPath resets every
 * node's distance and previous link. It then repeatedly relaxes the current node's edges, moves
 * that node to visited, and picks the nearest unvisited node as the next current node. When the
 * destination is picked, it follows the previous links back to the source. The visited and
 * unvisited lists are rebuilt on every search and are read by toString.
 */
package geometry;

import android.util.Log;

import com.google.android.gms.common.internal.Objects;

import java.util.ArrayList;
import java.util.Collections;

public class Graph
    extends ArrayList<Graph.Node>
{
    /**
     * Both must be set, and both must already be in this list, before findShortestPath runs;
     * contains uses Node.equals, which Node does not override, so the check is by identity.
     */
    public Node source;
    public Node destination;
    /**
     * Working lists of the most recent search; findShortestPath replaces both at its start.
     */
    public ArrayList<Node> unvisited;
    public ArrayList<Node> visited;

    private boolean running;
    /**
     * Wall-clock limit for one search, checked at the end of each round; defaults to 60 and is
     * changed through setTimeoutSeconds.
     */
    private int timeoutSeconds;
    private long startTime;

    public Graph() {
        running = false;
        timeoutSeconds = 60;
        startTime = 0;

        source = null;
        destination = null;

        unvisited = new ArrayList<>();
        visited = new ArrayList<>();
    }

    /**
     * A null node is not added and null is returned. Indices do not fill gaps: with nodes at 1, 2
     * and 5 the new node gets 6, and the first node gets 1. Adding the same node twice stores it
     * twice under a new index.
     */
    public Node addNode(Node _node) {
        if (_node == null)
            return null;

        int mx = 0;
        for (Node n: this) {
            if (n.index > mx)
                mx = n.index;
        }

        // if you have more than 2Bil vertices, deal with it

        _node.index = mx + 1;
        add(_node);
        return _node;
    }

    /**
     * Throws if source or destination is unset or not in the graph, if no remaining node is
     * reachable, or on timeout. Otherwise returns the nodes from source to destination, both
     * included.
     */
    public ArrayList<Node> findShortestPath()
        throws Exception
    {
        ArrayList<Node> shortestPath = new ArrayList<>();

        if (source == null) {
            throw new Exception("Source node not defined");
        }
        if (!contains(source)) {
            throw new Exception("Source node not in graph");
        }

        if (destination == null) {
            throw new Exception("Destination node not defined");
        }
        if (!contains(destination)) {
            throw new Exception("Destination node not in graph");
        }

        startTime = System.currentTimeMillis();
        unvisited = new ArrayList<Node>();
        visited = new ArrayList<Node>();

        for (Node gNode: this) {
            // Double.MAX_VALUE marks a node as not yet reached; Node.toString prints UNVISITED for
            // exactly this value.
            gNode.distance = Double.MAX_VALUE; // due to the infinite units
            gNode.previous = null;
            if (gNode.equals(source))
                gNode.distance = 0;

            unvisited.add(gNode);
        }

        Node cNode = source;
        // Used only in the debug log.
        int round = 0;
        while (unvisited.size() > 0) {
            round++;

            Log.d("DijkstraGraph", "Round: " + round);
            Log.d("DijkstraGraph", "Point: " + cNode.toString());

            for (Edge edge: cNode.edges) {
                StringBuilder lString = new StringBuilder();
                lString.append("Conn with ")
                    .append(edge.target.index)
                    .append(": ");

                // Skips a target whose best path so far already runs through cNode, such as a
                // second edge from cNode to the same target; Objects.equal also accepts a null
                // previous.
                if (Objects.equal(edge.target.previous, cNode)) {
                    lString.append("SKIP, NO RETURN");
                } else if (visited.contains(edge.target)) {
                    lString.append("SKIP, ALREADY VISITED");
                } else {
                    // Relaxation: with cNode at 2.0 and edge weight 1.5 the candidate is 3.5,
                    // which replaces a target distance of MAX_VALUE or 4.0 but not 3.0. Only a
                    // strictly smaller value updates, so on ties the first predecessor stays.
                    double rDist = cNode.distance + edge.weight;
                    if (rDist < edge.target.distance) {
                        edge.target.distance = rDist;
                        edge.target.previous = cNode;
                    }

                    lString.append("DONE");
                }

                Log.d("DijkstraGraph", lString.toString());
            }

            // Debug dump only: an x marks the current node, and distances are rounded to one
            // decimal.
            for (Node gNode: unvisited) {
                String d = "";
                if (gNode.equals(cNode)) {
                    d += "x ";
                }
                d += gNode.index + ": " + Math.round(gNode.distance * 10.) / 10.;

                Log.d("DijkstraGraph", d);
            }

            // cNode must leave unvisited before the minimum search, so it can never be picked
            // again.
            unvisited.remove(cNode);
            visited.add(cNode);

            double min = Double.MAX_VALUE;
            Node rNode = null;

            // Strict < means nodes still at MAX_VALUE are never chosen, and on equal distances the
            // node earliest in list order wins.
            for (Node uNode: unvisited) {
                if (uNode.distance < min) {
                    rNode = uNode;
                    min = uNode.distance;
                }
            }

            // rNode stays null when every remaining node is still at MAX_VALUE, so none of them
            // can be reached from the visited nodes.
            if (rNode == null) {
                throw new Exception("Destination not reachable");
            }

            // The destination counts as settled as soon as it is the nearest unvisited node; its
            // own edges are never relaxed.
            if (rNode.equals(destination)) {
                // found shortest path
                //   reverse-trace the path back to source
                //   now build forward path

                Node node = destination;
                // The source's previous is null, so the walk stops there; a walk D, B, A is
                // reversed to A, B, D.
                while (node != null) {
                    shortestPath.add(node);
                    node = node.previous;
                }
                Collections.reverse(shortestPath);
                break;
            }

            Log.d("DijkstraGraph", "Continue with: " + rNode.index);

            // fire next round

            cNode = rNode;

            // Elapsed milliseconds are compared with the limit in milliseconds; the default 60
            // gives 60000.
            long currentTime = System.currentTimeMillis();
            if (currentTime - startTime > timeoutSeconds * 1000) {
                throw new Exception("Timed out");
            }
        }

        return shortestPath;
    }

    /**
     * A vertex. distance and previous are scratch state that each findShortestPath overwrites;
     * data is a caller payload that this class never reads.
     */
    public static class Node {
        public int index;
        public double distance;
        public Node previous;
        public ArrayList<Edge> edges;
        public Object data;

        public Node() {
            index = 0;

            distance = 0;

            previous = null;
            edges = new ArrayList<>();
            data = null;
        }

        /**
         * Edges are directed and stored only on this node, so an undirected link needs addEdge on
         * both ends; duplicate edges are allowed.
         */
        public void addEdge(Node _target, double _cost, Object _data) {
            edges.add(new Edge(_target, _cost, _data));
        }

        /**
         * Returns the first edge whose target is _target by identity, or null if there is none.
         */
        public Edge findEdge(Node _target) {
            for (Edge edge: edges) {
                if (edge.target.equals(_target)) {
                    return edge;
                }
            }
            return null;
        }

        /**
         * Produces text such as "3: (4,7) 2.5", meaning index, edge target indices, and distance
         * rounded to one decimal.
         */
        @Override
        public String toString() {
            StringBuilder el = new StringBuilder();
            for (Edge edge: edges) {
                if (el.length() > 0)
                    el.append(",");
                if (edge.target == null)
                    continue;
                el.append(edge.target.index);
            }

            StringBuilder b = new StringBuilder();
            b.append(index)
                .append(": (")
                .append(el.toString())
                .append(") ");

            if (distance == Double.MAX_VALUE) {
                b.append("UNVISITED");
            } else {
                b.append(Math.round(distance * 10.) / 10.);
            }

            return b.toString();
        }
    }

    /**
     * Directed link to target; the search adds weight to the source node's distance, and data is
     * an unread payload.
     */
    public static class Edge {
        public Node target;
        public double weight;
        public Object data;

        public Edge(Node _target, double _cost, Object _data) {
            target = null;
            weight = 0;

            data = null;

            target = _target;
            weight = _cost;
            data = _data;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(target.index)
                .append("(")
                .append(weight)
                .append(")");

            return b.toString();
        }
    }

    /**
     * The limit is checked only at the end of a round, so the round in progress is not cut short.
     */
    public void setTimeoutSeconds(int _seconds) {
        timeoutSeconds = _seconds;
    }

    /**
     * Produces text such as "5 nodes, V(2) U(3) ", with counts taken from the most recent search.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(size())
            .append(" nodes")
            .append(", V(")
            .append(visited.size())
            .append(") U(")
            .append(unvisited.size())
            .append(") ")
        ;

        return b.toString();
    }
}
