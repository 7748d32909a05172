/*
 * Gathers the candidate visits of one target box along a trail and chooses at most one of them,
 * the highlander, while respecting the neighbouring targets of the same sequence. Clipping fills
 * candidates through addCandidateManeuverEvent and addCandidateStoppedEvent as inclusive index
 * ranges arri..depi. fight then links to the nearest neighbours (setupConstraints), narrows an
 * exclusive index window from their picks and a travel-time budget (findMinConstraint,
 * findMaxConstraint, grandma), and picks a winner. Box growth is two-step: mayXpand stores a
 * preview that expandTarget applies. The preview is refused when it would touch a neighbour's
 * expanding box. cleanHighlanders later shrinks a maneuver winner to a single index.
 */
package net.gartevan.lib.geo.visit;

import java.util.Iterator;
import java.util.logging.Logger;

import net.gartevan.lib.Constant;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;

/**
 * One target of an ordered sequence; subclasses link the neighbours through nextInSequence and
 * previousInSequence, which return null at the ends.
 */
public abstract class VisitsAtTarget extends VisitClipper {
  private static final Logger log = Logger.getLogger(VisitsDuringSegment.class.getName());



  /**
   * setup requires this to be 0 for a target that has no previous target.
   */
  public final short targetGlobalIndex;
  public final BoxE6   target;
  /**
   * Starts as a copy of target and only grows through expandTarget; neighbours test their previews
   * against it.
   */
  public final BoxE6Impl expanding;
  /**
   * The code treats the first entry as the earliest and the last entry as the latest.
   */
  final ArraySetOf<ManeuverEvent> candidates;
  /**
   * Stays null until fight picks a candidate, and fight runs its choice only while it is still
   * null.
   */
  ManeuverEvent highlander;
  /**
   * Set by setupConstraints on each fight to the nearest neighbour, or null when none qualifies.
   */
  protected transient VisitsAtTarget prevConstraint, nextConstraint;
  /**
   * Exclusive bounds: a candidate qualifies only when minConstraint < arri and depi <
   * maxConstraint.
   */
  private transient int minConstraint, maxConstraint;
  protected boolean definitiveFirst, definitiveLast;
  boolean firstStop, lastStop;
  /**
   * One-shot flag set by grandmaClear and reset by the next needToXPand call.
   */
  private boolean forceXpan;
  /**
   * While true, needToXPand asks for growth only when clipping found nothing.
   */
  private transient boolean hasNoStop;
  /**
   * Written by mayXpand and read by expandTarget; null whenever growth was refused.
   */
  private BoxE6Impl preview;
  private Skipped skipped;

  
  VisitsAtTarget(short targetGlobalIndex, BoxE6 target) {
    this.target = target;
    this.expanding = new BoxE6Impl(target);
    this.candidates = new ArraySetOf<>(ManeuverEvent.class,8);
    this.targetGlobalIndex = targetGlobalIndex;
    hasNoStop = true;
  }


  @Override
  protected boolean setup() {
    if(super.setup()) {
      firstStop = previousInSequence() == null;
      lastStop = nextInSequence() == null;
      // A sequence whose first target has a nonzero global index is rejected as inconsistent.
      if(firstStop && targetGlobalIndex > 0)
        throw new IllegalStateException();
      return true;
    }
    return false;
  }

  public void mightStop() {
    hasNoStop = false;
  }

  public void mightNotStop() {
    hasNoStop = true;
  }

  public boolean hasNoStop() {
    return hasNoStop;
  }


  /**
   * Old candidates are dropped first, so the result reports only what this clip found.
   */
  public boolean clipAndAdd(boolean consumed) {
    if(hasCandidates())
      candidates.clear();
    clipAndAddImpl(consumed);
    return candidates.size() > 0;
  }

  
  @Override
  protected boolean mayXpand() {
    if(super.mayXpand()) {
      // The preview is grown from a copy, so expanding stays unchanged until expandTarget applies
      // it.
      preview = new BoxE6Impl(expanding).expandBox(5.0);
      if (firstStop) {
        if (!lastStop && !nextInSequence().expanding.disjoint(preview))
          return (preview = null) != null;
        return true;
      }
      if (lastStop) {
        if (!previousInSequence().expanding.disjoint(preview))
          return (preview = null) != null;
        return true;
      }
      if (!previousInSequence().expanding.disjoint(preview) || !nextInSequence().expanding.disjoint(preview))
        return (preview = null) != null;
      return true;
    }
    return (preview = null) != null;
  }
  
