/*
 * Enum-like wrapper for the ten motion states. Each constant's number is fetched from a
 * swig_adasJNI getter when the class initializes, not assigned by position. DetectorOutput's
 * setMotion sends swigValue to native code, and getMotion maps the returned int back through
 * swigToEnum. getMotionState returns the int unmapped.
 */
package adas.swig;

public final class Vehicle_Motion {
	  /**
	   * The number comes from the matching swig_adasJNI getter at class initialization, so its
	   * position in the list does not fix it.
	   */
	  public final static Vehicle_Motion VMotion_Unknown = new Vehicle_Motion("VMotion_Unknown", swig_adasJNI.VMotion_Unknown_get());
	  public final static Vehicle_Motion VMotion_Shutdown = new Vehicle_Motion("VMotion_Shutdown", swig_adasJNI.VMotion_Shutdown_get());
	  public final static Vehicle_Motion VMotion_Stop = new Vehicle_Motion("VMotion_Stop", swig_adasJNI.VMotion_Stop_get());
	  public final static Vehicle_Motion VMotion_RUN = new Vehicle_Motion("VMotion_RUN", swig_adasJNI.VMotion_RUN_get());
	  public final static Vehicle_Motion VMotion_Acc = new Vehicle_Motion("VMotion_Acc", swig_adasJNI.VMotion_Acc_get());
	  public final static Vehicle_Motion VMotion_Brake = new Vehicle_Motion("VMotion_Brake", swig_adasJNI.VMotion_Brake_get());
	  public final static Vehicle_Motion VMotion_QuickAcc = new Vehicle_Motion("VMotion_QuickAcc", swig_adasJNI.VMotion_QuickAcc_get());
	  public final static Vehicle_Motion VMotion_SuddenBrake = new Vehicle_Motion("VMotion_SuddenBrake", swig_adasJNI.VMotion_SuddenBrake_get());
	  public final static Vehicle_Motion VMotion_Bump = new Vehicle_Motion("VMotion_Bump", swig_adasJNI.VMotion_Bump_get());
	  public final static Vehicle_Motion VMotion_SuddenBump = new Vehicle_Motion("VMotion_SuddenBump", swig_adasJNI.VMotion_SuddenBump_get());

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  /**
	   * If the native numbering runs 0 through 9 in list order, every lookup hits the array index
	   * directly. Otherwise the index check fails and the loop scans all ten. An int that matches
	   * no constant, for example one outside the native enum, throws IllegalArgumentException, and
	   * getMotion passes it on.
	   */
	  public static Vehicle_Motion swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + Vehicle_Motion.class + " with value " + swigValue);
	  }

	  private Vehicle_Motion(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  /**
	   * Every constant above uses this constructor. It stores the native value unchanged and moves
	   * swigNext one past it.
	   */
	  private Vehicle_Motion(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private Vehicle_Motion(String swigName, Vehicle_Motion swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  /**
	   * swigToEnum's index check and fallback scan both follow this order. If two native values
	   * are equal, the scan returns the earlier constant.
	   */
	  private static Vehicle_Motion[] swigValues = { VMotion_Unknown, VMotion_Shutdown, VMotion_Stop, VMotion_RUN, VMotion_Acc, VMotion_Brake, VMotion_QuickAcc, VMotion_SuddenBrake, VMotion_Bump, VMotion_SuddenBump };
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
}
