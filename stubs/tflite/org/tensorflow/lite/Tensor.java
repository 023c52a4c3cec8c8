/*
 * Stand-in for TensorFlow Lite's Tensor (stubs/tflite, see README): only the members the
 * detectors call. No interpreter is ever built here, so no tensor is ever handed out.
 */
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();

    DataType dataType();
}
