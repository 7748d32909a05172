/*
 * Tracks one vehicle's candidate matches as a tree of nodes inherited from TreeSMT, and ranks the
 * leaves with itself as comparator. process feeds each batch of clipped track alternatives to add,
 * which grows every leaf still in range, or its nearest able ancestor. Leaves are re-sorted after
 * each add, stale branches are pruned, and the tree is culled whenever the node count passes
 * maxNodes. setPos must run before getPos or onLeaves, because posOfLeaf is filled in the same
 * order as the sorted leaves. writeExternal and readExternal move the superclass state, the three
 * tuning fields and the leaf positions in one fixed order.
 */
package net.gartevan.lib.geo.smatch;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.LocationProvider;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.e6.PosE6;

public class VehicleSMT extends TreeSMT implements Comparator<NodeSMT> {

    private static final long   serialVersionUID    = 1;
    private static final Logger LOG                 = Logger.getLogger(VehicleSMT.class.getName());
 
    /**
     * Holds one position per leaf and is indexed in step with leaves; it is only valid after
     * setPos or readExternal.
     */
    PosE6[]         posOfLeaf;
    /**
     * Passed to Sampler.Culler as its margin; it is transient, so it is not written and keeps its
     * initial value.
     */
    transient int   margin                          = 40;
          int       approxDt;
          float     maxSpeedMillis;
          short     maxNodes;
    
    public interface            Leafer {
        public boolean run(NodeSMT leaf, PosE6 pos);
    }

    /**
     * Leaves every field at its default; readExternal fills them in on deserialization.
     */
    @Deprecated
    public VehicleSMT() { }
    public VehicleSMT(long id, int approxDt, float maxSpeedMillis, short maxNodes) {
        super(id);
        this.approxDt           = approxDt;
        this.maxSpeedMillis     = maxSpeedMillis;
        this.maxNodes           = maxNodes;
    }

    /**
     * Ranks the higher score first, then the later client timestamp, and puts nulls last; for
     * scores 5 and 3, t1.score()-t.score() = 3-5 = -2, so the 5 sorts first.
     */
    @Override
    public int compare(NodeSMT t, NodeSMT t1) {
        if (t==null)
            return t1 == null ? 0 : 1;
        if (t1 == null) return -1;
        int result = t1.score()-t.score();
        return result == 0 ? (int) (t1.getClientTimestamp() - t.getClientTimestamp()) : result;
    }

    /**
     * Index 0 is the best leaf only because every change to leaves is followed by a sort with
     * compare.
     */
    public NodeSMT getBestLeaf() {
        return nLeaves > 0 ? leaves[0] : null;
    }

    /** @return pop off n levels onwards to .. and take average speed then */
    public double computeAverageSpeed(NodeSMT node, int backstep) {
        if (node.parent==null) return 0;
        return averageSpeedRecurse(node, node.parent, backstep);
    }

    /** get average speed from node to ancestor */
    double averageSpeed(NodeSMT node, NodeSMT ancestor) {
        double divider = (double) (node.dt-ancestor.dt);
        return Math.max(0, 1000.0 * ((double) (node.getMiddle()-ancestor.getMiddle())) / divider);
    }

    /**
     * Climbs up to steps ancestors, weighting each nearer ancestor by one half of what remains.
     * Only ancestors at least 500 dt behind the node are used; closer ones are skipped without
     * using up a step. For example, with steps=1 and both ancestors far enough back, the result is
     * avg(node,parent)/2 + avg(node,grandparent)/2.
     */
    double averageSpeedRecurse(NodeSMT node, NodeSMT ancestor, int steps) {
        if (ancestor.parent==null || steps==0)
            return node.dt > ancestor.dt+499 ? averageSpeed(node, ancestor) : 0;
        if (node.dt > ancestor.dt+499) {
            return averageSpeed(node, ancestor) / 2 + averageSpeedRecurse(node, ancestor.getParent(), steps-1) / 2;
        } else {
            return averageSpeedRecurse(node, ancestor.getParent(), steps);
        }
    }

