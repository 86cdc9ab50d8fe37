/*
 * Stand-in for the face service's recognition result (com.dorvovan.face, an AIDL service of the
 * device's system image; not available here). The SDK only hands it on.
 */
package com.dorvovan.face.entity;

public class FaceResult {
}