  /**
   * upscale is ignored; the growth factor was already fixed by mayXpand.
   */
  @Override
  protected boolean expandTarget(double upscale) {
    if(preview == null)
      throw new IllegalStateException();
    expanding.reset(preview);
    return true;
  }

  /**
   * The parameters shadow the fields of the same name. Returns false when the outermost candidates
   * already lie outside the window. Otherwise the call to mayXpand also stores a preview as a side
   * effect. When growth is still possible, the answer is true only for a middle target with no
   * definitive flag and at least one stopped candidate.
   */
  protected boolean maySolveLocally(boolean definitiveFirst, boolean definitiveLast) {
    if(minConstraint >= candidates.get(0).arri
    || candidates.getLast().depi >= maxConstraint)
      return false;
    if(mayXpand()) {
      if(!firstStop && !definitiveFirst && !lastStop && !definitiveLast) {
        for(ManeuverEvent maneuverEvent: candidates) if(maneuverEvent.hasStopped()) return true;
      }
      return false;
    }
    return true;
  }

  public boolean hasCandidates() {
    return candidates.size() > 0;
  }
  
  /**
   * A forward pass picks the earliest candidate for middle targets. A backward pass first checks
   * maySolveLocally and then picks the longest. The first target, or one whose earlier side is
   * fixed, takes the latest candidate; the last target takes the earliest. With no winner, a
   * forward pass returns false, but a backward pass throws.
   */
  public boolean fight(boolean forward) {
    if(hasCandidates() && highlander == null) {
      setupConstraints(forward);
      // These locals are the refine results, true when that side has no constraint; they are not
      // the fields of the same name.
      boolean definitiveFirst = findMinConstraint(forward), definitiveLast = findMaxConstraint(forward);
      // The constraint search may empty candidates through grandmaClear to force another
      // expansion.
      if(!hasCandidates())
        return false;
      if(!forward && !maySolveLocally(definitiveFirst, definitiveLast))
        return false;
      if(firstStop || definitiveFirst)
        pickLatest();
      else if(lastStop || definitiveLast)
        pickEarliest();
      else {
        if (forward)
          pickEarliest();
        else
          pickLongest();
      }
      if(highlander == null) {
        if(forward)
          return false;
        throw new IllegalStateException();
      } else {
        doneExpanding();
        return true;
      }
    } else return false;
  }

  void setupConstraints(boolean forward) {
    if(candidates == null || candidates.isEmpty())
      throw new IllegalStateException();
    prevConstraint = null;
    // Walks back to the nearest target that already has a winner; on a backward pass, a target
    // that merely has candidates also stops the walk.
    for(VisitsAtTarget target = previousInSequence(); target != null; target = target.previousInSequence()) {
      if (target.highlander != null) {
        prevConstraint = target;
        break;
      }
      if(!forward && target.hasCandidates()) {
        prevConstraint = target;
        break;
      }
    }
    nextConstraint = null;
    for(VisitsAtTarget target = nextInSequence(); target != null; target = target.nextInSequence()) {
      if (target.highlander != null) {
        nextConstraint = target;
        break;
      }
      if(!forward && target.hasCandidates()) {
        nextConstraint = target;
        break;
      }
    }
    // The window starts one index outside the candidates' span, so it admits all of them; for arri
    // 10 up to depi 40 it is ]9,41[.
    minConstraint = candidates.get(0).arri - 1;
    maxConstraint = candidates.getLast().depi + 1;
  }

