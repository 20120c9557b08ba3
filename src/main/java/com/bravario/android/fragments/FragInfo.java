/*
 * Declares the FragInfo interface, which has no members of its own.
 */
package com.bravario.android.fragments;

public interface FragInfo {
}
