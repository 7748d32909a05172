/*
 * Holds a forest of NodeSMT intervals whose times are int offsets from a base time t0, together
 * with the list ti of inserted offsets and running counts of nodes, roots and leaves. The inner
 * kinds Leaf, Straight (one child) and Branch (several children) reshape one another as the tree
 * grows. Adding under a Leaf pushes it down below a new Straight, adding under a Straight turns it
 * into a Branch, and killing a leaf can fold a two-child Branch back into a Straight. Node
 * constructors update nodes, and Leaf registers itself in leaves, so the counts follow both
 * building and readExternal. Leaf scoring and pruning compare leaves against ti.
 */
package net.gartevan.lib.geo.smatch;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.geo.e6.PolylineE6;

public class TreeSMT implements Externalizable
{
    /**
     * Initial capacity and growth step for ti, roots and leaves.
     */
    private static final int EXPECTED_UPDATE_SIZE = 3;
    private static final long serialVersionUID = 1L;
    /**
     * Number of most recent ti entries kept when writing.
     */
    private static final int MAX_T_SIZE = 20;
    
    long t0; //reference time, dt values are relative to it
    int[] ti;   //dT in msec
    int tSize;  //count of used entries in ti

    /**
     * Raised by each node constructor and lowered as Straight and Branch nodes are dropped or
     * leaves are killed.
     */
    int nodes;

    int latestDt;
    short nRoots;
    NodeSMT[] roots;

    short nLeaves;
    Leaf[] leaves;   //all current leaves

    /**
     * leaves is allocated here because Leaf constructors run during readExternal and register
     * themselves; readExternal sets ti and roots.
     */
    @Deprecated public TreeSMT() {    //externalizeable, don't erase
        leaves = new Leaf[ 3 ];
    }
    public TreeSMT( long t ) {
        init( t );
    }

