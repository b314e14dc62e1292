/*
 * Stand-in for the outside com.oracle.cie.dependency.DependencyHolder (not served by any registry):
 * nothing is called through this type.
 */
package com.oracle.cie.dependency;

/**
 * An item that declares dependencies (a feature set).
 */
public interface DependencyHolder
{
}
