/*
 * Turns one sensor sample per process_step call into a detector output and hands it back as a long
 * handle into a static map, and the DetectorOutput_* accessors read or write that output's fields
 * by handle. Motion comes from vertical and forward linear acceleration plus the last known speed,
 * direction from the yaw rate, turn angle from the yaw rate summed over time, and slope from the
 * pitch of gravity. The step time, current motion and its start time, running turn angle and speed
 * are shared across calls, and adas_jni_init resets them. Outputs stay stored until
 * delete_DetectorOutput removes them.
 */
package adas.swig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native detector (libadas_lib is not available): the SWIG entry points computed
 * in Java from the same inputs. Inputs are in the vehicle frame (x lateral, y forward, z up):
 * accel and linear acceleration in m/s^2, gyro in deg/s, gps = {acc/5, acc/5, lon, lat,
 * speed m/s (-1 unknown), new fix 1/-1}.
 */
public class swig_adasJNI {
  /**
   * Motion codes, the same values the VMotion_*_get methods return. Code 1 (Shutdown) has no
   * constant here, and process_step never produces it.
   */
  private static final int MOTION_UNKNOWN = 0, MOTION_STOP = 2, MOTION_RUN = 3, MOTION_ACC = 4,
      MOTION_BRAKE = 5, MOTION_QUICK_ACC = 6, MOTION_SUDDEN_BRAKE = 7, MOTION_BUMP = 8, MOTION_SUDDEN_BUMP = 9;
  /**
   * Direction codes. Line "turning" in process_step treats every code from DIR_TURN_LEFT up as a
   * turn, so all turn codes must stay above DIR_FORWARD and DIR_UNKNOWN.
   */
  private static final int DIR_UNKNOWN = 0, DIR_FORWARD = 1, DIR_TURN_LEFT = 3, DIR_TURN_RIGHT = 4,
      DIR_SUDDEN_TURN_LEFT = 5, DIR_SUDDEN_TURN_RIGHT = 6;
  private static final int SLOPE_NONE = 0, SLOPE_UP = 1, SLOPE_DOWN = 2;

  /** Fields of one DetectorOutput: motion, slope, keepTime, direction, safeWhenTurn, turnAngle. */
  private static final class Output {
    /**
     * safeWhenTurn starts at 1, so an output from new_DetectorOutput reads as safe while all its
     * other fields are zero.
     */
    int motion, slope, keepTime, direction, safeWhenTurn = 1;
    double turnAngle;
  }

  /**
   * Handle to output. An entry stays here until delete_DetectorOutput removes it, and
   * adas_jni_init does not clear it.
   */
  private static final Map<Long, Output> outputs = new HashMap<>();
  /**
   * Handles start at 1 and only grow, so 0 is never issued and a deleted handle is never reused.
   */
  private static long nextHandle = 1;
  /**
   * Zero means no step has run since init, which makes the first step use dt = 0.04 s.
   */
  private static long lastStepNanos;
  /**
   * Motion code of the previous step and the wall-clock ms at which it began; keepTime is measured
   * from motionSinceMs.
   */
  private static int lastMotion = MOTION_UNKNOWN;
  private static long motionSinceMs;
  /**
   * Yaw in degrees summed over consecutive turning steps, with left positive and right negative.
   */
  private static double turnAngle;
  /**
   * Last known speed in m/s, where -1 means unknown. It carries over steps whose GPS sample has no
   * speed.
   */
  private static double speed = -1;

  private static synchronized long store(Output output) {
    long handle = nextHandle++;
    outputs.put(handle, output);
    return handle;
  }

  /**
   * Throws for a handle that was deleted or never issued.
   */
  private static synchronized Output get(long handle) {
    Output output = outputs.get(handle);
    if (output == null) throw new IllegalStateException("DetectorOutput " + handle + " was deleted");
    return output;
  }