    private void init( long t ) {
         t0 = t;
         ti = new int[ EXPECTED_UPDATE_SIZE ];
         tSize = 0;

         nodes = 0;
         latestDt = Integer.MIN_VALUE;

         nRoots = 0;
         roots = new NodeSMT[ EXPECTED_UPDATE_SIZE ];

         nLeaves = 0;
         leaves = new Leaf[ EXPECTED_UPDATE_SIZE ];
    }
    /**
     * Narrowed to int, so offsets outside int range wrap.
     */
    public int computeDt( long clientTimestamp ) {
        return (int)(clientTimestamp-t0);
    }
    /**
     * Returns the last appended entry without searching; Integer.MIN_VALUE when there is none.
     */
    public int getDtMax() {
        if( tSize>0 ) {
            return ti[tSize-1];
        } else {
            return Integer.MIN_VALUE;
        }
    }
    int getDtMin() {
        if( tSize>0 ) {
            return ti[0];
        } else {
            return Integer.MIN_VALUE;
        }
    }
    public int getNodes() {
        return nodes;
    }
    public short getnRoots() {
        return nRoots;
    }
    public short getnLeaves() {
        return nLeaves;
    }
    public int[] getTi() {
        return ti;
    }
    /**
     * Only moves forward; returns whether dt replaced the stored value.
     */
    public boolean setLatestDt( int dt ) {
        if( latestDt<dt ) {
            latestDt = dt;
            return true;
        }
        return false;
    }
    public int getLatestDt() {
        return latestDt;
    }
    void pushdT( int dt ) { //appends dt to ti, growing it when full
        if( ti.length==tSize ) {
            ti = Arrays.copyOf( ti, ti.length+EXPECTED_UPDATE_SIZE );
        }
        ti[ tSize++ ] = dt;
    }
    /**
     * The new root is a parentless Leaf, so it is also counted in leaves.
     */
    NodeSMT newRoot( PolylineE6.ParametricStackOfClipped hack, int timeDt ) {
        NodeSMT smt = new Leaf();
        smt.init( null, hack, timeDt );
        if( nRoots==roots.length ) {
            roots = Arrays.copyOf( roots, roots.length+EXPECTED_UPDATE_SIZE );
        }
        roots[ nRoots++ ] = smt;
        return smt;
    }
    /**
     * Does nothing when bwahparent is not among the roots.
     */
    void updateRoot( NodeSMT bwahparent, NodeSMT legitchild ) {
        int i = Arrayz.indexOf( 0, nRoots, roots, bwahparent );
        if( i>=0 ) {
            roots[i] = legitchild;
        }
    }
    void removeRoot( NodeSMT abandoned ) {
        if( Arrayz.removeRandorder( 0, nRoots, roots, abandoned ) ) {
            nRoots--;
        }
    }
    /**
     * Compares every pair of leaves on a copy, since killMyBranch changes leaves. The later leaf
     * of a matching pair is killed and nulled in the copy so it is never compared or killed again.
     * Example: with leaves A, B, C where A matches C, only C is killed.
     */
    boolean pruneSame() {
        if( nLeaves<2 ) {
            return false;
        }
        int lastLeaf = nLeaves -1;
        Leaf[] pruner = Arrays.copyOf( leaves, nLeaves );
        boolean anyone = false;
        for( int i=0; i<lastLeaf; i++ ) {
            Leaf current = pruner[i];
            if( current==null )
                continue;
            for( int j=i+1; j<nLeaves; j++ ) {
                Leaf preyLeaf = pruner[j];
                if( preyLeaf!=null && current.same( preyLeaf ) ) {
                    preyLeaf.killMyBranch();
                    pruner[j] = null;
                    anyone = true;
                }
            }
        }
        return anyone;
    }
    /**
     * Scans from the last leaf back, killing each leaf until one scores at least topScore.
     */
    void pruneObsolete( int topScore ) {
        for( int i=nLeaves-1; i>-1; i-- ) {
            Leaf leaf = leaves[i];
            if( leaf.score()>=topScore ) {
                return;
            }
            leaf.killMyBranch();
        }
    }
    /**
     * Drops the whole tree whenever newT0 is later.
     */
    public boolean updateT0FIXME( long newT0 ) {
        if( newT0>t0 ) {
            init( newT0 );
            return true;
        } else {
            return false;
        }
    }
    /**
     * Rebases to a later newT0 by adding alter = t0 - newT0, a negative amount, to ti and to every
     * node's dt. Example: t0 1000 and newT0 5000 give alter -4000, turning offset 100 into -3900.
     * If ti[0] or any root's dt would fall below Integer.MIN_VALUE, the tree is reset instead;
     * these checks add in long, so they cannot wrap.
     */
    public boolean updateT0( long newT0 ) {
        if( newT0>t0 ) {
            long alter = t0-newT0;
            if( tSize>0 && alter+ti[0]<Integer.MIN_VALUE ) {
                init( newT0 );
                return true;
            }
            for( int i=0; i<nRoots; i++ ) {
                if( alter+roots[i].dt<Integer.MIN_VALUE ) {
                    init( newT0 );
                    return true;
                }
            }
            for( int i=0; i<ti.length; i++ ) {
                ti[i] += alter;
            }
            NodeSMT[] tmp = Arrays.copyOf( roots, nodes ); //flattened work stack of nodes still to shift
            // tmp works as a stack whose top is i. Each popped node is shifted, then its child or
            // children are written over its slot and i is raised so that the next pass pops the
            // last one pushed; a Leaf pushes nothing, so i simply drops.
            for( int i=nRoots-1; i>-1; --i) {
                NodeSMT smt = tmp[i];
                smt.dt += alter;
                if( smt.isStraight() ) {
                    tmp[i++] = smt.getChild();
                } else if( smt.isBranch() ) {
                    int n = smt.getChildrenNumber();
                    System.arraycopy( smt.getChildren(), 0, tmp, i, n );
                    i += n;
                }
            }
            t0 = newT0;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Leaves room for EXPECTED_UPDATE_SIZE more entries after the ones read.
     */
    void readTimesInserted( ObjectInput in ) throws IOException { //TODO iterate upon invididual t to pushT everyone?
        tSize = in.readInt();  //t.length
        ti = new int[ tSize+EXPECTED_UPDATE_SIZE ];
        for (int i = 0; i<tSize; i++) {
            ti[i] = in.readInt();
        }
    }
    void writeTimesInserted( ObjectOutput out ) throws IOException { //TODO iterate upon invididual t to pushT everyone?
        // Keeps only the last MAX_T_SIZE entries. Example: tSize 25 gives offset 5, which writes
        // count 20 followed by ti[5] to ti[24].
        int offset = Math.max( 0, tSize - MAX_T_SIZE );
        out.writeInt( tSize-offset );  //t.length
        for( ; offset<tSize; offset++ ) {
            out.writeInt( ti[offset] );
        }
    }
    /**
     * Reads fields in the order writeExternal writes them. nodes and leaves are not in the stream;
     * the constructors that make calls rebuild them.
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException {
        t0 = in.readLong();
        readTimesInserted( in );
        latestDt = in.readInt();
        nRoots = in.readShort();   //read size
        roots = new NodeSMT[ nRoots+EXPECTED_UPDATE_SIZE ];
        for(int i=0; i<nRoots; i++ ) {
            NodeSMT smt = make( in );
            roots[ i ] = smt;
            smt.read( in, null );
        }
    }
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeLong( t0 );
        writeTimesInserted( out );
        out.writeInt( latestDt );
        out.writeShort( nRoots );
        for( int i=0; i<nRoots; i++ ) {
            roots[i].write( out );
        }
    }
    /**
     * The child count that writeData writes first selects the kind: 0 gives a Leaf, 1 a Straight,
     * and any other value a Branch of that size.
     */
    NodeSMT make( ObjectInput in ) throws IOException {
        short children = in.readShort();  //NO IDEAL use subclasses constants to differentiate, more compact
        switch( children ) {
            case 0: return new Leaf();
            case 1: return new Straight();
            default: return new Branch( children );
        }
    }
    /**
     * children is kept at its exact length; addChild grows it by one.
     */
    class Branch extends NodeSMT {
        NodeSMT[] children;
        Branch( short n ) {
            nodes++;
            children = new NodeSMT[ n ];
        }
        public short getChildrenNumber() {
            return (short)children.length;
        }

        @Override
        void read( ObjectInput in, NodeSMT parent ) throws IOException {
            readData( in, parent );
            for( int i=0; i<children.length; i++ ) {
                NodeSMT kid = make( in );
                children[i] = kid;
                kid.read( in, this );
            }
        }
        @Override
        void write( ObjectOutput out ) throws IOException {
            writeData( out );
            for( int i=0; i<children.length; i++ ) {
                children[i].write( out );
            }
        }
        @Override
        NodeSMT[] getChildren() {
            return children;
        }
        @Override
        void setChildren( NodeSMT[] smts ) {
            children = smts;
        }
        /**
         * The new Leaf is appended last, and then limits propagate upward from it.
         */
        @Override
        void addChild( PolylineE6.ParametricStackOfClipped pstack, int timeDt, int dtTolerance ) {
            int i = children.length;
            children = Arrays.copyOf( children, i+1 );
            Leaf leaf = new Leaf();
            leaf.init( this, pstack, timeDt );
            children[i] = leaf;
            leaf.updateMaxLimitRemovingRedundant( dtTolerance );
        }
        /**
         * A node that took a root's place also takes that root's slot in roots.
         */
        @Override
        void replace( NodeSMT smt ) {
            super.replace( smt );
            if( parent==null ) {
                updateRoot( smt, this );
            }
        }
        @Override
        public long getMidnight() {
            return TreeSMT.this.t0;
        }
        @Override
        public boolean isBranch() {
            return true;
        }
    } //TreeSMT.Branch
    class Straight extends NodeSMT {
        NodeSMT child;
        Straight() {
            super();
            nodes++;
        }
        @Override
        void read( ObjectInput in, NodeSMT parent ) throws IOException {
            readData( in, parent );
            child = make( in );
            child.read( in, this );
        }
        @Override
        void write( ObjectOutput out ) throws IOException {
            writeData( out );
            child.write( out );
        }
        @Override
        public short getChildrenNumber() {
            return 1;
        }
        @Override
        NodeSMT getChild() {
            return child;
        }
        /**
         * Clears the previous child's parent link before linking the new child; passing null only
         * detaches.
         */
        @Override
        void setChild( NodeSMT smt ) {
            if( child!=null ) {
                child.parent = null;
            }
            child = smt;
            if( smt!=null ) {
                smt.parent = this;
            }
        }
        @Override
        NodeSMT suicide() {
            // Splices the child into this node's place and returns the former parent. A root's
            // child takes its place in roots.
            NodeSMT returnParent;
            if( parent==null ) {  // single root path?
                returnParent = null;
                updateRoot( this, child );
                child.parent = null;
            } else {
                returnParent = parent;
                if( parent.isStraight() ) {
                    parent.setChild( child );
                } else {
                    parent.getChildren()[parent.indexOf(this)] = child;
                    child.parent = parent;
                    parent = null;
                }
            }
            child = null;
            nodes--;
            return returnParent;
        }
        /**
         * Replaces this Straight with a two-child Branch that copies its interval and slot: the
         * old child goes to slot 0 and a new Leaf built from pstack goes to slot 1. The net count
         * change is one Branch and one Leaf added and this Straight removed.
         */
        @Override
        void addChild( PolylineE6.ParametricStackOfClipped pstack, int timeDt, int dtTolerance ) {
            //straight I'm not a Straight anymore, when adding child
            Branch branch = new Branch( (short)2 );
            branch.replace( this );
            branch.children[0] = child;
            child.parent = branch;
            Leaf leaf = new Leaf();
            leaf.init( branch, pstack, timeDt );
            branch.children[1] = leaf;
            child = null;
            nodes--; //this Straight is replaced by the Branch
            leaf.updateMaxLimitRemovingRedundant( dtTolerance );
        }
        @Override
        void replace( NodeSMT smt ) {
            super.replace( smt );
            if( parent==null ) {
                updateRoot( smt, this );
            }
        }
        @Override
        public long getMidnight() {
            return TreeSMT.this.t0;
        }
        @Override
        public boolean isStraight() {
            return true;
        }
    } //TreeSMT.Straight
    class Leaf extends NodeSMT {
        private int score;
        Leaf() {
            super();
            nodes++;
            if( nLeaves == leaves.length ) {
                leaves = Arrays.copyOf( leaves, nLeaves + EXPECTED_UPDATE_SIZE );
            }
            leaves[ nLeaves++ ] = this;
            score = -1;
        }
        @Override
        void read( ObjectInput in, NodeSMT parent ) throws IOException {
            readData( in, parent );
        }
        @Override
        void write( ObjectOutput out ) throws IOException {
            writeData( out );
        }
        /**
         * A new Straight takes this leaf's interval, time and slot, then adopts the leaf, which
         * init rebuilds from pstack below it. replace must come before setChild and init, since it
         * reads this leaf's parent and fields before they are overwritten. The leaf stays
         * registered in leaves.
         */
        @Override
        void addChild( PolylineE6.ParametricStackOfClipped pstack, int timeDt, int dtTolerance ) {
            Straight straight = new Straight();
            straight.replace( this );
            straight.setChild( this );
            init( straight, pstack, timeDt );
            updateMaxLimitRemovingRedundant( dtTolerance );
        }
        /**
         * Cached after the first call, with -1 marking a value not yet computed. Walks the leaf's
         * ancestors and ti from its last entry backward together: a node later than ti[j] adds
         * (forward + (dt - ti[0])/1000) times j and moves up, otherwise j drops. Example: ti 0,
         * 1000, 3000 and nodes with dt 4000, 2000, 500 and forward 3, 1, 0 give 14 + 3 + 0 = 17.
         */
        @Override
        int score() {
            if( score<0 ) {
                score = 0;
                int lastTime = ti[0];
                int j = tSize-1;
                NodeSMT smt = this;
                while( smt!=null && j>-1 ) {
                    int needle = ti[j];
                    if( smt.dt>needle ) {
                        score += (smt.forward + ( (smt.dt-lastTime) / 1000) ) * j;
                        smt = smt.parent;
                    } else {
                        --j;
                    }
                }
            }
            return score;
        }
        @Override
        public int getScore() {
            return score;
        }
        /**
         * Climbs through Straight ancestors, detaching each one, until it reaches a Branch or the
         * root. At the root, the topmost detached node leaves roots. At a Branch, that node leaves
         * children, and a Branch left with one child is replaced by a new Straight holding the
         * survivor, taken from slot 0. Finally the leaf itself is uncounted and removed from
         * leaves.
         */
        @Override
        void killMyBranch() {
            NodeSMT me = this;   //THIS will prune any single path UNTIL encountering a Branch
            NodeSMT var = parent;
            while( var!=null && var.isStraight() ) {
                var.setChild( null );
                nodes--;
                me = var;
                var = var.parent;
            }
            if( var==null ) {
                removeRoot( me );
            } else {
                int n = var.getChildrenNumber();
                Arrayz.removeRandorder( 0, n, var.getChildren(), me );
                if( n==2 ) {   //a Branch left with a single child becomes a Straight
                    NodeSMT last = var.getChildren()[0];
                    Straight straight = new Straight();
                    straight.replace( var );
                    straight.setChild( last );
                    var.getChildren()[0] = null;
                    nodes--;
                } else {
                    NodeSMT[] a = var.getChildren();
                    n--;
                    var.setChildren( Arrays.copyOf( a, n ) );
                }
                me.parent = null;
            }
            nodes--;
            if( Arrayz.removeRandorder( 0, nLeaves, leaves, this ) ) {
                nLeaves--;
            }
        }
        @Override
        void replace( NodeSMT smt ) {
            super.replace( smt );
            if( parent==null ) {
                updateRoot( smt, this );
            }
        }
        @Override
        public long getMidnight() {
            return TreeSMT.this.t0;
        }
        @Override
        public short getChildrenNumber() {
            return 0;
        }
        @Override
        public boolean isLeaf() {
            return true;
        }
    }  //Leaf

} //TreeSMT