  /**
   * Requires the matching constraint to be set. Forward starts at the previous target's departure
   * and travels to this box. Backward starts at the next target's arrival, so firstDepi holds an
   * arrival index there.
   */
  int grandma(boolean forward) {
    BoxE6 from, to;
    int firstDepi;
    if (forward) {
      firstDepi = prevConstraint.highlander == null ? prevConstraint.candidates.getLast().depi : prevConstraint.highlander.depi;
      to = getExpanding();
      from = prevConstraint.getExpanding();
    } else {
      firstDepi = nextConstraint.highlander == null ? nextConstraint.candidates.get(0).arri : nextConstraint.highlander.arri;
      to = nextConstraint.getExpanding();
      from = getExpanding();
    }
    return grandma(from, to, firstDepi, forward);
  }

  /**
   * Budget is the distance at 1 m/s plus 30 s; for d = 1500 m that is 1,530,000 ms. Same box gives
   * twice its perimeter. With forward true the result is one index before the point millis after
   * startIndex, otherwise one index after the point millis before it.
   */
  int grandma(BoxE6 from, BoxE6 to, int startIndex, boolean forward) {
    double d;
    if(from == to)
      d = to.perimeter() * 2;
    else
      d = EarthE6.meters(from.center(),to.center()) + from.perimeter() + to.perimeter();
    // time budget: the distance at 1 m/s plus 30 s
    int millis = (int) (d / Constant.Visits.GRANMA_VMIN * 1000) + 30000;
    if (forward)
      return getTrail().forwardMillis(startIndex, millis) - 1;
    return getTrail().rewindMillis(startIndex, millis) + 1;
  }
  
  /**
   * First raises the lower bound past the previous neighbour's departure. If the next neighbour
   * fixed its earlier side, MAX_VALUE rejects every candidate. Otherwise, with no previous
   * neighbour, the backward budget from the next target gives second. The earliest candidate
   * departing at or after second makes this side definitive; if there is none, candidates are
   * cleared to force expansion.
   */
  boolean findMinConstraint(boolean forward) {
    boolean refine = false;
    if(prevConstraint == null)
      refine = true;
    else if (prevConstraint.highlander == null)
      setMinConstraint(prevConstraint.candidates.getLast());
    else
      setMinConstraint(prevConstraint.highlander);
    if(nextConstraint != null) {
      if(nextConstraint.definitiveFirst)
        minConstraint = Integer.MAX_VALUE;
      else {
        int second = grandma(false);
        if (second > minConstraint && refine) {
          ManeuverEvent highlander = getEarliestCompatible(second);
          if (highlander != null) {
            minConstraint = Math.min(highlander.arri - 1, second);
            definitiveFirst = true;
          } else {
            minConstraint = second;
            grandmaClear();
          }
        }
      }
    }
    return refine;
  }

  /**
   * Picks the smallest arri among candidates whose depi is at least the given index; returns null
   * when none qualifies.
   */
  private ManeuverEvent getEarliestCompatible(int depi) {
    ManeuverEvent highlander = null;
    for(int pp = candidates.size() -1; pp > -1; --pp) {
      ManeuverEvent to = candidates.get(pp);
      if(to.depi >= depi) {
        if(highlander == null || to.arri < highlander.arri)
          highlander = to;
      }
    }
    return highlander;
  }

  /**
   * Picks the largest depi among candidates whose arri is at most the given index; returns null
   * when none qualifies.
   */
  private ManeuverEvent getLatestCompatible(int arri) {
    ManeuverEvent highlander = null;
    for(int pp = 0, list = candidates.size(); pp < list; ++pp) {
      ManeuverEvent to = candidates.get(pp);
      if(to.arri <= arri) {
        if(highlander == null || to.depi > highlander.depi)
          highlander = to;
      }
    }
    return highlander;
  }

  @Override
  protected boolean needToXPand(PolylineE6.ParametricStackOfClipped clipped) {
    if(forceXpan) {
      forceXpan = false;
      return true;
    }
    if(hasNoStop)
      return clipped == null;
    return super.needToXPand(clipped);
  }

  private void grandmaClear() {
    candidates.clear();
    // mayXpand here is a superclass field, which is set so that growth is allowed again.
    mayXpand = true;
    forceXpan = true;
  }

