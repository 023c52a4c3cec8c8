/*
 * Stand-in for TensorFlow Lite's Interpreter (stubs/tflite, see README). The real runtime is a
 * native Android library that cannot run on the JVM, so building an interpreter fails with a
 * clear message; the app reports the model as unavailable and runs on without it.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    public static final class Options {
        /**
         * The thread count is ignored here; TensorFlow Lite applies it to its CPU kernels.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        throw new UnsupportedOperationException(
                "Runtime TensorFlow Lite tidak tersedia di host ini (" + model.capacity() + " byte model)");
    }

    public Tensor getInputTensor(int index) {
        throw new IllegalStateException("interpreter tidak aktif");
    }

    public Tensor getOutputTensor(int index) {
        throw new IllegalStateException("interpreter tidak aktif");
    }

    public void run(Object input, Object output) {
        throw new IllegalStateException("interpreter tidak aktif");
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        throw new IllegalStateException("interpreter tidak aktif");
    }

    @Override
    public void close() {}
}
