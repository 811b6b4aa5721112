/*
 * Main-thread task that carries one native step result to the detector's output callback;
 * DetectLoop posts one only when that callback is non-null at posting time.
 */
package app.adas.behavior;

import adas.swig.DetectorOutput;

class OutputDispatcher implements Runnable {
    final DetectLoop loop;
    final DetectorOutput output;

    OutputDispatcher(DetectLoop loop, DetectorOutput output) {
        this.loop = loop;
        this.output = output;
    }

    @Override
    public void run() {
        loop.detector.outputCallback.onOutput(output);
    }
}
