/*
 * Stores one interval guess along a shape, together with its links in the tree. TrajectoryTree
 * creates and attaches nodes and calls follow, which keeps index and minLimitSum consistent down
 * every path. The static follows is the single compatibility test behind canAddWhenLeaf and
 * canInsertBefore, and computeHopSpeed turns two middles and their times into a speed.
 */
package com.lorrorio.code.lib.geo.matching;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Node of a TrajectoryTree: the guess at time t lies in [minLimit, maxLimit] metres along the shape.
 * A branch never moves back, so minLimit is never below the parent's. index counts the guesses on the
 * way from the first root, and minLimitSum adds up their minLimit.
 */
public class TrajectoryNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public TrajectoryNode parent;
    /**
     * Package-private because TrajectoryTree edits this list directly when it inserts, trims or
     * cuts.
     */
    final ArrayList<TrajectoryNode> children = new ArrayList<>();

    public final long t;
    public int index;
    public final float minLimit;
    public final float maxLimit;
    /** m/s, copied from the guess */
    public final float speed;
    /**
     * Recomputed by follow whenever an ancestor's sum or the tree shape above this node changes.
     */
    public double minLimitSum;

    /**
     * The first root: no guess, at 0 m and time 0.
     */
    TrajectoryNode() {
        this.t = 0;
        this.minLimit = 0;
        this.maxLimit = 0;
        this.speed = 0;
    }

    TrajectoryNode(TrajectoryNode parent, ShapeMatchedPositionGuesstimate guess, float minLimit) {
        this.parent = parent;
        this.t = guess.t;
        this.minLimit = minLimit;
        this.maxLimit = guess.max;
        this.speed = guess.getSpeed();
        // Needs the parent's index and minLimitSum already set. Children are still empty here, so
        // only this node is updated.
        follow();
    }

    /**
     * Takes index and minLimitSum from the parent, and hands them down to the children.
     */
    void follow() {
        index = parent.index + 1;
        minLimitSum = parent.minLimitSum + minLimit;
        for (TrajectoryNode child : children) {
            // The recursion goes as deep as the subtree, refreshing every descendant after an
            // insertion moves them under a new node.
            child.follow();
        }
    }

    public float getMiddle() {
        return (minLimit + maxLimit) / 2f;
    }

    /**
     * @return the speed (m/s) from the parent's middle to this middle, or the copied speed for the
     * first node of a branch
     */
    public float computeHopSpeed() {
        // parent.parent == null means the parent is a root, whose middle and time (0 m and 0 for
        // the first root) do not come from a neighbouring guess. A time that does not increase
        // would divide by zero or give a negative speed.
        if (parent == null || parent.parent == null || t <= parent.t) {
            return speed;
        }
        // Example: middles 100 m and 130 m, 2000 ms apart, give 30 * 1000 / 2000 = 15 m/s.
        return (getMiddle() - parent.getMiddle()) * 1000f / (t - parent.t);
    }

    public boolean same(TrajectoryNode node) {
        return t == node.t && minLimit == node.minLimit && maxLimit == node.maxLimit;
    }

    /**
     * A later interval [min1, max1] at t1 follows [min0, max0] at t0 when it comes less than maxDt
     * ms later, is not all behind, and its start is reachable at maxSpeed m/s.
     */
    static boolean follows(long t0, float min0, float max0, long t1, float min1, float max1, float maxSpeed, long maxDt) {
        long dt = t1 - t0;
        // Example: [100, 200] at t0 = 0, maxSpeed 30 and t1 = 2000. The allowed reach is 30 * 2000
        // / 1000 = 60, so min1 may be at most 260 and max1 must be at least 100.
        return dt > 0 && dt < maxDt && max1 >= min0 && min1 - max0 <= maxSpeed * dt / 1000f;
    }

    /**
     * Whether guess could come next if this node were a leaf, whatever its children.
     */
    public boolean canAddWhenLeaf(ShapeMatchedPositionGuesstimate guess, float maxSpeed, long maxDt) {
        return follows(t, minLimit, maxLimit, guess.t, guess.min, guess.max, maxSpeed, maxDt);
    }

    /**
     * Whether guess fits between this node and its children: each child could come next after it.
     * False without children.
     */
    public boolean canInsertBefore(ShapeMatchedPositionGuesstimate guess, float maxSpeed, long maxDt) {
        // The guess cannot start behind this node, so its lower bound is raised to minLimit before
        // testing the children. addNode gives the inserted node this same value.
        float min = Math.max(guess.min, minLimit);
        for (TrajectoryNode child : children) {
            if (!follows(guess.t, min, guess.max, child.t, child.minLimit, child.maxLimit, maxSpeed, maxDt)) {
                return false;
            }
        }
        // Without this check the loop would pass vacuously, and a leaf would accept an insertion.
        return !children.isEmpty();
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Detaches this node and everything below it.
     * @return how many nodes were detached
     */
    int cut() {
        // Counts itself plus every descendant so the tree can subtract the total from its node
        // count. Clearing the children unlinks the subtree in both directions.
        int n = 1;
        for (TrajectoryNode child : children) {
            n += child.cut();
        }
        children.clear();
        parent = null;
        return n;
    }

    @Override
    public String toString() {
        return (int) getMiddle() + "m [" + (int) minLimit + "," + (int) maxLimit + "] #" + index + " at " + t;
    }
}
