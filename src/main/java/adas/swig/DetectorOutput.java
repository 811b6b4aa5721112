/*
 * Holds a pointer to a native result object and forwards every getter and setter to a matching
 * swig_adasJNI accessor, passing that pointer. Enum fields cross the boundary as ints, which are
 * converted with swigValue and swigToEnum. Native memory is freed only if this object owns it,
 * either through delete or through finalization. After delete the pointer is zero, and later
 * accessor calls pass that zero to native code.
 */
package adas.swig;

public class DetectorOutput {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	/**
	 * When cMemoryOwn is true, delete frees cPtr; processStep and the public no-argument
	 * constructor both pass true.
	 */
	protected DetectorOutput(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(DetectorOutput obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * The zero check and synchronized let repeated calls, including the one from finalize, free
	 * the native object at most once. Ownership is cleared before the native free.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				swig_adasJNI.delete_DetectorOutput(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void setMotion(Vehicle_Motion value) {
		swig_adasJNI.DetectorOutput_motion_set(swigCPtr, this, value.swigValue());
	}

	public Vehicle_Motion getMotion() {
		return Vehicle_Motion.swigToEnum(swig_adasJNI.DetectorOutput_motion_get(swigCPtr, this));
	}

	/**
	 * Returns the raw int behind getMotion, so a value that no Vehicle_Motion constant matches is
	 * returned instead of throwing.
	 */
	public int getMotionState() {
		return swig_adasJNI.DetectorOutput_motion_get(swigCPtr, this);
	}

	public void setSlope(SlopeType value) {
		swig_adasJNI.DetectorOutput_slope_set(swigCPtr, this, value.swigValue());
	}

	public SlopeType getSlope() {
		return SlopeType.swigToEnum(swig_adasJNI.DetectorOutput_slope_get(swigCPtr, this));
	}

	public void setKeepTime(int value) {
		swig_adasJNI.DetectorOutput_keepTime_set(swigCPtr, this, value);
	}

	public int getKeepTime() {
		return swig_adasJNI.DetectorOutput_keepTime_get(swigCPtr, this);
	}

	public void setDirection(Vehicle_Direction value) {
		swig_adasJNI.DetectorOutput_direction_set(swigCPtr, this, value.swigValue());
	}

	public Vehicle_Direction getDirection() {
		return Vehicle_Direction.swigToEnum(swig_adasJNI.DetectorOutput_direction_get(swigCPtr, this));
	}

	/**
	 * Raw int counterpart of getDirection, which throws where this returns.
	 */
	public int getDirectionState() {
		return swig_adasJNI.DetectorOutput_direction_get(swigCPtr, this);
	}

	public void setTurnAngle(double value) {
		swig_adasJNI.DetectorOutput_turnAngle_set(swigCPtr, this, value);
	}

	public double getTurnAngle() {
		return swig_adasJNI.DetectorOutput_turnAngle_get(swigCPtr, this);
	}

	public void setSafeWhenTurn(int value) {
		swig_adasJNI.DetectorOutput_safeWhenTurn_set(swigCPtr, this, value);
	}

	public int getSafeWhenTurn() {
		return swig_adasJNI.DetectorOutput_safeWhenTurn_get(swigCPtr, this);
	}

	public DetectorOutput() {
		this(swig_adasJNI.new_DetectorOutput(), true);
	}
}