  /**
   * Never lowers the bound. For a neighbour departing at index 50, sharing gives 48, so arri may
   * be 49. Without sharing it gives 49, so arri must be at least 50.
   */
  protected void setMinConstraint(ManeuverEvent candidate) {
    if(allowTrailSegmentSharingWithPrevious())
      minConstraint = Math.max(candidate.depi - 2, minConstraint);
    else
      minConstraint = Math.max(candidate.depi - 1, minConstraint);
  }

  /**
   * Never raises the bound. For a neighbour arriving at index 80, sharing gives 82, so depi may be
   * 81. Without sharing it gives 81, so depi must be at most 80.
   */
  protected void setMaxConstraint(ManeuverEvent candidate) {
    if(allowTrailSegmentSharingWithNext())
      maxConstraint = Math.min(maxConstraint, candidate.arri + 2);
    else
      maxConstraint = Math.min(maxConstraint, candidate.arri + 1);
  }

  /**
   * Needs prevConstraint to be set; sharing is allowed only when the two target boxes do not
   * overlap.
   */
  protected boolean allowTrailSegmentSharingWithPrevious() {
    return prevConstraint.target.disjoint(target);
  }

  protected boolean allowTrailSegmentSharingWithNext() {
    // The next side also allows sharing while that neighbour has only candidates and no winner
    // yet.
    return nextConstraint.target.disjoint(target) || nextConstraint.highlander == null;
  }

  /**
   * Mirrors findMinConstraint. It lowers the upper bound to the next neighbour's arrival and uses
   * the forward budget from the previous target. A previous neighbour with a fixed later side sets
   * MIN_VALUE, which rejects every candidate.
   */
  boolean findMaxConstraint(boolean forward) {
    boolean refine = false;
    if(nextConstraint == null)
      refine = true;
    else if (nextConstraint.highlander == null)
      setMaxConstraint(nextConstraint.candidates.get(0));
    else
      setMaxConstraint(nextConstraint.highlander);
    if(prevConstraint != null) {
      if(prevConstraint.definitiveLast)
        maxConstraint = Integer.MIN_VALUE;
      else {
        int second = grandma(true);
        if (second < maxConstraint && refine) {
          ManeuverEvent highlander = getLatestCompatible(second);
          if (highlander != null) {
            maxConstraint = Math.max(highlander.depi + 1, second);
            definitiveLast = true;
          } else {
            maxConstraint = second;
            grandmaClear();
          }
        }
      }
    }
    return refine;
  }

  /**
   * Skips candidates outside the window. A stopped candidate beats a non-stopped one; among the
   * same kind the smallest arri wins, and on ties the first one seen is kept.
   */
  void pickEarliest() {
    for(ManeuverEvent candidate: candidates) {
      if(minConstraint >= candidate.arri
         || candidate.depi >= maxConstraint)
        continue;
      if(highlander == null)
        highlander = candidate;
      else if(candidate.hasStopped()) {
        if(highlander.hasStopped()) {
          if(candidate.arri < highlander.arri)
            highlander = candidate;
        } else
          highlander = candidate;
      } else if(!highlander.hasStopped() && candidate.arri < highlander.arri)
        highlander = candidate;
    }
  }

  /**
   * Same precedence as pickEarliest, except that among the same kind the largest arri wins.
   */
  void pickLatest() {
    for(ManeuverEvent candidate: candidates) {
      if(minConstraint >= candidate.arri
         || candidate.depi >= maxConstraint)
        continue;
      if(highlander == null)
        highlander = candidate;
      else if(candidate.hasStopped()) {
        if(highlander.hasStopped()) {
          if(candidate.arri > highlander.arri)
            highlander = candidate;
        } else
          highlander = candidate;
      } else if(!highlander.hasStopped() && candidate.arri > highlander.arri)
        highlander = candidate;
    }
  }
  
