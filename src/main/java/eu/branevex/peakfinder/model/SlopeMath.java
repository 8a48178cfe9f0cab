package eu.branevex.peakfinder.model;

/**
 * Funkcje wyliczające tempo marszu i czas przejścia po stoku
 */
public class SlopeMath {
  /**
   * Oblicz czas przejścia: odległość po stoku podzielona przez tempo marszu
   *
   * @param distance  Dystans poziomy
   * @param elevation Przewyższenie
   */
  public static double pathDistanceFactor(double distance, double elevation) {
    // Example: 1000 m on level ground divided by about 1.4 m/s gives roughly 715 seconds.
    double gradeFactor = gradeFactor(distance, elevation);
    double pathDistance = Math.sqrt(distance * distance + elevation * elevation);
    return pathDistance / gradeFactor;
  }

  /**
   * Oblicz tempo marszu na stoku, nie mniejsze niż 0.1
   *
   * @param distance  Dystans poziomy
   * @param elevation Przewyższenie
   */
  public static double gradeFactor(double distance, double elevation) {
    // Tobler's hiking function: 6 km/h at its peak on a 5% descent, divided by 3.6 for m/s. Level
    // ground gives about 1.4. A zero distance with nonzero elevation makes the grade infinite and
    // falls to the floor.
    double f = 6d * Math.exp(-3.5 * Math.abs((elevation / distance) + 0.05)) / 3.6d;
    // The floor is hit once the absolute value of grade plus 0.05 exceeds about 0.8.
    return (f < 0.1) ? 0.1 : f;
  }

}
