/*
 * Passes four sensor sample arrays to native code and wraps the native result as an owned
 * DetectorOutput.
 */
package adas.swig;

public class AdasDetector {
	public static DetectorOutput processStep(double[] ax, double[] ay,
			double[] gz, double[] timeStamdInMS) {
		return new DetectorOutput(swig_adasJNI.process_step(ax, ay, gz,
				timeStamdInMS), true);
	}

	public static int adas_jni_init() {
		return swig_adasJNI.adas_jni_init();
	}

}
