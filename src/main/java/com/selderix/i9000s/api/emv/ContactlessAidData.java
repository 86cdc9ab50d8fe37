package com.selderix.i9000s.api.emv;

/**
 * An AID of the contactless kernel, as the kernel library lists it.
 */
public class ContactlessAidData {
}