  /**
   * Resets only the per-run state and always returns 0. Outputs already stored keep their handles.
   */
  public static synchronized int adas_jni_init() {
    lastStepNanos = 0;
    lastMotion = MOTION_UNKNOWN;
    motionSinceMs = System.currentTimeMillis();
    turnAngle = 0;
    speed = -1;
    return 0;
  }

  /**
   * Reads only accel[1..2], linear[1..2], gyro[2] and gps[4..5], and each call stores a new
   * output. Example for safeWhenTurn: at 10 m/s and a yaw of 20 deg/s, 10 × 0.349 rad/s = 3.49
   * m/s², which is not below 3, so the output is 0.
   */
  public static synchronized long process_step(double[] accel, double[] linear, double[] gyro, double[] gps) {
    long now = System.nanoTime();
    // Seconds since the last step, capped at 0.5 so that a pause cannot inflate the turn angle;
    // calls 40 ms apart give 0.04.
    double dt = lastStepNanos == 0 ? 0.04 : Math.min(0.5, (now - lastStepNanos) / 1e9);
    lastStepNanos = now;
    // Speed changes when GPS reports a speed or a new fix. A new fix with speed -1 therefore puts
    // speed back to unknown, and with neither the old speed is kept.
    if (gps[4] >= 0 || gps[5] > 0) speed = gps[4];
    double forward = linear[1], vertical = linear[2], yaw = gyro[2];
    Output out = new Output();

    // Tests run in order, so bumps outrank braking and braking outranks acceleration. For example,
    // vertical 4 and forward -5 gives BUMP, not SUDDEN_BRAKE. Only a calm sample uses speed:
    // unknown gives UNKNOWN, below 0.5 gives STOP, otherwise RUN.
    if (Math.abs(vertical) > 6) out.motion = MOTION_SUDDEN_BUMP;
    else if (Math.abs(vertical) > 3) out.motion = MOTION_BUMP;
    else if (forward < -4) out.motion = MOTION_SUDDEN_BRAKE;
    else if (forward < -2) out.motion = MOTION_BRAKE;
    else if (forward > 3) out.motion = MOTION_QUICK_ACC;
    else if (forward > 1.5) out.motion = MOTION_ACC;
    else if (speed < 0) out.motion = MOTION_UNKNOWN;
    else out.motion = speed < 0.5 ? MOTION_STOP : MOTION_RUN;
    // keepTime counts ms since the motion code last changed, so it is 0 on a changing step; for
    // example, RUN entered 1200 ms ago gives 1200.
    long nowMs = System.currentTimeMillis();
    // Right after init lastMotion is UNKNOWN, so a first UNKNOWN step counts from the init time.
    if (out.motion != lastMotion) {
      lastMotion = out.motion;
      motionSinceMs = nowMs;
    }
    out.keepTime = (int) (nowMs - motionSinceMs);

    // Positive yaw rate turns left; the angle adds up over one turn and restarts after it.
    if (yaw > 60) out.direction = DIR_SUDDEN_TURN_LEFT;
    else if (yaw > 15) out.direction = DIR_TURN_LEFT;
    else if (yaw < -60) out.direction = DIR_SUDDEN_TURN_RIGHT;
    else if (yaw < -15) out.direction = DIR_TURN_RIGHT;
    else out.direction = speed >= 0.5 ? DIR_FORWARD : DIR_UNKNOWN;
    // A sudden turn and a normal turn in the same run of steps keep adding to one angle.
    boolean turning = out.direction >= DIR_TURN_LEFT;
    // For example, 20 deg/s over 0.04 s steps adds 0.8° each step, so 25 steps give 20°; the first
    // non-turning step resets the sum to 0.
    turnAngle = turning ? turnAngle + yaw * dt : 0;
    // The output carries the running total, not this step's increment.
    out.turnAngle = turnAngle;
    // Lateral acceleration of a turn is speed times yaw rate.
    out.safeWhenTurn = !turning || speed < 0 || Math.abs(speed * Math.toRadians(yaw)) < 3 ? 1 : 0;

    // Gravity (accel minus linear) leans forward when the nose points up.
    double gForward = accel[1] - linear[1], gUp = accel[2] - linear[2];
    // Level gravity, all on z, gives 0°; gForward 1 and gUp 9.76 give about 5.85°, which is
    // SLOPE_UP.
    double pitch = Math.toDegrees(Math.atan2(gForward, gUp));
    // Pitch within ±3° counts as flat.
    out.slope = pitch > 3 ? SLOPE_UP : pitch < -3 ? SLOPE_DOWN : SLOPE_NONE;
    // The returned handle stays valid until the caller passes it to delete_DetectorOutput.
    return store(out);
  }

