/*
 * Defines the common node of a tree in which each node holds an interval along a polyline in whole
 * meters (start min, length len), a time offset dt and a count of forward moves carried down from
 * its parent. init builds a node from a clipped parametric stack and links it upward through
 * parent. The concrete node kinds supply children, serialization and tree edits, while the
 * defaults here throw UnsupportedOperationException for kinds that lack them. Interval edits flow
 * upward: updateMaxLimitRemovingRedundant clips each ancestor's end to its descendant's and
 * splices out Straight nodes that repeat their grandparent. Time points are exposed through
 * Zenwhere and Visit as getMidnight plus dt.
 */
package net.gartevan.lib.geo.smatch;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.geo.visit.Visit;
import net.gartevan.lib.time.CalendarPattern;

public abstract class NodeSMT implements Zenwhere, Visit
{
    /**
     * Start in meters; init never sets it below the parent's min.
     */
    int min;
    /**
     * Length in meters, narrowed to short; the end reported by getMax is min+len.
     */
    short len;
    /**
     * Time offset to which getMidnight is added; arrival, departure and timestamp all report it.
     */
    int dt;
    NodeSMT parent;
    /**
     * Count of forward moves along the path from the root: init copies the parent's count and adds
     * one when movedForward holds.
     */
    int forward;

    NodeSMT(){
    }

    /**
     * Rounds the stack's meter range into min and len. Example: meterIn 99.6, meterOut 250.2 and
     * parent min 120 give min 120 and len 130. parent must be set before movedForward is called,
     * since it reads the parent.
     */
    void init( NodeSMT smt, PolylineE6.ParametricStackOfClipped pstack, int timeDt ) {
        min = (int)Math.round(pstack.getMeterIn());

        if( smt!=null ) {
            min = Math.max( min, smt.min );
        }

        double meterMax = pstack.getMeterOut();
        len = (short) (Math.round(meterMax) - min);

        dt = timeDt;


        if( smt!=null ) {
            parent = smt;
            forward = smt.forward;
            if( movedForward() ) {
                forward++;
            }
        }
    }

    void replace( NodeSMT smt ) {  //this child of smt's parent, take final place in parent's child(ren) collection
        min = smt.min;
        len = smt.len;
        dt = smt.dt;
        parent = smt.parent;
        forward = smt.forward;
        // Copies smt's interval, time, parent and forward but not its children. Under a Straight
        // parent, setChild detaches smt; under a Branch the slot is overwritten and smt's parent
        // link is cleared here.
        if( parent!=null ) {
            if( parent.isStraight() ) {
                parent.setChild( this );
            } else {
                parent.getChildren()[parent.indexOf(smt)] = this;
                smt.parent = null;
            }
        }
    }

