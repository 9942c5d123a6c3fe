/*
 * Lock systems that DigitalKeyConfig maps its codes onto; None covers unknown codes.
 */
package com.seltetor.models.DigitalKeys;

public enum DigitalKeyInterfaceType {
    None,
    AssaAbloy,
    Onity,
    Dormakaba;
}