  /**
   * Same precedence as pickEarliest, except that among the same kind the larger timeSpan wins.
   */
  void pickLongest() {
    for(ManeuverEvent candidate: candidates) {
      if(minConstraint >= candidate.arri
         || candidate.depi >= maxConstraint)
        continue;
      if(highlander == null)
        highlander = candidate;
      else if(candidate.hasStopped()) {
        if(highlander.hasStopped()) {
          if(candidate.timeSpan() > highlander.timeSpan())
            highlander = candidate;
        } else
          highlander = candidate;
      } else if(!highlander.hasStopped() && candidate.timeSpan() > highlander.timeSpan())
        highlander = candidate;
    }
  }
  
  public Visit getHighlander() {
    return highlander;
  }

  /**
   * With no winner, returns one lazily created Skipped per target, which reports the target box as
   * visited.
   */
  public Visit getHighlanderOrSkipped() {
    Visit ret = highlander;
    if(ret == null) {
      ret = skipped;
      if(ret == null)
        ret = this.skipped = new Skipped();
    }
    return ret;
  }

  @Override
  public StringBuilder toStringBuilder(StringBuilder sb) {
    // The format is #index]min,max[ xpanded/maxpanded{candidates}; the winner is wrapped in >>>
    // and <<<, and the flags follow with no separator.
    sb.append('#');
    sb.append(targetGlobalIndex);

    sb.append(']');
    sb.append(minConstraint);
    sb.append(',');
    sb.append(maxConstraint);
    sb.append('[');
    sb.append(' ');
    sb.append(getXpanded());
    sb.append('/');
    sb.append(getMaxpanded());
    sb.append('{');
    for(Visit dd: candidates) {
      if(dd == highlander) {
        sb.append(">>>");
        dd.toStringBuilder(sb).append("<<< ");
      } else
        dd.toStringBuilder(sb).append(' ');
    }
    if(definitiveFirst)
      sb.append("definitiveFirst");
    if(definitiveLast)
      sb.append("definitiveLast");
    sb.append('}');
    return sb;
  }



  /**
   * Works on the superclass's arri and depi fields. A span longer than the maneuver limit is
   * trimmed one point at a time by recursion until it fits. A span with fewer than three points is
   * rejected. For times 0, 5000, 6000 and 7000 the first step is the longer one, so arri moves up.
   */
  @Override
  protected boolean addCandidateManeuverEvent() {
    TrailE6WithOrigin trajectory = getTrail();
    int[] dt = trajectory.getDt();
    if(dt[depi] - dt[arri] > Constant.Scoring.MAX_MANEUVER_MILLIS) {
      if(depi - arri < 2)
        return false;
      boolean add = false;
      // These locals save the field bounds, so the recursion can change the fields and have them
      // restored afterwards.
      int arri = this.arri, depi = this.depi;
      // drop the end with the longest step, retry, then restore the bounds
      if(dt[depi] - dt[depi -1] > dt[arri + 1] - dt[arri])
        --this.depi;
      else
        ++this.arri;
      add |= addCandidateManeuverEvent();
      this.arri = arri;
      this.depi = depi;
      return add;
    }

    // Returns true whatever addUnique does with an equal event.
    candidates.addUnique(new ManeuverEvent(arri, depi));
    return true;
  }