    /**
     * Integer division: min 100 and len 51 give 125.
     */
    public int getMiddle() {
        return (min+(len/2) );
    }
    public int getMax() {
        return (min+len);
    }
    public int getMin() {
        return (min);
    }
    @Override public short getRadius() {
        return (short)(len/2);
    }
    public NodeSMT getParent() {
        return (parent);
    }
    public boolean same( NodeSMT smt ) {
        return dt==smt.dt && min==smt.min && len==smt.len;
    }
    /**
     * Only dt gets a tolerance; min and len must match exactly.
     */
    public boolean sameApprox( NodeSMT smt, int dtTolerance ) {
        return Math.abs(dt-smt.dt)<=dtTolerance && min==smt.min && len==smt.len;
    }
    /**
     * Needs a parent; true only when both ends advanced, so an interval that only grew at its end
     * does not count.
     */
    public boolean movedForward() {
        return min>parent.min && getMax()>parent.getMax();
    }
    /**
     * Walks from this node up through its ancestors until a middle falls below fromMeter. steps
     * takes forward from the most downstream node whose middle is at most toMeter, planned takes
     * it from the most upstream one, and their difference is the forward moves between the
     * anchors. Example: middles 900, 700, 400, 100 with forward 5, 4, 2, 1, from 300 to 800: 900
     * is skipped, 700 sets both to 4, 400 sets planned to 2, 100 stops the walk, result 2.
     */
    public int getForwardStepsBetweenAnchors( int fromMeter, int toMeter ) {  //entre noeuds considérés au même T
        int m = getMiddle();
        if( m<fromMeter ) {
            return 0;
        }
        int steps = 0;
        int planned = 0;
        NodeSMT smt = this;
        while( smt!=null ) {   //start from most downstream branch, go up
            m = smt.getMiddle();
            if (m<fromMeter) {
                break;
            }
            if( m<=toMeter ) {
                if( steps<1 ) {
                    steps = smt.forward;
                }
                planned = smt.forward;
            }
            smt = smt.parent;
        }
        return steps-planned;
    }
    @Deprecated public NodeSMT getRoot() {
        NodeSMT smt = this;
        while( smt.parent!=null ) {
            smt = smt.parent;
        }
        return smt;
    }
    @Override public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }
    /**
     * Writes the child count first so that TreeSMT.make can pick the node kind before readData
     * runs; readData therefore starts at min and reads the rest in this same order.
     */
    void writeData(ObjectOutput out) throws IOException {
        out.writeShort( getChildrenNumber() );
        out.writeInt( min );
        out.writeShort( len );
        out.writeInt( dt );
        out.writeInt( forward );
    }
    void readData( ObjectInput in, NodeSMT parentEXTERNALIZE ) throws IOException {
        this.parent = parentEXTERNALIZE;
        min = in.readInt();
        len = in.readShort();
        dt = in.readInt();
        forward = in.readInt();
    }

    /**
     * The throwing defaults below are overridden only by the node kinds that support them.
     */
    int score() {
        throw new UnsupportedOperationException();
    }

    void setChild( NodeSMT smt ) {
        throw new UnsupportedOperationException();
    }
    void setChildren( NodeSMT[] list ) {
        throw new UnsupportedOperationException();
    }
    NodeSMT getChild() {
        throw new UnsupportedOperationException();
    }
    NodeSMT[] getChildren() {
        throw new UnsupportedOperationException();
    }
    /**
     * Works only for kinds whose getChildren is implemented.
     */
    int indexOf( NodeSMT smt ) {
        return Arrayz.indexOf( 0, getChildren(), smt );
    }
    @Override public int getTimestampRelativeToMidnight() {
        return dt;
    }
    @Override public long getClientTimestamp() {
        return getMidnight() + getTimestampRelativeToMidnight();
    }
    abstract void addChild( PolylineE6.ParametricStackOfClipped pstack, int timeDt, int dtTolerance );
    abstract void write(ObjectOutput out) throws IOException;
    abstract void read(ObjectInput in, NodeSMT parentEXTERNALIZE) throws IOException;

    public abstract short getChildrenNumber();
    public abstract long getMidnight();

    @Override
    public int getLatE6() {
        throw new UnsupportedOperationException();
    }
    @Override
    public int getLonE6() {
        throw new UnsupportedOperationException();
    }
    @Override
    public Zenwhere getArrival() {
        throw new UnsupportedOperationException();
    }
    @Override
    public Zenwhere getDeparture() {
        throw new UnsupportedOperationException();
    }
    @Override
    public int getArrivalRelativeToMidnight() {
        return dt;
    }
    @Override
    public int getDepartureRelativeToMidnight() {
        return dt;
    }
    @Override
    public BoxE6 getVisited() {
        throw new UnsupportedOperationException();
    }
    /**
     * Appends the class name, middle meter, forward count and dt formatted by
     * CalendarPattern.HHmmss; if formatting fails, the exception message is appended instead of
     * propagating.
     */
    @Override
    public StringBuilder toStringBuilder( StringBuilder s ) {
        s.append( getClass().getSimpleName() );
        s.append(' ');
        s.append( getMiddle() );
        s.append('m');
        s.append( '(' );
        s.append( forward );
        s.append(')');
        try {
            s.append(" at ");
            CalendarPattern.HHmmss( s, dt );
        } catch( Throwable e ) {
            s.append( e.getMessage() );
        }
        return s;
    }
    public int getForward() {
        return forward;
    }

    @Override
    public boolean isTimePointOnly() {
        return true;
    }

    NodeSMT suicide() {
        throw new UnsupportedOperationException();
    }

    void insert( PolylineE6.ParametricStackOfClipped pstack, int timeDt ) {
        throw new UnsupportedOperationException();
    }

    /**
     * False if this node starts past reachedNow's end or is later than dtNow. Otherwise the gap
     * from this node's max to reachedNow's start must be less than the elapsed dt times
     * maxSpeedMillis. Example: max 500, meterIn 800, elapsed 20, maxSpeedMillis 20 gives 300 < 400, true.
     */
    public boolean canSpawn( PolylineE6.ParametricStackOfClipped reachedNow, int dtNow, float maxSpeedMillis ) {
        if( min>reachedNow.getMeterOut() ) {   ////CHRONOLOGIQUE
            return false;
        } else if( dt>dtNow ) {
            return false;
        }
        // When dtNow equals dt the right side is zero, so only a reachedNow that starts before
        // this node's end passes.
        return reachedNow.getMeterIn()-min-len < (dtNow-dt)*maxSpeedMillis;
    }

    void killMyBranch() {  //prune this dead leaf and anything below
        throw new UnsupportedOperationException();
    }
    /**
     * Lowers the parent's end to this node's end when the parent reaches further. Example: parent
     * min 100 len 300 with child max 350 sets parent len to 250. Returns whether the parent
     * changed.
     */
    boolean updateParentMax() {
        if( parent!=null && parent.getMax()>getMax() ) {
            parent.len = (short)(getMax()-parent.min);
            return true;
        }
        return false;
    }
    /**
     * First lets each child clip this node. Then, if this node clipped its parent, it climbs: each
     * time p clips pp, a Straight p whose lower node current matches pp within margin is spliced
     * out; otherwise current moves up to p. The climb ends at the first ancestor left unchanged or
     * at the root.
     */
    void updateMaxLimitRemovingRedundant( int margin ) {  //a tall segment above makes the one below redundant?
        if( isBranch() ) {
            NodeSMT[] children = getChildren();
            for (NodeSMT aChildren : children) {
                aChildren.updateParentMax();
            }
        } else if( isStraight() ) {
            getChild().updateParentMax();
        }
        if( updateParentMax() ) {    //return if I didn't touch my parent; no need to update progeny and consider deleting
            NodeSMT current = this;
            NodeSMT p = parent;
            NodeSMT pp = p.parent;
            while( pp!=null ) {
                if( p.updateParentMax() ) {
                    if( p.isStraight() && current.sameApprox( pp, margin ) ) {
                        p.suicide();
                    } else {
                        current = p;
                    }
                    p = pp;
                    pp = p.parent;
                } else {
                    return;
                }
            }
        }
    }
    public int getScore() {
        return 0;
    }
    public boolean isLeaf() {
        return false;
    }
    public boolean isBranch() {
        return false;
    }
    public boolean isStraight() {
        return false;
    }

    /**
     * Counts the node itself as its own ancestor.
     */
    public boolean hasAncestor(NodeSMT ancestor) {
        NodeSMT ancestron = this;
        while( ancestron!=null ) {
            if( ancestron==ancestor ) {
                return true;
            }
            ancestron = ancestron.parent;
        }
        return false;
    }
} //NodeSMT
