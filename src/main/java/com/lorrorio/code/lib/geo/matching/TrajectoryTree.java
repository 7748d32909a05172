/*
 * Keeps competing branches of shape-matched guesses under a root that can move. Callers add
 * guesses with addNode or branchAtRoot and prune with killMyBranch. They then call update before
 * reading leaves, best or counts, or iterating, because only update rebuilds those. trimRoot uses
 * best to move the root down a single path. Between updates, attach adjusts nodes and tMax, and
 * killMyBranch adjusts nodes.
 */
package com.lorrorio.code.lib.geo.matching;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tree of the ways a vehicle may have gone along a shape: each leaf ends a branch of guesses, and best
 * is the leaf with the most guesses (then the lowest minLimitSum, then the latest). Leaves, node count
 * and best are refreshed by update(); killMyBranch only detaches nodes (their parent becomes null).
 */
public class TrajectoryTree implements Iterable<TrajectoryNode>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * metres of history trimRoot keeps behind the best while trimming down
     */
    protected final float tMin;
    /**
     * metres behind the best past which trimRoot drops the root
     */
    protected final float maxBackDistance;

    /**
     * After trimRoot this is a former guess node that keeps its index and minLimitSum, so scores
     * stay comparable with those before the trim.
     */
    public TrajectoryNode root;
    public TrajectoryNode best;
    /** latest timestamp in the tree, 0 when empty */
    public long tMax;

    /**
     * Filled only by update. It may still hold nodes detached since then, which the iterator skips
     * by their null parent.
     */
    protected final ArrayList<TrajectoryNode> leaves = new ArrayList<>();
    protected int nodes;

    public TrajectoryTree(float tMin, float maxBackDistance) {
        this.tMin = tMin;
        this.maxBackDistance = maxBackDistance;
        // Field initializers run before the constructor body, so leaves already exists when clear
        // empties it.
        clear();
    }

    public void clear() {
        root = new TrajectoryNode();
        best = null;
        tMax = 0;
        leaves.clear();
        // The fresh root counts as one node, matching update, which counts the root as well.
        nodes = 1;
    }

    public long getTimestamp() {
        return tMax;
    }

    /**
     * @return the earliest timestamp below the root, tMax when there is none
     */
    public long getEarliestTimestamp() {
        long earliest = tMax;
        for (TrajectoryNode child : root.children) {
            // Looks only one level down. Because follows demands a positive time step along each
            // branch, the root's children hold the earliest times.
            earliest = Math.min(earliest, child.t);
        }
        return earliest;
    }

    /**
     * The leaves as of the last update(), or the root alone while it has no children. Leaves killed
     * since are skipped, so killMyBranch may run inside the loop, and so may addNode.
     */
    @Override
    public Iterator<TrajectoryNode> iterator() {
        // A copy is taken so that update or addNode running during the loop cannot disturb it.
        // With no leaves, the root stands in, so the loop always has a node to visit.
        final TrajectoryNode[] snapshot = leaves.isEmpty() ? new TrajectoryNode[] {root} : leaves.toArray(new TrajectoryNode[0]);

        return new Iterator<TrajectoryNode>() {
            int i;

            @Override
            public boolean hasNext() {
                // Detached nodes have a null parent. The root also has none, so it is kept by
                // identity. A leaf that addNode has since turned into an inner node is still
                // returned.
                while (i < snapshot.length && snapshot[i].parent == null && snapshot[i] != root) {
                    i++;
                }
                return i < snapshot.length;
            }

            @Override
            public TrajectoryNode next() {
                // Calls hasNext so that leaves killed since the last check are skipped before
                // reading.
                hasNext();
                return snapshot[i++];
            }
        };
    }

    /**
     * Detaches the node with its subtree, and its ancestors up to the first one with other children
     * (the root stays). Nothing happens to a node already killed.
     */
    public void killMyBranch(TrajectoryNode node) {
        if (node.parent == null) {
            return;
        }
        // Climbs while the parent has this node as its only child, so the whole chain goes instead
        // of leaving an empty stub. Example: root→A→B→C, each with one child: killing C removes A
        // and everything below it.
        while (node.parent != root && node.parent.children.size() == 1) {
            node = node.parent;
        }
        node.parent.children.remove(node);
        // cut returns the size of the removed subtree. tMax, leaves and best keep their old values
        // until update.
        nodes -= node.cut();
    }

    /**
     * Adds guess below parent: as a new leaf, or else between parent and all its children, which
     * then move one index down.
     */
    public void addNode(TrajectoryNode parent, ShapeMatchedPositionGuesstimate guess, boolean asLeaf) {
        // Clamping to the parent's minLimit keeps each node from starting behind its parent along
        // the shape.
        TrajectoryNode node = new TrajectoryNode(parent, guess, Math.max(guess.min, parent.minLimit));

        if (!asLeaf) {
            // The children move under the new node, so the index of every moved node rises by one.
            node.children.addAll(parent.children);
            parent.children.clear();
            for (TrajectoryNode child : node.children) {
                child.parent = node;
            }
            // Runs again because the constructor's follow ran before the children were moved here.
            node.follow();
        }
        attach(parent, node);
    }

    /**
     * Starts a new branch at the root, from the guess as it is.
     */
    public void branchAtRoot(ShapeMatchedPositionGuesstimate guess) {
        // Uses guess.min as it is. Unlike addNode, it does not clamp to the root's minLimit, which
        // trimRoot may have raised above 0.
        attach(root, new TrajectoryNode(root, guess, guess.min));
    }

    private void attach(TrajectoryNode parent, TrajectoryNode node) {
        parent.children.add(node);
        nodes++;
        // tMax only grows here. Only update can lower it again after removals.
        tMax = Math.max(tMax, node.t);
    }

    /**
     * Refreshes leaves, node count, tMax and best from the root down.
     */
    public void update() {
        leaves.clear();
        best = null;
        nodes = 0;
        tMax = 0;
        ArrayDeque<TrajectoryNode> todo = new ArrayDeque<>();
        // Walks depth-first with an explicit stack, so deep branches do not grow the call stack.
        // Children are pushed in order, so each node's last child is visited first.
        todo.push(root);
        while (!todo.isEmpty()) {
            TrajectoryNode node = todo.pop();
            nodes++;
            tMax = Math.max(tMax, node.t);
            if (node.isLeaf()) {
                // A lone root is a leaf but not a guess, so it is neither listed nor made best.
                if (node != root) {
                    leaves.add(node);
                    if (better(node, best)) {
                        best = node;
                    }
                }
            } else {
                for (TrajectoryNode child : node.children) {
                    todo.push(child);
                }
            }
        }
    }

    /**
     * More guesses win, then the lower minLimitSum (less way to go), then the later one.
     */
    private static boolean better(TrajectoryNode node, TrajectoryNode than) {
        // Example: two leaves with index 5 and sums 300 and 280; the second wins. With equal sums,
        // the later t wins.
        if (than == null) {
            return true;
        } else if (node.index != than.index) {
            return node.index > than.index;
        } else if (node.minLimitSum != than.minLimitSum) {
            return node.minLimitSum < than.minLimitSum;
        } else {
            return node.t > than.t;
        }
    }

    /**
     * Moves the root down to its only child, dropping the old root, once the best hangs more than
     * maxNodes nodes or maxBackDistance metres below it. It goes on down to keepNodes nodes while tMin
     * metres stay behind the best, and always leaves at least minNodes nodes. A root with several
     * children stays, so no branch is lost, and indexes stay as they are.
     */
    public void trimRoot(int minNodes, int keepNodes, int maxNodes) {
        boolean trimming = false;

        // Stops at a fork, and also when there is no best, for example before the first update.
        while (best != null && root.children.size() == 1) {
            TrajectoryNode next = root.children.get(0);
            // The number of guesses from the root down to the best, the root itself excluded.
            int below = best.index - root.index;

            if (below <= minNodes) {
                break;
            }
            // Once a hard limit is crossed, trimming stays true, so dropping continues past the
            // limits. It stops at keepNodes, or when the next root would sit less than tMin behind
            // the best. Example: minNodes 5, keepNodes 20, maxNodes 50 and below 51: roots drop
            // until below is 20, unless the tMin condition stops it earlier.
            if (below > maxNodes || best.getMiddle() - root.getMiddle() > maxBackDistance) {
                trimming = true;
            } else if (!trimming || below <= keepNodes || best.getMiddle() - next.getMiddle() < tMin) {
                break;
            }
            // The old root is unlinked in both directions and taken off the count. leaves and best
            // are untouched, since they lie below the new root.
            root.children.clear();
            next.parent = null;
            root = next;
            nodes--;
        }
    }

    public TrajectoryNode getBest() {
        return best;
    }

    public boolean hasBest() {
        return best != null;
    }

    /**
     * @return the index of the best, the guesses on its way from the first root, 0 without best
     */
    public long getBestScore() {
        return best == null ? 0 : best.index;
    }

    /**
     * @return the number of leaves as of the last update(), the root not counted
     */
    public int getNumberOfLeaves() {
        return leaves.size();
    }

    /**
     * Indexes the leaves as of the last update, so it can return a node detached since then.
     */
    public TrajectoryNode get(int leaf) {
        return leaves.get(leaf);
    }

    public int getNumberOfNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        return nodes + " nodes, " + leaves.size() + " leaves" + (best == null ? "" : ", best " + best);
    }
}
