/*
 * Walks a chain of nodes from a start node up through its parents, matching them against stop
 * positions read from last to first, each widened by margin on both sides into a window. mainLoop
 * climbs past nodes that lie wholly after the current window and moves to the previous stop when a
 * node ends before it. On overlap it climbs to the topmost node still touching the window, calls
 * on with the first overlapping node, then takes the previous stop. Subclasses choose through
 * rewindCurrentNode what happens to the nodes passed; Culler splices out Straight nodes.
 */
package net.gartevan.lib.geo.smatch;

import net.gartevan.lib.array.set.ArraySetOf;

public abstract class Sampler
{
    public final int[] xStop;
    public final int margin;
    protected int stopIndex, xMinStop, xMaxStop;
    protected NodeSMT current;
    protected boolean ok;

    public Sampler( int[] xStop, int margin ) {
        this.xStop = xStop;
        this.margin = margin;
    }
    /**
     * Example: stop 500 and margin 20 give the window 480 to 520. Returns false once the first
     * stop has been used.
     */
    protected boolean previousStop() {
        if( stopIndex>0 ) {
            xMinStop = xStop[ --stopIndex ];
            xMaxStop = xMinStop + margin;
            xMinStop = xMinStop - margin;
            return true;
        }
        return false;
    }
    protected void setup() {
        ok = true;
        stopIndex = xStop.length;
        previousStop();
    }
    protected void mainLoop() {
        while( ok ) {
            if( current==null ) {
                ok = false;
            } else {
                //FIXME confusion entre abscisse de stops et temps; rendre absolu
                if( current.getMin()>xMaxStop ) {
                    rewindCurrentNode( false );
                } else if( current.getMax()<xMinStop ) {   //segment entier gauche de stop, pass à prochain
                    if( !previousStop() ) {
                        ok = false;
                    }
                } else {
                    boolean firstNode = true;
                    NodeSMT smt = current;
                    do {
                        // The climb stops when the parent is absent or ends before the window,
                        // leaving current as the topmost node inside it.
                        if( current.getParent()==null || current.getParent().getMax()<xMinStop ) {
                            on( smt );  //got back to boundary of stop, check on smt
                            rewindCurrentNode( true );  //call on with branch before changing level
                            break;
                        }
                        // The first step passes true and later steps pass false; in Culler this
                        // keeps the first node met and splices out Straight nodes above it.
                        rewindCurrentNode( firstNode );
                        firstNode = false;  //careful this has already checked nodes ABOVE xMinStop
                    } while( ok );
                    if( !previousStop() ) {  //go to previous stop
                        ok = false;
                    }
                }
            }
        }
    }

    /**
     * recursion is ignored here; ok turns false when the climb passes the root.
     */
    protected void rewindCurrentNode( boolean recursion ) {
        current = current.getParent();
        ok &= current!=null;
    }

    public static class Culler extends Sampler {
        protected final ArraySetOf<NodeSMT> branches;  //actually, single use
        public Culler( int[] xStop, int margin ) {
            super( xStop, margin );
            branches = new ArraySetOf<>( NodeSMT.class, 16 );
        }
        /**
         * First climbs, without removing anything, past nodes whose dt exceeds timeDtLimit, then
         * runs mainLoop. If the first stop was reached, every Straight left between current and
         * the root is spliced out.
         */
        public void cull( TreeSMT.Leaf leaf, int timeDtLimit ) {
            setup();
            set( leaf );
            while( ok && current.dt>timeDtLimit ) {
                set( current.parent );
            }
            mainLoop();
            if( stopIndex==0 ) {
                while( current!=null ) {
                    rewindCurrentNode( false );
                }
            }
        }
        /**
         * true only moves up; false splices a Straight out with suicide and continues at its
         * former parent, and simply moves past other kinds.
         */
        @Override protected void rewindCurrentNode( boolean recursion ) {

            if( recursion ) {
                set( current.parent );
            } else {
                if( current.isStraight() ) {
                    set( current.suicide() );
                } else {
                    set( current.parent );
                }
            }
        }
        /**
         * Ends the walk at null, or when branches.add returns false for a Branch.
         */
        protected void set( NodeSMT forn ) {
            current = forn;
            if( current==null ) {
                ok = false;
            } else {
                if( current.isBranch() && !branches.add( current ) ) {
                    ok = false;
                }
            }
        }
        @Override
        protected void on( NodeSMT smt ) {
            ;
        }
    } //Culler
    protected abstract void on( NodeSMT smt );
} //class Sampler