  /**
   * Not synchronized itself; store takes the class lock for the handle and the map.
   */
  public static long new_DetectorOutput() {
    return store(new Output());
  }

  /**
   * Removing an unknown handle does nothing, and a later get on a removed handle throws.
   */
  public static synchronized void delete_DetectorOutput(long handle) {
    outputs.remove(handle);
  }

  /**
   * The self argument is never read; each accessor finds its output by handle alone.
   */
  public static void DetectorOutput_motion_set(long handle, DetectorOutput self, int value) {
    get(handle).motion = value;
  }

  public static int DetectorOutput_motion_get(long handle, DetectorOutput self) {
    return get(handle).motion;
  }

  public static void DetectorOutput_slope_set(long handle, DetectorOutput self, int value) {
    get(handle).slope = value;
  }

  public static int DetectorOutput_slope_get(long handle, DetectorOutput self) {
    return get(handle).slope;
  }

  /**
   * Setting keepTime does not move motionSinceMs, so the next process_step computes its own value.
   */
  public static void DetectorOutput_keepTime_set(long handle, DetectorOutput self, int value) {
    get(handle).keepTime = value;
  }

  public static int DetectorOutput_keepTime_get(long handle, DetectorOutput self) {
    return get(handle).keepTime;
  }

  public static void DetectorOutput_direction_set(long handle, DetectorOutput self, int value) {
    get(handle).direction = value;
  }

  public static int DetectorOutput_direction_get(long handle, DetectorOutput self) {
    return get(handle).direction;
  }

  /**
   * Changes only this output; the running turn angle that process_step sums is untouched.
   */
  public static void DetectorOutput_turnAngle_set(long handle, DetectorOutput self, double value) {
    get(handle).turnAngle = value;
  }

  public static double DetectorOutput_turnAngle_get(long handle, DetectorOutput self) {
    return get(handle).turnAngle;
  }

  /**
   * process_step stores only 0 or 1, but this setter stores any int.
   */
  public static void DetectorOutput_safeWhenTurn_set(long handle, DetectorOutput self, int value) {
    get(handle).safeWhenTurn = value;
  }

  public static int DetectorOutput_safeWhenTurn_get(long handle, DetectorOutput self) {
    return get(handle).safeWhenTurn;
  }

  /**
   * Matches the DIR_ constants; Backward (2) has no constant and is never produced.
   */
  public static int VDirection_Unkown_get() { return 0; }
  public static int VDirection_Forward_get() { return 1; }
  public static int VDirection_Backward_get() { return 2; }
  public static int VDirection_TurnLeft_get() { return 3; }
  public static int VDirection_TurnRight_get() { return 4; }
  public static int VDirection_SuddenTurnLeft_get() { return 5; }
  public static int VDirection_SuddenTurnRight_get() { return 6; }

  /**
   * Matches the MOTION_ constants; Shutdown (1) is never produced.
   */
  public static int VMotion_Unknown_get() { return 0; }
  public static int VMotion_Shutdown_get() { return 1; }
  public static int VMotion_Stop_get() { return 2; }
  public static int VMotion_RUN_get() { return 3; }
  public static int VMotion_Acc_get() { return 4; }
  public static int VMotion_Brake_get() { return 5; }
  public static int VMotion_QuickAcc_get() { return 6; }
  public static int VMotion_SuddenBrake_get() { return 7; }
  public static int VMotion_Bump_get() { return 8; }
  public static int VMotion_SuddenBump_get() { return 9; }
}