    /**
     * Returns true whenever count > 0; otherwise it only records maxNewClientT and returns what
     * setLatestDt reports.
     */
    public boolean process(PolylineE6.ParametricStackOfClipped[] clip, int[] clientTs, int count, int[] latestConfirmedClientTops, int maxNewClientT) {
        if (count >0) {
            int dtMax   = getDtMax();
            int dtMin   = getDtMin();

            for (int i=0;i<count;i++) {
                int t = clientTs[i];
                // Skips timestamps older than the latest time already covered, so samples that
                // arrive late are dropped.
                if (t>=dtMax ) {
                    add(clip[i], t, dtMin);
                    // add walks leaves in order, so the array is re-sorted after each add, and
                    // again after pruneSame, which can change it.
                    Arrays.sort(leaves, this);
                    if (pruneSame()) Arrays.sort(leaves, this);
                }
            }
            pruneObsolete(1);
            
            // Culls with Sampler first; if the tree is still too big, it keeps only the best
            // branch and culls it down to its leaf's dt.
            if (nodes > maxNodes) {
                sample(latestConfirmedClientTops, dtMin);
                if (nodes > maxNodes) {
                    if (nLeaves > 1) {
                        for (int i = 1;i< nLeaves; i++)
                            leaves[i].killMyBranch();
                    }
                    sample(latestConfirmedClientTops, leaves[0].dt-1);
                    if (nodes > maxNodes)
                        LOG.warning("PANICK "+this);
                }
            }
            setLatestDt(maxNewClientT);
            return true;
        }
        return setLatestDt(maxNewClientT);
    }

    void sample(int[] tops, int dtMin) {
        // Each leaf is culled separately from the same Culler, which is built from the latest
        // confirmed tops and margin.
        Sampler.Culler culler = new Sampler.Culler(tops, margin);

        for (int i = 0; i< nLeaves; i++)
            culler.cull(leaves[i], dtMin);
    }


    /**
     * For each alternative in the previous() chain, every leaf with dt >= dtMin gets a child. If a
     * leaf cannot spawn, the walk climbs to the first ancestor that can. It gives up at a root or
     * at an ancestor older than dtMin. A branch node reached from several leaves is tried once for
     * each alternative, through junctions.
     */
    void add(PolylineE6.ParametricStackOfClipped clip, int t, int dtMin/*and sorted leaves*/) {
        boolean added = false;
        for (PolylineE6.ParametricStackOfClipped c = clip;c != null ; c = c.previous()) {
            ArraySetOf junctions = null;
            leafLoop:
            for (int ti = 0; ti < nLeaves; ti++) {
                NodeSMT leaf = leaves[ti];
                if (leaf.dt>=dtMin) {
                    if (!leaf.canSpawn(c, t, maxSpeedMillis)) { // leaf is out of the running
                        if (junctions == null) junctions = new ArraySetOf(NodeSMT.class, nLeaves - ti);
                        leaf = leaf.parent;
                        while (true) {
                            if (leaf == null) continue leafLoop; // rip
                            if (leaf.isBranch() && !junctions.add(leaf))
                                continue leafLoop; // junction already visited from another leaf
                            if (leaf.dt<dtMin) continue leafLoop; // don't try something where we'd just toss later on
                            if (leaf.canSpawn(c, t, maxSpeedMillis)) {
                                break;
                            }
                            leaf = leaf.parent;
                        }
                    }
                    leaf.addChild(c, t, approxDt);
                    added = true;
                }
            }
        }
        // When no leaf or ancestor could take any alternative, each alternative starts a new root
        // instead.
        if (!added) for (PolylineE6.ParametricStackOfClipped c = clip;c != null ; c = c.previous()) newRoot(c , t);
        pushdT(t);
    }

    /**
     * Kills every branch whose leaf reaches past t, walking backwards, and re-sorts only if
     * something was removed.
     */
    public boolean killLeavesAfter(int t) {
        boolean found = false;
        for (int i = nLeaves - 1;i > -1 ; i--) {
            if (leaves[i].getMax()>t) {
                leaves[i].killMyBranch();
                found = true;
            }
        }
        if (found)
            Arrays.sort(leaves, this);
        return found;
    }

