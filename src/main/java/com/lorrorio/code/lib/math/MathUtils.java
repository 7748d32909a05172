/*
 * Geometry helpers for overlapping circles, plus two maximum finders. overlap sorts two circles
 * into one of four placements and calls asymetricLensArea only when they partly overlap, because
 * its formula holds only there. circularSegmentArea stands apart and turns heights above r into a
 * smaller segment.
 */
package com.lorrorio.code.lib.math;

public class MathUtils {

  /**
   * Area de overlap de dos circulos con radio desigual.
   * @param d
   * @param r1
   * @param r2
   * @return double
   */
  public static double asymetricLensArea(double d, double r1, double r2) {
    // The product under the root equals (d+r1-r2)(d+r2-r1)(r1+r2-d)(r1+r2+d), which turns
    // negative, giving NaN, unless |r1-r2| < d < r1+r2. Example: with d=1 and r1=r2=1 the root is
    // √3, each acos term is π/3, and the result is about 1.228.
    double area = Math.sqrt((-d + r2 - r1) * (-d - r2 + r1) * (-d + r2 + r1) * (d + r2 + r1));
    return r1 * r1 * Math.acos((d * d + r1 * r1 - r2 * r2) / (2 * d * r1))
        + r2 * r2 * Math.acos((d * d + r2 * r2 - r1 * r1) / (2 * d * r2))
        - 0.5 * area;
  }


  /***
   * Area de un segmento de un circulo definido por corde y altura {@code h}.
   * El corde una linea recta que une dos puntos de la circunferencia.
   * Calculado por el metodo del catetop e hipotenusa.
   * @param r
   * @param h (< 2*r)
   * @return double
   */
  public static double circularSegmentArea(double r, double h) {
    if (r < 0 || h < 0) {
      return 0; // circunferencia, altura negativa
    }
    if (h >= 2 * r) { // h no puede ser mayor a 2*r
      return Math.PI * r * r; // area del circulo completo
    } else if (h > r) { // h mayor que r: se resta el segmento complementario
      // For h > r, 2r-h is below r, so this recursion runs only once. Example: r=1, h=1.5 returns
      // π minus the segment of height 0.5.
      return Math.PI * r * r - circularSegmentArea(r, 2 * r - h); // dos segmentos en un circulo
    }
    double base = r - h;   // la altura equivale a la base del triangulo iscoles
    // This is the sector term minus the triangle term. With r=1 and h=1 the base is 0, so the
    // result is π/2, half the circle.
    return (r * r) * Math.acos(base / r) - base * Math.sqrt(2 * r * h - h * h);
  }

  /**
   * Calcula el area recubierta por primer circulo en el segundo.
   * @param d
   * @param r1
   * @param r2
   * @return double
   */
  public static double overlap(float d, float r1, float r2){
    // The result is the fraction of the first circle's area that lies inside the second, from 0 to
    // 1.
    double percented = 0;
    if (d >= (r1 + r2)) { // si el circulo esta completamente afuera.
      percented = 0;
    } else if ((d + r1) <= r2) {  // Si el circulo chico esta completamente adentro del grande
      percented = 1;
    } else if ((d + r2) <= r1) {
      // Here the second circle lies wholly inside the first, so the fraction is the area ratio:
      // r1=2 and r2=1 give 0.25.
      percented = (r2 / r1) * (r2 / r1);  // Spelt: to -the-power-of 2
    } else {
      double overlap = asymetricLensArea(d, r1, r2);
      percented = overlap / (Math.PI * r1 * r1);
    }
    return percented;
  }

  public static int max(int array[]) {
    // An empty array returns Integer.MIN_VALUE.
    int max = Integer.MIN_VALUE;
    for (int x : array) {
      if (x > max) {
        max = x;
      }
    }
    return max;
  }
  
  /**
   * The first element seeds the result and only a strictly greater one replaces it, so ties keep
   * the earliest; an empty iterable returns null.
   */
  public static <T extends Comparable<T>> T max(Iterable<T> it) {
    T m = null;
    boolean isFirst = true;
    for (T n : it) {
        if (isFirst) {
          m = n;
          isFirst = false;
          continue;
        }
        if (n.compareTo(m) > 0) {
            m = n;
        }
    }
    return m;
  }
}
