/*
 * Two modes a type can take: EXTENDED or SIPMLE.
 */
package com.dranetra.entities;

public enum TypeMode {
    EXTENDED,
    SIPMLE
}
