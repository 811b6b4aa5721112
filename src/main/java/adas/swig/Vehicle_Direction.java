/*
 * Enum-like wrapper whose seven constants take their numbers from swig_adasJNI getters, called
 * when the class initializes. DetectorOutput's direction accessors convert between these constants
 * and native ints with swigValue and swigToEnum. Because the numbers come from native code, they
 * need not match declaration order, and swigToEnum handles both cases.
 */
package adas.swig;

public final class Vehicle_Direction {
	  /**
	   * Each value is read from swig_adasJNI during class initialization, so the numbering is
	   * whatever those getters return.
	   */
	  public final static Vehicle_Direction VDirection_Unkown = new Vehicle_Direction("VDirection_Unkown", swig_adasJNI.VDirection_Unkown_get());
	  public final static Vehicle_Direction VDirection_Forward = new Vehicle_Direction("VDirection_Forward", swig_adasJNI.VDirection_Forward_get());
	  public final static Vehicle_Direction VDirection_Backward = new Vehicle_Direction("VDirection_Backward", swig_adasJNI.VDirection_Backward_get());
	  public final static Vehicle_Direction VDirection_TurnLeft = new Vehicle_Direction("VDirection_TurnLeft", swig_adasJNI.VDirection_TurnLeft_get());
	  public final static Vehicle_Direction VDirection_TurnRight = new Vehicle_Direction("VDirection_TurnRight", swig_adasJNI.VDirection_TurnRight_get());
	  public final static Vehicle_Direction VDirection_SuddenTurnLeft = new Vehicle_Direction("VDirection_SuddenTurnLeft", swig_adasJNI.VDirection_SuddenTurnLeft_get());
	  public final static Vehicle_Direction VDirection_SuddenTurnRight = new Vehicle_Direction("VDirection_SuddenTurnRight", swig_adasJNI.VDirection_SuddenTurnRight_get());

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  /**
	   * The fast path is taken only when the element at index swigValue carries that same value;
	   * otherwise the loop checks all seven. For example, if the forward getter returned 1, it is
	   * found by indexing. An int that matches no constant throws IllegalArgumentException, which
	   * getDirection passes on.
	   */
	  public static Vehicle_Direction swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + Vehicle_Direction.class + " with value " + swigValue);
	  }

	  private Vehicle_Direction(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  /**
	   * Every constant above uses this constructor. It keeps the native value as given and sets
	   * swigNext one past it.
	   */
	  private Vehicle_Direction(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private Vehicle_Direction(String swigName, Vehicle_Direction swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  /**
	   * This order is what swigToEnum's index check and scan use. If two native values are equal,
	   * the scan returns the one listed first.
	   */
	  private static Vehicle_Direction[] swigValues = { VDirection_Unkown, VDirection_Forward, VDirection_Backward, VDirection_TurnLeft, VDirection_TurnRight, VDirection_SuddenTurnLeft, VDirection_SuddenTurnRight };
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
}