  /**
   * A span over 789 m is trimmed at the end with the longer step
   * until it fits, and rejected if it collapses to arri >= depi. A shorter span is widened on both
   * sides while speed stays under 0.5 and each step is under 80 m. Only local copies of the bounds
   * change.
   */
  @Override
  protected boolean addCandidateStoppedEvent() {
    TrailE6WithOrigin trajectory = getTrail();
    int len = trajectory.size();
    double[] dist = trajectory.lazyDistances().distTotal;
    double[] speeds = trajectory.lazySpeedProfile();
    // The trimming and widening below change only these locals.
    int arri = this.arri, depi = this.depi;
    final double max = Constant.Scoring.MAX_STOPPED_DRIFTSTANCE;
    if(dist[depi] - dist[arri] > max) {
      boolean remove = false;
      double best;
      do {
        if(dist[depi] - dist[depi - 1] > dist[arri + 1] - dist[arri])
          --depi;
        else
          ++arri;
        best = (dist[depi] - dist[arri]);
      } while(best > max);
      // Trimming can pass the bounds through each other when single steps are longer than the
      // limit.
      if(arri >= depi) {
        remove = true;
      }
      if(!remove)
        candidates.addUnique(new StoppedEvent(arri, depi));

      return !remove;
    } else {
      // Widening backward stops at index 0.
      while(arri > 0 && speeds[arri] < Constant.Visits.STOP_VMIN && dist[arri] - dist[arri - 1] < Constant.Visits.MAX_XPAND_METERS) {
        --arri;
      }
      // depi moves along with gg, so each test measures a single step from the last accepted
      // point.
      for(int gg = depi + 1; gg < len && speeds[gg] < Constant.Visits.STOP_VMIN && dist[gg] - dist[depi] < Constant.Visits.MAX_XPAND_METERS; ++gg) {
        depi = gg;
      }
      candidates.addUnique(new StoppedEvent(arri, depi));
      return true;
    }
  }


  public abstract VisitsAtTarget nextInSequence();
  public abstract VisitsAtTarget previousInSequence();

  @Override
  protected BoxE6Impl getExpanding() {
    return expanding;
  }
  
  @Override
  public BoxE6 getTarget() {
    return target;
  }

  @Override
  public ArraySetOf<ManeuverEvent> getCandidates() {
    return candidates;
  }

  /**
   * Shifts the entries at indices a through b-1 to the front and truncates to b-a entries; for a=2
   * and b=5 three entries remain. Requires a <= b <= size.
   */
  protected int copydidates(int a, int b) {
    int src =  a, dst = 0;
    while(src < b)
      candidates.set(dst++, candidates.get(src++));
    candidates.setSize(dst);
    return dst;
  }

  /**
   * A candidate is definitive when the budget for staying in its own box ends before it departs.
   * The gap between two consecutive candidates is definitive when it exceeds the budget. Does
   * nothing when both constraints are set, and needs a non-empty list.
   */
  protected void goGrandmaGo() {
    if(prevConstraint == null) {
      // no previous constraint: keep the candidates from the first definitive one on
      int gg = candidates.size() -1;
      ManeuverEvent dd, ff = candidates.get(gg);
      while(gg > -1) {
        if(grandma(target, target, ff.arri, true) < ff.depi) {
          definitiveFirst = true;
          // Index 0 already starts the list, so nothing has to be moved.
          if(gg == 0)
            return;
          copydidates(gg, candidates.size());
          return;
        }
        if(--gg > -1) {
          dd = candidates.get(gg);
          if(dd.depi < ff.arri) {
            if(grandma(target, target, dd.depi, true) < ff.arri) {
              definitiveFirst = true;
              copydidates(gg + 1, candidates.size());
              return;
            }
          }
          ff = dd;
        }
      }
    } else if(nextConstraint == null) {
      // no next constraint: keep the candidates up to the first definitive one
      int len = candidates.size();
      ManeuverEvent dd, ff = candidates.get(0);
      for(int gg = 0; gg < len; gg++) {
        if(grandma(target, target, ff.arri, true) < ff.depi) {
          definitiveLast = true;
          if(gg + 1 == len)
            return;
          copydidates(0, gg + 1);
          return;
        }
        if(gg + 1 < len) {
          dd = candidates.get(gg+1);
          if(ff.depi < dd.arri) {
            if(grandma(target, target, ff.depi, true) < dd.arri) {
              definitiveLast = true;
              copydidates(0, gg + 1);
              return;
            }
          }
          ff = dd;
        }
      }
    }
  }

