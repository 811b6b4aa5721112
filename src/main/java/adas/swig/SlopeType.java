/*
 * Enum-like wrapper whose three constants take the values 0, 1 and 2 from a counter, in
 * declaration order. DetectorOutput sends swigValue to native setters and maps native ints back
 * through swigToEnum.
 */
package adas.swig;

public final class SlopeType {
	  /**
	   * swigNext still holds its default 0 while these constants are built, because its
	   * initializer runs after them, so the values come out 0, 1 and 2.
	   */
	  public final static SlopeType Slope_None = new SlopeType("Slope_None");
	  public final static SlopeType Slope_Up = new SlopeType("Slope_Up");
	  public final static SlopeType Slope_Down = new SlopeType("Slope_Down");

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  /**
	   * Indexes directly when the value equals its array position, which holds for all three
	   * constants, and otherwise scans. For example, 1 returns Slope_Up at once, while 7 fails
	   * both and throws.
	   */
	  public static SlopeType swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + SlopeType.class + " with value " + swigValue);
	  }

	  private SlopeType(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  /**
	   * Stores an explicit value and moves the counter one past it, so a following one-argument
	   * constant would continue from there.
	   */
	  private SlopeType(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private SlopeType(String swigName, SlopeType swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  private static SlopeType[] swigValues = { Slope_None, Slope_Up, Slope_Down };
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
}
