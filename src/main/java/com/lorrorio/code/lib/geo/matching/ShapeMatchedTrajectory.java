/*
 * Keeps a tree of candidate trajectories along a shape and decides where each new timed,
 * speed-tagged chain of clipped candidates fits. insert turns each candidate into a
 * ShapeMatchedPositionGuesstimate. It then either attaches it to every node that accepts it
 * (lazyBranches) or walks ancestors in backtrack, falling back to a new branch at the root.
 * cleanUpAfterInsert refreshes the tree, drops stale nodes, merges duplicate leaves and trims, and
 * the outcome is classified against the best node from before the call. getBranch, getBestBranch
 * and guess read nodes back as guesstimates according to mode.
 */
package com.lorrorio.code.lib.geo.matching;

import com.lorrorio.code.lib.base.Deck;
import com.lorrorio.code.lib.base.TimestampedData;

import java.io.Serializable;
import java.util.logging.Logger;

public class ShapeMatchedTrajectory implements TimestampedData, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ShapeMatchedTrajectory.class.getName());
    /**
     * maximum speed in m/s
     */
    public static final float MAX_SPEED = 25f;
    /**
     * maximum number of nodes before pruning
     */
    public static final int TOO_MANY_NODES = 234;
    /**
     * default sufficient number of positions
     */
    public static final int SUFFICIENT_NB_POSITION = 16;
    /**
     * keep history long enough...
     */
    public static final long KEEP_DURATION = 30000;
    /**
     * lower bound of maxDt in ms
     */
    public static final long MIN_MAX_DT = 40000;

    /**
     * Chooses how guess turns a node into a guesstimate; both use the node's middle and differ
     * only in the speed reported.
     */
    public static enum NodeToPosWithSpeed {
        /*
         * + fast
         * - just a naive middle of the interval and the expected speed at creation time
         */
        NAIVE_MIDDLE_POS_AND_COPY_SPEED,
        /*
         * - computes the hop speed of the node
         */
        NAIVE_MIDDLE_POS_AND_INSTANT_SPEED_TO_NEXT
    }
    /**
     * Outcome of insert or dryRun; insert picks among the first five by comparing the best node
     * and its index before and after the call.
     */
    public static enum InsertResult {
        /**
         * no constraint that passes initial filters
         */
        NOTHING,
        /**
         * the new best node is a child of the previous best
         */
        MOVE_ALONG,
        /**
         * the best node moved to another branch
         */
        JUMP,
        /**
         * same best node, but its index changed
         */
        TIMETRAVEL,
        /**
         * same best node with the same index
         */
        WHATEVER,
        /**
         * a dry run found a node that could take the position
         */
        COULD_BE
    }

    /**
     * Holds all nodes; this class changes it only through addNode, branchAtRoot, killMyBranch,
     * update, trimRoot and clear.
     */
    protected final TrajectoryTree tree;

    protected NodeToPosWithSpeed mode;

    /** m/s */
    protected float maxSpeed;

    /**
     * milliseconds default to MIN_MAX_DT, expand with bigger dt
     */
    protected long maxDt = MIN_MAX_DT;

    /**
     * how far (m) to look back for my parents
     */
    protected float maxBacktrackDistance = 80;

    /**
     * how many nodes to look back for my parents (as long as maxBacktrackDistance - or time - allows)
     */
    protected int backtrackNodes = 10;

    /**
     * treshold for triggering a drop of non-best branches
     */
    protected int tooManyNodes;
    protected int sufficientNbPos;
    /**
     * Integer division, so the default 16 gives 4.
     */
    protected int minNbPos;

    /**
     * how long (ms) to keep branches
     */
    protected long keepDuration;

    public ShapeMatchedTrajectory(float tMin, float maxBackDistance) {
        this(MAX_SPEED, TOO_MANY_NODES, SUFFICIENT_NB_POSITION, KEEP_DURATION, tMin, maxBackDistance);
    }

    public ShapeMatchedTrajectory(float maxSpeed, int tooManyNodes, int sufficientNbPos, long keepDuration, float tMin, float maxBackDistance) {
        tree = new TrajectoryTree(tMin, maxBackDistance);

        mode = NodeToPosWithSpeed.NAIVE_MIDDLE_POS_AND_COPY_SPEED;

        this.maxSpeed = maxSpeed;
        this.tooManyNodes = tooManyNodes;
        this.sufficientNbPos = sufficientNbPos;
        this.minNbPos = sufficientNbPos / 4;
        this.keepDuration = keepDuration;
    }

    @Override
    public long getTimestamp() {
        return tree.getTimestamp();
    }

    /**
     * @return the earliest timestamp of the tree
     */
    public long getEarliestTimestamp() {
        return tree.getEarliestTimestamp();
    }

    protected void killBranch(TrajectoryNode node) {
        tree.killMyBranch(node);
    }

    /**
     * A null chain returns NOTHING without touching the tree. oldBest, its index and the tree
     * timestamp are captured before any change, so every candidate in the chain is judged against
     * the same starting state and shares the same t and speed.
     */
    public InsertResult insert(ShapeMatchGuesstimator.Clipped candidates, long t, float speed) {
        if (candidates == null) {
            return InsertResult.NOTHING;
        }

        InsertResult result;
        boolean inserted = false;

            TrajectoryNode oldBest = tree.getBest();
            int oldIndex = oldBest == null ? 0 : oldBest.index;
            long treeTimestamp = tree.getTimestamp();
            do {
                ShapeMatchedPositionGuesstimate npc = new ShapeMatchedPositionGuesstimate(t, speed, candidates);

                // lazyBranches goes first; only when it places nothing does each node yielded by
                // the tree get a backtrack attempt. A fresh rollbackGuard per candidate lets
                // backtrack place that candidate under a given ancestor, or the root, at most
                // once.
                if (lazyBranches(npc, treeTimestamp)) {
                    inserted = true;
                } else {
                    Deck<TrajectoryNode> rollbackGuard = new Deck<>();

                    for (TrajectoryNode branch : tree) {
                        inserted |= backtrack(branch, npc, rollbackGuard);
                    }
                }
                candidates = candidates.next();
            } while (candidates != null);

            if (inserted) {
                cleanUpAfterInsert();

                // With no previous best any insert counts as MOVE_ALONG. If the best is the same
                // node but its index went from 3 to 4, the result is TIMETRAVEL. If the new best's
                // parent is the old best, it is MOVE_ALONG; otherwise it is JUMP.
                if (oldBest == null) {
                    result = InsertResult.MOVE_ALONG;
                } else {
                    if (oldBest == tree.best) {
                        if (oldIndex == tree.best.index) {
                            result = InsertResult.WHATEVER;
                        } else {
                            result = InsertResult.TIMETRAVEL;
                        }
                    } else if (tree.best.parent == oldBest) {
                        result = InsertResult.MOVE_ALONG;
                    } else {
                        result = InsertResult.JUMP;
                    }
                }
            } else {
                result = InsertResult.NOTHING;
            }


        return result;
    }

    /**
     * update runs first so pruning and merging see current timestamps and leaves, and again after
     * each step that removed something, before trimTree and pruneTree.
     */
    protected void cleanUpAfterInsert() {
        tree.update();

        int dirty = pruneOld();
        if (dirty > 0) {
            tree.update();
        }
        dirty = merge();
        if (dirty > 0) {
            tree.update();
        }
        trimTree();
        pruneTree();
    }

    protected void trimTree() {
        tree.trimRoot(3, 6, 12);
    }

    /**
     * maxDt grows by how far dt exceeds the tree's tMax, plus MIN_MAX_DT: with tMax 100000 and dt
     * 130000 it becomes 70000; any dt up to tMax gives MIN_MAX_DT.
     */
    public void setMaxDt(long dt) {
        if (dt > tree.tMax) {
            maxDt = dt - tree.tMax + MIN_MAX_DT;
        } else {
            maxDt = MIN_MAX_DT;
        }
    }

    /**
     * Climbs from branch toward the root looking for the first node that can take npc as a child.
     * The climb goes on while the middle has dropped less than maxBacktrackDistance below the
     * starting middle, or fewer than backtrackNodes steps were taken, and stops once a node is
     * maxDt or more older than npc. It returns false when the node reached is already in
     * rollbackGuard, so one candidate is never added twice under the same node.
     */
    protected boolean backtrack(TrajectoryNode branch,
                                  ShapeMatchedPositionGuesstimate npc,
                                  Deck<TrajectoryNode> rollbackGuard) {
        int step = 0;
        float backDistance = branch.getMiddle();

        while (branch != null && (backDistance - branch.getMiddle() < maxBacktrackDistance || step < backtrackNodes)
                && npc.t - branch.t < maxDt) {
            if (rollbackGuard.contains(branch)) {
                return false;
            }
            if (branch.canAddWhenLeaf(npc, maxSpeed, maxDt)) {
                rollbackGuard.addLastUnsafe(branch); // make sure we don't jump branches

                tree.addNode(branch, npc, !branch.canInsertBefore(npc, maxSpeed, maxDt));
                return true;
            } else {
                branch = branch.parent;
                step++;
            }
        }

        // No ancestor fit, so a new branch starts at the root, at most once per candidate because
        // of the guard.
        if (rollbackGuard.contains(tree.root)) {
            return false;
        } else {
            rollbackGuard.addLastUnsafe(tree.root); // make sure we don't jump branches
            tree.branchAtRoot(npc);

            return true;
        }

    }

    /**
     * Uses the same candidate walk as insert but never changes the tree. It checks each node only
     * with canAddWhenLeaf, with no backtracking, and returns COULD_BE at the first fit.
     */
    public InsertResult dryRun(ShapeMatchGuesstimator.Clipped candidates, long t, float speed) {
        if (candidates == null) {
            return InsertResult.NOTHING;
        }

        do {
            for (TrajectoryNode branch : tree) {
                ShapeMatchedPositionGuesstimate npc = new ShapeMatchedPositionGuesstimate(t, speed, candidates);

                if (branch.canAddWhenLeaf(npc, maxSpeed, maxDt)) {
                    return InsertResult.COULD_BE;
                }
            }

            candidates = candidates.next();
        } while (candidates != null);

        return InsertResult.NOTHING;
    }


    /**
     * A position more than maxDt after the tree's last timestamp always starts a fresh branch at
     * the root. Otherwise npc is added under every node that accepts it, so one candidate can
     * extend several branches at once.
     */
    protected boolean lazyBranches(ShapeMatchedPositionGuesstimate npc, long treeTimestamp) {
        boolean inserted = false;

        if (npc.t - treeTimestamp > maxDt) {
            tree.branchAtRoot(npc);
            inserted = true;
        } else {
            for (TrajectoryNode branch : tree) {
                if (branch.canAddWhenLeaf(npc, maxSpeed, maxDt)) {
                    tree.addNode(branch, npc, true);
                    inserted = true;
                }
            }
        }

        return inserted;
    }

    /**
     * Compares leaves pairwise by tree.get position and kills one of each pair that same reports
     * as equal. The leaf count is read once, so killed leaves stay in range until the caller runs
     * update. Returns the number of matching pairs, which cleanUpAfterInsert uses to decide on
     * another update.
     */
    public int merge() {
        int dirty = 0;
        int leaves = tree.getNumberOfLeaves();

        if (leaves < 2) {
            // 1 leaf - nothing to merge
            // 0 leaves - root is the only node
            return 0;
        }

        for (int i = 0, m = leaves - 1; i < m; i++) {
            TrajectoryNode survivor = tree.get(i);
            if (survivor.parent == null) {
                // nodes without a parent are not merged
                continue;
            }
            for (int k = i + 1; k < leaves; k++) {
                TrajectoryNode other = tree.get(k);
                if (other.parent == null) {
                    break;
                }
                // If survivor has index 5 and other has index 7, survivor is killed and the scan
                // moves to the next i. With equal indexes and sums 2.0 and 3.5, other is killed
                // and the same survivor keeps scanning.
                if (survivor.same(other)) {
                    dirty++;
                    /*
                     * higher index wins, otherwise lower sum is better
                     * on tie keep the later one
                     */
                    if (survivor.index < other.index) {
                        tree.killMyBranch(survivor);
                        break;
                    } else if (other.index < survivor.index) {
                        tree.killMyBranch(other);
                    } else if (survivor.minLimitSum < other.minLimitSum) {
                        tree.killMyBranch(other);
                    } else {
                        tree.killMyBranch(survivor);
                        break;
                    }
                }
            }
        }

        return dirty;
    }

    public ShapeMatchedPositionGuesstimate[] getBestBranch() {
        return getBranch(tree.getBest());
    }

    /**
     * Walks from focus up to, but not including, the parentless root, prepending so the result
     * runs oldest first; a root focus yields an empty array.
     */
    public ShapeMatchedPositionGuesstimate[] getBranch(TrajectoryNode focus) {
        Deck<ShapeMatchedPositionGuesstimate> branch = new Deck<>();

        while (focus.parent != null) {
            ShapeMatchedPositionGuesstimate guess = guess(focus);

            branch.addFirstUnsafe(guess);
            focus = focus.parent;
        }

        return branch.toArray(new ShapeMatchedPositionGuesstimate[branch.size()]);
    }

    /**
     * Fills array from its end backwards, so the newest node lands last. A branch longer than the
     * array keeps only its newest array.length nodes and returns array itself. A shorter one is
     * copied into a right-sized array: length 5 with 3 nodes stops at index 2 and returns elements
     * 2 to 4.
     */
    public ShapeMatchedPositionGuesstimate[] getBestBranch(ShapeMatchedPositionGuesstimate[] array) {
        TrajectoryNode focus = tree.getBest();
        int index = array.length;

        while (focus.parent != null && index > 0) {
            array[--index] = guess(focus);
            focus = focus.parent;
        }

        if (index > 0) {
            ShapeMatchedPositionGuesstimate[] ret = new ShapeMatchedPositionGuesstimate[array.length - index];

            System.arraycopy(array, index, ret, 0, ret.length);

            return ret;
        } else {
            return array;
        }
    }

    /**
     * Speed is either the node's stored speed or computeHopSpeed, depending on mode; time, limits
     * and middle come straight from the node.
     */
    public ShapeMatchedPositionGuesstimate guess(TrajectoryNode node) {
        ShapeMatchedPositionGuesstimate npc;

        switch (mode) {
            case NAIVE_MIDDLE_POS_AND_INSTANT_SPEED_TO_NEXT: npc = new ShapeMatchedPositionGuesstimate(node.t, node.minLimit, node.maxLimit, node.getMiddle(), node.computeHopSpeed());
                break;
            default:
            case NAIVE_MIDDLE_POS_AND_COPY_SPEED: npc = new ShapeMatchedPositionGuesstimate(node.t, node.minLimit, node.maxLimit, node.getMiddle(), node.speed);
                break;
        }

        return npc;
    }

    /**
     * With one leaf or none nothing changes; otherwise every node the tree yields except the best
     * is killed, then the tree is refreshed.
     */
    protected void keepBestKillTheRest() {
        if (tree.getNumberOfLeaves() > 1) {
            TrajectoryNode best = tree.getBest();

            for (TrajectoryNode branch : tree) {
                if (branch != best) {
                    killBranch(branch);
                }
            }

            tree.update();
        }
    }

    /**
     * Kills each node the tree yields whose time lags the tree timestamp by more than keepDuration
     * (30000 ms by default) and returns how many were killed.
     */
    public int pruneOld() {
        int pruned = 0;

        for (TrajectoryNode branch : tree) {
            if (tree.getTimestamp() - branch.t > keepDuration) {
                killBranch(branch);
                pruned++;
            }
        }

        return pruned;
    }

    /**
     * Acts only above tooManyNodes. It first kills nodes older than the best node, and if the
     * count is still too high keeps only the best.
     */
    public void pruneTree() {
        TrajectoryNode best = tree.getBest();

        if (tree.getNumberOfNodes() > tooManyNodes) {
            log.fine("Too many nodes, let's prune old branches!");

            for (TrajectoryNode branch : tree) {
                if (best.t > branch.t) {
                    killBranch(branch);
                }
            }

            if (tree.getNumberOfNodes() > tooManyNodes) {
                log.warning("Still panicking: keep the best, kill the rest!");
                keepBestKillTheRest();
            }
        }
    }

    /**
     * @return true when there is just the root node
     */
    public boolean isEmpty() {
        return tree.root.isLeaf();
    }

    public ShapeMatchedPositionGuesstimate guesstimate() {
        return guess(tree.getBest());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + tree.toString();
    }

    public boolean hasBest() {
        return tree.hasBest();
    }

    public TrajectoryNode getBest() {
        return tree.getBest();
    }

    public long getBestScore() {
        return tree.getBestScore();
    }

    public void clear() {
        tree.clear();
    }

    /**
     * @param tail the node to measure up to from the first node of its branch
     * @return the average speed on the way
     */
    public float getBranchAverageSpeed(TrajectoryNode tail) {
        // head ends as the node just below the root on tail's branch. The change in middle is
        // divided by the elapsed time, scaled by 1000 to go from milliseconds to seconds, so 50
        // over 10000 ms gives 5.
        if (tail.parent == null) {
            return 0;
        }
        TrajectoryNode head = tail;

        while (head.parent.parent != null) {
            head = head.parent;
        }

        return (tail.getMiddle() - head.getMiddle()) * 1000 / (tail.t - head.t);
    }

    /**
     * Moves head up from tail by at most maxSteps nodes, never onto the root, while head is within
     * dt of tail. The per-second rate of middle change over that span is compared against v.
     */
    public boolean guessStopped(TrajectoryNode tail, float v, int maxSteps, long dt) {
        TrajectoryNode head = tail;

        while (--maxSteps >= 0 && head.parent != tree.root && tail.t - head.t <= dt) {
            head = head.parent;
        }
        float speed = (tail.getMiddle() - head.getMiddle()) * 1000 / (tail.t - head.t);

        return speed <= v;
    }
}