  /**
   * With no winner, fromIndex is returned unchanged. A stopped winner is kept whole. A maneuver
   * winner shrinks to one index: its depi if fromIndex is already past it. Otherwise it becomes
   * the first index from max(fromIndex, arri) to depi that lies in the expanding box, refined to
   * the first one in the target box, or the start index if neither box contains one. Returns the
   * index just after the kept winner.
   */
  public int cleanHighlanders(int fromIndex) {
    if(highlander == null)
      return fromIndex;
    if(highlander.hasStopped())
      return 1 + this.highlander.depi;
    else {
      if(fromIndex > highlander.depi)
        highlander = new ManeuverEvent(this.highlander.depi, this.highlander.depi);
      else {
        int highstart = Math.max(fromIndex, highlander.arri);
        int a = expanding.findFirstIndex(highstart, highlander.depi +1, getTrail());
        if (a < 0)
          highlander = new ManeuverEvent(highstart, highstart);
        else {
          int b = target.findFirstIndex(highstart, highlander.depi + 1, getTrail());
          if (b < 0)
            highlander = new ManeuverEvent(a, a);
          else
            highlander = new ManeuverEvent(b, b);
        }
      }
      return 1 + this.highlander.depi;
    }
  }

/**
 * Reports this target's box as the visited box of a skipped visit.
 */
private class Skipped extends Visit.Skipped {
    @Override
    public BoxE6 getVisited() {
        return VisitsAtTarget.this.target;
    }
}


/**
 * An inclusive trail index range arri..depi. xpanpan records how many expansions had happened when
 * the event was created. Arrival and departure places are unsupported, and times come from the
 * trail.
 */
public class ManeuverEvent implements Visit, Comparable<ManeuverEvent> {
    public final int arri, depi;
    public final short xpanpan;


    private ManeuverEvent(int arri, int depi) {
      this.arri = arri;
      this.depi = depi;
      this.xpanpan = VisitsAtTarget.this.getXpanded();
    }

    @Override
    public Zenwhere getArrival() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getArrivalRelativeToMidnight() {
      return getTrail().getTimestampRelativeToMidnight(arri);
    }

    @Override
    public int getTrailFromIndex() {
      return arri;
    }

    @Override
    public Zenwhere getDeparture() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getTrailToIndexExcluded() {
      return depi + 1;
    }

    @Override
    public int getTrailToIndexIncluded() {
      return depi;
    }

    @Override
    public int getDepartureRelativeToMidnight() {
      return getTrail().getTimestampRelativeToMidnight(depi);
    }

    @Override
    public BoxE6 getVisited() {
      return VisitsAtTarget.this.target;
    }

    @Override
    public String toString() {
      return toStringBuilder(new StringBuilder()).toString();
    }
  
    @Override
    public TrailE6WithOrigin getTrail() {
      return VisitsAtTarget.this.getTrail();
    }

    /**
     * Orders only events that lie wholly before or after each other, with both bounds strictly
     * smaller or larger. A shared bound, nesting or crossing throws, and so does comparing an
     * event with itself.
     */
    @Override
    public int compareTo(ManeuverEvent maneuverEvent) {
      if(arri < maneuverEvent.arri)
        if(depi < maneuverEvent.depi)
          return -1;
        else if(depi == maneuverEvent.depi)
          throw new IllegalStateException(ManeuverEvent.this+" WTF "+maneuverEvent);
        else
          throw new IllegalStateException(ManeuverEvent.this+" WTF "+maneuverEvent);
      else if(arri == maneuverEvent.arri)
          throw new IllegalStateException(ManeuverEvent.this+" WTF "+maneuverEvent);
      else {
        if(depi < maneuverEvent.depi)
          throw new IllegalStateException(ManeuverEvent.this+" WTF "+maneuverEvent);
        else if(depi == maneuverEvent.depi) 
          throw new IllegalStateException(ManeuverEvent.this+" WTF "+maneuverEvent);
        else
          return 1;
      }
    }
  }

  /**
   * The only event type that reports hasStopped as true, which lets the pick methods prefer it.
   */
  class StoppedEvent extends ManeuverEvent {
    private StoppedEvent(int arri, int depi) {
      super(arri, depi);
    }

    @Override
    public boolean hasStopped() {
      return true;
    }
  }

  /**
   * This target type reports a fixed maximum of 16, which toStringBuilder shows after the slash.
   */
  @Override
  protected short computeMaxpanded() {
    return 16;
  }
}