    public void setPos(PolylineE6 track) {
        // Sorting first keeps posOfLeaf[i] matched to leaves[i], a match that writeExternal checks
        // by client timestamp.
        Arrays.sort(leaves, this);
        posOfLeaf = new PosE6[nLeaves];
        for (int i = 0; i< nLeaves; i++) {
            Leaf leaf = leaves[i];
            // Puts the position on the track at the leaf's middle, with the leaf's radius as
            // accuracy, and tags it with the SHAPEMATCHER provider and the leaf's client
            // timestamp.
            posOfLeaf[i] = new PosE6(track.interpolate(leaf.getMiddle()), leaf.getRadius(), (byte)LocationProvider.SHAPEMATCHER.ordinal(), leaf.getClientTimestamp());
        }
    }

    public PosE6 getPos(int stripe) {
        return posOfLeaf[stripe];
    }

    /**
     * Visits leaves best first and stops at the first Leafer that returns true.
     */
    public void onLeaves(Leafer leafer) {
        for (int i = 0;i< nLeaves ; i++)
            if (leafer.run(leaves[i], posOfLeaf[i])) break;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // With more roots than leaves, only the best leaf and its root are kept before writing.
        if (nRoots>nLeaves) {
            LOG.warning("WTF keeping 1 leaf and 1 root "+this);
            Leaf keepLeaf = leaves[0];
            NodeSMT keepRoot = keepLeaf.getRoot();
            for (int i = 1;i<nLeaves;i++) leaves[i].killMyBranch();
            nLeaves = 1;
            nRoots  = 1;
            leaves  = new Leaf        [] {keepLeaf};
            roots   = new NodeSMT  [] {keepRoot};
        }
        super.writeExternal(out);
        out.writeInt(approxDt);
        out.writeFloat(maxSpeedMillis);
        out.writeShort(maxNodes);
        // Writes a count of 0 when no positions are set, so readExternal reads none.
        if (posOfLeaf==null || (nLeaves > 0 && posOfLeaf[0]==null)) {
            out.writeShort(0);
        } else {
            out.writeShort(nLeaves);
            for (int i = 0; i < nLeaves; i++) {
                posOfLeaf[i].writeExternal(out);
                // The check runs after each position is written, so a mismatch throws once part of
                // the output is already written.
                if (posOfLeaf[i].getClientTimestamp() != leaves[i].getClientTimestamp())
                    throw new IllegalStateException("Pos does not match with leaf #"+i+" -> "+posOfLeaf[i]+" != "+leaves[i]+"\n"+Arrays.toString(posOfLeaf) + " <> "+Arrays.toString(leaves));
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
      // Reads in exactly the order writeExternal writes; leaves are sorted again so they line up
      // with the stored positions.
      super.readExternal(in);
      approxDt          = in.readInt();
      maxSpeedMillis    = in.readFloat();
      maxNodes          = in.readShort();
      Arrays.sort(leaves, this);
      int readPos       = in.readShort();
      // Sized to at least leaves.length, so when no positions were stored, the entries stay null
      // until setPos runs.
      posOfLeaf         = new PosE6[Math.max(leaves.length, readPos)];
      for (int i = 0; i < readPos; i++)
          posOfLeaf[i]  =  new PosE6(in);
    }

    /**
     * Chooses singular or plural for the root and leaf counts, and names the best leaf when one is
     * present.
     */
    public StringBuilder toStringBuilder(StringBuilder sb) {
        sb.append(getClass().getSimpleName()).append(" has ");
        if (nRoots<2)
            sb.append(nRoots).append(" root, ");
        else
            sb.append(nRoots).append(" roots, ");
        if (nLeaves<2)
            sb.append(nLeaves).append(" leaf, ");
        else
            sb.append(nLeaves).append(" leaves, ");
        sb.append(nodes).append(" nodes");
        if (leaves[0]!=null)
            sb.append(" matching at ").append(leaves[0]);
        return sb;
    }

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }
}
