/*
 * Stand-in for TensorFlow Lite's DataType (stubs/tflite, see README): the tensor element types
 * that the detectors compare against. The real runtime is Android-native and cannot load here.
 */
package org.tensorflow.lite;

public enum DataType { FLOAT32, INT32, UINT8, INT64, STRING, BOOL, INT16, INT8 }
